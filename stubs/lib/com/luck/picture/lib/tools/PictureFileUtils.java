// Stand-in for the PictureSelector picture picker library (not served by any registry).
// File helpers of the picker.
package com.luck.picture.lib.tools;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class PictureFileUtils {

    private static final String TAG = "PictureFileUtils";

    /** Writes the bitmap to the file as a JPEG (best quality), making its folder if needed. */
    public static void saveBitmapFile(Bitmap bitmap, File file) {
        if (bitmap == null || file == null) {
            Log.e(TAG, "saveBitmapFile: nothing to save to " + file);
            return;
        }
        File dir = file.getParentFile();
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        try (OutputStream out = new BufferedOutputStream(new FileOutputStream(file))) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (IOException e) {
            Log.e(TAG, "saveBitmapFile " + file, e);
        }
    }

    private PictureFileUtils() {
    }
}
