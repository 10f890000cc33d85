/*
 * Fixes the app's folder layout under external storage and offers helpers that copy streams to
 * files, read text, resolve names and paths of content URIs and save Base64 images to the gallery.
 * The single instance is created when the class loads, and its constructor makes the cache,
 * update, voice, download, log, temp and DCIM folders, so get or init must run before code relies
 * on them. The update folder also holds info.data, a JSON map read and written through JSONU. Most
 * helpers log failures and return false or null instead of throwing.
 */
package com.pelvelio.zingmsg.tools;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.util.Base64;

import com.lqr.imagepicker.ImagePicker;
import com.luck.picture.lib.tools.PictureFileUtils;
import com.pelvelio.zingmsg.log.LogUtil;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Map;

public class FileHub {
    public static final String APP_PATH = "ZingVue";


    public static final String DCIM_PATH = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath() + "/zingbiz/";
    public static final String MAIN_PATH = Environment.getExternalStorageDirectory().getPath() + "/zingbiz/";
    public static final String WEB_CATCH = MAIN_PATH + "p/";

    public static final String UPDATE_DIFF = MAIN_PATH + "tmp/";
    public static final String TEMP_PATH = MAIN_PATH + "temp/";
    public static final String LOG_FILE_PATH = MAIN_PATH + "log/";

    public static final String VOICE_DIR = MAIN_PATH + "voice_data/";
    public static final String IMG_DIR = MAIN_PATH + "img/";

    public static String DOWNLOAD_R_PATH = "/zingbiz/download/";
    public static String DOWNLOAD_FILE_PATH = MAIN_PATH + "download/";

    public static final String FILES_PATH = MAIN_PATH + "CompressHelper";

    public static final String INFO_DATA_PATH = UPDATE_DIFF+"info.data";

    /**
     * This must stay below the path constants. They are not compile-time constants, so if this
     * initializer came first, the constructor it runs would see them as null.
     */
    private static FileHub instance = new FileHub();

    public static FileHub get() {
        return instance;
    }

    /**
     * Calling get only forces class loading, which builds the instance and with it the folders.
     */
    public static void init() {
        FileHub.get();
    }

    private static final String TAG = "FileHub";

    /**
     * mkdirs also creates missing parents, and its result is ignored, so a folder that cannot be
     * made goes unreported here. IMG_DIR and FILES_PATH are not created.
     */
    private FileHub() {
        File webCatch = new File(WEB_CATCH);
        if (!webCatch.exists()) {
            webCatch.mkdirs();
        }
        File updateDiffFile = new File(UPDATE_DIFF);
        if (!updateDiffFile.exists()) {
            updateDiffFile.mkdirs();
        }
        File voicePathFile = new File(VOICE_DIR);
        if (!voicePathFile.exists()) {
            voicePathFile.mkdirs();
        }
        File downloadFileDirFile = new File(DOWNLOAD_FILE_PATH);
        if (!downloadFileDirFile.exists()) {
            downloadFileDirFile.mkdirs();
        }

        File logFileDir = new File(LOG_FILE_PATH);
        if (!logFileDir.exists()) {
            logFileDir.mkdirs();
        }

        File tempDirFile = new File(TEMP_PATH);
        if (!tempDirFile.exists()) {
            tempDirFile.mkdirs();
        }
        File DCIM = new File(DCIM_PATH);
        if (!DCIM.exists()) {
            DCIM.mkdirs();
        }

    }

    public String getUpdateDiffPath() {
        return UPDATE_DIFF;
    }

    public String getWebCatchPath() {
        return WEB_CATCH;
    }

    /**
     * WEB_CATCH already ends in "/", so this gives ".../zingbiz/p/ZingVue" with no trailing slash.
     */
    public String getUnzipPath() {
        return WEB_CATCH + APP_PATH;
    }

    /**
     * Returns null when info.data is missing or not valid JSON, because the IOException is only
     * logged.
     */
    public Map<String, Object> getInfoFromFile() {
        Map<String, Object> data = null;
        try {
            data = (Map<String, Object>) JSONU.readFile(INFO_DATA_PATH, Map.class);
        } catch (IOException e) {
            LogUtil.error("读取信息文件失败" + LogUtil.fmtErr(e), TAG);
        }
        return data;
    }

    /**
     * Replaces the whole file with the map's JSON; a failure is logged, not thrown.
     */
    public void putInfoToFile(Map map) {
        try {
            JSONU.writeFile(INFO_DATA_PATH, map);
            LogUtil.debug("文件信息添加成功", TAG);
        } catch (IOException e) {
            LogUtil.error("文件信息添加失败", TAG);
            LogUtil.error(e, TAG);
        }
    }

    public static boolean isFileExists(File file) {
        return file.exists();
    }

    /**
     * Creates the file if absent, then appends or overwrites, copying in 128-byte chunks until
     * read reports the end of the stream. Returns false if any step throws, and leaves the input
     * stream open for the caller to close.
     */
    public static boolean stream2File(String filePath, InputStream in, boolean isAppend) {
        BufferedOutputStream bos = null;
        FileOutputStream fos = null;
        File file = null;
        try {
            file = new File(filePath);
            if (!file.exists()) {
                file.createNewFile();
            }
            if (isAppend) {
                fos = new FileOutputStream(file, true);
            } else {
                fos = new FileOutputStream(file);
            }
            bos = new BufferedOutputStream(fos);
            byte[] buffer = new byte[128];
            int len;
            while ((len = in.read(buffer)) > 0) {
                bos.write(buffer, 0, len);
            }
        } catch (Exception e) {
            LogUtil.error(e, TAG);
            return false;
        } finally {
            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException e1) {
                    LogUtil.error(e1, TAG);
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e1) {
                    LogUtil.error(e1, TAG);
                }
            }
        }
        return true;

    }

    /**
     * readLine drops line terminators. With isNewLine, every line including the last gets "\r\n"
     * back, so "a\nb" becomes "a\r\nb\r\n". Bytes are read in the platform default charset, and
     * the stream is not closed.
     */
    public static String inStream2Str(InputStream in, boolean isNewLine) throws Exception {
        BufferedReader bf = new BufferedReader(new InputStreamReader(in));
        String line = "";
        StringBuffer sb = new StringBuffer();
        while ((line = bf.readLine()) != null) {
            sb.append(line);
            if (isNewLine) {
                sb.append("\r\n");
            }
        }
        return sb.toString();
    }



    /**
     * Reads the MediaStore DATA column of the first row. If the provider returns no cursor, the
     * URI's own path is used instead. A missing row or column is logged and leaves null.
     */
    public static String getRealPathFromURI(Context context, Uri contentUri) {
        String res = null;
        Cursor cursor = context.getContentResolver().query(contentUri, null, null, null, null);
        if (cursor == null) {
            res = contentUri.getPath();
        } else {
            try {
                cursor.moveToFirst();
                int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                res = cursor.getString(column_index);
            } catch (Exception e) {
                LogUtil.error(e, TAG);
            } finally {
                cursor.close();
            }
        }

        return res;

    }


    /**
     * For content URIs this prefers the provider's DISPLAY_NAME. Otherwise it falls back to the
     * URI path after the last separator, so "/docs/report.pdf" gives "report.pdf".
     */
    public static String getFileName(Context context, Uri uri) {
        String result = null;
        if (uri.getScheme().equals("content")) {
            Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                }
            } catch (Exception e) {
                LogUtil.error(e, TAG);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        if (result == null) {
            result = uri.getPath();
            int cut = result.lastIndexOf(File.separator);
            if (cut != -1) {
                result = result.substring(cut + 1);
            }
        }
        return result;
    }


    /**
     * Splits at the last dot and keeps the dot with the extension. For example, "a.tar.gz" gives
     * {"a.tar", ".gz"}, "README" gives {"README", ""} and ".profile" gives {"", ".profile"}.
     */
    public static String[] splitFileName(String fileName) {
        String name = fileName;
        String extension = "";
        int i = fileName.lastIndexOf(".");
        if (i != -1) {
            name = fileName.substring(0, i);
            extension = fileName.substring(i);
        }
        return new String[]{name, extension};
    }

    /**
     * openFd works only for assets stored uncompressed in the APK and throws IOException
     * otherwise.
     */
    public static AssetFileDescriptor getAssetFileDescription(Context context, String filename) throws IOException {
        AssetManager am = context.getApplicationContext().getAssets();
        return am.openFd(filename);

    }


    public static boolean saveBase64Img(Context context,String base64Str) {
        boolean isSuccess = false ;
        if (!TextUtils.isEmpty(base64Str)) {
            // Drops everything up to the first comma, such as a data-URI header. With no comma,
            // indexOf gives -1 and the whole string is decoded. Malformed Base64 throws
            // IllegalArgumentException to the caller.
            byte[] b = Base64.decode(base64Str.substring(base64Str.indexOf(",") + 1), Base64.DEFAULT);
            Bitmap bitmap = BitmapFactory.decodeByteArray(b, 0, b.length);
            String imgFileName = FileHub.DCIM_PATH + System.currentTimeMillis() + ".jpg";
            File imgSaveFile = new File(imgFileName);
            PictureFileUtils.saveBitmapFile(bitmap, imgSaveFile);
            ImagePicker.galleryAddPic(context, imgSaveFile);
            // Success reflects only whether the bytes decoded into a bitmap.
            isSuccess =  bitmap != null ;
        }
        return isSuccess ;
    }

}
