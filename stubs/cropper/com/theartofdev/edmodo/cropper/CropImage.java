/*
 * Stand-in for the image cropper library (com.theartofdev.edmodo:android-image-cropper), which no
 * registry serves: only the members the app calls. CropImageActivity crops without a crop window:
 * the largest centred rectangle of the asked aspect ratio.
 */
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class CropImage {
    public static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203;

    static final String EXTRA_ASPECT_X = "aspectX";
    static final String EXTRA_ASPECT_Y = "aspectY";
    static final String EXTRA_QUALITY = "quality";

    public static ActivityBuilder activity(Uri source) {
        return new ActivityBuilder(source);
    }

    /**
     * The result the crop activity handed back, null when there is none
     */
    public static ActivityResult getActivityResult(Intent data) {
        return (data == null) ? null : new ActivityResult(data.getData());
    }

    public static class ActivityBuilder {
        private final Intent mIntent = new Intent();

        ActivityBuilder(Uri source) {
            mIntent.setData(source);
        }

        /** The crop window's line colour; this stand-in draws no window */
        public ActivityBuilder setBorderLineColor(int color) {
            return this;
        }

        /** The aspect ratio of the crop */
        public ActivityBuilder setAspectRatio(int aspectX, int aspectY) {
            mIntent.putExtra(EXTRA_ASPECT_X, aspectX);
            mIntent.putExtra(EXTRA_ASPECT_Y, aspectY);
            return this;
        }

        /** The JPEG quality of the result */
        public ActivityBuilder setOutputCompressQuality(int quality) {
            mIntent.putExtra(EXTRA_QUALITY, quality);
            return this;
        }

        /** The crop window's border width; this stand-in draws no window */
        public ActivityBuilder setBorderLineThickness(float width) {
            return this;
        }

        /** The crop window's guidelines; this stand-in draws no window */
        public ActivityBuilder setGuidelines(CropImageView.Guidelines guidelines) {
            return this;
        }

        /** Start the crop screen; its result arrives under CROP_IMAGE_ACTIVITY_REQUEST_CODE */
        public void start(Activity activity) {
            mIntent.setClass(activity, CropImageActivity.class);
            activity.startActivityForResult(mIntent, CROP_IMAGE_ACTIVITY_REQUEST_CODE);
        }
    }

    public static class ActivityResult {
        private final Uri mUri;

        ActivityResult(Uri uri) {
            mUri = uri;
        }

        /** The cropped image */
        public Uri getUri() {
            return mUri;
        }
    }
}
