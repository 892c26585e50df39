package com.draviza.sdk.support;

import android.util.Base64;

public class ByteCodec {

    /**
     * Decodes Base64 text (line breaks allowed), such as a DER-encoded key.
     */
    public static byte[] decode(String text) {
        return Base64.decode(text, Base64.DEFAULT);
    }
}
