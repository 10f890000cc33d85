// Stand-in for the PictureSelector picture picker library (not served by any registry).
// The picker's options, set in a chain and ended by forResult. Only the selection limits matter
// here; the rest are how a picker screen would look and work, and are taken as given.
package com.luck.picture.lib;

import android.app.Activity;

public class PictureSelectionModel {

    /** selectionMode value for picking one file. */
    public static final int SINGLE = 1;

    private final PictureSelector selector;
    private final boolean camera;
    private int maxSelectNum = 9;
    private int selectionMode = 2;

    /**
     * chooseMode is ignored in this stub, while the library uses it to choose which kinds of media
     * the picker lists.
     */
    PictureSelectionModel(PictureSelector selector, int chooseMode, boolean camera) {
        this.selector = selector;
        this.camera = camera;
    }

    public PictureSelectionModel maxSelectNum(int maxSelectNum) {
        this.maxSelectNum = maxSelectNum;
        return this;
    }

    public PictureSelectionModel selectionMode(int selectionMode) {
        this.selectionMode = selectionMode;
        return this;
    }

    /**
     * This option and the ones after it are ignored in this stub, while the library's picker
     * screen applies them.
     */
    public PictureSelectionModel theme(int themeStyleId) {
        return this;
    }

    public PictureSelectionModel minSelectNum(int minSelectNum) {
        return this;
    }

    public PictureSelectionModel imageSpanCount(int imageSpanCount) {
        return this;
    }

    public PictureSelectionModel previewImage(boolean enable) {
        return this;
    }

    public PictureSelectionModel isCamera(boolean enable) {
        return this;
    }

    public PictureSelectionModel isZoomAnim(boolean enable) {
        return this;
    }

    public PictureSelectionModel enableCrop(boolean enable) {
        return this;
    }

    /** Compression is not done here: the picked file itself is returned (LocalMedia.isCompressed false). */
    public PictureSelectionModel compress(boolean enable) {
        return this;
    }

    public PictureSelectionModel compressSavePath(String path) {
        return this;
    }

    public PictureSelectionModel minimumCompressSize(int kb) {
        return this;
    }

    public PictureSelectionModel synOrAsy(boolean sync) {
        return this;
    }

    public PictureSelectionModel glideOverride(int width, int height) {
        return this;
    }

    public PictureSelectionModel hideBottomControls(boolean hide) {
        return this;
    }

    public PictureSelectionModel isGif(boolean enable) {
        return this;
    }

    /**
     * Starts the picking step; its answer reaches the activity's onActivityResult with requestCode,
     * and jsPara in the result intent (PictureSelector.EXTRA_JS_PARA).
     */
    public void forResult(int requestCode, String jsPara) {
        Activity activity = selector.getActivity();
        if (activity == null) {
            return;
        }
        int limit = camera || selectionMode == SINGLE ? 1 : Math.max(1, maxSelectNum);
        PictureSelector.start(activity, requestCode, jsPara, limit);
    }
}
