/*
 * Shows a panel for reporting a delivery problem on an existing order, and sends the selected
 * items as a rush order. On activation it builds its rows once: one checkbox row per non-special
 * order item, a description field and a Send button. It then requests the stand and menu, keeping
 * the content hidden behind a loading control until the response arrives. The static maps of
 * selected items, replacement quantities and per-unit modifier lists are shared by the panel, its
 * rows and the modifiers popup. Send reads those maps, builds a JSON ticket and posts it to the
 * order's rush endpoint, and the result is passed to the Listener.
 */
package com.cynetor.vnfoodmerchandise.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.cynetor.vncore.data.Configs;
import com.cynetor.vncore.data.Environments;
import com.cynetor.vncore.data.Tracker;
import com.cynetor.vncore.data.User;
import com.cynetor.vncore.data.http.Requests;
import com.cynetor.vncore.data.stadium.Menu;
import com.cynetor.vncore.data.stadium.Order;
import com.cynetor.vncore.data.stadium.Product;
import com.cynetor.vncore.data.stadium.Seat;
import com.cynetor.vncore.data.stadium.Stadium;
import com.cynetor.vncore.data.stadium.Stand;
import com.cynetor.vncore.ui.controls.ButtonControl;
import com.cynetor.vncore.ui.controls.LoadingControl;
import com.cynetor.vncore.ui.core.BaseView;
import com.cynetor.vncore.ui.core.ContentPanel;
import com.cynetor.vncore.ui.core.ListItem;
import com.cynetor.vncore.utils.Screen;
import com.cynetor.vncore.utils.Utils;
import com.cynetor.vncore.utils.CyneTorLog;
import com.cynetor.vncore.utils.Font;
import com.cynetor.vnfoodmerchandise.R;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FoodOrderProblemPanel extends ContentPanel implements Response.Listener<MenuPanel.StandAndMenues> {
    /**
     * Gutters are in design units and are converted to pixels with Screen.ddpX and Screen.ddpY
     * when the padding is set.
     */
    protected static final int m_OuterGutterX = 20;
    protected static final int m_OuterGutterY = 20;
    /**
     * Holds the item UUIDs whose row checkbox is checked. It is static so the static nested
     * ProductListItemView rows can write to it.
     */
    protected static HashSet<String> m_SelectedItems = new HashSet<>();
    /**
     * Maps an item UUID to the replacement quantity typed in its row. Each row seeds its entry
     * when its constructor sets the quantity text.
     */
    protected static HashMap<String, Integer> m_ReplaceQuantities = new HashMap<>();
    /**
     * Keyed by menu item UUID rather than item UUID and holds one modifier list per unit, so two
     * order items with the same menu item share one entry.
     */
    protected static HashMap<String, ArrayList<Order.ModifierItem.List> > modifiersQuantities = new HashMap<>();

    protected LoadingControl m_LoadingControl;
    protected ScrollView m_ContentScrollView;
    protected LinearLayout m_ContentLayoutView;
    protected EditText m_Edit;
    protected ButtonControl m_SendButton;
    protected TextView m_LabelStatus;
    /**
     * Holds the in-flight stand/menu request and is cleared once onResponse runs.
     */
    protected Request<?> m_MenusRequest;
    private Stand m_Stand;
    /**
     * Menu from the last successful response. didModify looks up products in it and passes a null
     * product while it is unset.
     */
    private Menu m_Menu;
    private Menu.List m_Menus;

    // Configuration
    protected Order m_Order;
    /**
     * When null, a successful send closes the popup and the back key falls through to the default
     * handling.
     */
    protected Listener m_Listener = null;

    protected TextWatcher m_TextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {
        }

        @Override
        public void onTextChanged(CharSequence s, int i, int i1, int i2) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * Builds only the frame: the header bar, a scroll view wrapping a vertical layout, and the
     * loading control. The rows are added later by activate.
     */
    private FoodOrderProblemPanel(Context context) {
        super(context);

        m_HeaderBar = ContentPanel.HeaderBar.create(this, "");

        m_ContentLayoutView = new LinearLayout(getContext());
        m_ContentLayoutView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        m_ContentLayoutView.setOrientation(LinearLayout.VERTICAL);
        m_ContentLayoutView.setPadding(Screen.ddpX(m_OuterGutterX), Screen.ddpY(m_OuterGutterY), Screen.ddpX(m_OuterGutterX), Screen.ddpY(m_OuterGutterY));
        m_ContentLayoutView.setBackgroundColor(m_BackgroundColor);

        m_ContentScrollView = new ScrollView(getContext());
        m_ContentScrollView.addView(m_ContentLayoutView);
        addView(m_ContentScrollView);

        m_LoadingControl = LoadingControl.create(this, "");
    }

    /**
     * The order must be non-null, because activate reads its stand and menu UUIDs without a check.
     */
    public FoodOrderProblemPanel(Context context, Order order, Listener listener) {
        this(context);

        m_Order = order;

        ((WidgetHeaderBar)m_HeaderBar).getTitleView().setText("Delivery Problem");

        setListener(listener);
    }

    @Override
    public void activate() {
        super.activate();

        // Rows are built only on the first activation, so later activations keep the existing
        // views and their entered values.
        if (m_ContentLayoutView.getChildCount() == 0) {
            buildContentList();
        }

        // Hides the content and shows the loading message until onResponse makes the content
        // visible again.
        buildLoadingContent("Loading Stand Menu");
        // Retrieve Menu Information for the Stand
        m_MenusRequest = new MenuPanel.StandAndMenues.Request(m_Order.getStandUuid(), m_Order.getStandMenuUuid(), this);
        Requests.getInstance().getQueue().add(m_MenusRequest);
    }

    @Override
    public void deactivate() {
        super.deactivate();
    }

    /////////////////////////////////////////////////////////////////////////
    // Layout
    /////////////////////////////////////////////////////////////////////////
    @Override
    protected void doLayout(int contentWidth, int contentHeight) {
        // The header takes its design height at the top and the scroll view gets the rest. For
        // example, an 800px content height with a 100px header leaves 700px, and the remainder is
        // clamped to zero if the header is taller.
        int x = 0, y = 0, w = contentWidth, h = contentHeight;
        if (m_HeaderBar != null) {
            int hdrH = Screen.ddpY(m_HeaderBar.m_ContentHeight);
            m_HeaderBar.layout(x, y, x + w, y + hdrH);
            y += hdrH;
            h = Math.max(h - hdrH , 0);
        }

        m_ContentScrollView.layout(x, y, x + w, y + h);

        // Exact width but unspecified height lets the inner layout grow to fit all rows, so the
        // scroll view can scroll it.
        m_ContentLayoutView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.UNSPECIFIED);
        m_ContentLayoutView.layout(0, 0, w, m_ContentLayoutView.getMeasuredHeight());

        m_LoadingControl.measure(0, 0);
        m_LoadingControl.layout(0, 0, w, h);
    }

    /////////////////////////////////////////////////////////////////////////
    // Public methods
    /////////////////////////////////////////////////////////////////////////
    public Listener getListener() {
        return m_Listener;
    }

    public void setListener(Listener listener)  {
        m_Listener = listener;
    }

    /**
     * Both onDone and onCancel route to onComplete with a null UUID, and the default onComplete
     * pops this panel. Subclasses override these to react to the outcome.
     */
    public static class Listener {
        protected void onDone(FoodOrderProblemPanel panel) {
            onComplete(panel, null);
        }

        protected void onCancel(FoodOrderProblemPanel panel) {
            onComplete(panel, null);
        }

        protected void onComplete(FoodOrderProblemPanel panel, String orderUuid)  {
            panel.popContentPanel();
        }
    }

    /**
     * Each Modify label carries its Order.Item as its tag. Clicks from views without such a tag
     * are ignored.
     */
    private View.OnClickListener modListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Object object = view.getTag();
            if (object != null && object instanceof Order.Item) {
                Order.Item item = (Order.Item)object;
                didModify(item);
            }
        }
    };

    /////////////////////////////////////////////////////////////////////////
    // Internal Implementation
    /////////////////////////////////////////////////////////////////////////
    private void buildLoadingContent(String text) {
        // Hide Fields
        m_ContentLayoutView.setVisibility(View.GONE);

        // Show Loading Message
        m_LoadingControl.setText(text);
        m_LoadingControl.setVisibility(View.VISIBLE);

        // Layout Immediately
        doLayout();
    }

    /**
     * Rows are added top to bottom in display order. The prompt comes first, then one
     * ProductListItemView per order item, the description field, the status label and the Send
     * button.
     */
    protected void buildContentList() {
        m_ContentLayoutView.addView(new ListItem.Spacing(getContext(), 25));

        Utils.Label.create(m_ContentLayoutView, "Please select the menu items and quantities that should be replaced:", 24, 0xff191919, Font.Style.Book, true);

        m_ContentLayoutView.addView(new ListItem.Spacing(getContext(), 25));

        // Order Items
        if (m_Order != null) {
            for (Order.Item item : m_Order.getItems()) {
                // Special-type items get no row, so they can never be selected or sent.
                if (item.isSpecialType() == false) {
                    m_ContentLayoutView.addView(new ProductListItemView(getContext(), item, modListener));

                    if (item.getModifiers() != null) {
                        // Only the outer list is copied, so the per-unit inner lists are still the
                        // order item's own objects.
                        modifiersQuantities.put(item.getMenuItemUuid(), new ArrayList<>(item.getModifiers()));
                    }
                }
            }

            m_ContentLayoutView.addView(new ListItem.Spacing(getContext(), 25));
        }

        Utils.Label.create(m_ContentLayoutView, "Please enter a short description of the problem:", 24, 0xff191919, Font.Style.Book, true);

        m_ContentLayoutView.addView(new ListItem.Spacing(getContext(), 25));

        m_Edit = Utils.Edit.create(m_ContentLayoutView, "", 24, 0xff191919, Font.Style.Book, Gravity.TOP | Gravity.LEFT);
        m_Edit.setInputType(InputType.TYPE_CLASS_TEXT);
        m_Edit.setHint("Describe Problem Here");
        m_Edit.setHintTextColor(0xff7f7f7f);
        m_Edit.setLines(4);
        m_Edit.addTextChangedListener(m_TextWatcher);

        m_ContentLayoutView.addView(new ListItem.Spacing(getContext(), 15));

        // Starts empty; setStatus later writes the progress or error text here.
        m_LabelStatus = Utils.Label.create(m_ContentLayoutView, "", 18, 0xffbfbfbf, Font.Style.Regular);

        m_ContentLayoutView.addView(m_SendButton = new ButtonControl(getContext(), "Send", m_SendClickListener));

        m_ContentLayoutView.addView(new ListItem.Spacing(getContext(), 25));

        // Layout
        doLayout();
    }

    /**
     * Runs on the request queue's callback. A null entry leaves the previous stand and menu in
     * place, but the content is shown either way.
     */
    @Override
    public void onResponse(MenuPanel.StandAndMenues entry) {
        // Update State
        m_MenusRequest = null;

        // Process
        if (entry != null) {
            // Update State
            m_Stand = entry.stand;
            m_Menu = entry.menu;
            m_Menus = entry.menus;
        }

        m_LoadingControl.setVisibility(View.GONE);
        m_ContentLayoutView.setVisibility(View.VISIBLE);
    }

    protected void setStatus(String text, int color) {
        m_LabelStatus.setText(text);
        m_LabelStatus.setTextColor(color);
    }

    /**
     * Builds the rush ticket from the reason text, the selected items, and seat, location and
     * friend data as configured, then posts it.
     */
    private void sendOrder(String orderItemsJson) {
        // Build Url
        Environments.Environment environment = Environments.getInstance().getEnvironment();
        String stadiumHost = (environment != null ? environment.getStadiumHost() : null);
        // Nothing is inserted between the host and the path, so the stadium host must already end
        // with a slash.
        String url  = String.format("%sv2/orders/%s/rush.json", stadiumHost, m_Order.getOrderUuid());

        // Build Ticket
        String reason = (m_Edit.getText() != null ? m_Edit.getText().toString() : "");

        // Build Seat/Location String
        int serviceType = m_Order.getVendorType();
        Configs.StandSettings standSettings = Configs.getInstance().getConfig().getStandSettings();
        String seatText = null;
        // The seat key is added only when the stand settings enable seat locations and a seat with
        // JSON is available.
        if (standSettings.isUsesSeatLocation()) {
            // Service type 3 uses the order's own seat, others the current stadium seat
            Seat seat = (serviceType == Stand.Type.FriendDelivery ? m_Order.getSeat() : Stadium.getInstance().getSeat());
            JSONObject seatJson = (seat != null ? seat.toJSON() : null);
            seatText = (seatJson != null ? "\"seat\": "+seatJson : null);
        }

        // Build Location String
        String locationText = null;
        // Location is sent only for Delivery orders with Meridian location enabled, and only when
        // the tracker reports a current location.
        if (standSettings.isUsesMeridianLocation() && serviceType == Stand.Type.Delivery) {
            JSONObject location = Tracker.getInstance().getCurrentLocation();
            locationText = (location != null ? "\"location\": "+location : null);
        }


        // Build Friend info
        String friendName = null;
        String friendPhone = null;
        // Friend name and phone are taken only for FriendDelivery orders. A null value omits its
        // key.
        if (serviceType == Stand.Type.FriendDelivery) {
            friendName = m_Order.getFriendName();
            friendPhone = m_Order.getFriendPhone();
        }

        // Build
        String ticketJson =
                "{"+
                "\"reason\":" + JSONObject.quote(reason) + ","+
                "\"stand_menu_uuid\":\"" + m_Order.getStandMenuUuid() +"\","+
                "\"order_menu_items\":[" + orderItemsJson + "]," +
                ((seatText!=null) ? seatText+"," : (""))+
                ((locationText!=null) ? locationText+"," : (""))+
                ((friendName!=null) ? "\"friend_name\": " + JSONObject.quote(friendName)+", " : (""))+
                ((friendPhone!=null) ? "\"friend_phone\": " + JSONObject.quote(friendPhone)+", " : (""))+
                "\"email\":" + JSONObject.quote(String.valueOf(m_Order.getEmail())) +
                "}";

        // Show Processing
        setStatus("Processing...", 0xffbfbfbf);

        // Send
        int timeout = 10000;
        int retrys = 0;

        // Logs the full ticket body under the "modifiers" tag.
        CyneTorLog.d("modifiers",ticketJson);

        // The response is routed to onReportProblemComplete, which decides between success and an
        // error status.
        Requests.getInstance().getQueue().add(new FoodOrderTicketPanel.OrderRequest(url, ticketJson, User.getInstance().getUserAuthProvider(), new Response.Listener<FoodOrderTicketPanel.OrderResponse>() {
            @Override
            public void onResponse(FoodOrderTicketPanel.OrderResponse response) {
                onReportProblemComplete(response);
            }
        }), timeout, retrys);
    }

    /**
     * Only HTTP 200 or 201 count as success. Success marks the order as problem-reported before
     * notifying the listener with the UUID of the returned order, which may be null. A null
     * response changes nothing, so the status stays at "Processing...".
     */
    private void onReportProblemComplete(FoodOrderTicketPanel.OrderResponse response) {
        if (response != null) {
            int code = response.getResponseCode();
            if (code == HttpURLConnection.HTTP_OK || code == HttpURLConnection.HTTP_CREATED) {
                setStatus("Succeeded!", 0xffffffff);
                m_Order.setOrderProblemReported();

                // Finish
                if (m_Listener != null) {
                    Order order = response.getOrder();
                    String orderUuid = (order != null ? order.getOrderUuid() : null);
                    m_Listener.onComplete(this, orderUuid);
                } else {
                    closePopupPanel();
                }
            } else {
                setStatus("Sorry, unable to place rush order. Please check your connection.", 0xffff0000);
            }
        }
    }

    /**
     * With a listener present the back key is consumed and handled as a cancel, which by default
     * pops the panel.
     */
    @Override
    public boolean onBackPressed() {
        if (m_Listener != null) {
            m_Listener.onCancel(this);
            return true;
        }

        return super.onBackPressed();
    }

    /**
     * Validates input and assembles the order_menu_items entries before calling sendOrder. An
     * empty description is rejected before any item is examined.
     */
    protected View.OnClickListener m_SendClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Build Post Data
            String reason = (m_Edit.getText() != null ? m_Edit.getText().toString() : "");
            if (reason.length() == 0) {
                alertError("You must enter a description for the item(s) that are missing or damaged.");
            } else {
                StringBuilder builder = new StringBuilder();
                if (m_Order != null) {
                    for (Order.Item item : m_Order.getItems()) {
                        if (m_SelectedItems.contains(item.getItemUuid())) {
                            // An entry exists for every row, because each row's constructor sets
                            // its quantity text and the watcher stores it.
                            int rqty = m_ReplaceQuantities.get(item.getItemUuid());
                            // A replacement quantity must stay between 1 and the item's original
                            // quantity. The first item outside that range raises an alert and ends
                            // the loop.
                            if (rqty > item.getQuantity()) {
                                alertError("Quantities cannot be greater than your original order");
                                break;
                            }
                            if (rqty < 1) {
                                alertError("Quantities cannot be 0");
                                break;
                            }
                            // Modifiers become an array of arrays with one inner array per unit.
                            // For example, lists [[A×1],[B×2]] become
                            // [[{"menu_item_uuid":"A","quantity":1}],[{"menu_item_uuid":"B","quantity":2}]].
                            JSONArray outerModifiers = new JSONArray();
                            ArrayList<Order.ModifierItem.List> modifiers = modifiersQuantities.get(item.getMenuItemUuid());
                            if (modifiers != null) {
                                try {
                                    for (Order.ModifierItem.List modItems : modifiers) {
                                        JSONArray innerModifiers = new JSONArray();
                                        for (Order.ModifierItem modifierItem : modItems) {
                                            JSONObject modifierJSONItem = new JSONObject();
                                            modifierJSONItem.put("menu_item_uuid", modifierItem.getMenuItemUuid());
                                            modifierJSONItem.put("quantity", modifierItem.getQuantity());
                                            innerModifiers.put(modifierJSONItem);
                                        }
                                        outerModifiers.put(innerModifiers);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            // Every entry is followed by ", ", and the final two characters are
                            // cut off below. For example, "{a}, {b}, " becomes "{a}, {b}".
                            builder.append("{\"modifiers\":" + outerModifiers + ", \"menu_item_uuid\": \"" + item.getMenuItemUuid() + "\", \"quantity\": " + rqty + "}");
                            builder.append(", ");
                        }
                    }
                }
                // An empty builder means no row was selected.
                if (builder.length() > 0) {
                    String orderItems = builder.substring(0, builder.length() - 2);

                    // Send
                    sendOrder(orderItems);
                } else {
                    alertError("Please select at least one item for your order.");
                }

                // Runs after any click with a non-empty description, whether or not a request was
                // sent.
                Utils.Keyboard.hide(m_SendButton);
            }
        }
    };

    /**
     * A null message shows nothing. The dialog is titled with the app name, and its OK button has
     * no handler, so it only dismisses.
     */
    protected void alertError(String msg) {
        if (msg != null) {
            AlertDialog messageAlert = new AlertDialog.Builder(getContext()).create();
            messageAlert.setTitle(getResources().getString(R.string.app_name));
            messageAlert.setMessage(msg);
            messageAlert.setButton(DialogInterface.BUTTON_POSITIVE, "OK", (DialogInterface.OnClickListener) null);
            messageAlert.show();
        }
    }

    /**
     * Applies the same 1 to original-quantity check as Send before opening the modifiers popup.
     * The popup receives the menu's product, null if the menu is not loaded, and the current
     * per-unit modifier lists.
     */
    private void didModify(Order.Item item) {
        // Prepare Popup
        int replaceQty = m_ReplaceQuantities.get(item.getItemUuid());
        if (replaceQty > item.getQuantity()) {
            alertError("Quantities cannot be greater than your original order");
        } else if (replaceQty < 1) {
            alertError("Quantities cannot be 0");
        } else {
            Product product = (m_Menu == null ? null : m_Menu.getProduct(item.getMenuItemUuid()));
            ArrayList<Order.ModifierItem.List> modifiedData = modifiersQuantities.get(item.getMenuItemUuid());
            FoodOrderProblemModifiersPanel modifiersPanel = new FoodOrderProblemModifiersPanel(getContext(), item, product, modifiedData, new FoodOrderProblemModifiersPanel.Listener() {
                protected void onComplete(FoodOrderProblemModifiersPanel panel, Order.Item orderItem, ArrayList<Order.ModifierItem.List> modifiedData) {
                    // Proceed
                    panel.replacePopupPanel(FoodOrderProblemPanel.this);
                    modifiersQuantities.put(orderItem.getMenuItemUuid(), modifiedData);
                }
            });

            replacePopupPanel(modifiersPanel);
        }
    }

    /**
     * Base row with a white background pane inset by the outer gutter. It can also draw a top
     * splitter whose gradient fades into the background color at both ends.
     */
    public static class ListItemView extends BaseView {
        protected View m_BgPaneView = null;
        protected View m_TopSplitterView = null;
        protected int m_BackgroundColor = 0xffe2e4e5;
        protected int m_OuterGutterX = 0;
        protected int m_InnerGutterX = 10;
        protected int m_SplitterHeight = 2;
        protected int m_ContentHeight = 0;

        public ListItemView(Context context, boolean splitterTop) {
            super(context);

            m_BgPaneView = Utils.Splitter.create(this, new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,new int[] {0xffffffff, 0xffffffff, 0xffffffff}));
            if (splitterTop) {
                m_TopSplitterView = Utils.Splitter.create(this, new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,new int[] {m_BackgroundColor, 0xff777777, m_BackgroundColor}));
            }
        }

        /**
         * The height spec is ignored. Height always comes from m_ContentHeight through
         * AppView.getViewHeight and ddpY, and width takes the offered size.
         */
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Calculate Dimensions
            int w = MeasureSpec.getSize(widthMeasureSpec), h = Screen.ddpY(Utils.AppView.getViewHeight(m_ContentHeight));
            setMeasuredDimension(w, h);
        }

        /////////////////////////////////////////////////////////////////////////
        // Layout
        /////////////////////////////////////////////////////////////////////////
        @Override
        protected void doLayout(int contentWidth, int contentHeight) {
            super.doLayout(contentWidth, contentHeight);

            int splitterH = Screen.ddpY(m_SplitterHeight);

            // The pane is inset by the gutter on both sides. With the default gutter of 0 it spans
            // the full width.
            int x = Screen.ddpX(m_OuterGutterX), y = 0, w = contentWidth - x * 2, h = contentHeight;
            m_BgPaneView.layout(x, y, x + w, y + h);

            if (m_TopSplitterView != null) {
                // The splitter ignores the gutter and spans the full width at the top, at the
                // converted splitter height.
                m_TopSplitterView.layout(0, 0, contentWidth, splitterH);
            }
        }

        /**
         * Empty hooks that do nothing in this base row.
         */
        public void updateCart() {
        }

        public void updateSeat() {
        }

    }

    /**
     * Content height equals the splitter height, so the row is just the dividing line.
     */
    public static class SplitterListItemView extends ListItemView {
        public SplitterListItemView(Context context) {
            super(context, true);

            m_ContentHeight = m_SplitterHeight;
        }
    }

    /**
     * Item row with a selection checkbox on the left, the item name, an optional Modify label
     * after the name, and a fixed-width quantity field on the right.
     */
    public static class ProductListItemView extends ListItemView {
        /**
         * Width of the quantity field in design units.
         */
        protected static int m_QuantityW = 60;

        protected CheckBox m_PriceView = null;
        protected TextView m_TitleView = null;
        protected EditText m_QuantityView = null;
        protected TextView modifyLabel = null;
        protected Order.Item m_OrderItem = null;
        private View.OnClickListener modifyListener;

        public ProductListItemView(Context context, Order.Item orderItem, View.OnClickListener modifyListener) {
            super(context, false);

            m_ContentHeight = 60;
            m_OrderItem = orderItem;
            this.modifyListener = modifyListener;

            // create must run before update, since update writes into the views it makes. update's
            // setText also fires m_QtyWatcher, which seeds this item's replacement quantity.
            create();

            update();
        }

        protected void create() {
            m_PriceView = Utils.Check.create(this, "", 32, 0xff7f7f7f, Font.Style.Regular);
            // Toggles this item's UUID in the shared selection set, then calls update to show or
            // hide Modify. update also rewrites the field with the original quantity, which
            // through the watcher resets the stored replacement quantity.
            m_PriceView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    CheckBox checkBox = (CheckBox)view;
                    if (checkBox.isChecked()) {
                        m_SelectedItems.add(m_OrderItem.getItemUuid());
                    } else {
                        m_SelectedItems.remove(m_OrderItem.getItemUuid());
                    }

                    update();
                }
            });

            m_TitleView = Utils.Label.create(this, "", 20, 0xff7f7f7f, Font.Style.Regular, true);

            m_QuantityView  = Utils.Edit.create(this, "", 20, 0xff7f7f7f, Font.Style.Regular, Gravity.RIGHT);
            m_QuantityView.setInputType(InputType.TYPE_CLASS_NUMBER);
            m_QuantityView.addTextChangedListener(m_QtyWatcher);
            m_QuantityView.setBackgroundColor(0xffa5acaf);

            modifyLabel = Utils.Label.create(this, "Modify", 20, 0xff2552ed, Font.Style.Regular);
            modifyLabel.setOnClickListener(modifyListener);
            // The tag lets the panel's modListener recover which order item was clicked.
            modifyLabel.setTag(m_OrderItem);
            modifyLabel.setVisibility(View.GONE);
        }

        /////////////////////////////////////////////////////////////////////////
        // Layout
        /////////////////////////////////////////////////////////////////////////
        @Override
        protected void doLayout(int contentWidth, int contentHeight) {
            // The checkbox sits at the left gutter and the quantity field at the right gutter,
            // both centred vertically. The title gets whatever width remains.
            super.doLayout(contentWidth, contentHeight);

            int x = 0, y = 0, txtW = 0, qtyW = 0;
            int innerGutterX = Screen.ddpX(m_InnerGutterX);

            m_PriceView.measure(0, 0);
            int pW = m_PriceView.getMeasuredWidth(), pH = m_PriceView.getMeasuredHeight();

            x += innerGutterX; y = (contentHeight - pH) / 2;
            m_PriceView.layout(x, y, x + pW, y + pH);

            qtyW = Screen.ddpX(m_QuantityW);
            m_QuantityView.measure(MeasureSpec.makeMeasureSpec(qtyW, MeasureSpec.EXACTLY), 0);

            int qW = m_QuantityView.getMeasuredWidth(), qH = m_QuantityView.getMeasuredHeight();
            int mW=0, mH=0;

            if(modifyLabel.getVisibility()== View.VISIBLE) {
                modifyLabel.measure(0, 0);
                mW = modifyLabel.getMeasuredWidth();
                mH = modifyLabel.getMeasuredHeight();
            }

            // Four gutters are reserved along with the checkbox, Modify and quantity widths. For
            // example, 600 − (40 + 0 + 4·10 + 60) = 460px for the title.
            txtW = contentWidth - (pW + mW + innerGutterX * 4 + qW);
            m_TitleView.measure(MeasureSpec.makeMeasureSpec(txtW, MeasureSpec.EXACTLY), 0);

            int tW = m_TitleView.getMeasuredWidth(), tH = m_TitleView.getMeasuredHeight();

            x += innerGutterX + pW; y = (contentHeight - tH)/2;
            m_TitleView.layout(x, y, x + tW, y + tH);

            // Modify is placed directly after the title. When it is hidden, mW and mH stay 0 and
            // it is laid out with zero size.
            int mX = x + tW, mY = (contentHeight)/2 - mH /2;
            modifyLabel.layout(mX, mY, mX + mW, mY + mH);

            x = contentWidth - qW - innerGutterX; y = (contentHeight - qH)/2;
            m_QuantityView.layout(x, y, x + qW, y + qH);
        }

        /////////////////////////////////////////////////////////////////////////
        // Update
        /////////////////////////////////////////////////////////////////////////
        protected void update() {
            // An original quantity of 1 disables the field, since 1 is then the only valid
            // replacement.
            m_QuantityView.setText((m_OrderItem != null) ? String.valueOf(m_OrderItem.getQuantity()) : null);
            if(m_OrderItem != null && m_OrderItem.getQuantity() == 1){
                m_QuantityView.setEnabled(false);
            }

            m_TitleView.setText((m_OrderItem != null) ? m_OrderItem.getName() : null);
            // Modify is offered only for a checked item that has at least one modifier list.
            boolean shouldShowModify = (m_OrderItem.getModifiers()!= null && m_OrderItem.getModifiers().size() > 0 &&
                    m_PriceView.isChecked());
            modifyLabel.setVisibility(shouldShowModify ? View.VISIBLE : View.GONE);
            modifyLabel.setTag(m_OrderItem);
        }

        /////////////////////////////////////////////////////////////////////////
        // Quantity
        /////////////////////////////////////////////////////////////////////////
        protected TextWatcher m_QtyWatcher = new TextWatcher()   {
            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {
                // Clearing the field stores 0, which both Send and Modify then reject.
                if (s != null && s.length() > 0) {
                    updateReplaceQuantity(s.toString());
                } else {
                    updateReplaceQuantity("0");
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };

        /**
         * Stores the parsed quantity and keeps modifier lists for the first qty units. For
         * example, with 3 lists and qty 2 the first two are stored. The trim starts from the
         * item's original lists, so it replaces any lists edited in the popup, while 0 or a
         * quantity above the list count leaves the entry as it was.
         */
        protected void updateReplaceQuantity(String svalue) {
            int qty = Integer.parseInt(svalue);
            m_ReplaceQuantities.put(m_OrderItem.getItemUuid(), qty);
            ArrayList<Order.ModifierItem.List> modifiers = m_OrderItem.getModifiers();
            if (modifiers != null) {
                if (qty > 0 && qty <= modifiers.size() ) {
                    ArrayList<Order.ModifierItem.List> newModifiers = new ArrayList<>();
                    for (int index = 0; index < qty; index++) {
                        newModifiers.add(modifiers.get(index));
                    }
                    modifiersQuantities.put(m_OrderItem.getMenuItemUuid(), newModifiers);
                }
            }
        }
    }
}
