/*
 * Stand-in for the image cropper's activity (not served here): with no crop frame to move, it
 * copies the whole picked image to a new file in the cache folder and finishes with RESULT_OK and
 * that file's URI, or with CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE and the exception.
 */
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CropImageActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent result = new Intent();
        try {
            Uri source = getIntent().getParcelableExtra(CropImage.EXTRA_SOURCE);
            File target = File.createTempFile("cropped", "." + extensionOf(source), getCacheDir());
            InputStream in = getContentResolver().openInputStream(source);
            if (in == null) {
                throw new IOException("Cannot open " + source);
            }
            try (InputStream input = in; OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = input.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            }
            result.putExtra(CropImage.EXTRA_RESULT_URI, Uri.fromFile(target));
            setResult(RESULT_OK, result);
        } catch (Exception e) {
            result.putExtra(CropImage.EXTRA_RESULT_ERROR, e);
            setResult(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE, result);
        }
        finish();
    }

    // The copy keeps the image's own format, so its file keeps the matching extension.
    private String extensionOf(Uri source) {
        String type = getContentResolver().getType(source);
        String extension = type != null
                ? MimeTypeMap.getSingleton().getExtensionFromMimeType(type)
                : MimeTypeMap.getFileExtensionFromUrl(source.toString());
        return extension == null || extension.isEmpty() ? "jpg" : extension;
    }
}
