/*
 * Shows an offline-mode screen made of a title, a tappable "Check connection" row that calls
 * Connectivity.verify(), and a ViewPager of pass cards with a page indicator below it. activate()
 * runs updateContent(), which rebuilds m_Items with a parking card when m_ParkingPasses is
 * non-empty and a ticket card when m_TicketPasses is non-empty, then refreshes the indicator and
 * the adapter. Selecting a page moves the indicator's selected dot through updateCurrentPage(). A
 * card's info action opens a back view as a popup in the main frame, and that back view re-syncs
 * page state when it is activated. All child views are placed by hand in doLayout().
 */
package com.cynetor.stadium.ui.startup;

import android.content.Context;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cynetor.stadium.MainActivity;
import com.cynetor.stadium.R;
import com.cynetor.stadium.ui.gameday.CardBackContentPanel;
import com.cynetor.stadium.ui.gameday.CardContentPanel;
import com.cynetor.stadium.ui.gameday.cards.C06TicketStaticBackView;
import com.cynetor.stadium.ui.gameday.cards.C06TicketStaticCardView;
import com.cynetor.stadium.ui.gameday.cards.C09ParkingStaticBackView;
import com.cynetor.stadium.ui.gameday.cards.C09ParkingStaticCardView;
import com.cynetor.vncore.data.Analytics;
import com.cynetor.vncore.data.Connectivity;
import com.cynetor.vncore.data.tickets.Tickets;
import com.cynetor.vncore.ui.controls.PageIndicatorControl;
import com.cynetor.vncore.ui.core.BaseView;
import com.cynetor.vncore.ui.core.ContentPanel;
import com.cynetor.vncore.utils.Font;
import com.cynetor.vncore.utils.Screen;
import com.cynetor.vncore.utils.Utils;

import java.util.ArrayList;

/**
 * Represents the offline view
 */
public class OfflinePanel extends ContentPanel {
    /**
     * Cards shown by the pager, parking first and ticket second; rebuilt from scratch on every
     * updateContent(), so page positions are indices into this list.
     */
    protected ArrayList<CardContentPanel> m_Items = new ArrayList<CardContentPanel>();
    /**
     * Pass lists behind the parking and ticket cards; a card is created only when its list is
     * non-empty.
     */
    protected Tickets.List m_ParkingPasses = new Tickets.List();
    protected Tickets.List m_TicketPasses = new Tickets.List();
    protected TextView m_TitleView = null;
    protected CheckConnectionView m_CheckConnectionView = null;
    protected ViewPager m_Pager = null;
    protected PageIndicatorControl m_PageIndicator = null;
    /**
     * Gutters in design units, converted by Screen.ddpX/ddpY during layout; m_InnerGutterX also
     * sets the pager's page margin and, in doLayout(), the vertical spacing.
     */
    protected int m_OuterGutterX = 20;
    protected int m_OuterGutterY = 20;
    protected int m_InnerGutterX = 10;

    /**
     * Represents an offline ticket view
     */
    private class OfflineTicketBackView extends C06TicketStaticBackView {
        /**
         * Constructor
         * @param context Context
         */
        public OfflineTicketBackView(Context context, Tickets.List tickets) {
            super(context, tickets);
        }

        /**
         * Activation only refreshes page state instead of running the base activation, and
         * deactivate() below is empty, so nothing is torn down.
         */
        @Override
        public void activate() {
            updateContent();
        }

        @Override
        public void deactivate() {

        }

        /**
         * update view content
         */
        protected void updateContent() {
            // Card count comes from m_Tickets (0 when null); the current page is then clamped to
            // count - 1, e.g. with 2 passes and page 3 selected the pager moves to page 1 before
            // updateCurrentPage() syncs the indicator.
            int offlineCardsCount = (m_Tickets != null ? m_Tickets.size() : 0);

            // update and reset current page
            m_PageIndicator.setPageCount(offlineCardsCount);
            m_PageIndicator.requestLayout();
            m_PagerAdapter.notifyDataSetChanged();
            int currPageIndex = m_Pager.getCurrentItem();
            currPageIndex = Math.min(offlineCardsCount - 1, currPageIndex);
            m_Pager.setCurrentItem(currPageIndex);
            updateCurrentPage();

            requestLayout();
            invalidate();
        }
    }
    /**
     * Offline ticket view
     */
    private class OfflineTicketStaticView extends C06TicketStaticCardView {
        /**
         * Constructor
         * @param context Context
         */
        public OfflineTicketStaticView(Context context, Tickets.List tickets) {
            super(context, tickets);
            setBackgroundColor(m_BackgroundColor);
        }

        @Override
        protected void didInfo() {
            // The info action opens a new back view over the same m_TicketPasses list as a popup
            // in the main frame.
            CardBackContentPanel card = new OfflineTicketBackView(getContext(), m_TicketPasses);
            MainActivity.getInstance().getMainFrame().showPopupPanel(card);
        }
    }
    /**
     * Represents an offline parking view
     */
    private class OfflineParkingBackView extends C09ParkingStaticBackView {
        /**
         * Constructor
         * @param context Context
         */
        public OfflineParkingBackView(Context context, Tickets.List tickets) {
            super(context, tickets);
        }

        @Override
        public void activate() {
            updateContent();
        }

        @Override
        public void deactivate() {

        }

        /**
         * update view content
         */
        protected void updateContent() {
            int offlineCardsCount = (m_Tickets != null ? m_Tickets.size() : 0);

            // update and reset current page
            m_PageIndicator.setPageCount(offlineCardsCount);
            m_PageIndicator.requestLayout();
            m_PagerAdapter.notifyDataSetChanged();
            int currPageIndex = m_Pager.getCurrentItem();
            currPageIndex = Math.min(offlineCardsCount - 1, currPageIndex);
            m_Pager.setCurrentItem(currPageIndex);
            updateCurrentPage();

            // requestLayout() and invalidate() come last so the back view is measured and drawn
            // again after its page state changed.
            requestLayout();
            invalidate();
        }
    }
    /**
     * Offline parking view
     */
    private class OfflineParkingView extends C09ParkingStaticCardView {
        /**
         * Constructor
         * @param context Context
         */
        public OfflineParkingView(Context context, Tickets.List tickets) {
            super(context, tickets);
            setBackgroundColor(m_BackgroundColor);
        }

        @Override
        protected void didInfo() {
            // Shows a parking back view built over m_ParkingPasses as a popup in the main frame.
            CardBackContentPanel card = new OfflineParkingBackView(getContext(), m_ParkingPasses);
            MainActivity.getInstance().getMainFrame().showPopupPanel(card);
        }
    }
    /**
     * Adapter over m_Items: instantiateItem adds the existing card view to the pager and returns
     * it as the page key, destroyItem removes it, and isViewFromObject compares by equals, so
     * pages are the card objects themselves.
     */
    protected PagerAdapter m_PagerAdapter = new PagerAdapter() {
        @Override
        public int getCount() {
            return m_Items.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            CardContentPanel contentView = null;
            if (position >= 0 && position < m_Items.size())
                contentView = m_Items.get(position);
            if (contentView != null)
                container.addView(contentView);
            return contentView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            CardContentPanel contentView = null;
            if (object != null && object instanceof CardContentPanel)
                contentView = (CardContentPanel) object;
            if (contentView != null)
                container.removeView(contentView);
        }

        @Override
        public float getPageWidth(int position) {
            // Each page fills the full pager width.
            return 1.0f;
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view.equals(o);
        }

        @Override
        public Parcelable saveState() {
            // Returning null means the pager keeps no adapter state across recreation.
            return null;
        }

        @Override
        public int getItemPosition(Object object) {
            // Gives the card's current index in m_Items, or POSITION_NONE when it is gone; because
            // updateContent() replaces every card, each old page reports NONE and the pager
            // removes it on notifyDataSetChanged().
            int index = POSITION_NONE;

            for (int i = 0; i < m_Items.size(); i++) {
                if (m_Items.get(i).equals(object)) {
                    index = i;
                    break;
                }
            }

            return index;
        }
    };
    protected ViewPager.OnPageChangeListener m_PageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // Moves the indicator's selected dot to the new page, then places the panel's children
            // again.
            updateCurrentPage();
            OfflinePanel.this.doLayout();
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    /**
     * Constructor
     * @param context Context
     */
    public OfflinePanel(Context context) {
        super(context);

        // Title view
        m_TitleView = Utils.Label.create(this,
                "You are currently in offline mode.",
                24, 0xFF191919, Font.Style.Regular, true);

        m_CheckConnectionView = new CheckConnectionView(context);
        addView(m_CheckConnectionView);

        // Pager
        m_Pager = new ViewPager(getContext());
        // A generated id gives the pager a unique view id at runtime.
        m_Pager.setId(View.generateViewId());
        m_Pager.setOnPageChangeListener(m_PageChangeListener);
        m_Pager.setPageMargin(Screen.ddpX(m_InnerGutterX));
        // Keeps up to two pages on each side attached, more than the two cards this panel can
        // hold.
        m_Pager.setOffscreenPageLimit(2);
        m_Pager.setAdapter(m_PagerAdapter);
        addView(m_Pager);

        // Pager indicator
        m_PageIndicator = new PageIndicatorControl(getContext());
        addView(m_PageIndicator);
    }

    @Override
    public void activate() {
        super.activate();

        Analytics.getInstance().sendLyfecyclePageView("OfflinePanel");

        // Cards are rebuilt on each activation, so pass lists changed while the panel was hidden
        // show up when it returns.
        updateContent();
    }

    @Override
    public void deactivate() {
        super.deactivate();
    }

    /**
     * Stacks the title, check-connection row, pager and indicator from the top. Worked example:
     * with h = 800, outer gutter 20, title 60, inner gutter 10, row 30 and indicator 10, the title
     * sits at y 20, the row at 90, the pager at 140 with height 800 - 140 - 50 = 610, and the
     * indicator at 140 + 610 + 20 = 770.
     */
    @Override
    protected void doLayout(int panelWidth, int h) {
        final int outerGutterX = Screen.ddpX(m_OuterGutterX);
        final int outerGutterY = Screen.ddpY(m_OuterGutterY);
        final int innerGutterX = Screen.ddpX(m_InnerGutterX);
        int x = 0;
        int y = outerGutterY;

        int w = Math.max(panelWidth - outerGutterX * 2, 0);

        m_TitleView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST), 0);
        int contentW = m_TitleView.getMeasuredWidth();
        int contentH = m_TitleView.getMeasuredHeight();
        // The title, check row and indicator are centered on the full panel width; only the pager
        // is inset by the outer gutter.
        x = panelWidth / 2 - contentW / 2;
        m_TitleView.layout(x, y,
                x + contentW, y + contentH);
        // innerGutterX, a horizontal size, also serves as vertical spacing here.
        y += contentH + innerGutterX;

        // measure(0, 0) passes UNSPECIFIED specs, so the row and the indicator report their
        // natural sizes.
        m_CheckConnectionView.measure(0, 0);
        contentW = m_CheckConnectionView.getMeasuredWidth();
        contentH = m_CheckConnectionView.getMeasuredHeight();
        x = panelWidth / 2 - contentW / 2;
        m_CheckConnectionView.layout(x, y,
                x + contentW, y + contentH);

        m_PageIndicator.measure(0, 0);
        int pageIndicatorW = m_PageIndicator.getMeasuredWidth();
        int pageIndicatorH = m_PageIndicator.getMeasuredHeight();
        y += contentH + innerGutterX * 2;
        // The pager fills down to five indicator heights above the bottom edge, and the indicator
        // then sits two of those heights below the pager.
        int pagerH = h - y - pageIndicatorH * 5;
        x = outerGutterX;
        m_Pager.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(pagerH, MeasureSpec.EXACTLY));
        m_Pager.layout(x, y, x + m_Pager.getMeasuredWidth(), y + pagerH);
        y += pageIndicatorH * 2 + pagerH;
        x = panelWidth / 2 - pageIndicatorW / 2;
        m_PageIndicator.layout(x, y,
                x + pageIndicatorW, y + pageIndicatorH);
    }

    /**
     * Update view content
     */
    private void updateContent() {
        // Update cards
        m_Items.clear();

        // Each card is activated before it is added; parking is added first, so page 0 is the
        // parking card when both exist.
        if (m_ParkingPasses.size() > 0) {
            OfflineParkingView parkingView = new OfflineParkingView(getContext(), m_ParkingPasses);
            parkingView.activate();
            m_Items.add(parkingView);
        }

        if (m_TicketPasses.size() > 0) {
            OfflineTicketStaticView ticketView = new OfflineTicketStaticView(getContext(), m_TicketPasses);
            ticketView.activate();
            m_Items.add(ticketView);
        }

        int offlineCardsCount = m_Items.size();

        // update page indicator
        m_PageIndicator.setPageCount(offlineCardsCount);
        m_PageIndicator.requestLayout();
        m_PagerAdapter.notifyDataSetChanged();

        requestLayout();
        invalidate();
        // The direct doLayout() places the children now instead of waiting for the layout pass
        // that requestLayout() schedules.
        doLayout();
    }

    /**
     * Copies the pager's current item to the indicator.
     */
    private void updateCurrentPage() {
        int currPage = m_Pager.getCurrentItem();
        m_PageIndicator.setSelectedPage(currPage);
    }

    /**
     * Represents a check connection view
     */
    private class CheckConnectionView extends BaseView {
        protected TextView m_UdateLabel = Utils.Label.create(this, "Check connection", 20, 0xFF595959, Font.Style.Regular);
        protected ImageView m_UpdateIconView = Utils.Icon.create(this, R.drawable.card_refresh_button);

        /**
         * Constructor
         * @param context Context
         */
        public CheckConnectionView(Context context) {
            super(context);

            // Tapping anywhere on the row calls Connectivity.verify(); nothing here reacts to its
            // result.
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Connectivity connectivity = Connectivity.getInstance();
                    connectivity.verify();
                }
            });
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            m_UdateLabel.measure(0, 0);
            m_UpdateIconView.measure(0, 0);

            // The height is 65% of the icon's natural height, e.g. a 60 px icon gives a 39 px row,
            // and the icon is then measured again as a 39 px square; the width adds the label, a
            // 10-unit gap and the icon's natural, unshrunk width.
            int contentH = (int) (m_UpdateIconView.getMeasuredHeight() * 0.65);
            int contentW = m_UdateLabel.getMeasuredWidth() + Screen.ddpX(10) + m_UpdateIconView.getMeasuredWidth();

            m_UpdateIconView.measure(MeasureSpec.makeMeasureSpec(contentH, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(contentH, MeasureSpec.EXACTLY));

            setMeasuredDimension(contentW, contentH);
        }

        @Override
        protected void doLayout(int contentWidth, int contentHeight) {
            // The label is left-aligned and vertically centered; the square icon sits flush with
            // the right and top edges, sized from its second measurement.
            int lW = m_UdateLabel.getMeasuredWidth();
            int lH = m_UdateLabel.getMeasuredHeight();
            int x = 0;
            int y = contentHeight / 2 - lH / 2;
            m_UdateLabel.layout(x, y,
                    x + lW, y + lH);

            int iconSize = m_UpdateIconView.getMeasuredHeight();
            x = contentWidth - iconSize;
            y = 0;
            m_UpdateIconView.layout(x, y,
                    x + iconSize, y + iconSize);
        }
    }
}
