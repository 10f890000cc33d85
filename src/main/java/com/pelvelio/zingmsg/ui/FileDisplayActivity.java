/*
 * Downloads one file a page offers and shows it. actionStart packs the URL, name and size into the
 * intent, and initData resolves the URL and name. A pool thread then fetches the file into
 * FileHub.DOWNLOAD_FILE_PATH and tries to decode it as a bitmap before handing both to showFile on
 * the UI thread. showFile keeps the file in the field that openFile reads, which hands the file to
 * another app chosen by its MIME type.
 */
package com.pelvelio.zingmsg.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvelio.zingmsg.R;
import com.pelvelio.zingmsg.http.OkHttpUtils;
import com.pelvelio.zingmsg.log.LogUtil;
import com.pelvelio.zingmsg.task.ThreadPool;
import com.pelvelio.zingmsg.tools.FileHub;
import com.pelvelio.zingmsg.tools.ToastU;
import com.pelvelio.zingmsg.tools.ZUtil;

import java.io.File;

import org.apache.commons.lang3.StringUtils;

/**
 * Shows a file the page offers (JsInterface.openFileDownload): fetches it into
 * FileHub.DOWNLOAD_FILE_PATH, previews a picture, and opens it with another app on request.
 */
public class FileDisplayActivity extends BaseActivity {

    private static final String TAG = "FileDisplayActivity";

    public static final String EXTRA_URL = "url";
    public static final String EXTRA_FILE_NAME = "fileName";
    public static final String EXTRA_FILE_SIZE = "fileSize";

    private TextView tvName, tvStatus;
    private ImageView ivImage;
    private Button btnOpen;
    private File file;

    public static void actionStart(Activity activity, String url, String fileName, String fileSize) {
        Intent intent = new Intent(activity, FileDisplayActivity.class);
        intent.putExtra(EXTRA_URL, url);
        intent.putExtra(EXTRA_FILE_NAME, fileName);
        intent.putExtra(EXTRA_FILE_SIZE, fileSize);
        activity.startActivity(intent);
    }

    @Override
    protected String getTAG() {
        return TAG;
    }

    @Override
    protected void netErrRetry() {
        initData();
    }

    @Override
    protected int initLayout() {
        return R.layout.activity_file_display;
    }

    @Override
    protected void initView() {
        tvName = findViewById(R.id.file_name);
        tvStatus = findViewById(R.id.file_status);
        ivImage = findViewById(R.id.file_image);
        btnOpen = findViewById(R.id.file_open);
        // Until showFile has set the file, openFile returns at once, so an early tap does nothing.
        btnOpen.setOnClickListener(v -> openFile());
    }

    @Override
    protected void initData() {
        // a URL without scheme and host is a path on the backend, as for the bridge's get
        final String url = ZUtil.fixUrl(getIntent().getStringExtra(EXTRA_URL));
        // only the last part of the name the page gives, so the file stays in the download folder
        final String name = new File(StringUtils.defaultString(getIntent().getStringExtra(EXTRA_FILE_NAME))).getName();
        String size = getIntent().getStringExtra(EXTRA_FILE_SIZE);
        // The size is shown as the page sent it, e.g. name "plan.pdf" with size "2 MB" reads
        // "plan.pdf (2 MB)".
        tvName.setText(StringUtils.isEmpty(size) ? name : name + " (" + size + ")");
        // A missing name extra becomes "" and so an empty name, which ends here like a missing
        // URL, with no download.
        if (StringUtils.isEmpty(url) || StringUtils.isEmpty(name)) {
            LogUtil.error("FileDisplay no url or name " + url + " " + name, TAG);
            tvStatus.setText(R.string.file_fail);
            return;
        }
        tvStatus.setText(R.string.file_downloading);
        ThreadPool.go(new Runnable() {
            @Override
            public void run() {
                // Runs on a pool thread because the fetch blocks; a null result is treated as a
                // failed download.
                File got = OkHttpUtils.get().url(url).build().executeToFile(FileHub.DOWNLOAD_FILE_PATH, name);
                LogUtil.debug("FileDisplay " + url + " -> " + got, TAG);
                // decodeFile gives null for a file that is not a picture, so only pictures get a
                // preview.
                final Bitmap bmp = got == null ? null : BitmapFactory.decodeFile(got.getAbsolutePath());
                // Views may only be touched on the UI thread, hence the hop back.
                runOnUiThread(() -> showFile(got, bmp));
            }
        });
    }

    private void showFile(File got, Bitmap bmp) {
        // The field is set even on failure, so openFile later sees null or a file that may be
        // missing.
        file = got;
        if (got == null || !got.exists()) {
            tvStatus.setText(R.string.file_fail);
            return;
        }
        tvStatus.setText(getString(R.string.file_saved, got.getAbsolutePath()));
        btnOpen.setEnabled(true);
        if (bmp != null) {
            ivImage.setImageBitmap(bmp);
            ivImage.setVisibility(ImageView.VISIBLE);
        }
    }

    private void openFile() {
        if (file == null) {
            return;
        }
        String ext = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file), StringUtils.isEmpty(mime) ? "*/*" : mime);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            startActivity(intent);
        } catch (Exception e) {
            LogUtil.error(e, TAG);
            ToastU.show(this, getString(R.string.file_no_app));
        }
    }
}
