/*
 * Builds a scrolling list of linkable accounts under a header bar: a tickets account, a loyalty
 * account and four social networks, each shown as a tappable card with its current sign-in state.
 * The constructor fills m_ContentList once. Each AccountListItemView reads its service's live
 * login state when the adapter binds it, and stores its Tag constant as the view tag, so a tap
 * goes through onClick and onTag to the matching link method. A link method either shows a confirm
 * dialog whose Yes button calls unlink, or starts a login: a popup panel for tickets and loyalty,
 * the network's own login for the social ones. activate and deactivate must be called in pairs,
 * since they add and remove the social listeners that call updateList when a profile changes.
 */
package com.cynetor.vnprofile.ui.profile;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cynetor.vncore.data.Analytics;
import com.cynetor.vncore.data.tickets.Tickets;
import com.cynetor.vncore.ui.controls.RoundedRectControl;
import com.cynetor.vncore.ui.core.ContentPanel;
import com.cynetor.vncore.ui.core.ListViewAdapter;
import com.cynetor.vncore.utils.Font;
import com.cynetor.vncore.utils.Screen;
import com.cynetor.vncore.utils.Utils;
import com.cynetor.vnprofile.R;
import com.cynetor.vnprofile.data.FacebookSocialNetwork;
import com.cynetor.vnprofile.data.FlickrSocialNetwork;
import com.cynetor.vnprofile.data.InstagramSocialNetwork;
import com.cynetor.vnprofile.data.Loyalty;
import com.cynetor.vnprofile.data.TwitterSocialNetwork;
import com.cynetor.vnprofile.ui.loyalty.LoyaltyLinkSF49Panel;
import com.cynetor.vntickets.ui.TicketsAuthPanel;

/**
 * Implements View.OnClickListener so the panel can be the listener each AccountListItemView
 * installs on itself. The panel is also handed to DisplayDataList when the content list is built.
 */
public class ProfileAccountsPanel extends ContentPanel implements View.OnClickListener
{
    // Static
    protected static int m_OuterGutterX = 20;
    /**
     * Row data is built once in the constructor. updateList feeds this same list back to the
     * adapter, so rows are rebound, not recreated.
     */
    protected ListViewAdapter.DisplayDataList m_ContentList = new ListViewAdapter.DisplayDataList(this);

    // Internal
    protected ListViewAdapter m_ListAdaptor;
    protected ListView m_ListView;

    public ProfileAccountsPanel(Context context)
    {
        super(context);

        m_HeaderBar = HeaderBar.create(this, "My Accounts");

        m_ListAdaptor = new ListViewAdapter(getContext(), 7);
        m_ListView = new ListView(getContext());
        m_ListView.setBackgroundColor(m_BackgroundColor);
        m_ListView.setAdapter(m_ListAdaptor);
        // Dividers are off; the SpacingListItemView items added below supply the gaps between
        // cards.
        m_ListView.setDividerHeight(0);
        addView(m_ListView);

        // Row order: 25 units of top spacing, the intro text, 15 spacing, then six account cards
        // separated by 4-unit spacers, and 25 at the bottom. The Tag on each card is the value
        // onClick later dispatches on.
        ListViewAdapter.DisplayDataList data = m_ContentList;
        data.add(new ListViewAdapter.SpacingListItemView.Item(25));
        data.add(new DetailListItemView.Item("Sign in these accounts to access Levi's® Stadium full features."));data.add(new ListViewAdapter.SpacingListItemView.Item(15));
        data.add(new AccountListItemView.Item("Levi's® Stadium Tickets Account", Tag.LinkTM, R.drawable.sflogo_45x45));
        data.add(new ListViewAdapter.SpacingListItemView.Item(4));
        data.add(new AccountListItemView.Item("Faithful 49", Tag.LinkNiners, R.drawable.faithful49_45x45));
        data.add(new ListViewAdapter.SpacingListItemView.Item(4));
        data.add(new AccountListItemView.Item("Facebook", Tag.LinkFacebook, R.drawable.facebook_logo));
        data.add(new ListViewAdapter.SpacingListItemView.Item(4));
        data.add(new AccountListItemView.Item("Twitter", Tag.LinkTwitter, R.drawable.twitter_logo));
        data.add(new ListViewAdapter.SpacingListItemView.Item(4));
        data.add(new AccountListItemView.Item("Instagram", Tag.LinkInstagram, R.drawable.instagram_logo));
        data.add(new ListViewAdapter.SpacingListItemView.Item(4));
        data.add(new AccountListItemView.Item("Flickr", Tag.LinkFlickr, R.drawable.flickr_logo));
        data.add(new ListViewAdapter.SpacingListItemView.Item(25));
        // Pushes the initial rows into the adapter; updateList repeats this call whenever sign-in
        // state may have changed.
        m_ListAdaptor.Update(data);
    }

    @Override
    public void activate()
    {
        super.activate();
        // Listeners are registered only while the panel is active, and deactivate passes the same
        // field objects to removeListener, so the two methods must stay symmetric.
        FacebookSocialNetwork.getInstance().addListener(fbSocialListener);
        TwitterSocialNetwork.getInstance().addListener(twSocialListener);
        InstagramSocialNetwork.getInstance().addListener(igSocialListener);
        FlickrSocialNetwork.getInstance().addListener(flckrSocialListener);
    }

    @Override
    public void deactivate()
    {
        super.deactivate();
        FacebookSocialNetwork.getInstance().removeListener(fbSocialListener);
        TwitterSocialNetwork.getInstance().removeListener(twSocialListener);
        InstagramSocialNetwork.getInstance().removeListener(igSocialListener);
        FlickrSocialNetwork.getInstance().removeListener(flckrSocialListener);
    }

    @Override
    protected void doLayout(int contentWidth, int contentHeight)
    {
        int x = 0;
        int y = 0;
        int w = contentWidth;
        int h = contentHeight;

        // The header takes its converted height from the top and the list gets the rest. Example:
        // with contentHeight 1000 and a 120-pixel header, the list spans y=120 to 1000, height
        // 880; the max keeps the height at 0 if the header is taller than the panel.
        int headerBarHeight = Screen.ddpY(m_HeaderBar.m_ContentHeight);
        m_HeaderBar.layout(x, y, x + w, y + headerBarHeight);
        y += headerBarHeight;
        h = Math.max(h - headerBarHeight, 0);

        // Width is forced exactly and height is capped, but layout then gives the list the full
        // remaining height whatever it measured.
        m_ListView.measure(MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(h, MeasureSpec.AT_MOST));
        m_ListView.layout(x, y, x + w, y + h);
    }

    @Override
    public void onClick(View v)
    {
        // Tag.Unknwon (0) is the fallback, so a view whose tag is missing or not an Integer does
        // nothing. Account rows set an autoboxed Integer tag in update.
        int intTag = Tag.Unknwon;

        Object tag = v.getTag();
        if (null != tag && tag instanceof Integer)
            intTag = (int)tag;

        if (intTag != Tag.Unknwon)
            onTag(intTag);
    }

    protected void onTag(int tag)
    {
        // Maps each Tag constant to its link method; any other value falls to default and is
        // ignored.
        switch (tag)
        {
            case Tag.LinkTM:
            {
                linkTM();
            }
            break;
            case Tag.LinkNiners:
            {
                linkNiners();
            }
            break;
            case Tag.LinkFacebook:
            {
                linkFacebook();
            }
            break;
            case Tag.LinkTwitter:
            {
                linkTwitter();
            }
            break;
            case Tag.LinkInstagram:
            {
                linkInstagram();
            }
            break;
            case Tag.LinkFlickr:
            {
                linkFlickr();
            }
            break;
            default:
                break;
        }
    }

    /**
     * Shows a two-button dialog titled with the app name. Yes runs unlink(action) and then
     * dismisses, No only dismisses; action must be a Tag constant. show returns at once, so unlink
     * runs later, when the button is tapped.
     */
    protected void cancelAlertMessage(String message, String buttonPositiveTitle, String buttonNegativeTitle, final int action){
        AlertDialog messageAlert = new AlertDialog.Builder(getContext() ).create();

        messageAlert.setTitle(getResources().getString(R.string.app_name));
        messageAlert.setMessage(message);
        messageAlert.setButton(DialogInterface.BUTTON_POSITIVE, buttonPositiveTitle,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        unlink(action);
                        dialog.cancel();
                    }
                });
        messageAlert.setButton(DialogInterface.BUTTON_NEGATIVE, buttonNegativeTitle,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        messageAlert.show();
    }

    /**
     * Signs out of the service named by tag. The tickets, loyalty and Facebook cases refresh the
     * list directly. The other three do not, and their rows are refreshed here only through the
     * profile-change listeners below.
     */
    protected void unlink(int tag){
        switch (tag)
        {
            case Tag.LinkTM:
            {
                // The stored email serves as the tickets sign-in marker. It is read and sent to
                // analytics before being set to null, because the event needs the value that the
                // next step erases. The list is refreshed even when no email was stored.
                String emailTM = Tickets.getInstance().getTMUserEmail();
                if (emailTM != null) {
                    Analytics.getInstance().send(Analytics.Categories.PROFILE,
                            Analytics.Actions.TICKET_UNLINK_ACCOUNT, new Analytics.Property[]{new Analytics.Property(Analytics.Properties.TICKET_EMAIL, emailTM)});
                    Tickets.getInstance().setTMUserEmail(null);
                }
                updateList();
            }
            break;
            case Tag.LinkNiners:
            {
                Loyalty.getInstance().logout();
                updateList();
            }
            break;
            case Tag.LinkFacebook:
            {
                FacebookSocialNetwork.getInstance().logout();
                updateList();
            }
            break;
            case Tag.LinkTwitter:
            {
                TwitterSocialNetwork.getInstance().logout();
            }
            break;
            case Tag.LinkInstagram:
            {
                InstagramSocialNetwork.getInstance().logout();
            }
            break;
            case Tag.LinkFlickr:
            {
                FlickrSocialNetwork.getInstance().logout();
            }
            break;
            default:
                break;
        }
    }


    /**
     * A non-null stored email means signed in, so the user is asked to confirm sign-out. Otherwise
     * a TicketsAuthPanel popup opens: cancel only closes it, while completion closes it and
     * refreshes, so the card then shows the email and "Sign Out".
     */
    protected void linkTM()
    {
        String tmAuthEmail = Tickets.getInstance().getTMUserEmail();
        if (tmAuthEmail != null)        {
            cancelAlertMessage("Sign out from your Tickets Account?", "Yes", "No", Tag.LinkTM);
        }else{
            showPopupPanel(new TicketsAuthPanel(getContext(), -1, new TicketsAuthPanel.Listener(){
                @Override
                protected void onCancel(TicketsAuthPanel authPanel){
                    closePopupPanel();
                }
                @Override
                protected void onComplete(TicketsAuthPanel authPanel){
                    closePopupPanel();
                    updateList();
                }
            }));
        }
    }

    /**
     * Uses Loyalty.isLoggedIn as the sign-in test. The popup listener overrides only onComplete,
     * which closes the popup and refreshes the card.
     */
    protected void linkNiners()
    {
        if (Loyalty.getInstance().isLoggedIn()){
            cancelAlertMessage("Sign out from your Faithful 49 Account?", "Yes", "No", Tag.LinkNiners);
        }else{
            showPopupPanel(new LoyaltyLinkSF49Panel(getContext(), new LoyaltyLinkSF49Panel.Listener(){
                @Override
                protected void onComplete(LoyaltyLinkSF49Panel linkPanel){
                    closePopupPanel();
                    updateList();
                }
            }));
        }

    }

    /**
     * The social link methods share one pattern: if signed in, confirm then unlink; if not, call
     * the network's login directly. The card does not change here; it updates when that network's
     * listener fires updateList.
     */
    protected void linkFacebook() {
        FacebookSocialNetwork fSocialNetwork = FacebookSocialNetwork.getInstance();
        if (fSocialNetwork.isLoggedIn()) {
            cancelAlertMessage("Sign out from your Facebook Account?", "Yes", "No", Tag.LinkFacebook);
        }else{
            fSocialNetwork.login();
        }
    }

    /**
     * Same pattern as linkFacebook, using the Twitter singleton and Tag.LinkTwitter.
     */
    protected void linkTwitter(){
        TwitterSocialNetwork tSocialNetwork = TwitterSocialNetwork.getInstance();
        if (tSocialNetwork.isLoggedIn()) {
            cancelAlertMessage("Sign out from your Twitter Account?", "Yes", "No", Tag.LinkTwitter);
        }else{
            tSocialNetwork.login();
        }
    }

    /**
     * Same pattern as linkFacebook, using the Instagram singleton and Tag.LinkInstagram.
     */
    protected void linkInstagram(){
        InstagramSocialNetwork igSocialNetwork = InstagramSocialNetwork.getInstance();
        if (igSocialNetwork.isLoggedIn()) {
            cancelAlertMessage("Sign out from your Instagram Account?", "Yes", "No", Tag.LinkInstagram);
        }else{
            igSocialNetwork.login();
        }
    }

    /**
     * Same pattern as linkFacebook, using the Flickr singleton and Tag.LinkFlickr.
     */
    protected void linkFlickr(){
        FlickrSocialNetwork flckrSocialNetwork = FlickrSocialNetwork.getInstance();
        if (flckrSocialNetwork.isLoggedIn()) {
            cancelAlertMessage("Sign out from your Flickr Account?", "Yes", "No", Tag.LinkFlickr);
        }else{
            flckrSocialNetwork.login();
        }
    }

    /**
     * Rebinds the unchanged content list, so each card re-reads its service state, then lays the
     * panel out again at its current size. It is reached from unlink, popup completion and the
     * four profile listeners.
     */
    protected void updateList()
    {
        m_ListAdaptor.Update(m_ContentList);
        doLayout(getWidth(), getHeight());
    }

    /*
    Private inner listeners
     */
    private FacebookSocialNetwork.Listener fbSocialListener = new FacebookSocialNetwork.Listener(){
        // Each listener is a field created once per panel, so activate and deactivate add and
        // remove the same object. Any profile change refreshes every row, not only the Facebook
        // card.
        @Override
        public void onFBProfileChanged() {
            updateList();
        }
    };

    private TwitterSocialNetwork.Listener twSocialListener = new TwitterSocialNetwork.Listener(){
        // Twitter profile changes refresh all rows; this is how the Twitter card picks up a
        // sign-out done in unlink.
        @Override
        public void onTwitterProfileChanged() {
            updateList();
        }
    };

    private InstagramSocialNetwork.Listener igSocialListener = new InstagramSocialNetwork.Listener(){
        // Instagram profile changes refresh all rows, including after unlink's logout.
        @Override
        public void onIGProfileChanged() {
            updateList();
        }
    };

    private FlickrSocialNetwork.Listener flckrSocialListener = new FlickrSocialNetwork.Listener(){
        // Flickr profile changes refresh all rows, including after unlink's logout.
        @Override
        public void onFlckrProfileChanged() {
            updateList();
        }
    };


    /*
    Inner classes
     */
    public static class AccountListItemView extends ListViewAdapter.ListItemView {
        /**
         * A card row: a rounded back panel inset by m_OuterGutterX, an icon on the left, three
         * stacked text lines (title, account, sign-in action) and an arrow on the right. These
         * sizes are design units converted through Screen at layout time.
         */
        protected int m_BackPanelRadius = 5;
        protected int m_ContentH = 120;
        protected int m_InnerGutterX = 15;

        // Internal
        protected View m_BackPanel = RoundedRectControl.create(this, m_BackPanelRadius, -1);
        protected ImageView m_IconView = Utils.Icon.create(this);
        protected TextView m_TitleView = Utils.Label.create(this, "", 24, -15132391, Font.Style.Book, Gravity.LEFT, true);
        protected TextView m_AccountView = Utils.Label.create(this, "", 20, -8421505, Font.Style.Book);
        protected TextView m_ExtraView = Utils.Label.create(this, "", 20, -14331155, Font.Style.Book);
        protected ImageView m_ArrowView = Utils.Icon.create(this, R.drawable.next_indicator_08x13);

        /**
         * Puts the listener from Item.create on the whole row, so a tap anywhere on the card
         * reaches onClick with the tag set in update.
         */
        public AccountListItemView(Context context, View.OnClickListener listner)
        {
            super(context);
            setOnClickListener(listner);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
        {
            // Width comes from the parent and height is fixed from m_ContentH, ignoring
            // heightMeasureSpec, so every card has the same height.
            int contentWidth = MeasureSpec.getSize(widthMeasureSpec);
            int contentHeight = Screen.ddpY(Utils.AppView.getViewHeight(m_ContentH));

            setMeasuredDimension(contentWidth, contentHeight);
        }

        @Override
        protected void doLayout(int contentWidth, int contentHeight)
        {
            int x = 0;
            int y = 0;
            int w = contentWidth;
            int h = contentHeight;

            // Back panel
            int outerGutterX = Screen.ddpX(m_OuterGutterX);
            // The x range narrows twice, first by the outer gutter for the back panel and then by
            // the inner gutter for the content. Example, if ddpX leaves values unchanged:
            // contentWidth 720 gives a back panel at x=20, w=680, and content at x=35, w=650.
            x += outerGutterX;
            w = Math.max(w - outerGutterX * 2, 0);

            m_BackPanel.layout(x, y, x + w, y + h);

            // Icon
            int innerGutterX = Screen.ddpX(m_InnerGutterX);
            x += innerGutterX;
            w = Math.max(w - innerGutterX * 2, 0);

            // The icon is capped at 30% of the row height on both sides; a 120-pixel row allows at
            // most 36 pixels. AT_MOST lets smaller drawables keep their own size.
            int maxIconSize = (int)(contentHeight * 0.3);
            m_IconView.measure(MeasureSpec.makeMeasureSpec(maxIconSize, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(maxIconSize, MeasureSpec.AT_MOST));
            int iconH = m_IconView.getMeasuredHeight();
            int iconW = m_IconView.getMeasuredWidth();
            int iconX = x;
            int iconY = y + (h - iconH) / 2;

            m_IconView.layout(iconX, iconY, iconX + iconW, iconY + iconH);

            // Text
            int arrowW;
            int arrowH;

            m_ArrowView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            arrowW = m_ArrowView.getMeasuredWidth();
            arrowH = m_ArrowView.getMeasuredHeight();

            int titleW;
            int titleH;

            // The text column is what remains after the icon, the arrow and two inner gutters.
            // Example: w=650, icon 36, arrow 8, gutter 15 gives 650-36-15-8-15=576. It is clamped
            // to 0 on very narrow rows.
            titleW = Math.max(w - iconW - innerGutterX - arrowW - innerGutterX, 0);
            m_TitleView.measure(MeasureSpec.makeMeasureSpec(titleW, MeasureSpec.AT_MOST), View.MeasureSpec.UNSPECIFIED);
            titleH = m_TitleView.getMeasuredHeight();

            int titleX = x + iconW + innerGutterX;
            int accountH, extraH, titleY;


            m_AccountView.measure(MeasureSpec.makeMeasureSpec(titleW, MeasureSpec.AT_MOST), View.MeasureSpec.UNSPECIFIED);
            accountH = m_AccountView.getMeasuredHeight();

            m_ExtraView.measure(MeasureSpec.makeMeasureSpec(titleW, MeasureSpec.AT_MOST), View.MeasureSpec.UNSPECIFIED);
            extraH = m_ExtraView.getMeasuredHeight();

            // The three lines are stacked and centred as one block. Example: h=120 with heights
            // 30+25+25=80 gives titleY=20. If the block is taller than the row, the offset goes
            // negative and the text starts above the top.
            titleY = y + (h - (titleH + accountH + extraH)) / 2;
            m_TitleView.layout(titleX, titleY, titleX + titleW, titleY + titleH);
            titleY += titleH;

            m_AccountView.layout(titleX, titleY, titleX + titleW, titleY + accountH);
            titleY += accountH;
            m_ExtraView.layout(titleX, titleY, titleX + titleW, titleY + extraH);

            // The arrow starts where the text column ends, so when titleW is not clamped its right
            // edge sits one inner gutter inside the content area. It is centred vertically on its
            // own, apart from the text block.
            titleX += titleW;
            titleY = y + (h - arrowH) / 2;
            m_ArrowView.layout(titleX, titleY, titleX + arrowW, titleY + arrowH);
        }

        @Override
        public void update(ListViewAdapter.BaseDataType data)
        {
            // The account and action lines come from live service state at bind time and are not
            // stored in Item. This is why rebinding in updateList is enough to show sign-in
            // changes.
            if (null != data && data instanceof Item)
            {
                Item item = (Item) data;
                m_TitleView.setText(item.m_Title);

                switch (item.m_Tag)
                {
                    case Tag.LinkTM:
                    {
                        // Uses the same non-null email test as linkTM and shows an empty account
                        // line when no email is stored.
                        m_AccountView.setText(Tickets.getInstance().getTMUserEmail() != null ? Tickets.getInstance().getTMUserEmail() : "");
                        m_ExtraView.setText(Tickets.getInstance().getTMUserEmail() != null ? "Sign Out" : "Sign In");
                        break;
                    }
                    case Tag.LinkNiners:
                    {
                        // The loyalty email is shown only while signed in; otherwise the account
                        // line is empty.
                        m_AccountView.setText(Loyalty.getInstance().isLoggedIn() ? Loyalty.getInstance().getLoyaltyUserEmail() : "");
                        m_ExtraView.setText(Loyalty.getInstance().isLoggedIn() ? "Sign Out" : "Sign In");
                        break;
                    }
                    case Tag.LinkFacebook: {
                        // Social cards show userDisplayName as returned, whatever the login state,
                        // and base only the action text on isLoggedIn.
                        String displayName = FacebookSocialNetwork.getInstance().userDisplayName();
                        boolean isLoggedIn = FacebookSocialNetwork.getInstance().isLoggedIn();
                        m_AccountView.setText(displayName);
                        m_ExtraView.setText(isLoggedIn ? "Sign Out" : "Sign In");
                        break;
                    }
                    case Tag.LinkTwitter: {
                        String displayName = TwitterSocialNetwork.getInstance().userDisplayName();
                        boolean isLoggedIn =  TwitterSocialNetwork.getInstance().isLoggedIn();
                        m_AccountView.setText(displayName);
                        m_ExtraView.setText(isLoggedIn? "Sign Out" : "Sign In");
                        break;
                    }
                    case Tag.LinkInstagram: {
                        String displayName = InstagramSocialNetwork.getInstance().userDisplayName();
                        boolean isLoggedIn =  InstagramSocialNetwork.getInstance().isLoggedIn();
                        m_AccountView.setText(displayName);
                        m_ExtraView.setText(isLoggedIn? "Sign Out" : "Sign In");
                        break;
                    }
                    case Tag.LinkFlickr: {
                        String displayName = FlickrSocialNetwork.getInstance().userDisplayName();
                        boolean isLoggedIn =  FlickrSocialNetwork.getInstance().isLoggedIn();
                        m_AccountView.setText(displayName);
                        m_ExtraView.setText(isLoggedIn? "Sign Out" : "Sign In");
                        break;
                    }
                    default:
                        break;
                }

                m_IconView.setImageResource(item.m_IconId);
                // setTag autoboxes the int to an Integer, which is the only tag type onClick
                // accepts; a reused view is re-tagged on every bind.
                setTag(item.m_Tag);

                // Lays the row out again at its current size because the new text can change the
                // measured line heights.
                doLayout(getWidth(), getHeight());
            }
        }

        /**
         * Row data for a card. create builds an AccountListItemView wired to the listener it is
         * given, and getType returns 3, unlike the detail row's 5.
         */
        private static class Item extends ListViewAdapter.BaseDataType
        {
            // Data
            public String m_Title;
            public int m_Tag;
            public int m_IconId;

            public Item(String title, int tag, int iconId)
            {
                m_Title = title;
                m_Tag = tag;
                m_IconId = iconId;
            }

            @Override
            public ListViewAdapter.ListItemView create(Context context, View.OnClickListener listener)
            {
                return new AccountListItemView(context, listener);
            }

            @Override
            public int getType()
            {
                return 3;
            }
        }
    }

    /**
     * A text row with no click handling, 100 design units tall. The text wraps to the inset width
     * and is placed at its own measured height from the top of the row.
     */
    public static class DetailListItemView extends ListViewAdapter.ListItemView
    {
        protected int m_ContentH = 100;

        // Internal
        protected TextView m_TitleView = Utils.Label.create(this, "", 22, -10921639, Font.Style.Book, Gravity.LEFT | Gravity.CENTER_VERTICAL, true);

        public DetailListItemView(Context context)
        {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
        {
            int contentWidth = MeasureSpec.getSize(widthMeasureSpec);
            int contentHeight = Screen.ddpY(Utils.AppView.getViewHeight(m_ContentH));

            setMeasuredDimension(contentWidth, contentHeight);
        }

        @Override
        protected void doLayout(int contentWidth, int contentHeight)
        {
            int x = 0;
            int y = 0;
            int w = contentWidth;

            int outerGutterX = Screen.ddpX(m_OuterGutterX);
            x += outerGutterX;
            w = Math.max(w - outerGutterX * 2, 0);

            // The exact width makes the label wrap within the inset width, and the unspecified
            // height lets it grow to fit every wrapped line.
            m_TitleView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
            int titleW = m_TitleView.getMeasuredWidth();
            int titleH = m_TitleView.getMeasuredHeight();
            m_TitleView.layout(x, y, x + titleW, y + titleH);
        }

        @Override
        public void update(ListViewAdapter.BaseDataType data)
        {
            if (null != data && data instanceof Item)
            {
                Item item = (Item) data;
                m_TitleView.setText(item.m_Title);

                // Rebinding lays the row out again so the label is measured against the new text.
                doLayout(getWidth(), getHeight());
            }
        }

        private static class Item extends ListViewAdapter.BaseDataType
        {
            // Data
            public String m_Title;

            public Item(String title)
            {
                m_Title = title;
            }

            @Override
            public ListViewAdapter.ListItemView create(Context context, View.OnClickListener listener)
            {
                // The listener is not passed on, so this row never reaches the panel's onClick.
                return new DetailListItemView(context);
            }

            @Override
            public int getType()
            {
                return 5;
            }
        }
    }

    /**
     * Integer ids that tie each card to its link and unlink branches; 0 means no action. The
     * values must stay distinct, because they are used as switch case labels and duplicates would
     * not compile.
     */
    public static class Tag
    {
        public static final int LinkFacebook = 3;
        public static final int LinkFlickr = 6;
        public static final int LinkInstagram = 5;
        public static final int LinkNiners = 2;
        public static final int LinkTM = 1;
        public static final int LinkTwitter = 4;
        public static final int Unknwon = 0;
    }
}
