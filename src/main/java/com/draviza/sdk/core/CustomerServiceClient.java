/*
 * Sends customer-service requests for the logged-in player: posting feedback, listing questions,
 * loading and adding replies, closing or deleting a question, rating a reply and fetching
 * credentials. Most methods take the user either from PreferenceStore or as an argument. Each
 * builds a URL from ApiUrls, often with an id appended, and sends it through HttpManager with the
 * user's token. The JSON-parsing methods treat "code" 0 as success and pass any other code to the
 * caller's callback together with "desc". Several methods also hide the shared LoadingManager
 * indicator, and some show it before sending.
 */
package com.draviza.sdk.core;

import android.text.TextUtils;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.draviza.sdk.SdkManager;
import com.draviza.sdk.api.model.MAPIUser;
import com.draviza.sdk.customerservice.callback.CloseQuestionCallback;
import com.draviza.sdk.customerservice.callback.CredentialsCallback;
import com.draviza.sdk.customerservice.callback.CustomerServiceCallback;
import com.draviza.sdk.customerservice.callback.DeleteCallback;
import com.draviza.sdk.customerservice.callback.FeedbackCallback;
import com.draviza.sdk.customerservice.callback.QuestionListCallback;
import com.draviza.sdk.customerservice.callback.QuestionRepliesCallback;
import com.draviza.sdk.lib.network.HttpManager;
import com.draviza.sdk.lib.network.callback.MainThreadCallback;
import com.draviza.sdk.support.DeviceUtil;
import com.draviza.sdk.support.LoadingManager;
import com.draviza.sdk.support.PreferenceStore;
import com.draviza.sdk.support.ResourceUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomerServiceClient {

    /**
     * Returns the one shared instance. The JVM initializes InstanceHolder only on first use, so
     * the instance is created lazily and exactly once without explicit locking.
     */
    public static CustomerServiceClient getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private CustomerServiceClient() {
    }

    private static class InstanceHolder {
        private static final CustomerServiceClient INSTANCE = new CustomerServiceClient();
    }

    /**
     * Posts a reply to question questionId as form fields. Both outcomes hide the loading
     * indicator, and the callback receives either onSuccess() or onFailure(code, desc).
     */
    public void submitReply(final AppCompatActivity activity, long questionId, String content, final CustomerServiceCallback callback) {
        final MAPIUser user = PreferenceStore.getCurrentLoginUser(activity);
        // With no stored user, or with an empty user id, the call fails at once with code 510004
        // and the localized account-exception text, and no request is sent. The same guard opens
        // loadReplies, closeQuestion and submitFeedback.
        if (user == null || TextUtils.isEmpty(user.getId())) {
            callback.onFailure(510004, activity.getString(ResourceUtil.getStringResId(activity, "bbg_tips_account_exception")));
            return;
        }

        final String url = ApiUrls.getInstance().getComplaintReplicationsUrl();
        Map<String, String> formBody = new HashMap<>();
        // Concatenation turns the long into text, e.g. 42 becomes "42".
        formBody.put("questionId", "" + questionId);
        formBody.put("content", content);
        formBody.put("fromUser", "0");

        HttpManager.getInstance().postWithToken(url, formBody, user.getToken(), new MainThreadCallback() {
            @Override
            public void onSuccess(JSONObject json) {
                LoadingManager.getInstance().hide();
                // A reply with no "code" field defaults to 1 and so counts as a failure:
                // {"desc":"busy"} leads to onFailure(1, "busy"). A missing desc yields an empty
                // string.
                int code = json.optInt("code", 1);
                String desc = json.optString("desc");
                if (code != 0) {
                    callback.onFailure(code, desc);
                } else {
                    callback.onSuccess();
                }
            }

            @Override
            public void onError(int code, String errorMessage) {
                callback.onFailure(code, errorMessage);
                LoadingManager.getInstance().hide();
            }
        });
    }

    /**
     * Fetches the replies to one question and hands the "data.list" array to the callback. The
     * loading indicator is shown before the request and hidden on either outcome.
     */
    public void loadReplies(final AppCompatActivity activity, long questionId, final QuestionRepliesCallback callback) {
        MAPIUser user = PreferenceStore.getCurrentLoginUser(activity);
        if (user == null || TextUtils.isEmpty(user.getId())) {
            callback.onFailure(510004, activity.getString(ResourceUtil.getStringResId(activity, "bbg_tips_account_exception")));
            return;
        }
        LoadingManager.getInstance().show(activity);
        // The id is appended directly to the detail URL with no separator added, so the base from
        // ApiUrls must already end where the id belongs.
        final String url = ApiUrls.getInstance().getComplaintReplicationDetailUrl() + questionId;
        Map<String, String> params = new HashMap<String, String>();
        //only take first 100 replies
        params.put("pageNo", "0");
        params.put("pageSize", "100");
        HttpManager.getInstance().getJson(url, params, user.getToken(), new MainThreadCallback() {
            @Override
            public void onSuccess(JSONObject json) {
                Log.d("ReplyResponse", json.toString());
                LoadingManager.getInstance().hide();
                int code = json.optInt("code", 1);
                String desc = json.optString("desc");
                if (code != 0) {
                    // Code 110013 is reported with the localized account-exception text prefixed
                    // by the code, i.e. "110013:" followed by that text, instead of the server's
                    // desc.
                    if (code == 110013) {
                        callback.onFailure(110013, "110013:" + activity.getString(ResourceUtil.getStringResId(activity, "bbg_tips_account_exception")));
                    } else {
                        callback.onFailure(code, desc);
                    }
                } else {
                    JSONObject dataJson = json.optJSONObject("data");
                    // A missing "data" object or "list" array is not treated as an error:
                    // onSuccess then receives null, so callbacks must accept a null array.
                    JSONArray repliesJson = dataJson == null ? null : dataJson.optJSONArray("list");
                    callback.onSuccess(repliesJson);
                }
            }

            @Override
            public void onError(int code, String errorMessage) {
                callback.onFailure(code, errorMessage);
                LoadingManager.getInstance().hide();
            }
        });
    }

    /**
     * Closes a question by posting with no form body to the detail URL plus the id. The loading
     * indicator is shown first and hidden on either outcome.
     */
    public void closeQuestion(final AppCompatActivity activity, long questionId, final CloseQuestionCallback callback) {
        MAPIUser user = PreferenceStore.getCurrentLoginUser(activity);
        if (user == null || TextUtils.isEmpty(user.getId())) {
            callback.onFailure(510004, activity.getString(ResourceUtil.getStringResId(activity, "bbg_tips_account_exception")));
            return;
        }

        LoadingManager.getInstance().show(activity);
        final String url = ApiUrls.getInstance().getComplaintDetailUrl() + questionId;
        HttpManager.getInstance().postWithToken(url, null, user.getToken(), new MainThreadCallback() {
            @Override
            public void onSuccess(JSONObject json) {
                LoadingManager.getInstance().hide();
                int code = json.optInt("code", 1);
                String desc = json.optString("desc");
                if (code != 0) {
                    callback.onFailure(code, desc);
                } else {
                    callback.onSuccess();
                }
            }

            @Override
            public void onError(int code, String errorMessage) {
                callback.onFailure(code, errorMessage);
                LoadingManager.getInstance().hide();
            }
        });
    }

    /**
     * Rates a reply with a star value, using a token supplied by the caller. No result is reported
     * back: a failure is ignored and a response is only logged.
     */
    public void rateReply(AppCompatActivity activity, long replyId, int rating, String token) {
        String url = ApiUrls.getInstance().getComplaintReplicationItemUrl() + replyId;
        Map<String, String> formBody = new HashMap<String, String>();
        formBody.put("replyId", String.valueOf(replyId));
        formBody.put("star", String.valueOf(rating));
        // Uses a plain OkHttp Callback, so the body is never parsed as JSON and no "code" check
        // takes place.
        HttpManager.getInstance().putWithToken(url, formBody, token, new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {

                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        Log.d("ReplyResponse", response.toString());
                        // Closing the response releases its body and connection, which OkHttp
                        // expects whenever the body is not consumed.
                        response.close();
                    }
                }
        );
    }

    /**
     * Lists up to 50 questions for the given user and the current game id. The user must be
     * non-null because its id and token are read without a check. The loading indicator is hidden
     * on either outcome but is not shown here.
     */
    public void loadQuestionList(final AppCompatActivity activity, final MAPIUser user, final QuestionListCallback callback) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("gameId", SdkManager.getInstance().getGameId());
        params.put("userId", user.getId());
        params.put("pageNo", "0");
        params.put("pageSize", "50");
        HttpManager.getInstance().getJson(ApiUrls.getInstance().getComplaintListUrl(), params, user.getToken(), new MainThreadCallback() {
            @Override
            public void onSuccess(JSONObject json) {
                LoadingManager.getInstance().hide();
                int code = json.optInt("code", 1);
                String desc = json.optString("desc");
                if (code != 0) {
                    if (code == 110013) {
                        // As in loadReplies, 110013 is replaced by the localized account-exception
                        // text with the code as prefix.
                        callback.onFailure(110013, "110013:" + activity.getString(ResourceUtil.getStringResId(activity, "bbg_tips_account_exception")));
                    } else {
                        callback.onFailure(code, desc);
                    }
                } else {
                    JSONObject dataJson = json.optJSONObject("data");
                    // As in loadReplies, a missing data object or list array gives
                    // onSuccess(null).
                    JSONArray questionJson = dataJson == null ? null : dataJson.optJSONArray("list");
                    callback.onSuccess(questionJson);
                }
            }

            @Override
            public void onError(int code, String errorMessage) {
                LoadingManager.getInstance().hide();
                callback.onFailure(code, errorMessage);
            }
        });
    }

    /**
     * Fetches the object at "data.credentials" from the files-token URL. The user must be
     * non-null, and this method neither shows nor hides the loading indicator.
     */
    public void getCredentials(final AppCompatActivity activity, MAPIUser user, final CredentialsCallback callback) {
        final String url = ApiUrls.getInstance().getFilesTokenUrl();
        HttpManager.getInstance().getJson(url, null, user.getToken(), new MainThreadCallback() {
            @Override
            public void onSuccess(JSONObject json) {
                int code = json.optInt("code", 1);
                String desc = json.optString("desc");

                JSONObject credentialsJson = null;
                // getJSONObject throws JSONException when "data" or "credentials" is absent or not
                // an object. The exception is printed and credentialsJson stays null.
                try {
                    credentialsJson = json.getJSONObject("data").getJSONObject("credentials");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Missing credentials fail even when code is 0, e.g. {"code":0} gives onFailure(0,
                // ""). Credentials that are present fail too if the code is nonzero.
                if (credentialsJson == null) {
                    callback.onFailure(code, desc);
                } else {
                    if (code != 0) {
                        callback.onFailure(code, desc);
                    } else {
                        callback.onSuccess(credentialsJson);
                    }
                }
            }

            @Override
            public void onError(int code, String errorMessage) {
                callback.onFailure(code, errorMessage);
            }
        });
    }

    /**
     * Submits a feedback entry with device details and optional role and server fields. It does
     * not touch the loading indicator.
     */
    public void submitFeedback(final AppCompatActivity activity, final String type, final String content,
                               final String imageUrl, final String roleId, final String roleName,
                               final String serverId, final String serverName, final FeedbackCallback callback) {
        MAPIUser user = PreferenceStore.getCurrentLoginUser(activity);
        if (user == null || TextUtils.isEmpty(user.getId())) {
            callback.onFailure(510004, activity.getString(ResourceUtil.getStringResId(activity, "bbg_tips_account_exception")));
            return;
        }

        final String url = ApiUrls.getInstance().getComplaintsUrl();
        Map<String, String> formBody = new HashMap<String, String>();
        // Role and server fields are sent only when both roleId and serverId are non-null.
        // roleName and serverName then go in as given, even if null.
        if (roleId != null && serverId != null) {
            formBody.put("roleId", roleId);
            formBody.put("roleName", roleName);
            formBody.put("serverId", serverId);
            formBody.put("serverName", serverName);
        }
        formBody.put("type", type);
        formBody.put("content", content);
        // os is always "android"; osVersion and model come from DeviceUtil.
        formBody.put("os", "android");
        formBody.put("osVersion", DeviceUtil.getOsVersion());
        formBody.put("model", DeviceUtil.getModel());
        // picUrl is put even when imageUrl is null. HashMap accepts the null value, and
        // HttpManager decides how it is sent.
        formBody.put("picUrl", imageUrl);

        HttpManager.getInstance().postWithToken(url, formBody, user.getToken(), new MainThreadCallback() {
            @Override
            public void onSuccess(JSONObject json) {
                int code = json.optInt("code", 1);
                String desc = json.optString("desc");
                if (code != 0) {
                    callback.onFailure(code, desc);
                } else {
                    callback.onSuccess();
                }
            }

            @Override
            public void onError(int code, String errorMessage) {
                callback.onFailure(code, errorMessage);
            }
        });
    }

    /**
     * Deletes a question using the passed-in user, which must be non-null. The loading indicator
     * is shown first and hidden after the callback on every outcome.
     */
    public void deleteQuestion(AppCompatActivity activity, long questionId, MAPIUser user, final DeleteCallback callback) {
        LoadingManager.getInstance().show(activity);
        final String url = ApiUrls.getInstance().getComplaintItemUrl() + questionId;
        // The delete carries no parameters; the question is identified only by the id at the end
        // of the URL.
        HttpManager.getInstance().deleteJson(url, null, user.getToken(), new MainThreadCallback() {
            @Override
            public void onSuccess(JSONObject json) {
                int code = json.optInt("code", 1);
                String desc = json.optString("desc");
                if (code != 0) {
                    callback.onFailure(code, desc);
                    LoadingManager.getInstance().hide();
                } else {
                    callback.onSuccess();
                    LoadingManager.getInstance().hide();
                }
            }

            @Override
            public void onError(int code, String errorMessage) {
                callback.onFailure(code, errorMessage);
                LoadingManager.getInstance().hide();
            }
        });
    }
}
