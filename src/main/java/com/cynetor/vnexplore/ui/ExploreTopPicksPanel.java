/*
 * Builds and shows a scrolling "top picks" list for the user's current or chosen location. Loading
 * runs in two asynchronous stages: an HTTP request fetches POIs flagged as top picks, then a local
 * search for those POI ids from the location returns travel times, which are sorted ascending.
 * buildContent matches each result back to its POI, groups the matches by the name of the map they
 * sit on, and turns the groups into adapter rows: tout image, a heading per group, entries
 * separated by splitter images, then a trailing image and spacing. The four nested row views each
 * pair with an Item whose getType keeps their views apart, and tapping an entry row opens
 * navigation to its POI.
 */
package com.cynetor.vnexplore.ui;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.valrorio.meridian.editor.Placemark;
import com.valrorio.meridian.location.MeridianLocation;
import com.valrorio.meridian.maps.directions.TransportType;
import com.valrorio.meridian.search.LocalSearch;
import com.valrorio.meridian.search.LocalSearchResponse;
import com.valrorio.meridian.search.LocalSearchResult;
import com.cynetor.vncore.data.Configs;
import com.cynetor.vncore.data.Environments;
import com.cynetor.vncore.data.Meridian;
import com.cynetor.vncore.data.Settings;
import com.cynetor.vncore.data.http.Requests;
import com.cynetor.vncore.data.stadium.POI;
import com.cynetor.vncore.ui.controls.ImageControl;
import com.cynetor.vncore.ui.controls.RoundedRectControl;
import com.cynetor.vncore.ui.core.ContentPanel;
import com.cynetor.vncore.ui.core.ListViewAdapter;
import com.cynetor.vncore.utils.Font;
import com.cynetor.vncore.utils.Screen;
import com.cynetor.vncore.utils.Utils;
import com.cynetor.vnexplore.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONObject;

/**
 * Serves as its own click listener for list rows, as the callback for the location query panel it
 * pushes, and as the listener for the local search started in loadMRContent.
 */
public class ExploreTopPicksPanel extends ContentPanel
        implements View.OnClickListener, ExploreQueryLocationPanel.Listener, LocalSearch.LocalSearchListener {
    /**
     * Held untyped because it may be a LocalSearchResult, POI, MeridianLocation or Placemark;
     * getLocation resolves each of these, and null means no location is known yet.
     */
    private Object m_Location;
    /**
     * Non-null only while a POI request is in flight; it is cancelled on deactivate and before a
     * reload, and cleared when a response arrives.
     */
    private POI.Request m_POIRequest;
    /**
     * POIs from the latest response; they supply the ids for the search query and are looked up
     * again by identifier in getPOI.
     */
    private POI.List m_ContentPOIs = new POI.List();
    /**
     * Search results, kept sorted by ascending travel time after onSearchComplete; onSearchError
     * and a missing location rebuild from whatever this still holds.
     */
    private List<LocalSearchResult> m_Results = new ArrayList<LocalSearchResult>();
    /**
     * Rebuilt on every buildContent; groups appear in the order their first result appears, so
     * with sorted results the group holding the fastest entry comes first.
     */
    private List<Level> m_Levels = new ArrayList<>();
    /**
     * Rows handed to the adapter; both build methods clear it and add the tout image as row 0, so
     * a size of 1 means only the status layout is showing.
     */
    private ListViewAdapter.DisplayDataList m_ContentList = new ListViewAdapter.DisplayDataList(this);
    private JSONObject m_Param;
    protected ListViewAdapter m_ListAdaptor;
    protected ListView m_ListView;
    protected TextView m_StatusLabel;

    public ExploreTopPicksPanel(Context context, Object param) {
        super(context);
        // Any non-JSONObject parameter becomes null, which makes the entry and heading rows keep
        // their built-in default colors.
        m_Param = param != null && param instanceof JSONObject ? (JSONObject) param : null;
        m_HeaderBar = HeaderBar.create(this, Configs.getInstance().getConfig().getContentString("panel_title_explore_top_picks", "Top Picks"));
        m_ListAdaptor = new ListViewAdapter(getContext(), 6);
        m_ListView = new ListView(getContext());
        m_ListView.setBackgroundColor(m_BackgroundColor);
        m_ListView.setAdapter(m_ListAdaptor);
        m_ListView.setDividerHeight(0);
        this.addView(m_ListView);
        // Created as a sibling of the list rather than a list row, so it can float over the lower
        // part of the list.
        m_StatusLabel = Utils.Label.create(this, "", 18, 0xff191919, Font.Style.Regular, Gravity.CENTER);
    }

    @Override
    protected void doLayout(int contentWidth, int contentHeight) {
        int x = 0;
        int y = 0;
        int w = contentWidth;
        int h = contentHeight;

        int headerBarHeight = Screen.ddpY(m_HeaderBar.m_ContentHeight);
        m_HeaderBar.layout(x, y, x + w, y + headerBarHeight);
        y += headerBarHeight;
        // Clamped at zero so a panel shorter than its header never produces a negative measure
        // size.
        h = Math.max(h - headerBarHeight, 0);

        m_ListView.measure(
                View.MeasureSpec.makeMeasureSpec(contentWidth, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.AT_MOST));
        m_ListView.layout(x, y, x + w, y + h);

        m_StatusLabel.measure(
                View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.AT_MOST));
        int stH = m_StatusLabel.getMeasuredHeight();
        // Anchored to the bottom of the full content height with a fixed gap, so it overlaps the
        // list area rather than sitting below it.
        int stY = contentHeight - stH - Screen.ddpY(25);
        m_StatusLabel.layout(x, stY, x + w, stY + stH);

        // The status label is only shown while the list holds just the tout image.
        m_StatusLabel.setVisibility(m_ContentList.size() > 1 ? View.GONE : View.VISIBLE);
    }

    /**
     * Start panel lifecycle (when it is actually shown on screen).
     */
    @Override
    public void activate() {
        super.activate();

        // When no location is known nothing loads here; onPanelDidPush then pushes the location
        // query panel, and didQueryLocation starts the load.
        m_Location = Meridian.getInstance().getLocation();
        if (m_Location != null) {
            loadPOIContent();
        }
    }

    /**
     * End panel lifecycle (when it is removed / hidden from screen).
     */
    @Override
    public void deactivate() {
        super.deactivate();

        // Volley does not deliver responses for cancelled requests, so didLoadPOIContent cannot
        // rebuild rows after the panel is hidden.
        if (m_POIRequest != null) {
            m_POIRequest.cancel();
            m_POIRequest = null;
        }
    }

    /**
     * Resume panel lifecycle (when it was previously hidden and is now visible on screen again).
     */
    @Override
    public void onResume() {
        super.onResume();

        // Each resume reloads from scratch with the stored location, which may be one picked in
        // the query panel rather than the live one.
        if (m_Location != null) {
            loadPOIContent();
        }
    }

    /**
     * Callback: owning stack pushed panel.
     */
    @Override
    public void onPanelDidPush() {
        // Only asks for a location when none is known and the panel sits in a stack; the query
        // panel reports back through didQueryLocation.
        if (m_Location == null && m_ContentStack != null) {
            m_ContentStack.push(new ExploreQueryLocationPanel(getContext(), ExploreStadiumNavigatePanel.NavigationQuery.All, this), false);
        }
    }

    /**
     * Callback: didQueryLocation
     *
     * @param location
     */
    @Override
    public void didQueryLocation(Object location) {
        // A non-null location pops the query panel off, stores the location and loads; null leaves
        // this panel too, by popping back to the panel before it.
        if (location != null) {
            popContentPanelsToSelf();

            m_Location = location;
            loadPOIContent();
        } else {
            popContentPanelsToPrevious();
        }
    }

    private void loadPOIContent() {
        // Cancelling the older request ensures only the newest response reaches didLoadPOIContent.
        if (m_POIRequest != null) {
            m_POIRequest.cancel();
        }
        // Shows the tout image with a loading message before the request goes out.
        buildStatusContent("Loading Top Picks...");
        m_POIRequest = new POI.Request(new Response.Listener<POI.List>() {
            @Override
            public void onResponse(POI.List pois) {
                didLoadPOIContent(pois);
            }
        }, Environments.getInstance().getEnvironment().getPoiBaseUrl() + "?q=top_pick:true&size=50");
        Requests.getInstance().getQueue().add(m_POIRequest);
    }

    private void didLoadPOIContent(POI.List pois) {
        // Cleared first so a later deactivate or reload does not try to cancel a request that has
        // already finished.
        m_POIRequest = null;

        m_ContentPOIs = pois;
        // A null or empty list is reported as a connection failure, and no search is started.
        if (m_ContentPOIs != null && m_ContentPOIs.size() > 0) {
            loadMRContent();
        } else {
            buildStatusContent("Sorry, unable to connect to the server. Please check your connection. (poi)");
        }
    }

    private void loadMRContent() {
        MeridianLocation location = getLocation();
        // Without a resolvable location the search is skipped, and the list is rebuilt from the
        // previous results, which are empty on a first load.
        if (location == null) {
            buildContent();
            return;
        }
        LocalSearch.Builder builder = new LocalSearch.Builder();
        builder.setApp(Meridian.getInstance().getAppKey());
        builder.setListener(this);
        builder.setLocation(location);
        // The accessibility setting picks the transport type, which changes the travel times the
        // results carry.
        builder.setTransportType(Settings.getInstance().getUseAccessible() ? TransportType.ACCESSIBLE : TransportType.WALKING);
        StringBuilder query = new StringBuilder();
        // Joins the POI identifiers into one OR query, skipping POIs without one; identifiers
        // "a1", null and "b2" give "id:a1 OR id:b2".
        for (POI poi : m_ContentPOIs) {
            if (poi.getIdentifier() != null) {
                if (query.length() > 0) {
                    query.append(" OR ");
                }
                query.append("id:").append(poi.getIdentifier());
            }
        }
        builder.setQuery(query.toString());
        LocalSearch search = builder.build();
        // Results come back through onSearchComplete or onSearchError, both of which end in
        // buildContent.
        search.start();
    }

    /**
     * A POI or MeridianLocation is returned directly, a LocalSearchResult or Placemark goes
     * through its placemark, and any other type, or no location, gives null.
     */
    protected MeridianLocation getLocation() {
        MeridianLocation ml = null;
        if (m_Location != null) {
            Placemark placemark = null;
            if (m_Location instanceof LocalSearchResult) {
                LocalSearchResult lsr = (LocalSearchResult) m_Location;
                placemark = lsr.getPlacemark();
            } else if (m_Location instanceof POI) {
                POI poi = (POI) m_Location;
                return new Meridian.Location(poi);
            } else if (m_Location instanceof MeridianLocation) {
                return (MeridianLocation) m_Location;
            } else if (m_Location instanceof Placemark) {
                placemark = (Placemark) m_Location;
            }

            if (placemark != null) {
                ml = new Meridian.Location(placemark);
            }
        }

        return ml;
    }

    /**
     * LocalSearchListener callback.
     *
     * @param localSearchResponse
     */
    @Override
    public void onSearchComplete(LocalSearchResponse localSearchResponse) {
        // The results are replaced, then sorted so entries appear fastest first within each group
        // and groups follow their fastest entry; ties keep search order, since Collections.sort is
        // stable.
        m_Results = localSearchResponse.getResults();
        Collections.sort(m_Results, new LocalSearchResultComparator());
        buildContent();
    }

    /**
     * LocalSearchListener callback.
     *
     * @param throwable
     */
    @Override
    public void onSearchError(Throwable throwable) {
        // On error the previous results are shown again, which on a first load is an empty list,
        // so only the decorative rows appear.
        buildContent();
    }

    private void buildStatusContent(String status) {
        // Leaves a single tout row, so the doLayout call below makes the status label visible.
        m_ContentList.clear();

        String topPicksToutImageURL = null;
        Configs.ConfigImageSpec topPicksToutImageSpec = Configs.getInstance().getConfig().getImageSpec("explore_top_picks_tout");
        if (topPicksToutImageSpec != null) {
            topPicksToutImageURL = topPicksToutImageSpec.getAbsoluteUrl();
        }
        m_ContentList.add(new TopPicksListItemView.Item(topPicksToutImageURL));

        m_StatusLabel.setText(status);
        m_ListAdaptor.Update(m_ContentList);
        // Laid out immediately so the status label's text and visibility change without waiting
        // for a layout pass.
        doLayout(getWidth(), getHeight());
    }

    private void buildContent() {
        // Both lists are rebuilt from m_Results; a result whose id matches no loaded POI is
        // dropped.
        m_ContentList.clear();
        m_Levels.clear();

        // Group the search results by the level of the map their POI is on.
        for (LocalSearchResult lsr : m_Results) {

            // The result's placemark key id is the value matched against POI identifiers, the same
            // ids that went into the search query.
            String poiIdentifier = lsr.getPlacemark().getKey().getId();
            POI poi = getPOI(poiIdentifier);
            if (poi != null) {

                String mapId = poi.getMapId();
                Meridian.MeridianMaps maps = Meridian.getInstance().getMaps();
                // With no maps loaded every result is skipped, leaving just the tout, trailing and
                // spacing rows; with more than one row the status label is hidden.
                if (maps != null) {
                    Meridian.MeridianMap meridianMap = maps.getMapForId(mapId);

                    // Groups are keyed by the map's name, so two maps with the same name share a
                    // single heading.
                    String levelName = meridianMap.getName();
                    Level level = getLevel(levelName);
                    if (level == null) {
                        level = new Level(levelName);
                        m_Levels.add(level);
                    }
                    level.addItem(new LevelEntry(poi, lsr));
                }
            }
        }

        String topPicksToutImageURL = null;
        Configs.ConfigImageSpec topPicksToutImageSpec = Configs.getInstance().getConfig().getImageSpec("explore_top_picks_tout");
        if (topPicksToutImageSpec != null) {
            topPicksToutImageURL = topPicksToutImageSpec.getAbsoluteUrl();
        }
        m_ContentList.add(new TopPicksListItemView.Item(topPicksToutImageURL));

        String topPicksListHeading1ImageURL = null;
        Configs.ConfigImageSpec topPicksListHeading1ImageSpec = Configs.getInstance().getConfig().getImageSpec("explore_top_picks_list_heading_1");
        if (topPicksListHeading1ImageSpec != null) {
            topPicksListHeading1ImageURL = topPicksListHeading1ImageSpec.getAbsoluteUrl();
        }
        String topPicksListHeading2ImageURL = null;
        Configs.ConfigImageSpec topPicksListHeading2ImageSpec = Configs.getInstance().getConfig().getImageSpec("explore_top_picks_list_heading_2");
        if (topPicksListHeading2ImageSpec != null) {
            topPicksListHeading2ImageURL = topPicksListHeading2ImageSpec.getAbsoluteUrl();
        }
        String topPicksListSplitter1ImageURL = null;
        Configs.ConfigImageSpec topPicksListSplitter1ImageSpec = Configs.getInstance().getConfig().getImageSpec("explore_top_picks_list_splitter_1");
        if (topPicksListSplitter1ImageSpec != null) {
            topPicksListSplitter1ImageURL = topPicksListSplitter1ImageSpec.getAbsoluteUrl();
        }
        String topPicksListSplitter2ImageURL = null;
        Configs.ConfigImageSpec topPicksListSplitter2ImageSpec = Configs.getInstance().getConfig().getImageSpec("explore_top_picks_list_splitter_2");
        if (topPicksListSplitter2ImageSpec != null) {
            topPicksListSplitter2ImageURL = topPicksListSplitter2ImageSpec.getAbsoluteUrl();
        }

        // Levels alternate between two heading / splitter styles.
        for (int levelIndex = 0; levelIndex < m_Levels.size(); levelIndex++) {
            Level level = m_Levels.get(levelIndex);
            // Headings and splitters alternate between two styles by group position: groups 0, 1,
            // 2 use styles 1, 2, 1.
            int dataIndex = levelIndex % 2;

            String headerImageURL = dataIndex == 0 ? topPicksListHeading1ImageURL : topPicksListHeading2ImageURL;
            // The height ratio is applied to the row width minus both gutters, and the offsets
            // place the badge as fractions of the full row size, for example 40% across and 22%
            // down for style 1.
            float cHeight = dataIndex == 0 ? 396.0f / 1000.0f : 528.0f / 1000.0f;
            double xOffset = dataIndex == 0 ? 0.40 : 0.10;
            double yOffset = dataIndex == 0 ? 0.22 : 0.33;

            // The heading shows only the part of the map name after the last ": ", as produced by
            // getShortLevelName.
            m_ContentList.add(new ExploreTopPicksListHeadingView.Item(getShortLevelName(level.m_Header), headerImageURL, cHeight, xOffset, yOffset, m_Param));

            List<LevelEntry> entries = level.m_Entries;
            for (int levelEntryIndex = 0; levelEntryIndex < entries.size(); levelEntryIndex++) {
                LevelEntry levelEntry = entries.get(levelEntryIndex);
                POI poi = levelEntry.m_Poi;
                LocalSearchResult lsr = levelEntry.m_Lsr;

                // Splitters go between entries only, never before the first, so a group of three
                // entries gets two splitters in its own style.
                if (levelEntryIndex > 0) {
                    String s = dataIndex == 0 ? topPicksListSplitter1ImageURL : topPicksListSplitter2ImageURL;
                    m_ContentList.add(new ExploreTopPicksListSplitterView.Item(s, 55.0f / 1000.0f));
                }
                m_ContentList.add(new ExploreTopPicksListEntryView.Item(poi, lsr, m_Param));
            }
        }

        String exploreTopPicksListTrailingImageURL = null;
        Configs.ConfigImageSpec exploreTopPicksListTrailingImageSpec = Configs.getInstance().getConfig().getImageSpec("explore_top_picks_list_trailing");
        if (exploreTopPicksListTrailingImageSpec != null) {
            exploreTopPicksListTrailingImageURL = exploreTopPicksListTrailingImageSpec.getAbsoluteUrl();
        }
        // The trailing image reuses the splitter row type with a taller ratio of 195/1000 of the
        // inset width.
        m_ContentList.add(new ExploreTopPicksListSplitterView.Item(exploreTopPicksListTrailingImageURL, 195.0f / 1000.0f));

        m_ContentList.add(new ListViewAdapter.SpacingListItemView.Item(30));

        // Pushes the rows to the list; since there are at least three rows here, the layout call
        // hides the status label.
        m_ListAdaptor.Update(m_ContentList);
        doLayout(getWidth(), getHeight());
    }

    /**
     * Linear scan returning the first POI with an equal, non-null identifier, or null when none
     * matches.
     */
    private POI getPOI(String poiIdentifier) {
        for (POI poi : m_ContentPOIs) {
            if (poi.getIdentifier() != null && poi.getIdentifier().equals(poiIdentifier)) {
                return poi;
            }
        }
        return null;
    }

    /**
     * Matches on the map name, so the first group created for a name collects every later result
     * on that map.
     */
    private Level getLevel(String levelName) {
        for (Level level : m_Levels) {
            if (level.m_Header != null && level.m_Header.equals(levelName)) {
                return level;
            }
        }
        return null;
    }

    /**
     * Keeps the text after the last ": ": "Stadium: Upper 2" gives "Upper 2", a name without the
     * separator is returned whole, and null gives "".
     */
    private String getShortLevelName(String levelName) {
        String shortLevelName = "";
        if (levelName == null) {
            shortLevelName = "";
        } else {
            String[] levelArr = levelName.split(": ");
            // The length check matters because split drops trailing empty strings, so a name of
            // exactly ": " yields an empty array and the result stays "".
            if (levelArr != null && levelArr.length > 0) {
                shortLevelName = levelArr[levelArr.length - 1];
            }
        }

        return shortLevelName;
    }

    /**
     * View.OnClickListener callback.
     */
    @Override
    public void onClick(View view) {
        // Entry rows store their POI as the view tag in update; a click on any view whose tag is
        // not a POI does nothing.
        Object oTag = view.getTag();
        if (oTag != null) {
            if (oTag instanceof POI) {
                // The stored location is passed as the origin, so navigation starts from the same
                // place the travel times were measured from.
                ExploreStadiumNavigatePanel navPanel = new ExploreStadiumNavigatePanel(getContext(), m_Location, (POI) oTag, ExploreStadiumNavigatePanel.NavigationQuery.All);
                pushContentPanel(navPanel);
            }
        }
    }

    /**
     * Full-width image row used both for splitters between entries and for the trailing image; its
     * height follows the image's inset width times a ratio taken from its Item.
     */
    public static class ExploreTopPicksListSplitterView extends ListViewAdapter.ListItemView {

        // Content.
        protected float m_ContentHeightRatio;

        // Measurements.
        protected int m_OuterGutterX = 25;

        // Components.
        protected ImageControl m_BackImageView;

        /**
         * Unlike the other rows, the base constructor gets no listener; the click listener is
         * attached to the row directly instead.
         */
        public ExploreTopPicksListSplitterView(Context context, View.OnClickListener listner) {
            super(context);

            m_BackImageView = ImageControl.create(this, ImageView.ScaleType.CENTER_CROP);

            setOnClickListener(listner);
        }

        /**
         * Measures the view.
         *
         * @param widthMeasureSpec
         * @param heightMeasureSpec
         */
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int contentWidth = MeasureSpec.getSize(widthMeasureSpec);
            int outerGutterX = Screen.ddpX(m_OuterGutterX);
            // With a 1080 px width and a 50 px gutter, a ratio of 55/1000 gives round(980 × 0.055)
            // = 54 px.
            int contentHeight = Math.round((contentWidth - outerGutterX * 2) * m_ContentHeightRatio);

            setMeasuredDimension(contentWidth, contentHeight);
        }

        /**
         * Lays out the view.
         */
        @Override
        protected void doLayout(int contentWidth, int contentHeight) {
            int x = 0;
            int y = 0;
            int w = contentWidth;
            int h = contentHeight;

            int outerGutterX = Screen.ddpX(m_OuterGutterX);

            // The image is inset by the gutter on both sides, matching the width that onMeasure
            // used for the height.
            w -= outerGutterX * 2;
            x += outerGutterX;

            m_BackImageView.measure(
                    MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
            m_BackImageView.layout(x, y, x + w, y + h);
        }

        /**
         * Inherited.
         *
         * @param data
         */
        @Override
        public void update(ListViewAdapter.BaseDataType data) {
            Item item = (Item) data;
            // The new ratio takes effect on the next measure pass, since update itself starts no
            // relayout.
            m_ContentHeightRatio = item.m_ContentHRatio;

            m_BackImageView.update(item.m_ImageURL);
        }

        /**
         * Row types in this file are 2, 3, 4 and 5, one per row view class, which keeps the
         * adapter from reusing a view for the wrong kind of row.
         */
        private static class Item extends ListViewAdapter.BaseDataType {
            public String m_ImageURL;
            public float m_ContentHRatio;

            public Item(String imageURL, float contentRatio) {
                m_ImageURL = imageURL;
                m_ContentHRatio = contentRatio;
            }

            /**
             * Implemented by subclasses.
             *
             * @param context
             * @return a new view.
             */
            @Override
            public ListViewAdapter.ListItemView create(Context context, View.OnClickListener listner) {
                return new ExploreTopPicksListSplitterView(context, listner);
            }

            /**
             * Returns a static id.
             *
             * @return static item id.
             */
            @Override
            public int getType() {
                return 5;
            }
        }
    }

    /**
     * Tappable entry row: a rounded colored background with the POI name on the left, then the
     * travel time and an arrow on the right.
     */
    public static class ExploreTopPicksListEntryView extends ListViewAdapter.ListItemView {

        // Measurements.
        protected int m_TitleTextSize = 24;
        protected int m_OuterGutterX = 25;
        protected int m_InnerGutterX = 15;
        /**
         * Design height run through Utils.AppView.getViewHeight and Screen.ddpY in onMeasure;
         * every entry row has this same fixed height.
         */
        protected int m_ContentHeight = 60;

        // Components.
        protected RoundedRectControl m_BackPanel;
        protected TextView m_TitleView;
        protected TextView m_TimeView;
        protected ImageView m_ArrowView;

        public ExploreTopPicksListEntryView(Context context, View.OnClickListener listener, JSONObject param) {
            super(context, listener);

            // Clicks go to the listener passed in from the adapter, which reads this row's POI tag
            // in onClick.
            setOnClickListener(listener);

            // Defaults apply unless the panel parameter carries color strings under these keys,
            // which Utils.Colors.getColor turns into color values.
            int backPanelColor = 0xffd91e1c;
            int titleViewColor = 0xffffffff;
            if (param != null) {
                if (param.has("listEntryBackgroundColor")) {
                    backPanelColor = Utils.Colors.getColor(param.optString("listEntryBackgroundColor"));
                }
                if (param.has("listEntryTitleColor")) {
                    titleViewColor = Utils.Colors.getColor(param.optString("listEntryTitleColor"));
                }
            }

            m_BackPanel = RoundedRectControl.create(this, 2, backPanelColor);
            m_TitleView = Utils.Label.create(this, "", m_TitleTextSize, titleViewColor, Font.Style.Book, true);
            m_TimeView = Utils.Label.create(this, "", 24, titleViewColor, Font.Style.Book);
            m_ArrowView = Utils.Icon.create(this, R.drawable.next_indicator_g_08x13);
        }

        /**
         * Measures the view.
         *
         * @param widthMeasureSpec
         * @param heightMeasureSpec
         */
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int contentWidth = MeasureSpec.getSize(widthMeasureSpec);
            int contentHeight = Screen.ddpY(Utils.AppView.getViewHeight(m_ContentHeight));

            setMeasuredDimension(contentWidth, contentHeight);
        }

        /**
         * Lays out the view.
         */
        @Override
        protected void doLayout(int contentWidth, int contentHeight) {
            int x = 0;
            int y = 0;
            int w = contentWidth;
            int h = contentHeight;

            int outerGutterX = Screen.ddpX(m_OuterGutterX);
            int innerGutterX = Screen.ddpX(m_InnerGutterX);

            x += outerGutterX;
            w = Math.max(w - outerGutterX * 2, 0);

            // The background spans the inset width and the full row height.
            m_BackPanel.layout(x, y, x + w, y + h);
            x += innerGutterX;

            m_ArrowView.measure(0, 0);
            int arw = m_ArrowView.getMeasuredWidth();
            int arh = m_ArrowView.getMeasuredHeight();

            // Right edges are computed from contentWidth, so the arrow sits one inner gutter
            // inside the background's right edge, vertically centred.
            x = contentWidth - outerGutterX - innerGutterX - arw;
            y = contentHeight / 2 - arh / 2;
            m_ArrowView.layout(x, y, x + arw, y + arh);

            m_TimeView.measure(0, 0);
            int timeW = m_TimeView.getMeasuredWidth();
            int timeH = m_TimeView.getMeasuredHeight();
            // The time sits to the left of the arrow with one inner gutter between them.
            x = x - innerGutterX - timeW;
            y = contentHeight / 2 - timeH / 2;
            m_TimeView.layout(x, y, x + timeW, y + timeH);

            // The title's width budget leaves room for four inner gutters, the arrow and the time:
            // w = 1000, gutter 30, arrow 16 and time 100 give 764.
            int maxTitleWidth = w - innerGutterX * 4 - arw - timeW;
            int titleTextSize = m_TitleTextSize;
            Utils.Label.setTextSize(m_TitleView, titleTextSize);
            m_TitleView.measure(
                    MeasureSpec.makeMeasureSpec(maxTitleWidth, MeasureSpec.AT_MOST),
                    MeasureSpec.UNSPECIFIED);
            int titleW = m_TitleView.getMeasuredWidth();
            int titleH = m_TitleView.getMeasuredHeight();

            // Shrink the title text until it fits the row height.
            while (titleH > h && h > 0) {
                Utils.Label.setTextSize(m_TitleView, --titleTextSize);
                m_TitleView.measure(
                        MeasureSpec.makeMeasureSpec(maxTitleWidth, MeasureSpec.AT_MOST),
                        MeasureSpec.UNSPECIFIED);
                titleH = m_TitleView.getMeasuredHeight();
            }
            // The title starts one inner gutter inside the background's left edge and is centred
            // vertically.
            x = outerGutterX + innerGutterX;
            y = contentHeight / 2 - titleH / 2;
            m_TitleView.layout(x, y, x + titleW, y + titleH);
        }

        /**
         * Inherited.
         *
         * @param data
         */
        @Override
        public void update(ListViewAdapter.BaseDataType data) {
            Item item = (Item) data;

            // The code treats getTime as milliseconds and truncates to whole minutes, so 150000
            // shows as "2 min".
            int time = (int) (item.m_Lsr.getTime() / (60 * 1000));
            m_TimeView.setText(time + " min");
            m_TitleView.setText(item.m_POI.getName());

            // The tag carries the POI to the panel's onClick.
            setTag(item.m_POI);

            doLayout();
        }

        private static class Item extends ListViewAdapter.BaseDataType {
            private POI m_POI;
            private LocalSearchResult m_Lsr;
            /**
             * Kept only so create can pass the color settings to a new row view.
             */
            private JSONObject m_Param;

            public Item(POI poi, LocalSearchResult lsr, JSONObject param) {
                m_POI = poi;
                m_Lsr = lsr;
                m_Param = param;
            }

            /**
             * Implemented by subclasses.
             *
             * @param context
             * @return a new view.
             */
            @Override
            public ListViewAdapter.ListItemView create(Context context, View.OnClickListener listner) {
                return new ExploreTopPicksListEntryView(context, listner, m_Param);
            }

            /**
             * Returns a static id.
             *
             * @return static item id.
             */
            @Override
            public int getType() {
                return 4;
            }
        }
    }

    /**
     * Heading row: a background image with a colored "LEVEL" badge placed by fractional offsets
     * and the group title beneath it.
     */
    public static class ExploreTopPicksListHeadingView extends ListViewAdapter.ListItemView {

        // Content.
        protected float m_ContentHeightRatio;

        // Measurements.
        protected int m_OuterGutterX = 25;
        /**
         * Both offsets start at 1.0 and are replaced by the Item's values in update.
         */
        protected double m_XOffset = 1.0;
        protected double m_YOffset = 1.0;

        // Components.
        protected ImageControl m_BackImageView;
        protected TextView m_TitleView;
        protected View m_LevelBack;
        protected TextView m_LevelValue;

        public ExploreTopPicksListHeadingView(Context context, View.OnClickListener listener, JSONObject param) {
            super(context, listener);

            m_BackImageView = ImageControl.create(this, ImageView.ScaleType.CENTER_CROP);

            int levelBackColor = 0xffd91e1c;
            int levelValueTextColor = 0xffffffff;
            int levelTitleViewColor = 0xff191919;
            if (param != null) {
                if (param.has("headingLevelBackgroundColor")) {
                    levelBackColor = Utils.Colors.getColor(param.optString("headingLevelBackgroundColor"));
                }
                if (param.has("headingLevelTextColor")) {
                    levelValueTextColor = Utils.Colors.getColor(param.optString("headingLevelTextColor"));
                }
                if (param.has("headingTextColor")) {
                    levelTitleViewColor = Utils.Colors.getColor(param.optString("headingTextColor"));
                }
            }

            m_LevelBack = Utils.Layer.create(this, levelBackColor);
            m_LevelValue = Utils.Label.create(this, "LEVEL", 20, levelValueTextColor, Font.Style.Book);
            m_TitleView = Utils.Label.create(this, "", 29, levelTitleViewColor, Font.Style.Bold, true);
        }

        /**
         * Measures the view.
         *
         * @param widthMeasureSpec
         * @param heightMeasureSpec
         */
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int contentWidth = MeasureSpec.getSize(widthMeasureSpec);
            int outerGutterX = Screen.ddpX(m_OuterGutterX);
            // Same sizing rule as the splitter rows: row width minus both gutters, times the
            // Item's ratio.
            int contentHeight = Math.round((contentWidth - outerGutterX * 2) * m_ContentHeightRatio);

            setMeasuredDimension(contentWidth, contentHeight);
        }

        /**
         * Lays out the view.
         */
        @Override
        protected void doLayout(int contentWidth, int contentHeight) {
            int x = 0;
            int y = 0;
            int w = contentWidth;
            int h = contentHeight;

            int outerGutterX = Screen.ddpX(m_OuterGutterX);

            x += outerGutterX;
            w = Math.max(w - outerGutterX * 2, 0);

            m_BackImageView.measure(
                    MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
            m_BackImageView.layout(x, y, x + w, y + h);

            // Level badge and title are placed relative to the view size.
            x = (int) (contentWidth * m_XOffset);
            y = (int) (contentHeight * m_YOffset);

            // The title is capped at 55% of the row width, and wraps or grows downward past that.
            int maxTitleWidth = (int) (contentWidth * 0.55);

            int levelWidth = Screen.ddpX(65);
            int levelHeight = Screen.ddpY(30);

            m_LevelBack.layout(x, y, x + levelWidth, y + levelHeight);

            m_LevelValue.measure(0, 0);
            int levelW = m_LevelValue.getMeasuredWidth();
            int levelH = m_LevelValue.getMeasuredHeight();
            int levelX = x + (levelWidth / 2 - levelW / 2);
            int levelY = y + (levelHeight / 2 - levelH / 2);
            m_LevelValue.layout(levelX, levelY, levelX + levelW, levelY + levelH);

            // The title sits six scaled units below the badge, left-aligned with it.
            y += levelHeight + Screen.ddpY(6);
            m_TitleView.measure(
                    MeasureSpec.makeMeasureSpec(maxTitleWidth, MeasureSpec.AT_MOST),
                    MeasureSpec.UNSPECIFIED);
            int titleW = m_TitleView.getMeasuredWidth();
            int titleH = m_TitleView.getMeasuredHeight();
            m_TitleView.layout(x, y, x + titleW, y + titleH);
        }

        /**
         * Inherited.
         *
         * @param data
         */
        @Override
        public void update(ListViewAdapter.BaseDataType data) {
            Item item = (Item) data;
            // Ratio and offsets are stored only here; they take effect on the next measure and
            // layout pass.
            m_ContentHeightRatio = item.m_ContentHRatio;

            m_BackImageView.update(item.m_ImageURL);

            m_TitleView.setText(item.m_Title);
            m_XOffset = item.m_XOffset;
            m_YOffset = item.m_YOffset;
        }

        private static class Item extends ListViewAdapter.BaseDataType {
            public String m_Title;
            public float m_ContentHRatio;
            public String m_ImageURL;
            public double m_XOffset, m_YOffset;
            private JSONObject m_Param;

            public Item(String title, String imageURL, float contentHeightRatio, double xOffset, double yOffset, JSONObject param) {
                m_Title = title;
                m_ContentHRatio = contentHeightRatio;
                m_ImageURL = imageURL;
                m_XOffset = xOffset;
                m_YOffset = yOffset;
                m_Param = param;
            }

            /**
             * Implemented by subclasses.
             *
             * @param context
             * @return a new view.
             */
            @Override
            public ListViewAdapter.ListItemView create(Context context, View.OnClickListener listener) {
                return new ExploreTopPicksListHeadingView(context, listener, m_Param);
            }

            /**
             * Returns a static id.
             *
             * @return static item id.
             */
            @Override
            public int getType() {
                return 3;
            }
        }
    }

    /**
     * Tout image row shown first in every build of the list; it fills the full width with no
     * gutters.
     */
    public static class TopPicksListItemView extends ListViewAdapter.ListItemView {

        // Content.
        protected float m_ContentHeightRatio = 1.05f;

        // Components.
        protected ImageControl m_BackImageView;

        public TopPicksListItemView(Context context, View.OnClickListener listner) {
            super(context);

            m_BackImageView = ImageControl.create(this, ImageView.ScaleType.CENTER_CROP);

            setOnClickListener(listner);
        }

        /**
         * Measures the view.
         *
         * @param widthMeasureSpec
         * @param heightMeasureSpec
         */
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int contentWidth = MeasureSpec.getSize(widthMeasureSpec);
            // The height follows the width: 1000 px wide gives round(1000 × 1.05) = 1050 px.
            int contentHeight = Math.round(contentWidth * m_ContentHeightRatio);

            setMeasuredDimension(contentWidth, contentHeight);
        }

        /**
         * Lays out the view.
         */
        @Override
        protected void doLayout(int contentWidth, int contentHeight) {
            int x = 0;
            int y = 0;
            int w = contentWidth;
            int h = contentHeight;

            m_BackImageView.measure(
                    MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
            m_BackImageView.layout(x, y, x + w, y + h);
        }

        /**
         * Inherited.
         *
         * @param data
         */
        @Override
        public void update(ListViewAdapter.BaseDataType data) {
            Item item = (Item) data;

            // A null URL is passed through as is when the config has no tout image spec.
            m_BackImageView.update(item.m_ImageURL);
        }

        private static class Item extends ListViewAdapter.BaseDataType {
            public String m_ImageURL;

            public Item(String imageURL) {
                m_ImageURL = imageURL;
            }

            /**
             * Implemented by subclasses.
             *
             * @param context
             * @return a new view.
             */
            @Override
            public ListViewAdapter.ListItemView create(Context context, View.OnClickListener listener) {
                return new TopPicksListItemView(context, listener);
            }

            /**
             * Returns a static id.
             *
             * @return static item id.
             */
            @Override
            public int getType() {
                return 2;
            }
        }
    }

    /**
     * One heading group: the map name plus its entries, in the order buildContent added them.
     */
    private static class Level {
        String m_Header;
        List<LevelEntry> m_Entries = new ArrayList<>();

        Level(String header) {
            m_Header = header;
        }

        public void addItem(LevelEntry levelEntry) {
            m_Entries.add(levelEntry);
        }
    }

    /**
     * Pairs a result with the POI it matched, so an entry row can show both the name and the
     * travel time.
     */
    private static class LevelEntry {
        POI m_Poi;
        LocalSearchResult m_Lsr;

        LevelEntry(POI poi, LocalSearchResult lsr) {
            m_Poi = poi;
            m_Lsr = lsr;
        }
    }

    /**
     * Orders results by ascending travel time; a null on either side compares as equal, and equal
     * times return 0.
     */
    private static class LocalSearchResultComparator implements Comparator<LocalSearchResult> {
        @Override
        public int compare(LocalSearchResult lsr1, LocalSearchResult lsr2) {
            int result = 0;
            if (lsr1 != null && lsr2 != null) {
                long t1 = lsr1.getTime();
                long t2 = lsr2.getTime();
                if (t1 != t2) {
                    result = t1 > t2 ? 1 : -1;
                }
            }
            return result;
        }
    }
}
