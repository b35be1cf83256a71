/*
 * Plays video through one static MediaPlayer shared by all instances, so the last instance to call
 * play or doCleanUp takes it over. play resets the player, then runs playVideo at once if a
 * surface exists or waits for surfaceCreated. playVideo sets the source, prepares asynchronously
 * and registers this view for callbacks; onPrepared seeks to any offset and starts, seek
 * completion and rendering start feed the base load-time event, and completion or error remove the
 * spinner. Play, pause, seek and position calls do nothing until onPrepared marks the player
 * ready.
 */
package com.cynetor.vncore.ui.controls;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.SurfaceHolder;

import com.cynetor.vncore.utils.CyneTorLog;

public class VideoView extends VideoBase implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnVideoSizeChangedListener, MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener {
    public static void init(Context context) {
        createPlayer();
    }

    /**
     * Releases the shared player; createPlayer makes a new one on the next playVideo.
     */
    public static void deinit() {
        if (m_MediaPlayer != null) {
            m_MediaPlayer.release();
            m_MediaPlayer = null;
        }
    }

    public VideoView(Context context) {
        super(context);
    }

    /**
     * Clears the user pause flag so the size callback may start playback.
     */
    @Override
    public void play(String url, int offset) {
        super.play(url, offset);
        m_IsPausedByUser = false;

        if (m_Holder != null) {
            playVideo();
        }
    }

    @Override
    public void play() {
        super.play();
        m_IsPausedByUser = false;

        // MediaPlayer throws in invalid states; player errors here are swallowed so a control call
        // cannot crash the view.
        try {
            if (m_IsVideoReadyToBePlayed && m_MediaPlayer != null) {
                m_MediaPlayer.start();
            }
        } catch (Exception ex) {
        }
    }

    @Override
    public void pause() {
        super.pause();
        m_IsPausedByUser = true;

        try {
            if (m_IsVideoReadyToBePlayed && m_MediaPlayer != null) {
                m_MediaPlayer.pause();
            }
        } catch (Exception ex) {
        }
    }

    @Override
    public void seekTo(int seekTo) {
        super.seekTo(seekTo);

        try {
            if (m_IsVideoReadyToBePlayed && m_MediaPlayer != null) {
                m_MediaPlayer.seekTo(seekTo);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Returns 0 before the player is prepared or if it throws, and that 0 is what the analytics
     * events then report.
     */
    @Override
    public int getCurrentPosition() {
        try {
            if (m_IsVideoReadyToBePlayed && m_MediaPlayer != null) {
                return m_MediaPlayer.getCurrentPosition();
            }
        } catch (Exception ex) {
        }
        return 0;
    }

    @Override
    public int getDuration() {
        try {
            if (m_IsVideoReadyToBePlayed && m_MediaPlayer != null) {
                return m_MediaPlayer.getDuration();
            }
        } catch (Exception ex) {
        }
        return 0;
    }

    /**
     * Resets the shared player and removes every listener so callbacks from a previous source
     * cannot reach this or another view.
     */
    @Override
    public void doCleanUp() {
        super.doCleanUp();

        if (m_MediaPlayer != null) {
            CyneTorLog.v(TAG, "reset player");
            m_MediaPlayer.reset();
            m_MediaPlayer.setDisplay(null);
            m_MediaPlayer.setOnSeekCompleteListener(null);
            m_MediaPlayer.setOnInfoListener(null);
            m_MediaPlayer.setOnBufferingUpdateListener(null);
            m_MediaPlayer.setOnCompletionListener(null);
            m_MediaPlayer.setOnPreparedListener(null);
            m_MediaPlayer.setOnVideoSizeChangedListener(null);
            m_MediaPlayer.setOnErrorListener(null);
        }
    }

    /**
     * A zero dimension is logged and ignored, leaving the spinner up. Otherwise playback starts
     * only if the player is prepared and the user has not paused.
     */
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        CyneTorLog.v(TAG, String.format("onVideoSizeChanged called %dx%d", width, height));
        if (width == 0 || height == 0) {
            CyneTorLog.e(TAG, "invalid video width(" + width + ") or height(" + height + ")");
            return;
        }

        m_IsVideoSizeKnown = true;
        m_VideoWidth = width;
        m_VideoHeight = height;
        if (m_IsVideoReadyToBePlayed && !m_IsPausedByUser) {
            m_MediaPlayer.start();
        }
        showProgress(false);
    }

    /**
     * A nonzero offset is sought before starting, and that seek's completion reports the start
     * event.
     */
    public void onPrepared(MediaPlayer mediaplayer) {
        CyneTorLog.d(TAG, "onPrepared called");
        m_IsVideoReadyToBePlayed = true;
        if (m_Offset != 0) {
            m_MediaPlayer.seekTo(m_Offset);
        }
        m_MediaPlayer.start();
    }

    public void onCompletion(MediaPlayer mp) {
        CyneTorLog.d(TAG, "onCompletion called");
        onComplete();
        showProgress(false);
    }

    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        CyneTorLog.d(TAG, "onBufferingUpdate percent:" + percent);
    }

    public void onSeekComplete(MediaPlayer mp) {
        CyneTorLog.d(TAG, "onSeekComplete");
        onStart();
    }

    /**
     * Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
     */
    public boolean onError(MediaPlayer mp, int what, int extra) {
        CyneTorLog.d(TAG, String.format("onError called: (%d, %d)", what, extra));
        showProgress(false);
        showErrorStatus(String.format("Failed to play video\n(%d, %d)", what, extra));
        return true;
    }

    /**
     * Rendering start is the second trigger for onStart; whichever of it or seek completion comes
     * first reports the load time.
     */
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        CyneTorLog.d(TAG, String.format("onInfo called: (%d, %d)", what, extra));
        if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
            onStart();
        }

        return false;
    }

    /**
     * Starts a pending URL once the surface exists, covering play calls made before it was
     * created.
     */
    @Override
    public void surfaceCreated(SurfaceHolder surfaceholder) {
        super.surfaceCreated(surfaceholder);

        if (m_Url != null) {
            playVideo();
        }
    }

    private static void createPlayer() {
        if (m_MediaPlayer == null) {
            m_MediaPlayer = new MediaPlayer();
        }
    }

    /**
     * Readiness is cleared before prepareAsync so control calls wait for onPrepared. Any exception
     * is logged and leaves the spinner off, since showProgress is the last step.
     */
    private void playVideo() {
        try {
            CyneTorLog.d(TAG, "Play video: " + m_Url);
            createPlayer();
            m_MediaPlayer.setDataSource(m_Url);
            m_IsVideoReadyToBePlayed = false;
            m_MediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            m_MediaPlayer.prepareAsync();
            m_MediaPlayer.setDisplay(m_Holder);
            m_MediaPlayer.setOnSeekCompleteListener(this);
            m_MediaPlayer.setOnInfoListener(this);
            m_MediaPlayer.setOnBufferingUpdateListener(this);
            m_MediaPlayer.setOnCompletionListener(this);
            m_MediaPlayer.setOnPreparedListener(this);
            m_MediaPlayer.setOnVideoSizeChangedListener(this);
            m_MediaPlayer.setOnErrorListener(this);
            showProgress(true);
        } catch (Exception ex) {
            CyneTorLog.e(TAG, "error: " + ex.getMessage(), ex);
        }
    }

    /**
     * One player shared by every instance, created by init or playVideo.
     */
    protected static MediaPlayer m_MediaPlayer = null;

    /**
     * Set by pause and cleared by play; only read in onVideoSizeChanged.
     */
    private boolean m_IsPausedByUser = false;
}
