/*
 * Shows live NFL game scores in a scrolling list under a header bar, and refreshes them while the
 * panel is active. activate calls loadStats, which queues one JSON search request. Its response
 * arrives in didLoadStats, which rebuilds m_ContentList through buildContent or buildNoContent,
 * pushes it into the adapter and then starts a one-minute timer that calls loadStats again.
 * m_Timer and m_Request are the shared state that stops requests overlapping, and deactivate
 * cancels both. The nested view classes each render one kind of row, and each is paired with a
 * data Item whose create and getType let the adapter build and reuse that view.
 */
package com.cynetor.vngamecenter.ui.aroundnfl;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.cynetor.vncore.data.Configs;
import com.cynetor.vncore.data.Configs.Config;
import com.cynetor.vncore.data.Environments;
import com.cynetor.vncore.data.Environments.Environment;
import com.cynetor.vncore.data.Game;
import com.cynetor.vncore.data.User;
import com.cynetor.vncore.data.http.Http;
import com.cynetor.vncore.data.http.OAuth;
import com.cynetor.vncore.data.http.Requests;
import com.cynetor.vncore.ui.controls.ImageButtonControl;
import com.cynetor.vncore.ui.controls.ImageControl;
import com.cynetor.vncore.ui.controls.RoundedCornerControl;
import com.cynetor.vncore.ui.core.BaseView;
import com.cynetor.vncore.ui.core.ContentPanel;
import com.cynetor.vncore.ui.core.ListViewAdapter;
import com.cynetor.vncore.ui.core.ListViewAdapter.BaseDataType;
import com.cynetor.vncore.ui.core.ListViewAdapter.ListItemView;
import com.cynetor.vncore.ui.core.ListViewAdapter.SpacingListItemView;
import com.cynetor.vncore.utils.Font;
import com.cynetor.vncore.utils.Screen;
import com.cynetor.vncore.utils.Utils;
import com.cynetor.vngamecenter.R;
import com.cynetor.vngamecenter.data.NFLStats;
import com.cynetor.vngamecenter.data.NFLStats.NFLItem;
import com.cynetor.vngamecenter.data.NFLStats.NFLItemGame;
import com.cynetor.vngamecenter.data.NFLStats.NFLItemScore;
import com.cynetor.vngamecenter.data.NFLStats.NFLItemTeam;
import com.cynetor.vngamecenter.data.NFLStats.NFLItemTeamScore;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class AroundNFLHomePanel extends ContentPanel
								implements View.OnClickListener
{
	/**
	 * ARGB colour used as the background of the per-quarter score cells. It is passed into every
	 * ScoresTableListItemView.Item.
	 */
	protected int m_SplitterBackColor = 0xffe2e4e5;
	protected ListViewAdapter m_ListAdaptor;
	protected ListView m_ListView;
	/**
	 * Rows to display, in order. Each build method clears and refills this list, then hands it to
	 * m_ListAdaptor.Update.
	 */
	protected ListViewAdapter.DisplayDataList m_ContentList = new ListViewAdapter.DisplayDataList(this);
	/**
	 * Set only while a reload is pending. The tick and the UI-thread runnable both check it for
	 * null, so clearing it stops further reloads.
	 */
	protected Timer m_Timer = null;
	/**
	 * Non-null while a stats request is in flight. loadStats refuses to send another until
	 * didLoadStats or deactivate clears it.
	 */
	protected Http.JsonRequest m_Request = null;
	protected NFLStats.List m_NFLStats = null;
	
	public AroundNFLHomePanel(Context context)
    {
		super(context);
		
		// Panel title comes from remote config, with "Around the NFL" used when the key has no
		// value.
		m_HeaderBar = HeaderBar.create(this, Configs.getInstance().getConfig().getContentString("panel_title_game_center_around_nfl", "Around the NFL"));
		m_BackgroundColor = 0xffffffff;
		setBackgroundColor(m_BackgroundColor);
		
		m_ListAdaptor = new ListViewAdapter(getContext(),100);
		m_ListView = new ListView(getContext());
		m_ListView.setBackgroundColor(0xffffffff);
		m_ListView.setAdapter(m_ListAdaptor);
		m_ListView.setDividerHeight(0);
		addView(m_ListView);

		// Starts with only a 10-unit spacer, so the list stays blank until the first response is
		// built.
		m_ContentList.add(new SpacingListItemView.Item(10));
		
		m_ListAdaptor.Update(m_ContentList);
		m_ListAdaptor.notifyDataSetChanged();
    }
	
	 /**
	  * Stacks the header bar above the list, and the list takes all the height that remains. For
	  * example, a height of 800 with a scaled header of 100 gives the list y from 100 to 800.
	  * Math.max keeps the list height from going below 0 when the header is taller than the panel.
	  */
	 @Override protected void doLayout(int width,int height)
     {
		int x = 0;
		int y = 0;
		int w = width;
		int h = height;
		
		int headerH = Screen.ddpY(m_HeaderBar.m_ContentHeight);
		m_HeaderBar.layout(x,y,x + w, y + headerH);
		y += headerH;
		h = Math.max(h - headerH,0);
		
		if (m_ListView != null)
		{
			// Width is exact, but height is AT_MOST, so the ListView may measure shorter. Even so,
			// it is laid out across the full remaining height.
			m_ListView.measure(MeasureSpec.makeMeasureSpec(width,MeasureSpec.EXACTLY),MeasureSpec.makeMeasureSpec(h,MeasureSpec.AT_MOST));
			m_ListView.layout(x,y,x + w, y + h);
		}
     }
	 
	public void activate()
	{
		super.activate();
		
		// Each activation starts a fresh load. Any timer left from before is cancelled inside
		// loadStats.
		loadStats();
	}
	
	public void deactivate()
	{
		// Both the timer and the request must be stopped. Otherwise a late tick or response would
		// rebuild the list and schedule another timer after the panel has gone.
		if (m_Timer != null)
		{
			m_Timer.cancel();
			m_Timer = null;
		}
		
		if (m_Request != null)
		{
			m_Request.cancel();
			m_Request = null;
		}
		
		super.deactivate();
	}
	
	//-------------------------------------------------
	// OnClickListener
	//-------------------------------------------------
	 
	@Override
	public void onClick(View v)
	{
		// Every click, from any view this panel listens to, goes to the red zone handler.
		playRedZone();
	}
	
	protected void playRedZone()
	{
		JSONObject juser = new JSONObject();
		
		try
		{
			juser.put("video_type","red_zone");
		}
		catch(Exception ex)
		{
           
        }
	}
	
	
	//-------------------------------------------------
	// Stats Methods
	//-------------------------------------------------
	 
	protected void loadStats()
	{
		// Each tick of the one-minute timer lands here, and the timer is cancelled first. In
		// practice each timer fires once, and didLoadStats starts a new one after the response. If
		// no request is sent below, nothing reschedules the timer, so polling stops until activate
		// runs again.
		if (m_Timer != null)
		{
			m_Timer.cancel();
			m_Timer = null;
		}
		
		Environment env = Environments.getInstance().getEnvironment();
		String esHost = null;
		
		if (env != null)
		{
			esHost = env.getESClusterHost();
		}
		
		OAuth userAuth = User.getInstance().getUserAuthProvider();
		
		// A request needs a cluster host from the current environment and a user auth provider.
		// The m_Request check drops the call while an earlier request is still pending.
		if (esHost != null && userAuth != null && m_Request == null)
		{
			// The host string is prefixed as it is, so it must end with a path separator. The
			// query asks for up to 100 score documents sorted by their Eastern game date and time.
			String url = String.format("%snfl/scores/_search?size=100&sort=gameDateAndTimeEastern",esHost);
			
			m_Request = new Http.JsonRequest(url, userAuth, 
		    		new Response.Listener<Http.ObjectQueryResponse>() 
		            {
		                @Override
		                public void onResponse(Http.ObjectQueryResponse response) 
		                {                	
		                	// Only a success listener is registered here, so the response flows
		                	// straight into didLoadStats.
		                	didLoadStats(response);
		                }
		            });
			
			Requests.getInstance().getQueue().add(m_Request);
		}
	}
	
	protected void didLoadStats(Http.ObjectQueryResponse response)
	{
		// Cleared first so the next loadStats can send a new request, whatever the result.
		m_Request = null;
		
		// A null response or any code other than 200 replaces the list with the single "no
		// statistics" message.
		if (response == null || response.getResponseCode() != 200)
		{
			buildNoContent();
			
		}
		else
		{
			// If parsing yields null, nothing is rebuilt and the previous rows stay on screen. The
			// timer below is still scheduled.
			m_NFLStats = NFLStats.List.fromJSON((response != null ? response.getObject() : null));
	
			if (m_NFLStats != null)
			{		
				buildContent();
			}
		}
		
		// Reload the stats every minute
		int millis = 60 * 1000;
		
		// The timer is restarted on every response, success or failure, so polling goes on while
		// the panel stays active.
		m_Timer = new Timer();
		m_Timer.scheduleAtFixedRate(new TimerTask()
		{
			public void run() 
			{
				// TimerTask.run executes on the Timer's background thread. The reload is posted to
				// the UI thread so the list and adapter are only touched there.
				if (m_Timer != null)
				{
					Utils.Thread.runOnUiThread(getContext(), new Runnable() 
					{
						public void run() 
						{
							// Checked again on the UI thread, since deactivate may have run after
							// the tick was posted.
							if (m_Timer != null)
							{
								loadStats();
							}
						}
					});
				}
		    }
		},millis,millis);
	}
	
	/**
	 * Replaces all rows with a spacer, a centred heading and a larger trailing spacer. Layout is
	 * run again at once with the current size.
	 */
	protected void buildNoContent()
	{
		m_ContentList.clear();
		
		m_ContentList.add(new SpacingListItemView.Item(10));
		String title = "No statistics currently available.";
        m_ContentList.add(new HeadingListItemView.Item(title));
        m_ContentList.add(new SpacingListItemView.Item(25));
			
		m_ListAdaptor.Update(m_ContentList);
		m_ListAdaptor.notifyDataSetChanged();
		doLayout(getWidth(), getHeight());
	}
	
	protected void buildContent()
	{
		// Cancels any running timer before rebuilding. When called from didLoadStats this happens
		// before the new timer is created, so that timer is not affected.
		if (m_Timer != null)
		{
			m_Timer.cancel();
			m_Timer = null;
		}
		
		m_ContentList.clear();
	
		m_ContentList.add(new SpacingListItemView.Item(10));
		
		for(int i = 0, c = m_NFLStats.size(); i < c; i++)
        {
			NFLItem nflItem = m_NFLStats.get(i);
			
			// The week heading is taken from the first entry only, and it is placed once above all
			// games.
			if (i == 0 && nflItem != null)
			{
				m_ContentList.add(new WeekHeadingListItemView.Item(nflItem.getWeek()));
				m_ContentList.add(new SpacingListItemView.Item(10));
			}
			
			// A game is drawn only when its game, both teams, the score, both team scores and the
			// possession team are all present. Entries missing any of these add no rows at all.
			if (nflItem.getGame() == null || nflItem.getGame().getHomeTeam() == null || nflItem.getGame().getVisitorTeam() == null || nflItem.getGame().getScore() ==  null || nflItem.getGame().getScore().getHomeTeamScore() == null || nflItem.getGame().getScore().getVisitorTeamScore() == null || nflItem.getGame().getPossessionTeam() == null)
			{
				//If not enough data to draw items don't try
			}else
			{
				
				if (nflItem.getGame() != null && nflItem.getGame().getHomeTeam() != null && nflItem.getGame().getVisitorTeam() != null)
				{
					// Visitor is listed first, so a visitor "A" playing at home team "B" reads "A
					// @ B".
					String title = nflItem.getGame().getVisitorTeam().getDisplayName() + " @ " + nflItem.getGame().getHomeTeam().getDisplayName();
					m_ContentList.add(new HeadingListItemView.Item(title));
					m_ContentList.add(new SpacingListItemView.Item(3));
				}
				
				if (nflItem.getGame() != null && nflItem.getGame().getScore() != null && nflItem.getGame().getScore().getHomeTeamScore() != null && nflItem.getGame().getScore().getVisitorTeamScore() != null)
				{
					// Each game adds a column header row, then the visitor row (home=false), then
					// the home row, with 3-unit spacers between them.
					m_ContentList.add(new ScoresTableListItemView.Header());
					m_ContentList.add(new ScoresTableListItemView.Item(nflItem.getGame(), false, m_SplitterBackColor));
					m_ContentList.add(new SpacingListItemView.Item(3));
					m_ContentList.add(new ScoresTableListItemView.Item(nflItem.getGame(), true, m_SplitterBackColor));
					m_ContentList.add(new SpacingListItemView.Item(3));
				}
				
				if (nflItem.getGame() != null && nflItem.getGame().getPossessionTeam() != null && nflItem.getGame().getScore() != null)
				{
					// Local time is passed as an empty string and expanded as false. A pregame
					// header therefore shows only the phase text, and its panel is rounded on all
					// corners.
					m_ContentList.add(new DriveHeaderListItemView.Item(nflItem.getGame().getPossessionTeam(), nflItem.getGame().getScore(),"", false));
					m_ContentList.add(new SpacingListItemView.Item(3));
					m_ContentList.add(new SpacingListItemView.Item(15));
				}
			}
        }
		
		// A trailing spacer follows the last game. Layout is redone because row counts and heights
		// may have changed.
		m_ContentList.add(new SpacingListItemView.Item(20));
		m_ListAdaptor.Update(m_ContentList);
		m_ListAdaptor.notifyDataSetChanged();
		doLayout(getWidth(), getHeight());
	}
	
	//-------------------------------------------------
	// Classes
	//-------------------------------------------------

	public static class Tag
	{
	 	/**
	 	 * Tag values that AroundNFLListItemView sets on itself in update. Unknwon is used whenever
	 	 * no red zone video URL is available.
	 	 */
	 	public static final int Unknwon = 0;
	 	public static final int Play = 1;
	 	public static final int Stat = 2;
	 }
	
	/**
	 * A full-width card with a background image, a centred play button, and title and description
	 * labels stacked from the top gutter down. Its height is always a fixed fraction of its width.
	 */
	public static class AroundNFLListItemView extends ListItemView
	{
		/**
		 * Play button side length, before scaling by Screen.ddpX and Screen.ddpY.
		 */
		public static final int m_PlayButtonSize = 90;
		
		protected float m_ContentHeightRatio = 0.65f;
		protected int m_TitleLayerH = 60;
		protected int m_OuterGutterX = 20;
		protected int m_InnerGutterX = 10;
		protected int m_OuterGutterY = 40;
		
		protected ImageView m_BackImageView = null;
		protected ImageButtonControl m_PlayButton = null;
		
		protected View m_TitleLayer;
		protected TextView m_TitleView;
		protected TextView m_DescriptionView;
		
		public AroundNFLListItemView(Context context,View.OnClickListener listener)
		{
			super(context);
			
			m_BackImageView = Utils.Icon.create(this, R.drawable.tout_around_nfl,ImageView.ScaleType.CENTER_CROP);
			
			m_PlayButton = ImageButtonControl.create(this,R.drawable.video_play_old);
			// The listener handed to the item's create method receives play-button clicks.
			m_PlayButton.setOnClickListener(listener);
			
			m_TitleLayer = Utils.Layer.create(this);
			
			m_TitleView = Utils.Label.create(this,"",32,0xffffffff,Font.Style.Bold);
			m_DescriptionView = Utils.Label.create(this,"",20,0xffffffff,Font.Style.Regular,true);
		}
		
		@Override
	    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
		{
			int width = MeasureSpec.getSize(widthMeasureSpec);
			// Height is 0.65 of the offered width, whatever height spec is given. For example, a
			// width of 1000 gives 650.
			int height = Math.round(width * m_ContentHeightRatio);
			
			setMeasuredDimension(width,height);
		}
		
		 @Override protected void doLayout(int width,int height)
	     {
			int x = 0;
			int y = 0;
			int w = width;
			int h = height;
			
			/// Background
			m_BackImageView.measure(MeasureSpec.makeMeasureSpec(w,MeasureSpec.EXACTLY),MeasureSpec.makeMeasureSpec(h,MeasureSpec.EXACTLY));
			m_BackImageView.layout(x,y,x + w, y + h);
			
			// PlayButton
			int playButtonW = Screen.ddpX(m_PlayButtonSize);
			int playButtonH = Screen.ddpY(m_PlayButtonSize);
			// Centres the play button in the whole card, independent of the gutter adjustments
			// that follow.
			int playButtonX = x + (w - playButtonW) / 2;
			int playButtonY = y + (h - playButtonH) / 2;
			m_PlayButton.layout(playButtonX,playButtonY,playButtonX + playButtonW, playButtonY + playButtonH);
			
			// Text Container
			y += Screen.ddpY(m_OuterGutterY);
			// The top and bottom gutters are both taken out of the height, and Math.max stops it
			// going below 0 on short cards.
			h = Math.max(h - Screen.ddpY(m_OuterGutterY) * 2,0);
			
			// Footer Layer
			int titleLayerH = Screen.ddpY(m_TitleLayerH);
			m_TitleLayer.layout(x,y,x + w, y + titleLayerH);
			
			// Title
			
			x += Screen.ddpX(m_OuterGutterX);
			w = Math.max(w - Screen.ddpX(m_OuterGutterX) * 2,0);
			
			// The title is kept an inner gutter narrower than the text column, and it is centred
			// vertically inside the title layer band.
			int titleW = Math.max(w - Screen.ddpX( m_InnerGutterX),0);
			m_TitleView.measure(MeasureSpec.makeMeasureSpec(titleW,MeasureSpec.AT_MOST),0);
			int titleH = m_TitleView.getMeasuredHeight();
			int titleX = x;
			int titleY = y + (titleLayerH - titleH) / 2;
			m_TitleView.layout(titleX,titleY,titleX + titleW, titleY + titleH);
			
			y += titleLayerH;
			h = Math.max(h - titleLayerH,0);
			
			// Description
			m_DescriptionView.measure(MeasureSpec.makeMeasureSpec(w,MeasureSpec.AT_MOST),MeasureSpec.makeMeasureSpec(h,MeasureSpec.AT_MOST));
			// The description starts right under the title band. It may use up to the height that
			// remains and is laid out at its measured height.
			m_DescriptionView.layout(x,y,x + w, y + m_DescriptionView.getMeasuredHeight());
	     }
		
		@Override public void update(BaseDataType item)
		{
			if (item != null && item instanceof Item)
			{
				Item vitem = ((Item)item);
				
				// The play button shows only when the Game singleton exists and has a non-empty
				// red zone video URL. In every other case it is hidden and the tag falls back to
				// Unknwon.
				if (Game.getInstance() != null)
				{
					String videoUrl = Game.getInstance().getRedzoneVideoUrl();
					
					if (videoUrl != null && videoUrl.length() > 0)
					{
						m_PlayButton.setVisibility(View.VISIBLE);
						setTag(vitem.m_Tag);
					}
					else
					{
						m_PlayButton.setVisibility(View.GONE);
						setTag(Tag.Unknwon);
					}
				}
				else
				{
					m_PlayButton.setVisibility(View.GONE);
					setTag(Tag.Unknwon);
				}
				
				// Layout is redone because the button's visibility may have changed.
				doLayout();
			}
		}
		
		private static class Item extends BaseDataType
		{
			public int m_Tag;
			
			public Item(int tag)
			{
				m_Tag = tag;
			}
			
			public ListItemView create(Context context,View.OnClickListener listener)
			{
				return new AroundNFLListItemView(context,listener);
			}
			
			public int getType()
			{
				// View type id for the adapter. Each row class in this file returns a different
				// value.
				return 7;
			}
		}
	}

	/**
	 * A rounded coloured bar summing up a game's state. For games in progress it shows the
	 * possession team's colour and logo with phase, clock, down and field position. For final,
	 * overtime final, halftime and pregame it shows black with no logo and just the phase.
	 */
	public static class DriveHeaderListItemView extends ListItemView
	{
		protected RoundedCornerControl m_BackPanel;
		
		protected int m_BackPanelRadius = 5;
		
		protected TextView m_TitleView;
		protected ImageControl m_IconViewTeam;
		
		protected int m_OuterGutterX = 10;
		protected int m_InnerGutterX = 15;
		
		public DriveHeaderListItemView(Context context)
		{
			// 70 is passed to ListItemView along with the context.
			super(context,70);
			
			m_BackPanel = RoundedCornerControl.create(this,m_BackPanelRadius,0);
			m_IconViewTeam = ImageControl.create(this);
			m_IconViewTeam.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			
			m_TitleView = Utils.Label.create(this,"",20,0xffffffff,Font.Style.Book,Gravity.CENTER,true);
		}
		
		@Override public void update(BaseDataType item)
		{
			if (item != null && item instanceof DriveHeaderListItemView.Item)
			{
				DriveHeaderListItemView.Item titem = ((DriveHeaderListItemView.Item)item);
				
				if (titem.m_NFLItemTeam != null && titem.m_NFLItemScore != null)
				{
					// Expanded items round only the top corners, and the rest round all four.
					m_BackPanel.setCorners((titem.m_Expanded ? RoundedCornerControl.Rounding.TOP : RoundedCornerControl.Rounding.ALL));
					
					// Phase names are compared ignoring case, so "Final" and "FINAL" both take
					// this branch.
					if (titem.m_NFLItemScore.getPhase() != null && titem.m_NFLItemScore.getPhase().compareToIgnoreCase("final") == 0)
					{
						m_BackPanel.setBackColor(0xff000000);
						m_IconViewTeam.update(null);
						m_TitleView.setText(String.format("%s",titem.m_NFLItemScore.getPhase()));
					}
					else if (titem.m_NFLItemScore.getPhase() != null && titem.m_NFLItemScore.getPhase().compareToIgnoreCase("final overtime") == 0)
					{
						m_BackPanel.setBackColor(0xff000000);
						m_IconViewTeam.update(null);
						m_TitleView.setText(String.format("%s",titem.m_NFLItemScore.getPhase()));
					}
					else if (titem.m_NFLItemScore.getPhase() != null && titem.m_NFLItemScore.getPhase().compareToIgnoreCase("halftime") == 0)
					{
						m_BackPanel.setBackColor(0xff000000);
						m_IconViewTeam.update(null);
						m_TitleView.setText(String.format("%s",titem.m_NFLItemScore.getPhase()));
					}
					else if (titem.m_NFLItemScore.getPhase() != null && titem.m_NFLItemScore.getPhase().compareToIgnoreCase("pregame") == 0)
					{
						m_BackPanel.setBackColor(0xff000000);
						m_IconViewTeam.update(null);
						// Pregame adds the item's local time after the phase, separated by a
						// space.
						m_TitleView.setText(String.format("%s",titem.m_NFLItemScore.getPhase() + " " + titem.m_LocalTime));
					}
					else
					{
						int backColor = titem.m_NFLItemTeam.getColor();
						m_BackPanel.setBackColor(backColor);
						m_IconViewTeam.update(titem.m_NFLItemTeam.getLogoIconUrl());
						
						String phase = titem.m_NFLItemScore.getPhase();
						// A missing down counts as an empty string, so the checks below fall
						// through to the default and downStr becomes a single space.
						String down = (titem.m_NFLItemScore.getDown() != null ? titem.m_NFLItemScore.getDown() : "");
						String downStr = "";
						
						// Both a bare digit and a "Q"-prefixed value are mapped to the same
						// ordinal down text, case-insensitively.
						if (down.compareToIgnoreCase("1") == 0 || down.compareToIgnoreCase("Q1") == 0)
						{
							downStr = "1st Down ";
						}
						else if (down.compareToIgnoreCase("2") == 0 || down.compareToIgnoreCase("Q2") == 0 )
						{
							downStr = "2nd Down ";
						}
						else if (down.compareToIgnoreCase("3") == 0 || down.compareToIgnoreCase("Q3") == 0 )
						{
							downStr = "3rd Down ";
						}
						else if (down.compareToIgnoreCase("4") == 0 || down.compareToIgnoreCase("Q4") == 0)
						{
							downStr = "4th Down ";
						}
						else
						{
							downStr = down + " ";
						}
						
						if (phase != null && !phase.contains("overtime") && phase.contains("Overtime"))
						{
							
						}
						
						// Joins phase, clock, team abbreviation, down text, the optional "and N "
						// and the optional yard line. For example, phase "Q2", time "5:32",
						// abbreviation "SF", down "3", yards to go "7" and yard line "SF 40"
						// produce "Q2 5:32 SF 3rd Down and 7 at the SF 40 Yard Line". A null phase
						// or time is printed as "null".
						m_TitleView.setText(String.format("%s %s %s %s%s%s", phase,titem.m_NFLItemScore.getTime(),titem.m_NFLItemTeam.getAbbr(), downStr, titem.m_NFLItemScore.getYardsToGo() != null ? "and " + titem.m_NFLItemScore.getYardsToGo() + " " : "", titem.m_NFLItemScore.getYardLine() != null ? "at the " + titem.m_NFLItemScore.getYardLine() + " Yard Line" : ""));
					}
				}
			}
		}
		
		
		 /**
		  * The outer gutter is applied twice: once to inset the rounded panel from the row edges,
		  * and again to inset the content inside the panel. For example, with a width of 1000, a
		  * scaled gutter of 10 and a height of 70, the panel spans 10 to 990, the 70-wide icon
		  * starts at 20, and the title starts at 105 and is 875 wide.
		  */
		 @Override protected void doLayout(int width,int height)
	     {
			int x = 0;
			int y = 0;
			int w = width;
			int h = height;
			
			int outerGutterX = Screen.ddpX(m_OuterGutterX);
			
			x += outerGutterX;
			w -= outerGutterX * 2;
			
			m_BackPanel.layout(x,y,x + w,y + h);
			
			x += outerGutterX;
			w = Math.max(w - outerGutterX * 2,0);
			
			// The icon is forced into a square the full row height, and its measured size is then
			// read back for the layout.
			int iconSizeT = h;
			m_IconViewTeam.measure(MeasureSpec.makeMeasureSpec(iconSizeT,MeasureSpec.EXACTLY),MeasureSpec.makeMeasureSpec(iconSizeT,MeasureSpec.EXACTLY));
			iconSizeT = m_IconViewTeam.getMeasuredHeight();
			int iconSizeW = m_IconViewTeam.getMeasuredWidth();
			int iconTX = x;
			int iconTY = y + (h - iconSizeT) / 2;
			m_IconViewTeam.layout(iconTX,iconTY,iconTX + iconSizeW, iconTY + iconSizeT);
			
			int innerGutterX = Screen.ddpX(m_InnerGutterX);
			
			x += iconSizeW;
			x += innerGutterX;
			w = Math.max(w - iconSizeW - innerGutterX,0);
			
			// Passing a height spec of 0 means UNSPECIFIED, so the title takes its natural height
			// and is centred vertically in the row.
			m_TitleView.measure(MeasureSpec.makeMeasureSpec(w,MeasureSpec.EXACTLY),0);
			int titleH = m_TitleView.getMeasuredHeight();
			int titleY = y + (h - titleH) / 2;
			
			m_TitleView.layout(x,titleY,x + w, titleY + titleH);
	     }
		
		public static class Item extends BaseDataType
		{
			public NFLItemTeam m_NFLItemTeam;
			public NFLItemScore m_NFLItemScore;
			public String m_LocalTime;
			public boolean m_Expanded;
			
			public Item(NFLItemTeam nflItemTeam, NFLItemScore nflItemScore, String localTime, boolean isExpanded)
			{
				m_NFLItemTeam = nflItemTeam;
				m_NFLItemScore = nflItemScore;
				m_LocalTime = localTime;
				m_Expanded = isExpanded;
			}
			
			public ListItemView create(Context context,View.OnClickListener listener)
			{
				return new DriveHeaderListItemView(context);
			}
			
			public int getType()
			{
				// Shared by every drive header, so any recycled view of this type can take any
				// Item.
				return 4;
			}
		}
	}
	
	/**
	 * One row of the per-quarter score grid: a team logo cell followed by six cells for Q1 to Q4,
	 * OT and the total. The same view also renders the column header row, because Header and Item
	 * share a view type.
	 */
	public static class ScoresTableListItemView extends ListItemView
	{
		/**
		 * Cell order matters: indexes 0 to 3 are quarters, 4 is overtime and 5 is the total. Both
		 * update branches depend on this order.
		 */
		protected TextView[] m_Views = new TextView[6];
		
		protected int m_OuterGutter = 10;
		protected int m_Gutter = 3;
		
		protected ImageControl m_IconViewTeam = null;
		protected TextView m_TitleView;
		
		public ScoresTableListItemView(Context context)
		{
			super(context);
            
            m_IconViewTeam = ImageControl.create(this);
            m_IconViewTeam.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            m_TitleView = Utils.Label.create(this,"",24,0xff000000,Font.Style.Bold);
			
			for(int i = 0; i < m_Views.length; i++)
			{
				m_Views[i] = Utils.Label.create(this,"",20,0xff7f7f7f,Font.Style.Book,Gravity.CENTER);
			}
		}
		
		@Override
		@SuppressLint("DefaultLocale")
		public void update(BaseDataType item)
		{
			if (item != null && item instanceof ScoresTableListItemView.Item)
			{
				ScoresTableListItemView.Item titem = ((ScoresTableListItemView.Item)item);
				
				// The title and icon visibility and the content height are set on every update. A
				// view reused across header and score rows must undo whatever the other row kind
				// set.
				m_TitleView.setVisibility(View.GONE);
				
				m_ContentHeight = 70;
				
				NFLItemScore nflItemScore = titem.m_Game.getScore();
				
				// The home flag chooses which team's score breakdown fills the six cells.
				NFLItemTeamScore nflItemTeamScore = (titem.m_Home ? nflItemScore.getHomeTeamScore() : nflItemScore.getVisitorTeamScore());
				
				for(int i = 0; i < m_Views.length; i++)
				{
					TextView view = m_Views[i];
					
					int weight = Font.Style.Book;
					int backColor = titem.m_Color;
					int textColor = 0xff7f7f7f;
					
					switch(i)
					{
					case 0:
						view.setText(nflItemTeamScore.getPointQ1());
						break;
							
					case 1:
						view.setText(nflItemTeamScore.getPointQ2());
						break;
							
					case 2:
						view.setText(nflItemTeamScore.getPointQ3());
						break;
							
					case 3:
						view.setText(nflItemTeamScore.getPointQ4());
						break;
							
					case 4:
						view.setText(nflItemTeamScore.getPointOT());
						break;
							
					// Only the total cell switches to bold black text. The other cells are reset
					// to book weight and grey on each pass.
					case 5:
						view.setText(nflItemTeamScore.getPointTotal());
						weight = Font.Style.Bold;
						textColor = 0xff000000;
						break;
					}
					
					Utils.Label.setFontWeight(view,weight);
					view.setBackgroundColor(backColor);
					view.setTextColor(textColor);
					
					if(titem.m_Home){
						m_IconViewTeam.update(titem.m_Game.getHomeTeam().getLogoIconUrl());
						m_IconViewTeam.setBackgroundColor(titem.m_Game.getHomeTeam().getColor());
					}else{
						m_IconViewTeam.update(titem.m_Game.getVisitorTeam().getLogoIconUrl());
						m_IconViewTeam.setBackgroundColor(titem.m_Game.getVisitorTeam().getColor());
					}
					
					m_IconViewTeam.setVisibility(View.VISIBLE);
				}
				
			}else if (item != null && item instanceof ScoresTableListItemView.Header)
			{
				m_ContentHeight = 30;
				
				m_IconViewTeam.setVisibility(View.GONE);
				m_TitleView.setVisibility(View.VISIBLE);
				
				// The first four cells are labelled 1 to 4, and the last two get "OT" and "T". All
				// header cells get a transparent background.
				for(int i = 0; i < m_Views.length - 2; i++)
				{
					TextView view = m_Views[i];
					
					view.setText(String.format("%d", i + 1));
					view.setBackgroundColor(0);
				}
				
				TextView view = m_Views[m_Views.length - 2];
				view.setText("OT");
				view.setBackgroundColor(0);
				
				view = m_Views[m_Views.length - 1];
				view.setText("T");
				Utils.Label.setFontWeight(view,Font.Style.Regular);
				view.setBackgroundColor(0);
				view.setTextColor(0xff808080);
			}
		}
		
		 @Override protected void doLayout(int width,int height)
	     {
			int x = 0;
			int y = 0;
			int w = width;
			int h = height;
			
			int outerGutter = Screen.ddpX(m_OuterGutter);
			int gutter = Screen.ddpX(m_Gutter);
			
			x += outerGutter;
			w -= outerGutter * 2;
		
			// Score cells share about two thirds of the inner width, minus a gutter each. For
			// example, with w = 900 and a gutter of 3, each cell is (900 - 300) / 6 - 3 = 97 wide.
			int splitterW = (w - w / 3) / m_Views.length - gutter;
			
			// Whatever the cells and their gutters leave over becomes the logo and title column:
			// 900 - 100 * 6 = 300 in the example above. After one more gutter, the last cell ends
			// exactly at the inner right edge.
			int outsideCellW = w - (splitterW + gutter) * m_Views.length;
			
			int teamCellLogoW = outsideCellW;
			
			if(m_IconViewTeam != null)
			{
				m_IconViewTeam.measure(MeasureSpec.makeMeasureSpec(teamCellLogoW,MeasureSpec.EXACTLY),MeasureSpec.makeMeasureSpec(h,MeasureSpec.EXACTLY));
				m_IconViewTeam.layout(x,y,x + teamCellLogoW,y + h);
			}
			
			// The title is given a fifth of the inner width, so it overlaps only the leading part
			// of the logo column.
			m_TitleView.measure(MeasureSpec.makeMeasureSpec(w / 5,MeasureSpec.EXACTLY),MeasureSpec.makeMeasureSpec(h,MeasureSpec.EXACTLY));
			m_TitleView.layout(x,y,x + m_TitleView.getMeasuredWidth(), y + h);
			
			x += outsideCellW;
			x += gutter;
			
			for(TextView view : m_Views)
			{
				view.measure(MeasureSpec.makeMeasureSpec(splitterW,MeasureSpec.EXACTLY),MeasureSpec.makeMeasureSpec(h,MeasureSpec.EXACTLY));
				view.layout(x,y,x + splitterW,y + h);
				x += splitterW;
				x += gutter;
			}
	     }
		
		private static class Header extends BaseDataType
		{
			public Header()
			{
			}
			
			public ListItemView create(Context context,View.OnClickListener listener)
			{
				return new ScoresTableListItemView(context);
			}
			
			public int getType()
			{
				// Header and Item both report this type, because Item extends Header.
				return 3;
			}
		}
		
		/**
		 * A score row for one side of a game, carrying the home flag and the cell background
		 * colour.
		 */
		private static class Item extends Header
		{
			public NFLItemGame m_Game;
			public boolean 	m_Home;
			public int m_Color;
			
			public Item(NFLItemGame game, boolean home, int color)
			{
				m_Game = game;
				m_Home = home;
				m_Color = color;
			}
		}
	}

	/**
	 * A fixed-ratio card that puts a centred description over a background image. The image spec
	 * is read from config, and no spec is used when config is missing.
	 */
	public static class NoDataListItemView extends BaseView
	{
		protected ImageControl m_BackImageView;
		protected TextView m_DescriptionView;
		
		protected float m_ContentHeightRatio = 0.6f;
		protected int m_TitleLayerH = 60;
		protected int m_OuterGutterX = 20;
		protected int m_InnerGutterX = 10;
		protected int m_OuterGutterY = 40;
		
		public NoDataListItemView(Context context)
		{
			super(context);
			
			Config config = Configs.getInstance().getConfig();
			
			m_BackImageView = ImageControl.create(this,ImageView.ScaleType.CENTER_CROP,(config != null ? config.getImageSpec("gamecenter_noplays") : null));
			m_BackImageView.update();
			
			m_DescriptionView = Utils.Label.create(this,"Keep track of other games around the NFL while you are attending a game at Levi's\u00ae Stadium",20,0xff000000,Font.Style.Book,Gravity.CENTER,true);
			m_DescriptionView.setPadding(Screen.ddpX(20), 0, Screen.ddpX(20), 0);
		}
		
		@Override
	    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
		{
			int width = MeasureSpec.getSize(widthMeasureSpec);
			// Height is 0.6 of the offered width.
			int height = Math.round(width * m_ContentHeightRatio);
			
			setMeasuredDimension(width,height);
		}
		
		 @Override protected void doLayout(int width,int height)
	     {
			int x = 0;
			int y = 0;
			int w = width;
			int h = height;
			
			/// Background
			m_BackImageView.measure(MeasureSpec.makeMeasureSpec(w,MeasureSpec.EXACTLY),MeasureSpec.makeMeasureSpec(h,MeasureSpec.EXACTLY));
			m_BackImageView.layout(x,y,x + w, y + h);
			
			// The description fills the whole card, so its centre gravity places the text over the
			// middle of the image.
			m_DescriptionView.measure(MeasureSpec.makeMeasureSpec(w,MeasureSpec.EXACTLY),MeasureSpec.makeMeasureSpec(h,MeasureSpec.EXACTLY));
			m_DescriptionView.layout(x,y,x + w, y + h);
	     }
	}

	public static class HeadingListItemView extends ListItemView
	{
		protected TextView m_TitleView;
		protected int m_OutsideGutterX = 30;
		
		public HeadingListItemView(Context context)
		{
			super(context);
            
            m_TitleView = Utils.Label.create(this,"",20,0xff191919,Font.Style.Regular,Gravity.CENTER,true);
		}
		
		/**
		 * The row is as tall as the title after wrapping within the width minus both side gutters.
		 */
		@Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
		{
			int width = MeasureSpec.getSize(widthMeasureSpec);
			int w = Math.max(width - Screen.ddpX(m_OutsideGutterX) * 2,0);
			
			m_TitleView.measure(MeasureSpec.makeMeasureSpec(w,MeasureSpec.AT_MOST),0);
            int height = m_TitleView.getMeasuredHeight();
            
            setMeasuredDimension(width,height);
        }

        
         @Override protected void doLayout(int width,int height)
	     {
			int x = 0;
			int y = 0;
			int w = width;
			int h = height;
			
			int outsideGutterX = Screen.ddpX(m_OutsideGutterX);
			
			x += outsideGutterX;
			w = Math.max(w - outsideGutterX * 2,0);
			
			int titleW = m_TitleView.getMeasuredWidth();
			int titleH = m_TitleView.getMeasuredHeight();
			
			// The title is centred horizontally inside the guttered area, using the width measured
			// in onMeasure.
			int titleX = x + (w - titleW) / 2;
			int titleY = y + (h - titleH) / 2;
			
			m_TitleView.layout(titleX,titleY,titleX + titleW,titleY + titleH);
	     }
		
		@Override public void update(BaseDataType item)
		{
			if (item != null && item instanceof Item)
			{
				Item titem = ((Item)item);
				
				m_TitleView.setText(titem.m_Title);
			}
		}


		private static class Item extends BaseDataType
		{
			public String m_Title;
			
			public Item(String title)
			{
				m_Title = title;
			}
			
			public ListItemView create(Context context,View.OnClickListener listener)
			{
				return new HeadingListItemView(context);
			}
			
			public int getType()
			{
				// View type for single-line headings, which are used both for game titles and for
				// the no-content message.
				return 5;
			}
		}
	}

	/**
	 * Same layout as HeadingListItemView but with a larger font. buildContent uses it once, for
	 * the week label above the games.
	 */
	public static class WeekHeadingListItemView extends ListItemView
	{
		protected TextView m_TitleView;
		protected int m_OutsideGutterX = 30;
		
		public WeekHeadingListItemView(Context context)
		{
			super(context);
            
            m_TitleView = Utils.Label.create(this,"",28,0xff191919,Font.Style.Book,Gravity.CENTER,true);
		}
		
		@Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
		{
			int width = MeasureSpec.getSize(widthMeasureSpec);
			// Height comes from the title wrapped within the width minus both gutters. A width
			// narrower than the gutters gives a measuring width of 0.
			int w =  Math.max(width - Screen.ddpX(m_OutsideGutterX) * 2,0);
			
			m_TitleView.measure(MeasureSpec.makeMeasureSpec(w,MeasureSpec.AT_MOST),0);
            int height = m_TitleView.getMeasuredHeight();
            
            setMeasuredDimension(width,height);
        }

        
         @Override protected void doLayout(int width,int height)
	     {
			int x = 0;
			int y = 0;
			int w = width;
			int h = height;
			
			int outsideGutterX = Screen.ddpX(m_OutsideGutterX);
			x += outsideGutterX;
			w = Math.max(w - outsideGutterX * 2,0);
			
			int titleW = m_TitleView.getMeasuredWidth();
			int titleH = m_TitleView.getMeasuredHeight();
			
			int titleX = x + (w - titleW) / 2;
			int titleY = y + (h - titleH) / 2;
			
			m_TitleView.layout(titleX,titleY,titleX + titleW,titleY + titleH);
	     }

		@Override public void update(BaseDataType item)
		{
			if (item != null && item instanceof Item)
			{
				Item titem = ((Item)item);
				
				m_TitleView.setText(titem.m_Title);
			}
		}
		
		private static class Item extends BaseDataType
		{
			public String m_Title;
			
			public Item(String title)
			{
				m_Title = title;
			}
			
			public ListItemView create(Context context,View.OnClickListener listener)
			{
				return new WeekHeadingListItemView(context);
			}
			
			public int getType()
			{
				return 6;
			}
		}
	}
}
