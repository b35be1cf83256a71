/*
 * Front of the loyalty card, built on WidgetsCardView, whose widgets are driven by a card config
 * and a state object. getState derives logged_in or logged_out from Loyalty. updateCard
 * re-initializes the whole card state when that key changes and only refreshes the meta content
 * when it does not. The meta content holds a QR bitmap of the walk-up code plus the total yards
 * and rank. A listener registered between activate and deactivate runs updateCard on login or data
 * changes, and the loyalty_auth widget action opens a link panel as a popup.
 */
package com.cynetor.stadium.ui.gameday.cards;

import android.content.Context;
import android.graphics.Bitmap;

import com.cynetor.stadium.MainActivity;
import com.cynetor.stadium.ui.gameday.CardContentPanel;
import com.cynetor.stadium.ui.gameday.WidgetsCardView;
import com.cynetor.vncore.data.Configs;
import com.cynetor.vncore.data.User;
import com.cynetor.vncore.ui.controls.widgets.Widget;
import com.cynetor.vncore.utils.Utils;
import com.cynetor.vnprofile.data.Loyalty;
import com.cynetor.vnprofile.ui.loyalty.LoyaltyLinkSF49Panel;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class C07LoyaltyCardView extends WidgetsCardView {

    /**
     * Last applied card_state. It is null until initCardState runs and again after clearCard,
     * which forces the next updateCard into a full state init.
     */
    private String mState;

    private Loyalty.Listener m_LoyaltyListener = new Loyalty.Listener()
    {
        @Override
        public void onLoyaltyLoginStatusChanged() {
            updateCard();
        }

        @Override
        public void onLoyaltyDataChanged() {
            updateCard();
        }
    };

    C07LoyaltyCardView(Context context) {
        super(context, Card.Type.AccessPass);
    }

    @Override
    public void onCardDidShow() {
        // The card is first updated from cached data, then a refresh is requested; the result
        // arrives through the listener while it is registered.
        updateCard();
        Loyalty.getInstance().refreshData();
        super.onCardDidShow();
    }

    @Override
    protected JSONObject getCardData() {
        JSONObject data = null;

        // Returns null when configs or the config are not loaded.
        if (Configs.getInstance() != null && Configs.getInstance().getConfig() != null)
            data = Configs.getInstance().getConfig().getCard("loyalty_card");

        return data;
    }

    @Override
    protected JSONObject getState() {
        // For example, a logged-in user gives card_state logged_in with an empty meta_params
        // object.
        JSONObject state = new JSONObject();
        String stateKey = "logged";
        if(Loyalty.getInstance().isLoggedIn())
            stateKey += "_in";
        else
            stateKey += "_out";
        try {
            state.put("card_state", stateKey);
            state.put("meta_params", new JSONObject());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return state;
    }

    @Override
    protected void initCardLocalMetaContent()
    {
        User.LoyaltyData loyaltyData = Loyalty.getInstance().getLoyaltyData();
        if (loyaltyData != null) {
            if (loyaltyData.getWalkUpCode() != null) {
                int qr_size = 168;
                Bitmap qr_code = Utils.Image.createQRBitmap(loyaltyData.getWalkUpCode(), qr_size);
                metaDataContent.put(WidgetMetaTextKey.LOYALTY_QRCODE.name, qr_code);
            }

            // A zero value for yards or rank counts as absent, and that key is not set.
            if (loyaltyData.getTotalYards() != 0) {
                String yards = Integer.toString(loyaltyData.getTotalYards()).toUpperCase();
                metaDataContent.put(WidgetMetaTextKey.LOYALTY_YEARDS.name, yards);
            }

            if (loyaltyData.getRank() != 0) {
                String rank = Integer.toString(loyaltyData.getRank()).toUpperCase();
                metaDataContent.put(WidgetMetaTextKey.LOYALTY_RANK.name, rank);
            }
        }
    }

    @Override
    protected void initCardState(JSONObject cardState) {
        super.initCardState(cardState);

        // optString yields an empty string when card_state is missing.
        mState = cardState.optString("card_state");
    }

    @Override
    protected void clearCard() {
        super.clearCard();

        mState = null;
    }

    @Override
    public void activate()
    {
        super.activate();
        Loyalty.getInstance().addListener(m_LoyaltyListener);
    }

    @Override
    public void deactivate()
    {
        super.deactivate();
        Loyalty.getInstance().removeListener(m_LoyaltyListener);
    }

    @Override
    public void onAction(Widget widget, Widget.WidgetAction action) {
        // A null action, or one with no name, is dropped and not forwarded to the superclass.
        if(action != null && action.m_Name != null) {
            String actionName = action.m_Name;
            if(actionName.equals(LoyaltyWidgetCommand.LOYALTY_AUTH.name))
                doLoyaltyAuthentication();
            else
                super.onAction(widget, action);
        }
    }

    private void updateCard() {
        JSONObject state0 = getState();
        if(state0!=null) {
            String state = state0.optString("card_state");
            // With the same state, only the meta content is rebuilt from the empty meta_params. A
            // login that flips logged_out to logged_in goes through initCardState instead.
            if (mState!=null && mState.equals(state))
                initCardMetaContent(state0.optJSONObject("meta_params"));
            else
                initCardState(state0);
        }
    }

    private void doLoyaltyAuthentication()
    {
        // A new popup panel is created each time the action fires.
        LoyaltyLinkSF49Panel panel = new LoyaltyLinkSF49Panel(getContext(), null);
        MainActivity.getInstance().getMainFrame().showPopupPanel(panel);
    }

    public static ArrayList<?> getAvailableSourceItems() {
        ArrayList<Object> availableSources = null;
        // Loyalty counts as enabled when configs or config are missing.
        boolean isLoyalty = true;

        if(Configs.getInstance() != null)
        {
            Configs.Config config = Configs.getInstance().getConfig();
            if(config != null)
                isLoyalty = config.isHasLoyaltyCard();
        }

        // A one-element list holding null yields one card with no source item, and createInstance
        // ignores sourceItem. When loyalty is disabled, null is returned rather than an empty
        // list.
        if(isLoyalty) {
            availableSources = new ArrayList<>();
            availableSources.add(null);
        }
        return availableSources;
    }

    public static CardContentPanel createInstance(Context context,Object sourceItem) {
        return new C07LoyaltyCardView(context);
    }

    /**
     * The string name is compared with the widget action name in onAction.
     */
    private enum LoyaltyWidgetCommand {

        LOYALTY_AUTH("loyalty_auth");

        private final String name;

        LoyaltyWidgetCommand(String s) {
            name = s;
        }
    }
    /**
     * The string names are the keys written into metaDataContent.
     */
    private enum WidgetMetaTextKey {
        LOYALTY_QRCODE("loyalty_qrcode"),
        LOYALTY_YEARDS("loyalty_yeards"),
        LOYALTY_RANK("loyalty_rank");
        private final String name;

        WidgetMetaTextKey(String name) {
            this.name = name;
        }
    }
}
