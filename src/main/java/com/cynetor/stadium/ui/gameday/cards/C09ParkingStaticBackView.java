/*
 * Shows the back of the parking card: a titled pager with one page per valid parking ticket for
 * the next game event, and a page indicator below it. While active, the panel listens to the
 * ticket and game-event stores. On any status change it refetches the next event and its parking
 * tickets, resets the indicator and clamps the current page. The pager adapter pools
 * ParkingPassWrapper pages, each a scrollable column with a ParkingPassView pass face followed by
 * fixed terms text. Pass faces draw a lot image, a QR code and lot, time and open-lots labels, and
 * activate/deactivate are passed down to the QR view.
 */
package com.cynetor.stadium.ui.gameday.cards;

import android.content.Context;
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
import com.cynetor.stadium.data.ParkingLotType;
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

public class C09ParkingStaticBackView extends CardBackContentPanel {

    /**
     * Single pass face: a rounded pane holding a lot image, with the QR code and three centred
     * labels drawn over it.
     */
    public static class ParkingPassView extends BaseView {

        /**
         * Height is derived from width, so a pass keeps the same shape on any screen width.
         */
        protected float m_ContentHeightRatio = 1.24f;
        protected int m_OuterGutterX = 5;
        protected RoundedRectControl m_BackPane;
        protected ImageView m_BackImageView;
        protected TicketDetailPanel.QRCodeView m_QRCodeView;
        protected TextView m_LotView;
        protected TextView m_DescriptionView;
        protected TextView m_OpenLotsView;

        public ParkingPassView(Context context) {
            super(context);

            setBackgroundColor(0xff555555);

            m_BackPane = RoundedRectControl.create(this, 10, 0xffe2e4e5, 2, 0xff000000);
            m_BackImageView = Utils.Icon.create(this, ImageView.ScaleType.CENTER_CROP);
            m_QRCodeView = TicketDetailPanel.QRCodeView.create(this);
            m_LotView = Utils.Label.create(this, "", Screen.isSmall() ? 28 : 32, 0xffffffff, Font.Style.Bold);
            m_DescriptionView = Utils.Label.create(this, "", Screen.isSmall() ? 20 : 24, 0xffffffff, Font.Style.Bold, true);
            m_OpenLotsView = Utils.Label.create(this, "", Screen.isSmall() ? 17 : 20, 0xffffffff, Font.Style.Book);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int w = MeasureSpec.getSize(widthMeasureSpec);
            // Height follows width alone and ignores the height spec: a 400 px wide pass measures
            // 496 px tall.
            int h = Math.round((float) w * m_ContentHeightRatio);
            setMeasuredDimension(w, h);
        }

        @Override
        protected void doLayout(int w, int h) {
            super.doLayout(w, h);

            int x = 0;
            int y = 0;
            // The rounded back pane fills the whole view; the other children are inset from it.
            m_BackPane.layout(x, y, x + w, y + h);

            // Horizontal inset on both sides; if ddpX(10) gives 10 px, a 400 px width leaves 380,
            // and Math.max keeps it from going negative on tiny views.
            int l = Screen.ddpX(10);
            x += l;
            w = Math.max((w - l * 2), 0);

            // Only a top inset is taken vertically, so the image may run to the bottom edge.
            l = Screen.ddpY(10);
            y += l;
            h = Math.max((h - l), 0);
            // The lot image is 1.25 times as tall as the inset width, so 380 px wide gives 475 px,
            // cropped to fill by CENTER_CROP.
            int backImageH = Math.round((float) w * 1.25f);
            m_BackImageView.layout(x, y, x + w, y + backImageH);

            // Further content stays within the image area: a 496 px height leaves 486 after the
            // inset, which is capped to 475.
            h = Math.min(h, backImageH);

            // The QR square is three fifths of the smaller side, so 380 by 475 gives 228 px.
            l = (Math.min(w, h) * 3) / 5;
            m_QRCodeView.measure(MeasureSpec.makeMeasureSpec(l, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(l, MeasureSpec.EXACTLY));
            int barcodeW = m_QRCodeView.getMeasuredWidth();
            int barcodeH = m_QRCodeView.getMeasuredHeight();
            // The same margin l centres the code horizontally and offsets it from the top, so (380
            // - 228) / 2 = 76 px on both.
            l = (w - barcodeW) / 2;
            int imageX = x + l;
            int imageY = y + l;
            m_QRCodeView.layout(imageX, imageY, imageX + barcodeW, imageY + barcodeH);

            // Text goes in the band below the code; in the example 475 - 76 - 228 = 171 px remain.
            y = y + l + barcodeH;
            h = Math.max(h - l - barcodeH, 0);

            // Lot and open-lots labels measure at natural size with UNSPECIFIED specs. The
            // description is capped to the inset width so it wraps instead of overflowing.
            m_LotView.measure(0, 0);
            int lotW = m_LotView.getMeasuredWidth();
            int lotH = m_LotView.getMeasuredHeight();
            m_DescriptionView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST), 0);
            int descrptionW = m_DescriptionView.getMeasuredWidth();
            int descrptionH = m_DescriptionView.getMeasuredHeight();
            m_OpenLotsView.measure(0, 0);
            int openLotsH = m_OpenLotsView.getMeasuredHeight();
            int openLotsW = m_OpenLotsView.getMeasuredWidth();

            int gutterY = Screen.ddpY(5);
            // The three labels form one block with scaled 5-unit gaps, centred vertically in the
            // remaining band, and each label is centred horizontally.
            int totalTextH = lotH + gutterY + descrptionH + gutterY + openLotsH;
            int ty = y + (h - totalTextH) / 2;
            imageX = x + (w - lotW) / 2;
            m_LotView.layout(imageX, ty, imageX + lotW, ty + lotH);
            ty += lotH + gutterY;
            imageX = x + (w - descrptionW) / 2;
            m_DescriptionView.layout(imageX, ty, imageX + descrptionW, ty + descrptionH);
            ty += descrptionH + gutterY;
            imageX = x + (w - openLotsW) / 2;
            m_OpenLotsView.layout(imageX, ty, imageX + openLotsW, ty + openLotsH);
        }

        /**
         * Called from the wrapper and the adapter; within the pass, only the QR view holds active
         * state.
         */
        public void activate() {
            m_QRCodeView.activate();
        }

        public void deactivate() {
            m_QRCodeView.deactivate();
        }

        public void update(GameEvents.GameEvent gameEvent, Tickets.Ticket ticket) {

            // A null ticket, as sent when a page is released, yields no header, the Unknown lot
            // image and an empty QR code.
            Seat seat = (ticket != null) ? ticket.getSeat() : null;
            String parkingLot = (ticket != null) ? ticket.getParkingLotName() : null;
            String parkingLotSection = (ticket != null) ? ticket.getParkingLotSection() : null;
            String headerText = null;
            // Lot name and section together give e.g. "North Lot B"; failing that, the seat's
            // section is shown, and with neither the header is null.
            if (parkingLot != null && parkingLotSection != null) {
                headerText = String.format("%s Lot %s", parkingLot, parkingLotSection);
            } else if (seat != null) {
                headerText = seat.getSection();
            }

            int parkingLotType = (ticket != null) ? ticket.getParkingLotType() : ParkingLotType.Unknown;
            int backImageId = ParkingLotType.getCardImageId(parkingLotType);
            m_BackImageView.setImageResource(backImageId);

            String qrData = null;
            String message = null;
            if (ticket != null) {
                qrData = ticket.getQRCodeData();
                message = ticket.getQRCodeWarning();
            }
            m_QRCodeView.setQRBarcode(qrData, message);

            m_LotView.setText(headerText);

            // With no game event, the open-lots and description labels keep whatever text they had
            // before.
            if (gameEvent != null) {
                String lotsOpen = "";
                if (gameEvent.getLotsOpen() != null) {
                    lotsOpen = ("Lots Open: " + gameEvent.getLotsOpen());
                }
                m_OpenLotsView.setText(lotsOpen);

                // The first branch shows short name and time. Other events show date and time,
                // time alone as "@7:05", or just the date, which may be null.
                if (gameEvent.isNFL()) {
                    m_DescriptionView.setText((gameEvent != null) ? String.format("%s @ %s", gameEvent.getShortName(), gameEvent.getTimeString()) : null);
                } else if ((gameEvent.getDateString() != null) && (gameEvent.getTimeString() != null)) {
                    m_DescriptionView.setText(String.format("%s @ %s", gameEvent.getDateString(), gameEvent.getTimeString()));
                } else if (gameEvent.getTimeString() != null) {
                    m_DescriptionView.setText("@" + gameEvent.getTimeString());
                } else {
                    m_DescriptionView.setText(gameEvent.getDateString());
                }
            }

            // Lays out again so the new label sizes take effect at once.
            doLayout();
        }

    }

    /**
     * One pager page: a vertical scroll column with the pass face on top and the terms text and
     * logo below it.
     */
    public static class ParkingPassWrapper extends BaseView {

        protected ScrollView m_ContentScrollView;
        protected LinearLayout m_ContentLayoutView;
        protected ImageView m_LogoView;
        protected ParkingPassView m_ParkingPassView;

        public ParkingPassWrapper(Context context) {
            super(context);

            setBackgroundColor(0xff555555);

            // The scroll view holds one vertical column that update fills; the pass view is
            // created once and re-added there on each update.
            m_ContentScrollView = new ScrollView(getContext());
            m_ContentLayoutView = new LinearLayout(getContext());
            m_ContentLayoutView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            m_ContentLayoutView.setOrientation(LinearLayout.VERTICAL);
            m_ContentScrollView.addView(m_ContentLayoutView);
            addView(m_ContentScrollView);

            m_ParkingPassView = new ParkingPassView(context);
        }

        @Override
        protected void doLayout(int w, int h) {
            super.doLayout(w, h);

            m_ContentScrollView.layout(0, 0, 0 + w, 0 + h);
            // The column is measured at exact width with an UNSPECIFIED height (spec 0), so it
            // takes its full content height and the scroll view scrolls whatever exceeds h.
            m_ContentLayoutView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), 0);
            m_ContentLayoutView.layout(0, 0, w, m_ContentLayoutView.getMeasuredHeight());
        }

        public void activate() {
            m_ParkingPassView.activate();
        }

        public void deactivate() {
            m_ParkingPassView.deactivate();
        }

        /**
         * Rebuilds the whole column on each call, recreating spacers, terms labels and logo, so
         * repeated updates do not stack content. The pass view must be re-added after
         * removeAllViews or it would vanish from the page.
         */
        public void update(GameEvents.GameEvent gameEvent, Tickets.Ticket ticket) {
            m_ContentLayoutView.removeAllViews();
            m_ContentLayoutView.addView(m_ParkingPassView);
            m_ContentLayoutView.addView(new ListItem.Spacing(getContext(), 20));
            Utils.Label.create(m_ContentLayoutView, "WELCOME TO HARBORVIEW\u00AE ARENA", 18, 0xffffffff, Font.Style.Book, Gravity.CENTER_HORIZONTAL, true);
            m_ContentLayoutView.addView(new ListItem.Spacing(getContext(), 20));
            String text = "Parking pass licenses the holder (\"You\") to park one (1) automobile in the parking area designated by the operator of the parking facility upon arrival.  Only rental space license is granted and no bailment is created.  Park properly and lock your car.  There will be   NO REFUNDS FOR LOST, STOLEN OR UNUSED PARKING PASSES.  PARKING PASS MUST BE INTACT UPON CUSTOMER ARRIVAL.  NO IN-AND-OUT PRIVILEGES.  Your failure, or the failure of your guests in your vehicle to obey posted instructions or verbal instructions or directions from the operator or security personnel in the parking facility may result in revocation of this license without refund.  Any vehicle or vehicles that park in aisleways, driveways, fire lanes, or any other unauthorized areas (including failure to park between the painted lines) will be cited or towed and stored at the owner's expense.  For information regarding towed vehicles, please contact the Harborview Tigers Venue Operations Office at (555)010-0100.  Resale or attempted resale of this license is prohibited.  No employee or agent may alter or enlarge liability hereunder orally or otherwise.";
            Utils.Label.create(m_ContentLayoutView, text, 18, 0xffffffff, Font.Style.Book, true);
            m_ContentLayoutView.addView(new ListItem.Spacing(getContext(), 10));
            text = "By tendering this parking pass and entering the parking facility, you expressly agree to assume all risks arising out of or connected with the use of the parking facility, including, but not limited to, the risk of lost, stolen or damaged property, and the risk of personal injury or death and waive all claims against the event organizer, the City of Harborview, HVA, Harborview Tigers and their respective affiliates or agents.";
            Utils.Label.create(m_ContentLayoutView, text, 18, 0xffffffff, Font.Style.Book, true);
            m_ContentLayoutView.addView(new ListItem.Spacing(getContext(), 10));
            m_LogoView = Utils.Icon.create(m_ContentLayoutView, R.drawable.ticketmaster, ImageView.ScaleType.CENTER_INSIDE);
            m_ContentLayoutView.addView(new ListItem.Spacing(getContext(), 20));

            // The pass face is filled after it is back in the column, then the wrapper lays out
            // again.
            m_ParkingPassView.update(gameEvent, ticket);
            doLayout();
        }

    }

    /**
     * Registered in activate and removed in deactivate, so data changes only trigger refetches
     * while the card is active.
     */
    protected DataActivity.Listener m_DataListner = new DataActivity.Listener() {
        public void onStatusChanged() {
            updateContent();
        }
    };

    /**
     * Pages are ParkingPassWrapper views recycled through a free pool instead of being rebuilt for
     * every swipe.
     */
    protected PagerAdapter m_PagerAdapter = new PagerAdapter() {

        // Wrappers released by destroyItem, reused by instantiateItem
        protected HashSet<ParkingPassWrapper> m_FreeViews = new HashSet<ParkingPassWrapper>();

        @Override
        public int getCount() {
            // One page per ticket; zero while no list is loaded.
            return (m_Tickets != null) ? m_Tickets.size() : 0;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Any pooled wrapper will do, since update rebuilds its content, so the arbitrary
            // HashSet order does not matter. A new one is made only when the pool is empty.
            ParkingPassWrapper passView = null;
            Iterator<ParkingPassWrapper> iterator = m_FreeViews.iterator();
            if (iterator.hasNext()) {
                passView = iterator.next();
                m_FreeViews.remove(passView);
            }

            if (passView == null) {
                passView = new ParkingPassWrapper(getContext());
            }
            // The QR view is activated before content is set, paired with deactivate in
            // destroyItem.
            passView.activate();

            // Out-of-range positions get a null ticket rather than throwing.
            Tickets.Ticket ticket = ((m_Tickets != null) && (position >= 0) && (position < m_Tickets.size())) ? m_Tickets.get(position) : null;

            passView.update(m_GameEvent, ticket);
            container.addView(passView);
            return passView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Non-wrapper objects are ignored. A wrapper is cleared with null data, deactivated
            // and pooled before it leaves the container.
            ParkingPassWrapper passView = ((object != null) && (object instanceof ParkingPassWrapper)) ? (ParkingPassWrapper) object : null;
            if (passView != null) {
                passView.update(null, null);
                passView.deactivate();
                m_FreeViews.add(passView);
                container.removeView(passView);
            }
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The page object returned by instantiateItem is the view itself.
            return view.equals(object);
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes each notifyDataSetChanged destroy and re-create all live pages,
            // so they pick up the new ticket list.
            return POSITION_NONE;
        }

        @Override
        public Parcelable saveState() {
            // No adapter state is saved; pages are rebuilt from the stores.
            return null;
        }

        @Override
        public float getPageWidth(int position) {
            return 1f;
        }

    };

    protected GameEvents.GameEvent m_GameEvent;
    protected TextView m_TitleView;
    protected ViewPager m_Pager;
    protected PageIndicatorControl m_PageIndicator;
    /**
     * Only selection is handled: it moves the indicator highlight and lays out again.
     */
    protected ViewPager.OnPageChangeListener m_PageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            updateCurrentPage();
            doLayout();
        }
    };
    /**
     * Set by the two-argument constructor, then replaced by whatever updateContent fetches on
     * activate or on a data change.
     */
    protected Tickets.List m_Tickets;

    public C09ParkingStaticBackView(Context context) {
        super(context, Card.Type.Parking);

        m_TitleView = Utils.Label.create(this, "Parking Passes", 24, 0xffffffff, Font.Style.Bold, Gravity.LEFT);

        m_Pager = new ViewPager(getContext());
        // A generated id lets the ViewPager save and restore its own state within the view
        // hierarchy.
        m_Pager.setId(generateViewId());
        m_Pager.setOnPageChangeListener(m_PageChangeListener);
        m_Pager.setAdapter(m_PagerAdapter);
        m_Pager.setPageMargin(Screen.ddpX(5));
        addView(m_Pager);

        m_PageIndicator = new PageIndicatorControl(getContext());
        addView(m_PageIndicator);
    }

    public C09ParkingStaticBackView(Context context, Tickets.List tickets) {
        this(context);

        m_Tickets = tickets;
        // Refreshes the page count after the tickets are injected, since the adapter was attached
        // in the chained constructor with no tickets.
        m_PagerAdapter.notifyDataSetChanged();
    }

    @Override
    protected void layoutContent(int x, int y, int w, int h) {
        super.layoutContent(x, y, w, h);

        int gutterX = Screen.ddpX(0);
        x += gutterX;
        w = Math.max((w - gutterX * 2), 0);

        // The title is left aligned and centred vertically within a header band m_HeaderHeight
        // tall.
        int headerOffset = m_HeaderHeight;

        m_TitleView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST), 0);
        int titleW = m_TitleView.getMeasuredWidth();
        int titleH = m_TitleView.getMeasuredHeight();
        int titleY = y + (headerOffset - titleH) / 2;
        m_TitleView.layout(x, titleY, x + titleW, titleY + titleH);

        y += headerOffset;
        h = Math.max((h - headerOffset - Screen.ddpY(0)), 0);

        // The page indicator is pinned to the bottom of the area and centred horizontally, and its
        // height is removed from what the pager gets.
        m_PageIndicator.measure(0, 0);
        int pageIconsW = m_PageIndicator.getMeasuredWidth();
        int pageIconsH = m_PageIndicator.getMeasuredHeight();
        int pageIconsX = x + (w - pageIconsW) / 2;
        int pageIconsY = y + h - pageIconsH;
        m_PageIndicator.layout(pageIconsX, pageIconsY, pageIconsX + pageIconsW, pageIconsY + pageIconsH);
        h = Math.max((h - pageIconsH), 0);

        // The pager starts 20 scaled units below the header and ends 40 above the indicator, so
        // its height shrinks by 60, clamped at zero.
        y += Screen.ddpY(20);
        h = Math.max((h - Screen.ddpY(20) - Screen.ddpY(40)), 0);

        m_Pager.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
        m_Pager.layout(x, y, x + w, y + h);
    }

    @Override
    public void activate() {
        super.activate();
        Tickets.getInstance().addListener(m_DataListner);
        GameEvents.getInstance().addListener(m_DataListner);

        updateContent();
    }

    @Override
    public void deactivate() {
        super.deactivate();
        Tickets.getInstance().removeListener(m_DataListner);
        GameEvents.getInstance().removeListener(m_DataListner);
    }

    protected void updateContent() {
        int numPages = 0;

        // Only valid parking tickets for the next event are listed.
        m_GameEvent = GameEvents.getInstance().getNextEvent();
        m_Tickets = Tickets.getInstance().getTicketsList(Tickets.Ticket.Type.Park, m_GameEvent, Tickets.Ticket.TicketState.VALID, false);
        numPages = (m_Tickets != null) ? m_Tickets.size() : 0;
        m_PageIndicator.setPageCount(numPages);
        m_PageIndicator.requestLayout();

        m_PagerAdapter.notifyDataSetChanged();
        // Clamps the current page to the new last page: with 3 pages and page 5 selected it moves
        // to 2; with no pages the value becomes -1.
        int curPage = m_Pager.getCurrentItem();
        curPage = Math.min(numPages - 1, curPage);
        m_Pager.setCurrentItem(curPage);

        // Syncs the indicator highlight with the pager's position after the clamp.
        updateCurrentPage();

        requestLayout();
        invalidate();
    }

    protected void updateCurrentPage() {
        int curItemPos = m_Pager.getCurrentItem();
        m_PageIndicator.setSelectedPage(curItemPos);
    }

}
