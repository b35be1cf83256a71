/*
 * Shows the next game event on a home panel and also supplies an event list row with a
 * ticket-count badge. update() reads the next event from the GameEvents singleton and picks a
 * mode: a single event logo with a name heading, or home and guest logos around a "VS" label. It
 * sets texts and visibility, stores the mode in m_EventIsSingle and calls doLayout(), so
 * layoutInFrame places the logos to match. NextEventItem lets a list adapter build this widget,
 * and update(BaseDataType) applies the item's data before refreshing. EventListItemView is a
 * separate list row whose badge, spinner and arrow follow the Tickets singleton's status and
 * counts.
 */
package com.cynetor.stadium.ui.home;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cynetor.stadium.R;
import com.cynetor.vncore.data.Configs;
import com.cynetor.vncore.data.DataActivity;
import com.cynetor.vncore.data.Environments;
import com.cynetor.vncore.data.GameEvents;
import com.cynetor.vncore.data.tickets.Tickets;
import com.cynetor.vncore.ui.controls.CornerTriangleControl;
import com.cynetor.vncore.ui.controls.ImageControl;
import com.cynetor.vncore.ui.controls.RoundedCornerControl;
import com.cynetor.vncore.ui.controls.widgets.Widget;
import com.cynetor.vncore.ui.controls.widgets.WidgetHelper;
import com.cynetor.vncore.ui.core.ListViewAdapter;
import com.cynetor.vncore.utils.Font;
import com.cynetor.vncore.utils.Screen;
import com.cynetor.vncore.utils.Utils;

import org.json.JSONObject;

public class HomeNextEventWidget extends HomePanelWidget implements View.OnClickListener, ListViewAdapter.ListItemInterface {
    /**
     * Base height of the panel; onMeasure scales it through Utils.AppView.getViewHeight and then
     * Screen.ddpY.
     */
    protected int m_ContentHeight = 180;
    protected double m_OutsideRatioX = 0.f;
    protected int m_OutsideGutterY = 0;
    /**
     * Gutters in base units, converted to pixels with Screen.ddpX/ddpY on each layout pass.
     */
    protected int m_InnerGutterX = 15;
    protected int m_InnerGutterY = 15;

    /**
     * Written by update() and read by layoutInFrame. update() sets it before calling doLayout(),
     * so the logo placement always matches the views made visible.
     */
    protected boolean m_EventIsSingle = false;

    protected TextView m_HeadingView;
    protected ImageControl m_HomeImageView;
    protected ImageView m_HomeIconView;
    protected TextView m_VSView;
    protected ImageControl m_GuestImageView;
    protected ImageView m_GuestIconView;
    protected TextView m_ExtraView;

    /**
     * Builds every child view once. Later code only changes texts, images and visibility, never
     * the set of children.
     */
    public HomeNextEventWidget(Context context) {
        super(context);
        m_BackView       = Utils.Layer.create(this);
        m_Rounding       = RoundedCornerControl.Rounding.BOTTOM;

        m_HeadingView    = Utils.Label.create(this, "", 24, Color.BLACK, Font.Style.StagDoubleBold);
        m_HomeImageView = ImageControl.create(this, ImageView.ScaleType.CENTER_CROP);
        m_HomeIconView   = Utils.Icon.create(this);
        m_VSView         = Utils.Label.create(this, "VS", 24, 0xff595959, Font.Style.Regular);
        m_GuestImageView = ImageControl.create(this, ImageView.ScaleType.CENTER_CROP);
        m_GuestIconView  = Utils.Icon.create(this);
        m_ExtraView      = Utils.Label.create(this, "", 18, 0xff7f7f7f, Font.Style.Book, Gravity.CENTER_HORIZONTAL, true);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Width comes from the parent's measure pass; the height ignores heightMeasureSpec and is
        // always the scaled m_ContentHeight.
        setMeasuredDimension(super.getMeasuredWidth(), Screen.ddpY(Utils.AppView.getViewHeight(m_ContentHeight)));
    }

    @Override
    protected void layoutInFrame(int x, int y, int w, int h) {
        // The back layer fills the whole frame and sits behind the centered content.
        m_BackView.layout(x, y, x + w, y + h);

        int innerGutterX = Screen.ddpX(m_InnerGutterX);
        int innerGutterY = Screen.ddpY(m_InnerGutterY);

        // Special Single Event Case
        if (m_EventIsSingle) {
            // Single mode centers one 80x80 base-unit logo. Example: w=320 and iconW=80 give iconX
            // = x+120.
            int iconW = Screen.ddpX(80);
            int iconH = Screen.ddpY(80);
            int iconY = y + (h - iconH)/2;
            int iconX = x + (w - iconW)/2;

            m_HomeImageView.layout(iconX, iconY, iconX + iconW, iconY + iconH);
        }
        // Hometeam vs Away Team display
        else {
            // measure(0, 0) passes UNSPECIFIED specs, so the label takes its natural size. The
            // logos are then positioned off its left and right edges.
            m_VSView.measure(0, 0);
            int vsH        = m_VSView.getMeasuredHeight();
            int vsW        = m_VSView.getMeasuredWidth();
            int vsX        = x + (w - vsW)/2;
            int vsY        = y + (h - vsH)/2;
            m_VSView.layout(vsX, vsY, vsX + vsW, vsY + vsH);

            m_HomeImageView.measure(0, 0);
            int homeIconH   = Screen.ddpY(80);
            int homeIconW   = Screen.ddpX(80);
            // The home logo's right edge sits innerGutterX to the left of the VS text, and the
            // guest logo mirrors this on the right.
            int homeIconX   = vsX - innerGutterX - homeIconW;
            int homeIconY   = y + (h - homeIconH)/2;
            m_HomeImageView.layout(homeIconX, homeIconY, homeIconX + homeIconW, homeIconY + homeIconH);

            m_GuestImageView.measure(0, 0);
            int guestIconH = Screen.ddpY(80);
            int guestIconW = Screen.ddpX(80);
            int guestIconX = vsX + vsW + innerGutterX;
            int guestIconY = y + (h - guestIconH)/2;
            m_GuestImageView.layout(guestIconX, guestIconY, guestIconX + guestIconW, guestIconY + guestIconH);
        }


        // Runs in both modes. The VS label gets the same centered position again; in single mode
        // update() has already made it invisible.
        m_VSView.measure(0, 0);
        int vsH        = m_VSView.getMeasuredHeight();
        int vsW        = m_VSView.getMeasuredWidth();
        int vsX        = x + (w - vsW)/2;
        int vsY        = y + (h - vsH)/2;
        m_VSView.layout(vsX, vsY, vsX + vsW, vsY + vsH);

        // The icon views follow the same gutter rule as the logos but use their own measured sizes
        // rather than 80x80.
        m_HomeIconView.measure(0, 0);
        int homeIconH   = m_HomeIconView.getMeasuredHeight();
        int homeIconW   = m_HomeIconView.getMeasuredWidth();
        int homeIconX   = vsX - innerGutterX - homeIconW;
        int homeIconY   = y + (h - homeIconH)/2;
        m_HomeIconView.layout(homeIconX, homeIconY, homeIconX + homeIconW, homeIconY + homeIconH);

        m_GuestIconView.measure(0, 0);
        int guestIconH = m_GuestIconView.getMeasuredHeight();
        int guestIconW = m_GuestIconView.getMeasuredWidth();
        int guestIconX = vsX + vsW + innerGutterX;
        int guestIconY = y + (h - guestIconH)/2;
        m_GuestIconView.layout(guestIconX, guestIconY, guestIconX + guestIconW, guestIconY + guestIconH);

        // AT_MOST w keeps the heading no wider than the frame. It is then centered horizontally
        // and placed one gutter below the top.
        m_HeadingView.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.AT_MOST), 0);
        int headingH = m_HeadingView.getMeasuredHeight();
        int headingW = m_HeadingView.getMeasuredWidth();
        int headingX = x + (w - headingW)/2;
        int headingY = y + innerGutterY;
        m_HeadingView.layout(headingX, headingY, headingX + headingW, headingY + headingH);

        m_ExtraView.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.AT_MOST), 0);
        int extraH = m_ExtraView.getMeasuredHeight();
        int extraW = m_ExtraView.getMeasuredWidth();
        int extraX = x + (w - extraW)/2;
        // Bottom-aligns the extra text so its bottom edge sits innerGutterY above the frame's
        // bottom.
        int extraY = y + h - extraH - innerGutterY;
        m_ExtraView.layout(extraX, extraY, extraX + extraW, extraY + extraH);
    }

    @Override
    public View getView() {
        // The widget is its own list row view for ListViewAdapter.
        return this;
    }

    @Override
    public void setData(JSONObject contentData, String envUrl, double baseWidth, double baseHeight, Widget.ActionListener listener) {
        super.setData(contentData, envUrl, baseWidth, baseHeight, listener);
    }

    @Override
    public void activate() {
        super.activate();
        // Refreshes content as soon as the panel becomes active, so it shows the current next
        // event.
        update();
    }

    @Override
    public void deactivate() {
        super.deactivate();
    }

    @Override
    public void update() {
        // If there is no GameEvents instance or no next event, the views keep their previous
        // content, and doLayout() still runs at the end.
        GameEvents gameEvents = GameEvents.getInstance();
        if (gameEvents != null) {
            GameEvents.GameEvent ge = gameEvents.getNextEvent();
            if (ge != null) {
                // Special Case: Single logo events only receive a single image
                if (ge.isSingleLogo()) {
                    // Set before doLayout() at the end of update() so that layoutInFrame centers
                    // the single logo.
                    m_EventIsSingle = true;
                    m_GuestImageView.setVisibility(View.INVISIBLE);
                    m_VSView.setVisibility(View.INVISIBLE);
                    m_HomeImageView.setVisibility(View.VISIBLE);
                    m_HeadingView.setVisibility(View.VISIBLE);

                    Environments.getInstance().getEnvironment();
                    Configs configs = Configs.getInstance();
                    // When Configs or its config is absent, only the file-name part forms the URL.
                    String baseUrl = "";
                    if (configs != null && configs.getConfig() != null) {
                        baseUrl = configs.getConfig().getContentBaseUrl();
                    }
                    // The event logo URL is built from the content base URL and the event UUID.
                    String eventImageUrl = baseUrl + "event_lists_logo_" + ge.getEventUUID() + "_80x80.webp";

                    m_HomeImageView.update(eventImageUrl);

                    // A null date or time becomes empty, and " @ " is added only when a time
                    // exists. Date D and time T give "D @ T"; a date with no time gives just "D".
                    String date = ge.getDateString();
                    String time = ge.getTimeString();
                    if (date == null) {
                        date = "";
                    }
                    if (time == null) {
                        time = "";
                    }

                    if (!time.equals("")) {
                        date += " @ " + time;
                    }

                    // The short name, when present, goes on the first line with the date line
                    // under it; otherwise only the date line is shown.
                    String extraText = ge.getShortName();
                    if (extraText != null && extraText.length() > 0) {
                        extraText = extraText + "\n" + date;
                    }
                    else {
                        extraText = date;
                    }


                    m_ExtraView.setText(extraText);
                    m_HeadingView.setText(ge.getEventName());
                }

                // Regular case, get details from game
                else {
                    m_EventIsSingle = false;
                    // Regular mode hides the heading and shows both team logos around the VS
                    // label.
                    m_HeadingView.setVisibility(View.INVISIBLE);
                    m_HomeImageView.setVisibility(View.VISIBLE);
                    m_GuestImageView.setVisibility(View.VISIBLE);
                    m_VSView.setVisibility(View.VISIBLE);

                    String guestImageUrl = ge.getUrlAwayTeamLogo();
                    String homeImageUrl = ge.getUrlHomeTeamLogo();
                    m_VSView.setText("VS");

                    m_HomeImageView.update(homeImageUrl);
                    m_GuestImageView.update(guestImageUrl);
                    // Builds the "date @ time" line and puts the short name on the line above it.
                    String formatedDate = String.format("%s @ %s", ge.getDateString(), ge.getTimeString());
                    String info = String.format("%s\n%s", ge.getShortName(), formatedDate);
                    m_ExtraView.setText(info);
                }
            }
        }

        // Re-runs layout because the chosen mode changes where the logos go.
        doLayout();
    }

    @Override
    public void update(ListViewAdapter.BaseDataType data) {
        // A non-null item of another type throws ClassCastException here. A null item skips
        // setData but still refreshes from GameEvents.
        NextEventItem nextEventItem = (NextEventItem)data;

        if (nextEventItem != null) {
            JSONObject contentData = nextEventItem.data;
            setData(contentData, nextEventItem.envUrl,
                    nextEventItem.baseWidth, nextEventItem.baseHeight, nextEventItem.listener);
        }

        update();
    }

    /**
     * List data item for the next-event template. It passes a null envUrl and a 320x568 base size
     * to WidgetHelper.Item; create() builds a fresh HomeNextEventWidget, and getType() reports
     * view type 0.
     */
    protected static class NextEventItem extends WidgetHelper.Item {
        public NextEventItem(JSONObject contentData, Widget.ActionListener listener) {
            super(contentData, null, 320.f, 568.f, listener);
        }

        public ListViewAdapter.ListItemInterface create(Context context, View.OnClickListener listener) {
            return (new HomeNextEventWidget(context));
        }
        public int getType() { return 0; }
    }

    public static class EventListItemView extends ListViewAdapter.ListItemView {
        /**
         * Pairs a game event with a ticket type; updateTicketsContent uses both to query Tickets.
         */
        public static abstract class Item extends ListViewAdapter.BaseDataType {
            public GameEvents.GameEvent m_GameEvent;
            public int m_TicketType;
            public Item(GameEvents.GameEvent ge, int ticketType) {
                m_GameEvent = ge;
                m_TicketType = ticketType;
            }
        }

        protected EventListItemView.Item m_Item;
        /**
         * Gutters and corner radius in base units, converted with Screen.ddpX/ddpY in doLayout.
         */
        protected int m_OutsideGutterX = 10;
        protected int m_OuterGutterX = 10;
        protected int m_OuterGutterY = 10;
        protected int m_BackPanelRadius = 5;

        protected RoundedCornerControl m_BackPanel;
        protected RoundedCornerControl m_CountBackPanel;
        protected CornerTriangleControl m_CountEdges;
        protected TextView m_CountView;
        protected ProgressBar m_CountProgress;
        protected ImageView m_ArrowView;

        public EventListItemView(Context context, int height, View.OnClickListener listener) {
            super(context, height, listener);

            m_BackPanel = RoundedCornerControl.create(this, m_BackPanelRadius, Color.WHITE);
            // The badge panel uses a vertical gradient and rounds only its bottom-left and
            // top-right corners. The triangle control draws the top-left and bottom-right corner
            // pieces around it.
            m_CountBackPanel = RoundedCornerControl.create(this, m_BackPanelRadius, Color.RED);
            m_CountBackPanel.setGradientColors(0xffba0000, 0xff870000);
            m_CountEdges = CornerTriangleControl.create(this, 0xff44080a, 0, CornerTriangleControl.Corners.TOP_LEFT | CornerTriangleControl.Corners.BOTTOM_RIGHT);
            m_CountBackPanel.setCorners(RoundedCornerControl.Rounding.BOTTOM_LEFT | RoundedCornerControl.Rounding.TOP_RIGHT);

            m_CountView = Utils.Label.create(this, "", 16, Color.WHITE, Font.Style.Regular);
            m_CountProgress = Utils.Progress.create(this);
            m_ArrowView = Utils.Icon.create(this, R.drawable.next_indicator_08x13);

            setOnClickListener(listener);
        }

        @Override
        protected void doLayout(int w, int h) {
            int x = 0;
            int y = 0;

            int outsideGutterX = Screen.ddpX(m_OutsideGutterX);
            int outerGutterX = Screen.ddpX(m_OuterGutterX);
            int outerGutterY = Screen.ddpY(m_OuterGutterY);
            int rounding = Screen.ddpX(m_BackPanelRadius);

            // Insets the row by the outside gutter on both sides and clamps the width at 0 for
            // narrow rows.
            x += outsideGutterX;
            w = Math.max(w - (outsideGutterX*2), 0);

            m_CountView.measure(0, 0);
            // Badge size is the text size plus rounding padding on each side. Shifting it right by
            // countH/4 makes it overhang the panel's right edge. Example: text 60x20 with rounding
            // 5 gives countW 70, countH 30, countX = x+w-70+7.
            int countW = m_CountView.getMeasuredWidth() + rounding*2;
            int countH = m_CountView.getMeasuredHeight() + rounding*2;
            int countX = x + w - countW + countH/4;

            m_CountBackPanel.layout(countX, y, countX + countW, y + countH);
            m_CountView.layout(countX + rounding, y + rounding, countX + countW - rounding, y + countH - rounding);
            m_CountEdges.setTriangleHeight(countH/4);
            // The triangle area extends a quarter of the badge height left of and below the badge.
            m_CountEdges.layout(countX - countH/4, y, countX + countW, y + countH + countH/4);

            // The white panel starts countH/4 lower, so the badge sticks out above its top edge.
            y += countH/4;
            h -= countH/4;

            m_BackPanel.layout(x, y, x + w, y + h);


            // Content area inside the panel, inset by the outer gutters and clamped at 0.
            x += outerGutterX;
            w = Math.max(w - (outerGutterX*2), 0);

            y += outerGutterY;
            h = Math.max(h - (outerGutterY*2), 0);

            // The spinner is forced to exactly twice the outer gutters and placed at the content
            // area's top-right.
            m_CountProgress.measure(View.MeasureSpec.makeMeasureSpec(outerGutterX*2, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(outerGutterY*2, View.MeasureSpec.EXACTLY));
            int progressBarWidth = m_CountProgress.getMeasuredWidth();
            int progressBarHeight = m_CountProgress.getMeasuredHeight();

            int progressBarX = x + w - progressBarWidth;
            m_CountProgress.layout(progressBarX, y, progressBarX + progressBarWidth, y + progressBarHeight);

            // Subclasses can extend layoutGameEventContent; the base version only places the
            // arrow, vertically centered at the right edge.
            layoutGameEventContent(x, y, w, h);
        }

        protected void layoutGameEventContent(int x, int y, int w, int h) {
            m_ArrowView.measure(0, 0);
            int arrowW = m_ArrowView.getMeasuredWidth();
            int arrowH = m_ArrowView.getMeasuredHeight();
            int arrowY = y + (h - arrowH) / 2;

            m_ArrowView.layout(x + w - arrowW, arrowY, x + w, arrowY + arrowH);
        }

        public void update(ListViewAdapter.BaseDataType item) {
            // Null or other data types are ignored. The tag holds the game event so the click
            // listener can read it from the view.
            if (item != null && item instanceof EventListItemView.Item) {
                m_Item = (EventListItemView.Item)item;
                setTag(m_Item.m_GameEvent);

                updateGameEventContent();
                updateTicketsContent();

                // Layout is redone because the badge width depends on the new count text.
                doLayout(getWidth(), getHeight());
            }
        }

        /**
         * Empty hook that subclasses fill with event details.
         */
        public void updateGameEventContent() {
        }

        public void updateTicketsContent() {
            // Status 2 means the tickets are still being loaded
            boolean isLoading = (Tickets.getInstance().getStatus() == DataActivity.Status.Loading);
            // While tickets load the count stays 0, so the badge and arrow are hidden and only the
            // spinner shows.
            int numTickets = 0;

            if (!isLoading) {
                int numValidTickets = Tickets.getInstance().getTicketsCount(m_Item.m_TicketType,
                        m_Item.m_GameEvent, Tickets.Ticket.TicketState.VALID, true);
                int numDisabledTickets = Tickets.getInstance().getTicketsCount(m_Item.m_TicketType,
                        m_Item.m_GameEvent, Tickets.Ticket.TicketState.DISABLED, true);

                // The shown count adds valid and disabled tickets for this event and ticket type.
                numTickets = numValidTickets + numDisabledTickets;
            }

            String ticketsBase = "";

            // Plural only for counts above 1. Other types leave ticketsBase empty.
            switch(m_Item.m_TicketType) {
                case Tickets.Ticket.Type.Game:
                    ticketsBase = (numTickets > 1) ? "Tickets" : "Ticket";
                    break;
                case Tickets.Ticket.Type.Park:
                    ticketsBase = (numTickets > 1) ? "Passes" : "Pass";
                    break;
            }

            // Only types 1 and 2 write the count text. Other types keep whatever text the view
            // already had.
            if (m_Item.m_TicketType == 1 || m_Item.m_TicketType == 2) {
                m_CountView.setText(numTickets+" " + ticketsBase);
            }

            // The badge parts and arrow appear only when at least one ticket exists; the spinner
            // shows only while loading.
            int showTicketContent = (numTickets > 0) ? VISIBLE : GONE;
            m_CountView.setVisibility(showTicketContent);
            m_CountEdges.setVisibility(showTicketContent);
            m_CountBackPanel.setVisibility(showTicketContent);
            m_ArrowView.setVisibility(showTicketContent);
            m_CountProgress.setVisibility((!isLoading) ? GONE : VISIBLE);
        }
    }

    /**
     * Row clicks are handled by the listener passed to EventListItemView, not here.
     */
    public void onClick(View v) {
    }

}
