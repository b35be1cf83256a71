/*
 * Base video control that lays out a SurfaceView with an optional centered spinner or error label,
 * picks a stream from a feed list, checks the URL with a HEAD request and sends play, pause, seek,
 * start and exit events to Analytics. play(url, offset) clears state, stores the URL and queues
 * the check; checkResponse marks the view as playing and stamps m_StartedAt, which onStart later
 * turns into a load time once. Position and duration come from getCurrentPosition and getDuration,
 * which return 0 here, so a subclass that drives a real player overrides them and calls these
 * hooks from its callbacks. create always returns a VideoView.
 */
package com.cynetor.vncore.ui.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Response;
import com.cynetor.vncore.data.Analytics;
import com.cynetor.vncore.data.Game;
import com.cynetor.vncore.data.Settings;
import com.cynetor.vncore.data.http.Http;
import com.cynetor.vncore.data.http.Requests;
import com.cynetor.vncore.ui.core.BaseView;
import com.cynetor.vncore.utils.Screen;
import com.cynetor.vncore.utils.Utils;
import com.cynetor.vncore.utils.CyneTorLog;
import com.cynetor.vncore.utils.Font;

import java.net.HttpURLConnection;

public class VideoBase extends BaseView implements SurfaceHolder.Callback {
    /**
     * Receives playback state: onPlayPause(false) after a successful URL check, a play or a seek,
     * onPlayPause(true) on pause, onComplete at end of stream, and onError when the check returns
     * any status other than 200 or 304.
     */
    public interface Listener {
        void onPlayPause(boolean paused);
        void onComplete();
        void onError();
    }

    public static VideoBase create(Context context) {
        return new VideoView(context);
    }

    /**
     * The shared player is only created on API level 14 or later, while deinit releases it at any
     * level.
     */
    public static void init(Context context) {
        if (Build.VERSION.SDK_INT >= MIN_NATIVE_VERSION) {
            VideoView.init(context);
        }
    }

    public static void deinit() {
        VideoView.deinit();
    }

    public void setListener(Listener listener) {
        m_Listener = listener;
    }

    /**
     * Cleanup runs first, so the subclass override resets the player before the new URL and offset
     * are stored. The HEAD result only drives checkResponse; it does not start or block playback
     * itself.
     */
    public void play(String url, int offset) {
        doCleanUp();
        m_Url = url;
        m_Offset = offset;

        if (url != null) {
            CyneTorLog.d(TAG, "Play: " + url);
        }
        // Validate the URL with a HEAD request before reporting playback
        Requests.getInstance().getQueue().add(m_ValidateRequest = new Http.StatusRequest(com.android.volley.Request.Method.HEAD, url, null, null, new Response.Listener<Integer>() {
            @Override
            public void onResponse(Integer statusCode) {
                checkResponse(statusCode);
            }
        }), 2000, 0);
    }

    /**
     * Clears the pending request reference first. Only 200 and 304 count as success, so a 404 or a
     * 302 goes to onError. On success m_StartedAt is stamped so that onStart can measure load
     * time.
     */
    protected void checkResponse(int statusCode) {
        m_ValidateRequest = null;

        if (statusCode == HttpURLConnection.HTTP_OK || statusCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
            m_Playing = true;
            m_StartedAt = SystemClock.elapsedRealtime();
            if (m_Listener != null) {
                m_Listener.onPlayPause(false);
            }
        } else {
            if (m_Listener != null) {
                m_Listener.onError();
            }
        }
    }

    public void play(String url) {
        play(url, 0);
    }

    /**
     * Picks the feed in three passes: the default camera from Settings if its index is in range;
     * otherwise the last feed with a non-empty link list, since the loop does not stop at the
     * first match (with links in feeds 0 and 2, index 2 wins); otherwise feed 0. If no URL is
     * found, m_FeedIndex ends at 0 and nothing is played.
     */
    public void play(Game.VideoFeeds feeds) {
        m_Feeds = feeds;

        String url = null;
        int feed = Settings.getInstance().getDefaultCamera();
        if (feed > -1 && feed < m_Feeds.size()) {
            Game.VideoFeed f = m_Feeds.get(feed);
            m_FeedIndex = feed;
            url = f.getVideoUrl();
        }
        if (url == null) {
            for (int i = 0; i < m_Feeds.size(); i++) {
                Game.VideoFeed f = m_Feeds.get(i);
                if (f.getVideoLinks() != null && f.getVideoLinks().size() > 0) {
                    m_FeedIndex = i;
                    url = f.getVideoUrl();
                }
            }
        }
        if (url == null) {
            m_FeedIndex = 0;
            if (m_Feeds.size() > 0 && m_Feeds.get(0) != null) {
                url = m_Feeds.get(0).getVideoUrl();
            }
        }
        if (url != null) {
            play(url, 0);
        }
    }

    public Game.VideoFeeds getFeeds() {
        return m_Feeds;
    }

    /**
     * Keeps the holder so a subclass can attach its player to the surface; push buffers is set for
     * video output.
     */
    public void surfaceCreated(SurfaceHolder holder) {
        CyneTorLog.d(TAG, "surfaceCreated called");
        m_Holder = holder;
        m_Holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        CyneTorLog.d(TAG, "surfaceChanged called");
    }

    /**
     * Dropping the holder makes a later play in the subclass wait for the next surfaceCreated
     * instead of attaching to a destroyed surface.
     */
    public void surfaceDestroyed(SurfaceHolder holder) {
        CyneTorLog.d(TAG, "surfaceDestroyed called");
        m_Holder = null;
    }

    public SurfaceView getSurfaceView() {
        return m_Video;
    }

    /**
     * Requests that match the current state do nothing. A new spinner is added as a child and
     * placed at once through doLayout.
     */
    protected void showProgress(boolean show) {
        if (show && m_Progress == null) {
            addView(m_Progress = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleSmall));
            doLayout();
        } else if (!show && m_Progress != null) {
            removeView(m_Progress);
            m_Progress = null;
        }
    }

    /**
     * A non-null status hides the video and shows one centered label; while a label is shown,
     * further statuses are ignored until null removes it and restores the video.
     */
    protected void showErrorStatus(String status) {
        if (status != null && m_ErrorStatus == null) {
            m_Video.setVisibility(GONE);
            m_ErrorStatus = Utils.Label.create(this, status, Screen.isTablet() ? 28 : 22, -986896, Font.Style.Bold, Gravity.CENTER, true);
            doLayout();
        } else if (status == null && m_ErrorStatus != null) {
            m_Video.setVisibility(VISIBLE);
            removeView(m_ErrorStatus);
            m_ErrorStatus = null;
        }
    }

    /**
     * Resets size and readiness flags and puts m_Offset back to the -1 sentinel; m_Feeds,
     * m_FeedIndex and m_PlayGuid are kept.
     */
    public void doCleanUp() {
        m_VideoWidth = 0;
        m_VideoHeight = 0;
        m_IsVideoReadyToBePlayed = false;
        m_IsVideoSizeKnown = false;
        m_Url = null;
        m_Offset = -1;
    }

    /**
     * The video fills the view. The spinner is measured unconstrained, doubled and centered: a 32
     * px measure in a 400 px width gives 64 px at x = 168. The error label is limited to 80% of
     * each side, at most 800 px of a 1000 px width, then centered.
     */
    @Override
    protected void doLayout(int w, int h) {
        m_Video.layout(0, 0, w, h);

        if (m_Progress != null) {
            m_Progress.measure(0, 0);
            int sizeW = 2 * m_Progress.getMeasuredWidth();
            int sizeH = 2 * m_Progress.getMeasuredHeight();
            int x = (w - sizeW) / 2;
            int y = (h - sizeH) / 2;
            m_Progress.layout(x, y, x + sizeW, y + sizeH);
        }
        if (m_ErrorStatus != null) {
            int availableW = 4 * w / 5;
            int availableH = 4 * h / 5;
            int mw = MeasureSpec.makeMeasureSpec(availableW, MeasureSpec.AT_MOST);
            int mh = MeasureSpec.makeMeasureSpec(availableH, MeasureSpec.AT_MOST);
            m_ErrorStatus.measure(mw, mh);
            int mvw = m_ErrorStatus.getMeasuredWidth();
            int mvh = m_ErrorStatus.getMeasuredHeight();
            int x = (w - mvw) / 2;
            int y = (h - mvh) / 2;
            m_ErrorStatus.layout(x, y, x + mvw, y + mvh);
        }
    }

    public void setFeedIndex(int index) {
        m_FeedIndex = index;
    }

    public int getFeedIndex() {
        return m_FeedIndex;
    }

    public void setPlayGuid(String playGuid) {
        m_PlayGuid = playGuid;
    }

    /**
     * Sends the play event, then notifies the listener; the subclass calls this before starting
     * its player.
     */
    public void play() {
        VideoPlayPause(true);

        if (m_Listener != null) {
            m_Listener.onPlayPause(false);
        }
    }

    public void pause() {
        VideoPlayPause(false);

        if (m_Listener != null) {
            m_Listener.onPlayPause(true);
        }
    }

    /**
     * Runs before the subclass moves the player, so getCurrentPosition still gives the pre-seek
     * position sent as the old position. Millisecond values are divided by 1000.0 to send seconds,
     * so 90500 becomes 90.5.
     */
    public void seekTo(int seekTo) {
        if (m_Listener != null) {
            m_Listener.onPlayPause(false);
        }
        // SEND ANALYTICS ONLY FROM BASE CLASS
        Analytics.getInstance().send(Analytics.Categories.GAME_CENTER, Analytics.Actions.VIDEO_SKIPPED, new Analytics.Property(Analytics.Properties.VIDEO_GUID, m_PlayGuid),
                new Analytics.Property(Analytics.Properties.VIDEO_FEED_INDEX, m_FeedIndex),
                new Analytics.Property(Analytics.Properties.VIDEO_POSITION, seekTo / 1000.0),
                new Analytics.Property(Analytics.Properties.VIDEO_DURATION, getDuration() / 1000.0),
                new Analytics.Property(Analytics.Properties.VIDEO_OLD_POSITION, getCurrentPosition() / 1000.0));
    }

    /**
     * No player here, so position and duration are 0 unless overridden.
     */
    public int getCurrentPosition() {
        return 0;
    }

    public int getDuration() {
        return 0;
    }

    protected void VideoPlayPause(boolean isPlaying) {
        Analytics.getInstance().send(Analytics.Categories.GAME_CENTER, Analytics.Actions.VIDEO_PLAY_PAUSE, new Analytics.Property(Analytics.Properties.VIDEO_GUID,
                        m_PlayGuid),
                new Analytics.Property(Analytics.Properties.VIDEO_FEED_INDEX, m_FeedIndex),
                new Analytics.Property(Analytics.Properties.VIDEO_POSITION, getCurrentPosition() / 1000.0),
                new Analytics.Property(Analytics.Properties.VIDEO_DURATION, getDuration() / 1000.0),
                new Analytics.Property(Analytics.Properties.VIDEO_ACTION, isPlaying == true ? "Play" : "Pause"));

    }

    protected void VideoExit() {
        Analytics.getInstance().send(Analytics.Categories.GAME_CENTER, Analytics.Actions.VIDEO_EXIT, new Analytics.Property(Analytics.Properties.VIDEO_GUID,
                        m_PlayGuid),
                new Analytics.Property(Analytics.Properties.VIDEO_FEED_INDEX, m_FeedIndex),
                new Analytics.Property(Analytics.Properties.VIDEO_POSITION, getCurrentPosition() / 1000.0),
                new Analytics.Property(Analytics.Properties.VIDEO_DURATION, getDuration() / 1000.0));

    }

    /**
     * Exit is only reported after a successful URL check and before completion clears m_Playing,
     * so a finished video is not reported twice.
     */
    public void onDeactivate() {
        if (m_Playing)
            VideoExit();
    }

    /**
     * Clears m_Playing before the exit event so a later onDeactivate sends none.
     */
    protected void onComplete() {
        m_Playing = false;
        if (m_Listener != null) {
            m_Listener.onComplete();
        }

        VideoExit();
    }

    /**
     * A value of m_StartedAt >= 0 marks a pending load time; resetting it to -1 lets only the
     * first caller report. Stamped at 10000 ms and called at 12500 ms, the load time sent is 2.5
     * s.
     */
    protected void onStart() {
        if (m_StartedAt >= 0) {
            long delta = SystemClock.elapsedRealtime() - m_StartedAt;
            m_StartedAt = -1;

            Analytics.getInstance().send(Analytics.Categories.GAME_CENTER, Analytics.Actions.VIDEO_STARTED_PLAYING, new Analytics.Property(Analytics.Properties.VIDEO_FEED_INDEX, m_FeedIndex), new Analytics.Property(Analytics.Properties.VIDEO_GUID, m_PlayGuid), new Analytics.Property(Analytics.Properties.VIDEO_DURATION, getDuration() / 1000.0), new Analytics.Property(Analytics.Properties.VIDEO_LOAD_TIME, delta / 1000.0));

        }
    }

    protected static final String TAG = "Video";
    protected static final int MIN_NATIVE_VERSION = 14;

    protected SurfaceView m_Video;
    public ProgressBar m_Progress = null;
    public TextView m_ErrorStatus = null;

    /**
     * Video size and readiness are set by subclass player callbacks and cleared by doCleanUp.
     */
    protected int m_VideoWidth;
    protected int m_VideoHeight;

    protected SurfaceHolder m_Holder;
    protected boolean m_IsVideoSizeKnown;
    protected boolean m_IsVideoReadyToBePlayed;
    protected Listener m_Listener;
    protected Http.StatusRequest m_ValidateRequest;
    protected Game.VideoFeeds m_Feeds;
    protected String m_Url;
    protected int m_Offset;
    protected int m_FeedIndex;
    protected String m_PlayGuid;
    /**
     * Elapsed-realtime stamp of a successful URL check, or -1 when no load time is pending.
     */
    protected long m_StartedAt;
    protected boolean m_Playing;

    /**
     * Sentinels are -1 for no offset and no pending start time. The surface registers this view
     * for its holder callbacks, so surfaceCreated and surfaceDestroyed keep m_Holder in step with
     * the surface.
     */
    public VideoBase(Context context) {
        super(context);
        m_ValidateRequest = null;
        m_Feeds = null;
        m_IsVideoSizeKnown = false;
        m_IsVideoReadyToBePlayed = false;
        m_Url = null;
        m_Offset = -1;
        m_FeedIndex = 0;
        m_PlayGuid = null;
        m_StartedAt = -1;
        m_Playing = false;

        m_Holder = null;
        m_Video = new Surface(context);
        m_Video.getHolder().addCallback(this);
        addView(m_Video);
    }

    /**
     * SurfaceView whose dispatchDraw ignores any exception thrown while drawing.
     */
    public static class Surface extends SurfaceView {
        public Surface(Context context) {
            super(context);
        }

        @Override
        protected void dispatchDraw(Canvas canvas) {
            try {
                super.dispatchDraw(canvas);
            } catch (Exception ex) {
            }
        }
    }
}
