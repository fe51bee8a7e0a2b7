/*
 * Each gesture is tracked in the mDown fields and a VelocityTracker. ACTION_DOWN picks the row
 * under the finger and asks canDismiss. ACTION_MOVE decides whether the gesture is a sideways
 * swipe and then moves the row. ACTION_UP or ACTION_CANCEL slides the row out or back and clears
 * the gesture with resetTouch. A row that slides out goes to performDismiss, which collapses it
 * and queues it in mPendingDismisses, while mDismissAnimationRefCount counts rows still sliding or
 * collapsing so that rows swiped in quick succession are reported in one batch.
 */
package com.norlenia.ui.common;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Touch listener for a ListView whose rows can be swiped away sideways. A row follows the finger
 * and fades; released past half its width, or flung sideways, it slides out and collapses, and
 * once every collapsing row has finished the callbacks get their positions highest first. Rows
 * that canDismiss refuses, and vertical drags, are left to the list.
 */
public class SwipeDismissListViewTouchListener implements View.OnTouchListener {

	/**
	 * Duration in milliseconds of every slide-out, snap-back and collapse.
	 */
	private static final long ANIMATION_TIME = 200;

	private final int mSlop;
	private final int mMinFlingVelocity;
	private final int mMaxFlingVelocity;
	private final ListView mListView;
	private final DismissCallbacks mCallbacks;

	/**
	 * Starts at 1 so the alpha division in ACTION_MOVE never divides by zero before the list's
	 * real width is known.
	 */
	private int mViewWidth = 1;
	private float mDownX;
	private float mDownY;
	/**
	 * Set once ACTION_MOVE judges the gesture a horizontal swipe; only then does the row move or
	 * become dismissible.
	 */
	private boolean mSwiping;
	/**
	 * Non-null from an ACTION_DOWN on a row that canDismiss accepts until resetTouch; the other
	 * cases test it to ignore every other gesture.
	 */
	private VelocityTracker mVelocityTracker;
	private int mDownPosition;
	private View mDownView;

	/**
	 * Rows that have slid out, held with their layout heights until the whole batch is reported.
	 */
	private final List<PendingDismiss> mPendingDismisses = new ArrayList<PendingDismiss>();
	/**
	 * Raised when a row starts sliding out and lowered when its collapse ends; zero means no
	 * dismissal is still running.
	 */
	private int mDismissAnimationRefCount = 0;

	public interface DismissCallbacks {
		boolean canDismiss(int position);

		/**
		 * reverseSortedPositions lists the dismissed positions, highest first.
		 */
		void onDismiss(ListView listView, int[] reverseSortedPositions);
	}

	public SwipeDismissListViewTouchListener(ListView listView, DismissCallbacks callbacks) {
		ViewConfiguration vc = ViewConfiguration.get(listView.getContext());
		mSlop = vc.getScaledTouchSlop();
		// A fling must reach sixteen times the platform's minimum fling speed before it can
		// dismiss a row.
		mMinFlingVelocity = vc.getScaledMinimumFlingVelocity() * 16;
		mMaxFlingVelocity = vc.getScaledMaximumFlingVelocity();
		mListView = listView;
		mCallbacks = callbacks;
	}

	@Override
	public boolean onTouch(View view, MotionEvent motionEvent) {
		// The width is read on touch rather than in the constructor, and read again while it is
		// below 2, for example before the list is laid out.
		if (mViewWidth < 2) {
			mViewWidth = mListView.getWidth();
		}

		switch (motionEvent.getActionMasked()) {
			case MotionEvent.ACTION_DOWN: {
				mDownView = findChildAt((int) motionEvent.getRawX(), (int) motionEvent.getRawY());
				if (mDownView != null) {
					mDownX = motionEvent.getRawX();
					mDownY = motionEvent.getRawY();
					mDownPosition = mListView.getPositionForView(mDownView);
					if (mCallbacks.canDismiss(mDownPosition)) {
						mVelocityTracker = VelocityTracker.obtain();
						mVelocityTracker.addMovement(motionEvent);
					} else {
						// With no velocity tracker, the rest of this gesture is ignored.
						mDownView = null;
					}
				}
				// The list still gets the press, for clicks and scrolling.
				return false;
			}

			case MotionEvent.ACTION_CANCEL: {
				if (mVelocityTracker == null) {
					break;
				}
				// A row that was moving is animated back; the null listener drops any end listener
				// left on its animator.
				if (mDownView != null && mSwiping) {
					mDownView.animate().translationX(0).alpha(1).setDuration(ANIMATION_TIME).setListener(null);
				}
				resetTouch();
				break;
			}

			case MotionEvent.ACTION_UP: {
				if (mVelocityTracker == null) {
					break;
				}
				float deltaX = motionEvent.getRawX() - mDownX;
				mVelocityTracker.addMovement(motionEvent);
				// Velocities are in pixels per second.
				mVelocityTracker.computeCurrentVelocity(1000);
				float velocityX = mVelocityTracker.getXVelocity();
				float absVelocityX = Math.abs(velocityX);
				float absVelocityY = Math.abs(mVelocityTracker.getYVelocity());
				boolean dismiss = false;
				boolean dismissRight = false;
				// mViewWidth / 2 is integer division: in a 1080 px list, a drag longer than 540 px
				// dismisses at any speed.
				if (Math.abs(deltaX) > mViewWidth / 2 && mSwiping) {
					dismiss = true;
					dismissRight = deltaX > 0;
				} else if (mMinFlingVelocity <= absVelocityX && absVelocityX <= mMaxFlingVelocity
						&& absVelocityY < absVelocityX && mSwiping) {
					// A fling counts only in the direction the row was dragged.
					dismiss = (velocityX < 0) == (deltaX < 0);
					// Since dismiss requires the fling to match the drag, this is also the drag's
					// direction.
					dismissRight = velocityX > 0;
				}
				if (dismiss && mDownPosition != ListView.INVALID_POSITION) {
					// Copied because resetTouch below clears the fields before the animation ends.
					final View downView = mDownView;
					final int downPosition = mDownPosition;
					// Counted at the start of the slide so that a batch is not reported while this
					// row is still sliding.
					++mDismissAnimationRefCount;
					downView.animate()
							.translationX(dismissRight ? mViewWidth : -mViewWidth)
							.alpha(0)
							.setDuration(ANIMATION_TIME)
							.setListener(new AnimatorListenerAdapter() {
								@Override
								public void onAnimationEnd(Animator animation) {
									performDismiss(downView, downPosition);
								}
							});
				} else if (mSwiping) {
					mDownView.animate().translationX(0).alpha(1).setDuration(ANIMATION_TIME).setListener(null);
				}
				resetTouch();
				break;
			}

			case MotionEvent.ACTION_MOVE: {
				if (mVelocityTracker == null) {
					break;
				}
				mVelocityTracker.addMovement(motionEvent);
				float deltaX = motionEvent.getRawX() - mDownX;
				float deltaY = motionEvent.getRawY() - mDownY;
				// For example, with a slop of 24, deltaX 40 and deltaY 15 start a swipe, but
				// deltaY 25 does not.
				if (!mSwiping && Math.abs(deltaX) > mSlop && Math.abs(deltaY) < Math.abs(deltaX) / 2) {
					mSwiping = true;
					// Keeps the list and its parents from taking the gesture over as a scroll.
					mListView.requestDisallowInterceptTouchEvent(true);
					// The list drops its own press and scroll for this gesture.
					MotionEvent cancelEvent = MotionEvent.obtain(motionEvent);
					cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
					mListView.onTouchEvent(cancelEvent);
					cancelEvent.recycle();
				}
				if (mSwiping) {
					mDownView.setTranslationX(deltaX);
					// Alpha falls linearly to 0 at half the width: a drag of a quarter of the
					// width gives 0.5.
					mDownView.setAlpha(Math.max(0f, Math.min(1f, 1f - 2f * Math.abs(deltaX) / mViewWidth)));
					// Consumed, so the list sees none of the swipe's moves.
					return true;
				}
				break;
			}
		}
		return false;
	}

	/**
	 * Only per-gesture state is cleared; pending dismissals and the running count survive.
	 */
	private void resetTouch() {
		if (mVelocityTracker != null) {
			mVelocityTracker.recycle();
		}
		mVelocityTracker = null;
		mDownX = 0;
		mDownY = 0;
		mDownView = null;
		mDownPosition = ListView.INVALID_POSITION;
		mSwiping = false;
	}

	/**
	 * Returns the first child whose hit rectangle, in list coordinates, holds the point, or null
	 * when no child does.
	 */
	private View findChildAt(int rawX, int rawY) {
		Rect rect = new Rect();
		int[] listViewCoords = new int[2];
		mListView.getLocationOnScreen(listViewCoords);
		int x = rawX - listViewCoords[0];
		int y = rawY - listViewCoords[1];
		for (int i = 0; i < mListView.getChildCount(); i++) {
			View child = mListView.getChildAt(i);
			child.getHitRect(rect);
			if (rect.contains(x, y)) {
				return child;
			}
		}
		return null;
	}

	private static class PendingDismiss implements Comparable<PendingDismiss> {
		final int position;
		final View view;
		/**
		 * Taken from LayoutParams, so it may be a constant such as WRAP_CONTENT rather than a
		 * pixel height.
		 */
		final int originalHeight;

		PendingDismiss(int position, View view, int originalHeight) {
			this.position = position;
			this.view = view;
			this.originalHeight = originalHeight;
		}

		@Override
		public int compareTo(PendingDismiss other) {
			// Highest position first.
			return other.position - position;
		}
	}

	/**
	 * Collapses the row to zero height. The callbacks run when the last collapsing row is done,
	 * and then the rows get their height, alpha and position back for reuse by the list.
	 */
	private void performDismiss(final View dismissView, final int dismissPosition) {
		final ViewGroup.LayoutParams lp = dismissView.getLayoutParams();
		final int originalHeight = dismissView.getHeight();

		// Animates from the measured height down to 1 pixel.
		ValueAnimator animator = ValueAnimator.ofInt(originalHeight, 1).setDuration(ANIMATION_TIME);
		animator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				--mDismissAnimationRefCount;
				// Only the animation that ends last reports, so two rows swiped together reach
				// onDismiss once, with both positions.
				if (mDismissAnimationRefCount == 0) {
					Collections.sort(mPendingDismisses);
					int[] dismissPositions = new int[mPendingDismisses.size()];
					for (int i = 0; i < mPendingDismisses.size(); i++) {
						dismissPositions[i] = mPendingDismisses.get(i).position;
					}
					mCallbacks.onDismiss(mListView, dismissPositions);

					// Restored after onDismiss so the list can reuse these views at full size.
					for (PendingDismiss pendingDismiss : mPendingDismisses) {
						pendingDismiss.view.setAlpha(1f);
						pendingDismiss.view.setTranslationX(0);
						ViewGroup.LayoutParams params = pendingDismiss.view.getLayoutParams();
						params.height = pendingDismiss.originalHeight;
						pendingDismiss.view.setLayoutParams(params);
					}
					mPendingDismisses.clear();
				}
			}
		});
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator valueAnimator) {
				lp.height = (Integer) valueAnimator.getAnimatedValue();
				dismissView.setLayoutParams(lp);
			}
		});

		// Queued before start so the row is listed before its own end can fire.
		mPendingDismisses.add(new PendingDismiss(dismissPosition, dismissView, lp.height));
		animator.start();
	}
}
