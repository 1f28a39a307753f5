package fr.solrivo.smartguide.data.config;

import java.io.Serializable;
import java.util.Date;

/**
 * One content package of the remote package list (or one package found locally).
 */
public class PackageDescription implements Serializable {
    public int package_id;
    public String language;
    public String guid;
    /**
     * Name of the package folder once downloaded.
     */
    public String package_unique_id;
    public Date package_date;
    /**
     * Size in bytes, as a string.
     */
    public String package_filesize;
    public String package_url;
    public String package_title;
    public String summary;
    public String summary_image_url;
    public String in_app_id;
    public String extras;
    /**
     * The only field here that says where the package is, rather than describing its content.
     */
    public boolean isPackageInLocal;

    /**
     * Returns the raw field, which may be null; PackageDescriptionList checks for null before
     * comparing it.
     */
    public String getLanguage() {
        return language;
    }
}
