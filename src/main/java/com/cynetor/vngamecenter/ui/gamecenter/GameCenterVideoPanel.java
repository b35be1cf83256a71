/*
 * Plays a game center video from one of four sources: a direct URL, a video type resolved through
 * Game, a known Play, or a Score whose play must be fetched. activate adds a Meridian listener
 * and, when no URL is set, loads the play through the request queue while a spinner shows. The
 * response stores the play, hides the spinner and calls tryPlay. playAllowed then plays either the
 * URL or the play's video feeds with camera controls, and location changes reported by Meridian
 * retry playback.
 */
package com.cynetor.vngamecenter.ui.gamecenter;

import android.content.Context;
import android.widget.ProgressBar;

import com.android.volley.Request;
import com.android.volley.Response;
import com.cynetor.vncore.data.Configs;
import com.cynetor.vncore.data.Game;
import com.cynetor.vncore.data.Meridian;
import com.cynetor.vncore.data.http.Requests;
import com.cynetor.vncore.ui.panels.VideoContentPanel;
import com.cynetor.vngamecenter.data.GameStats;

import org.json.JSONObject;

import java.util.Iterator;

public class GameCenterVideoPanel extends VideoContentPanel
{
	protected Request<?> request = null;
	private ProgressBar progressBar;

	private Game.Play play;
	private GameStats.Score score;

	public GameCenterVideoPanel(Context context, String url, boolean isLive, boolean isGeoBlocked)
	{
		super(context, url, isLive, isGeoBlocked);
	}

	public GameCenterVideoPanel(Context context, Object params)
	{
		super(context, params);
		if(params instanceof JSONObject) {
			JSONObject jsonParams = (JSONObject) params;
			if(jsonParams.has("video_type")) {
				String videoType = jsonParams.optString("video_type");
				setUrl(Game.getInstance().getVideoUrl(videoType));
				if(videoType != null) {
					// All of our game center live videos are block by Meridian
					setIsLive(true);
					// A missing geo_blocked key counts as geo-blocked.
					setIsGeoBlocked(jsonParams.optBoolean("geo_blocked", true));
				}
			}
		}
	}

	public GameCenterVideoPanel(Context context, Game.Play play)
	{
		// Starts with no URL and not live, with geo blocking taken from config; the video source
		// is settled later in activate.
		super(context, null,false, Configs.getInstance().getConfig().geoBlockGameCenter());
		this.play = play;
	}

	public GameCenterVideoPanel(Context context, GameStats.Score score)
	{
		super(context,null,false, Configs.getInstance().getConfig().geoBlockGameCenter());
		this.score = score;
	}

	@Override
	protected void doLayout(int width, int height)
	{
		super.doLayout(width, height);

		if(progressBar != null) {
			progressBar.measure(0,0);
			// The spinner is drawn at twice its measured size and centred: a 48x48 measure in a
			// 1080x600 panel gives 96x96 at (492, 252).
			int w = progressBar.getMeasuredWidth()*2;
			int h = progressBar.getMeasuredHeight()*2;
			int x = (width - w)/2;
			int y = (height - h)/2;
			progressBar.layout(x, y, x + w, y + h);
		}
	}

	@Override
	public void activate()
	{
		super.activate();
		Meridian.getInstance().addListener(meridianListener);
		String url = getUrl();
		// A fetch happens only when there is no URL; a score wins over a play, and a play that
		// already has videos needs no fetch.
		if(url == null) {
			String playLoadUrl = null;
			if (score != null) {
				playLoadUrl = Game.Play.getUrl(score.getPlayGuid());
			} else if (play != null) {
				if (play.getVideos().size() == 0) {
					playLoadUrl = play.getUrl();
				}
			}
			if(playLoadUrl != null) {
				loadPlay(playLoadUrl);
			}
		}
	}

	@Override
	public void deactivate()
	{
		super.deactivate();
		Meridian.getInstance().removeListener(meridianListener);
		if (request != null)
		{
			request.cancel();
			request= null;
		}
	}

	@Override
	protected boolean isGeoSatisfied()
	{
		// Geo checks pass only once Meridian knows the location type, which is why a location
		// change triggers tryPlay.
		return Meridian.getInstance().getLocationType() != Meridian.LocationType.UNKNOWN;
	}

	private Response.Listener<Game.Play> responseListener = new Response.Listener<Game.Play>() {
		@Override
		public void onResponse(Game.Play response) {
			request= null;
			play = response;
			showProgress(false);
			updateContentVisibility();
			tryPlay();
		}
	};

	private void loadPlay(String url) {
		if(url != null) {
			showProgress(true);

			request = new Game.Play.Request(url, responseListener);
			Requests.getInstance().getQueue().add(request);
		}
	}

	protected void showProgress(boolean show) {
		// The spinner is added only once, and doLayout() places it at once.
		if(show && progressBar == null)  {
			progressBar = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleSmall);
			addView(progressBar);
			doLayout();
		}
		else if(!show && progressBar!=null) {
			removeView(progressBar);
			progressBar = null;
		}
	}

	@Override
	protected void playAllowed() {
		// With no play, or a play without feeds, the plain URL is played; a null URL plays
		// nothing.
		if(play == null || play.getVideos().size() == 0) {
			String url = getUrl();
			if(url != null) {
				video.play(url);
			}
		}
		else {
			Game.VideoFeeds videos = play.getVideos();
			video.setPlayGuid(play.getGuid());
			video.play(videos);
			// Camera controls are set only when there is more than one feed, using the feed index
			// the player picked.
			if (videos.size() > 1)
			{
				int selectedCamera = video.getFeedIndex();
				Game.VideoFeed videoFeed = videos.get(selectedCamera);
				controls.setIsMulti(videoFeed.isMulti());
				controls.setCameras(videos.size(), selectedCamera);
			}
		}
	}

	private Meridian.Listener meridianListener = new Meridian.Listener() {
		@Override
		public void onLocationTypeChanged()
		{
			tryPlay();
		}
	};

	public static GameCenterVideoPanel create(Context context, Object param) {
		if(param instanceof JSONObject) {
			String videoType = ((JSONObject) param).optString("video_type");
			if(videoType != null) {
				// Only "last_play" is special: it looks for a recent play whose guid equals
				// "source" and returns a panel for it. Any other type, or no match, falls back to
				// the JSONObject constructor.
				switch(videoType) {
					case "last_play":
						String source = ((JSONObject) param).optString("source");
						if(source != null) {
							Game.Play play = null;
							Game.Plays plays = Game.getInstance().getRecentPlays();
							for(Iterator<Game.Play> iterator = plays.iterator(); iterator.hasNext();) {
								Game.Play temp = iterator.next();
								if(temp.getGuid() != null && temp.getGuid().equals(source)) {
									play = temp;
									break;
								}
							}
							if(play != null) {
								return new GameCenterVideoPanel(context, play);
							}
						}
						break;
				}
			}
		}
		return new GameCenterVideoPanel(context, param);
	}
}
