/*
 * Shows one video in a panel: a header bar, a video view kept at 16:9, and a layer of player
 * controls over it. activate() records the window's full-screen and keep-screen-on flags, turns
 * orientation on, starts the controls' timer and plays the URL unless the geo check refuses.
 * deactivate() reverses those steps and clears only the flags the panel added. Landscape means
 * full screen: the header is hidden and zero-sized, the system bar dims, and the controls fade out
 * after five idle seconds. PlayerControls, PlayerControlBar and MultiCameraChooser share one
 * VideoBase, and camera changes from either the buttons or the chooser go through
 * PlayerControls.cameraSelected.
 */
package com.cynetor.vncore.ui.panels;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Build;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cynetor.vncore.data.Configs;
import com.cynetor.vncore.data.Game;
import com.cynetor.vncore.data.Settings;
import com.cynetor.vncore.ui.controls.GameCameraControl;
import com.cynetor.vncore.ui.controls.RoundedRectControl;
import com.cynetor.vncore.ui.controls.VideoBase;
import com.cynetor.vncore.ui.core.BaseView;
import com.cynetor.vncore.ui.core.ContentPanel;
import com.cynetor.vncore.utils.Font;
import com.cynetor.vncore.utils.Screen;
import com.cynetor.vncore.utils.Utils;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class VideoContentPanel extends ContentPanel implements VideoBase.Listener {

    /**
     * Stream address given to VideoBase.play; when null, playAllowed starts nothing.
     */
    private String url;
    /**
     * Live streams get no PlayerControlBar, so they have no seek bar, time or play/pause button.
     */
    private boolean isLive;
    /**
     * When true, tryPlay asks isGeoSatisfied before playing and shows the venue message if it
     * returns false.
     */
    private boolean isGeoBlocked;

    protected VideoBase video;
    protected PlayerControls controls;
    protected LinearLayout errorView;

    /**
     * True when the window lacked FLAG_FULLSCREEN at activation; only then does the panel add and
     * later clear that flag.
     */
    private boolean systemBarVisible;
    /**
     * True when the window lacked FLAG_KEEP_SCREEN_ON at activation, so the flag is added while
     * this panel is shown and cleared on deactivation.
     */
    private boolean screenUnLocked;
    /**
     * Orientation setting that was in force before activation, restored in restoreOrientation.
     */
    private boolean orientationEnabled;

    public VideoContentPanel(Context context, String url, boolean isLive, boolean isGeoBlocked) {
        super(context);

        setUrl(url);
        setIsLive(isLive);
        setIsGeoBlocked(isGeoBlocked);

        create();
    }

    /**
     * Reads "video_url", "live" and "geo_blocked" from a JSONObject; any other params type leaves
     * the fields at their defaults (null URL, not live, not geo-blocked).
     */
    public VideoContentPanel(Context context, Object params) {
        super(context);

        if(params instanceof JSONObject) {
            JSONObject jsonParams = (JSONObject) params;

            if(jsonParams.has("video_url")) {
                setUrl(jsonParams.optString("video_url"));
            }

            if(jsonParams.has("live")) {
                setIsLive(jsonParams.optBoolean("live"));
            }

            if(jsonParams.has("geo_blocked")) {
                setIsGeoBlocked(jsonParams.optBoolean("geo_blocked"));
            }
            else {
                // Without an explicit "geo_blocked", geo blocking follows the live flag read just
                // above, which is false when "live" is also absent.
                setIsGeoBlocked(isLive);
            }
        }

        create();
    }

    /**
     * Builds the child views once; the video is added before the controls so the controls draw on
     * top of it.
     */
    private void create() {
        m_BackgroundColor = Color.BLACK;

        setBackgroundColor(Color.BLACK);

        m_HeaderBar = HeaderBar.create(this, Configs.getInstance().getConfig().getContentString("panel_title_video", "Video"));

        video = VideoBase.create(getContext());
        video.setListener(this);
        addView(video);

        // The live flag must already be set here, because PlayerControls decides at construction
        // whether to build the control bar.
        controls = new PlayerControls(getContext(), video, isLive, doneClickListener);
        addView(controls);
    }

    /**
     * Picks the layout from the current orientation: landscape uses the whole area with no header,
     * any other orientation stacks the header above the video.
     */
    @Override
    protected void doLayout(int w, int h) {
        super.doLayout(w, h);
        if (m_Orientation == Configuration.ORIENTATION_LANDSCAPE) {
            doLayoutFullScreen(w, h);
        } else {
            doLayoutDefault(w, h);
        }
    }

    protected void doLayoutDefault(int w, int h) {
        int x = 0;
        int y = 0;

        int barH = Screen.ddpY(m_HeaderBar.m_ContentHeight);
        m_HeaderBar.layout(x, y, x + w, y + barH);
        y += barH;
        // Clamped at 0 so a header taller than the panel cannot give the video a negative height.
        h = Math.max(h - barH, 0);

        // Challenge: video should be as large as possible while keeping a 16:9 aspect ratio
        int videoWidth = w;
        // Fit width first, then height if needed. Example: w=1080 and h=1500 below the header
        // gives height 1080*9/16=607, which fits, so the video is centred at y+(1500-607)/2 =
        // y+446.
        int videoHeight = videoWidth * 9 / 16;
        if (h < videoHeight) {
            videoHeight = h;
            videoWidth = videoHeight * 16 / 9;
        }
        int videoX = (w - videoWidth) / 2;
        int videoY = y + (h - videoHeight) / 2;
        if(video != null) {
            video.layout(videoX, videoY, videoX + videoWidth, videoY + videoHeight);
        }
        // Controls cover the whole area under the header, not just the video, so taps anywhere
        // there reach them.
        controls.layout(x, y, x + w, y + h);

        if(errorView != null) {
            // The error view is measured here because it is added outside the normal measure pass;
            // EXACTLY makes it fill the area so its gravity can centre the message.
            errorView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
            errorView.layout(x, y, x + w, y + h);
        }
    }

    protected void doLayoutFullScreen(int w, int h) {
        // Challenge: video should be as large as possible while maintaining aspect ratio
        int videoWidth = w;
        // Same fit as in portrait without the header. Example: 1920x1000 gives height 1080, which
        // is too tall, so height becomes 1000 and width 1000*16/9=1777, centred at
        // x=(1920-1777)/2=71.
        int videoHeight = videoWidth * 9 / 16;
        if (h < videoHeight) {
            videoHeight = h;
            videoWidth = videoHeight * 16 / 9;
        }
        int videoX = (w - videoWidth) / 2;
        int videoY = (h - videoHeight) / 2;
        if(video != null) {
            video.layout(videoX, videoY, videoX + videoWidth, videoY + videoHeight);
        }
        controls.layout(0, 0, w, h);

        if(errorView != null) {
            errorView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
            errorView.layout(0, 0, w, h);
        }

        // A zero rectangle takes the header out of the full-screen area; updateContentVisibility
        // also sets it GONE.
        m_HeaderBar.layout(0, 0, 0, 0);
    }

    /**
     * Must run before deactivate, because it captures the window flags that restoreOrientation
     * later puts back.
     */
    @Override
    public void activate() {
        super.activate();

        int flags = 0;
        Activity activity = getActivity();
        if (activity != null) {
            flags = activity.getWindow().getAttributes().flags;
        }
        systemBarVisible = (flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == 0;
        screenUnLocked = (flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) == 0;
        orientationEnabled = uiEnableOrientation();

        initOrientation();

        // Drops any error view left from an earlier activation so a new play attempt starts with
        // the video showing.
        if(errorView != null) {
            removeView(errorView);
            errorView = null;
        }

        // Does nothing if the timer from the constructor is still running; after a deactivate it
        // creates a new one.
        controls.startTimer();

        tryPlay();
    }

    /**
     * Stops the 100 ms timer before cleaning up the video so no position poll runs against a
     * released player.
     */
    @Override
    public void deactivate() {
        super.deactivate();

        controls.stopTimer();

        video.onDeactivate();
        video.doCleanUp();

        restoreOrientation();
    }

    /**
     * Geo-blocked panels play only when isGeoSatisfied returns true; all others play straight
     * away.
     */
    protected void tryPlay() {
        if(isGeoBlocked()) {
            if(isGeoSatisfied()) {
                playAllowed();
            }
            else {
                playNotAllowed();
            }
        }
        else {
            playAllowed();
        }
    }

    protected void playAllowed() {
        if(url != null) {
            video.play(url);
        }
    }

    /**
     * Stops and cleans the video, then covers the panel with a white full-size view holding the
     * venue message; doLayout sizes it at once, since the overlay is only laid out in
     * doLayoutDefault or doLayoutFullScreen.
     */
    protected void playNotAllowed() {
        if(video != null) {
            video.onDeactivate();
            video.doCleanUp();
        }

        errorView = new LinearLayout(getContext());
        errorView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        errorView.setOrientation(LinearLayout.VERTICAL);
        errorView.setBackgroundColor(Color.WHITE);
        errorView.setGravity(Gravity.CENTER);
        addView(errorView);

        LinearLayout view = new LinearLayout(getContext());
        view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        view.setOrientation(LinearLayout.VERTICAL);
        view.setPadding(Screen.ddpX(20), 0, Screen.ddpX(20), 0);
        errorView.addView(view);

        String detail =
                "We are unable to confirm that you are at the venue, this video is " +
                        "restricted to be played only at the venue.\n" +
                        "\n" +
                        "\n" +
                        "\n" +
                        "\n" +
                        "Note: Location Services need to be enabled or Bluetooth (v4) " +
                        "turned ON for restricted videos to play.";
        Utils.Label.create(view, detail, 20, Color.BLACK, Font.Style.Book, Gravity.CENTER, true);

        doLayout();
    }

    protected boolean isGeoSatisfied() {
        return true;
    }

    /**
     * Full screen is requested exactly when the panel is in landscape, matching the layout choice
     * in doLayout.
     */
    @Override
    public boolean getWantsFullScreen() {
        return m_Orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setIsLive(boolean isLive) {
        this.isLive = isLive;
    }

    public void setIsGeoBlocked(boolean isGeoBlocked) {
        this.isGeoBlocked = isGeoBlocked;
    }

    public String getUrl() {
        return url;
    }

    public boolean isLive() {
        return isLive;
    }

    public boolean isGeoBlocked() {
        return isGeoBlocked;
    }

    /* Orientation related stuff. */

    @Override
    public void onOrientationChanged() {
        super.onOrientationChanged();

        updateContentOrientation();
    }

    /**
     * Keeps the screen on only if the window did not already have the flag, so restoreOrientation
     * knows it owns the flag and may clear it.
     */
    private void initOrientation() {
        Activity activity = getActivity();
        if(activity != null) {
            if (screenUnLocked) {
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }

            uiEnableOrientation(true);
        }

        updateContentOrientation();
    }

    /**
     * Clears only the flags the panel may have set: FLAG_FULLSCREEN if the window started without
     * it, and FLAG_KEEP_SCREEN_ON under the same condition. It then shows the system UI again and
     * restores the earlier orientation setting.
     */
    @SuppressLint("NewApi")
    private void restoreOrientation() {
        Activity activity = getActivity();
        if(activity != null) {
            int flags = 0;
            if (systemBarVisible) {
                flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            }
            if (screenUnLocked) {
                flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
            }
            if(flags != 0) {
                activity.getWindow().clearFlags(flags);
            }
            if (Build.VERSION_CODES.HONEYCOMB <= Build.VERSION.SDK_INT) {
                setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            }

            uiEnableOrientation(orientationEnabled);
        }
    }

    @SuppressWarnings("deprecation")
    private void updateContentOrientation() {
        boolean fullScreen = m_Orientation == Configuration.ORIENTATION_LANDSCAPE;

        controls.setFullscreen(fullScreen);

        Activity activity = getActivity();
        // If the window was already full-screen at activation, its flag is left alone in both
        // orientations.
        if (systemBarVisible && activity != null) {
            if (fullScreen) {
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            } else {
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        }

        if (Build.VERSION_CODES.HONEYCOMB <= Build.VERSION.SDK_INT) {
            // Low profile dims the system bars in landscape; 0 restores normal system UI in
            // portrait.
            setSystemUiVisibility(fullScreen ? View.SYSTEM_UI_FLAG_LOW_PROFILE : 0);
        }

        updateContentVisibility();
    }

    protected void updateContentVisibility() {
        boolean fullScreen = m_Orientation == Configuration.ORIENTATION_LANDSCAPE;
        m_HeaderBar.setVisibility(fullScreen ? View.GONE : View.VISIBLE);
    }

    /* Video Listener implementation. */

    @Override
    public void onPlayPause(boolean isPaused) {
        // Live panels have no control bar, so play/pause events are dropped for them.
        if (controls != null && controls.m_Bar != null) {
            controls.m_Bar.onPlayPause(isPaused);
        }
    }

    /**
     * Playing to the end leaves the panel through the same "back" action as the Done button.
     */
    @Override
    public void onComplete() {
        doAction("back", null);
    }

    /**
     * Builds the same white overlay as playNotAllowed, but the message comes from the
     * "video_no_server" config string and falls back to a default when the config or the string is
     * missing.
     */
    @Override
    public void onError() {
        if(video != null) {
            video.onDeactivate();
            video.doCleanUp();
        }

        errorView = new LinearLayout(getContext());
        errorView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        errorView.setOrientation(LinearLayout.VERTICAL);
        errorView.setBackgroundColor(Color.WHITE);
        errorView.setGravity(Gravity.CENTER);
        addView(errorView);

        LinearLayout view = new LinearLayout(getContext());
        view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        view.setOrientation(LinearLayout.VERTICAL);
        view.setPadding(Screen.ddpX(20), 0, Screen.ddpX(20), 0);
        errorView.addView(view);

        Configs.Config config = Configs.getInstance().getConfig();
        String detail = null;
        if(config != null) {
            detail = config.getContentString("video_no_server");
        }
        if(detail == null) {
            detail = "We are unable to reach the video server to play the video.";
        }
        Utils.Label.create(view, detail, 20, Color.BLACK, Font.Style.Book, Gravity.CENTER, true);

        doLayout();
    }

    /**
     * Given to PlayerControls as the Done button's click handler, so Done sends the same "back"
     * action as playback completion.
     */
    private View.OnClickListener doneClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            doAction("back", null);
        }
    };

    /**
     * Overlay of player controls. m_Content holds every visible control and is faded as a unit by
     * toggle(). A repeating timer drives both the control bar's position display and the auto-fade
     * in full screen.
     */
    public static class PlayerControls extends BaseView implements View.OnClickListener, Animation.AnimationListener {

        protected VideoBase m_Video;
        protected BaseView m_Content;
        protected MultiCameraChooser m_MultiCameraChooser;
        protected RoundedRectControl m_DoneBack;
        protected TextView m_Done;

        protected GameCameraControl[] m_Cameras;
        protected PlayerControlBar m_Bar;

        /**
         * In full screen, taps toggle the controls and the timer fades them out; otherwise the
         * controls stay visible.
         */
        protected boolean m_IsFullScreen;
        protected boolean m_isLive;
        /**
         * Non-null only while a fade runs, which keeps toggle from starting a second animation on
         * top of it.
         */
        protected AlphaAnimation m_Animation;
        /**
         * elapsedRealtime deadline after which the timer fades the controls out in full screen;
         * each full-screen tap pushes it 5 seconds ahead.
         */
        protected long m_NextFade;
        /**
         * Null when stopped; the background task checks this before posting to the UI thread, so
         * ticks already queued stop acting after stopTimer.
         */
        protected Timer m_Timer;

        public VideoBase getVideo(){
            return m_Video;
        }

        public PlayerControls(Context context, VideoBase video, boolean isLive, View.OnClickListener doneClickListener) {
            super(context);
            m_Video = video;
            m_isLive = isLive;

            addView(m_Content = new BaseView(context));
            m_Content.setOnClickListener(this);

            m_MultiCameraChooser = new MultiCameraChooser(context, this);
            m_Content.addView(m_MultiCameraChooser);

            m_DoneBack = RoundedRectControl.create(m_Content, 5, Color.rgb(0x29, 0x96, 0xc7), Color.rgb(0x0d, 0x87, 0xbf));
            m_DoneBack.setOnClickListener(doneClickListener);
            m_Done = Utils.Label.create(m_Content, "Done", 24, Color.WHITE, Font.Style.Book, Gravity.LEFT);

            // The multi-camera chooser starts hidden; cameraSelected shows it when the chosen feed
            // is multi-view.
            setIsMulti(false);

            // Seeking and play/pause make no sense for live streams, so the bar is only built for
            // recorded video.
            if(!isLive) {
                m_Content.addView(m_Bar = new PlayerControlBar(context, video));
            }

            m_IsFullScreen = false;
            m_Animation = null;
            m_Content.setOnClickListener(this);
            setOnClickListener(this);
            m_NextFade = SystemClock.elapsedRealtime() + 5000;
            startTimer();
        }

        private void stopTimer() {
            if (m_Timer != null) {
                m_Timer.cancel();
                m_Timer = null;
            }
        }

        /**
         * Does nothing if a timer already exists, so the constructor and activate can both call
         * it. Ticks start after 100 ms and repeat every 100 ms on a background thread, and each
         * one posts processTimer to the UI thread.
         */
        private void startTimer() {
            if (m_Timer != null) {
                return;
            }
            m_Timer = new Timer();
            m_Timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    if (m_Timer != null) {
                        Utils.Thread.runOnUiThread(getContext(), new Runnable() {
                            public void run() {
                                processTimer();
                            }
                        });
                    }
                }
            }, 100, 100);
        }

        /**
         * Leaving full screen while the controls are hidden starts a fade-in, because in portrait
         * nothing else would bring them back.
         */
        public void setFullscreen(boolean fullscreen) {
            m_IsFullScreen = fullscreen;
            if (!m_IsFullScreen && m_Content.getVisibility() != View.VISIBLE) {
                toggle();
            }
        }

        @Override
        protected void doLayout(int w, int h) {
            m_Content.layout(0, 0, w, h);

            // Bar height is one seventh of the smaller side. Example: 1080x1500 gives ctrl=154; in
            // portrait the bar sits 154/3=51 px above the bottom edge, in full screen it touches
            // it.
            int ctrl = Math.min(w, h) / 7;
            if (m_Bar != null) {
                if (m_IsFullScreen) {
                    m_Bar.layout(0, h - ctrl, w, h);
                }
                else {
                    m_Bar.layout(0, h - ctrl - ctrl / 3, w, h - ctrl / 3);
                }
            }
            // Lays the chooser over the video area. The video's coordinates are relative to the
            // outer panel, and in portrait this view sits below the header, so the top and bottom
            // are moved up by a fixed ddpY(70).
            if (m_MultiCameraChooser.getVisibility() == View.VISIBLE) {
                int headerBarHeight = Screen.ddpY(70);
                int multiL = m_Video.getLeft();
                int multiT = m_IsFullScreen ? m_Video.getTop() : (m_Video.getTop() - headerBarHeight);
                int multiR = m_Video.getRight();
                int multiB = m_IsFullScreen ? m_Video.getBottom() : (m_Video.getBottom() - headerBarHeight);

                m_MultiCameraChooser.layout(multiL, multiT, multiR, multiB);
            }
            // A spec of 0 is UNSPECIFIED, so the label measures at its natural size; its height
            // then serves as padding for the Done background.
            m_Done.measure(0, 0);
            int border = m_Done.getMeasuredHeight();

            m_DoneBack.measure(
                    MeasureSpec.makeMeasureSpec(m_Done.getMeasuredWidth() + border, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(m_Done.getMeasuredHeight() + border, MeasureSpec.EXACTLY)
            );

            // The Done background is inset from the top-left corner by half its own height, and
            // the label sits border/2 inside it on each side.
            int x = m_DoneBack.getMeasuredHeight() / 2;
            int y = m_DoneBack.getMeasuredHeight() / 2;
            int doneY = y;
            m_DoneBack.layout(x, y, x + m_DoneBack.getMeasuredWidth(), y + m_DoneBack.getMeasuredHeight());
            x += border / 2;
            y += border / 2;
            m_Done.layout(x, y, x + m_Done.getMeasuredWidth(), y + m_Done.getMeasuredHeight());

            if (m_Cameras != null) {
                // Camera buttons start level with the top of the Done button
                y = doneY;
                // x is the label's left edge here, so the first camera button starts one and a
                // half label widths to its right.
                x += m_Done.getWidth() * 3 / 2;
                int cx = x;
                for (GameCameraControl camera : m_Cameras) {
                    camera.measure(0, 0);
                    camera.layout(x, y, x + camera.getMeasuredWidth(), y + camera.getMeasuredHeight());
                    // Each button steps 110% of its width; if the next one would pass the right
                    // edge, the row restarts at cx and moves down 110% of the button height.
                    x += camera.getMeasuredWidth() * 11 / 10;
                    if (x + camera.getMeasuredWidth() * 11 / 10 > w) {
                        x = cx;
                        y += camera.getMeasuredHeight() * 11 / 10;
                    }
                }
            }
        }

        public void setIsMulti(boolean isMulti) {
            m_MultiCameraChooser.setVisibility(isMulti ? View.VISIBLE : View.GONE);
        }

        /**
         * The buttons are rebuilt only when the count changes, so calling again with the same
         * count leaves the old selection as it was. Buttons are numbered from 1, and the video
         * must hold at least count feeds because names are read from feeds 0 to count-1.
         */
        public void setCameras(int count, int selected) {
            if (m_Cameras == null || m_Cameras.length != count) {
                if (m_Cameras != null) {
                    for (GameCameraControl camera : m_Cameras) {
                        m_Content.removeView(camera);
                    }
                    // Cleared so a count of 0 leaves no buttons and doLayout skips the camera row.
                    m_Cameras = null;
                }
                if (count > 0) {
                    m_Cameras = new GameCameraControl[count];
                    for (int i = 0; i < count; i++) {
                        String name = m_Video.getFeeds().get(i).getName();
                        GameCameraControl camera = new GameCameraControl(getContext(), name);
                        camera.setCamera(i + 1);
                        camera.setSelected(i == selected);
                        camera.setOnClickListener(this);
                        m_Content.addView(camera);
                        m_Cameras[i] = camera;
                    }
                }
                doLayout();
            }
        }

        @SuppressWarnings("deprecation")
        public void toggle() {
            if (m_Animation == null) {
                if (m_Content.getVisibility() == View.GONE) {
                    m_Animation = new AlphaAnimation(0, 1);
                } else {
                    m_Animation = new AlphaAnimation(1, 0);
                }
                m_Animation.setAnimationListener(this);
                m_Animation.setDuration(1000);
                m_Content.startAnimation(m_Animation);
            }
        }

        /**
         * A camera button switches feed only when it is not already selected, and restarts the new
         * feed from position 0. Any other tap toggles the controls, but only in full screen.
         */
        @Override
        public void onClick(View v) {
            if (v instanceof GameCameraControl) {
                GameCameraControl selectedCamera = (GameCameraControl) v;
                for (int i = 0; i < m_Cameras.length; i++) {
                    GameCameraControl camera = m_Cameras[i];
                    if (camera == selectedCamera && ! camera.getSelected()) {
                        cameraSelected(i, true);
                        break;
                    }
                }
            }
            else if (m_IsFullScreen){
                m_NextFade = SystemClock.elapsedRealtime() + 5000;
                toggle();
            }
        }

        /**
         * Marks the button, saves the index as the default camera, shows the chooser if the feed
         * is multi-view, and plays the feed URL from 0 when reset is true, or from the current
         * position otherwise.
         */
        private void cameraSelected(int index, boolean reset) {
            updateSelectedCamera(index);

            Game.VideoFeed feed = m_Video.getFeeds().get(index);
            if (feed != null) {
                Settings.getInstance().setDefaultCamera(index);

                setIsMulti(feed.isMulti());
                m_Video.setFeedIndex(index);

                m_Video.play(feed.getVideoUrl(), reset ? 0 : m_Video.getCurrentPosition());
            }
        }

        private void updateSelectedCamera(int index) {
            if (m_Cameras != null) {
                for (int i = 0; i < m_Cameras.length; i++) {
                    GameCameraControl camera = m_Cameras[i];
                    camera.setSelected(i == index);
                }
            }
        }

        /**
         * Runs on the UI thread every 100 ms. It refreshes the bar, then fades the controls out
         * once the full-screen deadline has passed; because toggle ignores calls during a fade,
         * the ticks during that fade start nothing new.
         */
        protected void processTimer() {
            if (m_Bar != null) {
                m_Bar.processPosition();
            }
            if (m_IsFullScreen && m_NextFade < SystemClock.elapsedRealtime()
                    && m_Content.getVisibility() == View.VISIBLE) {
                toggle();
            }
        }

        @Override
        @SuppressLint("NewApi")
        public void onAnimationEnd(Animation animation) {
            // Cleared first so the next toggle can start; GONE becomes VISIBLE after a fade-in and
            // VISIBLE becomes GONE after a fade-out.
            m_Animation = null;
            int visibility = m_Content.getVisibility() == View.GONE ? View.VISIBLE : View.GONE;
            m_Content.setVisibility(visibility);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }
    }

    /**
     * Bottom bar for recorded video. It has a play/pause label at the left, the elapsed time next
     * to it, the duration at the right and a seek bar between them. processPosition keeps it in
     * step with the video.
     */
    public static class PlayerControlBar extends BaseView
            implements SeekBar.OnSeekBarChangeListener, View.OnClickListener {

        protected VideoBase m_Video;
        protected SeekBar m_Seek;
        protected TextView m_PlayPause;
        protected TextView m_Time;
        protected TextView m_Duration;

        /**
         * Updated only through onPlayPause from the video listener, never by this bar's own
         * clicks.
         */
        protected boolean m_IsPaused = true;
        /**
         * Last shown duration and position in whole seconds; -1 forces the first processPosition
         * to write both labels.
         */
        protected long m_Length = -1;
        protected long m_Position = -1;
        protected String m_PlayString = "\uf04b";
        protected String m_PauseString = "\uf04c";

        public PlayerControlBar(Context context, VideoBase video) {
            super(context);

            setBackgroundColor(0xcc2e3326);

            m_Video = video;

            m_Seek = new SeekBar(context);
            addView(m_Seek);
            ShapeDrawable thumb = new ShapeDrawable(new OvalShape());
            thumb.getPaint().setColor(Color.WHITE);
            thumb.setIntrinsicHeight(Screen.ddpX(30));
            thumb.setIntrinsicWidth(Screen.ddpX(30));
            m_Seek.setThumb(thumb);
            // Progress is kept in ten-thousandths of the duration, independent of the video's
            // length.
            m_Seek.setMax(10000);
            m_Seek.setOnSeekBarChangeListener(this);

            m_PlayPause = Utils.Label.create(this, m_PauseString, 24, Color.WHITE, Font.Style.Awesome, Gravity.CENTER);
            m_Time = Utils.Label.create(this, "", 24, Color.WHITE, Font.Style.Book, Gravity.CENTER);
            m_Duration = Utils.Label.create(this, "", 24, Color.WHITE, Font.Style.Book, Gravity.CENTER);

            m_PlayPause.setOnClickListener(this);
        }

        @Override
        protected void doLayout(int w, int h) {
            int b = MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY);
            m_PlayPause.measure(b, b);
            m_Time.measure(b, b);
            m_Duration.measure(b, b);

            // The three labels are square cells of side h: duration at the right edge, play/pause
            // at 0 and time at h. The seek bar takes the remaining w-3h in between and is centred
            // vertically.
            int x = w - h;
            m_Duration.layout(x, 0, x + h, h);
            x = 0;
            m_PlayPause.layout(x, 0, x + h, h);
            x += h;
            m_Time.layout(x, 0, x + h, h);
            x += h;
            int sw = w - h - x;
            m_Seek.measure(MeasureSpec.makeMeasureSpec(sw, MeasureSpec.EXACTLY), 0);
            int sh = m_Seek.getMeasuredHeight();
            int sy = (h - sh) / 2;
            m_Seek.layout(x, sy, x + sw, sy + sh);
        }

        /**
         * Only the play/pause label has this listener. It asks the video to play or pause, and the
         * label changes later when the video reports back through onPlayPause.
         */
        @Override
        public void onClick(View v) {
            if (v instanceof TextView) {
                if (m_IsPaused) {
                    m_Video.play();
                }
                else {
                    m_Video.pause();
                }
            }
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
                // Maps progress back to milliseconds in long arithmetic so progress times duration
                // cannot overflow an int. Example: progress 2500 with a 200000 ms duration seeks
                // to 50000 ms.
                long position = (((long) progress) * m_Video.getDuration()) / 10000;
                m_Video.seekTo((int) position);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }

        public boolean isPaused() {
            return m_IsPaused;
        }

        public boolean isPlaying() {
            return !m_IsPaused;
        }

        public void pause() {
            if (!m_IsPaused) {
                m_Video.pause();
            }
        }

        public void play() {
            if (m_IsPaused) {
                m_Video.play();
            }
        }

        /**
         * Changes the label only when the state really changes, showing the play string while
         * paused and the pause string while playing.
         */
        public void onPlayPause(boolean isPaused) {
            if (m_IsPaused != isPaused) {
                m_IsPaused = isPaused;
                m_PlayPause.setText(isPaused ? m_PlayString : m_PauseString);
            }
        }

        public void processPosition() {
            if (m_Video != null) {
                long duration = m_Video.getDuration();
                long position = m_Video.getCurrentPosition();
                // Labels are rewritten only when the whole-second value changes, even though this
                // runs every 100 ms.
                if (m_Length != duration / 1000) {
                    m_Length = duration / 1000;
                    m_Duration.setText(getTimeString(duration));
                }
                if (m_Position != position / 1000) {
                    m_Position = position / 1000;
                    m_Time.setText(getTimeString(position));
                }
                // The play/pause label and seek bar are shown, if hidden, once a positive position
                // or duration is known.
                if (position > 0 && m_PlayPause.getVisibility() == View.GONE) {
                    m_PlayPause.setVisibility(View.VISIBLE);
                }
                if (duration > 0) {
                    // The duration variable is reused as the progress value. Example: position
                    // 30000 of 120000 ms gives 2500.
                    duration = (position * 10000) / duration;
                    if (m_Seek.getVisibility() == View.GONE) {
                        m_Seek.setVisibility(View.VISIBLE);
                    }
                }
                m_Seek.setProgress((int) duration);
            }
        }

        @SuppressLint("DefaultLocale")
        protected static String getTimeString(long duration) {
            String result = "";
            if (duration > 0) {
                duration /= 1000;
                if (duration > 60 * 60) {
                    result = String.format("%d:%02d:%02d",
                            duration / (60 * 60),
                            (duration / 60) % 60,
                            duration % 60
                    );
                } else {
                    result = String.format("%d:%02d",
                            duration / 60,
                            duration % 60
                    );
                }
            }
            return result;
        }
    }

    /*
     * Camera chooser.
     */
    private static class MultiCameraChooser extends View {

        protected PlayerControls m_Controls;

        public MultiCameraChooser(Context context, PlayerControls controls) {
            super(context);
            m_Controls = controls;
        }

        @Override
        @SuppressLint("ClickableViewAccessibility")
        public boolean onTouchEvent(MotionEvent event) {

            final VideoBase video = m_Controls.getVideo();
            // Acts only on the first touch of a gesture, and only when the current feed index is
            // above 0 and inside the feed list.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (video.getFeeds() != null) {
                    Game.VideoFeeds feeds = video.getFeeds();
                    int index = video.getFeedIndex();

                    if (index > 0 && index < feeds.size()) {
                        Game.VideoLinks links = feeds.get(index).getVideoLinks();
                        int i = 0;
                        String guid = null;
                        if (links.size() > 0) {
                            // Smallest square grid that holds all links
                            int count = 2;
                            // Grid side is the smallest count of at least 2 whose square holds
                            // every link. Example: 5 links give a 3x3 grid.
                            for (; (count * count) < links.size(); ++count);
                            // Column plus row times count gives the cell index. Example: 600x600
                            // view, 5 links, tap at (200,200): column 1, row 1, index 4, which is
                            // link 4; a tap at (200,400) gives 7, which is past the end, so no
                            // guid is found.
                            i += Math.min(event.getX() / (getWidth() / count), count - 1);
                            i += Math.min(event.getY() / (getHeight() / count), count - 1) * count;
                            if (i < links.size()) {
                                guid = links.get(i).getGuid();
                            }
                        }
                        // Reused as the matched feed index; -1 means no feed guid equals the
                        // link's guid, ignoring case, so nothing changes.
                        i = -1;
                        if (guid != null) {
                            int cnt = 0;
                            for (Game.VideoFeed feed : feeds) {
                                if (Utils.Str.equalsIgnoringCase(feed.getGuid(), guid)) {
                                    i = cnt;
                                    break;
                                }
                                cnt++;
                            }
                        }
                        if (i >= 0) {
                            // reset=false so the new feed continues from the current playback
                            // position.
                            m_Controls.cameraSelected(i, false);
                        }
                    }
                }
            }
            // The base handler still runs, so the chooser does not consume the touch itself.
            return super.onTouchEvent(event);
        }
    }
}
