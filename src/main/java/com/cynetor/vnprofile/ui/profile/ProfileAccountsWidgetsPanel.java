/*
 * Builds the profile accounts screen from the "profile_accounts" content config. Rows whose action
 * names match tickets, loyalty or one of four social networks become custom command widgets that
 * show sign-in state. Taps on those rows come back through wListener, which asks to sign out,
 * pushes an auth, link or settings panel, or starts a network login; other actions go to the panel
 * listener. activate and deactivate add and remove listeners on the four network singletons, and
 * each custom row does the same for its own data source, so a login or link change refreshes the
 * rows and may push the link panel.
 */
package com.cynetor.vnprofile.ui.profile;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.cynetor.vncore.data.Analytics;
import com.cynetor.vncore.data.Configs;
import com.cynetor.vncore.data.tickets.Tickets;
import com.cynetor.vncore.ui.controls.widgets.Widget;
import com.cynetor.vncore.ui.controls.widgets.WidgetHelper;
import com.cynetor.vncore.ui.panels.WidgetsPanel;
import com.cynetor.vncore.ui.panels.WidgetsScrollPanel;
import com.cynetor.vncore.utils.Font;
import com.cynetor.vncore.utils.Utils;
import com.cynetor.vnprofile.R;
import com.cynetor.vnprofile.data.FacebookSocialNetwork;
import com.cynetor.vnprofile.data.FlickrSocialNetwork;
import com.cynetor.vnprofile.data.InstagramSocialNetwork;
import com.cynetor.vnprofile.data.Loyalty;
import com.cynetor.vnprofile.data.SocialNetwork;
import com.cynetor.vnprofile.data.TwitterSocialNetwork;
import com.cynetor.vnprofile.ui.loyalty.LoyaltyLinkSF49Panel;
import com.cynetor.vntickets.ui.TicketsAuthPanel;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProfileAccountsWidgetsPanel extends WidgetsScrollPanel {
    /**
     * Routes taps from the custom rows built in buildContent; the action name picks the handler,
     * and any unmatched name is forwarded unchanged to the panel listener.
     */
    protected Widget.ActionListener wListener = new Widget.ActionListener() {
        public void onAction(Widget w, Widget.WidgetAction wa) {
            final String name = wa.m_Name;
            // When widgetsPanelListener is null or the action has no name, nothing happens,
            // including for the account rows that never use the listener.
            if (widgetsPanelListener != null) {
                if (name != null) {
                    if (name.equals("profile_account_tickets")) {
                        processTM();
                    } else if (name.equals("profile_account_loyalty")) {
                        processLoyalty();
                    } else if (name.equals("profile_account_facebook")) {
                        processSocialNetwork(FacebookSocialNetwork.getInstance());
                    } else if (name.equals("profile_account_twitter")) {
                        processSocialNetwork(TwitterSocialNetwork.getInstance());
                    } else if (name.equals("profile_account_instagram")) {
                        processSocialNetwork(InstagramSocialNetwork.getInstance());
                    } else if (name.equals("profile_account_flickr")) {
                        processSocialNetwork(FlickrSocialNetwork.getInstance());
                    } else {
                        widgetsPanelListener.onWidgetsPanelAction(ProfileAccountsWidgetsPanel.this, w, wa);
                    }
                }
            }
        }
    };

    /**
     * The four network listeners react only to profile changes, each passing its own network to
     * onSocialNetworkLoginChanged, so a fresh login that is not yet linked pushes the link panel.
     */
    private FacebookSocialNetwork.Listener facebookFacebookListener = new FacebookSocialNetwork.Listener() {

        @Override
        public void onFBProfileChanged() {

            onSocialNetworkLoginChanged(FacebookSocialNetwork.getInstance());

        }
    };

    private TwitterSocialNetwork.Listener twitterSocialListener = new TwitterSocialNetwork.Listener() {

        @Override
        public void onTwitterProfileChanged() {
            onSocialNetworkLoginChanged(TwitterSocialNetwork.getInstance());
        }
    };

    private FlickrSocialNetwork.Listener flckrSocialListener = new FlickrSocialNetwork.Listener() {

        @Override
        public void onFlckrProfileChanged() {
            onSocialNetworkLoginChanged(FlickrSocialNetwork.getInstance());
        }
    };

    private InstagramSocialNetwork.Listener instagramSocialListener = new InstagramSocialNetwork.Listener() {

        @Override
        public void onIGProfileChanged() {
            onSocialNetworkLoginChanged(InstagramSocialNetwork.getInstance());
        }
    };

    /**
     * Arguments go straight to the scroll panel; create loads the content config by name before
     * calling this.
     */
    public ProfileAccountsWidgetsPanel(Context context, String contentSourcePanelName, JSONObject contentData, WidgetsPanelListener wPanelListener) {
        super(context, contentSourcePanelName, contentData, wPanelListener);
    }

    @Override
    public void activate() {
        super.activate();
        // Listeners are added here and removed in deactivate, so callbacks that push panels only
        // reach this panel while it is active.
        FacebookSocialNetwork.getInstance().addListener(facebookFacebookListener);
        TwitterSocialNetwork tInstance = TwitterSocialNetwork.getInstance();
        tInstance.addListener(twitterSocialListener);

        FlickrSocialNetwork flckrInstance = FlickrSocialNetwork.getInstance();
        flckrInstance.addListener(flckrSocialListener);

        InstagramSocialNetwork igInstance = InstagramSocialNetwork.getInstance();
        igInstance.addListener(instagramSocialListener);

        // Only Instagram and Flickr are checked at activation: a logged-in but unlinked session
        // pushes the link panel at once. If both qualify, both panels are pushed, Flickr's last.
        if (igInstance.isLoggedIn()) {
            if (!igInstance.isLinked()) {
                ProfileLinkSocialNetworkAccountWidgetsPanel lPanel = ProfileLinkSocialNetworkAccountWidgetsPanel.create(getContext(), null, igInstance);
                pushContentPanel(lPanel);
            }
        }

        if (flckrInstance.isLoggedIn()) {
            if (!flckrInstance.isLinked()) {
                ProfileLinkSocialNetworkAccountWidgetsPanel lPanel = ProfileLinkSocialNetworkAccountWidgetsPanel.create(getContext(), null, flckrInstance);
                pushContentPanel(lPanel);
            }
        }
    }

    @Override
    public void deactivate() {
        // Mirrors activate; a listener left on a singleton would keep this panel reachable and
        // could push panels while it is hidden.
        super.deactivate();
        FacebookSocialNetwork.getInstance().removeListener(facebookFacebookListener);
        TwitterSocialNetwork tInstance = TwitterSocialNetwork.getInstance();
        tInstance.removeListener(twitterSocialListener);

        InstagramSocialNetwork igInstance = InstagramSocialNetwork.getInstance();
        igInstance.removeListener(instagramSocialListener);

        FlickrSocialNetwork flckrInstance = FlickrSocialNetwork.getInstance();
        flckrInstance.removeListener(flckrSocialListener);
    }

    @Override
    protected void buildContent(JSONArray contentData, String contextUrl) {
        // Entries that are not objects or lack a "type" key are skipped. A matching action name
        // yields a custom widget sized against a 320 by 568 design and wired to wListener;
        // anything else, including objects with no action, goes to WidgetHelper with the inherited
        // widgetListener, and a null result is dropped.
        for (int i = 0; i < contentData.length(); i++) {
            final JSONObject obj = contentData.optJSONObject(i);
            if ((obj != null) && (obj.has("type"))) {
                Widget widget = null;
                JSONObject action = obj.optJSONObject("action");
                if (action != null) {
                    String actionName = action.optString("name", "");
                    if (actionName.equals("profile_account_tickets")) {
                        widget = new ProfileAccountTicketsCommandExWidget(getContext());
                        widget.setData(obj, contextUrl, 320.0, 568.0, wListener);
                    } else if (actionName.equals("profile_account_loyalty")) {
                        widget = new ProfileAccountLoyaltyCommandExWidget(getContext());
                        widget.setData(obj, contextUrl, 320.0, 568.0, wListener);
                    } else if (actionName.equals("profile_account_facebook")) {
                        widget = new ProfileAccountSocialNetworkCommandExWidget(getContext(), FacebookSocialNetwork.getInstance());
                        widget.setData(obj, contextUrl, 320.0, 568.0, wListener);
                    } else if (actionName.equals("profile_account_twitter")) {
                        widget = new ProfileAccountSocialNetworkCommandExWidget(getContext(), TwitterSocialNetwork.getInstance());
                        widget.setData(obj, contextUrl, 320.0, 568.0, wListener);
                    } else if (actionName.equals("profile_account_instagram")) {
                        widget = new ProfileAccountSocialNetworkCommandExWidget(getContext(), InstagramSocialNetwork.getInstance());
                        widget.setData(obj, contextUrl, 320.0, 568.0, wListener);
                    } else if (actionName.equals("profile_account_flickr")) {
                        widget = new ProfileAccountSocialNetworkCommandExWidget(getContext(), FlickrSocialNetwork.getInstance());
                        widget.setData(obj, contextUrl, 320.0, 568.0, wListener);
                    }
                }

                if (widget == null) {
                    widget = WidgetHelper.createWidget(getContext(), obj, contextUrl, widgetListener);
                }
                if (widget != null) {
                    contentView.addView(widget);
                }
            }
        }
    }

    private void processTM() {
        // A stored email counts as signed in, so the tap asks to sign out; with no email it opens
        // the tickets auth panel, which calls closePanel on completion or cancel.
        String tmAuthEmail = Tickets.getInstance().getTMUserEmail();
        if (tmAuthEmail != null) {
            cancelAlertMessage("Sign out from your Tickets Account?",
                    "Yes",
                    "No",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // The email is read again because it may have been cleared while the
                            // dialog was open; the analytics event carries the address being
                            // unlinked before it is set to null, which is the sign-out itself.
                            String emailTM = Tickets.getInstance().getTMUserEmail();
                            if(emailTM != null) {
                                Analytics.getInstance().send(Analytics.Categories.PROFILE,
                                        Analytics.Actions.TICKET_UNLINK_ACCOUNT,
                                        new Analytics.Property[]{new Analytics.Property(Analytics.Properties.TICKET_EMAIL, emailTM)});
                                Tickets.getInstance().setTMUserEmail(null);
                            }
                        }
                    });
        } else {
            TicketsAuthPanel tmPanel = new TicketsAuthPanel(getContext(),
                    -1,
                    new TicketsAuthPanel.Listener() {
                        @Override
                        protected void onComplete(TicketsAuthPanel p) {
                            closePanel();
                        }
                        @Override
                        protected void onCancel(TicketsAuthPanel p) {
                            closePanel();
                        }
                    });
            pushContentPanel(tmPanel);
        }
    }

    private void processLoyalty() {
        // Same two-way choice as processTM, keyed on the loyalty login state; confirming calls
        // logout, otherwise the loyalty link panel is pushed.
        if (Loyalty.getInstance().isLoggedIn()) {
            cancelAlertMessage("Sign out from your Faithful 49 Account?",
                    "Yes",
                    "No",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Loyalty.getInstance().logout();
                        }
                    });
        } else {
            LoyaltyLinkSF49Panel loyaltyPanel = new LoyaltyLinkSF49Panel(getContext(),
                    new LoyaltyLinkSF49Panel.Listener() {
                        @Override
                        protected void onComplete(LoyaltyLinkSF49Panel p) {
                            closePanel();
                        }
                    });
            pushContentPanel(loyaltyPanel);
        }
    }

    private void processSocialNetwork(SocialNetwork socialNetwork) {
        // Three states per network: not logged in starts its login; logged in but unlinked opens
        // the link panel; linked opens the settings panel. Both panels are created with a null
        // listener.
        if (!socialNetwork.isLoggedIn()) {
            socialNetwork.login();
        } else {
            if (!socialNetwork.isLinked()) {
                ProfileLinkSocialNetworkAccountWidgetsPanel lPanel = ProfileLinkSocialNetworkAccountWidgetsPanel.create(getContext(), null, socialNetwork);
                pushContentPanel(lPanel);
            } else {
                ProfileSocialNetworkSettingsWidgetsPanel sPanel = ProfileSocialNetworkSettingsWidgetsPanel.create(getContext(), null, socialNetwork);
                pushContentPanel(sPanel);
            }
        }
    }

    /**
     * Shows a two-button dialog titled with the app name; the positive button runs okListener and
     * the negative one only cancels the dialog.
     */
    protected void cancelAlertMessage(String message, String buttonPositiveTitle, String buttonNegativeTitle, DialogInterface.OnClickListener okListener) {

        final AlertDialog mesageAlert = new AlertDialog.Builder(getContext()).create();
        mesageAlert.setTitle(getResources().getString(R.string.app_name));
        mesageAlert.setMessage(message);
        mesageAlert.setButton(DialogInterface.BUTTON_POSITIVE, buttonPositiveTitle, okListener);
        mesageAlert.setButton(DialogInterface.BUTTON_NEGATIVE, buttonNegativeTitle, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        mesageAlert.show();
    }

    /**
     * Only the logged-in and unlinked case acts, so a logout or an already linked account leaves
     * the screen as it is.
     */
    private void onSocialNetworkLoginChanged(SocialNetwork sNetwork) {

        if (sNetwork.isLoggedIn()) {
            if (!sNetwork.isLinked()) {
                ProfileLinkSocialNetworkAccountWidgetsPanel lPanel = ProfileLinkSocialNetworkAccountWidgetsPanel.create(getContext(), null, sNetwork);
                pushContentPanel(lPanel);
            }
        }
    }

    /**
     * When no config is loaded, contentData is null and the panel is built without a content
     * config.
     */
    public static ProfileAccountsWidgetsPanel create(Context context, WidgetsPanel.WidgetsPanelListener listener) {
        Configs.Config config = Configs.getInstance().getConfig();
        JSONObject contentData = (config != null) ? config.getContentPanel("profile_accounts") : null;
        ProfileAccountsWidgetsPanel panel = new ProfileAccountsWidgetsPanel(context, "profile_accounts", contentData, listener);
        return panel;
    }

    /**
     * Base for the tickets and loyalty rows: a command row with its detail text at the bottom left
     * and an extra blue label under it whose text subclasses set.
     */
    private class ProfileAccountCommandExWidget extends Widget.CommandWidget {

        /**
         * Created empty, size 18, opaque blue; subclasses fill it with "Sign In" or "Sign Out".
         */
        protected TextView extraBlueText = Utils.Label.create(this, "", 18, 0xff0180b3, Font.Style.Book);

        public ProfileAccountCommandExWidget(Context context) {
            super(context);
            detailLayoutMode = DetailLayoutMode.BOTTOM_LEFT;

        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            // Width is kept and height grows by the 1.28125 factor, e.g. a measured 64 px becomes
            // 82 px.
            int w = super.getMeasuredWidth();
            int h = super.getMeasuredHeight();
            // extra height leaves room for the blue text line
            h = (int) (h * 1.28125d);
            setMeasuredDimension(w, h);
        }

        @Override
        protected void layoutInFrame(int x, int y, int w, int h) {
            super.layoutInFrame(x, y, w, h);

            // Additional Blue Text
            extraBlueText.measure(0, 0);
            // measure(0, 0) passes UNSPECIFIED specs, so these sizes are the label's natural size.
            int blueExtraW = extraBlueText.getMeasuredWidth();
            int blueExtraH = extraBlueText.getMeasuredHeight();
            // The label starts past the left icon, offset by three times the frame's x, and its
            // bottom sits 10 px above h; e.g. x 10, icon 40, h 82 and label height 24 give left 70
            // and top 48.
            int blueExtraX = x * 3 + leftIconView.getWidth();
            int blueExtraY = h - blueExtraH - 10;

            extraBlueText.layout(blueExtraX, blueExtraY, blueExtraX + blueExtraW, blueExtraY + blueExtraH);
        }
    }

    /**
     * Loyalty row: logged in shows the account email and "Sign Out", logged out hides the detail
     * and shows "Sign In".
     */
    private class ProfileAccountLoyaltyCommandExWidget extends ProfileAccountCommandExWidget {

        private Loyalty.Listener loyaltyListener = new Loyalty.Listener() {
            @Override
            public void onLoyaltyLoginStatusChanged() {
                updateContent();
            }
        };

        public ProfileAccountLoyaltyCommandExWidget(Context context) {
            super(context);
        }

        @Override
        public void activate() {
            super.activate();
            Loyalty.getInstance().addListener(loyaltyListener);
            // Called right after registering so the row is correct at once rather than waiting for
            // the next status change.
            updateContent();
        }

        @Override
        public void deactivate() {
            super.deactivate();
            Loyalty.getInstance().removeListener(loyaltyListener);
        }

        private void updateContent() {
            if (Loyalty.getInstance().isLoggedIn()) {
                detailView.setText(Loyalty.getInstance().getLoyaltyUserEmail());
                detailView.setVisibility(View.VISIBLE);
                extraBlueText.setText("Sign Out");
            } else {
                detailView.setText(null);
                // GONE rather than INVISIBLE, so the hidden detail takes no space in the row.
                detailView.setVisibility(View.GONE);
                extraBlueText.setText("Sign In");
            }
        }
    }

    /**
     * Row for the one network given at construction; logged out it shows the config title and
     * "Sign In", logged in the user's display name and whether isTagBoardEnabled holds.
     */
    private class ProfileAccountSocialNetworkCommandExWidget extends Widget.CommandWidget {

        private SocialNetwork socialNetwork;

        public ProfileAccountSocialNetworkCommandExWidget(Context context, SocialNetwork sNetwork) {
            super(context);
            socialNetwork = sNetwork;
        }

        private String networkDisplayName;

        @Override
        public void setData(JSONObject jsonObject, String contextUrl, double designWidth, double designHeight, ActionListener listener) {
            super.setData(jsonObject, contextUrl, designWidth, designHeight, listener);
            // The config title is saved before updateContent replaces it with the user's name, so
            // a later logout restores it; setData has to run before activate for this to work.
            networkDisplayName = titleView.getText();
        }

        /**
         * Listeners for all four networks are added, not only this row's, so any profile or link
         * change refreshes every social row; updateContent reads only socialNetwork, so extra
         * calls just repaint the same state.
         */
        private FacebookSocialNetwork.Listener fbSocialListener = new FacebookSocialNetwork.Listener() {
            @Override
            public void onFBProfileChanged() {
                updateContent();
            }

            @Override
            public void onSocialNetworkLinkedChanged() {
                updateContent();
            }
        };

        private TwitterSocialNetwork.Listener twSocialListener = new TwitterSocialNetwork.Listener() {
            @Override
            public void onTwitterProfileChanged() {
                updateContent();
            }

            @Override
            public void onSocialNetworkLinkedChanged() {
                updateContent();
            }
        };

        private InstagramSocialNetwork.Listener igSocialListener = new InstagramSocialNetwork.Listener() {
            @Override
            public void onIGProfileChanged() {
                updateContent();
            }

            @Override
            public void onSocialNetworkLinkedChanged() {
                updateContent();
            }
        };

        private FlickrSocialNetwork.Listener flckrSocialListener = new FlickrSocialNetwork.Listener() {
            @Override
            public void onFlckrProfileChanged() {
                updateContent();
            }

            @Override
            public void onSocialNetworkLinkedChanged() {
                updateContent();
            }
        };

        @Override
        public void activate() {
            super.activate();

            FacebookSocialNetwork.getInstance().addListener(fbSocialListener);
            TwitterSocialNetwork.getInstance().addListener(twSocialListener);
            InstagramSocialNetwork.getInstance().addListener(igSocialListener);
            FlickrSocialNetwork.getInstance().addListener(flckrSocialListener);

            updateContent();
        }

        @Override
        public void deactivate() {
            super.deactivate();

            FacebookSocialNetwork.getInstance().removeListener(fbSocialListener);
            TwitterSocialNetwork.getInstance().removeListener(twSocialListener);
            InstagramSocialNetwork.getInstance().removeListener(igSocialListener);
            FlickrSocialNetwork.getInstance().removeListener(flckrSocialListener);
        }

        private void updateContent() {
            if (!socialNetwork.isLoggedIn()) {
                titleView.setText(networkDisplayName);
                detailView.setText("Sign In");
                // The detail is visible in both states; only its text changes.
                detailView.setVisibility(View.VISIBLE);
            } else {
                titleView.setText(socialNetwork.userDisplayName());
                detailView.setText(socialNetwork.isTagBoardEnabled() ? "Connected" : "Not Connected");
                detailView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Tickets row, keyed on whether a stored email exists, with the same detail and blue-label
     * rules as the loyalty row.
     */
    private class ProfileAccountTicketsCommandExWidget extends ProfileAccountCommandExWidget {

        private Tickets.Listener tmListener = new Tickets.Listener() {
            @Override
            public void onTMEmailChanged() {
                updateContent();
            }
        };

        public ProfileAccountTicketsCommandExWidget(Context context) {
            super(context);
        }

        @Override
        public void activate() {
            super.activate();
            Tickets.getInstance().addListener(tmListener);
            // Called directly as well as from tmListener so the row starts in the right state.
            updateContent();
        }

        @Override
        public void deactivate() {
            super.deactivate();
            Tickets.getInstance().removeListener(tmListener);
        }

        private void updateContent() {
            String tmEmail = Tickets.getInstance().getTMUserEmail();
            if (tmEmail != null) {
                detailView.setText(tmEmail);
                detailView.setVisibility(View.VISIBLE);
                extraBlueText.setText("Sign Out");
            } else {
                detailView.setText(null);
                detailView.setVisibility(View.GONE);
                extraBlueText.setText("Sign In");
            }
        }
    }

}
