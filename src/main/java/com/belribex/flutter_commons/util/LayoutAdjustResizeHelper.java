/*
 * Watches layout passes of the first child of the activity's content frame and, when the visible
 * window height changes, for example as the soft keyboard opens or closes, sets that child's
 * height to the new visible height and reports the change to an optional callback. register
 * records the starting height and adds the listener, and unRegister removes it, so the two should
 * be paired.
 */
package com.belribex.flutter_commons.util;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

public class LayoutAdjustResizeHelper implements ViewTreeObserver.OnGlobalLayoutListener {

    /**
     * Content of root DecorView
     */
    private View mLayout;
    /**
     * Current layout parameters
     */
    private FrameLayout.LayoutParams mLayoutParams;

    /**
     * Visible height at the last change; seeded in register so the first layout pass compares
     * against a real value.
     */
    private int mUsableHeightPrevious;

    private Rect mRect;

    private Callback mCallback;

    public interface Callback {
        /**
         * The resize event
         *
         * @param heightDifference The difference in height
         */
        void onLayoutResize(int heightDifference);
    }

    /**
     * Attach to specified activity
     *
     * @param activity The activity
     */
    public LayoutAdjustResizeHelper(Activity activity) {
        // 将界面最外层布局设置为帧布局FrameLayout， 然后获得里面第一层的view
        mLayout = ((FrameLayout) activity.findViewById(android.R.id.content)).getChildAt(0);
        // If the content frame has no child, every method below returns early; otherwise the
        // child's params must be FrameLayout params or this cast throws.
        if (mLayout != null) {
            mLayoutParams = (FrameLayout.LayoutParams) mLayout.getLayoutParams();
        }
        mRect = new Rect();
    }

    /**
     * Init
     */
    public void register() {
        if (mLayout == null) {
            return;
        }

        mLayout.getWindowVisibleDisplayFrame(mRect);
        mUsableHeightPrevious = mRect.height();

        mLayout.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    /**
     * De-init
     */
    public void unRegister() {
        if (mLayout == null) {
            return;
        }

        // Remove
        mLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
    }

    @Override
    public void onGlobalLayout() {
        possiblyResizeChildOfContent();
    }

    private void possiblyResizeChildOfContent() {
        if (mLayout == null) {
            return;
        }

        // Get current size
        mLayout.getWindowVisibleDisplayFrame(mRect);
        int usableHeightNow = mRect.height();

        // Compare
        if (usableHeightNow != mUsableHeightPrevious) {
            // Check
            if (mCallback != null) {
                // Positive when the visible area grows and negative when it shrinks, e.g. 1800 to
                // 1000 reports -800.
                mCallback.onLayoutResize(usableHeightNow - mUsableHeightPrevious);
            }

            // Update
            mLayoutParams.height = usableHeightNow;

            // Re-layout
            mLayout.layout(mRect.left, 0, mRect.right, mRect.height());
            // The stored height is updated right after, so the layout pass this request triggers
            // sees no change and does not resize again.
            mLayout.requestLayout();

            // Store
            mUsableHeightPrevious = usableHeightNow;
        }
    }

    /**
     * Set the callback
     *
     * @param callback The callback
     */
    public void setCallback(Callback callback) {
        mCallback = callback;
    }
}
