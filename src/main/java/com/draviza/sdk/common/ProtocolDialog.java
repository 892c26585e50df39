/*
 * Shows one web page in a CustomDialog sized to the screen width less margins. showProtocol takes
 * the URL from the SDK config, substitutes a built-in address when the config returns an empty
 * string, and passes the protocol title on to showDialog. showDialog builds the WebView, creates
 * the dialog, shows it, and closes the shared LoadingManager indicator once the dialog appears.
 * The dialog field is shared by the back-image listener and dismiss().
 */
package com.draviza.sdk.common;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.draviza.sdk.R;
import com.draviza.sdk.support.LoadingManager;
import com.draviza.sdk.support.PreferenceStore;

public class ProtocolDialog {

    /**
     * Set by showDialog, and replaced on each call; dismiss() does nothing while it is null.
     */
    private CustomDialog dialog;
    private boolean cancelOnTouch = false;
    private boolean keyHandled = false;

    public void showProtocol(AppCompatActivity activity) {
        String url =  PreferenceStore.getSdkConfig(activity).getProtocolUrl();
        // Only the empty string triggers the fallback, because equals is called on the literal; a
        // null URL passes through unchanged.
        if ("".equals(url)) {
            url = "https://sdk-provider.example/service.html";
        }
        String title = activity.getString(R.string.bbg_title_protocol);
        showDialog(activity,title,url);
    }

    public void showDialog(AppCompatActivity activity, String title,String url) {

        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        // 16 dp in pixels, using integer division before the 0.5 is added. For example, at 480
        // dpi: 480 * 16 / 160 = 48.
        int paddingOffset = (int) (dm.densityDpi * 16 / DisplayMetrics.DENSITY_DEFAULT + 0.5F);
        // Four margins come off the screen width; for example, 1080 - 4 * 48 = 888 pixels.
        int dialogWidth = (dm.widthPixels - paddingOffset * 4);

        View dialogView = LayoutInflater.from(activity).inflate(R.layout.bbg_dialog_protocol_layout, null);
        TextView tv = (TextView) dialogView.findViewById(R.id.title);
        tv.setText(title);
        ImageView back = (ImageView) dialogView.findViewById(R.id.back_layout);

        WebView webView   = (WebView) dialogView.findViewById(R.id.user_protocol_web_view);
        webView.setBackgroundColor(Color.TRANSPARENT);
        WebSettings webSetting = webView.getSettings();
        webSetting.setDefaultTextEncodingName("utf-8");
        webSetting.setJavaScriptEnabled(true);
        // Zoom is off here, unlike in ProtocolActivity, and no text zoom is set, so pages render
        // at the default size.
        webSetting.setSupportZoom(false);
        webSetting.setBuiltInZoomControls(false);
        webSetting.setUseWideViewPort(true);
        webSetting.setLoadsImagesAutomatically(true);
        webSetting.setLoadWithOverviewMode(true);
        webSetting.setBlockNetworkImage(true);
        webSetting.setDomStorageEnabled(true);
        webSetting.setDatabaseEnabled(true);
        webSetting.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webView.setVerticalScrollBarEnabled(false);
        webView.setVerticalScrollbarOverlay(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setHorizontalScrollbarOverlay(false);

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
            }
        });
        // Loading starts before the dialog is created, so the page can fetch while the dialog is
        // being built.
        webView.loadUrl(url);

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the field at click time; it has already been assigned below before the
                // dialog can be shown and clicked.
                dialog.dismiss();
            }
        });

        CustomDialog.Builder builder = new CustomDialog.Builder(activity);
        builder.setCancelable(false);
        builder.setWidth(dialogWidth);
        builder.setCustomView(dialogView);
        builder.setTitle(title);
        dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialogInterface) {
                // Once the dialog is visible, the shared loading indicator is closed.
                LoadingManager.getInstance().dismiss();
            }
        });
        dialog.show();
        // Attached after show(). The back key dismisses the dialog, and both paths return false,
        // so the key event is never marked consumed.
        dialog.setOnKeyListener(new Dialog.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode,
                                 KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dialogInterface.dismiss();
                    return false;
                }
                return false;
            }
        });
    }

    /**
     * Checks isShowing first, so calling this on a dialog that is already closed does nothing.
     */
    public void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
