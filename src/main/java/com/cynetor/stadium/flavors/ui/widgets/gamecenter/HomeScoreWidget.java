/*
 * Shows a score summary as one ScoreView that fills the widget's frame, refreshed either from list
 * item data or from game callbacks. While active, the widget listens to the Game singleton. Game
 * and clock changes both reload the view's game state without reading content data. List binding
 * passes a ScoreItem whose flags choose which ScoreView refresh runs.
 */
package com.cynetor.stadium.flavors.ui.widgets.gamecenter;

import android.content.Context;
import android.view.View;

import com.cynetor.stadium.ui.home.HomePanelWidget;
import com.cynetor.vncore.data.Game;
import com.cynetor.vncore.ui.controls.widgets.Widget;
import com.cynetor.vncore.ui.controls.widgets.WidgetHelper;
import com.cynetor.vncore.ui.core.ListViewAdapter;
import com.cynetor.vngamecenter.ui.controls.ScoreView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class HomeScoreWidget displays the score summary.
 */

public class HomeScoreWidget extends HomePanelWidget
        implements ListViewAdapter.ListItemInterface {

    public HomeScoreWidget(Context context) {
        super(context);

        // create a home score view and add it to this widget.
        m_BackView = new ScoreView(context);
        addView(m_BackView);
    }

    @Override
    protected void layoutInFrame(int x, int y, int w, int h) {
        m_BackView.layout(x, y, x + w, y + h);
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public void setData(JSONObject contentData, String envUrl, double baseWidth, double baseHeight, Widget.ActionListener actionListener)
    {
        super.setData(contentData, envUrl, baseWidth, baseHeight, actionListener);
    }

    @Override
    public void activate() {
        super.activate();

        if(Game.getInstance() != null) {
            Game.getInstance().addListener(gameDataListener);
        }
    }

    @Override
    public void deactivate() {
        super.deactivate();

        if(Game.getInstance() != null) {
            Game.getInstance().removeListener(gameDataListener);
        }
    }

    /**
     * Added in activate and removed in deactivate. Both callbacks pass null content data, which
     * works only because gameChanged is true, so the score-data branch is never reached.
     */
    private Game.Listener gameDataListener = new Game.Listener() {
        @Override
        public void onGameChanged() {
            update(null, true, true);
        }

        @Override
        public void onClockChanged() {
            update(null, true, true);
        }
    };

    /**
     * The flags are checked in order, and gameChanged wins over gameEventsChanged. Only when both
     * are false is "score-data" read from contentData. If that key is missing, a JSONException is
     * printed and the view keeps its previous contents.
     */
    public void update(JSONObject contentData, boolean gameChanged, boolean gameEventsChanged) {
        try {
            ScoreView scoreView = (ScoreView)m_BackView;
            if(gameChanged) {
                scoreView.updateOnGameChanged();
            } else if(gameEventsChanged) {
                scoreView.updateIcons();
            } else {
                JSONObject scoreData = contentData.getJSONObject("score-data");
                scoreView.update(scoreData);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The flags come from the ScoreItem. Unless they were set, they default to false, so binding
     * refreshes from the item's score-data.
     */
    @Override
    public void update(ListViewAdapter.BaseDataType data) {
        if(data != null) {
            ScoreItem item = (ScoreItem)data;
            JSONObject contentData = item.data;

            setData(contentData, item.envUrl, item.baseWidth, item.baseHeight, item.listener);
            update(contentData, item.gameChanged, item.gameEventsChanged);
        }
    }

    /**
     * Uses a 320 by 568 base size and list type 0, and create builds a fresh HomeScoreWidget for
     * the list.
     */
    protected static class ScoreItem extends WidgetHelper.Item {
        boolean gameChanged;
        boolean gameEventsChanged;

        public ScoreItem(JSONObject contentData) {
            super(contentData, null, 320.0,
                    568.0, null);
        }

        @Override
        public int getType() {
            return 0;
        }
        @Override
        public ListViewAdapter.ListItemInterface create(Context context, View.OnClickListener listener) {
            return new HomeScoreWidget(context);
        }
    }
}
