/*
 * Stand-in for the entry point of the image cropper library (Android-Image-Cropper, not served):
 * builds the intent for CropImageActivity, starts it, and reads its result back.
 */
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

public final class CropImage {

    /** The request code start() uses, so the result comes back to onActivityResult under it. */
    public static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203;

    /** The result code of a crop that failed; the ActivityResult then holds the error. */
    public static final int CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE = 204;

    static final String EXTRA_SOURCE = "crop_image_extra_source";
    static final String EXTRA_ASPECT_RATIO_X = "crop_image_extra_aspect_ratio_x";
    static final String EXTRA_ASPECT_RATIO_Y = "crop_image_extra_aspect_ratio_y";
    static final String EXTRA_MIN_RESULT_WIDTH = "crop_image_extra_min_result_width";
    static final String EXTRA_MIN_RESULT_HEIGHT = "crop_image_extra_min_result_height";
    static final String EXTRA_GUIDELINES = "crop_image_extra_guidelines";
    static final String EXTRA_RESULT = "crop_image_extra_result";

    private CropImage() {
    }

    public static ActivityBuilder activity(Uri uri) {
        return new ActivityBuilder(uri);
    }

    /**
     * The result in the data of CropImageActivity's reply, or null when there is none (a
     * cancelled crop).
     */
    public static ActivityResult getActivityResult(Intent data) {
        return data != null ? (ActivityResult) data.getParcelableExtra(EXTRA_RESULT) : null;
    }

    public static final class ActivityBuilder {

        private final Uri mSource;
        private int mAspectRatioX;
        private int mAspectRatioY;
        private int mMinResultWidth;
        private int mMinResultHeight;
        private CropImageView.Guidelines mGuidelines;

        private ActivityBuilder(Uri source) {
            mSource = source;
        }

        /** The result is scaled up when the crop is smaller than this. */
        public ActivityBuilder setMinCropResultSize(int minCropResultWidth, int minCropResultHeight) {
            mMinResultWidth = minCropResultWidth;
            mMinResultHeight = minCropResultHeight;
            return this;
        }

        /** Without an aspect ratio the whole image is kept. */
        public ActivityBuilder setAspectRatio(int aspectRatioX, int aspectRatioY) {
            mAspectRatioX = aspectRatioX;
            mAspectRatioY = aspectRatioY;
            return this;
        }

        public ActivityBuilder setGuidelines(CropImageView.Guidelines guidelines) {
            mGuidelines = guidelines;
            return this;
        }

        public void start(Activity activity) {
            activity.startActivityForResult(getIntent(activity), CROP_IMAGE_ACTIVITY_REQUEST_CODE);
        }

        private Intent getIntent(Context context) {
            Intent intent = new Intent(context, CropImageActivity.class);
            intent.putExtra(EXTRA_SOURCE, mSource);
            intent.putExtra(EXTRA_ASPECT_RATIO_X, mAspectRatioX);
            intent.putExtra(EXTRA_ASPECT_RATIO_Y, mAspectRatioY);
            intent.putExtra(EXTRA_MIN_RESULT_WIDTH, mMinResultWidth);
            intent.putExtra(EXTRA_MIN_RESULT_HEIGHT, mMinResultHeight);
            intent.putExtra(EXTRA_GUIDELINES, mGuidelines);
            return intent;
        }
    }

    /** The outcome of a crop: the Uri of the written image, or the error that stopped it. */
    public static final class ActivityResult implements Parcelable {

        private final Uri mUri;
        private final Exception mError;

        ActivityResult(Uri uri, Exception error) {
            mUri = uri;
            mError = error;
        }

        public Uri getUri() {
            return mUri;
        }

        public Exception getError() {
            return mError;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeParcelable(mUri, flags);
            dest.writeSerializable(mError);
        }

        public static final Creator<ActivityResult> CREATOR = new Creator<ActivityResult>() {
            @Override
            public ActivityResult createFromParcel(Parcel in) {
                Uri uri = in.readParcelable(Uri.class.getClassLoader());
                Exception error = (Exception) in.readSerializable();
                return new ActivityResult(uri, error);
            }

            @Override
            public ActivityResult[] newArray(int size) {
                return new ActivityResult[size];
            }
        };
    }
}
