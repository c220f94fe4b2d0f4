/*
 * Stand-in for RecyclerSwipeAdapter of the AndroidSwipeLayout library (com.daimajia.swipe:library),
 * which is not served. Written for this app from its callers (DeviceListAdapter and
 * DeviceScanActivity), with only the members they use; it is not the library's code.
 *
 * A RecyclerView adapter whose rows hold a SwipeLayout. Subclasses name that layout's id in
 * getSwipeLayoutResourceId and call mItemManger.bind(itemView, position) from onBindViewHolder; the
 * item manager then keeps track of the open row (one at a time, Mode.Single).
 */
package com.daimajia.swipe.adapters;

import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.swipe.implments.SwipeItemRecyclerMangerImpl;
import com.daimajia.swipe.util.Attributes;

public abstract class RecyclerSwipeAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    /** The item manager (the field's name is spelled as in the library). */
    public SwipeItemRecyclerMangerImpl mItemManger = new SwipeItemRecyclerMangerImpl(this);

    /** The id of the SwipeLayout in the row at {@code position}. */
    public abstract int getSwipeLayoutResourceId(int position);

    public void setMode(Attributes.Mode mode) {
        mItemManger.setMode(mode);
    }

    public void closeAllItems() {
        mItemManger.closeAllItems();
    }
}
