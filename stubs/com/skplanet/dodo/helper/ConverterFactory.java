/*
 * Stand-in for the old ONE store (SK planet) IAP plugin's ConverterFactory.
 */
package com.skplanet.dodo.helper;

public class ConverterFactory {

    private static final Converter CONVERTER = new Converter();

    public static Converter getConverter() {
        return CONVERTER;
    }
}
