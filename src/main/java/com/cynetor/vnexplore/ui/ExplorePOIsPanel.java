/*
 * Shows the points of interest of one placemark category near a location, grouped by map level,
 * with a walking time in minutes for each. activate takes the current location, and onPanelDidPush
 * asks for one through a query panel when there is none. updateContent chooses what to show from
 * the state fields m_Location, m_LocalSearches, m_Request and m_POIs, and starts the searches when
 * no POIs have been fetched yet. Each search callback merges into m_Result. Once every search has
 * answered, checkResults sorts the results by time and queues a Volley POI request built from
 * their ids. onResponse stores the POIs, and PoiLevelsList turns them into list rows; tapping a
 * row opens a navigate panel for that POI.
 */
package com.cynetor.vnexplore.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Response;
import com.valrorio.meridian.editor.Placemark;
import com.valrorio.meridian.location.MeridianLocation;
import com.valrorio.meridian.maps.directions.TransportType;
import com.valrorio.meridian.search.LocalSearch;
import com.valrorio.meridian.search.LocalSearchResponse;
import com.valrorio.meridian.search.LocalSearchResult;
import com.cynetor.vncore.data.Environments;
import com.cynetor.vncore.data.Meridian;
import com.cynetor.vncore.data.Settings;
import com.cynetor.vncore.data.http.Requests;
import com.cynetor.vncore.data.stadium.POI;
import com.cynetor.vncore.ui.core.ContentPanel;
import com.cynetor.vncore.ui.core.ListViewAdapter;
import com.cynetor.vncore.utils.Drawables;
import com.cynetor.vncore.utils.Font;
import com.cynetor.vncore.utils.Screen;
import com.cynetor.vncore.utils.Utils;
import com.cynetor.vnexplore.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/**
 * Acts as its own listener for row clicks, the location query, local search callbacks and the POI
 * request, so all progress comes back through the state fields below.
 */
@SuppressLint("ViewConstructor")
public class ExplorePOIsPanel extends ContentPanel implements View.OnClickListener,
                                                              ExploreQueryLocationPanel.Listener,
                                                              LocalSearch.LocalSearchListener,
                                                              Response.Listener<POI.List>
{
    // Data Variables
    private String                      m_Title;
    /**
     * Category being searched; its name() forms the search query, and restroom and restaurant add
     * extra searches in doLocalSearch.
     */
    private Meridian.PlacemarkType      m_PoiCategory;
    /**
     * Fixed once in the constructor from the accessibility setting; changing the setting later
     * does not affect this panel's searches.
     */
    private TransportType               m_TransportType;
    /**
     * Left untyped because it may hold a LocalSearchResult, POI, MeridianLocation or Placemark;
     * getLocation converts it, while onClick passes it on unchanged.
     */
    private Object                      m_Location;
    /**
     * Non-null only while searches are outstanding; the search callbacks set it back to null once
     * responses equal its size, which is the "all searches answered" signal.
     */
    private List<LocalSearch>           m_LocalSearches;
    /**
     * Results merged from every search; stays null when no search returned a result list, which
     * checkResults treats differently from an empty list.
     */
    private List<LocalSearchResult>     m_Result;
    /**
     * Null until onResponse runs; once set, updateContent shows the list or the "no POIs" message
     * instead of searching again.
     */
    private POI.List                    m_POIs;
    /**
     * Non-null while the POI request is in flight; cleared in onResponse.
     */
    private Request                     m_Request;

    // List Views
    protected ListViewAdapter.DisplayDataList   m_ContentList              = new ListViewAdapter.DisplayDataList(this);
    /**
     * Created lazily by the first buildStatusContent call and hidden once the POI list is shown.
     */
    protected TextView                          m_StatusLabel;
    /**
     * Exists only between showProgress(true) and showProgress(false).
     */
    protected ProgressBar                       m_ProgressBar;
    protected ListViewAdapter                   m_ListAdaptor;
    protected ListView                          m_ListView;

    // Staff Variables
    private int  m_ResponseCount;   // number of local search responses received so far



    /**
     * Builds the panel from a JSON config whose placemark_type selects the category; the
     * category's label becomes the title. Returns null for a missing or non-JSON object as well as
     * for an unknown type.
     */
    @SuppressWarnings("UnusedDeclaration")
    public static ExplorePOIsPanel create(Context context, Object object)
    {
        String title = null;
        Meridian.PlacemarkType placemarkType = null;
        // Without a placemark_type that getByValue recognises there is nothing to search for, so
        // no panel is made.
        if (object != null && object instanceof JSONObject)
        {
            JSONObject json = (JSONObject)object;
            String value = json.optString("placemark_type");
            placemarkType = Meridian.PlacemarkType.getByValue(value);
            if (placemarkType != null)
                title = placemarkType.getLabel();
        }


        return placemarkType != null ? new ExplorePOIsPanel(context, title, placemarkType) : null;
    }



    /**
     * Creates only the header and list; the progress bar and status label are added later, on
     * demand.
     */
    public ExplorePOIsPanel(Context context, String title, Meridian.PlacemarkType poiCategory)
    {
        super(context);

        m_Title          = title;
        m_LocalSearches  = null;
        // Accessible routing when the setting is on, walking otherwise.
        m_TransportType  = Settings.getInstance().getUseAccessible() ? TransportType.ACCESSIBLE : TransportType.WALKING;
        m_Result         = null;
        m_POIs           = null;
        m_Request        = null;
        m_PoiCategory    = poiCategory;

        m_HeaderBar       = ContentPanel.HeaderBar.create(this, title);

        m_ListAdaptor  = new ListViewAdapter(getContext(), 4);
        m_ListView     = new ListView(getContext());

        m_ListView.setBackgroundColor(m_BackgroundColor);
        m_ListView.setAdapter(m_ListAdaptor);
        m_ListView.setDividerHeight(0);

        addView(m_ListView);
    }




    /**
     * Puts the header at the top at its scaled height and gives the list the rest. The progress
     * bar is centred in the list area at one and a half times its natural size. The status label
     * is centred on the whole panel, not the list area, and lifted by twice the progress height.
     * Example: height 1000, label 60, progress 40 gives label y = (1000-60)/2 - 80 = 390.
     */
    @Override
    protected void doLayout(int width, int height)
    {
        int x = 0;
        int y = 0;
        int w = width;
        int h = height;

        int barHeight = Screen.ddpY(m_HeaderBar.m_ContentHeight);
        m_HeaderBar.layout(x, y, x + w, y + barHeight);

        y += barHeight;
        // Clamps to zero so a header taller than the panel cannot give the list a negative height.
        h = Math.max(h-barHeight, 0);

        //noinspection WrongConstant
        m_ListView.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                           View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.AT_MOST));
        m_ListView.layout(x, y, x+w, y+h);


        int progressHeight = 0;
        int progressWidth  = 0;
        if (m_ProgressBar != null)
            {
                m_ProgressBar.measure(0, 0);

                // Scaled up by half: a measured 32 px becomes 48 px.
                progressWidth  = m_ProgressBar.getMeasuredWidth() *3/2;
                progressHeight = m_ProgressBar.getMeasuredHeight()*3/2;

                int progressX = x + (w-progressWidth)/2;
                int progressY = y + (h-progressHeight)/2;
                m_ProgressBar.layout(progressX, progressY, progressX + progressWidth,
                                     progressY + progressHeight);
            }

        if (m_StatusLabel != null)
            {
                m_StatusLabel.measure(View.MeasureSpec.makeMeasureSpec(width * 4/5, View.MeasureSpec.AT_MOST), 0);

                int txtWidth  = m_StatusLabel.getMeasuredWidth();
                int txtHeight = m_StatusLabel.getMeasuredHeight();

                int txtX = (width    - txtWidth )/2;
                int txtY = (height   - txtHeight)/2 - (int)(2.0f*progressHeight);

                m_StatusLabel.layout(txtX, txtY, txtX+txtWidth, txtY+txtHeight);
            }
    }




    /***********************************************************************************/
    // Standard overridden functions
    /***********************************************************************************/
    @Override
    public void activate()
    {
        // Refreshes the location on every activation; it can be null, which onPanelDidPush handles
        // by asking for one.
        super.activate();

        m_Location = Meridian.getInstance().getLocation();
    }

    @Override
    public void deactivate()
    {
        super.deactivate();
    }





    /***********************************************************************************/
    // Selection Panel Listener
    /***********************************************************************************/
    @Override
    public void onPanelDidPush()
    {
        // With no location, a query panel is pushed over this one; updateContent still runs below,
        // and shows the "unable to determine" status until didQueryLocation answers.
        if (m_Location == null)
            {
                if (m_ContentStack != null)
                    m_ContentStack.push(new ExploreQueryLocationPanel(getContext(), ExploreStadiumNavigatePanel.NavigationQuery.All,
                                                                      ExplorePOIsPanel.this), false);
            }

        updateContent();
    }



    /**
     * Callback from the query panel. A location pops back to this panel and reruns updateContent,
     * which starts the search if none has run. A null answer leaves this panel as well.
     */
    public void didQueryLocation(Object location)
    {
        if (location != null)
            {
                popContentPanelsToSelf();
                m_Location = location;
                updateContent();
            }
        else
            {
                popContentPanelsToPrevious();
            }
    }





    /***********************************************************************************/
    // Helpers
    /***********************************************************************************/
    protected MeridianLocation getLocation()
    {
        // Turns the untyped m_Location into a MeridianLocation for LocalSearch. A search result or
        // placemark is wrapped through its placemark, a POI is wrapped directly, and any other
        // type yields null.
        if (m_Location == null)
            return null;

        Placemark pm = null;
        if (m_Location instanceof LocalSearchResult)
            {
                LocalSearchResult entry = (LocalSearchResult)m_Location;
                pm = entry.getPlacemark();
            }
        else if (m_Location instanceof POI)
            {
                POI poi = (POI)m_Location;
                return new Meridian.Location(poi);
            }
        else if (m_Location instanceof MeridianLocation)
            {
                return (MeridianLocation)m_Location;
            }
        else if (m_Location instanceof Placemark)
            {
                pm = (Placemark)m_Location;
            }

        return pm != null ? new Meridian.Location(pm) : null;
    }






    /***********************************************************************************/
    // Progress Bar
    /***********************************************************************************/
    protected void showProgress(boolean showProgress)
    {
        // Repeated calls with the same flag do nothing; the bar is created once and removed and
        // released when hidden.
        if (showProgress && m_ProgressBar == null)
            {
                m_ProgressBar = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleSmall);
                addView(m_ProgressBar);

                // The bar is added after the panel's last layout pass, so it must be placed now to
                // appear.
                doLayout();
            }
        else if (!showProgress && m_ProgressBar != null)
            {
                removeView(m_ProgressBar);
                m_ProgressBar = null;
            }
    }







    /***********************************************************************************/
    // Updaters
    /***********************************************************************************/
    private void updateContent()
    {
        // The order of checks decides precedence: no location, then searches pending, then request
        // pending, then not yet searched, then empty, then the list. For example, once all
        // searches finish and the request is queued, m_LocalSearches is null and m_Request is set,
        // so a rerun shows "Loading data...".
        if (m_Location == null)
            {
                buildStatusContent("We were unable to determine your location.");
            }
        else if (m_LocalSearches != null)
            {
                buildStatusContent(String.format("Looking for %s around you", m_Title));
            }
        else if (m_Request != null)
            {
                buildStatusContent("Loading data...");
            }
        else if (m_POIs == null)
            {
                doLocalSearch();
            }
        else if (m_POIs.size() == 0)
            {
                // Uses the category's toString() here, not the title used in the "Looking for"
                // message.
                buildStatusContent(String.format("There are no %s around your location.", m_PoiCategory.toString()));
            }
        else
            {
                // m_Result is already sorted by time, so levels and rows come out in ascending
                // time order.
                PoiLevelsList list = new PoiLevelsList(m_POIs, m_Result);
                list.build(m_ContentList, getBackgroundColor());
                m_ListAdaptor.Update(m_ContentList);

                m_StatusLabel.setVisibility(GONE);

                // Fix the layout..
                doLayout();
            }
    }


    /**
     * Runs one search for most categories, and three for restroom (general, men, women) and
     * restaurant (restaurants that are not carts, carts, bars). One builder is reused and only its
     * query changes between builds; every search reports back to this panel.
     */
    private void doLocalSearch()
    {
        showProgress(true);


        LocalSearch.Builder builder = new LocalSearch.Builder();
        builder.setApp(Meridian.getInstance().getAppKey());
        builder.setListener(this);
        builder.setLocation(getLocation());
        builder.setTransportType(m_TransportType);

        LocalSearch search;

        if (m_PoiCategory == Meridian.PlacemarkType.restaurant)
            builder.setQuery(String.format("type:%s AND NOT custom_1:cart", m_PoiCategory.name()));
        else
            builder.setQuery(String.format("type:%s", m_PoiCategory.name()));

        // Reset before starting, because the callbacks compare the response count against this
        // list's size.
        m_LocalSearches = new ArrayList<>();
        m_ResponseCount = 0;

        search = builder.build();
        m_LocalSearches.add(search);
        search.start();


        if (m_PoiCategory == Meridian.PlacemarkType.restroom)
        {
            builder.setQuery(String.format("type:%s", Meridian.PlacemarkType.restroom_men.name()));
            search = builder.build();
            m_LocalSearches.add(search);
            search.start();

            builder.setQuery(String.format("type:%s", Meridian.PlacemarkType.restroom_women.name()));
            search = builder.build();
            m_LocalSearches.add(search);
            search.start();
        }

        if (m_PoiCategory == Meridian.PlacemarkType.restaurant) {
            builder.setQuery(String.format("type:%s AND custom_1:cart", m_PoiCategory.name()));
            search = builder.build();
            m_LocalSearches.add(search);
            search.start();

            builder.setQuery(String.format("type:%s", Meridian.PlacemarkType.bar.name()));
            search = builder.build();
            m_LocalSearches.add(search);
            search.start();
        }

        // m_LocalSearches is now non-null, so this shows the "Looking for ..." status.
        updateContent();
    }



    /**
     * Called after every search callback but acts only once all searches have answered. Non-empty
     * results lead to a POI request. An empty result list skips the request and reports an empty
     * POI list. No result list at all, when every search failed or returned none, shows a failure
     * message.
     */
    protected void checkResults()
    {
        if (m_LocalSearches == null &&
            m_Result        != null && !m_Result.isEmpty())
            {
                // Ascending by time, so the nearest results come first and survive the 30-id cap
                // in Request.makeUrl.
                Collections.sort(m_Result, new LocalSearchResultComparator());

                m_Request = new Request(m_Result, this);

                Requests requests = Requests.getInstance();
                requests.getQueue().add(m_Request);
            }
        else if (m_LocalSearches == null && m_Result != null)
            {
                // All searches finished with empty result lists: nothing is around, so no POI
                // request is made and the panel says so.
                onResponse(new POI.List());
            }
        else if (m_LocalSearches == null)
            {
                buildStatusContent(String.format("Unable any %s around you", m_Title));

                showProgress(false);
            }
    }




    /***********************************************************************************/
    // Local Search Listener
    /***********************************************************************************/
    public void onSearchComplete(LocalSearchResponse response)
    {
        // Counts answers; when, say, the third of three restroom searches answers, the list is
        // cleared and nulled so checkResults can proceed.
        m_ResponseCount++;
        if (m_ResponseCount >= m_LocalSearches.size())
            {
                m_LocalSearches.clear();
                m_LocalSearches = null;
            }

        if (response.getResults() != null)
            {
                if (m_Result == null)
                    m_Result = new ArrayList<>();
                // Results are appended in arrival order; sorting happens once, in checkResults.
                m_Result.addAll(response.getResults());
            }

        checkResults();
    }


    public void onSearchError(Throwable t)
    {
        // An error still counts as an answer, so a failed search does not leave the panel waiting
        // forever; it simply adds no results.
        m_ResponseCount++;
        if (m_ResponseCount >= m_LocalSearches.size())
            {
                m_LocalSearches.clear();
                m_LocalSearches = null;
            }

        checkResults();
    }












    /***********************************************************************************/
    // Response Listener
    /***********************************************************************************/
    public void onResponse(POI.List pois)
    {
        // Receives both the Volley response and the direct call from checkResults with an empty
        // list.
        showProgress(false);
        m_Request = null;
        // A null list becomes an empty one, so updateContent shows "no ... around" rather than
        // starting another search.
        m_POIs    = pois != null ? pois : new POI.List();
        updateContent();
    }









    /***********************************************************************************/
    // Status Panel
    /***********************************************************************************/
    private void buildStatusContent(String status)
    {
        // Clearing the rows leaves the label as the only visible content.
        m_ContentList.clear();

        if (m_StatusLabel == null)
            {
                m_StatusLabel = Utils.Label.create(this, status, 24, 0xFF191919,
                                                   Font.Style.Regular, Gravity.CENTER,
                                                   true);
            }
        else
            {
                m_StatusLabel.setText(status);
            }
        m_StatusLabel.setVisibility(VISIBLE);

        m_ListAdaptor.Update(m_ContentList);

        doLayout();
    }






    /***********************************************************************************/
    // OnClickListener
    /***********************************************************************************/
    public void onClick(View v)
    {
        // Only POI rows carry a POI tag (set in POIListItemView.update); taps on other views are
        // ignored.
        Object object = v.getTag();
        if (object != null && object instanceof POI)
            {
                // ask for the navigate panel if we can...
                ExploreStadiumNavigatePanel content;
                content = new ExploreStadiumNavigatePanel(getContext(), m_Location, (POI) object, ExploreStadiumNavigatePanel.NavigationQuery.All);
                pushContentPanel(content);
            }
    }





    /***********************************************************************************/
    // Comparator
    /***********************************************************************************/
    private static class LocalSearchResultComparator implements Comparator<LocalSearchResult>
    {
        /**
         * Orders results by ascending getTime using explicit comparisons; a null on either side
         * compares as equal.
         */
        public int compare(LocalSearchResult lhs, LocalSearchResult rhs)
        {
            if (lhs == null || rhs == null)
                return 0;

            if (lhs.getTime() == rhs.getTime())
                return 0;

            return lhs.getTime() > rhs.getTime() ? 1 : -1;
        }
    }






    /***********************************************************************************/
    // LocalSearchResult collection into levels
    /***********************************************************************************/
    private static class PoiLevelsList
    {
        /**
         * Pairs a search result, which supplies the time, with the fetched POI, which supplies the
         * display data.
         */
        private static class Item
        {
            LocalSearchResult m_Result;
            POI               m_Poi;

            public Item(LocalSearchResult result, POI poi)
                { m_Result = result; m_Poi = poi; }

            public POI   getPoi() { return m_Poi; }
            /**
             * Treats getTime as milliseconds and truncates to whole minutes: 150000 ms becomes 2.
             */
            public int   getTime() { return (int)(m_Result.getTime() / (60 * 1000)); }
        }




        /**
         * One map level with its entries in insertion order, which follows the sorted results.
         */
        private static class Level
        {
            Meridian.MeridianMap m_Map;
            ArrayList<Item> m_Entries;


            Level(Meridian.MeridianMap map)
            {
                m_Map     = map;
                m_Entries = new ArrayList<>();
            }


            /**
             * Levels are matched by map id, ignoring case.
             */
            public boolean hasMap(Meridian.MeridianMap map)
                { return Utils.Str.equalsIgnoringCase(map.getId(), m_Map.getId()); }

            public void add(Item entry)
                { m_Entries.add(entry); }

            @SuppressLint("DefaultLocale")
            public String getName()
            {
                return m_Map.getName();
            }



            /**
             * Appends a 25-unit spacer, a heading with the map name, and the entry rows, with a
             * 2-unit spacer between rows but none before the first. The last row is flagged so its
             * background rounds the bottom corners under the heading's rounded top.
             */
            public void build(ListViewAdapter.DisplayDataList contentList, int backgroundColor)
            {
                ListViewAdapter.BaseDataType lastObj = null;

                contentList.add(new ListViewAdapter.SpacingListItemView.Item(25, backgroundColor));
                contentList.add(new HeadingListItemView.Item(getName()));

                for(Item entry : m_Entries)
                    {
                        if (lastObj != null)
                            contentList.add(new ListViewAdapter.SpacingListItemView.Item(2, backgroundColor));

                        boolean showWalkingMan = !Settings.getInstance().getUseAccessible();
                        lastObj = new POIListItemView.Item(entry.getPoi(), entry.getTime(), showWalkingMan);
                        contentList.add(lastObj);
                    }

                // lastObj is only ever assigned a POIListItemView.Item, which makes the cast hold;
                // it stays null for a level with no entries.
                if (lastObj != null)
                    ((POIListItemView.Item)lastObj).m_Last = true;
            }
        }


        private ArrayList<Level> m_Levels;


        /**
         * Walks the sorted results, so levels appear in order of their nearest entry. A result is
         * dropped when its placemark id matches no fetched POI, for example one beyond the 30 ids
         * requested, or when the POI's map id is unknown to the maps collection.
         */
        PoiLevelsList(POI.List pois, List<LocalSearchResult> entries)
        {
            Meridian meridian = Meridian.getInstance();
            Meridian.MeridianMaps maps = meridian.getMaps();

            m_Levels  = new ArrayList<>();

            for(LocalSearchResult entry : entries)
                {
                    // Find the Map that a POI is associated with and group the entries
                    // by level.

                    POI poi;
                    poi = getPoi(entry.getPlacemark().getKey().getId(), pois);
                    if (poi == null)
                        continue;

                    Meridian.MeridianMap map = maps.getMapForId(poi.getMapId());
                    if (map == null)
                        continue;

                    Level level = getLevel(map);
                    if (level == null)
                        {
                            level = new Level(map);
                            m_Levels.add(level);
                        }

                    level.add(new Item(entry, poi));
                }
        }


        /**
         * Rebuilds the given list from scratch, level by level, then adds a 35-unit spacer at the
         * end.
         */
        public void build(ListViewAdapter.DisplayDataList list, int backgroundColor)
        {
            list.clear();

            for(Level level : m_Levels)
                level.build(list, backgroundColor);

            list.add(new ListViewAdapter.SpacingListItemView.Item(35, backgroundColor));
        }




        /**
         * Linear scan; returns null when the map has no level yet, and the caller then creates
         * one.
         */
        private Level getLevel(Meridian.MeridianMap map)
        {
            for(Level level : m_Levels)
                {
                    if (level.hasMap(map))
                        return level;
                }

            return null;
        }


        /**
         * Returns the first POI whose identifier matches, ignoring case, or null when none does.
         */
        private POI getPoi(String poiId, POI.List pois)
        {
            for(POI poi : pois)
                {
                    if (Utils.Str.equalsIgnoringCase(poi.getIdentifier(), poiId))
                        return poi;
                }

            return null;
        }
    }






    /***********************************************************************************/
    // Requestor
    /***********************************************************************************/
    public static class Request extends POI.Request
    {
        /**
         * The URL comes from makeUrl; a null URL arises when there are no results or no usable
         * environment.
         */
        public Request(List<LocalSearchResult> localSearchResult, Response.Listener<POI.List> listener)
        {
            super(listener, makeUrl(localSearchResult));
        }



        /**
         * Builds a query for the POIs matching the results' placemark ids, joined with "+OR+".
         * Example: ids a and b give "<base>?size=40&q=id:a+OR+id:b". Returns null for a null or
         * empty list, no environment, or an empty ES cluster host, although the URL itself is
         * built from the POI base URL.
         */
        protected static String makeUrl(List<LocalSearchResult> localSearchResult)
        {
            StringBuilder url = null;

            int count = 0;
            Environments.Environment env = Environments.getInstance().getEnvironment();
            if (localSearchResult != null && localSearchResult.size() > 0 &&
                env != null && env.getESClusterHost().length() > 0)
                {
                    url = new StringBuilder();
                    url.append(env.getPoiBaseUrl());
                    url.append("?size=40&q=");

                    for(LocalSearchResult entry : localSearchResult)
                        {
                            if (count != 0)
                                url.append("+OR+");
                            url.append("id:");
                            url.append(entry.getPlacemark().getKey().getId());

                            count++;
                            // Stops after the 30th id, so later, slower results are never fetched.
                            if (count >= 30)
                                break;
                        }
                }

            return url == null ? null : url.toString();
        }
    }







    /***********************************************************************************/
    // List Items for the above
    /***********************************************************************************/
    public static class HeadingListItemView extends ListViewAdapter.ListItemView
    {
        /**
         * Row data for a level heading; getType returns 2 here and 3 for POI rows, so the adapter
         * can tell the two row kinds apart.
         */
        private static class Item extends ListViewAdapter.BaseDataType
        {
            private String m_Title;

            public Item(String title)
                { m_Title = title; }


            @Override
            public ListViewAdapter.ListItemView create(Context context, OnClickListener listener)
            {
                return new HeadingListItemView(context, listener);
            }


            @Override
            public int getType()
            {
                return 2;
            }
        }



        /**
         * Values in unscaled units, converted with Screen.ddpX and Screen.ddpY at layout time.
         */
        protected int m_OuterGutterX  = 10;
        protected int m_InnerGutterX  = 20;
        protected int m_ContentHeight = 60;


        protected View     m_BackView;
        protected TextView m_TitleView;



        public HeadingListItemView(Context context, OnClickListener listener)
        {
            super(context, listener);

            m_BackView = Utils.Layer.create(this);
            // Rounded at the top only; the level's last POI row rounds at the bottom, so together
            // they form one card.
            Drawables.setHorizontalGradient(m_BackView, 0xFF555555, 0xFF1D1F21, 5, Drawables.Rounding.TOP);
            m_TitleView = Utils.Label.create(this, "", 24, 0xFFFFFFFF,
                                             Font.Style.Regular, Gravity.LEFT, true);
        }


        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
        {
            int width  = MeasureSpec.getSize(widthMeasureSpec);
            // Height is fixed from m_ContentHeight; the height spec from the parent is ignored.
            int height = Screen.ddpY(Utils.AppView.getViewHeight(m_ContentHeight));
            setMeasuredDimension(width, height);
        }

        @Override
        protected void doLayout(int width, int height)
        {
            int x = 0;
            int y = 0;
            int w = width;
            int h = height;

            int outerGutterX  = Screen.ddpX(m_OuterGutterX);
            int innerGutterX  = Screen.ddpX(m_InnerGutterX);

            // The background is inset by the outer gutter on both sides; the title is indented a
            // further inner gutter and centred vertically.
            x += outerGutterX;
            w = Math.max(w - 2*outerGutterX, 0);
            m_BackView.layout(x, y, x+w, y+h);

            x += innerGutterX;
            m_TitleView.measure(MeasureSpec.makeMeasureSpec(w-innerGutterX*2, MeasureSpec.AT_MOST), 0);

            int contentHeight = m_TitleView.getMeasuredHeight();
            int contentY      = y + (h - contentHeight)/2;
            m_TitleView.layout(x, contentY, x + w, contentY + contentHeight);
        }



        @Override
        public void update(ListViewAdapter.BaseDataType obj)
        {
            // Casts without a check, so this view must only be bound to its own Item type.
            Item item = (Item)obj;
            m_TitleView.setText(getShortTitleName(item.m_Title));

            doLayout();
        }



        /**
         * Keeps the text after the last ": ", so "Stadium: Level 2" shows as "Level 2"; a title
         * without that separator is shown whole, and null shows as empty.
         */
        private String getShortTitleName(String title)
        {
            if (title == null)
                return "";

            String entries[] = title.split(": ");
            return entries != null && entries.length > 0 ? entries[entries.length - 1] : "";
        }
    }






    /***********************************************************************************/
    // List Items for the poi's
    /***********************************************************************************/
    public static class POIListItemView extends ListViewAdapter.ListItemView
    {
        /**
         * Data for one POI row; m_Last starts false and is set by Level.build on the level's final
         * row.
         */
        private static class Item extends ListViewAdapter.BaseDataType
        {
            public POI m_POI;
            public int m_Time;
            public boolean m_ShowWalkingMan;
            public boolean m_Last;


            public Item(POI poi, int time, boolean showWalkingMan)
            {
                m_POI            = poi;
                m_Time           = time;
                m_ShowWalkingMan = showWalkingMan;
                m_Last           = false;
            }


            @Override
            public ListViewAdapter.ListItemView create(Context context, OnClickListener listener)
                { return new POIListItemView(context, listener); }


            @Override
            public int getType()
                { return 3; }
        }




        protected int m_OuterGutterX  = 10;
        protected int m_InnerGutterX  = 10;
        protected int m_InnerGutterY  = 15;
        protected int m_ContentHeight = 80;


        protected View m_BackView;

        protected ImageView m_LeftIconView;
        protected TextView  m_TitleView;
        protected TextView  m_TimeValueView;
        protected TextView  m_TimeLabelView;
        protected ImageView m_ManView;
        protected ImageView m_ArrowView;



        public POIListItemView(Context context, OnClickListener listener)
        {
            // Unlike the heading view, it passes only the context to super and registers the click
            // listener itself, so the whole row is tappable.
            super(context);

            setOnClickListener(listener);



            m_BackView  = Utils.Layer.create(this, 0xFFFFFFFF);

            // Hidden, but doLayout still measures it, and its width shifts the title only while it
            // is visible.
            m_LeftIconView  = Utils.Icon.create(this, R.drawable.bus_icon);
            m_LeftIconView.setVisibility(GONE);

            m_TitleView = Utils.Label.create(this, "", 20, 0xFF191919,
                                             Font.Style.Regular, Gravity.LEFT, true);

            m_TimeValueView = Utils.Label.create(this, "", 19, 0xFF7F7F7F,
                                                 Font.Style.Bold, Gravity.CENTER);

            m_TimeLabelView = Utils.Label.create(this, " min", 16, 0xFFBFBFBF,
                                                 Font.Style.Regular, Gravity.CENTER);

            m_ManView = Utils.Icon.create(this, R.drawable.walk_icon);

            m_ArrowView = Utils.Icon.create(this, R.drawable.next_indicator_g_08x13);
        }




        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
        {
            int width  = MeasureSpec.getSize(widthMeasureSpec);
            int height = Screen.ddpY(Utils.AppView.getViewHeight(m_ContentHeight));
            setMeasuredDimension(width, height);
        }




        /**
         * Lays out right to left inside the inset white background: the arrow at the right edge,
         * then the " min" label, the minutes value directly to its left, the walking icon, and
         * finally the title, which takes what width remains from the left gutter.
         */
        protected void doLayout(int width, int height)
        {
            int x = 0;
            int y = 0;
            int w = width;
            int h = height;

            int outerGutterX = Screen.ddpX(m_OuterGutterX);
            int outerGutterY = Screen.ddpY(5);
            int innerGutterX = Screen.ddpX(m_InnerGutterX);
            int innerGutterY = Screen.ddpY(m_InnerGutterY);

            x += outerGutterX;
            w = Math.max(w - 2*outerGutterX, 0);
            m_BackView.layout(x, y, x + w, y + h);

            m_ArrowView.measure(0, 0);
            int arrowWidth  = m_ArrowView.getMeasuredWidth();
            int arrowHeight = m_ArrowView.getMeasuredHeight();

            // Measured from the full row width, so the arrow sits one outer plus one inner gutter
            // from the right edge.
            x = width - outerGutterX - innerGutterX - arrowWidth;
            y = h/2 - arrowHeight/2;
            m_ArrowView.layout(x, y, x+arrowWidth, y+arrowHeight);


            m_TimeLabelView.measure(0, 0);
            int timeLabelWidth  = m_TimeLabelView.getMeasuredWidth();
            int timeLabelHeight = m_TimeLabelView.getMeasuredHeight();

            x = x - innerGutterX - timeLabelWidth;
            y = h/2 - timeLabelHeight/2;
            m_TimeLabelView.layout(x, y, x+timeLabelWidth, y+timeLabelHeight);


            m_TimeValueView.measure(0, 0);
            int timeValueWidth  = m_TimeValueView.getMeasuredWidth();
            int timeValueHeight = m_TimeValueView.getMeasuredHeight();

            x = x-timeValueWidth;
            y = h/2 - timeValueHeight/2;
            m_TimeValueView.layout(x, y, x+timeValueWidth, y+timeValueHeight);


            // The icon fills the row height less the vertical gutters, at 0.69 of that in width: a
            // height of 100 with gutters of 15 gives 70 by 48.
            int manHeight = h - 2*innerGutterY;
            int manWidth = (int)(manHeight*.69);
            m_ManView.measure(MeasureSpec.makeMeasureSpec(manWidth,  MeasureSpec.EXACTLY),
                              MeasureSpec.makeMeasureSpec(manHeight, MeasureSpec.EXACTLY));
            int manIconWidth = m_ManView.getMeasuredWidth();
            int manIconHeight = m_ManView.getMeasuredHeight();

            x = x - innerGutterX/2 - manIconWidth;
            y = h/2 - manIconHeight/2;
            // Placed even when hidden for accessible routing, so the title's width is limited by
            // this slot either way.
            m_ManView.layout(x, y, x + manIconWidth, y + manIconHeight);


            m_LeftIconView.measure(0, MeasureSpec.makeMeasureSpec(h/2-outerGutterY, MeasureSpec.EXACTLY));
            int leftIconWidth = m_LeftIconView.getMeasuredWidth();
            int leftIconHeight = m_LeftIconView.getMeasuredHeight();
            int leftIconX = outerGutterX + innerGutterX;
            int leftIconY = (h - leftIconHeight)/2;
            m_LeftIconView.layout(leftIconX, leftIconY, leftIconX + leftIconWidth, leftIconY + leftIconHeight);


            boolean hasLeftIcon = m_LeftIconView != null && m_LeftIconView.getVisibility() == VISIBLE;

            // The title may extend up to the walking icon's left edge; when the left icon is
            // visible, both this width and the start x below shift by (innerGutterX -
            // leftIconWidth).
            int availableWidth = x - outerGutterX - innerGutterX - ((innerGutterX - leftIconWidth) * (hasLeftIcon ? 1 : 0));
            m_TitleView.measure(MeasureSpec.makeMeasureSpec(availableWidth, MeasureSpec.AT_MOST), 0);
            int titleViewWidth = m_TitleView.getMeasuredWidth();
            int titleViewHeight = m_TitleView.getMeasuredHeight();

            x = outerGutterX + innerGutterX + ((innerGutterX - leftIconWidth) * (hasLeftIcon ? 1 : 0));
            y = h/2 - titleViewHeight/2;
            m_TitleView.layout(x, y, x + titleViewWidth, y + titleViewHeight);
        }




        public void update(ListViewAdapter.BaseDataType obj)
        {
            // Ignores anything but this row's Item, leaving the view unchanged.
            if (obj != null && obj instanceof Item)
                {
                    Item timeEntry = (Item)obj;
                    POI poi  = timeEntry.m_POI;

                    m_TitleView.setText(poi != null ? poi.getName() : "");

                    String timeStr = String.valueOf(timeEntry.m_Time);
                    m_TimeValueView.setText(timeStr);
                    m_ManView.setVisibility(timeEntry.m_ShowWalkingMan  ? VISIBLE : GONE);

                    // The background is set in both branches, so the result does not depend on
                    // what the view showed before.
                    if (timeEntry.m_Last)
                        Drawables.setRounded(m_BackView, 0xFFFFFFFF, 5, Drawables.Rounding.BOTTOM);
                    else
                        m_BackView.setBackgroundColor(0xFFFFFFFF);

                    // The tag lets the panel's onClick find which POI was tapped.
                    setTag(poi);
                    doLayout();
                }
        }
    }
}
