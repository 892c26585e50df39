/*
 * Stand-in for the old ONE store (SK planet) IAP plugin's IapResponse: the JSON answer to a
 * payment request.
 */
package com.skplanet.dodo;

import java.nio.charset.Charset;

public class IapResponse {

    private final String content;

    public IapResponse(String content) {
        this.content = content;
    }

    public int getContentLength() {
        return content.getBytes(Charset.forName("UTF-8")).length;
    }

    public String getContentToString() {
        return content;
    }
}
