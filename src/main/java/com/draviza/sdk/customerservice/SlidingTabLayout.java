/*
 * setViewPager builds one tab per adapter page inside a private TabStrip and attaches a
 * PageChangeListener to the pager. Each scroll callback passes the page index and offset to
 * TabStrip.onPageScrolled, which stores them and redraws so onDraw can slide the underline between
 * two tabs. The same values go to scrollToTab, which keeps the tab centred. The tab layout and
 * even distribution are read only while tabs are built, so set them before setViewPager; the
 * colour and margin setters redraw at once.
 */
package com.draviza.sdk.customerservice;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * Tab strip for a ViewPager: one tab per page title, a tap selects that page, and an underline
 * follows the pager while it scrolls.
 */
public class SlidingTabLayout extends HorizontalScrollView {
    /**
     * Sizes in dp, turned into whole pixels once in the TabStrip constructor.
     */
    private static final int INDICATOR_THICKNESS_DP = 3;
    private static final int DIVIDER_THICKNESS_DP = 1;

    private final TabStrip tabStrip;
    private ViewPager viewPager;
    private int tabViewLayoutId;
    private int tabViewTextViewId;
    private boolean distributeEvenly;

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // Lets the strip fill the width, so evenly distributed tabs share all of it.
        setFillViewport(true);
        tabStrip = new TabStrip(context);
        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    /**
     * true gives every tab the same share of the width.
     */
    public void setDistributeEvenly(boolean distributeEvenly) {
        // Read only in populateTabStrip, so changing it after setViewPager leaves the existing
        // tabs as they are.
        this.distributeEvenly = distributeEvenly;
    }

    /**
     * Underline colours, used in turn by tab position.
     */
    public void setSelectedIndicatorColors(int... colors) {
        // The array is kept as passed. An empty one turns the underline off, since onDraw skips
        // drawing it when there are no colours.
        tabStrip.indicatorColors = colors;
        tabStrip.invalidate();
    }

    /**
     * Colours of the dividers between tabs, used in turn by tab position.
     */
    public void setDividerColors(int... colors) {
        // An empty array turns the dividers off. Otherwise divider i uses colour i % length, so
        // with two colours divider 3 gets the second one.
        tabStrip.dividerColors = colors;
        tabStrip.invalidate();
    }

    /**
     * Each tab inflates layoutResId, and the page title is set on its TextView textViewId.
     */
    public void setCustomTabView(int layoutResId, int textViewId) {
        this.tabViewLayoutId = layoutResId;
        this.tabViewTextViewId = textViewId;
    }

    /**
     * Insets the underline by px on both sides of the tab.
     */
    public void setIndicatorLeftRightMargin(float px) {
        tabStrip.indicatorMargin = px;
        tabStrip.invalidate();
    }

    public void setViewPager(ViewPager viewPager) {
        // Existing tabs are dropped first, so a repeated call rebuilds the strip instead of
        // appending to it.
        tabStrip.removeAllViews();
        this.viewPager = viewPager;
        if (viewPager != null) {
            viewPager.addOnPageChangeListener(new PageChangeListener());
            populateTabStrip();
        }
    }

    private void populateTabStrip() {
        PagerAdapter adapter = viewPager.getAdapter();
        // Without an adapter no tabs are built, so the adapter must be set on the pager before
        // setViewPager runs.
        if (adapter == null) {
            return;
        }
        for (int i = 0; i < adapter.getCount(); i++) {
            View tabView;
            TextView titleView;
            if (tabViewLayoutId != 0) {
                // Inflated with tabStrip as parent but not attached, so it gets LinearLayout
                // params that the even distribution below can adjust.
                tabView = LayoutInflater.from(getContext()).inflate(tabViewLayoutId, tabStrip, false);
                titleView = (TextView) tabView.findViewById(tabViewTextViewId);
            } else {
                titleView = new TextView(getContext());
                tabView = titleView;
            }
            if (distributeEvenly) {
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) tabView.getLayoutParams();
                if (lp == null) {
                    lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
                }
                // Width 0 with weight 1 gives every tab an equal share; for example, 3 tabs in a
                // 360 px strip get 120 px each.
                lp.width = 0;
                lp.weight = 1;
                tabView.setLayoutParams(lp);
            }
            if (titleView != null) {
                titleView.setText(adapter.getPageTitle(i));
            }
            final int position = i;
            tabView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(position);
                }
            });
            tabView.setSelected(i == viewPager.getCurrentItem());
            tabStrip.addView(tabView);
        }
        tabStrip.onPageScrolled(viewPager.getCurrentItem(), 0f);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (viewPager != null) {
            scrollToTab(viewPager.getCurrentItem(), 0);
        }
    }

    private void scrollToTab(int tabIndex, float positionOffset) {
        int tabCount = tabStrip.getChildCount();
        if (tabCount == 0 || tabIndex < 0 || tabIndex >= tabCount) {
            return;
        }
        View selected = tabStrip.getChildAt(tabIndex);
        // Worked example: a tab with left 200 px and width 100 at offset 0.5 gives 250. In a 400
        // px wide view the centring step subtracts 150, so the strip scrolls to 100.
        // HorizontalScrollView clamps scrollTo, so a negative target for the first tab lands at 0.
        int target = selected.getLeft() + (int) (positionOffset * selected.getWidth());
        // Keeps the selected tab near the middle of the visible strip.
        target -= (getWidth() - selected.getWidth()) / 2;
        scrollTo(target, 0);
    }

    private class PageChangeListener implements ViewPager.OnPageChangeListener {
        private int scrollState;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // position is the left page of the two visible ones, and positionOffset is the
            // fraction, from 0 to 1, scrolled towards the next page.
            tabStrip.onPageScrolled(position, positionOffset);
            scrollToTab(position, positionOffset);
        }

        @Override
        public void onPageSelected(int position) {
            // A jump without dragging gives no scroll callbacks, so the underline is moved here.
            if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
                tabStrip.onPageScrolled(position, 0f);
                scrollToTab(position, 0f);
            }
            for (int i = 0; i < tabStrip.getChildCount(); i++) {
                tabStrip.getChildAt(i).setSelected(i == position);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            scrollState = state;
        }
    }

    /**
     * Row of tab views that draws the underline under the selected tab and the dividers between
     * tabs.
     */
    private static class TabStrip extends LinearLayout {
        private final Paint paint = new Paint();
        private final int indicatorThickness;
        private final int dividerThickness;
        private int[] indicatorColors = {0xFF33B5E5};
        private int[] dividerColors = {0x20000000};
        private float indicatorMargin;
        private int selectedPosition;
        private float selectionOffset;

        TabStrip(Context context) {
            super(context);
            // LinearLayout skips onDraw by default; without this call the underline and dividers
            // would not appear.
            setWillNotDraw(false);
            float density = context.getResources().getDisplayMetrics().density;
            // The cast truncates: at density 2.75, 3 dp gives 8 px; at density 0.75, 1 dp gives 0
            // px and the dividers vanish.
            indicatorThickness = (int) (INDICATOR_THICKNESS_DP * density);
            dividerThickness = (int) (DIVIDER_THICKNESS_DP * density);
        }

        void onPageScrolled(int position, float positionOffset) {
            selectedPosition = position;
            selectionOffset = positionOffset;
            invalidate();
        }

        private static int colorAt(int[] colors, int position) {
            // Cycles through the colours. It needs a non-empty array, which both callers in onDraw
            // check first.
            return colors[position % colors.length];
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int height = getHeight();
            int childCount = getChildCount();

            // The range check covers an index past the last tab, for example when the pager holds
            // more pages than tabs were built.
            if (childCount > 0 && selectedPosition < childCount && indicatorColors.length > 0) {
                View selectedTab = getChildAt(selectedPosition);
                float left = selectedTab.getLeft();
                float right = selectedTab.getRight();
                if (selectionOffset > 0f && selectedPosition < childCount - 1) {
                    View nextTab = getChildAt(selectedPosition + 1);
                    // Linear blend towards the next tab: with left 0, the next tab's left at 100
                    // and offset 0.25, the result is 25.
                    left = selectionOffset * nextTab.getLeft() + (1f - selectionOffset) * left;
                    right = selectionOffset * nextTab.getRight() + (1f - selectionOffset) * right;
                }
                paint.setColor(colorAt(indicatorColors, selectedPosition));
                canvas.drawRect(left + indicatorMargin, height - indicatorThickness,
                        right - indicatorMargin, height, paint);
            }

            if (dividerColors.length > 0) {
                // The dividers cover the middle half of the height: a height of 48 gives 12 to 36.
                int dividerTop = height / 4;
                // There is one divider fewer than tabs, each at a tab's right edge, so none
                // follows the last tab.
                for (int i = 0; i < childCount - 1; i++) {
                    View child = getChildAt(i);
                    paint.setColor(colorAt(dividerColors, i));
                    canvas.drawRect(child.getRight(), dividerTop,
                            child.getRight() + dividerThickness, height - dividerTop, paint);
                }
            }
        }
    }
}
