/*
 * Moves a sheet hanging from the top between an expanded and a collapsed position, either by hand
 * through a ViewDragHelper or through setState. Each layout measures both positions: expandedTop
 * is where the parent lays the sheet out, and collapsedTop lifts it so only peekHeight stays on
 * screen. The drag callback keeps the sheet between these two tops and, on release, picks one of
 * them. SettleRunnable then animates the sheet there frame by frame. Every state change passes
 * through setStateInternal, which tells the callback. The first onLayoutChild creates the drag
 * helper and the view reference, so until then setState only records the state.
 */
package com.gallaza.gallazaSdk.instructions.ui.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;
import androidx.customview.widget.ViewDragHelper;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import java.lang.ref.WeakReference;

/**
 * A CoordinatorLayout behaviour for a sheet that hangs from the top of the screen: collapsed,
 * only its bottom {@code behavior_peekHeight} shows; expanded, it is pulled down in full. It is
 * dragged by hand or moved with {@link #setState(int)}. The states are those of Material's
 * BottomSheetBehavior.
 */
public class TopSheetBehavior<V extends View> extends CoordinatorLayout.Behavior<V> {
    public static final int STATE_DRAGGING = BottomSheetBehavior.STATE_DRAGGING;
    public static final int STATE_SETTLING = BottomSheetBehavior.STATE_SETTLING;
    public static final int STATE_EXPANDED = BottomSheetBehavior.STATE_EXPANDED;
    public static final int STATE_COLLAPSED = BottomSheetBehavior.STATE_COLLAPSED;

    /**
     * Told of each state change, and of each move with the share of the way open (0 collapsed,
     * 1 expanded) and whether the sheet is opening (null when it did not move).
     */
    public abstract static class BottomSheetCallback {
        public abstract void onStateChanged(@NonNull View bottomSheet, int newState);

        public abstract void onSlide(@NonNull View bottomSheet, float slideOffset, @Nullable Boolean isOpening);
    }

    /**
     * Read from the layout's behavior_peekHeight, or 56 dp if it is not set.
     */
    private final int peekHeight;
    /**
     * Starts collapsed, so the first layout places the sheet at collapsedTop.
     */
    private int state = STATE_COLLAPSED;
    /**
     * Never above expandedTop; with expandedTop 0, height 400 and peek 56 it is -344, so only the
     * bottom 56 pixels show.
     */
    private int collapsedTop;
    private int expandedTop;
    private ViewDragHelper dragHelper;
    private WeakReference<V> viewRef;
    private BottomSheetCallback callback;
    /**
     * Makes sure at most one SettleRunnable is posted at a time.
     */
    private boolean settling;
    /**
     * The state the running settle ends in; a new target replaces it while the sheet is still
     * moving.
     */
    private int settleTarget;

    public TopSheetBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs,
                com.google.android.material.R.styleable.BottomSheetBehavior_Layout);
        // The 56 dp default is converted to pixels, e.g. 112 at density 2.
        peekHeight = a.getDimensionPixelSize(
                com.google.android.material.R.styleable.BottomSheetBehavior_Layout_behavior_peekHeight,
                (int) (56 * context.getResources().getDisplayMetrics().density));
        // The TypedArray must be recycled once its value is read.
        a.recycle();
    }

    @SuppressWarnings("unchecked")
    public static <V extends View> TopSheetBehavior<V> from(V view) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (!(params instanceof CoordinatorLayout.LayoutParams)) {
            throw new IllegalArgumentException("The view is not a child of CoordinatorLayout");
        }
        CoordinatorLayout.Behavior<?> behavior = ((CoordinatorLayout.LayoutParams) params).getBehavior();
        if (!(behavior instanceof TopSheetBehavior)) {
            throw new IllegalArgumentException("The view does not have a TopSheetBehavior");
        }
        return (TopSheetBehavior<V>) behavior;
    }

    public void setBottomSheetCallback(@Nullable BottomSheetCallback callback) {
        this.callback = callback;
    }

    public int getState() {
        return state;
    }

    /**
     * Asking for the current state does nothing. Any state other than expanded is placed at
     * collapsedTop.
     */
    public void setState(int state) {
        if (state == this.state) {
            return;
        }
        V child = viewRef == null ? null : viewRef.get();
        if (child == null) {
            // Not laid out yet: the next layout places the sheet.
            setStateInternal(state);
            return;
        }
        // dragHelper exists whenever the view is known, since onLayoutChild creates it before
        // storing the view. smoothSlideViewTo returns false when the sheet is already at the
        // target, and the state is then set at once.
        if (dragHelper.smoothSlideViewTo(child, child.getLeft(), topFor(state))) {
            startSettling(child, state);
        } else {
            setStateInternal(state);
        }
    }

    @Override
    public boolean onLayoutChild(@NonNull CoordinatorLayout parent, @NonNull V child, int layoutDirection) {
        // parent.onLayoutChild resets the sheet's position, so the top it had before is saved
        // first.
        int savedTop = child.getTop();
        parent.onLayoutChild(child, layoutDirection);
        expandedTop = child.getTop();
        // The min keeps collapsedTop from going below expandedTop when peekHeight is taller than
        // the sheet. With height 40 and peek 56 both tops are 0, and the sheet cannot move.
        collapsedTop = Math.min(expandedTop, expandedTop + peekHeight - child.getHeight());
        // A relayout during a drag or settle keeps the sheet where it was. Otherwise, including on
        // the very first layout, the sheet snaps to its state's top.
        boolean moving = viewRef != null && (state == STATE_DRAGGING || state == STATE_SETTLING);
        ViewCompat.offsetTopAndBottom(child, (moving ? savedTop : topFor(state)) - child.getTop());
        if (dragHelper == null) {
            dragHelper = ViewDragHelper.create(parent, dragCallback);
        }
        viewRef = new WeakReference<>(child);
        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(@NonNull CoordinatorLayout parent, @NonNull V child, @NonNull MotionEvent event) {
        // Touches are not taken before the first layout or while the sheet is hidden.
        return child.isShown() && dragHelper != null && dragHelper.shouldInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(@NonNull CoordinatorLayout parent, @NonNull V child, @NonNull MotionEvent event) {
        if (!child.isShown() || dragHelper == null) {
            return false;
        }
        // A gesture that starts outside the sheet is not consumed, so it reaches the views
        // beneath.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN
                && !parent.isPointInChildBounds(child, (int) event.getX(), (int) event.getY())) {
            return false;
        }
        dragHelper.processTouchEvent(event);
        return true;
    }

    /**
     * Any state other than expanded maps to collapsedTop.
     */
    private int topFor(int state) {
        return state == STATE_EXPANDED ? expandedTop : collapsedTop;
    }

    /**
     * The callback is told only of real changes, and only once the sheet has been laid out.
     */
    private void setStateInternal(int state) {
        if (this.state == state) {
            return;
        }
        this.state = state;
        V child = viewRef == null ? null : viewRef.get();
        if (child != null && callback != null) {
            callback.onStateChanged(child, state);
        }
    }

    private final ViewDragHelper.Callback dragCallback = new ViewDragHelper.Callback() {
        @Override
        public boolean tryCaptureView(@NonNull View child, int pointerId) {
            // Only the laid-out sheet can be dragged.
            return viewRef != null && viewRef.get() == child;
        }

        @Override
        public void onViewDragStateChanged(int dragState) {
            // Only the start of a drag is reported here; the release and SettleRunnable set the
            // state that follows.
            if (dragState == ViewDragHelper.STATE_DRAGGING) {
                setStateInternal(STATE_DRAGGING);
            }
        }

        @Override
        public void onViewPositionChanged(@NonNull View changedView, int left, int top, int dx, int dy) {
            if (callback != null) {
                // Gives 0 when collapsed and 1 when expanded. With tops -344 and 0, a top of -172
                // gives 0.5. A zero range counts as fully open.
                float range = expandedTop - collapsedTop;
                float offset = range == 0 ? 1f : (top - collapsedTop) / range;
                // A positive dy moves the sheet down, which opens it.
                callback.onSlide(changedView, offset, dy == 0 ? null : dy > 0);
            }
        }

        @Override
        public void onViewReleased(@NonNull View releasedChild, float xvel, float yvel) {
            int target;
            // A downward fling opens the sheet and an upward one closes it, whatever the position.
            if (yvel > 0) {
                target = STATE_EXPANDED;
            } else if (yvel < 0) {
                target = STATE_COLLAPSED;
            } else {
                // Without a fling, the nearer end wins. With tops -344 and 0 the midpoint is -172,
                // so a top of -100 expands.
                target = releasedChild.getTop() > (expandedTop + collapsedTop) / 2 ? STATE_EXPANDED : STATE_COLLAPSED;
            }
            // Returns false when the sheet is already at the target, so no settling is needed.
            if (dragHelper.settleCapturedViewAt(releasedChild.getLeft(), topFor(target))) {
                startSettling(releasedChild, target);
            } else {
                setStateInternal(target);
            }
        }

        @Override
        public int clampViewPositionVertical(@NonNull View child, int top, int dy) {
            // Holds the sheet between the collapsed and expanded tops.
            return Math.max(collapsedTop, Math.min(top, expandedTop));
        }

        @Override
        public int clampViewPositionHorizontal(@NonNull View child, int left, int dx) {
            // The sheet moves only vertically.
            return child.getLeft();
        }

        @Override
        public int getViewVerticalDragRange(@NonNull View child) {
            return expandedTop - collapsedTop;
        }
    };

    /**
     * settleTarget is updated on every call, so a settle already running ends in the newest
     * target.
     */
    private void startSettling(View child, int targetState) {
        settleTarget = targetState;
        setStateInternal(STATE_SETTLING);
        if (!settling) {
            settling = true;
            ViewCompat.postOnAnimation(child, new SettleRunnable(child));
        }
    }

    /** Moves the sheet a frame at a time until it reaches the latest target. */
    private class SettleRunnable implements Runnable {
        private final View view;

        SettleRunnable(View view) {
            this.view = view;
        }

        @Override
        public void run() {
            // It returns true while the sheet is still moving, and the runnable is then posted
            // again for the next animation frame.
            if (dragHelper.continueSettling(true)) {
                ViewCompat.postOnAnimation(view, this);
            } else {
                settling = false;
                setStateInternal(settleTarget);
            }
        }
    }
}
