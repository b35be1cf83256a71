/*
 * Core module service for this flavor: it supplies the main panel, card view classes and card back
 * views by card type, custom widgets built from JSON, and the flow that opens the Experience web
 * view. experience first checks for a linked loyalty id; if there is none, it shows a link popup
 * whose completion repeats the check. invokeExperience then logs analytics, picks the URL to load
 * and starts the web view with that URL and the loyalty id. The URL is a Uri parameter's url query
 * value when isExperienceHost accepts it, and the environment's experience URL otherwise. The
 * lifecycle hooks are empty, and several other hooks return null or false.
 */
package com.cynetor.stadium.flavors.modules;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.zenritor.android.activities.ExperienceWebViewActivity;
import com.cynetor.stadium.MainActivity;
import com.cynetor.stadium.flavors.ui.SuperBowlMainPanel;
import com.cynetor.stadium.flavors.ui.gameday.cards.C01PlayCardView;
import com.cynetor.stadium.flavors.ui.gameday.cards.C02NewsBackView;
import com.cynetor.stadium.flavors.ui.gameday.cards.C02NewsCardView;
import com.cynetor.stadium.flavors.ui.widgets.gamecenter.HomeHighligthsWidget;
import com.cynetor.stadium.flavors.ui.widgets.gamecenter.HomeScoreWidget;
import com.cynetor.stadium.flavors.ui.widgets.tickets.EventWidget;
import com.cynetor.stadium.ui.MainFrame;
import com.cynetor.stadium.ui.MainPanel;
import com.cynetor.stadium.ui.gameday.cards.C03AroundMeCardView;
import com.cynetor.stadium.ui.gameday.cards.C04PickupBackView;
import com.cynetor.stadium.ui.gameday.cards.C04PickupCardView;
import com.cynetor.stadium.ui.gameday.cards.C05DeliveryBackView;
import com.cynetor.stadium.ui.gameday.cards.C05DeliveryCardView;
import com.cynetor.stadium.ui.gameday.cards.C06TicketCardView;
import com.cynetor.stadium.ui.gameday.cards.C07AccessPassBackView;
import com.cynetor.stadium.ui.gameday.cards.C07LoyaltyCardView;
import com.cynetor.stadium.ui.gameday.cards.C08DirectionsCardView;
import com.cynetor.stadium.ui.gameday.cards.C09ParkingCardView;
import com.cynetor.stadium.ui.gameday.cards.C10POIBackView;
import com.cynetor.stadium.ui.gameday.cards.C10POICardView;
import com.cynetor.stadium.ui.gameday.cards.C11LiveBackView;
import com.cynetor.stadium.ui.gameday.cards.C11LiveCardView;
import com.cynetor.stadium.ui.gameday.cards.C13OrdersCardView;
import com.cynetor.stadium.ui.gameday.cards.Card;
import com.cynetor.vncore.CoreService;
import com.cynetor.vncore.data.Analytics;
import com.cynetor.vncore.data.Environments;
import com.cynetor.vncore.data.User;
import com.cynetor.vncore.ui.controls.widgets.Widget;
import com.cynetor.vncore.ui.core.ContentPanel;
import com.cynetor.vncore.ui.core.ListViewAdapter;
import com.cynetor.vncore.ui.panels.WidgetsPanel;
import com.cynetor.vncore.utils.Utils;
import com.cynetor.vnprofile.data.Loyalty;
import com.cynetor.vnprofile.ui.loyalty.LoyaltyLinkSF49Panel;

import org.json.JSONObject;

public class CoreServiceImpl extends CoreService {
    /**
     * Shared instance, created by getInstance on its first call and returned unchanged on later
     * calls.
     */
    private static CoreServiceImpl instance = null;

    public static CoreServiceImpl getInstance() {
        if (instance == null) {
            instance = new CoreServiceImpl();
        }
        return instance;
    }

    /**
     * The activity lifecycle callbacks from here through onActivityResult have no flavor-specific
     * work and do nothing.
     */
    @Override
    public void onCreate(Context activity, Bundle savedInstanceState) {

    }

    @Override
    public void onStart(Context activity) {

    }


    @Override
    public void onRestart(Context activity) {

    }

    @Override
    public void onResume(Context activity) {

    }

    @Override
    public void onPause(Context activity) {

    }

    @Override
    public void onStop(Context activity) {

    }

    @Override
    public void onDestroy(Context activity) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public ContentPanel createContentPanel(Context context, int contentId, Object param, WidgetsPanel.WidgetsPanelListener actionListener) {
        return null;
    }

    @Override
    public boolean processCustomAction(Context context, int commandId, Object param) {
        return false;
    }

    @Override
    public void experience(Context activity, Object param) {
        final Context context = activity;

        User.LoyaltyData loyaltyData = Loyalty.getInstance().getLoyaltyData();
        String loyaltyId = (loyaltyData != null) ? loyaltyData.getLoyaltyId() : null;

        boolean isLoyaltyLinkRequired = loyaltyId == null;
        if(isLoyaltyLinkRequired) {
            final Object paramToPassAsExitedParam = param;
            MainActivity.getInstance().getMainFrame().showPopupPanel(new
            LoyaltyLinkSF49Panel(activity,
                new LoyaltyLinkSF49Panel.Listener() {
                    @Override
                    protected void onComplete(LoyaltyLinkSF49Panel source) {
                        MainActivity.getInstance().getMainFrame().closePopupPanel();
                        User.LoyaltyData loyaltyData = Loyalty.getInstance().getLoyaltyData();
                        String loyaltyId = (loyaltyData != null) ? loyaltyData.getLoyaltyId() : null;

                        boolean isLoyaltyLinkRequired = loyaltyId == null;
                        if(!isLoyaltyLinkRequired)
                            invokeExperience(context, paramToPassAsExitedParam);
                    }
                })
            );

            return;
        } else {
            invokeExperience(context, param);
        }

    }

    /**
     * Sends an external-SDK analytics event, then starts ExperienceWebViewActivity with the chosen
     * URL in URL_TO_LOAD and the loyalty id in SSO_FAN_ID. The loyalty id is read again here
     * instead of being passed in, so the value current at launch is used.
     */
    private void invokeExperience(Context context, Object param) {

        String sdkDetail = "";
        // A JSONObject param supplies its door value as SDK detail, and optString gives an empty
        // string when the key is absent. A param cannot be both a JSONObject and a Uri, so a JSON
        // param never overrides the URL, and a Uri param always logs an empty detail.
        if(param instanceof JSONObject) {
            sdkDetail = ((JSONObject)param).optString("door");
        }
        Analytics.getInstance().send(Analytics.Categories.LIFECYCLE, Analytics.Actions.EXTERNAL_SDK,
                new Analytics.Property(Analytics.Properties.SDK_NAME, "Experience"),
                new Analytics.Property(Analytics.Properties.SDK_DETAIL, sdkDetail));

        Environments.Environment env = Environments.getInstance().getEnvironment();
        String urlOverride = null;
        // Only a Uri param can override the URL, through its url query parameter;
        // getQueryParameter returns null when that parameter is missing.
        if(param != null && param instanceof Uri) {
            Uri uri = (Uri)param;
            urlOverride = uri.getQueryParameter("url");
        }
        // With no current environment, defaultUrl is null, isExperienceHost then rejects every
        // override, and the intent carries a null URL.
        final String defaultUrl = (env != null) ? env.getExperienceUrl() : null;
        // The override is used only when it is non-empty and passes isExperienceHost. Example:
        // with a default URL on host H using https, an override on H with scheme https or HTTPS is
        // used. An override on H with http, or on any other host, falls back to the default.
        final String url = (urlOverride != null && !urlOverride.equals("") && isExperienceHost(urlOverride, defaultUrl)) ? urlOverride : defaultUrl;

        User.LoyaltyData loyaltyData = Loyalty.getInstance().getLoyaltyData();
        final String loyaltyId = (loyaltyData != null) ? loyaltyData.getLoyaltyId() : null;

        Intent intent = new Intent(context, ExperienceWebViewActivity.class);

        intent.putExtra("URL_TO_LOAD", url);
        intent.putExtra("SSO_FAN_ID", loyaltyId);
        context.startActivity(intent);
    }

    /**
     * Accepts url only if its host equals the experience URL's host, ignoring case, and its scheme
     * is https or matches the experience URL's scheme. A null experience URL returns false, as
     * does a url with no host or no scheme, such as a relative path. If the experience URL has no
     * host, equalsIgnoreCase receives null and also returns false.
     */
    private static boolean isExperienceHost(String url, String experienceUrl) {
        if (experienceUrl == null) {
            return false;
        }
        Uri target = Uri.parse(url);
        Uri base = Uri.parse(experienceUrl);
        String scheme = target.getScheme();
        String host = target.getHost();
        return host != null && host.equalsIgnoreCase(base.getHost())
                && scheme != null
                && ("https".equalsIgnoreCase(scheme) || scheme.equalsIgnoreCase(base.getScheme()));
    }

    @Override
    public Class<?> getCardViewClass(int cardType) {
        Class<?> cardViewClass = null;

        switch(cardType)
        {
            case Card.Type.Play:
                cardViewClass = C01PlayCardView.class;
                break;
            case Card.Type.News:
                cardViewClass = C02NewsCardView.class;
                break;
            case Card.Type.AroundMe:
                cardViewClass = C03AroundMeCardView.class;
                break;
            case Card.Type.Pickup:
                cardViewClass = C04PickupCardView.class;
                break;
            case Card.Type.Delivery:
                cardViewClass = C05DeliveryCardView.class;
                break;
            case Card.Type.Ticket:
                cardViewClass = C06TicketCardView.class;
                break;
            case Card.Type.AccessPass:
                cardViewClass = C07LoyaltyCardView.class;
                break;
            case Card.Type.Directions:
                cardViewClass = C08DirectionsCardView.class;
                break;
            case Card.Type.Parking:
                cardViewClass = C09ParkingCardView.class;
                break;
            case Card.Type.POI:
                cardViewClass = C10POICardView.class;
                break;
            case Card.Type.Live:
                cardViewClass = C11LiveCardView.class;
                break;
            case Card.Type.NoFood:
                cardViewClass = C13OrdersCardView.class;
                break;
        }

        return cardViewClass;
    }

    @Override
    public MainFrame getMainFrame(Context context) {
        return null;
    }

    @Override
    public MainPanel getMainPanel(Context context) {
        return new SuperBowlMainPanel(context);
    }

    @Override
    public ContentPanel createBackView(Context context, int cardType) {
        ContentPanel contentPanel = null;
        switch(cardType) {
            case Card.Type.News:
                contentPanel = new C02NewsBackView(context);
                break;
            case Card.Type.Pickup:
                contentPanel = new C04PickupBackView(context);
                break;
            case Card.Type.Delivery:
                contentPanel = new C05DeliveryBackView(context);
                break;
            case Card.Type.AccessPass:
                contentPanel = new C07AccessPassBackView(context);
                break;
            case Card.Type.POI:
                contentPanel = new C10POIBackView(context);
                break;
            case Card.Type.Live:
                contentPanel = new C11LiveBackView(context);
                break;
            default:
                break;
        }
        return contentPanel;
    }

    @Override
    public ListViewAdapter.BaseDataType create(double scaleFactor, double checkFit, JSONObject data, String baseUrl, Widget.ActionListener actionListener) {
        return null;
    }

    @Override
    public Widget createWidget(Context context, double scaleFactor, double checkFit, JSONObject data, String baseUrl, Widget.ActionListener actionListener) {
        Widget widget = null;

        String uiType = (data != null) ? Utils.JSON.optString(data, "type", null) : null;
        if(uiType != null) {

            switch(uiType)
            {
                case "home_highlights":
                {
                    widget = new HomeHighligthsWidget(context);
                    widget.setData(data, null, scaleFactor, checkFit, actionListener);
                    ((HomeHighligthsWidget) widget).updatePlays(null);
                }
                break;
                case "home_score":
                {
                    widget = new HomeScoreWidget(context);
                    widget.setData(data, null, scaleFactor, checkFit, actionListener);
                    ((HomeScoreWidget) widget).update(data, false, false);
                }
                break;
                case "event":
                {
                    widget = new EventWidget(context);
                    widget.setData(data, baseUrl, scaleFactor, checkFit, actionListener);
                    widget.update();

                }
                break;
            }
        }

        return widget;
    }

    /**
     * Returns null for every context and activity class name.
     */
    public String getSpecialMode(Context context, String activityClassName) {
        return null;
    }
}
