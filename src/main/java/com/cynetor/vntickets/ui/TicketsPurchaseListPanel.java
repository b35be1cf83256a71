/*
 * Lists the ticket sections or parking lots that can be bought for one game event, then checks a
 * chosen one before moving on to purchase. On activate the panel shows a heading and a loading
 * row, then requests the available sections from the access host. The response, or bundled test
 * data, is parsed into pricesList, and buildContentList rebuilds the adapter rows from it. Tapping
 * a row sends its TicketPrice tag to checkAvailability, whose second request either pushes
 * TicketPurchaseDetailPanel or shows an alert that drops that price. Both in-flight requests are
 * kept in fields so deactivate can cancel them, and m_ContentList outlives the ListView, which is
 * dropped and recreated around pushed panels.
 */
package com.cynetor.vntickets.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.cynetor.vncore.data.Configs;
import com.cynetor.vncore.data.Environments;
import com.cynetor.vncore.data.GameEvents;
import com.cynetor.vncore.data.Meridian;
import com.cynetor.vncore.data.Settings;
import com.cynetor.vncore.data.User;
import com.cynetor.vncore.data.http.Http;
import com.cynetor.vncore.data.http.OAuth;
import com.cynetor.vncore.data.http.Requests;
import com.cynetor.vncore.data.tickets.TicketPrice;
import com.cynetor.vncore.data.tickets.Tickets;
import com.cynetor.vncore.ui.controls.DotControl;
import com.cynetor.vncore.ui.controls.ImageControl;
import com.cynetor.vncore.ui.core.ContentPanel;
import com.cynetor.vncore.ui.core.ListItem;
import com.cynetor.vncore.ui.core.ListViewAdapter;
import com.cynetor.vncore.utils.Font;
import com.cynetor.vncore.utils.Screen;
import com.cynetor.vncore.utils.Utils;
import com.cynetor.vnexplore.ui.ExploreMapsPanel;
import com.cynetor.vntickets.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Panel that also serves as the click listener for its own rows. It tells price rows from the map
 * entry by the type of each view's tag.
 */
public class TicketsPurchaseListPanel extends ContentPanel implements View.OnClickListener
{
    /*
     * Definitions
     */
    public static class Tag
    {
        /**
         * Integer view tags read in onClick. Map marks the parking map entry row built in
         * buildContentList.
         */
        public static final int Unknwon = 0;
        public static final int Map = 1;
    }

    /*
     * Members
     */
    protected GameEvents.GameEvent m_GameEvent = null;
    /**
     * Game or Park; it picks the header title, the request type string, the JSON array key, the
     * row backgrounds and whether a map entry appears. Only the three-argument constructor sets
     * it, so the one-argument constructor leaves it 0.
     */
    protected int m_TicketType;
    /**
     * Null until the first available-sections response is parsed. Entries are removed one at a
     * time when an availability check fails.
     */
    protected TicketPrice.List pricesList = null;
    /**
     * The price being checked. It is stored before any request so that didLoad knows what to push
     * and onCheckLotFailed knows what to remove.
     */
    protected TicketPrice priceDetail = null;

    protected ListViewAdapter m_ListAdaptor;
    protected ListView m_ListView;

    /**
     * Rows currently shown. It is kept apart from the adapter so clearUIResources can empty the
     * adapter and createUIResources can restore these rows.
     */
    protected ListViewAdapter.DisplayDataList m_ContentList = new ListViewAdapter.DisplayDataList(this);

    /**
     * Pending network calls, or null. Each callback nulls its own field, and deactivate cancels
     * whichever ones are still set.
     */
    protected Http.JsonRequest m_AvailableRequest = null;
    protected Http.JsonRequest m_CheckRequest = null;

    /*
     * Initialize
     */
    public TicketsPurchaseListPanel(Context context)
    {
        super(context);

        // Created with an empty title because the ticket type is not known yet; the three-argument
        // constructor fills it in.
        m_HeaderBar = HeaderBar.create(this, "");

        m_ListAdaptor = new ListViewAdapter(getContext(), 100);

        m_ListView = new ListView(getContext());
        m_ListView.setBackgroundColor(m_BackgroundColor);
        m_ListView.setAdapter(m_ListAdaptor);
        // Zero dividers, so the spacing rows alone set the gaps between items.
        m_ListView.setDividerHeight(0);
        addView(m_ListView);
    }

    /**
     * Use this constructor for a working panel: activate and loadAvailable read m_GameEvent
     * without a null check.
     */
    public TicketsPurchaseListPanel(Context context, int ticketType, GameEvents.GameEvent ge)
    {
        this(context);

        m_TicketType = ticketType;
        m_GameEvent = ge;

        String headerBarTitle = null;
        // A type other than Game or Park leaves the title null, which clears the header text.
        switch (m_TicketType) {
            case Tickets.Ticket.Type.Game: {
                headerBarTitle = "Available Tickets";
                break;
            }

            case Tickets.Ticket.Type.Park: {
                headerBarTitle = "Available Parking";
                break;
            }
        }

        m_HeaderBar.getTitleView().setText(headerBarTitle);
    }

    /*
     * Layout
     */
    @Override
    protected void doLayout(int contentWidth, int contentHeight)
    {
        // do layout
        int x = 0;
        int y = 0;
        int w = contentWidth;
        int h = contentHeight;

        // The header takes its scaled height from the top and the list gets the rest, clamped at
        // zero. With a content height of 800 and a header of 120, the list is laid out from y 120
        // with height 680.
        if (m_HeaderBar != null) {
            int headerBarHeight = Screen.ddpY(m_HeaderBar.m_ContentHeight);
            m_HeaderBar.layout(x, y, x+w, y+headerBarHeight);
            y += headerBarHeight;
            h = Math.max(h - headerBarHeight, 0);
        }

        // The list can be null between clearUIResources and createUIResources, so layout skips it
        // then.
        if (m_ListView != null) {
            m_ListView.measure(MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(h, MeasureSpec.AT_MOST));
            m_ListView.layout(x, y, x+w, y+h);
        }
    }

    /*
     * Activation
     */
    @Override
    public void activate()
    {
        // Placeholder rows (heading, 16 spacing, loading text, 30 spacing) show until
        // didLoadAvailable replaces them. activate does not clear the list first, so these rows
        // are added to whatever it already holds.
        super.activate();

        // update content
        m_ContentList.add(new HeadingItem(m_GameEvent, m_TicketType));
        m_ContentList.add(new ListViewAdapter.SpacingListItemView.Item(16));
        m_ContentList.add(new AvailableDetailListItemView.Item("Loading... Please wait..."));
        m_ContentList.add(new ListViewAdapter.SpacingListItemView.Item(30));
        m_ListAdaptor.Update(m_ContentList);
        // Update only hands over the list; notifyDataSetChanged is what makes the ListView redraw
        // its rows.
        m_ListAdaptor.notifyDataSetChanged();

        // do layout after
        doLayout();

        // load available
        loadAvailable();
    }

    @Override
    public void deactivate()
    {
        super.deactivate();

        // Volley does not deliver a response for a cancelled request, so no callback touches this
        // panel once it is inactive.
        if (m_AvailableRequest != null) {
            m_AvailableRequest.cancel();
            m_AvailableRequest = null;
        }
        if (m_CheckRequest != null) {
            m_CheckRequest.cancel();
            m_CheckRequest = null;
        }
    }

    /*
     * Analytics
     */
    public String getAnalyticsPanelName()
    {
        // Any ticket type other than Game or Park reports an empty page name.
        String pageName = "";
        switch (m_TicketType) {
            case Tickets.Ticket.Type.Game: {
                pageName = "TicketsAvailableListPanel";
                break;
            }

            case Tickets.Ticket.Type.Park: {
                pageName = "ParkingAvailableListPanel";
                break;
            }
        }

        return pageName;
    }

    /*
     * Pushing and Popping
     */
    @Override
    public void onPanelDidPush(ContentPanel panel)
    {
        // Another panel now covers this one, so the list view is released until this panel is
        // shown again.
        clearUIResources();
    }

    public void onPanelWillPop(ContentPanel panel)
    {
        // Rebuilds the list view before the covering panel goes away, so the rows are back in
        // place when this panel reappears.
        createUIResources();
    }

    /*
     * Resource Handlers
     */
    @Override
    public void clearUIResources()
    {
        // clear adapter
        m_ListAdaptor.Update(new ListViewAdapter.DisplayDataList(this));

        // remove from view
        removeView(m_ListView);
        // Nulled so that doLayout skips the list until createUIResources makes a new one.
        m_ListView = null;

        // clear others
        System.gc();
    }

    @Override
    public void createUIResources()
    {
        // Repeats the constructor's list setup, then gives the adapter the saved m_ContentList
        // back.
        m_ListView = new ListView(getContext());
        m_ListView.setBackgroundColor(m_BackgroundColor);
        m_ListView.setAdapter(m_ListAdaptor);
        m_ListView.setDividerHeight(0);
        addView(m_ListView);

        m_ListAdaptor.Update(m_ContentList);
        doLayout();
    }

    /*
     * Background Handlers
     */
    protected void loadAvailable()
    {
        // The request needs both an access host and a user auth provider. Without them nothing is
        // sent, and the loading row stays on screen.
        Environments.Environment env = Environments.getInstance().getEnvironment();
        String accessHost = (env != null) ? env.getAccessHost() : null;

        OAuth userAuth = User.getInstance().getUserAuthProvider();
        if ((accessHost != null) && (userAuth != null)) {
            String eventUuid = m_GameEvent.getEventUUID();

            String ticketType = Tickets.Ticket.Type.convertTypeToString(m_TicketType);
            // The host is joined directly before "api/v2", so it has to end with its own path
            // separator.
            String loadUrl = String.format("%sapi/v2/events/%s/available_sections?type=%s", accessHost, eventUuid, ticketType);

            m_AvailableRequest = new Http.JsonRequest(loadUrl, userAuth, new Response.Listener<Http.ObjectQueryResponse>() {
                public void onResponse(Http.ObjectQueryResponse response) {
                    didLoadAvailable(response);
                }
            });

            Requests.getInstance().getQueue().add(m_AvailableRequest);
        }
    }

    protected void didLoadAvailable(Http.ObjectQueryResponse response)
    {
        // Cleared first, so deactivate will not cancel a request that has already finished.
        m_AvailableRequest = null;

        int responseCode = response.getResponseCode();

        JSONObject responseData = null;
        // In test-data mode the network result is ignored. The code is forced to 200 and the body
        // comes from a raw resource chosen by ticket type.
        if (Settings.getInstance().isUsingTestData()) {
            responseCode = 200;

            int resourceId = (m_TicketType == Tickets.Ticket.Type.Park) ? R.raw.avail_sections_parking : R.raw.avail_sections_game;
            Object availSectionsData = Utils.JSON.loadFromResource(getContext(), resourceId);
            if ((availSectionsData != null) && (availSectionsData instanceof JSONObject)) {
                responseData = (JSONObject) availSectionsData;
            }
        }
        else
        {
            responseData = response.getObject();
        }

        // On failure the loading row stays in the list and only an alert is shown. The panel does
        // not retry.
        if ((responseCode != 200) || (responseData == null)) {
            AlertDialog messageAlert = new AlertDialog.Builder(getContext()).create();
            messageAlert.setTitle(getResources().getString(R.string.app_name));
            messageAlert.setMessage("Sorry, unable to connect to the server. Please check your connection. (available_sections)");
            messageAlert.setButton(android.app.AlertDialog.BUTTON_POSITIVE, "OK", (DialogInterface.OnClickListener) null);
            messageAlert.show();
            return;
        }


        // Parking responses keep their entries under "lots" and every other type under "sections",
        // the same names used in the check URL.
        JSONArray pricesListData = responseData.optJSONArray((m_TicketType == Tickets.Ticket.Type.Park) ? "lots" : "sections");
        pricesList = TicketPrice.List.fromJSON(pricesListData);

        buildContentList();
    }

    /*
     * Content Loading
     */
    protected void buildContentList()
    {
        // build
        m_ContentList.clear();

        // Row order is heading, optional sponsor bar, 20 spacing, then either the price rows or a
        // no-passes message, and finally 30 spacing.
        m_ContentList.add(new HeadingItem(m_GameEvent, m_TicketType));

        Configs.ConfigImageSpec sponsorsSpec = m_GameEvent.getSponsorBar();
        // The sponsor row is added only when the event has a sponsor spec and that spec carries
        // data.
        if ((sponsorsSpec != null) && (sponsorsSpec.getData() != null)) {
            m_ContentList.add(new SponsorsItem(sponsorsSpec));
        }

        m_ContentList.add(new ListViewAdapter.SpacingListItemView.Item(20));

        if ((pricesList != null) && (pricesList.size() > 0))
        {
            if (m_TicketType == Tickets.Ticket.Type.Park)
            {
                // Parking lists start with a map entry tagged Tag.Map, which onClick turns into
                // the parking map panel.
                m_ContentList.add(new ExploreMapEntryItem(Tag.Map, R.drawable.explore_home_button_stadium_maps));
                m_ContentList.add(new ListViewAdapter.SpacingListItemView.Item(10));
            }


            // Spacing of 4 goes between price rows but not after the last one, so three prices
            // give price, 4, price, 4, price. A type other than Game or Park adds no price row but
            // still gets the spacing.
            for (int index = 0; index < pricesList.size(); index++) {
                switch (m_TicketType) {
                    case Tickets.Ticket.Type.Game: {
                        m_ContentList.add(new PurchaseListItemView.Item(pricesList.get(index), m_GameEvent, m_TicketType));
                        break;
                    }

                    case Tickets.Ticket.Type.Park: {
                        m_ContentList.add(new PurchaseListItemView.Item(pricesList.get(index), m_GameEvent, m_TicketType));
                        break;
                    }
                }


                if (index < (pricesList.size()-1)) {
                    m_ContentList.add(new ListViewAdapter.SpacingListItemView.Item(4));
                }
            }
        }
        else
        {
            // Shown when the response held no usable entries, whether the array was empty or
            // missing.
            m_ContentList.add(new AvailableDetailListItemView.Item("There are no passes available"));
        }

        m_ContentList.add(new ListViewAdapter.SpacingListItemView.Item(30));

        // update adapter
        m_ListAdaptor.Update(m_ContentList);
        // Layout is run with the panel's current size so the new rows are placed at once.
        m_ListAdaptor.notifyDataSetChanged();

        // do layout after
        doLayout(getWidth(), getHeight());
    }

    /*
     * Click Handlers
     */
    public void onClick(View v)
    {
        // Price rows carry their TicketPrice as a tag (set in PurchaseListItemView.update), and
        // the map row carries an Integer. Views with no tag or any other tag type are ignored.
        Object oTag = v.getTag();
        if (oTag != null)
        {
            if (oTag instanceof TicketPrice) {
                checkAvailability((TicketPrice)oTag);
            }
            else if (oTag instanceof Integer)
            {
                int tag = (int)oTag;
                switch (tag) {
                    case Tag.Map: {
                        Meridian meridian = Meridian.getInstance();
                        // If no parking level map is available, the tap does nothing.
                        Meridian.MeridianMap parkingMap = meridian.getParkingLevelMap();
                        if (parkingMap != null)
                        {
                            pushContentPanel(new ExploreMapsPanel(getContext(), parkingMap.getId()));
                        }

                        break;
                    }

                }
            }
        }
    }

    /*
     * Availability Check
     */
    protected void checkAvailability(TicketPrice lotPrices)
    {
        // Stored before either branch runs, because both branches end in didLoad, which reads it.
        priceDetail = lotPrices;

        // In test-data mode a bare 200 response is built and passed to didLoad straight away, so
        // the detail panel opens without a network call.
        if (Settings.getInstance().isUsingTestData()) {

            // lie
            Http.ObjectQueryResponse response = new Http.ObjectQueryResponse();
            response.setResponseCode(200);
            didLoad(response);

        } else {
            Environments.Environment env = Environments.getInstance().getEnvironment();
            String accessHost = (env != null) ? env.getAccessHost() : null;

            OAuth userAuth = User.getInstance().getUserAuthProvider();
            // As in loadAvailable, a missing host or auth provider means no request is sent and
            // the tap has no visible effect.
            if ((accessHost != null) && (userAuth != null)) {
                String purchaseType = null;
                switch (m_TicketType) {
                    case Tickets.Ticket.Type.Game: {
                        purchaseType = "sections";
                        break;
                    }

                    case Tickets.Ticket.Type.Park: {
                        purchaseType = "lots";
                        break;
                    }
                }

                // This check uses the "api/1" path with "sections" or "lots" and the chosen
                // price's uuid, unlike the v2 listing URL.
                String verifyUrl = String.format("%sapi/1/events/%s/%s/%s", accessHost, m_GameEvent.getEventUUID(), purchaseType, lotPrices.getUuid());

                m_CheckRequest = new Http.JsonRequest(verifyUrl, userAuth, new Response.Listener<Http.ObjectQueryResponse>() {
                    public void onResponse(Http.ObjectQueryResponse response) {
                        didLoad(response);
                    }
                });

                Requests.getInstance().getQueue().add(m_CheckRequest);
            }
        }
    }

    protected void didLoad(Http.ObjectQueryResponse response)
    {
        m_CheckRequest = null;

        // A null response and any status other than 200 are both treated as the lot being gone.
        if ((response != null) && (response.getResponseCode() == 200)) {

            pushContentPanel(new TicketPurchaseDetailPanel(getContext(), priceDetail, m_GameEvent, m_TicketType, null));

        } else {

            onCheckLotFailed();

        }
    }

    /**
     * Only the OK button runs the removal. It drops the checked price, pops this panel when
     * nothing is left, and otherwise rebuilds the rows without the removed entry.
     */
    private void onCheckLotFailed() {
        AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
        String title = "Sorry, there are no longer any passes available for this lot.";
        alert.setTitle(title);

        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // If pricesList was never loaded, pressing OK changes nothing.
                if (pricesList != null) {
                    pricesList.remove(priceDetail);
                    priceDetail = null;

                    if (pricesList.size() == 0) {
                        popContentPanel();
                    } else {
                        buildContentList();
                    }
                }
            }
        });

        alert.show();
    }

    /*
     * Content List Items
     */
    private static class HeadingItem extends TicketsListPanel.TicketsListHeadingView.Item
    {
        public HeadingItem(GameEvents.GameEvent ge, int ticketType) {
            super(ge, ticketType);
        }

        public int getType() { return 2; }
    }

    private static class SponsorsItem extends TicketsListPanel.SponsorsView.Item
    {
        public Configs.ConfigImageSpec imageSpec;

        public SponsorsItem(Configs.ConfigImageSpec imageSpec) {
            super(imageSpec);
        }

        public int getType() { return 6; }
    }

    private static class ExploreMapEntryItem extends ListItem.ExploreMapEntryListItemView.Item
    {
        public ExploreMapEntryItem(int tag, int iconId) {
            super(tag, iconId);
        }

        public int getType() { return 5; }
    }

    /**
     * AvailableDetailListItemView
     */
    public static class AvailableDetailListItemView extends ListViewAdapter.ListItemView
    {
        /**
         * The side gutter is in unscaled units; it is converted with Screen.ddpX wherever it is
         * used.
         */
        protected static final int m_OuterGutterX = 10;

        protected TextView m_TitleView = Utils.Label.create(this, "", 24, 0xFF191919, Font.Style.Regular, Gravity.CENTER, true);

        public AvailableDetailListItemView(Context context)
        {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
        {
            // The row takes the full width, and its height is the title's height when wrapped
            // inside both gutters. At a width of 1080 with a 30 px gutter, the title is measured
            // at most 1020 wide.
            int contentWidth = MeasureSpec.getSize(widthMeasureSpec);

            int outerGutterX = Screen.ddpX(m_OuterGutterX);

            int maxTitleW = Math.max(contentWidth - (2 * outerGutterX), 0);
            // A height spec of 0 means UNSPECIFIED, so the text sets its own height.
            m_TitleView.measure(MeasureSpec.makeMeasureSpec(maxTitleW, MeasureSpec.AT_MOST), 0);
            int contentHeight = m_TitleView.getMeasuredHeight();

            setMeasuredDimension(contentWidth, contentHeight);
        }

        @Override
        protected void doLayout(int contentWidth, int contentHeight)
        {
            int x = 0;
            int y = 0;
            int w = contentWidth;

            int outerGutterX = Screen.ddpX(m_OuterGutterX);
            x += outerGutterX;
            w = Math.max(w - (2 * outerGutterX), 0);

            // Measured EXACTLY at the full inner width so that centre gravity centres the text
            // across the row.
            m_TitleView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), 0);
            int titleW = m_TitleView.getMeasuredWidth();
            int titleH = m_TitleView.getMeasuredHeight();
            m_TitleView.layout(x, y, x+titleW, y+titleH);
        }

        @Override
        public void update(ListViewAdapter.BaseDataType data)
        {
            // Data of any other type is ignored, so the row keeps its previous text.
            if ((data != null) && (data instanceof Item))
            {
                Item item = (Item) data;

                m_TitleView.setText(item.m_Title);

                doLayout(getWidth(), getHeight());
            }
        }

        private static class Item extends ListViewAdapter.BaseDataType {
            public String m_Title;

            public Item(String title) {
                m_Title = title;
            }

            public int getType() { return 4; }

            /**
             * The click listener is not passed on, so status rows cannot be tapped.
             */
            public ListViewAdapter.ListItemView create(Context context, View.OnClickListener listener) {
                return new AvailableDetailListItemView(context);
            }
        }
    }

    /**
     * PurchaseListItemView
     */
    public static class PurchaseListItemView extends ListViewAdapter.ListItemView
    {
        /**
         * The data last bound to this row. Rows are reused, so it changes with each update.
         */
        protected Item m_Item;

        protected int m_BackPanelRadius = 5;
        protected int m_ContentH = 136;

        protected int m_OutsideGutterX = 10;
        protected int m_OuterGutterX = 10;
        protected int m_OuterGutterY = 10;

        protected int m_InnerGutterX = 10;
        protected int m_InnerGutterY = 0;

        /**
         * Stretched to fill its frame. Its height ratio, set in update, also sets the row's height
         * in onMeasure.
         */
        protected ImageControl backgroundView = ImageControl.create(this, ImageView.ScaleType.FIT_XY);
        protected TextView m_NameView = Utils.Label.create(this, "", 28, 0xFF191919, Font.Style.Book, Gravity.CENTER);

        protected RelativeLayout infoContainer;
        protected TextView m_SectionLabelView;
        protected TextView m_SectionView;

        protected TextView m_PriceLabelView;
        protected TextView m_PriceView;

        protected DotControl dotControl;

        protected ImageView m_ArrowView;

        /**
         * The info container holds a section column pinned to the left and a price column pinned
         * to the right, each a label above a value.
         */
        public PurchaseListItemView(Context context, OnClickListener listner)
        {
            super(context);

            // info container
            infoContainer = new RelativeLayout(context);
            addView(infoContainer);

            // section container
            LinearLayout sectionLayout = new LinearLayout(context);
            sectionLayout.setOrientation(LinearLayout.VERTICAL);
            RelativeLayout.LayoutParams sp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
            sp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            sectionLayout.setLayoutParams(sp);
            infoContainer.addView(sectionLayout);

            m_SectionLabelView = Utils.Label.create(sectionLayout, "", 18, 0xFF7f7f7f, Font.Style.Book, Gravity.CENTER);
            m_SectionView = Utils.Label.create(sectionLayout, "", 26, 0xFF191919, Font.Style.Book, Gravity.CENTER);

            // price container
            LinearLayout priceLayout = new LinearLayout(context);
            priceLayout.setOrientation(LinearLayout.VERTICAL);
            RelativeLayout.LayoutParams pp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
            pp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            priceLayout.setLayoutParams(pp);
            infoContainer.addView(priceLayout);

            m_PriceLabelView = Utils.Label.create(priceLayout, "", 18, 0xFF7f7f7f, Font.Style.Book, Gravity.CENTER);
            m_PriceView = Utils.Label.create(priceLayout, "", 26, 0xFF191919, Font.Style.Book, Gravity.CENTER);

            // dot control
            dotControl = new DotControl(getContext(), 10, 3, Color.WHITE, 0xFFA5ACAF);
            addView(dotControl);

            m_ArrowView = Utils.Icon.create(this, R.drawable.next_indicator_08x13);

            // The whole row is the click target; onClick finds the price through the tag that
            // update sets.
            setOnClickListener(listner);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
        {
            int contentWidth = MeasureSpec.getSize(widthMeasureSpec);

            // Row height is the background width times the image's height ratio. At a width of
            // 1080 with a 30 px gutter and a ratio of 0.4, the height is 1020 × 0.4 = 408.
            int backgroundW = contentWidth - 2*(Screen.ddpX(m_OutsideGutterX));
            int contentHeight = (int) (backgroundW * backgroundView.getHeightRatio());

            setMeasuredDimension(contentWidth, contentHeight);
        }

        @Override
        protected void doLayout(int contentWidth, int contentHeight)
        {
            int x = 0;
            int y = 0;
            int w = contentWidth;
            int h = contentHeight;

            // background image
            int outerGutterX = Screen.ddpX(m_OutsideGutterX);
            w = Math.max(w-(2*outerGutterX), 0);
            x += outerGutterX;
            // The background fills the full row height between the side gutters.
            backgroundView.layout(x, y, x+w, y+h);

            // move in for name
            int outerGutterY = Screen.ddpY(m_OuterGutterY);
            y += outerGutterY;
            h = Math.max(h-outerGutterY, 0);

            // move in for content
            int leftGutterX = (int) (((double)contentWidth) * 0.33) + outerGutterX;
            x += leftGutterX;
            w = Math.max(w-leftGutterX, 0);

            // arrow image
            m_ArrowView.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
            int arrowW = m_ArrowView.getMeasuredWidth();
            int arrowH = m_ArrowView.getMeasuredHeight();
            // The arrow is placed by the full content width, not by x, so it sits two gutters from
            // the right edge and is centred vertically.
            int arrowX = contentWidth - (2*outerGutterX) - arrowW;
            int arrowY = contentHeight/2 - arrowH/2;
            m_ArrowView.layout(arrowX, arrowY, arrowX+arrowW, arrowY+arrowH);

            // name view
            m_NameView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST), 0);
            int nameH = m_NameView.getMeasuredHeight();
            int nameW = m_NameView.getMeasuredWidth();
            int nX = x;
            int nY = y;
            m_NameView.layout(nX, nY, nX+nameW, nY+nameH);

            // adjustments for info container
            w = contentWidth - x - 3*outerGutterX - arrowW;
            h = h-nameH-outerGutterY;

            int infoX = x;
            // The info block starts 15 scaled units below the name; its height is what is left
            // after the name and one vertical gutter.
            int infoY = y+nameH+Screen.ddpY(15);
            infoContainer.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
            infoContainer.layout(infoX, infoY, infoX+w, infoY+h);

            // dot control
            dotControl.measure(MeasureSpec.makeMeasureSpec(Screen.ddpX(2), MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(h, MeasureSpec.UNSPECIFIED));
            int dH = dotControl.getMeasuredHeight();
            int dW = dotControl.getMeasuredWidth();
            // The dot control is centred in the info area and starts just under the name.
            int dX = (x+w/2) - dW/2;
            int dY = y+nameH;
            dotControl.layout(dX, dY, dX+dW, dY+dH);
        }

        @Override
        public void update(ListViewAdapter.BaseDataType data)
        {
            if ((data != null) && (data instanceof Item))
            {
                m_Item = (Item) data;

                TicketPrice price = m_Item.m_ParkingLotsPrices;
                GameEvents.GameEvent event = m_Item.event;
                int ticketType = m_Item.ticketType;

                // The tag is how onClick learns which price was tapped.
                setTag(price);

                Configs.ConfigImageSpec backImageSpec = null;
                if (ticketType == Tickets.Ticket.Type.Game)
                {
                    // Game rows share the event's list background, while parking rows use each
                    // lot's own image.
                    backImageSpec = event.getTicketsListBackground();
                }
                else if (ticketType == Tickets.Ticket.Type.Park)
                {
                    backImageSpec = price.getParkingLot().getListImageSpec();
                }

                // The ratio is set before the image loads, so the next measure pass already uses
                // the right height.
                backgroundView.setHeightRatio(backImageSpec.getHeightRatio());
                backgroundView.update(backImageSpec.getAbsoluteUrl());

                m_NameView.setText(price.getName());

                // With no section, both section texts are set to null. Otherwise the label reads
                // SECTION for game tickets and LOT for anything else.
                m_SectionLabelView.setText((price.getSection() != null) ? (ticketType == Tickets.Ticket.Type.Game) ? "SECTION" : "LOT" : null);
                m_SectionView.setText((price.getSection() != null) ? price.getSection().toUpperCase() : null);

                // The PRICE label appears only for a price above zero, but the price text is
                // always formatted.
                m_PriceLabelView.setText((price.getPrice() > 0.0f) ? "PRICE"  : null);
                m_PriceView.setText(Utils.Str.formatPrice(price.getPrice()));

                doLayout(getWidth(), getHeight());
            }
        }

        /**
         * Item
         */
        private static class Item extends ListViewAdapter.BaseDataType {
            /**
             * Holds the price for game sections as well as for parking lots.
             */
            public TicketPrice m_ParkingLotsPrices;

            public GameEvents.GameEvent event;
            public int ticketType;

            public Item(TicketPrice price, GameEvents.GameEvent event, int ticketType) {
                m_ParkingLotsPrices = price;
                this.event = event;
                this.ticketType = ticketType;
            }

            public int getType() { return 3; }

            /**
             * Purchase rows take the panel's listener, so taps reach
             * TicketsPurchaseListPanel.onClick.
             */
            public ListViewAdapter.ListItemView create(Context context, View.OnClickListener listener) {
                return new PurchaseListItemView(context, listener);
            }
        }
    }
}
