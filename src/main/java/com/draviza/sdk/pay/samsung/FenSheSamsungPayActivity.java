/*
 * Runs a Samsung in-app purchase inside an Activity and reports the outcome as SDK events.
 * onCreate first forwards any stored payment results to DraviZaService, then initPay reads the
 * intent parameters and asks IapHelper for the owned items. In normal mode the flow is: product
 * details, then a server order from createOrder, then startPayment, then onPayment, then server
 * verification, then consumption, then the success event. In recovery mode (purchase_fix) owned
 * consumables are collected, shown one dialog each, then verified and consumed on confirmation.
 * The fields set in initPay and the owned-item map and ID string are shared across these
 * asynchronous callbacks, and most failures finish the Activity through payError or payParamError.
 */
package com.draviza.sdk.pay.samsung;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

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
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FenSheSamsungPayActivity extends FragmentActivity implements OnPaymentListener, OnConsumePurchasedItemsListener, OnGetOwnedListListener, OnGetProductsDetailsListener {

    private static final String TAG = "SamsungPayActivity";
    private IapHelper mIapHelper;
    /**
     * Read from the parameters only when the pay way is "samsung". queryOwnedProduct uses it
     * together with DebugLog.isDebug() to choose the Samsung test operation mode.
     */
    private boolean samsungInDeveloperMode = false;
    /**
     * When true, the Activity recovers already owned items instead of buying a new one, and
     * initPay skips its checks for pay way, order id and product id.
     */
    private boolean isPurchaseFix = false;
    private String payWay;
    private String mCpOrderId;
    private String mProductId;
    private String mProductName;
    private String roleId;
    private String roleName;
    private String serverId;
    private String serverName;
    private String notifyUrl;
    private String orderNum;
    private String mCallbackInfo;
    /**
     * In recovery mode this maps each owned consumable's purchase id to its item id. An entry is
     * removed once its consume succeeds, and recovery finishes when the map is empty after the
     * user confirms.
     */
    private Map<String, String> consumeItemMap = new HashMap<>();
    /**
     * Holds purchase ids for consumption. In recovery mode they are comma-joined, for example
     * "P1,P2" for two owned consumables. In normal mode it holds the single id from onPayment and
     * is reset to empty after a successful consume.
     */
    private String mConsumablePurchaseIDs = "";
    /**
     * Holds every owned item, consumable or not, received in recovery mode. It is used to build
     * the recovery dialogs and to map a purchase JSON back to its purchase id.
     */
    private List<OwnedProductVo> purchaseList = new ArrayList<>();


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the parameters are checked, so stored results are forwarded even when the
        // parameters turn out to be missing.
        handlePaymentResult();
        SDKParams params = (SDKParams) getIntent().getSerializableExtra("sdk_params");
        if (null != params) {
            initPay(params);
        } else {
            payParamError("pay params error");
        }
    }

    /**
     * In recovery mode the purchase id is found by matching the whole purchase JSON string against
     * purchaseList, and stays empty if nothing matches. In normal mode the id stored by onPayment
     * is consumed. Either way, the result arrives in onConsumePurchasedItems.
     */
    private void consumeItem(String jsonString) {
        if (isPurchaseFix) {
            String mConsumablePurchaseID = "";
            for (OwnedProductVo _vo : purchaseList) {
                if (_vo.getJsonString().equals(jsonString)) {
                    mConsumablePurchaseID = _vo.getPurchaseId();
                    break;
                }
            }
            mIapHelper.consumePurchasedItems(mConsumablePurchaseID, FenSheSamsungPayActivity.this);
        } else {
            mIapHelper.consumePurchasedItems(mConsumablePurchaseIDs, this);
        }
    }

    /**
     * Builds the server order request from the product's currency and price and the game's order
     * data. On success it starts the Samsung payment screen, using the returned order number as
     * the pass-through parameter.
     */
    private void createOrder(final ProductVo vo) {
        LoadingManager.getInstance().show(this, getString(R.string.bbg_tips_order_creating));
        Map<String, String> params = new HashMap<String, String>();
        params.put("attach", mCallbackInfo);
        params.put("cpOrderNum", mCpOrderId);
        params.put("notifyUrl", notifyUrl);
        params.put("productId", mProductId);
        params.put("productType", "inapp");
        // The order time is the current device time, formatted with the pattern year-month-day
        // hour:minute:second.
        params.put("outCreateTime", DateUtil.format(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss"));
        params.put("payCurrency", vo.getCurrencyCode());
        params.put("payMoney", String.valueOf(vo.getItemPrice()));
        // Role data from the parameters is used only when both role id and zone id are non-empty.
        // Otherwise the stored RoleInfo is used, and if none is stored the request carries no role
        // keys at all.
        if (!"".equals(roleId) && !"".equals(serverId)) {
            params.put("roleId", roleId);
            params.put("roleName", roleName);
            params.put("serverId", serverId);
            params.put("serverName", serverName);
        } else {
            RoleInfo roleInfo = PreferenceStore.getRoleInfo(FenSheSamsungPayActivity.this);
            if (roleInfo != null) {
                params.put("roleId", roleInfo.getRoleId());
                params.put("roleName", roleInfo.getRoleName());
                params.put("serverId", roleInfo.getZoneId());
                params.put("serverName", roleInfo.getZoneName());
            }
        }
        GameSdkManager.getInstance().createOrder(FenSheSamsungPayActivity.this, params, new CreateOrderCallback() {
            @Override
            public void CreateOrderFail(int code, String msg) {
                payError(code, msg);
            }

            @Override
            public void CreateOrderSuccess(String returnOrderNum) {
                orderNum = returnOrderNum;
                // A null or empty order number counts as a failure with code 510024. payError also
                // dismisses the loading dialog.
                if (null == orderNum || "".equals(orderNum)) {
                    payError(510024, "Create Order Exception");
                    return;
                }
                // The loading dialog is dismissed before the Samsung payment UI opens. The payment
                // result comes back through onPayment.
                LoadingManager.getInstance().dismiss();
                // The server order number travels as the pass-through parameter.
                // verifySamsungPayResult later Base64-decodes mPassThroughParam from the purchase
                // JSON to get it back.
                mIapHelper.startPayment(mProductId, orderNum, true, FenSheSamsungPayActivity.this);
            }
        });
    }

    /**
     * Each stored PaymentResult is handed to the service one by one. Nothing is removed from the
     * store here.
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
     * Reads and checks the launch parameters, keeps them in fields for the later callbacks, then
     * opens the Samsung helper and starts the owned-items query that drives both modes.
     */
    private void initPay(final SDKParams params) {
        payWay = params.get("pay_way", "");
        String cpOrderNum = params.get("cp_order_id", "");
        String productId = params.get("product_id", "");
        isPurchaseFix = params.get("purchase_fix", false);
        // Only normal purchases need a pay way, an order id and a product id. Each missing value
        // is reported with code 50001 through payParamError.
        if (!isPurchaseFix) {
        if ("".equals(payWay)) {
                DebugLog.print("SDKParamKey.PAY_WAY can't be null");
            payParamError("SDKParamKey.PAY_WAY can't be null");
            finish();
            return;
        }
        if ("".equals(cpOrderNum)) {
            DebugLog.print("SDKParamKey.CP_ORDER_ID can't be null");
            payParamError("SDKParamKey.CP_ORDER_ID can't be null");
            finish();
            return;
        }
        if ("".equals(productId)) {
            DebugLog.print("SDKParamKey.PRODUCT_ID can't be null");
            payParamError("SDKParamKey.PRODUCT_ID can't be null");
            finish();
            return;
        }
    }
        notifyUrl = params.get("notify_url", "");
        mCallbackInfo = params.get("callback_info", "");
        mProductName = params.get("product_name", "");

        roleId = params.get("role_id", "");
        roleName = params.get("role_name", "");
        serverId = params.get("zone_id", "");
        serverName = params.get("zone_name", "");
        mCpOrderId = cpOrderNum;
        mProductId = productId;

        // In recovery mode the pay way may be absent, but its default of "" keeps this equals call
        // from failing.
        if (payWay.equals("samsung")) {
            samsungInDeveloperMode = params.get("bool_samsung_debug_enable", false);
        }

        //Open billing libary
        mIapHelper = IapHelper.getInstance(FenSheSamsungPayActivity.this);
        // Without a helper no Samsung call can be made, so the flow ends with code -1.
        if (mIapHelper == null) {
            payError(-1, "mIapHelper is null");
            return;
        }
        queryOwnedProduct();
    }

    /**
     * Ends the flow with a caller-chosen status code. It dismisses the loading dialog, publishes
     * ON_PAY_USER_EXIT with the code and message, and finishes the Activity. Cancellation also
     * goes through here, with code 1.
     */
    private void payError(int statusCode, String message) {
        LoadingManager.getInstance().dismiss();
        Log.d("BBGSDK", "samsung app billing Error: " + message);
        ResultModel result = new ResultModel();
        result.setStatusCode(statusCode);
        result.setMsg(message);
        EventPublisher.instance().publish(SDKEventKey.ON_PAY_USER_EXIT, result);
        finish();
    }


    /**
     * Same as payError, but the status code is always 50001. It is used for bad parameters and for
     * failed owned-item or product queries.
     */
    private void payParamError(String message) {
        LoadingManager.getInstance().dismiss();
        Log.d("BBGSDK", "samsung app billing Error: " + message);
        ResultModel result = new ResultModel();
        result.setStatusCode(50001);
        result.setMsg(message);
        EventPublisher.instance().publish(SDKEventKey.ON_PAY_USER_EXIT, result);
        finish();
    }

    /**
     * Publishes ON_ORDER_PAY_SUCC with status 0 and closes the Activity. Only the normal-mode
     * consume path calls it.
     */
    private void paySuccessSamsung() {
        LoadingManager.getInstance().dismiss();
        ResultModel result = new ResultModel();
        result.setStatusCode(0);
        result.setMsg("Samsung Pay success");
        EventPublisher.instance().publish(SDKEventKey.ON_ORDER_PAY_SUCC, result);
        finish();
    }

    private void queryOwnedProduct() {
        // Test mode is chosen when either the parameter flag or the SDK debug flag is set.
        // Otherwise production mode is used.
        mIapHelper.setOperationMode(samsungInDeveloperMode || DebugLog.isDebug() ? HelperDefine.OperationMode.OPERATION_MODE_TEST : HelperDefine.OperationMode.OPERATION_MODE_PRODUCTION);
        // "all" asks for every owned item type, and the answer comes back in onGetOwnedProducts.
        mIapHelper.getOwnedList("all", FenSheSamsungPayActivity.this);
    }

    /**
     * Shows one non-cancelable dialog per owned item, listing item name, price and purchase time.
     * Name and price come from the matching ProductVo, or stay empty if no product matches. The
     * only button starts server verification of that item's purchase JSON.
     */
    private void showDialogPurchaseFix(List<ProductVo> productVos) {
        for (final OwnedProductVo _vo : purchaseList) {
            String description = "";
            String price = "";
            for (ProductVo productVo : productVos) {
                if (_vo.getItemId().equals(productVo.getItemId())) {
                    description = productVo.getItemName();
                    price = productVo.getItemPriceString();
                    break;
                }
            }
            AlertDialog.Builder alert_confirm = new AlertDialog.Builder(this);
            alert_confirm.setMessage(description + " 미지급건이 있습니다." +
                    "주문정보는 다음과 같습니다.\n\n" +
                    "아이템명: " + description + "\n" +
                    "구매금액: " + price + "\n" +
                    "구매시간: " + _vo.getPurchaseDate() + "\n\n" +
                    "복구 진행하겠습니까?").setCancelable(false)
                    .setPositiveButton("네",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    verifySamsungPayResult(_vo.getJsonString());
                                }
                            });
            alert_confirm.show();

        }
    }

    /**
     * Posted to the UI thread because it is called from billing and server callbacks.
     */
    private void showToast(final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(FenSheSamsungPayActivity.this, msg, Toast.LENGTH_LONG).show();
            }
        });

    }

    private void startPaymentService(PaymentResult result) {
        Intent intent = new Intent(this, DraviZaService.class);
        intent.setAction("handle_payment_result_action");
        intent.putExtra("orderNum", result.getOrderNum());
        intent.putExtra("payResult", result.getPayResult());
        intent.putExtra("payToken", result.getPayToken());
        intent.putExtra("signature", result.getSignature());
        intent.putExtra("channelOrderNum", result.getChannelOrderNum());
        intent.putExtra("purchaseDate", result.getPurchaseDate());
        intent.putExtra("protocolVersion", result.getProtocolVersion());
        startService(intent);
    }

    /**
     * Reports a completed purchase to AppsFlyer as "af_purchase" and to Facebook as a purchase
     * with amount and currency.
     */
    private void uploadAppFlyer(PurchaseVo purchaseVo) {

        Map<String, Object> eventValue = new HashMap<String, Object>();

        eventValue.put("price", purchaseVo.getItemPrice());



        eventValue.put("af_revenue", purchaseVo.getItemPrice());
        eventValue.put("af_currency", purchaseVo.getCurrencyCode());
        eventValue.put("af_content_type", purchaseVo.getItemName());
        eventValue.put("af_content_id", purchaseVo.getItemId());



        DebugLog.print("price=" + purchaseVo.getItemPrice() + "\n" +
                "title=" + purchaseVo.getItemName() + "\n" +
                "description=" + purchaseVo.getItemDesc() + "\n" +
                "priceCurrencyCode=" + purchaseVo.getCurrencyCode() + "\n" +
                "type=" + purchaseVo.getType());
        final AppEventsLogger facebookLogger = AppEventsLogger.newLogger(this);
        // The price is converted through double into BigDecimal. Currency.getInstance throws if
        // the purchase carries a currency code that ISO 4217 does not know.
        facebookLogger.logPurchase(BigDecimal.valueOf(purchaseVo.getItemPrice().doubleValue()), Currency.getInstance(purchaseVo.getCurrencyCode()));



        eventValue.put("title", purchaseVo.getItemName());
        eventValue.put("description", purchaseVo.getItemDesc());
        eventValue.put("priceCurrencyCode", purchaseVo.getCurrencyCode());
        eventValue.put("type", purchaseVo.getType());
        eventValue.put("payChannel","Samsung");
        eventValue.put("productId",purchaseVo.getItemId());
        eventValue.put("orderId", purchaseVo.getPaymentId());
        // This is the raw pass-through value as Samsung returned it, not the Base64-decoded order
        // number used for verification.
        eventValue.put("orderNum", purchaseVo.getPassThroughParam());
        AppsFlyerLib.getInstance().trackEvent(this, "af_purchase", eventValue);
    }

    /**
     * Parses the purchase JSON into verification extras and asks the server to verify the order.
     * If the JSON does not parse, the extras stay empty and the order number stays "". On a
     * verified non-null order number the item is consumed. Otherwise PreferenceStore.consumeVerify
     * for that order number decides whether to consume anyway or to fail.
     */
    private synchronized void verifySamsungPayResult(final String jsonReturn) {
        LoadingManager.getInstance().show(FenSheSamsungPayActivity.this, getString(R.string.bbg_tips_order_verify));
        HashMap<String, String> extras = new HashMap<>();
        String verifyOrderNum = "";
        try {
            JSONObject jsonObject = new JSONObject(jsonReturn);
            // The pass-through parameter is Base64-decoded to recover the server order number that
            // startPayment sent.
            verifyOrderNum = new String(Base64.decode(jsonObject.optString("mPassThroughParam"), Base64.DEFAULT));
            extras.put("orderNum", verifyOrderNum);
            extras.put("channelOrderNum", jsonObject.optString("mPaymentId", ""));
            extras.put("purchaseDate", jsonObject.optString("mPurchaseDate", ""));
            extras.put("protocolVersion", "5.0");
            // The Samsung purchase id is sent to the server as the pay result.
            extras.put("payResult", jsonObject.optString("mPurchaseId", ""));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        final String finalVerifyOrderNum = verifyOrderNum;
        GameSdkManager.getInstance().verifyPayment(FenSheSamsungPayActivity.this, verifyOrderNum, extras, new VerifyPayCallback() {
            @Override
            public void VerifyPaySuccess(String returnOrderNum) {
                if (null != returnOrderNum) {
                    consumeItem(jsonReturn);
                } else {
                    // A null order number from a successful verification still leads to
                    // consumption if the store allows it for this order. Otherwise the flow fails
                    // with 50001.
                    if (PreferenceStore.consumeVerify(FenSheSamsungPayActivity.this, finalVerifyOrderNum)) {
                        consumeItem(jsonReturn);
                    } else {
                        showToast(getString(R.string.bbg_tips_order_exception) + ":returnOrderNum is null");
                        payError(50001, "Error while consuming: " + "returnOrderNum is null");
                    }
                }
            }

            @Override
            public void VerifyPayFail(int code, String msg) {
                if (PreferenceStore.consumeVerify(FenSheSamsungPayActivity.this, finalVerifyOrderNum)) {
                    consumeItem(jsonReturn);
                } else {
                    showToast(getString(R.string.bbg_tips_order_exception) + ":" + code);
                    payError(code, "Error verify:" + msg);
                }
            }
        });
    }

    /**
     * An error code of 0 means the consume request went through, and each returned item is then
     * checked on its own status code.
     */
    @Override
    public void onConsumePurchasedItems(ErrorVo errorVo, ArrayList<ConsumeVo> consumeProductList) {
        if (errorVo.getErrorCode() == 0) {
            if (consumeProductList != null) {
                try {
                    for (final ConsumeVo consumeVo : consumeProductList) {
                        // Only status "0" counts as consumed. Other statuses are just logged, so
                        // no event is published for them.
                        if (consumeVo.getStatusCode().equals("0")) {
                            // In recovery mode each restored item gets a confirmation dialog.
                            // Pressing OK removes its entry and closes the Activity once no
                            // entries remain.
                            if (isPurchaseFix) {
                                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                                alert.setMessage
                                        ("복원이 완료되었습니다.\n게임으로 이동하여 확인부탁드립니다.")
                                        .setCancelable(true)
                                        .setPositiveButton("확인", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                consumeItemMap.remove(consumeVo.getPurchaseId());
                                                LoadingManager.getInstance().dismiss();
                                                if (consumeItemMap.size() == 0) {
                                                    finish();
                                                }
                                            }
                                        })
                                        .show();
                            } else {
                                // In normal mode a single consumed item completes the payment, and
                                // paySuccessSamsung finishes the Activity.
                                consumeItemMap.remove(consumeVo.getPurchaseId());
                                mConsumablePurchaseIDs = "";
                                paySuccessSamsung();
                            }
                        } else {
                            DebugLog.log("onConsumePurchasedItems: statusCode " + consumeVo.getStatusCode());
                            continue;
                        }

                    }
                } catch (Exception e) {
                    DebugLog.log("onConsumePurchasedItems: Exception :" + e);
                    // An exception while handling the list reports the error code, which is 0 on
                    // this branch.
                    payError(errorVo.getErrorCode(), "onConsumePurchasedItems: Exception :" + errorVo.getErrorString());
                }
            }
        } else {
            showToast(getString(R.string.bbg_tips_order_exception) + ":" + errorVo.getErrorCode());
            DebugLog.log("onConsumePurchasedItem: IAP_ERROR code["
                    + errorVo.getErrorCode()
                    + "], message[" + errorVo.getErrorString() + "]");
            payError(errorVo.getErrorCode(), "onConsumePurchasedItems: Exception :" + errorVo.getErrorString());
        }
    }

    /**
     * Depends on the mode. In normal mode the owned list is ignored and only the details of the
     * requested product are fetched. In recovery mode an empty list shows a notice and then
     * finishes, and otherwise consumables are collected and their product details requested.
     */
    @Override
    public void onGetOwnedProducts(ErrorVo errorVo, ArrayList<OwnedProductVo> ownedList) {
        DebugLog.log("onGetOwnedProducts");
        if (errorVo != null && errorVo.getErrorCode() == 0) {
            DebugLog.log(errorVo.dump());
            if (isPurchaseFix) {
                if (ownedList == null || ownedList.size() <= 0) {
                    AlertDialog.Builder alert_confirm = new AlertDialog.Builder(this);
                    alert_confirm.setMessage("알림\n\n복원할 주문이 없습니다.")
                            .setCancelable(false)
                            .setPositiveButton("확인",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            finish();
                                        }
                                    });
                    alert_confirm.show();
                } else {
                    for (int i = 0; i < ownedList.size(); ++i) {
                        DebugLog.log("ownedList ： " + ownedList.get(i).dump());
                        OwnedProductVo _vo = ownedList.get(i);
                        if (_vo.getIsConsumable()) {
                            try {
                                // A purchase id already in the map is skipped, so the same
                                // purchase is not added to the ID string twice. For example, ids
                                // P1 and P2 give "P1,P2".
                                if (consumeItemMap.get(_vo.getPurchaseId()) == null) {
                                    consumeItemMap.put(_vo.getPurchaseId(), _vo.getItemId());
                                    if (mConsumablePurchaseIDs.length() == 0) {
                                        mConsumablePurchaseIDs = _vo.getPurchaseId();
                                    } else {
                                        mConsumablePurchaseIDs = mConsumablePurchaseIDs + "," + _vo.getPurchaseId();
                                    }
                                }
                            } catch (Exception e) {
                                DebugLog.error("exception" + e);
                            }
                        }
                    }
                    // All owned items go into purchaseList, including non-consumables, so dialogs
                    // are shown for them too.
                    purchaseList.addAll(ownedList);
                    // Item ids are taken from the map values. Two purchases of the same item put
                    // that item id into the request twice.
                    mIapHelper.getProductsDetails(TextUtils.join(",", consumeItemMap.values()), this);
                }
            } else {
                mIapHelper.getProductsDetails(mProductId, this);
            }
        } else {
            payParamError("onGetOwnedProducts Error");
        }
    }


    /**
     * A successful recovery-mode answer goes to the dialogs. In normal mode, or when the query
     * fails, an error or empty list ends the flow with 50001, and each returned product starts its
     * own createOrder.
     */
    @Override
    public void onGetProducts(ErrorVo errorVo, ArrayList<ProductVo> productList) {
        if (isPurchaseFix && null != errorVo && errorVo.getErrorCode() == 0) {
            showDialogPurchaseFix(productList);
        } else {
            if (null == errorVo || errorVo.getErrorCode() != 0) {
                payParamError(null != errorVo ? errorVo.getErrorString() : "_errorVo is null");
            } else if (null != productList && productList.size() > 0) {
                for (ProductVo vo : productList) {
                    createOrder(vo);
                }
            } else {
                payParamError("product not found: " + mProductId);
            }
        }
    }

    /**
     * Handles the Samsung payment result. Code 0 with a consumable purchase that carries a
     * pass-through parameter goes on to verification. Code 1 is treated as user cancellation, and
     * any other result fails with -1.
     */
    @Override
    public void onPayment(ErrorVo errorVo, PurchaseVo purchaseVo) {
        DebugLog.log("onPayment");
        if (errorVo != null) {
            DebugLog.log(errorVo.dump());
        }
        if ((errorVo != null) && (errorVo.getErrorCode() == 0)) {
            if (purchaseVo != null) {
                DebugLog.log("Purchased Item ： " + purchaseVo.dump());
                // A purchase without a pass-through parameter cannot be matched to a server order,
                // so it fails along with non-consumable purchases.
                if (purchaseVo.getPassThroughParam() != null && purchaseVo.getIsConsumable()) {
                    // Stores the purchase id so consumeItem can consume it after server
                    // verification succeeds.
                    mConsumablePurchaseIDs = purchaseVo.getPurchaseId();
                    verifySamsungPayResult(purchaseVo.getJsonString());
                    // Analytics are sent while verification is still running asynchronously, so
                    // they do not wait for the server's answer.
                    uploadAppFlyer(purchaseVo);
                } else {
                    payError(-1, "purchase without order number or not consumable");
                }
            } else {
                DebugLog.log("_purchaseVo: null");
                payError(-1, "_purchaseVo: null");
            }
        } else if ((errorVo != null) && (errorVo.getErrorCode() == 1))

        {
            // The cancellation is logged to Facebook as "pay_cancel" with the order and product
            // data before the flow ends with status 1.
            Bundle params = new Bundle();
            params.putString("payChannel", "Samsung");
            params.putString("cpOrderNum", mCpOrderId);
            params.putString("orderNum", orderNum);
            params.putString("productId", mProductId);
            AppEventsLogger logger = AppEventsLogger.newLogger(this);
            logger.logEvent("pay_cancel", params);
            payError(1, "pay cancel");
        } else

        {
            payError(-1, "pay error");
        }
    }
}
