/*
 * Stand-in for the old ONE store (SK planet) IAP plugin's Response: an answer converted from JSON.
 * result.code "0000" is ok, "9100" cancelled by the user.
 */
package com.skplanet.dodo.pdu;

import java.util.List;

public class Response {

    /** The request's time in milliseconds, as a string. */
    public String identifier;
    public String method;
    public Result result;

    public static class Result {
        public String code;
        public String txid;
        public String receipt;
        public List<Product> product;
    }

    public static class Product {
        public String id;
        public String name;
        public Double price;
    }
}
