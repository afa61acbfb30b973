// Stand-in for Android-Image-Cropper (not served by any registry here): picks an image and starts
// CropImageActivity, which cuts it to the requested aspect ratio.
package com.theartofdev.edmodo.cropper;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.ContextCompat;

public final class CropImage {

    public static final int PICK_IMAGE_CHOOSER_REQUEST_CODE = 200;
    public static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203;
    public static final int CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE = 204;

    static final String EXTRA_SOURCE = "com.theartofdev.edmodo.cropper.SOURCE";
    static final String EXTRA_ASPECT_X = "com.theartofdev.edmodo.cropper.ASPECT_X";
    static final String EXTRA_ASPECT_Y = "com.theartofdev.edmodo.cropper.ASPECT_Y";
    static final String EXTRA_RESULT_URI = "com.theartofdev.edmodo.cropper.RESULT_URI";
    static final String EXTRA_ERROR = "com.theartofdev.edmodo.cropper.ERROR";

    private CropImage() {
    }

    public static void startPickImageActivity(Activity activity) {
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        activity.startActivityForResult(Intent.createChooser(pick, "Select image"), PICK_IMAGE_CHOOSER_REQUEST_CODE);
    }

    public static Uri getPickImageResultUri(Context context, Intent data) {
        return data != null ? data.getData() : null;
    }

    public static boolean isReadExternalStoragePermissionsRequired(Context context, Uri uri) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && uri != null && ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())
                && ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED;
    }

    public static ActivityBuilder activity(Uri uri) {
        return new ActivityBuilder(uri);
    }

    public static ActivityResult getActivityResult(Intent data) {
        if (data == null) {
            return null;
        }
        return new ActivityResult((Uri) data.getParcelableExtra(EXTRA_RESULT_URI),
                (Exception) data.getSerializableExtra(EXTRA_ERROR));
    }

    public static final class ActivityBuilder {
        private final Uri source;
        private CropImageView.Guidelines guidelines = CropImageView.Guidelines.ON_TOUCH;
        private int aspectX;
        private int aspectY;
        private boolean multiTouchEnabled;
        private boolean allowCounterRotation;
        private boolean allowFlipping;
        private boolean allowRotation;

        private ActivityBuilder(Uri source) {
            this.source = source;
        }

        public ActivityBuilder setGuidelines(CropImageView.Guidelines guidelines) {
            this.guidelines = guidelines;
            return this;
        }

        public ActivityBuilder setAspectRatio(int aspectX, int aspectY) {
            this.aspectX = aspectX;
            this.aspectY = aspectY;
            return this;
        }

        public ActivityBuilder setMultiTouchEnabled(boolean multiTouchEnabled) {
            this.multiTouchEnabled = multiTouchEnabled;
            return this;
        }

        public ActivityBuilder setAllowCounterRotation(boolean allowCounterRotation) {
            this.allowCounterRotation = allowCounterRotation;
            return this;
        }

        public ActivityBuilder setAllowFlipping(boolean allowFlipping) {
            this.allowFlipping = allowFlipping;
            return this;
        }

        public ActivityBuilder setAllowRotation(boolean allowRotation) {
            this.allowRotation = allowRotation;
            return this;
        }

        public void start(Activity activity) {
            Intent intent = new Intent(activity, CropImageActivity.class)
                    .putExtra(EXTRA_SOURCE, source)
                    .putExtra(EXTRA_ASPECT_X, aspectX)
                    .putExtra(EXTRA_ASPECT_Y, aspectY);
            activity.startActivityForResult(intent, CROP_IMAGE_ACTIVITY_REQUEST_CODE);
        }
    }

    public static final class ActivityResult {
        private final Uri uri;
        private final Exception error;

        ActivityResult(Uri uri, Exception error) {
            this.uri = uri;
            this.error = error;
        }

        public Uri getUri() {
            return uri;
        }

        public Exception getError() {
            return error;
        }
    }
}
