/*
 * Stand-in for the image cropper library's view (see CropImage): only the guidelines option the
 * app sets.
 */
package com.theartofdev.edmodo.cropper;

public class CropImageView {
    public enum Guidelines {
        ON
    }
}
