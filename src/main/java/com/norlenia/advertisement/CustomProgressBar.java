/*
 * An image view that works as a spinner. Whenever it is attached to a window or becomes visible,
 * it sets a bubbles drawable as its background and starts a rotation animation loaded from
 * resources that repeats without end. It clears that animation when it turns invisible or gone.
 */
package com.norlenia.advertisement;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.norlenia.R;

public class CustomProgressBar extends ImageView{

	public CustomProgressBar(Context context) {
		super(context);
	}
	
	public CustomProgressBar(Context context, AttributeSet attr){
		super(context, attr);
	}
	
	public CustomProgressBar(Context context, AttributeSet attrs, int defStyle) {
	      super(context, attrs, defStyle);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		startProgressAnimation();
	}

	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
		
		if(visibility == VISIBLE){
			startProgressAnimation();
		}else if(View.GONE == visibility || View.INVISIBLE == visibility){
			clearAnimation();
		}
	}
	
	/**
	 * Reloads the animation on every call. Because startAnimation replaces the view's current
	 * animation, a repeated visibility change restarts the spinner rather than stacking
	 * animations. The INFINITE repeat count keeps it running until clearAnimation is called.
	 */
	private void startProgressAnimation(){
		setBackgroundResource(R.drawable.video_ad_custom_loading_bubbles);
		Animation rotate = AnimationUtils.loadAnimation(getContext(), R.anim.video_ad_custom_progress_bar_animation);
		rotate.setRepeatCount(Animation.INFINITE);
		startAnimation(rotate);
	}

}
