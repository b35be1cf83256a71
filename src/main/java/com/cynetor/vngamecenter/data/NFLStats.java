/*
 * Fetches NFL game scores with an OAuth-signed JSON search request against the current
 * environment's cluster host and holds them as a parsed List. The request is issued only once the
 * environment, an auth provider and an Unknown status are all present, and each user status change
 * retries it. activate must be called to register that user listener. didLoad then parses the
 * response and sets the status to Succeeded or Failed. Parsing walks hits.hits[]._source into
 * NFLItem objects, each of which nests a game, its two teams and a score.
 */
package com.cynetor.vngamecenter.data;

import android.content.Context;

import com.android.volley.Response;
import com.cynetor.vncore.data.Configs;
import com.cynetor.vncore.data.DataActivity;
import com.cynetor.vncore.data.Environments;
import com.cynetor.vncore.data.User;
import com.cynetor.vncore.data.http.Http;
import com.cynetor.vncore.data.http.OAuth;
import com.cynetor.vncore.data.http.Requests;
import com.cynetor.vncore.utils.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class NFLStats extends DataActivity {
	// Members
	protected static NFLStats g_Instance = null;

	/**
	 * Registered in activate and removed in deactivate, so user status changes only trigger load
	 * between those calls.
	 */
	protected User.Listener m_UserListener = new User.Listener() {
		@Override
		public void onStatusChanged() {
			load();
		}
	};
	/**
	 * Set while a request is queued and reset to null when didLoad runs.
	 */
	protected Http.JsonRequest m_Request = null;
	/**
	 * Stays null until the first response and becomes null again if a response has no JSON object.
	 */
	protected List m_List = null;

	public NFLStats(Context context) {
		super(context);
	}

	// Override
	public void activate() {
		super.activate();

		User.getInstance().addListener(m_UserListener);
	}

	public void deactivate() {
		super.deactivate();
		User.getInstance().removeListener(m_UserListener);
	}

	public void clear() {
		super.clear();
	}

	protected void load() {
		Environments.Environment env = Environments.getInstance().getEnvironment();
		String baseUrl = env != null ? env.getESClusterHost() : null;
		OAuth authProvider = User.getInstance().getUserAuthProvider();

		// The Unknown check means the request is sent at most once from that status:
		// setStatus(Loading) below moves the status off Unknown, so later user status changes do
		// nothing.
		if (m_Status == Status.Unknown && baseUrl != null && authProvider != null) {
			// baseUrl is concatenated directly, so it must end with a slash for the path to be
			// well formed.
			String url = String.format("%snfl/scores/_search?size=100", baseUrl);

			m_Request = new Http.JsonRequest(url, authProvider, new Response.Listener<Http.ObjectQueryResponse>() {
				@Override
				public void onResponse(Http.ObjectQueryResponse response) {
					didLoad(response);
				}
			});

			// The status is set to Loading only after the request is queued, and only when every
			// precondition held; otherwise the status stays as it was.
			Requests.getInstance().getQueue().add(m_Request);
			setStatus(Status.Loading);
		}
	}

	protected void didLoad(Http.ObjectQueryResponse response) {
		m_Request = null;
		// A null response or one with no object gives a null list and Failed. An object with no
		// hits gives an empty list, which still counts as Succeeded.
		m_List = List.fromJSON(response != null ? response.getObject() : null);
		setStatus(m_List != null ? Status.Succeeded : Status.Failed);
	}

	public List getList() {
		return m_List;
	}

	// Static
	public static NFLStats initInstance(Context context) {
		// Each call replaces the previous instance without deactivating it, so a caller should
		// deactivate the old one first to drop its user listener.
		g_Instance = new NFLStats(context);

		return g_Instance;
	}

	public static void clearInstance() {
		g_Instance = null;
	}

	public static NFLStats getInstance() {
		return g_Instance;
	}

	// Item
	public static class NFLItemTeamScore {
		protected String m_PointTotal;
		protected String m_PointQ1;
		protected String m_PointQ2;
		protected String m_PointQ3;
		protected String m_PointQ4;
		protected String m_PointOT;
		protected String m_TimeoutsRemaining;

		/**
		 * A null data leaves every field null, so each getter here may return null.
		 */
		public NFLItemTeamScore(JSONObject data) {
			if (data != null) {
				m_PointTotal = Utils.JSON.optString(data, "pointTotal", null);
				m_PointQ1 = Utils.JSON.optString(data, "pointQ1", null);
				m_PointQ2 = Utils.JSON.optString(data, "pointQ2", null);
				m_PointQ3 = Utils.JSON.optString(data, "pointQ3", null);
				m_PointQ4 = Utils.JSON.optString(data, "pointQ4", null);
				m_PointOT = Utils.JSON.optString(data, "pointOT", null);
				m_TimeoutsRemaining = Utils.JSON.optString(data, "timeoutsRemaining", null);
			}
		}

		public String getPointTotal() {
			return m_PointTotal;
		}

		public String getPointQ1() {
			return m_PointQ1;
		}

		public String getPointQ2() {
			return m_PointQ2;
		}

		public String getPointQ3() {
			return m_PointQ3;
		}

		public String getPointQ4() {
			return m_PointQ4;
		}

		public String getPointOT() {
			return m_PointOT;
		}

		public String getTimeoutsRemaining() {
			return m_TimeoutsRemaining;
		}
	}

	public static class NFLItemScore {
		protected String m_Time;
		protected String m_YardsToGo;
		protected String m_YardLine;
		protected String m_Down;
		protected String m_Phase;
		protected String m_PossessionTeam;
		protected NFLItemTeamScore m_HomeTeamScore;
		protected NFLItemTeamScore m_VisitorTeamScore;

		public NFLItemScore(JSONObject data) {
			if (data != null) {
				m_Time = Utils.JSON.optString(data, "time", null);
				m_YardsToGo = Utils.JSON.optString(data, "yardsToGo", null);
				m_YardLine = Utils.JSON.optString(data, "yardline", null);
				m_Down = Utils.JSON.optString(data, "down", null);
				m_Phase = Utils.JSON.optString(data, "phase", null);
				m_PossessionTeam = Utils.JSON.optString(data, "possessionTeam", null);

				// The nested score objects are optional; when one is absent its getter returns
				// null rather than an empty score.
				if (data.optJSONObject("homeTeamScore") != null)
					m_HomeTeamScore = new NFLItemTeamScore(data.optJSONObject("homeTeamScore"));

				if (data.optJSONObject("visitorTeamScore") != null)
					m_VisitorTeamScore = new NFLItemTeamScore(data.optJSONObject("visitorTeamScore"));
			}
		}

		public String getTime() {
			return m_Time;
		}

		public String getYardsToGo() {
			return m_YardsToGo;
		}

		public String getYardLine() {
			return m_YardLine;
		}

		public String getDown() {
			return m_Down;
		}

		public String getPhase() {
			return m_Phase;
		}

		public String getPossessionTeam() {
			return m_PossessionTeam;
		}

		public NFLItemTeamScore getHomeTeamScore() {
			return m_HomeTeamScore;
		}

		public NFLItemTeamScore getVisitorTeamScore() {
			return m_VisitorTeamScore;
		}
	}

	public static class NFLItemTeam {
		protected String m_DisplayName;
		protected String m_Abbr;
		protected String m_TeamId;
		protected int m_Color;
		protected String m_LogoIconUrl;

		public NFLItemTeam(JSONObject data) {
			if (data != null) {
				m_DisplayName = Utils.JSON.optString(data, "displayName", null);
				m_Abbr = Utils.JSON.optString(data, "abbr", null);
				m_TeamId = Utils.JSON.optString(data, "teamId", null);
				// When the color is missing, the fallback passed to optHexColor is the opaque gray
				// 0xff555555.
				m_Color = Utils.JSON.optHexColor(data, "color", 0xff555555);
				m_LogoIconUrl = Utils.JSON.optString(data, "logo", null);
			}
		}

		public String getDisplayName() {
			return m_DisplayName;
		}

		public String getAbbr() {
			return m_Abbr;
		}

		public String getTeamId() {
			return m_TeamId;
		}

		public int getColor() {
			return m_Color;
		}

		public String getLogoIconUrl() {
			if (m_LogoIconUrl != null && m_LogoIconUrl.length() > 4 && m_LogoIconUrl.substring(0,4).compareToIgnoreCase("http") != 0)
				return Configs.getInstance().getConfig().getContentBaseUrl() + m_LogoIconUrl;

			return m_LogoIconUrl;
		}
	}

	public static class NFLItemGame {
		protected String m_GameKey;
		protected String m_GameTimeEastern;
		protected String m_GameDate;
		protected String m_GameTimeLocal;
		protected NFLItemTeam m_HomeTeam;
		protected NFLItemTeam m_VisitorTeam;
		protected NFLItemScore m_Score;
		protected NFLItemTeam m_PossessionTeam;

		/**
		 * data is dereferenced below without a null check, so callers must pass a non-null object;
		 * NFLItem only calls this when "game" is present.
		 */
		public NFLItemGame(JSONObject data) {
			m_GameKey = Utils.JSON.optString(data, "gamekey", null);
			m_GameTimeEastern = Utils.JSON.optString(data, "gameTimeEastern", null);
			m_GameDate = Utils.JSON.optString(data, "gameDate", null);
			m_GameTimeLocal = Utils.JSON.optString(data, "gameTimeLocal", null);

			if (data.optJSONObject("homeTeam") != null)
				m_HomeTeam = new NFLItemTeam(data.optJSONObject("homeTeam"));

			if (data.optJSONObject("visitorTeam") != null)
				m_VisitorTeam = new NFLItemTeam(data.optJSONObject("visitorTeam"));

			if (data.optJSONObject("score") != null)
				m_Score = new NFLItemScore(data.optJSONObject("score"));

			// The possession team is derived only when score, home team and visitor team all
			// parsed; otherwise getPossessionTeam returns null.
			if (m_Score != null && m_HomeTeam != null && m_VisitorTeam != null) {
				String team = m_Score.getPossessionTeam();

				// The match is case-insensitive on the home teamId. Score possessionTeam "abc"
				// with home teamId "ABC" yields the home team, and any other value yields the
				// visitor team. A missing possessionTeam or a missing home teamId falls back to
				// the home team.
				if (team != null) {
					if (m_HomeTeam.getTeamId() != null) {
						if (team.compareToIgnoreCase(m_HomeTeam.getTeamId()) == 0)
							m_PossessionTeam = m_HomeTeam;
						else
							m_PossessionTeam = m_VisitorTeam;
					} else
						m_PossessionTeam = m_HomeTeam;
				} else
					m_PossessionTeam = m_HomeTeam;
			}
		}

		public String getGameKey() {
			return m_GameKey;
		}

		public String getGameTimeEastern() {
			return m_GameTimeEastern;
		}

		public String getGameDate() {
			return m_GameDate;
		}

		public String getGameTimeLocal() {
			return m_GameTimeLocal;
		}

		public NFLItemTeam getHomeTeam() {
			return m_HomeTeam;
		}

		public NFLItemTeam getVisitorTeam() {
			return m_VisitorTeam;
		}

		public NFLItemScore getScore() {
			return m_Score;
		}

		public NFLItemTeam getPossessionTeam() {
			return m_PossessionTeam;
		}
	}

	public static class NFLItem {
		protected String m_Season;
		protected String m_SeasonType;
		protected String m_Week;
		protected NFLItemGame m_Game = null;

		public NFLItem(JSONObject data) {
			m_Season = Utils.JSON.optString(data, "season", null);
			m_SeasonType = Utils.JSON.optString(data, "seasonType", null);
			m_Week = Utils.JSON.optString(data, "week", null);

			// Like NFLItemGame, this constructor dereferences data, so it must not be null;
			// List.load only passes non-null _source objects.
			if (data.optJSONObject("game") != null)
				m_Game = new NFLItemGame(data.optJSONObject("game"));
		}

		public String getSeason() {
			return m_Season;
		}

		public String getSeasonType() {
			return m_SeasonType;
		}

		public String getWeek() {
			return m_Week;
		}

		public NFLItemGame getGame() {
			return m_Game;
		}
	}

	//	List
	public static class List extends ArrayList<NFLItem> {
		private static final long serialVersionUID = 1L;

		public List(JSONObject data) {
			load(data);
		}

		/**
		 * Returns null for null input, which is how didLoad tells a failed response from an empty
		 * result.
		 */
		public static List fromJSON(JSONObject data) {
			return data != null ? new List(data) : null;
		}

		public void load(JSONObject data) {
			// Expects the search response shape {"hits":{"hits":[{"_source":{...}}]}}. A missing
			// level yields count 0 and an empty list instead of an error.
			JSONObject hits = data != null ? data.optJSONObject("hits") : null;
			JSONArray dataArray = hits != null ? hits.optJSONArray("hits") : null;
			int count = dataArray != null ? dataArray.length() : 0;

			for (int i = 0; i < count; i++) {
				JSONObject obj = dataArray.optJSONObject(i);
				// Entries that are not objects or lack _source are skipped, so the list can be
				// shorter than the hits array.
				if (obj != null)
					obj = obj.optJSONObject("_source");

				if (obj != null)
					add(new NFLItem(obj));
			}
		}
	}
}
