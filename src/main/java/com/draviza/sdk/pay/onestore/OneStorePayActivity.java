/*
 * Runs one ONE store in-app purchase inside an activity started with an "sdk_params" extra.
 * onCreate first resends any saved payment results through DraviZaService, then initPay validates
 * the parameters and calls createOrder. createOrder looks up the product price, creates a server
 * order, and on success startOneStorePay opens the store payment. A successful store response is
 * verified with the server and reported to Facebook and AppsFlyer. The fields are filled by
 * initPay and by the order callback and read by the later steps, so the steps must run in that
 * order; the four result helpers each dismiss the loading dialog, publish a ResultModel event and
 * finish.
 */
package com.draviza.sdk.pay.onestore;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.appsflyer.AppsFlyerLib;
import com.draviza.sdk.R;
import com.draviza.sdk.api.model.ResultModel;
import com.draviza.sdk.api.model.RoleInfo;
import com.draviza.sdk.common.callback.CreateOrderCallback;
import com.draviza.sdk.common.callback.VerifyPayCallback;
import com.draviza.sdk.core.GameSdkManager;
import com.draviza.sdk.event.EventPublisher;
import com.draviza.sdk.event.SDKEventKey;
import com.draviza.sdk.log.DebugLog;
import com.draviza.sdk.support.DateUtil;
import com.draviza.sdk.support.LoadingManager;
import com.draviza.sdk.support.PreferenceStore;
import com.draviza.sdk.param.SDKParams;
import com.draviza.sdk.pay.PaymentResult;
import com.draviza.sdk.service.DraviZaService;
import com.facebook.appevents.AppEventsLogger;
import com.skplanet.dodo.IapPlugin;
import com.skplanet.dodo.IapResponse;
import com.skplanet.dodo.ProcessType;
import com.skplanet.dodo.helper.ConverterFactory;
import com.skplanet.dodo.pdu.Response;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;
import java.util.HashMap;
import java.util.Map;

/**
 * main activity for pay
 */
public class OneStorePayActivity extends AppCompatActivity {

    private static final String TAG = "OneStoreActivity";

    /**
     * Read only when pay_way is "onestore"; it is passed to both the product-info query and the
     * payment request.
     */
    private String oneStoreAppId;
    /**
     * Either this flag or DebugLog.isDebug() switches the plugin to "development" mode; otherwise
     * it runs as "release".
     */
    private boolean oneStoreInDeveloperMode = false;
    /**
     * Created in createOrder, reused by startOneStorePay and released in onDestroy; it stays null
     * if the activity ends before createOrder runs.
     */
    private IapPlugin iapPlugin;

    private String notifyUrl;
    private String mCpOrderId;
    private String mProductId;
    private String payWay;
    private String mProductName;
    private String roleId;
    private String roleName;
    private String serverId;
    private String serverName;
    /**
     * Server order number from CreateOrderSuccess, used by the payment request, verification,
     * saved results and analytics.
     */
    private String orderNum;
    /**
     * Sent to the server under the "attach" key.
     */
    private String mCallbackInfo;

    /**
     * create order
     */
    private void createOrder() {
        LoadingManager.getInstance().show(this, getString(R.string.bbg_tips_order_creating));
        String devMode = (oneStoreInDeveloperMode || DebugLog.isDebug()) ? "development" : "release";
        iapPlugin = IapPlugin.getPlugin(OneStorePayActivity.this, devMode);

        // The product list is fetched in the background; its callback builds and submits the
        // server order, so no order is created if this query fails.
        iapPlugin.sendCommandProductInfo(new IapPlugin.AbsRequestCallback() {
            @Override
            public void onResponse(Response response) {
                String payMoney = "";
                // If no product id matches, payMoney stays "" and mProductName keeps the name
                // given in the params.
                for (Response.Product product : response.result.product) {
                    if (product.id.equals(mProductId)) {
                        // intValue truncates any fraction, e.g. a price of 1100.0 becomes "1100".
                        payMoney = String.valueOf(product.price.intValue());
                        mProductName =  product.name;
                        break;
                    }
                }
                DebugLog.print(response.result.product.toString());

                Map<String, String> order = new HashMap<>();
                order.put("attach", mCallbackInfo);
                order.put("cpOrderNum", mCpOrderId);
                order.put("notifyUrl", notifyUrl);
                order.put("productId", mProductId);
                order.put("productType", "inapp");
                order.put("outCreateTime", DateUtil.format(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss"));
                order.put("payCurrency", "KRW");
                order.put("payMoney", payMoney);

                // fall back to the stored role when role or server is not given
                if("".equals(roleId) || "".equals(serverId)) {
                    RoleInfo roleInfo = PreferenceStore.getRoleInfo(OneStorePayActivity.this);
                    if (roleInfo != null) {
                        order.put("roleId", roleInfo.getRoleId());
                        order.put("roleName", roleInfo.getRoleName());
                        order.put("serverId", roleInfo.getZoneId());
                        order.put("serverName", roleInfo.getZoneName());
                    }
                }else{
                    order.put("roleId", roleId);
                    order.put("roleName", roleName);
                    order.put("serverId", serverId);
                    order.put("serverName", serverName);
                }

                GameSdkManager.getInstance().createOrder(OneStorePayActivity.this, order, new CreateOrderCallback() {
                    @Override
                    public void CreateOrderSuccess(String orderNum) {
                        OneStorePayActivity.this.orderNum = orderNum;
                        // A null or empty order number counts as a failure and ends the activity
                        // with code 510024.
                        if (OneStorePayActivity.this.orderNum != null && !"".equals(OneStorePayActivity.this.orderNum)) {
                            OneStorePayActivity.this.startOneStorePay();
                        }else {
                            OneStorePayActivity.this.payError(510024, "Create Order Exception");
                        }
                    }

                    @Override
                    public void CreateOrderFail(int statusCode, String msg) {
                        OneStorePayActivity.this.payError(statusCode, msg);
                    }
                });
            }

            @Override
            public void onError(String errorCode, String errorMessageId, String errorMessage) {
                // Ends the activity with the generic fail code; the errorCode argument is not
                // included in the message.
                payErrorOneStore("code:" + errorMessageId + "\nmeg:" + errorMessage);
            }
        }, ProcessType.BACKGROUND_ONLY, oneStoreAppId);
    }

    /**
     * Retries earlier receipts on each creation of this activity by starting the service once per
     * stored result; nothing is removed from the store here.
     */
    private void handlePaymentResult() {
        ArrayList<PaymentResult> paymentResults = PreferenceStore.getPaymentResults(getApplicationContext());

        if (paymentResults != null && paymentResults.size() > 0) {
            // resend every saved payment result
            for (int i = 0; i < paymentResults.size(); i++) {
                startPaymentService(paymentResults.get(i));
            }
        }
    }

    /**
     * The service receives the action "handle_payment_result_action" plus the receipt fields as
     * string extras under these keys.
     */
    private void startPaymentService(PaymentResult paymentResult) {
        Intent service = new Intent(OneStorePayActivity.this, DraviZaService.class);
        service.setAction("handle_payment_result_action");
        service.putExtra("orderNum", paymentResult.getOrderNum());
        service.putExtra("payResult", paymentResult.getPayResult());
        service.putExtra("payToken", paymentResult.getPayToken());
        service.putExtra("signature", paymentResult.getSignature());
        service.putExtra("channelOrderNum", paymentResult.getChannelOrderNum());
        service.putExtra("purchaseDate", paymentResult.getPurchaseDate());
        service.putExtra("protocolVersion", paymentResult.getProtocolVersion());
        startService(service);
    }

    /**
     * Checks pay_way, cp_order_id and product_id in that order, and the first empty one ends the
     * activity; only the "onestore" pay way also requires onestore_app_id.
     */
    private void initPay(SDKParams params) {
        payWay = params.get("pay_way", "");

        String cpOrderId = params.get("cp_order_id", "");
        String productId = params.get("product_id", "");

        if ("".equals(payWay)) {
            DebugLog.log("SDKParamKey.PAY_WAY can't be null");

            payParamError("SDKParamKey.PAY_WAY can't be null");
            finish();
            // The return keeps createOrder from running after a parameter error.
            return;
        }

        if ("".equals(cpOrderId)) {
            DebugLog.log("SDKParamKey.CP_ORDER_ID can't be null");

            payParamError("SDKParamKey.CP_ORDER_ID can't be null");
            finish();
            return;
        }
        if ("".equals(productId)) {
            DebugLog.log("SDKParamKey.PRODUCT_ID can't be null");

            payParamError("SDKParamKey.PRODUCT_ID can't be null");
            finish();
            return;
        }

        notifyUrl = params.get("notify_url", "");
        mCallbackInfo = params.get("callback_info", "");
        mProductName = params.get("product_name", "");

        roleId = params.get("role_id", "");
        roleName = params.get("role_name", "");
        serverId = params.get("zone_id", "");
        serverName = params.get("zone_name", "");

        mCpOrderId = cpOrderId;
        mProductId = productId;

        if (payWay.equals("onestore")) {
            // Defaults to false when the key is absent.
            oneStoreInDeveloperMode = params.get("bool_onestore_debug_enable", false);
            oneStoreAppId = params.get("onestore_app_id", "");
            if ("".equals(oneStoreAppId)) {
                DebugLog.log("SDKParamKey.ONESTORE_APP_ID can't be null");

                payParamError("SDKParamKey.ONESTORE_APP_ID can't be null");
                finish();
                return;
            }
        }

        /**
         * request create order in server
         */
        createOrder();

    }

    /**
     * Parameter problems always report status 50001 under ON_PAY_USER_EXIT.
     */
    private void payParamError(String msg) {
        LoadingManager.getInstance().dismiss();
        ResultModel resultModel = new ResultModel();
        resultModel.setStatusCode(50001);
        resultModel.setMsg(msg);

        EventPublisher.instance().publish(SDKEventKey.ON_PAY_USER_EXIT, resultModel);
        finish();
    }

    /**
     * Carries the server's own status code, or 510024 for an empty order number.
     */
    private void payError(int errorCode, String msg) {
        LoadingManager.getInstance().dismiss();
        DebugLog.log("app billing Error: " + msg);
        ResultModel resultModel = new ResultModel();
        resultModel.setStatusCode(errorCode);
        resultModel.setMsg(msg);

        EventPublisher.instance().publish(SDKEventKey.ON_PAY_USER_EXIT, resultModel);
        finish();
    }

    /**
     * Store-side failures use ResultModel's fail code instead of a numeric status.
     */
    private void payErrorOneStore(String msg) {
        LoadingManager.getInstance().dismiss();
        ResultModel resultModel = new ResultModel();
        resultModel.setFailCode();
        resultModel.setMsg(msg);

        EventPublisher.instance().publish(SDKEventKey.ON_PAY_USER_EXIT, resultModel);
        finish();
    }

    /**
     * Called after verification whether it succeeds or fails, because the store has already taken
     * the payment.
     */
    private void paySuccessOneStore() {
        LoadingManager.getInstance().dismiss();
        ResultModel resultModel = new ResultModel();
        resultModel.setStatusCode(0);
        resultModel.setMsg("OneStore Pay success");

        EventPublisher.instance().publish(SDKEventKey.ON_ORDER_PAY_SUCC, resultModel);
        finish();
    }

    private void startOneStorePay() {
        // The loading dialog is removed before the store payment flow starts.
        LoadingManager.getInstance().dismiss();

        // The Bundle comes back at once; the purchase result arrives later through this callback.
        Bundle requestData = iapPlugin.sendPaymentRequest(oneStoreAppId, mProductId, mProductName, orderNum, "", new IapPlugin.RequestCallback() {
            @Override
            public void onResponse(IapResponse response) {
                DebugLog.log("===== onResponse:" + response);

                // A null response or content length of zero or less ends the activity before any
                // parsing.
                if (response == null || response.getContentLength() <= 0) {
                    payErrorOneStore("response data is null");
                    return;
                }

                Response res = ConverterFactory.getConverter().fromJson(response.getContentToString());
                if (res == null) {
                    payErrorOneStore("invalid response data");
                    return;
                }

                StringBuffer sb = new StringBuffer();
                sb.append("onResponse() \n");
                sb.append("From:" + response.getContentToString()).append("\n");
                sb.append("To:" + res.toString());
                DebugLog.log(sb.toString());

                boolean failed = false;
                String errorMessage = null;

                // Any result code other than "0000" is a failure.
                if (!res.result.code.equals("0000")) {
                    failed = true;
                    errorMessage = "Failed to request to purchase a item";
                }

                // Code "9100" is also a failure, but it first logs a Facebook "pay_cancel" event.
                // For example, "9100" sets failed, logs the event and then reaches
                // payErrorOneStore.
                if (res.result.code.equals("9100")) {
                    // report the cancelled payment
                    Bundle b = new Bundle();
                    b.putString("payChannel", "oneStore");
                    b.putString("cpOrderNum", mCpOrderId);
                    b.putString("orderNum", orderNum);
                    b.putString("productId", mProductId);
                    AppEventsLogger logger = AppEventsLogger.newLogger(OneStorePayActivity.this);
                    logger.logEvent("pay_cancel", b);
                }

                // Verification starts before the analytics upload, and both read the same parsed
                // response.
                if (!failed) {
                    verifyOneStorePayResult(res);
                    uploadAppFlyer(res);
                } else {
                    payErrorOneStore(errorMessage);
                }
            }

            @Override
            public void onError(String errorCode, String errorMessageId, String errorMessage) {
                DebugLog.log("error, identifier:" + errorCode + " code:" + errorMessageId + " msg:" + errorMessage);
                payErrorOneStore(errorMessageId + ":" + errorMessage);
            }

        });

        // A null Bundle or a missing or empty "req.id" means the request was not accepted.
        if (requestData == null) {
            payErrorOneStore("sendPaymentRequest request failure");
            return;
        }

        String reqId = requestData.getString("req.id");
        if (reqId == null || reqId.length() == 0) {
            payErrorOneStore("sendPaymentRequest request failure");
        }
    }

    /**
     * For each product in the response, one Facebook purchase and one AppsFlyer "af_purchase"
     * event are sent; loggerMap is shared across iterations, so each product overwrites the
     * previous values.
     */
    private void uploadAppFlyer(final Response res) {
        Map<String, Object> loggerMap = new HashMap<>();
        for (Response.Product product : res.result.product) {
            loggerMap.put("price", product.price);
            loggerMap.put("af_revenue", product.price);
            loggerMap.put("af_currency", "KRW");
            loggerMap.put("af_content_type", product.name);
            loggerMap.put("af_content_id", product.id);
            DebugLog.log("price=" + product.price + "\n" +
                    "title=" + product.name + "\n" +
                    "description=" + res.identifier + "\n" +
                    "priceCurrencyCode=KRW\n" +
                    "type=inapp");

            AppEventsLogger logger = AppEventsLogger.newLogger(OneStorePayActivity.this);
            // The price goes through doubleValue into BigDecimal, and the currency is fixed to
            // KRW.
            logger.logPurchase(BigDecimal.valueOf(product.price.doubleValue()),
                    Currency.getInstance("KRW"));

            loggerMap.put("title", product.name);
            loggerMap.put("description", res.identifier);
            loggerMap.put("priceCurrencyCode", "KRW");
            loggerMap.put("type", res.method);

            loggerMap.put("payChannel", "oneStore");
            loggerMap.put("productId", product.id);
            // The store transaction id is sent as orderId, and the server order number as
            // orderNum.
            loggerMap.put("orderId", res.result.txid);
            loggerMap.put("orderNum", orderNum);

            AppsFlyerLib.getInstance().trackEvent(OneStorePayActivity.this,
                    "af_purchase", loggerMap);
        }
    }




    /**
     * Builds the PaymentResult before the request so that either callback can save it for a later
     * retry.
     */
    private void verifyOneStorePayResult(final Response res) {

        LoadingManager.getInstance().show(OneStorePayActivity.this, getString(R.string.bbg_tips_order_verify));
        HashMap<String, String> params = new HashMap<>();
        params.put("orderNum", orderNum);
        params.put("channelOrderNum", res.result.txid);
        params.put("payResult", res.result.receipt);
        final PaymentResult paymentResult = new PaymentResult();
        paymentResult.setOrderNum(orderNum);
        paymentResult.setChannelOrderNum(res.result.txid);
        paymentResult.setPayResult(res.result.receipt);
        for (Response.Product product : res.result.product) {
            paymentResult.setPriceText("KRW" + product.price);
            paymentResult.setProductName(product.name);
            // The response identifier is parsed as epoch milliseconds; a non-numeric identifier
            // makes Long.parseLong throw NumberFormatException.
            paymentResult.setPurchaseDate(DateUtil.format(Long.parseLong(res.identifier), "yyyy-MM-dd HH:mm:ss"));
            break; // only the first product is recorded
        }
        GameSdkManager.getInstance().verifyPayment(this, orderNum, params, new VerifyPayCallback() {
            @Override
            public void VerifyPaySuccess(String response) {
                // An empty verification reply is treated like a failure: the result is saved and
                // resent, but success is still reported.
                if (response == null || "".equals(response)) {
                    // if error, save and resend next time
                    PreferenceStore.addPaymentResult(OneStorePayActivity.this, paymentResult);
                    startPaymentService(paymentResult);
                }
                paySuccessOneStore();

            }

            @Override
            public void VerifyPayFail(int errorCode, String response) {
                // if error, save and resend next time
                PreferenceStore.addPaymentResult(OneStorePayActivity.this, paymentResult);
                startPaymentService(paymentResult);
                paySuccessOneStore();
            }
        });
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs before the params are checked, so saved receipts are retried even when the new
        // request is invalid.
        handlePaymentResult();

        // A missing or non-SDKParams extra leaves params null, which ends the activity through
        // payParamError.
        SDKParams params = (SDKParams) getIntent().getSerializableExtra("sdk_params");

        if (params != null) {
            initPay(params);
        } else {
            payParamError("pay params error");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Skipped when the plugin was never created, e.g. after a parameter error.
        if (iapPlugin != null) {
            iapPlugin.exit();
        }
    }
}
