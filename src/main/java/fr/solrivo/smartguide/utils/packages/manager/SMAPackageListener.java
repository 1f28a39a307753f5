package fr.solrivo.smartguide.utils.packages.manager;

import java.io.File;

/**
 * onProgress arrives on the UI thread. Within one RUNNING step, each percentage is sent only once.
 */
public interface SMAPackageListener {

    /**
     * The package list is ready.
     */
    void onSuccess();

    /**
     * Download and unzip progress, from 0 to 100 for each step.
     */
    void onProgress(int progressOn100, File packageFile, PackageStatus status);

    /**
     * The user declined the update of the package with this guid.
     */
    void onUpdateCancel(String packageGuid);

    /**
     * 1 for a connection error, 2 for a package list or download error.
     */
    void onError(int code);
}
