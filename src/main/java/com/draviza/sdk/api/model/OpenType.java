package com.draviza.sdk.api.model;

/**
 * Login types, sent to the server as "openType" and stored on the user.
 */
public class OpenType {
    public static final String DEVICE = "DEVICE";
    public static final String FACEBOOK = "FACEBOOK";
    public static final String GOOGLE = "GOOGLE";
    public static final String NAVER = "NAVER";
    public static final String DRAVIZA = "DRAVIZA";
}
