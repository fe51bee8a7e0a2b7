/*
 * A LinearLayoutManager that sizes the list to its content instead of filling the parent.
 * onMeasure measures every adapter item through measureScrapChild. It adds the sizes up along the
 * orientation axis and takes the cross-axis size from item 0, then applies the parent's spec
 * modes. When the height spec is not EXACTLY, the height is capped by the screenHeight given to
 * the constructor. mMeasuredDimension is a scratch array that measureScrapChild fills for each
 * item in turn.
 */
package com.norlenia.ui.search;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

public class MyLinearLayoutManager extends LinearLayoutManager {

    /**
     * Scratch output of measureScrapChild, with index 0 as width and index 1 as height, margins
     * included. It is overwritten for every item, so onMeasure reads it right after each call.
     */
    private int[] mMeasuredDimension = new int[2];

    /**
     * Upper bound in pixels for the measured height when the height spec is AT_MOST or
     * UNSPECIFIED.
     */
    private int mScreenHeight;

    public MyLinearLayoutManager(Context context, int orientation, boolean reverseLayout, int screenHeight) {
        super(context, orientation, reverseLayout);
        mScreenHeight = screenHeight;
    }

    @Override
    public void onMeasure(RecyclerView.Recycler recycler, RecyclerView.State state, int widthSpec, int heightSpec) {

        final int widthMode = View.MeasureSpec.getMode(widthSpec);
        final int heightMode = View.MeasureSpec.getMode(heightSpec);
        final int widthSize = View.MeasureSpec.getSize(widthSpec);
        final int heightSize = View.MeasureSpec.getSize(heightSpec);

        int width = 0;
        int height = 0;
        // For example, a vertical list with item heights 40, 60 and 50 gives a height of 150, and
        // the width comes from item 0 alone.
        for (int i = 0; i < getItemCount(); i++) {
            if (getOrientation() == HORIZONTAL) {
                measureScrapChild(recycler, i, View.MeasureSpec.makeMeasureSpec(i, View.MeasureSpec.UNSPECIFIED),
                        heightSpec, mMeasuredDimension);
                width += mMeasuredDimension[0];
                if (i == 0) {
                    height = mMeasuredDimension[1];
                }
            } else {
                measureScrapChild(recycler, i, widthSpec,
                        View.MeasureSpec.makeMeasureSpec(i, View.MeasureSpec.UNSPECIFIED), mMeasuredDimension);
                height += mMeasuredDimension[1];
                if (i == 0) {
                    width = mMeasuredDimension[0];
                }
            }
        }
        // Only an EXACTLY width replaces the content width; the other modes keep the width
        // computed above.
        switch (widthMode) {
            case View.MeasureSpec.EXACTLY:
                width = widthSize;
            case View.MeasureSpec.AT_MOST:
            case View.MeasureSpec.UNSPECIFIED:
        }
        switch (heightMode) {
            case View.MeasureSpec.EXACTLY:
                height = heightSize;
                break;
            case View.MeasureSpec.AT_MOST:
            case View.MeasureSpec.UNSPECIFIED:
                // Content taller than the cap is clipped to it: with mScreenHeight 800, a content
                // height of 900 gives 800 and 300 stays 300.
                height = Math.min(height, mScreenHeight);
        }
        setMeasuredDimension(width, height);
    }

    private void measureScrapChild(RecyclerView.Recycler recycler, int position, int widthSpec, int heightSpec,
            int[] measuredDimension) {
        // Each item view is taken from the recycler, bound to its position, measured and then
        // handed back through recycleView, so measuring keeps no views attached.
        View view = recycler.getViewForPosition(position);
        recycler.bindViewToPosition(view, position);
        if (view != null) {
            RecyclerView.LayoutParams p = (RecyclerView.LayoutParams) view.getLayoutParams();
            // The child specs come from the given spec less the manager's padding, combined with
            // the item's own layout params, the same way a ViewGroup derives specs for its
            // children.
            int childWidthSpec = ViewGroup.getChildMeasureSpec(widthSpec, getPaddingLeft() + getPaddingRight(),
                    p.width);
            int childHeightSpec =
                    ViewGroup.getChildMeasureSpec(heightSpec, getPaddingTop() + getPaddingBottom(), p.height);
            view.measure(childWidthSpec, childHeightSpec);
            // Margins are added so the sums in onMeasure reflect the full space each item takes.
            measuredDimension[0] = view.getMeasuredWidth() + p.leftMargin + p.rightMargin;
            measuredDimension[1] = view.getMeasuredHeight() + p.bottomMargin + p.topMargin;
            recycler.recycleView(view);
        }
    }
}
