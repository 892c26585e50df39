/*
 * Stand-in for the Play Billing library's BillingClient, with the library's one-letter member
 * names that GooglePayActivity calls. Nothing is ever paid: setup succeeds, nothing is owned, every
 * sku is found (1 000 KRW) and the purchase screen ends as cancelled by the user. Callbacks are
 * posted to the main looper.
 *
 * Every Builder hands out the client in {@link #instance}; only a test replaces it (with a subclass
 * that answers a purchase).
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {

    /** The client every Builder builds. */
    public static BillingClient instance = new BillingClient();

    /** Told the outcome of launchBillingFlow; set by the Builder. */
    protected PurchasesUpdatedListener listener;

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(final BillingClientStateListener stateListener) {
        post(new Runnable() {
            @Override
            public void run() {
                stateListener.onBillingSetupFinished(new BillingResult(0, ""));
            }
        });
    }

    /** queryPurchases: owned, unconsumed purchases of skuType; none. */
    public Purchase.PurchasesResult b(String skuType) {
        return new Purchase.PurchasesResult(new ArrayList<Purchase>());
    }

    /** Opens the purchase screen: the user cancels it. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        final PurchasesUpdatedListener updatedListener = listener;
        post(new Runnable() {
            @Override
            public void run() {
                updatedListener.onPurchasesUpdated(new BillingResult(1, "user canceled"), null);
            }
        });
        return new BillingResult(0, "");
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener responseListener) {
        final List<SkuDetails> details = new ArrayList<>();
        for (String sku : params.skus) {
            details.add(new SkuDetails(sku, sku, "₩1,000", 1000000000L, "KRW", params.type));
        }
        post(new Runnable() {
            @Override
            public void run() {
                responseListener.onSkuDetailsResponse(new BillingResult(0, ""), details);
            }
        });
    }

    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener responseListener) {
        post(new Runnable() {
            @Override
            public void run() {
                responseListener.onConsumeResponse(new BillingResult(0, ""), params.purchaseToken);
            }
        });
    }

    protected static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    public static class Builder {

        private PurchasesUpdatedListener listener;

        /** enablePendingPurchases. */
        public Builder b() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /** build: hands out {@link BillingClient#instance}, now telling this listener. */
        public BillingClient a() {
            instance.listener = listener;
            return instance;
        }
    }
}
