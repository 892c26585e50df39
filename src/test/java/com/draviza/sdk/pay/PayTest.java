/*
 * Runs DraviZaSdk.pay through each pay_way under Robolectric and checks three things: the orders
 * and payments the test server records, the store calls, and the pay result events. Each test
 * starts from a launched MainActivity with a signed-in user. The test swaps the static store
 * singletons for subclasses that answer as paid, and the @After method puts the shipped instances
 * back. A screen is opened either by pay(), which goes through the SDK, or by open(), which builds
 * the intent by hand. Both set mark to the current event count. end() then waits for the screen to
 * finish and requires exactly one event 7 or 8 recorded after that mark.
 */
package com.draviza.sdk.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.draviza.sdk.DraviZaSdk;
import com.draviza.sdk.SdkTestBase;
import com.draviza.sdk.api.model.MAPIUser;
import com.draviza.sdk.api.model.ResultModel;
import com.draviza.sdk.param.SDKParams;
import com.draviza.sdk.pay.google.GooglePayActivity;
import com.draviza.sdk.pay.onestore.FenSheOneStorePayActivity;
import com.draviza.sdk.pay.onestore.IapOneStorePayActivity;
import com.draviza.sdk.pay.onestore.OneStorePayActivity;
import com.draviza.sdk.pay.samsung.FenSheSamsungPayActivity;
import com.draviza.sdk.pay.samsung.SamsungPayActivity;
import com.draviza.sdk.service.DraviZaService;
import com.draviza.sdk.support.DateUtil;
import com.draviza.sdk.support.PreferenceStore;
import com.onestore.iap.api.PurchaseClient;
import com.onestore.iap.api.PurchaseData;
import com.samsung.android.sdk.iap.lib.helper.IapHelper;
import com.samsung.android.sdk.iap.lib.listener.OnConsumePurchasedItemsListener;
import com.samsung.android.sdk.iap.lib.listener.OnGetOwnedListListener;
import com.samsung.android.sdk.iap.lib.listener.OnGetProductsDetailsListener;
import com.samsung.android.sdk.iap.lib.listener.OnPaymentListener;
import com.samsung.android.sdk.iap.lib.vo.ErrorVo;
import com.samsung.android.sdk.iap.lib.vo.OwnedProductVo;
import com.samsung.android.sdk.iap.lib.vo.PurchaseVo;
import com.skplanet.dodo.IapPlugin;
import com.skplanet.dodo.IapResponse;
import com.xf.bridge.message.LuaMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import plugin.MainActivity;
import sdkserver.SdkServer;

/**
 * DraviZaSdk.pay for every pay_way: the order on the server stand-in, the store stand-in (unpaid as
 * shipped; switched to paid only here), verification, consume and events 7/8.
 */
public class PayTest extends SdkTestBase {
    /**
     * The unpaid singletons, captured once when the class loads, so unpaidStores can reinstall
     * them however a test replaced them.
     */
    private static final BillingClient PLAY = BillingClient.instance;
    private static final PurchaseClient.Store ONE_STORE = PurchaseClient.store;
    private static final IapPlugin OLD_ONE_STORE = IapPlugin.instance;
    private static final IapHelper SAMSUNG = IapHelper.instance;

    private MainActivity main;
    private MAPIUser user;
    /**
     * Index into events.events at the moment the current screen was opened; results() only looks
     * at entries from here on, so events left over from earlier screens in the same test are not
     * counted.
     */
    private int mark;

    @Before
    public void signIn() {
        // Every test begins signed in; user is kept so assertOrder can check that orders carry
        // this user's id.
        main = launch();
        user = login(main);
    }

    @After
    public void unpaidStores() {
        // Statics outlive a test, so a paid store installed by one test would otherwise make the
        // next test's first payment succeed.
        BillingClient.instance = PLAY;
        PurchaseClient.store = ONE_STORE;
        IapPlugin.instance = OLD_ONE_STORE;
        IapHelper.instance = SAMSUNG;
    }

    @Test
    public void badParamsEndEachScreenOnceWith50001() throws Exception {
        // These three pay_way values must be rejected by DraviZaSdk.pay itself with an
        // IllegalArgumentException. A null value, an unknown value and a capitalised value are all
        // rejected, so the match is case-sensitive.
        for (String payWay : new String[]{null, "paypal", "Google"}) {
            try {
                DraviZaSdk.defaultSdk().pay(main, params(payWay, "cp-1", "gem_60"));
                fail("pay_way " + payWay);
            } catch (IllegalArgumentException expected) {
                // DraviZaSdk.pay throws for a missing or unknown pay_way
            }
        }
        // Each screen is paired with the pay_way it expects, so that only one parameter at a time
        // is left blank below.
        Map<Class<? extends Activity>, String> screens = new HashMap<>();
        screens.put(GooglePayActivity.class, "google");
        screens.put(OneStorePayActivity.class, "onestore");
        screens.put(IapOneStorePayActivity.class, "onestore_v5");
        screens.put(FenSheOneStorePayActivity.class, "onestore_v5");
        screens.put(SamsungPayActivity.class, "samsung");
        screens.put(FenSheSamsungPayActivity.class, "samsung");
        for (Map.Entry<Class<? extends Activity>, String> screen : screens.entrySet()) {
            String way = screen.getValue();
            // Four checks per screen: no sdk_params extra at all, then an empty pay_way, an empty
            // cp_order_id and an empty product_id. Each must end the screen with one event 8
            // carrying status 50001.
            assertEquals(50001, end(open(screen.getKey(), null), 8).getStatusCode());
            assertEquals(50001, end(open(screen.getKey(), params("", "cp-1", "gem_60")), 8).getStatusCode());
            assertEquals(50001, end(open(screen.getKey(), params(way, "", "gem_60")), 8).getStatusCode());
            assertEquals(50001, end(open(screen.getKey(), params(way, "cp-1", "")), 8).getStatusCode());
            // Three screens match here: the "onestore" screen and the two "onestore_v5" screens.
            // Without the extra key parameters they still fail with 50001 even when all three
            // basic fields are filled.
            if (way.startsWith("onestore")) {
                // no ONE store app id / public key
                assertEquals(50001, end(open(screen.getKey(), params(way, "cp-1", "gem_60")), 8).getStatusCode());
            }
        }
        // The web checks go through DraviZaSdk.pay, and each one sleeps for over a second first.
        assertEquals(50001, end(pay(params("web", "", "gem_60")), 8).getStatusCode());
        assertEquals(50001, end(pay(params("web", "cp-1", "")), 8).getStatusCode());
        // No screen went on past its check (the web checks above took seconds).
        shadowOf(Looper.getMainLooper()).idle();
        // Worked count: 6 screens times 4 checks gives 24, plus the 3 ONE store screens' key
        // check, plus 2 web checks, for 29. The three rejected pay_way calls add nothing to this
        // count.
        assertEquals(6 * 4 + 3 + 2, events.count(8));
        // None of these failures got as far as creating an order.
        assertTrue(server.getOrders().isEmpty());
    }

    @Test
    public void orderCreationFailureEndsThePayment() throws Exception {
        // The server forgot the session: its code comes back in event 8.
        int port = server.getPort();
        // A new server on the same port keeps the SDK's base URL working but has none of the
        // earlier session state. Order creation is therefore refused, and the server's code 110013
        // shows up three times: as the status, as the message prefix and in the toast.
        server.stop();
        server = SdkServer.start(port);
        ResultModel result = end(pay(params("google", "cp-1", "gem_60")), 8);
        assertEquals(110013, result.getStatusCode());
        assertTrue(result.getMsg().startsWith("110013:"));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("110013:"));

        // After logout the Samsung path ends with 510004 and still creates no order.
        DraviZaSdk.defaultSdk().logout(main, new SDKParams());
        assertEquals(510004, end(pay(params("samsung", "cp-2", "gem_60")), 8).getStatusCode());
        assertTrue(server.getOrders().isEmpty());
    }

    @Test
    public void googleFromLuaOrdersCancelsThenPays() throws Exception {
        // The paid client is built now but only installed before the second call. The first Lua
        // event therefore runs against the unpaid client and ends with status 1.
        PaidPlay play = new PaidPlay();
        String lua = "{\"LuaEventName\":\"IAP_PAY\",\"Params\":{\"pay_way\":\"google\",\"cp_order_id\":\"cp-%d\","
                + "\"product_id\":\"gem_60\",\"callback_info\":\"extra\",\"role_id\":\"r1\",\"zone_id\":\"z1\"}}";
        // DraviZaSdk.pay opens at most one screen a second, so each Lua-triggered payment waits
        // over a second first.
        Thread.sleep(1100);
        LuaMessage.PopLuaEvent(String.format(lua, 1));
        assertEquals(1, end(next(), 8).getStatusCode());
        // Play orders record the price as "1000.0", unlike the ONE store v5 orders below, which
        // record "1000". callback_info is stored as attach and role_id as roleId.
        assertOrder("gem_60", "cp-1", "1000.0", "KRW");
        assertEquals("extra", order().get("attach"));
        assertEquals("r1", order().get("roleId"));
        assertTrue(luaCalls().contains("HideLoadingView "));
        assertTrue(server.getPayments().isEmpty());

        BillingClient.instance = play;
        Thread.sleep(1100);
        LuaMessage.PopLuaEvent(String.format(lua, 2));
        // With the paid client the same Lua request ends with event 7. The order becomes PAID, the
        // payment carries the purchase token, the purchase is consumed once, and Lua receives
        // OnPaySuccess with the result JSON.
        assertEquals(0, end(next(), 7).getStatusCode());
        String orderNum = (String) order().get("orderNum");
        assertEquals("PAID", order().get("status"));
        assertEquals("play-token", payment(orderNum).get("payToken"));
        assertEquals(1, play.consumed);
        assertTrue(luaCalls().contains("OnPaySuccess {\"statusCode\":0,\"msg\":\"Google Pay success\"}"));
    }

    @Test
    public void googleOwnedPurchaseTheServerRejectsIsConsumedOnTheFourthTry() throws Exception {
        PaidPlay play = new PaidPlay();
        // An already-owned purchase whose order number the server does not know.
        play.owned.add(new Purchase("DZ-unknown", "GPA.0", "{}", "old-token", "sig", "gem_60"));
        BillingClient.instance = play;
        // The first three attempts each end with event 8 and status 2 and leave the purchase
        // unconsumed. The fourth attempt consumes it and ends with event 7.
        for (int i = 0; i < 3; i++) {
            assertEquals(2, end(pay(params("google", "cp-1", "gem_60")), 8).getStatusCode());
            assertEquals(0, play.consumed);
        }
        end(pay(params("google", "cp-1", "gem_60")), 7);
        assertEquals(1, play.consumed);
        // Not one of the four attempts created an order, so the owned purchase was handled before
        // any order request.
        assertTrue(server.getOrders().isEmpty());
    }

    @Test
    public void oldOneStoreKeepsTheUnverifiedReceiptAndTheServiceResendsIt() throws Exception {
        // The parameter key for the app id; "OA0001" is its value in each call below.
        String oneStore = "onestore_app_id";
        // The unpaid plugin ends this with 50002. The order still exists and records an empty
        // payMoney.
        assertEquals(50002, end(pay(params("onestore", "cp-1", "gem_60", oneStore, "OA0001")), 8).getStatusCode());
        assertOrder("gem_60", "cp-1", "", "KRW");

        // Paid, but the player signs out before the store answers: the receipt is kept.
        PaidOldOneStore store = new PaidOldOneStore();
        IapPlugin.instance = store;
        Activity screen = pay(params("onestore", "cp-2", "gem_60", oneStore, "OA0001"));
        // The screen has sent its payment request once pending is set. The test logs out before
        // delivering the answer.
        waitFor(() -> store.pending != null);
        DraviZaSdk.defaultSdk().logout(main, new SDKParams());
        store.pending.onResponse(new IapResponse("{\"identifier\":\"1767261600000\",\"method\":\"purchase\","
                + "\"result\":{\"code\":\"0000\",\"txid\":\"TX-1\",\"receipt\":\"receipt-1\","
                + "\"product\":[{\"id\":\"gem_60\",\"name\":\"Gem\",\"price\":1100}]}}"));
        // The purchase is still reported as event 7 with status 0. Because there is no signed-in
        // session, the server has no payment yet and the receipt is kept in PreferenceStore
        // instead. It is keyed by the tid the screen passed to the plugin, and its purchase date
        // is the identifier's milliseconds formatted by DateUtil.
        assertEquals(0, end(screen, 7).getStatusCode());
        List<PaymentResult> kept = PreferenceStore.getPaymentResults(main);
        assertEquals(1, kept.size());
        assertEquals(store.tid, kept.get(0).getOrderNum());
        assertEquals(DateUtil.format(1767261600000L, "yyyy-MM-dd HH:mm:ss"), kept.get(0).getPurchaseDate());
        assertTrue(server.getPayments().isEmpty());

        // Signed in again, the next pay screen hands the receipt to DraviZaService.
        IapPlugin.instance = OLD_ONE_STORE;
        login(main);
        end(pay(params("onestore", "cp-3", "gem_60", oneStore, "OA0001")), 8);
        Intent resend = null;
        // getNextStartedService removes each intent as it returns it; the loop drains them all and
        // keeps only the last one.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            resend = i;
        }
        // Robolectric does not run started services on its own. The test builds DraviZaService
        // with that intent and runs onStartCommand, then waits until the kept list is empty.
        Robolectric.buildService(DraviZaService.class, resend).create().startCommand(0, 1);
        waitFor(() -> PreferenceStore.getPaymentResults(main).isEmpty());
        // The resent payment carries the kept receipt and the same purchase date.
        assertEquals("receipt-1", payment(store.tid).get("payResult"));
        assertEquals(kept.get(0).getPurchaseDate(), payment(store.tid).get("purchaseDate"));
    }

    @Test
    public void oneStoreV5ChecksTheSignature() throws Exception {
        // Not the krFenShe channel's screen: started as DraviZaSdk.pay starts it on kr.
        SDKParams params = params("onestore_v5", "cp-1", "gem_60", "onestore_public_key", PaidOneStore.PUBLIC_KEY);
        // The key parameter holds PaidOneStore's public key, so only a signature made with its
        // private key can pass. The unpaid store ends with 50002, and the order records the price
        // as "1000".
        assertEquals(50002, end(open(IapOneStorePayActivity.class, params), 8).getStatusCode());
        assertOrder("gem_60", "cp-1", "1000", "KRW");

        PaidOneStore store = new PaidOneStore();
        PurchaseClient.store = store;
        // A forged purchase is signed over the JSON plus a trailing space, so the signature does
        // not match the purchase data. The result message mentions Signature, and the purchase is
        // neither recorded nor consumed.
        store.forged = true;
        assertTrue(end(open(IapOneStorePayActivity.class, params), 8).getMsg().contains("Signature"));
        assertTrue(server.getPayments().isEmpty());
        assertEquals(0, store.consumed);

        store.forged = false;
        assertEquals(0, end(open(IapOneStorePayActivity.class, params), 7).getStatusCode());
        // The valid purchase is consumed once, and its payment records oneStoreVersion "17".
        assertEquals("17", payment((String) order().get("orderNum")).get("oneStoreVersion"));
        assertEquals(1, store.consumed);
    }

    @Test
    public void fenSheOneStorePaysAndRestores() throws Exception {
        String key = "onestore_public_key";
        assertEquals(50002, end(pay(params("onestore_v5", "cp-1", "gem_60", key, PaidOneStore.PUBLIC_KEY)), 8).getStatusCode());
        assertOrder("gem_60", "cp-1", "1000", "KRW");
        // The order of the unpaid attempt is kept so a later restore can settle it.
        String unpaidOrder = (String) order().get("orderNum");

        PaidOneStore store = new PaidOneStore();
        PurchaseClient.store = store;
        assertEquals(0, end(pay(params("onestore_v5", "cp-2", "gem_60", key, PaidOneStore.PUBLIC_KEY)), 7).getStatusCode());
        assertEquals("PAID", order().get("status"));

        // A purchase_fix run with an empty cp_order_id and product_id; it works only from what the
        // store lists as owned.
        SDKParams fix = params("onestore_v5", "", "", key, PaidOneStore.PUBLIC_KEY, "purchase_fix", "true");
        restores(pay(fix), null);
        // The owned purchase carries unpaidOrder as its developer payload, which is how the
        // restore finds the order to mark PAID.
        store.owned.add(store.purchase("gem_60", unpaidOrder));
        restores(pay(fix), unpaidOrder);
        // Two consumes: one for the cp-2 purchase and one for the restored one.
        assertEquals(2, store.consumed);
    }

    @Test
    public void samsungOrdersCancelsThenPays() throws Exception {
        SDKParams params = params("samsung", "cp-1", "gem_60");
        // The unpaid Samsung helper ends the screen with status 1 and an event 8.
        assertEquals(1, end(open(SamsungPayActivity.class, params), 8).getStatusCode());
        assertOrder("gem_60", "cp-1", "1000.0", "KRW");

        IapHelper.instance = new PaidSamsung();
        assertEquals(0, end(open(SamsungPayActivity.class, params), 7).getStatusCode());
        // The purchase id from the payment answer is stored as payResult.
        assertEquals("purchase-1", payment((String) order().get("orderNum")).get("payResult"));
    }

    @Test
    public void fenSheSamsungPaysAndRestores() throws Exception {
        assertEquals(1, end(pay(params("samsung", "cp-1", "gem_60")), 8).getStatusCode());
        assertOrder("gem_60", "cp-1", "1000.0", "KRW");
        String unpaidOrder = (String) order().get("orderNum");

        PaidSamsung samsung = new PaidSamsung();
        IapHelper.instance = samsung;
        assertEquals(0, end(pay(params("samsung", "cp-2", "gem_60")), 7).getStatusCode());
        // The Samsung payment sent through DraviZaSdk.pay records protocolVersion "5.0".
        assertEquals("5.0", payment((String) order().get("orderNum")).get("protocolVersion"));

        SDKParams fix = params("samsung", "", "", "purchase_fix", "true");
        restores(pay(fix), null);
        // An owned consumable carrying unpaidOrder, for the second restore run to verify and
        // consume.
        samsung.owned.add(new OwnedProductVo("gem_60", "purchase-0", "pay-0", "2026-01-01 10:00:00", unpaidOrder, true));
        restores(pay(fix), unpaidOrder);
    }

    @Test
    public void samsungVerifiesEachOwnedConsumableAndBuysPastOtherItems() throws Exception {
        SDKParams params = params("samsung", "cp-1", "gem_60");
        // Two unpaid orders are made through the unpaid helper, so that owned purchases can point
        // at them later.
        end(open(SamsungPayActivity.class, params), 8);
        String first = (String) order().get("orderNum");
        end(open(SamsungPayActivity.class, params), 8);
        String second = (String) order().get("orderNum");
        Set<String> consumed = new HashSet<>();
        // Records each purchase id passed to consume, then consumes as usual.
        PaidSamsung samsung = new PaidSamsung() {
            @Override
            public void consumePurchasedItems(String purchaseIds, OnConsumePurchasedItemsListener listener) {
                consumed.add(purchaseIds);
                super.consumePurchasedItems(purchaseIds, listener);
            }
        };
        IapHelper.instance = samsung;
        // A non-consumable item owned: the purchase goes ahead.
        samsung.owned.add(new OwnedProductVo("vip", "purchase-v", "pay-v", "2026-01-01 10:00:00", "DZ-vip", false));
        assertEquals(0, end(open(SamsungPayActivity.class, params), 7).getStatusCode());
        // Only the new purchase was consumed, so the owned non-consumable was left alone and did
        // not block the payment.
        assertEquals(Collections.singleton("purchase-1"), consumed);

        // Two unconsumed purchases: each verified and consumed, then one result.
        consumed.clear();
        samsung.owned.add(new OwnedProductVo("gem_60", "purchase-a", "pay-a", "2026-01-01 10:00:00", first, true));
        samsung.owned.add(new OwnedProductVo("gem_60", "purchase-b", "pay-b", "2026-01-01 10:00:00", second, true));
        // Both owned consumables are verified and consumed, and the run publishes a single event
        // 7. purchase-1 is absent from the set, so no new purchase was consumed in that run.
        assertEquals(0, end(open(SamsungPayActivity.class, params), 7).getStatusCode());
        assertEquals(new HashSet<>(Arrays.asList("purchase-a", "purchase-b")), consumed);
        assertEquals("PAID", order(first).get("status"));
    }

    @Test
    public void samsungAnswersNothingCanBeBoughtOnEndThePayment() throws Exception {
        // A one-element array lets the lambda below see the error swapped in later in this test.
        ErrorVo[] lookup = {new ErrorVo(0, "")};
        PaidSamsung samsung = new PaidSamsung() {
            @Override
            public void getProductsDetails(String itemIds, OnGetProductsDetailsListener listener) {
                // An error code of 0 gives an empty product list, and any other code gives a null
                // list.
                post(() -> listener.onGetProducts(lookup[0], lookup[0].getErrorCode() == 0 ? new ArrayList<>() : null));
            }
        };
        IapHelper.instance = samsung;
        // No such product.
        assertEquals(50001, end(pay(params("samsung", "cp-1", "gem_60")), 8).getStatusCode());
        assertEquals(50001, end(open(SamsungPayActivity.class, params("samsung", "cp-1", "gem_60")), 8).getStatusCode());
        // The lookup fails while restoring.
        lookup[0] = new ErrorVo(100, "lookup failed");
        samsung.owned.add(new OwnedProductVo("gem_60", "purchase-0", "pay-0", "2026-01-01 10:00:00", "DZ-1", true));
        // The restore's product lookup fails, and this also ends with 50001. No order has been
        // created by this point.
        assertEquals(50001, end(pay(params("samsung", "", "", "purchase_fix", "true")), 8).getStatusCode());
        assertTrue(server.getOrders().isEmpty());

        // Paid, but for an item that is not consumable.
        IapHelper.instance = new PaidSamsung() {
            @Override
            public boolean startPayment(String itemId, String passThroughParam, boolean showSuccessDialog, OnPaymentListener listener) {
                // The same answer as PaidSamsung except that the item is marked not consumable;
                // both screens end this with status -1.
                post(() -> listener.onPayment(new ErrorVo(0, ""), new PurchaseVo(itemId, itemId, itemId, 1000.0, "KRW",
                        "item", false, "pay-1", "purchase-1", "2026-01-01 10:00:00", passThroughParam)));
                return true;
            }
        };
        assertEquals(-1, end(pay(params("samsung", "cp-1", "gem_60")), 8).getStatusCode());
        assertEquals(-1, end(open(SamsungPayActivity.class, params("samsung", "cp-1", "gem_60")), 8).getStatusCode());
    }

    @Test
    public void webShowsTheGivenPage() throws Exception {
        // Loads a page served by the test server, so the WebView needs no outside network.
        String url = server.getBaseUrl() + "/web-pay?item=gem_60";
        Activity screen = pay(params("web", "cp-1", "gem_60", "web_url", url));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(url, shadowOf(webView(screen.getWindow().getDecorView())).getLastLoadedUrl());
        // The web screen stays open and publishes no result. It also creates no order.
        assertFalse(screen.isFinishing());
        assertTrue(results().isEmpty());
        assertTrue(server.getOrders().isEmpty());
    }

    /** A purchase-fix run: "nothing to restore" when orderNum is null, else the owned purchase verified and consumed. */
    private void restores(Activity screen, String orderNum) {
        if (orderNum == null) {
            answer("복원할 주문이 없습니다");
        } else {
            answer("미지급건이 있습니다");
            answer("복원이 완료되었습니다");
            assertEquals("PAID", order(orderNum).get("status"));
        }
        waitFor(screen::isFinishing);
        assertTrue(results().isEmpty());
    }

    private void answer(String text) {
        // Waits for the dialog to appear, clicks its positive button, then idles the main looper
        // so the work the click posts runs before the next check.
        waitFor(() -> dialog(text) != null);
        dialog(text).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog dialog(String text) {
        // Only dialogs still showing can match, so a dismissed dialog from an earlier screen with
        // the same text is skipped. String.valueOf lets a dialog with no message be compared
        // without a null check.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d instanceof AlertDialog
                    && String.valueOf(shadowOf((AlertDialog) d).getMessage()).contains(text)) {
                return (AlertDialog) d;
            }
        }
        return null;
    }

    /**
     * Depth-first search of the view tree; it returns the first WebView found, or null.
     */
    private static WebView webView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = webView(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * more must hold key and value pairs; each even index is a key and the next entry is its
     * value.
     */
    private static SDKParams params(String payWay, String cpOrderId, String productId, String... more) {
        SDKParams params = new SDKParams();
        params.put("pay_way", payWay);
        params.put("cp_order_id", cpOrderId);
        params.put("product_id", productId);
        for (int i = 0; i < more.length; i += 2) {
            params.put(more[i], more[i + 1]);
        }
        return params;
    }

    /** DraviZaSdk.pay as the game calls it; it opens at most one screen a second. */
    private Activity pay(SDKParams params) throws Exception {
        // Sleeps 1100 ms, a little over the one-second limit, so back-to-back calls in one test
        // are not turned away.
        Thread.sleep(1100);
        DraviZaSdk.defaultSdk().pay(main, params);
        return next();
    }

    private Activity next() {
        // The mark is set before the screen starts, so every result it publishes falls after it.
        mark = events.events.size();
        return startNext(main);
    }

    /** The intent DraviZaSdk.pay builds, for a screen this channel does not choose; null params: none. */
    private Activity open(Class<? extends Activity> screen, SDKParams params) {
        mark = events.events.size();
        // Unlike pay(), this names the screen class directly, whichever screen this channel would
        // pick. Null params leave the sdk_params extra off so the screen's missing-params path
        // runs.
        Intent intent = new Intent().setClassName(main, screen.getName());
        if (params != null) {
            intent.putExtra("sdk_params", params);
        }
        return start(screen, intent);
    }

    /** Waits until the screen closes; it must have published exactly one pay result, this one. */
    private ResultModel end(Activity screen, int event) {
        // The looper is idled after finishing, so results posted just after finish() are counted
        // too. A second result would make the size check fail, with the screen's class name as the
        // message.
        waitFor(screen::isFinishing);
        shadowOf(Looper.getMainLooper()).idle();
        List<Object[]> results = results();
        assertEquals(screen.getClass().getSimpleName(), 1, results.size());
        assertEquals(event, results.get(0)[0]);
        // Each recorded entry holds the event id at index 0 and the first argument from index 1
        // on, so index 1 is the ResultModel.
        return (ResultModel) results.get(0)[1];
    }

    /** The pay results (events 7 and 8) since the last screen was opened. */
    private List<Object[]> results() {
        List<Object[]> results = new ArrayList<>();
        // Only entries after mark count, so earlier screens' results never leak into this one's
        // check.
        for (Object[] e : events.events.subList(mark, events.events.size())) {
            if ((Integer) e[0] == 7 || (Integer) e[0] == 8) {
                results.add(e);
            }
        }
        return results;
    }

    private Map<String, Object> order() {
        // The newest order on the server; this throws if no order exists.
        List<Map<String, Object>> orders = server.getOrders();
        return orders.get(orders.size() - 1);
    }

    /**
     * Unlike order(), this finds an order by number rather than taking the most recent one.
     */
    private Map<String, Object> order(String orderNum) {
        for (Map<String, Object> order : server.getOrders()) {
            if (orderNum.equals(order.get("orderNum"))) {
                return order;
            }
        }
        throw new AssertionError("no order " + orderNum);
    }

    /**
     * Finds the payment the server recorded for an order, failing the test if there is none.
     */
    private Map<String, Object> payment(String orderNum) {
        for (Map<String, Object> payment : server.getPayments()) {
            if (orderNum.equals(payment.get("orderNum"))) {
                return payment;
            }
        }
        throw new AssertionError("no payment for " + orderNum);
    }

    private void assertOrder(String productId, String cpOrderNum, String money, String currency) {
        Map<String, Object> order = order();
        assertEquals(productId, order.get("productId"));
        assertEquals(cpOrderNum, order.get("cpOrderNum"));
        assertEquals(money, order.get("payMoney"));
        assertEquals(currency, order.get("payCurrency"));
        // Every order here is expected to be an "inapp" product for the signed-in user.
        assertEquals("inapp", order.get("productType"));
        assertEquals(user.getId(), order.get("userId"));
    }

    /** Play answering as paid: the purchase carries the order number given to the billing flow. */
    static class PaidPlay extends BillingClient {
        /**
         * Purchases reported as already owned; tests add to this before paying.
         */
        final List<Purchase> owned = new ArrayList<>();
        int consumed;

        @Override
        public Purchase.PurchasesResult b(String skuType) {
            // A copy is returned, so the test adding to owned later cannot change a list already
            // handed to the SDK.
            return new Purchase.PurchasesResult(new ArrayList<>(owned));
        }

        @Override
        public BillingResult launchBillingFlow(Activity activity, final BillingFlowParams params) {
            // The inherited listener field is copied into a final local so the posted lambda can
            // use it.
            final PurchasesUpdatedListener updated = listener;
            // The purchase echoes the order number from the flow params, so the SDK can match it
            // to its own order.
            post(() -> updated.onPurchasesUpdated(new BillingResult(0, ""), Collections.singletonList(new Purchase(
                    params.orderNum, "GPA.1", "{}", "play-token", "play-sig", params.skuDetails.q()))));
            return new BillingResult(0, "");
        }

        @Override
        public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
            // Counts consumes, then lets the inherited call answer as usual.
            consumed++;
            super.consumeAsync(params, listener);
        }
    }

    /** ONE store v5 answering as paid, with purchase data signed by the key the test passes in. */
    static class PaidOneStore extends PurchaseClient.Store {
        /**
         * One 2048-bit RSA pair per class load, shared by every test in the run.
         */
        static final KeyPair KEYS = keys();
        /**
         * The public key in Base64 of its standard encoded form, passed to the SDK as
         * onestore_public_key.
         */
        static final String PUBLIC_KEY = Base64.getEncoder().encodeToString(KEYS.getPublic().getEncoded());
        final List<PurchaseData> owned = new ArrayList<>();
        /**
         * When true, purchase() signs different bytes than the JSON it returns.
         */
        boolean forged;
        int consumed;

        @Override
        public void queryPurchasesAsync(int apiVersion, String type, PurchaseClient.QueryPurchaseListener listener) {
            // Returns a copy of owned, so later additions made by the test do not change a list
            // already delivered.
            post(() -> listener.onSuccess(new ArrayList<>(owned), type));
        }

        @Override
        public boolean launchPurchaseFlowAsync(int apiVersion, Activity activity, int requestCode, String productId,
                                               String productName, String productType, String devPayload,
                                               String gameUserId, boolean promotionApplicable,
                                               PurchaseClient.PurchaseFlowListener listener) {
            // devPayload, the order number the SDK sent, becomes the purchase's developer payload.
            post(() -> listener.onSuccess(purchase(productId, devPayload)));
            return true;
        }

        @Override
        public void consumeAsync(int apiVersion, PurchaseData purchaseData, PurchaseClient.ConsumeListener listener) {
            consumed++;
            super.consumeAsync(apiVersion, purchaseData, listener);
        }

        /**
         * Builds purchase JSON naming the product and the order, and signs it with SHA512withRSA.
         * The payload and signature then go into PurchaseData together with fixed ids.
         */
        PurchaseData purchase(String productId, String orderNum) {
            String json = "{\"orderId\":\"ONE-1\",\"productId\":\"" + productId + "\",\"developerPayload\":\"" + orderNum + "\"}";
            try {
                Signature signature = Signature.getInstance("SHA512withRSA");
                signature.initSign(KEYS.getPrivate());
                // Forged mode signs the JSON with a trailing space, so checking the returned JSON
                // against this signature fails.
                signature.update((forged ? json + " " : json).getBytes("UTF-8"));
                return new PurchaseData("ONE-1", "com.draviza.sdk", productId, 1767261600000L, "ONE-P1", orderNum, 0,
                        json, Base64.getEncoder().encodeToString(signature.sign()));
            } catch (Exception e) {
                // Key and signature setup failures turn into a test failure rather than a checked
                // exception.
                throw new AssertionError(e);
            }
        }

        private static KeyPair keys() {
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                generator.initialize(2048);
                return generator.generateKeyPair();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Samsung answering as paid; owned items are what getOwnedList lists. */
    static class PaidSamsung extends IapHelper {
        /**
         * Owned products the Samsung lookup reports; the restore and verification tests fill this
         * in.
         */
        final ArrayList<OwnedProductVo> owned = new ArrayList<>();

        @Override
        public void getOwnedList(String productType, OnGetOwnedListListener listener) {
            post(() -> listener.onGetOwnedProducts(new ErrorVo(0, ""), new ArrayList<>(owned)));
        }

        @Override
        public boolean startPayment(String itemId, String passThroughParam, boolean showSuccessDialog,
                                    OnPaymentListener listener) {
            // Every payment succeeds as a consumable KRW purchase with purchase id "purchase-1",
            // echoing passThroughParam back to the SDK.
            post(() -> listener.onPayment(new ErrorVo(0, ""), new PurchaseVo(itemId, itemId, itemId, 1000.0, "KRW",
                    "item", true, "pay-1", "purchase-1", "2026-01-01 10:00:00", passThroughParam)));
            return true;
        }
    }

    /** The old ONE store plugin holding the payment answer until the test gives it. */
    static class PaidOldOneStore extends IapPlugin {
        /**
         * Set when the screen asks to pay and read by the test's waitFor poll; volatile keeps that
         * write visible to the polling thread.
         */
        volatile RequestCallback pending;
        /**
         * The tid the screen sent, used by the test as the order number of the kept receipt.
         */
        String tid;

        @Override
        public Bundle sendPaymentRequest(String appId, String productId, String productName, String tid,
                                         String bpInfo, RequestCallback callback) {
            // The callback is held rather than answered, so the test decides when the payment
            // completes.
            this.tid = tid;
            pending = callback;
            Bundle request = new Bundle();
            request.putString("req.id", "req-1");
            return request;
        }
    }
}
