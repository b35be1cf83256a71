/*
 * Shows one stand's food or merchandise menu as a scrolling list, fetching the stand and its menus
 * over the network when they are not supplied, and lets the user fill a cart and go on to
 * checkout. activate() registers a cart listener and calls ensureContent(). ensureContent() may
 * first look up a stand by service and product type, then fetch that stand's menus; each response
 * handler stores its result and calls ensureContent() again, which ends in updateContent().
 * updateContent() shows a loading control, a status message or the list, and the list is built
 * from the nested Item classes, whose create() methods make the matching row views. The panel and
 * its rows share one Cart, so quantity changes made in a row come back through the cart listener
 * and refresh the header and list, and deactivate() cancels any request still in flight.
 */
package com.cynetor.vnfoodmerchandise.ui;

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

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.cynetor.vncore.data.Configs;
import com.cynetor.vncore.data.Environments;
import com.cynetor.vncore.data.User;
import com.cynetor.vncore.data.http.Http;
import com.cynetor.vncore.data.http.OAuthJsonRequest;
import com.cynetor.vncore.data.http.Requests;
import com.cynetor.vncore.data.stadium.Cart;
import com.cynetor.vncore.data.stadium.Menu;
import com.cynetor.vncore.data.stadium.Order;
import com.cynetor.vncore.data.stadium.Product;
import com.cynetor.vncore.data.stadium.ProductGroup;
import com.cynetor.vncore.data.stadium.ProductInfo;
import com.cynetor.vncore.data.stadium.Seat;
import com.cynetor.vncore.data.stadium.Stadium;
import com.cynetor.vncore.data.stadium.Stand;
import com.cynetor.vncore.ui.controls.CartButtonControl;
import com.cynetor.vncore.ui.controls.CornerTriangleControl;
import com.cynetor.vncore.ui.controls.ImageControl;
import com.cynetor.vncore.ui.controls.LoadingControl;
import com.cynetor.vncore.ui.controls.RoundedCornerControl;
import com.cynetor.vncore.ui.controls.RoundedRectControl;
import com.cynetor.vncore.ui.core.ContentPanel;
import com.cynetor.vncore.ui.core.ContentPanelStack;
import com.cynetor.vncore.ui.core.ListItem;
import com.cynetor.vncore.ui.core.ListViewAdapter;
import com.cynetor.vncore.ui.panels.SeatPanel;
import com.cynetor.vncore.utils.Drawables;
import com.cynetor.vncore.utils.Font;
import com.cynetor.vncore.utils.Screen;
import com.cynetor.vnfoodmerchandise.FBMerch;
import com.cynetor.vnfoodmerchandise.FBMerchService;
import com.cynetor.vnfoodmerchandise.R;
import com.cynetor.vnfoodmerchandise.ui.recommendations.RecommendationMenuPanel;
import com.cynetor.vnfoodmerchandise.ui.recommendations.RecommendationProductGroupPanel;
import com.cynetor.vnfoodmerchandise.ui.recommendations.RecommendationProductPanel;
import com.cynetor.vnfoodmerchandise.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for every list row, routing on the tag each row view sets, and as the
 * Volley listener for the stand-menus request, whose result arrives in onResponse.
 */
public class MenuPanel extends ContentPanel implements View.OnClickListener, Response.Listener<MenuPanel.StandAndMenues> {
    /**
     * The values serve as view tags: onClick acts on ORDERS and DIRECTION, while UNKNOWN has no
     * branch there.
     */
    public enum Tag {UNKNOWN,ORDERS,DIRECTION};
    /**
     * Row data for the list view; the build methods clear and refill it, and m_ListAdaptor.Update
     * pushes it to the list again after every change.
     */
    protected ListViewAdapter.DisplayDataList m_ContentList = new ListViewAdapter.DisplayDataList(this);
    protected ListViewAdapter m_ListAdaptor;
    protected ListView m_ListView;

    protected LoadingControl loadingControl;
    protected TextView m_StatusLabel;

    /**
     * May come from the constructor, from the first result of the stands lookup, from the
     * stand-menus response, or be an empty Stand when the lookup returns none; once set it is not
     * replaced by later responses.
     */
    private Stand stand;
    /**
     * The menu whose products are shown; while it is null and several menus are known, the list
     * offers the menus to choose from instead.
     */
    private Menu menu;
    private Menu.List menus = new Menu.List();
    /**
     * Fallback stand id used by getContentStandUuid when neither the stand nor the edited order
     * gives one.
     */
    private String standUuid;
    private String standMenuUuid;
    /**
     * An existing order being edited; its contents are loaded into the cart once, and it takes
     * part in choosing the stand, menu and usage type.
     */
    private Order updateOrder;
    /**
     * Cart quantity right after the edited order was loaded; onBackPressed compares against it to
     * decide whether leaving would drop changes.
     */
    private int updateOrderItems;
    private boolean updateOrderLoaded;
    protected long distance;

    protected Cart cart;

    /**
     * Recommendation request id and the recommended item ids from the last recommendation flow,
     * handed on to the default CartPanel.
     */
    protected String m_RecommendationRequest = null;
    protected List<String> m_RecommendedItems = null;

    /**
     * Makes the menu warning alert in buildContent appear at most once for this panel instance;
     * nothing shown here resets it.
     */
    private boolean warningReported;

    /**
     * Service and product type given by the constructor; the shorter constructors pass 0 for both,
     * and ensureContent only looks up stands when neither is Unknown.
     */
    private int serviceType;
    private int productType;

    /**
     * Each request field is non-null only while that request is in flight; ensureContent checks it
     * to avoid sending a duplicate and updateContent uses it to pick the loading text.
     */
    private Http.JsonRequest standsRequest;
    private com.android.volley.Request<?> menusRequest;
    /**
     * Set when a stand-menus response, even an empty or failed one, has arrived during this
     * activation, so ensureContent does not retry in a loop; deactivate clears it.
     */
    private boolean menusLoaded;

    protected FoodMenuHeaderBar m_HeaderBar;

    private boolean seatConfirmed = false;

    /**
     * Once true, isOrderLossConfirmed lets a guest leave a non-empty cart without the confirmation
     * dialog; preBack and buildMenusListContent set it.
     */
    private boolean mConfirmOrderLoss = false;

    /**
     * Main constructor; every other constructor forwards here. When no stand uuid is given it
     * falls back to the stand's own uuid, and create() must run last because the header and list
     * need the fields already assigned.
     */
    public MenuPanel(final Context context, Stand stand, Menu menu, String standUuid, String standMenuUuid, Order updateOrder, long distance, int serviceType, int productType)
    {
        super(context);

        this.stand = stand;
        this.menu = menu;
        this.standUuid = standUuid;
        if (this.standUuid == null && this.stand != null ) {
            this.standUuid = this.stand.getStandUuid();
        }
        this.standMenuUuid = standMenuUuid;
        this.updateOrder = updateOrder;
        this.distance = distance;
        // Each panel starts with its own empty cart; the rows, header and checkout panels all work
        // on this instance.
        cart = new Cart();
        this.serviceType = serviceType;
        this.productType = productType;
        create();
    }

    public MenuPanel(final Context context, Stand stand)
    {
        this(context, stand, null, null, null, null, 0, 0, 0);
    }

    public MenuPanel(final Context context, Stand stand, Order updateOrder)
    {
        this(context, stand, null, null, null, updateOrder, 0, 0, 0);
    }

    /**
     * The parameters come in the order productType, serviceType, the reverse of the main
     * constructor, and are passed on by name, so callers must follow this order.
     */
    public MenuPanel(final Context context, Stand stand, long distance, int productType, int serviceType)
    {
        this(context, stand, null, null, null, null, distance, serviceType, productType);
    }

    /**
     * With no stand and no uuid, ensureContent finds the stand by looking up stands for these two
     * types.
     */
    public MenuPanel(final Context context, int productType, int serviceType)
    {
        this(context, null, null, null, null, null, 0, serviceType, productType);
    }

    /**
     * Used for a menu tapped in the menus list: the child panel already has its menu, so
     * ensureContent sends no stand-menus request for it.
     */
    public MenuPanel(final Context context, Stand stand, Menu menu)
    {
        this(context, stand, menu, null, null, null, 0, 0, 0);
    }

    /**
     * Builds the panel from a startup JSON object with the keys stand_uuid, stand_menu_uuid,
     * service_type, product_type and distance. It returns null when startupInfo is null or not a
     * JSONObject, and for delivery types it returns a first step panel that leads to the menu
     * panel instead of the menu panel itself.
     */
    public static ContentPanel createMenuPanel(final Context context, Object startupInfo, ContentPanel fromPanel)
    {
        JSONObject info = null;
        if (startupInfo != null && startupInfo instanceof JSONObject) {
            info = (JSONObject)startupInfo;
        }

        ContentPanel panel = null;
        if (info != null) {
            final String standUuid = com.cynetor.vncore.utils.Utils.JSON.optString(info, "stand_uuid", null);
            final String standMenuUuid = com.cynetor.vncore.utils.Utils.JSON.optString(info, "stand_menu_uuid", null);
            // A missing key gives an empty string, which fromString maps to whatever type it uses
            // for unrecognised text.
            final int serviceType = Stand.Type.fromString(info.optString("service_type"));
            final int productType = Product.Type.fromString(info.optString("product_type"));
            final long distance = info.optLong("distance", 0);
            MenuPanel menuPanel = new MenuPanel(context, null, null, standUuid, standMenuUuid, null, distance, serviceType, productType);
            ContentPanel startupPanel = menuPanel.createStartupPanelForMenuPanel(menuPanel, fromPanel);
            panel = startupPanel;
        }
        return panel;
    }

    /**
     * Chooses the first screen by service type: friend delivery begins with the friend details
     * form, delivery begins with seat selection, and any other type shows the menu panel directly.
     * The listeners hold fromPanel so they can later put the menu panel on the stack after it.
     */
    private ContentPanel createStartupPanelForMenuPanel(MenuPanel menuPanel, ContentPanel fromPanel) {
        ContentPanel startupPanel = menuPanel;
        if (menuPanel.serviceType == Stand.Type.FriendDelivery ){
            startupPanel = new FoodDeliveryFriendDetailsPanel(menuPanel.getContext(), new DeliveryFriendDetailListener(fromPanel));

        }else if(menuPanel.serviceType == Stand.Type.Delivery){
            Configs.Config config = Configs.getInstance().getConfig();
            // The default title is used both when no config is loaded and when the config has no
            // panel_title_seat entry.
            String panelTitle = config != null ? config.getContentString("panel_title_seat", "Order Food for Yourself") : "Order Food for Yourself";
            SeatPanel.SeatPanelData seatPanelData = new SeatPanel.SeatPanelData(
                    panelTitle,
                    "<b>Please select <font color='#AA0000'>your seat</font> location</b>",
                    "Now select your seat location",
                    "Section or suite","Save My Location", true, true, 	"food_delivery");
            startupPanel = new SeatPanel(menuPanel.getContext(), seatPanelData, new DeliverySeatListener(fromPanel));
        }
        return startupPanel;
    }


    /**
     * Builds the header bar, list view, status label and loading control once; which of the last
     * three is visible is decided later in updateContent.
     */
    private void create()
    {
        m_HeaderBar = new FoodMenuHeaderBar(this, m_CartButtonListner);
        m_HeaderBar.backBtnListener = m_CancelClickListener;

        // A title from config takes precedence; without one, food gets "Menu", merchandise gets
        // "Merchandise", and any other product type leaves the title null.
        String headerTitle = constructHeaderBarTitle("food_vendor_header_title");
        if (headerTitle == null) {
            switch (productType) {
                case Product.Type.Food:
                    headerTitle = "Menu";
                    break;
                case Product.Type.Merchandise:
                    headerTitle = "Merchandise";
                    break;
            }
        }
        m_HeaderBar.getTitleView().setText(headerTitle);
        addView(m_HeaderBar);

        m_ListAdaptor = new ListViewAdapter(getContext(), 10);

        m_ListView = new ListView(getContext());
        m_ListView.setBackgroundColor(m_BackgroundColor);
        m_ListView.setAdapter(m_ListAdaptor);
        addView(m_ListView);


        m_StatusLabel = com.cynetor.vncore.utils.Utils.Label.create(this, "", 22, 0xFF191919, Font.Style.Regular, Gravity.LEFT, true);

        loadingControl = LoadingControl.create(this, "");
    }

    /**
     * Lays out top to bottom: the header at its scaled height, then the list filling the rest. For
     * example a 1000 px tall panel with a 100 px header gives the list rows 100 to 1000. The
     * status label is centred on the whole panel and the loading control sits at the origin with
     * the content size.
     */
    @Override
    protected void doLayout(int width, int height)
    {
        int contentX = 0;
        int contentY = 0;
        int contentW = width;
        int contentH = height;

        int titleBarHeight = Screen.ddpY(m_HeaderBar.m_ContentHeight);
        m_HeaderBar.layout(contentX, contentY, contentX + contentW, contentY + titleBarHeight);
        contentY += titleBarHeight;

        // Clamped to zero so a panel shorter than the header never produces a negative list
        // height.
        contentH = Math.max(contentH - titleBarHeight, 0);

        {
            m_ListView.measure(View.MeasureSpec.makeMeasureSpec(contentW, View.MeasureSpec.EXACTLY), View.MeasureSpec.AT_MOST);
            m_ListView.layout(0, contentY, contentW, contentY + contentH);
        }

        if (m_StatusLabel != null) {
            // The status text wraps within four fifths of the width, e.g. 864 px on a 1080 px wide
            // panel, then is centred both ways.
            m_StatusLabel.measure(View.MeasureSpec.makeMeasureSpec(width * 4 / 5, View.MeasureSpec.AT_MOST), 0);
            final int labelW = m_StatusLabel.getMeasuredWidth();
            final int labelH = m_StatusLabel.getMeasuredHeight();

            final int labelX = (width - labelW) / 2;
            final int labelY = (height - labelH) / 2;

            m_StatusLabel.layout(labelX, labelY, labelX + labelW, labelY + labelH);
        }

        loadingControl.measure(0, 0);
        loadingControl.layout(0, 0, contentW, contentH);
    }

    /**
     * Registration of the cart listener here is paired with its removal in deactivate, so the
     * panel only reacts to cart changes while it is active.
     */
    @Override
    public void activate()
    {
        super.activate();

        cart.addListener(m_CartListener);

        ensureContent();
    }

    /**
     * Cancelling and clearing both requests, and resetting menusLoaded, lets the next activate()
     * start the loading sequence again if the content is still missing.
     */
    @Override
    public void deactivate()
    {
        super.deactivate();

        cart.removeListener(m_CartListener);

        if (standsRequest != null) {
            standsRequest.cancel();
            standsRequest = null;
        }

        if (menusRequest != null) {
            menusRequest.cancel();
            menusRequest = null;
        }
        menusLoaded = false;
    }
    /**
     * Looks up a configured title, trying the most specific key first: key_product_vendor, then
     * key_product, then key_vendor, where product and vendor are the lower-cased names of the
     * product type and of the content service type. A part whose name is null is left out of the
     * keys it would belong to, and null is returned when no key has an entry.
     */
    private  String constructHeaderBarTitle(String key){
        int contentServiceType = getContentServiceType();
        String contentServiceType_str = Stand.Type.toString(contentServiceType);
        String vendorType = null;
        if(contentServiceType_str != null){
            vendorType = contentServiceType_str.toLowerCase();
        }
        String product_str = Product.Type.toString(productType);
        String product= null;
        if(product_str != null){
            product = product_str.toLowerCase();
        }
        Configs configs = Configs.getInstance();
        Configs.Config config = configs.getConfig();
        String headerBarTitleText = null;
        String stringN = null;
        if(headerBarTitleText == null && product != null && vendorType != null) {
            stringN = String.format("%s_%s_%s", key, product, vendorType);
            headerBarTitleText = config.getContentString(stringN, null);
        }
        if(headerBarTitleText == null && product != null ) {
            stringN = String.format("%s_%s", key, product);
            headerBarTitleText = config.getContentString(stringN, null);
        }
        if(headerBarTitleText == null && vendorType != null) {
            stringN = String.format("%s_%s", key, vendorType);
            headerBarTitleText = config.getContentString(stringN, null);
        }
        if(headerBarTitleText == null ) {
            headerBarTitleText = config.getContentString(stringN, null);
        }
        return headerBarTitleText;
    }
    /**
     * Runs after every state change and moves loading forward one step at a time. If nothing
     * identifies a stand yet but both types are known, it looks up stands; once a stand uuid is
     * known it fetches that stand's menus. updateContent runs at the end every time, so a call
     * made only to refresh the screen is harmless.
     */
    private void ensureContent()
    {
        // Load the stand configuration.

        if (stand == null && standUuid == null && serviceType != Stand.Type.Unknown && productType != Product.Type.Unknown) {
            // The stands lookup is sent at most once while one is in flight; didLoadStands clears
            // the field when the response arrives.
            if (standsRequest == null) {
                Environments env = Environments.getInstance();
                Environments.Environment endpoint = env.getEnvironment();
                String standsUrl;
                // Delivery lookups are filtered by aisle: the user's own seat for Delivery, or the
                // friend seat saved on the cart for FriendDelivery. Without a seat or aisle no
                // request is sent, and updateContent then shows the not-available message.
                if (serviceType == Stand.Type.Delivery || serviceType == Stand.Type.FriendDelivery) {
                    Seat targetSeat;
                    if (serviceType == Stand.Type.Delivery) {
                        targetSeat = Stadium.getInstance().getSeat();
                    } else {
                        targetSeat = cart.getFriendSeat();
                    }

                    String aisle = null;
                    if (targetSeat != null) {
                        aisle = targetSeat.getAisle();
                    }

                    // The v4 endpoint is used, with venue_uuid, when the environment names a
                    // venue, and v3 otherwise; exclude_menu=true because menus are fetched
                    // separately by stand uuid.
                    if (aisle != null) {
                        // stadium_host/v3/stands.json?product_type=2&service_type=2&aisle=154&exclude_menu=true
                        String cms_server_host = endpoint.getStadiumHost();
                        String venueUuid = endpoint.getVenueUuid();
                        if (venueUuid != null) {
                            standsUrl = String.format("%sv4/stands.json?product_type=%s&service_type=%s&aisle=%s&exclude_menu=true&venue_uuid=%s", cms_server_host, Product.Type.toString(productType), Stand.Type.toString(serviceType), aisle, venueUuid);
                        } else {
                            standsUrl = String.format("%sv3/stands.json?product_type=%s&service_type=%s&aisle=%s&exclude_menu=true", cms_server_host, Product.Type.toString(productType), Stand.Type.toString(serviceType), aisle);
                        }

                        standsRequest = new Http.JsonRequest(standsUrl, User.getInstance().getUserAuthProvider(), new Response.Listener<Http.ObjectQueryResponse>() {
                            @Override
                            public void onResponse(Http.ObjectQueryResponse entry) {
                                didLoadStands(entry);
                            }
                        });
                        // The response is handled by didLoadStands, which calls ensureContent
                        // again to move on to the menus request.
                        Requests.getInstance().getQueue().add(standsRequest);
                    }
                } else {
                    // stadium_host/v3/stands.json?product_type=1&service_type=1
                    String cms_server_host = endpoint.getStadiumHost();
                    String venueUuid = endpoint.getVenueUuid();
                    if (venueUuid != null) {
                        standsUrl = String.format("%sv4/stands.json?product_type=%s&service_type=%s&exclude_menu=true&venue_uuid=%s", cms_server_host, Product.Type.toString(productType), Stand.Type.toString(serviceType), venueUuid);
                    } else {
                        standsUrl = String.format("%sv3/stands.json?product_type=%s&service_type=%s&exclude_menu=true", cms_server_host, Product.Type.toString(productType), Stand.Type.toString(serviceType));
                    }

                    standsRequest = new Http.JsonRequest(standsUrl, User.getInstance().getUserAuthProvider(), new Response.Listener<Http.ObjectQueryResponse>() {
                        @Override
                        public void onResponse(Http.ObjectQueryResponse entry) {
                            didLoadStands(entry);
                        }
                    });
                    Requests.getInstance().getQueue().add(standsRequest);
                }
            }
        }

        // Get the list of available stand menus
        String targetStandUuid = getContentStandUuid();
        // Menus are fetched only once a stand uuid is known. The request is skipped while menus or
        // a menu are already present, a request is in flight, or a response already arrived
        // during this activation.
        if (targetStandUuid != null) {
            if (menus.size() == 0 && menu == null && menusRequest == null && !menusLoaded) {
                menusRequest = new StandAndMenues.Request(targetStandUuid, standMenuUuid, this);
                Requests.getInstance().getQueue().add(menusRequest);
            }
        }

        // Refreshes the screen for whatever state the steps above left: a loading control, a
        // status message or the list.
        updateContent();
    }

    /**
     * Keeps only the first stand returned. When none is returned an empty Stand is stored, so the
     * stands branch of ensureContent, which needs stand to be null, does not send the lookup
     * again.
     */
    private void didLoadStands(Http.ObjectQueryResponse response)
    {
        standsRequest = null;

        Stand.List stands = Stand.List.fromJSON(response.getList());
        if (stands != null && stands.size() > 0) {
            // Get the first one.
            stand = stands.get(0);
        }
        if (stand == null) {
            stand = new Stand();
        }

        ensureContent();
    }

    /**
     * A null entry means the request failed, because the request's deliverError hands null to this
     * method. A stand already held is kept. The menu is then chosen in order: the one matching
     * standMenuUuid in the response, the one of the edited order, the first with the content
     * service type, the first with the content usage type, and finally the sole menu when the
     * service type is unknown.
     */
    @Override
    public void onResponse(StandAndMenues entry)
    {
        // Clearing the request and setting menusLoaded before anything else ensures ensureContent
        // below neither waits for this request nor sends it again.
        menusRequest = null;
        menusLoaded = true;
        if (entry != null) {
            if (stand == null) {
                stand = entry.stand;
            }
            // A response without a stand_menus array leaves the previously held menus in place.
            if (entry.menus != null) {
                menus = entry.menus;
            }
            menu = entry.menu;

            if (menu == null && updateOrder != null && updateOrder.getStandMenuUuid() != null) {
                for (Menu m : menus) {
                    if (m.getStandMenuUuid().equals(updateOrder.getStandMenuUuid())) {
                        menu = m;
                        break;
                    }
                }
            }

            // Computed after the steps above, so a menu chosen there already affects the service
            // type used for the next match.
            int contentServiceType = getContentServiceType();
            if (menu == null && contentServiceType != Stand.Type.Unknown) {
                for (Menu m : menus) {
                    if (m.getServiceType() == contentServiceType) {
                        menu = m;
                        break;
                    }
                }
            }
            {
                // getContentUsageType falls back to the edited order, then to the constructor
                // service type, because no menu is chosen at this point.
                int contentUsageType = getContentUsageType();
                if (menu == null && contentUsageType != 0) {
                    for (Menu m : menus) {
                        if (m.getUsageType() == contentUsageType) {
                            menu = m;
                            break;
                        }
                    }
                }
            }
            // No menu but we have just one
            if (menu == null && menus.size() == 1 && contentServiceType == Stand.Type.Unknown) {
                menu = menus.get(0);
            }
        } else {
            // On failure the menus list is emptied; with a known stand uuid, updateContent then
            // shows the connection error.
            menus.clear();
        }

        ensureContent();
    }

    /**
     * Picks what to show, in priority order: stands lookup in flight, menus request in flight, a
     * stand known but no menus, then nothing found. A status text wins over a loading text, and
     * the list is built only when neither is set. The stands loading text exists only for Pickup
     * and Delivery, so for other types the list is built even while the lookup runs.
     */
    private void updateContent()
    {
        String statusText = null;
        String loadingText = null;

        int contentServiceType = getContentServiceType();
        if (standsRequest != null) {
            if (contentServiceType == Stand.Type.Pickup) {
                loadingText = "Looking for Express Pickup stands near you";
            } else if (contentServiceType == Stand.Type.Delivery) {
                loadingText = "Looking for In-seat delivery stand for your seat";
            }
        } else if (menusRequest != null) {
            loadingText = "Loading Stand Menu";
        } else if ((stand != null && stand.getStandUuid() != null) || standUuid != null || menu != null) {
            // A stand is known but there is no menu to show, which after a completed request means
            // the menus response failed or was empty.
            if (menus.size() == 0 && menu == null) {
                statusText = "Sorry, unable to connect to the server. Please check your connection. (menu)";
            }
        } else {
            // Reached only when no stand, stand uuid or menu exists, e.g. when a delivery seat has
            // no aisle or the stands lookup found nothing with a uuid.
            if (contentServiceType == Stand.Type.Pickup) {
                statusText = "Express Pickup not available";
            } else if (contentServiceType == Stand.Type.Delivery) {
                statusText = "In-seat delivery is not available for your seat";
            } else if (contentServiceType == Stand.Type.FriendDelivery) {
                statusText = "In-seat delivery is not available for your friend";
            }
        }

        if (statusText != null) {
            buildStatusContent(statusText);
        } else if (loadingText != null) {
            buildLoadingContent(loadingText);
        } else {
            buildContent();
        }

        doLayout();
    }

    /**
     * Exactly one of the list, the status label and the loading control is visible after each of
     * the three build methods.
     */
    private void buildLoadingContent(String text)
    {
        m_ListView.setVisibility(View.GONE);
        m_StatusLabel.setVisibility(View.GONE);

        loadingControl.setText(text);
        loadingControl.setVisibility(View.VISIBLE);

        doLayout();
    }

    private void buildStatusContent(String text)
    {
        m_ListView.setVisibility(View.GONE);
        loadingControl.setVisibility(View.GONE);

        m_StatusLabel.setText(text);
        m_StatusLabel.setVisibility(View.VISIBLE);

        doLayout();
    }

    /**
     * Shows the list. The cart is pointed at the current menu and stand on every call, so checkout
     * and the product rows see the same selection. The list holds either the products of the
     * chosen menu, the menus to choose from, or nothing.
     */
    protected void buildContent()
    {
        loadingControl.setVisibility(View.GONE);
        m_StatusLabel.setVisibility(View.GONE);
        m_ListView.setVisibility(View.VISIBLE);
        cart.setMenu(menu);
        cart.setStand(stand);
        // The edited order is copied into the cart only on the first build, so later rebuilds do
        // not overwrite changes the user made.
        if (updateOrder != null && !updateOrderLoaded) {
            cart.setOrderContent(updateOrder);
            // Baseline for onBackPressed. Only the first buildContent call loads the edited order
            // into the cart and sets this count.
            updateOrderItems = cart.getTotalQuantity();
            updateOrderLoaded = true;
        }
        updateHeaderView();

        if (menu != null) {
            buildMenuProductsContent();
        } else if (menus.size() > 0) {
            buildMenusListContent();
        } else {
            clearContent();
        }

        // The alert is decided once per panel: a disabled-ordering message first, then the menu's
        // wait warning, then a fixed long-line warning for pickup stands. warningReported is set
        // even when no message was shown, so later rebuilds skip this block.
        if ( menu != null && !warningReported ) {
            String title = getResources().getString(R.string.app_name);
            String message = null;
            if(!menu.isOrdersEnabled()) {

                message = menu.getDisabledMessage();
            }
            else if(menu.isShowWaitWarn()) {
                message = menu.getWaitWarnMessage();

            } else if (stand.getServiceType() == Stand.Type.Pickup) {

                if (menu.isExpressWaitWarn()) {
                    message = "The Express Pickup line for this stand is long. Ordering is not advised at this time.";
                }
            }
            if(message != null){
                AlertDialog dlgAlert = new AlertDialog.Builder(getContext()).create();
                dlgAlert.setTitle(title);
                dlgAlert.setMessage(message);
                dlgAlert.setButton(AlertDialog.BUTTON_POSITIVE, "OK", (DialogInterface.OnClickListener) null);
                dlgAlert.show();
            }

            warningReported = true;
        }

        m_ListAdaptor.Update(m_ContentList);
        doLayout();
    }

    /**
     * Rows in order: the tout image, the info row, then for each category a 25-unit spacer and a
     * heading followed by its products separated by 2-unit spacers, then the order summary when at
     * least one product was listed, and finally the directions row for pickup menus. Products
     * whose inventory is unavailable, that are service fees, or that contain alcohol on a menu
     * without alcohol enabled are left out.
     */
    private void buildMenuProductsContent()
    {
        m_ContentList.clear();

        addTout();

        int serviceType = getContentServiceType();
        m_ContentList.add(new PrimaryToutInfoListItemView.Item(serviceType, stand, menu, cart, distance));

        ProductGroup.List productGroups = null;
        if (menu != null) {
            productGroups = menu.getProductGroups();
        }

        if (productGroups != null) {
            // Group the available products by category, keeping the menu order
            Map<String, ProductGroup.List> categoryTypesMap = new LinkedHashMap<String, ProductGroup.List>();

            // Categories appear in the order their first product appears in the menu. For example
            // groups A (Drinks), B (Food), C (Drinks) give Drinks with A and C, then Food with B.
            for (ProductGroup productGroup:productGroups) {
                ProductInfo info = productGroup.getProductInfo();
                if (productGroup.isInventoryStateAvailable()  && !info.isServiceFee()) {
                    // cart.getMenu() is the same menu set on the cart by buildContent just before
                    // this method runs.
                    if (cart.getMenu().isAlcoholEnabled() || !info.isAlcohol()) {
                        String category = info.getCategoryString();

                        // Products with no category string are not listed at all.
                        if (category != null) {
                            ProductGroup.List categoryProducts = categoryTypesMap.get(category);
                            if (categoryProducts == null) {
                                categoryProducts = new ProductGroup.List();
                                categoryTypesMap.put(category, categoryProducts);
                            }
                            categoryProducts.add(productGroup);
                        }
                    }
                }
            }

            boolean displayOK = false;
            Iterator<Map.Entry<String, ProductGroup.List>> iterator = categoryTypesMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, ProductGroup.List> categoryMapEntry = iterator.next();
                String category = categoryMapEntry.getKey();
                ProductGroup.List categoryProducts = categoryMapEntry.getValue();
                {
                    boolean categoryHeadingAdded = false;
                    for (ProductGroup product : categoryProducts) {
                        if (categoryHeadingAdded == false) {
                            m_ContentList.add(new ListViewAdapter.SpacingListItemView.Item(25, getBackgroundColor()));
                            m_ContentList.add(new CategoryListItemView.Item(category.toUpperCase()));
                            categoryHeadingAdded = true;
                        } else {

                            m_ContentList.add(new ListViewAdapter.SpacingListItemView.Item(2, getBackgroundColor()));
                        }
                        m_ContentList.add(new FoodProductListItemView.Item(cart, product));
                        displayOK = true;
                    }
                }

            }

            // Without any listed product the order summary and checkout button are omitted.
            if (displayOK) {
                m_ContentList.add(new ListViewAdapter.SpacingListItemView.Item(25, getBackgroundColor()));
                m_ContentList.add(new OrderSummaryListItemView.Item(cart, m_CartButtonListner));
                m_ContentList.add(new ListViewAdapter.SpacingListItemView.Item(10, getBackgroundColor()));
            }
            m_ContentList.add(new ListViewAdapter.SpacingListItemView.Item(25, getBackgroundColor()));
            if (menu.getServiceType() == Stand.Type.Pickup) {
                m_ContentList.add(new FoodMenuDirectionListItemView.Item(MenuPanel.Tag.DIRECTION, "Get Directions", R.drawable.directions_button_45x45));
                m_ContentList.add(new ListViewAdapter.SpacingListItemView.Item(35, getBackgroundColor()));
            }
        }
    }

    /**
     * Lists each menu of the stand as a row; tapping one opens a new MenuPanel for that menu. The
     * info row is always built with the Pickup type here.
     */
    private void buildMenusListContent()
    {
        m_ContentList.clear();
        addTout();
        // Setting this marks order loss as confirmed, so back navigation from the menus list does
        // not ask for confirmation.
        mConfirmOrderLoss = true;

        m_ContentList.add(new PrimaryToutInfoListItemView.Item(Stand.Type.Pickup, stand, menu, cart, distance));

        m_ContentList.add(new ListViewAdapter.SpacingListItemView.Item(25));

        for (Menu menu : menus) {
            m_ContentList.add(new MenuListItemView.Item(stand, menu));
        }

        m_ContentList.add(new ListViewAdapter.SpacingListItemView.Item(35));
    }

    /**
     * Chooses the tout image and its height ratio: a pickup stand uses its order image at 5:8, a
     * delivery stand uses the configured in-seat delivery image, otherwise the menu's tout spec,
     * and with no menu the stand's. With 5:8 a 1080 px wide tout is drawn 675 px tall.
     */
    private void addTout(){
        String url;
        double h;
        if(stand != null && stand.getServiceType() == Stand.Type.Pickup){
            url = stand.getOrderImageUrl();
            h = 5.0 / 8.0;
        } else if(stand != null && stand.getServiceType() == Stand.Type.Delivery){
            Configs configs = Configs.getInstance();
            Configs.Config config = configs.getConfig();
            Configs.ConfigImageSpec imgSpec = config.getImageSpec("food_home_inseat_delivery_tout");
            url = imgSpec.getAbsoluteUrl();
            h = imgSpec.getHeightRatio();
        } else if(menu != null){
            Configs.ConfigImageSpec imgSpec = menu.getToutImageSpec();
            url = imgSpec.getAbsoluteUrl();
            h = imgSpec.getHeightRatio();
        } else{
            Configs.ConfigImageSpec imgSpec = stand.getToutImageSpec();
            url = imgSpec.getAbsoluteUrl();
            h = imgSpec.getHeightRatio();
        }
        PrimaryToutListItemView.Item tout = new PrimaryToutListItemView.Item(url, h);
        m_ContentList.add(tout);
    }
    private void clearContent()
    {
        m_ContentList.clear();
        m_ListAdaptor.Update(m_ContentList);
        doLayout();
    }

    /**
     * Precedence: the constructor's service type, then the menu's, then the stand's; Unknown when
     * none is set.
     */
    private int getContentServiceType()
    {
        int serviceType = Stand.Type.Unknown;

        if (this.serviceType != Stand.Type.Unknown) {
            serviceType = this.serviceType;
        } else if (menu != null && menu.getServiceType() != Stand.Type.Unknown) {
            serviceType = menu.getServiceType();
        } else if (stand != null && stand.getServiceType() != Stand.Type.Unknown) {
            serviceType = stand.getServiceType();
        }

        return serviceType;
    }

    /**
     * Precedence: the menu's usage type, then the edited order's, and when both are 0 one derived
     * from the constructor service type field; 0 means no usage type.
     */
    private int getContentUsageType()
    {
        int usageType = 0;

        if (menu != null && menu.getUsageType() != 0) {
            usageType = menu.getUsageType();
        } else if (updateOrder != null && updateOrder.getUsageType() != 0) {
            usageType = updateOrder.getUsageType();
        }

        if (usageType == 0) {
            usageType = Stand.UsageType.getUsageType(serviceType);
        }

        return usageType;
    }

    /**
     * Precedence: the stand's own uuid, then the edited order's stand uuid when that order has a
     * stand menu uuid, then the uuid given to the constructor; null when none applies, which stops
     * the menus request.
     */
    private String getContentStandUuid() {
        String targetStandUuid = null;
        if (stand != null && stand.getStandUuid() != null) {
            targetStandUuid = stand.getStandUuid();
        } else if (updateOrder != null && updateOrder.getStandMenuUuid() != null) {
            targetStandUuid = updateOrder.getStandUuid();
        } else if (standUuid != null) {
            targetStandUuid = standUuid;
        }
        return targetStandUuid;
    }

    @Override
    public ContentPanel.HeaderBar getHeaderBar()
    {
        return m_HeaderBar;
    }


    /**
     * Re-pushes the whole row list, which also refreshes the order summary row's totals.
     */
    private void updateOrderSummaryView() {
        m_ListAdaptor.Update(m_ContentList);
    }
    /**
     * Shared by the header cart button and the order summary checkout button. An empty cart does
     * nothing. With recommendations off in the config, or with no config, it goes straight to
     * processCart; otherwise it shows a spinner on the cart button, loads suggestions and either
     * opens a recommendation panel or checks out when none apply.
     */
    View.OnClickListener m_CartButtonListner = new View.OnClickListener() {

        // Called when a recommendation panel finishes. It keeps the request id and items for
        // CartPanel, pops the stack back to this panel and checks out; analytics are logged even
        // when no panel is given, with the stand's product type or 0 when no stand is set.
        private RecommendationMenuPanel.Listener recommendationListener =
                new RecommendationMenuPanel.Listener() {

                    @Override
                    public void onRecommendationProcessFinished(ContentPanel panel,
                                                                List<String> recommendedItems, String requestId) {

                        m_RecommendedItems = recommendedItems;
                        m_RecommendationRequest = requestId;

                        // Pop the panel
                        if (panel != null) {
                            ContentPanelStack stack = panel.getContentPanelStack();
                            stack.popTo(MenuPanel.this, false);
                            processCart();
                        }

                        {
                            int stadType = 0;
                            if(cart != null && cart.getStand() != null){
                                stadType = cart.getStand().getProductType();
                            }
                            Utils.Recommendations.logRecommendationAnalytics(stadType, recommendedItems, requestId);
                        }

                    }

                };

        @Override
        public void onClick(View v) {

            if (!cart.isEmpty()) {
                Configs configs = Configs.getInstance();
                Configs.Config config = configs.getConfig();
                boolean isRecommendationEnabled = false;
                if(config != null){
                    isRecommendationEnabled = config.isCanRecommend();
                }
                if(!isRecommendationEnabled){
                    processCart();
                }else{
                    // The spinner is hidden again in onResult, so a call that never reports back
                    // leaves it showing.
                    m_HeaderBar.cartButton.getProgressBar().setVisibility(View.VISIBLE);
                    Utils.Recommendations.loadRecommendations(cart,
                            new Utils.Recommendations.RecommendationsListener() {

                                @Override
                                public void onResult(Utils.Recommendations.Suggestion suggestion) {
                                    m_HeaderBar.cartButton.getProgressBar().setVisibility(View.GONE);
                                    ProductGroup.List productGroups = Utils.Recommendations.getProductGroups(suggestion, menu);

                                    // No suggested product found in the current menu means
                                    // checkout proceeds without recommendations.
                                    if (productGroups == null || productGroups.size() == 0) {
                                        processCart();
                                    } else {
                                        // Check here for number of product groups, if more than 1 then show a list or else
                                        // show the product or product group panel

                                        int recommendationSize = productGroups.size();
                                        String requestId = suggestion.getRequestId();
                                        // A single suggestion opens the group panel when it has
                                        // several variants or no modifiers, and the product panel
                                        // for its only variant otherwise, the same split onClick
                                        // makes for menu rows. Two or more suggestions open the
                                        // list panel.
                                        if (recommendationSize == 1) {
                                            ProductGroup pGroup = productGroups.get(0);
                                            Product.List productOptions = pGroup.getProductVariants();
                                            if (productOptions.size() > 1 || pGroup.getProductInfo().getProductModifiers().size() == 0) {
                                                pushContentPanel(new RecommendationProductGroupPanel(getContext(),
                                                        cart, pGroup, requestId, recommendationListener, true));
                                            } else {
                                                Product product = productOptions.get(0);
                                                pushContentPanel(new RecommendationProductPanel(getContext(),
                                                        cart, product, requestId, recommendationListener, true));
                                            }
                                        } else if (recommendationSize > 1) {
                                            // show product list
                                            pushContentPanel(new RecommendationMenuPanel(getContext(),
                                                    productGroups, cart, requestId,
                                                    recommendationListener));
                                        }
                                    }
                                }

                            });
                }

            }
        }

        // Shows a notice that the user is not charged until the order is received and runs
        // processCart when OK is pressed; the dialog cannot be dismissed by touching outside it.
        private void preProcessCart() {
            AlertDialog dlgAlert = new AlertDialog.Builder(getContext()).create();
            dlgAlert.setTitle(getResources().getString(R.string.app_name));
            dlgAlert.setCanceledOnTouchOutside(false);
            dlgAlert.setMessage("You will not be charged until your order is received.");

            dlgAlert.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            processCart();
                        }
                    });

            dlgAlert.show();
        }
    };

    /**
     * Any quantity change, from a row button or another panel, refreshes the header cart button,
     * re-pushes the list so counts and totals update, and lays out again.
     */
    private Cart.Listener m_CartListener = new Cart.Listener() {
        @Override
        public void onProductQuantityChanged(Product product) {
            updateHeaderView();
            m_ListAdaptor.Update(m_ContentList);
            updateOrderSummaryView();
            doLayout();
        }
    };

    protected void updateHeaderView() {
        m_HeaderBar.update(cart);
    }

    /**
     * Back in the header closes the panel only when onBackPressed did not take over by showing the
     * confirmation dialog.
     */
    protected View.OnClickListener m_CancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (!onBackPressed()) {
                closePanel();
            }
        }
    };

    /**
     * Routes row taps by the tag each row view set: a ProductGroup opens its product or group
     * panel, a Menu opens a MenuPanel for that menu, and the DIRECTION and ORDERS tags start
     * navigation or open the orders panel.
     */
    @Override
    public void onClick(View v)
    {
        Object viewTag = v.getTag();
        if (viewTag instanceof ProductGroup) {
            ProductGroup productGroup = (ProductGroup) viewTag;
            Product.List productOptions = productGroup.getProductVariants();
            // Product panels open only once the cart has a menu, which buildContent sets before
            // any product row exists.
            if (cart != null && cart.getMenu() != null) {
                // A group with one variant and some modifiers opens that variant's product panel;
                // every other group opens the group panel. For example 1 variant with 2 modifiers
                // gives a product panel, 3 variants or 1 variant without modifiers give a group
                // panel. If the detail panel reports a failure, the cart is cleared.
                if (productOptions.size() <= 1 && productGroup.getProductInfo().getProductModifiers().size() != 0) {
                    Product product = productOptions.get(0);
                    pushContentPanel(new FoodProductPanel(getContext(), cart, product, updateOrder, menu,
                            new FoodProductPanel.Listener() {
                                @Override
                                protected void onFailed(FoodProductPanel panel) {
                                    clearCart();
                                }
                            }));
                } else {
                    pushContentPanel(new FoodProductGroupPanel(getContext(), cart, productGroup, updateOrder, menu,
                            new FoodProductGroupPanel.Listener() {
                                @Override
                                protected void onFailed(FoodProductGroupPanel panel) {
                                    clearCart();
                                }
                            }));
                }
            }
        } else if (viewTag instanceof Menu) {
            // Needs the stand as well, since the child panel is built from the stand and the
            // chosen menu.
            Menu selectedMenu = (Menu) viewTag;
            if (selectedMenu != null && stand != null) {
                pushContentPanel(new MenuPanel(getContext(), stand, selectedMenu));
            }
        } else if (viewTag instanceof Tag) {
            Tag tag = (Tag) viewTag;
            if (tag == Tag.DIRECTION) {
                JSONObject params = new JSONObject();
                try {
                    // The stand object is passed as the navigation destination under the key
                    // "destination".
                    params.put("destination", stand);
                    doAction("explore_navigation", params);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (tag == Tag.ORDERS) {
                pushContentPanel(new FoodOrdersPanel(getContext(), false));
            }
        }
    }

    /**
     * Order summary row: a white rounded pane with a service description, the total line with item
     * count and price, and a checkout button, with a ribbon image below the pane. Its height is
     * the scaled content height plus the ribbon height.
     */
    public static class OrderSummaryListItemView extends ListViewAdapter.ListItemView {
        public View m_InteriorPaneView = null;

        protected TextView m_DescriptionView = null;
        protected TextView m_TotalView = null;
        protected TextView m_TotalValueView = null;
        protected TextView m_TotalPriceView = null;


        protected TextView m_CheckoutView = null;
        protected RoundedRectControl m_ChechoutButton = null;
        public ImageView m_RibbonImageView = null;

        /**
         * Sizes in unscaled units; doLayout converts them through Screen.ddpX and ddpY.
         */
        protected int m_ChechoutButtonRadius = 5;
        protected int m_OuterGutterX = 10;
        protected int m_InnerGutterX = 10;
        protected int m_InnerGutterY = 10;
        protected int m_ContentHeight = 200;
        protected int m_buttonHeight = 50;
        protected int m_RibbonHeight  = 36;


        public OrderSummaryListItemView(Context context) {
            super(context);

            m_InteriorPaneView = com.cynetor.vncore.utils.Utils.Layer.create(this, 0xFFFFFFFF);
            Drawables.setRounded(m_InteriorPaneView, 0xFFFFFFFF, 5);

            m_DescriptionView = com.cynetor.vncore.utils.Utils.Label.create(this, "", 16, 0xFF191919, Font.Style.Regular, true);
            m_DescriptionView.setMaxLines(2);

            m_TotalView = com.cynetor.vncore.utils.Utils.Label.create(this, "", 18, 0xFF191919, Font.Style.Bold, false);
            m_TotalValueView = com.cynetor.vncore.utils.Utils.Label.create(this, "", 16, 0xFF595959, Font.Style.Regular, false);
            m_TotalPriceView = com.cynetor.vncore.utils.Utils.Label.create(this, "", 18, 0xFF191919, Font.Style.Bold, false);

            int chechoutButtonColor = 0xFF0180B3;
            m_ChechoutButton = RoundedRectControl.create(this, m_ChechoutButtonRadius, chechoutButtonColor);
            m_CheckoutView = com.cynetor.vncore.utils.Utils.Label.create(this, "Checkout", 20, 0xFFFFFFFF, Font.Style.Book, false);

            m_RibbonImageView = com.cynetor.vncore.utils.Utils.Icon.create(this, R.drawable.ribbon, ImageView.ScaleType.CENTER);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            final int width = MeasureSpec.getSize(widthMeasureSpec);
            final int height = Screen.ddpY(com.cynetor.vncore.utils.Utils.AppView.getViewHeight(m_ContentHeight)) + Screen.ddpY(m_RibbonHeight);

            setMeasuredDimension(width, height);
        }

        @Override
        protected void doLayout(int width, int height)
        {
            int contentX = 0;
            int contentY = 0;
            int contentW = width;
            int contentH = height;

            int outerGutterX = Screen.ddpX(m_OuterGutterX);
            contentX = outerGutterX;
            contentW = Math.max(contentW - outerGutterX * 2, 0);
            int ribbonHeight = Screen.ddpY(m_RibbonHeight);
            // The pane stops one ribbon height above the bottom so the ribbon sits under it.
            m_InteriorPaneView.layout(contentX, contentY, contentX + contentW, contentY + contentH-ribbonHeight);

            int innerGutterX = Screen.ddpX(m_InnerGutterX);
            int innerGutterY = Screen.ddpY(m_InnerGutterY);

            m_DescriptionView.measure(View.MeasureSpec.makeMeasureSpec(contentW - innerGutterX * 2, View.MeasureSpec.AT_MOST), 0);
            int x = contentX + innerGutterX;
            int y = contentY + innerGutterY;
            final int descriptionW = m_DescriptionView.getMeasuredWidth();
            final int descriptionH = m_DescriptionView.getMeasuredHeight();
            m_DescriptionView.layout(x, y, x + descriptionW, y + descriptionH);

            m_TotalView.measure(0, 0);
            x = contentX + innerGutterX;
            // The total line starts two inner gutters below the description.
            y = y + innerGutterY * 2 + descriptionH;
            final int totalLabelW = m_TotalView.getMeasuredWidth();
            final int totalLabelH = m_TotalView.getMeasuredHeight();
            m_TotalView.layout(x, y, x + totalLabelW, y + totalLabelH);

            m_TotalValueView.measure(0, 0);
            // The item count sits 5 units right of "Total" and is shifted down by the height
            // difference so both labels share a bottom edge, e.g. a 30 px "Total" and a 24 px
            // count moves the count 6 px down.
            x += totalLabelW + (Screen.ddpX(5));
            y += totalLabelH - (m_TotalValueView.getMeasuredHeight());
            final int totalValueW = m_TotalValueView.getMeasuredWidth();
            final int totalValueH = m_TotalValueView.getMeasuredHeight();
            m_TotalValueView.layout(x, y, x + totalValueW, y + totalValueH);

            m_TotalPriceView.measure(0, 0);
            // The price is right-aligned inside the pane; subtracting the same height difference
            // brings y back to the top of the "Total" label.
            x = width - outerGutterX - innerGutterX - m_TotalPriceView.getMeasuredWidth();
            y -= totalLabelH - totalValueH;
            final int totalPriceW = m_TotalPriceView.getMeasuredWidth();
            final int totalPriceH = m_TotalPriceView.getMeasuredHeight();
            m_TotalPriceView.layout(x, y, x + totalPriceW, y + totalPriceH);

            // Checkout button
            {
                int boutonH = Screen.ddpY(m_buttonHeight);
                m_ChechoutButton.measure(MeasureSpec.makeMeasureSpec(contentW - innerGutterX * 2, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(boutonH, MeasureSpec.EXACTLY));

                final int buttonW = m_ChechoutButton.getMeasuredWidth();
                final int buttonH = m_ChechoutButton.getMeasuredHeight();
                x = contentX + innerGutterX;
                // The checkout button is anchored to the bottom of the pane, one inner gutter
                // above the ribbon, whatever the description's height.
                y = contentY + height - innerGutterY -  buttonH -ribbonHeight;
                m_ChechoutButton.layout(x, y, x + buttonW, y + buttonH);

                m_CheckoutView.measure(View.MeasureSpec.makeMeasureSpec(buttonW, View.MeasureSpec.AT_MOST), 0);
                final int checkoutW = m_CheckoutView.getMeasuredWidth();
                final int checkouH = m_CheckoutView.getMeasuredHeight();
                // Centres the label on the button using half-width and half-height offsets.
                x += buttonW / 2 - checkoutW / 2;
                y += buttonH / 2 - checkouH / 2;
                m_CheckoutView.layout(x, y, x + checkoutW, y + checkouH);

            }
            {
                outerGutterX = Screen.ddpX(m_OuterGutterX);
                contentX = outerGutterX;
                contentW = Math.max(width - outerGutterX * 2, 0);
                // The ribbon starts half an inner gutter above the pane's bottom edge, so it
                // overlaps the pane slightly.
                y = contentY + height - ribbonHeight  - innerGutterY / 2;
                m_RibbonImageView.layout(contentX, y, contentX + contentW, y + ribbonHeight);
            }
        }

        /**
         * Fills the row from the cart. The button turns grey for an empty cart but keeps its
         * listener, which itself does nothing for an empty cart. The count reads "1 item" or "N
         * items", and the price shows 0 when the quantity is 0.
         */
        @Override
        public void update(ListViewAdapter.BaseDataType data) {
            if (data != null) {
                if (data instanceof OrderSummaryListItemView.Item) {
                    OrderSummaryListItemView.Item item = (OrderSummaryListItemView.Item) data;
                    Cart cart = item.m_Cart;
                    boolean enabled = (cart != null && !cart.isEmpty());

                    int totalQuantity = 0;

                    String description = getDescription(cart);
                    m_DescriptionView.setText((description != null) ? description : "");
                    m_TotalView.setText("Total");
                    totalQuantity = cart.getTotalQuantity();
                    m_TotalValueView.setText(String.format("%d %s", totalQuantity, (totalQuantity == 1 ? "item" : "items")));

                    m_TotalPriceView.setText(com.cynetor.vncore.utils.Utils.Str.formatPrice((totalQuantity > 0) ? cart.getTotalPrice() : 0.0f));

                    m_ChechoutButton.setBackColor(enabled ? 0xFF0180B3 : 0xFFA5ACAF);
                    m_ChechoutButton.setOnClickListener(item.m_CheckoutListener);

                    doLayout();
                }
            }
        }
        /**
         * Chooses the text by the cart menu's service type; types not listed in the switch, or a
         * cart without a menu, give null and an empty label.
         */
        protected String getDescription(Cart cart)
        {
            String description = null;

            if (cart != null) {
                Menu menu = cart.getMenu();
                if (menu != null) {
                    int serviceType = Stand.Type.Unknown;
                    if (menu != null) {
                        serviceType = menu.getServiceType();
                    }

                    switch (serviceType) {
                        case Stand.Type.Delivery:
                        case Stand.Type.FriendDelivery:
                            description = "In-Seat Delivery is delivered to your seat.";
                            break;
                        case Stand.Type.Pickup:
                        case Stand.Type.DeliverForPickup:
                        case Stand.Type.OrderAHead:
                            description = "Express Pickup orders are prepared when you walk up to the express line.";
                            break;
                    }
                }
            }
            return description;
        }

        /**
         * Data for the order summary row; the checkout listener is the panel's cart button
         * listener.
         */
        private static class Item extends ListViewAdapter.BaseDataType {
            public Cart m_Cart;
            public View.OnClickListener m_CheckoutListener;

            public Item(Cart cart, View.OnClickListener checkoutListener) {
                m_Cart = cart;
                m_CheckoutListener = checkoutListener;
            }

            /**
             * Tries to build a custom summary view by class name through a (Context) constructor.
             * Any failure, including the class being absent, is printed and the default view is
             * used instead.
             */
            @Override
            public ListViewAdapter.ListItemView create(Context context, View.OnClickListener clickListener) {

                // Use the flavor's custom view when it is available
                ListViewAdapter.ListItemView listItem = null;
                try {
                    Class<?> classCustomOrderSummaryListItemView = Class
                            .forName("com.cynetor.stadium.flavors.ui.foodandmerchandise.CustomOrderSummaryListItemView");
                    Constructor<?> ctor = classCustomOrderSummaryListItemView
                            .getConstructor(Context.class);
                    listItem = (ListViewAdapter.ListItemView) ctor.newInstance(context);

                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                } catch (InstantiationException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (listItem == null) {
                    listItem = new OrderSummaryListItemView(context);
                }

                return listItem;
            }

            /**
             * Row type number; each row class in this file returns a different value, from 2 to 9.
             */
            @Override
            public int getType() {
                return 5;
            }
        }

    }



    /**
     * Pickup menus show the express pickup info panel before the cart; every other service type
     * opens the cart directly. The cart must already hold a menu.
     */
    public void processCart() {
        if (cart.getMenu().getServiceType() == Stand.Type.Pickup) {
            showExpressPickupInfo();
        } else {
            showCart();
        }
    }


    /**
     * Info row under the tout image. For pickup-like service types it shows the stand's location
     * and line information; for delivery types it shows the wait time with a coloured crowdedness
     * dot. update() hides the views of the other mode.
     */
    public static class PrimaryToutInfoListItemView extends ListViewAdapter.ListItemView {
        protected int m_OuterGutterX = 10;
        protected int m_InnerGutterX = 15;
        protected int m_InnerGutterY = 2;
        private View.OnClickListener mDirrectionsClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        };
        protected StandsPanel.LinesInfoView linesInfoView;
        protected TextView estTextView;
        protected ImageView estDotIcon;
        protected TextView locatedTextView;

        /**
         * sType is passed to the line information view it contains.
         */
        public PrimaryToutInfoListItemView(Context context, OnClickListener clickListener, int sType) {
            super(context, clickListener);
            setBackgroundColor(0xFFFFFFFF);

            estTextView = com.cynetor.vncore.utils.Utils.Label.create(this, "", 16, 0xFF777777, Font.Style.Book);
            estDotIcon = com.cynetor.vncore.utils.Utils.Icon.create(this);
            locatedTextView = com.cynetor.vncore.utils.Utils.Label.create(this, "", 18, 0xFF777777, Font.Style.Book);
            linesInfoView = new StandsPanel.LinesInfoView(context,sType);
            addView(linesInfoView);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            final int width = MeasureSpec.getSize(widthMeasureSpec);
            // Uses the content height that update() set, 70 for pickup-like types and 45 for
            // delivery types.
            final int height = Screen.ddpY(com.cynetor.vncore.utils.Utils.AppView.getViewHeight(m_ContentHeight));

            setMeasuredDimension(width, height);
        }

        /**
         * Lays out both modes. The location text is at the top left with the line information
         * filling the space below it; the dot and wait text are each centred vertically, and the
         * text starts one and a half icon widths after the icon's left edge, e.g. 30 px for a 20
         * px icon.
         */
        @Override
        protected void doLayout(int w, int h)
        {
            int innerGutterX = Screen.ddpX(m_InnerGutterX);
            int innerGutterY = Screen.ddpY(m_InnerGutterY);

            int contentX = innerGutterX;
            int contentY = innerGutterY;
            int contentW = w - (innerGutterX * 2);
            int contentH = h - (innerGutterY * 2);

            locatedTextView.measure(0, 0);
            int tW = locatedTextView.getMeasuredWidth();
            int tH = locatedTextView.getMeasuredHeight();
            locatedTextView.layout(contentX, contentY, contentX + tW, contentY + tH);

            contentY += tH;
            contentH -= tH;

            linesInfoView.layout(contentX, contentY, contentX + contentW, contentY + contentH);

            {
                estDotIcon.measure(0, 0);
                // icon
                contentX = innerGutterX;
                contentY = h / 2 - estDotIcon.getMeasuredHeight() / 2;
                int w1 = estDotIcon.getMeasuredWidth();
                int h1 = estDotIcon.getMeasuredHeight();

                estDotIcon.layout(contentX, contentY, contentX + w1, contentY + h1);

                // text
                contentX += w1 / 2 + w1;
                estTextView.measure(0, 0);

                w1 = estTextView.getMeasuredWidth();
                h1 = estTextView.getMeasuredHeight();

                contentY = h / 2 - estTextView.getMeasuredHeight() / 2;
                estTextView.layout(contentX, contentY, contentX + w1, contentY + h1);
            }

        }


        @Override
        public void update(ListViewAdapter.BaseDataType data) {
            if (data instanceof Item) {
                Item item = (Item)data;

                String locationText = "";
                String minutesText = "";

                Stand stand = item.m_Stand;
                Menu menu = item.menu;
                int time = 0;
                final int serviceType = item.serviceType;
                // Pickup-like mode. Walk-up crowdedness comes from the stand and express
                // crowdedness from the menu, or from the stand when the menu's is Unknown, each
                // only when the menu's service type supports that line; otherwise it stays
                // Unknown.
                if (serviceType == Stand.Type.Pickup || serviceType == Stand.Type.OrderAHead || serviceType == Stand.Type.DeliverForPickup) {
                    m_ContentHeight = 70;
                    long distance = item.m_Distance;
                    int walkupLine = Stand.Crowdedness.Unknown;
                    if (menu != null) {
                        if (Stand.Type.hasWalkupCrowdedness(menu.getServiceType())) {
                            walkupLine = stand.getWalkupCrowdedness();
                        }
                    }
                    int expressLine = Stand.Crowdedness.Unknown;
                    if (menu != null) {
                        if (Stand.Type.hasExpressCrowdedness(menu.getServiceType())) {
                            expressLine =  menu.getCrowdedness() != Stand.Crowdedness.Unknown? menu.getCrowdedness() : stand.getExpressCrowdedness();
                        }
                    }
                    linesInfoView.update(walkupLine,expressLine,distance);
                    // With no stand or section the location label is empty.
                    if (stand != null && stand.getSection() != null) {
                        locationText = "Located near section " + stand.getSection();
                    }
                    locatedTextView.setText(locationText);
                    estTextView.setVisibility(View.GONE);
                    estDotIcon.setVisibility(View.GONE);
                    linesInfoView.setVisibility(View.VISIBLE);
                    locatedTextView.setVisibility(View.VISIBLE);

                }else if((serviceType == Stand.Type.Delivery) || (serviceType == Stand.Type.FriendDelivery)){
                    // Delivery mode: the wait time is drawn larger and bold, e.g. 5 becomes a
                    // large "5" followed by "- minutes wait", and "- minute wait" when the time is
                    // 1.
                    m_ContentHeight = 45;
					time = menu.getWaitTime();
					minutesText = time==1? "- minute wait":"- minutes wait";
                    String str = "<big><b>" + time + "</b></big>" + " <b>" + minutesText +"</b>";
                    Spanned spanned = Html.fromHtml(str);

                    final int crowdedness = menu.getCrowdedness();
                    // Crowdedness values other than green, yellow or red keep the green dot.
                    int resourceId = R.drawable.crowd_green;
                    switch(crowdedness){
                        case Stand.Crowdedness.Green:
                            resourceId = R.drawable.crowd_green;
                            break;
                        case Stand.Crowdedness.Yellow:
                            resourceId = R.drawable.crowd_yellow;
                            break;
                        case Stand.Crowdedness.Red:
                            resourceId = R.drawable.crowd_red;
                            break;
                    }

                    estTextView.setText(spanned);
                    estDotIcon.setImageResource(resourceId);
                    estTextView.setVisibility(View.VISIBLE);
                    estDotIcon.setVisibility(View.VISIBLE);
                    linesInfoView.setVisibility(View.GONE);
                    locatedTextView.setVisibility(View.GONE);
                }
                doLayout();
            }
        }

        /**
         * Data for the info row; serviceType picks the mode in update().
         */
        protected static class Item extends ListViewAdapter.BaseDataType {
            public Stand m_Stand;
            public Menu menu;
            public Cart m_Cart;
            public long m_Distance;
            public int serviceType;

            public Item(int serviceType, Stand stand, Menu menu, Cart cart, long distance) {
                m_Stand = stand;
                this.menu = menu;
                m_Cart = cart;
                m_Distance = distance;
                this.serviceType = serviceType;
            }

            @Override
            public ListViewAdapter.ListItemView create(Context context, View.OnClickListener clickListener) {
                // The type handed to the view is parsed from the menu's service type name, not
                // taken from serviceType; with no menu the name is null.
                final String serviceTypeString = menu != null ? menu.getServiceTypeName() : null;
                int serviceTypeInt = Stand.Type.fromString(serviceTypeString);
                // Use the flavor's custom view when it is available
                ListViewAdapter.ListItemView listItem = null;
                // A custom view needs a (Context, OnClickListener, int) constructor; any failure
                // falls back to the default view.
                try {
                    Class<?> classCustomPrimaryToutInfoListItemView = Class
                            .forName("com.cynetor.stadium.flavors.ui.foodandmerchandise.CustomPrimaryToutInfoListItemView");
                    Constructor<?> ctor = classCustomPrimaryToutInfoListItemView
                            .getConstructor(Context.class, View.OnClickListener.class, int.class);
                    listItem = (ListViewAdapter.ListItemView) ctor.newInstance(context,
                            clickListener, serviceTypeInt);

                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                } catch (InstantiationException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (listItem == null) {
                    listItem = new PrimaryToutInfoListItemView(context, clickListener, serviceTypeInt);
                }

                return listItem;
            }

            @Override
            public int getType() {
                return 7;
            }
        }
    }

    /**
     * Row showing an orders icon with the count drawn over it, a title and an arrow; its tag
     * routes taps to the orders panel through the panel's onClick.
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

        public OrdersEntryListItemView(Context context, Tag tag, int ordersCount, View.OnClickListener clickListener) {
            super(context);
            m_OrdersCount = ordersCount;
            m_BackPanel = RoundedRectControl.create(this, m_BackPanelRadius, 0xFFFFFFFF);
            m_IconView = com.cynetor.vncore.utils.Utils.Icon.create(this, R.drawable.orders_count_45x45);
            m_TitleView = com.cynetor.vncore.utils.Utils.Label.create(this, "Today's Orders", 24, 0xFF191919, Font.Style.Regular, true);
            m_CountView = com.cynetor.vncore.utils.Utils.Label.create(this, String.valueOf(m_OrdersCount), 12, 0xFFAA0000, Font.Style.Regular);
            m_ArrowView = com.cynetor.vncore.utils.Utils.Icon.create(this, R.drawable.next_indicator_g_08x13);
            setTag(tag);
            setOnClickListener(clickListener);
        }

        public void setTitle(String title) {
            m_TitleView.setText(title);
            doLayout(getWidth(), getHeight());
        }

        /**
         * The second part of the title is drawn in grey after the first part.
         */
        public void setTitle(String title1, String title2) {
            Spanned title = Html.fromHtml(title1 + "<font color='#6A6A6A'>" + title2 + "</font>");
            m_TitleView.setText(title);
            doLayout(getWidth(), getHeight());
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            final int width = MeasureSpec.getSize(widthMeasureSpec);
            // A count of 0 or less gives the row zero height, so it takes no space in the list.
            final int height = Screen.ddpY(m_OrdersCount > 0
                    ? com.cynetor.vncore.utils.Utils.AppView.getViewHeight(m_ContentH) : 0);

            setMeasuredDimension(width, height);
        }

        @Override
        protected void doLayout(int width, int height)
        {
            int contentX = 0;
            int contentY = 0;
            int contentW = width;
            int contentH = height;

            int outerGutterX = Screen.ddpX(m_OuterGutterX);
            contentX += outerGutterX;
            contentW = Math.max(contentW - outerGutterX * 2, 0);
            m_BackPanel.layout(contentX, contentY, contentX + contentW, contentY + contentH);

            // Icon with the orders count centered on it
            m_IconView.measure(0, 0);
            final int iconH = m_IconView.getMeasuredHeight();
            final int iconW = m_IconView.getMeasuredWidth();
            final int iconX = contentX;
            final int iconY = contentY + (contentH - iconH) / 2;
            m_IconView.layout(iconX, iconY, iconX + iconW, iconY + iconH);

            m_CountView.measure(0, 0);
            final int countW = m_CountView.getMeasuredWidth();
            final int countH = m_CountView.getMeasuredHeight();
            // The count label is centred over the icon.
            final int countX = iconX + (iconW - countW) / 2;
            final int countY = iconY + (iconH - countH) / 2;
            m_CountView.layout(countX, countY, countX + countW, countY + countH);

            m_ArrowView.measure(0, 0);
            final int arrowW = m_ArrowView.getMeasuredWidth();
            final int arrowH = m_ArrowView.getMeasuredHeight();

            int innerGutterX = Screen.ddpX(m_InnerGutterX);
            // The title takes the space left between the icon and the arrow, e.g. 1000 - 45 - 15 -
            // 8 - 15 = 917 px, and the arrow is placed right after that width.
            final int titleW = Math.max(contentW - iconW - innerGutterX - arrowW - innerGutterX, 0);
            m_TitleView.measure(View.MeasureSpec.makeMeasureSpec(titleW, View.MeasureSpec.AT_MOST), 0);
            final int titleH = m_TitleView.getMeasuredHeight();
            int x = contentX + iconW + innerGutterX;
            int y = contentY + (contentH - titleH) / 2;
            m_TitleView.layout(x, y, x + titleW, y + titleH);

            x += titleW;
            y = contentY + (contentH - arrowH) / 2;
            m_ArrowView.layout(x, y, x + arrowW, y + arrowH);
        }

        /**
         * Updates the count and tag but not the title; a count change affects the row height at
         * the next measure.
         */
        @Override
        public void update(ListViewAdapter.BaseDataType data) {
            if (data != null && data instanceof Item) {
                Item item = (Item) data;
                m_OrdersCount = item.m_Count;
                m_CountView.setText(String.valueOf(m_OrdersCount));
                setTag(item.m_Tag);
                doLayout();
            }
        }

        private static class Item extends ListViewAdapter.BaseDataType {
            public Tag m_Tag;
            public int m_Count;

            public Item(Tag tag, int count) {
                m_Tag = tag;
                m_Count = count;
            }

            @Override
            public ListViewAdapter.ListItemView create(Context context, View.OnClickListener clickListener) {
                return new OrdersEntryListItemView(context, m_Tag, m_Count, clickListener);
            }

            @Override
            public int getType() {
                return 8;
            }
        }
    }

    /**
     * Directions row: a rounded white background and a tag that makes the panel's onClick start
     * navigation to the stand.
     */
    public static class FoodMenuDirectionListItemView extends ListItem.DirectionListItemView {
        public FoodMenuDirectionListItemView(Context context, View.OnClickListener clickListener) {
            super(context, clickListener, 20, 0xFF191919, 24, 0xFF6A6A6A);
            Drawables.setRounded(m_BackView, 0xFFFFFFFF, 5);
        }

        @Override
        public void update(ListViewAdapter.BaseDataType data) {
            if (data instanceof Item) {
                Item item = (Item) data;
                m_TitleView.setText(item.m_Title);
                m_DirectionIcon.setImageResource(item.m_IconId);
                setTag(item.m_Tag);
                doLayout();
            }
        }

        /**
         * Data for the directions row: title, icon resource and tag.
         */
        private static class Item extends ListViewAdapter.BaseDataType {
            public String m_Title;
            public int m_IconId;
            public Tag m_Tag;

            public Item(Tag tag, String title, int iconId) {
                m_Title = title;
                m_IconId = iconId;
                m_Tag = tag;
            }

            @Override
            public ListViewAdapter.ListItemView create(Context context, View.OnClickListener clickListener) {
                return new FoodMenuDirectionListItemView(context, clickListener);
            }

            @Override
            public int getType() {
                return 6;
            }
        }
    }

    /**
     * Category heading row: a dark horizontal gradient panel with rounded top corners and a bold
     * white title.
     */
    public static class CategoryListItemView extends ListViewAdapter.ListItemView {
        protected TextView m_TitleView = null;
        protected int m_BackPanelRadius = 5;
        protected int m_ContentHeight = 60;
        protected int m_OuterGutterX = 10;
        protected int m_InnerGutterX = 20;
        protected View m_BackPanel;

        public CategoryListItemView(Context context) {
            super(context);
            m_BackPanel = new View(context);
            Drawables.setHorizontalGradient(m_BackPanel, 0xFF292B2E, 0xFF212124, 5, Drawables.Rounding.TOP);
            addView(m_BackPanel);
            m_TitleView = com.cynetor.vncore.utils.Utils.Label.create(this, "", 20, 0xFFFFFFFF, Font.Style.Bold, false);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            final int width = MeasureSpec.getSize(widthMeasureSpec);
            final int height = Screen.ddpY(com.cynetor.vncore.utils.Utils.AppView.getViewHeight(m_ContentHeight));

            setMeasuredDimension(width, height);
        }

        @Override
        protected void doLayout(int width, int height)
        {
            int contentX = 0;
            int contentY = 0;
            int contentW = width;
            int contentH = height;

            int outerGutterX = Screen.ddpX(m_OuterGutterX);
            contentX += outerGutterX;
            contentW = Math.max(contentW - outerGutterX * 2, 0);
            m_BackPanel.layout(contentX, contentY, contentX + contentW, contentY + contentH);

            int innerGutterX = Screen.ddpX(m_InnerGutterX);
            // Only the left inner gutter is subtracted, so the title may run to the right edge of
            // the panel.
            final int titleW = Math.max(contentW - innerGutterX, 0);
            m_TitleView.measure(View.MeasureSpec.makeMeasureSpec(titleW, View.MeasureSpec.AT_MOST), 0);
            final int titleH = m_TitleView.getMeasuredHeight();
            contentX += innerGutterX;
            final int titleX = contentX;
            final int titleY = contentY + (contentH - titleH) / 2;
            m_TitleView.layout(titleX, titleY, titleX + titleW, titleY + titleH);
        }

        @Override
        public void update(ListViewAdapter.BaseDataType data) {
            if (data instanceof Item) {
                m_TitleView.setText(((Item) data).m_CategoryType);
                doLayout();
            }
        }

        public static class Item extends ListViewAdapter.BaseDataType {
            public String m_CategoryType;

            public Item(String categoryType) {
                m_CategoryType = categoryType;
            }

            /**
             * A custom heading view must subclass CategoryListItemView and take a (Context)
             * constructor; otherwise the default view is used.
             */
            @Override
            public ListViewAdapter.ListItemView create(Context context, View.OnClickListener clickListener) {
                // Use the flavor's custom view when it is available
                CategoryListItemView listItem = null;
                try {
                    Class<?> classCustomCategoryListItemView = Class
                            .forName("com.cynetor.stadium.flavors.ui.foodandmerchandise.CustomCategoryListItemView");
                    Constructor<?> ctor = classCustomCategoryListItemView
                            .getConstructor(Context.class);
                    listItem = (CategoryListItemView) ctor.newInstance(context);

                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                } catch (InstantiationException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (listItem == null) {
                    listItem = new CategoryListItemView(context);
                }

                return listItem;
            }

            @Override
            public int getType() {
                return 4;
            }
        }
    }

    /**
     * Product row: a square image on the left, title and description at the top, price above the
     * add and remove buttons at the bottom, an arrow on the right and an "N ADDED" badge in the
     * top right corner. Its tag is the product group, so tapping the row opens the detail panel.
     */
    public static class FoodProductListItemView extends ListViewAdapter.ListItemView {
        protected Cart m_Cart;
        protected ProductGroup m_Product;
        public View m_InteriorPaneView = null;
        public ImageControl m_ProductImageView = null;
        protected RoundedCornerControl m_CountBackPanel = null;
        protected TextView m_CountView = null;
        protected CornerTriangleControl m_CountEdges = null;
        protected TextView m_TitleView = null;
        protected TextView m_DescriptionView = null;
        protected TextView m_PriceView = null;
        protected ImageView m_ArrowView = null;
        protected ImageView m_CartIncButton = null;
        protected ImageView m_CartDecButton = null;
        protected int m_CountLabelWidth = 60;
        protected int m_Rounding = 3;
        protected int m_InnerGutterX = 10;
        protected int m_InnerGutterY = 10;
        protected int m_OuterGutterX = 10;
        /**
         * Row height as a fraction of width, e.g. a 1000 px wide row is 440 px tall.
         */
        protected double m_HeightRatio = 0.44;

        public FoodProductListItemView(Context context, OnClickListener clickListener) {
            super(context, clickListener);
            setOnClickListener(clickListener);

            m_InteriorPaneView = com.cynetor.vncore.utils.Utils.Layer.create(this, 0xFFFFFFFF);
            m_ProductImageView = ImageControl.create(this, ImageView.ScaleType.CENTER_CROP);

            m_CountBackPanel = RoundedCornerControl.create(this, m_Rounding, 0xFFFF0000);
            m_CountBackPanel.setGradientColors(0xFFBA0000, 0xFF870000);
            m_CountBackPanel.setCorners(RoundedCornerControl.Rounding.BOTTOM_LEFT | RoundedCornerControl.Rounding.TOP_RIGHT);
            m_CountEdges = CornerTriangleControl.create(this, 0xFF44080A, 0, CornerTriangleControl.Corners.BOTTOM_RIGHT);
            m_CountView = com.cynetor.vncore.utils.Utils.Label.create(this, "", 16, 0xFFFFFFFF, Font.Style.Regular);

            m_TitleView = com.cynetor.vncore.utils.Utils.Label.create(this, "", 20, 0xFF191919, Font.Style.Regular, true);
            m_TitleView.setMaxLines(2);
            m_DescriptionView = com.cynetor.vncore.utils.Utils.Label.create(this, "", 16, 0xFF7F7F7F, Font.Style.Book, true);
            m_DescriptionView.setMaxLines(3);
            m_PriceView = com.cynetor.vncore.utils.Utils.Label.create(this, "", 18, 0xFF7F7F7F, Font.Style.Book);

            ButtonListener buttonListener = new ButtonListener();
            m_CartIncButton = com.cynetor.vncore.utils.Utils.Icon.create(this, R.drawable.cart_add_button, buttonListener);
            m_CartDecButton = com.cynetor.vncore.utils.Utils.Icon.create(this, R.drawable.cart_remove_button, buttonListener);
            m_ArrowView = com.cynetor.vncore.utils.Utils.Icon.create(this, R.drawable.next_indicator_g_08x13);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            final int width = MeasureSpec.getSize(widthMeasureSpec);
            final int height = (int) (width * m_HeightRatio);

            setMeasuredDimension(width, height);
        }

        @Override
        protected void doLayout(int width, int height)
        {
            super.doLayout(width, height);

            int innerGutterX = Screen.ddpX(m_InnerGutterX);
            int innerGutterY = Screen.ddpY(m_InnerGutterY);
            int outerGutterX = Screen.ddpX(m_OuterGutterX);

            int contentX = outerGutterX;
            int contentW = Math.max(width - outerGutterX * 2, 0);
            int contentY = 0;
            int contentH = height;

            // Title, description and price may each be at most half the row height tall.
            int cartBarH = contentH / 2;
            // The image is square, its side equal to the row height.
            int imageW = contentH;
            int midX = contentX + imageW + innerGutterX;

            m_InteriorPaneView.layout(contentX, contentY, contentX + contentW, contentY + contentH);
            m_ProductImageView.layout(contentX, contentY, contentX + imageW, contentY + contentH);

            // Width left for text beside the image, e.g. 980 - 440 - 2 × 10 = 520 px.
            int restWidth = contentW - imageW - innerGutterX * 2;

            // Title
            m_TitleView.measure(MeasureSpec.makeMeasureSpec(restWidth, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(cartBarH, MeasureSpec.AT_MOST));
            int textW = m_TitleView.getMeasuredWidth();
            int textH = m_TitleView.getMeasuredHeight();
            int textX = midX;
            int textY = innerGutterY * 2;
            m_TitleView.layout(textX, textY, textX + textW, textY + textH);

            // Description
            m_DescriptionView.measure(MeasureSpec.makeMeasureSpec(restWidth, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(cartBarH, MeasureSpec.AT_MOST));
            // The description starts half an inner gutter below the title.
            textY += innerGutterY / 2 + textH;
            textW = m_DescriptionView.getMeasuredWidth();
            textH = m_DescriptionView.getMeasuredHeight();
            m_DescriptionView.layout(textX, textY, textX + textW, textY + textH);

            // Cart buttons
            m_CartIncButton.measure(0, 0);
            int buttonW = m_CartIncButton.getMeasuredWidth();
            int buttonH = m_CartIncButton.getMeasuredHeight();
            int buttonX = midX;
            // The buttons sit one inner gutter above the bottom, and the arrow shares their top
            // edge.
            int buttonY = height - (buttonH + innerGutterY);
            m_CartIncButton.layout(buttonX, buttonY, buttonX + buttonW, buttonY + buttonH);

            m_CartDecButton.measure(0, 0);
            buttonX += buttonW + innerGutterX;
            buttonW = m_CartDecButton.getMeasuredWidth();
            buttonH = m_CartDecButton.getMeasuredHeight();
            m_CartDecButton.layout(buttonX, buttonY, buttonX + buttonW, buttonY + buttonH);

            m_ArrowView.measure(0, 0);
            int arrowW = m_ArrowView.getMeasuredWidth();
            int arrowH = m_ArrowView.getMeasuredHeight();
            int arrowY = buttonY;
            int arrowX = width - outerGutterX - innerGutterX - arrowW;
            m_ArrowView.layout(arrowX, arrowY, arrowX + arrowW, arrowY + arrowH);

            // Price
            m_PriceView.measure(MeasureSpec.makeMeasureSpec(restWidth, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(cartBarH, MeasureSpec.AT_MOST));
            textW = m_PriceView.getMeasuredWidth();
            textH = m_PriceView.getMeasuredHeight();
            textX = midX;
            // The price sits one inner gutter above the buttons, so it stays near the bottom
            // whatever the text above it.
            textY = buttonY - (innerGutterY * 1 + textH);
            m_PriceView.layout(textX, textY, textX + textW, textY + textH);

            // Added count badge in the top right corner
            int rounding = Screen.ddpX(m_Rounding);
            m_CountView.measure(0, 0);
            int countW = m_CountView.getMeasuredWidth();
            int countH = m_CountView.getMeasuredHeight();
            // The fold triangle is a quarter of the label height, e.g. 10 px for a 40 px label.
            // The badge is shifted right by that amount, its background extends one rounding on
            // every side, and the triangle piece extends further left and down by the triangle
            // height.
            int triangleHeight = countH / 4;
            int countX = width - outerGutterX - countW - rounding + triangleHeight;
            int countY = 0;
            m_CountView.layout(countX, countY, countX + countW, countY + countH);
            m_CountBackPanel.layout(countX - rounding, countY - rounding, countX + countW + rounding, countY + countH + rounding);
            m_CountEdges.setTriangleHeight(triangleHeight);
            m_CountEdges.layout(countX - rounding - triangleHeight, countY - rounding, countX + countW + rounding,
                    countY + countH + triangleHeight + rounding);
        }

        /**
         * Refreshes the cart controls. The quantity counts the single variant, or the whole group
         * when it has several variants. Add is offered only for groups that need no choice, hidden
         * again when the alcohol limit is reached or the menu has ordering disabled; remove
         * appears only once the quantity is above 0.
         */
        public void updateCart()
        {
            Product singleProduct = null;
            if (m_Product.getProductVariants().size() == 1) {
                singleProduct = m_Product.getProductVariants().get(0);
            }

            int productQuantity;
            if (singleProduct != null) {
                productQuantity = m_Cart.getQuantityForProduct(singleProduct);
            } else {
                productQuantity = m_Cart.getQuantityForProductGroup(m_Product);
            }

            boolean canOrder = true;
            m_HeightRatio = canOrder ? 0.44 : 0.37;

            // A group needs a choice when it has required modifiers and a modifier list, or more
            // than one variant; such groups are added only through the detail panel.
            boolean haveMinModifiers = false;
            if (m_Product != null && m_Product.getProductInfo() != null) {
                haveMinModifiers = m_Product.getProductInfo().getMinModifiersCount() > 0;
            }
            boolean haveModifiers = false;
            if (m_Product != null && m_Product.getProductInfo() != null) {
                haveModifiers = m_Product.getProductInfo().getProductModifiersList().size() > 0;
            }

            // Products that need a choice can't be added straight from the list
            if ((haveMinModifiers && haveModifiers) || m_Product.getProductVariants().size() > 1) {
                canOrder = false;
            } else {
                canOrder = true;
            }

            m_CartIncButton.setVisibility(m_Product != null && canOrder ? View.VISIBLE : View.GONE);
            m_CartDecButton.setVisibility(m_Product != null && productQuantity > 0 && canOrder ? View.VISIBLE : View.GONE);
            m_CountEdges.setVisibility(m_Product != null && productQuantity > 0 ? View.VISIBLE : View.GONE);
            m_CountBackPanel.setVisibility(m_Product != null && productQuantity > 0 ? View.VISIBLE : View.GONE);
            m_CountView.setVisibility(m_Product != null && productQuantity > 0 ? View.VISIBLE : View.GONE);
            // The badge reads, e.g., "2 ADDED"; at 0 its text is cleared and the badge hidden.
            m_CountView.setText(m_Product != null && productQuantity > 0 ? String.valueOf(productQuantity) + " ADDED" : null);

            ProductInfo productInfo = m_Product.getProductInfo();
            boolean alchoholLimitReached = m_Product != null && m_Cart != null && productInfo.isAlcohol() && m_Cart.isAlcoholLimitReached();

            Menu menu = m_Cart.getMenu();
            boolean isOrdersEnabled = false;
            if (menu != null) {
                isOrdersEnabled = menu.isOrdersEnabled();
            }

            // This second visibility call overrides the one above for the add button.
            boolean incButtonsEnabled = !alchoholLimitReached && isOrdersEnabled && canOrder;
            m_CartIncButton.setVisibility(incButtonsEnabled ? View.VISIBLE : View.GONE);
        }

        /**
         * Fills the row from its item and then calls updateCart. The title is the single variant's
         * name when there is one, otherwise the group's name; the image is the first list image
         * URL, if any.
         */
        @Override
        public void update(ListViewAdapter.BaseDataType data) {
            if (data instanceof Item) {
                Item item = (Item) data;
                m_Product = item.m_ProductGroup;
                m_Cart = item.m_Cart;
                // The tag is what the panel's onClick reads to open the product or group detail
                // panel.
                setTag(m_Product);

                String productUrl = null;
                String description = null;
                String priceStr = null;
                String title = null;
                if (m_Product != null) {
                    ProductInfo productInfo = m_Product.getProductInfo();
                    if (productInfo.getListImageUrls().size() > 0) {
                        productUrl = productInfo.getListImageUrls().get(0);
                    }

                    Product singleProduct = null;
                    if (m_Product.getProductVariants().size() == 1) {
                        singleProduct = m_Product.getProductVariants().get(0);
                    }
                    if (singleProduct != null && singleProduct.getName() != null) {
                        title = singleProduct.getName();
                    } else {
                        title = m_Product.getProductInfo().getName();
                    }
                    priceStr = m_Product.getPriceLabel();
                    description = productInfo.getDescription();
                }

                m_TitleView.setText(title);
                m_DescriptionView.setText(description);
                m_PriceView.setText(priceStr);
                m_ProductImageView.update(productUrl);

                updateCart();
                doLayout();
            }
        }

        /**
         * Handles the add and remove buttons for single-variant groups only: the variant's
         * quantity goes up or down by one and is written back to the cart, then the row refreshes
         * itself.
         */
        public class ButtonListener implements View.OnClickListener {
            protected ButtonListener() {
            }

            @Override
            public void onClick(View v) {
                if (m_Cart != null && m_Product != null && m_Product.getProductVariants().size() == 1) {
                    Product singleProduct = m_Product.getProductVariants().get(0);
                    int productQuantity = m_Cart.getQuantityForProduct(singleProduct);
                    if (v == m_CartIncButton) {
                        productQuantity++;
                    } else if (v == m_CartDecButton) {
                        productQuantity--;
                    }
                    // Removing is reachable only while the quantity is above 0, because the remove
                    // button is hidden at 0.
                    m_Cart.setProductQuantity(singleProduct, productQuantity);
                    updateCart();
                    doLayout();
                }
            }
        }

        /**
         * Data for a product row: the shared cart and the product group shown.
         */
        public static class Item extends ListViewAdapter.BaseDataType {
            public ProductGroup m_ProductGroup;
            public Cart m_Cart;

            public Item(Cart cart, ProductGroup productGroup) {
                m_ProductGroup = productGroup;
                m_Cart = cart;
            }

            /**
             * A custom product row must subclass FoodProductListItemView and take a (Context,
             * OnClickListener) constructor; otherwise the default row is used.
             */
            @Override
            public ListViewAdapter.ListItemView create(Context context, View.OnClickListener clickListener) {
                // Use the flavor's custom view when it is available
                FoodProductListItemView listItem = null;
                try {
                    Class<?> classCustomFoodProductListItemView = Class
                            .forName("com.cynetor.stadium.flavors.ui.foodandmerchandise.CustomFoodProductListItemView");
                    Constructor<?> ctor = classCustomFoodProductListItemView
                            .getConstructor(Context.class, View.OnClickListener.class);
                    listItem = (FoodProductListItemView) ctor.newInstance(context, clickListener);

                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                } catch (InstantiationException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (listItem == null) {
                    listItem = new FoodProductListItemView(context, clickListener);
                }

                return listItem;
            }

            @Override
            public int getType() {
                return 3;
            }
        }
    }

    /**
     * Tout row: a full-width image whose height follows the item's ratio, with a minutes label
     * near the lower left.
     */
    public static class PrimaryToutListItemView extends ListViewAdapter.ListItemView {
        protected int m_OuterGutterX = 10;
        protected int m_InnerGutterX = 15;
        protected int m_InnerGutterY = 3;
        protected int m_InfoElementsHeight = 0;
        /**
         * Replaced by the item's ratio in update(); 0.625 is the 5:8 shape.
         */
        protected double m_HeightRatio = 0.625;
        protected double m_OuterGutterXRatio = 0.0735;
        protected double m_OuterGutterYRatio = 0.122;
        protected ImageControl m_ImageControl;
        protected TextView m_EstMinutes;

        public PrimaryToutListItemView(Context context) {
            super(context);
            setBackgroundColor(0xFF777777);
            m_ImageControl = ImageControl.create(this, ImageView.ScaleType.CENTER_CROP);
            m_EstMinutes = com.cynetor.vncore.utils.Utils.Label.create(this, "", 17, 0xFFFFFFFF, Font.Style.Book);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            final int width = MeasureSpec.getSize(widthMeasureSpec);
            final int height = (int) (width * m_HeightRatio);

            setMeasuredDimension(width, height);
        }

        @Override
        protected void doLayout(int width, int height)
        {
            int contentX = 0;
            int contentY = 0;
            int contentW = width;
            int contentH = height;

            m_ImageControl.measure(MeasureSpec.makeMeasureSpec(contentW, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(contentH, MeasureSpec.EXACTLY));
            m_ImageControl.layout(contentX, contentY, contentX + contentW, contentY + contentH);

            // The label is inset by fractions of the row size, e.g. in a 1000 × 625 row it starts
            // at x 73 with its bottom 76 px above the row's bottom.
            int outerGutterX = (int) (width * m_OuterGutterXRatio);
            contentX += outerGutterX;
            int outerGutterY = (int) (height * m_OuterGutterYRatio);

            m_EstMinutes.measure(0, 0);
            final int estW = m_EstMinutes.getMeasuredWidth();
            final int estH = m_EstMinutes.getMeasuredHeight();
            contentY = height - outerGutterY - estH;
            m_EstMinutes.layout(contentX, contentY, contentX + estW, contentY + estH);
        }

        @Override
        public void update(ListViewAdapter.BaseDataType data) {
            if (data instanceof Item) {
                Item item = (Item) data;
                String url = item.url;
                // The new ratio applies from the next measure pass.
                m_HeightRatio = item.heightRatio;
                m_ImageControl.update(url);
                doLayout();
            }
        }

        /**
         * Data for the tout row: image URL and height-to-width ratio.
         */
        public static class Item extends ListViewAdapter.BaseDataType {
            String url;
            double heightRatio;

            public Item(String url, double heightRatio) {
                this.url = url;
                this.heightRatio = heightRatio;
            }

            @Override
            public ListViewAdapter.ListItemView create(Context context, View.OnClickListener clickListener) {
                return new PrimaryToutListItemView(context);
            }

            @Override
            public int getType() {
                return 2;
            }
        }
    }

    /**
     * Header bar with a cart button showing the cart total; the button is hidden until update()
     * sees a non-empty cart.
     */
    public static class FoodMenuHeaderBar extends ContentPanel.WidgetHeaderBar {
        /**
         * When true the title ignores the cart button and extends to the right button or the bar's
         * edge.
         */
        public boolean centrTitle = false;
        protected int m_OuterGutterX = 10;
        protected double outerGutterYRatio = 0.1;
        public CartButtonControl cartButton;

        public FoodMenuHeaderBar(ContentPanel contentPanel, View.OnClickListener cartListener) {
            super(contentPanel.getContext());
            m_ContentPanel = contentPanel;

            // The cart button colour is taken from the merch service's configured value.
            FBMerchService fbMerchService = FBMerch.getInstance().fbmService;
            int backColor = fbMerchService.CART_BUTTON_COLOR;
            int titleColor = 0xFFFFFFFF;
            cartButton = new CartButtonControl(getContext(), backColor, titleColor, 5, cartListener);
            addView(cartButton);
            cartButton.setVisibility(View.GONE);

            m_TitleView.setGravity(Gravity.CENTER);
        }

        /**
         * Places the cart button at the right edge, or directly left of the right button when that
         * button has an image, then fits the title between the left button and the nearest visible
         * control to its right.
         */
        @Override
        protected void doLayout(int width, int height)
        {
            super.doLayout(width, height);

            int outerGutterX = Screen.ddpX(m_OuterGutterX);
            int outerGutterY = (int) (outerGutterYRatio * height);
            int contentH = height - outerGutterY * 2;

            // Cart button sits left of the right button when there is one
            cartButton.measure(0, MeasureSpec.makeMeasureSpec(contentH, MeasureSpec.EXACTLY));
            // The height is fixed at 80% of the bar, e.g. 80 px for a 100 px bar with 10 px
            // gutters, and the width is the button's natural width.
            final int cartButtonW = cartButton.getMeasuredWidth();
            final int cartButtonH = cartButton.getMeasuredHeight();
            int x = width - cartButtonW - outerGutterX;
            if (rightBtn != null && rightBtn.getImageWidget() != null) {
                rightBtn.measure(0, 0);
                x = (int) rightBtn.getX() - cartButtonW;
            }
            int y = outerGutterY;
            cartButton.layout(x, y, x + cartButtonW, y + cartButtonH);

            // The first measure gives the title the width left of the cart button when visible,
            // otherwise of the right button or the bar's edge.
            int titleRight = rightBtn != null ? (int) rightBtn.getX() : width;
            if (cartButton != null && cartButton.getVisibility() == View.VISIBLE) {
                titleRight = (int) cartButton.getX();
            }
            m_TitleView.measure(MeasureSpec.makeMeasureSpec(titleRight - leftBtn.getWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));

            if (m_TitleView != null) {
                final int titleH = m_TitleView.getMeasuredHeight();
                final int titleY = y + (contentH - titleH) / 2;
                leftBtn.measure(0, 0);
                // The final title width depends on centrTitle: when false a visible cart button
                // bounds it; when true only the right button or the bar's edge does.
                x = (int) (cartButton != null && cartButton.getVisibility() == View.VISIBLE && !centrTitle ? cartButton.getX()
                        : rightBtn != null ? rightBtn.getX() : width);
                int titleW = x - (int) leftBtn.getX() - leftBtn.getMeasuredWidth();
                int titleTop = leftBtn != null ? leftBtn.getLeft() : 0;
                int titleX = (int) leftBtn.getX() + leftBtn.getMeasuredWidth();
                m_TitleView.layout(titleX, titleY, titleX + titleW, titleY + titleH);
            }
        }

        /**
         * Shows the cart's total price and hides the button for an empty cart; the relayout lets
         * the title use the space that frees up.
         */
        public void update(Cart cart)
        {
            cartButton.update(com.cynetor.vncore.utils.Utils.Str.formatPrice(cart.getTotalPrice()));
            cartButton.setVisibility(cart.isEmpty() ? View.GONE : View.VISIBLE);
            doLayout();
        }
    }

    /**
     * Handles the seat panel shown before a delivery menu. After a save, the menu panel goes onto
     * the stack after afterPanel only when the stadium now holds the user's seat, which
     * ensureContent reads for the aisle; otherwise the seat panel closes.
     */
    private class DeliverySeatListener extends SeatPanel.Listener {

        private ContentPanel afterPanel;

        public DeliverySeatListener(ContentPanel afterPanel) {
            this.afterPanel = afterPanel;
        }

        @Override
        protected void onSave(SeatPanel seatPanel) {
            didChooseInitialUserSeat(seatPanel);
        }

        @Override
        protected void onComplete(SeatPanel seatPanel) {
            seatPanel.closePanel();
        }

        @Override
        protected void onCancel(SeatPanel seatPanel) {
            seatPanel.closePanel();
        }

        private void didChooseInitialUserSeat(SeatPanel seatPanel) {
            if (Stadium.getInstance().getSeat() != null) {
                ContentPanelStack stack = seatPanel.getContentPanelStack();
                stack.pushAfter(MenuPanel.this, afterPanel);
            } else {
                seatPanel.closePanel();
            }
        }
    }

    /**
     * Handles the friend seat panel. A chosen seat is stored on this panel's cart before the menu
     * panel goes onto the stack, because ensureContent takes the aisle from cart.getFriendSeat()
     * when it looks up friend delivery stands.
     */
    private class FriendDeliverySeatListener extends SeatPanel.Listener {

        private ContentPanel afterPanel;

        public FriendDeliverySeatListener(ContentPanel afterPanel) {
            this.afterPanel = afterPanel;
        }


        @Override
        protected void onSave(SeatPanel seatPanel) {
            didChooseInitialFriendSeat(seatPanel);
        }

        @Override
        protected void onComplete(SeatPanel seatPanel) {
            seatPanel.closePanel();
        }

        @Override
        protected void onCancel(SeatPanel seatPanel) {
            seatPanel.closePanel();
        }

        private void didChooseInitialFriendSeat(SeatPanel seatPanel) {
            if (seatPanel.getSeat() != null) {

                cart.setFriendSeat(seatPanel.getSeat());
                ContentPanelStack stack = seatPanel.getContentPanelStack();
                stack.pushAfter(MenuPanel.this, afterPanel);

            } else {
                seatPanel.closePanel();
            }
        }

    }

    /**
     * Handles the friend details form. A result stores friend_name and friend_phone on the cart
     * and pushes a seat panel whose texts use the friend's name; a null result closes the form.
     */
    private class DeliveryFriendDetailListener extends FoodDeliveryFriendDetailsPanel.Listener {

        private ContentPanel afterPanel;

        public DeliveryFriendDetailListener(ContentPanel afterPanel) {
            this.afterPanel = afterPanel;
        }


        @Override
        protected void onResult(FoodDeliveryFriendDetailsPanel deliveryFriendPanel, JSONObject result) {
            if (result != null) {
                String friendName = result.optString("friend_name");
                String phoneNumber = result.optString("friend_phone");
                cart.setFriendName(friendName);
                cart.setFriendPhone(phoneNumber);
                ContentPanelStack stack = deliveryFriendPanel.getContentPanelStack();
                SeatPanel.SeatPanelData seatPanelData = new SeatPanel.SeatPanelData(
                        "Send Food to a Friend",
                        "<b>Please select a seat location for <font color='#AA0000'>"+friendName+
                                "</font></b>",
                        "Now select " + friendName+"'s seat location",
                        "Section or Suite","Send Order to this Location", false, false, "food_friend_delivery");
                stack.push(new SeatPanel(deliveryFriendPanel.getContext(), seatPanelData,
                        new FriendDeliverySeatListener(afterPanel)));
            } else {
                deliveryFriendPanel.closePanel();
            }


        }

        @Override
        protected void onCancel(FoodDeliveryFriendDetailsPanel deliveryFriendPanel) {
            deliveryFriendPanel.closePanel();
        }

    }


    /**
     * Returns true when it shows the confirmation dialog instead of going back. A guest starting a
     * new order is asked when the cart is non-empty and loss is not confirmed. When editing an
     * order, the question comes up whenever the item count differs from the loaded count: with 3
     * items loaded, adding one asks, but swapping one item for another keeps 3 and does not.
     */
    @Override
    public boolean onBackPressed() {
        boolean bHandled = false;
            if (isGuest() && !isOrderLossConfirmed() && (updateOrder == null)) {
                preBack();
                bHandled = true;
            } else if( updateOrder != null && updateOrderItems != cart.getTotalQuantity() ){
                preBack();
                bHandled = true;
            }
            else
            {
                // Otherwise the default back handling runs and false is returned.
                super.onBackPressed();
                bHandled = false;
            }

        return bHandled;
    }

    /**
     * OK marks the loss as confirmed and closes the panel; NO clears the flag, so the next back
     * press asks again. Touching outside the dialog does not dismiss it.
     */
    private void preBack() {
        AlertDialog dlgAlert = new AlertDialog.Builder(getContext()).create();
        dlgAlert.setTitle(getResources().getString(R.string.app_name));
        dlgAlert.setCanceledOnTouchOutside(false);
        dlgAlert.setMessage("You will lose your current order selection. Proceed?");

        dlgAlert.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        mConfirmOrderLoss = true;
                        closePanel();
                    }
                });

        dlgAlert.setButton(AlertDialog.BUTTON_NEUTRAL, "NO",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        mConfirmOrderLoss = false;
                    }
                });
        dlgAlert.show();
    }

    /**
     * Always true here, so a guest check applies unless a subclass overrides it.
     */
    protected boolean isGuest() {
        return true;
    }

    /**
     * A null or empty cart counts as confirmed, since there is nothing to lose.
     */
    protected boolean isOrderLossConfirmed() {
        return ((cart != null) && !cart.isEmpty() ? mConfirmOrderLoss : true);
    }

    /**
     * Empties the cart and refreshes the header and list; detail and cart panels call it when they
     * report a failure.
     */
    protected void clearCart()
    {
        cart.clearAll();

        updateHeaderView();
        updateOrderSummaryView();
        doLayout();
    }



    /**
     * Shows the pickup info panel before the cart. The image URL is the image host, "order/", the
     * stand uuid and ".webp". Completing pops the info panel and opens the cart; cancelling closes
     * this menu panel.
     */
    protected void showExpressPickupInfo() {
        Environments env = Environments.getInstance();
        Environments.Environment endpoint = env.getEnvironment();
        String imageUrl = String.format("%sorder/%s.webp",
                endpoint.getImageServerHost(), cart.getStand().getStandUuid());
        pushContentPanel(new FoodExpressPickupInfoPanel(getContext(), imageUrl,
                new FoodExpressPickupInfoPanel.Listener() {
                    @Override
                    protected void onComplete(FoodExpressPickupInfoPanel linkPanel) {
                        if (linkPanel != null) {
                            linkPanel.getContentPanelStack().pop(false);
                            showCart();
                        }
                    }

                    @Override
                    protected void onCancel(FoodExpressPickupInfoPanel linkPanel) {
                        closePanel();
                    }
                }));
    }




    /**
     * Opens checkout for this cart and any edited order. A custom cart panel is used when the
     * factory returns one; otherwise the default panel also receives the recommendation results.
     * On failure the cart panel is popped and the cart cleared.
     */
    protected void showCart()
    {
        CartPanel.Listener cartListener = new CartPanel.Listener() {
            @Override
            protected void onFailed(CartPanel cartPanel)
            {
                cartPanel.popContentPanel();
                clearCart();
            }
        };
        CartPanel cartPanel = CartPanel.createCustomCartPanel(getContext(), cart, updateOrder, cartListener);
        if(cartPanel == null) {
            cartPanel = new CartPanel(getContext(), cart, updateOrder, m_RecommendedItems,
                    m_RecommendationRequest, cartListener);

        }
        pushContentPanel(cartPanel);
    }


    /**
     * Row for one menu in the menus list: a block image whose height follows the menu's image
     * ratio, with a crowdedness dot and wait text near the bottom. Its tag is the menu, which
     * onClick uses to open that menu.
     */
    public static class MenuListItemView extends ListViewAdapter.ListItemView
    {
        private ImageControl imageControl;

        /**
         * Replaced by the menu's image ratio in update(); applies from the next measure pass.
         */
        private double heightRatio = 0.7;

        protected TextView m_CrowdViewExpress;
        protected ImageView m_IconDotViewExpress;

        public MenuListItemView(Context context, OnClickListener clickListener)
        {
            super(context, clickListener);
            setOnClickListener(clickListener);
            setBackgroundColor(0xFF777777);
            imageControl = ImageControl.create(this, ImageView.ScaleType.CENTER_CROP);
            m_CrowdViewExpress = com.cynetor.vncore.utils.Utils.Label.create(this, "", 16, 0xFF777777, Font.Style.Book);
            m_IconDotViewExpress = com.cynetor.vncore.utils.Utils.Icon.create(this);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            final int width = MeasureSpec.getSize(widthMeasureSpec);
            final int height = (int)(width * heightRatio);

            setMeasuredDimension(width, height);
        }

        @Override
        protected void doLayout(int w, int h)
        {
            int x = 0;
            int y = 0;
            int width = w;
            int height = h;

            imageControl.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            imageControl.layout(x, y, x + width, y + height);

            int iconSize = Screen.ddpY(22);
            int iconW = Screen.ddpX(22);

            // The dot sits a third of the way across the free width and 1.8 icon heights above the
            // bottom.
            x = x + (w - iconW) / 3;
            y = h - ((int) (iconSize * 1.8));
            m_IconDotViewExpress.layout(x, y, x + iconW, y + iconSize);

            m_CrowdViewExpress.measure(0, 0);

            int stringGutter = Screen.ddpX(3);
            // ch and actualHeight reduce to the text height, so the offset centres the text on the
            // icon, e.g. a 44 px icon with 30 px text moves it down 7 px.
            int ch = iconSize - m_CrowdViewExpress.getMeasuredHeight();
            int actualHeight = iconSize - ch;

            x = x + iconW + stringGutter;
            y += (iconSize - actualHeight) / 2;
            m_CrowdViewExpress.layout(x, y, x + m_CrowdViewExpress.getMeasuredWidth(), y + m_CrowdViewExpress.getMeasuredHeight());
        }

        @Override
        public void update(ListViewAdapter.BaseDataType data) {
            if (data instanceof Item) {
                Item item = (Item)data;

                Stand stand = item.stand;
                Menu menu = item.menu;
                if (menu != null) {
                    Configs.ConfigImageSpec imageSpec = menu.getListBlockImageSpec();
                    if (imageSpec != null) {
                        heightRatio = imageSpec.getHeightRatio();
                        imageControl.update(imageSpec.getAbsoluteUrl());
                    }
                }

                // Crowdedness values other than green, yellow or red keep the green dot.
                final int crowdedness = menu.getCrowdedness();
                int resourceId = R.drawable.crowd_green;
                switch(crowdedness){
                    case Stand.Crowdedness.Green:
                        resourceId = R.drawable.crowd_green;
                        break;
                    case Stand.Crowdedness.Yellow:
                        resourceId = R.drawable.crowd_yellow;
                        break;
                    case Stand.Crowdedness.Red:
                        resourceId = R.drawable.crowd_red;
                        break;
                }

                m_IconDotViewExpress.setImageResource(resourceId);

                final int time = menu.getWaitTime();
				// The text always reads "N-minutes wait", including for 1.
				m_CrowdViewExpress.setText(time + "-minutes wait");
                m_CrowdViewExpress.setVisibility(View.VISIBLE);

                setTag(menu);
                doLayout();
            }
        }

        /**
         * Data for a menu row: the stand and one of its menus.
         */
        private static class Item extends ListViewAdapter.BaseDataType
        {
            public Stand stand;
            public Menu menu;

            public Item(Stand stand, Menu menu)
            {
                this.stand = stand;
                this.menu = menu;
            }

            @Override
            public ListViewAdapter.ListItemView create(Context context, View.OnClickListener clickListener)
            {
                return new MenuListItemView(context, clickListener);
            }

            @Override
            public int getType() {
                return 0x9;
            }
        }
    }

    /**
     * Parsed result of the stand-menus request: the stand, all its menus and, when a stand menu
     * uuid was requested, the menu with that uuid.
     */
    public static class StandAndMenues {
        public Stand stand;
        public Menu menu;
        public Menu.List menus;

        /**
         * menus stays null when the JSON has no stand_menus array, and menu stays null when no
         * uuid was asked for or none matches.
         */
        protected StandAndMenues(JSONObject standInfoJSON, String standMenuUuid) {
            JSONArray namedMenusJSON = null;
            stand = Stand.fromJSON(standInfoJSON);

            menu = null;
            menus = null;
            if (standInfoJSON != null) {
                namedMenusJSON = standInfoJSON.optJSONArray("stand_menus");
            }
            if (namedMenusJSON != null) {
                menus = Menu.List.fromJSON(namedMenusJSON);
            }
            if (menus != null && standMenuUuid != null) {
                for (Menu m : menus) {
                    if (m.getStandMenuUuid().equals(standMenuUuid)) {
                        menu = m;
                        break;
                    }
                }
            }
        }

        /**
         * GET request for a stand's menus at the v3 stand_menus endpoint, sent with the user's
         * auth provider.
         */
        public static class Request extends OAuthJsonRequest<StandAndMenues> {
            private String m_menuUuid;

            /**
             * menuUuid is kept only to pick the matching menu while parsing.
             */
            public Request(final String standUuid, String menuUuid, Response.Listener<StandAndMenues> listener) {
                super(Method.GET,
                        String.format("%sv3/stands/%s/stand_menus.json",
                                Environments.getInstance().getEnvironment().getStadiumHost(),
                                standUuid),
                        null,
                        User.getInstance().getUserAuthProvider(),
                        listener,
                        null);
                m_menuUuid = menuUuid;
            }

            /**
             * Every error is turned into a null response, so onResponse also runs on failure and
             * can record that loading finished.
             */
            @Override
            public void deliverError(VolleyError volleyError) {
                deliverResponse(null);
            }

            /**
             * Encoding or JSON errors become Response.error, which Volley routes to deliverError
             * and thus to a null response as well.
             */
            @Override
            protected Response<StandAndMenues> parseNetworkResponse(NetworkResponse networkResponse) {
                Response<StandAndMenues> response = null;
                try {
                    response = Response.success(new StandAndMenues(parseResponseJsonObject(networkResponse), m_menuUuid), HttpHeaderParser.parseCacheHeaders(networkResponse));
                } catch (UnsupportedEncodingException e) {
                    response = Response.error(new ParseError(e));
                } catch (JSONException je) {
                    response = Response.error(new ParseError(je));
                }


                return response;
            }
        }

    }
}
