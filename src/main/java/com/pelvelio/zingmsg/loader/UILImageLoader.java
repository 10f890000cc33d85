/*
 * Adapts the image picker's ImageLoader interface to Universal Image Loader's shared instance,
 * turning local paths into file URIs and decoding images at the requested size.
 */
package com.pelvelio.zingmsg.loader;

import android.app.Activity;
import android.net.Uri;
import android.widget.ImageView;

import com.lqr.imagepicker.loader.ImageLoader;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

import java.io.File;

/**
 * The image picker's thumbnails drawn by Universal Image Loader (initialised in AppData).
 */
public class UILImageLoader implements ImageLoader {

    @Override
    public void displayImage(Activity activity, String path, ImageView imageView, int width, int height) {
        // Cached in memory only; no disk cache copy is kept of these local files.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(false)
                .build();
        String uri = Uri.fromFile(new File(path)).toString();
        // ImageSize limits decoding to the requested width and height; the two nulls mean no
        // loading or progress listeners.
        com.nostra13.universalimageloader.core.ImageLoader.getInstance()
                .displayImage(uri, new ImageViewAware(imageView), options, new ImageSize(width, height), null, null);
    }

    @Override
    public void clearMemoryCache() {
        // Clears UIL's shared memory cache, which holds everything UIL has cached, not only the
        // picker's images.
        com.nostra13.universalimageloader.core.ImageLoader.getInstance().clearMemoryCache();
    }
}
