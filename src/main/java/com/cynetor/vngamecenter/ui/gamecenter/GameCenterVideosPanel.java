package com.cynetor.vngamecenter.ui.gamecenter;

import android.content.Context;
import android.view.View;
import android.widget.ListView;

import com.android.volley.Response;
import com.cynetor.vncore.data.Configs;
import com.cynetor.vncore.data.Game;
import com.cynetor.vncore.data.http.Requests;
import com.cynetor.vncore.ui.core.ContentPanel;
import com.cynetor.vncore.ui.core.ListViewAdapter;
import com.cynetor.vncore.utils.Screen;
import com.cynetor.vngamecenter.ui.controls.HighlightView;

/**
 * The game's videos: its highlights, one card each, newest as the game serves them. The play
 * button of a card opens the video popup for that play. Reloaded on activate, on resume and when
 * the game reports new highlights.
 */
public class GameCenterVideosPanel extends ContentPanel implements View.OnClickListener, Response.Listener<Game.Plays> {
    protected ListViewAdapter m_ListAdaptor;
    protected ListView m_ListView;
    protected Game.Plays.Request m_Request = null;

    private Game.Listener m_GameListener = new Game.Listener() {
        @Override
        public void onHighlightsChanged() {
            loadVideos();
        }
    };

    public GameCenterVideosPanel(Context context) {
        super(context);

        Configs.Config config = Configs.getInstance().getConfig();
        m_HeaderBar = HeaderBar.create(this, config != null ? config.getContentString("panel_title_game_center_videos", "Videos") : "Videos");

        m_ListAdaptor = new ListViewAdapter(context, 4);
        m_ListView = new ListView(context);
        m_ListView.setBackgroundColor(m_BackgroundColor);
        m_ListView.setAdapter(m_ListAdaptor);
        m_ListView.setDividerHeight(0);
        addView(m_ListView);
    }

    @Override
    protected void doLayout(int contentWidth, int contentHeight) {
        int hd = Screen.ddpY(m_HeaderBar.m_ContentHeight);
        m_HeaderBar.layout(0, 0, contentWidth, hd);
        int h = Math.max(contentHeight - hd, 0);
        m_ListView.measure(MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
        m_ListView.layout(0, hd, contentWidth, hd + h);
    }

    @Override
    public void activate() {
        super.activate();
        if (Game.getInstance() != null)
            Game.getInstance().addListener(m_GameListener);
        loadVideos();
    }

    @Override
    public void deactivate() {
        super.deactivate();
        if (Game.getInstance() != null)
            Game.getInstance().removeListener(m_GameListener);
        if (m_Request != null)
            m_Request.cancel();
        m_Request = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        loadVideos();
    }

    protected void loadVideos() {
        if (m_Request != null)
            m_Request.cancel();
        m_Request = null;
        String url = Game.Plays.getHighlightsUrl();
        if (url == null) {
            onResponse(null);
            return;
        }
        m_Request = new Game.Plays.Request(url, this);
        Requests.getInstance().getQueue().add(m_Request);
    }

    /**
     * A failed load delivers null and keeps what is shown; an empty list says there are no videos yet.
     */
    @Override
    public void onResponse(Game.Plays highlights) {
        m_Request = null;
        if (highlights == null && !m_ListAdaptor.isEmpty())
            return;

        ListViewAdapter.DisplayDataList displayList = new ListViewAdapter.DisplayDataList(this);
        displayList.add(new ListViewAdapter.SpacingListItemView.Item(10));
        if (highlights == null || highlights.isEmpty()) {
            displayList.add(new ListViewAdapter.LabelListItemView.Item(highlights == null
                    ? "Videos could not be loaded." : "No videos yet."));
        } else {
            for (Game.Play highlight : highlights) {
                displayList.add(new VideoListItemView.Item(highlight));
                displayList.add(new ListViewAdapter.SpacingListItemView.Item(10));
            }
        }
        m_ListAdaptor.Update(displayList);
        doLayout();
    }

    /**
     * Only the play buttons carry a Game.Play tag (set by HighlightView.setHighlight).
     */
    @Override
    public void onClick(View v) {
        if (v.getTag() instanceof Game.Play)
            showPopupPanel(new GameCenterVideoPanel(getContext(), (Game.Play) v.getTag()));
    }

    public static class VideoListItemView extends HighlightView implements ListViewAdapter.ListItemInterface {
        public VideoListItemView(Context context, View.OnClickListener listener) {
            super(context, listener);
            setNextAvailable(false);
            setPrevAvailable(false);
        }

        @Override
        public View getView() {
            return this;
        }

        @Override
        public void update(ListViewAdapter.BaseDataType data) {
            if (data instanceof Item)
                setHighlight(((Item) data).m_Highlight);
        }

        private static class Item extends ListViewAdapter.BaseDataType {
            public Game.Play m_Highlight;

            public Item(Game.Play highlight) {
                m_Highlight = highlight;
            }

            @Override
            public ListViewAdapter.ListItemInterface create(Context context, View.OnClickListener listener) {
                return new VideoListItemView(context, listener);
            }

            @Override
            public int getType() {
                return 3;
            }
        }
    }
}
