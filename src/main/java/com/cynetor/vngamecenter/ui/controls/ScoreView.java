/*
 * Draws a one-row scoreboard with the visiting team's parts on the left, the home team's on the
 * right, and the title and clock between them. update stores a JSON object in the data field, then
 * updateIcons picks the team logo URLs and updateOnGameChanged fills the scores, possession and
 * timeouts icons, title and clock, preferring the Game singleton's live data over the JSON.
 * doLayout places children from both edges inward: timeouts icons, logos, scores, possession
 * icons, and finally the title in the leftover width, with the clock stacked beneath it when a
 * clock is shown.
 */
package com.cynetor.vngamecenter.ui.controls;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cynetor.vncore.data.Configs;
import com.cynetor.vncore.data.Game;
import com.cynetor.vncore.data.GameEvents;
import com.cynetor.vncore.ui.controls.ImageControl;
import com.cynetor.vncore.ui.controls.widgets.Widget;
import com.cynetor.vncore.ui.core.BaseView;
import com.cynetor.vncore.utils.Font;
import com.cynetor.vncore.utils.Screen;
import com.cynetor.vncore.utils.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScoreView extends BaseView {

    /**
     * Last JSON passed to update. The score fields may sit at its top level or be wrapped under
     * "score-data", while the "home" and "visiting" widget objects are read from its top level.
     * While it is null, only the GameInfo logo path in updateIcons has any effect.
     */
    private JSONObject data;

    /**
     * Created during field initialisation, which runs before the constructor body, so it already
     * exists when the constructor calls setMaxLines.
     */
    private TextView titleLabel = Utils.Label.create(this, "", 16, 0xFF191919, Font.Style.Book, Gravity.CENTER, true);

    private Widget.ImageWidget visitingPossessionIcon;
    private TextView visitingScoreLabel;

    private Widget.ImageWidget visitingTimeoutsIcon;
    private ImageControl visitingLogoIcon;

    private Widget.ImageWidget clockLayerIcon;
    private TextView clockLabel;

    private Widget.ImageWidget homePossessionIcon;
    private TextView homeScoreLabel;

    private Widget.ImageWidget homeTimeoutsIcon;

    private ImageControl homeLogoIcon;


    public ScoreView(Context context) {
        super(context);

        // Limits the title to two lines, so its measured height in doLayout grows to at most two
        // lines of text.
        titleLabel.setMaxLines(2);

        clockLayerIcon = new Widget.ImageWidget(context);
        addView(clockLayerIcon);

        clockLabel = Utils.Label.create(this, "", 12, 0xFF595959, Font.Style.Book);

        visitingTimeoutsIcon = new Widget.ImageWidget(context);
        addView(visitingTimeoutsIcon);

        visitingLogoIcon = ImageControl.create(this,
                ImageView.ScaleType.CENTER_CROP
        );

        visitingScoreLabel = Utils.Label.create(this, "", 20, 0xFF191919, Font.Style.Bold, Gravity.LEFT);

        visitingPossessionIcon = new Widget.ImageWidget(context);
        addView(visitingPossessionIcon);

        homeTimeoutsIcon = new Widget.ImageWidget(context);
        addView(homeTimeoutsIcon);

        homeLogoIcon = ImageControl.create(this,
                ImageView.ScaleType.CENTER_CROP
        );

        homeScoreLabel = Utils.Label.create(this, "", 20, 0xFF191919, Font.Style.Bold, Gravity.RIGHT);

        homePossessionIcon = new Widget.ImageWidget(context);
        addView(homePossessionIcon);
    }

    @Override
    protected void doLayout(int width, int height) {
        // Outer gutters in density-scaled pixels. availableWidth starts as the inner width,
        // shrinks as side elements are placed, and ends as the title's width; both sizes are
        // clamped at zero for tiny views.
        int xgutter = Screen.ddpX(4);
        int ygutter = Screen.ddpY(2);
        int availableWidth = Math.max(width - xgutter * 2, 0);
        int availableHeight = Math.max(height - ygutter * 2, 0);

        // Each child is centered vertically on this line by putting its top at middle minus half
        // its height.
        int middle = height / 2;

        int leftX = xgutter;
        int rightX = width - xgutter;

        if (visitingTimeoutsIcon.getVisibility() == View.VISIBLE) {
            int w, h;
            int x, y;
            // measure(0, 0) passes UNSPECIFIED specs, so the icon reports its natural size.
            visitingTimeoutsIcon.measure(0, 0);
            w = visitingTimeoutsIcon.getMeasuredWidth();
            h = visitingTimeoutsIcon.getMeasuredHeight();
            x = leftX;
            y = middle - h / 2;
            visitingTimeoutsIcon.layout(x, y, x + w, y + h);
            // leftX and rightX are cursors that move inward from each side; each element placed
            // pushes its side's cursor toward the center.
            leftX += w;
        }

        if (homeTimeoutsIcon.getVisibility() == View.VISIBLE) {
            int w, h;
            int x, y;
            homeTimeoutsIcon.measure(0, 0);
            w = homeTimeoutsIcon.getMeasuredWidth();
            h = homeTimeoutsIcon.getMeasuredHeight();
            x = rightX - w;
            y = middle - h / 2;
            homeTimeoutsIcon.layout(x, y, x + w, y + h);
            rightX -= w;
        }

        // Logos are square at 70% of the inner height, with a horizontal gap of a third of that
        // size. For example, availableHeight 92 gives 92 - 27.6 = 64.4, truncated to 64, and a gap
        // of (int) 21.12 = 21.
        int logoFitSize = (int) (availableHeight - availableHeight * 0.3);
        int xLogoGutter = (int) (logoFitSize * 0.33);

        // Logos are placed from the outer gutters, independent of the timeouts icons
        if (visitingLogoIcon.getVisibility() == View.VISIBLE) {
            int x, y;
            x = xgutter + xLogoGutter;
            y = middle - logoFitSize / 2;
            visitingLogoIcon.layout(x, y, x + logoFitSize, y + logoFitSize);
            availableWidth -= logoFitSize + xLogoGutter;
            // Resets the left cursor to the logo's right edge, which replaces the advance made for
            // the timeouts icon.
            leftX = x + logoFitSize;
        }

        if (homeLogoIcon.getVisibility() == View.VISIBLE) {
            int x, y;
            x = width - xgutter - xLogoGutter - logoFitSize;
            y = middle - logoFitSize / 2;
            homeLogoIcon.layout(x, y, x + logoFitSize, y + logoFitSize);
            availableWidth -= logoFitSize + xLogoGutter;
            rightX = x;
        }

        // Both scores get a fixed width of 10% of the view, for example 40 px on a 400 px view,
        // with a gap of twice the outer gutter before them. Only their measured height is used.
        int scoreWidth = (int) (width * 0.1);
        int scoreGutter = xgutter * 2;
        if (visitingScoreLabel.getVisibility() == View.VISIBLE) {
            int w, h;
            int x, y;
            visitingScoreLabel.measure(0, 0);
            h = visitingScoreLabel.getMeasuredHeight();
            w = scoreWidth;
            x = leftX + scoreGutter;
            y = middle - h / 2;
            visitingScoreLabel.layout(x, y, x + w, y + h);
            availableWidth -= scoreWidth + scoreGutter;
            leftX = x + w;
        }

        if (homeScoreLabel.getVisibility() == View.VISIBLE) {
            int w, h;
            int x, y;
            homeScoreLabel.measure(0, 0);
            h = homeScoreLabel.getMeasuredHeight();
            w = scoreWidth;
            // The home score ends scoreGutter to the left of the right cursor, mirroring the
            // visiting score.
            x = rightX - scoreGutter - w;
            y = middle - h / 2;
            homeScoreLabel.layout(x, y, x + w, y + h);
            availableWidth -= scoreWidth + scoreGutter;
            rightX = x;
        }

        if (visitingPossessionIcon.getVisibility() == View.VISIBLE) {
            int w, h;
            int x, y;
            visitingPossessionIcon.measure(0, 0);
            // Possession icons are widened by 3 density pixels beyond their natural width, and
            // that widened width is taken from the title's share.
            w = visitingPossessionIcon.getMeasuredWidth() + Screen.ddpX(3);
            h = visitingPossessionIcon.getMeasuredHeight();
            x = leftX;
            y = middle - h / 2;
            visitingPossessionIcon.layout(x, y, x + w, y + h);
            availableWidth -= w;
            leftX += w;
        }

        if (homePossessionIcon.getVisibility() == View.VISIBLE) {
            int w, h;
            int x, y;
            homePossessionIcon.measure(0, 0);
            w = homePossessionIcon.getMeasuredWidth() + Screen.ddpX(3);
            h = homePossessionIcon.getMeasuredHeight();
            x = rightX - w;
            y = middle - h / 2;
            homePossessionIcon.layout(x, y, x + w, y + h);
            availableWidth -= w;
        }

        int titleWidth, titleHeight, titleY;
        // The title is measured at exactly the remaining width with an unspecified height, so its
        // height reflects up to two wrapped lines. Without a clock, it stays centered on middle.
        titleLabel.measure(MeasureSpec.makeMeasureSpec(availableWidth, MeasureSpec.EXACTLY), 0);
        titleWidth = titleLabel.getMeasuredWidth();
        titleHeight = titleLabel.getMeasuredHeight();
        titleY = middle - titleHeight / 2;

        int clockWidth, clockHeight, clockX, clockY;

        // The clock icon is measured even when hidden, but its size is only used inside the branch
        // below.
        clockLayerIcon.measure(0, 0);
        clockWidth = clockLayerIcon.getMeasuredWidth();
        clockHeight = clockLayerIcon.getMeasuredHeight();

        if (clockLayerIcon.getVisibility() == View.VISIBLE && clockLabel.getVisibility() == View.VISIBLE) {
            // Title sits on top of the clock icon, the pair centered vertically
            clockX = width / 2 - clockWidth / 2;
            // Centers the title-plus-icon block. For example, titleHeight 20, clockHeight 30 and
            // middle 50 give clockY = 25 + 50 - 30 = 45, so the icon spans 45 to 75 and the title
            // 25 to 45.
            clockY = (titleHeight + clockHeight) / 2 + middle - clockHeight;
            clockLayerIcon.layout(clockX, clockY, clockX + clockWidth, clockY + clockHeight);

            titleY = clockY - titleHeight;

            clockLabel.measure(0, 0);
            clockWidth = clockLabel.getMeasuredWidth();
            clockHeight = clockLabel.getMeasuredHeight();
            // The clock text is centered on the title's span rather than on the view's center, and
            // its top is the title's bottom edge, which matches the clock icon's top.
            clockX = leftX + titleWidth / 2 - clockWidth / 2;
            clockY = titleY + titleHeight;
            clockLabel.layout(clockX, clockY, clockX + clockWidth, clockY + clockHeight);
        }

        // The title's frame starts at whatever leftX the side elements left, and is availableWidth
        // wide.
        titleLabel.layout(leftX, titleY, leftX + availableWidth, titleY + titleHeight);
    }

    /**
     * Sets the two logo images. Logos from the current game's GameInfo come first; when there is
     * no GameInfo, the logos come from the GameEvent whose uuid is in the stored JSON.
     */
    public void updateIcons() {
        Game.GameInfo gameInfo = Game.getInstance().getGameInfo();
        if (null != gameInfo) {
            Game.Team homeTeam = gameInfo.getHomeTeam();
            // A null team or a null URL leaves that logo unchanged.
            if (null != homeTeam && null != homeTeam.getLogoIconUrl()) {
                homeLogoIcon.update(homeTeam.getLogoIconUrl());
            }
            Game.Team visitingTeam = gameInfo.getVisitingTeam();
            if (null != visitingTeam && null != visitingTeam.getLogoIconUrl()) {
                visitingLogoIcon.update(visitingTeam.getLogoIconUrl());
            }
        } else {
            JSONObject scoreData = data;
            // Unwraps an optional "score-data" object. If that key holds something other than an
            // object, optJSONObject yields null and nothing is updated.
            if (null != scoreData &&
                    scoreData.has("score-data")) {
                scoreData = scoreData.optJSONObject("score-data");
            }
            if (null != scoreData) {
                try {
                    // getString throws JSONException when "event_uuid" is missing; the catch below
                    // handles it and both logos stay as they were. An unknown uuid also changes
                    // nothing.
                    String gameEventUuid = scoreData.getString("event_uuid");
                    GameEvents.GameEvent gameEvent = GameEvents.getInstance().getEvent(gameEventUuid);
                    if (null != gameEvent) {
                        String visitingUrlLogo = null;
                        String homeUrlLogo = null;
                        // Each side prefers the URL logo getter and falls back to the other logo
                        // getter. The chosen value is passed to update even when both are null.
                        if (null != gameEvent.getUrlAwayTeamLogo()) {
                            visitingUrlLogo = gameEvent.getUrlAwayTeamLogo();
                        } else {
                            visitingUrlLogo = gameEvent.getAwayLogo();
                        }
                        if (null != gameEvent.getUrlHomeTeamLogo()) {
                            homeUrlLogo = gameEvent.getUrlHomeTeamLogo();
                        } else {
                            homeUrlLogo = gameEvent.getHomeLogo();
                        }
                        visitingLogoIcon.update(visitingUrlLogo);
                        homeLogoIcon.update(homeUrlLogo);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Fills the scores, possession, timeouts, title and clock. Live values come from Game's
     * summary only when it has data and the stored JSON has both "home" and "visiting". Otherwise
     * only the title and clock are read from the score data.
     */
    public void updateOnGameChanged() {
        JSONObject scoreData = data;
        if (null != scoreData &&
                scoreData.has("score-data")) {
            scoreData = scoreData.optJSONObject("score-data");
        }
        if (null != scoreData) {
            try {
                Configs.Config config = Configs.getInstance().getConfig();
                String contextUrl = null;
                if (null != config) {
                    // Base URL handed to each widget's setData call; it stays null when no config
                    // is loaded.
                    contextUrl = config.getContentBaseUrl();
                }
                String title = null;
                String clock = null;
                String visitingTeamScore = null;
                boolean visitingTeamPossession = false;
                String homeTeamScore = null;
                boolean homeTeamPossession = false;
                JSONObject homeWidgetData = null;
                JSONObject visitingWidgetData = null;
                JSONObject visitingTeamPossessionData = null;
                JSONObject homeTeamPossessionData = null;
                JSONObject visitingTeamTimeoutsData = null;
                JSONObject homeTeamTimeoutsData = null;
                Game.GameSummary2 summary = Game.getInstance().getSummary2();
                // These keys are read from the top-level data, not the unwrapped score data.
                // getJSONObject throws JSONException if either holds a non-object, which ends the
                // whole update in the catch below.
                if (data.has("home")) {
                    homeWidgetData = data.getJSONObject("home");
                }
                if (data.has("visiting")) {
                    visitingWidgetData = data.getJSONObject("visiting");
                }
                if (null != summary && summary.hasData() &&
                        null != homeWidgetData && null != visitingWidgetData) {
                    Game.GameTeamSummary2 homeTeamSummary = summary.getHomeTeamSummary();
                    // A non-empty summary score wins; otherwise the widget's "score" string is
                    // used, which optString gives as empty when the key is absent.
                    if (homeTeamSummary.getScore().length() > 0) {
                        homeTeamScore = homeTeamSummary.getScore();
                    } else {
                        if (null != homeWidgetData) {
                            homeTeamScore = homeWidgetData.optString("score");
                        }
                    }
                    JSONArray homeTimeouts = null;
                    if (null != homeWidgetData) {
                        homeTimeouts = homeWidgetData.optJSONArray("timeouts");
                    }
                    if (null != homeTimeouts) {
                        // The summary's timeout count is used as an index into the "timeouts"
                        // array. For example, 2 timeouts with a 4-entry array selects index 2,
                        // while 0, or a count at or beyond the length, gives null data.
                        if (homeTeamSummary.getTimeouts() > 0 &&
                                homeTeamSummary.getTimeouts() < homeTimeouts.length()) {
                            homeTeamTimeoutsData = (JSONObject) homeTimeouts.get(homeTeamSummary.getTimeouts());
                        } else {
                            homeTeamTimeoutsData = null;
                        }
                    }
                    homeTeamPossession = homeTeamSummary.isPossession();
                    if (null != homeWidgetData) {
                        homeTeamPossessionData = homeWidgetData.optJSONObject("possesion");
                    }
                    Game.GameTeamSummary2 visitingTeamSummary = summary.getVisitingTeamSummary();
                    if (visitingTeamSummary.getScore().length() > 0) {
                        visitingTeamScore = visitingTeamSummary.getScore();
                    } else {
                        if (null != visitingWidgetData) {
                            visitingTeamScore = visitingWidgetData.optString("score");
                        }
                    }
                    JSONArray visitingTimeouts = null;
                    if (null != visitingWidgetData) {
                        visitingTimeouts = visitingWidgetData.optJSONArray("timeouts");
                    }
                    if (null != visitingTimeouts) {
                        if (visitingTeamSummary.getTimeouts() > 0 &&
                                visitingTeamSummary.getTimeouts() < visitingTimeouts.length()) {
                            visitingTeamTimeoutsData = (JSONObject) visitingTimeouts.get(visitingTeamSummary.getTimeouts());
                        } else {
                            visitingTeamTimeoutsData = null;
                        }
                    }
                    visitingTeamPossession = visitingTeamSummary.isPossession();
                    if (null != visitingWidgetData) {
                        visitingTeamPossessionData = visitingWidgetData.optJSONObject("possesion");
                    }
                    title = summary.getTitle();
                    clock = summary.getClock();
                } else {
                    // Fallback path: title and clock use a null default. Scores stay null,
                    // possession stays false and the timeouts data stays null.
                    title = Utils.JSON.optString(scoreData, "title", null);
                    clock = Utils.JSON.optString(scoreData, "clock", null);
                }
                visitingScoreLabel.setText(visitingTeamScore);
                // Without possession the icon becomes INVISIBLE, which doLayout skips because it
                // only places VISIBLE children. Its data is set only when it is shown.
                visitingPossessionIcon.setVisibility(visitingTeamPossession ? View.VISIBLE : View.INVISIBLE);
                if (visitingTeamPossession) {
                    visitingPossessionIcon.setData(visitingTeamPossessionData,
                            contextUrl, 320.0, 568.0, null);
                    visitingPossessionIcon.update();
                }
                // Timeouts icons are refreshed on every call, with null data when no timeout entry
                // was chosen. The same two numbers go to every setData call.
                visitingTimeoutsIcon.setData(visitingTeamTimeoutsData,
                        contextUrl, 320.0, 568.0, null);
                visitingTimeoutsIcon.update();
                titleLabel.setText(title);
                clockLabel.setText(clock);
                // A null or empty clock hides both clock views with GONE, so doLayout skips the
                // stacked arrangement and centers the title alone.
                boolean hasClock = clock != null && clock.length() > 0;
                clockLayerIcon.setVisibility(hasClock ? View.VISIBLE : View.GONE);
                clockLabel.setVisibility(hasClock ? View.VISIBLE : View.GONE);
                homeScoreLabel.setText(homeTeamScore);
                homePossessionIcon.setVisibility(homeTeamPossession ? View.VISIBLE : View.INVISIBLE);
                if (homeTeamPossession) {
                    homePossessionIcon.setData(homeTeamPossessionData,
                            contextUrl, 320.0, 568.0, null);
                    homePossessionIcon.update();
                }
                homeTimeoutsIcon.setData(homeTeamTimeoutsData,
                        contextUrl, 320.0, 568.0, null);
                homeTimeoutsIcon.update();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Entry point for new score JSON. It stores the data first because both update methods read
     * the data field, then sets the logos and the remaining fields.
     */
    public void update(JSONObject data) {
        this.data = data;
        updateIcons();
        updateOnGameChanged();
    }

}
