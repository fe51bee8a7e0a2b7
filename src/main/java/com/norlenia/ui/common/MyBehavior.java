/*
 * A scrolling-view behavior that keeps the standard app bar layout. It also sets the child's
 * bottom padding to the app bar's top plus its total scroll range, and the padding changes as the
 * bar moves. The other three paddings are left as they are.
 */
package com.norlenia.ui.common;

import android.content.Context;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.util.AttributeSet;
import android.view.View;

public class MyBehavior extends AppBarLayout.ScrollingViewBehavior {

	public MyBehavior() {
		super();
	}

	public MyBehavior(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency) {
		return super.layoutDependsOn(parent, child, dependency);
	}

	@Override
	public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {
		boolean retVal = super.onDependentViewChanged(parent, child, dependency);

		int top = dependency.getTop();
		// The cast assumes the dependency is an AppBarLayout, which is the only kind the base
		// behavior's layoutDependsOn accepts.
		int height = ((AppBarLayout) dependency).getTotalScrollRange();

		// With a scroll range of 200 px, a fully shown bar (top 0) gives 200 px of padding, a bar
		// at top -120 gives 80 px, and a fully collapsed bar (top -200) gives 0.
		int newPadding = height + top;

		child.setPadding(child.getPaddingLeft(), child.getPaddingTop(), child.getPaddingRight(), newPadding);
		return retVal;
	}

}
