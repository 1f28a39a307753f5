package fr.solrivo.smartguide.app;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.culturespaces.MJAFRHDAnd";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 1642690324;
    public static final String VERSION_NAME = "1.0.1642690324";
}
