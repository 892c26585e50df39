/*
 * Runs one Samsung in-app purchase of a consumable product and reports the outcome through
 * EventPublisher, finishing the activity in every branch that publishes. onCreate first replays
 * stored payment results to DraviZaService, then initPay reads the SDKParams extra and asks the
 * IapHelper for owned purchases. Unconsumed consumable purchases found there are verified with the
 * server and consumed. A new purchase starts only when none are pending: product details, then a
 * server order through GameSdkManager, then startPayment with that order number. onPayment
 * verifies the new purchase the same way, and onConsumePurchasedItems publishes success once
 * consumeItemMap is empty, the map and mConsumablePurchaseIDs being shared by the owned-list,
 * verify and consume steps.
 */
package com.draviza.sdk.pay.samsung;

import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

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
import com.samsung.android.sdk.iap.lib.helper.HelperDefine;
import com.samsung.android.sdk.iap.lib.helper.IapHelper;
import com.samsung.android.sdk.iap.lib.listener.OnConsumePurchasedItemsListener;
import com.samsung.android.sdk.iap.lib.listener.OnGetOwnedListListener;
import com.samsung.android.sdk.iap.lib.listener.OnGetProductsDetailsListener;
import com.samsung.android.sdk.iap.lib.listener.OnPaymentListener;
import com.samsung.android.sdk.iap.lib.vo.ConsumeVo;
import com.samsung.android.sdk.iap.lib.vo.ErrorVo;
import com.samsung.android.sdk.iap.lib.vo.OwnedProductVo;
import com.samsung.android.sdk.iap.lib.vo.ProductVo;
import com.samsung.android.sdk.iap.lib.vo.PurchaseVo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as the listener for all four IapHelper calls, so each store result comes back to one
 * of the on* methods below.
 */
public class SamsungPayActivity extends AppCompatActivity implements OnPaymentListener,
        OnConsumePurchasedItemsListener, OnGetOwnedListListener, OnGetProductsDetailsListener {
    private static final String TAG = "SamsungPayActivity";
    /**
     * These caller values are filled from SDKParams in initPay and sent to the server in
     * createOrder.
     */
    private String mCallbackInfo;
    private String mCpOrderId;
    private String mProductId;
    private String mProductName;
    private String notifyUrl;
    /**
     * Server order number from CreateOrderSuccess; it is passed to startPayment as the
     * pass-through parameter and logged on cancellation.
     */
    private String orderNum;
    private String payWay;
    private String roleId;
    private String roleName;
    private String serverId;
    private String serverName;
    private IapHelper mIapHelper;
    /**
     * True only when pay_way is "samsung" and bool_samsung_debug_enable is set; together with
     * DebugLog.isDebug it selects the test operation mode.
     */
    private boolean samsungInDeveloperMode = false;
    /**
     * Maps purchase ID to item ID for owned consumable purchases awaiting consumption; success is
     * published only once it is empty again.
     */
    private Map<String, String> consumeItemMap = new HashMap<>();
    /**
     * Purchase ID handed to consumePurchasedItems; set from the last owned consumable or from the
     * new purchase, and reset to empty when a consume reports status "0".
     */
    private String mConsumablePurchaseIDs = "";

    /**
     * Builds the order request from the store's product details plus the stored caller values, and
     * starts the payment only after the server returns a non-empty order number.
     */
    private void createOrder(ProductVo productVo) {
        LoadingManager.getInstance().show(this,
                getString(R.string.bbg_tips_order_creating));
        Map<String, String> extraInfo = new HashMap<>();
        extraInfo.put("attach", mCallbackInfo);
        extraInfo.put("cpOrderNum", mCpOrderId);
        extraInfo.put("notifyUrl", notifyUrl);
        extraInfo.put("productId", mProductId);
        extraInfo.put("productType", "inapp");
        extraInfo.put("outCreateTime", DateUtil.format(System.currentTimeMillis(),"yyyy-MM-dd HH:mm:ss"));
        // Currency and price come from the store's product details, not from the caller; for
        // example a price of 4.99 is sent as "4.99".
        extraInfo.put("payCurrency", productVo.getCurrencyCode());
        extraInfo.put("payMoney", String.valueOf(productVo.getItemPrice()));
        // Caller role data is used only when both roleId and serverId are non-empty; otherwise the
        // stored RoleInfo is used, and if none is stored the four role keys are left out.
        if ("".equals(this.roleId) || "".equals(this.serverId)) {
            RoleInfo roleInfo = PreferenceStore.getRoleInfo(this);
            if (roleInfo != null) {
                extraInfo.put("roleId", roleInfo.getRoleId());
                extraInfo.put("roleName", roleInfo.getRoleName());
                extraInfo.put("serverId", roleInfo.getZoneId());
                extraInfo.put("serverName", roleInfo.getZoneName());
            }
        } else {
            extraInfo.put("roleId", this.roleId);
            extraInfo.put("roleName", this.roleName);
            extraInfo.put("serverId", this.serverId);
            extraInfo.put("serverName", this.serverName);
        }

        GameSdkManager.getInstance().createOrder(this, extraInfo, new CreateOrderCallback() {
            @Override
            public void CreateOrderFail(int errorCode, String error) {
                payError(errorCode, error);
            }

            @Override
            public void CreateOrderSuccess(String orderNum) {
                SamsungPayActivity.this.orderNum = orderNum;
                // A null or empty order number counts as a failure even though it arrives in the
                // success callback.
                if (SamsungPayActivity.this.orderNum == null
                        || "".equals(SamsungPayActivity.this.orderNum)) {
                    payError(510024, "Create Order Exception");
                } else {
                    LoadingManager.getInstance().dismiss();
                    // The server order number becomes the pass-through parameter, which
                    // verifySamsungPayResult later reads back as the order to verify.
                    mIapHelper.startPayment(mProductId, SamsungPayActivity.this.orderNum,
                            true, SamsungPayActivity.this);
                }
            }
        });
    }

    /**
     * Sends each stored payment result to DraviZaService, one startService call per result; it
     * runs before the parameters are checked, so it happens even when this payment is rejected.
     */
    private void handlePaymentResult() {
        ArrayList<PaymentResult> paymentResults = PreferenceStore.getPaymentResults(getApplicationContext());
        if (paymentResults != null && paymentResults.size() > 0) {
            for (int i = 0; i < paymentResults.size(); i++) {
                startPaymentService(paymentResults.get(i));
            }
        }
    }

    /**
     * The three required keys are checked in this order and the first empty one ends the activity
     * with a 50001 parameter error; the other keys default to empty strings.
     */
    private void initPay(SDKParams sdkParams) {
        payWay = sdkParams.get("pay_way", "");
        String cpOrderId = sdkParams.get("cp_order_id", "");
        String productId = sdkParams.get("product_id", "");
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

        notifyUrl = sdkParams.get("notify_url", "");
        mCallbackInfo = sdkParams.get("callback_info", "");
        mProductName = sdkParams.get("product_name", "");

        roleId = sdkParams.get("role_id", "");
        roleName = sdkParams.get("role_name", "");
        serverId = sdkParams.get("zone_id", "");
        serverName = sdkParams.get("zone_name", "");

        mCpOrderId = cpOrderId;
        mProductId = productId;
        // Any other pay_way leaves developer mode false.
        if (payWay.equals("samsung")) {
            samsungInDeveloperMode = sdkParams.get("bool_samsung_debug_enable",
                    false);
        }

        mIapHelper = IapHelper.getInstance(this);
        if(mIapHelper == null){
            payError(-1,"mIapHelper is null");
            return;
        }
        // Pending purchases are looked up before any new order is made.
        queryOwnedProduct();
    }

    /**
     * Reports a failure with the given code as ON_PAY_USER_EXIT, the same event used for
     * cancellation, and closes the activity.
     */
    private void payError(int code, String error) {
        LoadingManager.getInstance().dismiss();
        Log.d("BBGSDK", "samsung app billing Error: " + error);

        ResultModel resultModel = new ResultModel();
        resultModel.setStatusCode(code);
        resultModel.setMsg(error);
        EventPublisher.instance().publish(SDKEventKey.ON_PAY_USER_EXIT, resultModel);
        finish();
    }

    /**
     * Same as payError but with the fixed code 50001, used for missing parameters and failed store
     * queries.
     */
    private void payParamError(String error) {
        LoadingManager.getInstance().dismiss();
        Log.d("BBGSDK", "samsung app billing Error: " + error);

        ResultModel resultModel = new ResultModel();
        resultModel.setStatusCode(50001);
        resultModel.setMsg(error);
        EventPublisher.instance().publish(SDKEventKey.ON_PAY_USER_EXIT, resultModel);
        finish();
    }

    /**
     * Publishes ON_ORDER_PAY_SUCC with code 0; it is only reached from onConsumePurchasedItems, so
     * a purchase counts as successful only after it is consumed.
     */
    private void paySuccessSamsung() {
        LoadingManager.getInstance().dismiss();
        ResultModel resultModel = new ResultModel();
        resultModel.setStatusCode(0);
        resultModel.setMsg("Samsung Pay success");
        EventPublisher.instance().publish(SDKEventKey.ON_ORDER_PAY_SUCC, resultModel);
        finish();
    }

    /**
     * The operation mode is set before the first IapHelper request; test mode is chosen when
     * either the developer flag or DebugLog.isDebug is true.
     */
    private void queryOwnedProduct() {
        if ((samsungInDeveloperMode) || (DebugLog.isDebug())) {
            mIapHelper.setOperationMode(HelperDefine.OperationMode.OPERATION_MODE_TEST);
        } else {
            mIapHelper.setOperationMode(HelperDefine.OperationMode.OPERATION_MODE_PRODUCTION);
        }
        // All owned items are requested; only consumable ones are acted on in onGetOwnedProducts.
        mIapHelper.getOwnedList("all", this);
    }

    /**
     * runOnUiThread posts the toast when called from another thread and runs it at once when
     * already on the UI thread.
     */
    private void showToast(final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast toast = Toast.makeText(SamsungPayActivity.this, msg, Toast.LENGTH_LONG);
                toast.show();
            }
        });
    }

    /**
     * Copies each PaymentResult field into an extra of the same name under the
     * handle_payment_result_action action.
     */
    private void startPaymentService(PaymentResult paymentResult) {
        Intent intent = new Intent(this, DraviZaService.class);
        intent.setAction("handle_payment_result_action");
        intent.putExtra("orderNum", paymentResult.getOrderNum());
        intent.putExtra("payResult", paymentResult.getPayResult());
        intent.putExtra("payToken", paymentResult.getPayToken());
        intent.putExtra("signature", paymentResult.getSignature());
        intent.putExtra("channelOrderNum", paymentResult.getChannelOrderNum());
        intent.putExtra("purchaseDate", paymentResult.getPurchaseDate());
        intent.putExtra("protocolVersion", paymentResult.getProtocolVersion());
        startService(intent);
    }

    /**
     * Reports the purchase to Facebook app events and AppsFlyer; it runs right after the
     * asynchronous verify request, so it does not wait for verification.
     */
    private void uploadAppFlyer(PurchaseVo purchaseVo) {
        Map<String, Object> data = new HashMap<>();
        data.put("price", purchaseVo.getItemPrice());
        data.put("af_revenue", purchaseVo.getItemPrice());
        data.put("af_currency", purchaseVo.getCurrencyCode());
        data.put("af_content_type", purchaseVo.getItemName());
        data.put("af_content_id", purchaseVo.getItemId());
        DebugLog.log("price=" + purchaseVo.getItemPrice() + "\n" +
                "title=" + purchaseVo.getItemName() + "\n" +
                "description=" + purchaseVo.getItemDesc() + "\n" +
                "priceCurrencyCode=" + purchaseVo.getCurrencyCode() + "\n" +
                "type=" + purchaseVo.getType());
        // Currency.getInstance throws IllegalArgumentException for a code that is not an ISO 4217
        // currency code; the price passes through a double before becoming a BigDecimal.
        AppEventsLogger.newLogger(this).logPurchase(BigDecimal.valueOf(purchaseVo.getItemPrice().doubleValue()), Currency.getInstance(purchaseVo.getCurrencyCode()));
        data.put("title", purchaseVo.getItemName());
        data.put("description", purchaseVo.getItemDesc());
        data.put("priceCurrencyCode", purchaseVo.getCurrencyCode());
        data.put("type", purchaseVo.getType());
        data.put("payChannel", "Samsung");
        data.put("productId", purchaseVo.getItemId());
        data.put("orderId", purchaseVo.getPaymentId());
        // orderNum carries the pass-through parameter exactly as the store returns it.
        data.put("orderNum", purchaseVo.getPassThroughParam());
        AppsFlyerLib.getInstance().trackEvent(this, "af_purchase", data);
    }

    /**
     * Parses the purchase JSON into the fields the server expects and asks GameSdkManager to
     * verify it; the callback consumes the purchase or reports an error. The synchronized lock
     * only covers building and sending the request, since the callback runs later.
     */
    private synchronized void verifySamsungPayResult(String paymentInfo) {
        LoadingManager.getInstance().show(this,
                getString(R.string.bbg_tips_order_verify));
        String orderNum = "";
        HashMap<String, String> payInfo = new HashMap<>();
        try {
            JSONObject jsonObject = new JSONObject(paymentInfo);
            // mPassThroughParam is Base64-decoded and read with the platform default charset to
            // recover the order number given to startPayment.
            byte[] data =
                    Base64.decode(jsonObject.optString("mPassThroughParam"),
                            Base64.DEFAULT);
            orderNum = new String(data);
            payInfo.put("orderNum", orderNum);

            payInfo.put("channelOrderNum",
                    jsonObject.optString("mPaymentId", ""));
            payInfo.put("purchaseDate",
                    jsonObject.optString("mPurchaseDate", ""));
            // protocolVersion is fixed, and payResult carries the store purchase ID.
            payInfo.put("protocolVersion", "5.0");
            payInfo.put("payResult",
                    jsonObject.optString("mPurchaseId", ""));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        final String finalOrderNum = orderNum;
        // the purchase this verification is for; owned purchases are verified side by side
        final String consumeIds = mConsumablePurchaseIDs;
        GameSdkManager.getInstance().verifyPayment(this, orderNum, payInfo, new VerifyPayCallback() {
            @Override
            public void VerifyPayFail(int errorCode, String error) {
                // A failed verify can still lead to consumption when PreferenceStore.consumeVerify
                // returns true for this order, and only if a purchase ID was captured.
                if (PreferenceStore.consumeVerify(SamsungPayActivity.this, finalOrderNum) &&
                        consumeIds.length() > 0) {
                    mIapHelper.consumePurchasedItems(consumeIds, SamsungPayActivity.this);
                } else {
                    showToast(getString(R.string.bbg_tips_order_exception) + ":" + errorCode);
                    payError(errorCode, "Error verify:" + error);
                }
            }

            @Override
            public void VerifyPaySuccess(String returnOrderNum) {
                // Consumption goes ahead on any non-null returned order number; a null one falls
                // back to the consumeVerify check before ending with 50001.
                if (returnOrderNum != null &&
                        consumeIds.length() > 0) {
                    mIapHelper.consumePurchasedItems(consumeIds, SamsungPayActivity.this);
                } else if (PreferenceStore.consumeVerify(SamsungPayActivity.this, finalOrderNum) &&
                        consumeIds.length() > 0) {
                    mIapHelper.consumePurchasedItems(consumeIds, SamsungPayActivity.this);
                } else {
                    showToast(getString(R.string.bbg_tips_order_exception) + ":returnOrderNum is null");
                    payError(50001, "Error while consuming: returnOrderNum is null");
                }
            }
        });
    }

    /**
     * Each consumed item leaves consumeItemMap whatever its status, so one failed item does not
     * block success. For example, with purchases A and B pending, the result for A leaves B and
     * publishes nothing, and the result for B empties the map and publishes success. For a new
     * purchase the map is already empty, so the first successful call publishes success. A null
     * list publishes nothing.
     */
    @Override
    public void onConsumePurchasedItems(ErrorVo errorVo, ArrayList<ConsumeVo> consumedList) {
        if (errorVo.getErrorCode() == 0) {
            if (consumedList != null) {
                try {
                    for (ConsumeVo e : consumedList) {
                        if (e.getStatusCode().equals("0")) {
                            consumeItemMap.remove(e.getPurchaseId());
                            // Only a status of "0" clears the captured purchase ID.
                            mConsumablePurchaseIDs = "";
                        } else {
                            consumeItemMap.remove(e.getPurchaseId());
                            DebugLog.log("onConsumePurchasedItems: statusCode " + e.getStatusCode());
                        }
                    }
                    // done once no owned purchase verified here is left to consume
                    if (consumeItemMap.isEmpty()) {
                        paySuccessSamsung();
                    }
                } catch (Exception e) {
                    DebugLog.log("onConsumePurchasedItems: Exception :" + e);
                    payError(errorVo.getErrorCode(), "onConsumePurchasedItems: Exception :" + errorVo.getErrorString());
                }
            }
        } else {
            // A non-zero list-level error fails the whole batch without touching consumeItemMap.
            showToast(getString(R.string.bbg_tips_order_exception) + ":" + errorVo.getErrorCode());
            DebugLog.log("onConsumePurchasedItem: IAP_ERROR code[" + errorVo.getErrorCode() + "], "
                    + "message[" + errorVo.getErrorString() + "]");
            payError(errorVo.getErrorCode(), "onConsumePurchasedItems: Exception :" + errorVo.getErrorString());
        }
    }

    /**
     * handlePaymentResult runs before the params are read; a missing sdk_params extra ends with a
     * parameter error.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handlePaymentResult();
        SDKParams sdkParams = (SDKParams) getIntent().getSerializableExtra("sdk_params");
        if (sdkParams != null) {
            initPay(sdkParams);
        } else {
            payParamError("pay params error");
        }
    }

    /**
     * A null or failed result ends the flow. Each consumable owned purchase is verified at once,
     * while consumeItemMap records each purchase ID only once. A new purchase starts only when no
     * consumable purchase is pending; for example, one unconsumed purchase left from an earlier
     * run makes the map size 1, so this run verifies and consumes it and reports success without
     * buying mProductId.
     */
    @Override
    public void onGetOwnedProducts(ErrorVo errorVo, ArrayList<OwnedProductVo> ownedList) {
        DebugLog.log("onGetOwnedProducts");
        if (errorVo == null || errorVo.getErrorCode() != 0) {
            payParamError("onGetOwnedProducts Error");
        } else {
            DebugLog.log(errorVo.dump());
            if ((ownedList != null) && (ownedList.size() > 0)) {
                for (int i = 0; i < ownedList.size(); i++) {
                    DebugLog.log("ownedList \uff1a " + ownedList.get(i).dump());
                    OwnedProductVo ownedItem = ownedList.get(i);
                    // Non-consumable owned items are ignored.
                    if (ownedItem.getIsConsumable()) {
                        try {
                            if (consumeItemMap.get(ownedItem.getPurchaseId()) == null) {
                                consumeItemMap.put(ownedItem.getPurchaseId(), ownedItem.getItemId());
                                mConsumablePurchaseIDs = ownedItem.getPurchaseId();
                            }
                        } catch (Exception e) {
                            DebugLog.logError("exception" + e);
                        }
                        // Runs even when the purchase ID was already in the map, so a repeated
                        // entry is verified again.
                        verifySamsungPayResult(ownedItem.getJsonString());
                    }
                }
            }
            if (consumeItemMap.isEmpty()) {
                mIapHelper.getProductsDetails(mProductId, this);
            }
        }
    }

    /**
     * createOrder runs once per returned product; an empty or null list is treated as an unknown
     * product ID.
     */
    @Override
    public void onGetProducts(ErrorVo errorVo, ArrayList<ProductVo> productVoList) {
        if (errorVo == null || errorVo.getErrorCode() != 0) {
            payParamError(errorVo != null ? errorVo.getErrorString() : "_errorVo is null");
        } else if ((productVoList != null) && (productVoList.size() > 0)) {
            for (ProductVo productVo : productVoList) {
                createOrder(productVo);
            }
        } else {
            payParamError("product not found: " + mProductId);
        }
    }

    /**
     * Error code 0 is success and 1 is cancellation, which also logs a pay_cancel app event; any
     * other code or a null errorVo is a generic error. A successful purchase must carry a
     * pass-through parameter and be consumable before it is verified.
     */
    @Override
    public void onPayment(ErrorVo errorVo, PurchaseVo purchaseVo) {
        DebugLog.log("onPayment");
        if (errorVo != null) {
            DebugLog.log(errorVo.dump());
        }
        if (errorVo != null && errorVo.getErrorCode() == 0) {
            if (purchaseVo != null) {
                DebugLog.log("Purchased Item \uff1a " + purchaseVo.dump());
                if (purchaseVo.getPassThroughParam() != null) {
                    if (purchaseVo.getIsConsumable()) {
                        // Set before verifying so the verify callback captures this purchase's ID
                        // for consumption.
                        mConsumablePurchaseIDs = purchaseVo.getPurchaseId();
                        verifySamsungPayResult(purchaseVo.getJsonString());
                        uploadAppFlyer(purchaseVo);
                    } else {
                        payError(-1, "purchase not consumable");
                    }
                } else {
                    payError(-1, "purchase without order number");
                }
            } else {
                DebugLog.log("_purchaseVo: null");
                payError(-1, "_purchaseVo: null");
            }
        } else if (errorVo != null && errorVo.getErrorCode() == 1) {
            Bundle bundle = new Bundle();
            bundle.putString("payChannel", "Samsung");
            bundle.putString("cpOrderNum", mCpOrderId);
            bundle.putString("orderNum", orderNum);
            bundle.putString("productId", mProductId);
            AppEventsLogger.newLogger(this).logEvent("pay_cancel", bundle);
            // Cancellation is reported with code 1 through the same error path as failures.
            payError(1, "pay cancel");
        } else {
            payError(-1, "pay error");
        }
    }
}
