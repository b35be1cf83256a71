/*
 * Builds a home-screen card that lists restrooms and food stands near the user's seat, and runs
 * the location searches that fill it. The outer widget shows one of three things, chosen from the
 * state in an AroundMeItem: a prompt to enter a seat, a loading control, or the filled card. The
 * inner views read the outer widget's listener, last-updated time and gutter ratio, so the card's
 * clicks and its age label follow whichever item was bound last. AroundMeSearch.SearchList starts
 * one LocalSearch per placemark type and waits until none is in flight. It then fetches the
 * matching POIs in a single HTTP request and notifies its listener.
 */
package com.cynetor.stadium.ui.home;

import android.content.Context;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.location.MeridianLocation;
import com.valrorio.meridian.maps.directions.TransportType;
import com.valrorio.meridian.search.LocalSearch;
import com.valrorio.meridian.search.LocalSearchResponse;
import com.valrorio.meridian.search.LocalSearchResult;
import com.cynetor.stadium.R;
import com.cynetor.vncore.data.Environments;
import com.cynetor.vncore.data.Meridian;
import com.cynetor.vncore.data.Settings;
import com.cynetor.vncore.data.http.Requests;
import com.cynetor.vncore.data.stadium.POI;
import com.cynetor.vncore.data.stadium.Stand;
import com.cynetor.vncore.data.stadium.Seat;
import com.cynetor.vncore.data.stadium.Stadium;
import com.cynetor.vncore.ui.controls.ImageControl;
import com.cynetor.vncore.ui.controls.LoadingControl;
import com.cynetor.vncore.ui.controls.RoundedTextButtonControl;
import com.cynetor.vncore.ui.core.BaseView;
import com.cynetor.vncore.ui.core.ListViewAdapter;
import com.cynetor.vncore.utils.Drawables;
import com.cynetor.vncore.utils.Font;
import com.cynetor.vncore.utils.Screen;
import com.cynetor.vncore.utils.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Serves as both the row view and its own list-item interface. getView returns the widget itself,
 * and update rebinds it from an AroundMeItem.
 */
public class HomeAroundMeWidget extends HomePanelWidget implements ListViewAdapter.ListItemInterface {

    /**
     * Number of stand rows the card builds; update hides any rows beyond the number of stands it
     * is given.
     */
    private final int PICKUP_STANDS_COUNT = 3;

    private AroundMeWrapperView m_AroundMeView;
    private AroundMeNoDataView m_AroundMeNoDataView;
    private LoadingControl m_LoadingControl;

    /**
     * Horizontal margin as a fraction of the width, read by both the card and the no-data view; at
     * 1000 px wide it gives 50 px on each side.
     */
    protected double m_OuterGutterXRatio = 0.0503;

    /**
     * Height as a multiple of the width. It stays 0, so the widget measures 0 tall, until update
     * picks 1.38 or 0.35.
     */
    protected float m_ContentHeightRatio = 0;

    /**
     * Time in milliseconds of the last data refresh; each HeaderView reads it to compute the age
     * shown in its label.
     */
    protected long m_LastUpdatedTime = 0;

    /**
     * Receives the clicks of every inner view. Each update replaces it with the item's listener,
     * so it can be null until the first bind.
     */
    protected Listener m_Listener = null;

    /**
     * Adds the card and the no-data view as children and creates the loading control against this
     * widget; update settles which of them is visible.
     */
    public HomeAroundMeWidget(Context context, Listener listener) {
        super(context);
        m_Listener = listener;
        m_AroundMeView = new AroundMeWrapperView(context);
        addView(m_AroundMeView);
        m_LoadingControl = LoadingControl.create(this, "Nearest Locations");

        m_AroundMeNoDataView = new AroundMeNoDataView(context);
        addView(m_AroundMeNoDataView);
    }

    /**
     * Height comes from the width alone. For a measured width of 1000 px and a ratio of 1.38, both
     * content views are measured exactly 1000 x 1380 and the widget reports the same size.
     */
    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int contentW = super.getMeasuredWidth();
        int contentH = Math.round(contentW * m_ContentHeightRatio);
        m_AroundMeNoDataView.measure(MeasureSpec.makeMeasureSpec(contentW, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(contentH, MeasureSpec.EXACTLY));
        m_AroundMeView.measure(MeasureSpec.makeMeasureSpec(contentW, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(contentH, MeasureSpec.EXACTLY));
        setMeasuredDimension(contentW, contentH);
    }

    /**
     * Both content views fill the whole frame, and only one is visible at a time. The loading
     * control's bottom edge is set at 29% of the width, e.g. 290 for w = 1000.
     */
    @Override protected void layoutInFrame(int l, int t, int w, int h) {
        m_AroundMeView.layout(l, t, l + w, t + h);
        m_AroundMeNoDataView.layout(l, t, l + w, t + h);
        int loadingH = (int)(w * 0.29);
        m_LoadingControl.layout(l, t, l + w, loadingH);
    }

    @Override public View getView()
    {
        return this;
    }

    /**
     * Picks one of three states from the item. Without a location the prompt shows, at a height of
     * 0.35 times the width. With a location and a load in progress only the loading control shows.
     * Otherwise the card is filled from the item's restroom POIs and stand map. The ratio is set
     * before doLayout so that the next measure uses the new height. data must be an AroundMeItem,
     * or the cast throws.
     */
    @Override public void update(ListViewAdapter.BaseDataType data)
    {
        AroundMeItem item = (AroundMeItem)data;
        m_Listener = item.m_ListenerItem;
        m_LastUpdatedTime = item.m_LastUpdated;
        boolean hasLocation = item.m_HasLocation;
        if (hasLocation == true) {
            m_ContentHeightRatio = 1.38f;
            m_AroundMeNoDataView.setVisibility(View.GONE);
            boolean isLoading = item.m_Loading;
            if (isLoading == true) {
                m_LoadingControl.setVisibility(View.VISIBLE);
                m_AroundMeView.setVisibility(View.GONE);
            }
            else {
                m_AroundMeView.setVisibility(View.VISIBLE);
                m_LoadingControl.setVisibility(View.GONE);
                m_AroundMeView.update(item.m_Men, item.m_Women, item.m_Family, item.m_Stands);
            }
        }
        else {
            m_ContentHeightRatio = 0.35f;
            m_AroundMeNoDataView.setVisibility(View.VISIBLE);
            m_LoadingControl.setVisibility(View.GONE);
            m_AroundMeView.setVisibility(View.GONE);
        }
        doLayout();
    }

    /**
     * Data bound to one widget row: the three restroom POIs, the stand-to-result map, the loading
     * and location flags, the refresh time and the listener to install.
     */
    protected static class AroundMeItem extends ListViewAdapter.BaseDataType {

        POI m_Men;

        POI m_Women;

        POI m_Family;

        /**
         * Stand POIs keyed to their search result; a key maps to null when no result matched it.
         */
        protected Map<POI, LocalSearchResult> m_Stands;

        protected boolean m_Loading = false;

        protected long m_LastUpdated = 0;

        protected Listener m_ListenerItem = null;

        protected boolean m_HasLocation;

        public AroundMeItem(Listener listener) {
            m_ListenerItem = listener;
        }

        /**
         * Makes a widget with no listener; the item's own listener is installed when update binds
         * the item.
         */
        @Override public ListViewAdapter.ListItemInterface create(Context context, View.OnClickListener listener)
        {
            return new HomeAroundMeWidget(context, null);
        }

        @Override public int getType()
        {
            return 0;
        }

    }

    /**
     * The filled card stacks, from top to bottom, a header, a row of three restroom tiles, a
     * spacer, an "express pickup" title bar and PICKUP_STANDS_COUNT stand rows. The title bar is
     * rounded at the top and the last stand row at the bottom, so the stack reads as one panel.
     */
    private class AroundMeWrapperView extends BaseView {

        protected StandView[] m_StandsView = new StandView[PICKUP_STANDS_COUNT];

        protected HeaderView m_HeaderView;

        protected RoomsView m_RoomsView;

        protected View m_SpaceView;

        protected TextView m_TitleView;

        /**
         * Vertical margin fraction; at 0 the stack starts at the top edge.
         */
        protected double m_OuterGutterYRatio = 0;

        /**
         * Gap in dp added after each stand row in doLayout; measure does not reserve space for it.
         */
        protected int m_InnerGutterY = 2;

        public AroundMeWrapperView(Context context) {
            super(context);
            m_HeaderView = new HeaderView(context, true);
            addView(m_HeaderView);
            m_RoomsView = new RoomsView(context);
            addView(m_RoomsView);
            m_SpaceView = Utils.Layer.create(this);
            m_TitleView = Utils.Label.create(this, "express pickup", 26, 0xFFFFFFFF, Font.Style.BoldItalic);
            m_TitleView.setPadding(Screen.ddpX(10), 0, 0, 0);
            Drawables.setRounded(m_TitleView, 0xFF000000, 3, Drawables.Rounding.TOP);
            for (int index = 0; index < m_StandsView.length; index++) {
                StandView standView = new StandView(context);
                m_StandsView[index] = standView;
                addView(standView);
                if (index == (m_StandsView.length - 1)) {
                    Drawables.setRounded(standView, 0xFFFFFFFF, 3, Drawables.Rounding.BOTTOM);
                }
            }
        }

        /**
         * Fixed shares of the height go to the header (10%), rooms (19%), spacer (1.8%) and title
         * (7%), and the rest is split evenly across the stand rows. For contentH 1380 with no
         * vertical margin: 138 + 262 + 24 + 96 = 520, which leaves 860, or 286 per row. Every
         * child gets the width minus both side margins.
         */
        @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int contentW = MeasureSpec.getSize(widthMeasureSpec);
            int contentH = MeasureSpec.getSize(heightMeasureSpec);
            int outerGuterX = (int)(contentW *  m_OuterGutterXRatio);
            int outerGuterY = (int)(contentH *  m_OuterGutterYRatio);
            int w = contentW - outerGuterX * 2;
            int h = contentH - outerGuterY * 2;

            int headerH = (int)(contentH * 0.1);
            m_HeaderView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(headerH, MeasureSpec.EXACTLY));
            int roomsViewH = (int)(contentH * 0.19);
            m_RoomsView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(roomsViewH, MeasureSpec.EXACTLY));
            int spaceH = (int)(contentH * 0.018);
            m_SpaceView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(spaceH, MeasureSpec.EXACTLY));
            int titleH = (int)(contentH * 0.07);
            m_TitleView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(titleH, MeasureSpec.EXACTLY));

            int h_reset = (h - (headerH + roomsViewH + spaceH + titleH));
            int membersH = h_reset/3;
            for (int i = 0; i < m_StandsView.length; i++) {
                StandView view = m_StandsView[i];
                if (view != null)
                    m_StandsView[i].measure(
                        MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(membersH, MeasureSpec.EXACTLY));
            }
            setMeasuredDimension(contentW, contentH);
        }

        /**
         * Stacks the children from the top-left margin, advancing y by each measured height, so
         * measure has to run before this.
         */
        @Override protected void doLayout(int w, int h) {

            int outerGutterX = (int)(w * m_OuterGutterXRatio);
            int outerGutterY = (int)(h * m_OuterGutterYRatio);
            int x = outerGutterX;
            int y = outerGutterY;
            m_HeaderView.layout(x, y, x + m_HeaderView.getMeasuredWidth(), y + m_HeaderView.getMeasuredHeight());
            y += m_HeaderView.getMeasuredHeight();
            m_RoomsView.layout(x, y, x + m_RoomsView.getMeasuredWidth(), y + m_RoomsView.getMeasuredHeight());
            y += m_RoomsView.getMeasuredHeight();
            m_SpaceView.layout(x, y, x + m_SpaceView.getMeasuredWidth(), y + m_SpaceView.getMeasuredHeight());
            y += m_SpaceView.getMeasuredHeight();
            m_TitleView.layout(x, y, x + m_TitleView.getMeasuredWidth(), y + m_TitleView.getMeasuredHeight());
            y += m_TitleView.getMeasuredHeight();
            for (int i = 0; i < m_StandsView.length; i++) {
                StandView view = m_StandsView[i];
                if (view != null) {
                    view.layout(x, y, x + view.getMeasuredWidth(), y + view.getMeasuredHeight());
                    y += view.getMeasuredHeight();
                    y += Screen.ddpY(m_InnerGutterY);
                }
            }
        }

        /**
         * Stand rows are filled in the map's iteration order, one per key. Rows past the map's
         * size are hidden. Exceptions while filling are swallowed, and rows already set stay set.
         */
        protected void update(POI men, POI women, POI family, Map<POI, LocalSearchResult> listOfStands) {
            // Refreshing the header also recomputes its age label from the current
            // m_LastUpdatedTime.
            m_HeaderView.update();
            m_RoomsView.update(men, women, family);
            if (listOfStands != null) {
                try {
                    Set<POI> pois = listOfStands.keySet();
                    if (pois != null) {
                        // counter indexes the stand rows in step with the map's keys.
                        int counter = 0;
                        for (POI poi : pois) {
                            StandView view = m_StandsView[counter];
                            if (view != null) {
                                LocalSearchResult lsr = listOfStands.get(poi);
                                view.setData(poi, lsr);
                                // A null key, which getResultInfo produces when a result matched
                                // no POI, keeps its row in place but invisible.
                                view.setVisibility(poi != null ? View.VISIBLE : View.INVISIBLE);
                            }
                            counter++;
                        }
                        for (int i = counter; i < m_StandsView.length; i++) {
                            if (m_StandsView[i] != null) {
                                m_StandsView[i].setVisibility(View.INVISIBLE);
                            }
                        }
                    }
                }
                catch (Exception e) {}
            }
            doLayout();
        }
    }

    /**
     * Grey header bar holding a title, an "updated" label under it and a refresh icon on the
     * right. When built with updateTime true it rewrites the label every minute while attached.
     * The no-data view builds it with false and sets fixed text instead.
     */
    private class HeaderView extends BaseView {

        protected double m_InnerGuterRatio = 0.0247;

        protected boolean m_UpdateTime = true;

        protected TextView m_Title;

        protected TextView m_UdateLabel;

        protected ImageView m_UpdateIconView;

        protected Timer m_UpdateTimer;

        public HeaderView(Context context, boolean updateTime) {
            super(context);
            m_UpdateTime = updateTime;
            setBackgroundColor(0xFFE2E4E5);
            m_Title = Utils.Label.create(this, "Around Your Seat", !Screen.isSmall()?26:24, 0xFF191919, Font.Style.Regular, Gravity.CENTER);
            m_UdateLabel = Utils.Label.create(this,
                    "",
                    !Screen.isSmall()?20:18,
                    0xFF595959,
                    Font.Style.Book);
            m_UpdateIconView = Utils.Icon.create(this, R.drawable.card_refresh_button);
            // Refresh clicks go to the outer widget's listener as it stands when the click
            // happens.
            m_UpdateIconView.setOnClickListener( new OnClickListener() {
                @Override public void onClick(View view) {
                    if (m_Listener != null) {
                        m_Listener.onClickedRefresh();
                    }
                }
            });
        }

        @Override protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            // The task starts at once and repeats every 60000 ms on the Timer's own thread, so the
            // label update is posted to the UI thread. It runs only while the header is attached.
            if (m_UpdateTime == true && m_UpdateTimer == null) {
                // Refresh the "updated ... ago" label once a minute
                m_UpdateTimer = new Timer();
                m_UpdateTimer.schedule(new TimerTask() {
                    @Override public void run() {
                        Utils.Thread.runOnUiThread(getContext(), new Runnable() {
                            @Override public void run(){
                                update();
                            }});
                    }
                }, 0, 1000* 60);
            }
        }

        /**
         * Cancelling on detach stops the timer thread. Clearing the field lets the next attach
         * create a new timer, because onAttachedToWindow only schedules one when the field is
         * null.
         */
        @Override protected void onDetachedFromWindow() {
            if (m_UpdateTimer != null) {
                m_UpdateTimer.cancel();
                m_UpdateTimer = null;
            }
            super.onDetachedFromWindow();
        }

        /**
         * Title and label are measured unconstrained (spec 0) and take their natural sizes. The
         * title sits at the inner gutter at the top, with the label under it. The icon is a square
         * half the bar's height, right-aligned, with its top at a quarter of the title's height: a
         * 40 px title puts it at y = 10.
         */
        @Override protected void doLayout(int w, int h) {
            m_Title.measure(0, 0);
            int width = m_Title.getMeasuredWidth();
            int height = m_Title.getMeasuredHeight();
            int innerGutterX = (int)(w * m_InnerGuterRatio);
            int x = innerGutterX;
            int y = 0;
            m_Title.layout(x, y, x + width, y + height);
            m_UdateLabel.measure(0, 0);
            width = m_UdateLabel.getMeasuredWidth();
            height = m_UdateLabel.getMeasuredHeight();
            x = innerGutterX;
            y += m_Title.getMeasuredHeight();
            m_UdateLabel.layout(x, y, x + width, y + height);
            int refreshIconSize = (int) (h * 0.5);
            m_UpdateIconView.measure(MeasureSpec.makeMeasureSpec(refreshIconSize, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(refreshIconSize, MeasureSpec.EXACTLY));
            x = w - refreshIconSize - innerGutterX;
            y = (int)(y * 0.25);
            m_UpdateIconView.layout(x, y, x + refreshIconSize, y + refreshIconSize);
        }

        /**
         * Age is whole minutes since m_LastUpdatedTime, truncated. 150000 ms gives 2, "Updated 2
         * mins ago"; 90000 ms gives 1, "Updated 1 min ago"; anything under 60000 gives "Just
         * updated". A known seat section is put in front, as in "Near Section 112 - Just updated".
         * Html.fromHtml reads the text as HTML.
         */
        public void update() {
            long now = (new Date()).getTime();
            long minuts = (now - m_LastUpdatedTime)/1000/60;
            String header;
            if (minuts < 1) {
                header = "Just updated";
            }
            else if (minuts < 2) {
                header = "Updated 1 min ago";
            }
            else {
                header = "Updated " + minuts + " mins ago";
            }
            String nearTo = getSectionInfo();
            if (nearTo != null && !nearTo.equals("")) {
                header = String.format("%s - %s", nearTo, header);
            }

            m_UdateLabel.setText(Html.fromHtml(header));
            doLayout();
        }

        /**
         * Uses the user's seat from the Stadium singleton rather than any POI, and returns an
         * empty string when there is no stadium, seat or section.
         */
        private String getSectionInfo() {
            String result = "";
            if (Stadium.getInstance() != null) {
                Seat poi = Stadium.getInstance().getSeat();
                if (poi != null && poi.getSection() != null) {
                    result = "Near Section " + poi.getSection();
                }
            }
            return result;
        }

    }

    /**
     * Three equal tiles, for men's, women's and family restrooms, on a grey background that shows
     * through the gaps; the two outer tiles are rounded on their outer sides.
     */
    private class RoomsView extends BaseView {

        protected int m_InnerGutterX = 2;

        protected RoomView m_MenRoomView;

        protected RoomView m_WomenRoomView;

        protected RoomView m_FamilyRoomView;

        public RoomsView(Context context) {
            super(context);
            setBackgroundColor(0xFFE2E4E5);

            m_MenRoomView = new RoomView(context, R.drawable.placemark_icon_restroom_men);
            addView(m_MenRoomView);
            Drawables.setRounded(m_MenRoomView, 0xFFFFFFFF, 3, Drawables.Rounding.LEFT);

            m_WomenRoomView = new RoomView(context, R.drawable.placemark_icon_restroom_women);
            addView(m_WomenRoomView);

            m_FamilyRoomView = new RoomView(context, R.drawable.placemark_icon_restroom_family);
            addView(m_FamilyRoomView);
            Drawables.setRounded(m_FamilyRoomView, 0xFFFFFFFF, 3, Drawables.Rounding.RIGHT);
        }

        /**
         * Each tile gets the full height and a third of the width left after two gaps, rounded to
         * the nearest pixel. With 900 px and 4 px gaps, 892 / 3 = 297.33 gives 297.
         */
        @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int w = MeasureSpec.getSize(widthMeasureSpec);
            int h = MeasureSpec.getSize(heightMeasureSpec);

            int newW = w - Screen.ddpX(m_InnerGutterX) * 2;
            int itemW = (int)(Math.round(newW / 3.0));
            m_MenRoomView.measure(MeasureSpec.makeMeasureSpec(itemW, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
            m_WomenRoomView.measure(MeasureSpec.makeMeasureSpec(itemW, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
            m_FamilyRoomView.measure(MeasureSpec.makeMeasureSpec(itemW, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));

            setMeasuredDimension(w, h);
        }

        /**
         * Places the tiles left to right with one gap between neighbours, all sized from the men's
         * tile's measured size.
         */
        @Override protected void doLayout(int w, int h) {
            int x = 0;
            int y = 0;
            int width = m_MenRoomView.getMeasuredWidth();
            int height = m_MenRoomView.getMeasuredHeight();
            m_MenRoomView.layout(x, y, x + width, y + height);
            x += width;
            x += Screen.ddpX(m_InnerGutterX);
            m_WomenRoomView.layout(x, y, x + width, y + height);
            x += width;
            x += Screen.ddpX(m_InnerGutterX);
            m_FamilyRoomView.layout(x, y, x + width, y + height);
        }

        protected void update(POI men, POI women, POI family) {
            m_MenRoomView.setPOI(men);
            m_WomenRoomView.setPOI(women);
            m_FamilyRoomView.setPOI(family);
        }
    }

    /**
     * One restroom tile, with a person icon at the top centre and a crowd dot at the bottom
     * centre; clicking it reports its POI. The icons are created by the first update, so a layout
     * before that places nothing.
     */
    private class RoomView extends BaseView {

        protected ImageView m_IconDotView;

        protected ImageView m_IconHuman;

        protected POI m_POI;

        /**
         * Gutters in dp, converted through Screen at layout time.
         */
        protected int m_OuterGutterY = 10;
        protected int m_OuterGutterX = 5;
        protected int m_HumanIcon;

        public RoomView(Context context, int humanIcon) {
            super(context);
            setBackgroundColor(0xFFFFFFFF);
            m_HumanIcon = humanIcon;
        }

        /**
         * Inner height is the content height minus both vertical gutters, floored at 0. The person
         * icon is a square 70% of that height, centred at the top gutter. The dot keeps its
         * natural size, halved on small screens, and is centred above the bottom gutter. For
         * example, 200 px tall with 20 px gutters gives 160 inner and a 112 px icon at y = 20.
         */
        @Override protected void doLayout(int contentWidth, int contentHeight) {
            int w = contentWidth;
            int h = contentHeight;
            int outerGutterY = Screen.ddpY(m_OuterGutterY);
            int outerGutterX = Screen.ddpX(m_OuterGutterX);
            h = Math.max(h - outerGutterY * 2, 0);
            w = Math.max(w - outerGutterX * 2, 0);

            int hW = 0;
            int hH = 0;
            if (m_IconHuman != null) {
                int sizeHuman = (int)(h * 0.7);
                m_IconHuman.measure(MeasureSpec.makeMeasureSpec(sizeHuman, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(sizeHuman, MeasureSpec.EXACTLY));
                hW = m_IconHuman.getMeasuredWidth();
                hH = m_IconHuman.getMeasuredHeight();
            }

            int dW = 0;
            int dH = 0;
            if(m_IconDotView != null) {
                m_IconDotView.measure(0, 0);
                dW = m_IconDotView.getMeasuredWidth();
                dH = m_IconDotView.getMeasuredHeight();
                if (Screen.isSmall()) {
                    dW = dW/2;
                    dH = dH/2;
                }
            }
            int x, y;
            if (m_IconHuman != null) {
                x = contentWidth / 2 - hW / 2;
                y = outerGutterY;
                m_IconHuman.layout(x, y, x + hW, y + hH);
            }
            if(m_IconDotView != null) {
                x = contentWidth / 2 - dW / 2;
                y = contentHeight - outerGutterY - dH;
                m_IconDotView.layout(x, y, x + dW, y + dH);
            }
        }

        public void setPOI(POI poi)
        {
            m_POI = poi;
            update();
        }

        /**
         * Crowd levels 1, 2 and 3 map to green, yellow and red, and any other level shows green.
         * With no POI the dot is empty. The icons are made once; the click listener is made anew
         * on every call.
         */
        public void update() {
            // -1 marks "no POI", which clears the dot image below.
            int drawable = -1;
            if (m_POI != null) {
                int crowd = m_POI.getWalkupCrowdedness();
                switch (crowd) {
                    case Stand.Crowdedness.Green: {
                        drawable = R.drawable.crowd_green;
                        break;
                    }
                    case Stand.Crowdedness.Yellow: {
                        drawable = R.drawable.crowd_yellow;
                        break;
                    }
                    case Stand.Crowdedness.Red: {
                        drawable = R.drawable.crowd_red;
                        break;
                    }
                    default: {
                        drawable = R.drawable.crowd_green;
                        break;
                    }
                }
            }

            if (m_IconDotView == null) {
                m_IconDotView = Utils.Icon.create(this);
            }
            if (drawable != -1) {
                m_IconDotView.setImageResource(drawable);
            } else {
                m_IconDotView.setImageDrawable(null);
            }

            if (m_IconHuman == null) {
                m_IconHuman = Utils.Icon.create(this, m_HumanIcon);
            }
            // The listener checks m_POI when clicked, so a tile with no POI ignores clicks.
            setOnClickListener(new OnClickListener() {
                @Override public void onClick(View view) {
                    if (m_POI != null && m_Listener != null)
                        m_Listener.onClickedRoom(m_POI);
                }
            });
            doLayout();
        }
    }

    /**
     * One stand row: a cropped image on the left, a text column with the name, the section and a
     * crowd line with a dot, and an arrow on the right. Clicks send the stand's POI and its search
     * result's time to the outer listener.
     */
    private class StandView extends BaseView {

        protected double m_InnerGutterXRatio = 0.0534;

        protected ImageControl m_ImageControl;

        protected TextView m_TitleView;

        protected TextView m_SectionView;

        protected ImageView m_IconDotViewExpress;

        protected TextView m_CrowdViewExpress;

        protected ImageView m_ArrowView;

        protected LocalSearchResult m_Lsr;

        protected POI m_POI;

        public StandView(Context context) {
            super(context);
            setBackgroundColor(0xFFFFFFFF);

            m_ImageControl = ImageControl.create(this, ImageView.ScaleType.CENTER_CROP);
            m_TitleView = Utils.Label.create(this, "", !Screen.isSmall()?22:20, 0xFF191919, Font.Style.Bold);
            m_SectionView = Utils.Label.create(this, "", !Screen.isSmall()?18:16, 0xFF595959, Font.Style.Book);
            m_IconDotViewExpress = Utils.Icon.create(this);
            m_CrowdViewExpress = Utils.Label.create(this, "", Screen.isSmall()?17:18, 0xFF595959, Font.Style.Book);
            m_ArrowView = Utils.Icon.create(this, R.drawable.next_indicator_08x13);

            // The second argument, named distance in Listener, receives getTime() of the bound
            // result, or 0 when the row has no result.
            setOnClickListener(new OnClickListener() {
                @Override public void onClick(View view) {
                    if (m_Listener != null) {
                        long time = 0;
                        if (m_Lsr != null) {
                            time = m_Lsr.getTime();
                        }
                        m_Listener.onClickedStand(m_POI, time);

                    }
                }
            });
            // No POI is bound yet, so this call changes nothing.
            update();
        }

        /**
         * The image takes a third of the width left after two 10 dp gutters, at full height. The
         * text column starts 1.5 gutters past the image and is centred vertically as title,
         * section, a 6 dp gap, then the crowd line. The crowd label starts after the dot's width
         * plus 5 dp, and x is then walked back so the dot sits left of the label, centred on its
         * height. The arrow is right-aligned by an inner gutter of 5.34% of the width and centred
         * vertically.
         */
        @Override protected void doLayout(int w, int h) {
            int x = 0;
            int y = 0;
            int width = w;
            int height = h;
            int outerGutterX = Screen.ddpX(10);
            width = Math.max(width - outerGutterX * 2, 0);
            int imageW = (int)(width * 0.33);
            m_ImageControl.measure(MeasureSpec.makeMeasureSpec(imageW, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            m_ImageControl.layout(x, y, x + imageW, y + height);
            x = (int)(x + (imageW + outerGutterX * 1.5));

            m_TitleView.measure(0, 0);
            int tW = m_TitleView.getMeasuredWidth();
            int tH = m_TitleView.getMeasuredHeight();
            m_SectionView.measure(0, 0);
            int sW = m_SectionView.getMeasuredWidth();
            int sH = m_SectionView.getMeasuredHeight();
            m_IconDotViewExpress.measure(0, 0);
            int dW = m_IconDotViewExpress.getMeasuredWidth();
            int dH = m_IconDotViewExpress.getMeasuredHeight();
            if (Screen.isSmall()) {
                dW = dW/2;
                dH = dH/2;
            }

            int totalH = tH + sH + dH + Screen.ddpY(6);
            y = h/2 - totalH/2;
            m_TitleView.layout(x, y, x + tW, y + tH);
            y+=tH;
            m_SectionView.layout(x, y, x + sW, y + sH);
            y+=Screen.ddpY(6);
            y += sH;
            x += Screen.ddpX(5);
            x+=dW;
            m_CrowdViewExpress.measure(0, 0);
            int cW = m_CrowdViewExpress.getMeasuredWidth();
            int cH = m_CrowdViewExpress.getMeasuredHeight();
            m_CrowdViewExpress.layout(x, y, x + cW, y + cH);
            x -= Screen.ddpX(5);
            x-=dW;
            int dy = y + (cH - dH)/2;
            m_IconDotViewExpress.layout(x, dy, x + dW, dy + dH);

            int innerGutterX = (int)(w * m_InnerGutterXRatio);
            m_ArrowView.measure(0, 0);
            width = m_ArrowView.getMeasuredWidth();
            height = m_ArrowView.getMeasuredHeight();
            x = w - innerGutterX - width;
            y = h/2 - height/2;
            m_ArrowView.layout(x, y, x + width, y + height);
        }

        public void setData(POI poi, LocalSearchResult lsr) {
            m_POI = poi;
            m_Lsr = lsr;
            update();
        }

        /**
         * Does nothing when no POI is bound, so a row given a null POI keeps its earlier text and
         * image. An image is requested only when the stand has a UUID, from the environment's
         * image host followed by "stand/", the UUID and ".webp".
         */
        public void update() {
            if ( m_POI != null) {
                m_TitleView.setText(m_POI.getName());

                if (m_POI.getStandUuid() != null) {
                    Environments.Environment env = Environments.getInstance().getEnvironment();
                    String url = String.format("%sstand/%s.webp", env.getImageServerHost(), m_POI.getStandUuid());
                    m_ImageControl.update(url);
                }

                int drawable;
                String title = "";
                int crowd = m_POI.getWalkupCrowdedness();
                // Same level-to-dot mapping as the restroom tile, plus a text per level; an
                // unknown level reads as "Short Line".
                switch (crowd) {
                    case Stand.Crowdedness.Green: {
                        drawable = R.drawable.crowd_green;
                        title = "Short Line";
                        break;
                    }
                    case Stand.Crowdedness.Yellow: {
                        drawable = R.drawable.crowd_yellow;
                        title = "Moderate Line";
                        break;
                    }
                    case Stand.Crowdedness.Red: {
                        drawable = R.drawable.crowd_red;
                        title = "Long Line";
                        break;
                    }
                    default: {
                        drawable = R.drawable.crowd_green;
                        title = "Short Line";
                        break;
                    }
                }
                m_IconDotViewExpress.setImageResource(drawable);
                m_CrowdViewExpress.setText(title);

                m_SectionView.setText(getSectionInfo());

                doLayout();
            }
        }

        /**
         * Uses the stand's own section, unlike the header, and gives empty text when that section
         * is null or empty.
         */
        private String getSectionInfo() {
            String result = "";
            if (m_POI != null && m_POI.getSection() != null && m_POI.getSection().length() > 0) {
                result = String.format("Near Section %s", m_POI.getSection());
            }
            return result;
        }
    }

    /**
     * Shown when there is no location: a header with fixed text and no refresh icon, and a button
     * asking for a seat. The button text is chosen once, in the constructor, from the seat known
     * at that moment.
     */
    private class AroundMeNoDataView extends BaseView {

        protected double m_InnerGutterXRatio = 0.0503;

        protected HeaderView m_HeaderView;

        protected RoundedTextButtonControl m_SeatButton;

        public AroundMeNoDataView(Context context) {
            super(context);
            m_HeaderView = new HeaderView(context, false);
            addView(m_HeaderView);
            m_HeaderView.m_UdateLabel.setText("Restrooms and Food");
            m_HeaderView.m_UpdateIconView.setVisibility(GONE);
            // Reads the Stadium singleton without a null check, so it must exist when this view is
            // built.
            Seat poi = Stadium.getInstance().getSeat();
            int fontSize = 24;
            if (Screen.isSmall()) {
                fontSize = 17;
            }
            String seatInfo;
            if (poi == null) {
                seatInfo = "Enter Your Section or Suite";
            } else {
                seatInfo = "Use your seat " + poi.toShortString();
            }
            m_SeatButton = new RoundedTextButtonControl(context,
                    seatInfo,
                    fontSize,
                    0xFFFFFFFF,
                    0xFF0180B3,
                    new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (m_Listener != null) {
                                m_Listener.onClickedAddSeat();
                            }
                        }
                    });
            if (Screen.isSmall()) {
                m_SeatButton.m_ContentH = 50;
            }
            addView(m_SeatButton);
        }

        /**
         * Header height is 12% of the full width rather than the height. The button gets the inner
         * width minus a gutter on each side and an unspecified height (spec 0), so it picks its
         * own height.
         */
        @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int contentW = MeasureSpec.getSize(widthMeasureSpec);
            int contentH = MeasureSpec.getSize(heightMeasureSpec);
            int outerGuterX = (int)(contentW * m_OuterGutterXRatio);
            int w = contentW - outerGuterX * 2;

            int headerH = (int)(contentW * 0.12);
            m_HeaderView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(headerH, MeasureSpec.EXACTLY));
            int gutterX = (int)(w * m_InnerGutterXRatio);
            m_SeatButton.measure(MeasureSpec.makeMeasureSpec(w - gutterX * 2, MeasureSpec.EXACTLY), 0);
            setMeasuredDimension(contentW, contentH);
        }

        /**
         * Centres the button vertically in the space below the header and indents it by the inner
         * gutter from the outer margin.
         */
        @Override protected void doLayout(int w, int h) {

            int outerGutterX = (int)(w * m_OuterGutterXRatio);
            int gutterX = (int)(w * m_InnerGutterXRatio);
            int x = outerGutterX;
            int y = 0;
            m_HeaderView.layout(x, y, x + m_HeaderView.getMeasuredWidth(), y + m_HeaderView.getMeasuredHeight());
            y += m_HeaderView.getMeasuredHeight();
            int top = y;
            int centerH = h - m_HeaderView.getMeasuredHeight();
            int butonH = m_SeatButton.getMeasuredHeight();
            int butonW = m_SeatButton.getMeasuredWidth();
            x += gutterX;
            y = top + centerH/2  - butonH/2;
            m_SeatButton.layout(x, y, x + butonW, y + butonH);
        }
    }

    /**
     * Callbacks for the card's clicks. Each method is an empty default, so a caller overrides only
     * the ones it needs. Inside AroundMeSearch the name Listener refers to that class's nested
     * interface instead.
     */
    public static class Listener {
        protected void onClickedRoom(POI poi) {};
        protected void onClickedStand(POI poi, long distance) {};
        protected void onClickedRefresh() {};
        protected void onClickedAddSeat() {};
    }

    /**
     * Runs one local search for a placemark type around a location, retries on empty or failed
     * answers, and keeps the leading results. Once SearchList has fetched the POIs, Update pairs
     * each result with its POI. The constructor starts the search.
     */
    public static class AroundMeSearch implements LocalSearch.LocalSearchListener {

        protected LocalSearch m_Search;

        protected Meridian.PlacemarkType m_Type;

        protected MeridianLocation m_Location;

        protected Listener m_Listener;

        /**
         * Retries left; starting at 3 allows up to four attempts in all.
         */
        protected int m_Retrys;

        /**
         * Kept results in search order: up to three for restaurants and one for any other type.
         */
        protected List<LocalSearchResult> m_Results;

        /**
         * POIs in the same order as m_Results, with null where no POI matched; null until Update
         * runs.
         */
        protected ArrayList<POI> m_POIs;

        public AroundMeSearch(Meridian.PlacemarkType type, MeridianLocation location, Listener listener) {
            m_Type = type;
            m_Location = location;
            m_Listener = listener;
            m_Retrys = 3;
            m_Results = null;
            m_POIs = null;
            start();
        }

        public Meridian.PlacemarkType getType() {
            return m_Type;
        }

        public List<POI> getPOIs() {
            return m_POIs;
        }

        /**
         * First paired POI, or null when there are none yet.
         */
        public POI getPOI() {
            return (m_POIs != null && m_POIs.size() > 0)?m_POIs.get(0):null;
        }

        /**
         * Clears m_Search first so that isSearching reflects only a retry. A non-empty list is
         * trimmed to maxIndex entries, skipping nulls; a null or empty list uses up a retry. The
         * listener is told only when no search is running, which includes retries being used up or
         * start failing to build a search. For example, a restaurant search returning five results
         * keeps the first three.
         */
        @Override public void onSearchComplete(LocalSearchResponse response) {
            int maxIndex;
            if ( m_Type == Meridian.PlacemarkType.restaurant) {
                maxIndex = 3;
            }
            else {
                maxIndex = 1;
            }
            List<LocalSearchResult> results = response.getResults();
            m_Search = null;
            if (results != null && results.size() > 0) {
                m_Results = new ArrayList<LocalSearchResult>();
                for (int i = 0; i < maxIndex && i < results.size(); i++) {
                    LocalSearchResult lsr = results.get(i);
                    if ( lsr != null )
                        m_Results.add(lsr);
                }
            }
            else if (m_Retrys > 0 ){
                m_Retrys--;
                start();
            }
            if (!isSearching())
                m_Listener.onComplete();
        }

        /**
         * Retries while any remain. After the last failure it tells the listener, so SearchList
         * can go on with the other searches.
         */
        @Override public void onSearchError(Throwable error) {
            m_Search = null;
            if (m_Retrys > 0 ){
                m_Retrys--;
                start();
            }
            else
                m_Listener.onComplete();
        }

        /**
         * Cancels the search in flight; isSearching is false afterwards.
         */
        public void cancel() {
            if (m_Search != null) {
                m_Search.cancel();
                m_Search = null;
            }
        }


        /**
         * Leaves m_Search null and does nothing when Meridian or its app key is missing. Queries
         * by type, and for restaurants excludes entries whose custom_1 is cart. The route mode
         * follows the user's accessibility setting.
         */
        protected void start() {
            if (Meridian.getInstance() != null) {
                EditorKey key = Meridian.getInstance().getAppKey();
                if (key != null) {
                    LocalSearch.Builder builder = new LocalSearch.Builder();
                    builder.setApp(key);
                    builder.setListener(this);
                    builder.setLocation(m_Location);
                    builder.setTransportType(Settings.getInstance().getUseAccessible()?TransportType.ACCESSIBLE:TransportType.WALKING);
                    if (m_Type == Meridian.PlacemarkType.restaurant)
                        builder.setQuery(String.format("type:%s AND NOT custom_1:cart", m_Type));
                    else
                        builder.setQuery(String.format("type:%s", m_Type));
                    m_Search = builder.build();
                    m_Search.start();
                }
            }
        }

        public boolean isSearching() {
            return (m_Search != null)?true:false;
        }

        /**
         * Appends one "id:" term per kept result to url, joining terms with "+OR+". count carries
         * across searches, so a separator goes only between terms: ids A and B, then C from the
         * next search, give "id:A+OR+id:B+OR+id:C" and a return value of 3.
         */
        private int addQuery(StringBuilder url, int count)
        {
            if (m_Results != null) {
                for (LocalSearchResult lsr : m_Results) {
                    if (count > 0)
                        url.append("+OR+");
                    url.append("id:");
                    url.append(lsr.getPlacemark().getKey().getId());
                    count++;
                }
            }
            return count;
        }

        /**
         * Looks up each result's placemark id in list, and replaces m_POIs only when both the
         * results and the list exist.
         */
        private void Update(Map<String, POI> list) {
            if (m_Results != null && list != null) {
                m_POIs = new ArrayList<POI>();
                for (LocalSearchResult lsr : m_Results) {

                    POI poi = list.get(lsr.getPlacemark().getKey().getId());
                    m_POIs.add(poi);
                }
            }
        }

        /**
         * Builds a new HashMap, so its iteration order does not follow the search order. POIs that
         * matched nothing share the null key, and a POI that appears twice keeps a single entry.
         */
        public Map<POI, LocalSearchResult> getResultInfo() {
            Map<POI, LocalSearchResult> map = new HashMap<POI, LocalSearchResult>();
            if (m_POIs != null && m_Results != null) {
                for (POI poi : m_POIs) {
                    LocalSearchResult lsr = getLocalSearchResult(poi);
                    map.put(poi, lsr);
                }
            }
            return map;
        }

        /**
         * Returns the first result whose placemark id equals the POI's identifier, or null when
         * none matches or the lookup throws.
         */
        private LocalSearchResult getLocalSearchResult(POI poi) {
            LocalSearchResult result = null;
            if (poi != null && m_Results != null) {
                try {
                    for (LocalSearchResult r : m_Results) {
                        String key1 = poi.getIdentifier();
                        String key2 = r.getPlacemark().getKey().getId();
                        if (key1 != null && key2 != null && key1.equals(key2)) {
                            result = r;
                            break;
                        }
                    }
                }
                catch (Exception e) {
                }
            }
            return result;
        }

        /**
         * Owns a group of searches and is the listener for each one, so every finished search
         * calls onComplete. When none is in flight it sends one POI request covering all result
         * ids, fills each search from the response, then notifies its own listener. hasPOIs and
         * isComplete let callers check progress.
         */
        public static class SearchList extends ArrayList<AroundMeSearch> implements Listener, Response.Listener<POI.List> {

            private static final long serialVersionUID = 1L;

            protected POI.Request m_Request;

            protected Listener m_Listener;

            protected boolean m_HasPOIs;

            public SearchList(Listener listener) {
                m_Listener = listener;
                m_HasPOIs = false;
            }

            /**
             * Starts four searches at once, in this order: women's restroom, men's restroom, plain
             * restroom, then restaurants.
             */
            public SearchList(Listener listener, MeridianLocation location) {
                m_Listener = listener;
                m_HasPOIs = false;
                add(Meridian.PlacemarkType.restroom_women, location);
                add(Meridian.PlacemarkType.restroom_men, location);
                add(Meridian.PlacemarkType.restroom, location);
                add(Meridian.PlacemarkType.restaurant, location);
            }

            public boolean hasPOIs() {
                return m_HasPOIs;
            }

            /**
             * Clears the POI flag, drops any pending POI request and cancels every search.
             */
            public void cancel() {
                m_HasPOIs = false;
                if (m_Request != null) {
                    m_Request.cancel();
                    m_Request = null;
                }
                for (AroundMeSearch entry : this) {
                    entry.cancel();
                }
            }

            public void add(Meridian.PlacemarkType type, MeridianLocation location) {
                // Building the search starts it, with this list as its listener, before it is
                // appended.
                AroundMeSearch search = new AroundMeSearch(type, location, this);
                add(search);
            }

            /**
             * True only when no search is running and no POI request is pending, which also holds
             * before any request has been sent.
             */
            public boolean isComplete() {
                for (AroundMeSearch entry : this) {
                    if (entry.isSearching() == true)
                        return false;
                }
                if (m_Request == null)
                    return true;
                return false;
            }

            /**
             * First search of the given type, or null.
             */
            public AroundMeSearch find(Meridian.PlacemarkType type) {
                for (AroundMeSearch search : this) {
                    if (search.getType() == type)
                        return search;
                }
                return null;
            }

            /**
             * Returns while any search is still running, so only the last one to finish carries
             * on. The request is kept in m_Request so that isComplete and cancel can see it. No
             * request is made when there is no environment.
             */
            @Override public void onComplete() {
                for (AroundMeSearch entry : this) {
                    if (entry.isSearching()) {
                        return;
                    }
                }
                String url = queryPOIs();
                if (url != null)
                    Requests.getInstance().getQueue().add(m_Request = new POI.Request(this, url));
            }

            /**
             * Builds the POI base URL with "?size=" set to the total number of terms, then "q="
             * and the joined id terms; with no results, size is 0 and the query is empty. Returns
             * null when there is no environment.
             */
            private String queryPOIs() {
                int count = 0;
                StringBuilder url = new StringBuilder();
                for (AroundMeSearch entry : this) {
                    count = entry.addQuery(url, count);
                }
                Environments.Environment environment = null;
                if (Environments.getInstance() != null) {
                    environment = Environments.getInstance().getEnvironment();
                }
                String result = (environment != null)?String.format("%s?size=%d&q=", environment.getPoiBaseUrl(), count):null;
                if (result != null) {
                    url.insert(0, result);
                    result = url.toString();
                }
                return result;
            }

            /**
             * Indexes the POIs by identifier, a later duplicate replacing an earlier one, and lets
             * each search pair its results. A null response leaves hasPOIs false, but the listener
             * is told either way.
             */
            @Override public void onResponse(POI.List response) {
                m_Request = null;
                if ( response != null ) {
                    Map<String, POI> list = new HashMap<String, POI>();
                    m_HasPOIs = true;
                    for (POI entry : response) {
                        list.put(entry.getIdentifier(), entry);
                    }
                    for (AroundMeSearch entry : this )
                        entry.Update(list);
                }
                m_Listener.onComplete();
            }
        }

        /**
         * Called by a search once it settles, and by SearchList once its POI response arrives.
         */
        public interface Listener {
            void onComplete();
        }
    }
}
