/*
 * A dashboard card that shows one play from the game's recent-plays list, chosen by index. It
 * draws a video thumbnail with up to four flag icons, a play button and a status tag, then title,
 * down and yardline info, a description, and a bottom row that opens the play-by-play panel. While
 * active, a game-data listener reports changes; a refresh runs at once when panelShown is true,
 * and otherwise m_NeedsUpdate defers it to onPanelDidShow. updateContent picks the play by index,
 * and applyContent fills the views and calls checkPlayReady. checkPlayReady hides the play button
 * until the first video's delay has passed, re-checking from a timer whose callback is posted back
 * to the UI thread.
 */
package com.cynetor.stadium.flavors.ui.gameday.cards;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import com.cynetor.stadium.MainActivity;
import com.cynetor.stadium.R;
import com.cynetor.stadium.ui.gameday.CardContentPanel;
import com.cynetor.stadium.ui.gameday.cards.Card;
import com.cynetor.vncore.data.Game;
import com.cynetor.vncore.ui.controls.ImageButtonControl;
import com.cynetor.vncore.ui.controls.ImageControl;
import com.cynetor.vncore.ui.controls.TextIndicatorControl;
import com.cynetor.vncore.ui.core.ListItem;
import com.cynetor.vncore.utils.Screen;
import com.cynetor.vncore.utils.Utils;
import com.cynetor.vncore.utils.CyneTorLog;
import com.cynetor.vncore.utils.Font;
import com.cynetor.vngamecenter.ui.gamecenter.GameCenterPlayByPlayPanel;
import com.cynetor.vngamecenter.ui.gamecenter.GameCenterVideoPanel;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class C01PlayCardView extends CardContentPanel {
    /**
     * Height-to-width ratio of the video image; for example a 320-pixel-wide cell gets
     * Math.round(320 * 0.5625) = 180 pixels of height.
     */
    public static final float m_VideoImageRatio = (float)9 / 16;
    public static final int m_ContentInnerGutterY = 25;
    /**
     * Thickness passed to the splitter line when it is created.
     */
    public static final int m_SplitterH = 1;
    /**
     * Created only in checkPlayReady and cancelled and nulled there and in deactivate, so at most
     * one pending re-check exists.
     */
    protected Timer m_PlayDelayTimer;
    /**
     * Base size of the play button, scaled separately per axis by Screen.ddpX and Screen.ddpY in
     * layoutContent.
     */
    public static final int m_PlayButtonSize = 50;

    /**
     * Added in activate and removed in deactivate. Each callback updates m_PlayInProgress before
     * refreshing, so getStatusText (reached through applyContent) reads the new state.
     */
    Game.Listener m_GameDataListner = new Game.Listener() {
        @Override
        public void onRecentPlaysChanged() {
            CyneTorLog.d(this, "PlayCard recent plays changed");
            // A new recent-plays list means no play is in progress, which sets index 0's status
            // back to "LAST PLAY".
            C01PlayCardView.this.m_PlayInProgress = false;

            if ( C01PlayCardView.this.panelShown ) {
                C01PlayCardView.this.updateContent();
            }
            else {
                C01PlayCardView.this.m_NeedsUpdate = true;
            }
        }

        @Override
        public void onPlayInProgress() {
            C01PlayCardView.this.m_PlayInProgress = true;

            if ( C01PlayCardView.this.panelShown ) {
                C01PlayCardView.this.updateContent();
            }
            else {
                C01PlayCardView.this.m_NeedsUpdate = true;
            }
        }
    };

    /**
     * Hides the game day panel, then pushes a freshly built play-by-play panel onto the main
     * content stack.
     */
    protected View.OnClickListener m_GameCenterClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            MainActivity.getInstance().getMainFrame().getMainPanel().hideGameDayPanel();
            MainActivity.getInstance().getMainFrame().getMainPanel().getContentPanelStack().push(new GameCenterPlayByPlayPanel(getContext()));
        }
    };

    /**
     * Opens the video popup for the current play and does nothing while no play is loaded.
     */
    protected View.OnClickListener m_PlayListner = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if ( C01PlayCardView.this.m_Play != null )
                MainActivity.getInstance().getMainFrame().showPopupPanel(new GameCenterVideoPanel(getContext(), C01PlayCardView.this.m_Play));
        }
    };

    /**
     * Replaced on every updateContent; null when the index is outside the recent plays list.
     */
    protected Game.Play m_Play = null;
    /**
     * Position in the recent plays list: 0 is the latest play, 1 the one before it. createInstance
     * can set -1, which never matches a play.
     */
    protected int m_PlayIndex = 0;
    protected boolean m_PlayInProgress = false;
    /**
     * Set when a refresh is requested while the panel is hidden, and cleared by onPanelDidShow
     * after it refreshes.
     */
    protected boolean m_NeedsUpdate = false;

    protected ImageControl m_VideoImageControl;
    protected ImageView m_FlagImageView1;
    protected ImageView m_FlagImageView2;
    protected ImageView m_FlagImageView3;
    protected ImageView m_FlagImageView4;
    protected ImageButtonControl m_PlayButton;
    protected TextIndicatorControl m_StatusIndicatorControl;
    protected TextView m_TitleView;
    protected TextView m_InfoHighlightView;
    protected TextView m_DescriptionView;
    protected View m_SplitterView;
    protected View m_GameCenterLayer;
    protected TextView m_GameCenterText;

    /**
     * Builds every child view with this card as parent; text sizes drop to smaller values when
     * Screen.isSmall is true. The index stays 0 until the two-argument constructor sets it.
     */
    public C01PlayCardView(Context context) {
        super(context, Card.Type.Play);

        m_VideoImageControl = ImageControl.create(this, ImageView.ScaleType.CENTER_CROP, Color.rgb(226,228,229));
        m_VideoImageControl.setRetryCount(3);
        m_FlagImageView1 = Utils.Icon.create(this, ImageView.ScaleType.CENTER_CROP);
        m_FlagImageView2 = Utils.Icon.create(this, ImageView.ScaleType.CENTER_CROP);
        m_FlagImageView3 = Utils.Icon.create(this, ImageView.ScaleType.CENTER_CROP);
        m_FlagImageView4 = Utils.Icon.create(this, ImageView.ScaleType.CENTER_CROP);
        m_PlayButton = ImageButtonControl.create(this, R.drawable.video_play_button_t_40x40, m_PlayListner);

        int statusFontSize = Screen.isSmall() ? 15 : 24;
        // Created from the context with no parent because TextIndicatorControl wraps it and is
        // itself the child.
        TextView statusTextView = Utils.Label.create(getContext(), "", statusFontSize, Color.rgb(242,242,242), Font.Style.Bold, Gravity.CENTER, false);
        m_StatusIndicatorControl = TextIndicatorControl.create(this, statusTextView, Color.rgb(170,0,0));

        int titleFrontSize = Screen.isSmall() ? 22 : 28;
        m_TitleView = Utils.Label.create(this, "", titleFrontSize, Color.rgb(89,89,89), Font.Style.Bold, true);
        int infoHighlightFontSize = Screen.isSmall() ? 19 : 22;
        m_InfoHighlightView = Utils.Label.create(this, "", infoHighlightFontSize, Color.rgb(89,89,89), Font.Style.Bold, Gravity.CENTER_VERTICAL | Gravity.LEFT);
        int descriptionFontSize = Screen.isSmall() ? 17 : 18;
        m_DescriptionView = Utils.Label.create(this, "", descriptionFontSize, Color.rgb(127,127,127), Font.Style.Book, true);
        m_SplitterView = ListItem.Splitter.create(this, Color.rgb(165,172,175), m_SplitterH);

        // Full-width clickable layer for the bottom row; the label created next is laid out over
        // the same rectangle.
        m_GameCenterLayer = Utils.Layer.create(this, m_GameCenterClickListener);

        int gameCenterFontSize = Screen.isSmall() ? 18 : 20;
        m_GameCenterText = Utils.Label.create(this, "Go to Play by Play", gameCenterFontSize, Color.rgb(127,127,127), Font.Style.Book);
    }

    /**
     * The status text is set again here because the first constructor ran while the index was
     * still 0.
     */
    public C01PlayCardView(Context context, int playIndex) {
        this(context);

        m_PlayIndex = playIndex;
        m_StatusIndicatorControl.setText(getStatusText());
    }

    /**
     * Reserves space from the bottom first: the game center row, then the splitter above it. It
     * then works down from the top: video, overlays and the text labels.
     */
    @Override
    protected void layoutContent(int x, int y, int w, int h) {
        super.layoutContent(x, y, w, h);

        int videoContentGutterX = Screen.ddpX(6);
        // Narrows the area by one gutter on each side; if Screen.ddpX(6) gave 12, a width of 360
        // would become 336.
        x += videoContentGutterX; w = Math.max(w-videoContentGutterX*2, 0);

        int videoContentGutterY = Screen.ddpY(6);
        // 3% of the narrowed width, truncated; 336 gives 10.
        int videoContentSideGutterX = (int)(w * 0.03);

        // Medium screens are checked first, then large; any other size gets the 40-unit row.
        int gameCenterHeight = Screen.isMedium() ? Screen.ddpY(50) : Screen.isLarge() ? Screen.ddpY(80) : Screen.ddpY(40);
        int gameCenterY = y + h - gameCenterHeight;
        m_GameCenterLayer.layout(x + videoContentSideGutterX, gameCenterY,
                x + videoContentSideGutterX + Math.max(w-videoContentSideGutterX*2, 0),
                gameCenterY + gameCenterHeight
        );
        // A height spec of 0 is UNSPECIFIED, so the label reports its natural height for the exact
        // width.
        m_GameCenterText.measure(View.MeasureSpec.makeMeasureSpec(Math.max(w-videoContentSideGutterX*2, 0), View.MeasureSpec.EXACTLY), 0);
        int gameCenterTextHeight = m_GameCenterText.getMeasuredHeight();
        // Centres the label in the row; an 80-pixel row with 30-pixel text starts 25 pixels down.
        int gameCenterTextY = gameCenterY + ((gameCenterHeight-gameCenterTextHeight)/2);
        m_GameCenterText.layout(x+videoContentSideGutterX, gameCenterTextY,
                x + videoContentSideGutterX + Math.max(w-videoContentSideGutterX*2, 0),
                gameCenterTextY + gameCenterTextHeight
        );

        h = Math.max(h-gameCenterHeight, 0);

        // Uses the back panel's edges rather than the content x and w, so the line spans the card
        // inset by Screen.ddpX(2) on each side.
        int splitterX = backPanel.getLeft() + (Screen.ddpX(2));
        int splitterW = backPanel.getWidth() - (Screen.ddpX(2)*2);
        m_SplitterView.measure(View.MeasureSpec.makeMeasureSpec(splitterW, View.MeasureSpec.EXACTLY), 0);
        int splitterH = m_SplitterView.getMeasuredHeight();

        int splitterY = y + h - splitterH;
        m_SplitterView.layout(splitterX, splitterY, splitterX+splitterW, splitterY+splitterH);

        // Unlike the other subtractions, this one floors the remaining height at the splitter
        // height rather than 0.
        h = Math.max(h-splitterH, splitterH);

        int y0 = y + videoContentGutterY;
        h = Math.max(h-videoContentGutterY, 0);

        int videoCellW = w;
        int videoCellH = Math.round(videoCellW * m_VideoImageRatio);
        int videoX = x;
        int videoY = y0;
        // The video cell is as wide as the content, and its height comes from the 9:16 ratio
        // regardless of the remaining height.
        m_VideoImageControl.layout(x, y0, x + videoCellW, y0 + videoCellH);

        int overlayItemSize = Screen.ddpX(39);
        int overlayItemH = Screen.ddpY(39);
        // Flags start one gutter inside the image's top-left corner and run left to right.
        // applyContent fills them in that order, so the visible flags sit next to each other.
        videoX += videoContentGutterX; videoY += videoContentGutterY;
        m_FlagImageView1.layout(videoX, videoY, videoX + overlayItemSize, videoY + overlayItemH); videoX += overlayItemSize;
        m_FlagImageView2.layout(videoX, videoY, videoX + overlayItemSize, videoY + overlayItemH); videoX += overlayItemSize;
        m_FlagImageView3.layout(videoX, videoY, videoX + overlayItemSize, videoY + overlayItemH); videoX += overlayItemSize;
        m_FlagImageView4.layout(videoX, videoY, videoX + overlayItemSize, videoY + overlayItemH);

        int playButtonWidth = Screen.ddpX(m_PlayButtonSize);
        int playButtonHeight = Screen.ddpY(m_PlayButtonSize);
        // Centres the play button horizontally in the content and vertically in the video cell.
        int playButtonX = x + ((w-playButtonWidth)/2);
        int playButtonY = y0 + ((videoCellH-playButtonHeight)/2);
        m_PlayButton.layout(playButtonX, playButtonY, playButtonX+playButtonWidth, playButtonY+playButtonHeight);

        // The status tag is at most 85% of the width and is pinned to the image's bottom-left
        // corner.
        m_StatusIndicatorControl.measure(View.MeasureSpec.makeMeasureSpec((int)(w*0.85), View.MeasureSpec.AT_MOST), 0);
        videoX = x;
        videoY = y0 + videoCellH - m_StatusIndicatorControl.getMeasuredHeight();
        m_StatusIndicatorControl.layout(videoX, videoY, videoX+m_StatusIndicatorControl.getMeasuredWidth(), videoY+m_StatusIndicatorControl.getMeasuredHeight());

        // Gap between text blocks is 1% of the remaining height; 500 pixels gives 5.
        int innerGutterY = (int)(h * 0.01);
        y0 += videoCellH + innerGutterY;

        // text block is indented twice as far as the game center row
        videoContentSideGutterX *= 2;
        int labelH = 0, cellY = y0;

        int labelX = x + videoContentSideGutterX, labelW = Math.max(w-videoContentSideGutterX*2, 0);
        // An empty title is skipped and leaves labelH at 0, so only one gap is added before the
        // info label.
        if ( m_TitleView.getText().length() > 0 ) {
            m_TitleView.measure(View.MeasureSpec.makeMeasureSpec(labelW, View.MeasureSpec.EXACTLY), 0);
            labelH = m_TitleView.getMeasuredHeight();
            m_TitleView.layout(labelX, cellY, labelX+labelW, cellY+labelH);
        }
        cellY += labelH + innerGutterY;

        // The info and description labels are always measured and placed, even when empty.
        m_InfoHighlightView.measure(View.MeasureSpec.makeMeasureSpec(labelW, View.MeasureSpec.EXACTLY), 0);
        labelH = m_InfoHighlightView.getMeasuredHeight();
        m_InfoHighlightView.layout(labelX, cellY, labelX+labelW, cellY+labelH); cellY += labelH + innerGutterY;

        m_DescriptionView.measure(View.MeasureSpec.makeMeasureSpec(labelW, View.MeasureSpec.EXACTLY), 0);
        labelH = m_DescriptionView.getMeasuredHeight();
        m_DescriptionView.layout(labelX, cellY, labelX + labelW, cellY + labelH);
    }

    @Override
    public void activate() {
        super.activate();

        Game.getInstance().addListener(m_GameDataListner);
        checkPlayReady();

        if ( panelShown )
            updateContent();
        else
            m_NeedsUpdate = true;
    }

    @Override
    public void deactivate() {
        super.deactivate();

        Game.getInstance().removeListener(m_GameDataListner);

        if ( m_PlayDelayTimer != null ) {
            m_PlayDelayTimer.cancel();
            m_PlayDelayTimer = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if ( panelShown )
            updateContent();
        else
            m_NeedsUpdate = true;
    }

    @Override
    public void onPanelDidShow() {
        super.onPanelDidShow();

        if ( panelShown && m_NeedsUpdate ) {
            updateContent();
            m_NeedsUpdate = false;
        }
    }

    /**
     * Play time and video delay are treated as seconds, because their sum is multiplied by 1000
     * and compared with System.currentTimeMillis. With time 1000 and delay 30, the video is ready
     * at 1,030,000 ms; at 1,020,000 ms the button is hidden and a re-check is scheduled 10,000 ms
     * later. A time or delay of 0 shows the button at once, and a missing GUID or empty video list
     * hides it.
     */
    protected void checkPlayReady() {
        // Cancelling first keeps repeated calls from stacking timers, so the null check below
        // always finds null.
        if ( m_PlayDelayTimer != null ) {
            m_PlayDelayTimer.cancel();
            m_PlayDelayTimer = null;
        }

        if (m_Play != null && m_Play.getGuid() != null && m_Play.getVideos().size() > 0) {
            Game.VideoFeed video = m_Play.getVideos().get(0);
            if ( m_Play.getTime() > 0 && video.getDelay() > 0 && System.currentTimeMillis() < 1000 * (m_Play.getTime() + video.getDelay()) ) {
                if ( m_PlayDelayTimer == null ) {
                    m_PlayDelayTimer = new Timer();
                    m_PlayDelayTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            // TimerTask runs on the timer's own thread, so the re-check is posted
                            // to the UI thread before it touches views.
                            Utils.Thread.runOnUiThread(getContext(), new Runnable() {
                                @Override
                                public void run() {
                                    checkPlayReady();
                                }
                            });
                        }
                    }, ((m_Play.getTime() + video.getDelay()) * 1000) - System.currentTimeMillis());
                }

                m_PlayButton.setVisibility(GONE);
            } else {
                m_PlayButton.setVisibility(VISIBLE);
            }
        } else {
            m_PlayButton.setVisibility(GONE);
        }
    }

    protected void updateContent() {
        Game.Plays recentPlays = Game.getInstance().getRecentPlays();
        // A null list or an out-of-range index yields null, which makes applyContent clear the
        // card.
        Game.Play play = recentPlays != null && 0 <= m_PlayIndex && m_PlayIndex < recentPlays.size() ? recentPlays.get(m_PlayIndex) : null;

        boolean samePlay = false;

        // Plays count as the same only when both have non-null, equal GUIDs.
        if ( m_Play != null && m_Play.getGuid() != null && play != null && play.getGuid() != null && m_Play.getGuid().equals(play.getGuid()) )
            samePlay = true;

        m_Play = play;

        // Index 0 is reapplied even for the same play, so its flags and in-progress status stay
        // current; other indices are redrawn only when their play changes.
        if ( m_PlayIndex == 0 || !samePlay )
            applyContent();

        // The three-second fade runs only when a different play arrives while the card is shown.
        if ( cardShown && !samePlay) {
            Animation fadeAnim = new AlphaAnimation(0.f, 1.f);
            fadeAnim.setDuration(3000);
            fadeAnim.setInterpolator(new AccelerateInterpolator());
            m_VideoImageControl.startAnimation(fadeAnim);
        }
    }

    @SuppressLint("DefaultLocale")
    protected void applyContent() {
        m_VideoImageControl.update(m_Play != null ? m_Play.getImage() : null);

        // All four flags are hidden first, then shown in the order penalty, injury, challenge,
        // review. With four checks and four views the index never passes 3, and review needs no
        // increment because it is last.
        m_FlagImageView1.setVisibility(View.GONE);
        m_FlagImageView2.setVisibility(View.GONE);
        m_FlagImageView3.setVisibility(View.GONE);
        m_FlagImageView4.setVisibility(View.GONE);

        ImageView flagImageV[] = new ImageView[]{m_FlagImageView1, m_FlagImageView2, m_FlagImageView3, m_FlagImageView4};
        int flagIndex = 0;

        if (m_Play != null && m_Play.getHasPenalty()) {
            flagImageV[flagIndex].setImageResource(R.drawable.play_flag_penalty);
            flagImageV[flagIndex].setVisibility(View.VISIBLE);
            flagIndex += 1;
        }

        if (m_Play != null && m_Play.getHasInjury()) {
            flagImageV[flagIndex].setImageResource(R.drawable.play_flag_injury);
            flagImageV[flagIndex].setVisibility(View.VISIBLE);
            flagIndex += 1;
        }

        if (m_Play != null && m_Play.getHasChallenge()) {
            flagImageV[flagIndex].setImageResource(R.drawable.play_flag_challenge);
            flagImageV[flagIndex].setVisibility(View.VISIBLE);
            flagIndex += 1;
        }

        if (m_Play != null && m_Play.getHasReview()) {
            flagImageV[flagIndex].setImageResource(R.drawable.play_flag_review);
            flagImageV[flagIndex].setVisibility(View.VISIBLE);
        }

        // Re-evaluates the play button for the new play; this is also how a changed play replaces
        // an older delay timer.
        checkPlayReady();

        m_StatusIndicatorControl.setText(getStatusText());
        m_StatusIndicatorControl.setVisibility(m_Play != null ? View.VISIBLE : View.GONE);

        String playTitle = "";

        // Builds titles such as "RUN +7YDS" or "-1YD": the uppercased title, a space if needed,
        // the signed yardage and a singular or plural unit. Null or zero yards add nothing.
        String playTypeAbbr = m_Play != null ? m_Play.getTitle() : null;
        if ( Utils.Str.lenght(playTypeAbbr) > 0 )
            playTitle += playTypeAbbr.toUpperCase();

        Integer yardsGained = m_Play != null ? m_Play.getYardsGained() : null;
        int ydsg = yardsGained != null ? yardsGained : 0;

        if ( ydsg != 0 ) {
            if ( playTitle.length() > 0 ) playTitle += " ";
            playTitle += String.format("%+d", ydsg);
            playTitle += Math.abs(ydsg) != 1 ? "YDS" : "YD";
        }

        m_TitleView.setText(playTitle);
        m_TitleView.setVisibility(Utils.Str.lenght(playTitle) > 0 ? View.VISIBLE : View.GONE);

        String highlightInfo = m_Play != null ? m_Play.getDown() : null;
        String normalInfo = m_Play != null ? m_Play.getYardline() : null;

        // Down and yardline are joined with a space only when both exist; a single value appears
        // alone, and neither gives an empty label.
        m_InfoHighlightView.setText((highlightInfo != null ? highlightInfo : "")
                + (highlightInfo != null && normalInfo != null ? " " : "")
                + (normalInfo != null ? normalInfo : ""));

        String description = m_Play != null ? m_Play.getDescription() : null;

        // An empty or null description falls back to the raw description.
        if ( description == null || description.length() == 0 )
            description = m_Play != null ? m_Play.getRawDescription() : null;

        m_DescriptionView.setText(description);
        m_DescriptionView.setVisibility(Utils.Str.lenght(description) > 0 ? View.VISIBLE : View.GONE);

        // Relayout is needed because label texts and visibilities changed, and the label heights
        // depend on them.
        doLayout();
    }

    @SuppressLint("DefaultLocale")
    protected String getStatusText() {
        String text;

        if (m_PlayIndex == 0)
            text = m_PlayInProgress ? "PLAY IN PROGRESS" : "LAST PLAY";
        else if (m_PlayIndex == 1)
            text = "PREVIOUS PLAY";
        else if (m_PlayIndex == 2)
            text = "LAST 3RD PLAY";
        else if (2 < m_PlayIndex)
            text = String.format("LAST %dTH PLAY", m_PlayIndex + 1);
        else
            text = null;

        return text;
    }

    /**
     * Offers index 0 when at least one recent play exists, and index 1 as well when at least two
     * do. It returns null, not an empty list, when there are none.
     */
    public static ArrayList<?> getAvailableSourceItems() {
        ArrayList<Object> result = null;

        Game.Plays recentPlays = Game.getInstance().getRecentPlays();
        int recentPlaysCount = recentPlays != null ? recentPlays.size() : 0;

        if ( recentPlaysCount > 0 ) {
            result = new ArrayList<>();
            result.add(0);

            if ( 1 < recentPlaysCount )
                result.add(1);
        }

        return result;
    }

    /**
     * A null or non-Integer source gives index -1, which builds a card that shows no play.
     */
    public static CardContentPanel createInstance(Context context, Object sourceItem) {
        int index = -1;

        if ( sourceItem != null && sourceItem instanceof Integer)
            index = (int)sourceItem;

        return new C01PlayCardView(context, index);
    }

    @Override
    public boolean isSourceOf(Object sourceItem) {
        int index = -1;

        if ( sourceItem != null && sourceItem instanceof Integer)
            index = (int)sourceItem;

        return m_PlayIndex == index;
    }
}
