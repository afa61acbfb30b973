// Stand-in for Android-Image-Cropper (not served by any registry here): only the guideline modes.
package com.theartofdev.edmodo.cropper;

public final class CropImageView {

    private CropImageView() {
    }

    public enum Guidelines {
        OFF, ON_TOUCH, ON
    }
}
