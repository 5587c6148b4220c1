package com.bratevo.enhance.v2;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "io.github.exampleuser.bratevo";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 52;
    public static final String VERSION_NAME = "1.2";
}
