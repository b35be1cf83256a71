/*
 * Main tabbed screen of the stadium app. It turns content ids, tab names, custom actions and
 * order-card requests into content panels and places them on the shared m_ContentPanelStack.
 * createContentPanel tries its own switch first, then CustomProcessor (merchandise ordering
 * flows), then the base class. The m_MenuHidden flag follows the current config: updateMenuHidden
 * sets it, and updateHeaderButtonsOfPanel reads it to choose between a menu button and no button
 * on the root panel. A config listener is registered in activate and removed in deactivate, so
 * config changes re-run the menu and tab logic only while the panel is active.
 */
package com.cynetor.stadium.flavors.ui;

import android.content.Context;
import android.net.Uri;

import com.cynetor.stadium.ui.TabsMainPanel;
import com.cynetor.stadium.ui.cardpanels.DeliveryCardWidgetsPanel;
import com.cynetor.stadium.ui.cardpanels.PickupCardWidgetsPanel;
import com.cynetor.vncore.data.AppLinkCore;
import com.cynetor.vncore.data.AppLinkPartner;
import com.cynetor.vncore.data.Configs;
import com.cynetor.vncore.data.Meridian;
import com.cynetor.vncore.data.User;
import com.cynetor.vncore.data.stadium.Order;
import com.cynetor.vncore.data.stadium.Product;
import com.cynetor.vncore.data.stadium.Seat;
import com.cynetor.vncore.data.stadium.Stadium;
import com.cynetor.vncore.data.stadium.Stand;
import com.cynetor.vncore.ui.core.ContentPanel;
import com.cynetor.vncore.ui.core.ContentPanelStack;
import com.cynetor.vncore.ui.panels.CardWidgetsPanel;
import com.cynetor.vncore.ui.panels.SeatPanel;
import com.cynetor.vncore.ui.panels.WidgetsPanel;
import com.cynetor.vncore.ui.panels.WidgetsScrollPanel;
import com.cynetor.vncore.utils.Utils;
import com.cynetor.vnexplore.ui.ExploreAroundMePanel;
import com.cynetor.vnexplore.ui.ExploreHomeWidgetsPanel;
import com.cynetor.vnexplore.ui.ExploreMapsPanel;
import com.cynetor.vnexplore.ui.ExplorePOIsPanel;
import com.cynetor.vnexplore.ui.ExploreParkingLotPanel;
import com.cynetor.vnexplore.ui.ExploreParkingLotsPanel;
import com.cynetor.vnexplore.ui.ExploreStadiumNavigatePanel;
import com.cynetor.vnexplore.ui.ExploreTopPicksPanel;
import com.cynetor.vnexplore.ui.ExploreUsersPanel;
import com.cynetor.vnexplore.ui.meetup.MeetUpContactsPanel;
import com.cynetor.vnfoodmerchandise.ui.MenuPanel;
import com.cynetor.vnfoodmerchandise.ui.StandsPanel;
import com.cynetor.vngamecenter.ui.aroundnfl.AroundNFLHomePanel;
import com.cynetor.vngamecenter.ui.gamecenter.GameCenterHomePanel;
import com.cynetor.vngamecenter.ui.gamecenter.GameCenterPlayByPlayPanel;
import com.cynetor.vngamecenter.ui.gamecenter.GameCenterRosterPanel;
import com.cynetor.vngamecenter.ui.gamecenter.GameCenterStatsPanel;
import com.cynetor.vngamecenter.ui.gamecenter.GameCenterUpdateDetailPanel;
import com.cynetor.vngamecenter.ui.gamecenter.GameCenterUpdatesPanel;
import com.cynetor.vnprofile.data.Loyalty;
import com.cynetor.vnprofile.ui.profile.ProfileHomeWidgetsPanel;

import java.util.HashMap;

import org.json.JSONObject;

public class SuperBowlMainPanel extends TabsMainPanel
{
    /**
     * Set to true only in processCustomAction, when a Loyalty action carries a URI whose host is
     * "loyalty"; nothing in this class resets it.
     */
    private boolean m_isWaitingOnLoyaltyAction = false;
    /**
     * True means the root panel shows no left menu button. It starts false and changes only
     * through setMenuHidden, which resets the stack whenever the value flips.
     */
    private boolean m_MenuHidden = false;

    /**
     * Built once in the constructor so that activate and deactivate add and remove the very same
     * listener instance.
     */
    private Configs.Listener m_ConfigListener;

    public SuperBowlMainPanel(Context context)
    {
        super(context);

        m_ConfigListener = new Configs.Listener()
        {
            @Override
            public void onConfigsUpdated()
            {
                // Menu visibility is recomputed before tab selection because setMenuHidden may
                // rebuild the stack on m_HomePanel, and the tab refresh should then act on that
                // new state.
                SuperBowlMainPanel.this.updateMenuHidden();
                SuperBowlMainPanel.this.updateTabSelection();
            }
        };

        // Applies the config that is already loaded at construction, so the menu state is correct
        // before the first activate or config update.
        updateMenuHidden();
    }

    @Override
    public void activate()
    {
        super.activate();

        // The listener is only attached while the panel is active; deactivate detaches the same
        // instance, so a deactivated panel gets no config callbacks.
        Configs.getInstance().addListener(m_ConfigListener);
    }

    @Override
    public void deactivate()
    {
        super.deactivate();

        Configs.getInstance().removeListener(m_ConfigListener);
    }

    private void updateMenuHidden()
    {
        Configs.Config config = Configs.getInstance().getConfig();
        // The menu is hidden only when a config exists and reports no menu panel. With no config
        // loaded yet (null), the flag resolves to false and the menu button stays.
        setMenuHidden(config != null && !config.isHasMenuPanel());
    }

    @Override
    protected ContentPanel createContentPanel(int contentId, Object param)
    {
        // Stays null for ids this switch does not handle, which passes the request down the
        // fallback chain below.
        ContentPanel panel = null;

        switch (contentId)
        {
            case CommandEntry.Explore:
                panel = ExploreHomeWidgetsPanel.create(getContext(), this);
                break;
            case CommandEntry.ExploreNavigation:
                panel = ExploreStadiumNavigatePanel.create(getContext(), param);
                break;
            case CommandEntry.ExploreTopPicks:
                panel = new ExploreTopPicksPanel(getContext(), param);
                break;
            case CommandEntry.ExploreStadiumMaps:
            // LocateUser opens the same maps panel as ExploreStadiumMaps, and param is passed
            // through unchanged.
            case CommandEntry.LocateUser:
            {
                panel = new ExploreMapsPanel(getContext(), param);
                break;
            }
            case CommandEntry.ExploreAroundMe:
            {
                panel = new ExploreAroundMePanel(getContext());
                break;
            }
            case CommandEntry.ExploreParkingLot:
            {
                panel = ExploreParkingLotPanel.create(getContext(), param);
                break;
            }
            case CommandEntry.ExploreParkingLots:
            {
                panel = new ExploreParkingLotsPanel(getContext(), "Harborview Arena Parking");
                break;
            }
            case CommandEntry.ExploreUser:
            {
                panel = new ExploreUsersPanel(getContext());
                break;
            }
            case CommandEntry.ExplorePoi:
            {
                panel = ExplorePOIsPanel.create(getContext(), param);
                break;
            }
            case CommandEntry.GameCenter:
                panel = GameCenterHomePanel.create(getContext());
                break;
            case CommandEntry.News:
                panel = new GameCenterUpdateDetailPanel(getContext());
                break;
            case CommandEntry.AroundNFL:
                panel = new AroundNFLHomePanel(getContext());
                break;
            case CommandEntry.StadiumOrder:
                // May return null when the order is unknown or its usage type is neither pickup
                // nor delivery; the request then falls through to CustomProcessor and the base
                // class.
                panel = createOrderPanel(getContext(), param);
                break;
            case CommandEntry.GameCenterStats:
            {
                panel = new GameCenterStatsPanel(getContext());
                break;
            }
            case CommandEntry.GameCenterPlayByPlay:
            {
                panel = new GameCenterPlayByPlayPanel(getContext());
                break;
            }
            case CommandEntry.GameCenterRoster:
            {
                panel = new GameCenterRosterPanel(getContext());
                break;
            }
            case CommandEntry.GameCenterUpdates:
            {
                panel = new GameCenterUpdatesPanel(getContext());
                break;
            }

            case CommandEntry.ExploreMeetUp:
            {
                panel = new MeetUpContactsPanel(getContext());
                break;
            }
            case CommandEntry.AcceptMeetUp:
            {
                panel = MeetUpContactsPanel.acceptMeetup(getContext(), param);
                break;
            }
        }

        if (panel == null)
        {
            // A fresh CustomProcessor is created on each miss. It holds no state of its own and
            // only recognises CommandEntry.Merchandise, so other ids still come back null here.
            CustomProcessor customProcessor = new CustomProcessor();
            panel = customProcessor.createPanel(contentId, param);
        }


        if (panel == null)
            panel = super.createContentPanel(contentId, param);

        return panel;
    }

    private ContentPanel createOrderPanel(Context context, Object param)
    {
        // Any param that is not a JSONObject is ignored, so orderUuid stays null and getOrder is
        // called with null.
        JSONObject jsonParam = null;
        if (param != null)
        {
            if (param instanceof JSONObject)
            {
                jsonParam = (JSONObject) param;
            }
        }

        String orderUuid = null;
        if (jsonParam != null)
            orderUuid = Utils.JSON.optString(jsonParam, "order_uuid", null);

        Order order = Stadium.getInstance().getOrder(orderUuid);

        CardWidgetsPanel panel = null;
        // The card type follows the order's usage type: Pickup gives PickupCardWidgetsPanel and
        // Delivery gives DeliveryCardWidgetsPanel. Any other type, or no order, returns null.
        if (order != null)
        {
            int usageType = order.getUsageType();
            switch (usageType)
            {
                case Stand.UsageType.Pickup:
                    panel = PickupCardWidgetsPanel.create(context, order);
                    break;
                case Stand.UsageType.Delivery:
                    panel = DeliveryCardWidgetsPanel.create(context, order);
                    break;
            }
        }

        return panel;
    }

    @Override
    protected boolean processCustomAction(int action, Object param)
    {
        boolean processed = false;

        if (action == CommandEntry.LaunchApp)
        {
            // For LaunchApp, param must be a JSONObject or null; any other type makes this cast
            // throw ClassCastException.
            JSONObject jsonParam = (JSONObject) param;

            String packageName = Utils.JSON.optString(jsonParam, "android_package", null);

            // Only packages known to AppLinkCore as partners are handled here. An unknown or
            // missing package name goes to the base class instead.
            AppLinkPartner partner = AppLinkCore.getInstance().lookupPartner(packageName);
            if (partner != null)
            {
                // The token request carries a "loyalty_id" payload only when both the loyalty data
                // and its id are present, for example loyaltyData present with id "A1" gives
                // payloads {loyalty_id=A1}.
                User.LoyaltyData loyaltyData = Loyalty.getInstance().getLoyaltyData();
                if (loyaltyData != null)
                {
                    String loyaltyId = loyaltyData.getLoyaltyId();
                    if (loyaltyId != null)
                    {
                        HashMap<String, String> payloads = new HashMap<>();
                        payloads.put("loyalty_id", loyaltyId);

                        AppLinkCore.getInstance().getAppLinkToken(packageName, payloads, true);
                        processed = true;
                    }
                }

                // Fallback when no loyalty id was available: the token is still requested, with a
                // null payload map, so a known partner always counts as processed.
                if (!processed)
                {
                    AppLinkCore.getInstance().getAppLinkToken(packageName, null, true);
                    processed = true;
                }
            }
            else
            {
                processed = super.processCustomAction(action, param);
            }
        }
        else
        {
            if (action == CommandEntry.Loyalty)
            {
                // Loyalty actions expect a Uri. Only the host "loyalty" is consumed; a null Uri or
                // any other host returns false without calling the base class.
                Uri uri = (Uri) param;
                if (uri != null)
                {
                    String host = uri.getHost();
                    if ("loyalty".equals(host))
                    {
                        m_isWaitingOnLoyaltyAction = true;
                        processed = true;
                    }
                }
            }
            else
            {
                // Every action other than LaunchApp and Loyalty is handled by TabsMainPanel.
                processed = super.processCustomAction(action, param);
            }
        }

        return processed;
    }

    @Override
    protected void processTab(String tab)
    {
        // A null tab is ignored and leaves the stack untouched.
        if (tab != null)
        {
            ContentPanel panel = null;
            // Every branch looks up the config's content JSON for the tab name, using null when no
            // config is loaded. "profile" and "game_center" get dedicated home panels, and any
            // other name gets a generic WidgetsScrollPanel.
            if ("profile".equals(tab))
            {
                JSONObject content = null;
                Configs configs = Configs.getInstance();
                Configs.Config config = configs.getConfig();
                if (config != null)
                    content = config.getContentPanel(tab);

                panel = new ProfileHomeWidgetsPanel(getContext(), tab, content, this);
            }
            else if ("game_center".equals(tab))
            {
                JSONObject content = null;
                Configs configs = Configs.getInstance();
                Configs.Config config = configs.getConfig();
                if (config != null)
                    content = config.getContentPanel(tab);

                panel = new GameCenterHomePanel(getContext(), tab, content);
            }
            else
            {
                JSONObject content = null;
                Configs configs = Configs.getInstance();
                Configs.Config config = configs.getConfig();
                if (config != null)
                    content = config.getContentPanel(tab);

                panel = new WidgetsScrollPanel(getContext(), tab, content, this);
            }

            if (panel != null)
            {
                // Pops back to the root without animation, then replaces the root with the new tab
                // panel using a fade, so panels pushed under the previous tab are discarded.
                m_ContentPanelStack.popTo(0, false);
                m_ContentPanelStack.init(panel, ContentPanelStack.AnimationType.Fade);
            }
        }
    }

    @Override
    protected void processCardsAction(Object param, boolean pushRoot)
    {
        // Only a JSONObject carrying "card_type" with the value "delivery" or "pickup" produces a
        // panel; every other param does nothing.
        if (param != null)
        {
            ContentPanel panel = null;
            if (param instanceof JSONObject)
            {
                String orderUuid;
                JSONObject jsonParam = (JSONObject) param;
                // Returns at once when the card type is missing; an unrecognised value instead
                // leaves panel null and skips the push below.
                if (!jsonParam.has("card_type")) return;

                String type = jsonParam.optString("card_type");
                Order order;
                if (type.equals("delivery"))
                {
                    // optString returns "" when "order_uuid" is absent, so getOrder gets an empty
                    // id rather than null.
                    orderUuid = jsonParam.optString("order_uuid");
                    order = Stadium.getInstance().getOrder(orderUuid);
                    panel = DeliveryCardWidgetsPanel.create(getContext(), order);
                }
                else if (type.equals("pickup"))
                {
                    orderUuid = jsonParam.optString("order_uuid");
                    order = Stadium.getInstance().getOrder(orderUuid);
                    panel = PickupCardWidgetsPanel.create(getContext(), order);
                }
            }

            if (panel != null)
            {
                // The insertion anchor defaults to the root panel. If any stacked panel has id
                // "orders_page", the first one found is used instead. For example, with a stack of
                // root, orders_page, detail, the card is pushed after orders_page.
                ContentPanel afterPanel = m_ContentPanelStack.getRootPanel();
                int count = m_ContentPanelStack.getPanelCount();
                for (int i = 0; i < count; ++i)
                {
                    ContentPanel aPanel = m_ContentPanelStack.getPanel(i);
                    // Panels without an id return null and are skipped, so only an exact
                    // "orders_page" match moves the anchor.
                    String panelId = aPanel.getPanelId();
                    if (panelId != null && panelId.equals("orders_page"))
                    {
                        afterPanel = aPanel;
                        break;
                    }
                }
                m_ContentPanelStack.pushAfter(panel, afterPanel);
            }
        }
    }

    @Override
    protected void updateHeaderButtonsOfPanel(ContentPanel panel)
    {
        ContentPanel.HeaderBar headerBar = panel.getHeaderBar();
        // Only widget header bars are updated; other header types keep their buttons. The
        // instanceof test also rules out a null bar.
        if (headerBar != null && headerBar instanceof ContentPanel.WidgetHeaderBar)
        {
            ContentPanel.WidgetHeaderBar wHeaderBar = (ContentPanel.WidgetHeaderBar) headerBar;
            // The root panel gets the menu button, or has the left button cleared when the menu is
            // hidden. Every deeper panel gets a back button, whatever m_MenuHidden says.
            if (m_ContentPanelStack.getRootPanel() == panel)
            {
                if (!m_MenuHidden)
                    wHeaderBar.initLeftMenuButton();
                else
                    wHeaderBar.clearLeftMenuButton();
            }
            else
            {
                wHeaderBar.initLeftBackButton();
            }
        }
    }

    @Override
    protected void updateHeadersButtons()
    {
        // Refreshes the flag from the config before the base class redraws the header buttons, so
        // they reflect the latest config. If the flag flips, the stack is reset before the redraw.
        updateMenuHidden();

        super.updateHeadersButtons();
    }

    protected void setMenuHidden(boolean menuHidden)
    {
        // Only an actual change acts, so repeated calls with the same value leave the stack alone.
        // A change pops to the root without animation and reinitialises it with m_HomePanel using
        // a fade, which discards any open panels.
        if (m_MenuHidden != menuHidden)
        {
            m_MenuHidden = menuHidden;

            m_ContentPanelStack.popTo(0, false);
            m_ContentPanelStack.init(m_HomePanel, ContentPanelStack.AnimationType.Fade);
        }
    }

    /**
     * Inner (non-static) helper that builds merchandise entry panels using the enclosing panel's
     * context. It is consulted only after the main switch in createContentPanel returns null.
     */
    private class CustomProcessor
    {
        public ContentPanel createPanel(int contentPanelId, Object param)
        {
            ContentPanel panel = null;

            switch (contentPanelId)
            {
                case CommandEntry.Merchandise:
                    panel = createInitialMerchandisePanel(param);
                    break;
            }

            return panel;
        }

        public ContentPanel createInitialMerchandisePanel(Object params)
        {
            JSONObject jsonParams = null;
            // Non-JSON or null params fall back to serviceType Unknown with seat confirmation
            // required, which leads to the generic seat panel below.
            if (params != null && params instanceof JSONObject)
                jsonParams = (JSONObject) params;

            int serviceType = Stand.Type.Unknown;
            boolean requireSeatConfirmation = true;
            if (jsonParams != null)
            {
                serviceType = Stand.Type.fromString(jsonParams.optString("service_type"));
                // "confirm_seat" defaults to true, so seat confirmation is skipped only when the
                // JSON explicitly sets it to false.
                requireSeatConfirmation = jsonParams.optBoolean("confirm_seat", true);
            }

            ContentPanel panel = null;
            // For an Unknown service type, the user first confirms a seat. After saving, a suite
            // seat opens the "merchandise" widgets page and any other seat opens
            // "merchandise_pickup".
            if (serviceType == Stand.Type.Unknown)
            {
                String reason = "merchandise";
                String title = "Before you order, Please confirm your seat location";
                String subTitle = "";

                final String heading = "Seat Location";
                final String hint = "Section or Suite";
                final String buttonCaption = "Confirm My Location";

                SeatPanel.SeatPanelData panelData = new SeatPanel.SeatPanelData(
                        heading,
                        title, subTitle,
                        hint, buttonCaption, true, true, reason, false);

                final SeatPanel seatPanel = new SeatPanel(getContext(), panelData,
                        new SeatPanel.Listener()
                        {
                            @Override
                            protected void onSave(SeatPanel seatPanel)
                            {
                                ContentPanel panel = null;
                                Seat seat = Stadium.getInstance().getSeat();
                                // With no stored seat after saving, panel stays null and nothing
                                // is pushed, so the seat panel remains on screen.
                                if (seat != null)
                                {
                                    if (seat.inSuite())
                                    {
                                        panel = WidgetsPanel.create(SuperBowlMainPanel.this.getContext(), "merchandise", SuperBowlMainPanel.this);
                                    }
                                    else
                                    {
                                        panel = WidgetsPanel.create(SuperBowlMainPanel.this.getContext(), "merchandise_pickup", SuperBowlMainPanel.this);
                                    }
                                }

                                if (panel != null)
                                {
                                    ContentPanelStack stack = seatPanel.getContentPanelStack();
                                    // Inserts the chosen page before the current top panel of the
                                    // seat panel's own stack instead of pushing it on top.
                                    stack.pushBefore(panel, stack.getTopPanel());
                                }
                            }

                            @Override
                            protected void onComplete(SeatPanel seatPanel)
                            {
                                seatPanel.closePanel();
                            }

                            @Override
                            protected void onCancel(SeatPanel seatPanel)
                            {
                                seatPanel.closePanel();
                            }

                            @Override
                            protected void onSkip(SeatPanel seatPanel)
                            {
                                //nothing to do
                            }
                        });

                panel = seatPanel;
            }
            else if (serviceType == Stand.Type.Delivery)
            {
                // Delivery with confirmation required shows a seat panel first; with
                // "confirm_seat" false, the delivery menu opens directly.
                if (requireSeatConfirmation)
                {
                    String reason = "merchandise";
                    String title = "<b>Please select <font color='#AA0000'>your seat</font> location</b>";
                    String subTitle = "";

                    Configs.Config config = Configs.getInstance().getConfig();
                    // The heading can be overridden by the config string "panel_title_seat" and
                    // falls back to "Seat Location" when the key or the config is missing.
                    final String heading = config != null ? config.getContentString("panel_title_seat", "Seat Location") : "Seat Location";
                    final String hint = "Section or Suite";
                    final String buttonCaption = "Save My Location";

                    SeatPanel.SeatPanelData panelData = new SeatPanel.SeatPanelData(
                            heading,
                            title, subTitle,
                            hint, buttonCaption, true, true, reason);

                    final SeatPanel seatPanel = new SeatPanel(getContext(), panelData,
                            new SeatPanel.Listener()
                            {
                                @Override
                                protected void onSave(SeatPanel seatPanel)
                                {
                                    Seat seat = Stadium.getInstance().getSeat();
                                    // The delivery menu opens only once a seat is stored. Saving
                                    // without one closes the seat panel instead of opening the
                                    // menu.
                                    if (seat != null)
                                    {
                                        ContentPanelStack stack = seatPanel.getContentPanelStack();
                                        ContentPanel panel = new MenuPanel(SuperBowlMainPanel.this.getContext(),
                                                Product.Type.Merchandise,
                                                Stand.Type.Delivery);
                                        stack.pushBefore(panel, stack.getTopPanel());
                                    }
                                    else
                                    {
                                        seatPanel.closePanel();
                                    }
                                }

                                @Override
                                protected void onCancel(SeatPanel seatPanel)
                                {
                                    seatPanel.closePanel();
                                }
                            });

                    panel = seatPanel;
                }
                else
                {
                    MenuPanel menuPanel = new MenuPanel(getContext(),
                            Product.Type.Merchandise,
                            Stand.Type.Delivery);
                    panel = menuPanel;
                }
            }
            else if (serviceType == Stand.Type.DeliverForPickup)
            {
                // The seat panel is shown only when confirmation is required and neither a stored
                // seat nor a Meridian location is known. Either of those being available, or
                // "confirm_seat" false, opens the stands list at once.
                if (requireSeatConfirmation && Stadium.getInstance().getSeat() == null && Meridian.getInstance().getLocation() == null)
                {
                    String reason = "merchandise";
                    String title = "Before you order, Please confirm your seat location ";
                    String subTitle = "";

                    Configs.Config config = Configs.getInstance().getConfig();
                    final String heading = config != null ? config.getContentString("panel_title_seat", "Seat Location") : "Seat Location";
                    final String hint = "Section or Suite";
                    final String buttonCaption = "Save My Location";

                    final SeatPanel.SeatPanelData panelData = new SeatPanel.SeatPanelData(
                            heading,
                            title, subTitle,
                            hint, buttonCaption, true, true, reason, true);

                    final SeatPanel seatPanel = new SeatPanel(getContext(), panelData,
                            new SeatPanel.Listener()
                            {
                                @Override
                                protected void onSave(SeatPanel seatPanel)
                                {
                                    // Saving a seat inserts the pickup stands list before the top
                                    // panel of the seat panel's stack.
                                    ContentPanelStack stack = seatPanel.getContentPanelStack();
                                    ContentPanel panel = new StandsPanel(SuperBowlMainPanel.this.getContext(),
                                            Product.Type.Merchandise,
                                            Stand.Type.DeliverForPickup);
                                    stack.pushBefore(panel, stack.getTopPanel());
                                }

                                @Override
                                protected void onComplete(SeatPanel seatPanel)
                                {
                                    seatPanel.closePanel();
                                }

                                @Override
                                protected void onCancel(SeatPanel seatPanel)
                                {
                                    seatPanel.closePanel();
                                }

                                @Override
                                protected void onSkip(SeatPanel seatPanel)
                                {
                                    // Skipping behaves like saving: the same stands list is
                                    // inserted, so the user can go on ordering without giving a
                                    // seat.
                                    ContentPanelStack stack = seatPanel.getContentPanelStack();
                                    ContentPanel panel = new StandsPanel(SuperBowlMainPanel.this.getContext(),
                                            Product.Type.Merchandise,
                                            Stand.Type.DeliverForPickup);
                                    stack.pushBefore(panel, stack.getTopPanel());
                                }
                            });

                    panel = seatPanel;
                }
                else
                {
                    StandsPanel standPanel = new StandsPanel(getContext(),
                            Product.Type.Merchandise,
                            Stand.Type.DeliverForPickup);
                    panel = standPanel;
                }
            }

            // Stays null for any service type other than Unknown, Delivery or DeliverForPickup,
            // which lets createContentPanel fall back to the base class.
            return panel;
        }
    }
}
