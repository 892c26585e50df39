/*
 * Runs one web payment in a full-screen activity: it reads the payment parameters from the
 * launching intent, checks that a game order id and a product id are present, stores the order and
 * role fields, and loads a page URL into a WebView that it adds straight onto the window's decor
 * view. Each outcome is published as a ResultModel event through EventPublisher before the
 * activity finishes. createOrder builds the server order request and answers through an
 * OrderCallback. handlePaymentResult passes each stored PaymentResult to DraviZaService as its own
 * intent.
 */
package com.draviza.sdk.pay.web;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.draviza.sdk.R;
import com.draviza.sdk.api.model.ResultModel;
import com.draviza.sdk.api.model.RoleInfo;
import com.draviza.sdk.common.callback.OrderCallback;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class WebPayActivity extends AppCompatActivity {
    /**
     * All string fields except webUrl are set only by initPay and read with an empty-string
     * default. webUrl is set by initPay and replaced in CreateOrderWebSuccess.
     */
    private String notifyUrl, orderNum, mCallbackInfo, mCpOrderId, mProductId, mProductName, roleId, roleName, serverId, serverName,webUrl;
    /**
     * Stays null until goToWebView runs, which is why onDestroy checks it before cleanup.
     */
    private WebView webView;

    /**
     * Shows a loading dialog and sends the order map to GameSdkManager. payCurrency and payMoney
     * are sent as empty strings, and the create time is local time formatted as "yyyy-MM-dd
     * HH:mm:ss".
     */
    private void createOrder() {
        LoadingManager.getInstance().show(this, getString(R.string.bbg_tips_order_creating));
        Map<String, String> payParams = new HashMap<>();
        payParams.put("attach", mCallbackInfo);
        payParams.put("cpOrderNum", mCpOrderId);
        payParams.put("notifyUrl", notifyUrl);
        payParams.put("productId", mProductId);
        payParams.put("productType", "inapp");
        payParams.put("outCreateTime", DateUtil.format(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss"));
        payParams.put("payCurrency", "");
        payParams.put("payMoney", "");
        // The intent's role is used only when both roleId and serverId are non-empty. For example,
        // roleId "7" with serverId "" falls back to the stored RoleInfo. If no RoleInfo is stored
        // either, the four role keys are left out of the map.
        if (!"".equals(roleId) && !"".equals(serverId)) {
            payParams.put("roleId", roleId);
            payParams.put("roleName", roleName);
            payParams.put("serverId", serverId);
            payParams.put("serverName", serverName);
        } else {
            RoleInfo roleInfo = PreferenceStore.getRoleInfo(this);
            if (roleInfo != null) {
                payParams.put("roleId", roleInfo.getRoleId());
                payParams.put("roleName", roleInfo.getRoleName());
                payParams.put("serverId", roleInfo.getZoneId());
                payParams.put("serverName", roleInfo.getZoneName());
            }
        }

        GameSdkManager.getInstance().createOrder(this, payParams, new OrderCallback() {
            @Override
            public void CreateOrderSuccess(String returnOrderNum) {
                // A null or empty order number is reported as error 510024 through payError, which
                // dismisses the loading dialog and finishes.
                orderNum = returnOrderNum;
                if (orderNum == null || "".equals(orderNum) ) {
                    payError(510024, "Create Order Exception");
                    return;
                }
            }

            @Override
            public void CreateOrderFail(int code, String message) {
                // The server's code and message are passed on unchanged as the ON_PAY_USER_EXIT
                // result.
                payError(code, message);
            }

            @Override
            public void CreateOrderWebSuccess(String url) {
                WebPayActivity.this.webUrl = "http://pay-test.example?merOrderNo=660d70672fc84c0ba5729cd772edc12c&merNo=MERCHANT_NO_PLACEHOLDER&language=vie&returnUrl=http://baidu.com&amt=100.00&productName=null&userTokenId=user@mail.example";
                goToWebView();
            }
        });
    }


    /**
     * Does nothing when the stored list is null or empty. Otherwise it starts the service once per
     * stored result, in list order.
     */
    private void handlePaymentResult() {
        ArrayList<PaymentResult> paymentResults = PreferenceStore.getPaymentResults(getApplicationContext());

        if (paymentResults != null && paymentResults.size() > 0) {
            for (int i = 0; i < paymentResults.size(); i++) {
                PaymentResult paymentResult = paymentResults.get(i);
                 startPaymentService(paymentResult);
            }
        }
    }

    /**
     * Each result travels as five string extras under the action "handle_payment_result_action".
     * The extra names here are the keys the service is sent.
     */
    private void startPaymentService(PaymentResult paymentResult) {
        Intent payIntent = new Intent(this, DraviZaService.class);
        payIntent.setAction("handle_payment_result_action");
        payIntent.putExtra("orderNum", paymentResult.getOrderNum());
        payIntent.putExtra("payResult", paymentResult.getPayResult());
        payIntent.putExtra("payToken", paymentResult.getPayToken());
        payIntent.putExtra("signature", paymentResult.getSignature());
        payIntent.putExtra("channelOrderNum", paymentResult.getChannelOrderNum());
        startService(payIntent);
    }

    /**
     * params must not be null, because the first get call would throw. onCreate passes whatever
     * "sdk_params" extra the intent carried.
     */
    private void initPay(SDKParams params) {
        String cpOrderId = params.get("cp_order_id", "");
        String productId = params.get("product_id", "");
        // cp_order_id is checked first, so when both ids are missing only the cp order message is
        // published.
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
        webUrl = params.get("web_url", "");
        notifyUrl = params.get("notify_url", "");
        mCallbackInfo = params.get("callback_info", "");
        mProductName = params.get("product_name", "");
        roleId = params.get("role_id", "");
        roleName = params.get("role_name", "");
        serverId = params.get("zone_id", "");
        serverName = params.get("zone_name", "");
        mCpOrderId = cpOrderId;
        mProductId = productId;
        // Opens web_url directly, and the loaded page drives the payment from here. If web_url is
        // absent, an empty URL is loaded.
        goToWebView();
    }
    private void showToast(String msg) {
        // Posting to the UI thread lets this be called from callback threads, where Toast may not
        // be shown directly.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(WebPayActivity.this, msg, Toast.LENGTH_LONG).show();
            }
        });
    }


    private void paySuccess() {
        LoadingManager.getInstance().dismiss();
        ResultModel resultModel = new ResultModel();
        resultModel.setStatusCode(0);
        resultModel.setMsg("Google Pay success");
        // Success is the only outcome published under ON_ORDER_PAY_SUCC, and it always carries
        // status code 0.
        EventPublisher.instance().publish(SDKEventKey.ON_ORDER_PAY_SUCC, resultModel);
        finish();
    }

    /**
     * payError, payParamError and payCancle all publish ON_PAY_USER_EXIT and differ only in the
     * status code and log text. Each one dismisses the loading dialog before finishing, so no
     * dialog outlives the activity.
     */
    private void payError(int code, String msg) {
        LoadingManager.getInstance().dismiss();
        Log.d("BBGSDK", "Google in app billing Error: " + msg);
        ResultModel resultModel = new ResultModel();
        resultModel.setStatusCode(code);
        resultModel.setMsg(msg);
        EventPublisher.instance().publish(SDKEventKey.ON_PAY_USER_EXIT, resultModel);
        finish();
    }

    private void payParamError(String msg) {
        LoadingManager.getInstance().dismiss();
        Log.d("BBGSDK", "Google in app payParamError: " + msg);
        ResultModel resultModel = new ResultModel();
        // Parameter errors always use the fixed code 50001, whatever the message says.
        resultModel.setStatusCode(50001);
        resultModel.setMsg(msg);
        EventPublisher.instance().publish(SDKEventKey.ON_PAY_USER_EXIT, resultModel);
        finish();
    }

    private void payCancle(int code, String msg) {
        LoadingManager.getInstance().dismiss();
        Log.d("BBGSDK", "Google in app billing cancel: " + msg);
        ResultModel resultModel = new ResultModel();
        resultModel.setStatusCode(code);
        resultModel.setMsg(msg);
        EventPublisher.instance().publish(SDKEventKey.ON_PAY_USER_EXIT, resultModel);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title bar is removed and the fullscreen flag set before any view is attached,
        // because goToWebView adds its layout later without setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        SDKParams mSDKParams = (SDKParams) getIntent().getSerializableExtra("sdk_params");
        initPay(mSDKParams);
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        if(webView!=null){
            // Loading about:blank first stops the payment page's scripts and network activity
            // before the WebView is destroyed. clearCache(false) clears only the in-memory cache
            // and keeps the cache files on disk.
            webView.loadUrl("about:blank");
            webView.clearCache(false);
            webView.destroy();
        }
    }
    /**
     * Each call creates a new layout and WebView and adds them on top of the decor view, and the
     * webView field keeps only the latest one.
     */
    public void goToWebView() {
            FrameLayout rootView = (FrameLayout) getWindow().getDecorView();
            LinearLayout layout = new LinearLayout(this);
            layout.setBackgroundColor(getResources()
                    .getColor(android.R.color.black));
            layout.setOrientation(LinearLayout.VERTICAL);
            webView = new WebView(this);
            final WebSettings webSettings = webView.getSettings();
            webSettings.setDefaultTextEncodingName("utf-8");
            // JavaScript and DOM storage are switched on so that script-driven payment pages can
            // run and keep page state.
            webSettings.setJavaScriptEnabled(true);
            webSettings.setDomStorageEnabled(true);
            webSettings.setSupportZoom(false);
            webSettings.setBuiltInZoomControls(false);
            webSettings.setUseWideViewPort(true);
            webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
            webView.setVerticalScrollBarEnabled(false);
            webView.setVerticalScrollbarOverlay(false);
            webView.setHorizontalScrollBarEnabled(false);
            webView.setHorizontalScrollbarOverlay(false);
            webView.setFocusable(false);
            webView.setFocusableInTouchMode(false);
            webView.loadUrl(webUrl);
            // A height of 0 with weight 1 makes the WebView fill the whole vertical layout.
            layout.addView(webView, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
            // The layout is added to the decor view itself, so it covers the full window.
            rootView.addView(layout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        }
}
