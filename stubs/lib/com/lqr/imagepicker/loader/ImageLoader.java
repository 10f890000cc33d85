// Stand-in for the ImagePicker image picker library (not served by any registry).
// How the picker has its thumbnails drawn: the app gives it a loader (UILImageLoader).
package com.lqr.imagepicker.loader;

import android.app.Activity;
import android.widget.ImageView;

public interface ImageLoader {

    /** Shows the picture at path in imageView, at about width x height pixels. */
    void displayImage(Activity activity, String path, ImageView imageView, int width, int height);

    void clearMemoryCache();
}
