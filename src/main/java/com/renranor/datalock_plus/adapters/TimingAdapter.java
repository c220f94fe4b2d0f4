/*
 * Fills a list of timing options; each row shows a ListItem label and a check icon when that item
 * is selected. The constructor gives the same list to ArrayAdapter and keeps it in timingOptions,
 * so getCount and getItem read one list. getView reuses rows through a TimingViewHolder kept in
 * the view's tag and redraws the label and icon from the list each time.
 */
package com.renranor.datalock_plus.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renranor.datalock_resources.device.ListItem;
import com.securedatalock_plus.R;

import java.util.ArrayList;

public class TimingAdapter extends ArrayAdapter<ListItem> {

    Context context;
    /**
     * The empty initial list is replaced by the constructor argument.
     */
    ArrayList<ListItem> timingOptions = new ArrayList<>();

    public TimingAdapter(Context context, int resourceId, ArrayList<ListItem> objects) {
        super(context, resourceId, objects);
        this.context = context;
        // Same reference passed to super, so the super count always matches this list's size.
        timingOptions = objects;
    }

    public ListItem getItem(int position) {
        return timingOptions.get(position);
    }

    public int getCount() {
        return super.getCount();
    }

    public long getItemId(int position) {
        // The id is simply the position.
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        TimingViewHolder viewHolder;
        // Inflates and looks up child views only when no recycled row is given.
        if (convertView == null) {
            LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = mInflater.inflate(R.layout.row_timing, null);
            viewHolder = new TimingViewHolder();
            viewHolder.label = convertView.findViewById(R.id.tv_timing);
            viewHolder.selectedIcon = convertView.findViewById(R.id.iv_selected);
            viewHolder.rowLayout = convertView.findViewById(R.id.ll_row_root);
            convertView.setTag(viewHolder);
            // Each child is also stored under its own id as a keyed tag; getView reads back only
            // the holder from the plain tag.
            convertView.setTag(R.id.tv_timing, viewHolder.label);
            convertView.setTag(R.id.iv_selected, viewHolder.selectedIcon);
            convertView.setTag(R.id.ll_row_root, viewHolder.rowLayout);
        } else {
            viewHolder = (TimingViewHolder) convertView.getTag();
        }

        // Both views carry their current position so listeners can tell which row they belong to.
        viewHolder.label.setTag(position);
        viewHolder.selectedIcon.setTag(position);

        viewHolder.label.setText(timingOptions.get(position).getLabel());
        // Unselected items use GONE; to move the check mark, update isSelected on the items and
        // call notifyDataSetChanged.
        viewHolder.selectedIcon.setVisibility(timingOptions.get(position).isSelected() ? View.VISIBLE : View.GONE);

        return convertView;

    }

    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    static class TimingViewHolder {
        TextView label;
        ImageView selectedIcon;
        LinearLayout rowLayout;
    }
}
