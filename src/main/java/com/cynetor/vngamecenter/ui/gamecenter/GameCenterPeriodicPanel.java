/*
 * Shows a game's periods as a list in which the period matching `openedPeriod`'s guid is expanded
 * to show its plays. On activation it subscribes to game changes and fetches the period list. When
 * the list arrives it fetches one period's detail: the first period on the very first response,
 * and afterwards the one already open. It then rebuilds the rows. Clicking a period header's icon
 * collapses or switches the open period, and clicking a play's icon opens a video popup. Each
 * request field doubles as an in-flight guard, so at most one fetch of each kind runs at a time,
 * and `deactivate` cancels both.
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
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.cynetor.vncore.data.Configs;
import com.cynetor.vncore.data.Game;
import com.cynetor.vncore.data.http.OAuthJsonRequest;
import com.cynetor.vncore.data.http.Requests;
import com.cynetor.vncore.ui.core.BaseView;
import com.cynetor.vncore.ui.core.ContentPanel;
import com.cynetor.vncore.ui.core.ListViewAdapter;
import com.cynetor.vncore.utils.Drawables;
import com.cynetor.vncore.utils.Font;
import com.cynetor.vncore.utils.Screen;
import com.cynetor.vncore.utils.Utils;
import com.cynetor.vngamecenter.R;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;

public class GameCenterPeriodicPanel extends ContentPanel implements View.OnClickListener {

    /**
     * Non-null only while a period-list fetch is pending. It is cleared by `didLoadPeriods` and
     * `deactivate`, and while it is set, `loadPeriods` does nothing.
     */
    private PeriodsRequest periodsRequest;
    /**
     * Same guard role as `periodsRequest`, but for the single-period detail fetch used by
     * `loadPeriod`.
     */
    private PeriodRequest periodRequest;
    private ListView listView;
    private TextView statusLabel;
    private ListViewAdapter listAdaptor;
    private ListViewAdapter.DisplayDataList contentData = new ListViewAdapter.DisplayDataList(this);
    /**
     * Starts empty rather than null, and a failed fetch leaves the previous list in place, so
     * `updateData` shows the last known periods.
     */
    private Game.Periods periods = new Game.Periods();
    /**
     * Detail of the expanded period, including its plays. Null means every period is collapsed.
     */
    private Game.Period openedPeriod;
    /**
     * True until the first list response has been handled. That response auto-opens the first
     * period, and later responses only refresh whatever is already open.
     */
    private boolean first = true;
    private ProgressBar progressBar;

    /**
     * A game change reloads the period list. If a list fetch is already pending, `loadPeriods`
     * ignores the call.
     */
    private Game.Listener gameDataListener = new Game.Listener() {
        @Override
        public void onGameChanged() {
            loadPeriods();
        }
    };

    public GameCenterPeriodicPanel(Context context) {
        super(context);
        m_HeaderBar = HeaderBar.create(this, Configs.getInstance().getConfig().getContentString("panel_title_game_center_period", "Play by Play"));

        listAdaptor = new ListViewAdapter(getContext(), 4);
        listView = new ListView(context);
        listView.setBackgroundColor(m_BackgroundColor);
        listView.setAdapter(listAdaptor);
        listView.setDividerHeight(0);
        addView(listView);

        progressBar = Utils.Progress.create(this);
        statusLabel = Utils.Label.create(this, "", 24, 0xFF191919, Font.Style.Book, Gravity.CENTER, true);
    }

    @Override
    protected void doLayout(int contentWidth, int contentHeight) {
        int x = 0, y = 0, w = contentWidth, h = contentHeight;

        int headerBarHeight = Screen.ddpY(m_HeaderBar.m_ContentHeight);
        m_HeaderBar.layout(x, y, x+w, y+headerBarHeight);
        y += headerBarHeight;
        h = Math.max(h-headerBarHeight, 0);

        // The list is measured with at most the height left below the header, but is laid out to
        // fill exactly that area.
        listView.measure(MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.AT_MOST));
        listView.layout(0, y, contentWidth, y+h);

        // The spinner is centred in the whole content area, not below the header, and given a box
        // 1.5 times its natural size. For example, a 48 px measured bar gets a 72 px box at
        // (contentWidth-72)/2.
        if (progressBar.getVisibility() == VISIBLE) {
            progressBar.measure(0,0);
            w = progressBar.getMeasuredWidth() * 3 / 2;
            h = progressBar.getMeasuredHeight() * 3 / 2;
            x = (contentWidth - w) / 2;
            y = (contentHeight - h)/ 2;
            progressBar.layout(x, y, x + w, y + h);
        }

        if (statusLabel.getVisibility() == VISIBLE) {
            // The status text wraps at 80% of the width, for example 800 px on a 1000 px panel,
            // and is then centred in the whole area.
            statusLabel.measure(MeasureSpec.makeMeasureSpec(contentWidth * 4 / 5, MeasureSpec.AT_MOST), 0);
            int statusWidth = statusLabel.getMeasuredWidth();
            int statusHeight = statusLabel.getMeasuredHeight();
            int statusX = (contentWidth - statusWidth) / 2;
            int statusY = (contentHeight - statusHeight) / 2;
            statusLabel.layout(statusX, statusY, statusX+statusWidth, statusY+statusHeight);
        }
    }

    public void activate() {
        super.activate();
        Game.getInstance().addListener(gameDataListener);
        loadPeriods();
    }

    public void deactivate() {
        super.deactivate();
        Game.getInstance().removeListener(gameDataListener);
        // Nulling after cancel clears the guards, so the next `activate` can start fresh fetches
        // instead of being blocked by a stale request.
        if (periodsRequest != null) {
            periodsRequest.cancel();
            periodsRequest = null;
        }
        if (periodRequest != null) {
            periodRequest.cancel();
            periodRequest = null;
        }
    }

    private void loadPeriods() {
        if (periodsRequest == null) {
            periodsRequest = new PeriodsRequest(new Response.Listener<Game.Periods>() {
                @Override
                public void onResponse(Game.Periods periods) {
                    didLoadPeriods(periods);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    didLoadPeriods(null);
                }
            });
            // The spinner is shown only when a request is actually queued, and it is hidden again
            // in `didLoadPeriods`.
            Requests.getInstance().getQueue().add(periodsRequest);
            progressBar.setVisibility(VISIBLE);
        }
    }

    /**
     * Receives null on network or parse error and keeps the previous list in that case. It then
     * picks which period to fetch: index 0 on the first response, otherwise `openedPeriod`, so its
     * plays are refreshed. If the user collapsed everything, nothing is fetched and the rows are
     * simply rebuilt.
     */
    private void didLoadPeriods(Game.Periods periods) {
        periodsRequest = null;
        progressBar.setVisibility(GONE);
        if (periods != null) {
            this.periods = periods;
        }
        String periodGuid = null;
        if (this.periods != null && this.periods.size() > 0) {
            if (first) {
                periodGuid = this.periods.get(0).getGuid();
            } else if (openedPeriod != null) {
                periodGuid = openedPeriod.getGuid();
            }
        }
        // Cleared even when the list was empty or the fetch failed, so the auto-open happens only
        // on the first response.
        first = false;
        if (periodGuid != null) {
            loadPeriod(periodGuid);
        } else {
            updateData();
        }
    }

    private void loadPeriod(String periodGuid) {
        // While a detail fetch is pending, a request for another guid is dropped, not queued. A
        // click on a different header during loading is lost.
        if (periodRequest == null) {
            periodRequest = new PeriodRequest(periodGuid, new Response.Listener<Game.Period>() {
                @Override
                public void onResponse(Game.Period period) {
                    didLoadPeriod(period);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    didLoadPeriod(null);
                }
            });
            Requests.getInstance().getQueue().add(periodRequest);
            progressBar.setVisibility(VISIBLE);
        }
    }

    /**
     * A null result from an error collapses every period, because `openedPeriod` is overwritten
     * unconditionally.
     */
    private void didLoadPeriod(Game.Period period) {
        periodRequest = null;
        progressBar.setVisibility(GONE);
        openedPeriod = period;
        updateData();
    }

    /**
     * Rebuilds every row from scratch. Each period gets a 10-unit spacer and a header. The open
     * period's header is followed by its plays, with the final play flagged so its bottom corners
     * are rounded.
     */
    private void updateData() {
        contentData.clear();
        statusLabel.setVisibility(GONE);
        statusLabel.setText("");
        // Empty-state text comes from config when available, and the literal below is the fallback
        // when config is missing or has no such key.
        String status = (Configs.getInstance() == null || Configs.getInstance().getConfig() == null) ? null : Configs.getInstance().getConfig().getContentString("plays_not_available_yet");
        if (periods == null || periods.size() == 0) {
            statusLabel.setText(status != null ? status : "Plays will appear here when the game begins.");
            statusLabel.setVisibility(VISIBLE);
        } else {
            boolean open;
            for (Game.Period period : periods) {
                open = false;
                if (openedPeriod != null) {
                    // Guids are compared with null treated as the empty string, so two periods
                    // that both lack a guid count as the same period.
                    open = (openedPeriod.getGuid() != null ? openedPeriod.getGuid() : "").equals((period.getGuid() != null ? period.getGuid() : ""));
                }
                contentData.add(new ListViewAdapter.SpacingListItemView.Item(10));
                contentData.add(new PeriodView.PeriodItem(period, open));
                if (open) {
                    Game.Plays plays = openedPeriod.getPlays();
                    if (plays != null && plays.size() > 0) {
                        boolean isLast;
                        for (int i=0; i<plays.size(); i++) {
                            Game.Play play = plays.get(i);
                            isLast = i == plays.size() - 1;
                            contentData.add(new PlayView.PlayItem(play, isLast));
                        }
                    }
                }
            }
        }
        listAdaptor.Update(contentData);
        // Re-layout is needed because the status label's visibility and text may have changed.
        doLayout();
    }

    @Override
    public void onClick(View v) {
        // Tags are set on the icon views by `PeriodView.update` and `PlayView.update`. Clicks with
        // any other tag, or none, are ignored.
        Object tag = v.getTag();
        if (tag != null) {
            if (tag instanceof Game.Period) {
                Game.Period period = (Game.Period)tag;
                processPeriod(period);
            } else if (tag instanceof Game.Play){
                Game.Play play = (Game.Play)tag;
                processPlay(play);
            }
        }
    }

    /**
     * Tapping the open period collapses it locally with no network call. Tapping another period
     * fetches it, and the old one stays expanded until the response replaces `openedPeriod`.
     */
    private void processPeriod(Game.Period period) {
        if (openedPeriod != null) {
            String openedGuid = openedPeriod.getGuid() != null ? openedPeriod.getGuid() : "";
            String currentGuid = period.getGuid() != null ? period.getGuid() : "";
            if (openedGuid.equals(currentGuid)) {
                openedPeriod = null;
                updateData();
            } else {
                loadPeriod(period.getGuid());
            }
        } else {
            loadPeriod(period.getGuid());
        }
    }

    private void processPlay(Game.Play play) {
        showPopupPanel(new GameCenterVideoPanel(getContext(), play));
    }

    /**
     * Fetches the period list with GET. The parsed JSON body becomes `Game.Periods`, and cache
     * headers are kept from the response. Encoding or JSON failures become a `ParseError`, which
     * reaches the error listener and so `didLoadPeriods(null)`.
     */
    public class PeriodsRequest extends OAuthJsonRequest<Game.Periods> {

        public PeriodsRequest(Response.Listener<Game.Periods> listener, Response.ErrorListener errorListener) {
            super(Request.Method.GET, Game.Periods.getUrl(), null, listener, errorListener);
        }

        @Override
        protected Response<Game.Periods> parseNetworkResponse(NetworkResponse response) {
            try {
                return Response.success(new Game.Periods(parseResponseJsonObject(response)), HttpHeaderParser.parseCacheHeaders(response));
            } catch (UnsupportedEncodingException e) {
                return Response.error(new ParseError(e));
            } catch (JSONException je) {
                return Response.error(new ParseError(je));
            }
        }
    }

    /**
     * Same pattern as `PeriodsRequest`, but fetches one period by guid. Errors reach
     * `didLoadPeriod(null)`.
     */
    public class PeriodRequest extends OAuthJsonRequest<Game.Period> {
        public PeriodRequest(String guid, Response.Listener<Game.Period> listener, Response.ErrorListener errorListener) {
            super(Request.Method.GET, Game.Period.getUrl(guid), null, listener, errorListener);
        }

        @Override
        protected Response<Game.Period> parseNetworkResponse(NetworkResponse response) {
            try {
                return Response.success(new Game.Period(parseResponseJsonObject(response)), HttpHeaderParser.parseCacheHeaders(response));
            } catch (UnsupportedEncodingException e) {
                return Response.error(new ParseError(e));
            } catch (JSONException je) {
                return Response.error(new ParseError(je));
            }
        }
    }

    /**
     * Header row for a period: a black rounded background inset horizontally, the title and play
     * count centred, and a square toggle icon at the right edge.
     */
    private static class PeriodView extends BaseView implements ListViewAdapter.ListItemInterface {
        private View backView;
        private TextView title;
        private TextView subTitle;
        private ImageView iconView;

        private final double OUTER_GUTTER_X = 0.02;
        private final double HEIGHT_RATIO = 0.2;

        public PeriodView(Context context, View.OnClickListener listener) {
            super(context);
            backView = Utils.Layer.create(this, 0xFF000000);
            title = Utils.Label.create(this, "", 24, 0xFFFFFFFF, Font.Style.Bold, Gravity.CENTER);
            subTitle = Utils.Label.create(this, "", 21, 0xFFFFFFFF, Font.Style.Book, Gravity.CENTER);
            iconView = Utils.Icon.create(this, ImageView.ScaleType.CENTER);
            iconView.setOnClickListener(listener);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int contentWidth = MeasureSpec.getSize(widthMeasureSpec);
            // Height is always 20% of the given width, and the height spec is ignored. For
            // example, a 1080 px wide row is 216 px high.
            int contentHeight = (int)(contentWidth * HEIGHT_RATIO);
            setMeasuredDimension(contentWidth, contentHeight);
        }

        @Override
        protected void doLayout(int contentWidth, int contentHeight) {
            int x = 0, y = 0, w, h;
            // At 1080 px the gutter is 21 px on each side, leaving a 1038 px background.
            int outerGutterX = (int)(contentWidth*OUTER_GUTTER_X);

            x += outerGutterX;
            w = Math.max(contentWidth - outerGutterX * 2, 0);
            h = contentHeight;

            backView.layout(x, y, x+w, y+h);

            title.measure(0, 0);
            int tW = title.getMeasuredWidth();
            int tH = title.getMeasuredHeight();

            subTitle.measure(0, 0);
            int stW = subTitle.getMeasuredWidth();
            int stH = subTitle.getMeasuredHeight();

            // Labels are centred on the full row width. Because the gutters are symmetric, this is
            // also the centre of the background.
            int middleWidth = contentWidth / 2;
            int labelsHeight = tH + stH;

            x = middleWidth - tW / 2;
            // The two-line label block is centred vertically. For example, with h = 216 and labels
            // totalling 60 px, the title starts at y = 78.
            y = h / 2 - labelsHeight/2;
            title.layout(x, y, x + tW, y + tH);

            x = middleWidth - stW / 2;
            y += tH;
            subTitle.layout(x, y, x + stW, y + stH);

            // The icon is an h-by-h square, so its tap area covers the full row height at the
            // right end.
            iconView.measure(MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
            int iconH = iconView.getMeasuredHeight();
            int iconW = iconView.getMeasuredWidth();

            x = contentWidth - outerGutterX - iconW;
            y = 0;
            iconView.layout(x, y, x + iconW, y + iconH);
        }

        @Override
        public View getView() {
            return this;
        }

        @Override
        public void update(ListViewAdapter.BaseDataType data) {
            if (data != null) {
                PeriodItem pItem = (PeriodItem)data;
                Game.Period period = pItem.period;
                if (period != null) {
                    String plCount;
                    title.setText(period.getTitle());
                    int playCount = period.getPlayCount();
                    // Singular only for exactly one: "1 PLAY", but "0 PLAYS" and "2 PLAYS".
                    plCount = String.format("%d %s", playCount, playCount == 1 ? "PLAY" : "PLAYS");
                    subTitle.setText(plCount);

                    boolean isOpened = pItem.isOpened;
                    // An open header rounds only its top corners so it joins the play rows below
                    // it, whose last row rounds the bottom.
                    int roundingCorners = isOpened ? Drawables.Rounding.TOP : Drawables.Rounding.ALL;
                    Drawables.setRounded(backView, 0xFF000000, 5, roundingCorners);

                    int i = isOpened ? R.drawable.game_drive_icon_collapsed_g_44x44 : R.drawable.game_drive_icon_expanded_g_44x44;
                    iconView.setImageResource(i);
                    // The tag is what lets the panel's `onClick` know which period was tapped.
                    iconView.setTag(period);
                }
                doLayout();
            }
        }

        /**
         * `getType` returns 2 for header rows, distinct from the 3 used by play rows.
         */
        private static class PeriodItem extends ListViewAdapter.BaseDataType {
            Game.Period period;
            boolean isOpened;

            public PeriodItem(Game.Period period, boolean isOpened) {
                this.period = period;
                this.isOpened = isOpened;
            }

            @Override
            public ListViewAdapter.ListItemInterface create(Context context, View.OnClickListener listener) {
                return new PeriodView(context, listener);
            }

            @Override
            public int getType() {
                return 2;
            }
        }
    }

    /**
     * Play row: a white background inset by a 2% gutter, a square icon at the left, and the title
     * and description left-aligned beside it.
     */
    private static class PlayView extends BaseView implements ListViewAdapter.ListItemInterface {
        private View backView;
        private TextView title;
        private TextView subTitle;
        private ImageView iconView;

        private final double OUTER_GUTTER_X = 0.02;
        private final double HEIGHT_RATIO = 0.25;

        public PlayView(Context context, View.OnClickListener listener) {
            super(context);
            backView = Utils.Layer.create(this, 0xFFFFFFFF);
            title = Utils.Label.create(this, "", 23, 0xFF191919, Font.Style.Book, Gravity.LEFT, true);
            subTitle = Utils.Label.create(this, "", 20, 0xFF595959, Font.Style.Book, Gravity.LEFT, true);
            iconView = Utils.Icon.create(this, R.drawable.game_play_icon_g_45x45, ImageView.ScaleType.CENTER);
            iconView.setOnClickListener(listener);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Measure
            int contentWidth = MeasureSpec.getSize(widthMeasureSpec);
            // Height is 25% of the width. For example, a 1080 px wide row is 270 px high.
            int contentHeight = (int)(contentWidth * HEIGHT_RATIO);
            setMeasuredDimension(contentWidth, contentHeight);
        }

        @Override
        protected void doLayout(int contentWidth, int contentHeight) {
            // Layout
            int x = 0, y = 0, w, h, backH;
            int outerGutterX = (int)(contentWidth*OUTER_GUTTER_X);

            x += outerGutterX;
            w = Math.max(contentWidth - outerGutterX*2, 0);
            h = contentHeight;
            // The background is shorter than the row by `Screen.ddpY(1)`, leaving a thin strip at
            // the bottom of each play row.
            backH = h - Screen.ddpY(1);

            backView.layout(x, y, x+w, y+backH);

            iconView.measure(MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
            int iconH = iconView.getMeasuredHeight();
            int iconW = iconView.getMeasuredWidth();
            iconView.layout(x, y, x + iconW, y + iconH);

            // Space for the labels is what remains after the icon. For example, at 1080 px: 1038 -
            // 270 = 768 px.
            w -= iconW;

            title.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST), 0);
            int tW = title.getMeasuredWidth();
            int tH = title.getMeasuredHeight();

            subTitle.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST), 0);
            int stW = subTitle.getMeasuredWidth();
            int stH = subTitle.getMeasuredHeight();

            int labelsHeight = tH + stH;

            x = outerGutterX + iconW;
            // The title and description block is centred vertically, and both lines start just
            // right of the icon.
            y = h/2-labelsHeight/2;
            title.layout(x, y, x+tW, y+tH);

            y += tH;
            subTitle.layout(x, y, x+stW, y+stH);
        }

        @Override
        public View getView() {
            return this;
        }

        @Override
        public void update(ListViewAdapter.BaseDataType data) {
            if (data != null) {
                PlayItem plItem = (PlayItem)data;
                Game.Play play = plItem.play;
                if (play != null) {
                    title.setText(play.getTitle());
                    subTitle.setText(play.getDescription());

                    boolean isLast = plItem.isLast;
                    // Only the last play rounds its bottom corners, closing the block that the
                    // open header started.
                    int i = isLast ? Drawables.Rounding.BOTTOM : Drawables.Rounding.NONE;
                    Drawables.setRounded(backView, 0xFFFFFFFF, 5, i);
                    iconView.setTag(play);
                }
                doLayout();
            }
        }

        private static class PlayItem extends ListViewAdapter.BaseDataType {
            Game.Play play;
            boolean isLast;

            public PlayItem(Game.Play play, boolean isLast) {
                this.play = play;
                this.isLast = isLast;
            }

            @Override
            public ListViewAdapter.ListItemInterface create(Context context, View.OnClickListener listener) {
                return new PlayView(context, listener);
            }

            @Override
            public int getType() {
                return 3;
            }
        }
    }
}
