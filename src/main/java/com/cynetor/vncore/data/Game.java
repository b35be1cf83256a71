/*
 * Keeps the live state of one football game and brings data in by two paths: keyed JSON resources
 * fetched over HTTP from the game host, and JSON messages pushed over a WebSocket from the notify
 * host. Both paths end in acknowledgeData. It takes the first top-level key of the incoming object
 * and uses it to pick a Loadable from m_LoadMap. That Loadable parses its slice into the nested
 * model classes and fires a named Listener callback on the UI thread. start() opens the socket and
 * requests every auto-load resource, exit() drops the socket, and updateStatus folds per-resource
 * and socket state into one overall status. Player.isPlayerType reads the static instance, so
 * initInstance must run before players are classified.
 */
package com.cynetor.vncore.data;

import android.annotation.SuppressLint;
import android.content.Context;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;
import com.cynetor.vncore.data.http.Http;
import com.cynetor.vncore.data.http.OAuthJsonRequest;
import com.cynetor.vncore.data.http.Requests;
import com.cynetor.vncore.utils.Utils;
import com.cynetor.vncore.utils.CyneTorLog;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The lint check for String.format without an explicit Locale is silenced here; the format calls
 * in this class only insert strings into URL paths such as "drive/%s".
 */
@SuppressLint("DefaultLocale")
public class Game extends DataActivity implements WebSocket.Listener {

	// ----- DEFINITIONS: GameServerUpdateTypes
	public enum GameServerUpdateTypes {
		recent_plays, highlights, home_players, visiting_players, roster, play_in_progress,
	};

	// ----- DEFINITIONS: Listener - call back interface listener class
	public static class Listener extends DataActivity.Listener {
		public void onGameChanged() {
		}

		public void onGameStatsChanged() {
		}

		public void onDrivesChanged() {
		}

		public void onPlayInProgress() {
		}

		public void onRecentPlaysChanged() {
		}

		public void onRosterChanged() {
		}

		public void onHighlightsChanged() {
		}

		public void onClockChanged() {
		}

		public void onSocketStatusChanged() {
		}

		public void onTicketsChanged() {
		}

		public void onOrdersUpdated() {
		}

		public void onLoyaltyUpdated() {
		}

		public void onUIConfigUpdated() {
		}

		public void onEnvironmentUpdated() {
		}

		/**
		 * Receives only the "data" child of the socket update, not the whole update object.
		 */
		public void onNavigationRequest(JSONObject actionData) {
		}

		/**
		 * Receives the whole "update" object, including its "resource" field.
		 */
		public void onUserLocationChanged(JSONObject data) {
		}

		public void onRequestLocation() {
		}

		/**
		 * Receives the whole "request" object from the socket message.
		 */
		public void onRequestBeaconStrength(JSONObject data) {
		}

		/**
		 * Receives the whole "update" object, as onUserLocationChanged does.
		 */
		public void onLightShowChanged(JSONObject data) {
		}
	};

	// ----- DEFINITIONS: PlayerStatus
	public enum PlayerStatus {
		Unknown(null, '\0'),
		Substitute("Substitute", 'P'),
		ActiveNotPlaying("Active No Playing", 'X'),
		Injured("Injured", 'I'),
		Inactive("Inactive", 'N'),
		InjuredReserve("Injured Reserve", 'R'),
		Started("Started", 'S'),;

		private String stringValue;
		private char chValue;

		private PlayerStatus(String string, char value) {
			stringValue = string;
			chValue = value;
		}

		// get by char value
		static public PlayerStatus forValue(char code) {
			for (PlayerStatus status : PlayerStatus.values()) {
				if (status.chValue == code) {
					return status;
				}
			}

			return Unknown;
		}

		public char toChar() {
			return chValue;
		}

		@Override
		public String toString() {
			return stringValue;
		}
	};

	// ----- DEFINITIONS: Phase
	public enum Phase {
		Unknown(null, 0),
		Pregame("Pregame", -2),
		HalfTime("Halftime", -3),
		Final("Final", -4),
		FinalOvertime("Final Overtime", -5),
		Q1("1st Quarter", 1),
		Q2("2nd Quarter", 2),
		Q3("3rd Quarter", 3),
		Q4("4th Quarter", 4),
		OT("Overtime", 5),
		DOT("Double Overtime", 6),;

		private String stringValue;
		private int intValue;

		private Phase(String string, int value) {
			stringValue = string;
			intValue = value;
		}

		// get by int value
		static public Phase forValue(int code) {
			for (Phase status : Phase.values()) {
				if (status.intValue == code) {
					return status;
				}
			}

			return Unknown;
		}

		public int toInt() {
			return intValue;
		}

		@Override
		public String toString() {
			return stringValue;
		}
	};

	// ----- DEFINITIONS: PlayerType
	public enum PlayerType {
		Offence,
		Defence,
		SpecialTeams;
	};

	// ----- DEFINITIONS: SocketStatus
	public static class SocketStatus {
		public static final int Unknown = 0;
		public static final int Connecting = 1;
		public static final int Connected = 2;
		public static final int Failed = 3;
		public static final int Reconnecting = 4;
	};

	// ----- DEFINITIONS: Team
	public static class Team {
		protected int m_Id;
		protected String m_Abbreviation;
		protected String m_Name;
		protected String m_FullName;
		protected String m_City;
		/**
		 * Parsed by Utils.JSON.optHexColor from the "color" field, with -1 when absent.
		 */
		protected int m_Color;
		protected boolean m_HomeTeam;
		protected String m_LogoIconUrl;

		// ---- construction ------------------------
		public Team() {
		}

		public Team(JSONObject data) {
			load(data);
		}

		/**
		 * Returns null both when the key is missing or JSON null and when the parsed object has no
		 * abbreviation. A value that is not an object also gives null, because Team(null) leaves
		 * the abbreviation unset, so callers can treat a null abbreviation as no team.
		 */
		public static Team optTeam(JSONObject data, String key) {
			Team team = null;
			if (!data.isNull(key)) {
				team = new Team(data.optJSONObject(key));
				if (team.getAbbreviation() == null) {
					team = null;
				}
			}
			return team;
		}

		/**
		 * Compares abbreviations only. It returns false whenever either side is null, so two
		 * missing teams are never equal.
		 */
		static public boolean isEqual(Team a, Team b) {
			return a != null && b != null && Utils.Str.equals(a.getAbbreviation(), b.getAbbreviation());
		}

		public int getId() {
			return m_Id;
		}

		public String getAbbreviation() {
			return m_Abbreviation;
		}

		public String getName() {
			return m_Name;
		}

		public String getFullName() {
			return m_FullName;
		}

		public String getCity() {
			return m_City;
		}

		public int getColor() {
			return m_Color;
		}

		public boolean getHomeTeam() {
			return m_HomeTeam;
		}

		public void setHomeTeam(boolean value) {
			m_HomeTeam = value;
		}

		public String getLogoIconUrl() {
			return m_LogoIconUrl;
		}

		// ------ Load ---------------------------------------
		public void load(JSONObject data) {
			if (data != null) {
				m_Id = data.optInt("id", 0);
				m_Abbreviation = Utils.JSON.optString(data, "abbreviation", null);
				m_Name = Utils.JSON.optString(data, "name", null);
				m_FullName = Utils.JSON.optString(data, "full_name", null);
				m_City = Utils.JSON.optString(data, "city", null);
				m_Color = Utils.JSON.optHexColor(data, "color", -1);
				m_HomeTeam = true;
				m_LogoIconUrl = Utils.JSON.optString(data, "logo", null);
			}
		}
	};

	// ----- DEFINITIONS: GameInfo
	public static class GameInfo {
		protected Team homeTeam;
		protected Team visitingTeam;
		protected VideoFeeds liveVideo;
		protected String eventUuid;
		protected String eventType;

		// ---- construction ------------------------
		public GameInfo(JSONObject data) {
			load(data);
		}

		// ------ Load ---------------------------------------
		private void load(JSONObject data) {
			try {
				// The plain org.json optString returns an empty string, not null, when
				// "event_guid" is missing.
				eventUuid = data.optString("event_guid");
				// Missing "type" defaults to "nfl".
				eventType = data.optString("type", "nfl");
				homeTeam = Team.optTeam(data, "home");
				visitingTeam = Team.optTeam(data, "visiting");
				if (homeTeam != null) {
					homeTeam.setHomeTeam(true);
				}
				if (visitingTeam != null) {
					visitingTeam.setHomeTeam(false);
				}

				// A missing "live_video" array still yields an empty VideoFeeds, because its load
				// treats a null array as zero items.
				liveVideo = new VideoFeeds(data.optJSONArray("live_video"));
			} catch (Exception e) {

			}
		}

		public String getEventUuid() {
			return eventUuid;
		}

		public String getEventType() {
			return eventType;
		}

		public Team getHomeTeam() {
			return homeTeam;
		}

		public Team getVisitingTeam() {
			return visitingTeam;
		}

		public VideoFeeds getLiveVideo() {
			return liveVideo;
		}

		public String getRedzoneVideoUrl() {
			return getVideoUrl("redzone");
		}

		public String getLiveVideoUrl() {
			return getVideoUrl("live");
		}

		/**
		 * Compares feed names case-insensitively and returns the first match. It returns null when
		 * the name is null, there are no feeds, or nothing matches; for feeds named "Live" and
		 * "RedZone", getVideoUrl("redzone") returns the second feed's URL.
		 */
		public String getVideoUrl(String name) {
			if (name != null && liveVideo != null && liveVideo.size() > 0) {
				for (int f = 0; f < liveVideo.size(); f++) {
					if (name.equalsIgnoreCase(liveVideo.get(f).getName())) {
						return liveVideo.get(f).getVideoUrl();
					}
				}
			}

			return null;
		}

		/**
		 * This string is the URL path, the m_LoadMap key and the top-level JSON key under which
		 * the object arrives.
		 */
		public static String getName() {
			return "game_info";
		}

		/**
		 * Gives the game host plus "game_info", or null when makeUrl finds no game host.
		 */
		public static String getUrl() {
			return Game.makeUrl(getName());
		}
	};

	// ----- DEFINITIONS: GameSummary
	public static class GameSummary {
		protected int m_Quarter;
		protected Phase m_Phase;
		protected String m_GameClock;
		protected int m_HomeTimeouts;
		protected int m_HomeScore;
		protected int m_VisitingScore;
		protected int m_VisitingTimeouts;
		protected String m_Down;
		protected String m_YardLine;
		protected boolean m_HomePosession;

		// ------ Construction -------------------------------------------
		public GameSummary() {
		}

		public GameSummary(JSONObject data) {
			load(data);
		}

		public static String getName() {
			return "game_summary";
		}

		public static String getUrl() {
			return Game.makeUrl(getName());
		}

		/**
		 * Pads short clock strings through Game.formatClock; null stays null.
		 */
		public String getGameClock() {
			return Game.formatClock(m_GameClock);
		}

		public int getQuarter() {
			return m_Quarter;
		}

		public Phase getPhase() {
			return m_Phase;
		}

		public int getHomeScore() {
			return m_HomeScore;
		}

		public int getHomeTimeouts() {
			return m_HomeTimeouts;
		}

		public int getVisitingScore() {
			return m_VisitingScore;
		}

		public int getVisitingTimeouts() {
			return m_VisitingTimeouts;
		}

		public String getDown() {
			return m_Down;
		}

		public String getYardLine() {
			return m_YardLine;
		}

		public boolean getHomePosession() {
			return m_HomePosession;
		}

		/**
		 * If null data is passed, the first optInt call throws and the catch leaves m_Phase null,
		 * so Game.getPhase can then return null. A missing team object leaves its score and
		 * timeouts at 0, while a team object without those fields sets them to -1.
		 */
		public void load(JSONObject data) {
			try {
				m_GameClock = Utils.JSON.optString(data, "clock", null);
				m_Quarter = data.optInt("quarter", -1);
				m_Phase = Phase.forValue(data.optInt("phase", 0));

				JSONObject team = data.optJSONObject("home");
				if (team != null) {
					m_HomeScore = team.optInt("score", -1);
					m_HomeTimeouts = team.optInt("timeouts", -1);
				}

				team = data.optJSONObject("visiting");
				if (team != null) {
					m_VisitingScore = team.optInt("score", -1);
					m_VisitingTimeouts = team.optInt("timeouts", -1);
				}
				m_Down = Utils.JSON.optString(data, "down", null);
				m_YardLine = Utils.JSON.optString(data, "yardline", null);
				// The key is spelled "home_posession" here, unlike Drive's "home_possession";
				// possession defaults to home when the key is absent.
				m_HomePosession = data.optBoolean("home_posession", true);
			} catch (Exception e) {

			}
		}
	}

    // ----- DEFINITIONS: GameSummary2
    public static class GameTeamSummary2 {
        private String score;
        private boolean possession;
        private int timeouts;

        /*
        "home": {
			"show_icon": true,
			"score": "6"
    	},
 "title": "Final",
 "clock": "1800",
         */

        public GameTeamSummary2(JSONObject data) {
            // With null data every field keeps its default, so the score stays null and
            // GameSummary2.hasData reports no data.
            if (data != null) {
                try {
                    score = data.optString("score");
                    possession = data.optBoolean("show_icon");
                    timeouts = data.optInt("timeouts", -1);
                }catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

        public String getScore() {
            return score;
        }

        public boolean isPossession() {
            return possession;
        }

        public int getTimeouts() {
            return timeouts;
        }
    }

    /**
     * Second summary format, keyed "game_summary2", holding a title and clock string plus one
     * GameTeamSummary2 per side.
     */
    public static class GameSummary2 {
        private String title;
        private String clock;
        private GameTeamSummary2 homeTeamSummary;
        private GameTeamSummary2 visitingTeamSummary;

        // { "title": "Final", "clock": "2400", "home": {}, "visiting": {},}
        public GameSummary2(JSONObject data) {
            load(data);
        }

        /**
         * getJSONObject throws when "home" or "visiting" is missing. The exception is printed and
         * loading stops, so the home summary can be set while the visiting one stays null.
         */
        private void load(JSONObject data) {
            if(data != null) {
                try {
                    title = Utils.JSON.optString(data, "title", null);
                    clock = Utils.JSON.optString(data, "clock", null);

                    homeTeamSummary = new GameTeamSummary2(data.getJSONObject("home"));
                    visitingTeamSummary = new GameTeamSummary2(data.getJSONObject("visiting"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        public String getTitle() {
            return title;
        }

        public String getClock() {
            return clock;
        }

        public GameTeamSummary2 getHomeTeamSummary() {
            return homeTeamSummary;
        }

        public GameTeamSummary2 getVisitingTeamSummary() {
            return visitingTeamSummary;
        }

        /**
         * True only when both sides exist with non-empty score strings. For example, a home score
         * "6" with a visiting score "" returns false.
         */
        public boolean hasData() {
            return homeTeamSummary != null && visitingTeamSummary!= null
                    && homeTeamSummary.getScore()!=null && visitingTeamSummary.getScore()!=null
                    && homeTeamSummary.getScore().length()>0 && visitingTeamSummary.getScore().length()>0;
        }


        /**
         * Used as both the m_LoadMap key and the JSON key. No getUrl is defined, though loadAll
         * still builds the URL through makeUrl with this name.
         */
        public static String getName() {
            return "game_summary2";
        }
    }

	// ----- DEFINITIONS: Clock
	public static class Clock {
		protected String m_GameClock = null;
		protected String m_PlayClock = null;

		// ------ Construction -------------------------------------------
		public Clock() {
		}

		public Clock(JSONObject data) {
			load(data);
		}

		public static String getName() {
			return "clock";
		}

		public static String getUrl() {
			return Game.makeUrl(getName());
		}

		/**
		 * The game clock is padded by formatClock, while the play clock is returned as received.
		 */
		public String getGameClock() {
			return Game.formatClock(m_GameClock);
		}

		public String getPlayClock() {
			return m_PlayClock;
		}

		/**
		 * Missing keys leave both clocks null, and with null data the catch also leaves them null.
		 */
		public void load(JSONObject data) {
			try {
				m_GameClock = Utils.JSON.optString(data, "game_clock", null);
				m_PlayClock = Utils.JSON.optString(data, "play_clock", null);
			} catch (Exception e) {

			}
		}
	}

	// ----- DEFINITIONS: Drive
	public static class Drive {
		protected String m_Title;
		protected String m_Guid;
		protected int m_StartQuarter;
		protected int m_EndQuarter;
		protected int m_PlayCount;
		protected String m_TimeOfPosession;
		protected int m_Yards;
		protected boolean m_HomePosession;
		protected Plays m_Plays;

		// ------ Construction -------------------------------------------
		public Drive() {
		}

		public Drive(JSONObject data) {
			load(data);
		}

		/**
		 * Joins the game host with "drive/" and this drive's guid.
		 */
		public String getUrl() {
			return Game.makeUrl(String.format("drive/%s", m_Guid));
		}

		public String getTitle() {
			return m_Title;
		}

		public String getGuid() {
			return m_Guid;
		}

		public int getStartQuarter() {
			return m_StartQuarter;
		}

		public int getEndQuarter() {
			return m_EndQuarter;
		}

		public int getPlayCount() {
			return m_PlayCount;
		}

		public String getTimeOfPosession() {
			return m_TimeOfPosession;
		}

		public int getYards() {
			return m_Yards;
		}

		public boolean getHomePosession() {
			return m_HomePosession;
		}

		public Plays getPlays() {
			return m_Plays;
		}

		/**
		 * Accepts either the drive object itself or a wrapper of the form {"Drive": {...}}. If
		 * "Drive" holds something other than an object, data becomes null and nothing is loaded.
		 */
		public void load(JSONObject data) {
			if (data != null) {
				if (data.has("Drive")) {
					data = data.optJSONObject("Drive");
				}
			}

			if (data != null) {
				m_Title = Utils.JSON.optString(data, "title", null);
				m_Guid = Utils.JSON.optString(data, "guid", null);
				m_StartQuarter = data.optInt("start_quarter", 0);
				m_EndQuarter = data.optInt("end_quarter", 0);
				m_PlayCount = data.optInt("num_plays", 0);
				m_TimeOfPosession = Utils.JSON.optString(data, "time", null);
				m_Yards = data.optInt("yards", 0);
				m_HomePosession = data.optBoolean("home_possession", true);

				// m_Plays stays null when the object has no "plays" key, but becomes an empty list
				// when the key is present without an array.
				if (data.has("plays")) {
					m_Plays = new Plays(data.optJSONArray("plays"));
				}
			}
		}
	}

	/**
	 * Ordered list of drives, filled from a JSON array or from the "drives" array inside an
	 * object.
	 */
	public static class Drives extends ArrayList<Drive> {
		private static final long serialVersionUID = 1L;

		public Drives() {
		}

		public Drives(JSONArray list) {
			load(list);
		}

		public Drives(JSONObject data) {
			load(data);
		}

		public static String getName() {
			return "drives";
		}

		public static String getUrl() {
			return Game.makeUrl(getName());
		}

		/**
		 * Clears first, so each load replaces the list rather than appending to it. Elements that
		 * are not objects are skipped.
		 */
		public void load(JSONArray list) {
			clear();

			int count = 0;
			if (list != null) {
				count = list.length();
			}

			for (int index = 0; index < count; index++) {
				JSONObject data = list.optJSONObject(index);
				if (data != null) {
					add(new Drive(data));
				}
			}
		}

		public void load(JSONObject data) {
			load((data == null) ? null : data.optJSONArray(getName()));
		}
	}

	// ----- DEFINITIONS: Play
	public static class Play {
		protected String m_Guid;
		protected String m_Title;
		protected String m_RawDescription;
		protected String m_Description;
		protected String m_Image;
		protected String m_Down;
		protected String m_Yardline;
		protected VideoFeeds m_Videos;
		protected boolean m_MostRecent;
		/**
		 * Boxed so that a missing or JSON-null "yards_gained" can be told apart from a gain of 0.
		 */
		protected Integer m_YardsGained;
		protected long m_Time;
		protected String m_Clock;
		protected long m_Quarter;
		protected boolean m_HasPenalty;
		protected boolean m_HasInjury;
		protected boolean m_HasChallenge;
		protected boolean m_HasReview;

		public Play() {
		}

		public Play(JSONObject data) {
			load(data);
		}

		/**
		 * Joins the game host with "play/" and the guid; Highlight.getUrl builds the same path.
		 */
		public static String getUrl(String guid) {
			return Game.makeUrl(String.format("play/%s", guid));
		}

		public String getUrl() {
			return getUrl(m_Guid);
		}

		/**
		 * Both null counts as equal and exactly one null does not. Otherwise the guids are
		 * compared ignoring case, so "AB12" and "ab12" are the same play.
		 */
		static public boolean isEqual(Play a, Play b) {
			if (a == null) {
				return b == null;
			}

			if (b == null) {
				return false;
			}

			return a.getGuid().compareToIgnoreCase(b.getGuid()) == 0; // the id of the two play objects are the same
		}

		public String getGuid() {
			return m_Guid;
		}

		public String getTitle() {
			return m_Title;
		}

		public String getRawDescription() {
			return m_RawDescription;
		}

		public String getDescription() {
			return m_Description;
		}

		public String getImage() {
			return m_Image;
		}

		public String getDown() {
			return m_Down;
		}

		public String getYardline() {
			return m_Yardline;
		}

		public VideoFeeds getVideos() {
			return m_Videos;
		}

		public boolean getMostRecent() {
			return m_MostRecent;
		}

		public Integer getYardsGained() {
			return m_YardsGained;
		}

		public long getTime() {
			return m_Time;
		}

		public String getClock() {
			return m_Clock;
		}

		public long getQuarter() {
			return m_Quarter;
		}

		public boolean getHasPenalty() {
			return m_HasPenalty;
		}

		public boolean getHasInjury() {
			return m_HasInjury;
		}

		public boolean getHasChallenge() {
			return m_HasChallenge;
		}

		public boolean getHasReview() {
			return m_HasReview;
		}

		/**
		 * Unwraps a {"Play": {...}} wrapper. Unlike Drive.load there is no null check, so data
		 * must not be null.
		 */
		public void load(JSONObject data) {
			if (data.has("Play")) {
				data = data.optJSONObject("Play");
			}

			m_Guid = Utils.JSON.optString(data, "guid", null);
			m_Title = Utils.JSON.optString(data, "title", null);

			m_RawDescription = Utils.JSON.optString(data, "raw_description", null);
			m_Description = Utils.JSON.optString(data, "description", null);

			m_Image = Utils.JSON.optString(data, "image", null);
			m_Down = Utils.JSON.optString(data, "down", null);
			m_Yardline = Utils.JSON.optString(data, "yardline", null);

			// The video list is built before the other fields, and the "multi" feed is given its
			// links right away.
			m_Videos = new VideoFeeds(data.optJSONArray("video"));
			if (m_Videos.size() > 0) {
				setMultiVideoFeed();
			}

			m_MostRecent = data.optBoolean("most_recent", false);

			// Both checks are needed: optInt alone would turn a JSON null into 0 instead of
			// leaving the value null.
			if (data.has("yards_gained") && !data.isNull("yards_gained")) {
				m_YardsGained = data.optInt("yards_gained", 0);
			} else {
				m_YardsGained = null;
			}

			m_Time = data.optLong("time", 0);
			m_Clock = Utils.JSON.optString(data, "clock", null);

			m_Quarter = data.optLong("quarter", 0);
			m_HasPenalty = data.optBoolean("has_penalty", false);
			m_HasInjury = data.optBoolean("has_injury", false);
			// The source keys are "challange" and "review", spelled as the server sends them.
			m_HasChallenge = data.optBoolean("challange", false);
			m_HasReview = data.optBoolean("review", false);
		}

		// If "video" list contains an item with name "multi", assign video links to
		// that item. The links are taken from the left over video feeds, and a maximum
		// of 4 links is expected.
		private void setMultiVideoFeed() {
			int linkCount = 0;
			for (VideoFeed videoFeed : m_Videos) {
				String videoFeedName = videoFeed.getName();
				if (videoFeedName != null && videoFeedName.equalsIgnoreCase("multi")) {
					if (videoFeed.getVideoLinks().size() == 0) { // the list of video links has not been assigned yet
						VideoLinks videoLinks = new VideoLinks();
						for (VideoFeed camera : m_Videos) {
							if (linkCount < 4) {
								if (camera.getName() != null && !camera.getName().equalsIgnoreCase("multi")) {
									VideoLink videoLink = new VideoLink();
									videoLink.m_Guid = camera.getGuid();
									videoLinks.add(videoLink);
									linkCount += 1;
								}
							} else {
								break;
							}
						}
						// Replaces the empty list that VideoFeed.load created, which makes isMulti
						// true for this feed.
						videoFeed.m_VideoLinks = videoLinks;
					}
					break;
				}
			}
		}

		/**
		 * Volley request that parses a single play. deliverError hands null to the success
		 * listener, so the caller gets null for a network failure and for a parse failure alike
		 * and must check for it.
		 */
		public static class Request extends OAuthJsonRequest<Play> {
			public Request(String url, Response.Listener<Play> listener) {
				super(Method.GET, url, null, listener, null);
			}

			@Override
			public void deliverError(VolleyError error) {
				deliverResponse(null);
			}

			/**
			 * Encoding and JSON failures become ParseError responses. Volley then routes these to
			 * deliverError, which delivers null.
			 */
			@Override
			protected Response<Play> parseNetworkResponse(NetworkResponse response) {
				Response<Play> result;
				try {
					result = Response.success(new Play(parseResponseJsonObject(response)),
							HttpHeaderParser.parseCacheHeaders(response));
				} catch (UnsupportedEncodingException e) {
					result = Response.error(new ParseError(e));
				} catch (JSONException je) {
					result = Response.error(new ParseError(je));
				}

				return result;
			}
		}

	}; // Play

	/**
	 * Ordered list of plays. The same type holds recent plays, highlights, and the plays inside a
	 * drive or period.
	 */
	public static class Plays extends ArrayList<Play> {
		private static final long serialVersionUID = 1L;

		public static String getRecentPlaysName() {
			return "recent_plays";
		}

		public static String getRecentPlaysUrl() {
			return Game.makeUrl(getRecentPlaysName());
		}

		public static String getHighlightsName() {
			return "highlights";
		}

		public static String getHighlightsUrl() {
			return Game.makeUrl(getHighlightsName());
		}

		public Plays() {
		}

		public Plays(JSONArray list) {
			load(list);
		}

		public Plays(JSONObject data) {
			load(data);
		}

		/**
		 * Reads only the capitalised "Plays" array; without that key the list is left empty. Null
		 * data throws.
		 */
		public void load(JSONObject data) {
			clear();
			if (data.has("Plays")) {
				load(data.optJSONArray("Plays"));
			}
		}

		public void load(JSONArray list) {
			clear();

			int count = 0;
			if (list != null) {
				count = list.length();
			}

			for (int index = 0; index < count; index++) {
				JSONObject data = list.optJSONObject(index);
				if (data != null) {
					add(new Play(data));
				}
			}
		}

		/**
		 * Same null-on-error delivery as Play.Request, but parses a {"Plays": [...]} object into a
		 * list.
		 */
		public static class Request extends OAuthJsonRequest<Plays> {
			public Request(String url, Response.Listener<Plays> listener) {
				super(Method.GET, url, null, listener, null);
			}

			@Override
			public void deliverError(VolleyError error) {
				deliverResponse(null);
			}

			@Override
			protected Response<Plays> parseNetworkResponse(NetworkResponse response) {
				Response<Plays> result;
				try {
					result = Response.success(new Plays(parseResponseJsonObject(response)),
							HttpHeaderParser.parseCacheHeaders(response));
				} catch (UnsupportedEncodingException e) {
					result = Response.error(new ParseError(e));
				} catch (JSONException je) {
					result = Response.error(new ParseError(je));
				}

				return result;
			}
		}
	}; // Plays

	// ----- DEFINITIONS: Period
	public static class Period {
		private String title;
		private String guid;
		private int playCount;
		private Plays plays;

		public Period(JSONObject data) {
			load(data);
		}

		/**
		 * Unwraps a {"Period": {...}} wrapper in the same way as Drive. plays stays null when the
		 * object has no "plays" key.
		 */
		private void load(JSONObject data) {
			if (data != null) {
				if (data.has("Period")) {
					data = data.optJSONObject("Period");
				}

				title = Utils.JSON.optString(data, "title", null);
				guid = Utils.JSON.optString(data, "guid", null);
				playCount = data.optInt("num_plays", 0);
				if (data.has("plays")) {
					plays = new Plays(data.optJSONArray("plays"));
				}
			}
		}

		public String getTitle() {
			return title;
		}

		public String getGuid() {
			return guid;
		}

		public int getPlayCount() {
			return playCount;
		}

		public Plays getPlays() {
			return plays;
		}

		/**
		 * Joins the game host with "period/" and the given guid.
		 */
		public static String getUrl(String guid) {
			return Game.makeUrl(String.format("period/%s", guid));
		}
	}

	// ----- DEFINITIONS: Periods
	public static class Periods extends ArrayList<Period> {
		public Periods() {
		}

		public Periods(JSONArray list) {
			load(list);
		}

		public Periods(JSONObject data) {
			load(data);
		}

		private void load(JSONArray list) {
			clear();

			int count = 0;
			if (list != null) {
				count = list.length();
			}

			for (int index = 0; index < count; index++) {
				JSONObject data = list.optJSONObject(index);
				if (data != null) {
					add(new Period(data));
				}
			}
		}

		/**
		 * Reads the "periods" array from the object; null data gives an empty list.
		 */
		private void load(JSONObject data) {
			load((data == null) ? null : data.optJSONArray(getName()));
		}

		public static String getName() {
			return "periods";
		}

		public static String getUrl() {
			return Game.makeUrl(getName());
		}
	}

	// ----- DEFINITIONS: Update
	public static class Update {
		protected String m_Title;
		protected String m_Text;
		protected String m_PhotoUrl;
		protected String m_Time;

		// ---- construction ------------------------
		public Update() {
		}

		public Update(JSONObject data) {
			load(data);
		}

		/**
		 * Null on either side returns false, so two nulls are not equal.
		 */
		static public boolean isEqual(Update a, Update b) {
			return a != null && b != null && Utils.Str.equals(a.getTitle(), b.getTitle())
					&& Utils.Str.equals(a.getText(), b.getText()) && Utils.Str.equals(a.getPhotoUrl(), b.getPhotoUrl())
					&& Utils.Str.equals(a.getTime(), b.getTime());
		}

		public void load(JSONObject data) {
			m_Title = Utils.JSON.optString(data, "title", null);
			m_Text = Utils.JSON.optString(data, "text", null);
			// The photo URL is read with the trimming variant, unlike the other fields.
			m_PhotoUrl = Utils.JSON.optStringTrimmed(data, "photo_url", null);
			m_Time = Utils.JSON.optString(data, "time", null);
		}

		public String getTitle() {
			return m_Title;
		}

		public String getText() {
			return m_Text;
		}

		public String getPhotoUrl() {
			return m_PhotoUrl;
		}

		public String getTime() {
			return m_Time;
		}

		/**
		 * This overloads rather than overrides Object.equals, so ArrayList.indexOf and contains do
		 * not use it; only find calls it directly.
		 */
		public boolean equals(Update update) {
			return update != null && Utils.Str.equals(m_Title, update.m_Title)
					&& Utils.Str.equals(m_Time, update.m_Time);
		}
	}

	// ----- DEFINITIONS: Updates
	public static class Updates extends ArrayList<Update> {
		private static final long serialVersionUID = 1L;

		public static String getName() {
			return "updates";
		}

		public static String getUrl() {
			return Game.makeUrl(getName());
		}

		// ---- construction ------------------------
		public Updates() {
		}

		public Updates(JSONArray data) {
			load(data);
		}

		// ------ Load ---------------------------------------
		public void load(JSONArray list) {
			clear();

			int count = 0;
			if (list != null) {
				count = list.length();
			}

			for (int index = 0; index < count; index++) {
				JSONObject data = list.optJSONObject(index);
				if (data != null) {
					add(new Update(data));
				}
			}
		}

		// ----- find update --------------------
		public int find(Update update) {
			int index = 0;
			while (index < size()) {
				if (get(index).equals(update)) {
					return index;
				}

				index++;
			}

			return -1;
		}

		// ------ get new data count in new updates since given 'last' one----------------------
		public int getCountSince(Update update) {
			return (update != null) ? find(update) : size();
		}
	}

	// ----- DEFINITIONS: Highlight
	public static class Highlight {
		protected String m_Guid;
		protected int m_Views;
		protected int m_Quarter;
		protected String m_Time;
		protected boolean m_Highlight;

		// ---- construction ------------------------
		public Highlight() {
		}

		public Highlight(JSONObject data) {
			load(data);
		}

		/**
		 * Builds the same "play/<guid>" URL as Play.getUrl.
		 */
		public String getUrl() {
			return Game.makeUrl(String.format("play/%s", m_Guid));
		}

		// ------ Load ---------------------------------------
		public void load(JSONObject data) {
			m_Guid = Utils.JSON.optString(data, "guid", null);
			m_Views = data.optInt("views", 0);
			m_Quarter = data.optInt("quarter", 0);
			m_Time = Utils.JSON.optString(data, "time", null);
			m_Highlight = data.optBoolean("highlight", false);
		}

		public String getGuid() {
			return m_Guid;
		}

		public int getViews() {
			return m_Views;
		}

		public int getQuarter() {
			return m_Quarter;
		}

		public String getTime() {
			return m_Time;
		}

		public boolean getHighlight() {
			return m_Highlight;
		}
	}

	// ----- DEFINITIONS: Highlights
	public static class Highlights extends ArrayList<Highlight> {
		private static final long serialVersionUID = 1L;

		public static String getName() {
			return "play_views";
		}

		public static String getUrl() {
			return Game.makeUrl(getName());
		}

		// ---- construction ------------------------
		public Highlights() {
		}

		public Highlights(JSONArray data) {
			load(data);
		}

		/**
		 * Reads the capitalised "Plays" array; null data throws here because the object is
		 * dereferenced directly.
		 */
		public Highlights(JSONObject data) {
			load(data.optJSONArray("Plays"));
		}

		// ------ Load ---------------------------------------
		public void load(JSONArray list) {
			clear();

			int count = 0;
			if (list != null) {
				count = list.length();
			}

			for (int index = 0; index < count; index++) {
				JSONObject data = list.optJSONObject(index);
				if (data != null) {
					add(new Highlight(data));
				}
			}
		}

		/**
		 * Builds its URL itself from Highlights.getUrl, and like the other requests delivers null
		 * on any error.
		 */
		public static class Request extends OAuthJsonRequest<Highlights> {
			public Request(Response.Listener<Highlights> listener) {
				super(Method.GET, Highlights.getUrl(), null, listener, null);
			}

			@Override
			public void deliverError(VolleyError error) {
				deliverResponse(null);
			}

			@Override
			protected Response<Highlights> parseNetworkResponse(NetworkResponse response) {
				Response<Highlights> result;
				try {
					result = Response.success(new Highlights(parseResponseJsonObject(response)),
							HttpHeaderParser.parseCacheHeaders(response));
				} catch (UnsupportedEncodingException e) {
					result = Response.error(new ParseError(e));
				} catch (JSONException je) {
					result = Response.error(new ParseError(je));
				}

				return result;
			}
		}
	}

	// ----- DEFINITIONS: Player
	public static class Player implements Comparable<Player> {
		protected String m_FirstName;
		protected String m_LastName;
		protected String m_Name;
		protected String m_Number;
		protected String m_Position;
		protected PlayerStatus m_Status;
		protected String m_Key;
		protected String m_Height;
		protected String m_Weigth;
		protected String m_HeadShot;
		protected String m_ShortBio;
		protected String m_LongBio;
		protected String m_Jersey;
		protected String m_College;
		protected String m_esbId;
		protected String m_BirthDate;
		protected String m_Experience;
		protected String m_PlayerLink;
		// for sorting
		protected int m_NumberValue;

		// ---- construction ------------------------
		public Player() {
		}

		public Player(JSONObject data) {
			load(data);
		}

		public String getFirstName() {
			return m_FirstName;
		}

		public String getLastName() {
			return m_LastName;
		}

		public String getName() {
			return m_Name;
		}

		public String getNumber() {
			return m_Number;
		}

		public String getPosition() {
			return m_Position;
		}

		public PlayerStatus getStatus() {
			return m_Status;
		}

		public String getKey() {
			return m_Key;
		}

		public String getHeight() {
			return m_Height;
		}

		public String getWeigth() {
			return m_Weigth;
		}

		public String getHeadShot() {
			return m_HeadShot;
		}

		public String getShortBio() {
			return m_ShortBio;
		}

		public String getLongBio() {
			return m_LongBio;
		}

		public String getJersey() {
			return m_Jersey;
		}

		public String getCollege() {
			return m_College;
		}

		public String getEsbId() {
			return m_esbId;
		}

		public String getBirthDate() {
			return m_BirthDate;
		}

		public String getExperience() {
			return m_Experience;
		}

		public String getPlayerLink() {
			return m_PlayerLink;
		}

		/**
		 * Needs a birthdate longer than four characters in MM/dd/yyyy form, and returns 0
		 * otherwise. It subtracts the birth year from the current year and takes one off if this
		 * year's birthday has not come yet. Someone born in month 10 of a year 34 years back, with
		 * the current month 3, gives 34 - 1 = 33.
		 */
		public int getAge() {
			int age = 0;
			String birthYears = getBirthDate();
			if (birthYears != null && birthYears.length() > 4) {
				Date born = Utils.DateTime.parseDate(birthYears, "MM/dd/yyyy");

				GregorianCalendar cal = new GregorianCalendar();
				int y = cal.get(Calendar.YEAR);
				int m = cal.get(Calendar.MONTH);
				int d = cal.get(Calendar.DAY_OF_MONTH);

				cal.setTime(born);
				int bornY = cal.get(Calendar.YEAR);
				int bornM = cal.get(Calendar.MONTH);
				int bornD = cal.get(Calendar.DAY_OF_MONTH);

				age = y - bornY;
				// Calendar.MONTH is zero-based on both sides, so the comparison is still correct.
				if (m < bornM || (m == bornM && d < bornD)) {
					age--;
				}
			}

			return age;
		}

		/**
		 * A position such as "DE/LB" is split at the first '/', and it matches if either half maps
		 * to the type. An empty or missing position matches only SpecialTeams, and unknown codes
		 * also fall to SpecialTeams through getType. Game.getInstance() must be set.
		 */
		public boolean isPlayerType(PlayerType type) {
			boolean result = false;
			if (m_Position != null && m_Position.length() > 0) {
				int seperator = m_Position.indexOf('/');
				if (seperator >= 0) {
					if (Game.getInstance().getType(m_Position.substring(0, seperator)) == type
							|| Game.getInstance().getType(m_Position.substring(seperator + 1)) == type) {
						result = true;
					}
				} else {
					if (Game.getInstance().getType(m_Position) == type) {
						result = true;
					}
				}
			} else {
				result = type == PlayerType.SpecialTeams;
			}

			return result;
		}

		/**
		 * Null data leaves every field unchanged. First and last names are read twice: the later
		 * reads of "firstName" and "lastName" run last and replace the values taken from "first"
		 * and "last".
		 */
		public void load(JSONObject data) {
			if (data != null) {
				m_FirstName = Utils.JSON.optString(data, "first", null);
				m_LastName = Utils.JSON.optString(data, "last", null);
				m_Name = Utils.JSON.optString(data, "name", null);
				m_Number = Utils.JSON.optString(data, "number", null);
				m_Position = Utils.JSON.optString(data, "position", null);

				m_Status = PlayerStatus.Unknown;
				String status = Utils.JSON.optString(data, "status", null);
				// Only the first character of the status string is used, so "S" maps to Started.
				if (status != null && status.length() > 0) {
					m_Status = PlayerStatus.forValue(status.charAt(0));
				}

				m_Key = Utils.JSON.optString(data, "key", null);
				m_Height = Utils.JSON.optString(data, "height", null);
				m_Weigth = Utils.JSON.optString(data, "weight", null);
				m_HeadShot = Utils.JSON.optString(data, "headshot", null);

				m_NumberValue = 0;
				if (m_Number != null && m_Number.length() > 0) {
					StringBuilder str = new StringBuilder();
					for (int i = 0; i < m_Number.length(); i++) {
						char c = m_Number.charAt(i);
						if (c >= '0' && c <= '9') {
							str.append(c);
						} else {
							m_NumberValue++;
						}
					}

					if (str.length() > 0) {
						// The digits are parsed as one integer, so "8" becomes 80 before any
						// suffix count is added.
						m_NumberValue += (Integer.parseInt(str.toString()) * 10);
					}
				}

				m_LastName = Utils.JSON.optString(data, "lastName", null);
				m_ShortBio = Utils.JSON.optString(data, "shortBio", null);
				m_LongBio = Utils.JSON.optString(data, "longBio", null);
				m_FirstName = Utils.JSON.optString(data, "firstName", null);
				m_Jersey = Utils.JSON.optString(data, "jersey", null);
				m_College = Utils.JSON.optString(data, "college", null);
				m_esbId = Utils.JSON.optString(data, "esbId", null);
				m_BirthDate = Utils.JSON.optString(data, "birthdate", null);
				m_Experience = Utils.JSON.optString(data, "experience", null);
				m_PlayerLink = Utils.JSON.optString(data, "playerLink", null);
			}
		}

		// --- Compare method for the Comparable interface ----------
		@Override
		public int compareTo(Player other) {
			return (m_NumberValue < other.m_NumberValue) ? -1 : ((m_NumberValue > other.m_NumberValue) ? 1 : 0);
		}
	}

	// ----- DEFINITIONS: Players
	public static class Players extends ArrayList<Player> {
		private static final long serialVersionUID = 1L;

		/**
		 * Selects the "home_players" or "visiting_players" path on the game host.
		 */
		public static String getUrl(boolean home) {
			return Game.makeUrl((home) ? "home_players" : "visiting_players");
		}

		// ---- construction ------------------------
		public Players() {
		}

		public Players(JSONArray list) {
			load(list);
		}

		// ------ Load ---------------------------------------
		public void load(JSONArray list) {
			clear();

			int count = 0;
			if (list != null) {
				count = list.length();
			}

			for (int index = 0; index < count; index++) {
				JSONObject data = list.optJSONObject(index);
				if (data != null) {
					add(new Player(data));
				}
			}
		}
	}

	// ----- DEFINITIONS: Roster
	public static class Roster {
		protected Players m_HomePlayers;
		protected Players m_VisitingPlayers;

		// ---- construction ------------------------
		public Roster() {
			m_HomePlayers = null;
			m_VisitingPlayers = null;
		}

		public Roster(JSONObject data) {
			load(data);
		}

		public static String getName() {
			return "roster";
		}

		public static String getUrl() {
			return Game.makeUrl(getName());
		}

		public Players getHomeTeam() {
			return m_HomePlayers;
		}

		public Players getVisitingTeam() {
			return m_VisitingPlayers;
		}

		// ------ Load ---------------------------------------
		public void load(JSONObject data) {
			try {
				m_HomePlayers = new Players(data.optJSONArray("home_players"));
				m_VisitingPlayers = new Players(data.optJSONArray("visiting_players"));

				Collections.sort(m_HomePlayers); // sort players by number
				Collections.sort(m_VisitingPlayers);
			} catch (Exception e) {

			}
		}
	}

	// ----- DEFINITIONS: VideoLink
	public static class VideoLink {
		protected String m_Guid;

		// ---- construction ------------------------
		public VideoLink() {
		}

		public VideoLink(JSONObject data) {
			load(data);
		}

		public String getGuid() {
			return m_Guid;
		}

		public void load(JSONObject data) {
			if (data != null) {
				m_Guid = Utils.JSON.optString(data, "camera_guid", null);
			}
		}
	};

	// ----- DEFINITIONS: VideoLinks
	public static class VideoLinks extends ArrayList<VideoLink> {
		private static final long serialVersionUID = 951707116212940404L;

		// ---- construction ------------------------
		public VideoLinks() {
		}

		public VideoLinks(JSONArray list) {
			load(list);
		}

		// ------ Load ---------------------------------------
		public void load(JSONArray list) {
			clear();

			int count = 0;
			if (list != null) {
				count = list.length();
			}

			for (int index = 0; index < count; index++) {
				JSONObject data = list.optJSONObject(index);
				if (data != null) {
					add(new VideoLink(data));
				}
			}
		}
	}

	// ----- DEFINITIONS: VideoFeed
	public static class VideoFeed {
		protected String m_Guid;
		protected String m_Name;
		protected String m_Description;
		protected String m_VideoUrl;
		protected String m_ThumbUrl;
		protected int m_Delay;
		protected VideoLinks m_VideoLinks;

		// ---- construction ------------------------
		public VideoFeed() {
		}

		public VideoFeed(JSONObject data) {
			load(data);
		}

		public String getGuid() {
			return m_Guid;
		}

		public String getName() {
			return m_Name;
		}

		public String getDescription() {
			return m_Description;
		}

		public String getVideoUrl() {
			return m_VideoUrl;
		}

		public String getThumbUrl() {
			return m_ThumbUrl;
		}

		public int getDelay() {
			return m_Delay;
		}

		public VideoLinks getVideoLinks() {
			return m_VideoLinks;
		}

		/**
		 * Depends on load having run, since only load creates m_VideoLinks. It is true when the
		 * JSON supplied "links" or when Play.setMultiVideoFeed assigned them.
		 */
		public boolean isMulti() {
			return m_VideoLinks.size() > 0;
		}

		// ------ Load ---------------------------------------
		public void load(JSONObject data) {
			if (data != null) {
				m_Guid = Utils.JSON.optString(data, "camera_guid", null);
				m_Name = Utils.JSON.optString(data, "name", null);
				m_Description = Utils.JSON.optString(data, "description", null);
				if (data.has("url")) {
					m_VideoUrl = Utils.JSON.optString(data, "url", null);
				} else {
					m_VideoUrl = Utils.JSON.optString(data, "video_url", null);
				}
				m_ThumbUrl = Utils.JSON.optString(data, "thumb_url", null);
				m_Delay = data.optInt("delay", 0);

				// Always a list, possibly empty, so getVideoLinks().size() is safe after load.
				m_VideoLinks = new VideoLinks(data.optJSONArray("links"));

				if (m_Guid == null) {
					m_Guid = m_Name;
				}
			}
		}
	};

	// ----- DEFINITIONS: VideoFeeds
	public static class VideoFeeds extends ArrayList<VideoFeed> {
		private static final long serialVersionUID = 1L;

		// ---- construction ------------------------
		public VideoFeeds() {
		}

		public VideoFeeds(JSONArray list) {
			load(list);
		}

		// ------ Load ---------------------------------------
		public void load(JSONArray list) {
			clear();

			int count = 0;
			if (list != null) {
				count = list.length();
			}

			for (int index = 0; index < count; index++) {
				JSONObject data = list.optJSONObject(index);
				if (data != null) {
					add(new VideoFeed(data));
				}
			}
		}
	}

	// ---- member variables --------------------
	protected static Game g_Instance = null;
	protected GameInfo m_GameInfo = null;
	protected GameSummary m_Summary = null;
    protected GameSummary2 m_Summary2 = null;
	protected Clock m_Clock = null;
	protected Plays m_RecentPlays = null;
	/**
	 * Kept as raw JSON from the "game_stats" key; this class does not parse it further.
	 */
	protected JSONObject gameStats = null;
	protected WebSocket m_WebSocket;
	/**
	 * One of the SocketStatus codes. It is written on connect, reconnect and exit, and read by
	 * updateStatus.
	 */
	protected int m_WebSocketStatus;
	/**
	 * Built lazily on the first getType call.
	 */
	Map<String, PlayerType> m_PlayerTypes = null;

	/**
	 * Host and path are joined by plain concatenation, so any separator must already end the host
	 * string. Returns null when there is no environment or the host is empty; loadData checks for
	 * that.
	 */
	public static String makeUrl(String part) {
        Environments.Environment env = Environments.getInstance().getEnvironment();
		if (env != null && env.getGameHost() != null && env.getGameHost().length() > 0) {
			return env.getGameHost().concat(part);
		}
	  	
		return null;
	}

	/**
	 * Same join for the notify host; start uses it to form the WebSocket URL from "ws".
	 */
	protected static String makeNotifyUrl(String part) {
        Environments.Environment env = Environments.getInstance().getEnvironment();
		if (env != null && env.getNotifyHost() != null && env.getNotifyHost().length() > 0) {
			return env.getNotifyHost().concat(part);
		}
	  	
		return null;
	}

	// --- construction ---------------------
	public Game(Context context) {
		super(context);

		m_GameInfo = null;
		m_Summary = null;
        m_Summary2= null;
		m_Clock = null;
		m_RecentPlays = null;
		gameStats = null;

		initLoadable();
	}

	@Override
	protected Class<Listener> getListenerClass() {
		return Game.Listener.class;
	}

	public GameInfo getGameInfo() {
		return m_GameInfo;
	}

	public GameSummary getSummary() {
		return m_Summary;
	}

    public GameSummary2 getSummary2() {
        return m_Summary2;
    }

	public Clock getClock() {
		return m_Clock;
	}

	public Plays getRecentPlays() {
		return m_RecentPlays;
	}

	public JSONObject getGameStats() {
		return gameStats;
	}

	public String getLiveVideoUrl() {
		if (m_GameInfo != null) {
			return m_GameInfo.getLiveVideoUrl();
		}

		return null;
	}

	public String getRedzoneVideoUrl() {
		if (m_GameInfo != null) {
			return m_GameInfo.getRedzoneVideoUrl();
		}

		return null;
	}

    public String getVideoUrl(String name) {
        if (m_GameInfo != null) {
            return m_GameInfo.getVideoUrl(name);
        }

        return null;
    }
    
	public String getCurrentStateSummary() {
		return "";
	}

	public Team getHomeTeam() {
		if (m_GameInfo != null) {
			return m_GameInfo.getHomeTeam();
		}

		return null;
	}

	public Team getVisitingTeam() {
		if (m_GameInfo != null) {
			return m_GameInfo.getVisitingTeam();
		}

		return null;
	}

	/**
	 * Before any summary has arrived this reports Pregame rather than Unknown.
	 */
	public Phase getPhase() {
		if (m_Summary != null) {
			return m_Summary.getPhase();
		}

		return Phase.Pregame;
	}

	@Override
	public void activate() {
		super.activate();
	}

	@Override
	public void deactivate() {
		super.deactivate();
	}

	/**
	 * refresh - data is given option to refresh
	 */
	@Override
	public void refresh() {
		super.refresh();
		loadAll();
	}

	/**
	 * clear - clear data when closing
	 */
	@Override
	public void clear() {
		super.clear();
		exit();
	}

	// ----- Activity overrides
	@Override
	public void onStart() {
		super.onStart();
	}

	/**
	 * Closes the socket. A later start(), directly or through initOnline(true), opens a new one
	 * and reloads.
	 */
	@Override
	public void onStop() {
		super.onStop();
		exit();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	/**
	 * initFromStorage - data can be loaded to initial state from persistent
	 * storage, if necessary
	 */
	@Override
	public void initFromStorage() {
		super.initFromStorage();
	}

	/**
	 * initOnline - allows data to know that it is online
	 */
	@Override
	public void initOnline(boolean online) {
		super.initOnline(online);
		if (online) {
			start();
		}
	}

	/**
	 * Does nothing while a socket exists, so repeated calls neither open a second connection nor
	 * reload. If no notify URL is configured, the HTTP loads still run but isStarted stays false,
	 * so the next start loads again.
	 */
	public void start() {
		CyneTorLog.d(this, "Data start");

		if (m_WebSocket == null) {
			String url = makeNotifyUrl("ws");
			if (url != null) {
				// Connecting is set before connect so that updateStatus counts the socket as
				// loading until onConnect marks it Connected.
				m_WebSocketStatus = SocketStatus.Connecting;
				m_WebSocket = new WebSocket(URI.create(url), this, null);
				m_WebSocket.connect();
				notifyListenersOnUiThread("onSocketStatusChanged");

				updateStatus();
			}

			loadAll();
			updateStatus();
		}
	}

	/**
	 * Sets the field to null before disconnecting. The onDisconnect that follows then finds no
	 * socket, and reConnect schedules nothing.
	 */
	public void exit() {
		CyneTorLog.d(this, "Data Exit");
		if (m_WebSocket != null) {
			WebSocket socket = m_WebSocket;
			m_WebSocket = null;
			socket.disconnect();

			// The status goes back to Unknown, but updateStatus is not called here, so the overall
			// status is not recomputed.
			m_WebSocketStatus = SocketStatus.Unknown;
		}
	}

	/**
	 * ClearData - clears all loaded game data structures
	 */
	public void ClearData() {
		CyneTorLog.d(this, "Clear data");
		m_GameInfo = null;
		m_Summary = null;
        m_Summary2= null;
		m_RecentPlays = null;
		gameStats = null;
	}

	/**
	 * Reports only whether a socket object exists, not whether it is connected.
	 */
	public boolean isStarted() {
		return m_WebSocket != null;
	}

	// ----- static functions
	public static String formatClock(String clock) {
		if (clock == null) {
			return null;
		}

		int clockSize = clock.length();
		if (clockSize == 1) {
			clock = " :0" + clock;
		} else if (clockSize == 2) {
			clock = " :" + clock;
		}

		return clock;
	}

	// ----- generic instance interface
	public static Game initInstance(Context context) {
		g_Instance = new Game(context);
		return g_Instance;
	}

	public static void clearInstance() {
		g_Instance = null;
	}

	public static Game getInstance() {
		return g_Instance;
	}

	// ---- generic load management ------------------

	// --- loadable class - manages loading of a data item of specific type
	private abstract class Loadable {
		public boolean m_AutoLoad = false;
		public int m_Status = Status.Unknown;

		public Loadable(boolean value) {
			m_AutoLoad = value;
		}

		// load method - must be overriden by the derived loadable classes
		public abstract void load(JSONObject data, Object clientData) throws JSONException;
	}

	// --- data loader map ------------------------------------------------------------
	Map<String, Loadable> m_LoadMap = new HashMap<String, Loadable>();

	// --- loadable initializer ---------------------------------------------------
	private void initLoadable() {
		// The guard keeps the map from being filled twice.
		if (m_LoadMap.isEmpty()) {
			// reset loadable
			m_LoadMap.put("reset", new Loadable(false) {
				public void load(JSONObject data, Object clientData) {
					ClearData();
					notifyListenersOnUiThread("onGameChanged");
					notifyListenersOnUiThread("onDrivesChanged");
					notifyListenersOnUiThread("onRecentPlaysChanged");
					notifyListenersOnUiThread("onHighlightsChanged");
					notifyListenersOnUiThread("onGameStatsChanged");
				}
			});

			// updates loadable
			m_LoadMap.put("update", new Loadable(false) {
				public void load(JSONObject data, Object clientData) {
					checkUpdate(data);
				}
			});

			// request loadable
			m_LoadMap.put("request", new Loadable(false) {
				public void load(JSONObject data, Object clientData) {
					checkRequest(data);
				}
			});

			// game info
			m_LoadMap.put(GameInfo.getName(), new Loadable(true) {
				public void load(JSONObject data, Object clientData) {
					// Reads the object under its own key; a missing key produces a GameInfo with
					// null fields.
					m_GameInfo = new GameInfo(data.optJSONObject(GameInfo.getName()));

					notifyListenersOnUiThread("onGameChanged");
				}
			});

			// clock
			m_LoadMap.put(Clock.getName(), new Loadable(true) {
				public void load(JSONObject data, Object clientData) {
					m_Clock = new Clock(data.optJSONObject(Clock.getName()));
					notifyListenersOnUiThread("onClockChanged");
				}
			});

			// summary
			m_LoadMap.put(GameSummary.getName(), new Loadable(true) {
				public void load(JSONObject data, Object clientData) {
					// A missing key produces a summary with a null phase, as GameSummary.load
					// shows.
					m_Summary = new GameSummary(data.optJSONObject(GameSummary.getName()));
					notifyListenersOnUiThread("onGameChanged");
				}
			});

            // summary 2
            m_LoadMap.put(GameSummary2.getName(), new Loadable(true) {
                public void load(JSONObject data, Object clientData) {
                    m_Summary2 = new GameSummary2(data.optJSONObject(GameSummary2.getName()));
                    notifyListenersOnUiThread("onGameChanged");
                }
            });

			// RecentPlays data
			m_LoadMap.put(Plays.getRecentPlaysName(), new Loadable(true) {
				public void load(JSONObject data, Object clientData) {
					// Reads the capitalised "Plays" array even when routed by "recent_plays". A
					// string in clientData replaces the callback name, which is how a
					// play_in_progress refresh fires onPlayInProgress instead of
					// onRecentPlaysChanged.
					m_RecentPlays = new Plays(data.optJSONArray("Plays"));

					String api;
					if (clientData != null && clientData instanceof String) {
						api = (String) clientData;
					} else {
						api = "onRecentPlaysChanged";
					}

					notifyListenersOnUiThread(api);
				}
			});

			m_LoadMap.put("game_stats", new Loadable(true) {
				public void load(JSONObject data, Object clientData) {
					// Stores the raw "game_stats" object; it is null when the key is absent.
					gameStats = data.optJSONObject("game_stats");
					notifyListenersOnUiThread("onGameStatsChanged");
				}
			});
		}
	}

	// --- loadAll - loads all auto loaded items ---------------------------------
	protected void loadAll() {
		// HashMap iteration order is unspecified, so the requests are queued in no fixed order.
		// The "clock" entry is skipped inside loadData.
		for (Map.Entry<String, Loadable> entry : m_LoadMap.entrySet()) {
			if (entry.getValue().m_AutoLoad) {
				loadData(entry.getKey(), entry.getValue());
			}
		}
	}

	// --- checkUpdate - checks for update data and triggers required loading ----------------------------
	protected void checkUpdate(JSONObject data) {
		// A "resource" field takes priority over "game_data". Resource names are compared ignoring
		// case, while game_data names must match an enum constant exactly.
		JSONObject update = data.optJSONObject("update");
		if (update != null) {
			if (update.has("resource")) {
				String resource = update.optString("resource");
				if (resource != null) {
					if (resource.compareToIgnoreCase("orders") == 0) {
						notifyListenersOnUiThread("onOrdersUpdated");
					} else if (resource.compareToIgnoreCase("tickets") == 0) {
						notifyListenersOnUiThread("onTicketsChanged");
					} else if (resource.compareToIgnoreCase("loyalty") == 0) {
						notifyListenersOnUiThread("onLoyaltyUpdated");
					} else if (resource.compareToIgnoreCase("ui_config") == 0) {
						notifyListenersOnUiThread("onUIConfigUpdated");
					} else if (resource.compareToIgnoreCase("environment") == 0) {
						notifyListenersOnUiThread("onEnvironmentUpdated");
					} else if (resource.compareToIgnoreCase("navigation") == 0) {
						notifyListenersOnUiThread("onNavigationRequest", update.optJSONObject("data"));
					} else if (resource.compareToIgnoreCase("user_location") == 0) {
						notifyListenersOnUiThread("onUserLocationChanged", update);
					} else if (resource.compareToIgnoreCase("light_show") == 0) {
						notifyListenersOnUiThread("onLightShowChanged", update);
					}
				}
			} else if (update.has("game_data")) {
				String value = Utils.JSON.optString(update, "game_data", null);
				try {
					// Enum.valueOf throws on a null or unknown name, and the empty catch then
					// ignores the whole update.
					GameServerUpdateTypes updateType = Enum.valueOf(GameServerUpdateTypes.class, value);
					switch (updateType) {
						case recent_plays:
							// Only recent plays are refetched here. Highlights and roster updates
							// just notify, leaving listeners to fetch the data.
							refreshData(Plays.getRecentPlaysName());
							break;
						case play_in_progress:
							refreshData(Plays.getRecentPlaysName(), "onPlayInProgress");
							break;
						case highlights:
							notifyListenersOnUiThread("onHighlightsChanged");
							break;
						case roster: // notify listeners about the change, so they refresh the roster data
							notifyListenersOnUiThread("onRosterChanged");
							break;
						case visiting_players:
						case home_players:
							// no action needed
							break;
						default:
							break;
					}
				} catch (Exception e) {

				}
			}
		}
	}

	// --- checkRequest - checks for request data and triggers required loading ----------------------------
	protected void checkRequest(JSONObject data) {
		// Handles server requests for client data. Only "user_location" and "beacon_strength" are
		// recognised, and anything else is ignored.
		JSONObject request = data.optJSONObject("request");
		if (request != null) {
			if (request.has("resource")) {
				String resource = request.optString("resource");
				if (resource != null) {
					if (resource.compareToIgnoreCase("user_location") == 0) {
						notifyListenersOnUiThread("onRequestLocation");
					} else if (resource.compareToIgnoreCase("beacon_strength") == 0) {
						notifyListenersOnUiThread("onRequestBeaconStrength", request);
					}
				}
			}
		}
	}

	// --- explicit data load for given key trigerred by given loader -----------------------------
	public void loadData(String key, Loadable loadTask) {

		String url;

		// The clock has no HTTP resource. The method returns before touching the loadable's
		// status, so the clock never counts as loading.
		if (key.compareToIgnoreCase("clock") != 0) {
			url = makeUrl(key);
		} else {
			return; // the clock is not loaded over http
		}

		// makeUrl returns null when no game host is configured; that marks the load Failed without
		// sending a request.
		if (url != null && url.length() != 0) {
			// Set before queuing so that updateStatus counts this resource as loading until its
			// response arrives.
			loadTask.m_Status = Status.Loading; // loading

			// construct request - make sure the loadable remains key so we find it later
			Http.JsonRequest request = new Http.JsonRequest(makeUrl(key), null,
					new Response.Listener<Http.ObjectQueryResponse>() {
						@Override
						public void onResponse(Http.ObjectQueryResponse response) {
							didLoadData(response);
						}
					});

			// The key is carried on the request so that didLoadData can find this loadable and
			// update its status.
			request.setClientData(key);
			Requests.getInstance().getQueue().add(request);
		} else {
			// updateStatus is not called here, and a Failed loadable does not count as an error
			// there anyway.
			loadTask.m_Status = Status.Failed; // error
		}
	}

	// --- did loadData - handles load and acknowledge ----------------------------------------------------
	protected void didLoadData(Http.ObjectQueryResponse data) {
		// convert response into data object
		JSONObject res = null;
		if (data.getResponseCode() == HttpURLConnection.HTTP_OK) {
			res = data.getObject();
		}

		if (res != null) {
			acknowledgeData(res);
		}

		// get key from client data and retrieve actual loadable
		String key = (String) data.getRequest().getClientData();
		Loadable task = m_LoadMap.get(key);
		if (task != null) {
			task.m_Status = (res != null) ? Status.Succeeded : Status.Failed; // success : error
			updateStatus();
		}
	}

	// --- refresh - explicit refresh for given key ----------------------
	public void refreshData(String key) {
		refreshData(key, null);
	}

	// --- refresh data for given key and call back parameter --------------------------------------
	public void refreshData(String key, Object clientData) {

		// construct request - the call back parameter is passed on as client data
		Http.JsonRequest request = new Http.JsonRequest(makeUrl(key), null,
				new Response.Listener<Http.ObjectQueryResponse>() {
					@Override
					public void onResponse(Http.ObjectQueryResponse response) {
						didRefreshData(response);
					}
				});

		// For recent plays this is the callback name the loadable will fire, or null for the
		// default.
		request.setClientData(clientData);
		Requests.getInstance().getQueue().add(request);
	}

	// --- did refreshData - handles reload and acknowledge ----------------------------------------------------
	protected void didRefreshData(Http.ObjectQueryResponse data) {
		// convert response into data object
		JSONObject res = null;
		if (data.getResponseCode() == HttpURLConnection.HTTP_OK) {
			res = data.getObject();
		}

		if (res != null) {
			acknowledgeData(res, data.getRequest().getClientData());
		}
	}

	// ---- updateStatus -----------------------------------------
	protected void updateStatus() {
		int loading = 0;
		int success = 0;
		int error = 0;

		// update loadable status
		for (Loadable loadable : m_LoadMap.values()) {
			if (loadable.m_AutoLoad) {
				switch (loadable.m_Status) {
					case Status.Loading: // loading
						loading++;
						break;

					default:
						break;
				}
			}
		}

		// update status from socket status
		switch (m_WebSocketStatus) {
			case SocketStatus.Connecting:
				loading++;
				break;

			case SocketStatus.Connected:
				success++;
				break;

			case SocketStatus.Failed:
				error++;
				break;

			case SocketStatus.Reconnecting:
				loading++;
				break;

			default:
				break;
		}

		// set status: 4 error, 2 loading, 3 success
		if (error > 0) {
			setStatus(Status.Failed);
		} else if (loading > 0) {
			setStatus(Status.Loading);
		} else if (success > 0) {
			setStatus(Status.Succeeded);
		}
	}

	// ---- acknowledgeData - handles loaded data ------------------------------------------
	protected String acknowledgeData(JSONObject data) {
		return acknowledgeData(data, null);
	}

	/**
	 * Synchronized so that loads arriving from socket messages and HTTP responses do not
	 * interleave. Only the first key returned by keys() picks the handler, and any further keys
	 * are ignored. A top-level "Plays" key with no entry of its own is handled as recent plays.
	 * Exceptions thrown by a handler are swallowed, and the key is still returned.
	 */
	protected String acknowledgeData(JSONObject data, Object clientData) {
		String key = null;

		synchronized (this) {

			// find data handler and update record
			try {
				Iterator<String> iter = data.keys();
				if (iter.hasNext()) {
					key = iter.next();
				}

				if (key != null) {
					CyneTorLog.d(this, String.format("Got key: %s", key));

					Loadable task = m_LoadMap.get(key);
					if (task == null && key.equalsIgnoreCase("Plays")) {
						task = m_LoadMap.get(Plays.getRecentPlaysName());
					}

					if (task != null) {
						task.load(data, clientData);
					}
				}
			} catch (Exception e) {

			}
		}

		// return found key
		return key;
	}

	// ---- socket status
	public int getSocketStatus() {
		return m_WebSocketStatus;
	}

	// ---- socket operations -----------------------------------------------------------------------
	protected void reConnect() {
		CyneTorLog.d(this, "Try websocket reconnect");

		if (m_WebSocket != null) {

			final Timer timer = new java.util.Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					// trying to reconnect
					timer.cancel();
					WebSocket socket = m_WebSocket;
					if (socket != null) {
						m_WebSocketStatus = SocketStatus.Reconnecting;
						socket.connect();
						notifyListenersOnUiThread("onSocketStatusChanged");

						updateStatus();
					}
				}
			}, 5000);
		}
	}

	// --- WebSocket Handler ---------------------------
	@Override
	public void onConnect() {
		// Ignores the event once exit has cleared the socket. Otherwise it first sends "ClientId="
		// followed by the user's UUID, when one exists, and then marks the socket Connected.
		if (m_WebSocket != null) {
			String clientId = User.getInstance().getUserUUID();
			if (clientId != null) {
				m_WebSocket.send("ClientId=" + clientId);
			}

			m_WebSocketStatus = SocketStatus.Connected;
			notifyListenersOnUiThread("onSocketStatusChanged");

			updateStatus();
		}
	}

	@Override
	public void onMessage(String message) {
		try {
			acknowledgeData(JSONObjectInstrumentation.init(message));
		} catch (Exception e) {

		}
	}

	@Override
	public void onMessage(byte[] data) {

	}

	/**
	 * Every disconnect, including one started by the server, triggers a delayed reconnect while
	 * the socket field is still set.
	 */
	@Override
	public void onDisconnect(int code, String reason) {
		reConnect();
	}

	@Override
	public void onError(Exception error) {
		reConnect();
	}

	// ---- player type management -------------------------------------------------

	public PlayerType getType(String code) {
		if (m_PlayerTypes == null) {
			m_PlayerTypes = new HashMap<String, PlayerType>();

			// offence
			m_PlayerTypes.put("C", PlayerType.Offence);
			m_PlayerTypes.put("G", PlayerType.Offence);
			m_PlayerTypes.put("T", PlayerType.Offence);
			m_PlayerTypes.put("QB", PlayerType.Offence);
			m_PlayerTypes.put("RB", PlayerType.Offence);
			m_PlayerTypes.put("FB", PlayerType.Offence);
			m_PlayerTypes.put("TE", PlayerType.Offence);
			m_PlayerTypes.put("WR", PlayerType.Offence);

			// defence
			m_PlayerTypes.put("DT", PlayerType.Defence);
			m_PlayerTypes.put("DE", PlayerType.Defence);
			m_PlayerTypes.put("MLB", PlayerType.Defence);
			m_PlayerTypes.put("OLB", PlayerType.Defence);
			m_PlayerTypes.put("LB", PlayerType.Defence);
			m_PlayerTypes.put("CB", PlayerType.Defence);
			m_PlayerTypes.put("S", PlayerType.Defence);

			// special teams
			m_PlayerTypes.put("K", PlayerType.SpecialTeams);
			m_PlayerTypes.put("H", PlayerType.SpecialTeams);
			m_PlayerTypes.put("LS", PlayerType.SpecialTeams);
			m_PlayerTypes.put("P", PlayerType.SpecialTeams);
			m_PlayerTypes.put("KOS", PlayerType.SpecialTeams);
			m_PlayerTypes.put("PR", PlayerType.SpecialTeams);
			m_PlayerTypes.put("KR", PlayerType.SpecialTeams);
		}

        return m_PlayerTypes.containsKey(code) ? m_PlayerTypes.get(code) : PlayerType.SpecialTeams;
	}

	// ----- Sample Data - for tests and showcase
	public static JSONObject getSampleData() {
		JSONObject sample = null;
		try {
			sample = JSONObjectInstrumentation.init("{\n" + "	\"team_matchup\" : [\n"
					+ "		{ \"name\":\"PTS\", \"score_dimension\":\"PPG.AVG.\", \"visiting\" : { \"score\":102}, \"home\" : { \"score\":118} },\n"
					+ "		{ \"name\":\"AST\", \"score_dimension\":\"APG.AVG.\", \"visiting\" : { \"score\":20 }, \"home\" : { \"score\":24 } },\n"
					+ "		{ \"name\":\"DEP\", \"score_dimension\":\"APG.AVG.\", \"visiting\" : { \"score\":34 }, \"home\" : { \"score\":27 } },\n"
					+ "		{ \"name\":\"PTS\", \"score_dimension\":\"XYZ.AVG.\", \"visiting\" : { \"score\":6  }, \"home\" : { \"score\":8  } }\n"
					+ "	],\n" + "	\"game_stats\" : [\n"
					+ "		{ \"name\":\"AST\", \"score_dimension\":\"AST.AVG.\", \"visiting\" : { \"score\":150}, \"home\" : { \"score\":223} },\n"
					+ "		{ \"name\":\"EPS\", \"score_dimension\":\"EPS.AVG.\", \"visiting\" : { \"score\":3  }, \"home\" : { \"score\":5  } },\n"
					+ "		{ \"name\":\"BBQ\", \"score_dimension\":\"BBQ.AVG.\", \"visiting\" : { \"score\":210}, \"home\" : { \"score\":156} },\n"
					+ "		{ \"name\":\"LTR\", \"score_dimension\":\"LTR.AVG.\", \"visiting\" : { \"score\":120}, \"home\" : { \"score\":168} },\n"
					+ "		{ \"name\":\"QRT\", \"score_dimension\":\"QTR.AVG.\", \"visiting\" : { \"score\":135}, \"home\" : { \"score\":87 } },\n"
					+ "		{ \"name\":\"MQS\", \"score_dimension\":\"MQS.AVG.\", \"visiting\" : { \"score\":14 }, \"home\" : { \"score\":25 } }\n"
					+ "	],\n" + "	\"team_leaders\" : [\n"
					+ "		{ \"name\":\"PTS\", \"score_dimension\":\"PTS\", \"visiting\" : { \"score\":102,  \"player\" : { \"name\":\"Alan Reed\",      \"icon\":\"sample_team_leader.png\"}}, \"home\" : { \"score\":118,  \"player\" : { \"name\":\"Owen Marsh\",    \"icon\":\"sample_team_leader.png\"}}},\n"
					+ "		{ \"name\":\"AST\", \"score_dimension\":\"AST\", \"visiting\" : { \"score\":23,   \"player\" : { \"name\":\"Ivan Cole\",      \"icon\":\"sample_team_leader.png\"}}, \"home\" : { \"score\":32,   \"player\" : { \"name\":\"Leo Hart\",      \"icon\":\"sample_team_leader.png\"}}},\n"
					+ "		{ \"name\":\"REB\", \"score_dimension\":\"REB\", \"visiting\" : { \"score\":3.14, \"player\" : { \"name\":\"Nora Reed\",      \"icon\":\"sample_team_leader.png\"}}, \"home\" : { \"score\":4.20, \"player\" : { \"name\":\"Tobi\",          \"icon\":\"sample_team_leader.png\"}}},\n"
					+ "		{ \"name\":\"SSW\", \"score_dimension\":\"SSW\", \"visiting\" : { \"score\":24,   \"player\" : { \"name\":\"Ray Lane\",       \"icon\":\"sample_team_leader.png\"}}, \"home\" : { \"score\":28,   \"player\" : { \"name\":\"Kiro\",          \"icon\":\"sample_team_leader.png\"}}}\n"
					+ "	],\n" + "	\"scores\" : [\n"
					+ "		{ \"name\":\"1\", \"visiting\" : { \"score\":27 }, \"home\" : { \"score\":26 } },\n"
					+ "		{ \"name\":\"2\", \"visiting\" : { \"score\":18 }, \"home\" : { \"score\":27 } },\n"
					+ "		{ \"name\":\"3\", \"visiting\" : { \"score\":25 }, \"home\" : { \"score\":18 } },\n"
					+ "		{ \"name\":\"4\", \"visiting\" : { \"score\":31 }, \"home\" : { \"score\":24 } },\n"
					+ "		{ \"name\":\"T\", \"visiting\" : { \"score\":101}, \"home\" : { \"score\":108} }\n" + "	]\n" + "}");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return sample;
	}
};
