/*
 * Plain data holder for one pending purchase receipt, with a no-argument constructor and a getter
 * for each field. DraviZaService builds an instance holding just orderNum to tell PreferenceStore
 * which stored receipt to remove.
 */
package com.draviza.sdk.pay;

/**
 * A purchase not yet confirmed by the server, kept as JSON in "sp_payment_result_list"; field
 * names are the JSON keys.
 */
public class PaymentResult {
    /**
     * These names match the intent extras DraviZaService forwards, apart from priceText and
     * productName, which it does not send.
     */
    private String orderNum;
    private String channelOrderNum;
    private String payResult;
    private String payToken;
    private String signature;
    private String purchaseDate;
    private String protocolVersion;
    private String priceText;
    private String productName;

    public PaymentResult() {
    }

    public String getOrderNum() {
        return orderNum;
    }

    public void setOrderNum(String orderNum) {
        this.orderNum = orderNum;
    }

    public String getChannelOrderNum() {
        return channelOrderNum;
    }

    public void setChannelOrderNum(String channelOrderNum) {
        this.channelOrderNum = channelOrderNum;
    }

    public String getPayResult() {
        return payResult;
    }

    public void setPayResult(String payResult) {
        this.payResult = payResult;
    }

    /**
     * payToken, signature and protocolVersion have getters but no setters, so code using this
     * class can read them but never assign them.
     */
    public String getPayToken() {
        return payToken;
    }

    public String getSignature() {
        return signature;
    }

    public String getPurchaseDate() {
        return purchaseDate;
    }

    public void setPurchaseDate(String purchaseDate) {
        this.purchaseDate = purchaseDate;
    }

    public String getProtocolVersion() {
        return protocolVersion;
    }

    public String getPriceText() {
        return priceText;
    }

    public void setPriceText(String priceText) {
        this.priceText = priceText;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }
}
