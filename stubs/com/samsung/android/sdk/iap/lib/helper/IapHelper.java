/*
 * Stand-in for the Samsung IAP SDK's IapHelper. Nothing is ever paid: nothing is owned, every item
 * is found (1000.0 KRW), the payment screen ends as cancelled by the user (error code 1) and every
 * consume succeeds. Callbacks are posted to the main looper.
 *
 * getInstance hands out {@link #instance}; only a test replaces it (with a subclass that answers a
 * payment).
 */
package com.samsung.android.sdk.iap.lib.helper;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.samsung.android.sdk.iap.lib.listener.OnConsumePurchasedItemsListener;
import com.samsung.android.sdk.iap.lib.listener.OnGetOwnedListListener;
import com.samsung.android.sdk.iap.lib.listener.OnGetProductsDetailsListener;
import com.samsung.android.sdk.iap.lib.listener.OnPaymentListener;
import com.samsung.android.sdk.iap.lib.vo.ConsumeVo;
import com.samsung.android.sdk.iap.lib.vo.ErrorVo;
import com.samsung.android.sdk.iap.lib.vo.OwnedProductVo;
import com.samsung.android.sdk.iap.lib.vo.ProductVo;

import java.util.ArrayList;

public class IapHelper {

    /** The helper getInstance hands out. */
    public static IapHelper instance = new IapHelper();

    public static IapHelper getInstance(Context context) {
        return instance;
    }

    /** Test or production payments; the stand-in answers the same in both. */
    public void setOperationMode(HelperDefine.OperationMode mode) {
    }

    /** Nothing owned. */
    public void getOwnedList(String productType, final OnGetOwnedListListener listener) {
        post(new Runnable() {
            @Override
            public void run() {
                listener.onGetOwnedProducts(new ErrorVo(0, ""), new ArrayList<OwnedProductVo>());
            }
        });
    }

    /** Every item of the comma separated ids is found: 1000.0 KRW, named by its id. */
    public void getProductsDetails(String itemIds, final OnGetProductsDetailsListener listener) {
        final ArrayList<ProductVo> products = new ArrayList<>();
        for (String id : itemIds.split(",")) {
            products.add(new ProductVo(id, id, 1000.0, "₩1,000", "KRW"));
        }
        post(new Runnable() {
            @Override
            public void run() {
                listener.onGetProducts(new ErrorVo(0, ""), products);
            }
        });
    }

    /** The user cancels the payment screen. */
    public boolean startPayment(String itemId, String passThroughParam, boolean showSuccessDialog,
                                final OnPaymentListener listener) {
        post(new Runnable() {
            @Override
            public void run() {
                listener.onPayment(new ErrorVo(1, "canceled"), null);
            }
        });
        return true;
    }

    /** Every comma separated purchase id is consumed (status "0"). */
    public void consumePurchasedItems(String purchaseIds, final OnConsumePurchasedItemsListener listener) {
        final ArrayList<ConsumeVo> consumed = new ArrayList<>();
        for (String id : purchaseIds.split(",")) {
            consumed.add(new ConsumeVo(id, "0"));
        }
        post(new Runnable() {
            @Override
            public void run() {
                listener.onConsumePurchasedItems(new ErrorVo(0, ""), consumed);
            }
        });
    }

    protected static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
