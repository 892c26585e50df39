/*
 * Runs one Facebook social action chosen by the social_action value in the launching intent: a
 * direct share, a share whose content is first fetched from the client configure endpoint, or a
 * game invite. Share outcomes are reported by publishing ON_FACEBOOK_SHARE_SUCCESS or
 * ON_FACEBOOK_SHARE_FAILED through EventPublisher, while invite outcomes are only logged. Each
 * dialog registers its callback with callbackManager, and onActivityResult forwards results to it
 * so the callback receives the dialog's result. Every callback and error path finishes the
 * activity, so it lives only as long as one action.
 */
package com.draviza.sdk.common;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.draviza.sdk.core.ApiUrls;
import com.draviza.sdk.event.EventPublisher;
import com.draviza.sdk.event.SDKEventKey;
import com.draviza.sdk.log.DebugLog;
import com.draviza.sdk.lib.network.HttpManager;
import com.draviza.sdk.lib.network.callback.MainThreadCallback;
import com.draviza.sdk.param.SDKParams;
import com.draviza.sdk.support.LoadingManager;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.model.ShareContent;
import com.facebook.share.model.ShareHashtag;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.GameRequestDialog;
import com.facebook.share.widget.ShareDialog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BbgSocialActivity extends BaseActivity {
    /**
     * Results arriving with either request code are passed to callbackManager; results with any
     * other code are handled only by the superclass.
     */
    public static final int FACEBOOK_SHARE_REQUEST_CODE = 64207;
    public static final int FACEBOOK_INVITE_REQUEST_CODE = 64210;

    /**
     * Created anew on each share call and reused by the invite dialog if already present; null
     * until one of them runs.
     */
    private CallbackManager callbackManager;
    private String action;

    /**
     * Asks the server for share content with type=share, copies shareContentUrl, shareTag and
     * shareQuote into the same keys shareFacebookContent reads, and hands over to it. Any failure
     * publishes ON_FACEBOOK_SHARE_FAILED and finishes.
     */
    private void requestRemoteShare() {
        Map<String, String> params = new HashMap<>();
        params.put("type", "share");
        String url = ApiUrls.getInstance().getClientConfigureUrl();
        HttpManager.getInstance().getJson(url, params, new MainThreadCallback() {
            @Override
            public void onSuccess(JSONObject json) {
                // A missing code counts as 1, so only an explicit 0 is treated as success.
                int code = json.optInt("code", 1);
                if (code == 0) {
                    try {
                        // getJSONObject throws JSONException when data is missing or is not an
                        // object, which lands in the catch below.
                        JSONObject data = json.getJSONObject("data");
                        if (data == null) {
                            EventPublisher.instance().publish(SDKEventKey.ON_FACEBOOK_SHARE_FAILED, "Facebook share fail");
                            finish();
                            return;
                        }

                        // optString gives an empty string for a missing key, and the share builder
                        // then skips that field.
                        String shareContentUrl = data.optString("shareContentUrl");
                        String shareTag = data.optString("shareTag");
                        String shareQuote = data.optString("shareQuote");

                        SDKParams sdkParams = new SDKParams();
                        sdkParams.put("facebook_share_content_url", shareContentUrl);
                        sdkParams.put("facebook_share_quote", shareQuote);
                        sdkParams.put("facebook_share_tag", shareTag);

                        shareFacebookContent(sdkParams);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        EventPublisher.instance().publish(SDKEventKey.ON_FACEBOOK_SHARE_FAILED, "Facebook share fail");
                        finish();
                    }
                } else {
                    EventPublisher.instance().publish(SDKEventKey.ON_FACEBOOK_SHARE_FAILED, "Facebook share fail");
                    finish();
                }
            }

            @Override
            public void onError(int errCode, String errMsg) {
                EventPublisher.instance().publish(SDKEventKey.ON_FACEBOOK_SHARE_FAILED, "Facebook share fail");
                finish();
            }
        });
    }

    /**
     * Builds a link share, or a photo share when facebook_share_image_uri is non-empty, and shows
     * it through ShareDialog. A null params object fails at once with a published failure event.
     */
    public void shareFacebookContent(SDKParams data) {
        if (data == null) {
            EventPublisher.instance().publish(SDKEventKey.ON_FACEBOOK_SHARE_FAILED, "share content is null");
            finish();
            return;
        }

        String shareContentUrl = data.get("facebook_share_content_url", "");
        String shareTag = data.get("facebook_share_tag", "");
        String shareQuote = data.get("facebook_share_quote", "");

        String imageUri = data.get("facebook_share_image_uri", "");

        // Created before the dialog so that registerCallback below has a manager; a second call
        // replaces the earlier one.
        callbackManager = CallbackManager.Factory.create();
        ShareDialog dialog = new ShareDialog(this);

        FacebookCallback<Sharer.Result> shareFacebookCallback = new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
                // Dismissed in every outcome because the remote-share path showed the indicator
                // before its request.
                LoadingManager.getInstance().dismiss();
                DebugLog.debug("facebook share success" + result.getPostId());
                EventPublisher.instance().publish(SDKEventKey.ON_FACEBOOK_SHARE_SUCCESS);
                finish();
            }

            @Override
            public void onCancel() {
                LoadingManager.getInstance().dismiss();
                DebugLog.debug("facebook share cancel");
                EventPublisher.instance().publish(SDKEventKey.ON_FACEBOOK_SHARE_FAILED, "facebook share canceled");
                finish();
            }

            @Override
            public void onError(FacebookException error) {
                LoadingManager.getInstance().dismiss();
                DebugLog.debug("facebook share error, error:" + error);
                EventPublisher.instance().publish(SDKEventKey.ON_FACEBOOK_SHARE_FAILED, "facebook error:" + error);
                finish();
            }
        };

        dialog.registerCallback(callbackManager, shareFacebookCallback);
        ShareContent content;
        // Link share: the URL, hashtag and quote are each set only when non-empty, and the tag
        // gets a leading #, so shareTag "win" becomes "#win".
        if (imageUri.isEmpty()) {
            ShareLinkContent.Builder shareLinkBuilder = new ShareLinkContent.Builder();
            if (!TextUtils.isEmpty(shareContentUrl)) {
                shareLinkBuilder.setContentUrl(Uri.parse(shareContentUrl));
            }

            if (!TextUtils.isEmpty(shareTag)) {
                shareLinkBuilder.setShareHashtag(new ShareHashtag.Builder().setHashtag("#" + shareTag).build());
            }

            if (!TextUtils.isEmpty(shareQuote)) {
                shareLinkBuilder.setQuote(shareQuote);
            }

            content = shareLinkBuilder.build();
        } else {
            // The photo share has no separate quote here, so tag and quote are merged into the
            // hashtag text. Tag "win" with quote "Join us" gives "#win Join us"; with both empty,
            // the hashtag is an empty string.
            SharePhotoContent.Builder photoContentBuilder = new SharePhotoContent.Builder();

            Uri uri = Uri.parse(imageUri);
            SharePhoto sharePhoto = new SharePhoto.Builder()
                    .setImageUrl(uri)
                    .build();
            photoContentBuilder.addPhoto(sharePhoto);

            StringBuilder stringBuilder = new StringBuilder();
            if (!TextUtils.isEmpty(shareTag)) {
                stringBuilder.append("#")
                        .append(shareTag)
                        .append(" ");
            }

            if (!TextUtils.isEmpty(shareQuote)) {
                stringBuilder.append(shareQuote);
            }

            photoContentBuilder.setShareHashtag(new ShareHashtag.Builder().setHashtag(stringBuilder.toString()).build());
            content = photoContentBuilder.build();
        }

        // When the dialog cannot show this content, the error callback is called directly, so the
        // failure event and finish happen just as for a Facebook error.
        if (dialog.canShow(content)) {
            dialog.show(content);
        } else {
            shareFacebookCallback.onError(new FacebookException("Facebook can not show dialog"));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == FACEBOOK_SHARE_REQUEST_CODE || requestCode == FACEBOOK_INVITE_REQUEST_CODE) {
            if (callbackManager != null) {
                callbackManager.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // The launcher must put an SDKParams under sdk_params; if the extra is missing, params is
        // null and the get call below throws.
        SDKParams params = (SDKParams) intent.getSerializableExtra("sdk_params");
        action = params.get("social_action", "");
        // An unrecognised or empty action starts nothing and leaves the activity open.
        if (action.equals("action_facebook_share")) {
            shareFacebookContent(params);
        } else if (action.equals("action_facebook_invite")) {
            showInviteDialog(params);
        } else if (action.equals("action_facebook_remote_share")) {
            // Only this path shows the loading indicator, which covers the network request; the
            // share callbacks dismiss it.
            LoadingManager.getInstance().show(this);
            requestRemoteShare();
        }
    }

    /**
     * Opens a Facebook game request limited to people not yet using the app, with
     * facebook_invite_content as its message. Its callbacks only log, dismiss loading and finish;
     * no SDK event is published for invites.
     */
    public void showInviteDialog(SDKParams params) {
        if(callbackManager == null) {
            callbackManager = CallbackManager.Factory.create();
        }

        String message = params.get("facebook_invite_content", "");
        GameRequestDialog requestDialog = new GameRequestDialog(this);
        FacebookCallback<GameRequestDialog.Result> gameRequestResultFacebookCallback = new FacebookCallback<GameRequestDialog.Result>() {
            @Override
            public void onSuccess(GameRequestDialog.Result result) {
                LoadingManager.getInstance().dismiss();
                finish();
            }

            @Override
            public void onCancel() {
                DebugLog.debug("Facebook invite canceled");
                LoadingManager.getInstance().dismiss();
                finish();
            }

            @Override
            public void onError(FacebookException error) {
                DebugLog.debug("Facebook invite failed, Error:" + error.getMessage());
                LoadingManager.getInstance().dismiss();
                finish();
            }
        };
        requestDialog.registerCallback(callbackManager, gameRequestResultFacebookCallback);

        GameRequestContent content = new GameRequestContent.Builder()
                .setMessage(message)
                .setFilters(GameRequestContent.Filters.APP_NON_USERS)
                .build();

        requestDialog.show(content);
    }
}
