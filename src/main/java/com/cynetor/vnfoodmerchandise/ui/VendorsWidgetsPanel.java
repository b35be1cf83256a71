/*
 * Shows a scrolling panel of widgets built from a JSON array. It adds two local widget types: an
 * orders command with a badge counting the user's orders, and a list of stands for pickup or
 * in-seat delivery. The panel reruns initContent on config updates, but only while it is active.
 * The stands list loads stands over HTTP and re-queries when the seat changes. For pickup it then
 * runs batched Meridian local searches from the user's location and groups the sorted results into
 * category sections. It falls back to unsorted sections when there is no location, no stand ids,
 * or a search error, and a 10-second timer stops the wait for slow searches.
 */
package com.cynetor.vnfoodmerchandise.ui;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.valrorio.meridian.editor.Placemark;
import com.valrorio.meridian.location.MeridianLocation;
import com.valrorio.meridian.maps.directions.TransportType;
import com.valrorio.meridian.search.LocalSearch;
import com.valrorio.meridian.search.LocalSearchResponse;
import com.valrorio.meridian.search.LocalSearchResult;
import com.cynetor.vncore.data.Configs;
import com.cynetor.vncore.data.Environments;
import com.cynetor.vncore.data.Meridian;
import com.cynetor.vncore.data.Settings;
import com.cynetor.vncore.data.User;
import com.cynetor.vncore.data.http.Http;
import com.cynetor.vncore.data.http.Requests;
import com.cynetor.vncore.data.stadium.Order;
import com.cynetor.vncore.data.stadium.POI;
import com.cynetor.vncore.data.stadium.Product;
import com.cynetor.vncore.data.stadium.Seat;
import com.cynetor.vncore.data.stadium.Stadium;
import com.cynetor.vncore.data.stadium.Stand;
import com.cynetor.vncore.ui.controls.LoadingControl;
import com.cynetor.vncore.ui.controls.widgets.Widget;
import com.cynetor.vncore.ui.controls.widgets.WidgetHelper;
import com.cynetor.vncore.ui.core.ListViewAdapter;
import com.cynetor.vncore.ui.panels.WidgetsPanel;
import com.cynetor.vncore.ui.panels.WidgetsScrollPanel;
import com.cynetor.vncore.utils.Utils;
import com.cynetor.vncore.utils.CyneTorLog;
import com.cynetor.vncore.utils.Font;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the two local types "command_orders" and "vendors_list" itself and passes every other
 * widget type to WidgetHelper.
 */
public class VendorsWidgetsPanel extends WidgetsScrollPanel {

    public VendorsWidgetsPanel(Context context, String contentSourceString, JSONObject contentData, WidgetsPanelListener widgetsPanelListener) {
        super (context, contentSourceString, contentData, widgetsPanelListener);
    }

    /**
     * Registered in activate and removed in deactivate, so config changes rebuild content only
     * while the panel is active.
     */
    protected Configs.Listener configsListener = new Configs.Listener() {
        @Override
        public void onConfigsUpdated() {
            initContent();
        }
    };

    @Override
    public void activate() {
        super.activate();
        // When the Configs singleton does not exist yet, no listener is added; deactivate skips
        // removal in the same case, so the add and remove calls stay paired.
        if (Configs.getInstance() != null) {
            Configs.getInstance().addListener(configsListener);
        }
    }

    @Override
    public void deactivate() {
        super.deactivate();
        if (Configs.getInstance() != null) {
            Configs.getInstance().removeListener(configsListener);
        }
    }

    /**
     * Builds one widget per array entry, in array order, and lays out once at the end. Entries
     * that are not objects are skipped. If an entry has no "type" key, or a local widget's setData
     * throws, the JSONException skips just that entry and the loop goes on.
     */
    @Override
    protected void buildContent(JSONArray contentData, String envUrl) {
        int widgetsCount = contentData.length();
        for (int widgetIndex = 0; widgetIndex < widgetsCount; widgetIndex++) {
            JSONObject wigetJSON = contentData.optJSONObject(widgetIndex);
            try {
                if (wigetJSON != null) {
                    String widgetType = wigetJSON.getString("type");
                    if (widgetType != null) {
                        Widget widget = null;
                        if (widgetType.equals("command_orders")) {
                            widget = new CommandOrdersWidget(getContext());
                            // Local widgets get a fixed 320 x 568 reference screen size rather
                            // than a measured one.
                            widget.setData(wigetJSON, envUrl, 320.0, 568.0, widgetListener);
                        } else if (widgetType.equals("vendors_list")) {
                            widget = new VendorsListWidget(getContext());
                            widget.setData(wigetJSON, envUrl, 320.0, 568.0, widgetListener);
                        }
                        // Only types that are not local reach WidgetHelper; a local type already
                        // holds its widget at this point.
                        if (widget == null) {
                            widget = WidgetHelper.createWidget(getContext(), wigetJSON, envUrl, widgetListener);
                        }
                        if (widget != null) {
                            // A null result from WidgetHelper (for example an unknown type) adds
                            // nothing.
                            contentView.addView(widget);
                        }
                    }
                }
            } catch (JSONException e) {
                // ignore for now
            }

        }

        doLayout();
    }

    /**
     * Returns null unless the source is a JSONObject. A missing "content_source" key gives an
     * empty name through optString. When there is no config object, the panel is still built, with
     * null content data.
     */
    public static VendorsWidgetsPanel create(Context context, WidgetsPanelListener widgetsPanelListener, Object contentSource) {
        String content_source = null;
        JSONObject contentData = null;
        VendorsWidgetsPanel contentPanel = null;
        if (contentSource instanceof JSONObject) {
            content_source = ((JSONObject) contentSource).optString("content_source");
            Configs.Config configData = Configs.getInstance().getConfig();
            if (configData != null) {
                contentData = configData.getContentPanel(content_source);
            }
            contentPanel = new VendorsWidgetsPanel(context, content_source, contentData, widgetsPanelListener);
        }

        return contentPanel;
    }

    /**
     * Command widget that overlays an order count on its left icon and collapses to zero size
     * while there are no orders.
     */
    private class CommandOrdersWidget extends Widget.CommandWidget {

        private Widget.TextWidget quantityLabel;
        /**
         * Starts at -1 so the first check always differs from any real count (which is 0 or more).
         * That first check therefore always runs updateOrdersCount, hiding the badge and icon even
         * when there are zero orders.
         */
        private int ordersCount = -1;
        private boolean todayOnly;

        public CommandOrdersWidget(Context context) {
            super(context);
            quantityLabel = new Widget.TextWidget(context);
            addView(quantityLabel);
        }

        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
            // Before the first count and while the count is 0, the widget measures 0 x 0 and takes
            // no space in the panel.
            if (ordersCount > 0) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            } else {
                setMeasuredDimension(0, 0);
            }
        }

        protected void layoutInFrame(int l, int t, int w, int h) {
            super.layoutInFrame(l, t, w, h);

            // A spec of 0 is UNSPECIFIED with size 0, so the label takes its natural size before
            // being centred.
            quantityLabel.measure(0, 0);
            int quantityW = quantityLabel.getMeasuredWidth();
            int quantityH = quantityLabel.getMeasuredHeight();

            int leftIconW = leftIconView.getMeasuredWidth();
            int leftIconH = leftIconView.getMeasuredHeight();
            // Centres the badge on the icon. For an icon 40 px wide at left 10 and a label 12 px
            // wide: 10 + (20 - 6) = 24.
            int quantityX = leftIconView.getLeft() + (leftIconW/2 - quantityW/2);
            int quantityY = leftIconView.getTop() + (leftIconH/2 - quantityH/2);

            quantityLabel.layout(quantityX, quantityY, quantityX+quantityW, quantityY+quantityH);
        }

        public void setData(JSONObject jsonData, String envUrl, double screenWidth, double screenHeight, Widget.ActionListener actionListener) {
            super.setData(jsonData, envUrl, screenWidth, screenHeight, actionListener);

            JSONObject quantityData = jsonData.optJSONObject("quantity");
            quantityLabel.setData(quantityData, envUrl, screenWidth, screenHeight, actionListener);

            // optBoolean yields false when "today_only" is missing, so all orders are counted by
            // default.
            todayOnly = jsonData.optBoolean("today_only");
        }

        /**
         * Checks right after registering so the badge is correct even if no orders-changed event
         * arrives.
         */
        public void activate() {
            Stadium.getInstance().addListener(stListener);
            checkOrdersCount();
        }

        public void deactivate() {
            Stadium.getInstance().removeListener(stListener);
        }

        private Stadium.Listener stListener = new Stadium.Listener() {
            @Override
            public void onOrdersChanged() {
                checkOrdersCount();
            }
        };

        private void checkOrdersCount() {
            Order.List orders = null;
            if (todayOnly) {
                orders = Stadium.getInstance().getTodayOrders();
            } else {
                orders = Stadium.getInstance().getOrders();
            }
            int currentCount = 0;
            if (orders != null) {
                currentCount = orders.size();
            }
            // Updating only on a real change avoids redundant relayouts when the orders event
            // fires with the same count.
            if (currentCount != ordersCount) {
                ordersCount = currentCount;
                updateOrdersCount();
            }
        }

        private void updateOrdersCount() {
            String symbol = null;
            // A count of 0 leaves the text null and hides both label and icon with GONE, matching
            // the 0 x 0 measure above.
            if (ordersCount > 0) {
                symbol = String.format("%d", ordersCount);
            }
            quantityLabel.setText(symbol);
            quantityLabel.setVisibility(ordersCount > 0 ? VISIBLE : GONE);
            leftIconView.setVisibility(ordersCount > 0 ? VISIBLE : GONE);
            doLayout();
        }

    }

    /**
     * Stands list for one service and product type. It fetches stands over HTTP and, for pickup,
     * orders them with Meridian searches. It shows a loading overlay until rows can be built, and
     * opens a MenuPanel on a tap.
     */
    private class VendorsListWidget extends Widget implements View.OnClickListener, LocalSearch.LocalSearchListener {
        // 1: express pickup, 2: in-seat delivery
        private int serviceType;
        /**
         * Product type from the widget JSON; it goes into the stands request and is used to match
         * search results to stands.
         */
        private int productType;
        private ListViewAdapter.DisplayDataList contentList = new ListViewAdapter.DisplayDataList(this);
        private ListViewAdapter listAdaptor;
        private ListView listView;
        /**
         * Replaced as a whole on each stands response, never merged.
         */
        private Stand.List stands = new Stand.List();
        /**
         * Non-null only while a stands request is in flight. It blocks duplicate requests in
         * ensureData and selects the loading text in updateContent.
         */
        private Http.JsonRequest standsRequest;
        /**
         * Aisle used for the last delivery request, so a seat change to a different aisle triggers
         * a new fetch.
         */
        private String standsAisle;
        protected int pickupsCount = 0;
        /**
         * Searches still outstanding. A non-empty list means the widget is still waiting on
         * Meridian, and loadMRPickupContent will not start another round.
         */
        protected List<LocalSearch> meridianSearches = new ArrayList<LocalSearch>();
        protected List<StandsPanel.SectionList> sectionsList = new ArrayList<StandsPanel.SectionList>();
        /**
         * Maximum number of stand ids joined into one search query.
         */
        protected final int MERIDIAN_ITEMS_FOR_REQUEST = 55;
        protected Object location;
        protected boolean noLocationConfirmed;
        /**
         * Responses received in the current round; it is compared against the number of
         * outstanding searches.
         */
        protected int responseCount;
        /**
         * At most one timer exists, created by startTimer and cancelled by stopTimer.
         */
        protected Timer waitTimer;
        /**
         * Collects the results of every batch, so the sorted build sees all of them together.
         */
        protected List<LocalSearchResult> result = new ArrayList<LocalSearchResult>();

        public VendorsListWidget(Context context) {
            super(context);

            listAdaptor = new ListViewAdapter(getContext(), 9);

            listView = new ListView(getContext());
            // Uses the outer panel's background colour so the list blends into it.
            listView.setBackgroundColor(VendorsWidgetsPanel.this.m_BackgroundColor);
            listView.setAdapter(listAdaptor);
            listView.setDividerHeight(0);
            addView(listView);

            // The status label and loading control are laid out over the list in layoutInFrame.
            statusLabel = Utils.Label.create(this, "", 24, 0xFF191919, Font.Style.Book, Gravity.CENTER, true);
            loadingControl = LoadingControl.create(this, "");
        }

        /**
         * Sums the heights of all rows, each measured at the widget width minus two gutters. The
         * widget then shows every row at full height inside the outer scroll panel. An empty list
         * falls back to 45% of the width, e.g. 320 gives 144, which leaves room for the loading
         * overlay.
         */
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);

            // Compute total size of list
            int width = super.getMeasuredWidth();
            int height = 0;
            int gutterX = (int)(width * m_GutterX);
            for (int i = 0; i < listAdaptor.getCount(); i++) {
                View mView = listAdaptor.getView(i, null, listView);
                mView.measure(MeasureSpec.makeMeasureSpec(width - gutterX*2, MeasureSpec.AT_MOST), MeasureSpec.UNSPECIFIED);
                int itemHeight = mView.getMeasuredHeight();
                height += itemHeight;
            }
            if (height <= 0) {
                height = (int)(width * 0.45);
            }
            setMeasuredDimension(width, height);
        }

        protected void layoutInFrame(int l, int t, int w, int h) {
            // Layout and measure list
            listView.measure(MeasureSpec.makeMeasureSpec(w,MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h,MeasureSpec.AT_MOST));
            listView.layout(l, t, l + w, t + h);

            if (statusLabel != null) {
                statusLabel.measure(MeasureSpec.makeMeasureSpec(w*4/5, MeasureSpec.AT_MOST), MeasureSpec.UNSPECIFIED);
                int lw = statusLabel.getMeasuredWidth();
                int lh = statusLabel.getMeasuredHeight();
                int lx = (w - lw) / 2;
                int ly = (h - lh) / 2;
                statusLabel.layout(lx, ly, lx + lw, ly + lh);
            }
            // The loading overlay spans the whole frame.
            loadingControl.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
            loadingControl.layout(0, 0, w, h);
        }

        public void setData(JSONObject jsonData, String envUrl, double screenWidth, double screenHeight, ActionListener actionListener) {
            super.setData(jsonData, envUrl, screenWidth, screenHeight, actionListener);

            // Both types come from strings in the widget JSON and decide which request ensureData
            // makes and how rows are built.
            serviceType = Stand.Type.fromString(jsonData.optString("service_type"));
            productType = Product.Type.fromString(jsonData.optString("product_type"));
        }

        /**
         * The seat listener lets a delivery list follow seat changes. ensureData runs at once so
         * data starts loading on activation.
         */
        public void activate() {
            Stadium.getInstance().addListener(seatListener);

            ensureData();
        }

        /**
         * For pickup, requests stands only when none are loaded and none are pending, so it
         * fetches once. For delivery, it needs the seat's aisle and refetches when the aisle
         * changes or no stands are loaded. With a venue uuid the v4 endpoint is used, otherwise
         * v3. It always ends in updateContent so the screen matches the request state.
         */
        private void ensureData() {
            Environments.Environment env = Environments.getInstance().getEnvironment();
            if (serviceType == Stand.Type.Pickup) {
                if (standsRequest == null && stands.size() == 0) {
                    String stadiumHost = env.getStadiumHost();
                    String venueUuid = env.getVenueUuid();
                    String reqURL = null;
                    if (venueUuid != null) {
                        reqURL = String.format("%sv4/stands.json?product_type=%s&service_type=%s&exclude_menu=true&venue_uuid=%s", stadiumHost, Product.Type.toString(productType), Stand.Type.toString(Stand.Type.Pickup), venueUuid);
                    } else {
                        reqURL = String.format("%sv3/stands.json?product_type=%s&service_type=%s&exclude_menu=true", stadiumHost, Product.Type.toString(productType), Stand.Type.toString(Stand.Type.Pickup));
                    }
                    // The request carries the user's auth provider, and its response goes to
                    // didLoadStands.
                    standsRequest = new Http.JsonRequest(reqURL, User.getInstance().getUserAuthProvider(), new Response.Listener<Http.ObjectQueryResponse>() {
                        @Override
                        public void onResponse(Http.ObjectQueryResponse response) {
                            didLoadStands(response);
                        }
                    });
                    // standsRequest stays set until the response arrives, so repeated ensureData
                    // calls meanwhile do not queue duplicates.
                    Requests.getInstance().getQueue().add(standsRequest);
                }
            } else if (serviceType == Stand.Type.Delivery) {
                Seat seat = Stadium.getInstance().getSeat();
                String aisle = null;
                if (seat != null) {
                    aisle = seat.getAisle();
                }
                // Example: stands loaded for aisle "A" and the seat moves to "B" gives a new
                // request; staying on "A" does not. Without a seat or aisle nothing is requested,
                // and updateContent builds the "In-Seat" heading with no rows.
                if (standsRequest == null && aisle != null && (stands.size() == 0 || !aisle.equals(standsAisle))) {
                    // Recorded when the request is sent, so the aisle comparison refers to the
                    // data being loaded.
                    standsAisle = aisle;
                    String stadiumHost = env.getStadiumHost();
                    String venueUuid = env.getVenueUuid();
                    String reqURL = null;
                    if (venueUuid != null) {
                        reqURL = String.format("%sv4/stands.json?product_type=%s&service_type=%s&aisle=%s&exclude_menu=true&venue_uuid=%s", stadiumHost, Product.Type.toString(productType), Stand.Type.toString(Stand.Type.Delivery), aisle, venueUuid);
                    } else {
                        reqURL = String.format("%sv3/stands.json?product_type=%s&service_type=%s&aisle=%s&exclude_menu=true", stadiumHost, Product.Type.toString(productType), Stand.Type.toString(Stand.Type.Delivery), aisle);
                    }
                    standsRequest = new Http.JsonRequest(reqURL, User.getInstance().getUserAuthProvider(), new Response.Listener<Http.ObjectQueryResponse>() {
                        @Override
                        public void onResponse(Http.ObjectQueryResponse response) {
                            didLoadStands(response);
                        }
                    });
                    Requests.getInstance().getQueue().add(standsRequest);
                }
            }
            updateContent();
        }

        private Stadium.Listener seatListener = new Stadium.Listener() {
            @Override
            public void onSeatChanged() {
                ensureData();
            }
        };

        /**
         * Clears the in-flight marker first, so updateContent no longer shows the stands loading
         * text.
         */
        private void didLoadStands(Http.ObjectQueryResponse response) {
            standsRequest = null;
            JSONArray standsList = response.getList();
            // A failed request carries no list. The stands are then left empty, so the next
            // ensureData asks again.
            stands = standsList != null ? Stand.List.fromJSON(standsList) : new Stand.List();
            // Only pickup stands go through Meridian ordering; delivery stands are listed in the
            // order received.
            if (serviceType == Stand.Type.Pickup) {
                loadMRPickupContent();
            }
            // For pickup this can rebuild rows already built by loadMRPickupContent. While
            // searches are outstanding it shows the pickup loading text instead.
            updateContent();
        }

        /**
         * Cancels a pending stands request and forgets the requested aisle, so the next activation
         * fetches delivery stands again.
         */
        public void deactivate() {
            Stadium.getInstance().removeListener(seatListener);
            if (standsRequest != null) {
                standsRequest.cancel();
                standsRequest = null;
                standsAisle = null;
            }
        }

        /**
         * Picks the screen in priority order: a pending stands request shows loading text for its
         * service type; outstanding Meridian searches show the pickup text; pickup with no stands
         * shows "not available". Otherwise the rows are built. A delivery list with no stands
         * therefore shows its heading and nothing else.
         */
        private void updateContent() {
            String loadingText = null;
            if (standsRequest != null) {
                if (serviceType == Stand.Type.Pickup) {
                    loadingText = "Looking for Express Pickup stands near you";
                } else if (serviceType == Stand.Type.Delivery) {
                    loadingText = "Looking for In-Seat Delivery stands";
                }
            } else if (meridianSearches.size() > 0){
                loadingText = "Looking for Express Pickup stands near you";
            } else if (stands.size() == 0 && serviceType == Stand.Type.Pickup) {
                loadingText = "Express Pickup not available";
            }
            if (loadingText != null) {
                buildLoadingContent(loadingText);
            } else {
                buildContent();
            }
            doLayout();
       }

        /**
         * Rows are rebuilt from scratch each time. The outer panel is laid out again because this
         * widget's measured height depends on the number of rows.
         */
        private void buildContent() {
            clearLoadingContent();
            contentList.clear();

            if (serviceType == Stand.Type.Pickup) {
                buildPickupContent();
            } else if (serviceType == Stand.Type.Delivery) {
                buildDeliveryContent();
            }

            //set the content
            listAdaptor.Update(contentList);

            VendorsWidgetsPanel.this.doLayout();
        }

        /**
         * Adds the title, subtitle and a spacer, then a heading per section followed by its vendor
         * rows. Each row is followed by a 2 spacer and each section by a 15 spacer. Sections with
         * a null name or vendor list are skipped.
         */
        private void buildPickupContent() {
            //display section list
            contentList.add(new StandsPanel.TextListItemView.Item("EXPRESS PICKUP", 24, 0xFF1D1F21, Font.Style.Bold));
            contentList.add(new StandsPanel.TextListItemView.Item("Prepared fresh when you come to pickup!", 18, 0xFF777777, Font.Style.Book));

            contentList.add(new ListViewAdapter.SpacingListItemView.Item(5));

            for (StandsPanel.SectionList sectionList : sectionsList) {
                if (sectionList == null || sectionList.m_Section == null || sectionList.m_Vendors == null) {
                    continue;
                }

                String vendorSectionText = sectionList.m_Section;
                List<StandsPanel.MeridianVendor> vendorsList = sectionList.m_Vendors;
                //display vendor section list
                contentList.add(new HeadingItem(vendorSectionText));

                int counter = 0;

                //after building up each vendor section to be displayed -> display vendors in that section
                for (int j = 0; j < vendorsList.size(); j++) {

                    StandsPanel.MeridianVendor currentVendor = vendorsList.get(j);
                    Stand vendor = currentVendor.m_Stand;
                    if (vendor == null) {
                        counter++;
                        continue;
                    }

                    // Only the last entry of a section gets a separator. The counter also advances
                    // for entries with no stand, so it tracks the index. With 3 vendors the third
                    // (counter 2 == 3 - 1) shows it; if that last entry has no stand, no row in
                    // the section does.
                    boolean showSepartor = counter == vendorsList.size() - 1;
                    final PickupItem currentItem = new PickupItem(currentVendor, showSepartor, productType);
                    contentList.add(currentItem);
                    contentList.add(new ListViewAdapter.SpacingListItemView.Item(2));
                    counter++;
                }

                contentList.add(new ListViewAdapter.SpacingListItemView.Item(15));
            }
        }

        /**
         * One row per loaded stand, in response order, under a fixed heading.
         */
        private void buildDeliveryContent() {
            final String headerText = "In-Seat";
            contentList.add(new HeadingItem(headerText));

            for (Stand stand : stands) {
                contentList.add(new DeliveryItem(stand));
            }
            contentList.add(new ListViewAdapter.SpacingListItemView.Item(20));
        }

        /**
         * Emptying the rows makes onMeasure fall back to its 45%-of-width height, which holds the
         * loading overlay.
         */
        private void clearListContent() {
            contentList.clear();
            listAdaptor.Update(contentList);
            doLayout();
        }

        private LoadingControl loadingControl;
        private TextView statusLabel;

        private void clearLoadingContent() {
            loadingControl.setVisibility(GONE);
        }

        /**
         * Rows are cleared before the overlay is shown, so stale stands never appear under a
         * loading message.
         */
        private void buildLoadingContent(String loadingText) {
            clearListContent();
            loadingControl.setText(loadingText);
            loadingControl.setVisibility(VISIBLE);
            doLayout();
        }

        /**
         * For pickup, acts only on views tagged with a MeridianVendor. The menu receives the
         * search result's time, or 0 when the stands were not sorted. For delivery, a view tagged
         * with a Stand opens that stand's menu, and any other tag opens a menu by product and
         * service type.
         */
        @Override
        public void onClick(View v) {
            Object oTag = v.getTag();
            if (serviceType == Stand.Type.Pickup) {
                if (oTag instanceof StandsPanel.MeridianVendor) {
                    StandsPanel.MeridianVendor vendor = (StandsPanel.MeridianVendor) oTag;
                    Stand stand = vendor.m_Stand;
                    LocalSearchResult vendorResult = vendor.m_LocalSearchResult;
                    long time = 0;
                    if (vendorResult != null) {
                        time = vendorResult.getTime();
                    }
                    // This local shadows the widget field, so the menu gets the stand's own
                    // product type.
                    int productType = stand.getProductType();
                    MenuPanel menuPanel = new MenuPanel(getContext(), stand, time, productType, serviceType);
                    pushContentPanel(menuPanel);
                }
            } else if (serviceType == Stand.Type.Delivery) {
                if (oTag instanceof Stand) {
                    Stand stand = (Stand) oTag;
                    MenuPanel menuPanel = new MenuPanel(getContext(), stand);
                    pushContentPanel(menuPanel);
                } else {
                    MenuPanel menuPanel = new MenuPanel(getContext(), productType, serviceType);
                    pushContentPanel(menuPanel);
                }
            }
        }

        //----------MERIDIAN STUFF

        private void loadMRPickupContent() {
            //get the MR shiz: ==> DO WE HAVE MERIDIAN DATA?
            if (meridianSearches.size() > 0) {
                return;
            }

            if (stands == null || !sectionsList.isEmpty()) {
                buildContent();
                return;
            }
            //get the location - based on location decide sorted or unsorted
            MeridianLocation location = getLocation();

            // Without any location the stands cannot be ordered, so they are grouped unsorted.
            if (location != null) {
                LocalSearch.Builder searchBuilder = new LocalSearch.Builder();
                searchBuilder.setApp(Meridian.getInstance().getAppKey());
                searchBuilder.setListener(this);

                searchBuilder.setLocation(location);
                // The transport type follows the user's accessibility setting, walking otherwise.
                searchBuilder.setTransportType(Settings.getInstance().getUseAccessible() ? TransportType.ACCESSIBLE : TransportType.WALKING);

                responseCount = 0;
                List<String> MRQueries = constructMRQueries();
                // When no stand has a Meridian id there is nothing to search, and the loop below
                // does nothing.
                if (MRQueries.isEmpty()) {
                    buildPickupUnsortedData();
                }

                // Each search is added to the outstanding list before it starts, so a fast
                // response is counted against the full round. startTimer creates only one timer
                // per round.
                for (String query : MRQueries) {
                    searchBuilder.setQuery(query);
                    LocalSearch localSearch = searchBuilder.build();
                    meridianSearches.add(localSearch);
                    localSearch.start();
                    startTimer();
                }
            } else {
                buildPickupUnsortedData();
            }
        }
        //need to construct many queries
        private List<String> constructMRQueries() {
            // Splits stand ids into " OR " queries of at most MERIDIAN_ITEMS_FOR_REQUEST ids each.
            // For example, 120 stands that all have ids give batches of 55, 55 and 10, so three
            // searches run. Stands without an id are skipped, and the last batch is always added
            // at the final index even when it is short, unless it is empty.
            List<String> MRQueryBatches = new ArrayList<String>();
            int counter = 0;
            StringBuilder stringBuilder = new StringBuilder();
            for (int i = 0; i < stands.size(); i++) {
                Stand stand = stands.get(i);
                if (stand.getPOIMeridianId() != null) {
                    if (stringBuilder.length() > 0) {
                        stringBuilder.append(" OR ");
                    }
                    stringBuilder.append("id:").append(stand.getPOIMeridianId());
                    counter++;
                }
                // The last index flushes whatever has accumulated, even when the stand at that
                // index had no id.
                if ((counter >= MERIDIAN_ITEMS_FOR_REQUEST || i == stands.size() - 1) && stringBuilder.length() > 0) {
                    MRQueryBatches.add(stringBuilder.toString());
                    stringBuilder.setLength(0); //clear it out
                    counter = 0;
                }
            }
            CyneTorLog.d(this, String.format("Meridian doing %d queries", MRQueryBatches.size()));
            return MRQueryBatches;
        }

        /**
         * Counts responses, and once the count reaches the number of searches it clears the list,
         * which marks the round done. Every response's results are appended first. Example: with 3
         * searches, the third response brings the count to 3, clears the list, stops the timer and
         * builds the sorted sections.
         */
        @Override
        public void onSearchComplete(LocalSearchResponse localSearchResponse) {
            responseCount++;
            CyneTorLog.d(this, String.format("Got response %d of %d", responseCount, meridianSearches.size()));
            if (responseCount >= meridianSearches.size()) {
                meridianSearches.clear();
            }
            if (localSearchResponse.getResults() != null) {
                result.addAll(localSearchResponse.getResults());
            }

            if (meridianSearches.size() == 0) {
                CyneTorLog.d(this, String.format("Got All responses %d", responseCount));
                stopTimer();
                buildPickupSortedData();
            }
        }
        /**
         * Any single failure cancels every outstanding search and falls back to unsorted sections
         * built from the stands, ignoring results already received.
         */
        @Override
        public void onSearchError(Throwable throwable) {
            CyneTorLog.d(this, String.format("Got meridian response error %d of %d", responseCount, meridianSearches.size()));
            responseCount = 0;
            for (LocalSearch localSearch : meridianSearches) {
                localSearch.cancel();
            }
            meridianSearches.clear();
            buildPickupUnsortedData();
        }

        /**
         * Runs when the 10-second wait ends. If searches are still outstanding, it ends the round
         * and builds sorted sections from whatever results have arrived. A response arriving
         * afterwards still reaches onSearchComplete; there the empty list makes it append its
         * results and rebuild the sorted sections.
         */
        protected void checkMeridianResponse() {
            stopTimer();
            if (meridianSearches.size() > 0) {
                CyneTorLog.d(this,String.format("Got All responses %d", responseCount));
                meridianSearches.clear();
                buildPickupSortedData();
            }
        }

        /** *  helper functions */
        protected void startTimer() {
            // TimerTask runs on the timer's own thread, so the check is posted to the UI thread,
            // where the list and views are touched.
            if (waitTimer == null) {
                waitTimer = new Timer();
                waitTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        Utils.Thread.runOnUiThread(getContext(), new Runnable() {
                            @Override
                            public void run() {
                                checkMeridianResponse();
                            }
                        });
                    }
                }, 10000);
            }
        }

        protected void stopTimer() {
            if (waitTimer != null) {
                waitTimer.cancel();
                waitTimer = null;
            }
        }

        /**
         * Uses the live Meridian location first, then the seat's location, then the saved
         * location. Search results, placemarks and POIs are wrapped in Meridian.Location. The
         * casts through Object let the instanceof checks against types unrelated to
         * MeridianLocation type-check.
         */
        private MeridianLocation getLocation() {
            MeridianLocation location = Meridian.getInstance().getLocation();
            if (location == null) {
                Seat seatData = Stadium.getInstance().getSeat();
                if (seatData != null) {
                    location = seatData.getMeridianLocation();
                }
            }
            if (location == null ) {
                location = Meridian.getInstance().getSavedLocation();
            }
            Placemark placemark = null;
            if ((Object) location instanceof LocalSearchResult) {
                placemark = ((LocalSearchResult) (Object) location).getPlacemark();
            } else if ((Object) location instanceof POI) {
                location = new Meridian.Location((POI) (Object) location);
            } else if (location instanceof  MeridianLocation) {
                //do nothing
            } else if ((Object) location instanceof Placemark) {
                placemark = (Placemark) (Object) location;
            }
            if (placemark != null) {
                location = new Meridian.Location(placemark);
            }
            return location;
        }

        //need to build data in they style of empty locations used for unsorted data
        private void buildPickupUnsortedData() {
            sectionsList.clear();
            for (Stand s : stands) {
                if (s != null) {
                    StandsPanel.MeridianVendor mv = new StandsPanel.MeridianVendor(s, null);
                    String category = null;
                    if (s.getCategory() != null && !s.getCategory().equals("")) {
                        category = s.getCategory();
                    } else {
                        category = "Express Pickup Stands";
                    }
                    StandsPanel.SectionList sectionList = getSectionList(category);
                    if (sectionList == null) {
                        sectionList = new StandsPanel.SectionList(category);
                        sectionsList.add(sectionList);
                    }
                    sectionList.addVendor(mv);
                }
            }
            buildContent();
        }

        /**
         * Each search result is matched to a stand by its placemark id and the widget's product
         * type. The vendors are sorted with the StandsPanel comparator and then grouped by
         * category, so section order follows the first sorted vendor of each category.
         */
        private void buildPickupSortedData() {
            sectionsList.clear();
            List<StandsPanel.MeridianVendor> allVendors = new ArrayList<StandsPanel.MeridianVendor>();
            Stand vendor = null;
            for (LocalSearchResult localSearchResult : result) {
                vendor = stands.getStand(productType, localSearchResult.getPlacemark().getKey().getId());
                StandsPanel.MeridianVendor mv = new StandsPanel.MeridianVendor(vendor, localSearchResult);
                allVendors.add(mv);
            }
            Collections.sort(allVendors, new StandsPanel.MerdidianVendorComparator());

            for (StandsPanel.MeridianVendor mv : allVendors) {
                vendor = mv.m_Stand;
                // Results that matched no loaded stand are dropped here, after sorting.
                if (vendor == null) {
                    continue;
                }
                String category = null;
                if (vendor.getCategory() != null && !vendor.getCategory().equals("")) {
                    category = vendor.getCategory();
                } else {
                    category = "Express Pickup Stands";
                }
                StandsPanel.SectionList sectionList = getSectionList(category);
                if (sectionList == null) {
                    sectionList = new StandsPanel.SectionList(category);
                    sectionsList.add(sectionList);
                }
                sectionList.addVendor(mv);
            }
            buildContent();
        }

        /**
         * Linear lookup by exact section name; returns null when the name is null or no section
         * matches.
         */
        private StandsPanel.SectionList getSectionList(String name) {
            if (name != null) {
                for (StandsPanel.SectionList sectionList : sectionsList) {
                    String key = sectionList.m_Section;
                    if (key != null && key.equals(name)) {
                        return sectionList;
                    }
                }
            }
            return null;
        }
    }

    /**
     * Heading row with the inherited outer horizontal gutter set to zero.
     */
    private static class HeadingView extends StandsPanel.HeadingListItemView {
        public HeadingView(Context context, String headerText) {
            super(context, headerText);
            m_OuterGutterX = 0;
        }
    }

    /**
     * List data for a heading; the adapter calls create to get the HeadingView that renders it.
     */
    public static class HeadingItem extends StandsPanel.HeadingListItemView.Item {
        public HeadingItem(String headerText) {
            super(headerText);
        }
        public ListViewAdapter.ListItemView create(Context context, View.OnClickListener listener) {
            return new HeadingView(context, m_Title);
        }
    }

    /**
     * Pickup row with the inherited outer horizontal gutter set to zero.
     */
    private static class PickupVendorView extends StandsPanel.StandPickupListItemView {
        public PickupVendorView(Context context, View.OnClickListener listener) {
            super(context, listener);
            m_OuterGutterX = 0;
        }
    }

    /**
     * List data for one pickup vendor; it creates the zero-gutter pickup row.
     */
    public static class PickupItem extends StandsPanel.StandPickupListItemView.Item {
        public PickupItem(StandsPanel.MeridianVendor vendor, boolean showSeparator, int productType) {
            super(vendor, showSeparator, productType);
        }
        public ListViewAdapter.ListItemView create(Context context, View.OnClickListener listener) {
            return new PickupVendorView(context, listener);
        }
    }

    /**
     * Delivery row with zero outer gutter. update tags the row with its Stand, which onClick reads
     * to open that stand's menu.
     */
    private static class DeliveryVendorView extends StandsPanel.StandDeliveryListItemView {
        public DeliveryVendorView(Context context, int headingMaxWidth, View.OnClickListener onClickListener) {
            super(context, headingMaxWidth, onClickListener);
            m_OuterGutterX = 0;
        }

        public void update(ListViewAdapter.BaseDataType item) {
            super.update(item);
            DeliveryItem deliveryItem = (DeliveryItem) item;
            setTag(deliveryItem.stand);
        }
    }

    /**
     * Keeps its own reference to the stand so DeliveryVendorView can set it as the row's tag.
     */
    public static class DeliveryItem extends StandsPanel.StandDeliveryListItemView.Item {
        Stand stand;

        public DeliveryItem(Stand stand) {
            super(0, stand);
            this.stand = stand;
        }

        public ListViewAdapter.ListItemView create(Context context, View.OnClickListener listener) {
            // Creates the zero-gutter delivery row, passing 0 as the heading maximum width.
            return new DeliveryVendorView(context, 0, listener);
        }
    }
}
