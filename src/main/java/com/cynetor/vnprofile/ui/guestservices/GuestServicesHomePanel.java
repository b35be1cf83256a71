/*
 * Shows a scrolling list of contact rows under a header bar, and turns taps on those rows into
 * phone calls, email drafts, opening another app, or a feedback popup. The constructor fills one
 * DisplayDataList with item objects. Each item supplies create and getType for the
 * ListViewAdapter, and the matching nested row view's update copies the item's text and integer
 * tag into the view. Taps reach onClick, which reads the view tag back and lets onTag choose the
 * action. The app-issue report first fetches the user's profile through the request held in
 * m_UserInfoRequest, and opens the feedback popup only when an email is on file; deactivate
 * cancels that request.
 */
package com.cynetor.vnprofile.ui.guestservices;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.cynetor.vncore.data.Analytics;
import com.cynetor.vncore.data.User;
import com.cynetor.vncore.data.http.Requests;
import com.cynetor.vncore.ui.core.ContentPanel;
import com.cynetor.vncore.ui.core.ListViewAdapter;
import com.cynetor.vncore.utils.Drawables;
import com.cynetor.vncore.utils.Font;
import com.cynetor.vncore.utils.Screen;
import com.cynetor.vncore.utils.Utils;
import com.cynetor.vnprofile.R;
import com.cynetor.vnprofile.ui.profile.ProfileInfoPanel;

public class GuestServicesHomePanel extends ContentPanel implements View.OnClickListener {

    /**
     * Integer codes stored as a row's view tag and matched in onTag. Unknwon (0) is the value
     * onClick falls back to when a view carries no Integer tag, and it triggers nothing.
     */
    public static class Tag {
        public static final int Unknwon = 0;
        public static final int Report = 1;
        public static final int StadiumOperations = 2;
        public static final int TicketingOperationsPhone = 3;
        public static final int TicketingOperationsMail = 4;
        public static final int SMS = 5;
        public static final int SeatUpgradeEmail = 6;
        public static final int F49Email = 7;
        public static final int LiveSafe = 8;
    }

    /**
     * Horizontal margin before Screen.ddpX conversion, shared by the Safety, Detail and
     * PopupButton rows. DarkHeadingListItemView reads its own instance field of the same name and
     * value instead, so changing this one does not move the headings.
     */
    protected static int m_OuterGutterX = 20;

    /**
     * Section heading row: a dark horizontal gradient with only its top corners rounded, so it
     * caps the card formed by the contact rows beneath it, plus a bold white title.
     */
    public static class DarkHeadingListItemView extends ListViewAdapter.ListItemView {

        /**
         * create ignores the click listener, so heading rows are not clickable; getType returns 3,
         * distinct from the other row kinds in this file.
         */
        private static class Item extends ListViewAdapter.BaseDataType {
            public String m_Title;

            public Item(String title) {
                m_Title = title;
            }

            public ListViewAdapter.ListItemView create(Context context, OnClickListener listener) {
                return new DarkHeadingListItemView(context);
            }

            public int getType() {
                return 3;
            }
        }

        protected int m_BackPanelRadius = 5;
        protected int m_ContentH = 60;
        protected int m_OuterGutterX = 20;
        protected int m_InnerGutterX = 20;

        protected View m_BackPanel;
        protected TextView m_TitleView;

        public DarkHeadingListItemView(Context context) {

            super(context);

            m_BackPanel = new View(context);
            // The radius comes from the field initializer, which Java has already run after
            // super() and before this constructor body.
            Drawables.setHorizontalGradient(m_BackPanel, 0xFF292B2E, 0xFF212124, m_BackPanelRadius, Drawables.Rounding.TOP);
            addView(m_BackPanel);

            m_TitleView = Utils.Label.create(this, "", 24, Color.WHITE, Font.Style.Bold, Gravity.CENTER);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){

            // Takes the full offered width and a fixed height, so the row height never depends on
            // the title text.
            int contentWidth = MeasureSpec.getSize(widthMeasureSpec);
            int contentHeight = Screen.ddpY(Utils.AppView.getViewHeight(m_ContentH));

            setMeasuredDimension(contentWidth, contentHeight);
        }

        @Override
        protected void doLayout(int w, int h) {

            int layoutX = 0;
            int layoutY = 0;
            int layoutW = w;
            int layoutH = h;

            int outerGutterX = Screen.ddpX(m_OuterGutterX);
            int innerGutterX = Screen.ddpX(m_InnerGutterX);

            // The back panel is inset by the outer gutter on both sides: with w 400 and a gutter
            // converting to 20, it spans x 20 to 380. Math.max keeps the width at 0 when the row
            // is narrower than two gutters, as when update runs before the first layout and
            // getWidth is 0.
            layoutX += outerGutterX;
            layoutW = Math.max(layoutW - 2 * outerGutterX, 0);

            m_BackPanel.layout(layoutX, layoutY, layoutX + layoutW, layoutY + layoutH);

            // A height spec of 0 is MeasureSpec.UNSPECIFIED, so the label takes its natural
            // height. It is placed at its measured width, one inner gutter in, and centred
            // vertically: with h 60 and a 30-high label, titleY is 15.
            m_TitleView.measure(MeasureSpec.makeMeasureSpec(layoutW, MeasureSpec.AT_MOST), 0);
            int titleW = m_TitleView.getMeasuredWidth();
            int titleH = m_TitleView.getMeasuredHeight();
            int titleX = layoutX + innerGutterX;
            int titleY = layoutY + (layoutH  - titleH) / 2;
            m_TitleView.layout(titleX, titleY, titleX + titleW, titleY + titleH);
        }

        @Override
        public void update(ListViewAdapter.BaseDataType data) {

            if (data != null && data instanceof Item) {

                Item item = (Item)data;

                m_TitleView.setText(item.m_Title);

                // The text just changed, so the label is re-measured and placed at the current
                // size straight away instead of waiting for a layout pass.
                int w = this.getWidth();
                int h = this.getHeight();
                doLayout(w, h);
            }
        }
    }

    /**
     * Contact row: white background, a dark title, and a red underlined subtitle below it. The
     * whole row is the click target and carries the item's tag for onClick.
     */
    public static class SafetyListItemView extends ListViewAdapter.ListItemView {

        /**
         * m_IsRounded selects rounded bottom corners; the constructor sets it only for the last
         * contact row, closing the card the heading opens. create passes the listener on so taps
         * are reported, and getType returns 4.
         */
        private static class Item extends ListViewAdapter.BaseDataType {
            public String m_Title;
            public String m_Extra;
            public int m_Tag;
            public boolean m_IsRounded;

            public Item(String title, String extra, int tag, boolean isRounded) {
                m_Title = title;
                m_Extra = extra;
                m_Tag = tag;
                m_IsRounded = isRounded;
            }

            public ListViewAdapter.ListItemView create(Context context, OnClickListener listner) {
                return new SafetyListItemView(context, listner);
            }

            public int getType() {
                return 4;
            }
        }

        protected int m_BackPanelRadius = 5;
        protected int m_ContentH = 90;
        protected int m_InnerGutterX = 25;

        protected View m_BackPanel;
        protected TextView m_TitleView;
        protected TextView m_ExtraView;

        public SafetyListItemView(Context context, OnClickListener listener) {

            super(context);

            m_BackPanel = Utils.Layer.create(this, Color.WHITE);
            m_TitleView = Utils.Label.create(this, "", 24, 0xFF1D1F21, Font.Style.Regular);
            m_ExtraView = Utils.Label.create(this, "", 18, 0xFFAA0000, Font.Style.Regular, true);

            setOnClickListener(listener);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

            int contentWidth = MeasureSpec.getSize(widthMeasureSpec);
            int contentHeight = Screen.ddpY(Utils.AppView.getViewHeight(m_ContentH));

            setMeasuredDimension(contentWidth, contentHeight);
        }

        @Override
        protected void doLayout(int w, int h) {

            int layoutX = 0;
            int layoutY = 0;
            int layoutW = w;
            int layoutH = h;

            // Uses the panel-wide static gutter, unlike the heading row.
            int outerGutterX = Screen.ddpX(GuestServicesHomePanel.m_OuterGutterX);
            int innerGutterX = Screen.ddpX(m_InnerGutterX);

            layoutX += outerGutterX;
            layoutW = Math.max(layoutW - 2 * outerGutterX, 0);

            m_BackPanel.layout(layoutX, layoutY, layoutX + layoutW, layoutY + layoutH);

            // The title starts one inner gutter inside the panel, and its width cap is the panel
            // width minus three inner gutters. For example, with a 360-wide panel and a gutter
            // converting to 25, the title gets at most 285.
            layoutX += innerGutterX;
            int titleW = Math.max(Math.max(layoutW - 2 * innerGutterX, 0) - innerGutterX, 0);
            m_TitleView.measure(MeasureSpec.makeMeasureSpec(titleW, MeasureSpec.AT_MOST), 0);
            int titleH = m_TitleView.getMeasuredHeight();
            int titleX = layoutX;
            // The subtitle shares the title's width cap and left edge, so both lines align.
            int extraW = titleW;
            m_ExtraView.measure(MeasureSpec.makeMeasureSpec(extraW, MeasureSpec.AT_MOST), 0);
            int extraH = m_ExtraView.getMeasuredHeight();
            // Title and subtitle are centred as one block: with h 90, a 30-high title and a
            // 20-high subtitle, the title starts at y 20 and the subtitle at 50.
            int titleY = layoutY + (layoutH  - titleH - extraH) / 2;
            m_TitleView.layout(titleX, titleY, titleX + titleW, titleY + titleH);

            titleY += titleH;
            int extraX = titleX;
            int extraY = titleY;
            m_ExtraView.layout(extraX, extraY, extraX + extraW, extraY + extraH);
        }

        @Override
        public void update(ListViewAdapter.BaseDataType data) {

            if (data != null && data instanceof Item) {

                Item item = (Item)data;

                m_TitleView.setText(item.m_Title);
                // The subtitle is wrapped in an underline tag and parsed by Html.fromHtml, so any
                // markup characters in m_Extra are interpreted as HTML rather than shown
                // literally.
                m_ExtraView.setText(Html.fromHtml("<u>" + item.m_Extra + "</u>"));

                // The background is rebuilt on every update because the same view class serves
                // both square and rounded rows; only BOTTOM corners round, and radius 0 leaves
                // them square.
                int radius = item.m_IsRounded ? m_BackPanelRadius : 0;
                Drawables.setRounded(m_BackPanel, Color.WHITE, radius, Drawables.Rounding.BOTTOM);

                // Autoboxed to Integer, which is the form onClick checks for.
                setTag(item.m_Tag);

                int w = this.getWidth();
                int h = this.getHeight();
                doLayout(w, h);
            }
        }
    }

    /**
     * Plain text row whose height follows its text. create ignores the listener, so it is not
     * clickable, and getType returns 5.
     */
    public static class DetailListItemView extends ListViewAdapter.ListItemView {

        private static class Item extends ListViewAdapter.BaseDataType {
            public String m_Title;

            public Item(String title) {
                m_Title = title;
            }

            public ListViewAdapter.ListItemView create(Context context, OnClickListener listener) {
                return new DetailListItemView(context);
            }

            public int getType() {
                return 5;
            }
        }

        protected TextView m_TitleView;

        public DetailListItemView(Context context) {

            super(context);

            int titleColor = 0xFF1D1F21;
            m_TitleView = Utils.Label.create(this, "", 21, titleColor, Font.Style.Book, Gravity.LEFT | Gravity.CENTER_VERTICAL, true);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){

            // Unlike the fixed-height rows, the height is the title measured at the width left
            // after both outer gutters, so text needing more lines makes the row taller.
            int contentWidth = MeasureSpec.getSize(widthMeasureSpec);

            int outerGutterX = Screen.ddpX(GuestServicesHomePanel.m_OuterGutterX);
            int titleW = Math.max(contentWidth - 2 * outerGutterX, 0);
            m_TitleView.measure(MeasureSpec.makeMeasureSpec(titleW, MeasureSpec.AT_MOST), 0);
            int contentHeight = m_TitleView.getMeasuredHeight();

            setMeasuredDimension(contentWidth, contentHeight);
        }

        @Override
        protected void doLayout(int w, int h) {

            int layoutX = 0;
            int layoutY = 0;
            int layoutW = w;

            int outerGutterX = Screen.ddpX(GuestServicesHomePanel.m_OuterGutterX);
            layoutX += outerGutterX;
            layoutW = Math.max(layoutW - 2 * outerGutterX, 0);

            // EXACTLY here, where onMeasure used AT_MOST, makes the label span the full inner
            // width, so its left-and-centre gravity places the text. The label sits at the top
            // with its own measured height, and h is not consulted.
            m_TitleView.measure(MeasureSpec.makeMeasureSpec(layoutW, MeasureSpec.EXACTLY), 0);
            int titleW = m_TitleView.getMeasuredWidth();
            int titleH = m_TitleView.getMeasuredHeight();
            int titleX = layoutX;
            int titleY = layoutY;
            m_TitleView.layout(titleX, titleY, titleX + titleW, titleY + titleH);
        }

        @Override
        public void update(ListViewAdapter.BaseDataType data) {

            if (data != null && data instanceof Item) {

                Item item = (Item)data;

                m_TitleView.setText(item.m_Title);

                int w = this.getWidth();
                int h = this.getHeight();
                doLayout(w, h);
            }
        }
    }

    /**
     * Full-width blue gradient button with centred white text. The tag it carries picks the action
     * in onTag, and getType returns 6.
     */
    public static class PopupButtonListItemView extends ListViewAdapter.ListItemView {
        private static class Item extends ListViewAdapter.BaseDataType {
            public int m_Tag;
            public String m_Title;

            public Item(int tag, String title) {
                m_Tag = tag;
                m_Title = title;
            }

            public ListViewAdapter.ListItemView create(Context context, OnClickListener listener) {
                return new PopupButtonListItemView(context, listener);
            }

            public int getType() {
                return 6;
            }
        }

        protected int m_BackPanelRadius = 5;
        protected int m_ContentH = 60;
        protected int m_InnerGutterX = 15;

        protected View m_BackPanel;
        protected TextView m_TextView;

        public PopupButtonListItemView(Context context, View.OnClickListener listener) {

            super(context);

            m_BackPanel = Utils.Layer.create(this);
            Drawables.setGradient(m_BackPanel, 0xFF2996C7, 0xFF0D87BF, GradientDrawable.Orientation.LEFT_RIGHT, m_BackPanelRadius);

            m_TextView = Utils.Label.create(this, "", 24, Color.WHITE, Font.Style.Book, Gravity.CENTER);

            setOnClickListener(listener);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

            int contentWidth = MeasureSpec.getSize(widthMeasureSpec);
            // The height goes straight through Screen.ddpY without Utils.AppView.getViewHeight,
            // unlike the heading and contact rows.
            int contentHeight = Screen.ddpY(m_ContentH);

            setMeasuredDimension(contentWidth, contentHeight);
        }

        @Override
        protected void doLayout(int w, int h) {

            int layoutX = 0;
            int layoutY = 0;
            int layoutW = w;
            int layoutH = h;

            int outerGutterX = Screen.ddpX(GuestServicesHomePanel.m_OuterGutterX);

            layoutX += outerGutterX;
            layoutW = Math.max(layoutW - 2 * outerGutterX, 0);

            m_BackPanel.layout(layoutX, layoutY, layoutX  + layoutW, layoutY + layoutH);

            m_TextView.measure(MeasureSpec.makeMeasureSpec(layoutW, MeasureSpec.AT_MOST), 0);
            int titleH = m_TextView.getMeasuredHeight();
            // The text view spans the whole panel width and relies on its centre gravity for
            // horizontal centring; only its height comes from measurement. With h 60 and a 28-high
            // label, titleY is 16.
            int titleY = (layoutH  - titleH) / 2;
            m_TextView.layout(layoutX, titleY, layoutX + layoutW, titleY + titleH);
        }

        @Override
        public void update(ListViewAdapter.BaseDataType data) {

            // Sets both text and tag, so a tap on this row reports this item's action.
            if (data != null && data instanceof Item) {

                Item item = (Item)data;

                m_TextView.setText(item.m_Title);
                setTag(item.m_Tag);

                int w = this.getWidth();
                int h = this.getHeight();
                doLayout(w, h);
            }
        }
    }

    protected ListViewAdapter m_ListAdaptor;
    protected ListView m_ListView;
    /**
     * Holds the row items in display order; it is filled once in the constructor and then handed
     * to the adapter.
     */
    protected ListViewAdapter.DisplayDataList m_ContentList = new ListViewAdapter.DisplayDataList(this);

    public GuestServicesHomePanel(Context context) {
        super(context);

        m_HeaderBar = HeaderBar.create(this, "Report an Issue");

        // The second argument is 7, one more than the highest getType value (6) returned by the
        // rows in this file.
        m_ListAdaptor = new ListViewAdapter(getContext(), 7);
        m_ListView = new ListView(getContext());
        m_ListView.setBackgroundColor(m_BackgroundColor);
        m_ListView.setAdapter(m_ListAdaptor);
        // With zero divider height, gaps between rows come only from SpacingListItemView items.
        m_ListView.setDividerHeight(0);
        addView(m_ListView);

        ListViewAdapter.DisplayDataList contentList = m_ContentList;
        // Row order sets the card shape: the heading's rounded top, then square contact rows
        // separated by 4-unit spacers, then a contact row with a rounded bottom. Each contact
        // row's tag decides what a tap does in onTag.
        contentList.add(new ListViewAdapter.SpacingListItemView.Item(25));
        contentList.add(new DarkHeadingListItemView.Item("CONTACTS"));

        contentList.add(new SafetyListItemView.Item("Guest Services", "555-010-0100", Tag.StadiumOperations, false));
        contentList.add(new ListViewAdapter.SpacingListItemView.Item(4));
        contentList.add(new SafetyListItemView.Item("Security", "Send a Text", Tag.SMS, false));
        contentList.add(new ListViewAdapter.SpacingListItemView.Item(4));

        contentList.add(new SafetyListItemView.Item("Ticket Operations", "555-010-0199", Tag.TicketingOperationsPhone, false));
        contentList.add(new ListViewAdapter.SpacingListItemView.Item(4));
        contentList.add(new SafetyListItemView.Item("Ticket Operations", "Send Email", Tag.TicketingOperationsMail, false));
        contentList.add(new ListViewAdapter.SpacingListItemView.Item(4));
        contentList.add(new SafetyListItemView.Item("Seat Upgrade Support", "Send Email", Tag.SeatUpgradeEmail, false));
        contentList.add(new ListViewAdapter.SpacingListItemView.Item(4));
        contentList.add(new SafetyListItemView.Item("Fan Club Support", "Send Email", Tag.F49Email, false));
        contentList.add(new ListViewAdapter.SpacingListItemView.Item(4));
        // The only row with isRounded true, so it must stay last in the contact group if rows are
        // added.
        contentList.add(new SafetyListItemView.Item("LiveSafe Mobile App", "Use LiveSafe to communicate with Stadium Security", Tag.LiveSafe, true));
        contentList.add(new ListViewAdapter.SpacingListItemView.Item(15));

        contentList.add(new DetailListItemView.Item("Having trouble with the app?"));

        contentList.add(new ListViewAdapter.SpacingListItemView.Item(10));
        contentList.add(new PopupButtonListItemView.Item(Tag.Report, "Report App Issue"));
        contentList.add(new ListViewAdapter.SpacingListItemView.Item(25));

        // The adapter receives the list only after every row has been added.
        m_ListAdaptor.Update(contentList);
    }

    @Override
    protected void doLayout(int w, int h) {

        int layoutX = 0;
        int layoutY = 0;
        int layoutW = w;
        int layoutH = h;

        // The header takes a fixed converted height at the top, and the list gets the rest,
        // clamped at 0 when h is smaller than the header.
        int headerH = Screen.ddpY(m_HeaderBar.m_ContentHeight);
        m_HeaderBar.layout(layoutX, layoutY, layoutX + layoutW, layoutY + headerH);
        layoutY += headerH;
        layoutH = Math.max(layoutH - headerH, 0);

        // Width is forced to the full panel width and height capped at the remaining space before
        // the list is placed over exactly that area.
        m_ListView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(layoutH, MeasureSpec.AT_MOST));
        m_ListView.layout(layoutX, layoutY, layoutX + layoutW, layoutY + layoutH);
    }

    @Override
    public void activate() {
        super.activate();
    }

    @Override
    public void deactivate() {

        super.deactivate();

        // Cancelling here stops a profile response that arrives after the panel is left from
        // opening the alert or feedback popup.
        cancelUserInfo();
    }

    /**
     * Also clears the field so that checkEmailOnFile can start a new request on the next tap.
     */
    protected void cancelUserInfo() {
        if (m_UserInfoRequest != null) {
            m_UserInfoRequest.cancel();
            m_UserInfoRequest = null;
        }
    }

    @Override
    public void onClick(View v) {

        // Views without an Integer tag, or with tag 0, are ignored.
        int tag = Tag.Unknwon;

        Object oTag = v.getTag();
        if (oTag != null && oTag instanceof Integer) {
            tag = (Integer)oTag;
        }

        if (tag != Tag.Unknwon) {
            onTag(tag);
        }
    }

    /**
     * Phone rows go through dial, which sends its own analytics event. The seat-upgrade, F49Email
     * and LiveSafe rows send theirs through logAnalytics after starting the intent. Tag.Report and
     * Tag.SMS both reach report, told apart by the sms flag. Tag.TicketingOperationsMail sends no
     * analytics event.
     */
    protected void onTag(int tag) {

        switch(tag) {
            case Tag.StadiumOperations: {
                dial("555-010-0100", "GuestServices");
            }
            break;

            case Tag.TicketingOperationsMail: {
                email("ticketops@tickets.example");
            }
            break;

            case Tag.TicketingOperationsPhone: {
                dial("555-010-0199", "TicketingOperations");
            }
            break;

            case Tag.Report: {
                report(false);
            }
            break;

            case Tag.SMS: {
                report(true);
            }
            break;

            case Tag.SeatUpgradeEmail: {
                email("listen@upgrades.example");
                logAnalytics("SeatUpgrade");

            }
            break;

            case Tag.F49Email: {
                email("support@fanclub.example");
                logAnalytics("FanClub");
            }
            break;

            case Tag.LiveSafe: {
                liveSafe();
                logAnalytics("LiveSafe");
            }
            break;
        }
    }

    /**
     * Opens a chooser for an ACTION_SEND intent typed message/rfc822, with one recipient and a
     * fixed subject. If no activity can handle it, the exception is swallowed and nothing appears.
     */
    protected void email(String email) {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {email});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Support");
        emailIntent.putExtra(Intent.EXTRA_TEXT, "");

        try {
            getContext().startActivity(Intent.createChooser(emailIntent, "Send mail..."));
        } catch (ActivityNotFoundException ex) {
            //no mail app found ex.
        }
    }

    protected void liveSafe(){
        // getLaunchIntentForPackage returns null when the package is not installed; in that case a
        // market: URI for the same package is viewed instead. A failure to start either activity
        // is swallowed.
        Intent myIntent = getContext().getPackageManager().getLaunchIntentForPackage("com.livesafe.activities");
        if (myIntent != null){
            try{
                getContext().startActivity(myIntent);
            } catch (ActivityNotFoundException ex) {
                // could not start live safe
            }
        }
        else {
            //livesafe is not installed, taking user to play store.
            Intent goToMarket = new Intent(Intent.ACTION_VIEW)
                    .setData(Uri.parse("market://details?id=com.livesafe.activities"));
            try {
                getContext().startActivity(goToMarket);
            } catch (ActivityNotFoundException ex) {
                // no store app found
            }
        }
    }


    /**
     * The SMS path opens the feedback popup at once with sms true. The app-issue path first checks
     * the profile for an email, and the popup is opened later from didLoadUserInfo.
     */
    protected void report(boolean sms) {

        if (!sms) {
            checkEmailOnFile();
        } else {

            ReportFeedbackPanel panel = new ReportFeedbackPanel(getContext(), sms, "55500", "Support ", null, new ReportFeedbackPanel.Listener() {
                @Override
                protected void onComplete(ReportFeedbackPanel panel) {
                    closePopupPanel();
                }
            });

            showPopupPanel(panel);
        }
    }

    /**
     * Starts at most one profile request. A tap while one is pending does nothing, and so does a
     * tap when User.getInstance returns null. The response returns through the listener to
     * didLoadUserInfo.
     */
    protected void checkEmailOnFile() {

        if (m_UserInfoRequest == null) {

            User user = User.getInstance();
            if (user != null) {

                m_UserInfoRequest = new ProfileInfoPanel.ProfileInfoRequest(user.getRetrieveUrl(), user.getUserAuthProvider(), new Response.Listener<User.ProfileInfo>() {

                    @Override
                    public void onResponse(User.ProfileInfo response) {
                        didLoadUserInfo(response);
                    }
                });

                Requests.getInstance().getQueue().add(m_UserInfoRequest);
            }
        }
    }

    /**
     * Set by checkEmailOnFile and cleared by didLoadUserInfo and cancelUserInfo; while it is
     * non-null, checkEmailOnFile starts no new request.
     */
    protected ProfileInfoPanel.ProfileInfoRequest m_UserInfoRequest;

    protected void didLoadUserInfo(User.ProfileInfo profileInfo) {

        // Clearing the field first lets the next tap start a fresh request.
        m_UserInfoRequest = null;

        String email = null;

        if (profileInfo != null) {
            email = profileInfo.getEmail();
        }

        // A null profile and a missing or empty email are treated alike: the user is asked to add
        // one, and no feedback popup opens.
        if (email == null || email.length() == 0) {
            emailRequiredAlertMessage("You're email address is required to report an application issue. Do you want to add your email address?",
                    "Yes",
                    "No");
            return;
        }

        // Same popup as the SMS path in report, but with sms false.
        ReportFeedbackPanel panel = new ReportFeedbackPanel(getContext(), false, "55500", "Support ", null, new ReportFeedbackPanel.Listener() {
            @Override
            protected void onComplete(ReportFeedbackPanel panel) {
                closePopupPanel();
            }
        });

        showPopupPanel(panel);
    }

    /**
     * The positive button closes the dialog and opens the profile editor; the negative button only
     * closes it. Nothing retries the report after the editor closes, so the user must tap the
     * button again.
     */
    protected void emailRequiredAlertMessage(String message, String positive, String negative) {

        final AlertDialog messageAlert = new AlertDialog.Builder(getContext()).create();
        messageAlert.setTitle(getResources().getString(R.string.app_name));

        messageAlert.setMessage(message);

        messageAlert.setButton(AlertDialog.BUTTON_POSITIVE, positive, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                doProfileInfo();
            }
        });

        messageAlert.setButton(AlertDialog.BUTTON_NEGATIVE, negative, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        messageAlert.show();
    }

    /**
     * Shows the profile editor as a popup and closes it when its listener reports completion.
     */
    protected void doProfileInfo() {

        ProfileInfoPanel panel = new ProfileInfoPanel(getContext(), new ProfileInfoPanel.Listener() {
            @Override
            protected void onComplete(ProfileInfoPanel panel) {
                closePopupPanel();
            }
        });

        showPopupPanel(panel);
    }

    protected void dial(String phone, String department){
        // ACTION_CALL starts the call without a dialer confirmation step, which Android allows
        // only with the CALL_PHONE permission.
        Intent intent = new Intent(Intent.ACTION_CALL);
        intent.setData(Uri.parse("tel:" + phone));
        getContext().startActivity(intent);

        // Sent only after startActivity returns, so if starting the call throws, no event is sent.
        // It carries the department name and delivery value 0, where logAnalytics sends 3.
        Analytics.getInstance().send(Analytics.Categories.GUEST_SERVICES, Analytics.Actions.REPORT_PROBLEM,
                new Analytics.Property[] {
                        new Analytics.Property(Analytics.Properties.PROBLEM_TYPE, 0),
                        new Analytics.Property(Analytics.Properties.PROBLEM_REPORT_DELIVERY, 0),
                        new Analytics.Property(Analytics.Properties.WHICH_DEPARTMENT, department)});
    }

    /**
     * Same category and action as dial, with delivery value 3 and the target's label in the
     * department property.
     */
    private void logAnalytics(String externalApp) {
        Analytics.getInstance().send(Analytics.Categories.GUEST_SERVICES, Analytics.Actions.REPORT_PROBLEM,
                new Analytics.Property[] {
                        new Analytics.Property(Analytics.Properties.PROBLEM_TYPE, 0),
                        new Analytics.Property(Analytics.Properties.PROBLEM_REPORT_DELIVERY, 3),
                        new Analytics.Property(Analytics.Properties.WHICH_DEPARTMENT, externalApp)});
    }
}
