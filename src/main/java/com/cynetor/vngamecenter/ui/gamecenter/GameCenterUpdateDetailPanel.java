/*
 * Shows one news item as a scrolling detail page under a header bar. A constructor picks the item,
 * either the one passed in or the first entry of the shared News list. create() then turns the
 * item's front image, bold title, subtitle and body into row items for a ListViewAdapter, with
 * spacer rows between them. Each row item builds its own view: NewsImageListItemView for the image
 * and DetailListItemView for text. doLayout stacks the header bar above the list, and activate
 * adds a game-data listener that routes game changes to updateContent, which deactivate removes
 * again.
 */
package com.cynetor.vngamecenter.ui.gamecenter;

import android.content.Context;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cynetor.vncore.data.Configs;
import com.cynetor.vncore.data.Game;
import com.cynetor.vncore.ui.controls.ImageControl;
import com.cynetor.vncore.ui.core.ContentPanel;
import com.cynetor.vncore.ui.core.ListViewAdapter;
import com.cynetor.vncore.utils.Font;
import com.cynetor.vncore.utils.Screen;
import com.cynetor.vncore.utils.Utils;
import com.cynetor.vngamecenter.data.News;

public class GameCenterUpdateDetailPanel extends ContentPanel
	implements View.OnClickListener
{
	//cache data and information
	protected ListViewAdapter.DisplayDataList m_ContentList= new ListViewAdapter.DisplayDataList(this);
	protected News.List m_News = null;
	/**
	 * The item being shown; when it stays null, the list holds only the closing spacer and the
	 * header keeps its default title.
	 */
	protected News.NewsItem  m_NewsItem= null;
	
	//configuration and spec
	//
	//game center theme
	protected static int m_OuterGutterX= 20;

	//
	//contents
	protected ListView m_ListView;
	protected ListViewAdapter m_ListAdaptor;

	/**
	 * Takes the first entry of the shared News list; with no News instance, an empty list or a
	 * null first entry, m_NewsItem stays null.
	 */
	public GameCenterUpdateDetailPanel(Context context)
	{
		super(context);
		if (News.getInstance() != null)
		{
			News.List allNews = News.getInstance().getList();
			if (allNews != null && allNews.size() > 0)
			{
				News.NewsItem newsItem= allNews.get(0);
				if (newsItem != null)
				{
					m_NewsItem= newsItem;
				}
			}
		}
		create();
	}

	/**
	 * Shows the given item; a null item gives the same empty page as a missing first news entry.
	 */
	public GameCenterUpdateDetailPanel(Context context, News.NewsItem newsItem)
	{
		super(context);
		m_NewsItem= newsItem;
		create();
	}

	protected void create()
	{
		// Default title, replaced by the item's back title when there is one, then handed with the
		// config key to getContentString.
		String title="Update Detail";
		if (m_NewsItem !=null && m_NewsItem.getBackTitle() != null)
		{
			title=m_NewsItem.getBackTitle();
		}
		m_HeaderBar= HeaderBar.create(this, Configs.getInstance().getConfig().getContentString("panel_title_game_center_update_details", title));
		m_ListAdaptor= new ListViewAdapter(getContext(), 7);
		m_ListView= new ListView(getContext());
		m_ListView.setBackgroundColor(m_BackgroundColor);
		m_ListView.setAdapter(m_ListAdaptor);
		// Zero divider height makes rows touch, so all vertical gaps come from the spacer items
		// added below.
		m_ListView.setDividerHeight(0);
		addView(m_ListView);
		
		{
			ListViewAdapter.DisplayDataList displayList= m_ContentList;
			if (m_NewsItem != null)
			{
				// Each field that is present adds its row plus a 10-unit spacer; an item with only
				// an image and content yields image, spacer 10, content, then the closing spacer
				// 25.
				if (m_NewsItem != null && m_NewsItem.getFrontImageUrl() != null)
				{
					String imageUrl=m_NewsItem.getFrontImageUrl();
					NewsImageListItemView.Item item= new NewsImageListItemView.Item(imageUrl);
					displayList.add(item);
					displayList.add(new ListViewAdapter.SpacingListItemView.Item(10));
				}
				if (m_NewsItem != null && m_NewsItem.getBackTitle() != null)
				{
					// The title is wrapped in bold tags and flagged as spanned so
					// DetailListItemView.update parses it with Html.fromHtml, while subtitle and
					// content are set as plain text.
					String boldTitle="<b>"+m_NewsItem.getBackTitle()+"</b>";
					DetailListItemView.Item item= new DetailListItemView.Item(boldTitle, true, 24, Font.Style.Bold, 0xFF000000);
					displayList.add(item);
					displayList.add(new ListViewAdapter.SpacingListItemView.Item(10));
				}
				if (m_NewsItem != null && m_NewsItem.getBackSubTitle() != null)
				{
					String subtitle=m_NewsItem.getBackSubTitle();
					DetailListItemView.Item item= new DetailListItemView.Item(subtitle, false, 22, Font.Style.Book, 0xFF595959);
					displayList.add(item);
					displayList.add(new ListViewAdapter.SpacingListItemView.Item(10));
				}
				if (m_NewsItem != null && m_NewsItem.getBackContent() != null)
				{
					String content=m_NewsItem.getBackContent();
					DetailListItemView.Item item= new DetailListItemView.Item(content, false, 20, Font.Style.Book, 0xFF191919);
					displayList.add(item);
				}
			}
			displayList.add(new ListViewAdapter.SpacingListItemView.Item(25));
			m_ListAdaptor.Update(displayList);
		}
	}

	// ContentPanel methods
	protected void doLayout(int width, int height)
	{
		int x = 0;
		int y = 0;
		int w= width;
		int h= height;
		{
			// The list gets whatever height the header leaves, floored at 0: an 800-pixel panel
			// with a 100-pixel header puts the list at y=100 with height 700.
			int headerBarHeight= Screen.ddpY(m_HeaderBar.m_ContentHeight);
			m_HeaderBar.layout(x, y, x+w, y+headerBarHeight);
			y+=headerBarHeight;
			h=Math.max(h-headerBarHeight, 0);
		}
		// Width is exact and height is only an upper bound, so the list may measure shorter than
		// the space left.
		m_ListView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.AT_MOST));
		m_ListView.layout(x, y, x+w, y+h);
	}

	public void activate()
	{
		// Registers the listener and then refreshes at once, so the content is current without
		// waiting for a game change.
		super.activate();
		Game.getInstance().addListener(m_GameDataListner);
		updateContent();
	}

	public void deactivate()
	{
		// Removing the listener here balances the add in activate, so an inactive panel gets no
		// game callbacks.
		super.deactivate();
		Game.getInstance().removeListener(m_GameDataListner);
	}
	
	@Override
	public void onClick(View v)
	{
		
	}

	protected void updateContent()
	{
	}

	Game.Listener m_GameDataListner= new Game.Listener()
	{
		@Override
		public void onGameChanged()
		{
			updateContent();
		}
	};

	/**
	 * One text row: a label inset by the outer gutter on both sides, with the row height taken
	 * from the wrapped label's height.
	 */
	public static class DetailListItemView extends ListViewAdapter.ListItemView
	{
		protected TextView m_TitleView;
		protected int m_ContentH= 100;

		private static class Item extends ListViewAdapter.BaseDataType
		{
			@Override
			public int getType()	{ return 3;	}

			public String m_Title;
			public boolean m_Spanned;
			public int m_Size;
			public int m_Font;
			public int m_Color;

			public Item(String title, boolean spanned, int size, int font, int color)
			{
				m_Title= title;
				m_Spanned = spanned;
				m_Size= size;
				m_Font= font;
				m_Color= color;
			}

			@Override
			public ListViewAdapter.ListItemView create(Context context, OnClickListener listener)
			{
				// Only the text size is fixed when the view is built; text, weight and color are
				// applied later in update.
				return new DetailListItemView(context, m_Size);
			}
		}

		public DetailListItemView(Context context, int size)
		{
			super(context);

			m_TitleView = Utils.Label.create(this, "", size, 0xFF191919, Font.Style.Book, Gravity.LEFT | Gravity.CENTER_VERTICAL, true);

		}
		
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
		{
			// The heightMeasureSpec is ignored; a 720-pixel width with a 30-pixel gutter gives a
			// 660-pixel label, and the row is as tall as that label's wrapped text.
			int width = MeasureSpec.getSize(widthMeasureSpec);
			int outerGutterX= Screen.ddpX(m_OuterGutterX);
			int w= width;
			{
				w = Math.max(w - outerGutterX * 2, 0);
			}
			// A height spec of 0 is UNSPECIFIED, so the label picks its own height for the wrapped
			// text.
			m_TitleView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), 0);
			int titleH= m_TitleView.getMeasuredHeight();
			setMeasuredDimension(width, titleH);
		}

		protected void doLayout(int width, int height)
		{
			int x = 0;
			int y = 0;
			int w= width;
			{
				int outerGutterX= Screen.ddpX(m_OuterGutterX);
				x += outerGutterX;
				w= Math.max(w-outerGutterX*2, 0);
			}
			{
				// The label is measured again here because doLayout is also called straight from
				// update, after the text has changed.
				m_TitleView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), 0);
				int titleW= m_TitleView.getMeasuredWidth();
				int titleH= m_TitleView.getMeasuredHeight();
				m_TitleView.layout(x, y, x+titleW, y+titleH);
			}
		}

		public void update(ListViewAdapter.BaseDataType data)
		{
			if (data != null && data instanceof Item)
			{
				Item item= (Item) data;
				Utils.Label.setFontWeight(m_TitleView, item.m_Font);
				m_TitleView.setTextColor(item.m_Color);
				String title = item.m_Title;
				// Only the title row sets spanned, so only it goes through Html.fromHtml.
				if (item.m_Spanned == true)
				{
					m_TitleView.setText(Html.fromHtml(title));
				}
				else
				{
					m_TitleView.setText(title);
				}
				// Lays the label out again at the current size so the new text gets its wrapped
				// height.
				doLayout(getWidth(), getHeight());
			}
		}
	};

	/**
	 * Image row whose height is 1.1 times its width, with the image fitted and centred on a light
	 * grey background.
	 */
	public static class NewsImageListItemView extends ListViewAdapter.ListItemView
	{
		protected ImageControl m_ImageControl;
		protected float m_ContentHeightRatio= (float)1.1;

		private static class Item extends ListViewAdapter.BaseDataType
		{
			@Override
			public int getType()	{ return 2;	}

			public String m_ImageUrl;

			public Item(String imageUrl)
			{
				m_ImageUrl= imageUrl;
			}

			@Override
			public ListViewAdapter.ListItemView create(Context context, OnClickListener listener)
			{
				return new NewsImageListItemView(context);
			}
		}

		public NewsImageListItemView(Context context)
		{
			super(context);
			m_ImageControl=  ImageControl.create(this, ImageView.ScaleType.FIT_CENTER);
			m_ImageControl.setBackgroundColor(0xFFE2E4E5);
		}
		
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
		{
			int width = MeasureSpec.getSize(widthMeasureSpec);
			// A 600-pixel width gives 660, which goes through Screen.dipY into m_ContentHeight
			// before the base measure is called.
			int height = Math.round(width*m_ContentHeightRatio);
			m_ContentHeight= Screen.dipY(height);
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
		
		protected void doLayout(int width, int height)
		{
			int x = 0;
			int y = 0;
			int w= width;
			int h= height;
			// The image fills the whole row; FIT_CENTER keeps its aspect ratio inside that box.
			m_ImageControl.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
			m_ImageControl.layout(x, y, x+w, y+h);
		}
		
		public void update(ListViewAdapter.BaseDataType data)	
		{
			if(data instanceof Item)
			{
				GameCenterUpdateDetailPanel.NewsImageListItemView.Item toutItem= (Item) data;
				// A null URL leaves the control showing whatever it showed before.
				if (toutItem.m_ImageUrl != null)
				{
					m_ImageControl.update(toutItem.m_ImageUrl);
				}
				doLayout();
			}		
		}
	};
}
