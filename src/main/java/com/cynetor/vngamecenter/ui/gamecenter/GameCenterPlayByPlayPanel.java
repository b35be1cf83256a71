/*
 * Shows a game's play-by-play as a scrolling list of drives grouped by quarter, where one drive at
 * a time can be expanded to show its plays. The panel fetches the drive list with DrivesRequest,
 * and fetches the full play list for the expanded drive with DriveRequest. Each response stores
 * its data in panel fields and then calls doUpdate, which rebuilds every list row from those
 * fields. Game listener callbacks, clicks on rows and the scroll listener all feed into the same
 * doUpdate. The scroll listener records the drive or play the user scrolled to, so the rebuilt
 * list can jump back to it.
 */
package com.cynetor.vngamecenter.ui.gamecenter;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.cynetor.vncore.data.Configs;
import com.cynetor.vncore.data.Game;
import com.cynetor.vncore.data.GameEvents;
import com.cynetor.vncore.data.http.OAuthJsonRequest;
import com.cynetor.vncore.data.http.Requests;
import com.cynetor.vncore.ui.controls.ImageControl;
import com.cynetor.vncore.ui.controls.RoundedCornerControl;
import com.cynetor.vncore.ui.core.ContentPanel;
import com.cynetor.vncore.ui.core.ListViewAdapter;
import com.cynetor.vncore.utils.Font;
import com.cynetor.vncore.utils.Screen;
import com.cynetor.vncore.utils.Utils;
import com.cynetor.vngamecenter.R;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Must be activated before it receives game change callbacks, and deactivated to detach from the
 * Game singleton and cancel any requests still in flight.
 */
public class GameCenterPlayByPlayPanel extends ContentPanel implements View.OnClickListener {

    /**
     * Holds the pending drive-list request; loadDrives cancels it before starting a new one, so
     * only the newest response reaches the list.
     */
    protected DrivesRequest m_DrivesRequest;
    /**
     * Holds the pending single-drive request; openDrive cancels it first, so expanding a second
     * drive stops the first drive's load.
     */
    protected DriveRequest m_DriveRequest;

    /**
     * Drive summaries from the last successful DrivesRequest; each one carries the URL and play
     * count used to fetch and check its full play list.
     */
    protected Game.Drives m_Drives;
    /**
     * Fully loaded drive with its plays, or null when no drive is expanded; rows are matched to it
     * by case-insensitive guid.
     */
    protected Game.Drive m_OpenDrive;
    /**
     * Remembers which drive list already caused a play-count refresh, so a mismatch triggers at
     * most one re-fetch per drive list.
     */
    protected Game.Drives m_RefreshedFor;

    protected ListViewAdapter m_ListAdaptor;
    protected ListView m_ListView;
    /**
     * Row object (a drive header or play item) that was at the top of the visible rows when
     * scrolling last stopped; doUpdate uses it once to restore the position, then clears it.
     */
    protected Object m_LastVisible;
    /**
     * True until the first openDrive call, so only the first rebuild auto-expands a drive.
     */
    protected boolean m_FirstTime=true;

    /**
     * A game change needs fresh drive data from the server, but a drives change only needs the
     * list rebuilt from the data already held.
     */
    Game.Listener m_GameDataListner = new Game.Listener() {
        //---------------------------------------------------------------------
        @Override
        public void onGameChanged() {
            loadDrives();
        }

        @Override
        public void onDrivesChanged() {
            doUpdate();
        }
    };


    public GameCenterPlayByPlayPanel(Context context) {
        super(context);

        // The adapter starts empty; rows are supplied only through Update calls in doUpdate and
        // doNoData.
        m_ListAdaptor = new ListViewAdapter(context, 6);

        // The title comes from config content, falling back to "Play by Play"; create may
        // overwrite it later from params.
        m_HeaderBar = HeaderBar.create(this, Configs.getInstance().getConfig().getContentString("panel_title_game_center_play_by_play", "Play by Play"));

        m_ListView = new ListView(context);
        m_ListView.setBackgroundColor(m_BackgroundColor);
        m_ListView.setAdapter(m_ListAdaptor);
        // A zero divider height lets the spacing items set the gaps between rows.
        m_ListView.setDividerHeight(0);
        // The listener records the row the user last scrolled to, so a rebuild can return to it.
        m_ListView.setOnScrollListener(new DrivesScrollListener());
        addView(m_ListView);
    }
    //---------------------------------------------------------------------
    public static ContentPanel create(Context context, Object params) {
        ContentPanel panel = null;
        Game.GameInfo gameInfo = Game.getInstance().getGameInfo();

        if (gameInfo != null) {
            final String eventType =  gameInfo.getEventType();

            switch (eventType) {
                case "nhl":
                    panel = new GameCenterPeriodicPanel(context);
                    break;
                default:
                    panel = new GameCenterPlayByPlayPanel(context);
            }
        }

        // Reached only when gameInfo was null, because a non-null gameInfo always sets panel in
        // the switch.
        if (panel == null && gameInfo == null) {
            panel = new GameCenterPeriodicPanel(context);
        }

        // Params of any type other than JSONObject are ignored, leaving the configured title.
        if (panel != null && params != null && params instanceof JSONObject) {
            String title = Utils.JSON.optString( (JSONObject)params, "header_title", null);
            if (title != null) {
                panel.getHeaderBar().getTitleView().setText(title);
            }
        }

        return panel;
    }

    //---------------------------------------------------------------------
    @Override
    protected void doLayout(int specWidth, int specHeight) {
        // Stacks the header bar over the list; the list takes all remaining height, clamped so a
        // short panel gives it 0 rather than a negative height.
        int x = 0, y = 0, w = specWidth, h = specHeight;
        int headerBarHeight = Screen.ddpY(m_HeaderBar.m_ContentHeight);

        m_HeaderBar.layout(x, y, x + w, y + headerBarHeight);

        y += headerBarHeight;
        h -= headerBarHeight;

        h = Math.max(h, 0);

        // AT_MOST lets the list report a smaller height, but the layout call below still gives it
        // the full remaining area.
        m_ListView.measure(MeasureSpec.makeMeasureSpec(specWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.AT_MOST));
        m_ListView.layout(0, y, specWidth, y + h);
    }

    //---------------------------------------------------------------------
    public void activate() {
        super.activate();
        Game.getInstance().addListener(m_GameDataListner);

        loadDrives();
    }

    @Override
    public void deactivate() {
        super.deactivate();
        Game.getInstance().removeListener(m_GameDataListner);

        // Cancelling keeps late responses from calling doUpdate on a panel that is no longer
        // active.
        if (m_DrivesRequest != null) {
            m_DrivesRequest.cancel();
        }
        if (m_DriveRequest != null) {
            m_DriveRequest.cancel();
        }


    }

    //---------------------------------------------------------------------
    @Override
    public void onResume() {
        super.onResume();
        // Reloads on resume so plays added while the app was in the background show up.
        loadDrives();
    }

    //---------------------------------------------------------------------
    void loadDrives() {
        if (m_DrivesRequest != null) {
            m_DrivesRequest.cancel();
        }

        m_DrivesRequest = new DrivesRequest(new Response.Listener<Game.Drives>() {

            @Override
            public void onResponse(Game.Drives response) {
                // Stored before rendering because doUpdate and later callbacks read m_Drives
                // rather than the response.
                m_Drives = response;

                if (m_Drives.size() > 0) {
                    doUpdate();
                } else {
                    doNoData();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                // Nulling the field means deactivate and the next loadDrives have nothing to
                // cancel.
                m_DrivesRequest = null;
                doNoData();
            }
        });

        Requests.getInstance().getQueue().add(m_DrivesRequest);
    }

    /**
     * Replaces the whole list with a spacer and one message row. The text comes from the
     * "plays_not_available_yet" config string, with a fixed English fallback when config is absent
     * or has no such entry.
     */
    protected void doNoData() {
        String status = null;

        if (Configs.getInstance() != null && Configs.getInstance().getConfig() != null ) {
            status = Configs.getInstance().getConfig().getContentString("plays_not_available_yet");
        }

        ListViewAdapter.DisplayDataList list = new ListViewAdapter.DisplayDataList(this);
        list.add(new ListViewAdapter.SpacingListItemView.Item(25));

        if (status == null) {
            status = "Plays will appear here when the game begins.";
        }

        list.add(new ErrorListItemView.Item(status));

        m_ListAdaptor.Update(list);

        // Relays out right away, since the row set may have changed from drives to a single
        // message.
        doLayout();
    }

    //---------------------------------------------------------------------
    private void openDrive(Game.Drive drive) {
        // Cleared on the first call, which makes the auto-expand branch in doUpdate fire for only
        // one drive.
        m_FirstTime=false;
        if (m_DriveRequest != null) {
            m_DriveRequest.cancel();
        }

        m_DriveRequest = new DriveRequest(drive.getUrl(), new Response.Listener<Game.Drive>() {

            @Override
            public void onResponse(Game.Drive response) {
                m_OpenDrive = response;
                doUpdate();
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                m_DriveRequest = null;
                m_OpenDrive = null;
            }
        });

        Requests.getInstance().getQueue().add(m_DriveRequest);
    }

    //---------------------------------------------------------------------
    private static String formatQuarter(int quart) {
        String result = "";

        switch(quart) {
            case 1:
                result = "1ST QUARTER";
                break;
            case 2:
                result = "2ND QUARTER";
                break;
            case 3:
                result = "3RD QUARTER";
                break;
            case 4:
                result = "4TH QUARTER";
                break;
            case 5:
                result = "OVERTIME";
                break;
            case 6:
                result = "DOUBLE OVERTIME";
                break;
        }

        return result;
    }
    //---------------------------------------------------------------------
    @Override
    public void onClick(View v) {

        Object tag = v.getTag();
        if (tag != null) {
            if (tag instanceof Game.Drive) {
            // Dropping the saved scroll target keeps the list where the user tapped, instead of
            // jumping back after the rebuild.
            m_LastVisible=null;
            Game.Drive drive = (Game.Drive)tag;

            // Tapping the expanded drive again collapses it locally, with no network request.
            if (m_OpenDrive != null && m_OpenDrive.getGuid().compareToIgnoreCase(drive.getGuid()) == 0) {
                m_OpenDrive = null;
                doUpdate();
            }
            else {
                openDrive(drive);
            }

        }
            else if (tag instanceof Game.Play) {
                // If it is play, then show video.
                GameCenterVideoPanel panel = new GameCenterVideoPanel(getContext(), (Game.Play)tag);
                showPopupPanel(panel);
            }
        }
    }
    //---------------------------------------------------------------------
    protected void doUpdate() {
        // Starts at -1 so the first drive always opens a new quarter section.
        int currentQuart = -1;

        ListViewAdapter.DisplayDataList list = new ListViewAdapter.DisplayDataList(this);

        if (m_Drives != null) {
            for (Game.Drive drive : m_Drives) {

                // Only the first drive reaches openDrive here, because openDrive clears
                // m_FirstTime during that call.
                if(m_FirstTime){  //Open the first drive by default
                    openDrive(drive);
                }

                final boolean isOpen = m_OpenDrive == null ? false : m_OpenDrive.getGuid().compareToIgnoreCase(drive.getGuid()) == 0;

                if (drive.getEndQuarter() != currentQuart) {
                    currentQuart = drive.getEndQuarter();

                    list.add( new ListViewAdapter.SpacingListItemView.Item(25));
                    list.add( new HeadingListItemView.Item(formatQuarter(currentQuart)));
                }

                list.add( new ListViewAdapter.SpacingListItemView.Item(10));
                list.add( new DriveHeaderListItemView.Item(drive, isOpen));

                if (isOpen) {

                    // When the summary's play count differs from the loaded drive, for example 7
                    // against 6 after a new play, the drive is fetched again and this rebuild
                    // stops early. The fetch's response calls doUpdate again. Setting
                    // m_RefreshedFor first means the same drive list cannot start a second fetch,
                    // even if the counts still disagree.
                    if(drive.getPlayCount() != m_OpenDrive.getPlayCount() && m_RefreshedFor != m_Drives){
                        m_RefreshedFor = m_Drives;
                     //if the number of plays between the server and the app is not equal, update expanded drive object so that new play is showed.
                        openDrive(drive);
                        return;
                    }

                    Game.Team team = null;

                    // The team with possession supplies the title color of every play row in this
                    // drive.
                    if (drive.getHomePosession())
                        team = Game.getInstance().getHomeTeam();
                    else
                        team = Game.getInstance().getVisitingTeam();

                    DriveListItemView.Item last = null;

                    for ( Game.Play play : m_OpenDrive.getPlays()) {

                        if (last != null) {
                            list.add( new ListViewAdapter.SpacingListItemView.Item(3));
                        }

                        // Falls back to black when the Game singleton has no team for that side.
                        int color = team != null ? team.getColor() : Color.BLACK;

                        last = new DriveListItemView.Item(play, color, false);
                        list.add( last);
                    }

                    if (last != null) {
                        last.m_Last = true;
                    }
                }
            }
            list.add( new ListViewAdapter.SpacingListItemView.Item(25));
        }

        m_ListAdaptor.Update(list);
        doLayout();

        // Runs after the adapter update so the positions searched refer to the new rows.
        scrollToLastItem();
    }

    //---------------------------------------------------------------------
    private void scrollToLastItem(){

        if(m_LastVisible!=null) {
            int itemPos=getPositionOfLastItem();
            m_ListView.setSelection(itemPos);
            m_LastVisible=null;
        }
    }

    //---------------------------------------------------------------------
    private int getPositionOfLastItem(){

        int itemPos=-1;
        try {
            int count = m_ListAdaptor.getCount();
            boolean lastIsDrive= m_LastVisible instanceof DriveListItemView.Item;
            boolean lastIsDriveHeader= m_LastVisible instanceof DriveHeaderListItemView.Item;

            for(int i=0; i< count; i++){
                Object currentObject=m_ListAdaptor.getItem(i);

                boolean isDrive= currentObject instanceof DriveListItemView.Item;
                if(isDrive && lastIsDrive) {
                    DriveListItemView.Item currentItem=((DriveListItemView.Item) currentObject);
                    DriveListItemView.Item savedItem=((DriveListItemView.Item) m_LastVisible);

                    if(currentItem.m_Play.getGuid().equals(savedItem.m_Play.getGuid())){
                        itemPos=i;
                        break;
                    }
                }

                boolean isDriveHeader= currentObject instanceof DriveHeaderListItemView.Item;
                if(isDriveHeader && lastIsDriveHeader) {
                    DriveHeaderListItemView.Item currentItem=((DriveHeaderListItemView.Item) currentObject);
                    DriveHeaderListItemView.Item savedItem=((DriveHeaderListItemView.Item) m_LastVisible);

                    if(currentItem.m_Drive.getGuid().equals(savedItem.m_Drive.getGuid())){
                        itemPos=i;
                        break;
                    }
                }
            }
        }
        catch (Exception e){

        }

        return itemPos;
    }

    //---------------------------------------------------------------------
    public static class DrivesRequest extends OAuthJsonRequest<Game.Drives> {

        public DrivesRequest(Response.Listener<Game.Drives> listener, Response.ErrorListener errorListener) {
            super(Method.GET, Game.Drives.getUrl(), null, listener, errorListener);
        }

        @Override
        protected Response<Game.Drives> parseNetworkResponse(NetworkResponse response) {
            Response<Game.Drives> result = null;

            try {
                JSONObject jsonString = parseResponseJsonObject(response);

                result = Response.success(new Game.Drives(jsonString), HttpHeaderParser.parseCacheHeaders(response));
            } catch (UnsupportedEncodingException e) {
                result = Response.error(new ParseError(e));
            } catch (JSONException je) {
                result = Response.error(new ParseError(je));
            }

            return result;
        }
    }

    //---------------------------------------------------------------------
    public static class DriveRequest extends OAuthJsonRequest<Game.Drive> {

        public DriveRequest(String url, Response.Listener<Game.Drive> listener, Response.ErrorListener errorListener) {
            super(Method.GET, url, null, listener, errorListener);
        }

        @Override
        protected Response<Game.Drive> parseNetworkResponse(NetworkResponse response) {
            Response<Game.Drive> result = null;

            try {
                JSONObject jsonString = parseResponseJsonObject(response);

                result = Response.success(new Game.Drive(jsonString), HttpHeaderParser.parseCacheHeaders(response));
            } catch (UnsupportedEncodingException e) {
                result = Response.error(new ParseError(e));
            } catch (JSONException je) {
                result = Response.error(new ParseError(je));
            }

            return result;
        }
    }

    //---------------------------------------------------------------------
    public static class ErrorListItemView extends ListViewAdapter.ListItemView{

        /**
         * The row's height is this fraction of its width, applied in onMeasure.
         */
        protected double m_HeightRatio= 0.6;
        protected int m_OuterGutterX =20;
        protected int m_InnerGutterX = 10;

        protected TextView m_TitleView;
        protected TextView m_DescriptionView;
        protected TextView m_VSView;
        protected ImageControl m_BackImage;
        protected ImageControl m_HomeIconView;
        protected ImageControl m_GuestIconView;

        public ErrorListItemView(Context context) {
            super(context);

            Configs.Config config = Configs.getInstance().getConfig();
            m_BackImage = ImageControl.create(this, ImageView.ScaleType.CENTER_CROP, config != null ? config.getImageSpec("gamecenter_noplays") : null);
            m_BackImage.update();
            m_TitleView = Utils.Label.create(this, "Upcoming Game", 24, Color.BLACK, Font.Style.Bold, Gravity.CENTER);
            m_HomeIconView = ImageControl.create(this, ImageView.ScaleType.FIT_XY);
            m_VSView = Utils.Label.create(this, "VS", 22, Color.BLACK, Font.Style.Bold);
            m_GuestIconView = ImageControl.create(this, ImageView.ScaleType.FIT_XY);
            m_DescriptionView = Utils.Label.create(this, "", 24, 0xff191919, Font.Style.Book, Gravity.CENTER, true);
        }

        /**
         * The message text is set only when given this file's Item. The matchup part is chosen
         * again on every update from GameEvents' next event, not from the item.
         */
        public void update(ListViewAdapter.BaseDataType data) {
            if (data != null && data instanceof Item) {
                Item item = (Item)data;
                m_DescriptionView.setText(item.m_Text);
            }

            GameEvents.GameEvent event = GameEvents.getInstance().getNextEvent();

            if(event!=null && event.isNFL()) {
                m_TitleView.setVisibility(VISIBLE);
                m_HomeIconView.setVisibility(VISIBLE);
                m_VSView.setVisibility(VISIBLE);
                m_GuestIconView.setVisibility(VISIBLE);

                Game.Team homeTeam=event.getHomeTeam();
                Game.Team awayTeam=event.getAwayTeam();
                // If either team is missing, the logo views are shown but keep whatever image they
                // held before.
                if (homeTeam != null && awayTeam != null) {
                    m_HomeIconView.update(homeTeam.getLogoIconUrl());
                    m_GuestIconView.update(awayTeam.getLogoIconUrl());
                }
            }
            else{
                m_TitleView.setVisibility(GONE);
                m_HomeIconView.setVisibility(GONE);
                m_VSView.setVisibility(GONE);
                m_GuestIconView.setVisibility(GONE);
            }

        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int specWidth = MeasureSpec.getSize(widthMeasureSpec);
            int specHeight = (int)(specWidth* m_HeightRatio);

            setMeasuredDimension(specWidth, specHeight);
        }

        @Override
        protected void doLayout(int specWidth, int specHeight) {
            int x=0, y=0, w=specWidth, h= specHeight;
            m_BackImage.layout(x, y, x + w, y + h);

            x += Screen.ddpX(m_OuterGutterX);
            y += 0;
            w = Math.max(w - (Screen.ddpX(m_OuterGutterX) * 2), 0);
            h -= 0;

            // With a 600 px row the title band is 150 px tall and the logos start at y = 150.
            int tH=h/4;
            m_TitleView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(tH, MeasureSpec.EXACTLY));
            m_TitleView.layout(x, y, x + w, y + tH);
            y+=tH;

            int iconSize=Screen.ddpX(80);
            m_HomeIconView.measure(MeasureSpec.makeMeasureSpec(iconSize,MeasureSpec.EXACTLY),0);
            int ihH =m_HomeIconView.getMeasuredHeight();
            int ihW=m_HomeIconView.getMeasuredWidth();

            m_GuestIconView.measure(MeasureSpec.makeMeasureSpec(iconSize,MeasureSpec.EXACTLY),0);
            int igH =m_GuestIconView.getMeasuredHeight();
            int igW =m_GuestIconView.getMeasuredWidth();

            m_VSView.measure(0,0);
            int vsH =m_VSView.getMeasuredHeight();
            int vsW =m_VSView.getMeasuredWidth();

            int vsX = x+(w-vsW)/2;
            // Centers VS inside the icon band; a label taller than the band gets a negative offset
            // and reaches above it.
            int vsY = y+ ((iconSize-vsH)/2);
            m_VSView.layout(vsX, vsY, vsX+vsW, vsY + vsH);

            int spacing=Screen.ddpX(m_InnerGutterX);
            int ihX=vsX-spacing-ihW;
            int ihY = y + ((iconSize-ihH)/2);

            m_HomeIconView.layout(ihX, ihY, ihX + ihW, ihY + ihH);

            int igX=vsX+vsW+spacing;
            int igY = y + ((iconSize-igH)/2);
            m_GuestIconView.layout(igX, igY, igX + igW, igY + igH);

            m_DescriptionView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), 0);
            int descriptionHeight = m_DescriptionView.getMeasuredHeight();
            y = y + ((h-descriptionHeight) / 2);
            m_DescriptionView.layout(x, y, x + w, y + descriptionHeight);
        }

        public static class Item extends ListViewAdapter.BaseDataType {
            public String m_Text;

            public Item(String text) {
                m_Text = text;
            }

            public ListViewAdapter.ListItemView create(Context context, OnClickListener onClickListener) {
                return new ErrorListItemView(context);
            }

            @Override
            public int getType() {
                // Each item class in this file returns a different type number: heading 2, drive
                // header 3, play 4, message 5.
                return 5;
            }
        }
    }

    //---------------------------------------------------------------------
    public static class HeadingListItemView extends ListViewAdapter.ListItemView {

        protected int m_OutsideGutterX =10;
        protected int m_OuterGutterX =10;

        protected TextView m_TitleView;

        //---------------------------------------------------------------------
        public HeadingListItemView(Context context) {
            super(context);
            m_TitleView = Utils.Label.create(this, "", 24, 0xff191919, Font.Style.Regular);
        }

        //---------------------------------------------------------------------
        public void update(ListViewAdapter.BaseDataType data) {
            if (data != null && data instanceof Item) {
                Item item = (Item)data;
                m_TitleView.setText(item.m_Text);
            }
        }
        //---------------------------------------------------------------------
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Height is just the measured title height. The available width loses both gutters on
            // each side, so with 10 px gutters a 400 px row leaves 360 px for the title.
            int specWidth = MeasureSpec.getSize(widthMeasureSpec);
            int specHeight = 0;

            int titleWidth = specWidth - ((Screen.ddpX(m_OuterGutterX)*2) + (Screen.ddpX(m_OutsideGutterX)*2));
            titleWidth = Math.max(titleWidth, 0);
            m_TitleView.measure(MeasureSpec.makeMeasureSpec(titleWidth, MeasureSpec.AT_MOST), 0);
            specHeight += m_TitleView.getMeasuredHeight();

            setMeasuredDimension(specWidth, specHeight);
        }
        //---------------------------------------------------------------------
        @Override
        protected void doLayout(int specWidth, int specHeight) {
            int x=0, y=0, w=specWidth, h= specHeight;
            final int spacing = Screen.ddpX(m_OutsideGutterX) + Screen.ddpX(m_OuterGutterX);

            x += spacing;
            y += 0;
            w = Math.max(w - (spacing * 2), 0);
            h -= 0;

            m_TitleView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST), 0);
            int titleHeight = m_TitleView.getMeasuredHeight();

            // Centers the title vertically inside whatever height the list item was given.
            y = y + ((h-titleHeight) / 2);
            m_TitleView.layout(x, y, x + w, y + titleHeight);
        }
        //---------------------------------------------------------------------
        public static class Item extends ListViewAdapter.BaseDataType {
            public String m_Text;

            public Item(String text) {
                m_Text = text;
            }

            public ListViewAdapter.ListItemView create(Context context, OnClickListener onClickListener) {
                return new HeadingListItemView(context);
            }

            @Override
            public int getType() {
                return 2;
            }
        }
    }

    //---------------------------------------------------------------------
    public static class DriveHeaderListItemView extends ListViewAdapter.ListItemView{

        protected int m_BackPanelRadius = 5;
        protected int m_OutsideGutterX = 10;
        protected int m_OuterGutterX = 10;
        protected int m_InnerGutterX = 15;

        protected RoundedCornerControl m_BackPanel;
        protected TextView m_TitleView;
        protected TextView m_DescriptionView;
        protected ImageControl m_IconViewTeam;
        protected ImageView m_IconViewPlusMinus;

        public DriveHeaderListItemView(Context context, OnClickListener clickListener) {
            super(context, 100);
            setOnClickListener(clickListener);

            m_BackPanel = RoundedCornerControl.create(this, m_BackPanelRadius, 0);
            m_IconViewTeam = ImageControl.create(this);
            m_TitleView = Utils.Label.create(this, "", 24, 0xffffffff, Font.Style.Book, Gravity.CENTER, true);
            // The transparent initial text color is replaced in update with a color chosen by the
            // expanded state.
            m_DescriptionView = Utils.Label.create(this, "", 20, 0x00000000, Font.Style.Book, Gravity.CENTER, true);
            m_IconViewPlusMinus = Utils.Icon.create(this);
        }
        //---------------------------------------------------------------------
        public void update(ListViewAdapter.BaseDataType data) {
            // Expanded headers use the possessing team's color (black if the team is unknown) with
            // white text and only the top corners rounded, joining the play rows below. Collapsed
            // headers use a fixed dark background, grey description text and all corners rounded.
            if (data != null && data instanceof Item) {
                Item item = (Item)data;
                Game.Drive drive = item.m_Drive;
                int backColor = 0;
                Game.Team team = null;
                int textColor = 0x00000000;

                if(drive.getHomePosession())
                    team = Game.getInstance().getHomeTeam();
                else
                    team = Game.getInstance().getVisitingTeam();

                if (item.m_Expanded) {
                    if ( team == null) {
                        backColor = Color.BLACK;
                    }
                    else {
                        backColor = team.getColor();
                    }
                    textColor = 0xffffffff;
                }
                else {
                    backColor = 0xff1d1f21;
                    textColor = 0xff7f7f7f;
                }

                m_BackPanel.setBackColor(backColor);
                m_BackPanel.setCorners(item.m_Expanded ? RoundedCornerControl.Rounding.TOP : RoundedCornerControl.Rounding.ALL);

                // A null URL is passed when the team is unknown, so the logo view gets no image
                // source.
                String url = team == null ? null : team.getLogoIconUrl();
                m_IconViewTeam.update(url);

                m_TitleView.setText(Html.fromHtml(String.format("<b>%s</b> %s", drive.getTitle(), drive.getTimeOfPosession())));
                // Renders, for example, "ABC: 8 Plays | 65 Yards" with the abbreviation in bold;
                // an unknown team leaves the bold part empty.
                m_DescriptionView.setText(Html.fromHtml(String.format("<b>%s:</b> %d Plays | %d Yards", (team == null ? "" : team.getAbbreviation()), drive.getPlayCount(), drive.getYards())));
                m_DescriptionView.setTextColor(textColor);

                m_IconViewPlusMinus.setImageResource(item.m_Expanded ? R.drawable.game_drive_icon_collapsed_g_44x44 : R.drawable.game_drive_icon_expanded_g_44x44);

                // The drive tag is what onClick reads to tell this row apart from a play row.
                setTag(drive);
            }
        }
        //---------------------------------------------------------------------
        @Override
        protected void doLayout(int specWidth, int specHeight) {
            // The background panel is inset by the outside gutter and the content by a further
            // outer gutter. The team icon is a square 65% of the row height, centered vertically
            // at the left. Title and description fill the width between the icon and the
            // plus/minus icon. The title starts one inner gutter down and the description sits
            // right beneath it.
            int x=0, y=0, w=specWidth, h= specHeight;

            x += Screen.ddpX(m_OutsideGutterX);
            y += 0;
            w = Math.max(w - (Screen.ddpX(m_OutsideGutterX) * 2), 0);
            h -= 0;
            m_BackPanel.layout(x, y, x + w, y + h);

            x += Screen.ddpX(m_OuterGutterX);
            y += 0;
            w -= (Screen.ddpX(m_OuterGutterX) * 2);
            h -= 0;

            // For a 100 px tall row the team icon is 65 by 65 px.
            int iconViewSize = (int)(specHeight * 0.65);
            m_IconViewTeam.measure(MeasureSpec.makeMeasureSpec(iconViewSize, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(iconViewSize, MeasureSpec.EXACTLY));
            int iconHeight = m_IconViewTeam.getMeasuredHeight();
            int iconWidth = m_IconViewTeam.getMeasuredWidth();
            m_IconViewTeam.layout(x, y + ((h-iconHeight) / 2), x + iconWidth, y + ((h-iconHeight) / 2) + iconHeight);

            m_IconViewPlusMinus.measure(0, 0);
            int plusMinusHeight = m_IconViewPlusMinus.getMeasuredHeight();
            int plusMinusWidth = m_IconViewPlusMinus.getMeasuredWidth();
            int plusMinusY = y + ((h - plusMinusHeight) / 2);

            x += iconWidth + Screen.ddpX(m_InnerGutterX);
            // The plus/minus icon's width is reserved here, so the icon lands exactly at the
            // text's right edge at x + w.
            w = Math.max(w - iconWidth - plusMinusWidth - Screen.ddpX(m_InnerGutterX), 0);
            m_TitleView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), 0);
            int titleViewHeight = m_TitleView.getMeasuredHeight();
            int titleViewY =   y + Screen.ddpX(m_InnerGutterX);

            m_TitleView.layout(x, titleViewY, x + w, titleViewY + titleViewHeight);

            // y is still 0 at this point, so this places the description directly under the title.
            y += titleViewY + titleViewHeight;
            m_DescriptionView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), 0);
            int descriptionHeight = m_DescriptionView.getMeasuredHeight();

            m_DescriptionView.layout(x, y, x + w, y + descriptionHeight);

            x += w;
            m_IconViewPlusMinus.layout(x, plusMinusY, x+plusMinusWidth, plusMinusY + plusMinusHeight);
        }

        public static class Item extends ListViewAdapter.BaseDataType {
            public Game.Drive m_Drive;
            public boolean m_Expanded;

            public Item(Game.Drive drive, boolean expanded) {
                m_Drive = drive;
                m_Expanded = expanded;
            }

            public ListViewAdapter.ListItemView create(Context context, OnClickListener onClickListener) {
                return new DriveHeaderListItemView(context, onClickListener);
            }

            @Override
            public int getType() {
                return 3;
            }
        }
    }

    //---------------------------------------------------------------------
    public static class DriveListItemView extends ListViewAdapter.ListItemView{

        protected int m_BackPanelRadius = 5;

        protected int m_OutsideGutterX = 10;
        protected int m_OuterGutterX = 10;
        protected int m_InnerGutterX = 15;

        protected RoundedCornerControl m_BackPanel;
        protected TextView m_TitleView;
        protected TextView m_DownAndDistanceView;
        protected TextView m_DescriptionView;
        protected ImageView m_IconViewPlay;

        public DriveListItemView(Context context, OnClickListener clickListener) {
            super(context, 180);
            setOnClickListener(clickListener);

            m_BackPanel = RoundedCornerControl.create(this, m_BackPanelRadius, 0xffffffff);
            m_IconViewPlay = Utils.Icon.create(this, R.drawable.game_play_icon_g_45x45);
            m_TitleView = Utils.Label.create(this, "", 24, 0xffaa0000, Font.Style.Book);
            m_DownAndDistanceView = Utils.Label.create(this, "", 24, 0xff595959, Font.Style.Book);
            m_DescriptionView = Utils.Label.create(this, "", 20, 0xff7f7f7f, Font.Style.Book, true);
        }

        public void update(ListViewAdapter.BaseDataType data) {
            if (data != null && data instanceof Item) {
                Item item = (Item)data;
                Game.Play play = item.m_Play;

                // Only the drive's last play rounds its bottom corners, closing the card begun by
                // the expanded header's rounded top.
                m_BackPanel.setCorners(item.m_Last ? RoundedCornerControl.Rounding.BOTTOM : RoundedCornerControl.Rounding.NONE);

                m_TitleView.setText(play.getTitle());

                // Shows "down at yardline" only when both parts are non-empty; otherwise the two
                // strings are joined directly, so one missing part shows just the other.
                if (play.getDown().length() > 0 && play.getYardline().length() > 0) {
                    m_DownAndDistanceView.setText(String.format("%s at %s", play.getDown(), play.getYardline()));
                }
                else {
                    m_DownAndDistanceView.setText(String.format("%s%s", play.getDown(), play.getYardline()));
                }

                m_TitleView.setTextColor(item.m_Color);

                String text = play.getDescription();
                // Falls back to the raw description when the formatted one is null or empty.
                text = text == null || text.length() == 0 ? play.getRawDescription() : text;
                m_DescriptionView.setText(text);

                // The play tag makes onClick open the video popup for this play.
                setTag(play);
            }
        }
        //---------------------------------------------------------------------
        @Override
        protected void doLayout(int specWidth, int specHeight) {
            // Insets match the drive header so plays line up under it. The play icon is centered
            // vertically at the left, and the text column uses the width to its right.
            int x=0, y=0, w=specWidth, h= specHeight;

            x += Screen.ddpX(m_OutsideGutterX);
            y += 0;
            w = Math.max(w - (Screen.ddpX(m_OutsideGutterX) * 2), 0);
            h -= 0;
            m_BackPanel.layout(x, y, x + w, y + h);

            x += Screen.ddpX(m_OuterGutterX);
            y += 0;
            w -= (Screen.ddpX(m_OuterGutterX) * 2);
            h -= 0;

            m_IconViewPlay.measure(0, 0);
            int iconHeight = m_IconViewPlay.getMeasuredHeight();
            int iconWidth = m_IconViewPlay.getMeasuredWidth();
            m_IconViewPlay.layout(x, y + ((h-iconHeight) / 2), x + iconWidth, y + ((h-iconHeight) / 2) + iconHeight);

            x += iconWidth + Screen.ddpX(m_InnerGutterX);
            w = Math.max(w - iconWidth - Screen.ddpX(m_InnerGutterX), 0);
            m_TitleView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST), 0);
            int titleViewHeight = m_TitleView.getMeasuredHeight();
            int titleViewWidth = m_TitleView.getMeasuredWidth();

            m_DownAndDistanceView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST), 0);
            int downAndDistanceHeight = m_DownAndDistanceView.getMeasuredHeight();
            int downAndDistanceWidth = m_DownAndDistanceView.getMeasuredWidth();
            int downAndDistanceX = x;

            m_DescriptionView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST), 0);
            int descriptionHeight = m_DescriptionView.getMeasuredHeight();

            // Title and down-and-distance share one line when both widths plus a gutter fit. For
            // example, a 150 px title, a 200 px down-and-distance and a 15 px gutter need 365 px,
            // which fits in 400 px; otherwise the down-and-distance moves under the title.
            boolean singleLine = titleViewWidth + downAndDistanceWidth + Screen.ddpX(m_InnerGutterX) <= w;

            if (singleLine) {
                // The block is centered using the title and description heights only, since the
                // down-and-distance shares the title's line. Negative offsets are clamped to 0 so
                // the text never starts above the row.
                y = Math.max(0,(h - titleViewHeight - descriptionHeight) / 2);

                downAndDistanceX = x + titleViewWidth + Screen.ddpX(m_InnerGutterX);
            }
            else {
                y = Math.max(0, (h - titleViewHeight - downAndDistanceHeight - descriptionHeight) / 2);
            }

            m_TitleView.layout(x, y, x + titleViewWidth, y + titleViewHeight);

            y += singleLine ? 0 : titleViewHeight;
            m_DownAndDistanceView.layout(downAndDistanceX, y, downAndDistanceX + downAndDistanceWidth, y + downAndDistanceHeight);

            // The description goes below the down-and-distance in both layouts.
            y += downAndDistanceHeight;
            m_DescriptionView.layout(x, y, x + w, y + descriptionHeight);
        }

        /**
         * Carries the play, the title color taken from the possessing team and the last-in-drive
         * flag; doUpdate sets the flag after creation.
         */
        private static class Item extends ListViewAdapter.BaseDataType {
            public Game.Play m_Play;
            public boolean m_Last;
            public int m_Color;

            public Item(Game.Play play, int color, boolean last) {
                m_Play = play;
                m_Last = last;
                m_Color = color;
            }

            public ListViewAdapter.ListItemView create(Context context, OnClickListener onClickListener) {
                return new DriveListItemView(context, onClickListener);
            }

            @Override
            public int getType() {
                return 4;
            }
        }
    }

    //---------------------------------------------------------------------
    public class DrivesScrollListener implements AbsListView.OnScrollListener {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // once scrolling stops, remember the first visible drive or play
            if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE){
                // Scans visible rows from the top and keeps the first drive header or play item,
                // skipping spacers and headings.
                int firstItem= m_ListView.getFirstVisiblePosition();
                int lastItem= m_ListView.getLastVisiblePosition();

                for(int i=firstItem; i<= lastItem; i++){
                    Object currentItem=m_ListView.getItemAtPosition(i);
                    if(currentItem!=null) {
                        boolean isDrive = currentItem instanceof DriveListItemView.Item;
                        boolean isDriveHeader = currentItem instanceof DriveHeaderListItemView.Item;

                        if (isDrive || isDriveHeader) {
                            m_LastVisible = currentItem;
                            break;
                        }
                    }
                }
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        }
    }
}
