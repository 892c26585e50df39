/*
 * Hosts the customer-service screen: a tab strip over a ViewPager whose pages are an optional
 * pending-orders list, a FAQ web page, a question form and the list of submitted questions. The
 * role and zone values from the launching intent are kept in fields and handed to the question
 * form as fragment arguments. The pager adapter decides in its constructor whether the
 * pending-orders tab exists and records that in hasPendingOrders. getItem, getItemId and the
 * event-101 handler all read that flag to map a position to a page. Leaving the screen detaches
 * the event receiver and publishes the show-floating-window event.
 */
package com.draviza.sdk.customerservice;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.draviza.sdk.R;
import com.draviza.sdk.common.BaseActivity;
import com.draviza.sdk.event.BaseReceiver;
import com.draviza.sdk.event.EventPublisher;
import com.draviza.sdk.event.Subscribe;
import com.draviza.sdk.event.SDKEventKey;
import com.draviza.sdk.support.PreferenceStore;
import com.draviza.sdk.param.SDKParams;
import com.draviza.sdk.pay.PaymentResult;

import java.util.ArrayList;
import java.util.List;

public class MAPICustomerServiceActivity extends BaseActivity implements View.OnClickListener {
    private ViewPager viewPager;
    private SlidingTabLayout tabLayout;
    private View backLayout;

    private CustomerPagerAdapter pagerAdapter;

    private BaseReceiver receiver;

    /**
     * Set once by the adapter constructor; when true, every other page's position is shifted up by
     * one.
     */
    private boolean hasPendingOrders = false;

    /**
     * Passed unchanged to the question form page as its arguments.
     */
    private String roleName = "";
    private String roleId = "";
    private String serverId = "";
    private String serverName = "";

    /**
     * Whenever the font scale differs from 1.0, the configuration is replaced by defaults, which
     * puts the scale back to 1.0 so text sizes ignore the system setting. Later calls then see 1.0
     * and skip the update.
     */
    @Override
    public Resources getResources() {
        // Ignore the system font scale
        Resources res = super.getResources();
        if (res.getConfiguration().fontScale != 1.0f) {
            Configuration newConfig = new Configuration();
            newConfig.setToDefaults();
            res.updateConfiguration(newConfig, res.getDisplayMetrics());
        }
        return res;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.back_layout) {
            finish();
        }
    }

    /**
     * Reapplies the font-scale reset through getResources before the framework handles the new
     * configuration.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (newConfig.fontScale != 1.0f)
            getResources();
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.bbg_activity_customer_services_layout);

        // The extra is optional; without it the four role and zone fields keep their empty values.
        SDKParams params = (SDKParams) getIntent().getSerializableExtra("sdk_params");
        if (params != null) {

            roleId = params.get("role_id", "");
            roleName = params.get("role_name", "");
            serverId = params.get("zone_id", "");
            serverName = params.get("zone_name", "");
        }

        viewPager = (ViewPager) findViewById(R.id.view_pager);
        tabLayout = (SlidingTabLayout) findViewById(R.id.sliding_tab_layout);
        backLayout = findViewById(R.id.back_layout);
        backLayout.setOnClickListener(this);

        // Creating the adapter sets hasPendingOrders, so it must happen before anything reads that
        // flag.
        pagerAdapter = new CustomerPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        // With a limit of 4 and at most four pages, every page stays alive once created instead of
        // being torn down when the user swipes away.
        viewPager.setOffscreenPageLimit(4);

        // Set custom tab colors.
        tabLayout.setDistributeEvenly(true);
        tabLayout.setSelectedIndicatorColors(getResources().getColor(R.color.color_text));
        tabLayout.setDividerColors(0x00000000);
        tabLayout.setBackgroundColor(getResources().getColor(R.color.color_main_background));
        tabLayout.setCustomTabView(
                R.layout.layout_tab_item,
                R.id.tab_tv
        );
        tabLayout.setIndicatorLeftRightMargin(40f);
        tabLayout.setViewPager(viewPager);
        // Opens on the first page without a scroll animation.
        viewPager.setCurrentItem(0, false);

        // Event 101 jumps to the submitted-questions page, which sits at position 3 when the
        // pending-orders tab is present and at 2 otherwise.
        receiver = new BaseReceiver() {
            // Switch to the feedback list tab
            @Subscribe(event = 101)
                void showReplyListTab() {
                    if (hasPendingOrders) {
                        viewPager.setCurrentItem(3, false);
                    } else {
                        viewPager.setCurrentItem(2, false);
                    }
            }
        };
    }

    /**
     * Detaches the receiver created in onCreate, then publishes the event that shows the floating
     * window.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (receiver != null) {
            receiver.detach();
        }

        EventPublisher.instance().publish(SDKEventKey.ON_SHOW_FLOAT_WINDOW);
    }

    /**
     * Builds its titles in the same order getItem uses for pages, so a title's index is its page's
     * position.
     */
    private class CustomerPagerAdapter extends FragmentPagerAdapter {
        private List<String> tabTitles = new ArrayList<>();

        public CustomerPagerAdapter(FragmentManager fm) {
            super(fm);

            // Example: two stored payment results give four tabs with pending orders first; none
            // gives three tabs starting at FAQ. The choice is made here once and does not change
            // while the activity lives.
            List<PaymentResult> pendingOrders = PreferenceStore.getPaymentResults(getApplicationContext());
            if (pendingOrders != null && pendingOrders.size() > 0) {
                hasPendingOrders = true;
                tabTitles.add("대기중인 주문");
            }

            tabTitles.add("FAQ");
            tabTitles.add(getResources().getString(R.string.bbg_text_feedback));
            tabTitles.add(getResources().getString(R.string.bbg_text_feedback_list));
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
        }

        @Override
        public int getCount() {
            return tabTitles.size();
        }

        /**
         * With the flag set, the pages are pending orders, FAQ, question form and question list;
         * without it, the same list minus the first entry. A position outside the switch leaves
         * the fragment null. The FAQ page reads its URL from preferences each time it is created.
         */
        @Override
        public Fragment getItem(int position) {
            // getItem is called to instantiate the fragment for the given page.
            Fragment fragment = null;
            if (hasPendingOrders) {
                switch (position) {
                    case 0:
                        fragment = new PendingOrderFragment();
                        break;
                    case 1:
                        final String fragmentUrl = PreferenceStore.getFaqUrl(MAPICustomerServiceActivity.this);
                        fragment = WebFragment.newInstance(fragmentUrl, null);
                        break;
                    case 2:
                        fragment = new SubmitQuestionFragment();
                        Bundle args = new Bundle();
                        args.putString("roleId", roleId);
                        args.putString("roleName", roleName);
                        args.putString("serverId", serverId);
                        args.putString("serverName", serverName);
                        fragment.setArguments(args);
                        break;
                    case 3:
                        fragment = new QuestionReplyFragment();
                        break;
                }

            } else {
                switch (position) {
                    case 0:
                        final String fragmentUrl = PreferenceStore.getFaqUrl(MAPICustomerServiceActivity.this);
                        fragment = WebFragment.newInstance(fragmentUrl, null);
                        break;
                    case 1:
                        fragment = new SubmitQuestionFragment();
                        Bundle args = new Bundle();
                        args.putString("roleId", roleId);
                        args.putString("roleName", roleName);
                        args.putString("serverId", serverId);
                        args.putString("serverName", serverName);
                        fragment.setArguments(args);
                        break;
                    case 2:
                        fragment = new QuestionReplyFragment();
                        break;
                }
            }

            return fragment;
        }

        /**
         * Example: the question form gets id 2 both with the flag (position 2) and without it
         * (position 1 plus 1).
         */
        @Override
        public long getItemId(int position) {
            // One id per page kind, so that fragments restored after the pending-orders tab came
            // or went are found by their own page.
            return hasPendingOrders ? position : position + 1;
        }

        /**
         * The position must be below getCount, since tabTitles.get throws otherwise.
         */
        @Override
        public CharSequence getPageTitle(int position) {
            return tabTitles.get(position);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            return super.instantiateItem(container, position);
        }
    }
}
