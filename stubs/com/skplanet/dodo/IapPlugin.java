/*
 * Stand-in for the old ONE store (SK planet) IAP plugin. Nothing is ever paid: the product list is
 * empty and every payment ends as cancelled by the user (result code "9100"). Callbacks are posted
 * to the main looper.
 *
 * getPlugin hands out {@link #instance}; only a test replaces it (with a subclass that answers a
 * payment).
 */
package com.skplanet.dodo;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.skplanet.dodo.pdu.Response;

import java.util.ArrayList;
import java.util.UUID;

public class IapPlugin {

    /** The plugin getPlugin hands out. */
    public static IapPlugin instance = new IapPlugin();

    /** mode is "development" or "release"; the stand-in answers the same in both. */
    public static IapPlugin getPlugin(Context context, String mode) {
        return instance;
    }

    /** Asks for the app's products: answers code "0000" with no products. Returns the request id. */
    public String sendCommandProductInfo(final AbsRequestCallback callback, ProcessType processType, String appId) {
        final Response response = new Response();
        response.result = new Response.Result();
        response.result.code = "0000";
        response.result.product = new ArrayList<>();
        post(new Runnable() {
            @Override
            public void run() {
                callback.onResponse(response);
            }
        });
        return UUID.randomUUID().toString();
    }

    /**
     * Opens the payment screen for productId; tid is the SDK's order number. The user cancels it.
     * Returns the request, whose "req.id" names it.
     */
    public Bundle sendPaymentRequest(String appId, String productId, String productName, String tid,
                                     String bpInfo, final RequestCallback callback) {
        post(new Runnable() {
            @Override
            public void run() {
                callback.onResponse(new IapResponse("{\"result\":{\"code\":\"9100\",\"message\":\"canceled\"}}"));
            }
        });
        Bundle request = new Bundle();
        request.putString("req.id", UUID.randomUUID().toString());
        return request;
    }

    public void exit() {
    }

    protected static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    /** Told the answer to a command, already converted. */
    public abstract static class AbsRequestCallback {

        public abstract void onResponse(Response response);

        public abstract void onError(String code, String messageId, String message);
    }

    /** Told the answer to a payment request. */
    public interface RequestCallback {

        void onResponse(IapResponse response);

        void onError(String code, String messageId, String message);
    }
}
