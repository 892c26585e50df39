/*
 * Feeds a ViewPager with one page per PagerData entry. Each page is inflated from a layout that
 * holds both a WebView and an image inside a scroll view. A web page shows contentUrl in the
 * configured WebView. A pic page loads contentUrl into the image with Glide and turns a short tap
 * into opening jumpLink, either in InAppWebActivity or through an ACTION_VIEW intent. The inflated
 * page view is itself the key object, which is why isViewFromObject compares identity and
 * destroyItem removes that view.
 */
package com.draviza.sdk.common;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ScrollView;

import androidx.viewpager.widget.PagerAdapter;

import com.draviza.sdk.R;
import com.draviza.sdk.api.model.PagerData;
import com.draviza.sdk.param.SDKParams;
import com.bumptech.glide.Glide;

import java.util.List;

public class ViewPagerAdapter extends PagerAdapter {

    /**
     * Stored as given. After the list changes, notifyDataSetChanged must be called before the
     * pager sees the new count.
     */
    private List<PagerData> pages;
    private Activity activity;
    public ViewPagerAdapter(Activity activity, List<PagerData> pages) {
        this.activity = activity;
        this.pages = pages;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // A new page view is inflated on every call. Nothing is recycled.
        View article = View.inflate(activity, R.layout.bbg_activity_popup_ad_item, null);
        WebView webView = (WebView)article.findViewById(R.id.ad_item);
        ScrollView imgScroll = (ScrollView)article.findViewById(R.id.ad_img_scroll);
        ImageView adImg = (ImageView)article.findViewById(R.id.ad_img);
        PagerData pagerData = pages.get(position);
        // Type strings are compared exactly. Any other value leaves both children at their layout
        // visibility with no content loaded.
        if(pagerData.type.equals("web")) {
            imgScroll.setVisibility(View.GONE);
            webView.setVisibility(View.VISIBLE);
            WebSettings settings = webView.getSettings();
            settings.setDefaultTextEncodingName("utf-8");
            settings.setJavaScriptEnabled(true);
            settings.setDomStorageEnabled(true);
            settings.setSupportZoom(false);//是否支持缩放
            settings.setBuiltInZoomControls(false);//显示或隐藏缩放控制器
            webView.getSettings().setAppCacheEnabled(true);
            webView.getSettings().setLoadsImagesAutomatically(true);  //开启自动加载图片

            settings.setBlockNetworkImage(false);
            // 支持内容重新布局
            settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);

            // Applied only on API levels above 21, since the check is strict.
            if(Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
                settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
            }

            webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
            webView.setScrollbarFadingEnabled(false);
            webView.setVerticalScrollBarEnabled(true);
            webView.setVerticalScrollbarOverlay(true);
            webView.setHorizontalScrollBarEnabled(false);  // 去除水平滚动条
            webView.setHorizontalScrollbarOverlay(false);

            webView.setFocusable(false);
            webView.setFocusableInTouchMode(false);

            //设置背景色
            webView.setBackgroundColor(Color.TRANSPARENT);
            // Both overrides only call super, so the default WebViewClient behaviour applies,
            // including loading followed links inside this WebView.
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
            webView.loadUrl(pagerData.contentUrl);
        }

        if(pagerData.type.equals("pic")) {
            webView.setVisibility(View.GONE);
            imgScroll.setVisibility(View.VISIBLE);
            Glide.with(activity).load(pagerData.contentUrl).into(adImg);

            imgScroll.setOnTouchListener(new View.OnTouchListener() {
                // The down position is kept between events of the same gesture.
                int downX;
                int downY;
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    int X=0;
                    int Y=0;
                    Y = (int) motionEvent.getY();
                    X =(int)motionEvent.getX();
                    switch (motionEvent.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            downY = (int) motionEvent.getY();
                            downX =(int)motionEvent.getX();
                            break;
                        case MotionEvent.ACTION_UP:
                            // A movement under 10 px on both axes counts as a tap. Example: down
                            // at (100, 200) and up at (106, 195) gives 6 and 5, so the link opens.
                            // Up at (100, 215) gives 15, so it does not.
                            if (Math.abs(Y - downY) < 10 &&
                                    Math.abs(X - downX) < 10) {
                                // An empty jumpLink or an unknown linkAction opens nothing.
                                if (!pagerData.jumpLink.isEmpty() && pagerData.linkAction.equals("inner")) {
                                    SDKParams params = new SDKParams();
                                    params.put("web_url", pagerData.jumpLink);
                                    Intent intent = new Intent(activity, InAppWebActivity.class);
                                    intent.putExtra("sdk_params", params);
                                    activity.startActivity(intent);
                                }

                                // 跳转外部链接
                                if (!pagerData.jumpLink.isEmpty() && pagerData.linkAction.equals("outer")) {
                                    Uri uri = Uri.parse(pagerData.jumpLink);
                                    Intent intent = new Intent();
                                    intent.setAction(Intent.ACTION_VIEW);
                                    intent.setData(uri);
                                    activity.startActivity(intent);
                                }
                            }
                            break;
                    }
                    // Returning false leaves each event to the ScrollView, so scrolling still
                    // works and the tap test never consumes a touch.
                    return false;
                }
            });

        }
        // The page must be added to the container here. The pager relies on the adapter to add it.
        container.addView(article);
        return article;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
