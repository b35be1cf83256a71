/*
 * Wraps a panel's content in a swipe-to-refresh layout held inside a relative-layout container, so
 * later children land inside the refresh layout. A pull calls onRefresh, which offers subclasses
 * the loadData hook and otherwise stops the spinner after a fixed delay. showProgress keeps the
 * swipe spinner and a centered progress bar from showing together. canChildScrollUp lets the pull
 * start only when every tracked scrolling child is at its top.
 */
package com.cynetor.vncore.ui.panels;

import android.content.Context;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.cynetor.vncore.ui.core.ContentPanel;
import com.cynetor.vncore.utils.Screen;
import com.cynetor.vncore.utils.Utils;

public class PullToRefreshContentPanel extends ContentPanel implements SwipeRefreshLayout.OnRefreshListener {
    protected RelativeLayout container;
    protected PullToRefreshView refreshLayout = null;
    protected boolean refreshEnabled = true;

    public PullToRefreshContentPanel(Context context) {
        super(context);
        // The refresh layout must exist before any addView call, because the overridden addView
        // forwards every child except container into it; container is added last and is the only
        // view handed to the panel itself.
        refreshLayout = new PullToRefreshView(context);
        refreshLayout.setOnRefreshListener(this);
        container = new RelativeLayout(context);
        container.addView(refreshLayout);
        addView(container);
    }

    public PullToRefreshContentPanel(Context context, int backColor) {
        this(context);
        m_BackgroundColor = backColor;
        setBackgroundColor(m_BackgroundColor);
    }

    @Override
    public void addView(View child) {
        if (child == container) {
            super.addView(child);
        } else {
            refreshLayout.addView(child);
        }
    }

    @Override
    public void removeView(View view) {
        // refreshLayout is a child of container, not of the panel, so it is removed from there;
        // any other view is taken to sit inside refreshLayout.
        if (view == refreshLayout && container != null) {
            container.removeView(view);
        } else if (view == container) {
            super.removeView(view);
        } else {
            refreshLayout.removeView(view);
        }
    }

    @Override
    protected void doLayout(int contentWidth, int contentHeight) {
        super.doLayout(contentWidth, contentHeight);
        refreshLayout.measure(MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(contentHeight, MeasureSpec.EXACTLY));
        container.layout(0, 0, contentWidth, contentHeight);
        refreshLayout.layout(0, 0, contentWidth, contentHeight);

        if (m_ProgressBar != null) {
            // measure(0, 0) passes UNSPECIFIED specs, so the bar keeps its natural size and is
            // centered; e.g. a 96x96 bar in 1080x1920 content lands at (492, 912).
            m_ProgressBar.measure(0, 0);
            int pW = m_ProgressBar.getMeasuredWidth();
            int pH = m_ProgressBar.getMeasuredHeight();
            int pX = (contentWidth - pW) / 2;
            int pY = (contentHeight - pH) / 2;
            m_ProgressBar.layout(pX, pY, pX + pW, pY + pH);
        }
    }

    /**
     * Called by SwipeRefreshLayout when the user completes a pull; a subclass whose loadData
     * returns true must end the refresh itself, e.g. through showProgress(false), which clears the
     * spinner while it is refreshing.
     */
    public void onRefresh() {
        if(!loadData()) {
            defaultRefresh();
        }
    }

    protected boolean loadData(){
        return false;
    }

    protected void defaultRefresh() {
        // A Handler built with no Looper binds to the calling thread, here the UI thread that
        // delivered onRefresh, so the spinner is cleared there 1500 ms later.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                refreshLayout.setRefreshing(false);
            }
        }, 1500);
    }
    private ProgressBar m_ProgressBar;

    protected boolean manageProgressBarr = true;

    protected void showProgress(boolean progress) {
        // While a swipe refresh runs, the requested state goes to its spinner, so no second
        // indicator is created on top of it.
        boolean refreshing = refreshLayout != null && refreshLayout.isRefreshing();

        if (refreshing) {
            refreshLayout.setRefreshing(progress);
        }

        if (!manageProgressBarr) {
            requestLayout();
            return;
        }

        // A bar is created only when showing, none exists and no swipe refresh runs, so repeated
        // showProgress(true) calls never stack bars; hiding drops the reference so the next show
        // makes a fresh one.
        if (m_ProgressBar == null && progress && !refreshing) {
            m_ProgressBar = Utils.Progress.create(this, View.VISIBLE, android.R.attr.progressBarStyleInverse);
        } else if (m_ProgressBar != null && !progress) {
            removeView(m_ProgressBar);
            m_ProgressBar = null;
        }
        requestLayout();
    }

    private class PullToRefreshView extends SwipeRefreshLayout {
        public GridView gridView;
        ListView listView;
        ScrollView scrollView;

        public PullToRefreshView(Context context) {
            super(context);
            setColorSchemeColors(Utils.Colors.getColor("#1877B6"));
            setRefreshing(false);
            updateHeaderHeight();
        }

        @Override
        public void addView(View child) {
            super.addView(child);
            if (child instanceof ListView) {
                listView = (ListView) child;
            } else if (child instanceof ScrollView) {
                scrollView = (ScrollView) child;
            } else if (child instanceof GridView) {
                gridView = (GridView) child;
            }
        }

        public void updateHeaderHeight() {
            // Sets the spinner's start and resting offsets to 70 and 90 units scaled by
            // Screen.ddpY.
            int y = Screen.ddpY(70);
            setProgressViewOffset(true, y, y + Screen.ddpY(20));
        }


        @Override
        public boolean canChildScrollUp() {
            // With refresh disabled, report scrollable so the pull gesture never triggers
            if (!refreshEnabled) {
                return true;
            }
            // Returning true tells SwipeRefreshLayout the content is not at its top, so the pull
            // is ignored; -1 asks about upward scrolling, and only when no tracked child can
            // scroll up does the default check decide.
            if (listView != null) {
                if (listView.canScrollVertically(-1)) {
                    return true;
                }
            }
            if (scrollView != null) {
                if (scrollView.canScrollVertically(-1)) {
                    return true;
                }
            }
            if (gridView != null) {
                if (gridView.canScrollVertically(-1)) {
                    return true;
                }
            }
            return super.canChildScrollUp();
        }

        @Override
        public void onCancelPendingInputEvents() {
            super.onCancelPendingInputEvents();
        }

        @Override
        public boolean onStartNestedScroll(View child, View target, int nestedScrollAxes) {
            return super.onStartNestedScroll(child, target, nestedScrollAxes);
        }

        @Override
        public void onNestedScrollAccepted(View child, View target, int axes) {
            super.onNestedScrollAccepted(child, target, axes);
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            return super.onTouchEvent(ev);
        }
    }
}
