/*
 * Shows the back of a ticket or parking card as a horizontally paged set of tickets. It has a
 * title, a ViewPager whose pages are TicketBackWrapperView instances, and a page indicator at the
 * bottom. Each page holds a one-ticket card plus extra widgets built from that card's extraData.
 * activate registers one data listener with both Tickets and GameEvents and runs updateContent,
 * which resets the indicator count, rebuilds the pages through the adapter and clamps the current
 * page. Any status change from either source runs updateContent again, and selecting a page moves
 * the indicator and redoes the layout.
 */
package com.cynetor.stadium.ui.gameday.cards;

import android.content.Context;
import android.graphics.Color;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cynetor.stadium.ui.gameday.CardBackContentPanel;
import com.cynetor.vncore.data.Configs;
import com.cynetor.vncore.data.DataActivity;
import com.cynetor.vncore.data.GameEvents;
import com.cynetor.vncore.data.tickets.Tickets;
import com.cynetor.vncore.ui.controls.PageIndicatorControl;
import com.cynetor.vncore.ui.controls.widgets.Widget;
import com.cynetor.vncore.ui.controls.widgets.WidgetHelper;
import com.cynetor.vncore.ui.core.BaseView;
import com.cynetor.vncore.utils.Font;
import com.cynetor.vncore.utils.Screen;
import com.cynetor.vncore.utils.Utils;

import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class TicketHolderWidgetBackView extends CardBackContentPanel {

    /**
     * One pager page: a ScrollView wrapping a vertical contentView, with the card for a single
     * ticket on top and extraView for extra widgets below it. The card class is chosen by
     * cardType.
     */
    public class TicketBackWrapperView extends BaseView {
        private Tickets.Ticket ticket;
        private int cardType;
        private ScrollView scrollView;
        private LinearLayout contentView;
        private TicketHolderWidgetCard cardView;
        private LinearLayout extraView;

        public TicketBackWrapperView(Context context, Tickets.Ticket ticket, int cardType) {
            super(context);
            this.ticket = ticket;
            this.cardType = cardType;

            scrollView = new ScrollView(getContext());
            contentView = new LinearLayout(getContext());
            contentView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            contentView.setOrientation(LinearLayout.VERTICAL);
            scrollView.addView(contentView);
            addView(scrollView);

            // The card constructors take a list, so the single ticket is wrapped in a one-element
            // list.
            Tickets.List tickets = new Tickets.List();
            tickets.add(this.ticket);

            // card type 9 is the parking card
            if (this.cardType == Card.Type.Parking) {
                cardView = new C09ParkingCardView(context, tickets, true);
            } else {
                cardView = new C06TicketCardView(context, tickets, true);
            }
            contentView.addView(cardView);

            extraView = new LinearLayout(getContext());
            extraView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            extraView.setOrientation(LinearLayout.VERTICAL);
            contentView.addView(extraView);
        }

        /**
         * extraData is read only after cardView.activate() has run. Each call appends the extra
         * widgets to extraView without clearing it first.
         */
        public void activate() {
            cardView.activate();

            if (cardView.extraData != null) {
                addExtraWidgets(cardView.getBaseWidth(), cardView.getBaseHeight(), cardView.extraData);
            }

            doLayout();
        }

        public void deactivate() {
            cardView.deactivate();
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // The spec sizes are used whatever the spec mode is, so the view takes the full size
            // the parent offers; an UNSPECIFIED spec can give a size of 0.
            int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
            int measuredHeight = MeasureSpec.getSize(heightMeasureSpec);

            setMeasuredDimension(measuredWidth, measuredHeight);
        }

        @Override
        protected void doLayout(int width, int height) {
            super.doLayout(width, height);

            // A height spec of 0 is UNSPECIFIED, so contentView takes its natural height at the
            // exact page width. The ScrollView gets only the visible page size, so content taller
            // than the page scrolls.
            contentView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), 0);
            contentView.layout(0, 0, width, contentView.getMeasuredHeight());
            scrollView.layout(0, 0, width, height);
        }

        /**
         * Each entry of the "content" array becomes a widget built at the card's base size, with
         * the config's content base URL (null when there is no config); entries that yield no
         * widget are skipped. If "content" is missing, the null array throws on length() and the
         * catch adds nothing. An error on one entry stops the loop and keeps the widgets already
         * added.
         */
        private void addExtraWidgets(double baseWidth, double baseHeight, JSONObject extra) {
            JSONArray widgetWrapperArray = extra.optJSONArray("content");
            String resourceUrl = null;
            if (Configs.getInstance() != null && Configs.getInstance().getConfig() != null) {
                resourceUrl = Configs.getInstance().getConfig().getContentBaseUrl();
            }
            try {
                for (int i=0; i < widgetWrapperArray.length(); ++i) {
                    JSONObject widgetWrapperObject = widgetWrapperArray.getJSONObject(i);
                    Widget widget = WidgetHelper.createWidget(getContext(), baseWidth, baseHeight, widgetWrapperObject, resourceUrl, null);
                    if (widget != null) {
                        extraView.addView(widget);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Gives one page per ticket in m_Tickets, and no pages while the list is null.
     */
    protected class TicketWidgetPagerAdapter extends PagerAdapter {
        /**
         * Views removed in destroyItem are stored here; each instantiateItem call takes one out of
         * the set, if any.
         */
        protected HashSet<TicketBackWrapperView> m_FreeViews = new HashSet<TicketBackWrapperView>();

        public TicketWidgetPagerAdapter() {
        }

        @Override
        public int getCount() {
            return m_Tickets != null ? m_Tickets.size() : 0;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // find free view
            TicketBackWrapperView view = null;
            Iterator<TicketBackWrapperView> i = m_FreeViews.iterator();
            if (i.hasNext()) {
                view = i.next();
                m_FreeViews.remove(view);
            }

            // get page data
            Tickets.Ticket ticket = null;
            // An out-of-range position leaves ticket null, and the page is then built for a null
            // ticket.
            if (m_Tickets != null && position >= 0 && position < m_Tickets.size()) {
                ticket = m_Tickets.get(position);
            }

            Tickets.List ticketContainer = new Tickets.List();
            ticketContainer.add(ticket);

            // create view
            view = new TicketBackWrapperView(TicketHolderWidgetBackView.this.getContext(), ticket, m_CardType);
            // The page is activated before it is added, so its card and extra widgets exist when
            // it is first shown.
            view.activate();
            container.addView(view);

            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            TicketBackWrapperView view = null;
            // Objects that are not wrapper views are ignored, so nothing is removed for them.
            if (object != null && object instanceof TicketBackWrapperView) {
                view = (TicketBackWrapperView) object;
            }

            if (view != null) {
                view.deactivate();

                m_FreeViews.add(view);

                container.removeView(view);
            }
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Pages are the view objects returned by instantiateItem, so a page matches only its
            // own view.
            return view.equals(object);
        }

        @Override
        public int getItemPosition(Object object) {
            // Returning POSITION_NONE makes notifyDataSetChanged destroy and recreate every page,
            // so updateContent rebuilds all pages from the current m_Tickets.
            return POSITION_NONE;
        }

        @Override
        public Parcelable saveState() {
            return null;
        }

        @Override
        public float getPageWidth(int position) {
            return 1;
        }
    }

    /**
     * Sets the pager's left, right and bottom padding and the gap between pages.
     */
    int padding = Screen.ddpY(10);
    protected Tickets.List m_Tickets;

    protected TextView m_TitleView;
    protected ViewPager m_Pager;
    protected PagerAdapter adapter;
    protected PageIndicatorControl m_PageIndicator;

    public TicketHolderWidgetBackView(Context context, int cardType, Tickets.List tickets) {
        super(context, cardType);

        m_Tickets = tickets;

        // The title text depends on whether the card type is the parking type.
        m_TitleView = Utils.Label.create(this,
                cardType == Card.Type.Parking ? "Parking Passes" : "My Tickets", 24, Color.WHITE, Font.Style.Bold, Gravity.LEFT);

        m_Pager = new ViewPager(getContext());
        m_Pager.setId(View.generateViewId());
        m_Pager.setOnPageChangeListener(m_PageChangeListener);

        adapter = new TicketWidgetPagerAdapter();
        m_Pager.setAdapter(adapter);

        m_PageIndicator = new PageIndicatorControl(getContext());

        m_Pager.setPadding(padding, 0, padding, padding);
        m_Pager.setPageMargin(padding);

        addView(m_PageIndicator);
        addView(m_Pager);
    }

    @Override
    protected void layoutContent(int x, int y, int width, int height) {
        super.layoutContent(x, y, width, height);

        int mX = Screen.ddpX(10);

        int offsetX = x + mX;
        // Clamped at zero so a narrow width never yields a negative measure size.
        int contentWidth = Math.max(width - mX * 2, 0);
        int contentHeight;

        int offsetY = y;
        int usedHeight = m_HeaderHeight;

        // layout title
        int titleWidth;
        int titleHeight;
        int titleX;
        int titleY;
        m_TitleView.measure(MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.AT_MOST), 0);
        titleWidth = m_TitleView.getMeasuredWidth();
        titleHeight = m_TitleView.getMeasuredHeight();
        titleX = offsetX + Screen.ddpX(10);
        titleY = offsetY + (usedHeight - titleHeight) / 2;
        m_TitleView.layout(titleX, titleY, titleX + titleWidth, titleY + titleHeight);

        offsetY += usedHeight;

        contentHeight = Math.max(height - usedHeight - Screen.ddpY(0), 0);

        // layout page indicator at the bottom
        m_PageIndicator.measure(0, 0);

        int indicatorWidth = m_PageIndicator.getMeasuredWidth();
        int indicatorHeight = m_PageIndicator.getMeasuredHeight();
        m_PageIndicator.layout(
                offsetX + (contentWidth - indicatorWidth) / 2,
                offsetY + contentHeight - indicatorHeight,
                offsetX + (contentWidth - indicatorWidth) / 2 + indicatorWidth,
                offsetY + contentHeight);

        usedHeight += indicatorHeight;
        usedHeight += Screen.ddpY(10);

        contentHeight = Math.max(height - usedHeight, 0);
        int realPageHeight = Math.max(contentHeight, 0);

        m_Pager.measure(
                MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(
                        realPageHeight,
                        MeasureSpec.EXACTLY));

        m_Pager.layout(
                offsetX,
                offsetY,
                offsetX + contentWidth,
                offsetY + realPageHeight);
    }

    @Override
    public void activate() {
        super.activate();

        // The same listener goes to both sources; deactivate removes it from both.
        Tickets.getInstance().addListener(m_DataListner);
        GameEvents.getInstance().addListener(m_DataListner);

        updateContent();
    }

    @Override
    public void deactivate() {
        super.deactivate();

        Tickets.getInstance().removeListener(m_DataListner);
        GameEvents.getInstance().removeListener(m_DataListner);

        // Pages are rebuilt and activated again by updateContent when this view is activated.
        for (int i = 0; i < m_Pager.getChildCount(); ++i) {
            View child = m_Pager.getChildAt(i);
            if (child instanceof TicketBackWrapperView) {
                ((TicketBackWrapperView) child).deactivate();
            }
        }
    }

    protected void updateContent() {
        // With a null ticket list nothing is updated.
        if (m_Tickets != null) {
            int ticketCount = 0;
            if (m_Tickets != null) {
                ticketCount = m_Tickets.size();
            }

            m_PageIndicator.setPageCount(ticketCount);
            m_PageIndicator.requestLayout();

            adapter.notifyDataSetChanged();

            // The page is clamped to the last ticket. For example, with 3 tickets and page 5 it
            // becomes 2; with no tickets it becomes -1 and is passed to the pager as is.
            int page = m_Pager.getCurrentItem();
            page = Math.min(ticketCount - 1, page);
            m_Pager.setCurrentItem(page);
            updateCurrentPage();

            requestLayout();
            invalidate();
        }
    }

    /**
     * Any status change from Tickets or GameEvents rebuilds the pages and the indicator.
     */
    protected DataActivity.Listener m_DataListner = new DataActivity.Listener() {
        @Override
        public void onStatusChanged() {
            updateContent();
        }
    };

    protected ViewPager.OnPageChangeListener m_PageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        // Moves the indicator to the new page and redoes the layout.
        @Override
        public void onPageSelected(int position) {
            updateCurrentPage();
            doLayout();
        }
    };

    protected void updateCurrentPage() {
        int position = m_Pager.getCurrentItem();

        m_PageIndicator.setSelectedPage(position);
    }
}
