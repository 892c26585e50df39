/*
 * Holds shared constants: an OSS bucket name, an image base URL and a services path format.
 */
package com.draviza.sdk.config;

public class Endpoints {

    public static final String OSS_BUCKET = "sgzsdk-oss";
    public static final String IMAGE_BASE_URL = "https://image.gamestudio.example/";
    public static final String SERVICES_PATH_FORMAT = "sdk/%s/services/";
}
