/*
 * Stand-in for the RecyclerView item manager of the AndroidSwipeLayout library
 * (com.daimajia.swipe:library; its package and class names are spelled as in the library), which is
 * not served. Written for this app from its callers, with only the members they use; it is not the
 * library's code.
 *
 * bind(view, position) finds the row's SwipeLayout and listens to it, so the manager knows which
 * positions are open; a rebound (recycled) row is opened or closed to match its new position. A row
 * that starts to open closes every other row (Mode.Single, the only mode).
 */
package com.daimajia.swipe.implments;

import android.view.View;

import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.RecyclerSwipeAdapter;
import com.daimajia.swipe.util.Attributes;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class SwipeItemRecyclerMangerImpl {

    private final RecyclerSwipeAdapter<?> adapter;
    private final Set<Integer> openPositions = new HashSet<>();
    /** Every SwipeLayout bound so far, with the listener that knows its current position. */
    private final Map<SwipeLayout, RowListener> rows = new LinkedHashMap<>();

    public SwipeItemRecyclerMangerImpl(RecyclerSwipeAdapter<?> adapter) {
        this.adapter = adapter;
    }

    /** Sets the mode (Single, the only one) and closes every row. */
    public void setMode(Attributes.Mode mode) {
        // The mode argument is ignored here. The library stores it, and in its Multiple mode
        // several rows may stay open at once.
        openPositions.clear();
        for (SwipeLayout layout : new ArrayList<>(rows.keySet())) {
            layout.close(false);
        }
    }

    /** Call from onBindViewHolder with the row's view (it or a child is the SwipeLayout). */
    public void bind(View view, int position) {
        int id = adapter.getSwipeLayoutResourceId(position);
        SwipeLayout layout = view.findViewById(id);
        if (layout == null) {
            throw new IllegalStateException("No SwipeLayout with the id getSwipeLayoutResourceId(" + position + ") gives");
        }
        RowListener listener = rows.get(layout);
        if (listener == null) {
            listener = new RowListener();
            rows.put(layout, listener);
            layout.addSwipeListener(listener);
        }
        listener.position = position;
        if (openPositions.contains(position)) {
            layout.open(false);
        } else {
            layout.close(false);
        }
    }

    /** Closes every bound row except {@code except}. */
    public void closeAllExcept(SwipeLayout except) {
        for (SwipeLayout layout : new ArrayList<>(rows.keySet())) {
            if (layout != except) {
                layout.close(true);
            }
        }
    }

    /** Closes every bound row. */
    public void closeAllItems() {
        openPositions.clear();
        for (SwipeLayout layout : new ArrayList<>(rows.keySet())) {
            layout.close(true);
        }
    }

    private class RowListener implements SwipeLayout.SwipeListener {
        int position;

        @Override
        public void onStartOpen(SwipeLayout layout) {
            closeAllExcept(layout);
        }

        @Override
        public void onOpen(SwipeLayout layout) {
            openPositions.clear();
            openPositions.add(position);
        }

        @Override
        public void onStartClose(SwipeLayout layout) {
        }

        @Override
        public void onClose(SwipeLayout layout) {
            openPositions.remove(position);
        }

        @Override
        public void onUpdate(SwipeLayout layout, int leftOffset, int topOffset) {
        }

        @Override
        public void onHandRelease(SwipeLayout layout, float xvel, float yvel) {
        }
    }
}
