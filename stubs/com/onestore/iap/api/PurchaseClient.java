/*
 * Stand-in for the ONE store IAP SDK's PurchaseClient (v5 API, IAP v17). Nothing is ever paid: the
 * service connects, billing is supported, nothing is owned, every product is found (1000 KRW) and
 * the purchase screen ends as cancelled by the user. Callbacks are posted to the main looper.
 *
 * Every client answers through the Store in {@link #store}; only a test replaces it (with a
 * subclass that answers a purchase).
 */
package com.onestore.iap.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class PurchaseClient {

    /** What every client answers. */
    public static Store store = new Store();

    public PurchaseClient(Context context, String base64PublicKey) {
    }

    public void connect(ServiceConnectionListener listener) {
        // The stub binds no service and always reports onConnected, so onDisconnected and
        // onErrorNeedUpdateException never come, even with no ONE store app on the device.
        store.connect(listener);
    }

    /**
     * Empty here, whereas the SDK unbinds its service; since every client shares the static store,
     * the client still answers after terminate.
     */
    public void terminate() {
    }

    public void isBillingSupportedAsync(int apiVersion, BillingSupportedListener listener) {
        store.isBillingSupportedAsync(apiVersion, listener);
    }

    public void queryPurchasesAsync(int apiVersion, String productType, QueryPurchaseListener listener) {
        store.queryPurchasesAsync(apiVersion, productType, listener);
    }

    public void queryProductsAsync(int apiVersion, ArrayList<String> productIds, String productType,
                                   QueryProductsListener listener) {
        store.queryProductsAsync(apiVersion, productIds, productType, listener);
    }

    public void launchLoginFlowAsync(int apiVersion, Activity activity, int requestCode, LoginFlowListener listener) {
        store.launchLoginFlowAsync(apiVersion, activity, requestCode, listener);
    }

    public boolean launchPurchaseFlowAsync(int apiVersion, Activity activity, int requestCode, String productId,
                                           String productName, String productType, String devPayload,
                                           String gameUserId, boolean promotionApplicable,
                                           PurchaseFlowListener listener) {
        return store.launchPurchaseFlowAsync(apiVersion, activity, requestCode, productId, productName,
                productType, devPayload, gameUserId, promotionApplicable, listener);
    }

    public void consumeAsync(int apiVersion, PurchaseData purchaseData, ConsumeListener listener) {
        store.consumeAsync(apiVersion, purchaseData, listener);
    }

    public boolean handleLoginData(Intent data) {
        return store.handleLoginData(data);
    }

    public boolean handlePurchaseData(Intent data) {
        return store.handlePurchaseData(data);
    }

    /** Would send the user to install or update the ONE store app; there is none here. */
    public static void launchUpdateOrInstallFlow(Activity activity) {
    }

    public interface ServiceConnectionListener {
        void onConnected();

        void onDisconnected();

        void onErrorNeedUpdateException();
    }

    public interface BillingSupportedListener {
        void onSuccess();

        void onError(IapResult result);

        void onErrorRemoteException();

        void onErrorSecurityException();

        void onErrorNeedUpdateException();
    }

    public interface QueryPurchaseListener {
        void onSuccess(List<PurchaseData> purchaseDataList, String productType);

        void onError(IapResult result);

        void onErrorRemoteException();

        void onErrorSecurityException();

        void onErrorNeedUpdateException();
    }

    public interface QueryProductsListener {
        void onSuccess(List<ProductDetail> productDetails);

        void onError(IapResult result);

        void onErrorRemoteException();

        void onErrorSecurityException();

        void onErrorNeedUpdateException();
    }

    public interface LoginFlowListener {
        void onSuccess();

        void onError(IapResult result);

        void onErrorRemoteException();

        void onErrorSecurityException();

        void onErrorNeedUpdateException();
    }

    public interface PurchaseFlowListener {
        void onSuccess(PurchaseData purchaseData);

        void onError(IapResult result);

        void onErrorRemoteException();

        void onErrorSecurityException();

        void onErrorNeedUpdateException();
    }

    public interface ConsumeListener {
        void onSuccess(PurchaseData purchaseData);

        void onError(IapResult result);

        void onErrorRemoteException();

        void onErrorSecurityException();

        void onErrorNeedUpdateException();
    }

    /** The store's answers, one method per client call. */
    public static class Store {

        public void connect(final ServiceConnectionListener listener) {
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onConnected();
                }
            });
        }

        public void isBillingSupportedAsync(int apiVersion, final BillingSupportedListener listener) {
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onSuccess();
                }
            });
        }

        /** Nothing owned. */
        public void queryPurchasesAsync(int apiVersion, final String productType, final QueryPurchaseListener listener) {
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onSuccess(new ArrayList<PurchaseData>(), productType);
                }
            });
        }

        /** Every product is found: price "1000", title = its id. */
        public void queryProductsAsync(int apiVersion, ArrayList<String> productIds, String productType,
                                       final QueryProductsListener listener) {
            final List<ProductDetail> details = new ArrayList<>();
            for (String id : productIds) {
                // No catalogue is checked: any id, even an unknown one, is found, and productType
                // is copied into each detail as given.
                details.add(new ProductDetail(id, productType, "1000", id));
            }
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onSuccess(details);
                }
            });
        }

        /** The user cancels the login screen. */
        public void launchLoginFlowAsync(int apiVersion, Activity activity, int requestCode,
                                         final LoginFlowListener listener) {
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onError(IapResult.RESULT_USER_CANCELED);
                }
            });
        }

        /** The user cancels the purchase screen. */
        public boolean launchPurchaseFlowAsync(int apiVersion, Activity activity, int requestCode, String productId,
                                               String productName, String productType, String devPayload,
                                               String gameUserId, boolean promotionApplicable,
                                               final PurchaseFlowListener listener) {
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onError(IapResult.RESULT_USER_CANCELED);
                }
            });
            // True although no purchase screen opens; the outcome only arrives through the posted
            // onError.
            return true;
        }

        public void consumeAsync(int apiVersion, final PurchaseData purchaseData, final ConsumeListener listener) {
            post(new Runnable() {
                @Override
                public void run() {
                    // Succeeds for any purchaseData, even one no purchase produced, and hands back
                    // the same object.
                    listener.onSuccess(purchaseData);
                }
            });
        }

        /** No login screen was opened, so there is no login result to take. */
        public boolean handleLoginData(Intent data) {
            // Always false in this stub, unlike the SDK, which reads the login screen's result
            // from the Intent and reports it to the listener.
            return false;
        }

        /** No purchase screen was opened, so there is no purchase result to take. */
        public boolean handlePurchaseData(Intent data) {
            // Always false, so the purchase listener never hears from this path.
            return false;
        }

        protected static void post(Runnable r) {
            new Handler(Looper.getMainLooper()).post(r);
        }
    }
}
