/*
 * Builds the game-day header bar from the "header" card of the loaded config and shows one of
 * three stacked layers: the active layer, or an inactive layer that is enabled or disabled. The
 * active flag and whether the GameDayPanel has any active cards decide which layer shows. Each
 * layer lays out a row of configured widgets, an expand widget at its right edge and top and
 * bottom splitters. Widget actions all go through one listener, which either opens game-day cards
 * through MainPanel or passes the command on to it. A shared metadata map (card title, order,
 * ticket and pass counts) is recomputed when orders, tickets or the current card change, and is
 * pushed to every layer's row widgets. activate registers the data listeners and loads the
 * content, and deactivate removes those listeners again, so the two calls are meant to be paired.
 */
package com.cynetor.stadium.ui.gameday;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.animation.AlphaAnimation;

import com.cynetor.stadium.MainActivity;
import com.cynetor.stadium.ui.MainPanel;
import com.cynetor.stadium.ui.gameday.cards.Card;
import com.cynetor.vncore.Core;
import com.cynetor.vncore.CoreService;
import com.cynetor.vncore.data.Configs;
import com.cynetor.vncore.data.DataActivity;
import com.cynetor.vncore.data.GameEvents;
import com.cynetor.vncore.data.stadium.Order;
import com.cynetor.vncore.data.stadium.Stadium;
import com.cynetor.vncore.data.tickets.Tickets;
import com.cynetor.vncore.ui.controls.CircleControl;
import com.cynetor.vncore.ui.controls.widgets.Widget;
import com.cynetor.vncore.ui.controls.widgets.WidgetHelper;
import com.cynetor.vncore.ui.core.ContentPanel;
import com.cynetor.vncore.utils.Screen;
import com.cynetor.vncore.utils.Utils;
import com.cynetor.vncore.utils.CyneTorLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameDayWidgetsHeaderBar extends ContentPanel {

    // Widget tmp content keys

    private enum WidgetMetaTextKey {
        CARD_TITLE("card_title"),
        ORDERS_COUNT("orders_count"),
        TICKETS_COUNT("tickets_count"),
        PASSES_COUNT("passes_count"),
        LN_F_AND_B_VISIBLE("ln_fandb_visible");

        /**
         * The name string is the key under which updateMetaTextForKey stores a value in
         * metaDataContent, and row widgets read it through applyMetaData.
         */
        private final String name;

        WidgetMetaTextKey(String s) { name = s; }
    }

    /**
     * Names matched against the action name a widget reports. The match uses case-sensitive
     * equals, and any other name is passed on to MainPanel.processCommandAction.
     */
    private enum HeaderWidgetCommand {
        OPEN("open"),
        CLOSE("close"),
        LOYALTY("loyalty"),
        ORDERS("orders"),
        TICKETS("tickets"),
        PARKING("parking");

        private final String name;

        HeaderWidgetCommand(String s) { name = s; }

        private String getName() { return name; }
    }

    // Parent GameDay panel

    private GameDayPanel gameDayPanel;

    // Layers
    private GameDayWidgetHeaderLayer currentLayer;
    /**
     * All three layers sit at the same origin at full size. updateHeaderLayer decides which one is
     * visible, and currentLayer points at the last one shown.
     */
    private GameDayWidgetHeaderLayer activeLayer;
    private GameDayWidgetHeaderLayer inactiveEnabledLayer;
    private GameDayWidgetHeaderLayer inactiveDisabledLayer;

    // Header data
    private double bHeight;
    /**
     * bHeight is the configured header height in 320 by 568 base units. height is that value
     * scaled to the screen, and onMeasure reports it as the bar's height. height stays 0 until
     * initContent finds a header card.
     */
    private int height;
    /**
     * Changed only through setActive. When true, activeLayer is chosen; when false, one of the two
     * inactive layers is chosen.
     */
    private boolean active;

    // Data content
    private Map<String, Object> metaDataContent = new HashMap<>();

    // Animation type

    private HeaderAnimationType animationType = HeaderAnimationType.UNKNOWN;

    /**
     * Selects what fades when the layers switch: FULL fades the whole layer and EXPAND_ONLY fades
     * just its expand widget. Any other value switches visibility without fading.
     */
    private enum HeaderAnimationType {
        FULL("full"),
        EXPAND_ONLY("expand_only"),
        UNKNOWN("unknown");

        private final String name;

        HeaderAnimationType(String s) { name = s; }

        /**
         * Matching is case-insensitive. Null text or a name that matches nothing returns null
         * rather than UNKNOWN, and startAnimation treats null the same as UNKNOWN.
         */
        public static HeaderAnimationType fromString(String text) {
            if (text != null) {
                for (HeaderAnimationType b : HeaderAnimationType.values()) {
                    if (text.equalsIgnoreCase(b.name)) {
                        return b;
                    }
                }
            }
            return null;
        }
    }

    /**
     * Fade length in milliseconds. startAnimation also uses it as the delay before it sets the
     * final visibility.
     */
    private final int ANIMATION_TIME = 500;

    // Widget listener

    private Widget.ActionListener listener = new Widget.ActionListener() {
        // Actions without a name are ignored. Nothing happens while the main activity, its frame
        // or its main panel is missing.
        @Override
        public void onAction(Widget sender, Widget.WidgetAction action) {
            if ((action != null) && (action.m_Name != null)) {

                if ((MainActivity.getInstance() == null) || (MainActivity.getInstance().getMainFrame() == null)
                       || (MainActivity.getInstance().getMainFrame().getMainPanel() == null) ) {

                    return;
                }

                MainPanel mainPanel = MainActivity.getInstance().getMainFrame().getMainPanel();
                String action_command = action.m_Name;
                JSONObject action_params = action.m_Params;

                // The built-in commands are checked in order: open and close toggle game day, and
                // loyalty, orders, tickets and parking each open a specific card type.
                if (action_command.equals(HeaderWidgetCommand.OPEN.getName())) {
                    mainPanel.setGameDayOn(true);
                }
                else if (action_command.equals(HeaderWidgetCommand.CLOSE.getName())) {
                    mainPanel.setGameDayOn(false);
                }
                else if (action_command.equals(HeaderWidgetCommand.LOYALTY.getName())) {

                    mainPanel.showGameDayPanel(Card.Type.AccessPass);

                }
                else if (action_command.equals(HeaderWidgetCommand.ORDERS.getName())) {

                    // A delivery card order takes precedence over a pickup order, and in each case
                    // the first order in its list is opened. If the orders are null or both lists
                    // are empty, the NoFood card is shown.
                    boolean openDeliveriesPanel = false;
                    boolean openPickupPanel = false;
                    Order dorder = null;
                    Order porder = null;

                    Order.List orders = Stadium.getInstance().getOrders();
                    if (orders != null) {

                        Order.List out = orders.getDeliveryCardOrders();

                        if ((out != null) && (out.size() > 0)) {
                            dorder = out.get(0);
                            openDeliveriesPanel = true;
                        }

                        out = orders.getPickupCardOrders();

                        if ((out != null) && (out.size() > 0)) {
                            porder = out.get(0);

                            openPickupPanel = true;
                        }
                    }

                    if (openDeliveriesPanel) {
                        mainPanel.showGameDayPanel(Card.Type.Delivery, dorder);
                    }
                    else if (openPickupPanel) {
                        mainPanel.showGameDayPanel(Card.Type.Pickup, porder);
                    }
                    else {
                        mainPanel.showGameDayPanel(Card.Type.NoFood);
                    }
                }
                else if (action_command.equals(HeaderWidgetCommand.TICKETS.getName())) {

                    mainPanel.showGameDayPanel(Card.Type.Ticket);
                }
                else if (action_command.equals(HeaderWidgetCommand.PARKING.getName())) {

                    mainPanel.showGameDayPanel(Card.Type.Parking);
                }
                else {
                    // Any other name goes, together with its params, to MainPanel's generic
                    // command handling.
                    mainPanel.processCommandAction(action_command, action_params, null);
                }
            }
        }
    };

    /* Listeners */

    private Configs.Listener configsListener = new Configs.Listener() {
        // A config update rebuilds every layer and all metadata through initContent, which also
        // reselects the layer without a fade.
        @Override
        public void onConfigsUpdated() {
            initContent();
        }
    };

    /**
     * Only the orders count depends on orders, so only that key is recomputed.
     */
    private Stadium.Listener stadiumListener = new Stadium.Listener() {
        @Override
        public void onOrdersChanged() {

            WidgetMetaTextKey[] update_data_keys = {WidgetMetaTextKey.ORDERS_COUNT};

           updateMetaTextForKey(update_data_keys);
        }

    };
    private DataActivity.Listener ticketsListener = new DataActivity.Listener() {
        @Override
        public void onStatusChanged() {

            // Counts are not recomputed while tickets are loading, so the badges keep their
            // previous values until the status leaves Loading.
            if (Tickets.getInstance().getStatus() == DataActivity.Status.Loading) return;

            // Game tickets and parking passes both come from Tickets, so both counts are refreshed
            // together.
            WidgetMetaTextKey[] update_data_keys = {WidgetMetaTextKey.TICKETS_COUNT,
                    WidgetMetaTextKey.PASSES_COUNT};
            updateMetaTextForKey(update_data_keys);
        }
    };


    /**
     * The layers start empty and GONE; their content arrives in initContent when the bar is
     * activated. Because children added later draw above earlier ones, inactiveEnabledLayer is
     * topmost whenever layers overlap during a fade.
     */
    public GameDayWidgetsHeaderBar(Context context, GameDayPanel gameDayPanel) {
        super(context);

        this.gameDayPanel = gameDayPanel;

        activeLayer = new GameDayWidgetHeaderLayer(context);
        addView(activeLayer);
        activeLayer.setVisibility(View.GONE);

        inactiveDisabledLayer = new GameDayWidgetHeaderLayer(context);
        addView(inactiveDisabledLayer);
        inactiveDisabledLayer.setVisibility(View.GONE);

        inactiveEnabledLayer = new GameDayWidgetHeaderLayer(context);
        addView(inactiveEnabledLayer);
        inactiveEnabledLayer.setVisibility(View.GONE);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // Width is whatever the parent offers, while height is always the config-derived height,
        // whatever the height spec or the layers' sizes.
        int w = MeasureSpec.getSize(widthMeasureSpec);
        setMeasuredDimension(w, height);
    }

    @Override
    protected void doLayout(int w, int h) {

        int x = 0;
        int y = 0;

        // Each layer gets the same 320-wide base with bHeight, is measured exactly to the bar's
        // size and is placed at the origin, so the three layers overlap completely.
        activeLayer.setBaseSize(320.0, this.bHeight);
        activeLayer.setParentSize(w, h);
        activeLayer.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
        int widgetWidth = activeLayer.getMeasuredWidth();
        int widgetHeight = activeLayer.getMeasuredHeight();
        activeLayer.layout(x, y, x+widgetWidth, y+widgetHeight);

        inactiveDisabledLayer.setBaseSize(320.0, this.bHeight);
        inactiveDisabledLayer.setParentSize(w, h);
        inactiveDisabledLayer.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
        widgetWidth = inactiveDisabledLayer.getMeasuredWidth();
        widgetHeight = inactiveDisabledLayer.getMeasuredHeight();
        inactiveDisabledLayer.layout(x, y, x+widgetWidth, y+widgetHeight);

        inactiveEnabledLayer.setBaseSize(320.0, this.bHeight);
        inactiveEnabledLayer.setParentSize(w, h);
        inactiveEnabledLayer.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
        widgetWidth = inactiveEnabledLayer.getMeasuredWidth();
        widgetHeight = inactiveEnabledLayer.getMeasuredHeight();
        inactiveEnabledLayer.layout(x, y, x+widgetWidth, y+widgetHeight);
    }

    @Override
    public void activate() {
        super.activate();

        // Each listener is added only when its singleton exists. deactivate removes the same three
        // listeners.
        if (Configs.getInstance() != null) {
            Configs.getInstance().addListener(configsListener);
        }

        if (Stadium.getInstance() != null) {
            Stadium.getInstance().addListener(stadiumListener);
        }

        if (Tickets.getInstance() != null) {
            Tickets.getInstance().addListener(ticketsListener);
        }

        // Content is reloaded on every activation as well as on config updates, so the layers
        // follow the current config.
        initContent();

        // The layers are activated only after initContent has given them their data.
        activeLayer.activate();
        inactiveEnabledLayer.activate();
        inactiveDisabledLayer.activate();
    }

    @Override
    public void deactivate() {
        super.deactivate();

        if (Configs.getInstance() != null) {
            Configs.getInstance().removeListener(configsListener);
        }

        if (Stadium.getInstance() != null) {
            Stadium.getInstance().removeListener(stadiumListener);
        }

        if (Tickets.getInstance() != null) {
            Tickets.getInstance().removeListener(ticketsListener);
        }

        // Layers are deactivated after the listeners are removed, so no further metadata pushes
        // reach them.
        activeLayer.deactivate();
        inactiveEnabledLayer.deactivate();
        inactiveDisabledLayer.deactivate();
    }

    /* Private Methods */

    private void initContent() {

        // Without a config or a header card, the previous sizes, animation type and layer data are
        // kept; only the metadata and the layer choice are refreshed.
        if ((Configs.getInstance() != null) && (Configs.getInstance().getConfig() != null)) {

            Configs.Config cfg = Configs.getInstance().getConfig();

            JSONObject headerData = cfg.getCard("header");

            if (headerData != null) {

                JSONObject size = headerData.optJSONObject("size");
                // A missing h falls back to 0.0.
                bHeight = Utils.JSON.optDouble(size, "h", 0.0);

                // 568 is the base screen height. On a 1136-pixel-tall screen hProportion is 2.0,
                // so a bHeight of 44 gives a height of 88, with the cast truncating any fraction.
                double hProportion = Screen.height() / 568.0;
                height = (int)(bHeight*hProportion);

                String animationTypeData = headerData.optString("header_animation_type");
                // animationType becomes null when the configured string matches no name.
                animationType = HeaderAnimationType.fromString(animationTypeData);

                // A layer whose key is absent from the header card keeps the data it was given
                // before.
                if (headerData.has("active")) {

                    JSONObject activeData = headerData.optJSONObject("active");
                    // Every layer gets the 320 by 568 base and the shared listener, so actions
                    // from all their widgets reach onAction.
                    activeLayer.setData(activeData, cfg.getContentBaseUrl(), 320.0, 568.0, listener);
                }

                if (headerData.has("inactive")) {

                    JSONObject inactiveData = headerData.optJSONObject("inactive");

                    if (inactiveData.has("enabled")) {

                        JSONObject inactiveEnabledData = inactiveData.optJSONObject("enabled");
                        inactiveEnabledLayer.setData(inactiveEnabledData, cfg.getContentBaseUrl(), 320.0, 568.0, listener);
                    }

                    if (inactiveData.has("disabled")) {

                        JSONObject inactiveDisabledData = inactiveData.optJSONObject("disabled");
                        inactiveDisabledLayer.setData(inactiveDisabledData, cfg.getContentBaseUrl(), 320.0, 568.0, listener);
                    }
                }
            }
        }

        // All keys are recomputed after the layers have rebuilt their widgets, so the new widgets
        // receive current values.
        updateMetaTextForKey(WidgetMetaTextKey.values());

        // Without a fade, the chosen layer appears and the previous one disappears at once.
        updateHeaderLayer(false);
    }

    /**
     * The layer is reselected, with a fade, only when the flag actually changes.
     */
    public void setActive(boolean active) {

        if (active != this.active) {

            this.active = active;

             updateHeaderLayer(true);
        }
    }

    /* Events from GameDay Panel */

    public void onCurrentCardChanged() {

        // Only the card title depends on the current card.
        WidgetMetaTextKey[] update_data_keys = {WidgetMetaTextKey.CARD_TITLE};

        updateMetaTextForKey(update_data_keys);

    }

    /**
     * Whether any active cards exist decides between the two inactive layers, so the choice is
     * rechecked with a fade. While the bar is active, activeLayer stays in place.
     */
    public void onActiveCardsUpdated() {

        updateHeaderLayer(true);
    }

    /* Layers */

    private void updateHeaderLayer(boolean animation) {

        // The choice: when active, activeLayer; otherwise inactiveEnabledLayer if gameDayPanel has
        // at least one active card, and inactiveDisabledLayer if the list is null or empty. For
        // example, an inactive bar with two active cards shows the enabled layer.
        GameDayWidgetHeaderLayer hideView = currentLayer;

        GameDayWidgetHeaderLayer showView;

        if (this.active) {

            showView = activeLayer;
        }
        else {

            ArrayList<CardContentPanel> activeCards = gameDayPanel.getActiveCards();

            if ((activeCards != null) && (activeCards.size() != 0)) {
                showView = inactiveEnabledLayer;
            } else {
                showView = inactiveDisabledLayer;
            }
        }

        // Nothing happens when the chosen layer is already current, so repeated calls do not
        // restart a fade.
        if (showView != hideView) {

            if (animation) {
                if (showView  != null) {
                    // On the first call hideView is null, so only the fade-in runs.
                    startAnimation(0f, 1f, showView, true);
                }

                if (hideView != null) {
                    startAnimation(1f, 0f, hideView, false);
                }
            }
            else {
                // updateVisibility also records showView as currentLayer.
                updateVisibility(showView, hideView);
            }
        }
    }

    /**
     * Fades one layer from alpha from to alpha to, where show marks a fade-in. Only a shown layer
     * changes currentLayer.
     */
    private void startAnimation(float from, float to, final GameDayWidgetHeaderLayer view, final boolean show) {

        AlphaAnimation animation1 = new AlphaAnimation(from, to);
        animation1.setDuration(ANIMATION_TIME);

        View viewToAnimate = null;

        // A shown layer becomes visible and current at once, so its fade-in can be seen.
        if (show) {
            view.setVisibility(View.VISIBLE);
            currentLayer = view;
        }

        // Only FULL and EXPAND_ONLY animate and schedule the hiding. With any other type, or
        // null, a hidden layer is hidden at once.
        if (animationType == HeaderAnimationType.FULL) {
            viewToAnimate = view;
        }
        else if (animationType == HeaderAnimationType.EXPAND_ONLY) {
            // With EXPAND_ONLY only the expand widget fades. The layer itself stays visible until
            // the delayed runnable hides it.
            viewToAnimate = view.getExpandWidget();
        }

        if (viewToAnimate != null) {

            // A final copy is needed because the anonymous Runnable can only capture final
            // variables, and viewToAnimate is reassigned above.
            final View finalViewToAnimate = viewToAnimate;

            // Runs when the fade ends: the alpha animation is cleared and the final visibility is
            // set. A hidden layer that has become current again meanwhile stays visible.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    finalViewToAnimate.clearAnimation();

                    if (show) {
                        view.setVisibility(View.VISIBLE);
                    }
                    else if (view != currentLayer) {
                        view.setVisibility(View.GONE);
                    }
                }
            }, animation1.getDuration()); //delay is in milliseconds

            // new Handler() binds to the calling thread's looper, so this needs a thread that has
            // one, such as the UI thread.
            viewToAnimate.startAnimation(animation1);
        }
        else if (!show) {
            view.setVisibility(View.GONE);
        }
    }

    /**
     * Switches instantly. A null showView leaves currentLayer unchanged.
     */
    private void updateVisibility(GameDayWidgetHeaderLayer showView, View hideView) {

        if (showView != null) {

            showView.setVisibility(View.VISIBLE);

            currentLayer = showView;
        }

        if (hideView != null) {
            hideView.setVisibility(View.GONE);
        }
    }

    /* Meta data update */

    private void updateMetaTextForKey(WidgetMetaTextKey[] keys) {

        // Each key passed in is recomputed and stored under its string, and keys not passed keep
        // their last value. The whole map is then sent to all three layers.
        for (WidgetMetaTextKey key : keys) {

            if (key == WidgetMetaTextKey.CARD_TITLE) {

                // Without a current card view, the previous title stays in the map.
                if (gameDayPanel.m_CurrentCardView != null) {
                    String cardTitle = gameDayPanel.m_CurrentCardView.getCardTitle();
                    metaDataContent.put(key.name, cardTitle);
                }
            }
            else if (key == WidgetMetaTextKey.ORDERS_COUNT) {

                int ordersCount = 0;

                Order.List orders = Stadium.getInstance().getOrders();

                // only comes from the core service's activeOrdersOnly. When Core or its service is
                // missing, it stays false and every order that is not cancelled is counted.
                boolean only = false;

                Core core = Core.getInstance();
                CoreService coreService = null;

                if (core != null) {
                    coreService = core.coreService;
                }

                if (coreService != null) {
                    only = coreService.activeOrdersOnly;
                }

                CyneTorLog.d("TextUpdate", "MetaTextUpdated only = " + only);

                if (orders != null) {

                    // For example, three orders with one cancelled give 2 when only is false; when
                    // only is true the count is whatever getActiveCount returns.
                    if (only) {
                        ordersCount = orders.getActiveCount();
                    } else {
                        for (Order each : orders) {
                            if (each.getOrderState() != Order.State.OrderCancelled) {
                                ordersCount += 1;
                            }
                        }
                    }
                }

                // Counts are stored as decimal strings, for example "2".
                metaDataContent.put(key.name, String.format("%d", ordersCount));
            }
            else if (key == WidgetMetaTextKey.TICKETS_COUNT) {

                // Counts Game tickets that are VALID for the next game event, and a null list
                // counts as 0.
                GameEvents.GameEvent gameEvent = GameEvents.getInstance().getNextEvent();

                Tickets.List tickets = Tickets.getInstance().getTicketsList(Tickets.Ticket.Type.Game, gameEvent, Tickets.Ticket.TicketState.VALID, true);

                int ticketsCount = 0;

                if (tickets != null) {
                    ticketsCount = tickets.size();
                }

                metaDataContent.put(key.name, String.format("%d", ticketsCount));
            }
            else if (key == WidgetMetaTextKey.PASSES_COUNT) {

                // Same as the tickets count, but for Park tickets, which fill the passes badge.
                GameEvents.GameEvent gameEvent = GameEvents.getInstance().getNextEvent();

                Tickets.List passes = Tickets.getInstance().getTicketsList(Tickets.Ticket.Type.Park, gameEvent, Tickets.Ticket.TicketState.VALID, true);

                int passesCount = 0;

                if (passes != null) {
                    passesCount = passes.size();
                }

                metaDataContent.put(key.name, String.format("%d", passesCount));
            }
        }

        // Hidden layers get the map too, so whichever layer is shown next already has current
        // values.
        activeLayer.updateMetaDataContent(metaDataContent);
        inactiveEnabledLayer.updateMetaDataContent(metaDataContent);
        inactiveDisabledLayer.updateMetaDataContent(metaDataContent);
    }

    /* Widget Layer */

    private class GameDayWidgetHeaderLayer extends Widget {

        /**
         * A layer holds a background view, a row of configured widgets, an expand widget and two
         * splitters. The fixed children are created once here, and only the row is rebuilt on each
         * setData.
         */
        public GameDayWidgetHeaderLayer(Context context) {
            super(context);

            m_BackView = Utils.Layer.create(this);

            // create widgets

            expandWidget = new ExpandWidget(context);
            addView(expandWidget);

            topSplitter  = new LayerWidget(context);
            addView(topSplitter);

            bottomSplitter  = new LayerWidget(context);
            addView(bottomSplitter);
        }

        @Override
        public void setData(JSONObject contentData, String baseUrlPath, double baseW, double baseH, ActionListener listener) {
            // content may be an object with align, spacing and list, or a bare array of widgets.
            // With the array form, the previous alignment and spacing are kept.
            super.setData(contentData, baseUrlPath, baseW, baseH, listener);

            // Old row widgets are removed first, so repeated setData calls do not stack widgets.
            clearWidgetsContent();

            Object wContentData = contentData.opt("content");

            if (wContentData != null) {

                if (wContentData instanceof JSONObject) {
                    JSONObject widgetsContentData = (JSONObject) wContentData;

                    String alignment = widgetsContentData.optString("align");
                    // A missing or unknown align value becomes CENTER.
                    contentAlign = Alignment.fromString(alignment, Alignment.CENTER);

                    JSONObject spacingData = widgetsContentData.optJSONObject("spacing");
                    if (spacingData != null) {
                        contentSpacing = spacingData.optInt("w");
                    }

                    JSONArray widgetsListData = widgetsContentData.optJSONArray("list");
                    setWidgets(widgetsListData, baseUrlPath, baseW, baseH, listener);
                }
                else if (wContentData instanceof JSONArray) {
                    JSONArray widgetsList = (JSONArray) wContentData;
                    setWidgets(widgetsList, baseUrlPath, baseW, baseH, listener);
                }
            }

            JSONObject expandData = contentData.optJSONObject("expand");
            if (expandData != null) {
                expandWidget.setData(expandData, baseUrlPath, baseW, baseH, listener);
            }

            JSONObject topSplitterData = contentData.optJSONObject("top-splitter");
            if (topSplitterData != null) {
                topSplitter.setData(topSplitterData, baseUrlPath, baseW, baseH, listener);
            }

            // bringToFront moves each splitter to the end of the child list, so it draws over the
            // row widgets that setWidgets has just added.
            topSplitter.bringToFront();

            JSONObject bottomSplitterData = contentData.optJSONObject("bottom-splitter");
            if (bottomSplitterData != null) {
                bottomSplitter.setData(bottomSplitterData, baseUrlPath, baseW, baseH, listener);
            }

            bottomSplitter.bringToFront();
        }

        /**
         * startAnimation fades this widget alone when the animation type is EXPAND_ONLY.
         */
        public ExpandWidget getExpandWidget() {
            return expandWidget;
        }

        /* Layout procedures */

        @Override
        protected void layoutInFrame(int frameLeft, int frameTop, int widgetWidth, int widgetHeight) {

            int x = 0;
            int y = 0;

            // The background covers the whole frame given to this layer.
            m_BackView.layout(frameLeft, frameTop, frameLeft + widgetWidth, frameTop + widgetHeight);

            // layout expand view

            expandWidget.measure(0, 0);

            int eW = expandWidget.getMeasuredWidth();
            int eH = expandWidget.getMeasuredHeight();

            // The expand widget is placed flush right. For example, with frameLeft 0, widgetWidth
            // 320 and eW 40, it spans 280 to 320.
            x = (frameLeft*2 + widgetWidth) - eW;
            y = 0;

            expandWidget.layout(x, y, x + eW, y + eH);

            x = 0;
            y = 0;

            // Row widgets share the width to the left of the expand widget, for example 320 - 40 =
            // 280.
            int contentW = widgetWidth - eW;

            int widgetsStartXPos = getStartXPosition(contentW);
            y = 0;

            // Measure widgets

            int mWidgetsW = 0;
            int visWidgetsCount = 0;

            for (Widget widget: widgets) {

                if (widget.getVisibility() == VISIBLE) {

                    // The base size is the layer's configured size when that is positive, and
                    // otherwise its base size.
                    widget.setBaseSize((m_SizeWidth > 0 ? m_SizeWidth : baseWidth), (m_SizeHeight > 0 ? m_SizeHeight : baseHeight));
                    widget.setParentSize(widgetWidth, widgetHeight);

                    widget.measure(MeasureSpec.makeMeasureSpec(contentW, MeasureSpec.AT_MOST),
                            MeasureSpec.makeMeasureSpec(widgetHeight, MeasureSpec.AT_MOST));

                    int mWidth = widget.getMeasuredWidth();
                    int mHeight = widget.getMeasuredHeight();

                    // LEFT and RIGHT place each widget as soon as it is measured, centred
                    // vertically and stepped by its width plus the spacing. RIGHT counts down from
                    // contentW, so the first widget sits at the right edge.
                    if ((contentAlign == Alignment.LEFT) || (contentAlign == Alignment.RIGHT)) {

                        y = (widgetHeight/2 + frameTop) - mHeight/2;

                        int left = (contentAlign == Alignment.RIGHT) ? widgetsStartXPos - mWidth : widgetsStartXPos;
                        widget.layout(left, y, left + mWidth, y + mHeight);

                        widgetsStartXPos = getNextXPosition(widgetsStartXPos, mWidth);
                    }
                    else {
                        // CENTER only sums widths and counts widgets here, because its starting x
                        // depends on the total.
                        mWidgetsW += mWidth;
                        visWidgetsCount += 1;
                    }
                }
            }

            if (contentAlign == Alignment.CENTER) {

                // Example: three visible widgets 60 wide with spacing 10 total 200, so in a
                // contentW of 280 the row starts at 140 - 100 = 40 and the widgets sit at 40, 110
                // and 180.
                mWidgetsW += (visWidgetsCount - 1)*contentSpacing;

                widgetsStartXPos = (contentW/2 - mWidgetsW/2);

                for (Widget widget: widgets) {

                    if (widget.getVisibility() == VISIBLE) {

                        int mWidth = widget.getMeasuredWidth();
                        int mHeight = widget.getMeasuredHeight();

                        y = (widgetHeight/2 + frameTop) - mHeight/2;

                        widget.layout(widgetsStartXPos, y, widgetsStartXPos + mWidth, y + mHeight);

                        widgetsStartXPos += mWidth + contentSpacing;
                    }
                }
            }

            x = 0;
            y = 0;

            // layout splitter

            topSplitter.measure(MeasureSpec.makeMeasureSpec(widgetWidth,  MeasureSpec.EXACTLY), 0);
            // The splitters are measured at full width with an unspecified height spec (0), so
            // each keeps its own height. The top one starts at frameTop and the bottom one ends at
            // widgetHeight.
            int spW = topSplitter.getMeasuredWidth();
            int spH = topSplitter.getMeasuredHeight();

            topSplitter.layout(x, y + frameTop, x + spW, y + spH + frameTop);

            x = 0;
            y = 0;

            bottomSplitter.measure(MeasureSpec.makeMeasureSpec(widgetWidth,  MeasureSpec.EXACTLY), 0);
            spW = bottomSplitter.getMeasuredWidth();
            spH = bottomSplitter.getMeasuredHeight();

            y = widgetHeight - spH;

            bottomSplitter.layout(x, y, x + spW, y + spH);
        }

        /**
         * LEFT starts at 0, RIGHT at contentW and CENTER at the middle; any other value gives 0.
         */
        private int getStartXPosition(int contentW) {

            int x = 0;

            if (contentAlign == Alignment.LEFT) {
                x = 0;
            }
            else if (contentAlign == Alignment.RIGHT) {
                x = contentW;
            }
            else if (contentAlign == Alignment.CENTER) {
                x = contentW/2;
            }
            return x;
        }

        /**
         * RIGHT moves left by the widget width plus the spacing. For example, from 280 a 60-wide
         * widget with spacing 10 occupies 220 to 280, and the next right edge is 210.
         */
        private int getNextXPosition(int currentXPosition, int widgetWidth) {

            int nextXPosition = 0;

            if (contentAlign == Alignment.LEFT) {
                nextXPosition = currentXPosition + widgetWidth + contentSpacing;
            }
            else if (contentAlign == Alignment.RIGHT) {
                nextXPosition = currentXPosition - (widgetWidth + contentSpacing);
            }
            else if (contentAlign == Alignment.CENTER) {
                nextXPosition = currentXPosition + widgetWidth + contentSpacing;
            }
            return nextXPosition;
        }

        /* Widgets content */

        private void setWidgets(JSONArray widgetsArr, String baseUrlPath, double baseW, double baseH, ActionListener listener) {

            // A JSONException ends the loop, and the widgets added before it stay in place.
            try {
                for (int i = 0; i < widgetsArr.length(); i++) {

                    JSONObject widgetData = (JSONObject) widgetsArr.get(i);

                    Widget widget = null;

                    String widgetType = Utils.JSON.optString(widgetData, "type", null);

                    if (widgetType != null) {

                        // Entries of type gameday_header_button become header buttons. Other typed
                        // entries go to WidgetHelper.createWidget, and entries with no type, or
                        // for which no widget is created, are skipped.
                        if (widgetType.equals("gameday_header_button")) {

                            widget = new GameDayHeaderButtonWidget(getContext());
                            // The header button gets the base size here, whereas
                            // WidgetHelper.createWidget is called without it.
                            widget.setData(widgetData, baseUrlPath, baseW, baseH, listener);
                        }

                        if (widget == null) {
                            widget = WidgetHelper.createWidget(getContext(), widgetData, baseUrlPath, listener);
                        }

                        if (widget != null) {
                            // Each widget is both a child view and an entry in widgets, the list
                            // used for layout, metadata and clearing.
                            addView(widget);
                            widgets.add(widget);
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Removes only the row widgets. The background, expand widget and splitters stay.
         */
        private void clearWidgetsContent() {

            for (Widget widget: widgets) {
                removeView(widget);
            }

            widgets.clear();
        }

        /**
         * Only row widgets receive metadata; the expand widget and splitters do not.
         */
        private void updateMetaDataContent(Map<String, Object> metaDataContent) {

            for (Widget widget: widgets) {
                widget.applyMetaData(metaDataContent);
            }
        }

        /* Private Properties */

        private ExpandWidget expandWidget;

        private LayerWidget topSplitter;
        private LayerWidget bottomSplitter;

        /**
         * The gap between row widgets, from content.spacing.w, added directly to pixel positions.
         * It is 0 until set.
         */
        private int contentSpacing;

        /**
         * Stays unchanged when the content is a bare array.
         */
        private Alignment contentAlign = Alignment.CENTER;

        /**
         * Row widgets in config order, which is also their layout order.
         */
        private ArrayList<Widget> widgets = new ArrayList<>();
    }

    /* Widgets */

    private class ExpandWidget extends Widget {

        /**
         * An icon centred in the widget, with a full-width splitter across its vertical middle.
         */
        public ExpandWidget(Context context) {
            super(context);

            icon = new ImageWidget(context);
            addView(icon);

            splitter = new LayerWidget(context);
            addView(splitter);
        }

        @Override
        public void setData(JSONObject contentData, String baseUrlPath, double baseW, double baseH, ActionListener listener) {
            super.setData(contentData, baseUrlPath, baseW, baseH, listener);

            JSONObject iconData = contentData.optJSONObject("icon");
            if (iconData != null) {
                icon.setData(iconData, baseUrlPath, baseW, baseH, listener);
                icon.update();
            }

            JSONObject splitterData = contentData.optJSONObject("splitter");

            if (splitterData != null) {
                splitter.setData(splitterData, baseUrlPath, baseW, baseH, listener);
            }
        }

        /* Layout procedures */

        @Override
        protected void layoutInFrame(int frameLeft, int frameTop, int widgetWidth, int widgetHeight) {

            // The icon is measured with unspecified specs (0), so it keeps its own size. For
            // example, a 24 by 24 icon in a 40 by 60 widget sits at 8, 18.
            icon.measure(0, 0);

            int x = 0;
            int y = 0;

            int mWidth = icon.getMeasuredWidth();
            int mHeight = icon.getMeasuredHeight();

            x =  widgetWidth/2 - mWidth/2;
            y =  widgetHeight/2 - mHeight/2;

            icon.layout(x, y, x + mWidth, y + mHeight);

            x = 0;
            y = 0;

            splitter.measure(MeasureSpec.makeMeasureSpec(widgetWidth,  MeasureSpec.EXACTLY), 0);
            mWidth = splitter.getMeasuredWidth();
            mHeight = splitter.getMeasuredHeight();

            // The splitter is centred vertically and drawn after the icon is placed.
            y =  widgetHeight/2 - mHeight/2;

            splitter.layout(x, y, x + mWidth, y + mHeight);
        }

        /* Private Properties */

        private ImageWidget icon;
        private LayerWidget splitter;

    }

    /**
     * A row button with an icon near the top, a title near the bottom and a count badge on the
     * icon's top-right corner. Its size is a fraction of the space the layer offers.
     */
    private class GameDayHeaderButtonWidget extends Widget {

        public GameDayHeaderButtonWidget(Context context) {
            super(context);

            icon = new ImageWidget(context);
            addView(icon);

            title = new TextWidget(context);
            addView(title);

            badgeCircle = new CircleControl(context);
            addView(badgeCircle);

            badgeText = new TextWidget(context);
            addView(badgeText);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

            // The size is the spec size times the factors. For example, AT_MOST 280 by 60 with
            // factors 0.25 and 1.0 measures 70 by 60. Without size-factor both factors stay 0, and
            // the button measures 0 by 0.
            int w = MeasureSpec.getSize(widthMeasureSpec);
            int h = MeasureSpec.getSize(heightMeasureSpec);

            int wW = (int)(w*wFactor);
            int wH = (int)(h*hFactor);

            setMeasuredDimension(wW, wH);
        }

        @Override
        public void setData(JSONObject contentData, String baseUrlPath, double baseW, double baseH, ActionListener listener) {
            super.setData(contentData, baseUrlPath, baseW, baseH, listener);

            // A missing w or h inside size-factor gives 0.
            JSONObject sizeFactorData = contentData.optJSONObject("size-factor");

            if (sizeFactorData != null) {
                wFactor = Utils.JSON.optDouble(sizeFactorData, "w", 0f);
                hFactor = Utils.JSON.optDouble(sizeFactorData, "h", 0f);
            }

            JSONObject iconData = contentData.optJSONObject("icon");

            if (iconData != null) {
                icon.setData(iconData, baseUrlPath, baseW, baseH, listener);
                icon.update();
            }

            JSONObject titleData = contentData.optJSONObject("title");

            if (titleData != null) {
                title.setData(titleData, baseUrlPath, baseW, baseH, listener);
            }

            // badge holds the text widget's data, the circle colour (transparent when absent) and
            // radius factors that size the circle from the text's size.
            JSONObject badgeData = contentData.optJSONObject("badge");
            if (badgeData != null) {

                JSONObject badgeTextData = badgeData.optJSONObject("text");
                badgeText.setData(badgeTextData, baseUrlPath, baseW, baseH, listener);

                int color = Utils.JSON.optHexColor(badgeData, "color", 0x00000000);
                badgeCircle.setCircleColor(color);

                JSONObject radiusFactorData = badgeData.optJSONObject("radius-factor");

                if (radiusFactorData != null) {

                    // org.json's optDouble without a default gives NaN for a missing key.
                    radiusFactorW = radiusFactorData.optDouble("w");
                    radiusFactorH = radiusFactorData.optDouble("h");

                }
            }
        }

        /* Layout procedures */

        @Override
        protected void layoutInFrame(int frameLeft, int frameTop, int widgetWidth, int widgetHeight) {

            // iconY is 10 percent of the height and serves as both the icon's top margin and the
            // title's bottom margin; a height of 60 gives 6.
            int iconY = (int)(widgetHeight*0.1);

            int x = 0;
            int y = frameTop + iconY;

            // layout icon

            icon.measure(0, 0);

            int mWidth = icon.getMeasuredWidth();
            int mHeight = icon.getMeasuredHeight();

            // The icon is centred horizontally. The badge position below reuses this x.
            x =  widgetWidth/2 - mWidth/2;

            icon.layout(x, y, x + mWidth, y + mHeight);

            // layout badge at the icon's top right corner

            int iconW = mWidth;
            y = frameTop + iconY;

            badgeText.measure(0, 0);

            mWidth = badgeText.getMeasuredWidth();
            mHeight = badgeText.getMeasuredHeight();

            // An empty badge text measures 0, so the circle collapses to an empty rectangle and
            // the text is not placed.
            if ((mWidth > 0) && (mHeight > 0)) {

                // The circle's height is the text height times radiusFactorH, and its width the
                // larger of the text width times radiusFactorW and that height, so a short count
                // gets a circle and a long one a pill. For example, text 10 by 14 with factors 1.6
                // and 1.4 gives cH 19 and cW 19.
                int cH = (int) (mHeight * radiusFactorH);
                int cW = (int) Math.max(mWidth * radiusFactorW, cH);

                // The circle is centred on the icon's right edge and raised half the top margin.
                // For example, an icon at x 23 and 24 wide, with cW 19, puts the circle at 47 - 9
                // = 38.
                x = (x + iconW) - cW / 2;
                y = y - (iconY / 2);

                badgeCircle.layout(x, y, x + cW, y + cH);

                // These lines move to the circle's centre and then back by half the text size, so
                // the text is centred inside the circle.
                x = cW / 2 + x;
                y = cH / 2 + y;

                x = x - mWidth / 2;
                y = y - mHeight / 2;

                badgeText.layout(x, y, x + mWidth, y + mHeight);
            }
            else {
                badgeCircle.layout(0, 0, 0, 0);
            }

            x = 0;
            y = frameTop + iconY;

            // The title may be at most the button's width. It is centred horizontally, and its
            // bottom sits iconY above the button's bottom.
            int titleW = MeasureSpec.makeMeasureSpec(widgetWidth,  MeasureSpec.AT_MOST);
            title.measure(titleW, 0);

            mWidth = title.getMeasuredWidth();
            mHeight = title.getMeasuredHeight();

            x =  widgetWidth/2 - mWidth/2;
            y = widgetHeight - iconY - mHeight;

            title.layout(x, y, x + mWidth, y + mHeight);
        }

        /* Model Layer */

        @Override
        public void applyMetaData(Map<String, Object> values) {

            // Only the badge text receives metadata. requestLayout is needed because the circle is
            // sized from the new text's measured size.
            if (badgeText != null) {

                badgeText.applyMetaData(values);
                requestLayout();
            }
        }

        /* Private Properties */

        private double wFactor = 0;
        /**
         * Fractions of the offered width and height, read from size-factor.
         */
        private double hFactor = 0;

        private ImageWidget icon;
        private TextWidget title;

        private TextWidget badgeText;
        private CircleControl badgeCircle;

        /**
         * Multipliers from the badge's text size to the circle's size, read from radius-factor.
         */
        private double radiusFactorW = 0;
        private double radiusFactorH = 0;

    }

    public enum Alignment {
        LEFT("left"),
        CENTER("center"),
        RIGHT("right");

        private final String name;

        Alignment(String s) {
            name = s;
        }

        /**
         * Matching is case-insensitive. Null or unknown text returns the given default, so "Right"
         * gives RIGHT while "top" gives the default.
         */
        public static Alignment fromString(String text, Alignment a) {
            if (text != null) {
                for (Alignment b : Alignment.values()) {
                    if (text.equalsIgnoreCase(b.name)) {
                        return b;
                    }
                }
            }
            return a;
        }
    }
}
