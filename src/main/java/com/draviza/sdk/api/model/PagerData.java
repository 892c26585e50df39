/*
 * Plain holder for one pager entry; fields default to empty strings and seq defaults to -1.
 */
package com.draviza.sdk.api.model;

public class PagerData {
    public String contentUrl = "";
    public String jumpLink = "";
    public String linkAction = "";
    public String type = "";
    public int seq = -1;

    @Override
    public String toString() {
        return contentUrl + jumpLink + linkAction + type + seq;
    }
}
