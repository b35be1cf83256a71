/*
 * Lists game news as cards and opens a detail panel when a card is tapped. On activate and on
 * resume, refetchContent sends one authorised JSON search request to the environment's cluster
 * host and cancels any request still pending. didLoad parses a 200 response into m_News, and
 * updateContentList rebuilds the adapter rows as one PlayerUpdateListItemView card per item,
 * between 25-unit spacers. Each card tags itself with its NewsItem, so onClick can turn a tapped
 * view into a pushed GameCenterUpdateDetailPanel, and deactivate removes the game listener and
 * cancels the pending request.
 */
package com.cynetor.vngamecenter.ui.gamecenter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.cynetor.vncore.data.Configs;
import com.cynetor.vncore.data.Environments;
import com.cynetor.vncore.data.Game;
import com.cynetor.vncore.data.User;
import com.cynetor.vncore.data.http.Http;
import com.cynetor.vncore.data.http.OAuth;
import com.cynetor.vncore.data.http.Requests;
import com.cynetor.vncore.ui.controls.RoundedRectControl;
import com.cynetor.vncore.ui.core.ContentPanel;
import com.cynetor.vncore.ui.core.ListViewAdapter;
import com.cynetor.vncore.utils.Font;
import com.cynetor.vncore.utils.Screen;
import com.cynetor.vncore.utils.Utils;
import com.cynetor.vngamecenter.data.News;

public class GameCenterUpdatesPanel extends ContentPanel
	implements View.OnClickListener
{
	//cache data and information
	protected ListViewAdapter.DisplayDataList m_ContentList= new ListViewAdapter.DisplayDataList(this);
	/**
	 * The request in flight, or null; cleared when a response arrives or the panel deactivates.
	 */
	protected Http.JsonRequest m_Request= null;
	protected News.List m_News = null;

	//configuration and spec
	//
	//game center theme
	protected static int m_OuterGutterX= 20;

	//
	//contents
	protected ListView m_ListView;
	protected ListViewAdapter m_ListAdaptor;

	public GameCenterUpdatesPanel(Context context)
	{
		super(context);
		m_HeaderBar= HeaderBar.create(this, Configs.getInstance().getConfig().getContentString("panel_title_game_center_updates", "Game Updates"));
		m_ListAdaptor= new ListViewAdapter(getContext(), 7);
		m_ListView= new ListView(getContext());
		m_ListView.setBackgroundColor(m_BackgroundColor);
		m_ListView.setAdapter(m_ListAdaptor);
		m_ListView.setDividerHeight(0);
		addView(m_ListView);
		{
			ListViewAdapter.DisplayDataList displayList= m_ContentList;
			// Until data arrives, the list holds only a 25-unit spacer.
			displayList.add(new ListViewAdapter.SpacingListItemView.Item(25));
			m_ListAdaptor.Update(displayList);
		}
	}


	protected void doLayout(int width, int height)
	{

		int x = 0;
		int y = 0;
		int w= width;
		int h= height;
		{
			int headerBarHeight= Screen.ddpY(m_HeaderBar.m_ContentHeight);
			m_HeaderBar.layout(x, y, x+w, y+headerBarHeight);
			y+=headerBarHeight;
			// The list gets the height left under the header, floored at 0 when the header is
			// taller than the panel.
			h=Math.max(h-headerBarHeight, 0);
		}
		m_ListView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.AT_MOST));
		m_ListView.layout(x, y, x+w, y+h);
	}

	public void activate()
	{
		super.activate();
		Game.getInstance().addListener(m_GameDataListner);
		// Both activate and onResume refetch; cancelling the previous request in refetchContent
		// keeps only the newest one live.
		refetchContent();
	}

	public void deactivate()
	{
		super.deactivate();
		Game.getInstance().removeListener(m_GameDataListner);
		if (m_Request != null)
		{
			m_Request.cancel();
			m_Request= null;
		}
	}

	public void onResume()
	{
		super.onResume();

		refetchContent();
	}

	protected void refetchContent()
	{
		Environments.Environment env= Environments.getInstance().getEnvironment();
		String esClusterHost= (env != null)?env.getESClusterHost():null;

		OAuth auth = User.getInstance().getUserAuthProvider();
		// Without both a cluster host and an auth provider, nothing is sent and the list keeps its
		// current rows.
		if ((esClusterHost != null) && (auth != null))
		{
			String url=null;
			// The host is joined directly to the path, so it must end with its own separator;
			// size=100 caps the search at 100 hits.
			url=String.format("%snews_card/levis/_search?size=100", esClusterHost);

			if (m_Request != null)
			{
				// Volley delivers no response for a cancelled request, so a slow earlier fetch
				// cannot overwrite a newer one.
				m_Request.cancel();
			}
			m_Request= new Http.JsonRequest(url, auth,
				new Response.Listener<Http.ObjectQueryResponse>()
				{
					@Override
					public void onResponse(Http.ObjectQueryResponse response)
					{
						didLoad(response);
					}
				});
			Requests.getInstance().getQueue().add(m_Request);
		}
	}

	protected void didLoad(Http.ObjectQueryResponse response)
	{
		// Cleared first, so a later deactivate has nothing left to cancel.
		m_Request= null;
		if (response.getResponseCode() == 200)
		{
			// A non-200 reply leaves the previous news and rows in place; if parsing yields null,
			// updateContentList does nothing.
			m_News= News.List.fromJSON((response != null)?response.getObject():null);
			updateContentList();
		}
	}

	protected void updateContentList()
	{
		if (m_News != null)
		{
			// A fresh list replaces the old one; two news items give spacer 25, card, spacer 3,
			// card, spacer 3, spacer 25, which is six rows.
			m_ContentList= new ListViewAdapter.DisplayDataList(this);
			ListViewAdapter.DisplayDataList displayList= m_ContentList;
			displayList.add(new ListViewAdapter.SpacingListItemView.Item(25));
			for (News.NewsItem item: m_News)
			{
				PlayerUpdateListItemView.Item updateItem= new PlayerUpdateListItemView.Item(item);
				displayList.add(updateItem);
				displayList.add(new ListViewAdapter.SpacingListItemView.Item(3));
			}
			displayList.add(new ListViewAdapter.SpacingListItemView.Item(25));
			m_ListAdaptor.Update(displayList);
			doLayout(getWidth(), getHeight());
		}
	}

	@Override
	public void onClick(View v)
	{
		// Taps on views without a NewsItem tag are ignored.
		News.NewsItem newsItem= v.getTag() instanceof News.NewsItem ? (News.NewsItem) v.getTag():null;
		if (newsItem != null)
		{
			onTag(newsItem);
		}
	}
	
	protected void onTag(News.NewsItem newsItem)
	{
					updateDetail(newsItem);
	}
	
	protected void updateDetail(News.NewsItem newsItem)
	{
		pushContentPanel(new GameCenterUpdateDetailPanel(getContext(), newsItem));
	}

	Game.Listener m_GameDataListner= new Game.Listener()
		{
			@Override
			public void onGameChanged()
			{
			}
		};
	
	public static class Tag
	{
		public static final int Unknwon= 0;
		public static final int readMore= 1;
	} 

	/**
	 * News card: a white rounded panel inset by the outer gutter, holding the title, subtitle and
	 * a fixed "Read More >" label stacked from the top.
	 */
	public static class PlayerUpdateListItemView extends ListViewAdapter.ListItemView
	{
		protected RoundedRectControl m_BackPanel;
		protected TextView m_TitleView;
		protected TextView m_DescriptionView;
		protected TextView m_ReadMoreView;
		
		protected int m_BackPanelRadius= 5;
		protected int m_ContentH= 100;
		/**
		 * This instance field hides the outer class's static gutter of 20, so cards use 10.
		 */
		protected int m_OuterGutterX= 10;
		protected int m_InnerGutterX= 15;
		
		private static class Item extends ListViewAdapter.BaseDataType
		{
			@Override
			public int getType()	{ return 3;	}

			public News.NewsItem m_NewsItem;

			public Item(News.NewsItem newsItem)
			{
				m_NewsItem= newsItem;
			}

			@Override
			public ListViewAdapter.ListItemView create(Context context, OnClickListener onClickListener)
			{
				return new PlayerUpdateListItemView(context, onClickListener);
			}
		}

		public PlayerUpdateListItemView(Context context, OnClickListener listner)
		{
			super(context);

			m_BackPanel = RoundedRectControl.create(this, m_BackPanelRadius, Color.WHITE);
			m_TitleView = Utils.Label.create(this, "", 24, Color.rgb(25,25,25), Font.Style.Bold);
			m_DescriptionView = Utils.Label.create(this, "", 20, Color.rgb(89,89,89), Font.Style.Book, false);
			m_ReadMoreView = Utils.Label.create(this, "", 20, 0xFFAA0000, Font.Style.Book);
			
			setOnClickListener(listner);
		}
		
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
		{
			int width = MeasureSpec.getSize(widthMeasureSpec);
			// Card height is fixed from m_ContentH through getViewHeight and ddpY, whatever text
			// the card holds.
			int contentH= Screen.ddpY(Utils.AppView.getViewHeight(m_ContentH));
			setMeasuredDimension(width, contentH);
		}

		protected void doLayout(int width, int height)
		{
			int x = 0;
			int y = 0;
			int w= width;
			int h= height;
			{
				int outerGutterX= Screen.ddpX(m_OuterGutterX);
				x += outerGutterX;
				w= Math.max(w - outerGutterX * 2, 0);
			}
			{
				m_BackPanel.layout(x, y, x+w, y+h);
			}
			
			{
				// The inner gutter is added on the left and subtracted from the width only once;
				// it also sets the top inset, so a 700-pixel panel with a 20-pixel gutter gives
				// 680-pixel labels starting 20 pixels down.
				int innerGutterX= Screen.ddpX(m_InnerGutterX);
				x += innerGutterX;
				w= Math.max(w-innerGutterX, 0);
				// Measured AT_MOST for height, but each label is laid out at the full inner width.
				m_TitleView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST), 0);
				int titleH= m_TitleView.getMeasuredHeight();
				y+=innerGutterX;
				m_TitleView.layout(x, y, x+w, y+titleH);
				y+=titleH;
				
				m_DescriptionView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST), 0);
				int descriptionH= m_DescriptionView.getMeasuredHeight();
				m_DescriptionView.layout(x, y, x + w, y + descriptionH);
				y+=descriptionH;
				
				m_ReadMoreView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST), 0);
				int readMoreH= m_ReadMoreView.getMeasuredHeight();
				m_ReadMoreView.layout(x, y, x + w, y + readMoreH);
			}
		}

		public void update(ListViewAdapter.BaseDataType data)
		{
			if (data != null && data instanceof Item)
			{
				Item item= (Item) data;
				if (item != null)
				{
					News.NewsItem newsItem= item.m_NewsItem;
					// The tag is what onClick reads to find the item behind a tapped card.
					setTag(newsItem);
					
					String title =newsItem.getBackTitle();
					m_TitleView.setText(title);

					String subTitle = newsItem.getBackSubTitle();
					m_DescriptionView.setText(subTitle);

					String readMore = "Read More >";
					m_ReadMoreView.setText(readMore);
				}
				doLayout(getWidth(), getHeight());
			}
		}
	};
}
