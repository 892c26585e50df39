/*
 * Runs one in-app purchase through Google Play Billing and the SDK backend, then reports the
 * outcome through EventPublisher and closes itself. onCreate reads SDKParams from the intent,
 * initPay stores the order and role fields, and connectGooglePay opens the billing connection. On
 * setup, leftover purchases are verified first; otherwise the product is looked up, a backend
 * order is created and the billing flow is launched. Purchases arriving in onPurchasesUpdated are
 * verified by the backend and then consumed. Every path ends in paySuccess, payCancle, payError or
 * payParamError, each of which dismisses the loading dialog, publishes a ResultModel and calls
 * finish().
 */
package com.draviza.sdk.pay.google;

import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.appsflyer.AppsFlyerLib;
import com.draviza.sdk.R;
import com.draviza.sdk.SdkManager;
import com.draviza.sdk.api.model.MAPIUser;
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
import com.draviza.sdk.param.SDKParamKey;
import com.draviza.sdk.param.SDKParams;
import com.facebook.appevents.AppEventsLogger;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Registers itself through setListener(this) in connectGooglePay, so results of the launched
 * purchase flow come back to onPurchasesUpdated on this instance.
 */
public class GooglePayActivity extends FragmentActivity implements PurchasesUpdatedListener {

    /**
     * Created in connectGooglePay. querySkuDetail, launchGooglePurchaseFlow, uploadAppsFlyer and
     * startConsume all dereference it, so they rely on connectGooglePay having run first.
     */
    private BillingClient billingClient;
    /**
     * Set by initPay from the intent's SDKParams. mProductId is the single SKU that gets queried,
     * and mCpOrderId and mCallbackInfo are forwarded to the backend order as cpOrderNum and
     * attach.
     */
    private String mCpOrderId, mProductId, mCallbackInfo;
    /**
     * Optional role data, each "" when absent. createOrder uses these only when both roleId and
     * serverId are non-empty, and otherwise falls back to the stored RoleInfo.
     */
    private String roleId, roleName, serverId, serverName;
    private String notifyUrl;

    /**
     * Checks the three required keys in order and copies the rest into fields. A missing key
     * reports through payParamError and returns before any field is written, so the later steps
     * never run with a partial setup.
     */
    private void initPay(SDKParams sdkParams) {

        String payWay = sdkParams.get(SDKParamKey.PAY_WAY, "");
        String cpOrderId = sdkParams.get(SDKParamKey.CP_ORDER_ID, "");
        String productId = sdkParams.get(SDKParamKey.PRODUCT_ID, "");

        // Passing "" as the default makes a missing key and an empty value fail the same check.
        if ("".equals(payWay)) {
            DebugLog.log("SDKParamKey.PAY_WAY can't be null");
            payParamError("SDKParamKey.PAY_WAY can't be null");
            finish();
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

        notifyUrl = sdkParams.get(SDKParamKey.NOTIFY_URL, "");
        mCallbackInfo = sdkParams.get(SDKParamKey.CALLBACK_INFO, "");

        roleId = sdkParams.get(SDKParamKey.STRING_ROLE_ID, "");
        roleName = sdkParams.get(SDKParamKey.STRING_ROLE_NAME, "");
        serverId = sdkParams.get(SDKParamKey.STRING_ZONE_ID, "");
        serverName = sdkParams.get(SDKParamKey.STRING_ZONE_NAME, "");

        this.mCpOrderId = cpOrderId;
        this.mProductId = productId;
        if (payWay.equals("google")) {
            connectGooglePay();
        }


    }

    /**
     * Builds the client with this activity as purchase listener and connects asynchronously. The
     * setup callback then chooses between resuming old purchases and starting a new one.
     */
    private void connectGooglePay() {
        // 初始化BillingClient
        billingClient = BillingClient.newBuilder(this).b().setListener(this).a();
        // 连接Google服务
        billingClient.startConnection(new BillingClientStateListener() {

            // A dropped connection is reported as error -1 and ends the activity. No reconnect is
            // attempted here.
            @Override
            public void onBillingServiceDisconnected() {
                // 与Google断开连接的时候
                payError(-1, "error:onBillingServiceDisconnected");
            }

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // Only a b() value of 0 continues. Any other value is reported as code 2, with a()
                // appended to the message.
                if (billingResult.b() == 0) {
                    // 与Google API连接完成，先处理未消耗的购买

                    List<Purchase> purchases = billingClient.b("inapp").b();

                    // If any stored "inapp" purchase exists, each one is sent to verification and
                    // no new purchase starts in this run. A new order for mProductId is created
                    // only when the list is null or empty.
                    if (purchases != null && purchases.size() > 0) {
                        for (Purchase purchase : purchases) {
                            verifyGooglePayResult(purchase);
                        }
                    } else {
                        querySkuDetail();
                    }


                } else {
                    payError(2, "SERVICE_UNAVAILABLE:" + billingResult.a());
                }
            }
        });
    }






    /**
     * Creates the server-side order for the looked-up SKU and, on success, opens the purchase
     * screen with the returned order number. The loading dialog shown here stays up until
     * launchGooglePurchaseFlow or payError dismisses it.
     */
    private void createOrder(SkuDetails skuDetails) {

        LoadingManager.getInstance().show(this, getString(R.string.bbg_tips_order_creating));

        Map<String, String> params = new HashMap<>();
        params.put("attach", mCallbackInfo);// 透传
        params.put("cpOrderNum", mCpOrderId);// CP订单号
        params.put("notifyUrl", this.notifyUrl);// 支付回调地址
        params.put("productId", mProductId);// 商品编号
        params.put("productType", "inapp"); // 商品类型
        params.put("outCreateTime", DateUtil.format(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss"));// cp创建订单时间

        params.put("payCurrency", skuDetails.m());
        // The value from l() is divided by 1,000,000 as a double, so 4990000 is sent as "4.99" and
        // 1000000 as "1.0".
        params.put("payMoney", String.valueOf(skuDetails.l() / 1000000d));

        // Role data from the intent is used only when both roleId and serverId are set. Otherwise
        // the stored RoleInfo is used, and if none is stored, the four role keys are left out of
        // the request.
        if (!"".equals(roleId) && !"".equals(this.serverId)) {
            params.put("roleId", this.roleId);// Cp角色id
            params.put("roleName", this.roleName);// Cp角色名称
            params.put("serverId", this.serverId);// Cp角色所属的区服id
            params.put("serverName", this.serverName);// Cp角色所属的区服名称
        } else {
            RoleInfo roleInfo = PreferenceStore.getRoleInfo(this);
            if (roleInfo != null) {
                params.put("roleId", roleInfo.getRoleId());// Cp角色id
                params.put("roleName", roleInfo.getRoleName());// Cp角色名称
                params.put("serverId", roleInfo.getZoneId());// Cp角色所属的区服id
                params.put("serverName", roleInfo.getZoneName());// Cp角色所属的区服名称
            }
        }

        GameSdkManager.getInstance().createOrder(this, params, new CreateOrderCallback() {

            @Override
            public void CreateOrderFail(int code, String error) {
                payError(code, error);
            }

            @Override
            public void CreateOrderSuccess(String orderNum) {
                // A null or empty order number is treated as a failure with code 510024, because
                // the billing flow is given this number via d().
                if (orderNum == null || "".equals(orderNum)) {
                    payError(510024, "Create Order Exception");
                } else {
                    launchGooglePurchaseFlow(skuDetails, orderNum);
                }
            }
        });
    }

    /**
     * Passes the backend order number into the flow params. When a user is logged in, it also
     * passes the game id joined with the uid, and the uid alone. The outcome arrives later in
     * onPurchasesUpdated, not as a result of this call.
     */
    private void launchGooglePurchaseFlow(SkuDetails skuDetails, String orderNum) {
        LoadingManager.getInstance().dismiss();
        // 购买商品
        BillingFlowParams.Builder builder = BillingFlowParams.l();
        // 设置要购买的商品sku
        builder.setSkuDetails(skuDetails);
        builder.d(orderNum);

        MAPIUser user = PreferenceStore.getCurrentLoginUser(this);
        if (user!=null) {
            builder.b(SdkManager.getInstance().getGameId() + user.getUid());
            builder.c(user.getUid()); // 用户在游戏中的用户id
        }

        BillingFlowParams billingFlowParams = builder.a();
        billingClient.launchBillingFlow(this, billingFlowParams);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing extra yields null and ends in payParamError, so initPay always receives a
        // non-null SDKParams.
        SDKParams sdkParams = (SDKParams) getIntent().getSerializableExtra(SDKParamKey.SDK_PARAMS);
        if (sdkParams != null) {
            initPay(sdkParams);
        } else {
            payParamError("sdkParams can't be null");
        }
    }

    /**
     * Queries details for mProductId alone. A b() of 0 with a non-empty list calls createOrder
     * once per returned SkuDetails; anything else ends with error code 4.
     */
    private void querySkuDetail() {

        // 要查询的商品id
        List<String> skuList = new ArrayList<>();
        skuList.add(mProductId);
        SkuDetailsParams.Builder params = SkuDetailsParams.c();
        params.setSkusList(skuList).setType("inapp");

        billingClient.querySkuDetailsAsync(params.a(), new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                if (billingResult.b() == 0 && skuDetailsList.size() > 0) {
                    // Process the result.
                    for (SkuDetails skuDetails : skuDetailsList) {
                        createOrder(skuDetails);
                    }
                } else {
                    payError(4, "onSkuDetailsResponse:" + billingResult.a());
                }
            }
        });
    }

    /**
     * A b() of 0 with a non-null list verifies and reports each purchase. A b() of 1 is reported
     * as a cancel, and every other case, including 0 with a null list, as an error. Both the
     * cancel and error paths also log the pay_cancel event through uploadAppsFlyer(null).
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        if (billingResult.b() == 0 && purchases != null) {
            for (Purchase purchase : purchases) {
                verifyGooglePayResult(purchase);
                uploadAppsFlyer(purchase);
            }
        } else if (billingResult.b() == 1) {
            payCancle(billingResult.b(), billingResult.a());
            uploadAppsFlyer(null);
        } else {
            payError(billingResult.b(), billingResult.a());
            uploadAppsFlyer(null);
        }
    }

    /**
     * Given null, it logs only a Facebook pay_cancel event built from the stored order and product
     * ids. Given a purchase, it looks up that purchase's SKU again and, for each SkuDetails
     * returned, logs a Facebook purchase and an AppsFlyer af_purchase event. A failed or empty
     * lookup logs nothing.
     */
    private void uploadAppsFlyer(Purchase purchase) {

        if (purchase == null){
            Bundle parameters = new Bundle();
            parameters.putString("payChannel", "google play");
            parameters.putString("cpOrderNum", mCpOrderId);
            parameters.putString("productId", mProductId);
            AppEventsLogger.newLogger(this).logEvent("pay_cancel", parameters);
        } else {
            // 要查询的商品id
            List<String> skuList = new ArrayList<>();
            skuList.add(purchase.i());
            billingClient.querySkuDetailsAsync(SkuDetailsParams.c().setSkusList(skuList).setType("inapp").a(), new SkuDetailsResponseListener() {
                @Override
                public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                    if (billingResult.b() == 0 && skuDetailsList.size() > 0) {
                        // Process the result.
                        for (SkuDetails skuDetails : skuDetailsList) {

                            Map<String, Object> eventValue = new HashMap<>();
                            eventValue.put("price", skuDetails.k());
                            eventValue.put("title", skuDetails.q());

                            eventValue.put("description", skuDetails.a());
                            eventValue.put("priceCurrencyCode", skuDetails.m());
                            eventValue.put("type", skuDetails.r());
                            eventValue.put("payChannel", "google play");

                            //单位是因为是百万级别的，所以这里除以1000000就是你看到的值
                            eventValue.put("af_revenue", skuDetails.l() / 1000000d);
                            eventValue.put("af_currency", skuDetails.m());
                            //你购买项目的名字
                            eventValue.put("af_content_type", skuDetails.q());
                            //商品id
                            eventValue.put("af_content_id", purchase.i());


                            DebugLog.log("price=" + skuDetails.k() + "\ntitle=" + skuDetails.q() + "\ndescription=" + skuDetails.a() +
                                    "\npriceCurrencyCode=" + skuDetails.m() + "\ntype=" + skuDetails.r());

                            AppEventsLogger logger = AppEventsLogger.newLogger(GooglePayActivity.this);
                            // Currency.getInstance throws IllegalArgumentException when m() is not
                            // an ISO 4217 currency code.
                            logger.logPurchase(BigDecimal.valueOf(skuDetails.l() / 1000000d), Currency.getInstance(skuDetails.m()));
                            eventValue.put("productId", purchase.i());
                            eventValue.put("orderId", purchase.b());
                            // Prefixing with "" turns a null a() into the text "null" instead of a
                            // null map value.
                            eventValue.put("orderNum", "" + purchase.a());

                            AppsFlyerLib.getInstance().trackEvent(GooglePayActivity.this, "af_purchase", eventValue);
                        }
                    }
                }
            });
        }


    }

    /**
     * Sends the purchase fields to the backend under order number a(). The purchase is consumed
     * when verification returns a non-null order number, or when PreferenceStore.consumeVerify
     * returns true for a(). Otherwise the user sees a toast and the activity ends with an error.
     */
    private void verifyGooglePayResult(Purchase purchase) {
        LoadingManager.getInstance().show(this, getString(R.string.bbg_tips_order_verify));


        final HashMap<String, String> params = new HashMap<>();
        params.put("orderNum", purchase.a());
        params.put("payResult", purchase.c());
        params.put("payToken", purchase.g());
        params.put("signature", purchase.h());
        params.put("channelOrderNum", purchase.b());

        GameSdkManager.getInstance().verifyPayment(this, purchase.a(), params, new VerifyPayCallback() {

            @Override
            public void VerifyPaySuccess(String returnOrderNum) {
                // Only null versus non-null matters here; the returned number is not compared with
                // purchase.a().
                if (returnOrderNum != null) {
                    startConsume(purchase);
                } else {
                    if (PreferenceStore.consumeVerify(GooglePayActivity.this, purchase.a())) {
                        startConsume(purchase);
                    } else {
                        showToast(getString(R.string.bbg_tips_order_exception) + ":returnOrderNum is null");
                        // Code 6 marks a verification that succeeded without an order number and
                        // where consumeVerify also refused.
                        payError(6, "Error while consuming: returnOrderNum is null");
                    }
                }
            }

            @Override
            public void VerifyPayFail(int errCode, String message) {
                // A failed verification can still lead to consumption if consumeVerify allows it
                // for this order number, so errCode only surfaces when it does not.
                if (PreferenceStore.consumeVerify(GooglePayActivity.this, purchase.a())) {
                    startConsume(purchase);
                } else {
                    showToast(getString(R.string.bbg_tips_order_exception) + ":" + errCode);
                    payError(errCode, "Error verify:" + message);
                }
            }
        });
    }

    /**
     * Builds ConsumeParams from g() and a() and consumes asynchronously. A b() of 0 here is the
     * only route to paySuccess in this class.
     */
    private void startConsume(Purchase purchase) {
        ConsumeParams consumeParams =
                ConsumeParams.c()
                        .b(purchase.g())
                        .a(purchase.a())
                        .a();

        ConsumeResponseListener listener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                if (billingResult.b() == 0) {
                    paySuccess();
                } else {
                    payError(billingResult.b(), billingResult.a());
                }
            }
        };

        billingClient.consumeAsync(consumeParams, listener);
    }


    /**
     * runOnUiThread lets the backend callbacks call this from any thread, since Toast must be
     * shown on the UI thread.
     */
    private void showToast(final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(GooglePayActivity.this, msg, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * The fixed status 50001 marks bad or missing parameters. Like payError, it publishes
     * ON_PAY_USER_EXIT, so listeners tell the cases apart only by status code and message.
     */
    private void payParamError(String message) {
        LoadingManager.getInstance().dismiss();
        Log.d("BBGSDK", "Google in app payParamError: " + message);
        ResultModel resultModel = new ResultModel();
        resultModel.setStatusCode(50001);
        resultModel.setMsg(message);
        EventPublisher.instance().publish(SDKEventKey.ON_PAY_USER_EXIT, resultModel);
        finish();
    }

    /**
     * The only method that publishes ON_ORDER_PAY_SUCC, always with status 0.
     */
    private void paySuccess() {
        LoadingManager.getInstance().dismiss();

        ResultModel resultModel = new ResultModel();
        resultModel.setStatusCode(0);
        resultModel.setMsg("Google Pay success");
        EventPublisher.instance().publish(SDKEventKey.ON_ORDER_PAY_SUCC, resultModel);
        finish();
    }

    /**
     * Publishes the same ON_PAY_USER_EXIT event as payError; only the log text differs. From
     * onPurchasesUpdated the status is the b() value 1.
     */
    private void payCancle(int errCode, String errMsg) {
        LoadingManager.getInstance().dismiss();
        Log.d("BBGSDK", "Google in app billing cancel: " + errMsg);

        ResultModel resultModel = new ResultModel();
        resultModel.setStatusCode(errCode);
        resultModel.setMsg(errMsg);
        EventPublisher.instance().publish(SDKEventKey.ON_PAY_USER_EXIT, resultModel);
        finish();
    }

    /**
     * Common end point for failures from setup, SKU lookup, order creation, verification and
     * consumption. It carries the caller's code and message unchanged in the published
     * ResultModel.
     */
    private void payError(int errCode, String errMsg) {
        LoadingManager.getInstance().dismiss();
        Log.d("BBGSDK", "Google in app billing Error: " + errMsg);

        ResultModel resultModel = new ResultModel();
        resultModel.setStatusCode(errCode);
        resultModel.setMsg(errMsg);
        EventPublisher.instance().publish(SDKEventKey.ON_PAY_USER_EXIT, resultModel);
        finish();
    }
}
