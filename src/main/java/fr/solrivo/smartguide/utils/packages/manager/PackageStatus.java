package fr.solrivo.smartguide.utils.packages.manager;

/**
 * Steps reported while a package is downloaded and then unzipped.
 */
public enum PackageStatus {
    /**
     * Download steps come first. A FAILED status ends the sequence for that package.
     */
    DOWNLOAD_PENDING,
    DOWNLOAD_PAUSED,
    DOWNLOAD_RUNNING,
    DOWNLOAD_FAILED,
    DOWNLOAD_SUCCESSFUL,
    UNZIP_PENDING,
    UNZIP_RUNNING,
    UNZIP_SUCCESSFUL,
    UNZIP_FAILED
}
