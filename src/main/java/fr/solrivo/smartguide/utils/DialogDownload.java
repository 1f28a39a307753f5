/*
 * Modal dialog that downloads a package zip from a URL, unzips it through the shared package
 * manager and shows progress on a donut ring. Its views are built and the download starts when the
 * dialog is attached to a window, so the public color, font and label fields must be set before it
 * is shown. Progress callbacks update the text and the ring. On a failed download or unzip, Retry
 * and Cancel appear. Once unzipping succeeds, the zip folder is cleared, the listener gets the
 * unpacked folder's path and the dialog closes.
 */
package fr.solrivo.smartguide.utils;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.github.lzyzsd.circleprogress.DonutProgress;

import fr.solrivo.smartguide.R;
import fr.solrivo.smartguide.utils.assets.SMAAssetManager;
import fr.solrivo.smartguide.utils.packages.manager.PackageStatus;
import fr.solrivo.smartguide.utils.packages.manager.SMAPackageListener;
import fr.solrivo.smartguide.utils.packages.manager.SMAPackageManager;

import java.io.File;

public class DialogDownload extends Dialog {
    protected Context context;
    protected DonutProgress progressBar;
    protected Button btnRetry;
    protected Button btnCancel;
    protected SMAPackageManager packageManager;
    protected DialogDownloadListener dialogDownloadListener;
    protected SMAAssetManager assetManager;
    protected TextView textView;
    /**
     * Names the package and also the subfolder under the package folder whose path is passed to
     * the listener on success.
     */
    protected String packageName;
    protected String url;

    private String TAG = DialogDownload.class.getSimpleName();
    /**
     * Hex color strings read by Color.parseColor in init, so each must be in a form it accepts,
     * such as "#555555".
     */
    public String MAIN_COLOR_SELECTED = "#888888";
    public String MAIN_COLOR = "#555555";
    public String PROGRESS_COLOR_FINISHED = "#000000";
    public String PROGRESS_COLOR_UNFINISHED = "#dddddd";
    /**
     * Passed to the asset manager to look up the typeface of the body text.
     */
    public String FONT_TEXT = "";
    public String COLOR_TEXT = "#555555";
    public String cancelMessageButton = "CANCEL";
    public String retryMessageButton = "RETRY";

    public DialogDownload(@NonNull Context context, String url, SMAAssetManager assetManager, String packageName) {
        super(context);
        this.packageName = packageName;
        this.assetManager = assetManager;
        this.context = context;
        this.url = url;
        // Must be requested before content is set, which holds here since setContentView only runs
        // later in init.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    @Override
    public void onAttachedToWindow () {
        super.onAttachedToWindow();

        // init runs on every attach, setting the layout again and starting a new download each
        // time.
        init();
    }

    @Override
    public void onBackPressed() {

    }

    protected void init() {
        this.setContentView(R.layout.dialog_download);
        this.setCanceledOnTouchOutside(false);

        textView = findViewById(R.id.dialog_text);
        textView.setTypeface(assetManager.getTypeFace(FONT_TEXT));

        progressBar = findViewById(R.id.donut_progress);

        progressBar.setMax(100);
        progressBar.setProgress(0);
        progressBar.setTextColor(Color.parseColor(PROGRESS_COLOR_FINISHED));
        progressBar.setFinishedStrokeColor(Color.parseColor(PROGRESS_COLOR_FINISHED));
        progressBar.setUnfinishedStrokeColor(Color.parseColor(PROGRESS_COLOR_UNFINISHED));

        btnCancel = findViewById(R.id.dialog_button_cancel);
        // Both buttons start hidden, and only the failed states in onProgress show them.
        btnCancel.setVisibility(View.GONE);
        btnCancel.setText(cancelMessageButton);
        btnCancel.setTextColor(assetManager.getStateListColor().focused(MAIN_COLOR_SELECTED).pressed(MAIN_COLOR_SELECTED).inverse(MAIN_COLOR));
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogDownload.this.cancel();
            }
        });

        btnRetry = findViewById(R.id.dialog_button_retry);
        btnRetry.setVisibility(View.GONE);
        btnRetry.setText(retryMessageButton);
        btnRetry.setTextColor(assetManager.getStateListColor().focused(MAIN_COLOR_SELECTED).pressed(MAIN_COLOR_SELECTED).inverse(MAIN_COLOR));
        btnRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry hides itself but leaves Cancel visible while the new download runs.
                startDownload();
                btnRetry.setVisibility(View.GONE);
            }
        });

        startDownload();
    }

    protected void startDownload() {
        // The package manager is fetched again on each attempt and kept for clearZipFolder and
        // getPackageFolder on success.
        packageManager = SMAPackageManager.getInstance(context);
        packageManager.downloadUnzipPackage(url, packageName, new SMAPackageListener() {
            @Override
            public void onSuccess() {


            }

            @Override
            public void onProgress(int progress, File file, PackageStatus status) {
                // Built for every callback, such as "<label>: 42%", but applied only while
                // downloading or unzipping.
                String accessibilityContent = context.getString(R.string.ACCESSIBILITY_TALKBACK_DIALOG_DOWNLOAD) + ": " + progress + "%";

                switch (status) {
                    case DOWNLOAD_PENDING: {
                        textView.setText(context.getString(R.string.TWO_STEPS_DOWNLOAD_LOADING));
                    }
                    break;
                    // A paused download shows the error text but, unlike the failed states, no
                    // buttons.
                    case DOWNLOAD_PAUSED: {
                        textView.setText(context.getString(R.string.TWO_STEPS_DOWNLOAD_ERROR));
                    }
                    break;
                    case DOWNLOAD_RUNNING: {
                        progressBar.setProgress(progress);
                        progressBar.setContentDescription(accessibilityContent);
                        textView.setText(context.getString(R.string.TWO_STEPS_DOWNLOAD_LOADING));
                    }
                    break;
                    case DOWNLOAD_FAILED: {
                        textView.setText(context.getString(R.string.TWO_STEPS_DOWNLOAD_ERROR));
                        btnRetry.setVisibility(View.VISIBLE);
                        btnCancel.setVisibility(View.VISIBLE);
                    }
                    break;
                    case UNZIP_RUNNING: {
                        progressBar.setProgress(progress);
                        progressBar.setContentDescription(accessibilityContent);

                        textView.setText(context.getString(R.string.TWO_STEPS_DOWNLOAD_LOADING));
                    }
                    break;
                    case UNZIP_SUCCESSFUL: {
                        packageManager.clearZipFolder();

                        if(dialogDownloadListener != null) {
                            // For a package folder "/data/pkgs" and the package "tour", the
                            // listener receives "/data/pkgs/tour".
                            dialogDownloadListener.onFinishTask(packageManager.getPackageFolder() +  "/" + packageName);
                        }

                        // The dialog closes only after the listener has been given the path.
                        DialogDownload.this.cancel();
                    }
                    break;
                    case UNZIP_FAILED: {
                        textView.setText(context.getString(R.string.TWO_STEPS_DOWNLOAD_ERROR));
                        btnRetry.setVisibility(View.VISIBLE);
                        btnCancel.setVisibility(View.VISIBLE);
                    }
                    break;
                    case DOWNLOAD_SUCCESSFUL:
                        break;
                    case UNZIP_PENDING:
                        break;
                    default: {
                    }
                    break;
                }
            }
            @Override
            public void onUpdateCancel(String mess) {
            }

            @Override
            public void onError(int error) {
            }
        });
    }

    public void setDialogDownloadListener(DialogDownloadListener dialogDownloadListener) {
        this.dialogDownloadListener = dialogDownloadListener;
    }

    public interface DialogDownloadListener {
        public void onFinishTask(String filePath);
    }
}
