/*
 * Manages content packages on external storage through one shared instance, which creates a
 * package folder and a zip staging folder under the same root when it is built.
 * downloadUnzipPackage runs on a new background thread: download streams the HTTP body into
 * "<name>.zip" in the zip folder, then unzip extracts its entries into the package folder, and
 * each step goes through notifyProgress, which posts it to the main thread. The listing and lookup
 * methods read the package folder again on every call: packageList orders its folders,
 * getSimpleLocalPackageDescriptionList parses their description files, and getGuidFromId searches
 * those descriptions. One OkHttpClient serves both the queued GET requests and the blocking
 * downloads.
 */
package fr.solrivo.smartguide.utils.packages.manager;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import fr.solrivo.smartguide.data.config.AppDescription;
import fr.solrivo.smartguide.data.config.PackageDescription;
import fr.solrivo.smartguide.utils.FileUtils;
import fr.solrivo.smartguide.utils.Utils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.slf4j.LoggerFactory;

/**
 * Downloaded content packages. Each package is a zip downloaded into the zip folder and unzipped
 * into its own folder, named by its package_unique_id, in the package folder. Package sessions
 * read it with storage type 3 and the extension directory
 * "<package folder name>/<package_unique_id>/".
 */
public class SMAPackageManager {

    private static String TAG = SMAPackageManager.class.getSimpleName();

    /**
     * Folder names under the storage root; the description file name is looked up inside each
     * package folder.
     */
    private static final String PACKAGE_FOLDER_NAME = "packages";
    private static final String ZIP_FOLDER_NAME = "packages_zip";
    private static final String APP_DESCRIPTION_FILE_NAME = "app_description.json";

    private static SMAPackageManager instance;

    protected Context context;
    protected File packageFolder;
    protected File zipFolder;
    /**
     * Shared by startGETRequest, which queues calls, and download, which runs them blocking on its
     * own worker thread.
     */
    protected OkHttpClient client = new OkHttpClient();
    /**
     * Bound to the main looper, so listener callbacks posted by notifyProgress run on the UI
     * thread whichever thread reports them.
     */
    protected Handler handler = new Handler(Looper.getMainLooper());

    public static SMAPackageManager getInstance(Context context) {
        if (instance == null) {
            // Stores the application context rather than the caller's, and always uses private
            // storage; later calls return the same instance and ignore their context argument.
            instance = new SMAPackageManager(context.getApplicationContext(), true);
        }
        return instance;
    }

    /**
     * privateStorage true keeps the packages in the app's private external storage (the storage
     * type 3 of the asset manager), false in the public external storage (type 2).
     */
    protected SMAPackageManager(Context context, boolean privateStorage) {
        this.context = context;
        File root = privateStorage ? context.getExternalFilesDir(null) : Environment.getExternalStorageDirectory();
        packageFolder = new File(root, PACKAGE_FOLDER_NAME);
        zipFolder = new File(root, ZIP_FOLDER_NAME);
        // mkdirs returns false when the folder already exists and that result is ignored; the
        // folders only need to exist before listing or downloading.
        packageFolder.mkdirs();
        zipFolder.mkdirs();
    }

    public File getPackageFolder() {
        return packageFolder;
    }

    /**
     * Sends a GET request; the response reaches the callback on an OkHttp thread.
     */
    public void startGETRequest(String url, Callback callback) {
        Request request = new Request.Builder().url(url).build();
        client.newCall(request).enqueue(callback);
    }

    /**
     * The local packages (their folder names, the package_unique_id), most recent first.
     */
    public List<String> packageList() {
        List<String> packages = new ArrayList<>();
        File[] folders = packageFolder.listFiles();
        // listFiles returns null when the folder is missing or unreadable, which gives an empty
        // list.
        if (folders == null) {
            return packages;
        }
        List<File> folderList = new ArrayList<>(Arrays.asList(folders));
        Collections.sort(folderList, new Comparator<File>() {
            @Override
            public int compare(File f1, File f2) {
                // The arguments are swapped to sort newest first: with f1 modified at 1000 and f2
                // at 2000, the result is positive, so f2 comes before f1.
                return Long.compare(f2.lastModified(), f1.lastModified());
            }
        });
        for (File folder : folderList) {
            // Plain files are sorted too but never reported; only directories count as packages.
            if (folder.isDirectory()) {
                packages.add(folder.getName());
            }
        }
        return packages;
    }

    /**
     * One description per local package, read from its app_description.json: guid and
     * package_date, with the folder name as package_unique_id and isPackageInLocal set.
     */
    public List<PackageDescription> getSimpleLocalPackageDescriptionList() {
        List<PackageDescription> descriptions = new ArrayList<>();
        for (String packageName : packageList()) {
            File file = new File(new File(packageFolder, packageName), APP_DESCRIPTION_FILE_NAME);
            // A package folder without a description file is left out of the result.
            if (!file.exists()) {
                continue;
            }
            AppDescription appDescription = null;
            try {
                // Reads the whole file into a string and then parses it, so a malformed file shows
                // up as a null result rather than an IOException.
                appDescription = (AppDescription) Utils.parseJsonString(Utils.getStringFromInputStream(new FileInputStream(file)), AppDescription.class);
            } catch (IOException e) {
                Log.e(TAG, "getSimpleLocalPackageDescriptionList " + packageName + ": " + e.getMessage());
            }
            // Null here comes either from a parse failure or from the IOException caught above.
            if (appDescription == null) {
                continue;
            }
            PackageDescription packageDescription = new PackageDescription();
            packageDescription.guid = appDescription.guid;
            packageDescription.package_date = appDescription.package_date;
            // The id comes from the folder name, not from the JSON, so it always matches a folder
            // in packageList.
            packageDescription.package_unique_id = packageName;
            packageDescription.isPackageInLocal = true;
            descriptions.add(packageDescription);
        }
        return descriptions;
    }

    /**
     * The guid of the local package with this package_unique_id, null when there is none.
     */
    public String getGuidFromId(String packageUniqueId) {
        if (packageUniqueId == null) {
            return null;
        }
        // Rescans the folder and reparses every description on each call, so the cost grows with
        // the number of local packages.
        for (PackageDescription packageDescription : getSimpleLocalPackageDescriptionList()) {
            if (packageUniqueId.equals(packageDescription.package_unique_id)) {
                return packageDescription.guid;
            }
        }
        return null;
    }

    /**
     * Deletes every local package except the given ones.
     */
    public void deleteAllPackages(List<String> packagesToKeep) {
        File[] folders = packageFolder.listFiles();
        if (folders == null) {
            return;
        }
        for (File folder : folders) {
            // Names are compared exactly, and any plain file in the package folder is deleted as
            // well unless its name is kept.
            if (!packagesToKeep.contains(folder.getName())) {
                FileUtils.deleteFile(folder);
            }
        }
    }

    /**
     * With no arguments the list is empty, so every entry in the package folder is deleted.
     */
    public void deleteAllPackages(String... packagesToKeep) {
        deleteAllPackages(Arrays.asList(packagesToKeep));
    }

    /**
     * Empties the zip folder.
     */
    public void clearZipFolder() {
        File[] files = zipFolder.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            FileUtils.deleteFile(file);
        }
    }

    /**
     * Downloads the zip at url, then unzips it into "<package folder>/<packageName>". The steps
     * and their progress (out of 100) reach the listener's onProgress on the UI thread:
     * DOWNLOAD_PENDING, DOWNLOAD_RUNNING..., DOWNLOAD_SUCCESSFUL, UNZIP_PENDING, UNZIP_RUNNING...,
     * UNZIP_SUCCESSFUL, or DOWNLOAD_FAILED / UNZIP_FAILED.
     */
    public void downloadUnzipPackage(final String url, final String packageName, final SMAPackageListener listener) {
        // FileOutputStream overwrites any earlier zip with this name; the package folder keeps
        // whatever files it already holds.
        final File zipFile = new File(zipFolder, packageName + ".zip");
        final File packageFile = new File(packageFolder, packageName);

        // Each call starts its own thread and there is no way to cancel it, so two calls with the
        // same packageName write to the same files.
        new Thread(new Runnable() {
            @Override
            public void run() {
                notifyProgress(listener, 0, zipFile, PackageStatus.DOWNLOAD_PENDING);
                // On failure the thread returns at once, so UNZIP_PENDING is never sent after
                // DOWNLOAD_FAILED.
                if (!download(url, zipFile, listener)) {
                    notifyProgress(listener, 0, zipFile, PackageStatus.DOWNLOAD_FAILED);
                    return;
                }
                notifyProgress(listener, 100, zipFile, PackageStatus.DOWNLOAD_SUCCESSFUL);

                // From this step on, the File passed to the listener is the package folder, not
                // the zip.
                notifyProgress(listener, 0, packageFile, PackageStatus.UNZIP_PENDING);
                if (!unzip(zipFile, packageFile, listener)) {
                    notifyProgress(listener, 0, packageFile, PackageStatus.UNZIP_FAILED);
                    return;
                }
                notifyProgress(listener, 100, packageFile, PackageStatus.UNZIP_SUCCESSFUL);
            }
        }).start();
    }

    protected boolean download(String url, File zipFile, SMAPackageListener listener) {
        Request request = new Request.Builder().url(url).build();
        // execute blocks this worker thread, and the try-with-resources closes the response and
        // its body on every exit.
        try (Response response = client.newCall(request).execute()) {
            ResponseBody body = response.body();
            if (!response.isSuccessful() || body == null) {
                LoggerFactory.getLogger(SMAPackageManager.class).error("download " + url + ": HTTP " + response.code());
                return false;
            }
            // contentLength is -1 when the server sends no length, and then no DOWNLOAD_RUNNING
            // step is reported, only pending and then successful.
            long total = body.contentLength();
            long read = 0;
            int lastProgress = -1;
            // Created again in case the folder was removed after construction.
            zipFolder.mkdirs();
            InputStream in = body.byteStream();
            OutputStream out = new BufferedOutputStream(new FileOutputStream(zipFile));
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    read += count;
                    if (total > 0) {
                        // Computed in long before the cast, so large files do not overflow: with
                        // total 5000 and read 2600, progress is 52. The lastProgress check sends
                        // at most one update per percent.
                        int progress = (int) (read * 100 / total);
                        if (progress != lastProgress) {
                            lastProgress = progress;
                            notifyProgress(listener, progress, zipFile, PackageStatus.DOWNLOAD_RUNNING);
                        }
                    }
                }
            } finally {
                // Both streams are closed even when a write fails, and that IOException then
                // reaches the catch below and yields false.
                out.close();
                in.close();
            }
            return true;
        } catch (IOException | IllegalArgumentException e) {
            LoggerFactory.getLogger(SMAPackageManager.class).error("download " + url + ": " + e.getMessage());
        }
        return false;
    }

    protected boolean unzip(File zipFile, File destination, SMAPackageListener listener) {
        try (ZipFile zip = new ZipFile(zipFile)) {
            // Progress counts entries, directories included, not bytes: with 8 entries, after 3 it
            // is 3 * 100 / 8 = 37.
            int total = zip.size();
            int done = 0;
            int lastProgress = -1;
            destination.mkdirs();
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                // Entry names such as "img/a.png" resolve under the destination and so create
                // subfolders.
                File file = new File(destination, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                } else {
                    // Parent folders are created here because an archive may list file entries
                    // without listing their directory entries.
                    file.getParentFile().mkdirs();
                    InputStream in = zip.getInputStream(entry);
                    OutputStream out = new BufferedOutputStream(new FileOutputStream(file));
                    try {
                        byte[] buffer = new byte[8192];
                        int count;
                        while ((count = in.read(buffer)) != -1) {
                            out.write(buffer, 0, count);
                        }
                    } finally {
                        out.close();
                        in.close();
                    }
                }
                done++;
                // The check on total avoids a division by zero for an empty archive, though the
                // loop does not run in that case.
                int progress = total > 0 ? done * 100 / total : 100;
                if (progress != lastProgress) {
                    lastProgress = progress;
                    notifyProgress(listener, progress, destination, PackageStatus.UNZIP_RUNNING);
                }
            }
            return true;
        } catch (IOException e) {
            LoggerFactory.getLogger(SMAPackageManager.class).error("unzip " + zipFile + ": " + e.getMessage());
        }
        return false;
    }

    /**
     * Does nothing without a listener; the values are final so that the posted Runnable can
     * capture them, and the main looper runs the posts in order, which keeps the statuses in
     * sequence.
     */
    protected void notifyProgress(final SMAPackageListener listener, final int progress, final File file, final PackageStatus status) {
        if (listener == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onProgress(progress, file, status);
            }
        });
    }
}
