/*
 * Shows the back of a ticket card as a horizontal pager with one page per valid game ticket for
 * the next game event, plus a title and a page indicator. activate registers one shared listener
 * with the Tickets and GameEvents singletons, and each status change runs updateContent, which
 * reloads the event and ticket list, resets the indicator and refreshes the adapter. The adapter
 * keeps a pool of TicketPassWrapper pages: it activates a page when the page is shown and
 * deactivates it when the page is removed. Each wrapper stacks a TicketView (QR code, event or
 * team names, description, gate times, seat) above fixed terms text and a logo, inside a vertical
 * scroll view. layoutContent puts the title in the header band, the indicator at the bottom and
 * the pager between them.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cynetor.stadium.R;
import com.cynetor.stadium.ui.gameday.CardBackContentPanel;
import com.cynetor.vncore.data.DataActivity;
import com.cynetor.vncore.data.GameEvents;
import com.cynetor.vncore.data.stadium.Seat;
import com.cynetor.vncore.data.tickets.Tickets;
import com.cynetor.vncore.ui.controls.PageIndicatorControl;
import com.cynetor.vncore.ui.controls.RoundedRectControl;
import com.cynetor.vncore.ui.core.BaseView;
import com.cynetor.vncore.ui.core.ListItem;
import com.cynetor.vncore.utils.Font;
import com.cynetor.vncore.utils.Screen;
import com.cynetor.vncore.utils.Utils;
import com.cynetor.vntickets.ui.TicketDetailPanel;

import java.util.HashSet;
import java.util.Iterator;

/**
 * Card back panel of type Card.Type.Ticket whose children are placed by hand in layoutContent, not
 * through layout params.
 */
public class C06TicketStaticBackView extends CardBackContentPanel {

    /**
     * Backs the pager; null means zero pages. It is set by the second constructor and replaced on
     * every updateContent.
     */
    protected Tickets.List m_Tickets;
    /**
     * Event handed to every page's TicketView; it is whatever getNextEvent returned at the last
     * refresh and may be null.
     */
    protected GameEvents.GameEvent m_GameEvent;

    /**
     * A single instance serves both data sources, so the same object registered in activate can be
     * removed in deactivate; a status change from either source reloads everything.
     */
    protected DataActivity.Listener m_DataListner = new DataActivity.Listener() {
        @Override
        public void onStatusChanged() {
            updateContent();
        }
    };

    /**
     * Created during field initialisation with this panel as parent; layoutContent centres it
     * vertically in the header band.
     */
    protected TextView m_TitleView = Utils.Label.create(this, "Tickets", 24, Color.WHITE, Font.Style.Bold, Gravity.LEFT);
    protected PageIndicatorControl m_PageIndicator;
    protected ViewPager m_Pager = new ViewPager(getContext());

    /**
     * Maps ticket index to a recycled TicketPassWrapper page whose content is rebuilt for that
     * ticket.
     */
    protected PagerAdapter m_PagerAdapter = new PagerAdapter() {
        // Wrappers released by destroyItem wait here until instantiateItem reuses them; being a
        // HashSet, which wrapper is taken next is arbitrary.
        protected HashSet<TicketPassWrapper> m_FreeViews = new HashSet<TicketPassWrapper>();

        @Override
        public int getCount() {
            // A null list shows as an empty pager rather than failing.
            return (m_Tickets != null) ? m_Tickets.size() : 0;
        }
        @Override
        public float getPageWidth(int position) {
            // Each page takes the full pager width, so exactly one ticket is visible at a time.
            return 1.0f;
        }
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            TicketPassWrapper ticketView = null;
            Iterator<TicketPassWrapper> iterator = m_FreeViews.iterator();
            // Takes any one free wrapper and removes it from the pool, so the same view is never
            // handed out for two pages.
            if ( iterator.hasNext() ) {
                ticketView = iterator.next();
                m_FreeViews.remove(ticketView);
            }
            if ( ticketView == null ) {
                ticketView = new TicketPassWrapper(getContext());
            }
            // Activation comes before update so the QR code view is already active when it
            // receives the ticket's data.
            ticketView.activate();
            // The bounds check covers a position outside the current list; such a page gets a null
            // ticket, which TicketView.update shows with no QR data and no seat.
            Tickets.Ticket ticket = (m_Tickets != null && position >= 0 && position < m_Tickets.size()) ? m_Tickets.get(position) : null;
            ticketView.update(m_GameEvent, ticket);
            container.addView(ticketView);
            return ticketView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Only wrappers created by this adapter are recycled; any other object is ignored.
            TicketPassWrapper wrapper = (object != null && object instanceof TicketPassWrapper) ? (TicketPassWrapper)object : null;
            if ( wrapper != null ) {
                // The page's QR view is deactivated before the wrapper enters the pool, and
                // instantiateItem reactivates it on reuse.
                wrapper.deactivate();
                m_FreeViews.add(wrapper);
                container.removeView(wrapper);
            }
        }
        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as the key, so the key matches its own
            // view.
            return view.equals(object);
        }
        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager destroy and rebuild every page on
            // notifyDataSetChanged, so each page picks up the fresh ticket after updateContent;
            // the destroyed wrappers go back to the pool, so the rebuild reuses them.
            return PagerAdapter.POSITION_NONE;
        }
        @Override
        public Parcelable saveState() {
            // No adapter state is saved; pages are always rebuilt from m_Tickets.
            return null;
        }
    };
    /**
     * Only page selection is handled: it moves the indicator's selected dot and lays the panel out
     * again.
     */
    protected ViewPager.OnPageChangeListener m_PageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrollStateChanged(int state) {
        }
        @Override
        public void onPageSelected(int position) {
            updateCurrentPage();
            doLayout();
        }
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }
    };


    /**
     * Creates the pager with a generated view id, this panel's change listener, the adapter and a
     * gap between pages, then adds the page indicator; the indicator's page count is set later by
     * updateContent.
     */
    public C06TicketStaticBackView(Context context) {
        super(context, Card.Type.Ticket);

        m_Pager.setId(View.generateViewId());
        m_Pager.setOnPageChangeListener(m_PageChangeListener);
        m_Pager.setAdapter(m_PagerAdapter);
        m_Pager.setPageMargin(Screen.ddpX(5));
        addView(m_Pager);

        m_PageIndicator = new PageIndicatorControl(getContext());
        addView(m_PageIndicator);

    }

    /**
     * The given list shows at once through notifyDataSetChanged, but the next activate replaces it
     * with the list loaded by updateContent.
     */
    public C06TicketStaticBackView(Context context, Tickets.List tickets) {
        this(context);
        m_Tickets = tickets;
        m_PagerAdapter.notifyDataSetChanged();
    }

    @Override
    protected void layoutContent(int x, int y, int w, int h) {
        super.layoutContent(x, y, w, h);

        // The content area is inset by ddpX(30) on both sides; for example, if that is 60 px and w
        // is 1000, the title, indicator and pager share x+60 and a width of 880.
        int g = Screen.ddpX(30);
        x += g; w = Math.max(w - 2 * g, 0);
        int hh = m_HeaderHeight;
        // Width AT_MOST lets a long title wrap or clip to the content width; a height spec of 0
        // means UNSPECIFIED, so the title takes its natural height.
        m_TitleView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST), 0);
        int tw = m_TitleView.getMeasuredWidth();
        int th = m_TitleView.getMeasuredHeight();
        // Centres the title in the header band: with hh 100 and th 40 its top sits at y+30.
        m_TitleView.layout(x, y + (hh - th) / 2, x + tw, y + (hh - th) / 2 + th);

        y = y + hh;
        h = Math.max(h - hh - Screen.ddpY(0), 0);
        // The indicator is measured at its natural size and pinned to the bottom centre of the
        // area below the header.
        m_PageIndicator.measure(0, 0);
        tw = m_PageIndicator.getMeasuredWidth();
        th = m_PageIndicator.getMeasuredHeight();
        m_PageIndicator.layout(x + (w - tw) / 2, y + h - th, x + (w - tw) / 2 + tw, y + h - th + th);
        // The pager height is what remains after the indicator and a ddpY(10) gap; for example 800
        // - 20 - 20 = 760. Each step is clamped at 0, so a tiny panel gives a zero-height pager.
        h = Math.max(h - th, 0);
        h = Math.max(h - Screen.ddpY(10), 0);

        // EXACTLY on both axes makes the pager's pages fill the whole remaining box.
        m_Pager.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
        m_Pager.layout(x, y, x + w, y + h);

    }

    @Override
    public void activate() {
        super.activate();
        // The listener is registered before updateContent runs, so the panel shows current data at
        // once and then follows later changes.
        Tickets.getInstance().addListener(m_DataListner);
        GameEvents.getInstance().addListener(m_DataListner);
        updateContent();
    }

    @Override
    public void deactivate() {
        // Removes the listener registrations made in activate.
        super.deactivate();
        Tickets.getInstance().removeListener(m_DataListner);
        GameEvents.getInstance().removeListener(m_DataListner);
    }

    protected void updateContent() {
        // The event may be null; it is still passed to getTicketsList, and the list is limited to
        // Game tickets in the VALID state.
        m_GameEvent = GameEvents.getInstance().getNextEvent();
        m_Tickets = Tickets.getInstance().getTicketsList(Tickets.Ticket.Type.Game, m_GameEvent, Tickets.Ticket.TicketState.VALID, false);
        // A null or empty list gives zero pages for the indicator and the pager.
        int pageCount = (m_Tickets != null) ? m_Tickets.size() : 0;
        m_PageIndicator.setPageCount(pageCount);
        m_PageIndicator.requestLayout();
        // The adapter is notified before the current item is read and clamped, so the pager
        // already knows the new page count.
        m_PagerAdapter.notifyDataSetChanged();
        int page = m_Pager.getCurrentItem();
        // Clamps the current page to the last ticket: page 3 with two tickets becomes 1; with no
        // tickets the result is -1, which is passed to the pager unchanged.
        page = Math.min(pageCount - 1, page);
        m_Pager.setCurrentItem(page);
        // Called directly because setCurrentItem on the page already shown does not fire
        // onPageSelected.
        updateCurrentPage();
        requestLayout();
        invalidate();
    }

    /**
     * Copies the pager's current item to the indicator; it runs on every page change and after
     * each refresh.
     */
    protected void updateCurrentPage() {
        int page = m_Pager.getCurrentItem();
        m_PageIndicator.setSelectedPage(page);
    }

    /**
     * One pager page: a scroll view holding a vertical column with the ticket face, headline,
     * terms paragraphs and a logo. Because pages are pooled, update rebuilds the column every
     * time.
     */
    public static class TicketPassWrapper extends BaseView {

        protected ScrollView m_ContentScrollView;
        protected LinearLayout m_ContentLayoutView;
        protected ImageView m_LogoView;
        protected TicketView m_TicketView;

        public TicketPassWrapper(Context context) {
            super(context);

            setBackgroundColor(0xFF555555);
            m_ContentScrollView = new ScrollView(getContext());
            m_ContentLayoutView = new LinearLayout(getContext());
            // Full width with wrap-content height lets the column grow with its content, so the
            // scroll view can scroll it.
            m_ContentLayoutView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            m_ContentLayoutView.setOrientation(LinearLayout.VERTICAL);
            m_ContentScrollView.addView(m_ContentLayoutView);
            addView(m_ContentScrollView);

            // The ticket view is built once and kept for the life of the wrapper; it is not added
            // here, because update adds it to the column each time.
            m_TicketView = new TicketView(context);

        }

        @Override
        protected void doLayout(int width, int height) {
            super.doLayout(width, height);

            int x = 0, y = 0;
            int w = width;
            int h = height;

            m_ContentScrollView.layout(x, y, x + w, y + h);
            // The column gets the exact page width but an UNSPECIFIED height, so it is as tall as
            // all its children combined and the scroll view scrolls the excess.
            m_ContentLayoutView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), 0);
            m_ContentLayoutView.layout(0, 0, w, m_ContentLayoutView.getMeasuredHeight());
        }

        /**
         * activate and deactivate only pass through to the ticket view's QR code view.
         */
        public void activate() {
            m_TicketView.activate();
        }

        public void deactivate() {
            m_TicketView.deactivate();
        }

        public void update(GameEvents.GameEvent event, Tickets.Ticket ticket) {
            // Clearing first stops a reused wrapper from piling up duplicate content, and it
            // detaches m_TicketView so that adding it again does not fail because it already has a
            // parent.
            m_ContentLayoutView.removeAllViews();
            m_ContentLayoutView.addView(m_TicketView);
            // Spacers separate the blocks: 20 around the headline and the logo, 10 between
            // paragraphs.
            m_ContentLayoutView.addView(new ListItem.Spacing(getContext(), 20));
            Utils.Label.create(m_ContentLayoutView, "WELCOME TO NORTHGATE® ARENA", 18, Color.WHITE, Font.Style.Book, Gravity.CENTER_HORIZONTAL, true);
            m_ContentLayoutView.addView(new ListItem.Spacing(getContext(), 20));
            // The terms paragraphs are the same for every ticket; only the ticket view above them
            // depends on the event and ticket.
            String text = "This ticket is a revocable license that only grants entry into Northgate® Arena (the \"Stadium\") and a spectator seat for the specified event. Admission may be refused or withdrawn or the ticket holder ejected in the sole discretion of Northgate® Arena.";
            Utils.Label.create(m_ContentLayoutView, text, 18, Color.WHITE, Font.Style.Book, true);
            m_ContentLayoutView.addView(new ListItem.Spacing(getContext(), 10));
            text = "The sole and exclusive remedy for the ticket holder if admission is refused or withdrawn, or if the event is cancelled and not replayed, is a refund of the face value of this ticket, and the ticket holder will not be entitled to consequential, incidental, indirect, or exemplary damages of any kind. No refund or other remedy will be provided if the ticket holder is ejected or refused entry due to disorderly conduct or failure to comply with these ticket terms or any security policies.";
            Utils.Label.create(m_ContentLayoutView, text, 18, Color.WHITE, Font.Style.Book, true);
            m_ContentLayoutView.addView(new ListItem.Spacing(getContext(), 10));
            text = "The date and time of the EVENT is subject to change by the STADIUM in its sole discretion or as a result of events beyond the STADIUM'S control. No refund or other remedy will be provided if the ticket holder cannot attend.";
            Utils.Label.create(m_ContentLayoutView, text, 18, Color.WHITE, Font.Style.Book, true);
            m_ContentLayoutView.addView(new ListItem.Spacing(getContext(), 10));
            text = "The ticket holder and his or her belongings may be searched upon entry into the Stadium and/or other security checkpoints, and prohibited items may be confiscated. The ticket holder must comply with all conditions of the Stadium's security policies, including any applicable bag policy. By tendering this ticket and entering the Stadium, the ticket holder consents to such searches and waives any related claims that s/he might have against the Eastbrook Venue Board (\"EVB\"), Harborline Sports Group (\"Manager\"),the event organizer or their respective affiliates, or its agents. If the ticket holder elects not to consent to these searches or comply with these security policies, the ticket holder will be denied entry.";
            Utils.Label.create(m_ContentLayoutView, text, 18, Color.WHITE, Font.Style.Book, true);
            m_ContentLayoutView.addView(new ListItem.Spacing(getContext(), 10));
            text = "The ticket holder assumes all risks incident to the game or related events, including the risk of lost, stolen or damaged property or personal injury of any kind.";
            Utils.Label.create(m_ContentLayoutView, text, 18, Color.WHITE, Font.Style.Book, true);
            m_ContentLayoutView.addView(new ListItem.Spacing(getContext(), 10));
            text = "The ticket holder may not transmit or aid in transmitting any photographs, images, videos, or other accounts or descriptions (whether text, data or visual) in any media of all or any part of the football game or related events. Transmission or other distribution by, to, or for any commercial enterprise, and any public performance or display, direct or indirect, are also strictly prohibited.";
            Utils.Label.create(m_ContentLayoutView, text, 18, Color.WHITE, Font.Style.Book, true);
            m_ContentLayoutView.addView(new ListItem.Spacing(getContext(), 10));
            text = "The ticket holder grants to the Manager and their respective designees the irrevocable permission to use his or her voice, image, and/or likeness in any media now or hereafter existing in connection with all or any part of the event, for any purpose whatsoever, including the commercial purposes of the Manager, their respective sponsors, licensees, advertisers and/or broadcasters.";
            Utils.Label.create(m_ContentLayoutView, text, 18, Color.WHITE, Font.Style.Book, true);
            m_ContentLayoutView.addView(new ListItem.Spacing(getContext(), 10));
            text = "Lost or stolen tickets, counterfeit tickets, or tickets sold in violation of any applicable law may not be honored. This ticket may not be used for, nor may any ticket holder enter the Stadium for, advertising, promotion or any other commercial purposes (including contests, sweepstakes and giveaways) without the Manager's written consent.";
            Utils.Label.create(m_ContentLayoutView, text, 18, Color.WHITE, Font.Style.Book, true);
            m_ContentLayoutView.addView(new ListItem.Spacing(getContext(), 10));

            // A new logo view is created on each update because removeAllViews dropped the
            // previous one.
            m_LogoView = Utils.Icon.create(m_ContentLayoutView, R.drawable.ticketmaster, ImageView.ScaleType.CENTER_INSIDE);
            m_ContentLayoutView.addView(new ListItem.Spacing(getContext(), 20));

            // The ticket view is refreshed after it has been re-added to the column.
            m_TicketView.update(event, ticket);

            // Lays out again at once because the column's content has been replaced.
            doLayout();
        }
    }

    /**
     * Front face of a ticket, with a height fixed by its width. Layout goes bottom-up for the seat
     * band and splitter, then top-down for the image, QR code and text block.
     */
    public static class TicketView extends BaseView {

        /**
         * Height-to-width ratio used by onMeasure: a width of 500 gives a height of 700.
         */
        protected float m_ContentHeightRatio = 1.4f;

        protected RoundedRectControl m_BackPane;
        protected ImageView m_BackImageView;
        protected View m_BackImageLayer;
        protected TicketDetailPanel.QRCodeView m_QRCodeView;
        protected TextView m_EventView, m_HomeTeamView, m_VSView, m_GuestTeamView, m_DescriptionView, m_GatesOpenView;
        protected View m_SeatSplitter;
        protected C06TicketStaticCardView.SeatView m_SeatView;

        public TicketView(Context context) {
            super(context);

            setBackgroundColor(Color.TRANSPARENT);
            m_BackPane = RoundedRectControl.create(this, 10, 0xFFE2E4E5, 2, Color.BLACK);
            m_BackImageView = Utils.Icon.create(this, R.drawable.ticket_detail_top, ImageView.ScaleType.CENTER_CROP);
            m_BackImageLayer = Utils.Layer.create(this, 0xA0C0C0C0);
            m_QRCodeView = TicketDetailPanel.QRCodeView.create(this);
            // Text sizes shrink on small screens: 20 instead of 24 for the main labels and 17
            // instead of 20 for the gate times.
            m_EventView = Utils.Label.create(this, "", Screen.isSmall() ? 20 : 24, 0xFF191919, Font.Style.Bold, Gravity.CENTER_HORIZONTAL + Gravity.CENTER_VERTICAL, true);
            m_HomeTeamView = Utils.Label.create(this, "", Screen.isSmall() ? 20 : 24, 0xFF191919, Font.Style.Bold);
            // Fixed red "VS" label; doLayout centres it and places the two team names on either
            // side of it.
            m_VSView = Utils.Label.create(this, "VS", Screen.isSmall() ? 20 : 24, 0xFFAA0000, Font.Style.Bold);
            m_GuestTeamView = Utils.Label.create(this, "", Screen.isSmall() ? 20 : 24, 0xFF191919, Font.Style.Bold);
            m_DescriptionView = Utils.Label.create(this, "", Screen.isSmall() ? 20 : 24, 0xFF191919, Font.Style.Bold, true);
            m_GatesOpenView = Utils.Label.create(this, "", Screen.isSmall() ? 17 : 20, 0xFF595959, Font.Style.Book, Gravity.CENTER_HORIZONTAL + Gravity.CENTER_VERTICAL, true);
            m_SeatSplitter = Utils.Splitter.create(this, 0xFFA5ACAF);
            m_SeatView = C06TicketStaticCardView.SeatView.create(this);

        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int w = MeasureSpec.getSize(widthMeasureSpec);
            // The height spec is ignored; the height always comes from the width times the ratio,
            // so the parent column sizes the view this way.
            int h = Math.round(w * m_ContentHeightRatio);
            setMeasuredDimension(w, h);
        }

        @Override
        protected void doLayout(int width, int height) {
            super.doLayout(width, height);

            int x = 0, y = 0;
            int w = width;
            int h = height;

            m_BackPane.layout(x, y, x + w, y + h);

            // The bottom 20% of the height goes to the seat view: a height of 700 gives f = 140,
            // so the seat occupies 560 to 700.
            int f = (int) (height * 0.2);
            m_SeatView.layout(x, y + h - f, x + w, y + h);
            h = Math.max(h - f, 0);

            // The splitter is at least 1 px thick even if ddpY(1) rounds to 0.
            f = Math.max(Screen.ddpY(1), 1);
            m_SeatSplitter.layout(x, y + h - f, x + w, y + h);
            h = Math.max(h - f, 0);

            // The image and text sit inside a 10-unit inset on the left, right and top only; the
            // bottom is already bounded by the splitter.
            f = Screen.ddpX(10);
            x += f; w = Math.max(w - 2 * f, 0);
            f = Screen.ddpY(10);
            y += f; h = Math.max(h - f, 0);

            // The image band is 0.88 times the inner width: for w = 480, f = 422. A translucent
            // layer covers the same rectangle.
            f = Math.round(w * 0.88f);
            m_BackImageView.layout(x, y, x + w, y + f);
            m_BackImageLayer.layout(x, y, x + w, y + f);

            // The QR square is 3/5 of the smaller band side: min(480, 422) * 3 / 5 = 253. It is
            // then centred in the image band using its measured size.
            int wc = Math.min(w, f) * 3 / 5;
            m_QRCodeView.measure(MeasureSpec.makeMeasureSpec(wc, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(wc, MeasureSpec.EXACTLY));
            wc = m_QRCodeView.getMeasuredWidth();
            int hc = m_QRCodeView.getMeasuredHeight();
            m_QRCodeView.layout(x + (w - wc) / 2, y + (f - hc) / 2, x + (w - wc) / 2 + wc, y + (f - hc) / 2 + hc);

            y = y + f;
            h = Math.max(h - f, 0);

            // The event label gets the exact inner width and the description at most that width,
            // so both can wrap; the team names and gate times are measured at their natural size.
            m_EventView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), 0);
            int we = m_EventView.getMeasuredWidth();
            int he = m_EventView.getMeasuredHeight();
            m_HomeTeamView.measure(0, 0);
            int wht = m_HomeTeamView.getMeasuredWidth();
            int hht = m_HomeTeamView.getMeasuredHeight();
            m_VSView.measure(0, 0);
            int wvs = m_VSView.getMeasuredWidth();
            int hvs = m_VSView.getMeasuredHeight();
            m_GuestTeamView.measure(0, 0);
            int wgt = m_GuestTeamView.getMeasuredWidth();
            int hgt = m_GuestTeamView.getMeasuredHeight();
            m_DescriptionView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST), 0);
            int wd = m_DescriptionView.getMeasuredWidth();
            int hd = m_DescriptionView.getMeasuredHeight();
            m_GatesOpenView.measure(0, 0);
            int hg = m_GatesOpenView.getMeasuredHeight();
            int wg = m_GatesOpenView.getMeasuredWidth();


            int ts = Screen.ddpY(2);
            int fs = Screen.ddpX(5);

            // The team row is as tall as the tallest of the three team labels, and each label is
            // centred vertically within it.
            int hts = Math.max(Math.max(hht, hgt), hvs);

            // The text block is the team row, a gap, the description and the gate times, centred
            // in the remaining height: h 200 and hc2 120 give ty = y + 40.
            int hc2 = hts + ts + hd + hg;
            int tx = x;
            int ty = y + (h - hc2) / 2;
            int hs;


            // setup team info...
            hs = (hts - hvs) / 2;
            // VS is centred horizontally; the event label shares this row, and update makes only
            // one of the two visible.
            m_VSView.layout(tx + (w - wvs) / 2, ty + hs, tx + (w - wvs) / 2 + wvs, ty + hs + hvs);
            m_EventView.layout(tx, ty + hs, tx + we, ty + hs + he);

            hs = (hts - hht) / 2;
            // The home team's right edge sits fs to the left of VS, so the name grows leftward
            // from the centre.
            m_HomeTeamView.layout(tx + (w - wvs) / 2 - fs - wht, ty + hs, tx + (w - wvs) / 2 - fs - wht + wht, ty + hs + hht);

            hs = (hts - hgt) / 2;
            // The guest team starts fs to the right of VS and grows rightward.
            m_GuestTeamView.layout(tx + (w - wvs) / 2 + wvs + fs, ty + hs, tx + (w - wvs) / 2 + wvs + fs + wgt, ty + hs + hgt);

            ty = ty + hts + ts;


            // The description and gate lines are each centred horizontally below the team row,
            // separated by gaps of ts.
            tx = x + (w - wd) / 2;
            m_DescriptionView.layout(tx, ty, tx + wd, ty + hd);

            ty = ty + hd + ts;


            tx = x + (w - wg) / 2;
            m_GatesOpenView.layout(tx, ty, tx + wg, ty + hg);

        }

        public void activate() {
            m_QRCodeView.activate();
        }

        public void deactivate() {
            m_QRCodeView.deactivate();
        }

        public void update(GameEvents.GameEvent event, Tickets.Ticket ticket) {

            if (event != null) {
                // Builds up to two lines: premium gate time first, then regular gate time, with a
                // newline only when both exist; with neither the label is empty.
                String gates = "";
                if ( event.getPremiumGatesOpen() != null ) {
                    gates += "Premium " + "Gates Open: " + event.getPremiumGatesOpen();
                }
                if ( event.getGatesOpen() != null ) {
                    if (!gates.equals("")) gates += "\n";
                    gates += "Gates Open: " + event.getGatesOpen();
                }
                m_GatesOpenView.setText(gates);
                // When isNFL() is true, the team names and "short name @ time" are shown;
                // otherwise the event name is shown with "date @ time", "@time" or just the date,
                // depending on which values are present.
                if ( event.isNFL() ) {
                    m_HomeTeamView.setText(event.getHomeTeam() != null ? event.getHomeTeam().getName() : null);
                    m_GuestTeamView.setText(event.getAwayTeam() != null ? event.getAwayTeam().getName() : null);
                    m_DescriptionView.setText(String.format("%s @ %s", event.getShortName(), event.getTimeString()));
                }
                else {
                    m_EventView.setText(event.getEventName());
                    if ( event.getDateString() != null && event.getTimeString() != null ) {
                        m_DescriptionView.setText(String.format("%s @ %s", event.getDateString(), event.getTimeString()));
                    }
                    else if ( event.getTimeString() != null ) {
                        m_DescriptionView.setText("@" + event.getTimeString());
                    }
                    else {
                        m_DescriptionView.setText(event.getDateString());
                    }
                }
            }

            // A null ticket clears the QR code and warning and passes a null seat to the seat
            // view.
            String qrcode = null, warning = null;
            if ( ticket != null ) {
                qrcode = ticket.getQRCodeData();
                warning = ticket.getQRCodeWarning();
            }
            m_QRCodeView.setQRBarcode(qrcode, warning);
            Seat seat = (ticket != null) ? ticket.getSeat() : null;
            m_SeatView.setSeat(seat, false);

            // The event label is hidden only for isNFL() events, and the team labels show only
            // then; with a null event the label texts keep their earlier values.
            m_EventView.setVisibility((event != null) && event.isNFL() ? View.GONE : View.VISIBLE);
            m_HomeTeamView.setVisibility((event != null) && event.isNFL() ? View.VISIBLE : View.GONE);
            m_VSView.setVisibility((event != null) && event.isNFL() ? View.VISIBLE : View.GONE);
            m_GuestTeamView.setVisibility((event != null) && event.isNFL() ? View.VISIBLE : View.GONE);

            // Lays out again because the label sizes depend on the new text.
            doLayout();

        }


    }

}
