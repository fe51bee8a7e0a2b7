/*
 * Lets a fast scroller react to touches: each event shows or hides the section indicator and turns
 * the touch into a scroll progress value. That same value then scrolls the list and moves the
 * handle.
 */
package com.norlenia.ui.common.recyclerviewfastscroller;

import android.support.annotation.Nullable;
import android.view.MotionEvent;
import android.view.View;

import xyz.danoz.recyclerviewfastscroller.AbsRecyclerViewFastScroller;
import xyz.danoz.recyclerviewfastscroller.sectionindicator.SectionIndicator;

class FastScrollerTouchListener implements View.OnTouchListener {
    private final AbsRecyclerViewFastScroller mFastScroller;

    public FastScrollerTouchListener(AbsRecyclerViewFastScroller fastScroller) {
        this.mFastScroller = fastScroller;
    }

    /**
     * Returning true consumes every event, which keeps the move events of a drag arriving here.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        showOrHideIndicator(mFastScroller.getSectionIndicator(), event);

        final float pos = mFastScroller.getScrollProgress(event);

        // scroll to a position
        mFastScroller.scrollTo(pos, true);

        // move the handle of a fast-scroller to a position
        mFastScroller.moveHandleToPosition(pos);

        return true;
    }

    /**
     * A null indicator is skipped; only down and up change its alpha, and other actions leave it
     * as it is.
     */
    private void showOrHideIndicator(@Nullable SectionIndicator sectionIndicator, MotionEvent event) {
        if (sectionIndicator == null) return;

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                sectionIndicator.animateAlpha(1);
                break;
            case MotionEvent.ACTION_UP:
                sectionIndicator.animateAlpha(0);
                break;
        }
    }
}
