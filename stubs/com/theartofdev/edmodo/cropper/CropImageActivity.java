// Stand-in for Android-Image-Cropper (not served by any registry here): cuts the largest centred
// rectangle of the requested aspect ratio out of the source image and returns it as a JPEG file.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CropImageActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent request = getIntent();
        Intent result = new Intent();
        try {
            Uri cropped = crop((Uri) request.getParcelableExtra(CropImage.EXTRA_SOURCE),
                    request.getIntExtra(CropImage.EXTRA_ASPECT_X, 0),
                    request.getIntExtra(CropImage.EXTRA_ASPECT_Y, 0));
            result.putExtra(CropImage.EXTRA_RESULT_URI, cropped);
            setResult(RESULT_OK, result);
        } catch (Exception e) {
            result.putExtra(CropImage.EXTRA_ERROR, e);
            setResult(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE, result);
        }
        finish();
    }

    private Uri crop(Uri source, int aspectX, int aspectY) throws IOException {
        if (source == null) {
            throw new IOException("No image to crop");
        }
        Bitmap src;
        try (InputStream in = getContentResolver().openInputStream(source)) {
            if (in == null) {
                throw new IOException("Cannot open " + source);
            }
            src = BitmapFactory.decodeStream(in);
        }
        if (src == null) {
            throw new IOException("Cannot decode " + source);
        }
        int w = src.getWidth();
        int h = src.getHeight();
        if (aspectX > 0 && aspectY > 0) {
            // Widest rectangle of the ratio; if too tall, fit the height instead.
            h = (int) ((long) w * aspectY / aspectX);
            if (h > src.getHeight()) {
                h = src.getHeight();
                w = (int) ((long) h * aspectX / aspectY);
            }
            w = Math.max(1, w);
            h = Math.max(1, h);
        }
        Bitmap out = Bitmap.createBitmap(src, (src.getWidth() - w) / 2, (src.getHeight() - h) / 2, w, h);
        File file = File.createTempFile("cropped", ".jpg", getCacheDir());
        try (OutputStream os = new FileOutputStream(file)) {
            if (!out.compress(Bitmap.CompressFormat.JPEG, 90, os)) {
                throw new IOException("Cannot write " + file);
            }
        }
        return Uri.fromFile(file);
    }
}
