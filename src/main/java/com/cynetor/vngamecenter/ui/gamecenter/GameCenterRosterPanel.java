/*
 * Shows the two teams' rosters in a list under a header bar, fetched again each time the panel is
 * activated or resumed. loadData queues a RosterRequest, and its parsed Game.Roster comes back to
 * onResponse, which calls updateTab to build the rows. A network or parse failure reaches
 * onErrorResponse, which shows a single message row instead. The row data items create and rebind
 * PlayersTabListItemView and PlayersListItemView instances, and every click arrives at onClick.
 * m_Request holds the one request whose callback is still expected, and deactivate cancels it.
 */
package com.cynetor.vngamecenter.ui.gamecenter;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.NetworkImageView;
import com.cynetor.vncore.data.Configs;
import com.cynetor.vncore.data.Game;
import com.cynetor.vncore.data.http.OAuthJsonRequest;
import com.cynetor.vncore.data.http.Requests;
import com.cynetor.vncore.ui.controls.ImageControl;
import com.cynetor.vncore.ui.controls.RoundedCornerControl;
import com.cynetor.vncore.ui.controls.TabIndicatorControl;
import com.cynetor.vncore.ui.core.ContentPanel;
import com.cynetor.vncore.ui.core.ListViewAdapter;
import com.cynetor.vncore.utils.Font;
import com.cynetor.vncore.utils.Screen;
import com.cynetor.vncore.utils.Utils;
import com.cynetor.vngamecenter.R;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;

/**
 * Serves as the click, response and error listener at once, so the list rows and the queued
 * request all report back to this one panel instance.
 */
public class GameCenterRosterPanel extends ContentPanel implements View.OnClickListener,
        Response.Listener<Game.Roster>, Response.ErrorListener {
    /**
     * The row items in this class report getType values 2, 3, 4 and 5, alongside the adapter's own
     * spacing items.
     */
    protected ListViewAdapter   m_ListAdaptor;
    protected ListView          m_ListView;
    protected ProgressBar       m_ProgressBar = null;
    /**
     * Records which team the list shows; it starts on the home team, and only updateTab changes
     * it, after a roster has been drawn.
     */
    protected boolean           m_HomeTab = true;
    /**
     * Holds the last roster received; it is null until the first successful response, and
     * updateTab draws nothing while it is null.
     */
    protected Game.Roster       m_Roster = null;
    /**
     * Non-null while a roster request is queued; both response callbacks and deactivate set it
     * back to null.
     */
    protected RosterRequest     m_Request = null;

    public GameCenterRosterPanel(Context context)
    {
        super(context);

        // create the header with its text
        m_HeaderBar = HeaderBar.create(this, Configs.getInstance().getConfig().
                getContentString("panel_title_game_center_roster", "Roster"));

        // create content views
        m_ListAdaptor = new ListViewAdapter(context, 6);
        m_ListView = new ListView(context);
        m_ListView.setBackgroundColor(m_BackgroundColor);
        m_ListView.setAdapter(m_ListAdaptor);
        // This side padding is what roster rows use; doNoData removes it and updateTab restores
        // the same value.
        m_ListView.setPadding(Screen.ddpX(10), 0, Screen.ddpX(10), 0);
        m_ListView.setDividerHeight(0);

        addView(m_ListView);
    }

    @Override
    protected void doLayout(int contentWidth, int contentHeight)
    {
        int x = 0;
        int y = 0;
        int w = contentWidth;
        int h = contentHeight;

        // header bar start at 0,0 and spans the whole width
        int hd = Screen.ddpY(m_HeaderBar.m_ContentHeight);
        m_HeaderBar.layout(x, y, x + w, y + hd);

        // the content fills the whole space under the header
        y += hd;
        // Clamped so a content area shorter than the header gives the list a zero height rather
        // than a negative one.
        h = Math.max(h - hd, 0);

        // layout child views
        m_ListView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(h, MeasureSpec.AT_MOST));
        m_ListView.layout(x, y, x + w, y + h);

        // center our progress bar in the panel
        if (m_ProgressBar != null)
        {
            // Measured with unspecified specs to get its natural size, then grown by half: a
            // 48-pixel bar gets a 72-pixel box, which in a 1080-wide panel starts at x = (1080 -
            // 72) / 2 = 504.
            m_ProgressBar.measure(0, 0);
            w = m_ProgressBar.getMeasuredWidth() * 3 / 2;
            h = m_ProgressBar.getMeasuredHeight() * 3 / 2;
            x = (contentWidth - w) / 2;
            // Centering uses the full content height, including the header, so the spinner sits in
            // the middle of the whole panel.
            y = (contentHeight - h) / 2;
            m_ProgressBar.layout(x, y, x + w, y + h);
        }
    }

    @Override
    public void activate()
    {
        super.activate();

        // The listener's callback has an empty body, so game changes do not trigger a reload.
        Game.getInstance().addListener(m_GameDataListner);

        // Every activation fetches the roster again and shows the spinner until the result
        // arrives.
        loadData();
    }

    @Override
    public void deactivate()
    {
        super.deactivate();

        Game.getInstance().removeListener(m_GameDataListner);

        // cleanup the request
        if (m_Request != null)
        {
            // Volley does not deliver a response for a cancelled request, so no callback touches
            // the panel after deactivation.
            m_Request.cancel();
            m_Request = null;
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Both activate and onResume call loadData; because loadData cancels any pending request,
        // only the latest fetch can update the list.
        loadData();
    }

    @Override
    public void onResponse(Game.Roster response)
    {
        m_Request = null;

        m_Roster = response;

        showProgress(false);

        // Forced, because m_HomeTab already equals the side being drawn and the unforced check
        // would skip the rebuild.
        updateTab(m_HomeTab, true);
    }

    @Override
    public void onErrorResponse(VolleyError error)
    {
        m_Request = null;

        showProgress(false);

        // Any failure, including a ParseError from RosterRequest, replaces the list with the
        // single message row.
        doNoData();
    }

    protected void doNoData()
    {
        // The message row spans the full width, so the roster's side padding is dropped here.
        m_ListView.setPadding(0, 0, 0, 0);

        ListViewAdapter.DisplayDataList ddl = new ListViewAdapter.DisplayDataList(this);
        ddl.add(new ListViewAdapter.SpacingListItemView.Item(25));
        // Wrapped in ErrorListItem so the adapter sees type 5 for this row.
        ddl.add(new ErrorListItem("Rosters of both teams will appear here when the " +
                "game begins."));
        m_ListAdaptor.Update(ddl);

        // Lays out again so the list picks up the changed padding.
        doLayout();
    }

    protected void loadData()
    {
        // The spinner appears before the request is queued and is removed again by whichever
        // callback fires.
        showProgress(true);

        // Cancelling the earlier request first means that, during a reload, only the newest
        // request can deliver, and m_Request points at it.
        if (m_Request != null)
        {
            m_Request.cancel();
        }

        // The new request is stored in m_Request in the same expression that queues it.
        Requests.getInstance().getQueue().add(
            m_Request = new RosterRequest(this, this));
    }

    @Override
    public void onClick(View view)
    {
        // Tags come from two sources: Integer values from the tab logos in PlayersTabListItemView,
        // and String player keys from player rows that have a key.
        Object o = view.getTag();

        if (o != null)
        {
            if (o instanceof Integer) {
                // The Integer is unboxed for the switch; Unknwon and any unexpected value fall
                // through to the empty case.
                switch ((int)o) {
                    default:
                    case GameCenterRosterPanel.Tag.Unknwon:
                        break;

                    case GameCenterRosterPanel.Tag.Home:
                        // Not forced, so tapping the logo of the team already shown does nothing.
                        updateTab(true, false);
                        break;

                    case GameCenterRosterPanel.Tag.Visiting:
                        updateTab(false, false);
                        break;
                }
            }
            else if (o instanceof String) {
                // The string is the player's key, which a row sets as its tag only when the key is
                // non-empty.
                pushContentPanel(new GameCenterPlayerDetailPanel(getContext(), (String)o));
            }
        }
    }

    protected void showProgress(boolean show)
    {
        // The bar is created only when it is missing, and laid out right away so it appears
        // centered; hiding it removes the view so a later show builds a fresh one.
        if (show && m_ProgressBar == null) {
            addView(m_ProgressBar = new ProgressBar(getContext(), null,
                    android.R.attr.progressBarStyleSmall));
            doLayout();
        }
        else if (!show && m_ProgressBar != null)
        {
            removeView(m_ProgressBar);
            m_ProgressBar = null;
        }
    }

    protected void updateTab(boolean home, boolean forced)
    {
        // Rebuilds only when the side changes or forced is set, and never before a roster exists.
        if ((m_HomeTab != home || forced) && m_Roster != null)
        {
            Game.Players p;
            // Stays 0, which is fully transparent in ARGB, when the matching team is missing.
            int color = 0;

            if (home)
                p = m_Roster.getHomeTeam();
            else
                p = m_Roster.getVisitingTeam();

            Game g = Game.getInstance();
            Game.Team home_team = g.getHomeTeam();
            Game.Team visiting_team = g.getVisitingTeam();

            if (home) {
                if (home_team != null) {
                    color = home_team.getColor();
                }
            } else {
                if (visiting_team != null) {
                    color = visiting_team.getColor();
                }
            }

            // The row order is: spacer, team tab, spacer, then each of the three sections (header
            // plus its players), with 25-unit spacers between sections and at the end.
            ListViewAdapter.DisplayDataList ddl = new ListViewAdapter.DisplayDataList(this);
            ddl.add(new ListViewAdapter.SpacingListItemView.Item(25));
            ddl.add(new PlayersTabListItemView.Item(home));
            ddl.add(new ListViewAdapter.SpacingListItemView.Item(25));

            PlayersListItemView.Item last = null;
            // One array feeds all three section headers; Header clones it, so overwriting
            // headers[0] later leaves the titles of earlier headers intact.
            String[] headers = new String[] {"OFFENSE", "POS", "HT", "WT"};
            ddl.add(new PlayersListItemView.Header(color, headers));

            // The whole team is scanned once per section, so a player matching more than one type
            // appears in each of those sections, and a section with no matches still shows its
            // header.
            for (Game.Player player : p) {
                if (player.isPlayerType(Game.PlayerType.Offence)) {
                    // A 3-unit spacer goes between rows but not before the first one, so three
                    // offensive players read as row, gap, row, gap, row.
                    if (last != null) {
                        ddl.add(new ListViewAdapter.SpacingListItemView.Item(3));
                    }
                    last = new PlayersListItemView.Item(player);
                    ddl.add(last);
                }
            }

            // Only the section's final row is flagged, so its update rounds the bottom corners and
            // closes the rounded block that the header opened at the top.
            if (last != null) {
                last.m_Last = true;
            }

            ddl.add(new ListViewAdapter.SpacingListItemView.Item(25));
            headers[0] = "DEFENSE";
            ddl.add(new PlayersListItemView.Header(color, headers));

            last = null;
            for (Game.Player player : p) {
                if (player.isPlayerType(Game.PlayerType.Defence)) {
                    if (last != null) {
                        ddl.add(new ListViewAdapter.SpacingListItemView.Item(3));
                    }
                    last = new PlayersListItemView.Item(player);
                    ddl.add(last);
                }
            }

            if (last != null) {
                last.m_Last = true;
            }

            ddl.add(new ListViewAdapter.SpacingListItemView.Item(25));
            headers[0] = "SPECIAL TEAMS";
            ddl.add(new PlayersListItemView.Header(color, headers));

            last = null;
            for (Game.Player player : p) {
                if (player.isPlayerType(Game.PlayerType.SpecialTeams)) {
                    if (last != null) {
                        ddl.add(new ListViewAdapter.SpacingListItemView.Item(3));
                    }
                    last = new PlayersListItemView.Item(player);
                    ddl.add(last);
                }
            }

            if (last != null) {
                last.m_Last = true;
            }

            ddl.add(new ListViewAdapter.SpacingListItemView.Item(25));

            // Recorded only after a successful rebuild, so a click before the roster arrives
            // leaves the current side unchanged.
            m_HomeTab = home;

            m_ListView.setPadding(Screen.ddpX(10), 0, Screen.ddpX(10), 0);

            // The new list replaces the adapter's previous rows in one update.
            m_ListAdaptor.Update(ddl);

            doLayout();
        }
    }

    /**
     * Registered in activate and removed in deactivate; its onGameChanged does nothing.
     */
    Game.Listener m_GameDataListner = new Game.Listener() {
        @Override public void onGameChanged() {}
    };

    /**
     * Reuses the play-by-play panel's error row and only overrides its type, so the adapter gives
     * it a slot separate from the roster rows.
     */
    private class ErrorListItem extends GameCenterPlayByPlayPanel.ErrorListItemView.Item {
        public ErrorListItem(String m) {
            super(m);
        }

        @Override
        public int getType() {
            return 5;
        }
    }

	/**
	 * Sends a GET with no body to the roster URL through the OAuth JSON request base, and delivers
	 * the result to the given listeners.
	 */
	public static class RosterRequest extends OAuthJsonRequest<Game.Roster> {

        public RosterRequest(Response.Listener<Game.Roster> listener, Response.ErrorListener errorListener) {
            super(Method.GET, Game.Roster.getUrl(), null, listener, errorListener);
        }

        @Override
        protected Response<Game.Roster> parseNetworkResponse(NetworkResponse response) {
            Response<Game.Roster> res;

            try {
                res = Response.success(
                        new Game.Roster(parseResponseJsonObject(response)),
                        HttpHeaderParser.parseCacheHeaders(response));
            } catch (UnsupportedEncodingException e) {
                res = Response.error(new ParseError(e));
            } catch (JSONException e) {
                res = Response.error(new ParseError(e));
            }

            return res;
        }
    }

    /**
     * Draws both section headers and player rows; which constructor is used decides which child
     * views exist, and the others stay null.
     */
    public static class PlayersListItemView extends ListViewAdapter.ListItemView {

        /**
         * Sizes are in unscaled units; layout converts them to pixels with Screen.ddpX and ddpY.
         */
        protected int                 m_BackPanelRadius = 5;
        protected int                 m_ContentH = 80;
        protected int                 m_Gutter = 10;
        protected RoundedCornerControl m_BackPanel;
        protected ImageView            m_ArrowView;
        protected RoundedCornerControl m_NumberPanel;
        protected TextView            m_NumberView;
        protected NetworkImageView    m_IconView;
        protected TextView[]          m_Views;

        /**
         * Sets up the square-cornered back panel shared by every row; the icon, number and arrow
         * stay null for headers, and doLayout checks each of them for null.
         */
        public PlayersListItemView(Context context, int color)
        {
            super(context);

            m_BackPanel = RoundedCornerControl.create(this, m_BackPanelRadius, color);
            m_BackPanel.setCorners(RoundedCornerControl.Rounding.NONE);
            m_ArrowView = null;
            m_NumberPanel = null;
            m_NumberView = null;
            m_IconView = null;
        }

        /**
         * Header row: rounded at the top, 60 units tall, with one label per title string.
         */
        public PlayersListItemView(Context context, int color, int text_color,
                                   int text_style, String[] text) {
            this(context, color);

            m_BackPanel.setCorners(RoundedCornerControl.Rounding.TOP);
            m_ContentH = 60;

            CreateViews(text.length, text_color, text_style);

            int i = 0;
            for(String str : text)
            {
                m_Views[i++].setText(str);
            }
        }

        /**
         * Player row: a white back panel, a headshot, a black number badge, four labels with the
         * name in black, and a navigation arrow.
         */
        public PlayersListItemView(Context context, int text_color,
                                   Game.Player p, View.OnClickListener l) {
            this(context, 0xFFFFFFFF);

            addView(m_IconView = new NetworkImageView(context));
            m_IconView.setScaleType(ImageView.ScaleType.FIT_START);
            // The image is requested only for a non-empty URL.
            if (p.getHeadShot() != null && p.getHeadShot().length() > 0) {
                m_IconView.setImageUrl(p.getHeadShot(), Requests.getInstance().getImageLoader());
            }

            m_NumberPanel = RoundedCornerControl.create(this, m_BackPanelRadius, 0xFF000000);
            m_NumberPanel.setCorners(RoundedCornerControl.Rounding.NONE);

            m_NumberView = Utils.Label.create(this, p.getNumber(),
                    16, 0xFFFFFFFF, Font.Style.Regular, Gravity.CENTER);

            CreateViews(4, 0xFFcccccc, Font.Style.Book);
            m_Views[0].setTextColor(0xFF000000);
            m_Views[0].setText(p.getName());
            m_Views[1].setText(p.getPosition());
            m_Views[2].setText(p.getHeight());
            m_Views[3].setText(p.getWeigth());

            m_ArrowView = Utils.Icon.create(this, R.drawable.next_indicator_g_08x13);

            setOnClickListener(l);
            // Without a key the row gets no tag, so onClick ignores taps on it, and the arrow is
            // hidden.
            if (p.getKey() != null && p.getKey().length() > 0) {
                setTag(p.getKey());
            } else {
                m_ArrowView.setVisibility(GONE);
            }
        }
        /**
         * Rebinds a recycled view; each branch resets every value it owns, so no image, tag, arrow
         * state or corner setting carries over from the row shown before.
         */
        @Override
        public void update(ListViewAdapter.BaseDataType d) {
            if (d == null) { return; }

            if (d instanceof Item) {
                Item i = (Item)d;

                if (i.m_Player.getHeadShot() != null && i.m_Player.getHeadShot().length() > 0) {
                    m_IconView.setImageUrl(i.m_Player.getHeadShot(), Requests.getInstance().getImageLoader());
                } else {
                    // Passing a null URL clears the previous player's headshot.
                    m_IconView.setImageUrl(null, Requests.getInstance().getImageLoader());
                }

                m_Views[0].setText(i.m_Player.getName());
                m_Views[1].setText(i.m_Player.getPosition());
                m_Views[2].setText(i.m_Player.getHeight());
                m_Views[3].setText(i.m_Player.getWeigth());

                m_NumberView.setText(i.m_Player.getNumber());

                if (i.m_Player.getKey() != null && i.m_Player.getKey().length() > 0) {
                    setTag(i.m_Player.getKey());
                    m_ArrowView.setVisibility(VISIBLE);
                } else {
                    m_ArrowView.setVisibility(GONE);
                    setTag(null);
                }

                // Last rows round the bottom of the back panel and the bottom-left of the badge;
                // all other rows go back to square corners.
                if (i.m_Last) {
                    m_BackPanel.setCorners(RoundedCornerControl.Rounding.BOTTOM);
                    m_NumberPanel.setCorners(RoundedCornerControl.Rounding.BOTTOM_LEFT);
                } else {
                    m_BackPanel.setCorners(RoundedCornerControl.Rounding.NONE);
                    m_NumberPanel.setCorners(RoundedCornerControl.Rounding.NONE);
                }
            } else if (d instanceof Header) {
                // Only the titles and the section color change; a recycled header keeps its label
                // count.
                Header h = (Header)d;

                int i = 0;
                for(String str : h.m_List) {
                    m_Views[i++].setText(str);
                }

                m_BackPanel.setBackColor(h.m_Color);
            }
        }

        /**
         * The badge follows only for BOTTOM, taking its bottom-left corner; any other value
         * changes only the back panel.
         */
        public void setCorners(int corners) {
            m_BackPanel.setCorners(corners);
            if (corners == RoundedCornerControl.Rounding.BOTTOM) {
                m_NumberPanel.setCorners(RoundedCornerControl.Rounding.BOTTOM_LEFT);
            }
        }

        /**
         * Every label starts empty at text size 18 and centered.
         */
        protected void CreateViews(int count, int text_color, int text_style)
        {
            m_Views = new TextView[count];
            for (int i = 0; i < count; ++i)
            {
                m_Views[i] = Utils.Label.create(
                        this, "", 18, text_color, text_style, Gravity.CENTER);
            }
            // The first column holds the name or section title and reads left-aligned.
            m_Views[0].setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        }

        /**
         * The height spec is ignored, and every row of one kind has the same fixed height.
         */
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            final int w = MeasureSpec.getSize(widthMeasureSpec);
            final int h = Screen.ddpY(
                    Utils.AppView.getViewHeight(m_ContentH));

            setMeasuredDimension(w, h);
        }

        /**
         * The column math below makes header titles and player values line up, even though player
         * rows spend extra width on the headshot.
         */
        @Override
        protected void doLayout(int w, int h)
        {
            final int g = Screen.ddpX(m_Gutter);

            int x = 0;
            int y = 0;

            m_BackPanel.layout(x, 0, x + w, y + h);

            if (m_ArrowView != null) {
                m_ArrowView.measure(0, 0);
                int rx = m_ArrowView.getMeasuredWidth();
                int ry = m_ArrowView.getMeasuredHeight();
                // The arrow's left edge sits half its width to the left of w - g, which centers it
                // on the line one gutter in from the right edge.
                int rw = x + w - g - rx / 2;
                int rh = y + (h - ry) / 2;
                m_ArrowView.layout(rw, rh, rw + rx, rh + ry);
            }

            w -= (g * 3); // account for spacing

            // The non-first columns share 5/12 of the width left after three gutters: with w =
            // 1000 and g = 10, w becomes 970 and portion = (970 * 5 / 12) / 3 = 404 / 3 = 134.
            int portion = (w * 5 / 12) / (m_Views.length - 1);

            if (m_IconView != null) {
                // The headshot is a square as tall as the row, at the left edge.
                m_IconView.layout(x, y, x + h, y + h);
            }

            if (m_NumberView != null) {
                // The number badge is a square one third of the row height, placed over the
                // bottom-left corner of the headshot.
                int np = y + h/3;
                m_NumberView.measure(
                        MeasureSpec.makeMeasureSpec(np, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(np, MeasureSpec.EXACTLY));
                m_NumberView.layout(x, y + h - np, x + np, y + h);
                m_NumberPanel.layout(x, y + h - np, x + np, y + h);
                // Skipping h - g here and adding one gutter below makes the name start at x = h,
                // just past the headshot.
                x += (h - g);
                w -= (h - g);
            }

            // The first column gets what remains after the fixed columns. Continuing with h = 120:
            // a player row has first = 860 - 402 = 458 from x = 120, and a header has 968 - 402...
            // rather 970 - 402 = 568 from x = 10; both end at 578, and the other columns follow at
            // 712, 846 and 980.
            w -= (m_Views.length - 1) * portion;
            x += g;

            // Each label sits right after the one before it; after the first, every label takes
            // the width portion.
            for(TextView t : m_Views)
            {
                t.measure(
                        MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
                t.layout(x, y, x + w, y + h);
                x += w;

                w = portion;
            }
        }

        /**
         * Clones the titles so that later changes to the caller's array do not reach this header.
         */
        private static class Header extends ListViewAdapter.BaseDataType {
            public String[] m_List;
            public int m_Color;
            public Header(int c, String[] s) {
                m_Color = c;
                m_List = s.clone();
            }
            @Override
            public int getType() {
                return 3;
            }

            @Override
            public ListViewAdapter.ListItemView create(Context context, View.OnClickListener l) {
                return new PlayersListItemView(context, m_Color, 0xFFFFFFFF, Font.Style.Book, m_List);
            }
        }

        /**
         * m_Last is set by updateTab after the section is built and is read by update to choose
         * corners.
         */
        private static class Item extends ListViewAdapter.BaseDataType {
            public Game.Player m_Player;
            public boolean m_Last;
            public Item(Game.Player p) {
                m_Player = p;
                m_Last = false;
            }
            @Override
            public int getType() {
                return 4;
            }

            @Override
            public ListViewAdapter.ListItemView create(Context context, View.OnClickListener l) {
                return new PlayersListItemView(context, 0xFF7f7f7f, m_Player, l);
            }
        }
    }

    /**
     * A two-half tab bar: the home logo on the left and the visiting logo on the right, with a
     * small indicator under the selected half.
     */
    public static class PlayersTabListItemView extends ListViewAdapter.ListItemView {
        protected int                m_BackPanelRadius = 5;
        protected int                m_ContentH = 60;
        protected int                m_IndicatorH = 10;
        protected RoundedCornerControl m_LeftBackPanel;
        protected RoundedCornerControl m_RightBackPanel;
        protected ImageControl         m_LeftIconViewTeam;
        protected ImageControl         m_RightIconViewTeam;
        protected TabIndicatorControl  m_Indicator;
        protected boolean            m_LeftSelected;

        public PlayersTabListItemView(Context context, boolean left_selected, View.OnClickListener l) {
            super(context);

            // Gray used for the unselected half and for any team that is missing.
            int base_color = 0xFFA5ACAF;

            m_LeftSelected = left_selected;

            Game.GameInfo g = Game.getInstance().getGameInfo();
            Game.Team home_team = (g != null) ? g.getHomeTeam() : null;
            Game.Team visiting_team = (g != null) ? g.getVisitingTeam() : null;

            int home_color = base_color;
            int visiting_color = base_color;

            if (home_team != null) {
                home_color = home_team.getColor();
            }

            if (visiting_team != null) {
                visiting_color = visiting_team.getColor();
            }

            // The selected half takes its team's color and the other half stays gray; the
            // indicator always takes the selected team's color.
            m_LeftBackPanel = RoundedCornerControl.create(this, m_BackPanelRadius,
                    (m_LeftSelected) ? home_color : base_color);
            m_LeftBackPanel.setCorners(RoundedCornerControl.Rounding.LEFT);

            m_RightBackPanel = RoundedCornerControl.create(this, m_BackPanelRadius,
                    (m_LeftSelected) ? base_color : visiting_color);
            m_RightBackPanel.setCorners(RoundedCornerControl.Rounding.RIGHT);

            m_Indicator = TabIndicatorControl.create(this,
                    (m_LeftSelected) ? home_color : visiting_color);

            m_LeftIconViewTeam = ImageControl.create(this);
            m_LeftIconViewTeam.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            m_LeftIconViewTeam.setOnClickListener(l);
            // These Integer tags go to the panel's onClick, which switches to the matching team.
            m_LeftIconViewTeam.setTag(GameCenterRosterPanel.Tag.Home);
            m_LeftIconViewTeam.update((home_team == null) ? null : home_team.getLogoIconUrl());

            m_RightIconViewTeam = ImageControl.create(this);
            m_RightIconViewTeam.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            m_RightIconViewTeam.setOnClickListener(l);
            m_RightIconViewTeam.setTag(GameCenterRosterPanel.Tag.Visiting);
            m_RightIconViewTeam.update((visiting_team == null) ? null : visiting_team.getLogoIconUrl());
        }

        /**
         * Recolors only when the selection changed, reading the team colors afresh each time.
         */
        @Override
        public void update(ListViewAdapter.BaseDataType d) {
            if (d != null && d instanceof Item) {
                Item i = (Item)d;
                if (m_LeftSelected != i.m_Home) {
                    m_LeftSelected = i.m_Home;

                    int base_color = 0xFFA5ACAF;
                    Game.GameInfo g = Game.getInstance().getGameInfo();
                    Game.Team home_team = (g != null) ? g.getHomeTeam() : null;
                    Game.Team visiting_team = (g != null) ? g.getVisitingTeam() : null;

                    int home_color = base_color;
                    int visiting_color = base_color;

                    if (home_team != null) {
                        home_color = home_team.getColor();
                    }

                    if (visiting_team != null) {
                        visiting_color = visiting_team.getColor();
                    }

                    m_LeftBackPanel.setBackColor(
                            (m_LeftSelected) ? home_color : base_color);
                    m_RightBackPanel.setBackColor(
                            (m_LeftSelected) ? base_color : visiting_color);
                    m_Indicator.setBackColor(
                            (m_LeftSelected) ? home_color : visiting_color);
                }
            }
        }

        /**
         * The height is the tab content plus the indicator strip under it.
         */
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            final int w = MeasureSpec.getSize(widthMeasureSpec);
            final int h = Screen.ddpY(
                    Utils.AppView.getViewHeight(m_ContentH)) +
                    Screen.ddpY(m_IndicatorH);

            setMeasuredDimension(w, h);
        }

        @Override
        protected void doLayout(int w, int h)
        {
            // The indicator is one strip tall, and its half-width is 1.5 times the scaled width of
            // one strip.
            int indy = Screen.ddpY(m_IndicatorH);
            int indx = Screen.ddpX(m_IndicatorH);
            indx = indx * 3 / 2;

            int x = 0;
            int y = 0;
            // Each half gets w / 2; with an odd width, the right half also covers the leftover
            // pixel because it runs to w.
            int ww = w / 2;
            int hh = h - indy;

            m_LeftBackPanel.layout(x, y, x + ww, y + hh);
            m_LeftIconViewTeam.measure(
                    MeasureSpec.makeMeasureSpec(ww - x, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(hh - y, MeasureSpec.EXACTLY));
            m_LeftIconViewTeam.layout(x, y,x + ww, y + hh);

            x += ww;
            ww = w;

            m_RightBackPanel.layout(x, y, ww, y + hh);
            m_RightIconViewTeam.measure(
                    MeasureSpec.makeMeasureSpec(ww - x, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(hh - y, MeasureSpec.EXACTLY));
            m_RightIconViewTeam.layout(x, y, ww, y + hh);

            // x is the midpoint of the bar; with w = 1000, the indicator centers at 500 - 250 =
            // 250 for the home side or 500 + 250 = 750 for the visiting side, the middle of each
            // half.
            if (m_LeftSelected)
                x -= (x / 2);
            else
                x += (x / 2);

            // The indicator fills the strip below the back panels, from hh to the bottom of the
            // view.
            m_Indicator.layout(
                    x - indx, hh, x + indx, y + hh + indy);
        }

        /**
         * Type 2; its m_Home value decides which half starts selected when the view is created or
         * updated.
         */
        private static class Item extends ListViewAdapter.BaseDataType {
            public boolean m_Home;

            public Item(boolean b) {
                m_Home = b;
            }

            @Override
            public int getType() {
                return 2;
            }

            @Override
            public ListViewAdapter.ListItemView create(Context context, View.OnClickListener l) {
                return new PlayersTabListItemView(context, m_Home, l);
            }
        }
    }

    /**
     * Integer click tags for the tab logos; onClick treats Unknwon and any other value as no
     * action.
     */
    public static class Tag {
        public static final int Unknwon = 0;
        public static final int Home = 1;
        public static final int Visiting = 2;
    }
}
