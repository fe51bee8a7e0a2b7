/*
 * Stand-in for the crop view of the image cropper library (Android-Image-Cropper, not served):
 * shows the image fitted to the view with the area CropImageActivity will keep framed, the rest
 * dimmed, and the rule-of-thirds guidelines when asked for. The frame is fixed (centred), not
 * dragged.
 */
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

public class CropImageView extends View {

    /**
     * The library's enum also has OFF and ON_TOUCH; only ON exists here, so any other value set
     * through the builder is not available.
     */
    public enum Guidelines {
        ON
    }

    private final Paint mBitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint mDimPaint = new Paint();
    private final Paint mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix mMatrix = new Matrix();

    private Bitmap mBitmap;
    private Rect mCropRect;
    private Guidelines mGuidelines;

    /**
     * Unlike the library's public constructors, this one is package-private and takes no
     * AttributeSet, so the view cannot be declared in an XML layout.
     */
    CropImageView(Context context) {
        super(context);
        mDimPaint.setColor(Color.argb(150, 0, 0, 0));
        mLinePaint.setColor(Color.WHITE);
        mLinePaint.setStyle(Paint.Style.STROKE);
        mLinePaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    /** cropRect is in the bitmap's pixels. */
    void setImage(Bitmap bitmap, Rect cropRect, Guidelines guidelines) {
        mBitmap = bitmap;
        mCropRect = cropRect;
        mGuidelines = guidelines;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mBitmap == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        float scale = Math.min(getWidth() / (float) mBitmap.getWidth(), getHeight() / (float) mBitmap.getHeight());
        float left = (getWidth() - mBitmap.getWidth() * scale) / 2;
        float top = (getHeight() - mBitmap.getHeight() * scale) / 2;
        mMatrix.setScale(scale, scale);
        mMatrix.postTranslate(left, top);
        canvas.drawBitmap(mBitmap, mMatrix, mBitmapPaint);

        RectF image = new RectF(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
        RectF crop = new RectF(mCropRect);
        mMatrix.mapRect(image);
        mMatrix.mapRect(crop);

        canvas.drawRect(image.left, image.top, image.right, crop.top, mDimPaint);
        canvas.drawRect(image.left, crop.bottom, image.right, image.bottom, mDimPaint);
        canvas.drawRect(image.left, crop.top, crop.left, crop.bottom, mDimPaint);
        canvas.drawRect(crop.right, crop.top, image.right, crop.bottom, mDimPaint);
        canvas.drawRect(crop, mLinePaint);

        if (mGuidelines == Guidelines.ON) {
            float thirdWidth = crop.width() / 3;
            float thirdHeight = crop.height() / 3;
            for (int i = 1; i <= 2; i++) {
                canvas.drawLine(crop.left + i * thirdWidth, crop.top, crop.left + i * thirdWidth, crop.bottom, mLinePaint);
                canvas.drawLine(crop.left, crop.top + i * thirdHeight, crop.right, crop.top + i * thirdHeight, mLinePaint);
            }
        }
    }
}
