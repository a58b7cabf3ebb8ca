package de.torvirel;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "de.torvirel";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 290;
    public static final String VERSION_NAME = "1.31";
}
