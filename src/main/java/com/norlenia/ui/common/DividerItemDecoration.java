package com.norlenia.ui.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Draws the theme's list divider after every item. In a vertical list the line runs across the
 * row, shortened by insetLeft and insetRight pixels (for example to start under the text rather
 * than under the avatar); in a horizontal list it runs down between the items, and the insets are
 * taken from its top and bottom.
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {

	private static final int[] ATTRS = new int[]{android.R.attr.listDivider};

	private final Drawable mDivider;
	private final int mOrientation;
	private final int mInsetLeft;
	private final int mInsetRight;

	public DividerItemDecoration(Context context, int orientation, int insetLeft, int insetRight) {
		final TypedArray a = context.obtainStyledAttributes(ATTRS);
		mDivider = a.getDrawable(0);
		a.recycle();
		mOrientation = orientation;
		mInsetLeft = insetLeft;
		mInsetRight = insetRight;
	}

	@Override
	public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
		// A theme without a list divider draws nothing.
		if (mDivider == null) {
			return;
		}
		if (mOrientation == LinearLayoutManager.VERTICAL) {
			drawVertical(c, parent);
		} else {
			drawHorizontal(c, parent);
		}
	}

	private void drawVertical(Canvas c, RecyclerView parent) {
		final int left = parent.getPaddingLeft() + mInsetLeft;
		final int right = parent.getWidth() - parent.getPaddingRight() - mInsetRight;
		final int childCount = parent.getChildCount();
		for (int i = 0; i < childCount; i++) {
			final View child = parent.getChildAt(i);
			final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
			// Follows the child while it is being moved or animated.
			final int top = child.getBottom() + params.bottomMargin + Math.round(child.getTranslationY());
			final int bottom = top + mDivider.getIntrinsicHeight();
			mDivider.setBounds(left, top, right, bottom);
			mDivider.draw(c);
		}
	}

	private void drawHorizontal(Canvas c, RecyclerView parent) {
		final int top = parent.getPaddingTop() + mInsetLeft;
		final int bottom = parent.getHeight() - parent.getPaddingBottom() - mInsetRight;
		final int childCount = parent.getChildCount();
		for (int i = 0; i < childCount; i++) {
			final View child = parent.getChildAt(i);
			final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
			final int left = child.getRight() + params.rightMargin + Math.round(child.getTranslationX());
			final int right = left + mDivider.getIntrinsicWidth();
			mDivider.setBounds(left, top, right, bottom);
			mDivider.draw(c);
		}
	}

	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
		if (mDivider == null) {
			outRect.set(0, 0, 0, 0);
		} else if (mOrientation == LinearLayoutManager.VERTICAL) {
			outRect.set(0, 0, 0, mDivider.getIntrinsicHeight());
		} else {
			outRect.set(0, 0, mDivider.getIntrinsicWidth(), 0);
		}
	}
}
