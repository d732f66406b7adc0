package com.brirotor.myprogress;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.brirotor.lkc";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "lkc";
    public static final int VERSION_CODE = 461;
    public static final String VERSION_NAME = "6.4.0";
}
