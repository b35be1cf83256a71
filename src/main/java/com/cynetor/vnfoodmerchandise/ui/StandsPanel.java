/*
 * Builds the food or merchandise stands screen. It loads pickup and in-seat delivery stands from
 * the stadium host over HTTP, ranks pickup stands by walk time with Meridian local searches,
 * groups them into category sections and shows them as typed rows in a ListView. Control runs
 * activate, ensureData, the request callbacks, loadMRContent, then the search callbacks or the
 * timeout, then buildSortedData or buildUnsortedData, readyForBuild and buildContent.
 * updateContent picks loading text, a status message or the list. The request fields, stand lists,
 * pending searches, results and sections are shared state that each step reads to decide what
 * comes next.
 */
package com.cynetor.vnfoodmerchandise.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.text.Spanned;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.editor.Placemark;
import com.valrorio.meridian.location.MeridianLocation;
import com.valrorio.meridian.maps.directions.TransportType;
import com.valrorio.meridian.search.LocalSearch;
import com.valrorio.meridian.search.LocalSearchResponse;
import com.valrorio.meridian.search.LocalSearchResult;
import com.cynetor.vncore.data.Configs;
import com.cynetor.vncore.data.DataActivity;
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
import com.cynetor.vncore.ui.controls.ImageControl;
import com.cynetor.vncore.ui.controls.LoadingControl;
import com.cynetor.vncore.ui.controls.RoundedRectControl;
import com.cynetor.vncore.ui.core.BaseView;
import com.cynetor.vncore.ui.core.ContentPanel;
import com.cynetor.vncore.ui.core.ContentPanelStack;
import com.cynetor.vncore.ui.core.ListViewAdapter;
import com.cynetor.vncore.ui.panels.SeatPanel;
import com.cynetor.vncore.utils.Drawables;
import com.cynetor.vncore.utils.Screen;
import com.cynetor.vncore.utils.Utils;
import com.cynetor.vncore.utils.CyneTorLog;
import com.cynetor.vncore.utils.Font;
import com.cynetor.vnfoodmerchandise.FBMerch;
import com.cynetor.vnfoodmerchandise.FBMerchService;
import com.cynetor.vnfoodmerchandise.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * A content panel that is also the click listener for its own list rows and the listener for its
 * own Meridian searches, so row taps and search replies both end up in methods of this class.
 */
public class StandsPanel extends ContentPanel implements View.OnClickListener, LocalSearch.LocalSearchListener {
    /**
     * Orders stands by Meridian walk time. When neither stand has a time, it orders by numeric
     * section and then by display name. A missing stand on either side counts as equal, and a
     * missing search result counts as a time of 0. The unsorted path, which pairs stands with null
     * results, is not sorted with this.
     */
    public static class MerdidianVendorComparator implements Comparator<MeridianVendor> {
        /**
         * Returns 0 whenever either wrapper or either stand is null. Example: times 0 and 240 are
         * not both zero, so compareByTime runs and gives -1, which places the stand without a
         * result ahead of the one with 240.
         */
        @Override
        public int compare(MeridianVendor mv1, MeridianVendor mv2) {
            int result = 0;
            
            if ((mv1 != null) && (mv2 != null)) {
                Stand v1 = mv1.m_Stand;
                Stand v2 = mv2.m_Stand;
                LocalSearchResult lsr1 = mv1.m_LocalSearchResult;
                LocalSearchResult lsr2 = mv2.m_LocalSearchResult;
                
                if ((v1 != null) && (v2 != null)) {
                    long time1 = (lsr1 != null) ? lsr1.getTime() : 0;
                    long time2 = (lsr2 != null) ? lsr2.getTime() : 0;
                    
                    if ((time1 == 0) && (time2 == 0)) {
                        // compare by poi_section and name
                        result = compareByPOISectionAndName(v1, v2);
                    } else {
                        // compare by time
                        result = compareByTime(time1, time2);
                    }
                }
                
            }
            return result;
        }
        
        /**
         * Compares instead of subtracting, so the int result never comes from narrowing a long
         * difference. Example: 300 against 120 gives 1, and equal times give 0.
         */
        private int compareByTime(long time1, long time2) {
            return (time1 == time2) ? 0 : (time1 > time2) ? 1 : -1;
        }
        
        /**
         * A section that does not parse as an integer stays 0. Each side is parsed on its own.
         * Equal sections fall through to the name comparison.
         */
        private int compareByPOISectionAndName(Stand v1, Stand v2) {
            Integer poiSection1 = 0;
            Integer poiSection2 = 0;
            try {
                poiSection1 = Integer.parseInt(v1.getSection());
            } catch (NumberFormatException e) {
            }
            try {
                poiSection2 = Integer.parseInt(v2.getSection());
            } catch (NumberFormatException e) {
            }
            
            // Equality uses intValue because == on two Integer objects compares references, while
            // the > test unboxes both sides. Example: sections "12" and "abc" become 12 and 0, so
            // the result is 1 and the unparseable section sorts first.
            return (poiSection1.intValue() == poiSection2.intValue()) ? compareByName(v1, v2) : (poiSection1 > poiSection2) ? 1 : -1;
        }
        
        /**
         * Uses String.compareTo, so the order is case-sensitive and uppercase letters sort before
         * lowercase. A null name on either side makes the pair equal.
         */
        private int compareByName(Stand v1, Stand v2) {
            int result = 0;
            
            String name1 = v1.getDisplayName();
            String name2 = v2.getDisplayName();
            
            if ((name1 != null) && (name2 != null)) {
                result = name1.compareTo(name2);
            }
            
            return result;
        }
    }
    
    /**
     * Pairs a stand with its Meridian search result. The result is null on the unsorted path or
     * when no search returned the stand's id. Pickup rows carry this object as their view tag, so
     * a click reaches both the stand and its walk time.
     */
    public static class MeridianVendor {
        Stand m_Stand;
        LocalSearchResult m_LocalSearchResult;
        
        public MeridianVendor(Stand stand, LocalSearchResult lsr) {
            m_Stand = stand;
            m_LocalSearchResult = lsr;
        }
    }
    
    /**
     * Holds the vendors under one heading, keyed by category text. Vendors stay in the order they
     * were added, which on the sorted path is walk-time order.
     */
    public static class SectionList {
        List<MeridianVendor> m_Vendors = new ArrayList<StandsPanel.MeridianVendor>();
        String m_Section;
        
        public SectionList(String section) {
            m_Section = section;
        }
        
        public void addVendor(MeridianVendor vendor) {
            m_Vendors.add(vendor);
        }
    }
    
    public static class VendorsList {
        /**
         * Counts only non-null vendors whose stand reports active. A null or empty list gives 0.
         */
        public static int getActiveCount(List<MeridianVendor> vendors) {
            int result = 0;
            
            if ((vendors != null) && !vendors.isEmpty()) {
                for (MeridianVendor vendor : vendors) {
                    if ((vendor != null) && (vendor.m_Stand != null) && vendor.m_Stand.getActive()) {
                        ++result;
                    }
                }
            }
            
            return result;
        }
    }
    
    /**
     * Integer view tags that onClick switches on. Unknwon is set on the tout row and matches no
     * case, so tapping the tout does nothing.
     */
    public static class Tag {
        public static final int Unknwon = 0;
        public static final int Orders = 1;
        public static final int InSeat = 2;
        public static final int MoreStands = 3;
    }
    
    protected ListViewAdapter m_ListAdaptor;
    
    /**
     * Row data handed to m_ListAdaptor.Update. It is cleared and refilled as a whole on each
     * build.
     */
    protected ListViewAdapter.DisplayDataList m_ContentList = new ListViewAdapter.DisplayDataList(this);
    
    protected ListView m_ListView;
    
    protected Object m_Location;
    
    /**
     * Category sections built from the pickup stands. An empty list means no sorted or unsorted
     * build has run yet, and ensureData and loadMRContent test for that before starting one.
     */
    protected List<SectionList> m_SectionsList = new ArrayList<SectionList>();
    
    /**
     * Non-null only while the pickup stands request is in flight. The response callback and
     * deactivate reset it to null.
     */
    private Http.JsonRequest pickupStandsRequest;
    
    private Http.JsonRequest deliveryStandsRequest;
    /**
     * The aisle sent with the last delivery request. ensureData compares it with the seat's
     * current aisle to decide whether to ask again.
     */
    private String deliveryStandsAisle;
    
    /**
     * Set once a seat popup save leaves a seat in place. Later In-Seat taps then skip the popup.
     */
    protected boolean m_DeliverySeatConfirmed;
    
    /**
     * Keeps readyForBuild from pushing the single-stand menu more than once for this panel.
     */
    private boolean m_OnlyStandMenuPushed;
    
    /**
     * When true, addPickupVendors shows every active stand instead of stopping at the limit and
     * adding a More row.
     */
    protected boolean m_IsPickupsOpen = false;
    /**
     * Total of active pickup stands, used for the More row's count. A value of 0 means it has not
     * been counted yet.
     */
    protected int m_PickupsCount = 0;
    
    /**
     * One timeout timer shared by every search of a batch. It is null when not running.
     */
    protected Timer m_WaitTimer;
    protected LoadingControl m_LoadingControl;
    
    protected TextView m_StatusLabel;
    
    /**
     * Searches still pending. A non-empty list means replies are awaited, and updateContent shows
     * loading text for it.
     */
    protected List<LocalSearch> m_MeridianSearches = new ArrayList<LocalSearch>();
    /**
     * Results from every completed search. Stands are paired with them by placemark id.
     */
    protected List<LocalSearchResult> m_Result = new ArrayList<LocalSearchResult>();
    /**
     * Upper limit on the stand ids joined into one search query.
     */
    protected final int MERIDIAN_ITEMS_FOR_REQUEST = 55;
    /**
     * Replies received in the current batch, compared against m_MeridianSearches.size() to detect
     * the end of the batch.
     */
    protected int m_ResponseCount;
    protected int m_ProductType = Product.Type.Unknown;
    protected int m_ServiceType = Stand.Type.Unknown;
    protected boolean m_WaitingDeliveryVendorsSuccess;
    
    /**
     * Both lists start empty and are replaced as a whole by each request callback.
     */
    private Stand.List pickupStands = new Stand.List();
    private Stand.List deliveryStands = new Stand.List();
    
    /**
     * Re-runs ensureData when the seat changes. With a new aisle, that can start a new delivery
     * stands request.
     */
    protected DataActivity.Listener m_SeatListener = new Stadium.Listener() {
        @Override
        public void onSeatChanged() {
            ensureData();
        }
    };
    
    /**
     * Rebuilds the screen when orders change, so the Today's Orders count stays current.
     */
    Stadium.Listener m_StadiumListener = new Stadium.Listener() {
        @Override
        public void onOrdersChanged() {
            updateContent();
        }
    };
    
    /**
     * Builds the header, list, status label and loading control once. It runs from the
     * constructors, so the three-argument constructor has already stored the types it reads. The
     * header title comes from config, or else from a product default. A product other than food or
     * merchandise leaves the title null.
     */
    public void create() {
        final String title;
        
        final String titleText = getConfigServiceString("food_home_header_title");
        
        if (titleText != null) {
            title = titleText;
        } else {
            String defaultTitle = null;
            switch (m_ProductType) {
                case Product.Type.Food:
                    defaultTitle = "Food & Drink";
                    break;
                case Product.Type.Merchandise:
                    defaultTitle = "Merchandise";
                    break;
            }
            title = defaultTitle;
        }
        
        m_HeaderBar = HeaderBar.create(this, title);
        
        // 9 is passed to the adapter as given. The row Item classes in this panel return type ids
        // 2 through 8.
        m_ListAdaptor = new ListViewAdapter(getContext(), 9);
        
        m_ListView = new ListView(getContext());
        m_ListView.setBackgroundColor(m_BackgroundColor);
        m_ListView.setAdapter(m_ListAdaptor);
        m_ListView.setDividerHeight(0);
        addView(m_ListView);
        
        m_StatusLabel = Utils.Label.create(this, "", 24, 0xFF191919, Font.Style.Book, Gravity.CENTER, true);
        m_LoadingControl = LoadingControl.create(this, "");
    }
    
    @Override
    protected void doLayout(int contentWidth, int contentHeight) {
        int x = 0;
        int y = 0;
        int w = contentWidth;
        int h = contentHeight;
        
        // Header Bar
        int HeaderBarHeight = Screen.ddpY(m_HeaderBar.m_ContentHeight);
        m_HeaderBar.layout(x, y, x + w, y + HeaderBarHeight);
        
        y += HeaderBarHeight;
        // Clamped so a header taller than the content gives a zero-height list and never a
        // negative size.
        h = Math.max(h - HeaderBarHeight, 0);
        
        m_ListView.measure(MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.AT_MOST));
        m_ListView.layout(x, y, x + w, y + h);
        
        if (m_StatusLabel != null){
            m_StatusLabel.measure(MeasureSpec.makeMeasureSpec(contentWidth * 4 / 5, MeasureSpec.AT_MOST), 0);
            int statusLabelWidth = m_StatusLabel.getMeasuredWidth();
            int statusLabelHeight = m_StatusLabel.getMeasuredHeight();
            int statusLabelX = (contentWidth - statusLabelWidth) / 2;
            int statusLabelY = (contentHeight - statusLabelHeight) / 2;
            //layout center
            m_StatusLabel.layout(
                statusLabelX,
                statusLabelY,
                statusLabelX + statusLabelWidth, statusLabelY + statusLabelHeight);
        }
        
        // The loading control gets the list area's height but is placed from the top-left corner,
        // so it overlaps the header band.
        m_LoadingControl.measure(0, 0);
        m_LoadingControl.layout(0, 0, w, h);
    }
    
    /**
     * The types are stored before create runs, because create reads them for the title and config
     * keys.
     */
    public StandsPanel(Context context, int productType, int serviceType) {
        super(context);
        
        m_ProductType = productType;
        m_ServiceType = serviceType;
        
        create();
    }
    
    /**
     * Leaves both types at Unknown, so the title and config lookups use those values.
     */
    public StandsPanel(Context context) {
        super(context);
        create();
    }
    
    /**
     * Both listeners are registered before ensureData, so a seat or order change that lands during
     * loading still reaches this panel. deactivate removes the same two objects.
     */
    public void activate() {
        super.activate();
        
        Stadium.getInstance().addListener(m_StadiumListener);
        Stadium.getInstance().addListener(m_SeatListener);
        
        ensureData();
    }
    
    /**
     * Tries the most specific content string first. For key K and lowercased type names P and S,
     * it asks for K_P_S, then K_P, then K_S, and keeps the first non-null value. It returns null
     * when no Configs instance or config is loaded.
     */
    private String getConfigServiceString(String configKey) {
        String result = null;
        
        String serviceName = Stand.Type.toString(m_ServiceType).toLowerCase();
        String productType = Product.Type.toString(m_ProductType).toLowerCase();
        
        Configs.Config config = (Configs.getInstance() != null) ? Configs.getInstance().getConfig() : null;
        if (config != null) {
            String contentStringName = null;
            if ((result == null) && (productType != null) && (serviceName != null)) {
                contentStringName = String.format("%s_%s_%s", configKey, productType, serviceName);
                if (contentStringName != null) {
                    result = config.getContentString(contentStringName, null);
                }
            }
            
            if ((result == null) && (productType != null)) {
                contentStringName = String.format("%s_%s", configKey, productType);
                if (contentStringName != null) {
                    result = config.getContentString(contentStringName, null);
                }
            }
            
            if ((result == null) && (serviceName != null)) {
                contentStringName = String.format("%s_%s", configKey, serviceName);
                if (contentStringName != null) {
                    result = config.getContentString(contentStringName, null);
                }
            }
            
            if (result == null) {
                result = config.getContentString(contentStringName, null);
            }
        }
        
        return result;
    }
    
    /**
     * For pickup, the popup appears only when there is neither a stadium seat nor a Meridian
     * location, and either outcome then reloads data. For delivery or unknown service, the popup
     * always appears. Completing closes this panel too, and so does a save that leaves no seat.
     */
    protected void confirmSeat() {
        
        if (m_ServiceType == Stand.Type.Pickup) {
            
            // Either a seat or a live location is enough to skip the popup and go straight to
            // loading.
            if ((Stadium.getInstance().getSeat() == null) && (Meridian.getInstance().getLocation() == null)) {
                final String seatDescription = "Before you order, Please confirm your seat location for "
                    + ((m_ProductType == Product.Type.Food) ? "getting closest pickup stands" : "Merchandise Pickup stands near you")
                    + ".";
                // Keeps the stored seat answers for the food and merchandise pickup flows apart.
                // The delivery flows use the separate *_delivery keys.
                final String storageKey = (m_ProductType == Product.Type.Food) ? "food_express" : "merchandise_express";
                Configs.Config config = Configs.getInstance().getConfig();
                final String title = config != null ? config.getContentString("panel_title_seat", "Seat Location") : "Seat Location";
                String buttonText = "Save My Location";
                String hint = "Please enter your section or suite";
                SeatPanel.SeatPanelData data = new SeatPanel.SeatPanelData(title, seatDescription, "", hint, buttonText, true, true, storageKey);
                SeatPanel panel = new SeatPanel (getContext(), data, new SeatPanel.Listener() {
                    @Override
                    protected void onSave(SeatPanel panel) {
                        closePopupPanel();
                        ensureData();
                    }
                    
                    @Override
                    protected void onComplete(SeatPanel panel) {
                        closePopupPanel();
                        ensureData();
                    }
                });
                showPopupPanel(panel);
            } else {
                ensureData();
            }
            
        } else if (m_ServiceType == Stand.Type.Delivery || m_ServiceType == Stand.Type.Unknown) {
            
            final String seatDescription = "Please confirm your seat location.";
            final String storageKey = (m_ProductType == Product.Type.Food) ? "food_express" : "merchandise_express";
            final String seatText = "Seat Location";
            String buttonText = "Save My Location";
            String hint = "Please enter your section or suite";
            SeatPanel.SeatPanelData data = new SeatPanel.SeatPanelData(seatText, seatDescription, "", hint, buttonText, true, true, storageKey);
            SeatPanel panel = new SeatPanel (getContext(), data, new SeatPanel.Listener() {
                @Override
                protected void onSave(SeatPanel panel) {
                    closePopupPanel();
                    
                    if (Stadium.getInstance().getSeat() == null) {
                        closePanel();
                    }
                }
                
                @Override
                protected void onComplete(SeatPanel panel) {
                    closePopupPanel();
                    closePanel();
                }
            });
            showPopupPanel(panel);
        }
    }
    
    /**
     * Cancels everything in flight and nulls the request fields. The next activate's ensureData
     * then sees no pending request and asks again for any list that is still empty. The aisle is
     * cleared with the delivery request, so with a seat aisle present a fresh delivery request is
     * not skipped by an aisle match.
     */
    public void deactivate() {
        super.deactivate();
        
        Stadium.getInstance().removeListener(m_StadiumListener);
        Stadium.getInstance().removeListener(m_SeatListener);
        
        if (pickupStandsRequest != null) {
            pickupStandsRequest.cancel();
            pickupStandsRequest = null;
        }
        
        if (deliveryStandsRequest != null) {
            deliveryStandsRequest.cancel();
            deliveryStandsRequest = null;
            deliveryStandsAisle = null;
        }
        
        for (LocalSearch search : m_MeridianSearches) {
            search.cancel();
        }
        // Cleared so updateContent stops showing search loading text and loadMRContent may start a
        // new batch.
        m_MeridianSearches.clear();
        stopTimer();
    }
    
    /**
     * Usage type 1 needs pickup stands, 2 needs delivery stands and 0 needs both. A request starts
     * only when none is in flight, and for pickup only while the list is empty. Example: usage 0
     * with a seat in aisle A and both lists empty starts two requests. After the delivery reply, a
     * move to aisle B starts only a new delivery request.
     */
    private void ensureData() {
    
        final int usageType = Stand.UsageType.getUsageType(m_ServiceType);
        
        Environments.Environment env = Environments.getInstance().getEnvironment();
        if ((usageType == 1 || usageType == 0)
            && (pickupStandsRequest == null && pickupStands.size() == 0)) {
            String stadiumHost = env.getStadiumHost();
            String venueUuid = env.getVenueUuid();
            String url = null;
            // With a venue uuid the v4 endpoint is used and the uuid is sent as a parameter.
            // Otherwise the v3 endpoint is used without it. exclude_menu keeps the menus out of
            // the stand list.
            if (venueUuid != null) {
                url = String.format("%sv4/stands.json?product_type=%s&service_type=%s&exclude_menu=true&venue_uuid=%s", stadiumHost,
                    Product.Type.toString(m_ProductType), Stand.Type.toString(m_ServiceType), venueUuid);
            } else {
                url = String.format("%sv3/stands.json?product_type=%s&service_type=%s&exclude_menu=true", stadiumHost,
                    Product.Type.toString(m_ProductType), Stand.Type.toString(m_ServiceType));
            }
            pickupStandsRequest = new Http.JsonRequest(url, User.getInstance().getUserAuthProvider(), new Response.Listener<Http.ObjectQueryResponse>() {
                @Override
                public void onResponse(Http.ObjectQueryResponse response) {
                    didLoadPickupStands(response);
                }
            });
            // Added to the shared Volley queue. The response listener hands the parsed list to
            // didLoadPickupStands.
            Requests.getInstance().getQueue().add(pickupStandsRequest);
        }
        
        Seat seat = Stadium.getInstance().getSeat();
        final String aisleStr = (seat != null) ? seat.getAisle() : null;
        // For usage type 0, the delivery stands are requested only once the seat has an aisle,
        // because the aisle is part of the query. They are requested again when the aisle changes.
        if ((usageType == 2
            || (usageType == 0
            && aisleStr != null))
            && (deliveryStandsRequest == null && (deliveryStands.size() == 0 || !Utils.Str.equals(aisleStr, deliveryStandsAisle)))) {
            // Recorded before the request starts, so later calls compare against the aisle that
            // was actually asked for.
            deliveryStandsAisle = aisleStr;
            String stadiumHost = env.getStadiumHost();
            String venueUuid = env.getVenueUuid();
            String url = null;
            if (venueUuid != null) {
                url = String.format("%sv4/stands.json?product_type=%s&service_type=%s&aisle=%s&exclude_menu=true&venue_uuid=%s", stadiumHost,
                    Product.Type.toString(m_ProductType), Stand.Type.toString(m_ServiceType), aisleStr, venueUuid);
            } else {
                url = String.format("%sv3/stands.json?product_type=%s&service_type=%s&aisle=%s&exclude_menu=true", stadiumHost,
                    Product.Type.toString(m_ProductType), Stand.Type.toString(m_ServiceType), aisleStr);
            }
            deliveryStandsRequest = new Http.JsonRequest(url, User.getInstance().getUserAuthProvider(), new Response.Listener<Http.ObjectQueryResponse>() {
                @Override
                public void onResponse(Http.ObjectQueryResponse response) {
                    didLoadDeliveryStands(response);
                }
            });
            Requests.getInstance().getQueue().add(deliveryStandsRequest);
        }
        
        // Covers stands that are loaded but not yet grouped, for example after deactivate
        // cancelled the searches of an earlier activation.
        if ((pickupStandsRequest == null) && (pickupStands.size() > 0) && m_SectionsList.isEmpty()) {
            loadMRContent();
        }
        
        // Always refreshes the screen, so loading text appears as soon as a request is queued.
        updateContent();
    }
    
    /**
     * Clears the request marker first, because loadMRContent and updateContent both test it.
     * loadMRContent then groups or searches the stands, and updateContent shows loading text if
     * searches started.
     */
    private void didLoadPickupStands(Http.ObjectQueryResponse response) {
        pickupStandsRequest = null;
        pickupStands = Stand.List.fromJSON(response.getList());
        loadMRContent();
        updateContent();
    }
    
    /**
     * Delivery stands need no grouping or search, so the screen is refreshed directly.
     */
    private void didLoadDeliveryStands(Http.ObjectQueryResponse response) {
        deliveryStandsRequest = null;
        deliveryStands = Stand.List.fromJSON(response.getList());
        updateContent();
    }
    
    /**
     * Picks one of three screens and then lays out: a status message, a loading message, or the
     * full list through readyForBuild. Example: usage 0 with no pickup stands and two delivery
     * stands fails both status tests, because the other list is not empty, so the list is built.
     */
    private void updateContent() {
        
        String statusText = null;
        String loadingText = null;
        
        int usageType = Stand.UsageType.getUsageType(m_ServiceType);
        boolean usesPickup = (usageType == 1 || usageType == 0);
        boolean usesInSeat = (usageType == 0 || usageType == 2);
        
        // This is a single else-if chain, so at most one message is chosen. Any pending request or
        // search shows loading text first. Only after everything has finished, and only when the
        // other list has nothing to show, does an empty pickup or delivery list become a status
        // message. A null for both leads to the full build.
        if (pickupStandsRequest != null) {
            loadingText = "Looking for Express Pickup stands near you";
        } else if (m_MeridianSearches.size() > 0) {
            loadingText = "Looking for Express Pickup stands near you";
        } else if (deliveryStandsRequest != null) {
            loadingText = "Looking for In-Seat Delivery stands";
        } else if ((pickupStands == null || pickupStands.size() == 0) && usesPickup
            && (usageType == 1 || deliveryStands == null || deliveryStands.size() == 0)) {
            statusText = "Express Pickup not available";
        } else if ((deliveryStands == null || deliveryStands.size() == 0) && usesInSeat
            && (usageType == 2 || pickupStands == null || pickupStands.size() == 0)) {
            statusText = "In-seat delivery is not available for your seat";
        }
        
        if (statusText != null) {
            buildStatusContent(statusText);
        }  else if (loadingText != null) {
            buildLoadingContent(loadingText);
        } else {
            readyForBuild();
        }
        doLayout();
    }
    
    /**
     * The menu shortcut applies when exactly one stand exists in either list. If both lists hold
     * one stand each, the delivery stand wins because it is checked second. Its walk time comes
     * from a search result matching the stand's id, or is 0 without one.
     */
    private void readyForBuild() {
        
        Stand onlyStand = null;
        
        if (pickupStands != null && pickupStands.size() == 1)
            onlyStand = pickupStands.get(0);
        
        if (deliveryStands != null && deliveryStands.size() == 1)
            onlyStand = deliveryStands.get(0);
        
        if (onlyStand != null) {
            boolean hasSearchResult = false;
            LocalSearchResult lsr = null;
            
            lsr = getSearchResultByKey(onlyStand.getPOIMeridianId());
            
            if (lsr != null) {
                hasSearchResult = true;
            }
            
            long walkMins = 0;
            
            if (hasSearchResult) {
                walkMins = lsr.getTime();
            }
            
            int productType = onlyStand.getProductType();
            ContentPanelStack contentStack = getContentPanelStack();
            // Without a panel stack there is nowhere to push the menu, and the menu is pushed only
            // once, so otherwise the ordinary stands list is built instead.
            if ((contentStack != null) && !m_OnlyStandMenuPushed) {
                m_OnlyStandMenuPushed = true;
                MenuPanel menu = new MenuPanel(getContext(), onlyStand, walkMins, productType, m_ServiceType);
                // Inserts the menu relative to this panel in the stack. The false argument is
                // passed as given.
                contentStack.pushBefore(menu, this, false);
            }
            else {
                // can't push, or already pushed, so at least build stands list
                buildContent();
            }
        } else {
            buildContent();
        }
    }
    
    private void clearLoadingContent(){
        m_LoadingControl.setVisibility(View.GONE);
    }
    
    private void clearStatusContent(){
        m_StatusLabel.setVisibility(View.GONE);
    }
    
    /**
     * Empties the rows without touching the label or the loading control. Both state builders call
     * it before showing their own view.
     */
    private void clearContent(){
        m_ContentList.clear();
        m_ListAdaptor.Update(m_ContentList);
        doLayout();
    }
    
    /**
     * Shows only the loading control. The rows are removed and the status label is hidden, so the
     * loading and status states never show together.
     */
    private void buildLoadingContent(String loadingText){
        clearContent();
        clearStatusContent();
        m_LoadingControl.setText(loadingText);
        m_LoadingControl.setVisibility(View.VISIBLE);
        doLayout();
    }
    
    /**
     * The status counterpart of buildLoadingContent: the rows are removed and the loading control
     * is hidden before the label appears.
     */
    private void buildStatusContent(String statusText){
        clearContent();
        clearLoadingContent();
        m_StatusLabel.setText(statusText);
        m_StatusLabel.setVisibility(View.VISIBLE);
        doLayout();
    }
    
    /**
     * The rows are, in order: tout, spacing, an optional Today's Orders entry, spacing, the pickup
     * section rows, the In-Seat rows and a closing spacer. The orders entry is left out only when
     * the merch service sets showTodayOrders to false. With no service it is shown.
     */
    private void buildContent() {
        clearLoadingContent();
        clearStatusContent();
        m_ContentList.clear();
        FoodPrimaryToutListItemView.Item primaryTout = new FoodPrimaryToutListItemView.Item(Tag.Unknwon, m_ProductType);
        m_ContentList.add(primaryTout);
        m_ContentList.add(new ListViewAdapter.SpacingListItemView.Item(15));
        
        Order.List orders = Stadium.getInstance().getOrders();
        // A count of zero still adds the row, and that row's onMeasure gives it zero height.
        int ordersCount = (orders != null) ? orders.getTodayCount() : 0;
        
        boolean hideTodayOrders = false;
        FBMerch fbMerch = FBMerch.getInstance();
        FBMerchService fbmService = (fbMerch != null)? fbMerch.fbmService : null;
        hideTodayOrders = (fbmService != null)? !fbmService.showTodayOrders : false;
        
        if (!hideTodayOrders) {
            OrdersEntryListItemView.Item ordersItem = new OrdersEntryListItemView.Item(Tag.Orders, ordersCount);
            m_ContentList.add(ordersItem);
        }
        
        m_ContentList.add(new ListViewAdapter.SpacingListItemView.Item(15));
        
        int usageType = Stand.UsageType.getUsageType(m_ServiceType);
        
        if (usageType == 1 || usageType == 0) {
            addPickupVendors();
        }
        
        // Runs even when addPickupVendors returned early at its More row, because that return
        // leaves only the pickup method. The In-Seat rows therefore still follow the collapsed
        // pickup list.
        if (usageType == 0 || usageType == 2) {
            addDeliveryVendors();
        }
        
        m_ContentList.add(new ListViewAdapter.SpacingListItemView.Item(25));
        
        m_ListAdaptor.Update(m_ContentList);
        
        doLayout();
    }
    
    /**
     * Adds an In-Seat heading and one tout row per delivery stand. Every row carries Tag.InSeat,
     * so tapping any of them leads to delivery().
     */
    private void addDeliveryVendors() {
        
        HeadingListItemView.Item heading = new HeadingListItemView.Item("In-Seat");
        m_ContentList.add(heading);
        
        for (Stand stand: deliveryStands) {
            StandDeliveryListItemView.Item deliveryInSeat = new StandDeliveryListItemView.Item(Tag.InSeat, stand);
            m_ContentList.add(deliveryInSeat);
        }
    }
    
    /**
     * The heading comes from config, or else from a product default. It then walks the sections in
     * order, adding a heading per section and, for each active stand, a row plus a thin spacer.
     * Example: five active stands in sections of three and two, collapsed, give rows for the first
     * three, a More row saying 2, and no second section.
     */
    private void addPickupVendors() {
        final String serviceString = getConfigServiceString("food_home_content_title");
        final String defaultTitle;
        if (serviceString != null) {
            defaultTitle = serviceString;
        } else {
            String defaultTitleText = null;
            switch (m_ProductType) {
                case Product.Type.Food:
                    defaultTitleText = "EXPRESS PICKUP";
                    break;
                case Product.Type.Merchandise:
                    defaultTitleText = "MERCHANDISE PICKUP";
                    break;
            }
            defaultTitle = defaultTitleText;
        }
        
        TextListItemView.Item headingView = new TextListItemView.Item(defaultTitle, 24, 0xFF1D1F21, Font.Style.Bold);
        m_ContentList.add(headingView);
        TextListItemView.Item subHeadingView = new TextListItemView.Item(
                (m_ProductType == Product.Type.Food) ? "Prepared fresh when you come to pickup!" : "Come pick it up!",
                18, 0xFF777777, Font.Style.Book);
        
        m_ContentList.add(subHeadingView);
        
        m_ContentList.add(new ListViewAdapter.SpacingListItemView.Item(5));
        
        int count = 0;
        // The number of active rows shown before the More row. It evaluates to 3.
        int fieldsToShow = m_IsPickupsOpen ? 3 : 3;
        
        // Counted once, at the first section, when no earlier path has set m_PickupsCount.
        boolean doCountVendors = (m_PickupsCount == 0) ? true : false;
        
        for (SectionList sectionList: m_SectionsList) {
            if ((sectionList != null) && (sectionList.m_Section != null) && (sectionList.m_Vendors != null)) {
                String section = sectionList.m_Section;
                List<MeridianVendor> vendors = sectionList.m_Vendors;
                
                HeadingListItemView.Item sectionView = new HeadingListItemView.Item(section);
                m_ContentList.add(sectionView);
                
                if (doCountVendors && (vendors != null)) {
                    m_PickupsCount = getActivePickupsCount();
                    doCountVendors = false;
                }
                
                int j = 0;
                
                for (int i = 0; i < vendors.size(); ++i) {
                    MeridianVendor meridianVendor = vendors.get(i);
                    Stand stand = meridianVendor.m_Stand;
                    
                    if ((stand != null) && stand.getActive()) {
                        
                        // j counts every vendor in the section, active or not, so the rounded
                        // bottom corners go on the row for the section's last vendor.
                        boolean isRounding = (j == vendors.size() - 1) ? true : false;
                        
                        StandPickupListItemView.Item item = new StandPickupListItemView.Item(meridianVendor, isRounding, m_ProductType);
                        m_ContentList.add(item);
                        
                        final ListViewAdapter.SpacingListItemView.Item spacingItem = new ListViewAdapter.SpacingListItemView.Item(2);
                        
                        m_ContentList.add(spacingItem);
                        
                        // The count runs across sections, so the limit applies to the whole pickup
                        // list rather than to each section. The last shown row is rounded because
                        // the More row follows it, and the return skips that section's closing
                        // spacer.
                        if ((++count == fieldsToShow) && (m_IsPickupsOpen == false) && (m_PickupsCount > fieldsToShow)) {
                            MoreListItemView.Item moreListStands = new MoreListItemView.Item(Tag.MoreStands , m_PickupsCount - fieldsToShow, m_ProductType);
                            m_ContentList.add(moreListStands);
                            
                            item.m_IsRounding = true;
                            
                            return;
                        }
                    }
                    
                    ++j;
                }
                
                
                m_ContentList.add(new ListViewAdapter.SpacingListItemView.Item(15));
            }
        }
        
    }
    
    /**
     * Does nothing while a search batch is pending. With stands present and no sections, it starts
     * one Meridian search per query when a location and app key exist, and otherwise groups the
     * stands unsorted at once. When sections already exist it goes straight to readyForBuild.
     */
    private void loadMRContent() {
        
        if (m_MeridianSearches.size() <= 0) {
            
            if (pickupStands != null && m_SectionsList.isEmpty()) {
                
                MeridianLocation location = getLocation();
                EditorKey appKey = Meridian.getInstance().getAppKey();
                
                if (location != null && appKey != null) {
                    
                    LocalSearch.Builder builder = new LocalSearch.Builder();
                    builder.setApp(appKey);
                    builder.setListener(this);
                    builder.setLocation(location);
                    // Walk times follow the user's accessibility setting, using accessible routes
                    // when it is on.
                    builder.setTransportType(Settings.getInstance().getUseAccessible() ? TransportType.ACCESSIBLE : TransportType.WALKING);
                    
                    // Reset per batch, so onSearchComplete counts only this batch's replies.
                    m_ResponseCount = 0;
                    
                    List<String> queries = constructMRQueries();
                    // No stand has a Meridian id, so there is nothing to search. The unsorted
                    // build runs and the loop below has nothing to do.
                    if (queries.isEmpty()) {
                        buildUnsortedData(getActiveVendors());
                    }
                    
                    for (String query : queries) {
                        builder.setQuery(query);
                        
                        LocalSearch search = builder.build();
                        
                        m_MeridianSearches.add(search);
                        
                        search.start();
                        
                        // Called once per search, but only the first call creates the timer, so
                        // one ten-second deadline covers the whole batch.
                        startTimer();
                    }
                } else {
                    // No location or app key, so Meridian can't be used
                    buildUnsortedData(getActiveVendors());
                }
                
            } else {
                readyForBuild();
            }
        }
    }
    
    /**
     * Returns the pickup stands whose getActive is true. It also sets m_PickupsCount to that
     * total, which is the count shown as "N more" when the list is collapsed.
     */
    private List<Stand> getActiveVendors() {
        
        List<Stand> activeStands = new ArrayList<Stand>();
        for (Stand stand : pickupStands) {
            if ((stand != null) && stand.getActive()) {
                activeStands.add(stand);
            }
        }
        
        m_PickupsCount = activeStands.size();
        
        return activeStands;
    }
    
    /**
     * Sums the active stands over all sections. The sorted path keeps inactive stands in its
     * sections, so the filter matters there.
     */
    private int getActivePickupsCount() {
        int result = 0;
        for (SectionList sectionList : m_SectionsList) {
            if (sectionList != null) {
                result += VendorsList.getActiveCount(sectionList.m_Vendors);
            }
        }
        return result;
    }
    
    /**
     * Runs when the timer fires. If searches are still pending, it stops waiting for them and
     * builds with the results that did arrive, and stands without a result get walk time 0. If
     * every reply already came in, the list is empty and nothing happens.
     */
    protected void checkMeridianResponse() {
        
        stopTimer();
        
        if (m_MeridianSearches.size() > 0) {
            CyneTorLog.d(this, String.format("Got All responses %d", m_ResponseCount));
            m_MeridianSearches.clear();
            buildSortedData();
        }
    }
    
    /**
     * The task runs on the Timer's own thread, so it posts back to the UI thread before touching
     * views or the shared lists.
     */
    protected void startTimer(){
        
        if (m_WaitTimer == null) {
            m_WaitTimer = new Timer();
            m_WaitTimer.schedule(new TimerTask() {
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
    
    /**
     * Cancelling discards the pending task. Nulling the field lets the next batch create a new
     * Timer, since a cancelled Timer cannot schedule again.
     */
    protected void stopTimer(){
        
        if (m_WaitTimer != null) {
            m_WaitTimer.cancel();
            m_WaitTimer = null;
        }
    }
    
    /**
     * Joins stand ids into OR queries of at most MERIDIAN_ITEMS_FOR_REQUEST ids. Example: 120
     * stands that all have ids give three queries of 55, 55 and 10 ids, each shaped like id:a OR
     * id:b. A stand without an id adds nothing, but reaching its index as the last one still
     * flushes the batch.
     */
    private List<String> constructMRQueries() {
        List<String> queries = new ArrayList<String>();
        
        int vendorsCount = 0;
        
        StringBuilder individualQuery = new StringBuilder();
        
        for (int i = 0; i < pickupStands.size(); ++i) {
            
            Stand stand = pickupStands.get(i);
            
            if (stand.getPOIMeridianId() != null) {
                if ((individualQuery != null) && (individualQuery.length() > 0)) {
                    individualQuery.append(" OR ");
                }
                individualQuery.append("id:").append(stand.getPOIMeridianId());
                
                // increment
                ++vendorsCount;
            }
            
            // A batch is flushed when it reaches the limit or on the last stand. The builder and
            // counter are then reset, so the next id starts a new query without a leading " OR ".
            // An empty batch is never added.
            if (((vendorsCount >= MERIDIAN_ITEMS_FOR_REQUEST) || (i == pickupStands.size() - 1)) && (individualQuery.length() > 0)) {
                queries.add(individualQuery.toString());
                individualQuery.setLength(0);    // clear
                vendorsCount = 0;
            }
        }
        
        CyneTorLog.d(this, String.format("Meridian doing %d queries", queries.size()));
        
        return queries;
    }
    
    /**
     * Each reply raises the counter. Once the counter reaches the batch size, the pending list is
     * cleared, which ends the loading text and marks completion. The results are added before the
     * completion test, so the final reply's results are in the build. Example: with three
     * searches, the third reply makes the count 3 and triggers buildSortedData.
     */
    @Override
    public void onSearchComplete(LocalSearchResponse response) {
        ++m_ResponseCount;
        
        CyneTorLog.d(this, String.format("Got response %d of %d", m_ResponseCount, m_MeridianSearches.size()));
        
        if (m_ResponseCount >= m_MeridianSearches.size()) {
            m_MeridianSearches.clear();
        }
        
        if (response.getResults() != null) {
            m_Result.addAll(response.getResults());
        }
        
        if (m_MeridianSearches.size() == 0) {
            CyneTorLog.d(this, String.format("Got All responses %d", m_ResponseCount));
            stopTimer();
            
            buildSortedData();
        }
    }
    
    /**
     * One failed search abandons the whole batch: the rest are cancelled and the active stands are
     * grouped without walk times. The timer keeps running, but when it fires the pending list is
     * empty, so it does nothing.
     */
    @Override
    public void onSearchError(Throwable response) {
        CyneTorLog.d(this, String.format("Got meridian response error %d of %d", m_ResponseCount, m_MeridianSearches.size()));
        m_ResponseCount = 0;
        
        for (LocalSearch search : m_MeridianSearches) {
            search.cancel();
        }
        
        m_MeridianSearches.clear();
        
        buildUnsortedData(getActiveVendors());
    }
    
    /**
     * Groups the stands in list order, each with a null result, so no sorting happens and no walk
     * time shows. A stand with a missing or empty category goes under a product default heading.
     * Sections appear in the order their first stand is met.
     */
    private void buildUnsortedData(List<Stand> activeVendors) {
        m_SectionsList.clear();
        
        for (Stand stand: activeVendors) {
            if (stand != null) {
                MeridianVendor mv = new MeridianVendor(stand, null);
                
                String category = null;
                if ((stand.getCategory() != null) && !(stand.getCategory().equals(""))) {
                    category = stand.getCategory();
                } else {
                    category = (m_ProductType == Product.Type.Food) ? "Express Pickup Stands" : "Merchandise Pickup Stands";
                }
                
                SectionList sectionList = getSectionList(category);
                
                if (sectionList == null) {
                    sectionList = new SectionList(category);
                    m_SectionsList.add(sectionList);
                }
                
                sectionList.addVendor(mv);
            }
        }
        
        readyForBuild();
    }
    
    /**
     * Wraps every pickup stand, active or not, with its matching result, sorts the wrappers and
     * then groups them by category. Sections are created in sorted order, so the section holding
     * the first-sorted stand comes first and stands inside a section keep their sorted order.
     */
    private void buildSortedData() {
        m_SectionsList.clear();
        
        List<MeridianVendor> vendorsList = new ArrayList<MeridianVendor>();
        
        for (Stand stand: pickupStands) {
            // A stand without a Meridian id gets a null result here, so it has no walk time.
            LocalSearchResult lsr = getSearchResultByKey(stand.getPOIMeridianId());
            MeridianVendor mv = new MeridianVendor(stand, lsr);
            vendorsList.add(mv);
        }
        
        // Sort vendors list
        Collections.sort(vendorsList, new MerdidianVendorComparator());
        
        // Create vendors section with heading
        for (MeridianVendor meridianVendor : vendorsList) {
            Stand stand = meridianVendor.m_Stand;
            
            if (stand != null) {
                
                String category = null;
                if ((stand.getCategory() != null) && !(stand.getCategory().equals(""))) {
                    category = stand.getCategory();
                } else {
                    category = (m_ProductType == Product.Type.Food) ? "Express Pickup Stands" : "Merchandise Pickup Stands";
                }
                
                SectionList sectionList = getSectionList(category);
                
                if (sectionList == null) {
                    sectionList = new SectionList(category);
                    m_SectionsList.add(sectionList);
                }
                
                sectionList.addVendor(meridianVendor);
            }
        }
        
        readyForBuild();
    }
    
    /**
     * A linear scan that returns the first result whose placemark key id equals the given id.
     * m_Result keeps the results of earlier batches, so those are searched too.
     */
    private LocalSearchResult getSearchResultByKey(String key) {
        
        if (key != null) {
            for (LocalSearchResult result: m_Result) {
                if (result.getPlacemark().getKey().getId().equals(key)) {
                    return result;
                }
            }
        }
        return null;
    }
    
    /**
     * An exact, case-sensitive match on the category text. A null section gives null.
     */
    private SectionList getSectionList(String section) {
        if (section != null) {
            for (SectionList item: m_SectionsList) {
                String s = item.m_Section;
                if ((s != null) && s.equals(section)) {
                    return item;
                }
            }
        }
        return null;
    }
    
    /**
     * Uses the first non-null source: the live Meridian location, then the seat's Meridian
     * location, then the saved location. It converts that object by type: a LocalSearchResult or
     * Placemark is wrapped from its placemark, a POI is wrapped directly, and a MeridianLocation
     * is returned as is. Any other type gives null, and loadMRContent then builds unsorted.
     */
    private MeridianLocation getLocation() {
        Object ml = Meridian.getInstance().getLocation();
        if (ml == null) {
            Seat seat = Stadium.getInstance().getSeat();
            if (seat != null) {
                ml = seat.getMeridianLocation();
            }
        }
        if (ml == null) {
            ml = Meridian.getInstance().getSavedLocation();
        }
        
        Placemark placemark = null;
        
        if (ml instanceof LocalSearchResult) {
            placemark = ((LocalSearchResult) ml).getPlacemark();
        }
        else if (ml instanceof POI) {
            return new Meridian.Location((POI) ml);
        }
        else if (ml instanceof MeridianLocation) {
            return (MeridianLocation) ml;
        }
        else if (ml instanceof Placemark) {
            placemark = (Placemark) ml;
        }
        
        return (placemark != null) ? new Meridian.Location(placemark) : null;
    }
    
    /**
     * Pickup rows carry their MeridianVendor as the tag and open that stand's menu with its walk
     * time, or 0 without a result. Integer tags route to orders, delivery or expanding the list.
     * Any other integer, such as Tag.Unknwon on the tout, does nothing.
     */
    @Override
    public void onClick(View v) {
        
        Object oTag = v.getTag();
        if (oTag instanceof MeridianVendor) {
            MeridianVendor meridianVendor = (MeridianVendor) oTag;
            Stand stand = meridianVendor.m_Stand;
            
            long walkMins = 0;
            
            LocalSearchResult lsr = meridianVendor.m_LocalSearchResult;
            
            if (lsr != null) {
                walkMins = lsr.getTime();
            }
            
            int productType = stand.getProductType();
            MenuPanel menu = new MenuPanel(getContext(), stand, walkMins, productType, m_ServiceType);
            
            pushContentPanel(menu);
            
        } else if (oTag instanceof Integer) {
            switch ((Integer) oTag) {
                case Tag.Orders:
                    orders();
                    break;
                case Tag.InSeat:
                    delivery();
                    break;
                case Tag.MoreStands:
                    openAllStands();
                    break;
            }
        }
    }
    
    protected void orders() {
        FoodOrdersPanel panel = new FoodOrdersPanel(getContext(), false);
        pushContentPanel(panel);
    }
    
    /**
     * Only rebuilds the rows. The sections and counts are reused, so no new request or search
     * starts.
     */
    protected void openAllStands() {
        m_IsPickupsOpen = true;
        buildContent();
    }
    
    /**
     * Asks for the seat on the first tap. Once a save leaves a seat in place, later taps go
     * straight to processDeliveryVendor. Completing the popup without saving only closes it.
     */
    protected void delivery() {
        
        if (!m_DeliverySeatConfirmed) {
            final String seatDescription = "Before you order, please confirm your seat location for delivery!";
            final String storageKey = (m_ProductType == Product.Type.Food) ? "food_delivery" : "merchandise_delivery";
            Configs.Config config = Configs.getInstance().getConfig();
            final String title = config != null ? config.getContentString("panel_title_seat", "Seat Location") : "Seat Location";
            SeatPanel.SeatPanelData data = new SeatPanel.SeatPanelData(title, seatDescription, "", "Section or Suite", "Save My Location", true, true, storageKey);
            final SeatPanel panel = new SeatPanel(getContext(), data, new SeatPanel.Listener() {
                @Override
                protected void onSave(SeatPanel panel) {
                    closePopupPanel();
                    
                    // The flag follows whether a seat exists after saving, so a save that leaves
                    // no seat brings the popup back on the next tap.
                    m_DeliverySeatConfirmed = (Stadium.getInstance().getSeat() != null);
                    
                    processDeliveryVendor();
                }
                
                @Override
                protected void onComplete(SeatPanel panel) {
                    closePopupPanel();
                }
            });
            showPopupPanel(panel);
        } else {
            processDeliveryVendor();
        }
    }
    
    protected void processDeliveryVendor() {
    }
    
    /**
     * Shows a modal alert with the same text as the delivery status message. OK only dismisses it.
     */
    protected void showNotAvailableDeliveryMessage() {
        AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
        
        String text = String.format("In-seat delivery is not available for your seat");
        alert.setTitle(text);
        
        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        
        alert.show();
    }
    
    /**
     * Section heading row: a dark gradient strip with rounded top corners, inset by the outer
     * gutter, under an upper-cased title in colour -1, which as an ARGB int is opaque white.
     */
    public static class HeadingListItemView extends ListViewAdapter.ListItemView {
        protected int m_BackPanelRadius = 5;
        protected int m_ContentH = 60;
        protected int m_OuterGutterX = 10;
        protected int m_InnerGutterX = 20;
        
        protected View m_BackPanel;
        protected TextView m_TitleView;
        
        public HeadingListItemView(Context context, String title) {
            super(context);
            
            m_BackPanel = new View(context);
            Drawables.setHorizontalGradient(m_BackPanel, 0xFF292B2E, 0xFF212124, m_BackPanelRadius, Drawables.Rounding.TOP);
            addView(m_BackPanel);
            
            m_TitleView = Utils.Label.create(this, title, 22, -1, Font.Style.Regular, Gravity.CENTER);
        }
        
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int w = MeasureSpec.getSize(widthMeasureSpec);
            // Width follows the parent. Height is the 60 content units passed through the app's
            // view-height scaling and then Screen.ddpY.
            int h = Screen.ddpY(Utils.AppView.getViewHeight(m_ContentH));
            setMeasuredDimension(w, h);
        }
        
        @Override
        protected void doLayout(int contentWidth, int contentHeight) {
            int x = 0;
            int y = 0;
            int w = contentWidth;
            int h = contentHeight;
            
            int outerGutterX = Screen.ddpX(m_OuterGutterX);
            int innerGutterX = Screen.ddpX(m_InnerGutterX);
            
            // Background panel
            x += outerGutterX;
            w = Math.max(w - outerGutterX * 2, 0);
            m_BackPanel.layout(x, y, x + w, y + h);
            
            // Title
            m_TitleView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST), 0);
            int titleW = m_TitleView.getMeasuredWidth();
            int titleH = m_TitleView.getMeasuredHeight();
            
            // The title starts after the inner gutter and is centred vertically. It was measured
            // against the strip's full width.
            x += innerGutterX;
            y += (h - titleH) / 2;
            
            m_TitleView.layout(x, y, x + titleW, y + titleH);
        }
        
        @SuppressLint("DefaultLocale")
        @Override
        public void update(ListViewAdapter.BaseDataType baseItem) {
            if ((baseItem != null) && (baseItem instanceof Item)) {
                Item item = (Item) baseItem;
                
                // Upper-cased with the default locale, which is why the DefaultLocale lint warning
                // is suppressed.
                String s = (item.m_Title != null) ? item.m_Title.toUpperCase() : null;
                m_TitleView.setText(s);
            }
        }
        
        public static class Item extends ListViewAdapter.BaseDataType {
            public String m_Title;
            
            public Item(String title) {
                m_Title = title;
            }
            
            @Override
            public int getType() {
                // View type id used by the adapter to reuse rows. Each row Item class in this
                // panel returns a different value.
                return 5;
            }
            
            @Override
            public ListViewAdapter.ListItemView create(Context context, OnClickListener onClickListener) {
            // Looks up an optional CustomHeadingListItemView by class name and builds it through
            // its (Context, String) constructor by reflection. Any failure, including the class
            // being absent, is printed and the base view is used.
            HeadingListItemView standView = null;
            try {
                Class<?> customHeadingListItemView = Class.forName("com.cynetor.stadium.flavors.ui.foodandmerchandise.CustomHeadingListItemView");
                standView = (HeadingListItemView) customHeadingListItemView.getConstructor(Context.class, String.class).newInstance(context, m_Title);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            
            if (standView == null) {
                standView = new HeadingListItemView(context, m_Title);
            }
            return standView;
            }
        }
    }
    
    /**
     * Today's Orders row: an icon with the count drawn over its centre, a title and a trailing
     * arrow on a white rounded panel. It measures zero height when the count is 0, which hides the
     * row while it stays in the list.
     */
    public static class OrdersEntryListItemView extends ListViewAdapter.ListItemView {
        protected int m_BackPanelRadius = 5;
        protected int m_ContentH = 75;
        protected int m_OuterGutterX = 10;
        protected int m_InnerGutterX = 15;
        protected int m_OrdersCount;
        
        protected RoundedRectControl m_BackPanel;
        protected ImageView m_IconView;
        protected TextView m_TitleView;
        protected TextView m_CountView;
        protected ImageView m_ArrowView;
        
        public OrdersEntryListItemView(Context context, int tag, int count, View.OnClickListener listner) {
            super(context);
            
            m_OrdersCount = count;
            m_BackPanel = RoundedRectControl.create(this, m_BackPanelRadius, -1);
            
            m_IconView = Utils.Icon.create(this, R.drawable.orders_count_45x45);
            m_TitleView = Utils.Label.create(this, "Today's Orders", 24, 0xFF191919, Font.Style.Regular, true);
            m_CountView = Utils.Label.create(this, String.valueOf(m_OrdersCount), 12, 0xFFAA0000, Font.Style.Regular);
            m_ArrowView = Utils.Icon.create(this, R.drawable.next_indicator_g_08x13);
            
            setTag(tag);
            setOnClickListener(listner);
        }
        
        public void setTitle(String title) {
            m_TitleView.setText(title);
            doLayout(getWidth(), getHeight());
        }
        
        public void setTitle(String title1, String title2) {
            // title2 is wrapped in a grey font tag and the result is parsed as HTML. Both parts
            // are inserted as markup, so angle brackets in them are read as tags.
            Spanned fullTitle = Html.fromHtml(title1 + "<font color='#6A6A6A'>" + title2 + "</font>");
            m_TitleView.setText(fullTitle);
            doLayout(getWidth(), getHeight());
        }
        
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int w = MeasureSpec.getSize(widthMeasureSpec);
            int h = Screen.ddpY(m_OrdersCount > 0 ? Utils.AppView.getViewHeight(m_ContentH) : 0);
            setMeasuredDimension(w, h);
        }
        
        @Override
        protected void doLayout(int contentWidth, int contentHeight) {
            int x = 0;
            int y = 0;
            int w = contentWidth;
            int h = contentHeight;
            
            int outerGutterX = Screen.ddpX(m_OuterGutterX);
            int innerGutterX = Screen.ddpX(m_InnerGutterX);
            
            // Background panel
            x += outerGutterX;
            w = Math.max(w - outerGutterX * 2, 0);
            m_BackPanel.layout(x, y, x + w, y + h);
            
            // Icon
            m_IconView.measure(0, 0);
            int iconH = m_IconView.getMeasuredHeight();
            int iconW = m_IconView.getMeasuredWidth();
            int iconX = x;
            int iconY = y + (h - iconH) / 2;
            m_IconView.layout(iconX, iconY, iconX + iconW, iconY + iconH);
            
            // Orders Count
            m_CountView.measure(0, 0);
            int cW = m_CountView.getMeasuredWidth();
            int cH = m_CountView.getMeasuredHeight();
            // Centres the count over the icon. Example: a 45-wide icon and a 13-wide label give an
            // offset of 16.
            int cX = iconX + (iconW - cW) / 2;
            int cY = iconY + (iconH - cH) / 2;
            m_CountView.layout(cX, cY, cX + cW, cY + cH);
            
            // Arrow
            m_ArrowView.measure(0, 0);
            int arrowW = m_ArrowView.getMeasuredWidth();
            int arrowH = m_ArrowView.getMeasuredHeight();
            
            // Title
            int titleW = Math.max(w - iconW - innerGutterX - arrowW - innerGutterX, 0);
            m_TitleView.measure(MeasureSpec.makeMeasureSpec(titleW, MeasureSpec.AT_MOST), 0);
            int titleH = m_TitleView.getMeasuredHeight();
            
            int titleX = x + iconW + innerGutterX;
            int titleY = y + (h - titleH) / 2;
            
            m_TitleView.layout(titleX, titleY, titleX + titleW, titleY + titleH);
            
            titleX += titleW;
            titleY = y + (h - arrowH) / 2;
            
            m_ArrowView.layout(titleX, titleY, titleX + arrowW, titleY + arrowH);
        }
        
        @Override
        public void update(ListViewAdapter.BaseDataType baseItem) {
            if ((baseItem != null) && (baseItem instanceof Item)) {
                Item item = (Item) baseItem;
        
                m_OrdersCount = item.m_Count;
                m_CountView.setText(String.valueOf(m_OrdersCount));
                // The tag is refreshed so a reused view routes its clicks as the new item.
                setTag(item.m_Tag);
                
                doLayout();
            }
        }
        
        private static class Item extends ListViewAdapter.BaseDataType {
            public int m_Tag;
            public int m_Count;
            
            public Item(int tag, int count) {
                m_Tag = tag;
                m_Count = count;
            }
            
            @Override
            public int getType() {
                return 3;
            }
            
            @Override
            public ListViewAdapter.ListItemView create(Context context, View.OnClickListener listner) {
                return new OrdersEntryListItemView(context, m_Tag, m_Count, listner);
            }
        }
    }
    
    /**
     * Stand card: a full-bleed image with the name, a section line and the crowd and walk-time
     * info in its lower part, and an arrow at the right. A custom subclass found by name may
     * replace it.
     */
    public static class StandPickupListItemView extends ListViewAdapter.ListItemView {
        protected Stand m_Stand;
        
        protected int m_BackPanelRadius = 5;
        protected int m_ContentH = 245;
        protected int m_OuterGutterX = 10;
        protected int m_InnerGutterX = 15;
        protected int m_InnerGutterY = 3;
        protected double m_InfoElementsHeightRatio = 0.393;
        protected int m_IconSize = 16;
        
        protected View m_BackPanel;
        protected ImageControl m_ImageControl;
        protected TextView m_TitleView;
        protected TextView m_LocatedView;
        protected ImageView m_ArrowView;
        
        protected LinesInfoView m_LinesInfoView;
        
        public StandPickupListItemView(Context context, View.OnClickListener listner) {
            super(context);
            
            m_BackPanel = Utils.Layer.create(this, 0xFFE2E4E5);
            m_ImageControl = ImageControl.create(this, ImageView.ScaleType.CENTER_CROP);
            m_TitleView = Utils.Label.create(this, "", 22, 0xFF1D1F21, Font.Style.Regular);
            m_LocatedView = Utils.Label.create(this, "", 16, 0xFF777777, Font.Style.Book);
            m_ArrowView = Utils.Icon.create(this, R.drawable.next_indicator_g_08x13);
            m_LinesInfoView = new LinesInfoView(context, Stand.Type.Pickup);
            addView(m_LinesInfoView);
            
            setOnClickListener(listner);
        }
        
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int w = MeasureSpec.getSize(widthMeasureSpec);
            int h = Screen.ddpY(Utils.AppView.getViewHeight(m_ContentH));
            setMeasuredDimension(w, h);
        }
        
        @Override
        protected void doLayout(int contentWidth, int contentHeight) {
            int x = 0;
            int y = 0;
            int w = contentWidth;
            int h = contentHeight;
            
            int outerGutterX = Screen.ddpX(m_OuterGutterX);
            int innerGutterX = Screen.ddpX(m_InnerGutterX);
            
            // Background panel
            x += outerGutterX;
            w = Math.max(w - outerGutterX * 2, 0);
            m_BackPanel.layout(x, y, x + w, y + h);
            
            // Vendor image
            m_ImageControl.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
            m_ImageControl.layout(x, y, x + w, y + h);
            
            x += innerGutterX;
            
            // Title
            m_TitleView.measure(0, 0);
            int titleW = m_TitleView.getMeasuredWidth();
            int titleH = m_TitleView.getMeasuredHeight();
            
            // Located
            m_LocatedView.measure(0, 0);
            int locW = m_LocatedView.getMeasuredWidth();
            int locH = m_LocatedView.getMeasuredHeight();
            
            // Arrow
            m_ArrowView.measure(0, 0);
            int arrowW = m_ArrowView.getMeasuredWidth();
            int arrowH = m_ArrowView.getMeasuredHeight();
            
            // The info block takes the lower 39.3% of the card. Example: height 400 gives h2 157
            // and a title top of 243.
            int h2 = (int) (contentHeight * m_InfoElementsHeightRatio);
            
            y = contentHeight - h2;
            
            m_TitleView.layout(x, y, x + titleW, y + titleH);
            m_LocatedView.layout(x, y + titleH, x + locW, y + titleH + locH);
            
            int linesY = y + titleH + locH + Screen.ddpY(5);
            // Excludes both outer gutters, three inner gutters and the arrow, so the lines view
            // stays clear of the arrow's column.
            int linesW = contentWidth - (outerGutterX * 2 + innerGutterX * 3 + arrowW);
            // The lines view runs down to 5dp above the card's bottom.
            int linesH = contentHeight - linesY - Screen.ddpY(5);
            
            m_LinesInfoView.layout(x, linesY, x + linesW, linesY + linesH);
            
            // The arrow sits inside the right inner gutter and is centred in the info block.
            x = contentWidth - outerGutterX - innerGutterX - arrowW;
            y = h - h2;
            int arrowY = y + (h2 / 2) - (arrowH / 2);
            
            m_ArrowView.layout(x, arrowY, x + arrowW, arrowY + arrowH);
            
        }
        
        @Override
        public void update(ListViewAdapter.BaseDataType baseItem) {
            if ((baseItem != null) && (baseItem instanceof Item)) {
                Item item = (Item) baseItem;
                
                MeridianVendor mv = item.m_MeridianVendor;
                
                m_Stand = mv.m_Stand;
                
                // The tag is the vendor object, which onClick reads to open that stand's menu.
                setTag(mv);
                
                // Dynamic rounding
                int backPanelRounding = 0;
                // Only a row flagged for rounding gets rounded bottom corners. The others stay
                // square, so the rows of a section stack into one card under its heading.
                if (item.m_IsRounding == true) {
                    backPanelRounding = m_BackPanelRadius;
                }
                Drawables.setRounded(m_BackPanel, 0xFFE2E4E5, backPanelRounding, Drawables.Rounding.BOTTOM);
                m_ImageControl.setRounding(backPanelRounding);
                
                String url = m_Stand.getStandImageUrl();
                m_ImageControl.update(url);
                
                String section = (m_Stand.getSection() != null) ? "located near section " + m_Stand.getSection() : "";
                
                m_LocatedView.setText(section);
                
                String title = m_Stand.getDisplayName();
                // The display name is inserted into HTML markup to make it bold.
                m_TitleView.setText(Html.fromHtml("<b>" + title + "</b>"));
                
                LocalSearchResult lsr = mv.m_LocalSearchResult;
                
                long walkMins = 0;
                
                if (lsr != null) {
                    walkMins = lsr.getTime();
                }
                
                // A walk time of 0 makes LinesInfoView hide the walking icon and the minutes.
                m_LinesInfoView.update(m_Stand.getWalkupCrowdedness(), m_Stand.getExpressCrowdedness(), walkMins);
            }
        }
        
        public static class Item extends ListViewAdapter.BaseDataType {
            public MeridianVendor m_MeridianVendor;
            public boolean m_IsRounding;
            public int productType;
            
            public Item(MeridianVendor meridianVendor, boolean isRounding, int productType) {
                m_MeridianVendor = meridianVendor;
                m_IsRounding = isRounding;
                this.productType = productType;
            }
            
            @Override
            public int getType() {
                return 6;
            }
            
            @Override
            public ListViewAdapter.ListItemView create(Context context, OnClickListener onClickListener) {
            // Same reflective lookup as the heading row, here for CustomStandPickupListItemView
            // with a (Context, OnClickListener) constructor. It falls back to this class.
            StandPickupListItemView standView = null;
            
            try {
                Class<?> customStandViewClass = Class.forName("com.cynetor.stadium.flavors.ui.foodandmerchandise.CustomStandPickupListItemView");
                standView = (StandPickupListItemView) customStandViewClass.getConstructor(Context.class, OnClickListener.class).newInstance(context, onClickListener);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            
            if (standView == null) {
                standView = new StandPickupListItemView(context, onClickListener);
            }
            
            return standView;
            }
        }
    }
    
    /**
     * In-seat tout card: a config image with a title, a description and an arrow over it. Its
     * Integer tag sends clicks to delivery().
     */
    public static class StandDeliveryListItemView extends ListViewAdapter.ListItemView {
        protected int m_BackPanelRadius = 5;
        protected double m_ContentHRatio = 0.61;
        protected int m_OuterGutterX = 10;
        protected int m_InnerGutterX = 15;
        
        protected View m_BackPanel;
        protected ImageControl m_ImageControl;
        protected TextView m_TitleView;
        protected TextView m_DescriptionView;
        protected ImageView m_ArrowView;
        
        protected boolean loaded;
        
        public StandDeliveryListItemView(Context context, int tag, View.OnClickListener listner) {
            super(context);
            
            m_BackPanel = Utils.Layer.create(this, 0xFFE2E4E5);
            m_ImageControl = ImageControl.create(this, ImageView.ScaleType.CENTER_CROP);
            m_TitleView = Utils.Label.create(this, "", 22, 0xFF191919, Font.Style.Bold);
            m_DescriptionView = Utils.Label.create(this, "", 16, 0xFF191919, Font.Style.Regular, true);
            m_ArrowView = Utils.Icon.create(this, R.drawable.next_indicator_g_08x13);
            
            setTag(tag);
            setOnClickListener(listner);
        }
        
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int contentWidth = MeasureSpec.getSize(widthMeasureSpec);
            int outerGutterX = Screen.ddpX(m_OuterGutterX);
            int w = Math.max(contentWidth - outerGutterX * 2, 0);
            // Height is 61% of the inset width. Example: width 1080 with 30-pixel gutters gives w
            // 1020 and height 622.
            int h = (int) (w * m_ContentHRatio);
            setMeasuredDimension(contentWidth, h);
        }
        
        @Override
        protected void doLayout(int contentWidth, int contentHeight) {
            int x = 0;
            int y = 0;
            int w = contentWidth;
            int h = contentHeight;
            
            int outerGutterX = Screen.ddpX(m_OuterGutterX);
            w = Math.max(w - outerGutterX * 2, 0);
            
            // Background panel
            x += outerGutterX;
            m_BackPanel.layout(x, y, x + w, y + h);
            
            // Vendor image
            m_ImageControl.measure(0, 0);
            m_ImageControl.layout(x, y, x + w, y + h);
            
            m_ArrowView.measure(0, 0);
            int arrowW = m_ArrowView.getMeasuredWidth();
            int arrowH = m_ArrowView.getMeasuredHeight();
            
            int innerGutterX = Screen.ddpX(m_InnerGutterX);
            w -= innerGutterX;
            
            int titleW = Math.max(w - arrowW - innerGutterX, 0);
            m_TitleView.measure(MeasureSpec.makeMeasureSpec(titleW, MeasureSpec.AT_MOST), 0);
            int titleH = m_TitleView.getMeasuredHeight();
            
            int dW = (w / 4) * 3 ;
            m_DescriptionView.measure(MeasureSpec.makeMeasureSpec(dW, MeasureSpec.AT_MOST), 0);
            int extraH = m_DescriptionView.getMeasuredHeight();
            
            int titleX = x + innerGutterX;
            // The title's top offset reuses twice the outer gutter as vertical spacing.
            int titleY = y + (outerGutterX * 2);
            
            m_TitleView.layout(titleX, titleY, titleX + titleW, titleY + titleH);
            m_DescriptionView.layout(titleX, titleY + titleH, titleX + dW, titleY + titleH + extraH);
            
            titleX += titleW;
            titleY = (int)(contentHeight - contentHeight * 0.11 - arrowH / 2);
            
            m_ArrowView.layout(titleX, titleY, titleX + arrowW, titleY + arrowH);
        }
        
        @Override
        public void update(ListViewAdapter.BaseDataType baseItem) {
            // The loaded flag makes this run once per view instance, so the config image is
            // fetched once. Later updates, including those on reuse, change nothing.
            if ((baseItem != null) && (baseItem instanceof Item) && !loaded) {
                Item item = (Item) baseItem;
                
                setTag(item.m_Tag);
                if (Stadium.getInstance().getSeat() != null) {
                }
                
                // The image spec name is fixed. With no such spec the image stays empty.
                Configs.ConfigImageSpec imageSpec = Configs.getInstance().getConfig().getImageSpec("food_home_inseat_delivery_tout");
                if (imageSpec != null)
                    m_ImageControl.update(imageSpec.getAbsoluteUrl());
                
                loaded = true;
            }
        }
        
        public static class Item extends ListViewAdapter.BaseDataType {
            public int m_Tag;
            
            public Stand stand;
            
            public Item(int tag, Stand stand) {
                m_Tag = tag;
            }
            
            @Override
            public int getType() {
                return 7;
            }
            
            @Override
            public ListViewAdapter.ListItemView create(Context context, View.OnClickListener listner) {
                return new StandDeliveryListItemView(context, m_Tag, listner);
            }
        }
    }
    
    /**
     * Row of two crowd indicators, express and walk-up, each with a label, a coloured dot and a
     * text, plus walk minutes with a walking icon at the right. Which indicators show is fixed at
     * construction by the service type.
     */
    public static class LinesInfoView extends BaseView {
        
        protected TextView m_DescriptionViewExpress;
        
        protected TextView m_CrowdViewExpress;
        
        protected ImageView m_IconDotViewExpress;
        
        protected TextView m_DescriptionViewWalkup;
        
        protected TextView m_CrowdViewWalkup;
        
        protected ImageView m_IconDotViewWalkup;
        
        protected ImageView m_WalkManView;
        
        protected TextView m_TimeValueView;
        
        protected TextView m_TimeLabelView;
        
        private int serviceType;
        
        public LinesInfoView(Context context, int serviceType) {
            super(context);
            
            this.serviceType = serviceType;
            
            m_DescriptionViewExpress = Utils.Label.create(this, "Express Pickup", 16, 0xFF777777, Font.Style.Book);
            m_CrowdViewExpress = Utils.Label.create(this, "", 16, 0xFF777777, Font.Style.Book);
            m_IconDotViewExpress = Utils.Icon.create(this);
            
            boolean hasExpress = Stand.Type.hasExpressCrowdedness(this.serviceType);
            
            if (!hasExpress) {
                m_DescriptionViewExpress.setVisibility(View.GONE);
                m_CrowdViewExpress.setVisibility(View.GONE);
                m_IconDotViewExpress.setVisibility(View.GONE);
            }
            
            m_DescriptionViewWalkup = Utils.Label.create(this, "Walkup", 16, 0xFF777777, Font.Style.Book);
            m_CrowdViewWalkup = Utils.Label.create(this, "", 16, 0xFF777777, Font.Style.Book);
            m_IconDotViewWalkup = Utils.Icon.create(this);
            
            boolean hasWalkup = Stand.Type.hasWalkupCrowdedness(this.serviceType);
            
            if (!hasWalkup) {
                m_DescriptionViewWalkup.setVisibility(View.GONE);
                m_CrowdViewWalkup.setVisibility(View.GONE);
                m_IconDotViewWalkup.setVisibility(View.GONE);
            }
            
            m_WalkManView = Utils.Icon.create(this, R.drawable.walk_icon, ImageView.ScaleType.FIT_CENTER);
            m_TimeValueView = Utils.Label.create(this, "", 20, 0xFF777777, Font.Style.Regular);
            m_TimeLabelView = Utils.Label.create(this, "min", 19, 0xFF777777, Font.Style.Regular);
            
        }
        
        @Override
        protected void doLayout(int contentWidth, int contentHeight) {
            int x = 0;
            int y = 0;
            
            // Elements size
            int dEW = 0;
            int dEH = 0;
            int dotEW = 0;
            int dotEH = 0;
            int extraEW = 0;
            int extraEH = 0;
            
            // A hidden indicator leaves all its sizes at 0, so the layout calls below give its
            // views zero size.
            if (m_DescriptionViewExpress.getVisibility() == VISIBLE && m_IconDotViewExpress.getVisibility() == VISIBLE
                && m_CrowdViewExpress.getVisibility() == VISIBLE) {
                
                // Determine sizes
                m_DescriptionViewExpress.measure(0, 0);
                dEW = m_DescriptionViewExpress.getMeasuredWidth();
                dEH = m_DescriptionViewExpress.getMeasuredHeight();
                
                // Dot
                m_IconDotViewExpress.measure(0, 0);
                dotEW = m_IconDotViewExpress.getMeasuredWidth();
                dotEH = m_IconDotViewExpress.getMeasuredHeight();
                
                // Extra text
                m_CrowdViewExpress.measure(0, 0);
                extraEW = m_CrowdViewExpress.getMeasuredWidth();
                extraEH = m_CrowdViewExpress.getMeasuredHeight();
                
            }
            // Walk up fields
            
            // Elements size
            int dWW = 0;
            int dWH = 0;
            int dotWW = 0;
            int dotWH = 0;
            int extraWW = 0;
            int extraWH = 0;
            if (m_DescriptionViewWalkup.getVisibility() == VISIBLE && m_IconDotViewWalkup.getVisibility() == VISIBLE
                && m_CrowdViewWalkup.getVisibility() == VISIBLE) {
                
                m_DescriptionViewWalkup.measure(0, 0);
                dWW = m_DescriptionViewWalkup.getMeasuredWidth();
                dWH = m_DescriptionViewWalkup.getMeasuredHeight();
                
                // Dot
                m_IconDotViewWalkup.measure(0, 0);
                dotWW = m_IconDotViewWalkup.getMeasuredWidth();
                dotWH = m_IconDotViewWalkup.getMeasuredHeight();
                
                // Crowd text
                m_CrowdViewWalkup.measure(0, 0);
                extraWW = m_CrowdViewWalkup.getMeasuredWidth();
                extraWH = m_CrowdViewWalkup.getMeasuredHeight();
                
            }
            
            // Time fields
            
            m_TimeLabelView.measure(0, 0);
            int timeW = m_TimeLabelView.getMeasuredWidth();
            int timeH = m_TimeLabelView.getMeasuredHeight();
            
            m_TimeValueView.measure(0, 0);
            int timeValueW = m_TimeValueView.getMeasuredWidth();
            int timeValueH = m_TimeValueView.getMeasuredHeight();
            
            int iconH = Screen.ddpY(30);
            int inconW = (int) (iconH * 0.8);
            
            // walk man icon
            m_WalkManView.measure(MeasureSpec.makeMeasureSpec(inconW, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(iconH, MeasureSpec.EXACTLY));
            int walkManWidth = m_WalkManView.getMeasuredWidth();
            int walkManHeight = m_WalkManView.getMeasuredHeight();
            
            // Layout express fields
            
            int expressHeight = dEH + dotEH;
            
            // The express block is centred vertically on the label height plus the dot height. The
            // 3dp gap between them is not in that sum.
            y = (contentHeight / 2) - (expressHeight / 2);
            m_DescriptionViewExpress.layout(x, y, x + dEW, y + dEH);
            
            y += Screen.ddpY(3) + dEH;
            m_IconDotViewExpress.layout(x, y, x + dotEW, y + dotEH);
            
            x += Screen.ddpX(5) + dotEW;
            m_CrowdViewExpress.layout(x, y, x + extraEW, y + extraEH);
            
            // Shift walk up fields right when express fields are visible
            if (m_DescriptionViewExpress.getVisibility() == VISIBLE) {
                x = (int) (contentWidth * 0.4);
            }
            
            // Layout walk up fields
            int walkUpHeight = dWH + dotWH;
            
            // Without express, x is still 5dp from the express dot step, because the hidden dot
            // has width 0, so walk-up starts 5dp from the left edge.
            y = (contentHeight / 2) - (walkUpHeight / 2);
            
            m_DescriptionViewWalkup.layout(x, y, x + dWW, y + dWH);
            
            y += Screen.ddpY(3) + dWH;
            m_IconDotViewWalkup.layout(x, y, x + dotWW, y + dotWH);
            
            x += Screen.ddpX(5) + dotWW;
            m_CrowdViewWalkup.layout(x, y, x + extraWW, y + extraWH);
            
            // Layout time fields
            
            x = contentWidth - timeW - timeValueW - Screen.ddpX(3);
            y = (contentHeight - timeH) / 2;
            m_TimeValueView.layout(x, y, x + timeValueW, y + timeValueH);
            
            x = contentWidth - timeW;
            y = m_TimeValueView.getBottom() - timeH;
            m_TimeLabelView.layout(x, y, x + timeW, y + timeH);
            
            // Layout walk man icon
            
            x = timeW + Screen.ddpX(3) + timeValueW;
            
            // The walking icon sits 3dp left of the value and is centred vertically. It is 30dp
            // high and 80% as wide.
            x = m_TimeValueView.getLeft() - Screen.ddpX(3) - walkManWidth;
            y = (contentHeight - walkManHeight) / 2;
            
            m_WalkManView.layout(x, y, x + walkManWidth, y + walkManHeight);
        }
        
        /**
         * Maps each crowdedness value to a dot image and a text. Any value other than Green,
         * Yellow or Red shows as a green Short Line. A time of 0 hides the value, the label and
         * the icon.
         */
        public void update(int walkupCrowdedness, int expressCrowdedness, long time) {
            
            String crowd2 = "", crowd1 = "";
            int imageCrowd2;
            int imageCrowd1;
            
            switch (walkupCrowdedness) {
                case Stand.Crowdedness.Green:
                    imageCrowd2 = R.drawable.crowd_green;
                    crowd2 = "Short Line";
                    break;
                case Stand.Crowdedness.Yellow:
                    imageCrowd2 = R.drawable.crowd_yellow;
                    crowd2 = "Moderate Line";
                    break;
                case Stand.Crowdedness.Red:
                    imageCrowd2 = R.drawable.crowd_red;
                    crowd2 = "Long Line";
                    break;
                default:
                    imageCrowd2 = R.drawable.crowd_green;
                    crowd2 = "Short Line";
                    break;
                
            }
            
            m_IconDotViewWalkup.setImageResource(imageCrowd2);
            m_CrowdViewWalkup.setText(crowd2);
            
            switch (expressCrowdedness) {
                case Stand.Crowdedness.Green:
                    imageCrowd1 = R.drawable.crowd_green;
                    crowd1 = "Short Line";
                    break;
                case Stand.Crowdedness.Yellow:
                    imageCrowd1 = R.drawable.crowd_yellow;
                    crowd1 = "Moderate Line";
                    break;
                case Stand.Crowdedness.Red:
                    imageCrowd1 = R.drawable.crowd_red;
                    crowd1 = "Long Line";
                    break;
                default:
                    imageCrowd1 = R.drawable.crowd_green;
                    crowd1 = "Short Line";
                    break;
                
            }
            
            m_IconDotViewExpress.setImageResource(imageCrowd1);
            m_CrowdViewExpress.setText(crowd1);
            
            // The number is formatted by Utils.DateTime.getWalkMins. The "min" unit is a separate
            // label.
            m_TimeValueView.setText(Utils.DateTime.getWalkMins(time));
            m_TimeValueView.setVisibility(time == 0 ? GONE : VISIBLE);
            
            m_TimeLabelView.setVisibility(time == 0 ? GONE : VISIBLE);
            
            m_WalkManView.setVisibility(time == 0 ? GONE : VISIBLE);
            
            doLayout();
            
        }
    }
    
    /**
     * Expand row: a white rounded panel with a plus icon and a text saying how many more stands
     * are available. Its Integer tag routes clicks to openAllStands.
     */
    public static class MoreListItemView extends ListViewAdapter.ListItemView {
        protected int m_OuterGutterX = 10;
        protected int m_InnerGutterX = 15;
        protected int m_ContentHeight = 60;
        
        protected View m_BackPanel;
        protected ImageView m_PlusBtnImage;
        protected TextView m_TitleView;
        
        public MoreListItemView(Context context, View.OnClickListener listener) {
            super(context, listener);
            
            setOnClickListener(listener);
            
            m_BackPanel = Utils.Layer.create(this, -1);
            Drawables.setRounded(m_BackPanel, -1, 5);
            m_PlusBtnImage = Utils.Icon.create(this, R.drawable.button_cart_entry_plus_enabled);
            m_TitleView = Utils.Label.create(this, "", 22, 0xFF191919, Font.Style.Regular, Gravity.CENTER, true);
        }
        
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int w = MeasureSpec.getSize(widthMeasureSpec);
            int h = Screen.ddpY(m_ContentHeight);
            setMeasuredDimension(w, h);
        }
        
        @Override
        protected void doLayout(int contentWidth, int contentHeight) {
            int x = 0;
            int y = 0;
            int w = contentWidth;
            int h = contentHeight;
            
            int outerGutterX = Screen.ddpX(m_OuterGutterX);
            int innerGutterX = Screen.ddpX(m_InnerGutterX);
            
            w = Math.max(w - outerGutterX * 2, 0);
            x += outerGutterX;
            
            // Background panel
            m_BackPanel.layout(x, y, x + w, y + h);
            
            // Plus button
            x += innerGutterX;
            
            m_PlusBtnImage.measure(0, 0);
            int btnW = m_PlusBtnImage.getMeasuredWidth();
            int btnH = m_PlusBtnImage.getMeasuredHeight();
            
            y = (h / 2) - (btnH / 2);
            
            m_PlusBtnImage.layout(x, y, x + btnW, y + btnH);
            
            // Title
            x += innerGutterX + btnW;
            // The title limit subtracts three inner gutters and the button from the inset width.
            // Example: w 1000, gutters of 15 and a 40-wide button give 915.
            int titleMaxWidth = w - (innerGutterX * 3 + btnW);
            m_TitleView.measure(MeasureSpec.makeMeasureSpec(titleMaxWidth, MeasureSpec.AT_MOST), 0);
            int titleW = m_TitleView.getMeasuredWidth();
            int titleH = m_TitleView.getMeasuredHeight();
            
            y = (h / 2) - (titleH / 2);
            
            m_TitleView.layout(x, y, x + titleW, y + titleH);
        }
        
        @Override
        public void update(ListViewAdapter.BaseDataType data) {
            
            if (data != null && data instanceof Item) {
                Item item = (Item) data;
                m_TitleView.setText(item.m_StandsCount + (item.productType == Product.Type.Food ? " more Express Pickup stands available" : " more Merchandise Pickup stands available"));
                setTag(item.m_Tag);
                doLayout();
            }
        }
        
        private static class Item extends ListViewAdapter.BaseDataType {
            public int m_Tag;
            public int m_StandsCount;
            public int productType;
            
            public Item(int tag, int standsCount, int productType){
                m_Tag = tag;
                m_StandsCount = standsCount;
                this.productType = productType;
            }
            
            @Override
            public int getType() {
                return 8;
            }
            
            @Override
            public ListViewAdapter.ListItemView create(Context context, OnClickListener listener) {
                return new MoreListItemView(context, listener);
            }
        }
    }
    
    /**
     * Centred text row whose height is exactly the measured text height, with no padding.
     */
    public static class TextListItemView extends ListViewAdapter.ListItemView {
        protected TextView m_TitleView;
        
        protected int m_OuterGutterX = 10;
        
        public TextListItemView(Context context, String title, int size, int color, int fontStyle) {
            super(context);
            
            m_TitleView = Utils.Label.create(this, title, size, color, fontStyle, Gravity.CENTER, true);
        }
        
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int contentWidth = MeasureSpec.getSize(widthMeasureSpec);
            int titleW = Math.max(contentWidth - Screen.ddpX(m_OuterGutterX) * 2, 0);
            m_TitleView.measure(MeasureSpec.makeMeasureSpec(titleW, MeasureSpec.AT_MOST), 0);
            int contentHeight = m_TitleView.getMeasuredHeight();
            setMeasuredDimension(contentWidth, contentHeight);
        }
        
        @Override
        protected void doLayout(int contentWidth, int contentHeight) {
            int w = contentWidth;
            int h = contentHeight;
            
            int titleW = m_TitleView.getMeasuredWidth();
            int titleH = m_TitleView.getMeasuredHeight();
            
            int outerGutterX = Screen.ddpX(m_OuterGutterX);
            
            // Centres the text within the inset width and never starts it left of the outer
            // gutter. Example: width 1000, gutter 10 and text 400 give x = 10 + 290 = 300.
            int x = outerGutterX + Math.max((Math.max(w - outerGutterX * 2, 0) - titleW) / 2, 0);
            int y = Math.max((h - titleH) / 2, 0);
            
            m_TitleView.layout(x, y, x + titleW, y + titleH);
        }
        
        @Override
        public void update(ListViewAdapter.BaseDataType baseItem) {
            if ((baseItem != null) && (baseItem instanceof Item)) {
                Item item = (Item) baseItem;
                
                // Colour, size and weight are applied again so a reused row shows the new item's
                // style.
                m_TitleView.setText(item.m_Title);
                m_TitleView.setTextColor(item.m_Color);
                Utils.Label.setTextSize(m_TitleView, item.m_Size);
                Utils.Label.setFontWeight(m_TitleView, item.m_FontStyle);
            }
        }
        
        public static class Item extends ListViewAdapter.BaseDataType {
            public String m_Title;
            public int m_Size;
            public int m_Color;
            public int m_FontStyle;
            
            public Item(String title, int size, int color, int fontStyle) {
                m_Title = title;
                m_Size = size;
                m_Color = color;
                m_FontStyle = fontStyle;
            }
            
            @Override
            public int getType() {
                return 4;
            }
            
            @Override
            public ListViewAdapter.ListItemView create(Context context, OnClickListener onClickListener) {
                return new TextListItemView(context, m_Title, m_Size, m_Color, m_FontStyle);
            }
        }
    }
    
    /**
     * Top image row. For food it uses the express pickup tout image spec from config. For other
     * products the image control has no spec.
     */
    public static class FoodPrimaryToutListItemView extends ListViewAdapter.ListItemView {
        protected ImageControl m_BackImageView;
            
        protected boolean loaded;
        
        public FoodPrimaryToutListItemView(Context context, int tag, OnClickListener listener, int productType) {
            super(context);
            
            if(productType == Product.Type.Food) {
                Configs.ConfigImageSpec imageSpec = Configs.getInstance().getConfig().getImageSpec("food_home_express_pickup_tout");
                m_BackImageView = ImageControl.create(this, ImageView.ScaleType.CENTER_CROP, imageSpec);
            }
            else
                m_BackImageView = ImageControl.create(this, ImageView.ScaleType.CENTER_CROP);
            
        }
        
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int w = MeasureSpec.getSize(widthMeasureSpec);
            // Height follows the image control's ratio. Example: width 1080 and ratio 0.5 give
            // 540.
            int h = (int) Math.round(w * m_BackImageView.getHeightRatio());
            setMeasuredDimension(w, h);
        }
        
        @Override
        protected void doLayout(int contentWidth, int contentHeight) {
            int x = 0;
            int y = 0;
            int w = contentWidth;
            int h = contentHeight;
            
            m_BackImageView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
            m_BackImageView.layout(x, y, x + w, y + h);
        }
        
        protected void updateToutImage() {
            m_BackImageView.update();
        }
        
        @Override
        public void update(ListViewAdapter.BaseDataType baseItem) {
            
            // Runs once per view instance. Later updates neither reload the image nor change the
            // tag.
            if (!loaded) {
                if ((baseItem != null) && (baseItem instanceof Item)) {
                    Item item = (Item) baseItem;
                    
                    setTag(item.m_Tag);
                    
                    updateToutImage();
                    
                    loaded = true;
                }
            }
        }
        
        private static class Item extends ListViewAdapter.BaseDataType {
            public int m_Tag;
            public int m_productType;
            
            public Item(int tag, int productType) {
                m_Tag = tag;
                m_productType = productType;
            }
            
            @Override
            public int getType() {
                return 2;
            }
            
            @Override
            public ListViewAdapter.ListItemView create(Context context, OnClickListener listener) {
            FoodPrimaryToutListItemView standView = null;
                
                try {
                    // Reflective lookup of CustomFoodPrimaryToutListItemView with a (Context, int,
                    // OnClickListener, int) constructor. On any failure it falls back to this
                    // class.
                    Class<?> customPromaryToutListItemView = Class.forName("com.cynetor.stadium.flavors.ui.foodandmerchandise.CustomFoodPrimaryToutListItemView");
                    standView = (FoodPrimaryToutListItemView) customPromaryToutListItemView.getConstructor(Context.class, int.class, View.OnClickListener.class, int.class).newInstance(context, m_Tag, listener, m_productType);
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                } catch (InstantiationException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                
                if (standView == null) {
                    standView = new FoodPrimaryToutListItemView(context, m_Tag, listener, m_productType);
                }
            
            return standView;
            }
        }
    }
    
    /**
     * Chooses the first panel for a product and service. A zero for either is filled from the JSON
     * param's product_type or service_type. Usage type 2 starts with the delivery seat popup, and
     * usage type 1 with the pickup flow. Usage type 0, or a type still 0 after parsing, returns
     * null.
     */
    public static ContentPanel createInitialPanel(Context context, int product, int service,  Object param) {
        ContentPanel panel = null;
        JSONObject json = ((param != null) && (param instanceof JSONObject)) ? (JSONObject) param : null;
        
        if ((product == 0) && (json != null)) {
            product = Product.Type.fromString(json.optString("product_type"));
            
        }
        
        if (product != 0) {
            if ((service == 0) && (json != null)) {
                service = Stand.Type.fromString(json.optString("service_type"));
            }
            
            if (service != 0) {

                final int type = Stand.UsageType.getUsageType(service);
                if (type == 2) {
                    panel = createDeliveryUsageTypeInitialPanel(context, product, service);

                } else if (type == 1) {
                    panel = createPickupUsageTypeInitialPanel(context, product, service);
                }
            }
        }

        return panel;
    }
    
    /**
     * Shows a seat popup only when there is neither a seat nor a Meridian location. Saving or
     * skipping pushes a StandsPanel ahead of the stack's current top panel, and completing or
     * cancelling closes the popup. Otherwise the stands panel is returned directly.
     */
    private static ContentPanel createPickupUsageTypeInitialPanel(final Context context, final int productType, final int serviceType) {
      final ContentPanel panel;
        
        if ((Stadium.getInstance().getSeat() == null) && (Meridian.getInstance().getLocation() == null)) {
            
            final String seatDescription = "Before you order, Please confirm your seat location for "
                + ((productType == Product.Type.Food) ? "getting closest pickup stands" : "Merchandise Pickup stands near you")
                + ".";
            final String storageKey = ((productType == Product.Type.Food) ? "food_express" : "merchandise_express");
            Configs.Config config = Configs.getInstance().getConfig();
            final String title = config != null ? config.getContentString("panel_title_seat", "Seat Location") : "Seat Location";
            String buttonText = "Save My Location";
            String hint = "Section or Suite";
            SeatPanel.SeatPanelData data = new SeatPanel.SeatPanelData(title, seatDescription, "", hint, buttonText, true, true, storageKey, true);
            SeatPanel seatPanel = new SeatPanel (context, data, new SeatPanel.Listener() {
                @Override
                protected void onSave(SeatPanel panel) {
                    ContentPanelStack contentStack = panel.getContentPanelStack();
                    contentStack.pushBefore(new StandsPanel(context, productType, serviceType), contentStack.getTopPanel());
                }
                
                @Override
                protected void onComplete(SeatPanel panel) {
                    panel.closePanel();
                }
                
                @Override
                protected void onCancel(SeatPanel panel) {
                    panel.closePanel();
                }
    
                @Override
                protected void onSkip(SeatPanel panel) {
                    ContentPanelStack contentStack = panel.getContentPanelStack();
                    contentStack.pushBefore(new StandsPanel(context, productType, serviceType), contentStack.getTopPanel());
                }
            });
            panel = seatPanel;
        } else {
            panel = new StandsPanel(context, productType, serviceType);
        }
        return panel;
        
    }
    
    /**
     * Always asks for the seat first. A save that leaves a seat pushes a MenuPanel built from just
     * the product and service types. A save with no seat, or a cancel, closes the popup.
     */
    private static ContentPanel createDeliveryUsageTypeInitialPanel(final Context context, final int productType, final int serviceType) {
        // HTML message: bold text with "your seat" shown in red.
        String message = "<b>Please select <font color='#AA0000'>your seat</font> location</b>";
        final String storageKey = ((productType == Product.Type.Food) ? "food_delivery" : "merchandise_delivery");
        Configs.Config config = Configs.getInstance().getConfig();
        final String title = config != null ? config.getContentString("panel_title_seat", "Seat Location") : "Seat Location";
        final String buttonText = "Save My Location";
        final String hint = "Section or Suite";
        SeatPanel.SeatPanelData data = new SeatPanel.SeatPanelData(title, message, "", hint, buttonText, true, true, storageKey);
        
        final SeatPanel seatPanel = new SeatPanel (context, data, new SeatPanel.Listener() {
            @Override
            protected void onSave(SeatPanel panel) {
                Seat seat = Stadium.getInstance().getSeat();
                
                if (seat != null) {
                    ContentPanelStack contentStack = panel.getContentPanelStack();
                    contentStack.pushBefore(new MenuPanel(context, productType, serviceType), contentStack.getTopPanel());
                } else {
                    panel.closePanel();
                }
            }
            @Override
            protected void onCancel(SeatPanel panel) {
                panel.closePanel();
            }
        });
        
        ContentPanel panel = seatPanel;
        
        return panel;
    }
}
