package com.cynetor.stadium.flavors.ui.widgets.gamecenter;

import android.content.Context;
import android.view.View;

import com.android.volley.Request;
import com.android.volley.Response;
import com.cynetor.stadium.MainActivity;
import com.cynetor.stadium.ui.home.HomePanelWidget;
import com.cynetor.vncore.data.Configs;
import com.cynetor.vncore.data.EventActivity;
import com.cynetor.vncore.data.Game;
import com.cynetor.vncore.data.GameEvents;
import com.cynetor.vncore.data.http.Requests;
import com.cynetor.vncore.ui.controls.widgets.Widget;
import com.cynetor.vncore.ui.controls.widgets.WidgetHelper;
import com.cynetor.vncore.ui.core.ListViewAdapter;
import com.cynetor.vngamecenter.ui.controls.HighlightsView;
import com.cynetor.vngamecenter.ui.controls.NAHighlightsView;
import com.cynetor.vngamecenter.ui.gamecenter.GameCenterVideoPanel;

import org.json.JSONObject;

/**
 * Class HomeHighligthsWidget is used to display live highlights widget in the Home Panel's
 * list view.
 */
public class HomeHighligthsWidget extends HomePanelWidget implements View.OnClickListener,
    ListViewAdapter.ListItemInterface, Response.Listener<Game.Plays> {

    /**
     * Widget height as a fraction of its measured width. It starts at 0.6 and is replaced by the
     * NA view's ratio or by 0.88 for highlights.
     */
    protected float m_ContentHeightRatio = 0.6f;
    protected HomeHighlightsView m_HighligtsView;
    protected HomeNAHighlightsView  m_NoHighligts;
    protected JSONObject m_ContentData;
    protected Request<?> m_HighlightsRequest = null;


    public HomeHighligthsWidget(Context context) {
        super(context);

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // calculate the width and height from the measured width as a ratio.
        int w = super.getMeasuredWidth();
        // A width of 320 gives 192 at 0.6 and 282 at 0.88.
        int h = Math.round((w * m_ContentHeightRatio));

        this.setMeasuredDimension(w, h);
    }

    @Override
    protected void layoutInFrame(int x, int y, int w, int h) {
        if(m_NoHighligts != null) {
            // Either view may not exist yet, so each is laid out only when present. Both fill the
            // same frame.
            m_NoHighligts.layout(x, y, x + w, y + h);
        }

        if(m_HighligtsView != null) {
            m_HighligtsView.layout(x, y, x + w, y + h);
        }
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public void setData(JSONObject contentData, String envUrl, double baseWidth, double baseHeight,
                        Widget.ActionListener actionListener) {
        super.setData(contentData, envUrl, baseWidth, baseHeight, actionListener);

        m_ContentData = contentData;
    }

    @Override
    public void activate() {
        super.activate();

        if(Game.getInstance() != null) {
            // The listener is added here and removed in deactivate, so highlight changes trigger
            // reloads only while active.
            Game.getInstance().addListener(gameDataListener);
        }

        loadHighlights();
    }

    @Override
    public void deactivate() {
        super.deactivate();

        if(Game.getInstance() != null) {
            Game.getInstance().removeListener(gameDataListener);
        }

        if(m_HighlightsRequest != null) {
            m_HighlightsRequest.cancel();
            m_HighlightsRequest = null;
        }
    }

    private Game.Listener gameDataListener = new Game.Listener() {
        @Override
        public void onHighlightsChanged() {
            loadHighlights();
        }
    };

    private void loadHighlights() {
        // cancel any outstanding highlights request.
        if(m_HighlightsRequest != null) {
            // Cancelling keeps only the newest response reaching onResponse. The field is
            // reassigned to the new request in the same statement.
            m_HighlightsRequest.cancel();
        }

        // add a request for highlights.
        Requests.getInstance().getQueue().add(m_HighlightsRequest =
                new Game.Plays.Request(Game.Plays.getHighlightsUrl(), this)
        );
    }

    @Override
    public void onResponse(Game.Plays response) {
        // Cleared before updating so deactivate does not cancel a completed request.
        m_HighlightsRequest = null;

        updatePlays(response);
    }

    public void updatePlays(Game.Plays highligths) {
        // is event activity available?
        EventActivity activity = EventActivity.getInstance();
        if(activity != null) {
            // grab the status, if the status is still in the game?
            int status = EventActivity.getInstance().getStatus();
            // Status 4 or below always gives the attending message. Highlights show only above 7
            // with at least one play. Statuses 5 to 7, or no plays, fall through to the next-event
            // check.
            if(status <= EventActivity.Status.BeforeEventStadium) {
                // no highlights.
                addNoHighlightsView("Event highlights appear here while attending an event at Example Arena");
            }
            // did we get some highlights now.
            else if(status > EventActivity.Status.PreEventStadium && highligths != null && highligths.size() > 0) {
                // add the highlights view.
                addHighlightsView(highligths);
            } else {
                // didn't get a status in the game.
                GameEvents gameEvents = GameEvents.getInstance();
                if(gameEvents != null) {
                    // get the next event.
                    GameEvents.GameEvent ge = gameEvents.getNextEvent();
                    // With an upcoming event the message says highlights are coming. Without one
                    // it falls back to the attending message.
                    if(ge != null) {
                        // show the NA Highlights view.
                        addNoHighlightsView("No Highlights yet. Return throughout the event for highlights.");
                    } else {
                        // we have no events.
                        addNoHighlightsView("Event highlights appear here while attending an event at Example Arena");
                    }
                } else {
                    // no highlights.
                    addNoHighlightsView("Event highlights appear here while attending an event at Example Arena");
                }
            }
        } else {
            // no highlights.
            addNoHighlightsView("Event highlights appear here while attending an event at Example Arena");
        }

        doLayout();
    }

    @Override
    public void update(ListViewAdapter.BaseDataType data) {
        // Dropping both references makes updatePlays build fresh views for this item instead of
        // updating the previous item's view.
        m_NoHighligts = null;
        m_HighligtsView = null;

        // data must be a non-null HiglightsItem. Any other type throws ClassCastException.
        HiglightsItem item = (HiglightsItem)data;

        setData(item.data, item.envUrl, item.baseWidth, item.baseHeight,
                    item.listener);

        // grab the highlights from the item.
        Game.Plays highligths = item.m_Highligths;

        // update the highlights views to reflect the current game state
        updatePlays(highligths);
    }

    @Override
    public void clearData() {
        // remove all views.
        this.removeAllViews();
    }

    /**
     * An existing NA view only gets its message changed. A new view is built only when none
     * exists.
     */
    private void addNoHighlightsView(String message) {
        // if the view already exists
        if(m_NoHighligts != null) {
            // update the message.
            m_NoHighligts.update(message);
        } else {
            // clear any old views and data before we add new one.
            clearData();

            // The global config's image spec is preferred, with the "na" object in the content
            // data as fallback. If neither exists the view gets a null spec.
            Configs.ConfigImageSpec backSpec = null;

            // do we have a config object already?
            Configs.Config config = Configs.getInstance().getConfig();
            if(config != null) {
                // yup, try to get the back spec.
                backSpec = config.getImageSpec("gamecenter_nohighlights");
            }

            // did we fail to get the back spec?
            if(backSpec == null && m_ContentData != null && m_ContentData.has("na")) {
                // if so, then it was included with this items content data.
                JSONObject specJson = m_ContentData.optJSONObject("na");

                // build the spec from the content data.
                backSpec = new Configs.ConfigImageSpec(specJson);
            }

            // create a new view.
            m_NoHighligts = new HomeNAHighlightsView(getContext(), message, backSpec);
            addView(m_NoHighligts);

            // use the height ratio of the view.
            m_ContentHeightRatio = (float) m_NoHighligts.getHeightRatio();

            // do a re-layout.
            doLayout();
        }
    }

    /**
     * Always rebuilds, unlike addNoHighlightsView, and uses the fixed 0.88 ratio.
     */
    private void addHighlightsView(Game.Plays highligths) {
        // clear any old views and data, before we add new ones.
        clearData();
        m_NoHighligts = null;

        // create the highlights view.
        m_HighligtsView = new HomeHighlightsView(getContext(), this);
        m_HighligtsView.setHighlights(highligths);
        addView(m_HighligtsView);

        // use a fixed ratio for the highlights view.
        m_ContentHeightRatio = 0.88f;

        // do a re-layout.
        doLayout();
    }

    @Override
    public void onClick(View v) {
        // grab the current highlight as the tag.
        Object oTag = v.getTag();
        // Only a Game.Play tag opens the video panel. A missing tag or any other type is ignored.
        Game.Play highlight = (oTag != null && oTag instanceof Game.Play) ? (Game.Play)oTag : null;

        if(highlight != null) {
            // show the video panel for the selected highlight.
            MainActivity.getInstance().getMainFrame().showPopupPanel(new GameCenterVideoPanel(getContext(), highlight));
        }
    }

    protected static class HiglightsItem extends WidgetHelper.Item {

        protected Game.Plays m_Highligths;
        protected JSONObject m_ContentData;
        public HiglightsItem(JSONObject contentData, Game.Plays highlights) {
            // Fixed 320 by 568 base size, with no env URL or action listener.
            super(contentData, null, 320.0, 568.0, null);

            m_Highligths = highlights;
        }

        @Override
        public int getType() {
            return 0;
        }
        @Override
        public ListViewAdapter.ListItemInterface create(Context context, View.OnClickListener listener) {
            // The listener argument is not used. Highlight clicks go to the new widget's own
            // onClick.
            return new HomeHighligthsWidget(context);
        }
    }

    /**
     * Class HomeHighlightsView overrides the HighlightsView to apply a custom style for our
     * highlight view.
     *
     * @see com.cynetor.vngamecenter.ui.controls.HighlightsView
     */
    public static class HomeHighlightsView extends HighlightsView {

        public HomeHighlightsView(Context context, View.OnClickListener listner) {
            super(context, listner);
        }
    }

    /**
     * Class HomeNAHighlightsView overrides the NAHighlightsView to apply a custom style for our
     * highlight view.
     *
     * @see com.cynetor.vngamecenter.ui.controls.NAHighlightsView
     */
    public static class HomeNAHighlightsView extends NAHighlightsView {
        public HomeNAHighlightsView(Context context, String message, Configs.ConfigImageSpec cSpec) {
            super(context, message, cSpec);
        }
    }
}
