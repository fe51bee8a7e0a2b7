package com.norlenia.ui.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView for avatars: whatever image is set (bitmap, resource, URI or drawable) is shown
 * through a RoundedDrawable, so getDrawable() always returns one (or null), and a background
 * colour is drawn as a circle behind it rather than as a square.
 */
public class RoundedImageView extends ImageView {

	private Paint mCircleBackgroundPaint;

	public RoundedImageView(Context context) {
		super(context);
	}

	public RoundedImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RoundedImageView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		// Also reached from the super constructor for android:src, before any field is set.
		super.setImageDrawable(RoundedDrawable.fromDrawable(drawable));
	}

	@Override
	public void setImageResource(int resId) {
		super.setImageResource(resId);
		setImageDrawable(getDrawable());
	}

	@Override
	public void setImageURI(Uri uri) {
		super.setImageURI(uri);
		setImageDrawable(getDrawable());
	}

	/**
	 * Colour of the circle behind the image; a fully transparent colour draws none.
	 */
	@Override
	public void setBackgroundColor(int color) {
		if (mCircleBackgroundPaint == null) {
			mCircleBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		}
		mCircleBackgroundPaint.setColor(color);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mCircleBackgroundPaint != null && mCircleBackgroundPaint.getAlpha() != 0) {
			float radius = Math.min(getWidth(), getHeight()) / 2f;
			canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, mCircleBackgroundPaint);
		}
		super.onDraw(canvas);
	}
}
