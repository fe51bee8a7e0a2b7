package com.norlenia.ui.common;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/**
 * Draws a bitmap cut to the largest circle that fits its bounds. The bitmap itself is kept
 * unchanged and is handed out by getBitmap, for example to save the picture.
 */
public class RoundedDrawable extends Drawable {

	private final Bitmap mBitmap;
	private final Paint mBitmapPaint;
	private final BitmapShader mBitmapShader;
	private final Matrix mShaderMatrix = new Matrix();
	private final RectF mCircleRect = new RectF();

	public RoundedDrawable(Bitmap bitmap) {
		mBitmap = bitmap;
		mBitmapShader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		mBitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		mBitmapPaint.setShader(mBitmapShader);
	}

	/**
	 * Wraps any drawable: a RoundedDrawable is returned as it is, a bitmap drawable shares its
	 * bitmap, and anything else (vectors, shapes, colours) is first drawn into a bitmap of its
	 * intrinsic size, at least 1 x 1. Null stays null.
	 */
	public static RoundedDrawable fromDrawable(Drawable drawable) {
		if (drawable == null || drawable instanceof RoundedDrawable) {
			return (RoundedDrawable) drawable;
		}
		if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
			return new RoundedDrawable(((BitmapDrawable) drawable).getBitmap());
		}
		int width = Math.max(drawable.getIntrinsicWidth(), 1);
		int height = Math.max(drawable.getIntrinsicHeight(), 1);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, width, height);
		drawable.draw(canvas);
		return new RoundedDrawable(bitmap);
	}

	public Bitmap getBitmap() {
		return mBitmap;
	}

	@Override
	protected void onBoundsChange(Rect bounds) {
		super.onBoundsChange(bounds);
		// The circle is centred on the bounds with the shorter side as diameter; the bitmap is
		// stretched over the bounds, as a plain bitmap drawable would be.
		float diameter = Math.min(bounds.width(), bounds.height());
		float left = bounds.left + (bounds.width() - diameter) / 2f;
		float top = bounds.top + (bounds.height() - diameter) / 2f;
		mCircleRect.set(left, top, left + diameter, top + diameter);

		mShaderMatrix.reset();
		mShaderMatrix.setScale(bounds.width() / (float) mBitmap.getWidth(), bounds.height() / (float) mBitmap.getHeight());
		mShaderMatrix.postTranslate(bounds.left, bounds.top);
		mBitmapShader.setLocalMatrix(mShaderMatrix);
	}

	@Override
	public void draw(Canvas canvas) {
		canvas.drawOval(mCircleRect, mBitmapPaint);
	}

	@Override
	public int getIntrinsicWidth() {
		return mBitmap.getWidth();
	}

	@Override
	public int getIntrinsicHeight() {
		return mBitmap.getHeight();
	}

	@Override
	public void setAlpha(int alpha) {
		mBitmapPaint.setAlpha(alpha);
		invalidateSelf();
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter) {
		mBitmapPaint.setColorFilter(colorFilter);
		invalidateSelf();
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}
}
