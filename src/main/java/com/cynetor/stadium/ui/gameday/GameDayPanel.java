/*
 * Shows a swipeable pager of card panels for the current event, with header layers and a page
 * indicator stacked above it. buildActiveCards looks up the card types for the current
 * EventActivity status. For each type it reflectively asks the card class for its available source
 * items, then reuses or creates one CardContentPanel per item. activate subscribes to the data
 * singletons and builds the cards; any later data change rebuilds them until deactivate
 * unsubscribes and tears the cards down. The pager adapter serves m_ActiveCards directly, and
 * show/hide, lifecycle, key and back events are forwarded to the card panels.
 */
package com.cynetor.stadium.ui.gameday;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.cynetor.stadium.MainActivity;
import com.cynetor.stadium.R;
import com.cynetor.stadium.ui.gameday.cards.Card;
import com.cynetor.vncore.data.Analytics;
import com.cynetor.vncore.data.Configs;
import com.cynetor.vncore.data.DataActivity;
import com.cynetor.vncore.data.EventActivity;
import com.cynetor.vncore.data.Game;
import com.cynetor.vncore.data.GameEvents;
import com.cynetor.vncore.data.stadium.Stadium;
import com.cynetor.vncore.data.tickets.Tickets;
import com.cynetor.vncore.ui.controls.GameDayViewPager;
import com.cynetor.vncore.ui.controls.PageIndicatorControl;
import com.cynetor.vncore.ui.core.BaseView;
import com.cynetor.vncore.ui.core.ContentPanelStack;
import com.cynetor.vncore.utils.Screen;
import com.cynetor.vncore.utils.Utils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Silences the lint hint for m_CardOrders, which is a HashMap keyed by Integer.
 */
@SuppressLint("UseSparseArrays")
public class GameDayPanel extends ContentPanelStack
{
	/**
	 * Background layer covering the area below the header bar, filled with m_BackgroundColor.
	 */
	protected View m_ContentLayer;
	
	/**
	 * Header layer that doLayout sizes only in portrait; it takes up space only in Up mode.
	 */
	protected ViewGroup m_HeaderUpLayer;
	protected View m_HeaderUpSplitter;
	protected ImageView m_HeaderUpHandle;
	
	/**
	 * Header layer placed right under the header bar; doLayout never reserves space for it, so it
	 * sits over the top of the content.
	 */
	protected ViewGroup m_HeaderDownLayer;
	protected View m_HeaderDownSplitter;
	protected ImageView m_HeaderDownHandle;
	
	protected GameDayViewPager m_Pager;
	/**
	 * Set when the page margin changes; doLayout consumes and clears it once the pager width has
	 * actually changed.
	 */
	protected boolean m_PagerNeedsUpdate;
	/**
	 * Holds the pager with child clipping off, so pages outside the narrower portrait pager bounds
	 * still draw across the full-width wrapper.
	 */
	protected BaseView m_PagerWrapper;
	protected PageIndicatorControl m_PageIndicator;
	
	protected CardContentPanel m_CurrentCardView; // Current view showing on screen
	
	/**
	 * One of the HeaderLayerMode values; change it only through setHeaderLayerMode so visibility
	 * and layout follow.
	 */
	protected int m_HeaderLayerMode; 
	/**
	 * Lazily filled by getHeaderLayerHeight; 0 means not measured yet.
	 */
	protected int m_HeaderLayerHeight = 0; 
	/**
	 * Gutter and margin sizes, passed through Screen.ddpX/ddpY wherever they are used.
	 */
	protected int m_OuterGutterX = 20; 
	protected int m_InnerGutterY = 20; 
	protected int m_PageMarginX = 5; 
	/**
	 * Vertical gutter ratio given to every page except the current one, which gets 0.
	 */
	protected double m_PageShrunkGutterYRatio = 0.05;
	
	/**
	 * A status with no entry here makes buildActiveCards leave the cards untouched.
	 */
	protected Map<Integer, IntegerList> m_CardOrders; // Map of Lists of card types to display by each event status value
	/**
	 * Index order is the pager position order; buildActiveCards replaces the whole list on each
	 * rebuild.
	 */
	protected ArrayList<CardContentPanel> m_ActiveCards; // CardPanel that do exist
	protected boolean m_Shown; // Flag showing that panel is being shown
	/**
	 * True while the pager is dragging or settling, so onPageScrolled redraws the wrapper that the
	 * unclipped pages paint into.
	 */
	protected boolean m_PagerWrapperNeedsRedraw;
	
	/**
	 * Shared by EventActivity, GameEvents and Tickets; any status change rebuilds the card list.
	 */
	protected DataActivity.Listener m_DataListner = new DataActivity.Listener()
	{
		@Override
		public void onStatusChanged()
		{
			buildActiveCards();
		}
	};
	/**
	 * Built as a Stadium.Listener so order changes rebuild the cards too, not just status changes.
	 */
	protected DataActivity.Listener m_StadiumListner = new Stadium.Listener()
	{
		@Override
		public void onStatusChanged()
		{
			buildActiveCards();
		}
		@Override
		public void onOrdersChanged()
		{
			buildActiveCards();
		}
	};
	protected Game.Listener m_GameListner = new Game.Listener()
	{
		@Override
		public void onPlayInProgress()
		{
			buildActiveCards();
		}
		@Override
		public void onRecentPlaysChanged()
		{
			buildActiveCards();
		}
	};
	private Configs.Listener configsListener = new Configs.Listener() 
	{
		@Override
		public void onConfigsUpdated() 
		{
			buildActiveCards();
		}
	};
	
	/**
	 * Pages are the card panels themselves, so the object returned for a position is the view
	 * added to the container.
	 */
	protected PagerAdapter m_PagerAdapter = new PagerAdapter()
	{
		@Override
		public int getCount()
		{
			return m_ActiveCards.size();
		}
		@Override
		public Object instantiateItem(ViewGroup container, int position)
		{
			// An out-of-range position adds nothing and returns null.
			CardContentPanel view = (position >= 0 && position < m_ActiveCards.size()) ? m_ActiveCards.get(position) : null;
			
			if (view != null)
			{
				container.addView(view);
			}

			return view;
		}
		@Override
		public void destroyItem(ViewGroup container, int position, Object object)
		{
			// Only detaches the view; the panel's life is governed by m_ActiveCards and
			// deactivate, not by the pager.
			CardContentPanel view = (object != null && object instanceof CardContentPanel) ? (CardContentPanel)object : null;
			
			if (view != null)
			{
				container.removeView(view);
			}
		}
		@Override
		public boolean isViewFromObject(View view, Object object)
		{
			return view.equals(object);
		}
		// No pager state is saved; the pages are rebuilt from data instead.
		@Override
		public Parcelable saveState()
		{
			return null;
		}
		// Called after notifyDataSetChanged. A kept panel moving from 2 to 0 returns 0, and a
		// panel no longer listed returns POSITION_NONE so the pager drops it.
		@Override
		public int getItemPosition(Object object)
		{
			for (int i = 0; i < m_ActiveCards.size(); i++)
			{
				CardContentPanel cardPanel = m_ActiveCards.get(i);
				if (cardPanel.equals(object))
				{
					return i;
				}
			}
			
			return PagerAdapter.POSITION_NONE;
		}
		@Override
		public float getPageWidth(int position)
		{
			return 1.0f;
		}
	};
	
	protected ViewPager.OnPageChangeListener m_PageChangeListener = new ViewPager.OnPageChangeListener()
	{
		@Override
		public void onPageScrollStateChanged(int state)
		{
			showCurrentPage(state != ViewPager.SCROLL_STATE_DRAGGING);
			
			m_PagerWrapperNeedsRedraw = (state != ViewPager.SCROLL_STATE_IDLE);
		}
		
		@Override
		public void onPageSelected(int position)
		{
			// Runs current-card callbacks, page shrinking, analytics and title update for the
			// newly selected page.
			updateCurrentPage();
			updatePageStates();
			
			updateCurrentCardAnalitycs();
			updateHeaderBarTitle();
		}
		
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
		{
			if (m_PagerWrapperNeedsRedraw)
			{
				m_PagerWrapper.invalidate();
			}
		}
	};
	private GameDayWidgetsHeaderBar headerBar;
	private int headerBarHeight;
	
	/**
	 * NewApi is suppressed for setLayerType, which is guarded by the SDK check below.
	 */
	@SuppressLint("NewApi")
	public GameDayPanel(Context context, ContentPanelStack.Listener listener)
	{
		super(context, listener);
		
		setBackgroundColor(0xFF000000);
		// The panel itself is black, while this colour fills the content layer created below.
		m_BackgroundColor = 0xFF454545;
		
		// Same card types, in display order, for every event status value
		m_CardOrders = new HashMap<Integer, IntegerList>();
		// One list instance is shared by every status key, so changing it changes the order for
		// all of them.
		IntegerList cardTypes = new IntegerList(Card.Type.AccessPass, Card.Type.Pickup, Card.Type.Delivery, Card.Type.NoFood, Card.Type.Ticket, Card.Type.Parking);
		
		m_CardOrders.put(EventActivity.Status.BeforeEventUnknown, cardTypes);
		m_CardOrders.put(EventActivity.Status.BeforeEventParking, cardTypes);
		m_CardOrders.put(EventActivity.Status.BeforeEventStadium, cardTypes);
		m_CardOrders.put(EventActivity.Status.PreEventUnknown, cardTypes);
		m_CardOrders.put(EventActivity.Status.PreEventParking, cardTypes);
		m_CardOrders.put(EventActivity.Status.PreEventStadium, cardTypes);
		m_CardOrders.put(EventActivity.Status.EventUnknown, cardTypes);
		m_CardOrders.put(EventActivity.Status.EventParking, cardTypes);
		m_CardOrders.put(EventActivity.Status.EventStadium, cardTypes);
		m_CardOrders.put(EventActivity.Status.IntermissionUnknown, cardTypes);
		m_CardOrders.put(EventActivity.Status.IntermissionParking, cardTypes);
		m_CardOrders.put(EventActivity.Status.IntermissionStadium, cardTypes);
		m_CardOrders.put(EventActivity.Status.PostEventUnknown, cardTypes);
		m_CardOrders.put(EventActivity.Status.PostEventParking, cardTypes);
		m_CardOrders.put(EventActivity.Status.PostEventStadium, cardTypes);
		
		m_ActiveCards = new ArrayList<CardContentPanel>();

		// Create header bar
		headerBar = new GameDayWidgetsHeaderBar(context,this);
		// Children added later draw on top, so the header bar sits under every layer added after
		// it.
		addView(headerBar);
		
		// Create Main 'Content' layer
		m_ContentLayer = Utils.Layer.create(this, m_BackgroundColor);
		
		// Create Header Up and Down layers for Swipe Animation
		addView(m_HeaderUpLayer = new BaseView(getContext()));
		m_HeaderUpSplitter = Utils.Layer.create(this, 0x66FFFFFF);
		m_HeaderUpHandle = Utils.Icon.create(m_HeaderUpLayer, ImageView.ScaleType.CENTER_INSIDE);
		addView(m_HeaderDownLayer = new BaseView(getContext()));
		m_HeaderDownSplitter = Utils.Layer.create(this, 0x66000000);
		m_HeaderDownHandle = Utils.Icon.create(m_HeaderDownLayer, ImageView.ScaleType.CENTER_INSIDE);
		
		// Create Main Pager control
		m_Pager = new GameDayViewPager(getContext());
		m_Pager.setId(R.id.game_day_pager);
		m_Pager.setOnPageChangeListener(m_PageChangeListener);
		m_Pager.setAdapter(m_PagerAdapter);
		m_Pager.setPageMargin(Screen.ddpX(m_PageMarginX));
		// Keeps up to 16 pages on each side attached, so swiping does not destroy and re-add card
		// panels.
		m_Pager.setOffscreenPageLimit(16); // Max event status value
		m_PagerNeedsUpdate = false;
		m_PagerWrapper = new BaseView(getContext());
		m_PagerWrapper.setClipChildren(false);
		// setLayerType exists only from API 11, which is the first level above GINGERBREAD_MR1.
		if (Build.VERSION_CODES.GINGERBREAD_MR1 < Build.VERSION.SDK_INT)
		{
			m_PagerWrapper.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		addView(m_PagerWrapper);
		m_PagerWrapper.addView(m_Pager);
		
		// Create Page Indicator Control
		m_PageIndicator = new PageIndicatorControl(getContext());
		addView(m_PageIndicator);
		
		m_HeaderLayerMode = HeaderLayerMode.Unknown;
		// Unknown mode hides both header layers; no fade is wanted during construction.
		updateHeaderLayerMode(false);
	}
	
	/**
	 * Subscribes before building, so if data is still loading, the first listener callback does
	 * the build instead.
	 */
	@Override
	public void activate()
	{
		super.activate();
		
		headerBar.activate();

		// Subscribe to data changes
		EventActivity.getInstance().addListener(m_DataListner);
		Configs.getInstance().addListener(configsListener);
		GameEvents.getInstance().addListener(m_DataListner);
		Tickets.getInstance().addListener(m_DataListner);
		
		Stadium.getInstance().addListener(m_StadiumListner);
		Game.getInstance().addListener(m_GameListner);

		buildActiveCards();
		
		// Update orientation content
		updateOrientationContent();
	}
	
	/**
	 * Deactivates every card and empties the list, then notifies the adapter so the pager drops
	 * its pages. The next activate builds all cards anew, because none are left to reuse.
	 */
	@Override
	public void deactivate()
	{
		super.deactivate();

		headerBar.deactivate();

		
		for (int i = 0; i < m_ActiveCards.size(); i++)
		{
			CardContentPanel cardView = m_ActiveCards.get(i);
			if (cardView != null)
			{
				cardView.deactivate();
			}
		}
		m_ActiveCards.clear();
		m_CurrentCardView = null;
		m_PagerAdapter.notifyDataSetChanged();
				
		// Unsubscribe from data changes
		EventActivity.getInstance().removeListener(m_DataListner);
		GameEvents.getInstance().removeListener(m_DataListner);
		Tickets.getInstance().removeListener(m_DataListner);
		
		Stadium.getInstance().removeListener(m_StadiumListner);
		Game.getInstance().removeListener(m_GameListner);
		
		Configs.getInstance().removeListener(configsListener);
	}
	
	/**
	 * Tickets and Stadium block only while Loading, so an Unknown status there still counts as
	 * loaded, unlike GameEvents and Configs.
	 */
	protected boolean isDataLoaded()
	{
		return ((EventActivity.getInstance().getStatus() != EventActivity.Status.Unset) && 
				(GameEvents.getInstance().getStatus() != DataActivity.Status.Unknown) && 
				(GameEvents.getInstance().getStatus() != DataActivity.Status.Loading) && 
				(Configs.getInstance().getStatus() != DataActivity.Status.Unknown) && 
				(Configs.getInstance().getStatus() != DataActivity.Status.Loading) && 
				(Tickets.getInstance().getStatus() != DataActivity.Status.Loading) && 
				(Stadium.getInstance().getStatus() != DataActivity.Status.Loading));
	}
	
	/**
	 * Panel-level callbacks go to every card; card-level callbacks go only to the current one.
	 * didUpdateDisplay completes the pair.
	 */
	public void willUpdateDisplay(boolean visible)
	{
		for (CardContentPanel cardView : m_ActiveCards)
		{
			if (visible)
			{
				cardView.onPanelWillShow();
			}
			else
			{
				cardView.onPanelWillHide();
			}
		}
		if (m_CurrentCardView != null)
		{
			if (visible)
			{
				m_CurrentCardView.onCardWillShow();
			}
			else
			{
				m_CurrentCardView.onCardWillHide();
			}
		}
	}
	
	public void didUpdateDisplay(boolean visible)
	{
		for (CardContentPanel cardView : m_ActiveCards)
		{
			if (visible)
			{
				cardView.onPanelDidShow();
			}
			else
			{
				cardView.onPanelDidHide();
			}
		}
		if (m_CurrentCardView != null)
		{
			if (visible)
			{
				m_CurrentCardView.onCardDidShow();
			}
			else
			{
				m_CurrentCardView.onCardDidHide();
			}
		}
		
		// Set after the callbacks; buildActiveCards reads it to give newly created cards matching
		// panel-shown callbacks.
		m_Shown = visible;
		
		if (m_Shown)
		{
			updateCurrentCardAnalitycs();
			updateHeaderBarTitle();
		}
		
		updateHeaderBarBackground();
	}
	
	@Override
	public void onOrientationChanged()
	{
		super.onOrientationChanged();
		
		// Margin first, then orientation on each card, then a single relayout.
		updateOrientationContent();

		for (CardContentPanel cardView : m_ActiveCards)
		{
			cardView.setOrientation(m_Orientation);
		}
		
		requestLayout();
	}
	
	protected void updateOrientationContent()
	{
		// Pages get a side margin except in landscape, where the pager is full width.
		int pagerMargin = (getOrientation() != Configuration.ORIENTATION_LANDSCAPE) ? 
				Screen.ddpX(m_PageMarginX) : 0;
		if (m_Pager != null)
		{
			// Only an actual change marks the pager for the width check in doLayout, so repeated
			// calls cost no relayout.
			if (m_Pager.getPageMargin() != pagerMargin)
			{
				m_Pager.setPageMargin(pagerMargin);
				m_PagerNeedsUpdate = true;
				
				requestLayout();
			}	
		}
	}

	/**
	 * onPause, onResume, onLowMemory and onConfigurationChanged all forward to every active card
	 * after the base handling.
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		
		for (CardContentPanel cardView : m_ActiveCards)
		{
			cardView.onPause();
		}
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		for (CardContentPanel cardView : m_ActiveCards)
		{
			cardView.onResume();
		}
	}
	
	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
		
		for (CardContentPanel cardView : m_ActiveCards)
		{
			cardView.onLowMemory();
		}
		
	}
	
	@Override
	public void onConfigurationChanged(Configuration config)
	{
		super.onConfigurationChanged(config);
		
		for (CardContentPanel cardView : m_ActiveCards)
		{
			cardView.onConfigurationChanged(config);
		}
		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// The base class gets the key first; only the current card sees it after that, and only if
		// the base did not consume it.
		return super.onKeyDown(keyCode, event) || 
				((m_CurrentCardView != null) && m_CurrentCardView.onKeyDown(keyCode, event));
	}
	
	@Override
	public boolean onBackPressed()
	{
		return super.onBackPressed() || 
				((m_CurrentCardView != null) && m_CurrentCardView.onBackPressed());
	}
	
	/**
	 * Stacks, top to bottom, the up header layer, the header bar, the down header layer and the
	 * content area. The page indicator is bottom-aligned inside the content area, with the pager
	 * above it. In landscape every header, gutter and indicator height is 0, so the pager fills
	 * the panel.
	 */
	@Override
	protected void doLayout(int width, int height)
	{
		super.doLayout(width, height);

		boolean portrait = (getOrientation() == Configuration.ORIENTATION_PORTRAIT);

		// Layout Main 'Content' layer
		int x = 0, y = 0, w = width, h = height, x0 = x, y0 = y, w0 = w, h0 = h;

		// Layout 'Up Header' layer - with 'top' alignment
		m_HeaderUpHandle.measure(0, 0);
		int hh = portrait ? m_HeaderUpHandle.getMeasuredHeight() : 0;
		m_HeaderUpLayer.layout(x, y, x + w, y + hh);
		
		// Layout Header Up and Handle
		int hhw = m_HeaderUpHandle.getMeasuredWidth(); 
		int hhh = portrait ? m_HeaderUpHandle.getMeasuredHeight() : 0; 
		// Centres the handle; x0 and y0 are still 0 here, so these are the panel's own
		// coordinates.
		int hhx = (w - hhw) / 2 + x0, hhy = y0;
		m_HeaderUpHandle.layout(hhx, hhy, hhx + hhw, hhy + hhh);
		
		// Layout Splitter
		m_HeaderUpSplitter.measure(
				MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(hh, MeasureSpec.AT_MOST));
		x = x0;
		y = y0 + hh + ((m_HeaderLayerMode != HeaderLayerMode.Up)?0:0);
		w = w0;
		h = 0;
		m_HeaderUpSplitter.layout(x, y, x + w, y + h);

		// Only Up mode pushes the header bar down by the layer height; otherwise the invisible up
		// layer is simply overlapped.
		if (m_HeaderLayerMode == HeaderLayerMode.Up)
		{
			y0 += hh;
			h0 = Math.max(h0 - hh, 0);
		}
		
		// Layout header bar below the 'Up Header' layer
		headerBar.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), 0);
		// Kept for getHeaderBarHeight; 0 in landscape.
		headerBarHeight = portrait ? headerBar.getMeasuredHeight() : 0;
		w = headerBar.getMeasuredWidth(); x = x0; y = y0; h = headerBarHeight;
		headerBar.layout(x, y, x + w, y + h);
		
		y0 += h;
		h0 = Math.max(h0 - h, 0);
		
		// Layout Header Down and Handle
		m_HeaderDownHandle.measure(0, 0);
		hhh = portrait ? m_HeaderDownHandle.getMeasuredHeight() : 0; 
		x = x0; y = y0; w = width; h = hhh;
		// y0 is not advanced for this layer, so the content layer starts at the same y and lies
		// under it.
		m_HeaderDownLayer.layout(x, y, x + w, y + h);

		hhw = m_HeaderDownHandle.getMeasuredWidth(); 
		hhh = portrait ? m_HeaderDownHandle.getMeasuredHeight() : 0; 
		hhx = (w0 - hhw) / 2 + x0;
		hhy = 0;
		// Coordinates are relative to the down layer, so the handle sits at its top, centred
		// across the full width.
		m_HeaderDownHandle.layout(hhx, hhy, hhx + hhw, hhy + hhh);
	
		// Layout Splitter
		m_HeaderDownSplitter.measure(
				MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(hhh, MeasureSpec.AT_MOST));
		x = x0;
		y = 0;
		w = w0;
		h = 0;
		m_HeaderDownSplitter.layout(x, y, x + w, y + h);

		
		// Layout 'Content' layer with top, left, right bottom paddings
		m_ContentLayer.layout(x0, y0, x0 + w0, y0 + h0);
		
		// Side gutters apply only in portrait; e.g. og 40 px and width 1080 give x = 40 and w =
		// 1000.
		int ogx = Screen.ddpX(portrait ? m_OuterGutterX : 0);
		x = x0 + ogx; w = Math.max(w0 - 2 * ogx, 0); 
		int igy = Screen.ddpY(portrait ? m_InnerGutterY : 0);
		// Two gutters go above the pager and one below the indicator, hence 2 * igy in y and 3 *
		// igy taken from h.
		y = y0 + 2 * igy; h = Math.max(h0 - 3 * igy, 0); 
		
		// Layout m_PageIndicator, position it in bottom
		m_PageIndicator.measure(0, 0); 
		int piw = m_PageIndicator.getMeasuredWidth(); 
		int pih = portrait ? m_PageIndicator.getMeasuredHeight() : 0;
		// Centred in the inset width and aligned to the bottom of the inset height.
		int pix = x + (w - piw) / 2, piy = y + h - pih; 
		m_PageIndicator.layout(pix, piy, pix + piw, piy + pih);

		// Layout View Pager
		h = Math.max(h - pih - igy, 0); 
		// The wrapper ignores the side gutters, so unclipped neighbouring pages can reach the
		// panel edges.
		x = x0; w = width;
		m_PagerWrapper.layout(x, y, x + w, y + h);
		
		// In portrait each page is two thirds of the pager height wide and centred; e.g. h 900 and
		// w 1080 give w1 600 and x1 240. Landscape uses the full width.
		int y1 = 0, w1 = portrait ? Math.round(h * 0.666f) : w, h1 = h;
		int x1 = portrait ? ((w - w1) / 2) : 0;
		// Current Item View page Width
		int prevPageWidth = m_Pager.getWidth();
		m_Pager.measure(	MeasureSpec.makeMeasureSpec(w1, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec(h1, MeasureSpec.EXACTLY));
		m_Pager.layout(x1, y1, x1 + w1, y1 + h1);
		
		// After a margin change, once the width has really changed, an empty fake drag makes the
		// pager settle on its current page again; the flag is then cleared.
		if (m_PagerNeedsUpdate && (prevPageWidth != w1))
		{
			m_Pager.beginFakeDrag();
			m_Pager.endFakeDrag();
			
			m_PagerNeedsUpdate = false;
		}
	}
	
	/**
	 * Value from the last doLayout; 0 before the first layout and in landscape.
	 */
	public int getHeaderBarHeight(){
		return headerBarHeight;
	}
	
	/**
	 * Measures the up handle unconstrained on first use and caches the result; a measured height
	 * of 0 makes each call measure again.
	 */
	public int getHeaderLayerHeight()
	{
		if (m_HeaderLayerHeight == 0)
		{
			m_HeaderUpHandle.measure(0, 0);
			m_HeaderLayerHeight = m_HeaderUpHandle.getMeasuredHeight();
		}
		
		return m_HeaderLayerHeight;
	}
	
	public int getHeaderLayerMode()
	{
		return m_HeaderLayerMode;
	}
	/**
	 * A call with the current mode does nothing; otherwise visibility, animation and layout are
	 * all refreshed.
	 */
	public void setHeaderLayerMode(int mode, boolean animate)
	{
		if (m_HeaderLayerMode != mode)
		{
			m_HeaderLayerMode = mode;
			updateHeaderLayerMode(animate);
			doLayout();
		}
	}
	
	protected void updateHeaderLayerMode(boolean animate)
	{
		// The header bar is active only in Up mode.
		headerBar.setActive(m_HeaderLayerMode == HeaderLayerMode.Up);
		
		// The up layer shows only in Up mode and the down layer only in Down mode; Unknown hides
		// both.
		m_HeaderUpLayer.setVisibility(
			m_HeaderLayerMode == HeaderLayerMode.Up ? View.VISIBLE : View.INVISIBLE);
		m_HeaderDownLayer.setVisibility(
			m_HeaderLayerMode != HeaderLayerMode.Down ? View.INVISIBLE : View.VISIBLE);
		
		// Fades in, over 300 ms, only the layer that is visible after the change.
		if (animate && (m_HeaderUpLayer.getVisibility() == View.VISIBLE))
		{
			Animation anim = new AlphaAnimation(0.0f, 1.0f);
			anim.setDuration(300);
			anim.setInterpolator(new AccelerateInterpolator());
			m_HeaderUpLayer.startAnimation(anim);
		}
		
		if (animate && (m_HeaderDownLayer.getVisibility() == View.VISIBLE))
		{
			Animation anim = new AlphaAnimation(0.0f, 1.0f);
			anim.setDuration(300);
			anim.setInterpolator(new AccelerateInterpolator());
			m_HeaderDownLayer.startAnimation(anim);
		}
	}
	
	/**
	 * Rebuilds m_ActiveCards from the card types listed for the current status. Existing panels
	 * with the same type and source are reused, and only new items get a panel. The selection
	 * stays on the previous card's source if it still exists, else on the first card of its type,
	 * else on page 0.
	 */
	protected void buildActiveCards()
	{
		if (!isDataLoaded())
		{
			return;
		}
		
		// Try to maintain currently selected card
		boolean bActiveCardsUpdated = false;
		
		int currentIndex = m_Pager.getCurrentItem();
		// The current card is taken from the pager position against the list before the rebuild.
		CardContentPanel currentCardView =  (currentIndex >= 0 && currentIndex < m_ActiveCards.size()) ? m_ActiveCards.get(currentIndex) : null;
		// 0 is used when there is no current card.
		int currentCardType = (currentCardView != null) ? currentCardView.getCardType() : 0; 
		int statusValue = EventActivity.getInstance().getStatus();
		IntegerList cardTypes = m_CardOrders.get(statusValue);
		if (cardTypes != null)
		{
			ArrayList<CardContentPanel> newActiveCards = new ArrayList<CardContentPanel>();
			int newCurrentIndex = -1;
			int newCurrentIndexPreffered = -1;
			
			for (int cardType : cardTypes)
			{
				Class<?> cardViewClass = Card.getCardViewClass(cardType);
				ArrayList<?> sourceItems = null;
				// A missing method or a failed call leaves sourceItems null, and that card type
				// contributes no cards.
				try
				{
					Method methodGetAvailableSourceItems = cardViewClass.getMethod("getAvailableSourceItems");
					sourceItems = (ArrayList<?>)methodGetAvailableSourceItems.invoke(null);
				}
				catch (Exception ex)
				{
				}
				
				if (sourceItems != null)
				{
					for (Object sourceItem : sourceItems)
					{
						CardContentPanel cardView = null;
						
						// Try to match with existing card panel
						int cardIndex = getActiveCardTypeIndex(cardType, sourceItem);
						// Removing the matched panel stops it matching twice and leaves only
						// panels with no backing item in m_ActiveCards.
						if (cardIndex >= 0)
						{
							cardView = m_ActiveCards.get(cardIndex);
							m_ActiveCards.remove(cardIndex);
						}
						else
						{
							// Try to create new card panel
							Method methodCreateInstance;
							try
							{
								methodCreateInstance = cardViewClass.getMethod("createInstance", Context.class, Object.class);
								// A failed createInstance, or one returning null, leaves cardView
								// null, so no card is added for this item.
								cardView = (CardContentPanel)methodCreateInstance.invoke(null, getContext(), sourceItem);
							} 
							catch (Exception ex)
							{
								ex.printStackTrace();
							}
							
							if (cardView != null)
							{
								cardView.setPanelStack(this);
								cardView.setOrientation(m_Orientation);
								cardView.activate();
								
								// A card created while the panel is shown gets both panel-show
								// callbacks, so it is in the same state as the reused ones.
								if (m_Shown)
								{
									cardView.onPanelWillShow();
									cardView.onPanelDidShow();
								}
								
								bActiveCardsUpdated = true;
							}
						}
						
						// e.g. old cards [Pickup A, Pickup B] with B current: A gives
						// newCurrentIndex 0 and B gives the preferred index 1; if B is gone, the
						// first Pickup, 0, is chosen.
						if (currentCardType == cardType)
						{
							// This is next card of the same type
							if (newCurrentIndex < 0)
							{
								newCurrentIndex = newActiveCards.size();
							}

							if ((newCurrentIndexPreffered < 0) && (currentCardView != null) && 
									currentCardView.isSourceOf(sourceItem))
							{
								// This is our source
								newCurrentIndexPreffered = newActiveCards.size();
							}
						}
						
						if (cardView != null)
						{
							newActiveCards.add(cardView);
						}
					}
				}
			}
			
			// Panels left here lost their source item; they get hide callbacks (if shown) and are
			// deactivated.
			for (CardContentPanel cardView : m_ActiveCards)
			{
				if (m_Shown)
				{
					// The current card is hidden and cleared here, so updateCurrentPage below does
					// not hide it a second time.
					if (cardView == m_CurrentCardView)
					{
						m_CurrentCardView.onCardWillHide();
						m_CurrentCardView.onCardDidHide();
						m_CurrentCardView = null;
					}
					
					cardView.onPanelWillHide();
					cardView.onPanelDidHide();
				}
				
				cardView.deactivate();
				
				bActiveCardsUpdated = true;
			}
			m_ActiveCards.clear();
			m_ActiveCards = newActiveCards;

			if (newCurrentIndexPreffered >= 0)
			{
				newCurrentIndex = newCurrentIndexPreffered;
			}
			if (newCurrentIndex == -1)
			{
				newCurrentIndex = (m_ActiveCards.size() > 0) ? 0 : -1;
			}
			
			// Card callbacks and shrink states are applied before the adapter and pager are told
			// about the new list.
			updateCurrentPage(newCurrentIndex);
			updatePageStates(newCurrentIndex);
			if (bActiveCardsUpdated){
				headerBar.onActiveCardsUpdated();
			}
			m_PageIndicator.setPageCount(m_ActiveCards.size());
			m_PageIndicator.requestLayout();
			// The adapter is notified after the list swap so getItemPosition maps the kept panels
			// to their new indices.
			m_PagerAdapter.notifyDataSetChanged();
			
			// Moving the pager fires onPageSelected, but updateCurrentPage then finds the same
			// view and repeats no callbacks.
			if (m_Pager.getCurrentItem() != newCurrentIndex)
			{
				m_Pager.setCurrentItem(newCurrentIndex);
			}
			
			// With no cards left, the main panel is asked to hide this panel.
			if (m_ActiveCards.size() == 0)
			{
				MainActivity.getInstance().getMainFrame().getMainPanel().hideGameDayPanel();
			}
			
			requestLayout();
			invalidate();
		}
	}
	
	/**
	 * Returns the live list; a rebuild clears it and assigns a new one, so a reference kept by a
	 * caller ends up empty.
	 */
	public ArrayList<CardContentPanel> getActiveCards(){
		return m_ActiveCards;
	}
	
	// Returns index of existing active card panel
	protected int getActiveCardTypeIndex(int cardType, Object source)
	{
		// First match in pager order wins; -1 means no card has this type and source.
		for (int i = 0; i < m_ActiveCards.size(); i++)
		{
			CardContentPanel cardView = m_ActiveCards.get(i);
			if ((cardView.getCardType() == cardType) && cardView.isSourceOf(source))
			{
				return i;
			}
		}
		
		return -1;
	}
	
	protected void updateCurrentPage()
	{
		updateCurrentPage(m_Pager.getCurrentItem());
	}
	
	/**
	 * Callbacks, the header bar notice and the indicator update run only when the panel at index
	 * differs from the current one; an index out of range clears the current card.
	 */
	protected void updateCurrentPage(int index)
	{
		// Update current page control
		CardContentPanel view = (index >= 0 && index < m_ActiveCards.size()) ? m_ActiveCards.get(index) : null;

		// Update possible changes in current view
		if (m_CurrentCardView != view)
		{
			if (m_CurrentCardView != null)
			{
				m_CurrentCardView.onCardWillHide();
				m_CurrentCardView.onCardDidHide();
			}
			m_CurrentCardView = view;
			headerBar.onCurrentCardChanged();
			if (m_CurrentCardView != null)
			{
				m_CurrentCardView.onCardWillShow();
				m_CurrentCardView.onCardDidShow();
			}
			
			// Update Page Indicator control
			m_PageIndicator.setSelectedPage(index);
		}
	}
	
	protected void updatePageStates()
	{
		updatePageStates(m_Pager.getCurrentItem());
	}
	
	/**
	 * Every page except index gets the shrunk gutter ratio; an index of -1 shrinks them all.
	 */
	protected void updatePageStates(int index)
	{
		// Update page states
		for (int i = 0; i < m_ActiveCards.size(); i++)
		{
			CardContentPanel view = m_ActiveCards.get(i);
			view.setOutsideGutterYRatio((i != index) ? m_PageShrunkGutterYRatio : 0);
		}
	}
	
	protected void showCurrentPage(boolean show)
	{
	}
	
	/**
	 * Passes a null source, so the result depends on how each card's isSourceOf treats null.
	 */
	public boolean isCardAvailable(int cardType)
	{
		return isCardAvailable(cardType, null);
	}

	public boolean isCardAvailable(int cardType, Object source)
	{
		int index = getActiveCardTypeIndex(cardType, source);
		return (index >= 0);
	}
	
	public boolean selectCard(int cardType)
	{
		return selectCard(cardType, null);
	}
	
	/**
	 * Moves the pager and applies the card callbacks at once; it returns true whenever the card
	 * exists, even if it is already current.
	 */
	public boolean selectCard(int cardType, Object source)
	{
		int index = getActiveCardTypeIndex(cardType, source);
		if ((index >= 0) && (index != m_Pager.getCurrentItem()))
		{
			m_Pager.setCurrentItem(index);
			updateCurrentPage(index);
			updatePageStates(index);
		}
		
		return (index >= 0);
	}
	
	/**
	 * Sends a page view named by the current card; called on page selection and when the panel is
	 * shown.
	 */
	private void updateCurrentCardAnalitycs() {
		if(m_CurrentCardView!=null) {
			String analyticsPageName = m_CurrentCardView.getAnalyticsPanelName();
			Analytics.getInstance().sendLyfecyclePageView(analyticsPageName);	
		}
	}

	private void updateHeaderBarTitle() {
		if(m_CurrentCardView!=null) {
			m_CurrentCardView.getCardType();
		}
	}

	private void updateHeaderBarBackground() {
		if(m_Shown){
		}
	}

	/**
	 * ArrayList of boxed ints, used as the ordered list of card types per status.
	 */
	public static class IntegerList extends ArrayList<Integer>
	{
		private static final long serialVersionUID = 1L;
		
		public IntegerList()
		{
		}
		
		/**
		 * Adds the given values in argument order.
		 */
		public IntegerList(int... is)
		{
			for (int i : is)
			{
				add(i);
			}
		}
	}
	
	/**
	 * Int constants for m_HeaderLayerMode and setHeaderLayerMode.
	 */
	public static class HeaderLayerMode
	{
		public static final int Unknown				= 0;

		public static final int Down				= 1;
		public static final int Up					= 2;
	}
}
