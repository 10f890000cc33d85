// Stand-in for the PictureSelector picture picker library (not served by any registry).
// The kinds of media a picker can be opened for.
package com.luck.picture.lib.config;

public final class PictureMimeType {

    public static final int TYPE_IMAGE = 1;

    public static int ofImage() {
        return TYPE_IMAGE;
    }

    private PictureMimeType() {
    }
}
