/*
 * Shows the terms documents in WebViews, in one of two modes chosen by whether the launching
 * intent carries a data string. With a non-empty data string, that one URL loads into the second
 * WebView, and the agree button can be pressed at once. Without one, the protocol and privacy
 * pages load into two WebViews, and the start button is enabled only while both checkboxes are
 * checked. Pressing the button removes the protocol-user record from PreferenceStore and finishes
 * the activity. The back key is ignored, so that button is the only exit this class provides.
 */
package com.draviza.sdk.common;

import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.draviza.sdk.R;
import com.draviza.sdk.support.PreferenceStore;
import com.draviza.sdk.support.ResourceUtil;

public class ProtocolActivity extends BaseActivity implements View.OnClickListener {


    /**
     * Text zoom in percent, applied to both WebViews. It starts at 250 and drops by 100 (250 - 100
     * = 150) only in landscape with a single document; otherwise it stays 250.
     */
    int textZoom = 250;

    TextView titleView;
    WebView webView1;
    WebView webView2;
    CheckBox firstCheckBox;
    CheckBox secondCheckBox;
    Button startButton;
    View protocolLayout;

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.protocol_start_btn) {
            PreferenceStore.removeProtocolUser(getApplicationContext());
            finish();
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String documentUrl = getIntent().getDataString();
        // True only for a non-null, non-empty data string. The same flag picks the mode further
        // down, so layout, zoom and buttons all follow it.
        boolean dialogRead = (documentUrl != null && documentUrl.length()>0)?true:false;
        // The landscape and portrait layouts must both define every view id looked up below, or
        // findViewById returns null there.
        if(this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
            setContentView(R.layout.mapi_view_protocol_landscape_layout);
            if (dialogRead)
                textZoom = textZoom - 100;
        }else{
            setContentView(R.layout.mapi_view_protocol_portrait_layout);
        }

        // String ids are resolved by name at run time. The resulting URLs are used both to load
        // pages and to match the intent URL for the title.
        String protocolUrl = getString( ResourceUtil.getStringId(getApplicationContext(),"bbg_kr_protocol_url") );
        String privacyUrl = getString( ResourceUtil.getStringId(getApplicationContext(),"bbg_kr_privacy_url") );
        String policyUrl = getString( ResourceUtil.getStringId(getApplicationContext(),"bbg_kr_policy_url") );

        protocolLayout   = findViewById(R.id.protocol_layout1);
        secondCheckBox   = (CheckBox) findViewById(R.id.protocol_check2);
        startButton   = (Button) findViewById(R.id.protocol_start_btn);
        // setOnClickListener also makes the button clickable, so the setClickable(false) in the
        // two-document branch must come after this call.
        startButton.setOnClickListener(this);
        titleView         = (TextView) findViewById(R.id.protocol_title2);
        webView2          = (WebView) findViewById(R.id.protocol_webview2);

        webView2.setBackgroundColor(Color.TRANSPARENT);
        WebSettings webSetting2 = webView2.getSettings();
        webSetting2.setDefaultTextEncodingName("utf-8");
        webSetting2.setJavaScriptEnabled(true);
        webSetting2.setSupportZoom(true);
        // Applied here, before the branch, so the second WebView is zoomed in both modes.
        webSetting2.setTextZoom(textZoom);
        webSetting2.setBuiltInZoomControls(false);
        webSetting2.setUseWideViewPort(true);
        webSetting2.setLoadsImagesAutomatically(true);
        webSetting2.setLoadWithOverviewMode(true);
        webSetting2.setBlockNetworkImage(true);
        webSetting2.setDomStorageEnabled(true);
        webSetting2.setDatabaseEnabled(true);
        webSetting2.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webView2.setVerticalScrollBarEnabled(false);
        webView2.setVerticalScrollbarOverlay(false);
        webView2.setHorizontalScrollBarEnabled(false);
        webView2.setHorizontalScrollbarOverlay(false);

        // These clients only call super. Setting a WebViewClient at all keeps link navigation
        // inside this WebView instead of handing it to an outside browser.
        webView2.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
            }
        });
        webView2.setWebViewClient(new WebViewClient() {
            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
            }
        });

        // Single-document mode: the first document's layout and the second checkbox are hidden, so
        // there is nothing to tick before agreeing.
        if (dialogRead){
            protocolLayout.setVisibility(View.GONE);
            startButton.setBackgroundResource(R.drawable.bbg_dialog_btn_press_bg);
            startButton.setText(getString(R.string.bbg_text_protocol_dialog_agree));
            startButton.setClickable(true);
            secondCheckBox.setVisibility(View.GONE);
            // Only an exact string match with the policy URL gets the policy title; the privacy
            // URL and any other URL get the privacy title.
            if(documentUrl.equals(policyUrl) )
                titleView.setText(getString(R.string.bbg_text_protocol_dialog_policy));
            else if(documentUrl.equals(privacyUrl) ) {
                titleView.setText(getString(R.string.bbg_text_protocol_dialog_privacy));
            }else{
                titleView.setText(getString(R.string.bbg_text_protocol_dialog_privacy));
            }
            webSetting2.setTextZoom( textZoom );
            webView2.loadUrl(documentUrl);
        }else{
            // Two-document mode. firstCheckBox and webView1 are looked up only here, so they stay
            // null in the other mode, and updateStartButton is wired up only here.
            startButton.setClickable(false);
            firstCheckBox   = (CheckBox) findViewById(R.id.protocol_check1);
            firstCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    updateStartButton();
                }
            });
            secondCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    updateStartButton();
                }
            });
            webView1          = (WebView) findViewById(R.id.protocol_webview1);

            webView1.setBackgroundColor(Color.TRANSPARENT);
            WebSettings webSetting1 = webView1.getSettings();
            webSetting1.setDefaultTextEncodingName("utf-8");
            webSetting1.setJavaScriptEnabled(true);
            webSetting1.setSupportZoom(true);
            webSetting1.setTextZoom(textZoom);
            webSetting1.setBuiltInZoomControls(false);
            webSetting1.setUseWideViewPort(true);
            webSetting1.setLoadsImagesAutomatically(true);
            webSetting1.setLoadWithOverviewMode(true);
            webSetting1.setBlockNetworkImage(true);
            webSetting1.setDomStorageEnabled(true);
            webSetting1.setDatabaseEnabled(true);
            webSetting1.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
            webView1.setVerticalScrollBarEnabled(false);
            webView1.setVerticalScrollbarOverlay(false);
            webView1.setHorizontalScrollBarEnabled(false);
            webView1.setHorizontalScrollbarOverlay(false);

            webView1.setWebChromeClient(new WebChromeClient() {

                @Override
                public void onProgressChanged(WebView view, int newProgress) {
                    super.onProgressChanged(view, newProgress);

                }

                @Override
                public void onReceivedTitle(WebView view, String title) {
                    super.onReceivedTitle(view, title);

                }
            });
            webView1.setWebViewClient(new WebViewClient() {
                @Override
                public void onLoadResource(WebView view, String url) {
                    super.onLoadResource(view, url);

                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    super.onReceivedError(view, errorCode, description, failingUrl);

                }
            });
            // Protocol page in the first view, privacy page in the second, the same pairing as the
            // two checkboxes.
            webView1.loadUrl(protocolUrl);
            webSetting2.setTextZoom( textZoom );
            webView2.loadUrl(privacyUrl);
        }

    }

    /**
     * Left empty on purpose so the back key cannot close the screen before the user agrees.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * Both boxes checked gives the pressed background and a clickable button; any other
     * combination, for example only the first checked, gives the normal background and an
     * unclickable button. Called on every change of either checkbox.
     */
    private void updateStartButton()
    {
        if(firstCheckBox.isChecked() && secondCheckBox.isChecked())
        {
            startButton.setBackground( getResources().getDrawable(R.drawable.bbg_dialog_btn_press_bg)  );
            startButton.setClickable(true);
        }
        else
        {
            startButton.setBackground( getResources().getDrawable(R.drawable.bbg_dialog_btn_normal_bg)  );
            startButton.setClickable(false);
        }
    }
}
