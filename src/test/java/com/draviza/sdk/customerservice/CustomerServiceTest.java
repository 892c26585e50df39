/*
 * Drives the customer-service screens end to end against the test server. open starts
 * MAPICustomerServiceActivity through DraviZaSdk and waits for its question-list page. submit
 * fills and sends the feedback form, and openQuestion goes on to MAPIQuestionReplyActivity for one
 * question that has a staff reply. The main checks are the server's recorded complaints, replies,
 * orders, payments and request log, along with toasts, tab titles and list rows. The current user
 * and the payment receipts in PreferenceStore are shared state that tests change between steps,
 * for example to send an expired token or to take the user away.
 */
package com.draviza.sdk.customerservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.draviza.sdk.DraviZaSdk;
import com.draviza.sdk.R;
import com.draviza.sdk.SdkManager;
import com.draviza.sdk.SdkTestBase;
import com.draviza.sdk.api.model.MAPIUser;
import com.draviza.sdk.common.callback.CreateOrderCallback;
import com.draviza.sdk.config.Endpoints;
import com.draviza.sdk.core.CustomerServiceClient;
import com.draviza.sdk.core.GameSdkManager;
import com.draviza.sdk.customerservice.callback.QuestionListCallback;
import com.draviza.sdk.customerservice.callback.QuestionRepliesCallback;
import com.draviza.sdk.param.SDKParams;
import com.draviza.sdk.pay.PaymentResult;
import com.draviza.sdk.service.DraviZaService;
import com.draviza.sdk.support.PreferenceStore;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import plugin.MainActivity;

public class CustomerServiceTest extends SdkTestBase {
    private MainActivity main;

    @Test
    public void openNeedsUserThenShowsTabsFaqAndStoredRole() throws Exception {
        main = launch();
        // Without a logged-in user the SDK refuses with the account-exception toast and starts
        // nothing.
        DraviZaSdk.defaultSdk().openCustomerService(main, null);
        assertEquals(main.getString(R.string.bbg_tips_account_exception), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());

        login(main);
        // submitRoleData stores the role, so a later question carries it even though the screen
        // opens with empty params.
        DraviZaSdk.defaultSdk().submitRoleData(main, role("r1", "Knight", "z1", "Zone 1"));
        MAPICustomerServiceActivity cs = open(new SDKParams());
        assertEquals("FAQ|Feedback|My feedback|", tabs(cs));
        WebView faq = (WebView) page(cs, WebFragment.class).getView();
        // The FAQ page URL is the server base with its /sdk/v1 part replaced by /faq.
        assertEquals(server.getBaseUrl().replace("/sdk/v1", "/faq"), shadowOf(faq).getLastLoadedUrl());
        ViewPager pager = cs.findViewById(R.id.view_pager);
        assertEquals(0, pager.getCurrentItem());
        ((ViewGroup) ((ViewGroup) cs.findViewById(R.id.sliding_tab_layout)).getChildAt(0)).getChildAt(1).performClick();
        assertEquals(1, pager.getCurrentItem());

        // Type index 1 goes out as ACCOUNT, with the role id and zone name from the stored role.
        // The zone name is sent as serverName.
        submit(cs, 1, "Cannot log in");
        Map<String, Object> question = server.getComplaints().get(0);
        assertEquals("ACCOUNT", question.get("type"));
        assertEquals("r1", question.get("roleId"));
        assertEquals("Zone 1", question.get("serverName"));
    }

    @Test
    public void submitFeedbackNeedsTypeAndContentThenPostsResetsAndShowsList() throws Exception {
        main = launch();
        login(main);
        // Here the role data comes in the open parameters rather than from submitRoleData.
        MAPICustomerServiceActivity cs = open(role("r9", "Mage", "s9", "Server 9"));
        View form = page(cs, SubmitQuestionFragment.class).getView();
        EditText input = form.findViewById(R.id.input_content_et);
        TextView type = form.findViewById(R.id.question_type_tv);

        input.setText("Lost my gems");
        // Submit checks the type first: with content but no type, it only shows the choose-type
        // toast.
        form.findViewById(R.id.submit_button).performClick();
        assertEquals(cs.getString(R.string.mapi_question_choose_question_type), ShadowToast.getTextOfLatestToast());
        chooseType(form, 0);
        assertEquals(cs.getString(R.string.bbg_text_purchases_problem), type.getText().toString());
        // Content made only of whitespace counts as empty.
        input.setText("   ");
        form.findViewById(R.id.submit_button).performClick();
        assertEquals(cs.getString(R.string.bbg_tips_feedback_content_can_not_empty), ShadowToast.getTextOfLatestToast());
        // Neither rejected submit reached the server.
        assertEquals(0, count("POST", "/complaints"));

        input.setText("Lost my gems");
        form.findViewById(R.id.submit_button).performClick();
        waitFor(() -> server.getComplaints().size() == 1);
        Map<String, Object> question = server.getComplaints().get(0);
        // Type index 0 goes out as RECHARGE, and the zone id becomes serverId.
        assertEquals("RECHARGE", question.get("type"));
        assertEquals("Lost my gems", question.get("content"));
        assertEquals("r9", question.get("roleId"));
        assertEquals("s9", question.get("serverId"));
        // After posting, the list reloads with the new question and the pager jumps to the list
        // page at index 2. The form then clears its type text and content.
        waitFor(() -> list(cs).getAdapter().getCount() == 1);
        assertEquals(2, ((ViewPager) cs.findViewById(R.id.view_pager)).getCurrentItem());
        assertEquals(cs.getString(R.string.mapi_question_choose_question_type), type.getText().toString());
        assertEquals("", input.getText().toString());
    }

    @Test
    public void photoGoesThroughFilesTokenToOssAndIntoFeedbackAndBadImagesShowTips() throws Exception {
        main = launch();
        login(main);
        MAPICustomerServiceActivity cs = open(new SDKParams());
        SubmitQuestionFragment form = page(cs, SubmitQuestionFragment.class);
        // One byte over 2 MiB (2 * 1024 * 1024 + 1 = 2097153 bytes) is rejected as too large.
        byte[] big = new byte[2 * 1024 * 1024 + 1];
        shadowOf(cs.getContentResolver()).registerInputStream(Uri.parse("content://media/external/images/media/1"), new ByteArrayInputStream(big));
        pick(cs, form, "content://media/external/images/media/1");
        waitFor(() -> cs.getString(R.string.bbg_tips_upload_image_too_large).equals(ShadowToast.getTextOfLatestToast()));

        // A file uri that does not exist gives the cannot-obtain toast. Neither bad pick asked for
        // an upload token.
        pick(cs, form, "file:///no/such/image.jpg");
        waitFor(() -> cs.getString(R.string.bbg_tips_unable_obtain_image).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, count("GET", "/system/client/filesToken"));

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // Encodes real PNG bytes for a 40 x 30 image, so the picked content is an actual picture.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", png);
        byte[] photo = png.toByteArray();
        shadowOf(cs.getContentResolver()).registerInputStream(Uri.parse("content://media/external/images/media/3"), new ByteArrayInputStream(photo));
        pick(cs, form, "content://media/external/images/media/3");
        // A good pick requests exactly one upload token before uploading.
        waitFor(() -> count("GET", "/system/client/filesToken") == 1);
        // FileHelper's copy of the picked image, kept in the cache.
        assertTrue(Arrays.stream(cs.getCacheDir().listFiles()).anyMatch(f -> f.getName().startsWith("picked_") && f.length() == photo.length));
        // The upload reaches the OSS stand-in; the photo takes the slot and a new add slot follows.
        RecyclerView photos = form.getView().findViewById(R.id.add_photo_list);
        waitFor(() -> photos.getAdapter().getItemCount() == 2);
        // The loading dialog shown for the upload is closed once the upload ends.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // Type index 4 is enough to send. Only the picture and content matter for this check.
        chooseType(form.getView(), 4);
        ((EditText) form.getView().findViewById(R.id.input_content_et)).setText("See the picture");
        form.getView().findViewById(R.id.submit_button).performClick();
        waitFor(() -> server.getComplaints().size() == 1);
        // The part of the key between the user id and ".jpg" changes per upload, so only the
        // prefix and suffix are compared.
        String url = (String) server.getComplaints().get(0).get("picUrl");
        // The object key: the game's services folder, the user id, the upload time and ".jpg".
        String key = String.format(Endpoints.SERVICES_PATH_FORMAT, SdkManager.getInstance().getGameId()) + PreferenceStore.getCurrentLoginUser(cs).getId();
        assertTrue(url, url.startsWith(Endpoints.IMAGE_BASE_URL + key) && url.endsWith(".jpg"));
        // The bytes stored under that key in the bucket must equal the PNG exactly, so the cached
        // copy went up unchanged.
        assertArrayEquals(photo, server.getObject(Endpoints.OSS_BUCKET, url.substring(Endpoints.IMAGE_BASE_URL.length())));
    }

    @Test
    public void listShowsStatusAndNewFlagAndDeletesAfterConfirm() throws Exception {
        main = launch();
        login(main);
        MAPICustomerServiceActivity cs = open(new SDKParams());
        // The list page's question_tv shows while the list is empty.
        View empty = page(cs, QuestionReplyFragment.class).getView().findViewById(R.id.question_tv);
        waitFor(() -> empty.getVisibility() == View.VISIBLE);

        submit(cs, 1, "first");
        // A staff reply to the first question makes it replied and flagged new before the second
        // is sent.
        server.addStaffReply(questionId(0), "Checking", "staff01");
        submit(cs, 1, "second");
        assertEquals(View.GONE, empty.getVisibility());
        // The list shows the newest first: row 0 is the second question and row 1 the first.
        View second = row(list(cs), 0);
        View first = row(list(cs), 1);
        assertEquals("second", text(second, R.id.content_tv));
        assertEquals(cs.getString(R.string.bbg_text_no_reply_status), text(second, R.id.status_tv));
        assertEquals(View.GONE, second.findViewById(R.id.new_flag_iv).getVisibility());
        assertEquals(cs.getString(R.string.bbg_text_replied_status), text(first, R.id.status_tv));
        assertEquals(View.VISIBLE, first.findViewById(R.id.new_flag_iv).getVisibility());

        // A refused delete passes the server's message through and puts the row back.
        String token = setToken("expired");
        // The delete icon asks for confirmation, which confirm() accepts.
        second.findViewById(R.id.delete_iv).performClick();
        confirm();
        waitFor(() -> "invalid access token".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(2, list(cs).getAdapter().getCount());
        assertEquals(View.GONE, empty.getVisibility());

        // Puts the valid token back, so only the missing user blocks the next delete.
        setToken(token);
        // Without a user nothing is sent and the row stays.
        MAPIUser user = PreferenceStore.getCurrentLoginUser(main);
        PreferenceStore.removeObject(main, PreferenceStore.CURRENT_LOGIN_USER);
        second.findViewById(R.id.delete_iv).performClick();
        confirm();
        assertEquals(2, list(cs).getAdapter().getCount());
        PreferenceStore.setCurrentLoginUser(main, user);

        second.findViewById(R.id.delete_iv).performClick();
        confirm();
        // With token and user back, the delete reaches the server. One complaint is left, the
        // first question, and the screen shows a success toast and one row.
        waitFor(() -> server.getComplaints().size() == 1);
        waitFor(() -> cs.getString(R.string.bbg_tips_feedback_remove_success).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, list(cs).getAdapter().getCount());
        assertEquals("first", server.getComplaints().get(0).get("content"));
    }

    @Test
    public void questionShowsRepliesAndSendsFollowUp() throws Exception {
        MAPIQuestionReplyActivity reply = openQuestion();
        // The reply screen's header shows the content, and the type label in square brackets.
        assertEquals("My question", text(reply.getWindow().getDecorView(), R.id.content_tv));
        assertEquals("[ " + reply.getString(R.string.bbg_text_account_problem) + " ]",
                text(reply.getWindow().getDecorView(), R.id.question_type_tv));
        ListView replies = reply.findViewById(R.id.listview);
        // Staff replies use the left bubble, and the rating label is formatted with the staff
        // name.
        View staff = row(replies, 0);
        assertEquals(View.VISIBLE, staff.findViewById(R.id.left_layout).getVisibility());
        assertEquals(View.GONE, staff.findViewById(R.id.right_layout).getVisibility());
        assertEquals("We are checking", text(staff, R.id.left_msg_tv));
        assertEquals(reply.getString(R.string.bbg_rating_dialog_star_text, "staff07"), text(staff, R.id.left_time_ratingTx));

        // An empty follow-up is rejected with the empty-content toast.
        reply.findViewById(R.id.send_button).performClick();
        assertEquals(reply.getString(R.string.bbg_tips_feedback_content_can_not_empty), ShadowToast.getTextOfLatestToast());
        ((EditText) reply.findViewById(R.id.input_content_et)).setText("Any news?");
        reply.findViewById(R.id.send_button).performClick();
        waitFor(() -> replies.getAdapter().getCount() == 3); // header + 2
        View mine = row(replies, 1);
        assertEquals(View.VISIBLE, mine.findViewById(R.id.right_layout).getVisibility());
        assertEquals(View.GONE, mine.findViewById(R.id.left_layout).getVisibility());
        assertEquals("Any news?", text(mine, R.id.right_msg_tv));
        // The user's follow-up is the server's second reply and is stored with fromUser 0.
        assertEquals("0", server.getReplies().get(1).get("fromUser").toString());
        // The input is cleared after sending.
        assertEquals("", ((EditText) reply.findViewById(R.id.input_content_et)).getText().toString());
    }

    @Test
    public void ratingNeedsAStarThenPutsIt() throws Exception {
        MAPIQuestionReplyActivity reply = openQuestion();
        // Tapping the rating area of the staff reply row opens RatingDialog.
        row(reply.<ListView>findViewById(R.id.listview), 0).findViewById(R.id.left_rating_layout).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof RatingDialog);
        // Confirming without a star shows the hint and keeps the dialog open.
        dialog.findViewById(R.id.rating_confirm_button).performClick();
        assertEquals(reply.getString(R.string.bbg_rating_dialog_text), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        ((RatingBar) dialog.findViewById(R.id.rating_bar)).setRating(4);
        // Confirming with four stars closes the dialog and PUTs the star once to that reply's
        // replications path.
        dialog.findViewById(R.id.rating_confirm_button).performClick();
        assertFalse(dialog.isShowing());
        waitFor(() -> "4".equals(server.getReplies().get(0).get("star").toString()));
        assertEquals(1, count("PUT", "/complaints/replications/" + server.getReplies().get(0).get("id")));
    }

    @Test
    public void closingHidesInputAndReloadsList() throws Exception {
        MAPIQuestionReplyActivity reply = openQuestion();
        // After confirming, the close sets the question's status to FINISHED, and the test waits
        // for the third GET of /complaints in this test.
        reply.findViewById(R.id.close_button).performClick();
        confirm();
        waitFor(() -> "FINISHED".equals(server.getComplaints().get(0).get("status")));
        waitFor(() -> count("GET", "/complaints") == 3);
        // A closed question hides the input bar and the close button. The list screen kept in
        // served shows the closed status.
        assertEquals(View.GONE, reply.findViewById(R.id.bottom_layout).getVisibility());
        assertEquals(View.GONE, reply.findViewById(R.id.close_button).getVisibility());
        MAPICustomerServiceActivity cs = (MAPICustomerServiceActivity) served;
        waitFor(() -> cs.getString(R.string.bbg_text_feedback_closed_status).equals(text(row(list(cs), 0), R.id.status_tv)));
    }

    @Test
    public void successWithoutDataGivesNoListsInsteadOfCrashing() throws Exception {
        main = launch();
        login(main);
        MAPICustomerServiceActivity cs = open(new SDKParams());
        View empty = page(cs, QuestionReplyFragment.class).getView().findViewById(R.id.question_tv);
        waitFor(() -> empty.getVisibility() == View.VISIBLE);
        // A server that answers every call with code 0 and no data.
        server.stop();
        HttpServer bare = HttpServer.create(new InetSocketAddress("127.0.0.1", server.getPort()), 0);
        bare.createContext("/", exchange -> {
            // Every path answers 200 with code 0 and no data field.
            byte[] body = "{\"code\":0,\"desc\":\"success\"}".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        bare.start();
        try {
            // Each callback adds what it receives, so two entries means both calls answered.
            List<Object> got = new ArrayList<>();
            CustomerServiceClient.getInstance().loadReplies(cs, 1, new QuestionRepliesCallback() {
                public void onSuccess(JSONArray replies) {
                    got.add(replies);
                }

                public void onFailure(int code, String message) {
                    got.add(message);
                }
            });
            CustomerServiceClient.getInstance().loadQuestionList(cs, PreferenceStore.getCurrentLoginUser(cs), new QuestionListCallback() {
                public void onSuccess(JSONArray questions) {
                    got.add(questions);
                }

                public void onFailure(int code, String message) {
                    got.add(message);
                }
            });
            waitFor(() -> got.size() == 2);
            // Both recorded values are null, and neither call threw on the missing data.
            assertEquals(Arrays.asList(null, null), got);
        } finally {
            // The bare server is stopped even when an assert fails, which frees the port.
            bare.stop(0);
        }
    }

    @Test
    public void recreatedScreenShowsEachPageUnderItsTitleAfterOrdersCame() throws Exception {
        main = launch();
        login(main);
        open(new SDKParams());
        // A receipt saved after the screen opened appears only once the screen is recreated. The
        // pending-order tab then comes first, and its page exists.
        PreferenceStore.addPaymentResult(main, receipt("DZ-1", "pay-1"));
        MAPICustomerServiceActivity cs = (MAPICustomerServiceActivity) started.get(started.size() - 1).recreate().get();
        assertEquals("대기중인 주문|FAQ|Feedback|My feedback|", tabs(cs));
        assertTrue(page(cs, PendingOrderFragment.class) != null);
    }

    @Test
    public void expiredTokenShowsAccountErrorOnListAndServerDescOnSubmit() throws Exception {
        main = launch();
        login(main);
        // The token expires before opening, so the list load fails. The toast joins 110013 and the
        // account-exception text with a colon.
        setToken("expired");
        MAPICustomerServiceActivity cs = open(new SDKParams());
        waitFor(() -> ("110013:" + cs.getString(R.string.bbg_tips_account_exception)).equals(ShadowToast.getTextOfLatestToast()));

        View form = page(cs, SubmitQuestionFragment.class).getView();
        chooseType(form, 4);
        ((EditText) form.findViewById(R.id.input_content_et)).setText("Hello");
        // Submitting with the expired token shows the server's desc instead, and the typed content
        // is kept.
        form.findViewById(R.id.submit_button).performClick();
        waitFor(() -> "invalid access token".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Hello", ((EditText) form.findViewById(R.id.input_content_et)).getText().toString());
    }

    @Test
    public void pendingOrdersResendAndDropConfirmedReceipts() throws Exception {
        main = launch();
        login(main);
        // Saves two receipts: one for an order the server created, one with an order number it
        // never saw.
        storeReceipts();
        MAPICustomerServiceActivity cs = open(new SDKParams());
        assertEquals("대기중인 주문|FAQ|Feedback|My feedback|", tabs(cs));
        ListView orders = page(cs, PendingOrderFragment.class).getView().findViewById(R.id.fragment_pending_list);
        View known = row(orders, 0);
        // The row title joins product name and price with two spaces.
        assertEquals(cs.getString(R.string.bbg_text_pending_item, "Gems  $0.99"), text(known, R.id.fragment_pending_title));

        // The resend of the unknown receipt is refused with the server's message, and both
        // receipts stay saved.
        row(orders, 1).findViewById(R.id.fragment_pending_btn).performClick();
        waitFor(() -> "order not found".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(2, PreferenceStore.getPaymentResults(main).size());
        // The resend of the known receipt marks the order PAID, records a payment with its channel
        // order number and removes that receipt, leaving DZ-unknown.
        known.findViewById(R.id.fragment_pending_btn).performClick();
        waitFor(() -> orders.getAdapter().getCount() == 1);
        assertEquals("DZ-unknown", PreferenceStore.getPaymentResults(main).get(0).getOrderNum());
        assertEquals("PAID", server.getOrders().get(0).get("status"));
        assertEquals("pay-1", server.getPayments().get(0).get("channelOrderNum"));

        // With no user the resend sends nothing and takes its loading indicator down.
        PreferenceStore.removeObject(main, PreferenceStore.CURRENT_LOGIN_USER);
        int requests = server.getRequests().size();
        row(orders, 0).findViewById(R.id.fragment_pending_btn).performClick();
        // Running the main looper lets the resend's posted work finish before the dialog and the
        // request count are checked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(requests, server.getRequests().size());
    }

    @Test
    public void payScreenStartsServiceThatResendsEveryReceipt() throws Exception {
        main = launch();
        login(main);
        storeReceipts();
        SDKParams pay = new SDKParams();
        pay.put("pay_way", "samsung");
        // Opening the pay screen with the samsung way starts DraviZaService. Robolectric only
        // records started services, so the loop drains them and runs each DraviZaService start
        // with its own start id.
        DraviZaSdk.defaultSdk().pay(main, pay);
        startNext(main);
        Intent service;
        int started = 0;
        while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (service.getComponent() != null && DraviZaService.class.getName().equals(service.getComponent().getClassName())) {
                Robolectric.buildService(DraviZaService.class, service).create().startCommand(0, ++started);
            }
        }
        // Two service starts give two POSTs to /payments. The server keeps only the known order's
        // payment, so DZ-unknown stays saved.
        assertEquals(2, started);
        waitFor(() -> server.getPayments().size() == 1 && PreferenceStore.getPaymentResults(main).size() == 1);
        assertEquals("DZ-unknown", PreferenceStore.getPaymentResults(main).get(0).getOrderNum());
        assertEquals(2, count("POST", "/payments"));
    }

    // ---- helpers ----

    private Activity served;

    /**
     * Builds role and zone parameters, used both to open the screen and to submit role data.
     */
    private static SDKParams role(String id, String name, String zone, String zoneName) {
        SDKParams params = new SDKParams();
        params.put("role_id", id);
        params.put("role_name", name);
        params.put("zone_id", zone);
        params.put("zone_name", zoneName);
        return params;
    }

    /** Replaces the stored user's token; returns the old one. */
    private String setToken(String token) {
        MAPIUser user = PreferenceStore.getCurrentLoginUser(main);
        String old = user.getToken();
        user.setToken(token);
        // Writes the changed user back so later requests read the new token.
        PreferenceStore.setCurrentLoginUser(main, user);
        return old;
    }

    private MAPICustomerServiceActivity open(SDKParams params) throws Exception {
        DraviZaSdk.defaultSdk().openCustomerService(main, params);
        MAPICustomerServiceActivity cs = startNext(main);
        served = cs;
        // Waits until the list page has a view, because list(), submit() and page() lookups would
        // otherwise hit null.
        waitFor(() -> page(cs, QuestionReplyFragment.class) != null);
        return cs;
    }

    /** Opens the screen, submits a question, adds a staff answer and opens the question. */
    private MAPIQuestionReplyActivity openQuestion() throws Exception {
        // Each reply test starts from a fresh launch and login. The staff reply is added before
        // the row is tapped, so the reply screen loads it.
        main = launch();
        login(main);
        MAPICustomerServiceActivity cs = open(new SDKParams());
        submit(cs, 1, "My question");
        server.addStaffReply(questionId(0), "We are checking", "staff07");
        ListView list = list(cs);
        list.performItemClick(row(list, 0), 0, 0);
        MAPIQuestionReplyActivity reply = startNext(cs);
        // Two adapter items: the question header and the staff reply.
        waitFor(() -> reply.<ListView>findViewById(R.id.listview).getAdapter().getCount() == 2);
        return reply;
    }

    private void storeReceipts() {
        // A one-element array lets the anonymous callback set the order number, and waitFor blocks
        // until it arrives.
        final String[] orderNum = new String[1];
        Map<String, String> order = new HashMap<>();
        order.put("productId", "gems");
        GameSdkManager.getInstance().createOrder(main, order, new CreateOrderCallback() {
            @Override
            public void CreateOrderSuccess(String num) {
                orderNum[0] = num;
            }

            @Override
            public void CreateOrderFail(int code, String message) {
                // A failed order creation fails the test at once.
                fail(message);
            }
        });
        waitFor(() -> orderNum[0] != null);
        // The first receipt points at the created order; the second points at an order number the
        // server never issued.
        PreferenceStore.addPaymentResult(main, receipt(orderNum[0], "pay-1"));
        PreferenceStore.addPaymentResult(main, receipt("DZ-unknown", "pay-2"));
    }

    private static PaymentResult receipt(String orderNum, String channelOrderNum) {
        PaymentResult result = new PaymentResult();
        result.setOrderNum(orderNum);
        result.setChannelOrderNum(channelOrderNum);
        // Fixed purchase data, so the pending row title reads "Gems  $0.99".
        result.setPayResult("{}");
        result.setPurchaseDate("2024-01-02 03:04:05");
        result.setProductName("Gems");
        result.setPriceText("$0.99");
        return result;
    }

    /** Fills the feedback form and submits it; waits until the list tab has reloaded. */
    private void submit(MAPICustomerServiceActivity cs, int type, String content) {
        // The expected list size comes from the server's complaint count before submitting, so it
        // assumes the list already mirrors the server.
        int questions = server.getComplaints().size();
        View form = page(cs, SubmitQuestionFragment.class).getView();
        chooseType(form, type);
        ((EditText) form.findViewById(R.id.input_content_et)).setText(content);
        form.findViewById(R.id.submit_button).performClick();
        waitFor(() -> list(cs).getAdapter().getCount() == questions + 1);
    }

    private static void chooseType(View form, int which) {
        // Opens the type picker and taps the item at position which. No row view is passed.
        form.findViewById(R.id.question_type_layout).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getListView().performItemClick(null, which, which);
    }

    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Taps the empty photo slot and answers the picker with the uri. */
    private static void pick(Activity cs, SubmitQuestionFragment form, String uri) {
        RecyclerView photos = form.getView().findViewById(R.id.add_photo_list);
        // The photo list's first child is taken as the empty add slot, so this holds only while no
        // photo comes before it.
        photos.getChildAt(0).findViewById(R.id.comment_image).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(cs).getNextStartedActivityForResult();
        // The tap must start an ACTION_PICK for a result. The uri is returned as its data with
        // RESULT_OK.
        assertEquals(Intent.ACTION_PICK, picker.intent.getAction());
        shadowOf(cs).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse(uri)));
    }

    private long questionId(int index) {
        // Reads the id through Number, whatever numeric type the server's map holds.
        return ((Number) server.getComplaints().get(index).get("id")).longValue();
    }

    private int count(String method, String pathEnd) {
        int n = 0;
        for (Map<String, String> request : server.getRequests()) {
            // Matches the method and the path suffix. For example, "/complaints/replications/5"
            // does not end with "/complaints", so reply updates are not counted as complaint
            // calls.
            if (method.equals(request.get("method")) && request.get("path").endsWith(pathEnd)) {
                n++;
            }
        }
        return n;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Fragment> T page(MAPICustomerServiceActivity cs, Class<T> type) {
        List<Fragment> fragments = cs.getSupportFragmentManager().getFragments();
        for (Fragment fragment : fragments) {
            // Returns the first fragment of the type whose view exists and skips ones not yet
            // created. null tells waitFor loops to keep waiting.
            if (type.isInstance(fragment) && fragment.getView() != null) {
                return (T) fragment;
            }
        }
        return null;
    }

    private static String tabs(MAPICustomerServiceActivity cs) {
        // The tab layout's first child holds one TextView per title. Each title gets a trailing
        // "|", giving for example "FAQ|Feedback|My feedback|".
        ViewGroup strip = (ViewGroup) ((ViewGroup) cs.findViewById(R.id.sliding_tab_layout)).getChildAt(0);
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < strip.getChildCount(); i++) {
            titles.append(((TextView) strip.getChildAt(i)).getText()).append('|');
        }
        return titles.toString();
    }

    private static ListView list(MAPICustomerServiceActivity cs) {
        return page(cs, QuestionReplyFragment.class).getView().findViewById(R.id.question_list_view);
    }

    /** The row the list's adapter shows at a position (header rows count). */
    private static View row(ListView list, int position) {
        // Asks the adapter for a fresh view with no recycled one, shifted past the list's header
        // views. Position 0 is then the first adapter row even when the list has headers.
        return list.getAdapter().getView(position + list.getHeaderViewsCount(), null, list);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
