/*
 * A plain holder for one list row's label, count and selection flag; selected starts false, label
 * null and count zero until set.
 */
package com.renranor.datalock_resources.device;

public class ListItem {
	
	String label;
	int count;
	boolean selected = false;
	
	
	public int getCount() {
		return count;
	}
	public String getLabel() {
		return label;
	}
	
	
	public boolean isSelected() {
		return selected;
	}
	public void setSelected(boolean selected) {
		this.selected = selected;
	}
	public void setCount(int count) {
		this.count = count;
	}
	public void setLabel(String label) {
		this.label = label;
	}
	
	

}
