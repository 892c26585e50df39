/*
 * Shows a web page in an in-app WebView with a bottom bar for back, refresh, forward and close, or
 * routes a deep link without showing anything. onCreate picks the mode from the intent. SDKParams
 * under sdk_params load their web_url. A data URI with no params is parsed into a query map, and
 * its linkAction decides between loading jumpLink here, opening it outside with ACTION_VIEW, or
 * forwarding the whole map as an ON_IN_APP_MESSAGE event. showPage sets the layout, configures the
 * WebView and builds the bar, and onDestroy tears the WebView down if one was created.
 */
package com.draviza.sdk.common;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.draviza.sdk.DraviZaSdk;
import com.draviza.sdk.R;
import com.draviza.sdk.event.SDKEventKey;
import com.draviza.sdk.param.SDKParams;

import java.util.HashMap;

public class InAppWebActivity extends BaseActivity {

    private LinearLayout adLayout;
    /**
     * Null until showPage runs, which is why onDestroy checks it.
     */
    private WebView webView;
    private SDKParams sdkParams;

    /**
     * Configures the WebView found in the current layout, so it must run after setContentView.
     * JavaScript and DOM storage are on, zoom is off, scrollbars are hidden and the view never
     * takes focus.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView(String url) {
        webView = this.findViewById(R.id.ad_item);
        final WebSettings webSettings = webView.getSettings();
        webSettings.setDefaultTextEncodingName("utf-8");
        //启用js
        webSettings.setJavaScriptEnabled(true);
        //启用dom缓存
        webSettings.setDomStorageEnabled(true);
        //缩放
        webSettings.setSupportZoom(false);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setUseWideViewPort(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        //滚动条
        webView.setVerticalScrollBarEnabled(false);
        webView.setVerticalScrollbarOverlay(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setHorizontalScrollbarOverlay(false);
        //不获取焦点
        webView.setFocusable(false);
        webView.setFocusableInTouchMode(false);
        //设置一个WebView视图的客户端，避免点击跳转到系统浏览器
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onLoadResource(WebView webView, String url) {
                super.onLoadResource(webView, url);
            }

            @Override
            public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
                super.onReceivedError(webView, errorCode, description, failingUrl);
            }
        });
        webView.loadUrl(url);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent i = getIntent();
        sdkParams = (SDKParams) i.getSerializableExtra("sdk_params");
        String uriDataStr = i.getDataString();

        // With neither params nor a data URI there is nothing to show, so the activity closes at
        // once.
        if (null == sdkParams && null == uriDataStr) {
            finish();
            return;
        }

        if (null != uriDataStr && null == sdkParams) {
            // indexOf returns -1 when there is no '?', so substring(0) keeps the whole string. For
            // a data string ending in ?linkAction=inner&jumpLink=X, the map becomes linkAction to
            // inner and jumpLink to X.
            String linkActionStr = uriDataStr.substring(uriDataStr.indexOf("?") + 1);
            String[] params = linkActionStr.split("&");
            HashMap<String, String> map = new HashMap<>();
            for (String str : params) {
                // A parameter without a value, or a link without a query, adds nothing.
                if (str.split("=").length > 1) {
                    map.put(str.split("=")[0], str.split("=")[1]);
                }
            }
            //不同action的处理逻辑分开
            //内部webview拦截的处理逻辑
            if (map.containsKey("linkAction") && map.get("linkAction").equals("inner") && map.containsKey("jumpLink")) {
                // Inner links stay open in this activity, and jumpLink is loaded as given.
                showPage(map.get("jumpLink"));
                //外部webview拦截的处理逻辑
            } else if (map.containsKey("linkAction") && map.get("linkAction").equals("outer") && map.containsKey("jumpLink")) {
                try {
                    Uri uri = Uri.parse(map.get("jumpLink"));
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setData(uri);
                    startActivity(intent);
                } catch (Exception e) {
                    // If parsing fails or startActivity finds no handler for the URI, the
                    // exception message is shown in a toast; either way the activity finishes
                    // next.
                    Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }

                finish();
                return;

            } else if (!map.containsKey("linkAction") && map.size() > 0) {
                // A query map without linkAction is passed whole to the SDK event; for example,
                // a=1&b=2 sends both keys.
                DraviZaSdk.defaultSdk().sendSdkEvent(SDKEventKey.ON_IN_APP_MESSAGE, map);
                finish();
                return;
            } else {
                // Reached for an empty map, a linkAction other than inner or outer, or inner or
                // outer without jumpLink.
                finish();
                return;
            }
        }

        // Only the case with params and no URI loads web_url; if the key is absent, the empty
        // string is used.
        if (sdkParams != null && null == uriDataStr) {
            showPage(sdkParams.get("web_url", ""));
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (webView != null) {
            // Loading about:blank first stops the current page. clearCache(false) drops the cache
            // but keeps disk files, and destroy then frees the WebView.
            webView.loadUrl("about:blank");
            webView.clearCache(false);
            webView.destroy();
        }
    }

    /**
     * Each call resets the content view, so the WebView and the bar are rebuilt on the new layout.
     */
    public void showPage(String jumplink) {
        setContentView(R.layout.bbg_activity_popup_ad_item);
        adLayout = this.findViewById(R.id.ad_item_layout);
        initWebView(jumplink);
        addNavigationBar();
    }

    /**
     * Builds the bar in code. Back and forward act only when the WebView has history in that
     * direction, and refresh reloads. A zero-width spacer with weight 1 takes the leftover width,
     * so close sits at the right end.
     */
    private void addNavigationBar() {
        LinearLayout bar = new LinearLayout(this);
        bar.setOrientation(LinearLayout.HORIZONTAL);

        int iconDp = 20;

        // back
        ImageView back = new ImageView(this);
        LinearLayout.LayoutParams backLP = new LinearLayout.LayoutParams(dpToPx(iconDp), dpToPx(iconDp));
        // Side margins are twice the rounded 8 dp value, and top and bottom margins are 8 dp.
        backLP.setMargins(dpToPx(8) * 2, dpToPx(8), dpToPx(8) * 2, dpToPx(8));
        back.setBackgroundResource(R.drawable.bbg_webview_back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (webView.canGoBack()) {
                    webView.goBack();
                }
            }
        });
        bar.addView(back, backLP);

        // refresh
        ImageView refresh = new ImageView(this);
        LinearLayout.LayoutParams refreshLP = new LinearLayout.LayoutParams(dpToPx(iconDp), dpToPx(iconDp));
        // Refresh gets side margins three times the 8 dp value, which spaces it wider than its
        // neighbours.
        refreshLP.setMargins(dpToPx(8) * 3, dpToPx(8), dpToPx(8) * 3, dpToPx(8));
        refresh.setBackgroundResource(R.drawable.bbg_webview_refresh);
        refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                webView.reload();
            }
        });
        bar.addView(refresh, refreshLP);

        // go
        ImageView go = new ImageView(this);
        LinearLayout.LayoutParams goLP = new LinearLayout.LayoutParams(dpToPx(iconDp), dpToPx(iconDp));
        goLP.setMargins(dpToPx(8) * 2, dpToPx(8), dpToPx(8) * 2, dpToPx(8));
        go.setBackgroundResource(R.drawable.bbg_webview_go);
        go.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (webView.canGoForward()) {
                    webView.goForward();
                }
            }
        });
        bar.addView(go, goLP);

        // empty
        View empty = new View(this);
        LinearLayout.LayoutParams emptyLP = new LinearLayout.LayoutParams(0, dpToPx(iconDp));
        emptyLP.weight = 1;
        bar.addView(empty, emptyLP);

        // close
        ImageView close = new ImageView(this);
        LinearLayout.LayoutParams closeLP = new LinearLayout.LayoutParams(dpToPx(iconDp), dpToPx(iconDp));
        closeLP.setMargins(dpToPx(8) * 2, dpToPx(8), dpToPx(8) * 2, dpToPx(8));
        close.setBackgroundResource(R.drawable.bbg_webview_close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        bar.addView(close, closeLP);

        // bar
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM
        );

        // The bar is appended as the last child of the ad_item_layout container.
        adLayout.addView(bar, lp);
    }

    /**
     * Rounds to the nearest pixel: at density 2.625, 20 dp gives 52.5 + 0.5 = 53.0, which casts to
     * 53.
     */
    private int dpToPx(float dp) {
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Back presses are ignored, so the close icon is the bar's way out of the page.
     */
    @Override
    public void onBackPressed() {

    }
}
