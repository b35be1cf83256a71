/*
 * Shows one football game's box score and per-team player statistics in a single ListView. The
 * data is fetched from the stats service and reloaded every minute while the panel is active.
 * activate and onResume call loadData, which cancels any pending timer and request, shows a
 * spinner and queues a StatsRequest. onResponse stores the GameStats, rebuilds the list for the
 * current tab (or shows a no-data message on failure) and arms a timer that calls loadData again
 * on the UI thread. Each list row is a BaseDataType item whose create builds its row view and
 * whose update fills it; taps come back to onClick through view tags.
 */
package com.cynetor.vngamecenter.ui.gamecenter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.cynetor.vncore.data.Configs;
import com.cynetor.vncore.data.Game;
import com.cynetor.vncore.data.Game.Phase;
import com.cynetor.vncore.data.Game.Team;
import com.cynetor.vncore.data.http.OAuthJsonRequest;
import com.cynetor.vncore.data.http.Requests;
import com.cynetor.vncore.ui.controls.ImageControl;
import com.cynetor.vncore.ui.controls.RoundedCornerControl;
import com.cynetor.vncore.ui.controls.TabIndicatorControl;
import com.cynetor.vncore.ui.core.ContentPanel;
import com.cynetor.vncore.ui.core.ListViewAdapter;
import com.cynetor.vncore.ui.core.ListViewAdapter.DisplayDataList;
import com.cynetor.vncore.utils.Font;
import com.cynetor.vncore.utils.Screen;
import com.cynetor.vncore.utils.Utils;
import com.cynetor.vncore.utils.Utils.Icon;
import com.cynetor.vncore.utils.Utils.Label;
import com.cynetor.vngamecenter.R;
import com.cynetor.vngamecenter.data.GameStats;
import com.cynetor.vngamecenter.data.GameStats.Score;
import com.cynetor.vngamecenter.data.GameStats.Scores;
import com.cynetor.vngamecenter.data.GameStats.TeamStats;
import com.cynetor.vngamecenter.data.GameStats.TeamStats.Defence;
import com.cynetor.vngamecenter.data.GameStats.TeamStats.Defences;
import com.cynetor.vngamecenter.data.GameStats.TeamStats.Kick;
import com.cynetor.vngamecenter.data.GameStats.TeamStats.Kickoff;
import com.cynetor.vngamecenter.data.GameStats.TeamStats.Kickoffs;
import com.cynetor.vngamecenter.data.GameStats.TeamStats.Kicks;
import com.cynetor.vngamecenter.data.GameStats.TeamStats.Pass;
import com.cynetor.vngamecenter.data.GameStats.TeamStats.Passes;
import com.cynetor.vngamecenter.data.GameStats.TeamStats.Punt;
import com.cynetor.vngamecenter.data.GameStats.TeamStats.Punts;
import com.cynetor.vngamecenter.data.GameStats.TeamStats.Reception;
import com.cynetor.vngamecenter.data.GameStats.TeamStats.Receptions;
import com.cynetor.vngamecenter.data.GameStats.TeamStats.Return;
import com.cynetor.vngamecenter.data.GameStats.TeamStats.Returns;
import com.cynetor.vngamecenter.data.GameStats.TeamStats.Rush;
import com.cynetor.vngamecenter.data.GameStats.TeamStats.Rushes;

import java.io.UnsupportedEncodingException;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;

/**
 * Acts as the click listener for every tab, logo and row it builds, and as the Volley listener for
 * its own stats requests. The tab state in m_BoxScoresTab and m_HomeTab outlives reloads, so a
 * refresh redraws whatever the user was looking at.
 */
public class GameCenterStatsPanel extends ContentPanel implements View.OnClickListener, Response.Listener<GameStats>
{
	/**
	 * Integer view tags that onClick switches on; the tab labels carry Boxscore and Players, the
	 * team logos carry Home and Visiting, and Unknwon matches no case, so a view tagged with it
	 * does nothing.
	 */
	public static class Tag
	{
		public static final int Unknwon = 0;
		public static final int Boxscore = 1;
		public static final int Players = 2;
		public static final int Home = 3;
		public static final int Visiting = 4;
	}
	
	/**
	 * Background of the team logo cell in the score table when the team is known; an unknown team
	 * gets black instead.
	 */
	public static int backgroundSelected = Utils.Colors.getColor("#f2f2f2");
	/**
	 * Both team colours hold the same grey, so the selected players tab, its indicator and the
	 * player section headers look the same for either team.
	 */
	public static int backColorHome = 0xffe2e4e5;
	public static int backColorVisiting = backColorHome;
	
	/**
	 * One adapter serves both tabs; each build replaces its whole item list through Update.
	 */
	protected ListViewAdapter m_ListAdaptor;
	/**
	 * Passed as the background of the box-score spacers, score-table cells, score headings and
	 * score rows, so those rows blend into one grey block.
	 */
	protected int m_SplitterBackColor = 0xffe2e4e5;
	protected ListView m_ListView;
	/**
	 * True while the Box Score tab is shown, false for Player Stats; onResponse rebuilds whichever
	 * of the two this names.
	 */
	protected boolean m_BoxScoresTab = true;
	/**
	 * Chooses whose players buildPlayers lists: true for the home team, false for the visiting
	 * team.
	 */
	protected boolean m_HomeTab = true;
	/**
	 * Non-null only while a load is in flight; doLayout places it only when present.
	 */
	protected ProgressBar m_ProgressBar = null;
	
	protected String m_HomeName = null;
	protected String m_VisitingName = null;
	
	/**
	 * Latest successfully parsed stats. buildBoxScores and buildPlayers read it without a null
	 * check; they run only from onResponse with a non-null response or from taps on tab rows,
	 * which exist only after such a build.
	 */
	protected GameStats m_GameStats = null;
	/**
	 * The outstanding request, or null once onResponse has run; loadData and deactivate cancel it.
	 */
	protected StatsRequest m_Request = null;
	/**
	 * Reload timer, armed by onResponse and cancelled by loadData and deactivate, so at most one
	 * reload is pending at a time.
	 */
	protected Timer m_Timer = null;
	
	/**
	 * Builds the header bar and an empty divider-less list; nothing is fetched until activate.
	 */
	public GameCenterStatsPanel(Context context) {
		super(context);
		
		// The title comes from the remote config key, falling back to "Game Stats" when the key is
		// absent.
		m_HeaderBar = HeaderBar.create(this, Configs.getInstance().getConfig().getContentString("panel_title_game_center_stats", "Game Stats") );
		
		m_ListAdaptor = new ListViewAdapter(context, 11);
		
		m_ListView = new ListView(context);
		m_ListView.setBackgroundColor(Color.TRANSPARENT);
		m_ListView.setAdapter(m_ListAdaptor);
        // With zero divider height the only gaps between rows are the explicit SpacingListItemView
        // rows the builders insert.
        m_ListView.setDividerHeight(0);
        
		addView(m_ListView);
	}
	
	/**
	 * Stacks the header bar on top and gives the list everything below it. For example, a 720x1000
	 * content area with a 100 px header gives the list y = 100 and height 900. The spinner, if
	 * any, is drawn over the centre of the whole area.
	 */
	@Override
	protected void doLayout(int contentWidth, int contentHeight) {
		int x = 0;
		int y = 0;
		int w = contentWidth;
		int h = contentHeight;
        
        int barH = Screen.ddpY(m_HeaderBar.m_ContentHeight);
        m_HeaderBar.layout(x, y, x + w, y + barH);
        y += barH;
        
        // Clamped so a header taller than the panel leaves the list at zero height instead of a
        // negative one.
        h = Math.max(h - barH, 0);

        // AT_MOST lets the list measure shorter than the space, but it is then laid out to the
        // full remaining height anyway.
        m_ListView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.AT_MOST));
        m_ListView.layout(x, y, x + w, y + h);
		
        if(m_ProgressBar != null) {
	        // Measured with unspecified specs to get its natural size before scaling.
	        m_ProgressBar.measure(0,0);
	        
	        // Enlarged to one and a half times its natural size: a 32 px bar becomes 48 px.
	        w = (m_ProgressBar.getMeasuredWidth() * 3) / 2;
	        h = (m_ProgressBar.getMeasuredHeight() * 3) / 2;
	        
	        // Centred against the full content size, header included, not just the list area.
	        x = (contentWidth - w) / 2;
	        y = (contentHeight - h) / 2;
        
	        m_ProgressBar.layout(x, y, x + w, y + h);
        }
	}
	
	/**
	 * Registers for game changes before refreshing the team names, so any later change also
	 * reaches updateContent, and then starts the first fetch.
	 */
	@Override
	public void activate() {
		super.activate();
        Game.getInstance().addListener(m_GameDataListner);
		updateContent();
		loadData();
	}
	
	/**
	 * Unregisters and cancels both the reload timer and the request, so no tick or response
	 * touches this panel after it leaves the screen.
	 */
	@Override
	public void deactivate() {
		super.deactivate();
        Game.getInstance().removeListener(m_GameDataListner);
		if(m_Timer != null) {
			m_Timer.cancel();
			m_Timer = null;
		}
		if(m_Request != null) {
			m_Request.cancel();
			m_Request = null;
		}
	}
	
	/**
	 * Reloads when the app comes back; loadData cancels whatever was pending first, so calls after
	 * activate do not stack requests.
	 */
	@Override
	public void onResume() { 
		super.onResume();
		loadData();
	}
	
	//#region Game Changed Listener

    Game.Listener m_GameDataListner = new Game.Listener()
    {
        // Runs each time the shared Game object reports a change; it only refreshes the cached
        // team names.
        @Override
        public void onGameChanged() {
        	updateContent();
        }
    };

    //#endregion

    protected void updateContent() {
        // Caches both team names, using an empty string for a team that is not known yet.
        Game game = Game.getInstance();
        Team homeTeam = game.getHomeTeam();
        Team visitingTeam = game.getVisitingTeam();

        m_HomeName = (homeTeam != null ? homeTeam.getName() : "");
        m_VisitingName = (visitingTeam != null ? visitingTeam.getName() : "");
    }
    
    //#region Handle UI Events
    
	@Override
	public void onClick(View v) {
		// Dispatches on the type of the tapped view's tag: Integer tags come from the tab and
		// team-logo rows, a Score from a scoring row, and a String player key from a player row;
		// untagged views are ignored.
		Object oTag = v.getTag();
		if(oTag != null) {
			if(oTag instanceof Integer) {
				int tag = (Integer)oTag;
				switch(tag) {
				case Tag.Boxscore:
					// Switches to Box Score; updateTab does nothing if that tab is already
					// showing.
					updateTab(true, false);
					break;
				case Tag.Players:
					// Switches to Player Stats, keeping whichever team was last chosen in
					// m_HomeTab.
					updateTab(false, false);
					break;
				case Tag.Home:
					// The team logos always rebuild the players list, even when the same team is
					// tapped again.
					updatePlayersTab(true);
					break;
				case Tag.Visiting:
					updatePlayersTab(false);
					break;
				}
			} else if(oTag instanceof GameStats.Score) {
				GameStats.Score score = (GameStats.Score)oTag;
		        // A scoring row opens its video as a popup over this panel.
		        showPopupPanel(new GameCenterVideoPanel(getContext(), score));
			} else if(oTag instanceof String) {
		        // A player row pushes a detail panel for the key that PlayerStatsListItemView
		        // stored as its tag.
		        pushContentPanel(new GameCenterPlayerDetailPanel(getContext(), (String)oTag));
			}
		}
	}
	
	//#endregion

	//#region Update
	
	protected void showProgress(boolean show) {
		
        // Idempotent: a spinner is created only when none exists and removed only when one does,
        // so repeated calls with the same flag do nothing.
        if(show && m_ProgressBar == null) {
            m_ProgressBar = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleSmall);
            addView(m_ProgressBar);
            // Lays out again right away so the new spinner gets its centred position.
            doLayout();
    	} else if(!show && m_ProgressBar != null) {
    		removeView(m_ProgressBar);
    		// Dropping the reference also makes doLayout skip the spinner from now on.
    		m_ProgressBar = null;
    	}
	}
    
    /**
     * Starts one load cycle; the matching end is onResponse, which always arms the next timer.
     */
    protected void loadData() {
    	// Stops the periodic timer first so it cannot tick again while this request is in flight;
    	// onResponse arms a fresh one.
    	if(m_Timer != null) {
    		m_Timer.cancel();
    		m_Timer = null;
    	}
    	showProgress(true);
    	// Replaces any request still in flight; Volley does not deliver a response for a cancelled
    	// request, so only the newest one reaches onResponse.
    	if(m_Request != null) {
    		m_Request.cancel();
    	}
        // The field is set in the same expression that queues the request, so deactivate can
        // cancel it from here on.
        Requests.getInstance().getQueue().add(m_Request = new StatsRequest(this));
    }
	
    /**
     * GET request for the game's stats that turns the JSON body into a GameStats and reports every
     * outcome through the single success listener.
     */
    public static class StatsRequest extends OAuthJsonRequest<GameStats>
    {
		public StatsRequest(Response.Listener<GameStats> listener) {
			// No error listener is given; errors are routed by deliverError instead.
			super(Method.GET, GameStats.getUrl(), null, listener, null);
		}

        @Override
        protected Response<GameStats> parseNetworkResponse( NetworkResponse response )
        {
        	Response r;
            try {
                r = Response.success(
                        new GameStats(parseResponseJsonObject(response))
                        , HttpHeaderParser.parseCacheHeaders(response));
            } catch (UnsupportedEncodingException e) {
                r = Response.error(new ParseError(e));
            } catch (JSONException je) {
            	r = Response.error(new ParseError(je));
            }
            return r;
        }
        
        /**
         * Turns any failure, network or parse, into a null success, so onResponse is the single
         * path and shows the no-data message.
         */
        @Override
        public void deliverError( VolleyError error )
        {
        	deliverResponse(null);
        }
    };

	/**
	 * Handles both success and failure (a null response), then always schedules the next reload
	 * one minute out.
	 */
	@Override
	public void onResponse(GameStats response) {
		// Cleared first so a later deactivate does not cancel a request that has already finished.
		m_Request = null;
    	showProgress(false);
    	if(response != null) {
    		m_GameStats = response;
           	// force is true so the current tab is rebuilt with the new data even though the tab
           	// itself has not changed.
           	updateTab(m_BoxScoresTab, true);
    	} else {
    		// On failure the last good m_GameStats is kept, but the list now shows only the
    		// message.
    		doNoData();
    	}
    	
    	// Set a timer to reload
    	int milliDelay = (60 * 1000);
    	m_Timer = new Timer();
    	// Scheduled at a fixed rate, but the first tick calls loadData, which cancels this timer,
    	// so each timer fires once and the next one is armed by the next response.
    	m_Timer.scheduleAtFixedRate(new TimerTask(){
            @Override
            public void run() {
                // Skips posting when loadData or deactivate has already cleared the field.
                if(m_Timer != null) {
                    // Timer runs its tasks on its own background thread, and loadData touches
                    // views, so the call is posted to the UI thread.
                    Utils.Thread.runOnUiThread(GameCenterStatsPanel.this.getContext(), new Runnable() {
                        @Override
                        public void run() {
                            loadData();
                        }
                    });
                }
            }
        }, milliDelay, milliDelay);
	}
	
	/**
	 * Error message row reusing the play-by-play panel's error view, reporting type 8 to the
	 * adapter.
	 */
	private class ErrorListItem extends GameCenterPlayByPlayPanel.ErrorListItemView.Item
    {
        public ErrorListItem(String message)
        {
        	super(message);
        }
        @Override
        public int getType() {
            return 8;
        }
    }
 
	/**
	 * Replaces the list with a spacer and a fixed message. The row lists no tab row, so the tabs
	 * stay hidden until a load succeeds.
	 */
	protected void doNoData()
    {
    	clearViews();
    	DisplayDataList data = new DisplayDataList(this);
        data.add(new ListViewAdapter.SpacingListItemView.Item(25));
        data.add(new ErrorListItem("Game and Player stats will appear here when the game begins."));
        m_ListAdaptor.Update(data);
        doLayout();
    }
	
	//#region Display Tab
	
	protected void updateTab(boolean boxScores, boolean force) {
    	// Rebuilds only when the requested tab differs from the shown one, or when force asks for
    	// a refresh with new data.
    	if(m_BoxScoresTab != boxScores || force) {
    		m_BoxScoresTab = boxScores;
    		if(m_BoxScoresTab) {
    	    	buildBoxScores();
    		} else {
    			buildPlayers();
    		}
    		// Lays out again at the panel's current size so the list picks up the new rows.
    		doLayout(getWidth(), getHeight());
    	}
    }
    
    
    /**
     * Always rebuilds, because choosing a team changes the players shown without changing the tab.
     */
    protected void updatePlayersTab(boolean home) {
		m_HomeTab = home;
		buildPlayers();
    	doLayout(getWidth(), getHeight());
    }
    
    //#endregion

    //#region Boxscores
    
    private void clearViews()
    { 
    	// Detaching and reattaching the adapter makes the ListView drop the row views it built for
    	// the old content; the empty Update then clears the items before the caller adds new ones.
    	m_ListView.setAdapter(null);
    	m_ListView.setAdapter(m_ListAdaptor);
    	m_ListAdaptor.Update(null);
    }
    
    /**
     * Rows are built top to bottom: tab row, quarter score table, team comparison lines, then
     * scoring plays grouped by quarter.
     */
    protected void buildBoxScores() {
    	clearViews();
		TeamStats homeStats = m_GameStats.getHomeTeamStats();
		TeamStats visitingStats = m_GameStats.getVisitingTeamStats();
		Scores scores = m_GameStats.getScores();
		// Both team stats are required; if either is missing the list stays empty after clearViews
		// and the background is left unchanged.
		if(homeStats != null && visitingStats !=  null) {
			m_BackgroundColor = Color.WHITE;
	    	// The panel background is set to white for this tab, while buildPlayers sets grey.
	    	setBackgroundColor(m_BackgroundColor);
	        
	    	DisplayDataList data = new DisplayDataList(this);
			// Tabs
	        data.add(new TabListItemView.Item(m_BoxScoresTab, m_BackgroundColor));
	        // Indent
	        data.add(new ListViewAdapter.SpacingListItemView.Item(30));
	        
			// Scores
	        data.add(new ScoresTableListItemView.Header());
	        // Visiting team is listed above the home team, separated by a 3 px spacer.
	        data.add(new ScoresTableListItemView.Item(visitingStats, m_SplitterBackColor));// Visiting
	        data.add(new ListViewAdapter.SpacingListItemView.Item(3));
	        data.add(new ScoresTableListItemView.Item(homeStats, m_SplitterBackColor));// Home
	        // Indent
	        data.add(new ListViewAdapter.SpacingListItemView.Item(30));
	        		      
	        // Team Stats
	        data.add(new TeamStatsListItemView.Header());
	        data.add(new ListViewAdapter.SpacingListItemView.Item(3, m_SplitterBackColor));
	        // Each comparison line puts the home value on the left and the visiting value on the
	        // right, matching the team abbreviations set in the header row.
	        data.add(new TeamStatsListItemView.Item(String.format("%d", homeStats.getTotalPlays()), "Total Plays", String.format("%d", visitingStats.getTotalPlays())));
	        data.add(new ListViewAdapter.SpacingListItemView.Item(3, m_SplitterBackColor));
	        data.add(new TeamStatsListItemView.Item(String.format("%d", homeStats.getTotalYards()), "Total Yards", String.format("%d", visitingStats.getTotalYards())));
	        data.add(new ListViewAdapter.SpacingListItemView.Item(3, m_SplitterBackColor));
	        data.add(new TeamStatsListItemView.Item(String.format("%d", homeStats.getPassingYards()), "Passing Yards", String.format("%d", visitingStats.getPassingYards())));
	        data.add(new ListViewAdapter.SpacingListItemView.Item(3, m_SplitterBackColor));
	        data.add(new TeamStatsListItemView.Item(String.format("%d", homeStats.getRushingYards()), "Rushing Yards", String.format("%d", visitingStats.getRushingYards())));
	        data.add(new ListViewAdapter.SpacingListItemView.Item(3, m_SplitterBackColor));
	        // Shown as count-yards, so 6 penalties for 50 yards reads "6-50".
	        data.add(new TeamStatsListItemView.Item(String.format("%d-%d", homeStats.getPenaltyCount(), homeStats.getPenaltyYardTotal()), "Penalties", String.format("%d-%d", visitingStats.getPenaltyCount(), visitingStats.getPenaltyYardTotal())));
	        data.add(new ListViewAdapter.SpacingListItemView.Item(3, m_SplitterBackColor));
	        data.add(new TeamStatsListItemView.Item(String.format("%d", homeStats.getTurnovers()), "Turnovers", String.format("%d", visitingStats.getTurnovers())));
	        data.add(new ListViewAdapter.SpacingListItemView.Item(3, m_SplitterBackColor));
	        data.add(new TeamStatsListItemView.Item(String.format("%d", homeStats.getFirstDowns()), "1st Downs", String.format("%d", visitingStats.getFirstDowns())));
	        data.add(new ListViewAdapter.SpacingListItemView.Item(3, m_SplitterBackColor));
	        // Shown as conversions-attempts, for example 4 of 11 reads "4-11"; the fourth-down
	        // line below uses the same form.
	        data.add(new TeamStatsListItemView.Item(String.format("%d-%d", homeStats.getThirdDownConversions(), homeStats.getThirdDownAttempts()), "3rd Down Efficiency", String.format("%d-%d", visitingStats.getThirdDownConversions(), visitingStats.getThirdDownAttempts())));
	        data.add(new ListViewAdapter.SpacingListItemView.Item(3, m_SplitterBackColor));
	        data.add(new TeamStatsListItemView.Item(String.format("%d-%d", homeStats.getFourthDownConversions(), homeStats.getFourthDownAttempts()), "4th Down Efficiency", String.format("%d-%d", visitingStats.getFourthDownConversions(), visitingStats.getFourthDownAttempts()) ));
	        data.add(new ListViewAdapter.SpacingListItemView.Item(3, m_SplitterBackColor));
	        // %s prints the string form of the time-of-possession value as given.
	        data.add(new TeamStatsListItemView.Item(String.format("%s", homeStats.getTimeOfPossession()), "Possession", String.format("%s", visitingStats.getTimeOfPossession())));
	        // Scoring
	        if(scores != null && scores.size() != 0) {
		        // Indent
	        	data.add(new ListViewAdapter.SpacingListItemView.Item(25, m_SplitterBackColor));
		    	// Scores are grouped by consecutive runs of the same quarter, which assumes the
		    	// list arrives ordered by quarter. For quarters 1, 1, 3 the rows are: Q1 heading,
		    	// score, 3 px spacer, score (last), 25 px spacer, Q3 heading, score (last).
		    	int quarter = -1;
		    	ScoreListItemView.Item item = null;
		    	for(Score score : scores)
		    	{
		    		// A new quarter starts a new group, headed by a spacer and a heading row.
		    		if(score.getQuarter() != quarter) {
		    			// Marks the previous group's final row so it draws rounded bottom corners.
		    			if(item != null) item.m_Last = true;
		    			item = null;
			    		quarter = score.getQuarter();
			    		String title;
			    		switch(quarter)
			    		{
			    		// Quarter 5 is labelled overtime and 6 double overtime; any other number n
			    		// becomes "Qn-SCORING".
			    		case 5:
			    			title = "OT-SCORING";
			    			break;
			    		case 6:
			    			title = "DOT-SCORING";
			    			break;
			    		default:
			    			title = String.format("Q%s-SCORING", quarter);
			    			break;
			    		}
			        	data.add(new ListViewAdapter.SpacingListItemView.Item(25, m_SplitterBackColor));
			        	data.add(new ScoreHeadingListItemView.Item(title, m_SplitterBackColor));
		    		} else if(item != null) {
		    			data.add(new ListViewAdapter.SpacingListItemView.Item(3, m_SplitterBackColor));
		    		}
		    		item = new ScoreListItemView.Item(score, m_SplitterBackColor);
		    		data.add(item);
			    }
		    	// Closes the last group, which no quarter change follows.
		    	if(item != null) item.m_Last = true;
		    	// Indent
		        data.add(new ListViewAdapter.SpacingListItemView.Item(25, m_SplitterBackColor));
	        } else {
	        	// Without scoring plays only the closing spacer is added.
	        	data.add(new ListViewAdapter.SpacingListItemView.Item(25, m_SplitterBackColor));
	        }
	        m_ListAdaptor.Update(data);
		}
    }
    
	//#endregion
    
    //#region Player Stats by team
    
    protected void buildPlayers() {
        // Builds the Player Stats list for the team chosen by m_HomeTab: tab row, team logo tabs,
        // then one section per stat category that has entries.
        clearViews();

		Game game = Game.getInstance();
        Team team;
    	if(m_HomeTab) team = game.getHomeTeam();
    	else team = game.getVisitingTeam();
    	// Section headers use the team colour when the team is known and white otherwise; the data
    	// rows themselves are always white.
    	int backColor = team != null ? backColorVisiting : Color.WHITE;

    	// Grey panel background for this tab, the same value as the team colours.
    	m_BackgroundColor = 0xffe2e4e5;
    	setBackgroundColor(m_BackgroundColor);
        
    	DisplayDataList data = new DisplayDataList(this);
        // false marks the Player Stats half of the tab row as selected.
        data.add(new TabListItemView.Item(false, m_BackgroundColor));
        data.add(new ListViewAdapter.SpacingListItemView.Item(30));
        
        data.add(new PlayersTabListItemView.Item(m_HomeTab));
        
        TeamStats stats;
    	// Picks the same team's stats as the logo tab; no null check is made on the stats object.
    	if(m_HomeTab) stats = m_GameStats.getHomeTeamStats();
    	else stats = m_GameStats.getVisitingTeamStats();
        
        // Section order is passing, rushing, receiving, defence, the three return kinds, kicking
        // and punting; empty or missing lists add nothing.
        build(data, backColor, stats.getPasses());
        build(data, backColor, stats.getRushes());
        build(data, backColor, stats.getReceptions());
        build(data, backColor, stats.getDefences());
        // The three return lists share one builder and differ only in the header and row StatType
        // they pass.
        build(data, backColor, stats.getPuntReturns(), PlayerStatsListItemView.Item.StatType.Punt_Returning, PlayerStatsListItemView.Item.StatType.Punt_Return);
        build(data, backColor, stats.getKickoffReturns(), PlayerStatsListItemView.Item.StatType.Kickoff_Returning, PlayerStatsListItemView.Item.StatType.Kickoff_Return);
        build(data, backColor, stats.getMiscReturns(), PlayerStatsListItemView.Item.StatType.Misc_Returning, PlayerStatsListItemView.Item.StatType.Misc_Return);
        build(data, backColor, stats.getKicks());
        build(data, backColor, stats.getPunts());
        
        // Indent
        data.add(new ListViewAdapter.SpacingListItemView.Item(25));
    
        m_ListAdaptor.Update(data);
    }
    
    /**
     * Each builder emits a 25 px spacer, one header row carrying the whole list, then one row per
     * entry with 2 px spacers between entries. Headers take the team colour; entry rows take -1,
     * which as an ARGB int is 0xFFFFFFFF, opaque white. Passing uses six columns.
     */
    protected void build(DisplayDataList data, int color, Passes list)
    {
    	if(list != null && list.size() > 0) {
			PlayerStatsListItemView.Item item = null;
			data.add(new ListViewAdapter.SpacingListItemView.Item(25));
			data.add(new PlayerStatsListItemView.Item(color, list, false, 6, PlayerStatsListItemView.Item.StatType.Passing));
			for(Pass entry : list) {
				// -1 is the colour passed for every entry row: opaque white.
				int c = -1;
				if(item != null) {
					// No spacer goes before the first entry because item is still null for it.
					data.add(new ListViewAdapter.SpacingListItemView.Item(2));
				}					
				item = new PlayerStatsListItemView.Item(c, entry, false, 6, PlayerStatsListItemView.Item.StatType.Pass);
				data.add(item);
			}
			// The final entry is flagged so its view rounds only the bottom corners.
			if(item != null) {
    			item.m_Last = true;
			}
    	}
    }
    
    /**
     * Same layout as passing, six columns, with Rushing and Rush types.
     */
    protected void build(DisplayDataList data, int color, Rushes list)
    {
    	if(list != null && list.size() > 0) {
			PlayerStatsListItemView.Item item = null;
			data.add(new ListViewAdapter.SpacingListItemView.Item(25));
			data.add(new PlayerStatsListItemView.Item(color, list, false, 6, PlayerStatsListItemView.Item.StatType.Rushing));
			for(Rush entry : list) {
				int c = -1;
				if(item != null) {
					data.add(new ListViewAdapter.SpacingListItemView.Item(2));
				}					
				item = new PlayerStatsListItemView.Item(c, entry, false, 6, PlayerStatsListItemView.Item.StatType.Rush);
				data.add(item);
			}
			if(item != null) {
    			item.m_Last = true;
			}
    	}
    }

    /**
     * Same layout, six columns, with Receiving and Reception types.
     */
    protected void build(DisplayDataList data, int color, Receptions list)
    {
    	if(list != null && list.size() > 0) {
			PlayerStatsListItemView.Item item = null;
			data.add(new ListViewAdapter.SpacingListItemView.Item(25));
			data.add(new PlayerStatsListItemView.Item(color, list, false, 6, PlayerStatsListItemView.Item.StatType.Receiving));
			for(Reception entry : list) {
				int c = -1;
				if(item != null) {
					data.add(new ListViewAdapter.SpacingListItemView.Item(2));
				}					
				item = new PlayerStatsListItemView.Item(c, entry, false, 6, PlayerStatsListItemView.Item.StatType.Reception);
				data.add(item);
			}
			if(item != null) {
    			item.m_Last = true;
			}
    	}
    }
    
    /**
     * Same layout, six columns, with Defending and Defence types.
     */
    protected void build(DisplayDataList data, int color, Defences list)
    {
    	if(list != null && list.size() > 0) {
			PlayerStatsListItemView.Item item = null;
			data.add(new ListViewAdapter.SpacingListItemView.Item(25));
			data.add(new PlayerStatsListItemView.Item(color, list, false, 6, PlayerStatsListItemView.Item.StatType.Defending));
			for(Defence entry : list) {
				int c = -1;
				if(item != null) {
					data.add(new ListViewAdapter.SpacingListItemView.Item(2));
				}					
				item = new PlayerStatsListItemView.Item(c, entry, false, 6, PlayerStatsListItemView.Item.StatType.Defence);
				data.add(item);
			}
			if(item != null) {
    			item.m_Last = true;
			}
    	}
    }
    
    /**
     * Five-column return section whose header and row StatTypes come from the caller, so punt,
     * kickoff and misc returns share this code.
     */
    protected void build(DisplayDataList data, int color, Returns list, PlayerStatsListItemView.Item.StatType headStatType, PlayerStatsListItemView.Item.StatType statType)
    {
    	if(list != null && list.size() > 0) {
			PlayerStatsListItemView.Item item = null;
			data.add(new ListViewAdapter.SpacingListItemView.Item(25));
			data.add(new PlayerStatsListItemView.Item(color, list, false, 5, headStatType));
			
			for(Return entry : list) {
				int c = -1;
				if(item != null) {
					data.add(new ListViewAdapter.SpacingListItemView.Item(2));
				}					
				item = new PlayerStatsListItemView.Item(c, entry, false, 5, statType);
				data.add(item);
			}
			if(item != null) {
    			item.m_Last = true;
			}
    	}
    }

    /**
     * Five-column kicking section.
     */
    protected void build(DisplayDataList data, int color, Kicks list)
    {
    	if(list != null && list.size() > 0) {
			PlayerStatsListItemView.Item item = null;
			data.add(new ListViewAdapter.SpacingListItemView.Item(25));
			data.add(new PlayerStatsListItemView.Item(color, list, false, 5, PlayerStatsListItemView.Item.StatType.Kicking));
			for(Kick entry : list) {
				int c = -1;
				if(item != null) {
					data.add(new ListViewAdapter.SpacingListItemView.Item(2));
				}					
				item = new PlayerStatsListItemView.Item(c, entry, false, 5, PlayerStatsListItemView.Item.StatType.Kick);
				data.add(item);
			}
			if(item != null) {
    			item.m_Last = true;
			}
    	}
    }
    
    /**
     * Five-column punting section; the header is held in item only long enough to add it.
     */
    protected void build(DisplayDataList data, int color, Punts list)
    {
    	if(list != null && list.size() > 0) {
			PlayerStatsListItemView.Item item = null;
			data.add(new ListViewAdapter.SpacingListItemView.Item(25));
			item = new PlayerStatsListItemView.Item(color, list, false, 5, PlayerStatsListItemView.Item.StatType.Punting);
			data.add(item);
			// Reset so the first punt row gets no leading spacer.
			item = null;
			for(Punt entry : list) {
				int c = -1;
				if(item != null) {
					data.add(new ListViewAdapter.SpacingListItemView.Item(2));
				}					
				item = new PlayerStatsListItemView.Item(c, entry, false, 5, PlayerStatsListItemView.Item.StatType.Punt);
				data.add(item);
			}
			if(item != null) {
    			item.m_Last = true;
			}
    	}
    }

    /**
     * Five-column kickoff section, built the same way as punting.
     */
    protected void build(DisplayDataList data, int color, Kickoffs list)
    {
    	if(list != null && list.size() > 0) {
			PlayerStatsListItemView.Item item = null;
			data.add(new ListViewAdapter.SpacingListItemView.Item(25));
			item = new PlayerStatsListItemView.Item(color, list, false, 5, PlayerStatsListItemView.Item.StatType.Kickingoff);
			data.add(item);
			item = null;
			for(Kickoff entry : list) {
				int c = -1;
				if(item != null) {
					data.add(new ListViewAdapter.SpacingListItemView.Item(2));
				}					
				item = new PlayerStatsListItemView.Item(c, entry, false, 5, PlayerStatsListItemView.Item.StatType.Kickoff);
				data.add(item);
			}
			if(item != null) {
    			item.m_Last = true;
			}
    	}
    }
    
    //#endregion

    //=====================================================================================================
    //	Tab views
	//=====================================================================================================
    
    public static class TabListItemView
	    extends ListViewAdapter.ListItemView
	{
		/**
		 * Corner radius in the units that Screen.ddpY scales; the black top strip is two radii
		 * tall.
		 */
		protected int m_BackPanelRadius = 5;
		protected View m_TopBackground;
		protected boolean m_LeftSelected;
		protected RoundedCornerControl m_LeftBackPanel;
		protected RoundedCornerControl m_RightBackPanel;
		protected TextView m_TitleLeftView;
		protected TextView m_TitleRightView;
		
		/**
		 * Row of two equal tabs, 60 units high, labelled Box Score and Player Stats. The labels
		 * carry Tag.Boxscore and Tag.Players, so taps reach the panel's onClick.
		 */
		public TabListItemView(Context context, View.OnClickListener listner) 
		{
			super(context, 60, listner);
			
			int leftColor = 0xffa5acaf;
			int rightColor = 0xffa5acaf;
			int titleColor = 0xff7f7f7f;

			m_LeftSelected = true;
			
			// Black strip behind the top edge of both tabs, laid out two radii tall.
			m_TopBackground = new View(context);
			m_TopBackground.setBackgroundColor(Color.BLACK);
			addView(m_TopBackground);
			
			// Only the inner corners are rounded: RIGHT on the left tab and LEFT on the right tab.
			m_LeftBackPanel = RoundedCornerControl.create(this, m_BackPanelRadius, leftColor);
			m_LeftBackPanel.setCorners(RoundedCornerControl.Rounding.RIGHT);
			
			m_RightBackPanel = RoundedCornerControl.create(this, m_BackPanelRadius, rightColor);
			m_RightBackPanel.setCorners(RoundedCornerControl.Rounding.LEFT);
			
			m_TitleLeftView = Label.create(this, "Box Score", 24, titleColor, Font.Style.Bold, Gravity.CENTER);
			m_TitleRightView = Label.create(this, "Player Stats", 24, titleColor, Font.Style.Bold, Gravity.CENTER);

			m_TitleLeftView.setOnClickListener(listner);
			m_TitleLeftView.setTag(Tag.Boxscore);
			m_TitleRightView.setOnClickListener(listner);
			m_TitleRightView.setTag(Tag.Players);
		}

		/**
		 * The selected half takes the item's colour (the panel background) and the other half
		 * stays grey.
		 */
		@Override
		public void update( ListViewAdapter.BaseDataType data)
		{
			if(data != null && data instanceof Item)
			{
				Item item = (Item)data;
				m_LeftSelected = item.m_BoxScore;
				m_LeftBackPanel.setBackColor(m_LeftSelected ? item.m_Color : 0xffa5acaf);
				m_RightBackPanel.setBackColor(m_LeftSelected ? 0xffa5acaf : item.m_Color);
			}
		}
		
		/**
		 * Splits the row at centreX: each back panel and its label fill one half at full row
		 * height.
		 */
		@Override
		protected void doLayout(int contentWidth, int contentHeight) {
			int x = 0;
			int y = 0;
			int w = contentWidth;
			int h = contentHeight;
			
	        int centreX = w / 2;
	        
	        // Strip from the top edge, two scaled radii tall, across the full width.
	        m_TopBackground.layout(x, y, w, Screen.ddpY(m_BackPanelRadius) * 2);
	        
	        m_LeftBackPanel.layout(x, y, centreX, h);
	        // Each label is measured at the full row width but laid out into its half.
	        m_TitleLeftView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
	        m_TitleLeftView.layout(x, y, centreX, y + h);
	        
	        x = centreX;
	        m_RightBackPanel.layout(x, y, w, h);
	        m_TitleRightView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
	        m_TitleRightView.layout(x, y, w, y + h);
		}

		/**
		 * Adapter row type 2; the item holds only which tab is selected and its colour.
		 */
		private static class Item extends ListViewAdapter.BaseDataType 
		{
			public boolean m_BoxScore;
			public int m_Color;

			public Item(boolean boxScore, int color) 
			{
				m_BoxScore = boxScore;
				m_Color = color;
			}
			
			@Override
			public ListViewAdapter.ListItemView create(Context context, View.OnClickListener listner) {
				return new TabListItemView(context, listner);
			}
			@Override
			public int getType() { return 2; }
		}
	}
    
    //=====================================================================================================
    //	Score views
	//=====================================================================================================

    public static class ScoresTableListItemView
	    extends ListViewAdapter.ListItemView
	{
	    /**
	     * Six cells: indexes 0 to 3 are quarters one to four, 4 is overtime and 5 is the total.
	     */
	    protected TextView[] m_Views = new TextView[6];
		/**
		 * Horizontal insets in the units that Screen.ddpX scales; the outer one applies on both
		 * sides.
		 */
		protected int m_OuterGutter = 10;
		protected int m_Gutter = 3;
		/**
		 * Leftmost cell holding the team logo; hidden on the header row.
		 */
		protected ImageControl m_IconViewTeam = null;

		/**
		 * Cells start empty, grey and centred; update fills them for the header or a team.
		 */
		public ScoresTableListItemView(Context context) {
	    	super(context);
	    	
	    	m_IconViewTeam = ImageControl.create(this);
	    	m_IconViewTeam.setScaleType(ScaleType.FIT_CENTER);
	        
	    	for(int i = 0; i < m_Views.length; i++) {
		        m_Views[i] = Utils.Label.create(this, "", 20, 0xff7f7f7f, Font.Style.Book, Gravity.CENTER);
	    	}
	    }
	    
		/**
		 * Item is tested before Header because Item extends Header, so a team row would also match
		 * the header branch. A team row is 70 units high, the header row 30.
		 */
		@SuppressLint("DefaultLocale")
		@Override
		public void update( ListViewAdapter.BaseDataType data )
		{
			if(data != null && data instanceof Item)
			{
				Item item = (Item)data;
				m_ContentHeight = 70;
				Game game = Game.getInstance();
				Phase phase = game.getPhase();
				Team team;
				// The stats object says whether it belongs to the home team, and that picks which
				// team's logo is shown.
				if(item.m_Stats.getHomeTeam()) team = game.getHomeTeam();
				else team = game.getVisitingTeam();
				// A null URL is passed when the team is unknown.
				m_IconViewTeam.update(team == null ? null : team.getLogoIconUrl());
				m_IconViewTeam.setBackgroundColor(team == null ? Color.BLACK : backgroundSelected);
				m_IconViewTeam.setVisibility(VISIBLE);
				// Fills the five period cells from the game phase. Pregame or unknown leaves all
				// of them "-"; during Q2 only the Q1 and Q2 cells have numbers.
				for(int i = 0; i < m_Views.length - 1; i++) {
					String v = null;
					if(phase == Phase.Pregame || phase == Phase.Unknown)
					{
					} else {
						switch(i)
						{
						case 0:// Q1
							v = String.format("%d", item.m_Stats.getQ1Score());
							break;
						case 1:// Q2
							if(phase != Phase.Q1)
							{
								v = String.format("%d", item.m_Stats.getQ2Score());
							}
							break;
						case 2:// Q3
							// Q3 appears once the game is past Q1, Q2 and half time.
							if(phase != Phase.Q1 && phase != Phase.Q2 && phase != Phase.HalfTime)
							{
								v = String.format("%d", item.m_Stats.getQ3Score());
							}
							break;
						case 3:// Q4
							// Q4 relies on the numeric order of Phase through toInt, plus the two
							// final phases.
							if(phase.toInt() >= Phase.Q4.toInt() || phase == Phase.Final || phase == Phase.FinalOvertime)
							{
								v = String.format("%d", item.m_Stats.getQ4Score());
							}
							break;
						case 4:// OT
							// The overtime cell is filled only in OT, DOT or a game that finished
							// in overtime.
							if(phase == Phase.OT || phase == Phase.DOT || phase == Phase.FinalOvertime)
							{
								v = String.format("%d", item.m_Stats.getOTScore());
							}
							break;
						}
					}
					TextView view = m_Views[i];
					// A cell left null in the switch shows "-".
					view.setText(v != null ? v : "-");
					view.setBackgroundColor(item.m_Color);
				}
				
				String v;
				// The total cell is bold black and stays "-" before the game starts.
				if(phase == Phase.Pregame || phase == Phase.Unknown)
				{
					v = "-";
				} else {
					v = String.format("%d", item.m_Stats.getScore());
				}
				TextView view = m_Views[m_Views.length - 1];
				view.setText( v );
				Label.setFontWeight(view, Font.Style.Bold);
				view.setBackgroundColor(item.m_Color);
				view.setTextColor(0xff000000);
			} else if(data != null && data instanceof Header)
			{
				m_ContentHeight = 30;
				m_IconViewTeam.setVisibility(GONE);
				// Header labels: "1" to "4" over the quarter cells, then "OT" and "T".
				for(int i = 0; i < m_Views.length - 2; i++) {
					TextView view = m_Views[i];
					view.setText(String.format("%d", i + 1));
					view.setBackgroundColor(Color.TRANSPARENT);
				}
				TextView view = m_Views[m_Views.length - 2];
				view.setText("OT");
				view.setBackgroundColor(Color.TRANSPARENT);
				view = m_Views[m_Views.length - 1];
				view.setText("T");
				// Resets the weight and colour because this view may have been styled as a team
				// row before.
				Label.setFontWeight(view, Font.Style.Regular);
				view.setBackgroundColor(Color.TRANSPARENT);
				view.setTextColor(0xff808080);
			}
		}
		/**
		 * Splits the inset width so the logo gets about a third and each of the six cells gets an
		 * equal share. With 720 px and a scale of 1: w = 700, sCell = (700 - 233) / 6 - 3 = 74,
		 * tCell = 700 - 77 * 6 = 238.
		 */
		@Override
	    protected void doLayout(int contentWidth, int contentHeight) {
			int x = 0;
			int y = 0;
			int w = contentWidth;
			int h = contentHeight;
			
			int outerGutter = Screen.ddpX(m_OuterGutter);
			int gutter = Screen.ddpX(m_Gutter);
			
			x += outerGutter;
			w -= (outerGutter * 2);

	        int sCell = ((w -  w / 3) / m_Views.length) - gutter;
	        // The logo cell absorbs all the rounding left over, so the row always fills exactly w.
	        int tCell = w - ((sCell + gutter) * m_Views.length);
	        
	        
	        if(m_IconViewTeam != null)
	        {
		        m_IconViewTeam.measure(MeasureSpec.makeMeasureSpec(tCell, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
		        m_IconViewTeam.layout(x, y, x + tCell, y + h);
	        }
	        
	        x += tCell + gutter;
	        
	        // Cells follow the logo left to right, each followed by one gutter.
	        for(TextView view : m_Views) {
	            view.measure(MeasureSpec.makeMeasureSpec(sCell, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
	            view.layout(x, y, x + sCell, y + h);
	            x += (sCell + gutter);
	        }
		}
		
		/**
		 * Extends Header to inherit its create and row type 3, so headers and team rows share one
		 * view class.
		 */
		private static class Item extends Header 
		{
			public GameStats.TeamStats m_Stats;
			public int m_Color;

			public Item(GameStats.TeamStats stats, int color) {
				m_Stats = stats;
				m_Color = color;
			}
		}
		
		/**
		 * Adapter row type 3; the header needs no data because its labels are fixed.
		 */
		private static class Header extends ListViewAdapter.BaseDataType 
		{
			@Override
			public ListViewAdapter.ListItemView create (Context context, View.OnClickListener listner) {
				return new ScoresTableListItemView(context);
			}
			@Override
			public int getType() { return 3; }
		}
	}
    
    
    //=====================================================================================================
    //	Team stats views
	//=====================================================================================================

    public static class TeamStatsListItemView
	    extends ListViewAdapter.ListItemView
	{
		/**
		 * Inset on both sides in the units that Screen.ddpX scales.
		 */
		protected int m_Gutter = 20;
	    protected TextView m_TitleLeftView;
	    protected TextView m_TitleCenterView;
	    protected TextView m_TitleRightView;
		
	    /**
	     * Three labels, 60 units high: home value on the left, stat name in grey in the centre,
	     * visiting value on the right.
	     */
	    public TeamStatsListItemView(Context context) {
	    	super(context, 60);
	        
	        m_TitleLeftView = Label.create(this, "", 24, 0xff191919, Font.Style.Book, Gravity.LEFT | Gravity.CENTER_VERTICAL);
	        m_TitleCenterView = Label.create(this, "", 24, 0xff7f7f7f, Font.Style.Book, Gravity.CENTER);
	        m_TitleRightView = Label.create(this, "", 24, 0xff191919, Font.Style.Book, Gravity.RIGHT | Gravity.CENTER_VERTICAL);
	        
	    }
	    
		@Override
		public void update( ListViewAdapter.BaseDataType data )
		{
			// Item is tested before Header because Item extends Header.
			if(data != null && data instanceof Item)
			{
				Item item = (Item)data;
				m_TitleLeftView.setText( item.m_Left );
				m_TitleLeftView.setTextColor(0xff191919);
				m_TitleCenterView.setText( item.m_Title );
				m_TitleRightView.setText( item.m_Right );
				m_TitleRightView.setTextColor(0xff191919);
			} else if(data != null && data instanceof Header) {

				// The header row shows the team abbreviations in the same left and right positions
				// as the values below; a missing team shows an empty string.
				Game game = Game.getInstance();
		        Team homeTeam = game.getHomeTeam();
		        Team visitingTeam = game.getVisitingTeam();
				
				m_TitleLeftView.setText( homeTeam != null ? homeTeam.getAbbreviation() : "" );
				m_TitleCenterView.setText( "" );
				m_TitleRightView.setText( visitingTeam != null ? visitingTeam.getAbbreviation() : "" );
			}
		}
		/**
		 * Side columns take a sixth of the inset width each and the centre takes the rest. With
		 * 720 px and a 20 px gutter: w = 680, left is 20 to 133, centre is 133 to 587, right is
		 * 587 to 700.
		 */
		@Override
	    protected void doLayout(int contentWidth, int contentHeight) {
			int x = 0;
			int y = 0;
			int w = contentWidth;
			int h = contentHeight;
			
			int gutter = Screen.ddpX(m_Gutter);
			
			w -= (gutter * 2);
			x += gutter;
			
	        int width = w / 6;
	        
	        m_TitleLeftView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
	        m_TitleLeftView.layout(x, y, x + width, y + h);
	        
	        x += width;
	        
	        if(m_TitleCenterView != null)
	        {
		        // The centre label may measure narrower, but it is laid out across the whole
		        // middle span.
		        m_TitleCenterView.measure(MeasureSpec.makeMeasureSpec(w - width * 2, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
		        m_TitleCenterView.layout(x, y, x + w - (width * 2), y + h);
	        }
	        
	        // w is already the inset width, so adding the gutter back puts the right column's end
	        // at contentWidth minus one gutter.
	        x = w - width + gutter;
	        
	        m_TitleRightView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
	        m_TitleRightView.layout(x, y, x + width, y + h);
		}
		
		/**
		 * Extends Header to share its create and row type 4.
		 */
		private static class Item extends Header 
		{
			public String m_Left;
			public String m_Title;
			public String m_Right;

			public Item(String left, String title, String right) {
				m_Left = left;
				m_Title = title;
				m_Right = right;
			}
		}
		
		/**
		 * Adapter row type 4 for both the header and the comparison lines.
		 */
		private static class Header extends ListViewAdapter.BaseDataType 
		{
			@Override
			public ListViewAdapter.ListItemView create(Context context, View.OnClickListener listner) {
				return new TeamStatsListItemView(context);
			}
			@Override
			public int getType() { return 4; }
		}
	}

    //=====================================================================================================
    //	Score views
	//=====================================================================================================

    public static class ScoreHeadingListItemView
	    extends ListViewAdapter.ListItemView
    {
		/**
		 * Insets and corner radius in the units that Screen scales: the panel sits inside the
		 * outer gutter and the title inside the inner gutter.
		 */
		protected int m_BackPanelRadius = 5;
		protected int m_OuterGutterX = 20;
		protected int m_InnerGutterX = 15;

        protected RoundedCornerControl m_BackPanel;
	    protected TextView m_TitleView;
	    
	    /**
	     * Dark panel with only the top corners rounded, so the heading caps the block of score
	     * rows below it. The title given here is replaced on each update.
	     */
	    public ScoreHeadingListItemView(Context context, String title) {
	    	super(context, 70);
	    	
	    	int backColor = 0xff1d1f21;
	        m_BackPanel = RoundedCornerControl.create(this, m_BackPanelRadius, backColor);
	        m_BackPanel.setCorners(RoundedCornerControl.Rounding.TOP);

	        m_TitleView = Label.create(this, title, 24, 0xffffffff, Font.Style.Book, Gravity.LEFT | Gravity.CENTER_VERTICAL);
	    }
	    
		/**
		 * The row's background takes the item colour, so the rounded corners show against it.
		 */
		@Override
		public void update( ListViewAdapter.BaseDataType data )
		{
			if(data != null && data instanceof Item)
			{
				Item item = (Item)data;
				setBackgroundColor(item.m_Color);
				m_TitleView.setText(item.m_Title);
			}
		}
		/**
		 * Insets the panel by the outer gutter and the title again by the inner gutter, clamping
		 * each width at zero on narrow rows.
		 */
		@Override
	    protected void doLayout(int contentWidth, int contentHeight) {
			int x = 0;
			int y = 0;
			int w = contentWidth;
			int h = contentHeight;
			
			int outerGutterX = Screen.ddpX(m_OuterGutterX);
			int innerGutterX = Screen.ddpX(m_InnerGutterX);
			
			x += outerGutterX;
			w = Math.max(w - (outerGutterX * 2), 0);
			m_BackPanel.layout(x, y, x + w, y + h);
			
			x += innerGutterX;
			w = Math.max(w - (innerGutterX * 2), 0);

	        m_TitleView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
	        m_TitleView.layout(x, y, x + w, y + h);
		}
		
		/**
		 * Adapter row type 5; create also passes the title for the initial label.
		 */
		private static class Item extends ListViewAdapter.BaseDataType 
		{
			public String m_Title;
			public int m_Color;

			public Item(String title, int color) {
				m_Title = title;
				m_Color = color;
			}
			
			@Override
			public ListViewAdapter.ListItemView create (Context context, View.OnClickListener listner) {
				return new ScoreHeadingListItemView(context, m_Title);
			}
			@Override
			public int getType() { return 5; }
		}
    }
    
    //=====================================================================================================
    //	Score views
	//=====================================================================================================

    public static class ScoreListItemView
	    extends ListViewAdapter.ListItemView
	{
		/**
		 * Insets in the units that Screen scales; the vertical gutter separates the title from the
		 * description.
		 */
		protected int m_BackPanelRadius = 5;
		protected int m_OuterGutterX = 20;
		protected int m_InnerGutterX = 15;
		protected int m_InnerGutterY = 5;

        protected RoundedCornerControl m_BackPanel;
	    protected ImageView m_IconViewPlay;
	    protected TextView m_TitleView;
	    protected TextView m_DescriptionView;
	    
	    /**
	     * White panel with square corners, 120 units high; the whole row is the click target.
	     */
	    public ScoreListItemView(Context context, View.OnClickListener listner) {
	    	super(context, 120, listner);
	    	
	        m_BackPanel = RoundedCornerControl.create(this, m_BackPanelRadius, 0xffffffff);
	        m_BackPanel.setCorners(RoundedCornerControl.Rounding.NONE);

	        m_IconViewPlay = Icon.create(this, R.drawable.game_play_icon_g_34x34);

	        m_TitleView = Label.create(this, "", 24, 0xff000000, Font.Style.Book);
	        m_DescriptionView = Label.create(this, "", 20, 0xff7f7f7f, Font.Style.Book, true);
	        setOnClickListener(listner);
	    }
	    
		/**
		 * The scoring team is chosen by the score's home flag; its name is shown bold, followed by
		 * the score in black and the game clock in grey.
		 */
		@Override
		public void update( ListViewAdapter.BaseDataType data )
		{
			if(data != null && data instanceof Item)
			{
				Item item = (Item)data;
				setBackgroundColor(item.m_Color);
				Team team;
				if(item.m_Score.getHomeScore())
				{
					team = Game.getInstance().getHomeTeam();
				} else {
					team = Game.getInstance().getVisitingTeam();
				}
				String v = String.format("<b>%s</b> <font color='#000000'>%s</font> <font color='#777777'>%s</font>", team != null ? team.getName() : "", item.m_Score.getScore(), item.m_Score.getGameClock());
				m_TitleView.setText( Html.fromHtml(v) );
				m_DescriptionView.setText( item.m_Score.getDescription() );
				// The score is the tag, so onClick opens the video for this play.
				setTag( item.m_Score );
				// Only the last row of a quarter rounds its bottom corners, closing the block
				// opened by the heading.
				m_BackPanel.setCorners( item.m_Last ? RoundedCornerControl.Rounding.BOTTOM : RoundedCornerControl.Rounding.NONE );
			}
		}
		/**
		 * Icon on the left, then a title and description stacked and centred vertically as one
		 * block, with the icon centred against that block.
		 */
		@Override
	    protected void doLayout(int contentWidth, int contentHeight) {
			
			int x = 0;
			int y = 0;
			int w = contentWidth;
			int h = contentHeight;
			
			int outerGutterX = Screen.ddpX(m_OuterGutterX);
			int innerGutterX = Screen.ddpX(m_InnerGutterX);
			int innerGutterY = Screen.ddpY(m_InnerGutterY);
			
			x += outerGutterX;
			w = Math.max(w - (outerGutterX * 2), 0);
			m_BackPanel.layout(x, y, x + w, y + h);
			
			x += innerGutterX;
			w = Math.max(w - (innerGutterX * 2), 0);

			// The icon is measured at its natural drawable size.
			m_IconViewPlay.measure(0, 0);
	        final int iconH = m_IconViewPlay.getMeasuredHeight();
	        final int iconW = m_IconViewPlay.getMeasuredWidth();
	        final int iconX = x;
	        x += iconW + innerGutterX;
	        w = Math.max(w - iconW - innerGutterX, 0);
	        
	        // A spec of 0 is UNSPECIFIED, so the height follows the text, and the width may wrap
	        // up to w.
	        m_TitleView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST), 0);
	        final int titleH = m_TitleView.getMeasuredHeight();
	        
	        m_DescriptionView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST), 0);
	        final int descriptionH = m_DescriptionView.getMeasuredHeight();

	        final int textH = titleH + innerGutterY + descriptionH;
	        
	        // Centres the text block. With h = 120, title 30, gap 5 and description 40, textH =
	        // 75, so y = 22 and a 34 px icon gets iconY = 22 + 20 = 42.
	        y += (h - textH) / 2;
	        final int iconY = y + (textH - iconH) / 2;
	        
	        // Layout icon
	        m_IconViewPlay.layout(iconX, iconY, iconX + iconW, iconY + iconH);

	        // Layout title
	        m_TitleView.layout(x, y, x + w, y + titleH);
	        y += titleH + innerGutterY;
	        
	        // Layout text
	        m_DescriptionView.layout(x, y, x + w, y + descriptionH);
		}
		
		/**
		 * m_Last starts false and is set afterwards by buildBoxScores, once it knows the row ends
		 * its quarter.
		 */
		private static class Item extends ListViewAdapter.BaseDataType 
		{
			public GameStats.Score m_Score;
			public boolean m_Last = false;
			public int m_Color;

			public Item(GameStats.Score score, int color) {
				m_Score = score;
				m_Color = color;
			}
			
			@Override
			public ListViewAdapter.ListItemView create (Context context, View.OnClickListener listner) {
				return new ScoreListItemView(context, listner);
			}
			@Override
			public int getType() { return 6; }
		}
    }
    
    //=====================================================================================================
    //	Player views
	//=====================================================================================================

    public static class PlayersTabListItemView
	    extends ListViewAdapter.ListItemView
	{
		/**
		 * Radius, indicator size and side gutter in the units that Screen scales.
		 */
		protected int m_BackPanelRadius = 5;
		protected int m_IndicatorH = 10;
		protected int m_Gutter = 20;

		protected boolean m_LeftSelected;
		protected RoundedCornerControl m_LeftBackPanel;
		protected RoundedCornerControl m_RightBackPanel;
		protected TabIndicatorControl m_Indicator;
		protected ImageControl m_LeftIconViewTeam;
		protected ImageControl m_RightIconViewTeam;
		
		/**
		 * Two team-logo tabs with a small indicator under the selected one. The initial colours
		 * come from home, and the logos carry Tag.Home and Tag.Visiting for onClick.
		 */
		public PlayersTabListItemView(Context context, boolean home, View.OnClickListener listner) 
		{
			super(context, 70);
			
			m_LeftSelected = home;
			
			// Teams come from the game info here, and either side may be null if the info or a
			// team is missing.
			com.cynetor.vncore.data.Game.GameInfo info = com.cynetor.vncore.data.Game.getInstance().getGameInfo();
			Team homeTeam = info != null ? info.getHomeTeam() : null;
			Team visitingTeam = info != null ? info.getVisitingTeam() : null;
			
			int leftColor = 0xffa5acaf;
			int rightColor = 0xffa5acaf;
			
			// Only the outer corners are rounded: LEFT on the home tab and RIGHT on the visiting
			// tab.
			m_LeftBackPanel = RoundedCornerControl.create(this, m_BackPanelRadius, m_LeftSelected ? backColorHome : leftColor);
			m_LeftBackPanel.setCorners(RoundedCornerControl.Rounding.LEFT);
			
			m_RightBackPanel = RoundedCornerControl.create(this, m_BackPanelRadius, m_LeftSelected ? rightColor : backColorVisiting);
			m_RightBackPanel.setCorners(RoundedCornerControl.Rounding.RIGHT);
			
			m_Indicator = TabIndicatorControl.create(this, m_LeftSelected ? backColorHome : backColorVisiting);
		    
			m_LeftIconViewTeam = ImageControl.create(this);
	        m_LeftIconViewTeam.setScaleType(ScaleType.FIT_CENTER);
	        m_LeftIconViewTeam.setOnClickListener(listner);
	        m_LeftIconViewTeam.setTag(Tag.Home);
	        m_LeftIconViewTeam.update(homeTeam == null ? null : homeTeam.getLogoIconUrl());
	        
			m_RightIconViewTeam = ImageControl.create(this);
	        m_RightIconViewTeam.setScaleType(ScaleType.FIT_CENTER);
	        m_RightIconViewTeam.setOnClickListener(listner);
	        m_RightIconViewTeam.setTag(Tag.Visiting);
	        m_RightIconViewTeam.update(visitingTeam == null ? null : visitingTeam.getLogoIconUrl());
		}

		/**
		 * Recolours only when the selection differs from what the view already shows, so a view
		 * reused for the same team is left as it is.
		 */
		@Override
		public void update( ListViewAdapter.BaseDataType data)
		{
			if(data != null && data instanceof Item)
			{
				Item item = (Item)data;
				if(m_LeftSelected != item.m_Home) {
					m_LeftSelected = item.m_Home;
					
					com.cynetor.vncore.data.Game.GameInfo info = com.cynetor.vncore.data.Game.getInstance().getGameInfo();
					Team homeTeam = info != null ? info.getHomeTeam() : null;
					Team visitingTeam = info != null ? info.getVisitingTeam() : null;
					
					int leftColor = 0xffbfbfbf;
					int rightColor = 0xffbfbfbf;
					
					m_LeftBackPanel.setBackColor(m_LeftSelected ? backColorHome : leftColor);
					m_RightBackPanel.setBackColor(m_LeftSelected ? rightColor : backColorVisiting);
					m_Indicator.setBackColor(m_LeftSelected ? backColorHome : backColorVisiting);
				}
			}
		}
		
		/**
		 * Reserves a strip at the bottom for the indicator and splits the rest at centreX, inset
		 * by one gutter on each side. With 720 px and a 20 px gutter, the home tab spans 20 to 360
		 * and the visiting tab 360 to 700.
		 */
		@Override
		protected void doLayout(int contentWidth, int contentHeight) {
			int indicatorY = Screen.ddpY(m_IndicatorH);
			// The indicator's half-width is one and a half times its height unit, so it is three
			// units wide.
			int indicatorX = (Screen.ddpX(m_IndicatorH) * 3) / 2;
			int x = 0;
			int y = 0;
			int w = contentWidth;
			int h = contentHeight;
			
			h -= indicatorY;
	        int centreX = w / 2;
	        
	        int gutter = Screen.ddpX(m_Gutter);
	        x += gutter;
	        w -= gutter;
	        
	        // Left
	        m_LeftBackPanel.layout(x, y, centreX, y + h);
	        m_LeftIconViewTeam.measure(MeasureSpec.makeMeasureSpec(centreX - x, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h - y, MeasureSpec.EXACTLY));
	        m_LeftIconViewTeam.layout(x, y, centreX, y + h);
	        
	        // Right
	        x = centreX;
	        m_RightBackPanel.layout(x, y, w, y + h);
	        m_RightIconViewTeam.measure(MeasureSpec.makeMeasureSpec(w - centreX, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h - y, MeasureSpec.EXACTLY));
	        m_RightIconViewTeam.layout(x, y, w, y + h);
	        
	        // Indicator
	        x = centreX;
	        // Centres the indicator under the selected tab: 360 - 170 = 190 for home and 360 + 170
	        // = 530 for visiting in the example above.
	        if(m_LeftSelected) {
	            x -= ((centreX - gutter) / 2);
	        } else {
	        	x += ((centreX - gutter) / 2);
	        }
	        m_Indicator.layout(x - indicatorX, y + h, x + indicatorX, y + h + indicatorY);
		}

		/**
		 * Adapter row type 7; create passes the selection so the constructor draws the right
		 * colours from the start.
		 */
		private static class Item extends ListViewAdapter.BaseDataType 
		{
			public boolean m_Home;

			public Item(boolean home) {
				m_Home = home;
			}
			
			@Override
			public ListViewAdapter.ListItemView create(Context context, View.OnClickListener listner) {
				return new PlayersTabListItemView(context, m_Home, listner);
			}
			@Override
			public int getType() { return 7; }
		}
	}

    /**
     * One view class draws both section headers and player rows for every stat category, with five
     * or six columns and an arrow shown only on rows that link to a player.
     */
    public static class PlayerStatsListItemView
	    extends ListViewAdapter.ListItemView
	{
    	private static class Item extends ListViewAdapter.BaseDataType 
		{
    		/**
    		 * Types come in pairs: the first of each pair marks a section header, the second a
    		 * player row of that section.
    		 */
    		enum StatType {
    			Passing, Pass,
    			Rushing, Rush,
    			Receiving, Reception,
    			Defending, Defence,
    			Punt_Returning, Punt_Return,
    			Kickoff_Returning, Kickoff_Return,
    			Misc_Returning, Misc_Return,
    			Kicking, Kick,
    			Punting, Punt,
    			Kickingoff, Kickoff
    		}
    		
			/**
			 * m_Data holds the whole list for a header and one entry for a player row; update
			 * casts it to the type its StatType implies.
			 */
			public int m_Color;
			public Object m_Data;
			public boolean m_Last = false;
			public int m_Count;
			public StatType m_StatType;

			/**
			 * The builders always pass false for last and set m_Last afterwards.
			 */
			public Item(int color, Object data, boolean last, int count, StatType statType) {
				m_Color = color;
				m_Data = data;
				m_Last = last;
				m_Count = count;
				m_StatType = statType;
			}
			
			@Override
			public ListViewAdapter.ListItemView create(Context context, View.OnClickListener listner) {
				return new PlayerStatsListItemView(context, m_Count, listner);
			}
			/**
			 * Row type is 3 plus the column count, so five-column and six-column rows get types 8
			 * and 9.
			 */
			@Override
			public int getType() { return 3 + m_Count; }
		}

    	
		protected int m_BackPanelRadius = 5;
		protected int m_OuterGutter = 20;
		protected int m_Gutter = 10;

		protected TextView[] m_Views;
		protected ImageView m_ArrowView;
		/**
		 * Created in the field initializer, which runs after the superclass constructor and before
		 * the body below; its colour is set on each update.
		 */
		protected RoundedCornerControl m_BackPanel = RoundedCornerControl.create(this, m_BackPanelRadius, Color.TRANSPARENT);
		
		/**
		 * Creates count centred labels, left-aligns the first (the category or player name column)
		 * and adds the arrow icon.
		 */
		public PlayerStatsListItemView(Context context, int count, View.OnClickListener listner) 
		{
			super(context, 60, listner);
			
			m_Views = new TextView[count];
			for(int i = 0; i < count; i++) {
				// A text colour of 0 is a placeholder; update sets the real colour on every bind.
				m_Views[i] = Label.create(this, "", 16, 0, Font.Style.Book, Gravity.CENTER_HORIZONTAL| Gravity.CENTER_VERTICAL);
			}
			m_Views[0].setGravity(Gravity.LEFT| Gravity.CENTER_VERTICAL);
			
			m_ArrowView = Icon.create(this, R.drawable.next_indicator_g_08x13);		}

		@Override
		public void update( ListViewAdapter.BaseDataType data)
		{
			if(data != null && data instanceof Item)
			{
				Item item = (Item)data;
				// Defaults for player rows: grey, regular weight. Header cases switch these to
				// white bold and set first.
				int textColor = 0xff808080;
				int fontStyle = Font.Style.Book;
				boolean first = false;
				String key = null;
				// Header cases write fixed column titles; row cases cast m_Data to the entry type
				// for their StatType and take the player key for the click-through.
				switch(item.m_StatType)
				{
				case Passing:
					m_Views[0].setText( "PASSING" );
					m_Views[1].setText( "CMP" );
					m_Views[2].setText( "YDS" );
					m_Views[3].setText( "INT" );
					m_Views[4].setText( "TD" );
					m_Views[5].setText( "RTG" );
					textColor = 0xffffffff;
					fontStyle = Font.Style.Bold;
					first = true;
					break;
				case Pass: {
					GameStats.TeamStats.Pass pass = (GameStats.TeamStats.Pass)item.m_Data;
					key = pass.getKey();
					m_Views[0].setText( pass.getPlayer() );
					// Completions over attempts, for example "18/27".
					m_Views[1].setText( String.format("%d/%d", pass.getCompletions(), pass.getAttempts()) );
					m_Views[2].setText( String.format("%d", pass.getYards()) );
					m_Views[3].setText( String.format("%d", pass.getInterceptions()) );
					m_Views[4].setText( String.format("%d", pass.getTouchdowns()) );
					// The passer rating keeps one decimal, for example 98.7 prints "98.7".
					m_Views[5].setText( String.format("%.1f", pass.getRating()) );
					} break;
				case Rushing:
					m_Views[0].setText( "RUSHING" );
					m_Views[1].setText( "ATT" );
					m_Views[2].setText( "YDS" );
					m_Views[3].setText( "LNG" );
					m_Views[4].setText( "TD" );
					m_Views[5].setText( "AVG" );
					textColor = 0xffffffff;
					fontStyle = Font.Style.Bold;
					first = true;
					break;
				case Rush: {
					GameStats.TeamStats.Rush rush = (GameStats.TeamStats.Rush)item.m_Data;
					key = rush.getKey();
					m_Views[0].setText( rush.getPlayer() );
					m_Views[1].setText( String.format("%d", rush.getCarries()) );
					m_Views[2].setText( String.format("%d", rush.getYards()) );
					m_Views[3].setText( String.format("%d", rush.getLong()) );
					m_Views[4].setText( String.format("%d", rush.getTouchdowns()) );
					m_Views[5].setText( String.format("%.1f", rush.getAverage()) );
					} break;
				case Receiving:
					m_Views[0].setText( "RECEIVING" );
					m_Views[1].setText( "REC" );
					m_Views[2].setText( "YDS" );
					m_Views[3].setText( "LNG" );
					m_Views[4].setText( "TD" );
					m_Views[5].setText( "AVG" );
					textColor = 0xffffffff;
					fontStyle = Font.Style.Bold;
					first = true;
					break;
				case Reception: {
					GameStats.TeamStats.Reception reception = (GameStats.TeamStats.Reception)item.m_Data;
					key = reception.getKey();
					m_Views[0].setText( reception.getPlayer() );
					m_Views[1].setText( String.format("%d", reception.getReceptions()) );
					m_Views[2].setText( String.format("%d", reception.getYards()) );
					m_Views[3].setText( String.format("%d", reception.getLong()) );
					m_Views[4].setText( String.format("%d", reception.getTouchdowns()) );
					m_Views[5].setText( String.format("%.1f", reception.getAverage()) );
					} break;
				case Defending:
					m_Views[0].setText( "DEFENSIVE" );
					m_Views[1].setText( "TKL" );
					m_Views[2].setText( "TFL" );
					m_Views[3].setText( "SACK" );
					m_Views[4].setText( "FF" );
					m_Views[5].setText( "INT" );
					textColor = 0xffffffff;
					fontStyle = Font.Style.Bold;
					first = true;
					break;
				case Defence: {
					GameStats.TeamStats.Defence defence = (GameStats.TeamStats.Defence)item.m_Data;
					key = defence.getKey();
					m_Views[0].setText( defence.getPlayer() );
					m_Views[1].setText( String.format("%d", defence.getTrackles()) );
					m_Views[2].setText( String.format("%d", defence.getTackleForLoss()) );
					m_Views[3].setText( String.format("%d", defence.getSacks()) );
					m_Views[4].setText( String.format("%d", defence.getForcedFumblese()) );
					m_Views[5].setText( String.format("%d", defence.getInterceptions()) );
					} break;
				// The three return headers share one routine that differs only in the first
				// column's title.
				case Punt_Returning:
				case Kickoff_Returning:
				case Misc_Returning:
					setReturnHeader(item.m_StatType);
					textColor = 0xffffffff;
					fontStyle = Font.Style.Bold;
					first = true;
					break;
				// All three return row types show the same fields through setReturnData.
				case Punt_Return: {
					GameStats.TeamStats.Return returnStats = (GameStats.TeamStats.Return)item.m_Data;
					key = returnStats.getKey();
					setReturnData(returnStats);
					} break;
				case Kickoff_Return: {
					GameStats.TeamStats.Return returnStats = (GameStats.TeamStats.Return)item.m_Data;
					key = returnStats.getKey();
					setReturnData(returnStats);
					} break;
				case Misc_Return: {
					GameStats.TeamStats.Return returnStats = (GameStats.TeamStats.Return)item.m_Data;
					key = returnStats.getKey();
					setReturnData(returnStats);
					} break;
				// Kicking and the later sections fill only indexes 0 to 4 because their views have
				// five columns.
				case Kicking:
					m_Views[0].setText( "KICKING" );
					m_Views[1].setText( "FG" );
					m_Views[2].setText( "LNG" );
					m_Views[3].setText( "XP" );
					m_Views[4].setText( "PTS" );
					textColor = 0xffffffff;
					fontStyle = Font.Style.Bold;
					first = true;
					break;
				case Kick: {
					GameStats.TeamStats.Kick kick = (GameStats.TeamStats.Kick)item.m_Data;
					key = kick.getKey();
					m_Views[0].setText( kick.getPlayer() );
					m_Views[1].setText( String.format("%d", kick.getFieldGoals()) );
					m_Views[2].setText( String.format("%d", kick.getLongKick()) );
					m_Views[3].setText( String.format("%d", kick.getExtraPoints()) );
					m_Views[4].setText( String.format("%d", kick.getPoints()) );
					} break;
				case Punting:
					m_Views[0].setText( "PUNTING" );
					m_Views[1].setText( "PUNT" );
					m_Views[2].setText( "YDS" );
					m_Views[3].setText( "AVG" );
					m_Views[4].setText( "LNG" );
					textColor = 0xffffffff;
					fontStyle = Font.Style.Bold;
					first = true;
					break;
				case Punt: {
					GameStats.TeamStats.Punt punt = (GameStats.TeamStats.Punt)item.m_Data;
					key = punt.getKey();
					m_Views[0].setText( punt.getPlayer() );
					m_Views[1].setText( String.format("%d", punt.getCount()) );
					m_Views[2].setText( String.format("%d", punt.getYards()) );
					m_Views[3].setText( String.format("%.1f", punt.getAverage()) );
					m_Views[4].setText( String.format("%d", punt.getLong()) );
					} break;
				case Kickingoff:
					m_Views[0].setText( "KICKOFFS" );
					m_Views[1].setText( "ATT" );
					m_Views[2].setText( "YDS" );
					m_Views[3].setText( "TB" );
					m_Views[4].setText( "RET" );
					textColor = 0xffffffff;
					fontStyle = Font.Style.Bold;
					first = true;
					break;
				case Kickoff: {
					GameStats.TeamStats.Kickoff kickoff = (GameStats.TeamStats.Kickoff)item.m_Data;
					key = kickoff.getKey();
					m_Views[0].setText( kickoff.getPlayer() );
					m_Views[1].setText( String.format("%d", kickoff.getCount()) );
					m_Views[2].setText( String.format("%d", kickoff.getYards()) );
					m_Views[3].setText( String.format("%d", kickoff.getTouchbacks()) );
					m_Views[4].setText( String.format("%d", kickoff.getReturnYards()) );
					} break;
				}
				// Applies the chosen weight and colour to every column, including the name column.
				for(TextView view : m_Views) {
					Label.setFontWeight(view, fontStyle);
					view.setTextColor(textColor);
				}
				m_BackPanel.setBackColor(item.m_Color);
				// Headers round their top corners and the final player row its bottom ones; first
				// is tested first, so a header is never treated as last.
				if(first) {
	                m_BackPanel.setCorners( RoundedCornerControl.Rounding.TOP);
	            } else if(item.m_Last) {
	                m_BackPanel.setCorners( RoundedCornerControl.Rounding.BOTTOM );
	            } else {
	            	m_BackPanel.setCorners( RoundedCornerControl.Rounding.NONE );
	            }
				// Only rows with a non-empty player key become clickable, carry the key as their
				// tag and show the arrow.
				if(key != null && key.length() > 0) {
	    	        setOnClickListener(m_Listener);
	                setTag(key);
	                m_ArrowView.setVisibility(View.VISIBLE);
	            } else {
	    	        // Clears the listener, tag and arrow in case this view was last bound to a
	    	        // clickable row.
	    	        setOnClickListener(null);
	                setTag(null);
	                m_ArrowView.setVisibility(View.GONE);
	            }
			}
		}
		
		/**
		 * Writes the five return column titles; the first comes from the header type and stays
		 * empty for any other type.
		 */
		private void setReturnHeader(Item.StatType statType)
		{
			String mainColumnTxt = "";
			if (statType == Item.StatType.Punt_Returning)
			{
				mainColumnTxt = "PUNT RTN";
			}
			else if (statType == Item.StatType.Kickoff_Returning)
			{
				mainColumnTxt = "KICK RTN";
			}
			else if (statType == Item.StatType.Misc_Returning)
			{
				mainColumnTxt = "MISC RTN";
			}

			m_Views[0].setText(mainColumnTxt);
            m_Views[1].setText( "RET" );
            m_Views[2].setText( "YDS" );
            m_Views[3].setText( "TD" );       
            m_Views[4].setText( "AVG" );
		}
		
		/**
		 * Fills a five-column return row; the average keeps one decimal.
		 */
		private void setReturnData(GameStats.TeamStats.Return returnStats)
		{
			m_Views[0].setText( returnStats.getPlayer() );
	        m_Views[1].setText( String.format("%d", returnStats.getReturns()) );
	        m_Views[2].setText( String.format("%d", returnStats.getYards()) );
	        m_Views[3].setText( String.format("%d", returnStats.getTouchdowns()) );
	        m_Views[4].setText( String.format("%.1f", returnStats.getAverage()) );
		}
		
		public void setCorners(int corners) {
            m_BackPanel.setCorners( corners );
        }

		/**
		 * Lays out the panel inside the outer gutter, puts the arrow near its right edge, then
		 * gives the name column the largest share and splits the rest evenly. With 720 px, outer
		 * 20 and gutter 10 for six columns: w = 650, cell = (650 - 216) / 5 = 86, and the name
		 * column is 650 - 430 = 220 wide.
		 */
		@Override
		protected void doLayout(int contentWidth, int contentHeight) {
			int x = 0;
			int y = 0;
			int w = contentWidth;
			int h = contentHeight;
			
			int outerGutterX = Screen.ddpX(m_OuterGutter);
			int gutterX = Screen.ddpX(m_Gutter);
			
			x += outerGutterX;
			w -= (outerGutterX * 2);
			m_BackPanel.layout(x, y, x + w, y + h);

			// Arrow
			m_ArrowView.measure(0, 0);
			final int ctlW = m_ArrowView.getMeasuredWidth();
			final int ctlH = m_ArrowView.getMeasuredHeight();
			// The arrow's centre sits one gutter in from the panel's right edge.
			final int ctlX = x + w - gutterX - (ctlW / 2);
			final int ctlY = y + ((h - ctlH) / 2);
			m_ArrowView.layout(ctlX, ctlY, ctlX + ctlW, ctlY + ctlH);
			
			x += gutterX;
			// Three gutters are taken off: one left of the text and two on the right for the
			// arrow.
			w -= (gutterX * 3);
			
	        int cell = ((w -  w / 3) / (m_Views.length - 1));
	        // The name column gets whatever the equal cells leave, including the rounding
	        // remainder.
	        w -= (cell * (m_Views.length - 1));
			
	        // The first pass lays out the wide name column; after it w becomes cell for the
	        // remaining columns.
	        for(TextView view : m_Views) {
	            view.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
	            view.layout(x, y, x + w, y + h);
	            x += w;
	            w = cell;
	        }
		}
	}
	
}
