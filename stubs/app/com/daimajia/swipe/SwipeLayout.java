/*
 * Stand-in for SwipeLayout of the AndroidSwipeLayout library (com.daimajia.swipe:library), which is
 * not served. Written for this app from its callers (DeviceListAdapter), with only the members they
 * use; it is not the library's code.
 *
 * A FrameLayout: the first child is the bottom view, the last child the surface. addDrag(edge, view)
 * records the bottom view for an edge. open/close move the surface sideways (a plain horizontal
 * translation) to show or hide the bottom view, which stays in place (ShowMode.LayDown) and is
 * INVISIBLE while the row is closed. A horizontal drag on the surface past half the bottom view's
 * width opens it on release; a shorter one closes it again. The swipe flags name the direction of
 * the finger: a rightward swipe shows the Left edge's bottom view (setRightSwipeEnabled), a leftward
 * swipe the Right edge's one (setLeftSwipeEnabled). Dragging an open row back is always allowed.
 */
package com.daimajia.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class SwipeLayout extends FrameLayout {

    /** The side of the row where a bottom view sits. */
    public enum DragEdge { Left, Right }

    /** How the bottom view is shown: it lies still under the moving surface. */
    public enum ShowMode { LayDown }

    /** Told of every open and close, of each surface move, and of the release of a drag. */
    public interface SwipeListener {
        void onStartOpen(SwipeLayout layout);

        void onOpen(SwipeLayout layout);

        void onStartClose(SwipeLayout layout);

        void onClose(SwipeLayout layout);

        /** The surface moved; its left and top edge now. */
        void onUpdate(SwipeLayout layout, int leftOffset, int topOffset);

        /** The finger left the surface after a drag, with this velocity in pixels per second. */
        void onHandRelease(SwipeLayout layout, float xvel, float yvel);
    }

    private enum State { CLOSED, OPENING, OPEN, CLOSING }

    private static final long ANIMATION_MS = 200;

    private final Map<DragEdge, View> bottomViews = new EnumMap<>(DragEdge.class);
    private final List<SwipeListener> listeners = new ArrayList<>();
    private final int touchSlop;
    private ShowMode showMode = ShowMode.LayDown;
    private boolean swipeEnabled = true;
    private boolean leftSwipeEnabled = true;
    private boolean rightSwipeEnabled = true;
    private boolean clickToClose;

    private State state = State.CLOSED;
    private DragEdge currentEdge;

    private VelocityTracker velocityTracker;
    private float downX;
    private float downY;
    private float dragStartTranslation;
    private boolean dragging;
    private boolean tapClosesRow;

    public SwipeLayout(Context context) {
        this(context, null);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwipeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void addSwipeListener(SwipeListener listener) {
        listeners.add(listener);
    }

    /** Records {@code bottomView} (a child of this layout) as the view shown from {@code edge}. */
    public void addDrag(DragEdge edge, View bottomView) {
        bottomViews.put(edge, bottomView);
        if (bottomView != null && state == State.CLOSED) {
            bottomView.setVisibility(INVISIBLE);
        }
        requestLayout();
    }

    public void setShowMode(ShowMode mode) {
        showMode = mode;
    }

    public void setSwipeEnabled(boolean enabled) {
        swipeEnabled = enabled;
    }

    public void setLeftSwipeEnabled(boolean enabled) {
        leftSwipeEnabled = enabled;
    }

    public void setRightSwipeEnabled(boolean enabled) {
        rightSwipeEnabled = enabled;
    }

    /** When set, a tap on the surface of an open row closes it. */
    public void setClickToClose(boolean enabled) {
        clickToClose = enabled;
    }

    /** Shows the bottom view of the edge last dragged, else of the Left edge, else of the Right one. */
    public void open(boolean smooth) {
        DragEdge edge = currentEdge;
        if (edge == null || bottomViews.get(edge) == null) {
            edge = bottomViews.get(DragEdge.Left) != null ? DragEdge.Left
                    : bottomViews.get(DragEdge.Right) != null ? DragEdge.Right : null;
        }
        if (edge == null) {
            return;
        }
        if (state == State.OPEN && edge == currentEdge) {
            return;
        }
        currentEdge = edge;
        if (state != State.OPENING) {
            state = State.OPENING;
            for (SwipeListener l : new ArrayList<>(listeners)) {
                l.onStartOpen(this);
            }
        }
        View bottom = bottomViews.get(edge);
        bottom.setVisibility(VISIBLE);
        float target = edge == DragEdge.Left ? bottom.getWidth() : -bottom.getWidth();
        moveSurface(target, smooth, new Runnable() {
            @Override
            public void run() {
                state = State.OPEN;
                for (SwipeListener l : new ArrayList<>(listeners)) {
                    l.onOpen(SwipeLayout.this);
                }
            }
        });
    }

    /** Moves the surface back over the bottom view. */
    public void close(boolean smooth) {
        if (state == State.CLOSED) {
            return;
        }
        if (state != State.CLOSING) {
            state = State.CLOSING;
            for (SwipeListener l : new ArrayList<>(listeners)) {
                l.onStartClose(this);
            }
        }
        moveSurface(0, smooth, new Runnable() {
            @Override
            public void run() {
                state = State.CLOSED;
                for (View bottom : bottomViews.values()) {
                    if (bottom != null) {
                        bottom.setVisibility(INVISIBLE);
                    }
                }
                for (SwipeListener l : new ArrayList<>(listeners)) {
                    l.onClose(SwipeLayout.this);
                }
            }
        });
    }

    private View getSurfaceView() {
        return getChildCount() == 0 ? null : getChildAt(getChildCount() - 1);
    }

    private void moveSurface(float target, boolean smooth, Runnable whenDone) {
        View surface = getSurfaceView();
        if (surface == null) {
            whenDone.run();
            return;
        }
        surface.animate().cancel();
        if (!smooth || surface.getTranslationX() == target) {
            surface.setTranslationX(target);
            notifyUpdate();
            whenDone.run();
            return;
        }
        surface.animate().translationX(target).setDuration(ANIMATION_MS)
                .setUpdateListener(animation -> notifyUpdate())
                .withEndAction(whenDone).start();
    }

    private void notifyUpdate() {
        View surface = getSurfaceView();
        int left = surface.getLeft() + Math.round(surface.getTranslationX());
        for (SwipeListener l : new ArrayList<>(listeners)) {
            l.onUpdate(this, left, surface.getTop());
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Each bottom view sits against its own edge, whatever gravity the layout gave it.
        View leftView = bottomViews.get(DragEdge.Left);
        if (leftView != null && leftView.getParent() == this) {
            leftView.layout(getPaddingLeft(), leftView.getTop(),
                    getPaddingLeft() + leftView.getMeasuredWidth(), leftView.getBottom());
        }
        View rightView = bottomViews.get(DragEdge.Right);
        if (rightView != null && rightView.getParent() == this) {
            int end = right - left - getPaddingRight();
            rightView.layout(end - rightView.getMeasuredWidth(), rightView.getTop(), end, rightView.getBottom());
        }
    }

    // ---- dragging ----

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            downY = ev.getY();
            dragging = false;
            tapClosesRow = false;
            if (velocityTracker == null) {
                velocityTracker = VelocityTracker.obtain();
            }
            velocityTracker.clear();
        }
        if (velocityTracker != null) {
            velocityTracker.addMovement(ev);
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!swipeEnabled || getSurfaceView() == null) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                tapClosesRow = clickToClose && state == State.OPEN && isOnSurface(ev.getX());
                return tapClosesRow;
            case MotionEvent.ACTION_MOVE:
                if (dragEdgeFor(ev) != null) {
                    beginDrag(dragEdgeFor(ev));
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!swipeEnabled || getSurfaceView() == null) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && dragEdgeFor(ev) != null) {
                    beginDrag(dragEdgeFor(ev));
                }
                if (dragging) {
                    dragSurfaceTo(dragStartTranslation + ev.getX() - downX);
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    release();
                } else if (tapClosesRow) {
                    close(true);
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    release();
                }
                return true;
            default:
                return true;
        }
    }

    private boolean isOnSurface(float x) {
        View surface = getSurfaceView();
        float offset = surface.getTranslationX();
        return x >= surface.getLeft() + offset && x < surface.getRight() + offset;
    }

    /** The edge a horizontal drag past the touch slop works on, or null if it is not a swipe here. */
    private DragEdge dragEdgeFor(MotionEvent ev) {
        float dx = ev.getX() - downX;
        float dy = ev.getY() - downY;
        if (Math.abs(dx) <= touchSlop || Math.abs(dx) <= Math.abs(dy)) {
            return null;
        }
        if (state != State.CLOSED && currentEdge != null) {
            return currentEdge;
        }
        if (dx > 0 && rightSwipeEnabled && bottomViews.get(DragEdge.Left) != null) {
            return DragEdge.Left;
        }
        if (dx < 0 && leftSwipeEnabled && bottomViews.get(DragEdge.Right) != null) {
            return DragEdge.Right;
        }
        return null;
    }

    private void beginDrag(DragEdge edge) {
        dragging = true;
        ViewParent parent = getParent();
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(true);
        }
        View surface = getSurfaceView();
        surface.animate().cancel();
        dragStartTranslation = surface.getTranslationX();
        currentEdge = edge;
        bottomViews.get(edge).setVisibility(VISIBLE);
        if (state == State.CLOSED || state == State.CLOSING) {
            state = State.OPENING;
            for (SwipeListener l : new ArrayList<>(listeners)) {
                l.onStartOpen(this);
            }
        } else {
            state = State.CLOSING;
            for (SwipeListener l : new ArrayList<>(listeners)) {
                l.onStartClose(this);
            }
        }
    }

    private void dragSurfaceTo(float translation) {
        int width = bottomViews.get(currentEdge).getWidth();
        float clamped = currentEdge == DragEdge.Left
                ? Math.max(0, Math.min(width, translation))
                : Math.max(-width, Math.min(0, translation));
        getSurfaceView().setTranslationX(clamped);
        notifyUpdate();
    }

    private void release() {
        dragging = false;
        float xvel = 0;
        float yvel = 0;
        if (velocityTracker != null) {
            velocityTracker.computeCurrentVelocity(1000);
            xvel = velocityTracker.getXVelocity();
            yvel = velocityTracker.getYVelocity();
        }
        for (SwipeListener l : new ArrayList<>(listeners)) {
            l.onHandRelease(this, xvel, yvel);
        }
        int width = bottomViews.get(currentEdge).getWidth();
        if (Math.abs(getSurfaceView().getTranslationX()) > width / 2f) {
            open(true);
        } else {
            close(true);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }
}
