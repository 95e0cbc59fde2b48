/*
 * Stand-in for the image cropper's view (not served here): only its guidelines setting is used,
 * and the stand-in crop activity shows no guidelines.
 */
package com.theartofdev.edmodo.cropper;

public class CropImageView {
    public enum Guidelines {
        ON
    }
}
