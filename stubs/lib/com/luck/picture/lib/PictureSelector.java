// Stand-in for the PictureSelector picture picker library (not served by any registry).
// The picker's entry. There is no picker screen here: a picking step started by forResult waits for
// the files a run or test hands in (handFiles) and answers the activity's onActivityResult with
// them, as the user's choice would, carrying the jsPara given to forResult.
package com.luck.picture.lib;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.luck.picture.lib.entity.LocalMedia;

import java.io.File;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class PictureSelector {

    /** Result intent extra: the picked files, an ArrayList of LocalMedia. */
    public static final String EXTRA_RESULT_SELECTION = "extra_result_media";
    /** Result intent extra: the jsPara string given to forResult. */
    public static final String EXTRA_JS_PARA = "jsPara";

    private final WeakReference<Activity> activity;

    private PictureSelector(Activity activity) {
        this.activity = new WeakReference<>(activity);
    }

    public static PictureSelector create(Activity activity) {
        return new PictureSelector(activity);
    }

    /** Picking from the gallery. */
    public PictureSelectionModel openGallery(int chooseMode) {
        return new PictureSelectionModel(this, chooseMode, false);
    }

    /** Taking one picture with the camera. */
    public PictureSelectionModel openCamera(int chooseMode) {
        return new PictureSelectionModel(this, chooseMode, true);
    }

    Activity getActivity() {
        return activity.get();
    }

    /** The files of a picking result (empty when there are none). */
    public static List<LocalMedia> obtainMultipleResult(Intent data) {
        List<LocalMedia> ret = new ArrayList<>();
        if (data != null) {
            Serializable list = data.getSerializableExtra(EXTRA_RESULT_SELECTION);
            if (list instanceof List) {
                for (Object o : (List<?>) list) {
                    if (o instanceof LocalMedia) {
                        ret.add((LocalMedia) o);
                    }
                }
            }
        }
        return ret;
    }

    // ---- the picking step --------------------------------------------------------------------

    private static final class Step {
        final WeakReference<Activity> activity;
        final int requestCode;
        final String jsPara;
        final int limit;

        Step(Activity activity, int requestCode, String jsPara, int limit) {
            this.activity = new WeakReference<>(activity);
            this.requestCode = requestCode;
            this.jsPara = jsPara;
            this.limit = limit;
        }
    }

    private static final Object LOCK = new Object();
    private static final ArrayDeque<List<File>> handed = new ArrayDeque<>();
    private static Step waiting;

    /** Starts a picking step (from forResult); it replaces one still waiting. */
    static void start(Activity activity, int requestCode, String jsPara, int limit) {
        Step step = new Step(activity, requestCode, jsPara, limit);
        List<File> files;
        synchronized (LOCK) {
            files = handed.poll();
            waiting = files == null ? step : null;
        }
        if (files != null) {
            answer(step, files);
        }
    }

    /**
     * For runs and tests: the user picks these files. They answer the waiting picking step, or, if
     * none waits, the next one started. A step takes at most as many files as it allows (one for
     * the camera or single selection).
     */
    public static void handFiles(File... files) {
        List<File> list = new ArrayList<>(Arrays.asList(files));
        Step step;
        synchronized (LOCK) {
            step = waiting;
            waiting = null;
            if (step == null) {
                handed.add(list);
            }
        }
        if (step != null) {
            answer(step, list);
        }
    }

    /** For runs and tests: the user leaves the waiting picker without choosing (RESULT_CANCELED). */
    public static void cancelPick() {
        Step step;
        synchronized (LOCK) {
            step = waiting;
            waiting = null;
        }
        if (step != null) {
            deliver(step, Activity.RESULT_CANCELED, null);
        }
    }

    /** For runs and tests: whether a picking step waits for files. */
    public static boolean isPicking() {
        synchronized (LOCK) {
            return waiting != null;
        }
    }

    private static void answer(Step step, List<File> files) {
        ArrayList<LocalMedia> medias = new ArrayList<>();
        for (File file : files) {
            if (medias.size() < step.limit) {
                medias.add(new LocalMedia(file.getAbsolutePath()));
            }
        }
        Intent data = new Intent();
        data.putExtra(EXTRA_RESULT_SELECTION, medias);
        data.putExtra(EXTRA_JS_PARA, step.jsPara);
        deliver(step, Activity.RESULT_OK, data);
    }

    /** Calls the activity's onActivityResult on the main thread, as the picker screen's end would. */
    private static void deliver(final Step step, final int resultCode, final Intent data) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Activity a = step.activity.get();
                if (a == null || a.isDestroyed()) {
                    return;
                }
                try {
                    Method onResult = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class,
                            Intent.class);
                    onResult.setAccessible(true);
                    onResult.invoke(a, step.requestCode, resultCode, data);
                } catch (InvocationTargetException e) {
                    Throwable cause = e.getCause();
                    if (cause instanceof RuntimeException) {
                        throw (RuntimeException) cause;
                    }
                    if (cause instanceof Error) {
                        throw (Error) cause;
                    }
                    throw new IllegalStateException(cause);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        });
    }
}
