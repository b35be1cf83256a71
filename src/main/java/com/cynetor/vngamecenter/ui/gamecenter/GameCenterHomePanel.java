/*
 * Builds and maintains the game center home list: each JSON entry of the configured content
 * becomes either a common widget from WidgetHelper or one of the score, highlights and
 * recent-plays items defined here, and the resulting contentList is bound through listAdaptor and
 * laid out. While active, the panel listens to the Game, GameEvents, EventActivity and Configs
 * singletons and rebuilds, rebinds or swaps the matching item when one of them fires. Highlights
 * arrive through a Volley request whose response replaces the highlights slot in place, while
 * recent plays are read straight from Game and replace their own slot. Taps on a play and named
 * widget actions open video popups or push follow-on panels.
 */
package com.cynetor.vngamecenter.ui.gamecenter;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.cynetor.vncore.data.Configs;
import com.cynetor.vncore.data.DataActivity;
import com.cynetor.vncore.data.EventActivity;
import com.cynetor.vncore.data.Game;
import com.cynetor.vncore.data.GameEvents;
import com.cynetor.vncore.data.http.Requests;
import com.cynetor.vncore.ui.controls.ImageButtonControl;
import com.cynetor.vncore.ui.controls.ImageControl;
import com.cynetor.vncore.ui.controls.RoundedRectControl;
import com.cynetor.vncore.ui.controls.TextIndicatorControl;
import com.cynetor.vncore.ui.controls.widgets.Widget;
import com.cynetor.vncore.ui.controls.widgets.WidgetHelper;
import com.cynetor.vncore.ui.core.BaseView;
import com.cynetor.vncore.ui.core.ContentPanel;
import com.cynetor.vncore.ui.core.ListViewAdapter;
import com.cynetor.vncore.ui.core.ListViewAdapter.BaseDataType;
import com.cynetor.vncore.ui.core.ListViewAdapter.ListItemInterface;
import com.cynetor.vncore.ui.core.ListViewAdapter.ListItemView;
import com.cynetor.vncore.ui.panels.WebPanel;
import com.cynetor.vncore.ui.panels.WidgetsListPanel;
import com.cynetor.vncore.utils.Font;
import com.cynetor.vncore.utils.Screen;
import com.cynetor.vncore.utils.Utils;
import com.cynetor.vngamecenter.R;
import com.cynetor.vngamecenter.ui.aroundnfl.AroundNFLHomePanel;
import com.cynetor.vngamecenter.ui.controls.HighlightsView;
import com.cynetor.vngamecenter.ui.controls.NAHighlightsView;
import com.cynetor.vngamecenter.ui.controls.ScoreView;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves as the Volley listener for the highlights request started in loadHighlightsItem, and as
 * the click listener handed to play views, whose tag carries the Game.Play to open in onClick.
 */
public class GameCenterHomePanel extends WidgetsListPanel implements Response.Listener<Game.Plays>, View.OnClickListener {

    /**
     * Registers the four data listeners after the base activation; each registration here is
     * paired with a removal in deactivate, so the singletons stop calling back into this panel
     * once it is inactive.
     */
    @Override
    public void activate() {
        super.activate();

        Game.getInstance().addListener(m_GameDataListner);
        GameEvents.getInstance().addListener(m_GameEventsDataListner);
        EventActivity.getInstance().addListener(m_GameDayActivityListner);
        Configs.getInstance().addListener(m_ConfigsListener);

    }

    /**
     * Mirrors activate in the same order; a listener left registered would keep rebinding this
     * panel's list after it has left the screen.
     */
    @Override
    public void deactivate() {
        super.deactivate();

        Game.getInstance().removeListener(m_GameDataListner);
        GameEvents.getInstance().removeListener(m_GameEventsDataListner);
        EventActivity.getInstance().removeListener(m_GameDayActivityListner);
        Configs.getInstance().removeListener(m_ConfigsListener);


    }


    /**
     * Latest highlights delivered by onResponse; while null or empty, getHighlightsItem yields the
     * not-available item instead of the highlights strip.
     */
    protected Game.Plays m_Highlights = null;
    /**
     * The highlights request still in flight, or null; loadHighlightsItem cancels it before
     * queueing a new one and onResponse clears it.
     */
    protected Request<?> m_Request = null;

    /**
     * Turns each JSON object of contentData into a list item, skipping entries that are not
     * objects. WidgetHelper gets the first chance; only when it returns null is the entry's "type"
     * checked against the three game center kinds, and an entry with any other type is dropped.
     * The highlights fetch starts once, after the loop, and only if a highlights item was added;
     * the list is then bound and laid out in one pass.
     */
    @Override
    protected void buildContent(JSONArray contentData, String contextUrl) {
        boolean hasHighlights = false;
        for (int i=0; i<contentData.length(); i++) {
            JSONObject obj = contentData.optJSONObject(i);
            if (obj != null) {
                BaseDataType bdt = WidgetHelper.create(obj, contextUrl, gcActionListener);
                if (bdt != null) {
                    contentList.add(bdt);
                }
                else {
                    // optString gives an empty string for a missing key, and an empty type matches
                    // none of the branches below, so such an entry adds nothing.
                    String type = obj.optString("type");
                    if (type != null) {
                        if (type.equals("gamecenter_score")) {
                            BaseDataType item = new ScoreItem(obj);
                            contentList.add(item);
                        } else if (type.equals("gamecenter_highlights")) {
                            // Stored before getHighlightsItem runs because the not-available item
                            // keeps this JSON and later reads its "na" image spec;
                            // updateHighlights also reuses it when it rebuilds the slot.
                            m_GameCenterJSON = obj;
                            BaseDataType item = getHighlightsItem();
                            if (item != null) {
                                contentList.add(item);
                                hasHighlights = true;
                            }
                        } else if (type.equals("gamecenter_lastplay")) {
                            // Kept for getRecentPlaysItems, which passes it to the not-available
                            // item both now and on each later update of the recent-plays slot.
                            m_RecetPlaysJSON = obj;
                            BaseDataType item = getRecentPlaysItems();
                            if (item != null) {
                                contentList.add(item);
                                m_HasPlays = true;
                            }
                        }
                    }
                }
            }
        }
        // Placed after the loop so a content list with one highlights entry starts one request
        // rather than one per entry; the item added above is a placeholder until onResponse swaps
        // in real data.
        if (hasHighlights) {
            loadHighlightsItem();
        }

        listAdaptor.Update(contentList);
        doLayout();
    }

    /**
     * Refetches highlights each time the panel resumes, so the strip catches up on plays made
     * while it was away; a pending request is cancelled first by loadHighlightsItem.
     */
    @Override
    public void onResume() {
        super.onResume();

        loadHighlightsItem();
    }

    /**
     * List cell for a ScoreItem that wraps a ScoreView and forwards the item's JSON and flags to
     * it.
     */
    private class GameCenterScoreWidget extends Widget implements ListViewAdapter.ListItemInterface {

        public GameCenterScoreWidget(Context context) {
            super(context);

            m_BackView = new ScoreView(context);
            addView(m_BackView);
        }

        /**
         * The ScoreView fills the whole frame handed to this widget, offset by x and y.
         */
        @Override
        protected void layoutInFrame(int x, int y, int w, int h) {
            m_BackView.layout(x, y,x + w, y + h);
        }

        @Override
        public View getView() {
            return this;
        }

        /**
         * The flags are checked in a fixed order and only one path runs per bind. With both
         * gameChanged and gameEventsChanged set, the first bind clears gameChanged and calls
         * updateOnGameChanged, leaving gameEventsChanged set for the next bind to run updateIcons;
         * a bind with neither flag refreshes the view from the JSON. Clearing a flag here means a
         * later clock tick does not repeat the game-changed refresh.
         */
        @Override
        public void update(BaseDataType data) {
            if (data != null) {
                ScoreItem item = (ScoreItem)data;
                JSONObject contentData = item.data;
                setData(contentData, item.envUrl, item.baseWidth, item.baseHeight, item.listener);

                ScoreView backView = (ScoreView)m_BackView;
                if ( item.gameChanged) {
                    item.gameChanged = false;
                    backView.updateOnGameChanged();
                }
                else if (item.gameEventsChanged) {
                    item.gameEventsChanged = false;
                    backView.updateIcons();
                }
                else {
                    backView.update(contentData);
                }
            }
        }
    }

    /**
     * View-type numbers for this panel's own items, placed directly after the common widget types.
     * If the common count were 10, these would be 11 through 15.
     */
    public enum GameCenterWidgetItem {
        GAME_CENTER_SCORE(WidgetHelper.CommonWidgetItem.getCount() + 1),
        GAME_CENTER_HIGHLIGHT(WidgetHelper.CommonWidgetItem.getCount() + 2),
        GAME_CENTER_HIGHLIGHT_NA(WidgetHelper.CommonWidgetItem.getCount() + 3),
        GAME_CENTER_LAST_PLAY(WidgetHelper.CommonWidgetItem.getCount() + 4),
        GAME_CENTER_LAST_PLAY_NA(WidgetHelper.CommonWidgetItem.getCount() + 5),;

        private final int number;

        GameCenterWidgetItem(int number) {
            this.number = number;
        }

        public int getNumber() {
            return number;
        }

        /**
         * Returns the constant count plus one, so 6 for the five constants; the constructor adds
         * this to the common count to size the adapter's type range, which then reaches one past
         * the highest number above.
         */
        public static int getCount() {
            return GameCenterWidgetItem.values().length + 1;
        }
    }

    /**
     * List item for a "gamecenter_score" entry; its two flags tell the bound GameCenterScoreWidget
     * which kind of refresh to run.
     */
    private class ScoreItem extends WidgetHelper.Item {
        /**
         * Set by updateGameChangedScore and updateGameEventsChangedScore and cleared by
         * GameCenterScoreWidget.update when consumed.
         */
        boolean gameChanged, gameEventsChanged;

        public ScoreItem(JSONObject contentData) {
            // Passes the raw JSON with null as the second and fifth arguments and the fixed
            // numbers 320 and 568 as the third and fourth.
            super(contentData, null, 320d, 568d, null);
        }

        @Override
        public ListItemInterface create(Context context, View.OnClickListener listener) {
            return new GameCenterScoreWidget(context);
        }

        @Override
        public int getType() {
            return GameCenterWidgetItem.GAME_CENTER_SCORE.getNumber();
        }

    }

    /**
     * Game callbacks map to different refresh depths: a game change flags the score item, a clock
     * tick just rebinds, a highlights change refetches over the network, and a recent-plays change
     * rebuilds only that slot.
     */
    Game.Listener m_GameDataListner = new Game.Listener() {
        @Override
        public void onGameChanged() {

            updateGameChangedScore();
        }

        @Override
        public void onClockChanged() {
            updateScoreItem();
        }

        @Override
        public void onHighlightsChanged() {
            loadHighlightsItem();
        }

        @Override
        public void onRecentPlaysChanged() {
            updateRecentPlayItems();
        }

    };

    /**
     * A game-events status change flags the score item so its bind calls updateIcons rather than a
     * full update.
     */
    protected DataActivity.Listener m_GameEventsDataListner = new DataActivity.Listener() {
        @Override
        public void onStatusChanged() {

            updateGameEventsChangedScore();
        }
    };

    /**
     * Event activity changes only rebind the list, leaving the score item to refresh from its
     * JSON.
     */
    protected DataActivity.Listener m_GameDayActivityListner = new DataActivity.Listener() {
        @Override
        public void onStatusChanged() {
            updateScoreItem();
        }
    };

    /**
     * A config update replaces contentData with the "game_center" panel of the new config, or null
     * when no config is loaded, and rebuilds the content through initContent.
     */
    private Configs.Listener m_ConfigsListener = new Configs.Listener() {
        @Override
        public void onConfigsUpdated() {
            Configs.Config config = Configs.getInstance().getConfig();
            JSONObject contentData = config != null ? config.getContentPanel("game_center") : null;
            GameCenterHomePanel.this.contentData = contentData;
            initContent();
        }
    };


    /**
     * Integer tags set on list views and items; Highlight marks the highlights item and AroundNFL
     * doubles as the view type of AroundNFLListItemView.Item.
     */
    static public class Tag {
        public static final int Unknwon = 0;
        public static final int Watch = 1;
        public static final int Plays = 2;
        public static final int Stats = 3;
        public static final int Roster = 4;
        public static final int Updates = 5;
        public static final int Videos = 6;
        public static final int Highlight = 7;
        public static final int Score = 8;
        public static final int RecentPlays = 9;
        public static final int AroundNFL = 10;
    }

    /**
     * JSON of the "gamecenter_highlights" entry, kept for building the not-available highlights
     * item; null until buildContent meets that entry.
     */
    protected JSONObject m_GameCenterJSON = null;

    /**
     * Rebinds and lays out the list unchanged, which makes the score widget's update run with no
     * flag set and refresh from its JSON.
     */
    private void updateScoreItem() {
        listAdaptor.Update(contentList);
        doLayout();
    }

    /**
     * Only the first ScoreItem in the list is flagged; any later ones rebind without the flag.
     */
    private void updateGameChangedScore() {
        for (BaseDataType bdt : contentList) {
            if (bdt instanceof ScoreItem) {
                ((ScoreItem) bdt).gameChanged = true;
                break;
            }
        }
        listAdaptor.Update(contentList);
        doLayout();
    }

    /**
     * Same pattern as updateGameChangedScore but with the events flag, which the bind turns into
     * an icon refresh.
     */
    private void updateGameEventsChangedScore() {
        for (BaseDataType bdt : contentList) {
            if (bdt instanceof ScoreItem) {
                ((ScoreItem) bdt).gameEventsChanged = true;
                break;
            }
        }
        listAdaptor.Update(contentList);
        doLayout();
    }

    protected boolean m_HasPlays = false;
    protected JSONObject m_RecetPlaysJSON = null;

    /**
     * Returns the real recent-plays pager when Game has at least one recent play, and otherwise a
     * not-available item whose message depends on event status. With Game's singleton missing, the
     * plays count as absent and the not-available path runs.
     */
    private BaseDataType getRecentPlaysItems() {
        BaseDataType item = null;
        Game.Plays recentPlays = Game.getInstance() != null ? Game.getInstance().getRecentPlays() : null;
        if (recentPlays != null && recentPlays.size() > 0) {
            item = new RecentPlaysListItemView.Item(recentPlays, this);
        }
        else {
            // Defaults to Unset when the activity singleton is missing, which sends the choice
            // below to the second message.
            int gamcenterStatus = EventActivity.Status.Unset;
            if (EventActivity.getInstance() != null) {
                gamcenterStatus = EventActivity.getInstance().getStatus();
            }

            GameEvents.GameEvent ge = null;
            if (GameEvents.getInstance() != null) {
                ge = GameEvents.getInstance().getNextEvent();
            }
            String message = null;
            // The first message needs both a status at or above PreEventUnknown and a known next
            // event; either one missing selects the second message.
            if (gamcenterStatus >= EventActivity.Status.PreEventUnknown && ge != null) {
                message = "No Plays yet. Return throughout the event for plays.";
            }
            else {
                message = "Event plays appear here while attending an event at Stadium";
            }
            // The tag 0 matches Tag.Unknwon, so a tap on this cell carries no Game.Play and
            // onClick ignores it.
            item = new NARecentPlayListItemView.Item(m_RecetPlaysJSON, message, 0);
        }
        return item;
    }

    /**
     * Swaps the first recent-plays slot, real or not-available, for a freshly built item and
     * rebinds. If the list holds no such slot, for example when the content had no
     * "gamecenter_lastplay" entry, nothing changes and no rebind happens.
     */
    private void updateRecentPlayItems() {
        BaseDataType newPlays = getRecentPlaysItems();

        if (newPlays != null) {
            for (int i=0; i < contentList.size(); i++) {
                BaseDataType bdt = contentList.getItem(i);
                if (isRecentItem(bdt)) {
                    contentList.set(i, newPlays);
                    listAdaptor.Update(contentList);
                    doLayout();
                    return;
                }
            }
        }
    }

    /**
     * Both recent-plays item kinds count, so the slot can flip between the pager and the
     * not-available message as plays come and go.
     */
    private boolean isRecentItem(BaseDataType bdt) {
        boolean retCode = false;
        if (bdt instanceof RecentPlaysListItemView.Item || bdt instanceof NARecentPlayListItemView.Item) {
            retCode = true;
        }
        return retCode;
    }

    /**
     * Same decision as getRecentPlaysItems, but fed by m_Highlights from the last network response
     * instead of Game, and with highlights wording.
     */
    private BaseDataType getHighlightsItem() {
        BaseDataType item = null;
        if (m_Highlights != null && m_Highlights.size() > 0) {
            item = new GameCenterHighlightsListItemView.Item(Tag.Highlight, m_Highlights, this);
        }
        else {
            int gamcenterStatus = EventActivity.Status.Unset;
            if (EventActivity.getInstance() != null) {
                gamcenterStatus = EventActivity.getInstance().getStatus();
            }

            GameEvents.GameEvent ge = null;
            if (GameEvents.getInstance() != null) {
                ge = GameEvents.getInstance().getNextEvent();
            }
            String message = null;
            // The first message needs a status at or above PreEventUnknown and a known next event;
            // otherwise the second message is used.
            if (gamcenterStatus >= EventActivity.Status.PreEventUnknown && ge != null) {
                message = "No Highlights yet. Return throughout the event for highlights.";
            }
            else {
                message = "Keep track of game stats while attending a game at Stadium.";
            }
            item = new GameCenterNAHighlightsListItemView.Item(m_GameCenterJSON, message, 0);
        }
        return item;
    }

    /**
     * Keeps at most one highlights request alive: cancelling the previous one stops Volley from
     * delivering its response, so an older reply cannot overwrite a newer one.
     */
    protected void loadHighlightsItem() {
        if (m_Request != null) {
            m_Request.cancel();
        }

        // The request is built with this panel as its response listener, so a successful reply
        // lands in onResponse.
        m_Request = new Game.Plays.Request(Game.Plays.getHighlightsUrl(), this);
        Requests.getInstance().getQueue().add(m_Request);
    }

    /**
     * Clears the request marker first so a later loadHighlightsItem does not cancel a finished
     * request, then stores the plays and swaps the highlights slot; a null or empty response puts
     * the not-available item there.
     */
    @Override
    public void onResponse(Game.Plays highlights) {
        m_Request = null;
        m_Highlights = highlights;

        updateHighlights();
    }

    /**
     * Replaces only the first highlights slot and rebinds; with no highlights slot in the list the
     * response is stored but nothing is redrawn until a rebuild.
     */
    private void updateHighlights() {
        BaseDataType newHighlights = getHighlightsItem();
        if (newHighlights != null) {
            for (int i=0; i < contentList.size(); i++) {
                BaseDataType bdt = contentList.getItem(i);
                if (isHighligthsItem(bdt)) {
                    contentList.set(i, newHighlights);
                    listAdaptor.Update(contentList);
                    doLayout();
                    return;
                }
            }
        }
    }

    /**
     * Matches either highlights item kind so the slot can switch both ways between data and the
     * not-available message.
     */
    private boolean isHighligthsItem(BaseDataType bdt) {
        boolean retCode = false;
        if (bdt instanceof GameCenterNAHighlightsListItemView.Item || bdt instanceof GameCenterHighlightsListItemView.Item) {
            retCode = true;
        }
        return retCode;
    }


    /**
     * Full-width cell showing one tappable image; the click listener sits on the icon, not the
     * cell, so only taps on the image reach it.
     */
    public static class WatchLiveListItemView extends ListItemView {
        protected int m_ContentH = 200;
        protected int m_OuterGutterX = 10;
        protected int m_InnerGutterX = 15;
        protected ImageView m_IconViewPlay = Utils.Icon.create(this, R.drawable.game_center_watchlive, ImageView.ScaleType.FIT_CENTER);


        public WatchLiveListItemView(Context context, View.OnClickListener listener) {
            super(context);

            m_IconViewPlay.setOnClickListener(listener);
        }

        /**
         * Width comes from the parent spec and height from a fixed content height of 200 scaled by
         * the app view height and screen density, so the cell height does not follow the width.
         */
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int w = MeasureSpec.getSize(widthMeasureSpec);
            int h = Screen.ddpY(Utils.AppView.getViewHeight(m_ContentH));

            setMeasuredDimension(w, h);
        }

        /**
         * The icon takes the full height and the width minus an outer gutter on each side;
         * Math.max keeps the width at zero rather than negative when the cell is narrower than two
         * gutters. For a width of 300 and a scaled gutter of 15, the icon spans 15 to 285.
         */
        @Override
        protected void doLayout(int w, int h) {
            int x = 0;
            int y = 0;
            int dX = 0;
            int dY = 0;
            int dW = 0;
            int dH = 0;

            int outerGutterX = Screen.ddpX(m_OuterGutterX);

            dY = y;
            dH = h;
            dX = x + outerGutterX;
            dW = Math.max(w - (2 * outerGutterX), 0);
            m_IconViewPlay.layout(dX, dY, dX + dW, dY + dH);
        }

        /**
         * Puts the item's tag on both the icon and the cell so the click listener can tell which
         * entry was tapped, whichever view receives the tap.
         */
        @Override
        public void update(BaseDataType data) {
            if (data != null && data instanceof Item) {
                Item item = (Item)data;

                m_IconViewPlay.setTag(item.m_Tag);
                setTag(item.m_Tag);

                doLayout();
            }
        }

        private static class Item extends BaseDataType {
            public int m_Tag;

            public Item(int tag) {
                m_Tag = tag;
            }

            @Override
            public ListItemView create(Context context, View.OnClickListener listener) {
                return new WatchLiveListItemView(context, listener);
            }

            /**
             * Uses the fixed view type 3 rather than a GameCenterWidgetItem number.
             */
            @Override
            public int getType() {
                return 3;
            }
        }
    }

    /**
     * Same layout and tagging as WatchLiveListItemView, with a content height of 210 and a
     * different image.
     */
    public static class AroundNFLListItemView extends ListItemView {
        protected int m_ContentH = 210;
        protected int m_OuterGutterX = 10;
        protected int m_InnerGutterX = 15;
        protected ImageView m_IconViewPlay = Utils.Icon.create(this, R.drawable.menu_around_nfl, ImageView.ScaleType.FIT_CENTER);


        public AroundNFLListItemView(Context context, View.OnClickListener listener) {
            super(context);

            m_IconViewPlay.setOnClickListener(listener);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int w = MeasureSpec.getSize(widthMeasureSpec);
            int h = Screen.ddpY(Utils.AppView.getViewHeight(m_ContentH));

            setMeasuredDimension(w, h);
        }

        @Override
        protected void doLayout(int w, int h) {
            int x = 0;
            int y = 0;
            int dX = 0;
            int dY = 0;
            int dW = 0;
            int dH = 0;

            int outerGutterX = Screen.ddpX(m_OuterGutterX);

            dY = y;
            dH = h;
            dX = x + outerGutterX;
            dW = Math.max(w - (2 * outerGutterX), 0);
            m_IconViewPlay.layout(dX, dY, dX + dW, dY + dH);
        }

        @Override
        public void update(BaseDataType data) {
            if (data != null && data instanceof Item) {
                Item item = (Item)data;

                m_IconViewPlay.setTag(item.m_Tag);
                setTag(item.m_Tag);

                doLayout();
            }
        }

        private static class Item extends BaseDataType {
            public int m_Tag;

            public Item(int tag) {
                m_Tag = tag;
            }

            @Override
            public ListItemView create(Context context, View.OnClickListener listener) {
                return new AroundNFLListItemView(context, listener);
            }

            @Override
            public int getType() {
                return Tag.AroundNFL;
            }
        }
    }

    /**
     * Rounded white card with an icon, a title and a trailing arrow, all vertically centered; the
     * whole cell is clickable and tagged with the item's tag.
     */
    public static class ActionEntryListItemView extends ListItemView {
        protected int m_BackPanelRadius = 5;
        protected int m_ContentH = 90;
        protected int m_OuterGutterX = 10;
        protected int m_InnerGutterX = 15;

        protected View m_BackPanel = RoundedRectControl.create(this, m_BackPanelRadius, Color.WHITE);
        protected ImageView m_IconView = Utils.Icon.create(this);
        protected TextView m_TitleView = Utils.Label.create(this, "", 24, 0xFF191919, Font.Style.Regular);
        protected ImageView m_ArrowView = Utils.Icon.create(this, R.drawable.next_indicator_g_08x13);


        public ActionEntryListItemView(Context context, View.OnClickListener listner) {
            super(context);

            setOnClickListener(listner);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int w = MeasureSpec.getSize(widthMeasureSpec);
            int h = Screen.ddpY(Utils.AppView.getViewHeight(m_ContentH));

            setMeasuredDimension(w, h);
        }

        /**
         * The back panel spans the cell minus outer gutters; icon, title and arrow are then placed
         * inside it starting an inner gutter from its left edge.
         */
        @Override
        protected void doLayout(int w, int h) {
            int x = 0;
            int y = 0;
            int dX = 0;
            int dY = 0;
            int dW = 0;
            int dH = 0;

            int outerGutterX = Screen.ddpX(m_OuterGutterX);
            int innerGutterX = Screen.ddpX(m_InnerGutterX);


            dY = y;
            dH = h;
            dX = x + outerGutterX;
            dW = Math.max(w - (2 * outerGutterX), 0);
            m_BackPanel.layout(dX, dY, dX + dW, dY + dH);

            // content area inside the back panel
            x = dX + innerGutterX;
            w = Math.max(dW - 2 * innerGutterX, 0);

            // Measuring with zero specs leaves the icon unconstrained, so it lays out at its
            // image's natural size.
            m_IconView.measure(0, 0);
            dH = m_IconView.getMeasuredHeight();
            dW = m_IconView.getMeasuredWidth();
            dX = x;
            dY = y + (h - dH) / 2;
            m_IconView.layout(dX, dY,dX + dW, dY + dH);
            int iW = dW;

            m_ArrowView.measure(0, 0);
            int aW = m_ArrowView.getMeasuredWidth();
            int aH = m_ArrowView.getMeasuredHeight();

            // The title gets what remains after the icon, the arrow and two inner gutters. With a
            // content width of 280, a 40-wide icon, an 8-wide arrow and gutters of 15, the title
            // gets 280 - 40 - 15 - 8 - 15 = 202.
            int w2 = Math.max(w - iW - innerGutterX - aW - innerGutterX,0);
            m_TitleView.measure(MeasureSpec.makeMeasureSpec(w2, MeasureSpec.AT_MOST), 0 );
            dW = w2;
            dH = m_TitleView.getMeasuredHeight();
            dX = x + iW + innerGutterX;
            dY = y + (h - dH) / 2;
            m_TitleView.layout(dX, dY, dX + dW, dY + dH);
            // The arrow starts where the title's allotted width ends, not where its text ends, so
            // it stays at the same x whatever the title length.
            dX += dW;
            dY = y + (h - aH) / 2;
            m_ArrowView.layout(dX, dY, dX + aW, dY + aH);
        }

        @Override
        public void update(BaseDataType data) {
            if (data != null && data instanceof ActionEntryListItemView.Item) {
                ActionEntryListItemView.Item item = (ActionEntryListItemView.Item)data;

                m_TitleView.setText(item.m_Title);
                m_IconView.setImageResource(item.m_Icon);
                setTag(item.m_Tag);

                doLayout();
            }
        }

        private static class Item extends BaseDataType {
            public int m_Tag;
            public String m_Title;
            public int m_Icon;

            public Item(int tag, String title, int icon) {
                m_Tag = tag;
                m_Title = title;
                m_Icon = icon;
            }

            @Override
            public ListItemView create(Context context, View.OnClickListener listener) {
                return new ActionEntryListItemView(context, listener);
            }

            /**
             * Uses the fixed view type 5.
             */
            @Override
            public int getType() {
                return 5;
            }
        }
    }

    /**
     * Centered bold title row whose height follows the scaled content height of 50.
     */
    public static class HeadingListItemView extends ListItemView {
        protected int m_ContentH = 50;
        protected int m_OuterGutterX = 10;
        protected int m_InnerGutterX = 15;

        protected TextView m_TitleView;


        public HeadingListItemView(Context context, View.OnClickListener listener) {
            super(context, listener);

            setOnClickListener(listener);

            m_TitleView = Utils.Label.create(this, "", 24, 0xFF000000, Font.Style.Bold, Gravity.CENTER);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int w = MeasureSpec.getSize(widthMeasureSpec);
            int h = Screen.ddpY(Utils.AppView.getViewHeight(m_ContentH));

            setMeasuredDimension(w, h);
        }

        @Override
        protected void doLayout(int w, int h) {
            int x = 0;
            int y = 0;
            int dX = 0;
            int dY = 0;
            int dW = 0;
            int dH = 0;

            int innerGutterX = Screen.ddpX(m_InnerGutterX);

            // The title starts at the left edge and loses only one inner gutter, taken from the
            // right, before being centered vertically.
            dW = Math.max(w  - innerGutterX, 0);
            m_TitleView.measure(MeasureSpec.makeMeasureSpec(dW, MeasureSpec.AT_MOST), 0 );
            dH = m_TitleView.getMeasuredHeight();
            dX = x;
            dY = y + (h - dH) / 2;
            m_TitleView.layout(dX, dY, dX + dW, dY + dH);
        }

        @Override
        public void update(BaseDataType data) {
            if (data != null && data instanceof HeadingListItemView.Item) {
                HeadingListItemView.Item item = (HeadingListItemView.Item)data;
                m_TitleView.setText(item.m_Title);
                setTag(item.m_Tag);

                doLayout();
            }
        }

        private static class Item extends BaseDataType {
            public int m_Tag;
            public String m_Title;

            public Item(int tag, String title) {
                m_Tag = tag;
                m_Title = title;
            }

            @Override
            public ListItemView create(Context context, View.OnClickListener listener) {
                return new HeadingListItemView(context, listener);
            }

            /**
             * Uses the fixed view type 4.
             */
            @Override
            public int getType() {
                return 4;
            }
        }
    }

    /**
     * Horizontal pager of RecentPlayView pages, one per play held by the bound item, which keeps
     * at most two plays.
     */
    public static class RecentPlaysListItemView extends ListItemView {
        protected float m_ContentHeightRatio = 1.05F;
        protected Game.Plays m_RecentPlays;
        protected boolean m_Scrolling;

        View.OnClickListener m_Listener = null;
        public RecentPlaysListItemView(Context context, View.OnClickListener listner) {
            super(context);
            m_Listener = listner;
            m_RecentPlaysViewPager = new ViewPager(getContext());

            m_RecentPlaysViewPager.setAdapter(m_RecentPlaysPagerAdapter);
            m_RecentPlaysViewPager.setOnPageChangeListener(m_RecentPlaysPageChangeListener);

            addView(m_RecentPlaysViewPager);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int w = MeasureSpec.getSize(widthMeasureSpec);
            // Height follows width with a 1.05 ratio, so a 320-wide cell is 336 tall;
            // RecentPlayView uses the same ratio so each page fills the pager.
            int h = Math.round(w * m_ContentHeightRatio);

            setMeasuredDimension(w, h);
        }

        @Override
        protected void doLayout(int w, int h) {
            int x = 0;
            int y = 0;
            int dX = 0;
            int dY = 0;
            int dW = 0;
            int dH = 0;

            dX = x;
            dY = y;
            dW = w;
            dH = h;

            // The pager is measured exactly at the cell size before layout so its pages receive
            // the full width and height.
            m_RecentPlaysViewPager.measure(MeasureSpec.makeMeasureSpec(dW, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(dH, MeasureSpec.EXACTLY));
            m_RecentPlaysViewPager.layout(dX, dY, dX + dW, dY + dH);
        }

        public Game.Plays getRecentPlays() {
            return m_RecentPlays;
        }

        /**
         * Notifying the adapter makes the pager rebuild pages because getItemPosition answers
         * POSITION_NONE for every page.
         */
        void setRecentPlays(Game.Plays recentPlays) {
            this.m_RecentPlays = recentPlays;

            m_RecentPlaysPagerAdapter.notifyDataSetChanged();

            doLayout();
        }

        /**
         * Assumes the bound data is this class's Item; the plays are taken from the item, not from
         * Game directly.
         */
        @Override
        public void update(BaseDataType data) {
            Item item = (Item)data;
            setRecentPlays(item.m_RecentPlays);
            doLayout();
        }

        protected ViewPager m_RecentPlaysViewPager;

        /**
         * Pages are RecentPlayView instances recycled through a free set: destroyItem parks a
         * removed view there and instantiateItem takes one back before creating a new view.
         */
        protected PagerAdapter m_RecentPlaysPagerAdapter = new PagerAdapter() {

            // Holds views detached from the pager; each view sits either here or in the pager,
            // never in both.
            protected HashSet<RecentPlayView> m_FreeRecentPlaysViews = new HashSet<>();

            @Override
            public int getCount() {
                return (m_RecentPlays != null) ? m_RecentPlays.size() : 0;
            }

            // Binds a reused or new view to the play at position, or to null when the position
            // falls outside the list, sets its arrows and adds it to the container. Arrows are
            // hidden while a drag is in progress; otherwise page 0 gets only a next arrow when a
            // second play exists.
            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                RecentPlayView view = null;
                Iterator<RecentPlayView> freeViews = m_FreeRecentPlaysViews.iterator();
                if (freeViews.hasNext()) {
                    view = freeViews.next();
                    freeViews.remove();
                }
                else {
                    view = new RecentPlayView(container.getContext(), m_Listener);
                }

                Game.Play play = null;
                if (m_RecentPlays != null && position >=0 && position < m_RecentPlays.size()) {
                    play = m_RecentPlays.get(position);
                }
                view.setPlay(play, position);

                view.setPrevAvailable(!m_Scrolling && m_RecentPlays != null && position > 0);
                view.setNextAvailable(!m_Scrolling && m_RecentPlays != null && (position + 1) < m_RecentPlays.size());

                view.activate();
                container.addView(view);
                return view;
            }

            // Deactivates the page, returns it to the free set and removes it from the container;
            // objects that are not RecentPlayView are ignored.
            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                RecentPlayView view = (object != null && object instanceof RecentPlayView) ? (RecentPlayView)object : null;
                if (view != null) {
                    view.deactivate();
                    m_FreeRecentPlaysViews.add(view);
                    container.removeView(view);
                }
            }

            // instantiateItem returns the page view itself as the key, so identity of view and key
            // is the match.
            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view.equals(object);
            }

            // No pager state is saved, so after a restore the pager starts again from its first
            // page.
            @Override
            public Parcelable saveState() {
                return null;
            }

            // POSITION_NONE marks every page as gone on notifyDataSetChanged, which forces
            // ViewPager to destroy and reinstantiate all pages with the new plays.
            @Override
            public int getItemPosition(Object object) {
                return POSITION_NONE;
            }
        };

        protected ViewPager.OnPageChangeListener m_RecentPlaysPageChangeListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                doLayout();
            }

            // Arrows are hidden only while the user drags; on settling or idle they are shown
            // again according to each page's position.
            @Override
            public void onPageScrollStateChanged(int state) {
                m_Scrolling = (state == ViewPager.SCROLL_STATE_DRAGGING);
                showPageNav();
            }
        };

        /**
         * Recomputes arrows for the pages currently attached to the pager, locating each page's
         * play by identity; a page whose play is not found gets no arrows.
         */
        protected void showPageNav() {
            for (int i = 0; i < m_RecentPlaysViewPager.getChildCount(); i++) {
                View v = m_RecentPlaysViewPager.getChildAt(i);
                if (v instanceof RecentPlayView) {
                    RecentPlayView prv = (RecentPlayView)v;
                    int pi = getPlayIndex(prv.getPlay());
                    prv.setPrevAvailable(!m_Scrolling && (m_RecentPlays != null && pi != -1 && pi > 0));
                    prv.setNextAvailable(!m_Scrolling && (m_RecentPlays != null && pi != -1 && (pi + 1) < m_RecentPlays.size()));
                }
            }
        }

        /**
         * Compares by reference, so an equal but distinct Play object is not found; returns -1 for
         * a null play or no match.
         */
        protected int getPlayIndex(Game.Play play) {
            int retCode = -1;
            if (play != null) {
                for (int i = 0; i < m_RecentPlays.size(); i++) {
                    if (m_RecentPlays.get(i) == play) {
                        retCode = i;
                        break;
                    }
                }
            }
            return retCode;
        }

        /**
         * Data for the recent-plays pager; it keeps the panel as the listener so play buttons on
         * its pages call back into the panel.
         */
        private static class Item extends BaseDataType {
            private View.OnClickListener listener;

            private Game.Plays m_RecentPlays;

            public Item(Game.Plays recentPlays, View.OnClickListener listener) {
                setPlays(recentPlays);
                this.listener = listener;
            }

            /**
             * Keeps at most the first two plays: five plays become a new list holding plays 0 and
             * 1, while a list of two or fewer is kept as the same object.
             */
            public void setPlays(Game.Plays plays) {
                if (plays.size() > 2) {
                    m_RecentPlays = new Game.Plays();
                    m_RecentPlays.add(plays.get(0));
                    m_RecentPlays.add(plays.get(1));
                }
                else {
                    m_RecentPlays = plays;
                }
            }

            /**
             * Ignores the listener argument and passes the stored one, so taps reach the object
             * given to the Item's constructor.
             */
            @Override
            public ListItemView create(Context context, View.OnClickListener listener) {
                return new RecentPlaysListItemView(context, this.listener);
            }

            @Override
            public int getType() {
                return GameCenterWidgetItem.GAME_CENTER_LAST_PLAY.getNumber();
            }
        }

    }

    /**
     * One page of the recent-plays pager: a darkened video still with play button, flag icons,
     * paging arrows and a status banner over it, and title, down/yardline and description text
     * below.
     */
    public static class RecentPlayView extends BaseView {
        /**
         * Height-to-width ratio of the video still, so a 320-wide page shows a 180-tall image.
         */
        public static final float m_VideoImageRatio = 0.5625F;
        public static final int m_PlayButtonSize = 50;
        public static final int m_SplitterH = 1;
        public static final int m_ContentInnerGutterY = 25;
        protected float m_ContentHeightRatio = 1.05F;
        protected int m_TitleLayerH = 60;
        protected int m_OuterGutterX = 10;
        protected int m_InnerGutterX = 20;
        protected int m_OuterGutterY = 40;

        protected static final int m_PaneGutterX = 6;
        protected static final int m_PaneGutterY = 6;

        protected View m_BackPanel;
        protected int m_BackPanelRadius = 5;
        protected ImageControl m_VideoImageControl;
        protected ImageButtonControl m_PlayButton;
        protected TextView m_TitleView;
        protected TextView m_InfoHighlightView;
        protected TextView m_DescriptionView;
        protected ImageView m_NextArrowView;
        protected ImageView m_PrevArrowView;
        protected Game.Play m_Play = null;
        protected int m_PlayIndex = 0;
        protected TextIndicatorControl m_StatusIndicatorControl;
        protected ImageView m_FlagImageView1;
        protected ImageView m_FlagImageView2;
        protected ImageView m_FlagImageView3;
        protected ImageView m_FlagImageView4;
        protected boolean m_PlayInProgress = false;

        protected boolean m_NeedsUpdate = false;

        public RecentPlayView(Context context, View.OnClickListener listener) {
            super(context);

            m_BackPanel = RoundedRectControl.create(this, m_BackPanelRadius, Color.WHITE);
            m_VideoImageControl = ImageControl.create(this, ImageView.ScaleType.CENTER_CROP, 0xFFE2E4E5);
            m_VideoImageControl.makeDarker();
            // The image control is allowed three retries when loading the still.
            m_VideoImageControl.setRetryCount(3);

            m_FlagImageView1 = Utils.Icon.create(this, ImageView.ScaleType.CENTER_CROP);
            m_FlagImageView2 = Utils.Icon.create(this, ImageView.ScaleType.CENTER_CROP);
            m_FlagImageView3 = Utils.Icon.create(this, ImageView.ScaleType.CENTER_CROP);
            m_FlagImageView4 = Utils.Icon.create(this, ImageView.ScaleType.CENTER_CROP);

            m_PlayButton = ImageButtonControl.create(this, R.drawable.video_play_button_t_40x40);
            m_PlayButton.setOnClickListener(listener);

            // This label is created with the context and not this view as parent, then handed to
            // the status indicator that shows it.
            TextView iv = Utils.Label.create(getContext(), "", (!Screen.isSmall()) ? 24 : 15, 0xFFF2F2F2, Font.Style.Bold, Gravity.CENTER, false);
            m_StatusIndicatorControl = TextIndicatorControl.create(this, iv, 0xFFAA0000);

            m_TitleView = Utils.Label.create(this, "", (!Screen.isSmall()) ? 28 : 22, 0xFF595959, Font.Style.Bold, true);
            m_InfoHighlightView = Utils.Label.create(this, "", (!Screen.isSmall()) ? 22 : 19, 0xFF595959, Font.Style.Bold, Gravity.CENTER_VERTICAL | Gravity.LEFT);
            m_DescriptionView = Utils.Label.create(this, "", (!Screen.isSmall()) ? 18 : 17, 0xFF7F7F7F, Font.Style.Book, true);

            m_NextArrowView = Utils.Icon.create(this);
            m_PrevArrowView = Utils.Icon.create(this);

         }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int w = MeasureSpec.getSize(widthMeasureSpec);
            int h = Math.round(w * m_ContentHeightRatio);

            setMeasuredDimension(w, h);
        }

        /**
         * Stacks the still at the top, overlays arrows, flags, play button and status banner on
         * it, and lays out the text block below it.
         */
        @Override
        protected void doLayout(int w, int h) {
            int x = 0;
            int y = 0;
            int dX = 0;
            int dY = 0;
            int dW = 0;
            int dH = 0;

            dX = x;
            dY = y;
            dW = w;
            dH = h;
            m_BackPanel.layout(dX, dY, dX + dW, dY + dH);

            dW = w;
            // videoH is reused by the overlays below, which center on the still rather than the
            // whole page.
            dH = Math.round(dW * m_VideoImageRatio);
            int videoH = dH;
            m_VideoImageControl.measure(MeasureSpec.makeMeasureSpec(dW, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(dH, MeasureSpec.EXACTLY));
            m_VideoImageControl.layout(x, y, x + dW, y + dH);

            int outerGutterX = Screen.ddpX(m_OuterGutterX);

            m_NextArrowView.measure(0, 0);
            dW = m_NextArrowView.getMeasuredWidth();
            dH = m_NextArrowView.getMeasuredHeight();
            // Next arrow sits at the right, inside the outer gutter, and is vertically centered on
            // the still; the previous arrow mirrors it at the left.
            dX = w - outerGutterX - dW;
            dY = videoH / 2 - dH / 2;
            m_NextArrowView.layout(dX, dY, dX + dW, dY + dH);

            m_PrevArrowView.measure(0, 0);
            dW = m_PrevArrowView.getMeasuredWidth();
            dH = m_PrevArrowView.getMeasuredHeight();
            dX = x + outerGutterX;
            dY = videoH / 2 - dH / 2;
            m_PrevArrowView.layout(dX, dY, dX + dW, dY + dH);

            int paneGutterX = Screen.ddpX(m_PaneGutterX);
            int paneGutterY = Screen.ddpY(m_PaneGutterY);

            // Four 39-unit squares placed left to right from the top-left pane gutter; hidden
            // flags still keep their slot, so visible ones fill from the left only because
            // applyContent assigns images in order.
            dW = Screen.ddpX(39);
            dH = Screen.ddpY(39);
            dY = y + paneGutterY;
            dX = x + paneGutterX;
            m_FlagImageView1.layout(dX, dY, dX + dW, dY + dH);
            dX += dW;
            m_FlagImageView2.layout(dX, dY, dX + dW, dY + dH);
            dX += dW;
            m_FlagImageView3.layout(dX, dY, dX + dW, dY + dH);
            dX += dW;
            m_FlagImageView4.layout(dX, dY, dX + dW, dY + dH);

            // The play button is centered on the still at a scaled size of 50.
            dW = Screen.ddpX(m_PlayButtonSize);
            dH = Screen.ddpY(m_PlayButtonSize);
            dX = x + (w - dW) / 2;
            dY = y + (videoH - dH) / 2;
            m_PlayButton.layout(dX, dY, dX + dW, dY + dH);


            // The status banner may use at most 85 percent of the width, starts at the left edge
            // and sits flush with the bottom of the still.
            m_StatusIndicatorControl.measure(MeasureSpec.makeMeasureSpec((int)(w * 0.85), MeasureSpec.AT_MOST), 0 );
            dW = m_StatusIndicatorControl.getMeasuredWidth();
            dH = m_StatusIndicatorControl.getMeasuredHeight();
            dY = y + videoH - dH;
            m_StatusIndicatorControl.layout(x, dY, x + dW, dY + dH);


            // Text begins one percent of the page height below the still, with the same gap
            // between rows; for a height of 336 the gap is 3.
            dY = y + videoH + (int)(h * 0.01);
            dX = x + Screen.ddpX(m_InnerGutterX);
            dW = Math.max(w - 2 * Screen.ddpX(m_InnerGutterX), 0);

            dH = 0;
            // An empty title is not measured or placed, so dH stays 0 and the info line moves up
            // to the title's spot.
            if (m_TitleView.getText().length() > 0) {
                m_TitleView.measure(MeasureSpec.makeMeasureSpec(dW, MeasureSpec.EXACTLY), 0);
                dH = m_TitleView.getMeasuredHeight();
                m_TitleView.layout(dX, dY, dX + dW, dY + dH);
            }
            dY += dH + (int) (h * 0.01);

            m_InfoHighlightView.measure(MeasureSpec.makeMeasureSpec(dW, MeasureSpec.EXACTLY), 0);
            dH = m_InfoHighlightView.getMeasuredHeight();
            m_InfoHighlightView.layout(dX, dY, dX + dW, dY + dH);
            dY += dH + (int)(h * 0.01);

            m_DescriptionView.measure(MeasureSpec.makeMeasureSpec(dW, MeasureSpec.EXACTLY), 0);
            dH = m_DescriptionView.getMeasuredHeight();
            m_DescriptionView.layout(dX, dY, dX + dW, dY + dH);

        }


        public void activate() {

        }

        public void deactivate() {
        }

        /**
         * Showing the arrow also resets its image, so a reused view always shows the correct
         * drawable.
         */
        public void setNextAvailable(boolean next) {
            if (next) {
                m_NextArrowView.setImageResource(R.drawable.next_indicator_g_10x19);
                m_NextArrowView.setVisibility(View.VISIBLE);
            }
            else {
                m_NextArrowView.setVisibility(View.GONE);
            }

        }

        public void setPrevAvailable(boolean prev) {
            if (prev) {
                m_PrevArrowView.setImageResource(R.drawable.prev_indicator_g_10x19);
                m_PrevArrowView.setVisibility(View.VISIBLE);
            }
            else {
                m_PrevArrowView.setVisibility(View.GONE);
            }
        }

        /**
         * Pending timer that re-runs checkPlayReady when the first video's delay runs out;
         * replaced on every check.
         */
        protected Timer m_PlayDelayTimer;
        /**
         * Shows the play button only when the play has a guid, at least one video, and the first
         * video's delay has passed. Play time and delay are treated as seconds: with time 1000 and
         * delay 30 the video is ready at 1,030,000 ms, so at 1,010,000 ms the button hides and a
         * timer fires 20,000 ms later. A zero time or zero delay counts as ready at once.
         */
        protected void checkPlayReady() {
            if (m_PlayDelayTimer != null) {
                m_PlayDelayTimer.cancel();
                m_PlayDelayTimer = null;
            }

            Game.VideoFeed vf = (m_Play != null && m_Play.getGuid() != null && m_Play.getVideos().size() > 0 ) ? m_Play.getVideos().get(0) : null;
            if (vf != null) {
                if (m_Play.getTime() > 0 && vf.getDelay() > 0 && System.currentTimeMillis() < (m_Play.getTime() + vf.getDelay()) * 1000L) {
                    if (m_PlayDelayTimer == null) {
                        m_PlayDelayTimer = new Timer();
                        try {
                            // re-check once the video delay has elapsed
                            m_PlayDelayTimer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    // The timer runs on its own thread, so the re-check is posted
                                    // to the UI thread before it touches views.
                                    Utils.Thread.runOnUiThread(getContext(), new Runnable() {
                                        @Override
                                        public void run() {
                                            checkPlayReady();
                                        }
                                    });
                                }
                            }, (m_Play.getTime() + vf.getDelay()) * 1000L - System.currentTimeMillis());
                        }
                        catch (IllegalArgumentException iae) {
                        }
                    }

                    m_PlayButton.setVisibility(View.GONE);
                } else {
                    m_PlayButton.setVisibility(View.VISIBLE);
                }
            }
            else {
                m_PlayButton.setVisibility(View.GONE);
            }

        }

        public Game.Play getPlay() {
            return m_Play;
        }

        /**
         * Tagging the play button with the play lets the panel's onClick find the Game.Play when
         * the button is tapped.
         */
        public void setPlay(Game.Play play, int playIndex) {
            m_Play = play;
            m_PlayIndex = playIndex;
            m_PlayButton.setTag(play);

            update();
        }

        /**
         * A null play leaves the previous content in place and only relays out; a real play tags
         * the page, refreshes every field and fades the still in over three seconds.
         */
        public void update() {
            if (m_Play != null) {
                setTag(m_Play);
                applyContent();

                Animation anim = new AlphaAnimation(0.0f, 1.0f);
                anim.setDuration(3000);
                anim.setInterpolator(new AccelerateInterpolator());
                m_VideoImageControl.startAnimation(anim);
            }
            doLayout();
        }


        /**
         * Fills every field from m_Play: flags, play button state, status banner, title line, info
         * line and description, then relays out.
         */
        @SuppressLint("DefaultLocale")
        protected void applyContent() {
            m_VideoImageControl.update(m_Play != null ? m_Play.getImage() : null);

            // All flags are hidden first so a recycled view does not keep flags from its previous
            // play.
            m_FlagImageView1.setVisibility(View.GONE);
            m_FlagImageView2.setVisibility(View.GONE);
            m_FlagImageView3.setVisibility(View.GONE);
            m_FlagImageView4.setVisibility(View.GONE);

            ImageView[] fivs = { m_FlagImageView1, m_FlagImageView2, m_FlagImageView3, m_FlagImageView4 };
            int fivi = 0;

            // Flags fill slots in the order penalty, injury, challenge, review; a play with only
            // injury and review shows injury in slot 1 and review in slot 2.
            if (m_Play.getHasPenalty()) {
                fivs[fivi].setImageResource(R.drawable.play_flag_penalty);
                fivs[fivi].setVisibility(View.VISIBLE);
                fivi++;
            }
            if (m_Play.getHasInjury()) {
                fivs[fivi].setImageResource(R.drawable.play_flag_injury);
                fivs[fivi].setVisibility(View.VISIBLE);
                fivi++;
            }
            if (m_Play.getHasChallenge()) {
                fivs[fivi].setImageResource(R.drawable.play_flag_challenge);
                fivs[fivi].setVisibility(View.VISIBLE);
                fivi++;
            }
            if (m_Play.getHasReview()) {
                fivs[fivi].setImageResource(R.drawable.play_flag_review);
                fivs[fivi].setVisibility(View.VISIBLE);
            }

            checkPlayReady();
            m_StatusIndicatorControl.setText(getStatusText());
            m_StatusIndicatorControl.setVisibility(m_Play != null ? View.VISIBLE : View.GONE);

            String labelTxt = "";

            String title = (m_Play != null) ? m_Play.getTitle() : null;

            if (Utils.Str.lenght(title) > 0) {
                labelTxt += title.toUpperCase();
            }

            // A missing yards value counts as zero, and zero yards adds nothing to the title.
            Integer yg = (m_Play != null) ? m_Play.getYardsGained() : null;
            int yardsGanied = (yg != null) ? yg : 0;
            if (yardsGanied != 0) {
                if (labelTxt.length() > 0) {
                    labelTxt += " ";
                }
                // Yards are always signed and singular only at one: "RUN" with 5 yards becomes
                // "RUN +5YDS", and -1 yard becomes "-1YD".
                labelTxt += String.format("%+d", yardsGanied);
                labelTxt += (Math.abs(yardsGanied) == 1 ? "YD" : "YDS");
            }

            m_TitleView.setText(labelTxt);
            m_TitleView.setVisibility(Utils.Str.lenght(labelTxt) > 0 ? View.VISIBLE : View.GONE);

            String infoHighlight = (m_Play != null && m_Play.getDown() != null) ? m_Play.getDown() : "";
            String infoNormal = (m_Play != null && m_Play.getYardline() != null) ? m_Play.getYardline() : "";
            // The space is always added, so a play with neither down nor yardline shows a single
            // space.
            String infoText = infoHighlight + " " + infoNormal;
            m_InfoHighlightView.setText(infoText);

            String txt = (m_Play != null) ? m_Play.getDescription() : null;
            // Falls back to the raw description when the formatted one is null or empty; the view
            // hides when neither has text.
            if ((txt == null || txt.length() == 0)) {
                txt = (m_Play != null) ? m_Play.getRawDescription() : null;
            }
            m_DescriptionView.setText(txt);
            m_DescriptionView.setVisibility(Utils.Str.lenght(txt) > 0 ? View.VISIBLE : View.GONE);

            doLayout();
        }



        /**
         * Maps the page index to banner text: 0 gives "LAST VIDEO" or "PLAY IN PROGRESS" depending
         * on m_PlayInProgress, 1 gives "PREVIOUS VIDEO", 2 gives "LAST 3RD PLAY", and a negative
         * index gives null.
         */
        @SuppressLint("DefaultLocale")
        protected String getStatusText() {
            String retCode = null;
            if (m_PlayIndex == 0) {
                retCode = m_PlayInProgress ? "PLAY IN PROGRESS" :  "LAST VIDEO" ;
            }
            else if (m_PlayIndex == 1) {
                retCode =  "PREVIOUS VIDEO" ;
            }
            else if (m_PlayIndex == 2) {
                retCode =  "LAST 3RD PLAY" ;
            }
            else if (m_PlayIndex > 2) {
                // Index 3 gives "LAST 4TH PLAY"; the suffix stays "TH" for every index above 2.
                retCode = String.format("LAST %dTH PLAY", m_PlayIndex + 1);
            }
            return retCode;
        }

    }

    /**
     * Adapts HighlightsView to the list adapter; the bound item supplies the tag and the highlight
     * plays.
     */
    public static class GameCenterHighlightsListItemView extends HighlightsView implements ListViewAdapter.ListItemInterface {

        public GameCenterHighlightsListItemView(Context context, View.OnClickListener listner) {
            super(context, listner);
        }

        @Override
        public View getView() {
            return this;
        }

        @Override
        public void update(BaseDataType data) {
            if (data != null && data instanceof GameCenterHighlightsListItemView.Item) {
                GameCenterHighlightsListItemView.Item item = (GameCenterHighlightsListItemView.Item) data;

                setTag(item.m_Tag);

                super.setHighlights(item.m_Highlights);
                doLayout();
            }
        }

        private static class Item extends BaseDataType {
            public int m_Tag;
            public Game.Plays m_Highlights;
            public View.OnClickListener clListener;

            public Item(int tag, Game.Plays highlights, View.OnClickListener listener) {
                m_Tag = tag;
                this.m_Highlights = highlights;
                this.clListener = listener;
            }

            @Override
            public ListItemInterface create(Context context, View.OnClickListener listener) {
                // The stored listener, the panel passed in getHighlightsItem, is used instead of
                // the argument, so highlight taps reach the panel.
                return new GameCenterHighlightsListItemView(context, clListener);
            }
            @Override
            public int getType() {
                return GameCenterWidgetItem.GAME_CENTER_HIGHLIGHT.getNumber();
            }
        }
    }

    /**
     * Placeholder cell shown when there are no recent plays: a background image with a centered
     * message over it.
     */
    public static class NARecentPlayListItemView extends ListItemView {
        protected ImageControl m_BackImageView;
        protected TextView m_DescriptionView;

        public NARecentPlayListItemView(Context context, String message, Configs.ConfigImageSpec back) {
            super(context);
            m_BackImageView = ImageControl.create(this, ImageView.ScaleType.CENTER_CROP, back);

            m_BackImageView.update();

            m_DescriptionView = Utils.Label.create(this, message, 20, 0xFF000000, Font.Style.Book, Gravity.CENTER, true);
            m_DescriptionView.setPadding(Screen.ddpX(20), 0, Screen.ddpX(20), 0);

            update(message);

        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int w = MeasureSpec.getSize(widthMeasureSpec);
            // Height follows the background image's height ratio, so the cell keeps the image's
            // proportions at any width.
            int h = (int)(w * m_BackImageView.getHeightRatio());

            setMeasuredDimension(w, h);
        }

        @Override
        protected void doLayout(int w, int h) {
            int x = 0;
            int y = 0;
            int dX = 0;
            int dY = 0;
            int dW = 0;
            int dH = 0;

            dY = y;
            dH = h;
            dX = x;
            dW = w;
            m_BackImageView.measure(MeasureSpec.makeMeasureSpec(dW, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(dH, MeasureSpec.EXACTLY));
            m_BackImageView.layout(dX, dY, dX + dW, dY + dH);

            // The message is measured at the full width, with the padding of 20 set in the
            // constructor keeping its text off both edges.
            m_DescriptionView.measure(MeasureSpec.makeMeasureSpec(dW, MeasureSpec.EXACTLY), 0);
            dW = m_DescriptionView.getMeasuredWidth();
            dH = m_DescriptionView.getMeasuredHeight();

            dX = 0;
            // Centers the message vertically; with h 200 and a message 60 tall it starts at 70.
            dY = (int)(h / 2)- (int)(dH / 2);
            m_DescriptionView.layout(dX, dY, dX + dW, dY + dH);
        }

        public void update(String message) {
            m_DescriptionView.setText(message);

            doLayout();
        }

        /**
         * Updates here apply the item's message, tag and layout.
         */
        @Override
        public void update(BaseDataType data) {
            if (data != null && data instanceof NARecentPlayListItemView.Item) {
                NARecentPlayListItemView.Item item = (Item) data;

                setTag(item.m_Tag);
                m_DescriptionView.setText(item.m_Message);

                doLayout();
            }
        }

        private static class Item extends BaseDataType {
            public int m_Tag;
            public JSONObject m_ContentData;
            public String m_Message;

            public Item(JSONObject contentData, String message, int tag) {
                m_ContentData = contentData;
                m_Message = message;
                m_Tag = tag;
            }

            @Override
            public ListItemInterface create(Context context, View.OnClickListener listener) {
                // The background comes from the config's "gamecenter_noplays" image spec; only
                // when that is missing does the entry's own "na" object supply it, and with
                // neither the spec passed on is null.
                Configs.Config config = Configs.getInstance().getConfig();
                Configs.ConfigImageSpec back = config != null ? config.getImageSpec("gamecenter_noplays") : null;
                if (back == null && m_ContentData != null && m_ContentData.has("na")) {
                    back = new Configs.ConfigImageSpec(m_ContentData.optJSONObject("na"));
                }
                return new NARecentPlayListItemView(context, m_Message, back);
            }
            @Override
            public int getType() {
                return GameCenterWidgetItem.GAME_CENTER_LAST_PLAY_NA.getNumber();
            }
        }
    }


    /**
     * Adapts NAHighlightsView to the list adapter; binding updates its tag and message only, while
     * the background is fixed at creation.
     */
    public static class GameCenterNAHighlightsListItemView extends NAHighlightsView implements ListViewAdapter.ListItemInterface {

        public GameCenterNAHighlightsListItemView(Context context, String message, Configs.ConfigImageSpec back) {
            super(context, message, back);
        }

        @Override
        public View getView() {
            return this;
        }

        @Override
        public void update(BaseDataType data) {
            if (data != null && data instanceof GameCenterNAHighlightsListItemView.Item) {
                GameCenterNAHighlightsListItemView.Item item = (GameCenterNAHighlightsListItemView.Item) data;

                setTag(item.m_Tag);
                m_DescriptionView.setText(item.m_Message);
                doLayout();
            }
        }

        private static class Item extends BaseDataType {
            public int m_Tag;
            public JSONObject m_ContentData;
            public String m_Message;

            public Item(String message, int tag) {
                m_Message = message;
                m_Tag = tag;
            }

            public Item(JSONObject contentData, String message, int tag) {
                m_ContentData = contentData;
                m_Message = message;
                m_Tag = tag;
            }

            @Override
            public ListItemInterface create(Context context, View.OnClickListener listener) {
                Configs.Config config = Configs.getInstance().getConfig();
                // Background lookup mirrors the recent-plays placeholder, using the
                // "gamecenter_nohighlights" config spec first and the entry's "na" object as
                // fallback.
                Configs.ConfigImageSpec back = config != null ? config.getImageSpec("gamecenter_nohighlights") : null;
                if (back == null && m_ContentData != null && m_ContentData.has("na")) {
                    back = new Configs.ConfigImageSpec(m_ContentData.optJSONObject("na"));
                }
                return new GameCenterNAHighlightsListItemView(context, m_Message, back);
            }
            @Override
            public int getType() {
                return GameCenterWidgetItem.GAME_CENTER_HIGHLIGHT_NA.getNumber();
            }
        }
    }

    /**
     * Routes widget actions by name to the panel's handlers; a null widget, action or name is
     * ignored, and any name not listed is passed with its params to m_ContentStack.doAction.
     */
    Widget.ActionListener gcActionListener = new Widget.ActionListener() {
        @Override
        public void onAction(Widget w, Widget.WidgetAction action) {
            if (w != null && action != null) {
                String txt = action.m_Name;
                if (txt != null) {
                    if (txt.equals("play_video")) {
                        playVideo(action.m_Params);
                    } else if (txt.equals("aroundnfl")) {
                        aroundNFL();
                    } else if (txt.equals("game_playbyplay")) {
                        playByPlay(action.m_Params);
                    } else if (txt.equals("game_stats")) {
                        stats();
                    } else if (txt.equals("game_roster")) {
                        roster();
                    } else if (txt.equals("game_updates")) {
                        updates();
                    } else if (txt.equals("web_panel")) {
                        webPanel(action.m_Params);
                    } else {
                        m_ContentStack.doAction(txt, action.m_Params);
                    }
                }
            }
        }
    };

    /**
     * Opens a video popup for a view whose tag is a Game.Play, as set on play buttons by setPlay;
     * taps on views tagged with an integer fall through and do nothing.
     */
    @Override
    public void onClick(View v) {
        Object oTag = v.getTag();
        if (oTag != null && oTag instanceof Game.Play) {
            Game.Play play = (oTag != null && oTag instanceof Game.Play) ? (Game.Play)oTag : null;
            if (play != null) {

                GameCenterVideoPanel videoPanel = new GameCenterVideoPanel(getContext(), play);

                showPopupPanel(videoPanel);
            }
        }
    }

    /**
     * Asks playVideo for a live stream and, if it reports failure, shows an alert titled with the
     * app name whose OK button only closes it.
     */
    protected void playLive() {
        JSONObject params = new JSONObject();
        // JSONObject.put declares a checked JSONException, hence the try around the one put.
        try {
            params.put("video_type", "live");
        } catch(Exception e) { }

        if (!playVideo(params)) {
            AlertDialog.Builder alert = new AlertDialog.Builder(getContext());

            alert.setTitle(getResources().getString(R.string.app_name));
            String message = String.format("Live video is not available at this time.");
            alert.setMessage(message);
            alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            });

            alert.show();
        }
    }

    /**
     * Builds a video popup from the action params and shows it, returning true once the panel has
     * been built and shown.
     */
    protected boolean playVideo(JSONObject params) {
        boolean retCode = false;

        GameCenterVideoPanel playerContentPanel = new GameCenterVideoPanel(getContext(), params);
        if (playerContentPanel != null) {
            retCode = true;
            showPopupPanel(playerContentPanel);
        }
        return retCode;
    }
    /**
     * Each of these handlers builds a fresh panel and pushes it onto the content stack; none
     * reuses an earlier instance.
     */
    protected void aroundNFL() {
        pushContentPanel(new AroundNFLHomePanel(getContext()));
    }

    /**
     * GameCenterPlayByPlayPanel.create may return null, in which case nothing is pushed.
     */
    protected void playByPlay(JSONObject params) {
        ContentPanel playByPlayPanel = GameCenterPlayByPlayPanel.create(getContext(), params);
        if (playByPlayPanel != null) {
            pushContentPanel(playByPlayPanel);
        }
    }


    protected void stats() {
        pushContentPanel(new GameCenterStatsPanel(getContext()));
    }

    protected void roster() {
        pushContentPanel(new GameCenterRosterPanel(getContext()));
    }

    protected void updates() {
        pushContentPanel(new GameCenterUpdatesPanel(getContext()));
    }

    protected void videos() {
        pushContentPanel(new GameCenterVideosPanel(getContext()));
    }

    protected void webPanel(JSONObject params) {
        pushContentPanel(new WebPanel(getContext(), params));
    }


    /**
     * The view type count passed up is the common widget count plus GameCenterWidgetItem.getCount,
     * which covers every number the enum hands out.
     */
    public GameCenterHomePanel(Context context, String panelId, JSONObject panelData) {
        super(context, panelId, panelData, null, WidgetHelper.CommonWidgetItem.getCount() + GameCenterWidgetItem.getCount());
    }

    /**
     * Reads the "game_center" panel from the current config; with no config loaded the panel is
     * built with null content data.
     */
    public static GameCenterHomePanel create(Context context) {
        Configs.Config config = Configs.getInstance().getConfig();
        JSONObject contentData = config != null ? config.getContentPanel("game_center") : null;
        return new GameCenterHomePanel(context, "game_center", contentData);
    }
}
