/*
 * Stand-in for the crop screen of the image cropper library (Android-Image-Cropper, not served).
 * Loads the image of the source Uri (EXIF rotation applied), shows it with the area it keeps: the
 * largest centred area of the aspect ratio asked for, or the whole image without one. "OK" crops
 * it, scales the result up to the minimum result size when it is smaller, writes it as a JPEG to
 * the cache folder and returns its file Uri in a CropImage.ActivityResult with RESULT_OK; a
 * failure returns CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE with the error, and "Cancel"
 * RESULT_CANCELED. The layout is built in code, so it needs no resources.
 */
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CropImageActivity extends Activity {

    /** Larger images are decoded subsampled, so neither side exceeds this. */
    private static final int MAX_DECODE_SIZE = 2048;

    private Bitmap mBitmap;
    private Rect mCropRect;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Uri source = intent.getParcelableExtra(CropImage.EXTRA_SOURCE);
        try {
            mBitmap = loadBitmap(source);
        } catch (IOException | RuntimeException e) {
            finishWithResult(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE, null, e);
            return;
        }
        mCropRect = getCropRect(mBitmap.getWidth(), mBitmap.getHeight(),
                intent.getIntExtra(CropImage.EXTRA_ASPECT_RATIO_X, 0),
                intent.getIntExtra(CropImage.EXTRA_ASPECT_RATIO_Y, 0));

        CropImageView cropImageView = new CropImageView(this);
        cropImageView.setImage(mBitmap, mCropRect,
                (CropImageView.Guidelines) intent.getSerializableExtra(CropImage.EXTRA_GUIDELINES));

        Button cancelButton = new Button(this);
        cancelButton.setText(android.R.string.cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithResult(RESULT_CANCELED, null, null);
            }
        });
        Button cropButton = new Button(this);
        cropButton.setText(android.R.string.ok);
        cropButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                crop();
            }
        });

        LinearLayout buttonBar = new LinearLayout(this);
        buttonBar.setOrientation(LinearLayout.HORIZONTAL);
        buttonBar.addView(cancelButton, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        buttonBar.addView(cropButton, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(cropImageView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        root.addView(buttonBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(root);
    }

    private void crop() {
        try {
            finishWithResult(RESULT_OK, writeCroppedImage(), null);
        } catch (IOException | RuntimeException e) {
            finishWithResult(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE, null, e);
        }
    }

    private void finishWithResult(int resultCode, Uri uri, Exception error) {
        Intent data = null;
        if (resultCode != RESULT_CANCELED) {
            data = new Intent();
            data.putExtra(CropImage.EXTRA_RESULT, new CropImage.ActivityResult(uri, error));
        }
        setResult(resultCode, data);
        finish();
    }

    /**
     * The largest centred area of aspectX:aspectY, or the whole image when either is not set.
     */
    static Rect getCropRect(int width, int height, int aspectX, int aspectY) {
        if (aspectX <= 0 || aspectY <= 0) {
            return new Rect(0, 0, width, height);
        }
        int cropWidth = width;
        int cropHeight = (int) ((long) width * aspectY / aspectX);
        if (cropHeight > height) {
            cropHeight = height;
            cropWidth = (int) ((long) height * aspectX / aspectY);
        }
        int left = (width - cropWidth) / 2;
        int top = (height - cropHeight) / 2;
        return new Rect(left, top, left + cropWidth, top + cropHeight);
    }

    private Uri writeCroppedImage() throws IOException {
        Bitmap cropped = Bitmap.createBitmap(mBitmap, mCropRect.left, mCropRect.top, mCropRect.width(), mCropRect.height());
        int minWidth = getIntent().getIntExtra(CropImage.EXTRA_MIN_RESULT_WIDTH, 0);
        int minHeight = getIntent().getIntExtra(CropImage.EXTRA_MIN_RESULT_HEIGHT, 0);
        // The library uses the minimum result size to limit how small the crop window can be
        // dragged; here a smaller crop is instead scaled up. For example, a 300x200 crop with a
        // 400x400 minimum is scaled by max(1.33, 2.0) = 2 to 600x400.
        if (cropped.getWidth() < minWidth || cropped.getHeight() < minHeight) {
            float scale = Math.max(minWidth / (float) cropped.getWidth(), minHeight / (float) cropped.getHeight());
            cropped = Bitmap.createScaledBitmap(cropped, Math.round(cropped.getWidth() * scale),
                    Math.round(cropped.getHeight() * scale), true);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        if (!cropped.compress(Bitmap.CompressFormat.JPEG, 90, bytes)) {
            throw new IOException("Could not encode the cropped image");
        }
        File file = new File(getCacheDir(), "cropped_" + System.currentTimeMillis() + ".jpg");
        OutputStream out = new FileOutputStream(file);
        try {
            bytes.writeTo(out);
        } finally {
            out.close();
        }
        return Uri.fromFile(file);
    }

    private Bitmap loadBitmap(Uri source) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        decode(source, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            throw new IOException("Not an image: " + source);
        }
        options.inSampleSize = 1;
        while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > MAX_DECODE_SIZE) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        Bitmap bitmap = decode(source, options);
        if (bitmap == null) {
            throw new IOException("Not an image: " + source);
        }
        int rotation = getRotation(source);
        if (rotation != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(rotation);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }
        return bitmap;
    }

    private Bitmap decode(Uri source, BitmapFactory.Options options) throws IOException {
        InputStream in = getContentResolver().openInputStream(source);
        if (in == null) {
            throw new FileNotFoundException(String.valueOf(source));
        }
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
    }

    /**
     * The clockwise rotation the image's EXIF orientation asks for. Reading EXIF from a stream
     * needs API 24; older systems and images without EXIF data are taken as upright.
     */
    private int getRotation(Uri source) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return 0;
        }
        try {
            InputStream in = getContentResolver().openInputStream(source);
            if (in == null) {
                return 0;
            }
            try {
                switch (new ExifInterface(in).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_NORMAL)) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        return 90;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        return 180;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        return 270;
                    default:
                        return 0;
                }
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return 0;
        }
    }
}
