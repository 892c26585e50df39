/*
 * Handles one resend per start: it checks the start intent and the logged-in user, copies the
 * payment extras into POST parameters and posts them with the user's token. The answer comes back
 * on the main thread through MainThreadCallback, and both the success and error paths end with
 * stopSelf for that start id.
 */
package com.draviza.sdk.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.draviza.sdk.api.model.MAPIUser;
import com.draviza.sdk.core.ApiUrls;
import com.draviza.sdk.lib.network.HttpManager;
import com.draviza.sdk.lib.network.callback.MainThreadCallback;
import com.draviza.sdk.log.DebugLog;
import com.draviza.sdk.pay.PaymentResult;
import com.draviza.sdk.support.PreferenceStore;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Resends a stored purchase receipt to the server in the background. The receipt is dropped from
 * the local store once the server confirms it; otherwise it stays for a later try. The pay screens
 * resend the whole list each time, so the same receipt may arrive more than once.
 */
public class DraviZaService extends Service {
    public static final String ACTION_HANDLE_PAYMENT_RESULT = "handle_payment_result_action";

    /**
     * Only these extras are sent; one absent from the intent is left out of the parameters rather
     * than sent empty.
     */
    private static final String[] PAYMENT_KEYS = {"orderNum", "payResult", "payToken", "signature",
            "channelOrderNum", "purchaseDate", "protocolVersion"};

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        // A null intent or any other action does no work. stopSelf(startId) stops the service only
        // if this is its latest start, so resends still in flight keep running.
        if (intent == null || !ACTION_HANDLE_PAYMENT_RESULT.equals(intent.getAction())) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        MAPIUser user = PreferenceStore.getCurrentLoginUser(this);
        // Without a logged-in user there is no token, so nothing is sent and the stored receipt
        // stays.
        if (user == null) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }

        HashMap<String, String> params = new HashMap<>();
        for (String key : PAYMENT_KEYS) {
            if (intent.hasExtra(key)) {
                params.put(key, intent.getStringExtra(key));
            }
        }

        String api = ApiUrls.getInstance().getOrderDetailUrl() + intent.getStringExtra("orderNum") + "/payments";
        HttpManager.getInstance().postWithToken(api, params, user.getToken(), new MainThreadCallback() {
            @Override
            public void onSuccess(JSONObject data) {
                DebugLog.log("handlePaymentResult=" + data.toString());
                // A missing code counts as 1, a failure; only code 0 removes a receipt, matched by
                // the orderNum in the answer's data rather than the intent extra.
                if (data.optInt("code", 1) == 0) {
                    JSONObject order = data.optJSONObject("data");
                    String orderNum = order != null ? order.optString("orderNum") : null;
                    if (orderNum != null && !"".equals(orderNum)) {
                        PaymentResult paymentResult = new PaymentResult();
                        paymentResult.setOrderNum(orderNum);
                        PreferenceStore.removePaymentResult(DraviZaService.this, paymentResult);
                    }
                }
                stopSelf(startId);
            }

            @Override
            public void onError(int code, String message) {
                stopSelf(startId);
            }
        });
        // Not restarted if killed; a receipt still stored is sent again when the pay screens
        // resend their list.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
