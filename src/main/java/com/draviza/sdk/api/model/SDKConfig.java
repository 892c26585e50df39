/*
 * Plain settings record. The URL fields are strings held without any format check, and
 * windowEnable is its one flag. As a Serializable class, the whole object, with every field, is
 * what gets stored.
 */
package com.draviza.sdk.api.model;

import java.io.Serializable;

/**
 * Server-side SDK settings, serialized whole under "sp_sdk_config".
 */
public class SDKConfig implements Serializable {
    /**
     * A fixed version id, so stored copies written with it keep deserializing as long as the
     * fields stay compatible.
     */
    private static final long serialVersionUID = 1L;

    private String bhmtUrl;
    private String fbAppFansUrl;
    private String fbWebFansUrl;
    private String gameManualUrl;
    private String protocolUrl;
    private String privacyUrl;
    /**
     * A primitive, so a config that never called setWindowEnable reads false.
     */
    private boolean windowEnable;

    public void setBhmtUrl(String bhmtUrl) {
        this.bhmtUrl = bhmtUrl;
    }

    public void setFbAppFansUrl(String fbAppFansUrl) {
        this.fbAppFansUrl = fbAppFansUrl;
    }

    public void setFbWebFansUrl(String fbWebFansUrl) {
        this.fbWebFansUrl = fbWebFansUrl;
    }

    public void setGameManualUrl(String gameManualUrl) {
        this.gameManualUrl = gameManualUrl;
    }

    public String getProtocolUrl() {
        return protocolUrl;
    }

    public void setProtocolUrl(String protocolUrl) {
        this.protocolUrl = protocolUrl;
    }

    public void setPrivacyUrl(String privacyUrl) {
        this.privacyUrl = privacyUrl;
    }

    public boolean isWindowEnable() {
        return windowEnable;
    }

    public void setWindowEnable(boolean windowEnable) {
        this.windowEnable = windowEnable;
    }
}
