/*
 * Shows one food or merchandise order as a card. Which JSON state block from the content config it
 * renders depends on the order's state, product type and service type. create picks the content
 * panel config and builds the panel. activate registers a Stadium listener and starts the
 * report-problem timer; deactivate removes both and cancels any pending cancel request. When
 * orders change, the listener swaps in the fresh Order. updateCard then either rebuilds the card
 * for a new card_state or only refreshes meta text and command visibility. Widget actions are
 * routed to the report-problem, cancel, modify and directions flows.
 */
package com.cynetor.stadium.ui.cardpanels;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import com.android.volley.Request;
import com.android.volley.Response;
import com.cynetor.stadium.App;
import com.cynetor.stadium.BuildConfig;
import com.cynetor.stadium.MainActivity;
import com.cynetor.stadium.R;
import com.cynetor.stadium.ui.MainPanel;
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
import com.cynetor.vncore.data.stadium.Seat;
import com.cynetor.vncore.data.stadium.Stadium;
import com.cynetor.vncore.data.stadium.Stand;
import com.cynetor.vncore.ui.controls.widgets.Widget;
import com.cynetor.vncore.ui.panels.CardWidgetsPanel;
import com.cynetor.vncore.utils.Utils;
import com.cynetor.vnfoodmerchandise.ui.FoodOrderTicketPanel;
import com.cynetor.vnfoodmerchandise.ui.MenuPanel;
import com.cynetor.vnexplore.ui.ExploreStadiumNavigatePanel;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeliveryCardWidgetsPanel extends CardWidgetsPanel {

    /**
     * Keys under which initCardLocalMetaContent stores order text in metaDataContent, so
     * configured widgets can display it.
     */
    public class WidgetMetaTextKeys {
        public static final String ORDER_SEAT = "order_seat";
        public static final String ORDER_NUMBER = "order_number";
        public static final String STAND_NAME = "stand_name";
        public static final String SERVICE_TYPE = "service_type";
        public static final String SERVICE_TYPE_DISPLAY_NAME = "service_type_display_name";
        public static final String ORDER_ITEMS_WITH_QUANTITY = "order_items_with_quantity";
        public static final String ORDER_ITEMS_WITHOUT_QUANTITY = "order_items_without_quantity";
    }

    /**
     * Action names compared with WidgetAction.m_Name in onAction and updateCommandWidget; any
     * other name falls through to the superclass onAction.
     */
    public class DeliveryWidgetCommands {
        public static final String REPORT_PROBLEM = "report_problem";
        public static final String DIRECTIONS = "directions";
        public static final String CANCEL_ORDER = "cancel_order";
        public static final String MODIFY_ORDER = "modify_order";
    }

    /**
     * 600000 ms, used both as the first delay and as the repeat period of the report-problem
     * timer.
     */
    private final int REPORT_PROBLEM_UPDATE_TIME = 10 * 60 * 1000; // 10 min

    /**
     * Replaced by the stadium listener with the instance Stadium returns for the same uuid, so
     * every later read sees current data.
     */
    private Order order;
    /**
     * card_state of the last fully initialised state. It is null after clearCard, which forces the
     * next updateCard to run initCardState.
     */
    private String cardState;
    private boolean canReportProblem;
    private Timer reportProblemTimer;
    /**
     * Non-null only while a cancel POST is in flight, which stops cancelOrder from sending a
     * second one.
     */
    private Http.JsonRequest cancelOrderRequest;

    private Stadium.Listener stadiumListener = new Stadium.Listener() {
        @Override public void onOrdersChanged() {

            // An order without a uuid, or one Stadium no longer returns, leaves the card
            // untouched.
            Order current = order.getOrderUuid() != null ?
                    Stadium.getInstance().getOrder(order.getOrderUuid()) : null;

            if (current != null) {
                order = current;
                updateCard();
            }
        }
    };

    public DeliveryCardWidgetsPanel(Context context, JSONObject contentData, Order order) {
        super(context, contentData);

        this.order = order;
    }

    @Override
    public void activate() {
        super.activate();

        // The listener is registered only while the panel is active and is removed again in
        // deactivate.
        Stadium.getInstance().addListener(stadiumListener);

        // Evaluated on each activation so the timer matches the order's current report-problem
        // status.
        updateReportProblemTimer();
    }

    @Override
    public void deactivate() {
        super.deactivate();

        Stadium.getInstance().removeListener(stadiumListener);

        // A Timer keeps its thread until cancelled; nulling the field lets
        // updateReportProblemTimer create a new one on the next activation.
        if (reportProblemTimer != null) {
            reportProblemTimer.cancel();
            reportProblemTimer = null;
        }

        // Cancelling and clearing the in-flight request lets a later cancelOrder start a new one.
        if (cancelOrderRequest != null) {
            cancelOrderRequest.cancel();
            cancelOrderRequest = null;
        }
    }

    @Override
    protected JSONObject getState() {
        JSONObject state;
        if (cardData == null) {
            state = null;
        }
        else {
            // The state object is looked up under Order.State.toString of the current state. A
            // missing key yields null, and updateCard then leaves the card as it is.
            JSONObject order_states_data = getOrderStatesData(cardData);

            String order_state = Order.State.toString(order.getOrderState());
            state = order_states_data != null ? order_states_data.optJSONObject(order_state) : null;
        }
        return state;
    }

    /**
     * order_states is either one object mapping state names to states, or an array of entries
     * holding optional product_type and service_type filters plus a states object. In the array
     * form the first matching entry wins. For example, an order whose service type name is
     * "Delivery" matches an entry with service_type "delivery", as long as the product type check
     * also passes.
     */
    private JSONObject getOrderStatesData(JSONObject cardData) {
        JSONObject order_states_data;

        Object data = cardData.opt("order_states");
        if (data instanceof JSONObject) {
            order_states_data = (JSONObject)data;
        }
        else if (data instanceof JSONArray) {
            JSONArray order_states_array = (JSONArray)data;

            for (int i = 0; i < order_states_array.length(); i++) {
                JSONObject data_without_type = order_states_array.optJSONObject(i);

                int product_type = Product.Type.fromString(data_without_type.optString("product_type"));
                if (product_type == 0 || product_type == order.getProductType()) {
                    String service_type = data_without_type.optString("service_type");
                    // An empty or absent service_type (optString gives "") acts as a wildcard;
                    // otherwise the comparison ignores case.
                    if (Utils.Str.lenght(service_type) <= 0 || service_type.equalsIgnoreCase(order.getServiceTypeName())) {
                        return data_without_type.optJSONObject("states");
                    }
                }
            }
            // No matching entry, fall back to the first one
            JSONObject first_data = order_states_array.optJSONObject(0);
            order_states_data = first_data != null ? first_data.optJSONObject("states") : null;
        }
        else {
            order_states_data = null;
        }
        return order_states_data;
    }

    @Override
    protected void clearCard() {
        // Clearing cardState makes the next updateCard do a full initCardState.
        super.clearCard();

        cardState = null;
    }

    @Override
    protected void initCardState(JSONObject state) {
        super.initCardState(state);

        // Remembered so updateCard can tell whether a later state needs a full rebuild.
        cardState = state.optString("card_state");

        // Runs after super.initCardState so the widgets whose visibility it sets already exist.
        updateCommands();
    }

    private void updateCard() {
        JSONObject state = getState();
        if (state != null) {
            String card_state = state.optString("card_state");
            // A full rebuild happens only when card_state changes. Otherwise only meta_params and
            // command visibility are refreshed, and the existing widgets are kept.
            if (cardState == null || !cardState.equals(card_state)) {
                initCardState(state);
            }
            else {
                // Local content for widgets
                JSONObject meta_params = state.optJSONObject("meta_params");
                initCardMetaContent(meta_params);

                updateCommands();
            }
        }
    }

    @Override
    protected void initCardLocalMetaContent() {
        // Stays null when the order has no seat.
        String seatContent = null;
        Seat seat = order.getSeat();
        if (seat != null) {
            seatContent = seat.toShortString("    |    ");
        }
        metaDataContent.put(WidgetMetaTextKeys.ORDER_SEAT, seatContent);

        String orderNumber;
        // "---" is shown until the order has a submission result carrying an order number.
        if (order.getSubmissionResult() != null) {
            orderNumber = order.getSubmissionResult().getOrderNumber();
        }
        else {
            orderNumber = "---";
        }
        metaDataContent.put(WidgetMetaTextKeys.ORDER_NUMBER, orderNumber);

        // Upper-cased for display; an empty string when no stand name is set.
        String standName = order.getStandName() != null ? order.getStandName().toUpperCase() : "";
        metaDataContent.put(WidgetMetaTextKeys.STAND_NAME, standName);

        metaDataContent.put(WidgetMetaTextKeys.SERVICE_TYPE, order.getServiceTypeName());
        metaDataContent.put(WidgetMetaTextKeys.SERVICE_TYPE_DISPLAY_NAME, order.getServiceTypeDisplayName());

        // Both variants are stored so the card config can choose either one.
        metaDataContent.put(WidgetMetaTextKeys.ORDER_ITEMS_WITH_QUANTITY, buildOrderItemsData(true));
        metaDataContent.put(WidgetMetaTextKeys.ORDER_ITEMS_WITHOUT_QUANTITY, buildOrderItemsData(false));
    }

    /**
     * Builds one line per item. An item with quantity 2 named "Hot Dog" gives "2 x Hot Dog\n" with
     * quantity and "Hot Dog\n" without. A null item list returns null and an empty list returns
     * "".
     */
    private String buildOrderItemsData(boolean quantity) {
        String orderData;
        Order.Item.List orderItems = order.getItems();
        if (orderItems != null) {
            StringBuilder orderItemsData = new StringBuilder();
            for (Order.Item item : orderItems) {
                if (quantity) {
                    orderItemsData.append(String.format("%d x %s\n", item.getQuantity(), item.getName()));
                }
                else {
                    orderItemsData.append(String.format("%s\n", item.getName()));
                }
            }
            orderData = orderItemsData.toString();
        }
        else {
            orderData = null;
        }
        return orderData;
    }

    public Order getOrder() {
        return order;
    }

    @Override
    protected void didInfo() {
        // Flips to a back view showing the same order.
        pushContentPanel(new DeliveryBackView(getContext(), order));
    }

    private void updateCommands() {

        // Update widgets for commands
        updateCommandWidgets();

        // Update report problem timer
        updateReportProblemTimer();
    }

    /**
     * Walks only the direct children of portraitLayer; nested widgets are reached through
     * updateCommandWidget's recursion.
     */
    private void updateCommandWidgets() {
        for (int i = 0; i < portraitLayer.getChildCount(); i++) {
            View child = portraitLayer.getChildAt(i);
            if (child instanceof Widget) {
                updateCommandWidget((Widget)child);
            }
        }
    }

    /**
     * Depth-first: children are handled before the widget's own actions. Visibility is set on the
     * widget that owns the action. Only report_problem and modify_order change visibility; cancel
     * and directions widgets are left alone.
     */
    private void updateCommandWidget(Widget widget) {
        ArrayList<Widget> widgets = widget.getWidgets();
        for (Widget w : widgets) {
            updateCommandWidget(w);
        }

        ArrayList<Widget.WidgetAction> actions = widget.getActions();
        for (Widget.WidgetAction action : actions) {
            String name = action.m_Name;

            int visibility;

            if (name != null) {
                if (name.equals(DeliveryWidgetCommands.REPORT_PROBLEM)) {
                    // Also refreshes the canReportProblem field that updateReportProblemTimer
                    // reads.
                    canReportProblem = order.canReportProblem();

                    visibility = !canReportProblem ? View.GONE : View.VISIBLE;

                    widget.setVisibility(visibility);
                }
                else if(name.equals(DeliveryWidgetCommands.MODIFY_ORDER)){
                    // Shown only when the order allows modification and is not yet completed.
                    boolean modifiable = order.isModifyable() && !order.isCompleted();
                    visibility = modifiable ? View.VISIBLE : View.GONE;

                    widget.setVisibility(visibility);
                }
            }
        }
    }

    /**
     * A periodic timer runs only while a report-problem visible-at time exists, the order is not
     * already ProblemReported, and canReportProblem is false. Each tick calls updateCommands,
     * which re-enters this method. Once canReportProblem turns true, that tick shows the widget
     * and cancels the timer.
     */
    private void updateReportProblemTimer() {
        if (order != null) {
            canReportProblem = order.canReportProblem();

            boolean configured = order.getOrderState() != Order.State.ProblemReported
                    && order.getReportProblemVisibleAt() != null;

            if (configured && canReportProblem == false) {
                // When can report problem is configured and report command is not available,
                // let's configure timer to update report problem link

                if (reportProblemTimer == null) {
                    reportProblemTimer = new Timer();
                    reportProblemTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            // TimerTask runs on the Timer's background thread, and widget
                            // visibility must change on the UI thread.
                            Utils.Thread.runOnUiThread(getContext(), new Runnable() {
                                @Override
                                public void run() {
                                    updateCommands();
                                }
                            });
                        }
                    }, REPORT_PROBLEM_UPDATE_TIME, REPORT_PROBLEM_UPDATE_TIME);
                }
            }
            else {
                // Turn off the timer if it is not needed anymore
                if (reportProblemTimer != null) {
                    reportProblemTimer.cancel();
                    reportProblemTimer = null;
                }
            }
        }
    }

    @Override
    public void onAction(Widget widget, Widget.WidgetAction action) {
        // A null action or action name is ignored entirely and not passed to the superclass.
        if (action != null && action.m_Name != null) {
            String name = action.m_Name;
            if (name.equals(DeliveryWidgetCommands.REPORT_PROBLEM)) {
                reportProblem();
            } else if (name.equals(DeliveryWidgetCommands.CANCEL_ORDER)) {
                promptCancelOrder();
            } else if (name.equals(DeliveryWidgetCommands.MODIFY_ORDER)) {
                modifyOrder();
            } else if (name.equals(DeliveryWidgetCommands.DIRECTIONS)) {
                directions();
            } else {
                super.onAction(widget, action);
            }
        }
    }

    private void reportProblem() {
        // The game day panel is hidden before the ticket panel is pushed onto the main panel's
        // content stack.
        MainPanel maniPanel = MainActivity.getInstance().getMainFrame().getMainPanel();
        maniPanel.hideGameDayPanel();

        FoodOrderTicketPanel orderPanel = new FoodOrderTicketPanel(getContext(), order, true);
        maniPanel.getContentPanelStack().push(orderPanel);
    }

    private void promptCancelOrder() {
        AlertDialog messageAlert = new AlertDialog.Builder(getContext()).create();

        messageAlert.setTitle(getResources().getString(R.string.app_name));
        messageAlert.setMessage("Are you sure that you want to cancel this order?");
        messageAlert.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        messageAlert.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                // The cancel request is sent only after the user confirms with OK.
                cancelOrder();
            }
        });
        messageAlert.show();
    }

    private void cancelOrder() {
        // Repeated taps while a request is in flight do nothing. A missing stadium host or auth
        // provider also silently skips the request.
        if (cancelOrderRequest == null) {
            Environments.Environment env = Environments.getInstance().getEnvironment();
            String stadiumHost = env != null ? env.getStadiumHost() : null;

            OAuth userAuth = User.getInstance().getUserAuthProvider();

            if (stadiumHost != null && userAuth != null) {
                // The host is concatenated directly with the path, so it must already end with a
                // slash.
                String url = stadiumHost + "v2/orders/" + order.getOrderUuid() + "/cancel.json";
                cancelOrderRequest = new Http.JsonRequest(url, Request.Method.POST, User.getInstance().getUserAuthProvider(), new Response.Listener<Http.ObjectQueryResponse>() {
                    @Override
                    public void onResponse(Http.ObjectQueryResponse objectQueryResponse) {
                        didLoad(objectQueryResponse);
                    }
                });
                Requests.getInstance().getQueue().add(cancelOrderRequest);
            }
        }
    }

    /**
     * The request field is cleared first so another cancel can be attempted. Only a 200 response
     * marks the order cancelled, but the content stack pops to root whatever the outcome.
     */
    protected void didLoad(Http.ObjectQueryResponse objectQueryResponse) {

        cancelOrderRequest = null;

        int responseCode = objectQueryResponse.getResponseCode();
        if (responseCode == 200) {
            order.setOrderCancelled();
        }

        getContentPanelStack().popToRoot();
    }

    private void modifyOrder() {
        MainPanel maniPanel = MainActivity.getInstance().getMainFrame().getMainPanel();
        maniPanel.hideGameDayPanel();

        // The existing order is passed to the menu panel, with null as the second argument.
        MenuPanel menuPanel = new MenuPanel(getContext(), null, order);
        maniPanel.getContentPanelStack().push(menuPanel);
    }

    /**
     * Sends an explore_navigation action with the order's stand as destination and source type
     * All. If building the JSON throws, the trace is printed and no action is sent.
     */
    private void directions() {
        // Stand info
        Stand stand = order.getStand();

        JSONObject data = new JSONObject();
        try {
            data.put("destination", stand);
            data.put("source_type", ExploreStadiumNavigatePanel.NavigationQuery.All);

            doAction("explore_navigation", data);
        }
        catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Back side of the delivery card. Its close button sends a lifecycle page view named after the
     * card view class for m_CardType, when one is found, and then closes the panel.
     */
    public class DeliveryBackView extends OrderBackView {
        public DeliveryBackView(Context context, Order order) {
            super(context, order, 4);
            if (m_CloseButton != null) {
                m_CloseButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Class card_view = Card.getCardViewClass(m_CardType);
                        if (card_view != null) {
                            String screen_name = card_view.getSimpleName();
                            Analytics.getInstance().sendLyfecyclePageView(screen_name);
                        }

                        closePanel();
                    }
                });
            }
        }

        @Override
        protected void doLayout(int width, int height) {
            super.doLayout(width, height);
        }
    }

    /**
     * On the MAGIC target, merchandise orders use the "merchandise_card" config and all other
     * product types use "delivery_card"; every other target always uses "delivery_card". A null
     * order leaves the name null, and the panel is still built with that config and a null order.
     */
    public static DeliveryCardWidgetsPanel create(Context context, Order order) {
        Configs.Config config = Configs.getInstance().getConfig();

        String contentPanelName = null;

        if (order != null) {
            if (BuildConfig.APP_TARGET == App.AppTarget.MAGIC) {
                switch (order.getProductType()) {
                    case Product.Type.Food:
                        contentPanelName = "delivery_card";
                        break;
                    case Product.Type.Merchandise:
                        contentPanelName = "merchandise_card";
                        break;
                    default:
                        contentPanelName = "delivery_card";
                        break;
                }
            }
            else {
                contentPanelName = "delivery_card";
            }
        }
        JSONObject contentData = config.getContentPanel(contentPanelName);

        return new DeliveryCardWidgetsPanel(context, contentData, order);
    }
}
