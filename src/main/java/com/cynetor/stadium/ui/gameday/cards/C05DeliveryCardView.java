/*
 * Shows one stadium order as a game-day card whose text and command buttons follow the order's
 * state. The card picks a per-state JSON block from the "delivery_card" config, fills meta text
 * values from the order, and shows or hides back-panel widgets by their action names. A stadium
 * listener, added in activate and removed in deactivate, swaps in the stadium's newer copy of the
 * order and redraws the card. Start, cancel and switch actions each keep one HTTP request in a
 * field until its response handler clears it or deactivate cancels it. A repeating timer re-checks
 * when reporting a problem becomes allowed.
 */
package com.cynetor.stadium.ui.gameday.cards;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.Nullable;
import android.view.View;

import com.android.volley.Request;
import com.android.volley.Response;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;
import com.cynetor.stadium.MainActivity;
import com.cynetor.stadium.R;
import com.cynetor.stadium.ui.MainPanel;
import com.cynetor.stadium.ui.gameday.CardContentPanel;
import com.cynetor.stadium.ui.gameday.WidgetsCardView;
import com.cynetor.vncore.data.Configs;
import com.cynetor.vncore.data.Environments;
import com.cynetor.vncore.data.Tracker;
import com.cynetor.vncore.data.User;
import com.cynetor.vncore.data.http.Http;
import com.cynetor.vncore.data.http.OAuth;
import com.cynetor.vncore.data.http.Requests;
import com.cynetor.vncore.data.stadium.Order;
import com.cynetor.vncore.data.stadium.Product;
import com.cynetor.vncore.data.stadium.Seat;
import com.cynetor.vncore.data.stadium.Stadium;
import com.cynetor.vncore.ui.controls.widgets.Widget;
import com.cynetor.vncore.ui.panels.WebPanel;
import com.cynetor.vncore.utils.Utils;
import com.cynetor.vncore.utils.CyneTorLog;
import com.cynetor.vnfoodmerchandise.ui.FoodOrderTicketPanel;
import com.cynetor.vnfoodmerchandise.ui.MenuPanel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class C05DeliveryCardView extends WidgetsCardView {

    /**
     * Action names compared with Widget.WidgetAction.m_Name in onAction and updateCommandWidget;
     * the three switch commands map by their trailing digit to indices 0 to 2 of the order's
     * service type switches.
     */
    private enum DeliveryWidgetCommand {
        START_ORDER("start_order"),
        CANCEL_ORDER("cancel_order"),
        MODIFY_ORDER("modify_order"),
        REPORT_PROBLEM("report_problem"),
        TAKE_SURVEY("take_survey"),
        SWITCH_ORDER_SERVICE_TYPE_0("switch_order_service_type_0"),
        SWITCH_ORDER_SERVICE_TYPE_1("switch_order_service_type_1"),
        SWITCH_ORDER_SERVICE_TYPE_2("switch_order_service_type_2");

        /**
         * Lower-case string used for all matching; code reads this field, not Enum.name(), which
         * would give the upper-case constant name.
         */
        private final String name;

        private DeliveryWidgetCommand(String name) {
            this.name = name;
        }
    }

    /**
     * Keys under which initCardLocalMetaContent stores values in metaDataContent; each
     * SWITCH_SERVICE_TYPE_NAME key pairs with the SWITCH_ORDER_SERVICE_TYPE command of the same
     * index.
     */
    private enum WidgetMetaTextKey {
        ORDER_SEAT("order_seat"),
        ORDER_NUMBER("order_number"),
        STAND_NAME("stand_name"),
        SERVICE_TYPE("service_type"),
        SERVICE_TYPE_DISPLAY_NAME("service_type_display_name"),
        RUNNER_NUMBER("runner_number"),
        RUNNER_PHOTO_URL("runner_photo_url"),
        SWITCH_SERVICE_TYPE_NAME_0("switch_service_type_name_0"),
        SWITCH_SERVICE_TYPE_NAME_1("switch_service_type_name_1"),
        SWITCH_SERVICE_TYPE_NAME_2("switch_service_type_name_2");

        private final String name;

        private WidgetMetaTextKey(String name) {
            this.name = name;
        }
    }

    /**
     * 1000 * 60 * 10 = 600000 ms, ten minutes, used as both the first delay and the repeat period
     * of the report-problem timer.
     */
    private final int REPORT_PROBLEM_UPDATE_TIME = (1000 * 60) * 10;

    /**
     * Replaced by the stadium's copy whenever the listener finds the same uuid. It is null when
     * createInstance got a non-Order source; getCardTitle and isSourceOf check for that.
     */
    private Order order;
    /**
     * Kept in a field so deactivate removes the same object that activate added.
     */
    private Stadium.Listener stadiumListener;
    /**
     * Each request field also acts as an in-flight flag: its start method returns early while it
     * is set, and its response handler sets it back to null.
     */
    private Http.JsonRequest startOrderRequest;
    private Http.JsonRequest switchOrderRequest;
    private Http.JsonRequest cancelOrderRequest;
    /**
     * Non-null only while a report-problem re-check is scheduled; updateReportProblemTimer creates
     * it at most once and cancels it.
     */
    private Timer reportProblemTimer;
    /**
     * Written from order.canReportProblem() by both updateCommandWidget and
     * updateReportProblemTimer.
     */
    private boolean canReportProblem;
    /**
     * The "card_state" of the last state applied by initCardState. Null after clearCard, which
     * makes the next updateCard do a full rebuild.
     */
    private String cardState;

    protected C05DeliveryCardView(Context context, Order order) {
        super(context, Card.Type.Delivery);
        this.order = order;
        this.stadiumListener = new Stadium.Listener() {

            @Override
            public void onOrdersChanged() {
                // Re-reads this order from the stadium by uuid so the card shows the latest copy.
                // An order without a uuid, or no longer in the list, leaves the card as it was.
                Order current = ((C05DeliveryCardView.this.order.getOrderUuid() != null) ? Stadium.getInstance().getOrder(C05DeliveryCardView.this.order.getOrderUuid()) : null);
                if (current != null) {
                    C05DeliveryCardView.this.order = current;
                    C05DeliveryCardView.this.updateCard();
                }
            }
        };
    }

    /**
     * Listens for order changes only while active. The null check skips registration when no
     * Stadium instance exists.
     */
    @Override
    public void activate() {
        super.activate();
        CyneTorLog.d(this, "DeliveryCard.activate()");
        if (Stadium.getInstance() != null) {
            Stadium.getInstance().addListener(stadiumListener);
        }
    }

    /**
     * Stops listening and cancels each request still pending. Each field is set to null, so a
     * later action can send a new request.
     */
    @Override
    public void deactivate() {
        super.deactivate();
        if (Stadium.getInstance() != null) {
            Stadium.getInstance().removeListener(stadiumListener);
        }
        if (cancelOrderRequest != null) {
            cancelOrderRequest.cancel();
            cancelOrderRequest = null;
        }
        if (switchOrderRequest != null) {
            switchOrderRequest.cancel();
            switchOrderRequest = null;
        }
        if (startOrderRequest != null) {
            startOrderRequest.cancel();
            startOrderRequest = null;
        }
    }

    /**
     * Opens the back view for the same order as a popup over the card's content stack.
     */
    @Override
    protected void didInfo() {
        m_ContentStack.showPopupPanel(new C05DeliveryBackView(getContext(), order));
    }

    /**
     * Food and Merchandise orders get a fixed title. Other product types, or a null order, fall
     * back to the base title.
     */
    @Override
    protected String getCardTitle() {
        if (order != null) {
            switch (order.getProductType()) {
                case Product.Type.Food:
                    return "Food Delivery";
                case Product.Type.Merchandise:
                    return "Merchandise Delivery";
            }
        }
        return super.getCardTitle();
    }

    /**
     * Null when configs or their config are not loaded yet, which getState passes on as "no
     * state".
     */
    @Nullable
    @Override
    public JSONObject getCardData() {
        return ((Configs.getInstance() == null) || (Configs.getInstance().getConfig() == null)) ? null : Configs.getInstance().getConfig().getCard("delivery_card");
    }

    /**
     * Walks card config, then the order_states group for this order, then the entry keyed by the
     * order state's string name. A missing level at any step gives null, which updateCard treats
     * as nothing to do.
     */
    @Nullable
    @Override
    protected JSONObject getState() {
        JSONObject data = getCardData();

        if (data == null) {
            return null;
        }

        JSONObject stateData = getOrderStatesData(data);
        String stateName = Order.State.toString(order.getOrderState());

        return (stateData != null) ? stateData.optJSONObject(stateName) : null;
    }

    /**
     * order_states may be one object used for every order, or an array of groups, each with
     * optional product_type and service_type filters and a "states" object.
     */
    private JSONObject getOrderStatesData(JSONObject cardData) {
        Object object = cardData.opt("order_states");

        if (object instanceof JSONObject) {
            object = (JSONObject)object;
        } else if (object instanceof JSONArray) {
            JSONArray array = (JSONArray)object;

            // The first matching group wins. A product_type that parses to Unknown matches any
            // order, and an empty service_type matches any service type; service types compare
            // ignoring case. For example, with a Food order of service type "Delivery", a Food
            // group with service_type "delivery" matches, and one with "pickup" is skipped.
            for(int i = 0; i < array.length(); ++i) {
                JSONObject item = array.optJSONObject(i);
                int productType = Product.Type.fromString(item.optString("product_type"));
                if ((productType == Product.Type.Unknown) || (productType == this.order.getProductType())) {
                    String serviceType = item.optString("service_type");
                    if ((Utils.Str.lenght(serviceType) <= 0) || (serviceType.equalsIgnoreCase(this.order.getServiceTypeName()))) {
                        object = item.optJSONObject("states");
                        return (JSONObject)object;
                    }
                }
            }

            // When no group matches, the first group's states are used; an empty array gives null
            // here.
            JSONObject first = array.optJSONObject(0);
            object = (first != null) ? first.optJSONObject("states") : null;
        } else {
            // A missing key or any other JSON type yields null.
            object = null;
        }

        return (JSONObject)object;
    }

    /**
     * Clearing cardState means the next updateCard sees a change and calls initCardState again.
     */
    @Override
    protected void clearCard() {
        super.clearCard();
        cardState = null;
    }

    /**
     * Records which card_state the widgets were built for, then applies the order-based visibility
     * rules and the timer after the base class has applied the state.
     */
    @Override
    protected void initCardState(JSONObject state) {
        super.initCardState(state);
        cardState = state.optString("card_state");
        updateCommands();
    }

    /**
     * Called from the stadium listener. If card_state differs from the one recorded, the card is
     * rebuilt through initCardState. If it is the same, only meta text from meta_params and
     * command visibility are refreshed. For example, states A and B that both name card_state "x"
     * take the light path, while a move to "y" rebuilds.
     */
    private void updateCard() {
        JSONObject state = getState();

        if (state != null) {
            String newCardState = state.optString("card_state");
            if ((cardState == null) || (!cardState.equals(newCardState))) {
                initCardState(state);
            } else {
                JSONObject metaData = state.optJSONObject("meta_params");
                initCardMetaContent(metaData);
                updateCommands();
            }
        }
    }

    /**
     * Fills meta values taken from the order itself. Fallbacks are a null seat string, "---" until
     * a submission result exists, and an empty stand name; the stand name is upper-cased.
     */
    @Override
    protected void initCardLocalMetaContent() {
        String seatStr = null;
        Seat seat = order.getSeat();
        if (seat != null) {
            // Seat parts are joined with a wide "|" separator for display.
            seatStr = seat.toShortString("    |    ");
        }
        metaDataContent.put(WidgetMetaTextKey.ORDER_SEAT.name, seatStr);

        String orderNumberStr;
        if (order.getSubmissionResult() != null) {
            orderNumberStr = order.getSubmissionResult().getOrderNumber();
        } else {
            orderNumberStr = "---";
        }
        metaDataContent.put(WidgetMetaTextKey.ORDER_NUMBER.name, orderNumberStr);

        String standNameStr = "";
        if (order.getStandName() != null) {
            standNameStr = order.getStandName().toUpperCase();
        }
        metaDataContent.put(WidgetMetaTextKey.STAND_NAME.name, standNameStr);

        metaDataContent.put(WidgetMetaTextKey.SERVICE_TYPE.name, order.getServiceTypeName());
        metaDataContent.put(WidgetMetaTextKey.SERVICE_TYPE_DISPLAY_NAME.name, order.getServiceTypeDisplayName());

        // Runner values are put only when present; this method leaves any earlier entry for those
        // keys untouched when they are null.
        if (order.getRunnerNumber() != null) {
            metaDataContent.put(WidgetMetaTextKey.RUNNER_NUMBER.name, order.getRunnerNumber());
        }
        if (order.getRunnerPhotoUrl() != null) {
            metaDataContent.put(WidgetMetaTextKey.RUNNER_PHOTO_URL.name, order.getRunnerPhotoUrl());
        }

        // Each of the three switch slots gets the matching list entry or null. For example, two
        // switches fill slots 0 and 1 and set slot 2 to null, matching the visibility rule in
        // updateCommandWidget.
        ArrayList<String> serviceTypeSwitches = order.getServiceTypeSwitches();
        metaDataContent.put(WidgetMetaTextKey.SWITCH_SERVICE_TYPE_NAME_0.name, (serviceTypeSwitches.size() > 0) ? serviceTypeSwitches.get(0) : null);
        metaDataContent.put(WidgetMetaTextKey.SWITCH_SERVICE_TYPE_NAME_1.name, (serviceTypeSwitches.size() > 1) ? serviceTypeSwitches.get(1) : null);
        metaDataContent.put(WidgetMetaTextKey.SWITCH_SERVICE_TYPE_NAME_2.name, (serviceTypeSwitches.size() > 2) ? serviceTypeSwitches.get(2) : null);
    }

    /**
     * Widgets first, then the timer. Called after each state or meta refresh and from every timer
     * tick.
     */
    private void updateCommands() {
        updateCommandWidgets();
        updateReportProblemTimer();
    }

    /**
     * Only direct Widget children of backPanel are visited here; updateCommandWidget reaches
     * nested widgets itself.
     */
    private void updateCommandWidgets() {
        for(int i = 0; i < backPanel.getChildCount(); ++i) {
            View child = backPanel.getChildAt(i);
            if (child instanceof Widget) {
                updateCommandWidget((Widget)child);
            }
        }
    }

    /**
     * Children are handled before their parent. Each recognised action name sets the owning
     * widget's visibility, so a widget with several recognised actions ends with the verdict of
     * its last one.
     */
    private void updateCommandWidget(Widget widget) {
        //recursively process subwidgets
        ArrayList<Widget> subWidgets = widget.getWidgets();
        for (Widget subWidget : subWidgets) {
            updateCommandWidget(subWidget);
        }

        ArrayList<Widget.WidgetAction> actions = widget.getActions();
        for (Widget.WidgetAction action : actions) {
            String name = action.m_Name;
            if (name != null) {

                // Checked in its own if, outside the chain below, and it also refreshes
                // canReportProblem as a side effect.
                if (name.equals(DeliveryWidgetCommand.REPORT_PROBLEM.name)) {
                    boolean visible = (canReportProblem = order.canReportProblem());
                    widget.setVisibility(visible ? View.VISIBLE : View.GONE);
                }
                // Start shows only while the order reports itself submittable.
                if (name.equals(DeliveryWidgetCommand.START_ORDER.name)) {
                    boolean visible = order.isSubmittable();
                    widget.setVisibility(visible ? View.VISIBLE : View.GONE);
                } else if (name.equals(DeliveryWidgetCommand.CANCEL_ORDER.name)) {
                    // Cancel, modify and all switch slots are hidden once the order is completed,
                    // whatever their other flags say.
                    boolean visible = (order.getIsOrderCancellable() && !order.isCompleted());
                    widget.setVisibility(visible ? View.VISIBLE : View.GONE);
                } else if (name.equals(DeliveryWidgetCommand.MODIFY_ORDER.name)) {
                    boolean visible = (order.isModifyable() && !order.isCompleted());
                    widget.setVisibility(visible ? View.VISIBLE : View.GONE);
                } else if (name.equals(DeliveryWidgetCommand.TAKE_SURVEY.name)) {
                    // Shown only for a non-null, non-empty survey URL.
                    boolean visible = ((order.getSurveyUrl() != null) && (order.getSurveyUrl().length() != 0));
                    widget.setVisibility(visible ? View.VISIBLE : View.GONE);
                } else if (name.equals(DeliveryWidgetCommand.SWITCH_ORDER_SERVICE_TYPE_0.name)) {
                    ArrayList<String> serviceTypeSwitches = order.getServiceTypeSwitches();
                    boolean visible = (serviceTypeSwitches.size() > 0) && !order.isCompleted();
                    widget.setVisibility(visible ? View.VISIBLE : View.GONE);
                } else if (name.equals(DeliveryWidgetCommand.SWITCH_ORDER_SERVICE_TYPE_1.name)) {
                    ArrayList<String> serviceTypeSwitches = order.getServiceTypeSwitches();
                    boolean visible = (serviceTypeSwitches.size() > 1) && !order.isCompleted();
                    widget.setVisibility(visible ? View.VISIBLE : View.GONE);
                } else if (name.equals(DeliveryWidgetCommand.SWITCH_ORDER_SERVICE_TYPE_2.name)) {
                    ArrayList<String> serviceTypeSwitches = order.getServiceTypeSwitches();
                    boolean visible = (serviceTypeSwitches.size() > 2) && !order.isCompleted();
                    widget.setVisibility(visible ? View.VISIBLE : View.GONE);
                }

            }
        }
    }

    /**
     * Keeps a repeating timer only while reporting is not yet allowed but may become allowed
     * later. That holds when the state is not ProblemReported and a reportProblemVisibleAt value
     * exists. Each tick, every 600000 ms, reruns updateCommands, which returns here. Once
     * reporting becomes allowed, or the future condition fails, the timer is cancelled and
     * cleared. A null order leaves the timer as it is.
     */
    private void updateReportProblemTimer() {
        if (order != null) {
            canReportProblem = order.canReportProblem();

            boolean canReportProblemInFuture = ((order.getOrderState() != Order.State.ProblemReported) && (order.getReportProblemVisibleAt() != null));

            if ((canReportProblemInFuture) && (!canReportProblem)) {
                // The null check keeps a single timer, so repeated calls while waiting do not
                // stack schedules.
                if (reportProblemTimer == null) {
                    reportProblemTimer = new Timer();
                    reportProblemTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            // TimerTask runs on the Timer's background thread, so the re-check is
                            // posted to the UI thread before it touches card state. It refreshes
                            // the command widgets too, so the report-problem button shows once
                            // allowed.
                            Utils.Thread.runOnUiThread(getContext(), new Runnable() {
                                @Override
                                public void run() {
                                    updateCommands();
                                }
                            });
                        }
                    }, REPORT_PROBLEM_UPDATE_TIME, REPORT_PROBLEM_UPDATE_TIME);
                }
            } else if (reportProblemTimer != null) {
                reportProblemTimer.cancel();
                reportProblemTimer = null;
            }
        }
    }

    /**
     * Dispatches by action name. Null actions or names are ignored, and names this card does not
     * know go to the base class.
     */
    @Override
    public void onAction(Widget widget, Widget.WidgetAction action) {
        if ((action != null) && (action.m_Name != null)) {
            String name = action.m_Name;
            if (name.equals(DeliveryWidgetCommand.REPORT_PROBLEM.name)) {
                reportProblem();
            } else if (name.equals(DeliveryWidgetCommand.START_ORDER.name)) {
                // The START_ORDER action calls startOrder directly, without a dialog.
                startOrder();
            } else if (name.equals(DeliveryWidgetCommand.CANCEL_ORDER.name)) {
                promptCancelOrder();
            } else if (name.equals(DeliveryWidgetCommand.MODIFY_ORDER.name)) {
                modifyOrder();
            } else if (name.equals(DeliveryWidgetCommand.TAKE_SURVEY.name)) {
                takeSurvey();
            } else if ((name.equals(DeliveryWidgetCommand.SWITCH_ORDER_SERVICE_TYPE_0.name)) ||
                    (name.equals(DeliveryWidgetCommand.SWITCH_ORDER_SERVICE_TYPE_1.name)) ||
                    (name.equals(DeliveryWidgetCommand.SWITCH_ORDER_SERVICE_TYPE_2.name)))  {
                switchOrder(name);
            } else {
                super.onAction(widget, action);
            }
        }
    }

    /**
     * Shows a confirmation dialog; only the OK button goes on to startOrder.
     */
    private void promptStartOrder() {
        Context context = getContext();
        AlertDialog messageAlert = new AlertDialog.Builder(context).create();
        messageAlert.setTitle(getResources().getString(R.string.app_name));
        messageAlert.setMessage("Are you sure that you want to place this order?");

        messageAlert.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        messageAlert.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                startOrder();
            }
        });

        messageAlert.show();
    }

    /**
     * POSTs to the stadium host followed by v2/orders/<uuid>/submission.json. No separator is
     * added, so any trailing slash must come from the host value. Nothing is sent while a submit
     * request is pending, or when the environment, host or auth provider is missing.
     */
    private void startOrder() {
        if (this.startOrderRequest == null) {
            String stadiumHost = null;
            OAuth userAuth = null;
            Environments.Environment env = Environments.getInstance().getEnvironment();
            if (env != null) {
                stadiumHost = env.getStadiumHost();
            }

            userAuth = User.getInstance().getUserAuthProvider();
            if ((stadiumHost != null) && (userAuth != null)) {

                String url = String.format("%sv2/orders/%s/submission.json",
                        stadiumHost, this.order.getOrderUuid());

                JSONObject postJsonObject = new JSONObject();
                // The body carries the tracker's current location when one is available; otherwise
                // it is an empty JSON object.
                JSONObject loc = (Tracker.getInstance() != null) ? Tracker.getInstance().getCurrentLocation() : null;
                if ((postJsonObject != null) && (loc != null)) {
                    try {
                        postJsonObject.put("location", loc);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                String requestBody = (postJsonObject != null) ? JSONObjectInstrumentation.toString(postJsonObject) : null;

                this.startOrderRequest = new Http.JsonRequest(Request.Method.POST, url, requestBody,
                        User.getInstance().getUserAuthProvider(),
                        new Response.Listener<Http.ObjectQueryResponse>() {
                            @Override
                            public void onResponse(Http.ObjectQueryResponse response) {
                                C05DeliveryCardView.this.didStartOrder(response);
                            }
                        });
                // The response is handled in didStartOrder.
                Requests.getInstance().getQueue().add(this.startOrderRequest);
            }
        }
    }

    /**
     * Clears the pending field first, so a new submit can be sent after any response. Only a 200
     * whose object parses into an Order counts as success; the parsed order goes to
     * Stadium.updateOrder, and this method does not redraw the card itself.
     */
    private void didStartOrder(Http.ObjectQueryResponse response) {
        this.startOrderRequest = null;

        Order order = null;
        if ((null != response) && (response.getResponseCode() == 200)) {
            order = Order.fromJSON(response.getObject());
        }

        String errorMsg = null;

        // On failure the body is read as {"errors": {field: [messages]}} and only the first
        // message of the first key is kept. For example, {"errors":{"seat":["is required","x"]}}
        // gives "is required". Parse problems are swallowed and leave errorMsg null.
        if (null == order) {
            String errors = (response.getString() != null) ? response.getString() : "";
            try {
                JSONObject errorObj = JSONObjectInstrumentation.init(errors);
                if (null != errorObj) {
                    JSONObject errorJSONObject = errorObj.optJSONObject("errors");
                    if (null != errorJSONObject) {
                        Iterator<String> list = errorJSONObject.keys();
                        if (list.hasNext()) {
                            String name = list.next();
                            JSONArray stringList = errorJSONObject.optJSONArray(name);
                            if ((stringList != null) && (stringList.length() > 0)) {
                                errorMsg = stringList.getString(0);
                            }
                        }
                    }
                }

            } catch (Exception ex) {
            }
        } else {
            Stadium.getInstance().updateOrder(order);
        }

        // A dialog appears only when a message was extracted; failures without that body shape
        // show nothing.
        if (errorMsg != null) {
            Context context = getContext();
            AlertDialog messageAlert = new AlertDialog.Builder(context).create();
            messageAlert.setTitle(getResources().getString(R.string.app_name));
            messageAlert.setMessage(errorMsg);

            messageAlert.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });

            messageAlert.show();
        }
    }

    /**
     * Leaves the game-day panel and pushes a FoodOrderTicketPanel for this order onto the main
     * content stack, whatever the order's product type.
     */
    private void reportProblem() {
        MainPanel maniPanel = MainActivity.getInstance().getMainFrame().getMainPanel();
        maniPanel.hideGameDayPanel();

        final FoodOrderTicketPanel orderPanel = new FoodOrderTicketPanel(getContext(), this.order, true);
        maniPanel.getContentPanelStack().push(orderPanel);
    }

    /**
     * Confirmation dialog; only OK goes on to cancelOrder.
     */
    private void promptCancelOrder() {
        Context context = getContext();
        AlertDialog messageAlert = new AlertDialog.Builder(context).create();
        messageAlert.setTitle(getResources().getString(R.string.app_name));
        messageAlert.setMessage("Are you sure that you want to cancel this order?");

        messageAlert.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        messageAlert.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                cancelOrder();
            }
        });

        messageAlert.show();
    }

    /**
     * POSTs to v2/orders/<uuid>/cancel.json, built by plain concatenation, with no body; this
     * Http.JsonRequest constructor takes the URL before the method. The same host, auth and
     * pending-request checks as startOrder apply.
     */
    private void cancelOrder() {
        if (this.cancelOrderRequest == null) {
            Environments.Environment env = Environments.getInstance().getEnvironment();
            String stadiumHost = null;
            OAuth userAuth = null;
            if (env != null) {
                stadiumHost = env.getStadiumHost();
            }
            userAuth = User.getInstance().getUserAuthProvider();
            if ((stadiumHost != null) && (userAuth != null)) {

                String url = stadiumHost + "v2/orders/" + this.order.getOrderUuid() + "/cancel.json";
                this.cancelOrderRequest = new Http.JsonRequest(url, Request.Method.POST,
                        User.getInstance().getUserAuthProvider(),
                        new Response.Listener<Http.ObjectQueryResponse>() {
                            @Override
                            public void onResponse(Http.ObjectQueryResponse response) {
                                C05DeliveryCardView.this.didLoad(response);
                            }
                        });
                Requests.getInstance().getQueue().add(this.cancelOrderRequest);
            }
        }
    }

    /**
     * Only a 200 marks the local order cancelled. The card's content stack pops to its root for
     * any response code.
     */
    protected void didLoad(Http.ObjectQueryResponse response) {
        this.cancelOrderRequest = null;
        if (response.getResponseCode() == 200) {
            this.order.setOrderCancelled();
        }
        getContentPanelStack().popToRoot();
    }

    /**
     * Leaves the game-day panel and opens the menu panel with this order passed in, so the order's
     * items can be changed there.
     */
    private void modifyOrder() {
        MainPanel maniPanel = MainActivity.getInstance().getMainFrame().getMainPanel();
        maniPanel.hideGameDayPanel();

        MenuPanel menuPanel = new MenuPanel(getContext(), null, this.order);
        maniPanel.getContentPanelStack().push(menuPanel);
    }

    /**
     * Opens a WebPanel configured by a {"url": surveyUrl} parameter object on the main content
     * stack.
     */
    private void takeSurvey() {
        MainPanel maniPanel = MainActivity.getInstance().getMainFrame().getMainPanel();
        maniPanel.hideGameDayPanel();

        JSONObject param = new JSONObject();

        try {
            param.put("url", this.order.getSurveyUrl());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        WebPanel webPanel = new WebPanel(getContext(), param);
        maniPanel.getContentPanelStack().push(webPanel);
    }

    /**
     * Resolves the slot to a service type name at tap time. If the list no longer has that slot,
     * the lookup returns null and no dialog is shown.
     */
    private void switchOrder(String name) {
        final String switchServiceType = getServiceTypeFromWidgetAction(name);

        if (switchServiceType != null) {
            Context context = getContext();
            AlertDialog messageAlert = new AlertDialog.Builder(context).create();
            messageAlert.setTitle(getResources().getString(R.string.app_name));
            messageAlert.setMessage("Are you sure that you want to switch to " + switchServiceType + "?");

            messageAlert.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });

            messageAlert.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                    switchOrderServiceType(switchServiceType);
                }
            });

            messageAlert.show();
        }
    }

    /**
     * For example, "switch_order_service_type_1" with switches ["pickup", "express"] gives index 1
     * and "express", but with only ["pickup"] it gives null. Unknown names keep index -1 and also
     * give null.
     */
    private String getServiceTypeFromWidgetAction(String name) {
        int index = -1;

        if (name.equals(DeliveryWidgetCommand.SWITCH_ORDER_SERVICE_TYPE_0.name)) {
            index = 0;
        } else if (name.equals(DeliveryWidgetCommand.SWITCH_ORDER_SERVICE_TYPE_1.name)) {
            index = 1;
        } else if (name.equals(DeliveryWidgetCommand.SWITCH_ORDER_SERVICE_TYPE_2.name)) {
            index = 2;
        }

        ArrayList<String> serviceTypeSwitches = order.getServiceTypeSwitches();

        return ((index >= 0) && (index < serviceTypeSwitches.size())) ? serviceTypeSwitches.get(index) : null;
    }

    /**
     * PUTs to v2/orders/<uuid>/service_type.json with the new service type. Nothing is sent while
     * a switch request is pending, for a null type, or without a host and auth provider.
     */
    private void switchOrderServiceType(final String serviceType) {
        if ((this.switchOrderRequest == null) && (serviceType != null)) {
            String stadiumHost = null;
            OAuth userAuth = null;
            Environments.Environment env = Environments.getInstance().getEnvironment();
            if (env != null) {
                stadiumHost = env.getStadiumHost();
            }

            userAuth = User.getInstance().getUserAuthProvider();
            if ((stadiumHost != null) && (userAuth != null)) {

                String url = String.format("%sv2/orders/%s/service_type.json",
                        stadiumHost, this.order.getOrderUuid());

                JSONObject bodyData = new JSONObject();
                try {
                    bodyData.put("service_type", serviceType);

                    // Stand settings decide whether the stadium's seat and the tracker's location
                    // go along in the body. A JSONException skips the later fields, but the
                    // request is still sent with what was added.
                    Configs.StandSettings standSettings = Configs.getInstance().getConfig().getStandSettings();

                    if (standSettings.isUsesSeatLocation()) {
                        Seat seat = Stadium.getInstance().getSeat();
                        JSONObject seatObject = (seat != null) ? seat.toJSON() : null;
                        if (seatObject != null) {
                            bodyData.put("seat", seatObject);
                        }
                    }

                    if (standSettings.isUsesMeridianLocation()) {
                        JSONObject locationObject = Tracker.getInstance().getCurrentLocation();
                        if (locationObject != null) {
                            bodyData.put("location", locationObject);
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                this.switchOrderRequest = new Http.JsonRequest(Request.Method.PUT, url, JSONObjectInstrumentation.toString(bodyData),
                        User.getInstance().getUserAuthProvider(),
                        new Response.Listener<Http.ObjectQueryResponse>() {
                            @Override
                            public void onResponse(Http.ObjectQueryResponse response) {
                                C05DeliveryCardView.this.didSwitchOrder(response);
                            }
                        });
                Requests.getInstance().getQueue().add(this.switchOrderRequest);
            }
        }
    }

    /**
     * Any null response, non-200 code or unparseable order shows the same fixed connection
     * message. Success hands the new order to Stadium.updateOrder.
     */
    private void didSwitchOrder(Http.ObjectQueryResponse response) {
        this.switchOrderRequest = null;

        Order order = null;
        if ((null != response) && (response.getResponseCode() == 200)) {
            order = Order.fromJSON(response.getObject());
        }

        String errorMsg = null;
        if (null == order) {
            errorMsg = "Sorry, unable to switch this order. Please check your connection.";
        } else {
            Stadium.getInstance().updateOrder(order);
        }

        if (errorMsg != null) {
            AlertDialog messageAlert = new AlertDialog.Builder(getContext()).create();
            messageAlert.setTitle(getResources().getString(R.string.app_name));
            messageAlert.setMessage(errorMsg);

            messageAlert.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });

            messageAlert.show();
        }
    }

    /**
     * Matches by order uuid only. A non-Order object, a null order on either side or a missing
     * uuid gives false.
     */
    @Override
    public boolean isSourceOf(Object object) {
        Order orderSource = null;
        if ((object != null) && (object instanceof Order)) {
            orderSource = (Order) object;
        }
        return ((this.order != null) && (this.order.getOrderUuid() != null)
                && (orderSource != null) && (orderSource.getOrderUuid() != null)
                && (this.order.getOrderUuid().equals(orderSource.getOrderUuid())));
    }

    /**
     * Returns the stadium's visible orders as this card type's candidate sources, or null when the
     * stadium has no order list.
     */
    public static ArrayList<?> getAvailableSourceItems() {
        Order.List orders = Stadium.getInstance().getOrders();
        return (orders != null) ? orders.getVisibleOrders(2) : null;
    }

    /**
     * Any non-Order object yields a card whose order is null.
     */
    public static CardContentPanel createInstance(Context context, Object object) {
        Order order = (object != null) && (object instanceof Order) ? (Order) object : null;
        return new C05DeliveryCardView(context, order);
    }
}
