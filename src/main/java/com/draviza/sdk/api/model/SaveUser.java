package com.draviza.sdk.api.model;

/**
 * An entry of the remembered-account list, stored as JSON; the field name is the JSON key.
 */
public class SaveUser {
    private String account;

    public String getAccount() {
        return account;
    }
}
