/*
 * Stand-in for the ONE store IAP SDK's ProductDetail (v5 API): a product as the store sells it.
 */
package com.onestore.iap.api;

public class ProductDetail {

    private final String productId;
    private final String type;
    private final String price;
    private final String title;

    /** price is a plain number in KRW, e.g. "1000". */
    public ProductDetail(String productId, String type, String price, String title) {
        this.productId = productId;
        this.type = type;
        this.price = price;
        this.title = title;
    }

    public String getProductId() {
        return productId;
    }

    public String getType() {
        return type;
    }

    public String getPrice() {
        return price;
    }

    public String getTitle() {
        return title;
    }
}
