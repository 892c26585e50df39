package com.draviza.sdk.exception;

/**
 * Thrown when an SDK entry point is called without an activity.
 */
public class ActivityNullPointerException extends Exception {

    public ActivityNullPointerException(String message) {
        super(message);
    }
}
