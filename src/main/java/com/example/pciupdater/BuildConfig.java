package com.example.pciupdater;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.example.deviceupdater";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 10311;
    public static final String VERSION_NAME = "1.03.11";
}
