/*
 * Stand-in for SwipeLayout of the AndroidSwipeLayout library (com.daimajia.swipe:library), which is
 * not served. Written for this app from its callers (DeviceListAdapter), with only the members they
 * use; it is not the library's code.
 *
 * A FrameLayout: the first child is the bottom view, the last child the surface. addDrag(Left, view)
 * records the bottom view, on the row's left edge. open/close move the surface sideways (a plain
 * horizontal translation) to show or hide the bottom view, which stays in place (ShowMode.LayDown)
 * and is INVISIBLE while the row is closed. A rightward drag on the surface past half the bottom
 * view's width opens it on release; a shorter one closes it again. The swipe flags name the
 * direction of the finger: a rightward swipe shows the bottom view (setRightSwipeEnabled); a
 * leftward one would show a right edge's view, which no row has. Dragging an open row back is
 * always allowed.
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
import java.util.List;

/**
 * The library also has DragEdge Right, Top and Bottom and ShowMode PullOut, and its setShowMode
 * and setLeftSwipeEnabled store their argument; this stub has only Left and LayDown, and both
 * setters ignore the argument.
 */
public class SwipeLayout extends FrameLayout {

    /** The side of the row where the bottom view sits. */
    public enum DragEdge { Left }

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

    private View bottomView;
    private final List<SwipeListener> listeners = new ArrayList<>();
    private final int touchSlop;
    private boolean swipeEnabled = true;
    private boolean rightSwipeEnabled = true;
    private boolean clickToClose;

    private State state = State.CLOSED;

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
        this.bottomView = bottomView;
        if (bottomView != null && state == State.CLOSED) {
            bottomView.setVisibility(INVISIBLE);
        }
        requestLayout();
    }

    /** LayDown is the only mode. */
    public void setShowMode(ShowMode mode) {
    }

    public void setSwipeEnabled(boolean enabled) {
        swipeEnabled = enabled;
    }

    /** A leftward swipe would show a right edge's bottom view, which no row has. */
    public void setLeftSwipeEnabled(boolean enabled) {
    }

    public void setRightSwipeEnabled(boolean enabled) {
        rightSwipeEnabled = enabled;
    }

    /** When set, a tap on the surface of an open row closes it. */
    public void setClickToClose(boolean enabled) {
        clickToClose = enabled;
    }

    /** Shows the bottom view. */
    public void open(boolean smooth) {
        if (bottomView == null || state == State.OPEN) {
            return;
        }
        if (state != State.OPENING) {
            state = State.OPENING;
            for (SwipeListener l : new ArrayList<>(listeners)) {
                l.onStartOpen(this);
            }
        }
        bottomView.setVisibility(VISIBLE);
        moveSurface(bottomView.getWidth(), smooth, new Runnable() {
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
                if (bottomView != null) {
                    bottomView.setVisibility(INVISIBLE);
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
        // The bottom view sits against the left edge, whatever gravity the layout gave it.
        if (bottomView != null && bottomView.getParent() == this) {
            bottomView.layout(getPaddingLeft(), bottomView.getTop(),
                    getPaddingLeft() + bottomView.getMeasuredWidth(), bottomView.getBottom());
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
                if (isSwipe(ev)) {
                    beginDrag();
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
                if (!dragging && isSwipe(ev)) {
                    beginDrag();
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

    /** Whether a horizontal drag past the touch slop swipes this row. */
    private boolean isSwipe(MotionEvent ev) {
        float dx = ev.getX() - downX;
        float dy = ev.getY() - downY;
        if (Math.abs(dx) <= touchSlop || Math.abs(dx) <= Math.abs(dy)) {
            return false;
        }
        return state != State.CLOSED || (dx > 0 && rightSwipeEnabled && bottomView != null);
    }

    private void beginDrag() {
        dragging = true;
        ViewParent parent = getParent();
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(true);
        }
        View surface = getSurfaceView();
        surface.animate().cancel();
        dragStartTranslation = surface.getTranslationX();
        bottomView.setVisibility(VISIBLE);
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
        getSurfaceView().setTranslationX(Math.max(0, Math.min(bottomView.getWidth(), translation)));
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
        if (getSurfaceView().getTranslationX() > bottomView.getWidth() / 2f) {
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
