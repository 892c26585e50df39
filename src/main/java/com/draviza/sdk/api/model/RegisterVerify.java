package com.draviza.sdk.api.model;

/**
 * Stored as JSON under "register_verify"; no field is read or written yet.
 */
public class RegisterVerify {

    public RegisterVerify() {
    }
}
