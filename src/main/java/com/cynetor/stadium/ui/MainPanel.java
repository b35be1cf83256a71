/*
 * Hosts the app's top-level screen: a sliding side menu, a stack of content panels rooted at the
 * home panel, and an optional game day panel that slides up over that stack. Action names from
 * widgets, the menu, panel stacks, navigation requests and push messages are turned into command
 * ids by getCommandEntry. setCommand then either runs a side effect (dialer, browser, settings,
 * tracking) or builds a panel and pushes it after a given panel or shows it as a popup. Menu and
 * game day changes run as slide animations whose listener field also marks a slide in progress,
 * and doLayout reads m_MenuOn, m_GameDayOn and m_GameDayHidden to place the children. activate
 * registers data and config listeners and must be paired with deactivate; a stored push message is
 * retried whenever tickets, orders or game events finish loading.
 */
package com.cynetor.stadium.ui;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.Toast;

import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;
import com.cynetor.stadium.MainActivity;
import com.cynetor.stadium.R;
import com.cynetor.stadium.flavors.modules.CoreServiceImpl;
import com.cynetor.stadium.ui.gameday.GameDayPanel;
import com.cynetor.stadium.ui.gameday.cards.Card;
import com.cynetor.stadium.ui.home.HomePromoPanel;
import com.cynetor.stadium.ui.home.HomeWidgetsPanel;
import com.cynetor.stadium.ui.navigation.NavPanel;
import com.cynetor.stadium.ui.navigation.NavSeatPanel;
import com.cynetor.stadium.ui.settings.SettingsPanel;
import com.cynetor.stadium.ui.settings.UIConfigStatesPanel;
import com.cynetor.vncore.data.Analytics;
import com.cynetor.vncore.data.Configs;
import com.cynetor.vncore.data.DataActivities;
import com.cynetor.vncore.data.DataActivity;
import com.cynetor.vncore.data.EventActivity;
import com.cynetor.vncore.data.Game;
import com.cynetor.vncore.data.GameEvents;
import com.cynetor.vncore.data.Meridian;
import com.cynetor.vncore.data.Settings;
import com.cynetor.vncore.data.Tracker;
import com.cynetor.vncore.data.stadium.Order;
import com.cynetor.vncore.data.stadium.Stadium;
import com.cynetor.vncore.data.tickets.Tickets;
import com.cynetor.vncore.ui.controls.ImageButtonControl;
import com.cynetor.vncore.ui.controls.RoundedRectControl;
import com.cynetor.vncore.ui.controls.widgets.Widget;
import com.cynetor.vncore.ui.core.BaseView;
import com.cynetor.vncore.ui.core.ContentPanel;
import com.cynetor.vncore.ui.core.ContentPanelStack;
import com.cynetor.vncore.ui.core.OrientationClient;
import com.cynetor.vncore.ui.panels.CreditCardPanel;
import com.cynetor.vncore.ui.panels.LightShowPanel;
import com.cynetor.vncore.ui.panels.ReactNativePanel;
import com.cynetor.vncore.ui.panels.SeatPanel;
import com.cynetor.vncore.ui.panels.VideoContentPanel;
import com.cynetor.vncore.ui.panels.WebPanel;
import com.cynetor.vncore.ui.panels.WidgetPanel;
import com.cynetor.vncore.ui.panels.WidgetsPanel;
import com.cynetor.vncore.utils.Device;
import com.cynetor.vncore.utils.Screen;
import com.cynetor.vncore.utils.Utils;
import com.cynetor.vnfoodmerchandise.ui.FoodOrderTicketPanel;
import com.cynetor.vnfoodmerchandise.ui.FoodOrdersPanel;
import com.cynetor.vnfoodmerchandise.ui.MenuPanel;
import com.cynetor.vnfoodmerchandise.ui.StandsPanel;
import com.cynetor.vnfoodmerchandise.ui.VendorsWidgetsPanel;
import com.cynetor.vnprofile.ui.guestservices.GuestServicesHomeWidgetsPanel;
import com.cynetor.vnprofile.ui.guestservices.ReportFeedbackPanel;
import com.cynetor.vnprofile.ui.loyalty.LoyaltyHomePanel;
import com.cynetor.vnprofile.ui.profile.ProfileAccountsWidgetsPanel;
import com.cynetor.vnprofile.ui.profile.ProfileHomeWidgetsPanel;
import com.cynetor.vnprofile.ui.profile.ProfileInfoPanel;
import com.cynetor.vngamecenter.ui.gamecenter.GameCenterVideoPanel;
import com.cynetor.vntickets.ui.TicketDetailPanel;
import com.cynetor.vntickets.ui.TicketsHomePanel;
import com.cynetor.vntickets.ui.TicketsListPanel;
import com.cynetor.vntickets.ui.TicketsResetConfirmationPanel;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainPanel extends ContentPanel implements WidgetPanel.WidgetPanelListener,  WidgetsPanel.WidgetsPanelListener {

    /**
     * A popover card made of a white rounded back layer, an image inset by gutters, a close button
     * near the image's top-right corner, and an arrow centred under the card. Its measured size
     * follows the back image's aspect ratio.
     */
    public static class WelcomePopoverPanel extends BaseView {
        /**
         * Gutters and the button size are raw values that are passed through Screen.ddpX or
         * Screen.ddpY before being used as pixel offsets during measure and layout.
         */
        protected int m_OuterGutterX = 5;
        protected int m_OuterGutterY = 5;
        protected int m_CloseButtonSize = 44;
        protected RoundedRectControl m_BackLayer = RoundedRectControl.create(this, 5, 0xffffffff);
        protected ImageView m_BackImageView = Utils.Icon.create(this, R.drawable.popover_back_view);
        protected ImageView m_ArrowImageView = Utils.Icon.create(this, R.drawable.popover_arrow);
        protected ImageButtonControl m_CloseButton = ImageButtonControl.create(this, R.drawable.welcome_popover_close_button);

        public WelcomePopoverPanel(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Only one incoming size is used. A nonzero width wins and the height is derived from
            // it; otherwise a nonzero height gives the width. With both at zero the view measures
            // as 0x0.
            int contentW = MeasureSpec.getSize(widthMeasureSpec);
            int contentH = MeasureSpec.getSize(heightMeasureSpec);

            // A measure spec of 0 is UNSPECIFIED with size 0, so the image and the arrow report
            // their intrinsic drawable sizes. Those sizes give the aspect ratio and the height of
            // the arrow strip.
            m_BackImageView.measure(0, 0);

            float imageW = m_BackImageView.getMeasuredWidth();
            float imageH = m_BackImageView.getMeasuredHeight();

            m_ArrowImageView.measure(0, 0);
            int arrowH = m_ArrowImageView.getMeasuredHeight();

            if (contentW > 0) {
                // Example: with contentW 320, ddpX(5) giving 10, and a 300x150 image, the height
                // is (320 - 20) * 0.5 = 150, plus both gutters and the arrow height. A zero-width
                // image gives 0 instead of dividing by zero.
                contentH = 0.0f < imageW ? Math.round((float) Math.max(contentW - Screen.ddpX(m_OuterGutterX) * 2, 0) * (imageH/imageW)) : 0;
                contentH += Screen.ddpY(m_OuterGutterY) * 2 + arrowH;
            }
            else if (contentH > 0) {
                // Width is derived from height in the same way. Example: with contentH 200, a 20
                // arrow, 10-pixel gutters and a 300x150 image, the width is (200 - 20 - 20) * 2 =
                // 320, plus both gutters.
                contentW = 0.0f < imageH ? Math.round((float) Math.max(contentH - Screen.ddpY(m_OuterGutterY) * 2 - arrowH, 0) * (imageW/imageH)) : 0;
                contentW += Screen.ddpX(m_OuterGutterX) * 2;
            }

            // The spec modes are ignored, and the computed size is set directly even when it is
            // larger than an AT_MOST limit.
            setMeasuredDimension(contentW, contentH);
        }

        /**
         * Lays out from the bottom up. The arrow takes the bottom strip, the rounded back layer
         * fills the space above it, and the image sits inside that layer, inset by the gutters on
         * every side. Example: a 320x200 view with a 20-pixel arrow and gutters converting to 10
         * pixels gives a 320x180 layer and a 300x160 image at (10,10).
         */
        protected void doLayout(int contentWidth, int contentHeight) {
            int x = 0;
            int y = 0;
            int w = contentWidth;
            int h = contentHeight;

            m_ArrowImageView.measure(0, 0);
            int arrowW = m_ArrowImageView.getMeasuredWidth();
            int arrowH = m_ArrowImageView.getMeasuredHeight();
            // The arrow is centred horizontally. With odd leftover space, integer division places
            // it one pixel to the left of true centre.
            int arrowX = x + (w - arrowW)/2;
            int arrowY = y + h - arrowH;
            m_ArrowImageView.layout(arrowX, arrowY, arrowX + arrowW, arrowY + arrowH);
            // Clamped at zero so that a view shorter than the arrow never produces a negative
            // height for the layer or the image.
            h = Math.max(h - arrowH, 0);

            m_BackLayer.layout(x, y, x + w, y + h);

            x += Screen.ddpX(m_OuterGutterX);
            w = Math.max(w - Screen.ddpX(m_OuterGutterX)*2, 0);
            y += Screen.ddpY(m_OuterGutterY);
            h = Math.max(h - Screen.ddpY(m_OuterGutterY)*2, 0);

            m_BackImageView.layout(x, y, x + w, y + h);

            // The close button is square and inset 10 converted units from the image's top and
            // right edges. It therefore moves with the image rather than with the outer card.
            int buttonSize = Screen.ddpY(m_CloseButtonSize);
            int buttonX = x + w - Screen.ddpX(10) - buttonSize;
            int buttonY = y + Screen.ddpX(10);
            m_CloseButton.layout(buttonX, buttonY, buttonX + buttonSize, buttonY + buttonSize);
        }

        /**
         * Attaches the new popover to parent and then wires the close button. The passed listener
         * is the only close behaviour, because the popover never removes itself.
         */
        public static WelcomePopoverPanel create(ViewGroup parent, View.OnClickListener closeListener) {
            WelcomePopoverPanel panel = new WelcomePopoverPanel(parent.getContext());
            parent.addView(panel);
            panel.m_CloseButton.setOnClickListener(closeListener);
            return panel;
        }
    }

    /**
     * These command ids are grouped by feature but are not contiguous. getLastCommandEntry returns
     * the highest id (126, GameCenterPlayVideo), so any new larger id must update it.
     */
    public static class CommandEntry {
        /**
         * getCommandEntry returns Unknown for null or unmatched names, and every caller except
         * widgetActionListener checks for it and drops the action.
         */
        public final static int Unknown = 0;
        public final static int Home = 1;
        public final static int Cards = 2;
        public final static int GameCenter = 3;
        public final static int AroundNFL = 4;
        public final static int Videos = 5;

        /**
         * Neither createContentPanel nor processCustomAction in this class has a case for the
         * Explore ids or LocateUser. They lead anywhere only when CoreServiceImpl builds a panel
         * for them or processes them.
         */
        public final static int Explore = 112;
        public final static int ExploreTopPicks = 113;
        public final static int ExploreStadiumMaps = 114;
        public final static int ExplorePoi = 115;
        public final static int ExploreUser = 116;
        public final static int ExploreParkingLots = 117;
        public final static int ExploreParkingLot = 118;
        public final static int ExploreAroundMe = 119;
        public final static int ExploreNavigation = 120;
        public final static int LocateUser = 121;

        public final static int ExploreMeetUp = 122;
        public final static int AcceptMeetUp = 123;

        public final static int GameCenterPlayByPlay = 108;
        public final static int GameCenterStats = 109;
        public final static int GameCenterRoster = 110;
        public final static int GameCenterUpdates = 111;

        public final static int FoodAndDrink = 11;
        public final static int FoodAndDrinkPickup = 12;
        public final static int FoodAndDrinkDelivery = 13;

        public final static int Merchandise = 14;
        public final static int MerchandisePickup = 15;
        public final static int MerchandiseDelivery = 16;

        public final static int StadiumVendors = 17;
        public final static int StadiumOrders = 18;
        public final static int StadiumOrder = 19;
        public final static int StandMenu = 20;

        public final static int Tickets = 49;
        public final static int Parking = 50;
        public final static int TicketsList = 51;

        public final static int Loyalty = 23;
        public final static int Profile = 24;
        public final static int GuestServices = 25;
        public final static int Navigation = 26;
        public final static int NavigationSeat = 27;
        public final static int PlayVideo = 28;

        public final static int CreditCard = 29;
        public final static int ProfilePicture = 30;

        public final static int ProfileInfo = 31;
        public final static int ProfileOrders = 32;
        public final static int ProfileAccounts = 33;
        public final static int ProfileCreditCard = 34;
        public final static int ProfileSeat = 35;

        public final static int Promo = 36;
        public final static int Browser = 37;
        public final static int WidgetsPanel = 38;
        public final static int WebPanel = 39;

        public final static int Ticket = 40;
        public final static int News = 41;
        public final static int Settings = 42;
        public final static int Experience = 43;

        public final static int DialPhone = 44;
        public final static int SendText = 45;
        public final static int SendEmail = 46;
        public final static int LaunchApp = 47;
        public final static int TrackMe = 48;

        public final static int ReportProblem = 81;
        public final static int SwitchMode = 82;
        public final static int SpecialMode = 83;
        public final static int FirstLaunchIntroComplete = 84;
        public final static int ToggleMenu = 85;
        public final static int UIConfigStates = 86;

        public final static int LocationServices = 87;
        public final static int Bluetooth = 88;

        public final static int WidgetPanel = 90;
        public final static int BackAction = 91;
        /**
         * The string "menu" resolves to ToggleMenu because that check comes first in
         * getCommandEntry. processCustomAction still opens the menu when this id is passed
         * directly.
         */
        public final static int Menu = 101;
        public final static int MediaList = 102;
        public final static int PhotosGrid = 103;
        public final static int MagicMoney = 104;
        public final static int PlayAudio = 105;
        /**
         * No action string maps to this id in getCommandEntry, so it is reachable only when
         * setCommand is called with the id itself. createContentPanel then builds the tickets
         * reset confirmation panel.
         */
        public final static int ResetPasswordConfirmation = 106;
        public final static int LightShowStart = 107;
        public final static int ReactPanel = 124;

        public final static int Appetize = 79;

        public final static int Restart = 125;
        public final static int GameCenterPlayVideo = 126;

        public final static int getLastCommandEntry() {
            return 126;
        }
    }

    /**
     * The top panel of the main stack is told the target state before and after each game day
     * change when it implements this interface. The calls come from willAnimateGameDay and
     * didAnimateGameDay, including instant switches that skip the animation.
     */
    public interface GameDayStateListner {
        public void willAnimateGameDayPanel(boolean gameDayOn);
        public void didAnimateGameDayPanel(boolean gameDayOn);
    }

    /**
     * Keeps the main window's chrome in step with the main stack. After each push, pop or popup
     * change it re-evaluates game day hiding and reports a page view, and it routes panel actions
     * into setCommand.
     */
    protected class ContentPanelStackListener implements ContentPanelStack.Listener {
        public void willPushPanel(ContentPanel contentPanel) {
        }
        public void didPushPanel(ContentPanel contentPanel) {
            // Header buttons depend on whether the panel is the stack's root, so they are set only
            // once the panel is in the stack.
            updateHeaderButtonsOfPanel(contentPanel);
            updateGameDayHidden();
            notifyCurrentLyfecyclePage();
        }
        public void willPopPanel(ContentPanel contentPanel) {
        }
        public void didPopPanel(ContentPanel contentPanel) {
            updateGameDayHidden();
            notifyCurrentLyfecyclePage();
        }
        public void didShowPopupPanel(ContentPanel contentPanel) {
            // A popup gets a back button and loses its right button whether or not the menu is
            // enabled, unlike pushed panels, which can get a right menu button.
            ContentPanel.HeaderBar headerBar = contentPanel.getHeaderBar();
            if (headerBar != null && headerBar instanceof ContentPanel.WidgetHeaderBar) {
                ContentPanel.WidgetHeaderBar wHeaderbar = (ContentPanel.WidgetHeaderBar) headerBar;

                wHeaderbar.initLeftBackButton();
                wHeaderbar.clearRightButton();
            }
            updateGameDayHidden();
            notifyCurrentLyfecyclePage();
        }
        public void didHidePopupPanel(ContentPanel contentPanel) {
            updateGameDayHidden();
            notifyCurrentLyfecyclePage();
        }
        /**
         * An action raised inside a stacked panel pushes its result after the current top panel,
         * animated. Unknown names are dropped.
         */
        public void doAction(String action, Object params) {
            int commandEntryId = getCommandEntry(action);
            if (commandEntryId != CommandEntry.Unknown) {
                setCommand(commandEntryId, params, m_ContentPanelStack.getTopPanel(), true);
            }
        }
    }

    /**
     * Holds the menu panel, the menu-on layer, the content stack and the game day panel on one
     * strip. doLayout shifts the whole strip left by the menu width while the menu is closed, and
     * animateMenu slides it.
     */
    protected BaseView m_ContentWrapper;
    /**
     * Compared by identity in onWidgetsPanelAction to tell menu selections apart from taps in
     * other widget panels.
     */
    protected MenuWidgetsPanel m_MenuPanel;
    /**
     * Covers the content column while the menu is open. It is visible only when m_MenuOn is set,
     * and a tap on it closes the menu through m_MenuOnLayerListener.
     */
    protected View m_MenuOnLayer;
    public HomeWidgetsPanel m_HomePanel;
    /**
     * Rooted at m_HomePanel. popToRoot returns to the home panel, and setCommand pushes after the
     * home panel when no afterPanel is given.
     */
    protected ContentPanelStack m_ContentPanelStack;
    protected boolean m_MenuOn = false;
    protected GameDayPanel m_GameDayPanel;
    protected boolean m_GameDayOn = false;
    protected boolean m_GameDayHidden = false;
    /**
     * Non-null exactly while a menu or game day slide is running. setMenuOn and setGameDayOn read
     * it to choose between animating and switching at once, and ContentAnimationListener clears it
     * when the slide ends.
     */
    protected Animation.AnimationListener m_ContentAnimationListener = null;
    /**
     * Duration in milliseconds shared by the menu slide and the game day slide.
     */
    protected int m_AnimationDuration = 500;
    /**
     * Read from config in the constructor and again in configListener. These flags gate creating,
     * laying out and animating the game day panel and the menu.
     */
    private boolean hasGameDayPanel;
    private boolean hasMenuPanel;
    /**
     * Raw push payload waiting to be handled. It is cleared only after it has been handled or has
     * failed to parse, so that processGCMMessage can retry it later.
     */
    private String m_GCMMessage;

    /**
     * Public members
     */

    public MainPanel(Context context) {
        // Builds the view tree in a fixed order: wrapper, menu panel, menu-on layer, content stack
        // with the home panel as root, and then the game day panel only if config enables it.
        super(context);

        // A missing config disables both the game day panel and the menu.
        Configs.Config config = Configs.getInstance().getConfig();
        this.hasGameDayPanel = config != null ? config.isHasGameDayPanel() : false;
        this.hasMenuPanel = config != null ? config.isHasMenuPanel() : false;

        addView(m_ContentWrapper = new BaseView(getContext()));

        m_MenuPanel = MenuWidgetsPanel.create(getContext(), this);
        m_ContentWrapper.addView(m_MenuPanel);
        m_MenuOnLayer = Utils.Layer.create(m_ContentWrapper, m_MenuOnLayerListener);

        m_HomePanel = HomeWidgetsPanel.createInstance(context, this);

        m_ContentPanelStack = new ContentPanelStack(getContext(), m_HomePanel, new ContentPanelStackListener());
        m_ContentWrapper.addView(m_ContentPanelStack);

        // This is the only place that creates m_GameDayPanel. A later config update can turn the
        // game day flag off but never on without a panel.
        if (hasGameDayPanel) {
            m_GameDayPanel = new GameDayPanel(getContext(), gameDayStackListener);
            m_ContentWrapper.addView(m_GameDayPanel);
        }

        // Starts in the closed header layer mode without animation, and hides the menu-on layer
        // because m_MenuOn starts false.
        updateGameDayHeaderLayerMode(false);
        updateMenuOnLayerDisplay();
    }

    /**
     * Activates the child panels and registers listeners on each data singleton that exists. It
     * then tries any pending push message, which may have arrived while this panel was inactive.
     */
    public void activate() {
        super.activate();

        m_MenuPanel.activate();
        m_ContentPanelStack.activate();

        if (hasGameDayPanel) {
            m_GameDayPanel.activate();
        }
        // Each of the three data listeners retries the pending push message when its data loads,
        // because push actions may require that data.
        if (Tickets.getInstance() != null) {
            Tickets.getInstance().addListener(m_TicketsListner);
        }
        if (Stadium.getInstance() != null) {
            Stadium.getInstance().addListener(m_StadiumListener);
        }
        if (GameEvents.getInstance() != null) {
            GameEvents.getInstance().addListener(m_GameEventsListener);
        }
        if (Game.getInstance() != null) {
            Game.getInstance().addListener(gameListener);
        }

        if (Configs.getInstance() != null) {
            Configs.getInstance().addListener(configListener);
        }

        processGCMMessage();
    }

    /**
     * Mirrors activate: each of the five listeners added there is removed here. Unpaired calls
     * would leave callbacks registered or register them twice.
     */
    public void deactivate() {
        super.deactivate();

        m_MenuPanel.deactivate();
        m_ContentPanelStack.deactivate();

        if (hasGameDayPanel) {
            m_GameDayPanel.deactivate();
        }

        if (Tickets.getInstance() != null) {
            Tickets.getInstance().removeListener(m_TicketsListner);
        }

        if (Stadium.getInstance() != null) {
            Stadium.getInstance().removeListener(m_StadiumListener);
        }

        if (GameEvents.getInstance() != null) {
            GameEvents.getInstance().removeListener(m_GameEventsListener);
        }
        if (Game.getInstance() != null) {
            Game.getInstance().removeListener(gameListener);
        }

        if (Configs.getInstance() != null) {
            Configs.getInstance().removeListener(configListener);
        }
    }

    @Override
    protected void doLayout(int contentWidth, int contentHeight) {
        int menuPanelW = 0;
        if (hasMenuPanel) {
            int menuButtonW = Screen.ddpX(70);
            menuPanelW = Math.max(contentWidth - menuButtonW, 0);
        }

        int gameDayHeaderBarH = 0;
        int gameDayHeaderLayerH = 0;
        if (hasGameDayPanel) {
            // The game day panel is measured first so that its header bar and header layer heights
            // are current. Both heights count as zero while the panel is hidden.
            m_GameDayPanel.measure(MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY), 0);

            gameDayHeaderBarH = !m_GameDayHidden ? m_GameDayPanel.getHeaderBarHeight() : 0;
            gameDayHeaderLayerH = !m_GameDayHidden ? m_GameDayPanel.getHeaderLayerHeight() : 0;
        }

        int x = 0;
        int y = 0;
        if (hasMenuPanel) {
            // x moves past the menu, so the layer, the stack and the game day panel all start at
            // the content column.
            m_MenuPanel.layout(x, y, x + menuPanelW, y + contentHeight);
            x += menuPanelW;

            m_MenuOnLayer.layout(x, y, x + contentWidth, y + contentHeight);
        } else {
            // Without a menu, both views collapse to zero size at the origin. menuPanelW stays 0,
            // so the wrapper offset is 0.
            m_MenuPanel.layout(x, y, 0, 0);
            m_MenuOnLayer.layout(x, y, 0, 0);
        }

        // The stack stops above the game day header bar so that the bar stays visible below it.
        // Example: a height of 800 and a 100 bar give a 700-high stack.
        int menuContentPanelStackH = Math.max(contentHeight - gameDayHeaderBarH, 0);
        m_ContentPanelStack.layout(x, y, x + contentWidth, y + menuContentPanelStackH);

        if (hasGameDayPanel) {
            // While closed, the panel sits just below the stack at full height, so only its header
            // bar lies inside the screen. While open it starts at the top. Continuing the example,
            // closed places it at y=700 with height 800.
            if (!m_GameDayOn) {
                y += menuContentPanelStackH;
            }

            int gameDayContentPanelStackH = contentHeight;
            // Header layer mode 2 is the one used while the game day panel is open
            if (m_GameDayPanel.getHeaderLayerMode() == GameDayPanel.HeaderLayerMode.Up) {
                // The panel is raised by the header layer height and grown by the same amount, so
                // its bottom edge does not move.
                y -= gameDayHeaderLayerH;
                gameDayContentPanelStackH += gameDayHeaderLayerH;
            }
            m_GameDayPanel.layout(x, y, x + contentWidth, y + gameDayContentPanelStackH);
        }

        x += contentWidth;

        int contentWrapperW = x;

        // Closed shifts the wrapper left by the menu width so the content column starts at x=0.
        // Open puts the menu on screen and pushes the content right.
        int contentOffsetX = (m_MenuOn) ? 0 : -menuPanelW;
        m_ContentWrapper.layout(contentOffsetX, 0, contentOffsetX + contentWrapperW, contentHeight);
    }

    @Override
    public void onOrientationChanged() {
        // The orientation is pushed to both stacks before hiding is re-evaluated, so
        // getWantsFullScreen is read after the panels have seen the new orientation.
        m_ContentPanelStack.setOrientation(m_Orientation);
        if (hasGameDayPanel) {
            m_GameDayPanel.setOrientation(m_Orientation);
        }
        updateGameDayHidden();
        doLayout();
        invalidate();
    }

    public void onConfigurationChanged(Configuration newConfig) {
        // Only the two stacks receive configuration changes. The menu panel does not get them from
        // here.
        m_ContentPanelStack.onConfigurationChanged(newConfig);
        if (hasGameDayPanel) {
            m_GameDayPanel.onConfigurationChanged(newConfig);
        }
    }

    /**
     * Forwards activity results, such as the one from the profile picture chooser, to the content
     * stack.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (m_ContentPanelStack != null) {
            m_ContentPanelStack.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void onPause() {
        m_ContentPanelStack.onPause();
        if (hasGameDayPanel) {
            m_GameDayPanel.onPause();
        }
    }

    public void onResume() {
        // The config refresh is requested before the stacks resume, so changes made while paused
        // can reach configListener.
        Configs.getInstance().refresh();

        m_ContentPanelStack.onResume();
        if (hasGameDayPanel) {
            m_GameDayPanel.onResume();
        }
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The game day panel sees the key first. The stack sees it only when there is no game day
        // panel or the game day panel declines the key.
        return ((hasGameDayPanel && m_GameDayPanel.onKeyDown(keyCode, event)) || m_ContentPanelStack.onKeyDown(keyCode, event));
    }

    public boolean onBackPressed() {
        boolean handled = true;

        // The empty branch is the handled case, where the game day panel or the stack consumed
        // back. Otherwise back closes game day, then the menu, and returning false lets the caller
        // apply the default back behaviour.
        if ((hasGameDayPanel && m_GameDayPanel.onBackPressed()) || m_ContentPanelStack.onBackPressed()) {
        }
        else if (m_GameDayOn) {
            setGameDayOn(false);
        }
        else if (m_MenuOn) {
            setMenuOn(false);
        }
        else {
            handled = false;
        }

        return(handled);
    }

    /**
     * Menu panel and animations
     */

    public void setMenuOn(boolean menuOn) {
        if (hasMenuPanel) {
            if (m_MenuOn != menuOn) {
                if (m_ContentAnimationListener == null) {
                    animateMenu(menuOn);
                } else{
                    m_MenuOn = menuOn;
                    doLayout();
                    invalidate();

                    didAnimateMenu(menuOn);
                }
            }
        }
    }

    /**
     * End-of-slide handling shared by both slides. Input is disabled during the slide. At the end
     * the temporary translation is cleared and doLayout places the view at its final position, so
     * it does not snap back when the animation stops.
     */
    protected class ContentAnimationListener implements Animation.AnimationListener {
        protected View m_AninationTarger = null;

        protected ContentAnimationListener(View animationTarget) {
            m_AninationTarger = animationTarget;
        }

        public void onAnimationStart(Animation animation) {
            enableUI(false);
        }

        public void onAnimationRepeat(Animation animation) {
        }

        public void onAnimationEnd(Animation animation) {
            enableUI(true);

            // Cleared before doLayout, so a following setMenuOn or setGameDayOn call animates
            // again instead of switching at once.
            m_ContentAnimationListener = null;
            m_AninationTarger.clearAnimation();
            doLayout();
            invalidate();
        }
    }

    protected class MenuAnimationListener extends ContentAnimationListener {
        boolean m_MenuOnValue;

        /**
         * m_MenuOnValue holds the target state. m_MenuOn keeps the old state until the slide ends.
         */
        protected MenuAnimationListener(View animationTarget, boolean menuOn) {
            super(animationTarget);
            m_MenuOnValue = menuOn;
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // The new state must be stored before super runs doLayout. Otherwise the wrapper would
            // be laid out at the old offset and jump back.
            m_MenuOn = m_MenuOnValue;

            super.onAnimationEnd(animation);

            // didAnimateMenu runs about 100 ms later. The Timer runs on its own thread, so the
            // call is posted to the UI thread, and the timer is cancelled after its single run.
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    timer.cancel();
                    MainActivity.getInstance().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            didAnimateMenu(m_MenuOnValue);
                        }
                    });
                }

            }, 100);
        }
    }

    /**
     * Uses RELATIVE_TO_SELF values, so the offset is a fraction of the wrapper width. Example: a
     * 260-wide menu in a 660-wide wrapper gives about 0.394, which moves the wrapper 260 pixels
     * right to open and left to close.
     */
    protected void animateMenu(boolean menuOn) {
        if (MainPanel.this.hasMenuPanel) {
            float menuW = m_MenuPanel.getWidth();
            float contentW = m_ContentWrapper.getWidth();
            float slideRatio = 0.0f < contentW ? menuW / contentW : 0.0f;

            float endOffset = menuOn ? slideRatio : -slideRatio;
            Animation slideAnim = new TranslateAnimation(
                    Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, endOffset,
                    Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
            slideAnim.setDuration(m_AnimationDuration);
            slideAnim.setInterpolator(new AccelerateInterpolator());
            // Assigning the listener here marks a slide as in progress until onAnimationEnd clears
            // it.
            slideAnim.setAnimationListener(m_ContentAnimationListener = new MenuAnimationListener(m_ContentWrapper, menuOn));
            m_ContentWrapper.startAnimation(slideAnim);
        }
    }

    /**
     * Runs after the state has settled, so the menu-on layer appears only after the slide-in
     * finishes and disappears only after the slide-out finishes.
     */
    protected void didAnimateMenu(boolean menuOn) {
        updateMenuOnLayerDisplay();
    }

    protected void updateMenuOnLayerDisplay() {
        if (MainPanel.this.hasMenuPanel) {
            m_MenuOnLayer.setVisibility(m_MenuOn ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * GameDay panel and animations
     */

    public void setGameDayOn(boolean gameDayOn) {
        // Does not check hasGameDayPanel itself; the helpers it calls do. With no game day panel
        // and no slide running, animateGameDay does nothing and m_GameDayOn keeps its old value.
        if (m_GameDayOn != gameDayOn) {
            if (gameDayOn) {
                EventActivity.getInstance().getStatus();
            }

            // The panel and the top stack panel are warned before both the animated path and the
            // instant path.
            willAnimateGameDay(gameDayOn);

            if (m_ContentAnimationListener == null) {
                animateGameDay(gameDayOn);
            } else {
                // This instant path runs when a menu slide or an earlier game day slide is still
                // in progress.
                m_GameDayOn = gameDayOn;
                invalidate();
                doLayout();

                didAnimateGameDay(gameDayOn);
            }
        }
    }

    protected void willAnimateGameDay(boolean gameDayOn) {
        if (hasGameDayPanel) {
            m_GameDayPanel.willUpdateDisplay(gameDayOn);

            // Only the current top panel is notified. Panels deeper in the stack are not.
            ContentPanel topPanel = m_ContentPanelStack.getTopPanel();
            if (topPanel != null && topPanel instanceof GameDayStateListner) {
                ((GameDayStateListner) topPanel).willAnimateGameDayPanel(gameDayOn);
            }
        }
    }

    protected class GameDayAnimationListener extends ContentAnimationListener {
        protected boolean m_GameDayOnValue;

        protected GameDayAnimationListener(View animationTarget, boolean gameDayOn) {
            super(animationTarget);
            m_GameDayOnValue = gameDayOn;
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // Stored before super runs doLayout, so the panel is laid out at its new open or
            // closed position.
            m_GameDayOn = m_GameDayOnValue;

            super.onAnimationEnd(animation);

            // didAnimateGameDay runs about 100 ms later on the UI thread. That call also switches
            // the header layer mode.
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    timer.cancel();
                    MainActivity.getInstance().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            didAnimateGameDay(m_GameDayOnValue);
                        }
                    });
                }

            }, 100);
        }
    }

    /**
     * Slides the panel vertically by its height minus the header bar, given as a fraction of its
     * own height. Example: a height of 800 and a 100 bar give 700/800 = 0.875, so opening moves it
     * up 700 pixels from y=700 to the top, and closing moves it down the same distance.
     */
    protected void animateGameDay(boolean gameDayOn) {
        if (hasGameDayPanel) {
            float mainH = m_GameDayPanel.getHeight();
            float slideH = Math.max(mainH - m_GameDayPanel.getHeaderBarHeight(), 0.0f);

            // A zero height gives a zero ratio, so the slide runs without moving instead of
            // dividing by zero.
            float slideRatio = 0.0f < mainH ? slideH / mainH : 0.0f;

            float endOffset = gameDayOn ? -slideRatio : slideRatio;
            Animation slideAnim = new TranslateAnimation(
                    Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, endOffset);
            slideAnim.setDuration(m_AnimationDuration);
            slideAnim.setInterpolator(new AccelerateInterpolator());
            slideAnim.setAnimationListener(m_ContentAnimationListener = new GameDayAnimationListener(m_GameDayPanel, gameDayOn));
            m_GameDayPanel.startAnimation(slideAnim);
        }
    }

    /**
     * After the state has settled, informs the panel and the top stack panel, then switches the
     * header layer mode with animation.
     */
    protected void didAnimateGameDay(boolean gameDayOn) {
        if (hasGameDayPanel) {
            m_GameDayPanel.didUpdateDisplay(gameDayOn);

            ContentPanel topPanel = m_ContentPanelStack.getTopPanel();
            if (topPanel != null && topPanel instanceof GameDayStateListner) {
                ((GameDayStateListner) topPanel).didAnimateGameDayPanel(gameDayOn);
            }

            updateGameDayHeaderLayerMode(true);
        }
    }

    /**
     * Picks 2 while game day is on and 1 otherwise, and acts only when that differs from the
     * panel's current mode. It then sets the mode, gives the panel this view's background colour
     * while open and 0 while closed, and lays out again because doLayout depends on the mode.
     */
    protected void updateGameDayHeaderLayerMode(boolean animated) {
        if (hasGameDayPanel) {
            int mainHeaderLayerMode = (m_GameDayOn) ? 2 : 1;
            if (mainHeaderLayerMode != m_GameDayPanel.getHeaderLayerMode()) {
                m_GameDayPanel.setHeaderLayerMode(mainHeaderLayerMode, animated);
                m_GameDayPanel.setBackgroundColor(m_GameDayOn ? m_BackgroundColor : 0);
                doLayout();
            }
        }
    }

    /**
     * Hides the game day panel while any popup is shown, or while the top panel implements
     * OrientationClient and wants full screen. Layout runs only on a change, and doLayout then
     * gives the content stack the full height because the bar counts as zero.
     */
    protected void updateGameDayHidden() {
        if (hasGameDayPanel) {
            ContentPanel popupPanel = m_ContentPanelStack.getPopupPanel();
            ContentPanel topPanel = m_ContentPanelStack.getTopPanel();
            boolean gameDayHidden = popupPanel != null || (topPanel != null && topPanel instanceof OrientationClient && ((OrientationClient) topPanel).getWantsFullScreen());
            if (m_GameDayHidden != gameDayHidden) {
                m_GameDayHidden = gameDayHidden;
                m_GameDayPanel.setVisibility(m_GameDayHidden ? View.GONE : View.VISIBLE);
                doLayout();
            }
        }
    }

    /**
     * GameDay panel transitions
     */

    public void showGameDayPanel(Object param) {
        // Reads card_type from a JSON param and resolves an order by order_uuid for pickup and
        // delivery cards. It then selects the card and opens game day. A missing or non-JSON param
        // passes null to Card.Type.fromString.
        if (hasGameDayPanel) {
            JSONObject jsonParam = (param != null && param instanceof JSONObject) ? (JSONObject) param : null;

            String cardTypeString = (jsonParam != null) ? Utils.JSON.optString(jsonParam, "card_type", null) : null;
            int cardType = Card.Type.fromString(cardTypeString);

            Order order = null;

            // Card types 4 and 5 refer to a specific order
            if (cardType == Card.Type.Pickup || cardType == Card.Type.Delivery) {
                String orderUuid = (jsonParam != null) ? Utils.JSON.optString(jsonParam, "order_uuid", null) : null;
                if (orderUuid != null) {
                    order = Stadium.getInstance().getOrder(orderUuid);
                }

            }

            // The card type is checked together with the order, which may be null. Only pickup and
            // delivery cards have a fallback; other unavailable cards are selected as they are.
            boolean isCardAvailable = m_GameDayPanel.isCardAvailable(cardType, order);
            if (!isCardAvailable) {
                // Unavailable order cards fall back to card type 13
                switch (cardType) {
                    case Card.Type.Pickup:
                    case Card.Type.Delivery:
                        cardType = Card.Type.NoFood;
                        break;
                    default:
                        break;
                }
            }

            // After a fallback, the order found earlier is still passed along with the replacement
            // card type.
            if (order != null) {
                m_GameDayPanel.selectCard(cardType, order);
            } else {
                m_GameDayPanel.selectCard(cardType);
            }

            setGameDayOn(true);
        }
    }

    public void showGameDayPanel(int cardType) {
        showGameDayPanel(cardType, null);
    }

    /**
     * Unlike the JSON overload, this one skips the availability check and the fallback.
     */
    public void showGameDayPanel(int cardType, Object sourceItem) {
        if (hasGameDayPanel) {
            m_GameDayPanel.selectCard(cardType, sourceItem);
            setGameDayOn(true);
        }
    }

    public void hideGameDayPanel() {
        setGameDayOn(false);
    }

    /**
     * Command processing
     */

    public void processCommandAction(String action, Object param, ContentPanel afterPanel) {
        int commandEntryId = getCommandEntry(action);
        if (commandEntryId != CommandEntry.Unknown) {
            setCommand(commandEntryId, param, afterPanel);
        }
    }

    /**
     * Maps action names to command ids by exact, case-sensitive comparison in this order, and the
     * first match wins. Null and unrecognised names give Unknown. Example: "orders" and
     * "stadium_orders" both give StadiumOrders (18).
     */
    public int getCommandEntry(String action) {
        if (action != null) {
            if (action.equals("restart")) return CommandEntry.Restart;
            if (action.equals("home")) return CommandEntry.Home;
            if (action.equals("cards")) return CommandEntry.Cards;
            if (action.equals("game")) return CommandEntry.GameCenter;
            if (action.equals("game_playbyplay")) return CommandEntry.GameCenterPlayByPlay;
            if (action.equals("game_stats")) return CommandEntry.GameCenterStats;
            if (action.equals("game_roster")) return CommandEntry.GameCenterRoster;
            if (action.equals("game_updates")) return CommandEntry.GameCenterUpdates;
            if (action.equals("around_nfl")) return CommandEntry.AroundNFL;
            if (action.equals("videos")) return CommandEntry.Videos;

            if (action.equals("explore")) return CommandEntry.Explore;
            if (action.equals("explore_top_picks")) return CommandEntry.ExploreTopPicks;
            if (action.equals("explore_stadium_maps")) return CommandEntry.ExploreStadiumMaps;
            if (action.equals("explore_poi")) return CommandEntry.ExplorePoi;
            if (action.equals("explore_user")) return CommandEntry.ExploreUser;
            if (action.equals("explore_parking_lots")) return CommandEntry.ExploreParkingLots;
            if (action.equals("explore_parking_lot")) return CommandEntry.ExploreParkingLot;
            if (action.equals("explore_around_me")) return CommandEntry.ExploreAroundMe;
            if (action.equals("explore_navigation")) return CommandEntry.ExploreNavigation;
            if (action.equals("meetup")) return CommandEntry.ExploreMeetUp;
            if (action.equals("meetup_accept")) return CommandEntry.AcceptMeetUp;
            if (action.equals("food_and_drink")) return CommandEntry.FoodAndDrink;
            if (action.equals("food_and_drink_pickup")) return CommandEntry.FoodAndDrinkPickup;
            if (action.equals("food_and_drink_delivery")) return CommandEntry.FoodAndDrinkDelivery;
            if (action.equals("merchandise")) return CommandEntry.Merchandise;
            if (action.equals("merchandise_pickup")) return CommandEntry.MerchandisePickup;
            if (action.equals("merchandise_delivery")) return CommandEntry.MerchandiseDelivery;
            if (action.equals("stadium_vendors")) return CommandEntry.StadiumVendors;

            if (action.equals("stadium_orders") || action.equals("orders")) return CommandEntry.StadiumOrders;
            if (action.equals("stadium_order")) return CommandEntry.StadiumOrder;
            if (action.equals("stand_menu")) return CommandEntry.StandMenu;

            if (action.equals("tickets")) return CommandEntry.Tickets;
            if (action.equals("parking")) return CommandEntry.Parking;
            if (action.equals("tickets_list")) return CommandEntry.TicketsList;

            if (action.equals("loyalty")) return CommandEntry.Loyalty;
            if (action.equals("profile")) return CommandEntry.Profile;
            if (action.equals("guest_services")) return CommandEntry.GuestServices;
            if (action.equals("navigation")) return CommandEntry.Navigation;
            if (action.equals("navigation_seat")) return CommandEntry.NavigationSeat;
            if (action.equals("play_video")) return CommandEntry.PlayVideo;
            if (action.equals("credit_card")) return CommandEntry.CreditCard;

            if (action.equals("profile_picture")) return CommandEntry.ProfilePicture;
            if (action.equals("profile_info")) return CommandEntry.ProfileInfo;
            if (action.equals("profile_orders")) return CommandEntry.ProfileOrders;
            if (action.equals("profile_accounts")) return CommandEntry.ProfileAccounts;
            if (action.equals("profile_credit_card")) return CommandEntry.ProfileCreditCard;
            if (action.equals("profile_seat")) return CommandEntry.ProfileSeat;

            if (action.equals("promo")) return CommandEntry.Promo;
            if (action.equals("browser")) return CommandEntry.Browser;
            if (action.equals("widgets_panel")) return CommandEntry.WidgetsPanel;
            if (action.equals("web_panel")) return CommandEntry.WebPanel;
            if (action.equals("ticket")) return CommandEntry.Ticket;
            if (action.equals("news")) return CommandEntry.News;
            if (action.equals("settings")) return CommandEntry.Settings;
            if (action.equals("experience")) return CommandEntry.Experience;

            if (action.equals("dial_phone")) return CommandEntry.DialPhone;
            if (action.equals("send_text")) return CommandEntry.SendText;
            if (action.equals("send_email")) return CommandEntry.SendEmail;
            if (action.equals("launchapp")) return CommandEntry.LaunchApp;
            if (action.equals("track_me")) return CommandEntry.TrackMe;
            if (action.equals("locate_user")) return CommandEntry.LocateUser;

            if (action.equals("report_problem")) return CommandEntry.ReportProblem;
            if (action.equals("switch_mode")) return CommandEntry.SwitchMode;
            if (action.equals("special_mode")) return CommandEntry.SpecialMode;
            if (action.equals("first_launch_intro_complete")) return CommandEntry.FirstLaunchIntroComplete;
            if (action.equals("toggle_menu") || action.equals("menu"))  return CommandEntry.ToggleMenu;
            if (action.equals("ui_config_states")) return CommandEntry.UIConfigStates;

            if (action.equals("location_services")) return CommandEntry.LocationServices;
            if (action.equals("bluetooth")) return CommandEntry.Bluetooth;

            if (action.equals("widget_panel")) return CommandEntry.WidgetPanel;
            if (action.equals("back") || action.equals("back")) return CommandEntry.BackAction;
            if (action.equals("menu")) return CommandEntry.Menu;
            if (action.equals("media_list")) return CommandEntry.MediaList;
            if (action.equals("photos_grid")) return CommandEntry.PhotosGrid;
            if (action.equals("play_audio")) return CommandEntry.PlayAudio;
            if (action.equals("lightshow_start")) return CommandEntry.LightShowStart;
            if (action.equals("react_panel")) return CommandEntry.ReactPanel;

            if (action.equals("game_center_play_video")) return CommandEntry.GameCenterPlayVideo;
        }

        return CommandEntry.Unknown;
    }

    protected ContentPanel createContentPanel(int contentId, Object param) {
        ContentPanel contentPanel = null;

        // CoreServiceImpl gets the first chance to build a panel for any id, and the local switch
        // runs only when it returns null. Ids with no case here return null, and setCommand then
        // shows nothing.
        ContentPanel panel = CoreServiceImpl.getInstance().createContentPanel(getContext(), contentId, param, this);
        if (panel != null) {
            contentPanel = panel;
        } else {
            switch (contentId) {
                case CommandEntry.Videos: {
                    contentPanel = new SampleContentPanel(getContext(), "Videos");
                }
                break;

                case CommandEntry.Promo: {
                    contentPanel = new HomePromoPanel(getContext(), param, widgetActionListener);
                }
                break;
                case CommandEntry.FoodAndDrink: {
                    // Food commands pass 1 and merchandise commands pass 2 as the second argument.
                    // The plain, pickup and delivery variants pass 0, 1 and 2 as the third.
                    contentPanel = StandsPanel.createInitialPanel(getContext(), 1, 0, param);
                }
                break;
                case CommandEntry.FoodAndDrinkPickup: {
                    contentPanel = StandsPanel.createInitialPanel(getContext(), 1, 1, param);
                }
                break;
                case CommandEntry.FoodAndDrinkDelivery: {
                    contentPanel = StandsPanel.createInitialPanel(getContext(), 1, 2, param);
                }
                break;
                case CommandEntry.Merchandise: {
                    contentPanel = StandsPanel.createInitialPanel(getContext(), 2, 0, param);
                }
                break;
                case CommandEntry.MerchandisePickup: {
                    contentPanel = StandsPanel.createInitialPanel(getContext(), 2, 1, param);
                }
                break;
                case CommandEntry.MerchandiseDelivery: {
                    contentPanel = StandsPanel.createInitialPanel(getContext(), 2, 2, param);
                }
                break;

                case CommandEntry.StadiumVendors: {
                    contentPanel = VendorsWidgetsPanel.create(getContext(), this, param);
                }
                break;
                case CommandEntry.StadiumOrders: {
                    contentPanel = new FoodOrdersPanel(getContext(), param);
                }
                break;
                case CommandEntry.StadiumOrder: {
                    contentPanel = new FoodOrderTicketPanel(getContext(), param);
                }
                break;
                case CommandEntry.StandMenu: {
                    // The menu panel receives the stack's top panel as it is at creation time,
                    // before the new panel is pushed.
                    contentPanel = MenuPanel.createMenuPanel(getContext(), param, m_ContentPanelStack.getTopPanel());
                }
                break;

                case CommandEntry.Tickets: {
                    // Tickets and parking share one panel class and are told apart by 1 and 2.
                    contentPanel = new TicketsHomePanel(getContext(), 1, param);
                }
                break;
                case CommandEntry.Parking: {
                    contentPanel = new TicketsHomePanel(getContext(), 2, param);
                }
                break;
                case CommandEntry.TicketsList: {
                    contentPanel = TicketsListPanel.create(getContext(), param);
                }
                break;

                case CommandEntry.Loyalty: {
                    contentPanel = LoyaltyHomePanel.createLoyaltyHomePanel(getContext());
                }
                break;
                case CommandEntry.Profile: {
                    contentPanel = ProfileHomeWidgetsPanel.create(getContext(), this);
                }
                break;
                case CommandEntry.GuestServices: {
                    contentPanel = GuestServicesHomeWidgetsPanel.create(getContext(), this);
                }
                break;
                case CommandEntry.Navigation: {
                    contentPanel = NavPanel.createInitialPanel(getContext(), param);
                }
                break;
                case CommandEntry.NavigationSeat: {
                    contentPanel = new NavSeatPanel(getContext());
                }
                break;
                case CommandEntry.PlayVideo: {
                    contentPanel = new VideoContentPanel(getContext(), param);
                }
                break;
                case CommandEntry.GameCenterPlayVideo: {
                    contentPanel = GameCenterVideoPanel.create(getContext(), param);
                }
                break;
                case CommandEntry.CreditCard: {
                    contentPanel = new CreditCardPanel(getContext());
                }
                break;
                case CommandEntry.ProfileInfo: {
                    contentPanel = new ProfileInfoPanel(getContext());
                }
                break;
                case CommandEntry.ProfileOrders: {
                    // ProfileOrders reuses the stadium orders panel, and ProfileCreditCard builds
                    // the same credit card panel as CreditCard.
                    contentPanel = new FoodOrdersPanel(getContext(), param);
                }
                break;
                case CommandEntry.ProfileAccounts: {
                    contentPanel = ProfileAccountsWidgetsPanel.create(getContext(), this);
                }
                break;
                case CommandEntry.ProfileCreditCard: {
                    contentPanel = new CreditCardPanel(getContext());
                }
                break;
                case CommandEntry.ProfileSeat: {
                    // The title comes from config content with a default. The other seat panel
                    // texts are fixed here.
                    String title = Configs.getInstance().getConfig().getContentString("panel_title_seat", "Seat Location");
                    SeatPanel.SeatPanelData seatPanelData = new SeatPanel.SeatPanelData(title, "Enter your seat location and enjoy In-Seat Delivery options", "", "Section or suite", "Save My Location", true, true, "profile");
                    contentPanel = new SeatPanel(getContext(), seatPanelData);
                }
                break;
                case CommandEntry.WidgetsPanel: {
                    contentPanel = WidgetsPanel.create(getContext(), param, this);
                }
                break;
                case CommandEntry.WebPanel: {
                    contentPanel = new WebPanel(getContext(), param);
                }
                break;
                case CommandEntry.Ticket: {
                    contentPanel = new TicketDetailPanel(getContext(), param);
                }
                break;
                case CommandEntry.Settings: {
                    contentPanel = new SettingsPanel(getContext());
                }
                break;
                case CommandEntry.ReportProblem: {
                    contentPanel = new ReportFeedbackPanel(getContext(), false, null, null, null, null);
                }
                break;
                case CommandEntry.SwitchMode: {
                    // SwitchMode builds a widgets panel from the fixed name "switch_mode" instead
                    // of the command param.
                    contentPanel = WidgetsPanel.create(getContext(), "switch_mode", this);
                }
                break;
                case CommandEntry.WidgetPanel: {
                    contentPanel = WidgetPanel.create(getContext(), param, this);
                }
                break;

                case CommandEntry.UIConfigStates: {
                    contentPanel = new UIConfigStatesPanel(getContext());
                }
                break;
                case CommandEntry.ReactPanel: {
                    contentPanel = new ReactNativePanel(getContext(), param);
                }
                break;
                case CommandEntry.ResetPasswordConfirmation: {
                    // On completion, the reset panel's own stack pops it without animation and the
                    // tickets home is shown after the home panel.
                    contentPanel = new TicketsResetConfirmationPanel(getContext(), param, new TicketsResetConfirmationPanel.Listener(){
                        @Override
                        protected void onComplete(TicketsResetConfirmationPanel ticketsResetConfirmationPanel) {
                            completePasswordReset(ticketsResetConfirmationPanel);
                        }
                    });
                }
                break;
                case CommandEntry.LightShowStart: {
                    contentPanel = LightShowPanel.create(getContext(), param);
                }
                break;
            }
        }

        return contentPanel;
    }

    /**
     * Restarts all data activities. The param is ignored.
     */
    private void restart(Object param) {
        DataActivities.getInstance().restart();
    }

    public void experience(Object param) {
        CoreServiceImpl.getInstance().experience(getContext(), param);
    }

    /**
     * Opens url from a JSON param in an external viewer and logs the URL. Nothing happens without
     * a url.
     */
    private void browser(Object param) {
        String url = null;

        if (param != null && param instanceof JSONObject) {
            url = Utils.JSON.optString((JSONObject) param, "url", null);
        }
        if (url != null) {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            getContext().startActivity(browserIntent);

            Analytics.getInstance().send(Analytics.Categories.NOTIFICATIONS, Analytics.Actions.INVOKE_BROWSER,
                    new Analytics.Property[]{new Analytics.Property(Analytics.Properties.URL, url)});
        }
    }

    /**
     * Pops from the stack returned by the reset panel itself rather than from m_ContentPanelStack,
     * then shows the tickets home.
     */
    private void completePasswordReset(TicketsResetConfirmationPanel ticketsResetConfirmationPanel) {
        if (ticketsResetConfirmationPanel != null) {
            ContentPanelStack contentPanelStack = ticketsResetConfirmationPanel.getContentPanelStack();
            contentPanelStack.pop(false);

            setCommand(CommandEntry.Tickets);
        }
    }

    /**
     * Places a call to the phone value with ACTION_CALL and logs a guest services report. Across
     * dialPhone, sendText, sendEmail and launchApp, the logged delivery value is 0, 1, 2 and 3,
     * with problem type 0 in each.
     */
    private void dialPhone(Object param) {
        if (param != null && param instanceof JSONObject) {
            JSONObject data = (JSONObject) param;

            String number = Utils.JSON.optString(data, "phone", null);
            if (number != null) {
                // The department defaults to an empty string when absent, so the analytics
                // property is never null.
                String which = Utils.JSON.optString(data, "guestservice_department", "");

                Intent intent = new Intent(Intent.ACTION_CALL);
                intent.setData(Uri.parse("tel:" + number));
                getContext().startActivity(intent);

                Analytics.getInstance().send(Analytics.Categories.GUEST_SERVICES, Analytics.Actions.REPORT_PROBLEM,
                        new Analytics.Property[]{new Analytics.Property(Analytics.Properties.PROBLEM_TYPE, 0),
                        new Analytics.Property(Analytics.Properties.PROBLEM_REPORT_DELIVERY, 0),
                        new Analytics.Property(Analytics.Properties.WHICH_DEPARTMENT, which)});
            }
        }
    }

    /**
     * Texts only the first entry of the "recepients" array, with body as the prefilled message. An
     * exception while reading the array or starting the activity skips the analytics event,
     * because that event follows sendSMS inside the try.
     */
    private void sendText(Object param) {
        if (param != null && param instanceof JSONObject) {
            JSONObject data = (JSONObject) param;

            JSONArray recipients = data.optJSONArray("recepients");
            if (recipients != null && recipients.length() > 0) {
                try {
                    String recipient = (String) recipients.get(0);
                    String body = Utils.JSON.optString(data, "body", null);
                    String department = Utils.JSON.optString(data, "guestservice_department", "");

                    sendSMS(recipient, body);
                    Analytics.getInstance().send(Analytics.Categories.GUEST_SERVICES, Analytics.Actions.REPORT_PROBLEM,
                            new Analytics.Property[]{new Analytics.Property(Analytics.Properties.PROBLEM_TYPE, 0),
                            new Analytics.Property(Analytics.Properties.PROBLEM_REPORT_DELIVERY, 1),
                            new Analytics.Property(Analytics.Properties.WHICH_DEPARTMENT, department)});
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * ACTION_SENDTO with an smsto: URI opens a messaging app with the recipient and the body
     * prefilled. It does not send the message by itself.
     */
    private void sendSMS(String recipient, String body) {
        Uri uri = Uri.parse("smsto:" + recipient);
        Intent smsIntent = new Intent(Intent.ACTION_SENDTO, uri);
        smsIntent.putExtra("sms_body", body);
        getContext().startActivity(smsIntent);
    }

    /**
     * Opens a chooser of message/rfc822 handlers with the first recipient, the subject and an
     * empty body. Two analytics events follow, and both are skipped if anything earlier in the try
     * throws.
     */
    private void sendEmail(Object param) {
        if (param != null && param instanceof JSONObject) {
            JSONObject data = (JSONObject) param;

            JSONArray recipients = data.optJSONArray("recepients");
            if (recipients != null && recipients.length() > 0) {
                try {
                    String recipient = (String) recipients.get(0);
                    String subject = Utils.JSON.optString(data, "subject", null);
                    String department = Utils.JSON.optString(data, "guestservice_department", "");

                    final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                    emailIntent.setType("message/rfc822");
                    emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{recipient});
                    emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
                    emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "");
                    MainPanel.this.getContext().startActivity(Intent.createChooser(emailIntent, "Send mail..."));

                    Analytics.getInstance().send(Analytics.Categories.LIFECYCLE, Analytics.Actions.EXTERNAL_SDK,
                            new Analytics.Property[]{new Analytics.Property(Analytics.Properties.SDK_NAME, "MessageUI")});
                    Analytics.getInstance().send(Analytics.Categories.GUEST_SERVICES, Analytics.Actions.REPORT_PROBLEM,
                            new Analytics.Property[]{new Analytics.Property(Analytics.Properties.PROBLEM_TYPE, 0),
                            new Analytics.Property(Analytics.Properties.PROBLEM_REPORT_DELIVERY, 2),
                            new Analytics.Property(Analytics.Properties.WHICH_DEPARTMENT, department)});
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Starts the package's launcher activity when it is installed; otherwise it opens the market
     * details page for that package. Start failures are only printed.
     */
    private void launchApp(Object param) {
        if (param != null && param instanceof JSONObject) {
            JSONObject data = (JSONObject) param;

            String androidPackage = Utils.JSON.optString(data, "android_package", null);
            if (androidPackage != null) {
                String department = Utils.JSON.optString(data, "guestservice_department", "");

                Intent launchIntent = MainPanel.this.getContext().getPackageManager().getLaunchIntentForPackage(androidPackage);
                if (launchIntent != null) {
                    try {
                        MainPanel.this.getContext().startActivity(launchIntent);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                } else {
                    Intent goToMarket = new Intent(Intent.ACTION_VIEW)
                            .setData(Uri.parse("market://details?id=" + androidPackage));
                    try {
                        MainPanel.this.getContext().startActivity(goToMarket);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }

                }

                // Sent whenever a package name was given, whether or not an activity started.
                Analytics.getInstance().send(Analytics.Categories.GUEST_SERVICES, Analytics.Actions.REPORT_PROBLEM,
                        new Analytics.Property[]{new Analytics.Property(Analytics.Properties.PROBLEM_TYPE, 0),
                        new Analytics.Property(Analytics.Properties.PROBLEM_REPORT_DELIVERY, 3),
                        new Analytics.Property(Analytics.Properties.WHICH_DEPARTMENT, department)});
            }
        }
    }

    /**
     * Confirms before toggling location sharing. The message and the Continue action depend on
     * tracking state and profile completeness read when the dialog is built, not when Continue is
     * tapped. Tracking on: Continue turns it off. Off with a complete profile: turns it on. Off
     * without one: opens the profile form.
     */
    private void trackMe() {
        boolean isOn = Tracker.getInstance().isOn();
        boolean isMyInfoFilled = Settings.getInstance().isMyInfoFilled();
        String message = (isOn) ? "Turning off will not allow other people to locate your location." : (isMyInfoFilled) ? "This allows other people to locate your location." : "You must have a user profile in order to be tracked.";
        AlertDialog messageAlert = new AlertDialog.Builder(MainPanel.this.getContext()).create();
        messageAlert.setTitle(MainPanel.this.getResources().getString(R.string.app_name));
        messageAlert.setMessage(message);
        messageAlert.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        messageAlert.setButton(AlertDialog.BUTTON_POSITIVE, "Continue", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                if (isOn) {
                    Tracker.getInstance().turn(false);
                } else {
                    if (isMyInfoFilled) {
                        Tracker.getInstance().turn(true);
                    } else {
                        prepareTrackMe();
                    }
                }
            }
        });
        messageAlert.show();
    }

    /**
     * Shows the profile form as a popup of the main frame. When it completes, the popup closes and
     * tracking starts only if the profile is now complete; otherwise an alert says the profile is
     * incomplete.
     */
    private void prepareTrackMe() {
        ProfileInfoPanel profileInfoPanel = new ProfileInfoPanel(MainPanel.this.getContext(), new ProfileInfoPanel.Listener(){
            @Override
            protected void onComplete(ProfileInfoPanel profileInfoPanel) {
                MainActivity.getInstance().getMainFrame().closePopupPanel();
                boolean isMyInfoFilled = Settings.getInstance().isMyInfoFilled();
                if (isMyInfoFilled) {
                    Tracker.getInstance().turn(true);
                } else {
                    AlertDialog.Builder alert = new AlertDialog.Builder(MainPanel.this.getContext());
                    alert.setTitle(MainPanel.this.getResources().getString(R.string.app_name));
                    alert.setMessage("Your user profile is not totally completed.");
                    alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    });
                    alert.show();
                }
            }
        });
        MainActivity.getInstance().getMainFrame().showPopupPanel(profileInfoPanel);
    }

    /**
     * Launches an image picker for a result tagged with PROFILE_PICTURE_SELECT. The result returns
     * through the activity, and onActivityResult here passes results on to the content stack.
     */
    private void profilePicture() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_PICK);
        MainActivity.getInstance().startActivityForResult(Intent.createChooser(intent, "Select Picture"), MainActivity.ActivityRequestCode.PROFILE_PICTURE_SELECT.getId());
        Analytics.getInstance().send(Analytics.Categories.LIFECYCLE, Analytics.Actions.EXTERNAL_SDK,
                new Analytics.Property[]{new Analytics.Property(Analytics.Properties.SDK_NAME, "UIKit")});
    }

    /**
     * Sets or clears the special UI mode, shows user_message as a toast, returns home and
     * refreshes config. An empty mode or a non-JSON param clears the mode, while a JSON param
     * without mode leaves it unchanged.
     */
    private void specialMode(Object param) {
        Settings settings = Settings.getInstance();

        String userMessage = null;
        if (param != null && param instanceof JSONObject) {
            JSONObject data = (JSONObject) param;

            String mode = Utils.JSON.optString(data, "mode", null);
            userMessage = Utils.JSON.optString(data, "user_message", null);

            if (mode != null) {
                if (mode.isEmpty()) {
                    settings.setUIConfigSpecialModeValue(null);
                } else {
                    settings.setUIConfigSpecialModeValue(mode);
                }
            }
        } else {
            settings.setUIConfigSpecialModeValue(null);
        }

        Toast.makeText(MainActivity.getInstance(), userMessage, Toast.LENGTH_LONG).show();

        setCommand(CommandEntry.Home);

        Configs.getInstance().refresh();
    }

    /**
     * Marks the intro as seen, then refreshes config so listeners receive the change.
     */
    private void firstLaunchIntroComplete() {
        Settings.getInstance().setFirstLaunchIntroComplete(true);
        Configs.getInstance().refresh();
    }

    private void toggleMenu() {
        setMenuOn(!m_MenuOn);
    }

    /**
     * Closes a shown popup first. Only with no popup does it pop the top panel of the stack.
     */
    protected void processBackAction() {
        if (m_ContentPanelStack != null) {
            if (m_ContentPanelStack.getPopupPanel() != null) {
                m_ContentPanelStack.closePopupPanel();
            } else {
                m_ContentPanelStack.pop();
            }
        }
    }

    /**
     * Specific commands processing
     */

    protected void processCardsAction(Object param, boolean animated) {
        m_ContentPanelStack.popToRoot(animated);
        showGameDayPanel(param);
    }

    public void setCommand(int commandId) {
        // Runs a command after the home panel with no param and no animation.
        setCommand(commandId, null, m_HomePanel, false);
    }

    public void setCommand(int commandId, boolean animated) {
        setCommand(commandId, null, m_HomePanel, animated);
    }

    public void setCommand(int commandId, Object param, ContentPanel afterPanel) {
        setCommand(commandId, param, afterPanel, false);
    }

    /**
     * Central dispatcher. Home pops to the root and closes game day, and Cards pops to the root
     * and opens game day. Other ids go to processCustomAction; if not handled there, they become a
     * panel shown as a popup or pushed after afterPanel.
     */
    public void setCommand(int commandId, Object param, ContentPanel afterPanel, boolean animated) {

        // Start Location if it was stopped.
        if( !Meridian.getInstance().listeningForLocation ){
            Meridian.getInstance().startListeningForLocation();
        }

        if (commandId == CommandEntry.Home) {
            m_ContentPanelStack.popToRoot(animated);
            setGameDayOn(false);
        } else if (commandId == CommandEntry.Cards) {
            processCardsAction(param, animated);
        } else if (!processCustomAction(commandId, param)) {
            ContentPanel contentPanel = createContentPanel(commandId, param);
            if (contentPanel != null) {
                if (usedAsPopup(commandId)) {
                    m_ContentPanelStack.showPopupPanel(contentPanel);
                } else {
                    // A null afterPanel falls back to the home panel. Callers such as
                    // onWidgetPanelAction rely on this.
                    ContentPanel panel = afterPanel != null ? afterPanel : m_HomePanel;
                    m_ContentPanelStack.pushAfter(contentPanel, panel, animated);
                }
                // Game day closes only when a panel was created, so that the new panel is not left
                // behind it.
                setGameDayOn(false);
            }
        }
    }

    /**
     * Returns true when CoreServiceImpl or a local side effect handled the id, so setCommand skips
     * building a panel. Experience counts as handled even below ICE_CREAM_SANDWICH, where nothing
     * runs.
     */
    protected boolean processCustomAction(int commandId, Object param) {
        boolean handled = true;

        boolean processed = CoreServiceImpl.getInstance().processCustomAction(getContext(), commandId, param);
        if (!processed) {
            if (commandId == CommandEntry.Restart) {
                restart(param);
            }
            else if (commandId == CommandEntry.Browser) {
                browser(param);
            } else if (commandId == CommandEntry.Experience) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    experience(param);
                }
            } else if (commandId == CommandEntry.DialPhone) {
                dialPhone(param);
            } else if (commandId == CommandEntry.SendText) {
                sendText(param);
            } else if (commandId == CommandEntry.SendEmail) {
                sendEmail(param);
            } else if (commandId == CommandEntry.LaunchApp) {
                launchApp(param);
            } else if (commandId == CommandEntry.TrackMe) {
                trackMe();
            } else if (commandId == CommandEntry.ProfilePicture) {
                profilePicture();
            } else if (commandId == CommandEntry.SpecialMode) {
                specialMode(param);
            } else if (commandId == CommandEntry.FirstLaunchIntroComplete) {
                firstLaunchIntroComplete();
            } else if (commandId == CommandEntry.LocationServices) {
                Device.Location.openLocationSettings();
            } else if (commandId == CommandEntry.Bluetooth) {
                Device.Bluetooth.openBluetoothSettings();
            } else if (commandId == CommandEntry.ToggleMenu) {
                toggleMenu();
            } else if (commandId == CommandEntry.BackAction) {
                processBackAction();
            } else if (commandId == CommandEntry.Menu) {
                setMenuOn(true);
            } else if (commandId == CommandEntry.PlayAudio) {
                // Reported as handled without further action
            } else {
                handled = false;
            }
        }

        return handled;
    }

    /**
     * Only WidgetPanel commands appear as popups; every other panel is pushed.
     */
    private boolean usedAsPopup(int commandId) {
        return (commandId == CommandEntry.WidgetPanel);
    }

    public ContentPanelStack getContentPanelStack() {
        return m_ContentPanelStack;
    }

    /**
     * Header buttons manipulation
     */

    protected void updateHeadersButtons() {
        // Reapplies header buttons to each panel in the stack. configListener calls it because
        // hasMenuPanel decides whether menu buttons are added.
        for (int index = 0; index < m_ContentPanelStack.getPanelCount(); index++) {
            ContentPanel currentPanel = m_ContentPanelStack.getPanel(index);

            updateHeaderButtonsOfPanel(currentPanel);
        }
    }

    /**
     * The root panel gets a left menu button when the menu is enabled. Other panels get a back
     * button and, with a menu, a right menu button. Header bars that are not WidgetHeaderBar are
     * left untouched.
     */
    protected void updateHeaderButtonsOfPanel(ContentPanel panel) {
        ContentPanel.HeaderBar headerBar = panel.getHeaderBar();
        if (headerBar != null && headerBar instanceof ContentPanel.WidgetHeaderBar) {
            ContentPanel.WidgetHeaderBar wHeaderBar = (ContentPanel.WidgetHeaderBar) headerBar;

            if(m_ContentPanelStack.getRootPanel() == panel) {
                if (MainPanel.this.hasMenuPanel) {
                    wHeaderBar.initLeftMenuButton();
                }
            } else {
                wHeaderBar.initLeftBackButton();
                if (MainPanel.this.hasMenuPanel) {
                    wHeaderBar.initRightMenuButton();
                }
            }
        }
    }

    /**
     * Actions processing
     */

    protected void processAction(WidgetsPanel widgetsPanel, Widget.WidgetAction action, boolean animated) {
        String actionName = action.m_Name;
        JSONObject params = action.m_Params;

        int commandEntryId = getCommandEntry(actionName);
        if (commandEntryId != MainPanel.CommandEntry.Unknown) {
            setCommand(commandEntryId, params, widgetsPanel, animated);
        }

        Widget.WidgetAction postAction = action.getPostAction();
        if (postAction != null) {
            processAction(widgetsPanel, postAction, animated);
        }
    }

    @Override
    public void onWidgetPanelAction(WidgetPanel widgetsPanel, Widget widget, Widget.WidgetAction action) {
        processAction(null, action, true);
    }

    @Override
    public void onWidgetsPanelAction(WidgetsPanel widgetsPanel, Widget widget, final Widget.WidgetAction action) {
        // A menu selection highlights the item, closes the menu about 100 ms later on the UI
        // thread, runs the command after the home panel without animation, and logs the selection.
        // Taps in other widget panels push after that panel, animated. Null panels or names are
        // ignored.
        String actionName = action.m_Name;

        if (widgetsPanel != null && actionName != null) {
            if (widgetsPanel == m_MenuPanel) {
                m_MenuPanel.setSelectedAction(actionName);
                // The command runs synchronously before the delayed close. setMenuOn then
                // animates, or switches at once if a slide started by the command is still
                // running.
                final Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        timer.cancel();
                        Utils.Thread.runOnUiThread(MainPanel.this, new Runnable() {
                            @Override
                            public void run() {
                                setMenuOn(false);
                            }
                        });
                    }
                }, 100);

                processAction(null, action, false);

                if (actionName != null && !actionName.equals("")) {
                    Analytics.getInstance().send(Analytics.Categories.MENU, Analytics.Actions.MENU_SELECTION,
                            new Analytics.Property[]{new Analytics.Property(Analytics.Properties.MENU_ITEM, actionName)});
                }
            } else {
                processAction(widgetsPanel, action, true);
            }
        }
    }

    public void pushContentPanelToStack(ContentPanel panel) {
        if (panel != null && m_ContentPanelStack != null) {
            m_ContentPanelStack.push(panel);
        }
    }

    /**
     * NavigationRequest processing
     */

    protected Game.Listener gameListener = new Game.Listener() {
        @Override
        public void onNavigationRequest(JSONObject navigationData) {
            processNavigationRequest(navigationData);
        }
    };

    /**
     * Expects {"action": {"name": ..., "params": {...}}}. Anything without action.name is ignored,
     * and params may be absent, which passes null.
     */
    private void processNavigationRequest(JSONObject navigationData) {
        if (navigationData != null) {
            JSONObject action = navigationData.optJSONObject("action");
            if (action != null && action.has("name")) {
                String name = action.optString("name");

                JSONObject params = action.optJSONObject("params");

                setMenuOn(false);
                setGameDayOn(false);

                ContentPanel afterPanel = m_ContentPanelStack.getRootPanel();
                processCommandAction(name, params, afterPanel);
            }
        }
    }

    /**
     * GCM push processing
     */

    public void setGCMMessage(String gcmMessage) {
        m_GCMMessage = gcmMessage;
        processGCMMessage();
    }

    /**
     * Handles the payload in priority order. No message returns early and keeps it stored; an
     * event runs processGCMEvent; an action whose required data is not loaded yet returns early
     * and keeps it stored for a retry; otherwise the alert is shown. Any exception, including
     * malformed JSON, is swallowed and the payload is dropped.
     */
    private void processGCMMessage() {
        if (m_GCMMessage != null) {
            try {
                // JSONObjectInstrumentation.init is the New Relic agent's wrapper around parsing a
                // JSONObject from the string.
                JSONObject jsonGcmMessage = JSONObjectInstrumentation.init(m_GCMMessage);

                String message = jsonGcmMessage.optString("message", null);
                String buttonName = jsonGcmMessage.optString("button_name", null);
                JSONObject action = jsonGcmMessage.optJSONObject("action");
                JSONObject event = jsonGcmMessage.optJSONObject("event");

                // An event is handled only when a message is also present, and it takes precedence
                // over an action.
                if (message == null) {
                    return;
                } else if (event != null) {
                    processGCMEvent(event);
                } else if (action != null) {
                    if (!isActionDataAvailable(action)) {
                        return;
                    }
                    processGCMAction(message, buttonName, action);
                }
            } catch (Exception e) {
            }

            // Reached after an event, after an alert, after a payload with neither event nor
            // action, or after an exception. The payload is not retried after this.
            m_GCMMessage = null;
        }
    }

    /**
     * "ui_config" refreshes config and "environment" restarts all data activities. Any other name
     * does nothing.
     */
    private void processGCMEvent(JSONObject event) {
        String eventName = event.optString("name");
        if (eventName != null) {
            if (eventName.equals("ui_config")) {
                Configs.getInstance().refresh();
            } else if (eventName.equals("environment")) {
                DataActivities.getInstance().restart();
            }
        }
    }

    /**
     * Builds an alert with the app name as title and a Dismiss button. When the action names a
     * command and buttonName is non-empty, a second button runs that command after the current top
     * panel. If a required source is not loaded, the alert is never shown.
     */
    private void processGCMAction(String message, String buttonName, JSONObject action) throws JSONException {
        AlertDialog messageAlert = new AlertDialog.Builder(this.getContext()).create();
        messageAlert.setTitle(getResources().getString(R.string.app_name));
        messageAlert.setMessage(message);
        messageAlert.setButton(AlertDialog.BUTTON_NEGATIVE, "Dismiss", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        if (action != null) {
            final String actionName = action.optString("name", null);
            final JSONObject params = action.optJSONObject("params");

            JSONArray requires = action.optJSONArray("requires");
            if (requires != null && requires.length() > 0) {
                for (int index = 0; index < requires.length(); index++) {
                    String require = requires.getString(index);
                    if (require != null && !isDataAvailable(require)) {
                        // Returning here skips show(), so no alert appears, and the caller still
                        // clears the payload.
                        return;
                    }
                }
            }

            if (actionName != null && buttonName != null && !buttonName.equals("")) {
                messageAlert.setButton(AlertDialog.BUTTON_POSITIVE, buttonName, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();

                        // The top panel is read when the button is tapped, not when the alert was
                        // built.
                        ContentPanel afterPanel = m_ContentPanelStack.getTopPanel();
                        processCommandAction(actionName, params, afterPanel);
                    }
                });
            }
        }

        messageAlert.show();
    }

    /**
     * Each clause passes unless data names that source, its singleton exists and its status is not
     * Succeeded. Names match case-insensitively, and unknown names count as available. Example:
     * "Tickets" while tickets are still loading gives false; "weather" gives true.
     */
    private boolean isDataAvailable(String data) {
        return data != null && (
                (!data.equalsIgnoreCase("tickets") || Tickets.getInstance() == null || Tickets.getInstance().getStatus() == DataActivity.Status.Succeeded) &&
                        (!data.equalsIgnoreCase("stadium_orders") || Stadium.getInstance() == null || Stadium.getInstance().getOrdersStatus() == DataActivity.Status.Succeeded) &&
                        (!data.equalsIgnoreCase("game_events") || GameEvents.getInstance() == null || GameEvents.getInstance().getStatus() == DataActivity.Status.Succeeded)
        );
    }

    /**
     * An absent or empty requires array counts as available. Null entries are skipped rather than
     * failing the check.
     */
    private boolean isActionDataAvailable(JSONObject action) {
        JSONArray requires = action.optJSONArray("requires");
        if (requires != null) {
            for (int index = 0; index < requires.length(); index++) {
                String require = requires.optString(index, null);
                if (require != null && !isDataAvailable(require)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Analytics page view for the current panel
     */

    protected void notifyCurrentLyfecyclePage() {
        notifyCurrentLyfecyclePage(null);
    }

    private void notifyCurrentLyfecyclePage(String pageName) {
        if (pageName == null && m_ContentPanelStack != null) {
            if (m_ContentPanelStack.getPopupPanel() != null) {
                pageName = m_ContentPanelStack.getPopupPanel().getAnalyticsPanelName();
            }
            else if (m_ContentPanelStack.getTopPanel() != null) {
                pageName = m_ContentPanelStack.getTopPanel().getAnalyticsPanelName();
            }
        }

        if (pageName != null) {
            Analytics.getInstance().sendLyfecyclePageView(pageName);
        }
    }

    /**
     * DataActivities processing
     */

    protected DataActivity.Listener m_TicketsListner = new DataActivity.Listener() {
        public void onStatusChanged() {
            if (Tickets.getInstance() != null) {
                int status = Tickets.getInstance().getStatus();

                // Status 3: retry a pending push message
                if (status == DataActivity.Status.Succeeded) {
                    processGCMMessage();
                }
            }
        }
    };

    /**
     * Reads the orders status rather than a general stadium status, matching the "stadium_orders"
     * requirement in isDataAvailable.
     */
    protected Stadium.Listener m_StadiumListener = new Stadium.Listener() {
        public void onOrdersChanged() {
            if (Stadium.getInstance() != null) {
                int status = Stadium.getInstance().getOrdersStatus();

                // Status 3: retry a pending push message
                if (status == DataActivity.Status.Succeeded) {
                    processGCMMessage();
                }
            }
        }
    };

    /**
     * Pairs with the "game_events" requirement in isDataAvailable. Statuses other than success
     * leave the payload stored.
     */
    protected DataActivity.Listener m_GameEventsListener = new DataActivity.Listener() {
        public void onStatusChanged() {
            if (GameEvents.getInstance() != null) {
                int status = GameEvents.getInstance().getStatus();

                // Status 3: retry a pending push message
                if (status == DataActivity.Status.Succeeded) {
                    processGCMMessage();
                }
            }
        }
    };

    /**
     * Configs processing
     */

    protected Configs.Listener configListener = new Configs.Listener() {
        public void onConfigsUpdated() {
            Configs.Config config = Configs.getInstance().getConfig();
            hasGameDayPanel = m_GameDayPanel != null && config != null ? config.isHasGameDayPanel() : false;
            hasMenuPanel = config != null ? config.isHasMenuPanel() : false;
            updateHeadersButtons();
            updateGameDayHidden();
        }
    };

    /**
     * Header button actions.
     */

    protected OnClickListener m_MenuButtonListener = new OnClickListener() {
        // Toggles the menu; setMenuOn ignores the call when the menu is disabled.
        public void onClick(View view) {
            setMenuOn(!m_MenuOn);
        }
    };

    protected OnClickListener m_MenuOnLayerListener = new OnClickListener() {
        // Closes the menu when the layer over the content is tapped.
        public void onClick(View view) {
            setMenuOn(false);
        }
    };

    /**
     * GameDayPanel stack callback.
     */

    private ContentPanelStack.Listener gameDayStackListener = new ContentPanelStack.Listener() {
        @Override
        public void willPushPanel(ContentPanel panel) {

        }

        @Override
        public void didPushPanel(ContentPanel panel) {

        }

        @Override
        public void willPopPanel(ContentPanel panel) {

        }

        @Override
        public void didPopPanel(ContentPanel panel) {

        }

        @Override
        public void didShowPopupPanel(ContentPanel panel) {

        }

        @Override
        public void didHidePopupPanel(ContentPanel panel) {

        }

        @Override
        public void doAction(String action, Object params) {
            // Actions from game day content run after the main stack's top panel, not inside the
            // game day stack. setCommand then closes game day if a panel was created.
            int commandEntryId = getCommandEntry(action);
            if (commandEntryId != MainPanel.CommandEntry.Unknown) {
                setCommand(commandEntryId, params, m_ContentPanelStack.getTopPanel(), true);
            }
        }
    };

    /**
     * WidgetAction processing
     */

    protected Widget.ActionListener widgetActionListener = new Widget.ActionListener() {
        // Passed to HomePromoPanel. Unlike the other routes it does not filter Unknown ids: an
        // unrecognised name reaches setCommand as 0. That still restarts location listening and
        // offers the id to CoreServiceImpl, and it ends with no panel if nothing handles it.
        public void onAction(Widget widget, Widget.WidgetAction action) {
            String actionName = action.m_Name;
            int commandEntryId = getCommandEntry(actionName);

            JSONObject param = action.m_Params;
            ContentPanel afterPanel = m_ContentPanelStack.getTopPanel();

            setCommand(commandEntryId, param, afterPanel, true);
        }
    };
}
