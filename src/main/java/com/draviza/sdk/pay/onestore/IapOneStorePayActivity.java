/*
 * Runs a single OneStore in-app purchase inside its own activity and reports the outcome through
 * EventPublisher before finishing. Parameters arrive as an SDKParams extra. The activity then
 * connects a PurchaseClient, checks billing support, and looks for earlier purchases that were
 * never consumed. If there are none, it looks up the product, creates an order on the game server,
 * and launches the purchase flow with that order number. Each purchase, old or new, is checked by
 * the game server and then consumed. Every step is asynchronous, and the listener fields below
 * chain one call into the next, sharing the client, order and role fields.
 */
package com.draviza.sdk.pay.onestore;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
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
import com.facebook.appevents.AppEventsLogger;
import com.onestore.iap.api.IapEnum;
import com.onestore.iap.api.IapResult;
import com.onestore.iap.api.ProductDetail;
import com.onestore.iap.api.PurchaseClient;
import com.onestore.iap.api.PurchaseData;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IapOneStorePayActivity extends AppCompatActivity {

    private static final String TAG = "IapOneStorePayActivity";

    /**
     * Created in connectOneStore and shared by every listener. It stays null when parameters fail
     * validation, so loadLoginFlow, consumeItem and onDestroy check for null before using it.
     */
    private PurchaseClient mPurchaseClient;

    /**
     * Request values copied from SDKParams in initPay. They are later sent to the order server and
     * the purchase flow, so they must be set before connectOneStore runs.
     */
    private String notifyUrl;
    private String mCallbackInfo;
    /**
     * Server order number returned by createOrder. It is passed to launchPurchaseFlowAsync in the
     * developer-payload position and read back later through getDeveloperPayload.
     */
    private String orderNum;
    private String roleId;
    private String serverId;
    private String roleName;
    private String serverName;
    private String mProductId;
    private String mCpOrderId;
    private String payWay;
    private String oneStorePublicKey;
    /**
     * Lets onActivityResult tell the purchase screen's result apart from the login screen's.
     * payCancle also uses this value as the reported status code.
     */
    private static final int PURCHASE_REQUEST_CODE = 2001;

    /**
     * Price string of the queried product, set in mQueryProductsListener. Only uploadAppFlyer
     * reads it, and it stays empty when a purchase is resumed from queryPurchasesAsync.
     */
    private String mPrice = "";

    /**
     * Every query and purchase here uses the one-time in-app type, so the AUTO branch in
     * mQueryPurchaseListener is not reached by these queries.
     */
    String productType = IapEnum.ProductType.IN_APP.getType();
    /**
     * IAP API version passed to every PurchaseClient call, so all the calls agree on a single
     * protocol level.
     */
    int IAP_API_VERSION = 5;
    private static final int LOGIN_REQUEST_CODE = 1001;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SDKParams params = (SDKParams) getIntent().getSerializableExtra("sdk_params");
        if (params != null) {
            initPay(params);
        } else {
            payParamError("pay params error");
        }
    }

    /**
     * Validates the request, then starts the connection. An empty pay_way, cp_order_id or
     * product_id ends the activity with code 50001 before any state is kept. Only when all checks
     * pass are mCpOrderId and mProductId assigned and connectOneStore called.
     */
    private void initPay(SDKParams params) {
        payWay = params.get("pay_way", "");
        String cpOrderId = params.get("cp_order_id", "");

        String productId = params.get("product_id", "");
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
        notifyUrl = params.get("notify_url", "");
        mCallbackInfo = params.get("callback_info", "");
        roleId = params.get("role_id", "");
        roleName = params.get("role_name", "");
        serverId = params.get("zone_id", "");
        serverName = params.get("zone_name", "");

        String appId = params.get("onestore_app_id", "");
        String pubKey = params.get("onestore_public_key", "");

        // The store fails only when both keys are empty. If both are given, the second assignment
        // wins: appId "A" and pubKey "K" leave oneStorePublicKey as "K".
        if ("".equals(appId) && "".equals(pubKey)) {
            DebugLog.log("SDKParamKey.ONESTORE_PUBLIC_KEY can't be null");
            payParamError("SDKParamKey.ONESTORE_PUBLIC_KEY can't be null");
            return;
        }

        if (!"".equals(appId)) {
            oneStorePublicKey = appId;
        }

        if (!"".equals(pubKey)) {
            oneStorePublicKey = pubKey;
        }

        // The key is stored in AppSecurity first because connectOneStore reads it back from there,
        // and the purchase flow later verifies signatures with it.
        AppSecurity.setPublicKey(oneStorePublicKey);
        mCpOrderId = cpOrderId;
        mProductId = productId;

        connectOneStore();
    }

    /**
     * Connection results arrive in mServiceConnectionListener, which starts the billing-support
     * check.
     */
    private void connectOneStore() {
        mPurchaseClient = new PurchaseClient(this, AppSecurity.getPublicKey());

        mPurchaseClient.connect(mServiceConnectionListener);
    }

    /**
     * First link of the chain. A successful connection checks billing support. A disconnect ends
     * the activity with code 50001.
     */
    PurchaseClient.ServiceConnectionListener mServiceConnectionListener = new PurchaseClient.ServiceConnectionListener() {
        @Override
        public void onConnected() {
            mPurchaseClient.isBillingSupportedAsync(IAP_API_VERSION, mBillingSupportedListener);
        }

        @Override
        public void onDisconnected() {
            Log.e(TAG, "Service disconnected");
            payParamError("Service disconnected");
        }

        @Override
        public void onErrorNeedUpdateException() {
            Log.e(TAG, "connect onError, Need update OneStore App");
            PurchaseClient.launchUpdateOrInstallFlow(IapOneStorePayActivity.this);
        }
    };

    /**
     * When billing is supported, the next step queries existing in-app purchases.
     * RESULT_NEED_LOGIN is the one error that is retried: it opens the login screen, and the chain
     * continues from mLoginFlowListener.
     */
    PurchaseClient.BillingSupportedListener mBillingSupportedListener = new PurchaseClient.BillingSupportedListener() {
        @Override
        public void onSuccess() {
            mPurchaseClient.queryPurchasesAsync(IAP_API_VERSION, productType, mQueryPurchaseListener);
        }

        @Override
        public void onError(IapResult result) {
            Log.e(TAG, "isBillingSupportedAsync onError, " + result.toString());

            // The comparison is by reference against the library constant. Any other result ends
            // the activity with code 50001 and the result text.
            if (IapResult.RESULT_NEED_LOGIN == result) {
                loadLoginFlow();
            } else
                payParamError(result.toString());
        }

        @Override
        public void onErrorRemoteException() {
            Log.e(TAG, "isBillingSupportedAsync onError, 원스토어 서비스와 연결을 할 수 없습니다");
            payParamError("isBillingSupportedAsync onError, 원스토어 서비스와 연결을 할 수 없습니다");
        }

        @Override
        public void onErrorSecurityException() {
            Log.e(TAG, "isBillingSupportedAsync onError, 비정상 앱에서 결제가 요청되었습니다");
            payParamError("isBillingSupportedAsync onError, 비정상 앱에서 결제가 요청되었습니다");
        }

        @Override
        public void onErrorNeedUpdateException() {
            Log.e(TAG, "isBillingSupportedAsync onError, 원스토어 서비스앱의 업데이트가 필요합니다");
            PurchaseClient.launchUpdateOrInstallFlow(IapOneStorePayActivity.this);
        }
    };

    /**
     * Receives the details of the one requested product ID. Each detail records its price and
     * creates a server order, which then leads to the purchase flow.
     */
    PurchaseClient.QueryProductsListener mQueryProductsListener = new PurchaseClient.QueryProductsListener() {
        @Override
        public void onSuccess(List<ProductDetail> productDetails) {
            Log.d(TAG, "queryProductsAsync onSuccess, " + productDetails.toString());
            // An empty list means the store returned no product for mProductId, so it is reported
            // as a failure instead of an order being created.
            if (productDetails.size() > 0) {
                for (ProductDetail result : productDetails) {

                    // The price is kept for uploadAppFlyer after the purchase succeeds;
                    // createOrder also sends it as payMoney.
                    mPrice = result.getPrice();

                    createOrder(result);
                }
            } else {
                payErrorOneStore("queryProductsAsync onError:ProductDetail is null");
            }
        }

        @Override
        public void onError(IapResult result) {
            Log.e(TAG, "queryProductsAsync onError, " + result.toString());
            payErrorOneStore(result.getDescription());
        }

        @Override
        public void onErrorRemoteException() {
            Log.e(TAG, "queryProductsAsync onError, 원스토어 서비스와 연결을 할 수 없습니다");
            payErrorOneStore("원스토어 서비스와 연결을 할 수 없습니다");
        }

        @Override
        public void onErrorSecurityException() {
            Log.e(TAG, "queryProductsAsync onError, 비정상 앱에서 결제가 요청되었습니다");
            payErrorOneStore("비정상 앱에서 결제가 요청되었습니다");
        }

        @Override
        public void onErrorNeedUpdateException() {
            Log.e(TAG, "queryProductsAsync onError, 원스토어 서비스앱의 업데이트가 필요합니다");
            PurchaseClient.launchUpdateOrInstallFlow(IapOneStorePayActivity.this);
        }
    };

    /**
     * Shows a loading dialog and sends the order to the game server through GameSdkManager. On
     * success it stores the returned order number and launches the purchase flow. On failure it
     * reports the server's status code. The currency is always sent as KRW, with the product's
     * store price as the amount.
     */
    private void createOrder(ProductDetail productDetail) {
        LoadingManager.getInstance().show(this, getString(R.string.bbg_tips_order_creating));
        Map<String, String> params = new HashMap<>();
        params.put("attach", mCallbackInfo);
        params.put("cpOrderNum", mCpOrderId);
        params.put("notifyUrl", notifyUrl);
        params.put("productId", productDetail.getProductId());
        params.put("productType", productDetail.getType());
        // Timestamp of the device clock at order time, in yyyy-MM-dd HH:mm:ss form.
        params.put("outCreateTime", DateUtil.format(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss"));
        params.put("payCurrency", "KRW");
        params.put("payMoney", productDetail.getPrice());

        // If either the role ID or the server ID from the request is empty, all four role fields
        // come from the stored RoleInfo instead. If nothing is stored, the role keys are left out
        // of the order entirely.
        if ("".equals(roleId) || "".equals(serverId)) {
            RoleInfo roleInfo = PreferenceStore.getRoleInfo(this);
            if (roleInfo != null) {
                params.put("roleId", roleInfo.getRoleId());
                params.put("roleName", roleInfo.getRoleName());
                params.put("serverId", roleInfo.getZoneId());
                params.put("serverName", roleInfo.getZoneName());
            }
        } else {
            params.put("roleId", roleId);
            params.put("roleName", roleName);
            params.put("serverId", serverId);
            params.put("serverName", serverName);
        }

        // The callback methods run later. The loading dialog stays up until startOneStorePay or
        // one of the error paths hides it.
        GameSdkManager.getInstance().createOrder(this, params, new CreateOrderCallback() {
            @Override
            public void CreateOrderFail(int statusCode, String msg) {
                payError(statusCode, msg);
            }

            @Override
            public void CreateOrderSuccess(String returnOrderNum) {
                orderNum = returnOrderNum;
                // A success reply with a null or empty order number is still a failure and is
                // reported with status 510024.
                if (orderNum == null || "".equals(orderNum)) {
                    payError(510024, "Create Order Exception");
                } else {
                    startOneStorePay(productDetail.getTitle());

                }
            }
        });

    }

    /**
     * Decides between resuming and starting fresh. Purchases that already exist are sent for
     * server check and consumption. An empty list means there is nothing pending, so the requested
     * product is queried and a new order follows.
     */
    PurchaseClient.QueryPurchaseListener mQueryPurchaseListener = new PurchaseClient.QueryPurchaseListener() {
        @Override
        public void onSuccess(List<PurchaseData> purchaseDataList, String productType) {
            Log.d(TAG, "queryPurchasesAsync onSuccess, " + purchaseDataList.toString());
            if (purchaseDataList.size() > 0) {
                for (PurchaseData result : purchaseDataList) {
                    if (IapEnum.ProductType.IN_APP.getType().equalsIgnoreCase(productType)) {
                        // Each leftover in-app purchase goes through its own server check and
                        // consume. No new order is created on this path.
                        verifyOneStorePayResult(result);
                    }

                    if (IapEnum.ProductType.AUTO.getType().equalsIgnoreCase(productType)) {
                        // TODO : 정기 결제시 로직은 따로 작성하셔야 합니다.
                    }
                }
            } else {
                Log.d(TAG, "isBillingSupportedAsync onSuccess");
                ArrayList<String> productIds = new ArrayList<String>();
                productIds.add(mProductId);
                // The query holds only the single product ID from the request; its result arrives
                // in mQueryProductsListener.
                mPurchaseClient.queryProductsAsync(IAP_API_VERSION, productIds, productType, mQueryProductsListener);
            }
        }

        @Override
        public void onError(IapResult result) {
            Log.e(TAG, "queryPurchasesAsync onError, " + result.toString());
            payErrorOneStore(result.getDescription());
        }

        @Override
        public void onErrorRemoteException() {
            Log.e(TAG, "queryPurchasesAsync onError, 원스토어 서비스와 연결을 할 수 없습니다");
            payErrorOneStore("원스토어 서비스와 연결을 할 수 없습니다");
        }

        @Override
        public void onErrorSecurityException() {
            Log.e(TAG, "queryPurchasesAsync onError, 비정상 앱에서 결제가 요청되었습니다");
            payErrorOneStore("비정상 앱에서 결제가 요청되었습니다");
        }

        @Override
        public void onErrorNeedUpdateException() {
            Log.e(TAG, "queryPurchasesAsync onError, 원스토어 서비스앱의 업데이트가 필요합니다");
            PurchaseClient.launchUpdateOrInstallFlow(IapOneStorePayActivity.this);
        }
    };

    /**
     * Starts the store's login screen. Its result returns through onActivityResult with
     * LOGIN_REQUEST_CODE and then reaches mLoginFlowListener.
     */
    private void loadLoginFlow() {
        Log.d(TAG, "loadLoginFlow()");
        if (mPurchaseClient == null) {
            Log.d(TAG, "PurchaseClient is not initialized");
            return;
        }

        mPurchaseClient.launchLoginFlowAsync(IAP_API_VERSION, this, LOGIN_REQUEST_CODE, mLoginFlowListener);
    }

    /**
     * A successful login picks the chain up again at the purchase query, skipping the
     * billing-support check.
     */
    PurchaseClient.LoginFlowListener mLoginFlowListener = new PurchaseClient.LoginFlowListener() {
        @Override
        public void onSuccess() {
            Log.d(TAG, "launchLoginFlowAsync onSuccess");
            mPurchaseClient.queryPurchasesAsync(IAP_API_VERSION, productType, mQueryPurchaseListener);
        }

        @Override
        public void onError(IapResult result) {
            Log.e(TAG, "launchLoginFlowAsync onError, " + result.toString());
            payErrorOneStore(result.getDescription());
        }

        @Override
        public void onErrorRemoteException() {
            Log.e(TAG, "launchLoginFlowAsync onError, 원스토어 서비스와 연결을 할 수 없습니다");
            payErrorOneStore("원스토어 서비스와 연결을 할 수 없습니다");
        }

        @Override
        public void onErrorSecurityException() {
            Log.e(TAG, "launchLoginFlowAsync onError, 비정상 앱에서 결제가 요청되었습니다");
            payErrorOneStore("비정상 앱에서 결제가 요청되었습니다");
        }

        @Override
        public void onErrorNeedUpdateException() {
            Log.e(TAG, "launchLoginFlowAsync onError, 원스토어 서비스앱의 업데이트가 필요합니다");
            PurchaseClient.launchUpdateOrInstallFlow(IapOneStorePayActivity.this);
        }
    };

    /**
     * Called after handlePurchaseData accepts the purchase screen's result. The signature is
     * checked on the device with the key set in initPay before the server is asked to check the
     * purchase.
     */
    PurchaseClient.PurchaseFlowListener mPurchaseFlowListener = new PurchaseClient.PurchaseFlowListener() {
        @Override
        public void onSuccess(PurchaseData purchaseData) {
            Log.d(TAG, "launchPurchaseFlowAsync onSuccess, " + purchaseData.toString());
            boolean isVerified = AppSecurity.verifyPurchase(purchaseData.getPurchaseData(),
                    purchaseData.getSignature());
            Log.d(TAG, "onSuccess() :: verifyPurchase " + isVerified);
            if (isVerified) {
                // 결제 검증 성공 
                verifyOneStorePayResult(purchaseData);
                uploadAppFlyer(purchaseData);

            } else {
                payErrorOneStore("Signature 정보가 유효하지 않습니다.\\n\\nSignature information is invalid.");
            }
        }

        @Override
        public void onError(IapResult result) {
            Log.e(TAG, "launchPurchaseFlowAsync onError, " + result.toString());
            payErrorOneStore(result.getDescription());
        }

        @Override
        public void onErrorRemoteException() {
            Log.e(TAG, "launchPurchaseFlowAsync onError, 원스토어 서비스와 연결을 할 수 없습니다");
            payErrorOneStore("원스토어 서비스와 연결을 할 수 없습니다");
        }

        @Override
        public void onErrorSecurityException() {
            Log.e(TAG, "launchPurchaseFlowAsync onError, 비정상 앱에서 결제가 요청되었습니다");
            payErrorOneStore("비정상 앱에서 결제가 요청되었습니다");
        }

        @Override
        public void onErrorNeedUpdateException() {
            Log.e(TAG, "launchPurchaseFlowAsync onError, 원스토어 서비스앱의 업데이트가 필요합니다");
            PurchaseClient.launchUpdateOrInstallFlow(IapOneStorePayActivity.this);
        }
    };

    /**
     * Last link of the chain. Only a successful consume reports payment success. Every error
     * branch shows a toast before reporting.
     */
    PurchaseClient.ConsumeListener mConsumeListener = new PurchaseClient.ConsumeListener() {
        @Override
        public void onSuccess(PurchaseData purchaseData) {
            Log.d(TAG, "consumeAsync onSuccess, " + purchaseData.toString());
            paySuccessOneStore();
        }

        @Override
        public void onError(IapResult result) {
            showToast(getString(R.string.bbg_tips_order_exception) + ":" + result.toString());
            Log.e(TAG, "consumeAsync onError, " + result.toString());
            payErrorOneStore(result.getDescription());
        }

        @Override
        public void onErrorRemoteException() {
            showToast(getString(R.string.bbg_tips_order_exception) + ":원스토어 서비스와 연결을 할 수 없습니다");
            Log.e(TAG, "consumeAsync onError, 원스토어 서비스와 연결을 할 수 없습니다");
            payErrorOneStore("원스토어 서비스와 연결을 할 수 없습니다");
        }

        @Override
        public void onErrorSecurityException() {
            showToast(getString(R.string.bbg_tips_order_exception) + ":비정상 앱에서 결제가 요청되었습니다");
            Log.e(TAG, "consumeAsync onError, 비정상 앱에서 결제가 요청되었습니다");
            payErrorOneStore("비정상 앱에서 결제가 요청되었습니다");
        }

        @Override
        public void onErrorNeedUpdateException() {
            showToast(getString(R.string.bbg_tips_order_exception) + ":원스토어 서비스앱의 업데이트가 필요합니다");
            Log.e(TAG, "consumeAsync onError, 원스토어 서비스앱의 업데이트가 필요합니다");
            PurchaseClient.launchUpdateOrInstallFlow(IapOneStorePayActivity.this);
        }
    };

    /**
     * Hides the order-creation dialog before the store's own purchase screen opens. orderNum is
     * sent in the payload position, and roleId is passed in the position that follows it.
     */
    private void startOneStorePay(String productTitle) {
        LoadingManager.getInstance().hide();
        mPurchaseClient.launchPurchaseFlowAsync(IAP_API_VERSION, this, PURCHASE_REQUEST_CODE, mProductId, productTitle, productType, orderNum, roleId, false, mPurchaseFlowListener);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.e(TAG, "onActivityResult resultCode " + resultCode);

        switch (requestCode) {
            case LOGIN_REQUEST_CODE:
                if (resultCode == Activity.RESULT_OK) {
                    if (!mPurchaseClient.handleLoginData(data)) {
                        Log.e(TAG, "onActivityResult handleLoginData false ");
                        payErrorOneStore("onActivityResult handleLoginData false ");
                    }
                } else {
                    // User canceled the login flow.
                    Log.e(TAG, "onActivityResult user canceled");
                    payCancle(LOGIN_REQUEST_CODE, "onActivityResult user canceled");
                }
                break;
            case PURCHASE_REQUEST_CODE:
                if (resultCode == Activity.RESULT_OK) {
                    if (!mPurchaseClient.handlePurchaseData(data)) {
                        Log.e(TAG, "onActivityResult handlePurchaseData false ");
                        payErrorOneStore("onActivityResult handlePurchaseData false ");
                    }
                } else {
                    // User canceled the purchase flow.
                    Log.e(TAG, "onActivityResult user canceled");
                    payCancle(PURCHASE_REQUEST_CODE, "onActivityResult user canceled");
                }
        }
    }

    /**
     * Asks the game server to confirm the purchase, keyed by the developer payload, which holds
     * the order number sent at purchase time. The item is consumed when the server returns a
     * non-null order number. On a null number or a failed check, consumption still happens when
     * PreferenceStore.consumeVerify returns true for that payload; otherwise the purchase stays
     * unconsumed and the activity reports an error.
     */
    private void verifyOneStorePayResult(PurchaseData purchaseData) {
        LoadingManager.getInstance().show(this, getString(R.string.bbg_tips_order_verify));
        HashMap<String, String> verifyParam = new HashMap<>();
        verifyParam.put("orderNum", purchaseData.getDeveloperPayload());
        verifyParam.put("channelOrderNum", purchaseData.getOrderId());
        verifyParam.put("purchaseId", purchaseData.getPurchaseId());
        verifyParam.put("payResult", purchaseData.getPurchaseData());
        // A fixed value is sent as oneStoreVersion, separate from IAP_API_VERSION.
        String onestoreVersion = "17";
        verifyParam.put("oneStoreVersion", onestoreVersion);
        GameSdkManager.getInstance().verifyPayment(this, purchaseData.getDeveloperPayload(), verifyParam, new VerifyPayCallback() {
            @Override
            public void VerifyPaySuccess(String returnOrderNum) {
                if (returnOrderNum != null) {
                    consumeItem(purchaseData);
                } else if (PreferenceStore.consumeVerify(IapOneStorePayActivity.this, purchaseData.getDeveloperPayload())) {
                    consumeItem(purchaseData);
                } else {
                    showToast(getString(R.string.bbg_tips_order_exception) + ":returnOrderNum is null");
                    payErrorOneStore("Error while consuming: returnOrderNum is null");
                }
            }

            @Override
            public void VerifyPayFail(int statusCode, String msg) {
                if (PreferenceStore.consumeVerify(IapOneStorePayActivity.this, purchaseData.getDeveloperPayload())) {
                    consumeItem(purchaseData);
                } else {
                    showToast(getString(R.string.bbg_tips_order_exception) + ":" + statusCode);
                    payErrorOneStore("Error while consuming: returnOrderNum is null");
                }
            }
        });
    }

    /**
     * Consumes the item so the same in-app product can be bought again. The result arrives in
     * mConsumeListener, which reports success.
     */
    private void consumeItem(PurchaseData purchaseData) {
        Log.e(TAG, "consumeItem() :: getProductId - " + purchaseData.getProductId() +
                " getPurchaseId -" + purchaseData.getPurchaseId());
        if (mPurchaseClient == null) {
            Log.d(TAG, "PurchaseClient is not initialized");
            return;
        }

        mPurchaseClient.consumeAsync(IAP_API_VERSION, purchaseData, mConsumeListener);
    }

    /**
     * Reports the purchase to AppsFlyer as af_purchase and to Facebook as a KRW purchase, using
     * the price kept in mPrice.
     */
    private void uploadAppFlyer(PurchaseData purchaseData) {

        Map<String, Object> eventValue = new HashMap<>();

        eventValue.put("price", mPrice);
        eventValue.put("af_revenue", mPrice);
        eventValue.put("af_currency", "KRW");
        eventValue.put("af_content_type", purchaseData.getPackageName());
        eventValue.put("af_content_id", purchaseData.getProductId());

        DebugLog.log("price=" + mPrice + "\n" +
                "title=" + purchaseData.getProductId() + "\n" +
                "description=" + purchaseData.getPackageName() + "\n" +
                "priceCurrencyCode=KRW\n" +
                "type=inapp");

        AppEventsLogger logger = AppEventsLogger.newLogger(this);
        // new BigDecimal throws NumberFormatException if mPrice is not a plain decimal string; a
        // value such as "1100" parses as written.
        BigDecimal bdPurchaseAmount = new BigDecimal(mPrice);
        Currency currency = Currency.getInstance("KRW");
        logger.logPurchase(bdPurchaseAmount, currency);

        eventValue.put("title", purchaseData.getPackageName());
        eventValue.put("description", purchaseData.getPackageName());
        eventValue.put("priceCurrencyCode", "KRW");
        // The purchase state from the store is reported under type, not the product type.
        eventValue.put("type", purchaseData.getPurchaseState());
        eventValue.put("payChannel", "iapOneStore");

        eventValue.put("productId", purchaseData.getProductId());
        eventValue.put("orderId", purchaseData.getOrderId());
        eventValue.put("orderNum", purchaseData.getDeveloperPayload());

        AppsFlyerLib.getInstance().trackEvent(this, "af_purchase", eventValue);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mPurchaseClient == null) {
            DebugLog.log("PurchaseClient is not initialized");
            return;
        }
        mPurchaseClient.terminate();
    }

    /**
     * The only path that publishes ON_ORDER_PAY_SUCC, always with status 0. It hides any loading
     * dialog and closes the activity.
     */
    private void paySuccessOneStore() {
        LoadingManager.getInstance().hide();
        ResultModel payResult = new ResultModel();
        payResult.setStatusCode(0);
        payResult.setMsg("OneStore Pay success");
        EventPublisher.instance().publish(SDKEventKey.ON_ORDER_PAY_SUCC, payResult);
        finish();
    }

    /**
     * Every failure helper below publishes ON_PAY_USER_EXIT, hides loading and finishes. They
     * differ only in status code: this one uses setFailCode, payCancle uses the request code,
     * payError uses the server's code, and payParamError uses 50001.
     */
    private void payErrorOneStore(String msg) {
        LoadingManager.getInstance().hide();
        Log.d("BBGSDK", "OneStore app billing payErrorOneStore: " + msg);
        ResultModel payResult = new ResultModel();
        payResult.setFailCode();
        payResult.setMsg(msg);
        EventPublisher.instance().publish(SDKEventKey.ON_PAY_USER_EXIT, payResult);
        finish();
    }

    private void payCancle(int code, String msg) {
        LoadingManager.getInstance().hide();
        Log.d("BBGSDK", "OneStore app billing cancel: " + msg);
        ResultModel payResult = new ResultModel();
        payResult.setStatusCode(code);
        payResult.setMsg(msg);
        EventPublisher.instance().publish(SDKEventKey.ON_PAY_USER_EXIT, payResult);
        finish();
    }

    private void payError(int code, String msg) {
        LoadingManager.getInstance().hide();
        Log.d("BBGSDK", "OneStore app billing Error: " + msg);
        ResultModel payResult = new ResultModel();
        payResult.setStatusCode(code);
        payResult.setMsg(msg);
        EventPublisher.instance().publish(SDKEventKey.ON_PAY_USER_EXIT, payResult);
        finish();
    }

    private void payParamError(String msg) {
        LoadingManager.getInstance().hide();
        Log.d("BBGSDK", "OneStore app billing payParamError: " + msg);
        ResultModel payResult = new ResultModel();
        payResult.setStatusCode(50001);
        payResult.setMsg(msg);
        EventPublisher.instance().publish(SDKEventKey.ON_PAY_USER_EXIT, payResult);
        finish();
    }

    /**
     * Posts the toast to the UI thread, so it can be called from store and server callbacks
     * whatever thread they run on.
     */
    private void showToast(final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(IapOneStorePayActivity.this, msg, Toast.LENGTH_LONG).show();
            }
        });
    }
}
