/*
 * Compile-time constants for the SDK build: version, build type, package names and a debug switch,
 * plus the channel-type tag compared against getChannelType results in SdkManager and
 * DraviZaSdk.pay.
 */
package com.draviza.sdk;

/**
 * Build configuration constants.
 */
public final class SdkConfig {
    public static final String VERSION_NAME = "2.1.0";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 21;
    public static final String BUILD_TIME = "2020-04-23 10:33";
    public static final String PACKAGE_NAME = "com.draviza.sdk";

    @Deprecated
    public static final String PACKAGE_NAME_LEGACY = "com.draviza.sdk";
    public static final boolean DEBUG = false;
    public static final String KR_FEN_SHE_TAG = "krFenShe";
}
