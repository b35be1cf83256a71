/*
 * Shows a pickup order as a card whose widgets and meta text come from a configured content panel,
 * choosing the state definition that matches the order's current state, product type and service
 * type. While the panel is active, a stadium listener swaps in the fresh copy of the same order
 * and either refreshes meta content or reinitializes the card when its card_state string changes.
 * Local values such as status, number, QR bitmap, stand, client and items are placed in
 * metaDataContent for the widgets. Confirming the cancel dialog posts a cancel request whose
 * response marks the order cancelled and pops the panel stack to root.
 */
package com.cynetor.stadium.ui.cardpanels;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.View;

import com.android.volley.Request;
import com.android.volley.Response;
import com.cynetor.stadium.R;
import com.cynetor.stadium.ui.gameday.OrderBackView;
import com.cynetor.stadium.ui.gameday.cards.Card;
import com.cynetor.vncore.data.Analytics;
import com.cynetor.vncore.data.Configs;
import com.cynetor.vncore.data.Environments;
import com.cynetor.vncore.data.User;
import com.cynetor.vncore.data.http.Http;
import com.cynetor.vncore.data.http.OAuth;
import com.cynetor.vncore.data.http.Requests;
import com.cynetor.vncore.data.stadium.Order;
import com.cynetor.vncore.data.stadium.Product;
import com.cynetor.vncore.data.stadium.Stadium;
import com.cynetor.vncore.data.stadium.Stand;
import com.cynetor.vncore.ui.controls.widgets.Widget;
import com.cynetor.vncore.ui.panels.CardWidgetsPanel;
import com.cynetor.vncore.utils.Utils;
import com.cynetor.vncore.utils.CyneTorLog;
import com.cynetor.vnexplore.ui.ExploreStadiumNavigatePanel;

import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PickupCardWidgetsPanel extends CardWidgetsPanel
{
    /**
     * Replaced by onOrdersChanged with the latest instance having the same uuid; read by almost
     * every method here.
     */
    private Order order;
    /**
     * Last order number used to build qrBitmap, kept so the QR image is rebuilt only when the
     * number changes.
     */
    private String orderNumber;
    private Bitmap qrBitmap;
    /**
     * card_state of the last initialized state; reset to null by clearCard so the next updateCard
     * does a full reinit.
     */
    private String cardState;
    /**
     * Non-null only while a cancel request is pending; cancelOrder uses it to avoid posting twice,
     * and didLoad or deactivate clears it.
     */
    private Http.JsonRequest cancelOrderRequest;

    /**
     * Keys under which initCardLocalMetaContent stores its values in metaDataContent.
     */
    public class WidgetMetaTextKeys {
        public final static String ORDER_STATUS = "order_status";
        public final static String ORDER_NUMBER = "order_number";
        public final static String ORDER_QR_CODE = "order_qrcode";
        public final static String STAND_NAME = "stand_name";
        public final static String STAND_LOCATION = "stand_location";
        public final static String CLIENT_NAME = "client_name";
        public final static String ORDER_ITEMS_WITH_QUANTITY = "order_items_with_quantity";
        public final static String ORDER_ITEMS_WITHOUT_QUANTITY = "order_items_without_quantity";
    }

    /**
     * Action names handled in onAction; CANCEL_ORDER also drives widget visibility in
     * updateCommandWidget.
     */
    public class PickupWidgetCommands {
        public final static String CANCEL_ORDER = "cancel_order";
        public final static String DIRECTIONS = "directions";
    }

    public PickupCardWidgetsPanel(Context context, JSONObject contentData, Order order) {
        super(context, contentData);
        this.order = order;
    }

    @Override
    public void activate() {
        super.activate();
        // Registered here and removed in deactivate, so order updates reach this card only while
        // it is active.
        Stadium.getInstance().addListener(stadiumListener);
    }

    @Override
    public void deactivate() {
        super.deactivate();
        Stadium.getInstance().removeListener(stadiumListener);

        // Cancelling and clearing the pending request lets a later cancelOrder start a fresh one.
        if (cancelOrderRequest != null) {
            cancelOrderRequest.cancel();
            cancelOrderRequest = null;
        }
    }

    /**
     * Returns the entry named after the order's current state inside the matching states
     * definition, or null when there is no card data, no states definition or no entry for that
     * state.
     */
    @Override
    protected JSONObject getState() {
        JSONObject state;
        if (cardData == null) {
            state = null;
        }
        else {
            // check order states structure.  It can be an object with 'states' member at the root
            // or an array of different states objects based on order type
            JSONObject orderStates = getOrderStatesData(cardData);

            String orderState = Order.State.toString(order.getOrderState());
            state = orderStates != null ? orderStates.optJSONObject(orderState) : null;
        }
        return state;
    }

    /**
     * order_states is either an object used as-is or an array of definitions. In the array, a
     * definition matches when its product type is Unknown or equals the order's, and its
     * service_type is empty or equals the order's service type name ignoring case; the first match
     * wins. For example, with [a def naming another product type, a def with no product type and
     * the order's service type], the first is skipped and the second's states are returned. With
     * no match, the first def's states are used.
     */
    private JSONObject getOrderStatesData(JSONObject cardData) {

        JSONObject statesData;
        Object statesObject = cardData.opt("order_states");
        if (statesObject instanceof JSONObject) {
            statesData = (JSONObject)statesObject;
        }
        else if (statesObject instanceof JSONArray) {

            JSONArray statesArray = (JSONArray)statesObject;
            for (int iDef = 0; iDef < statesArray.length(); iDef++) {
                JSONObject def = statesArray.optJSONObject(iDef);

                // first define what product type data we are looking for
                String productTypeName = def.optString("product_type");
                // A product_type that yields Unknown makes the definition apply to every product
                // type.
                int productType = Product.Type.fromString(productTypeName);
                if (productType != Product.Type.Unknown && productType != order.getProductType()) {
                    continue;
                }

                // then check api names
                String serviceType = def.optString("service_type");
                // An empty service_type matches any service.
                if (Utils.Str.lenght(serviceType) > 0 && !serviceType.equalsIgnoreCase(order.getServiceTypeName())) {
                    continue;
                }

                // now we have the one
                return def.optJSONObject("states");
            }

            // if no def for a particular product, take the first state data
            JSONObject firstDef = statesArray.optJSONObject(0);
            statesData = firstDef != null ? firstDef.optJSONObject("states") : null;
        }
        else {
            statesData = null;
        }
        return statesData;
    }

    @Override
    protected void clearCard() {
        super.clearCard();

        cardState = null;
    }

    @Override
    protected void initCardState(JSONObject stateData) {
        super.initCardState(stateData);

        // Recorded so updateCard can tell a content-only refresh from a real state change;
        // commands are recomputed after the base class has set up the new state.
        cardState = stateData.optString("card_state");
        updateCommands();
    }

    /**
     * Same card_state means only meta params and command visibility are refreshed; a different or
     * null cardState triggers full reinitialization. Null state data leaves the card as it is.
     */
    private void updateCard() {
        JSONObject stateData = getState();
        if (stateData != null) {
            String cardState = stateData.optString("card_state");
            if (this.cardState != null && this.cardState.equals(cardState)) {
                // just update content
                initCardMetaContent(stateData.optJSONObject("meta_params"));
                updateCommands();
            }
            else {
                // state change
                initCardState(stateData);
            }
        }
    }

    @Override
    protected void initCardLocalMetaContent() {
        // add local meta text here
        String orderStatus = Order.State.toDisplayString(order.getOrderState(), order.getVendorType(), order.getProductType());
        // Status is shown in upper case; a null display string is stored as null.
        if (orderStatus != null)
            orderStatus = orderStatus.toUpperCase();
        metaDataContent.put(WidgetMetaTextKeys.ORDER_STATUS, orderStatus);

        String orderNumber;
        if (order.getSubmissionResult() != null) {
            orderNumber = order.getSubmissionResult().getOrderNumber();
        }
        else {
            orderNumber = null;
        }

        // reinit qr code if necessary
        boolean updateQr = false;
        // The QR is rebuilt when no number was cached or the number differs. Example: cached "A1"
        // and new "A1" reuses the bitmap, new "B2" rebuilds it; while the order has no number the
        // cache stays null, so every call rebuilds.
        if (this.orderNumber == null || (this.orderNumber != null && !this.orderNumber.equals(orderNumber))) {
            updateQr = true;
        }

        this.orderNumber = orderNumber;
        // "---" is shown until the order has a submission result carrying a number.
        metaDataContent.put(WidgetMetaTextKeys.ORDER_NUMBER, orderNumber != null ? orderNumber : "---");

        if (updateQr) {
            // regen bitmap
            qrBitmap =  Utils.Image.createQRBitmap(this.orderNumber, 168);
        }
        metaDataContent.put(WidgetMetaTextKeys.ORDER_QR_CODE, qrBitmap);

        String standName = null;
        if (order != null) {
            standName = order.getStandName();
        }
        metaDataContent.put(WidgetMetaTextKeys.STAND_NAME, standName);

        String standLocation;
        Stand stand = order.getStand();
        if (stand != null && stand.getCategory() != null && stand.getSection() != null)
        {
            // Example: category "Concessions" and section "112" give "Concessions near section
            // 112"; if stand, category or section is missing the location is an empty string.
            standLocation = String.format("%s near section %s", stand.getCategory(), stand.getSection());
        }
        else
        {
            standLocation = "";
        }
        metaDataContent.put(WidgetMetaTextKeys.STAND_LOCATION, standLocation);

        String clientName;
        if (order.getSubmissionResult() != null) {
            clientName = order.getSubmissionResult().getClientName();
        }
        else {
            clientName = null;
        }
        metaDataContent.put(WidgetMetaTextKeys.CLIENT_NAME, clientName);

        // Both variants are stored so a widget layout can show either.
        metaDataContent.put(WidgetMetaTextKeys.ORDER_ITEMS_WITH_QUANTITY, buildOrderItemsData(true));
        metaDataContent.put(WidgetMetaTextKeys.ORDER_ITEMS_WITHOUT_QUANTITY, buildOrderItemsData(false));
    }

    /**
     * Builds one line per item, each ending in a newline; quantity 2 of "Hot Dog" gives "2 x Hot
     * Dog\n" with quantities and "Hot Dog\n" without. Returns null when the order has no item list
     * and an empty string for an empty list.
     */
    private String buildOrderItemsData(boolean includeQuantity) {
        String result;
        Order.Item.List items = order.getItems();
        if (items != null) {
            StringBuilder buf = new StringBuilder();
            for (Order.Item item : items) {
                if (includeQuantity)
                    buf.append(String.format("%d x %s\n", item.getQuantity(), item.getName()));
                else
                    buf.append(String.format("%s\n", item.getName()));
            }
            result = buf.toString();
        }
        else {
            result = null;
        }
        return result;
    }

    public Order getOrder() {
        return order;
    }

    @Override
    protected void didInfo()
    {
        // Pushes a back view showing the order's details over this card.
        pushContentPanel(new PickupBackView(getContext(), order));
    }

    private void updateCommands() {
        updateCommandWidgets();
    }

    private Stadium.Listener stadiumListener = new Stadium.Listener() {

        @Override
        public void onOrdersChanged() {
            // Looks up the fresh order by uuid; when the uuid is null or the order is no longer
            // listed, the current order and card are left untouched.
            Order current = order.getOrderUuid() != null ? Stadium.getInstance().getOrder(order.getOrderUuid()) : null;
            if (current == null) {
                return;
            }
            order = current;
            updateCard();

        }
    };

    /////////////////////////////////////////////////////////////////////////
    // command widgets
    //

    private void updateCommandWidgets() {
        // Only direct Widget children of portraitLayer are visited here; nested widgets are
        // reached through the recursion in updateCommandWidget.
        for (int iChild = 0; iChild < portraitLayer.getChildCount(); iChild++) {
            View child = portraitLayer.getChildAt(iChild);
            if (child instanceof Widget) {
                updateCommandWidget((Widget)child);
            }
        }
    }

    /**
     * Walks subwidgets depth-first, then shows a widget carrying a cancel_order action only when
     * the order is cancellable and not completed; GONE also removes it from layout. Widgets
     * without that action keep their visibility.
     */
    private void updateCommandWidget(Widget widget) {
        // check sub widgets first
        ArrayList<Widget> children = widget.getWidgets();
        for (Widget childWidget : children) {
            updateCommandWidget(childWidget);
        }

        ArrayList<Widget.WidgetAction> actions = widget.getActions();
        for (Widget.WidgetAction action : actions) {
            String actionName = action.m_Name;
            if (actionName != null && actionName.equals(PickupWidgetCommands.CANCEL_ORDER)) {

                boolean visible = (order.getIsOrderCancellable() && !order.isCompleted());

                widget.setVisibility(visible ? VISIBLE : GONE);
            }
        }
    }

    @Override
    public void onAction(Widget widget, Widget.WidgetAction action) {
        // Actions with a null name are ignored; names other than the two pickup commands go to the
        // base class.
        if (action != null && action.m_Name != null) {
            String name = action.m_Name;
            if (name.equals(PickupWidgetCommands.CANCEL_ORDER)) {
                promptCancelOrder();
            }
            else if (name.equals(PickupWidgetCommands.DIRECTIONS))
            {
                directions();
                CyneTorLog.d(this,"Directions Called by Action");
            }
            else {
                super.onAction(widget, action);
            }
        }
    }

    /**
     * Only the OK button calls cancelOrder; the Cancel button just dismisses the dialog.
     */
    private void promptCancelOrder() {
        AlertDialog messageAlert = new AlertDialog.Builder(getContext()).create();
        messageAlert.setTitle(getResources().getString(R.string.app_name));
        messageAlert.setMessage("Are you sure that you want to cancel this order?");
        messageAlert.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        messageAlert.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                cancelOrder();
            }
        });
        messageAlert.show();
    }

    /**
     * Does nothing while a cancel request is pending, or when there is no stadium host or user
     * auth provider.
     */
    private void cancelOrder() {
        CyneTorLog.d(this,"didLoad");
        if (this.cancelOrderRequest == null) {
            // Cancel order
            // "v2/orders/{ORDER_UUID}/cancel.json"
            Environments.Environment env = Environments.getInstance().getEnvironment();
            String url;

            String stadiumHost = env != null ? env.getStadiumHost() : null;
            OAuth userAuth = User.getInstance().getUserAuthProvider();
            if (stadiumHost != null && userAuth != null)
            {
                // The host is concatenated directly with the path, so it has to end in a slash for
                // a valid URL.
                url = stadiumHost + "v2/orders/" + order.getOrderUuid() + "/cancel.json";
                this.cancelOrderRequest = new Http.JsonRequest(url, Request.Method.POST, User.getInstance().getUserAuthProvider(), new Response.Listener<Http.ObjectQueryResponse>() {
                    @Override
                    public void onResponse(Http.ObjectQueryResponse response) {
                        didLoad(response);
                    }
                });

                // Queued on the shared request queue; the response listener hands the result to
                // didLoad.
                Requests.getInstance().getQueue().add(this.cancelOrderRequest);
            }
        }
    }

    /**
     * Clears the pending marker first so another cancel can be attempted; only HTTP 200 marks the
     * order cancelled locally, while the panel stack is popped to root for any response code.
     */
    protected void didLoad(Http.ObjectQueryResponse response) {
        CyneTorLog.d(this,"didLoad");
        this.cancelOrderRequest = null;

        if (response.getResponseCode() == HttpURLConnection.HTTP_OK) {
            order.setOrderCancelled();
        }

        getContentPanelStack().popToRoot();
    }

    /**
     * Sends the order's stand as destination and All as source type to the explore_navigation
     * action; if building the params throws, the stack trace is printed and no action is fired.
     */
    private void directions() {
        CyneTorLog.d(this,"Directions Called");
        Stand stand = order.getStand();
        JSONObject params = new JSONObject();
        try
        {
            params.put("destination", stand);
            params.put("source_type", ExploreStadiumNavigatePanel.NavigationQuery.All);
            doAction("explore_navigation", params);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }


    /**
     * Order back view whose close button reports a page view for the card view class of m_CardType
     * before closing.
     */
    public class PickupBackView extends OrderBackView
    {
        public PickupBackView(Context context, Order order)
        {
            super(context, order, 4);

            if (m_CloseButton != null) {
                m_CloseButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // Analytics is skipped when no card view class is registered for the type;
                        // the panel still closes.
                        Class cardClass = Card.getCardViewClass(m_CardType);
                        if (cardClass != null) {
                            String className = cardClass.getSimpleName();

                            // fire analytics
                            Analytics.getInstance().sendLyfecyclePageView(className);
                        }

                        closePanel();
                    }
                });
            }
        }

        @Override
        protected void doLayout(int widthSpecSize, int heightSpecSize) {
            super.doLayout(widthSpecSize, heightSpecSize);

        }
    }

    /**
     * Builds the card from the "pickup_card" content panel of the current config.
     */
    public static PickupCardWidgetsPanel create(Context context, Order order) {
        JSONObject cardContent = Configs.getInstance().getConfig().getContentPanel("pickup_card");

        return new PickupCardWidgetsPanel(context, cardContent, order);
    }
}
