/*
 * Shows a horizontal pager of card panels below a header bar, with a page indicator underneath.
 * While the panel is active, listeners on the event, game-event, ticket, stadium and game
 * singletons all call buildActiveCards. That method looks up a card type order for the current
 * event status and asks each card class, by reflection, for its source items. It reuses existing
 * panels that match on type and source, creates the rest and tears down the leftovers. The pager
 * adapter reads m_ActiveCards directly, so each change to that list must be followed by
 * notifyDataSetChanged. activate and deactivate must be called in pairs.
 */
package com.cynetor.stadium.ui.myessentials;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.cynetor.stadium.ui.gameday.CardContentPanel;
import com.cynetor.stadium.ui.gameday.GameDayPanel;
import com.cynetor.stadium.ui.gameday.cards.Card;
import com.cynetor.vncore.data.Analytics;
import com.cynetor.vncore.data.DataActivity;
import com.cynetor.vncore.data.EventActivity;
import com.cynetor.vncore.data.Game;
import com.cynetor.vncore.data.GameEvents;
import com.cynetor.vncore.data.stadium.Stadium;
import com.cynetor.vncore.data.tickets.Tickets;
import com.cynetor.vncore.ui.controls.GameDayViewPager;
import com.cynetor.vncore.ui.controls.PageIndicatorControl;
import com.cynetor.vncore.ui.core.BaseView;
import com.cynetor.vncore.ui.core.ContentPanel;
import com.cynetor.vncore.ui.core.ContentPanelStack;
import com.cynetor.vncore.utils.Screen;
import com.cynetor.vncore.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

@SuppressLint({"NewApi", "UseSparseArrays"})
public class MyEssentialsPanel extends ContentPanelStack {

	protected int m_HeaderBarHeight = 0;
	protected int m_HeaderLayerHeight = 0;

	protected View m_ContentLayer;

	// Sizes in points; doLayout converts both gutters with Screen.ddpY.
	protected int m_OuterGutterX = 20;	//	points
	protected int m_InnerGutterY = 20;	//	points

	protected int m_PageMarginX = 5;	//	points
	// updatePageStates gives every non-current card this outside gutter ratio and gives the
	// current card 0.
	protected double m_PageShrunkGutterYRatio = 0.05;

	protected BaseView m_PagerWrapper;
	protected GameDayViewPager m_Pager;
	protected PageIndicatorControl m_PageIndicator;

	// True while the pager is dragging or settling, so that onPageScrolled redraws the wrapper on
	// each frame.
	protected boolean m_PagerWrapperNeedsRedraw;

	// Maps an EventActivity status to the ordered card types to show; a status missing from the
	// map makes buildActiveCards do nothing.
	protected Map<Integer,GameDayPanel.IntegerList> m_CardOrders;

	// Backs the pager adapter: list index equals page index.
	protected ArrayList<CardContentPanel> m_ActiveCards;
	// The card that last got onCardWillShow/DidShow, kept so it later gets the matching hide
	// calls.
	protected CardContentPanel m_CurrentCardView;

	// Every listener triggers a full rebuild; the rebuild reuses matching panels, so repeated
	// notifications do not recreate views.
	protected DataActivity.Listener m_DataListner = new DataActivity.Listener() {
		@Override
		public void onStatusChanged() {
			buildActiveCards();
		}
	};
	protected DataActivity.Listener m_StadiumListner = new Stadium.Listener() {
		@Override
		public void onStatusChanged() {
			buildActiveCards();
		}
		@Override
		public void onOrdersChanged() {
			buildActiveCards();
		}
	};
	protected Game.Listener m_GameListner = new Game.Listener() {
		@Override
		public void onPlayInProgress() {
			buildActiveCards();
		}
		@Override
		public void onRecentPlaysChanged() {
			buildActiveCards();
		}
	};

	protected PagerAdapter m_PagerAdapter = new PagerAdapter() {
		@Override
		public int getCount() {
			return m_ActiveCards.size();
		}
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// An out-of-range position adds nothing and returns null.
			CardContentPanel contentPanel = (position >= 0 && position < m_ActiveCards.size()) ? m_ActiveCards.get(position) : null;
			if( contentPanel != null )
				container.addView(contentPanel);
			return contentPanel;
		}
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			CardContentPanel contentPanel = (object != null && object instanceof CardContentPanel) ? (CardContentPanel)object : null;
			if( contentPanel != null )
				container.removeView(contentPanel);
		}
		@Override
		public boolean isViewFromObject(View view, Object object) {
			// The adapter's key object is the panel view itself, so a page matches only its own
			// panel.
			return view.equals(object);
		}
		@Override
		public int getItemPosition(Object object) {
			// Required so we can dynamically update the pager
			for( int i=0 ; i<m_ActiveCards.size() ; ++i )
				if( m_ActiveCards.get(i).equals(object) )
					return i;
			return POSITION_NONE;
		}
		@Override
		public Parcelable saveState() {
			return null;
		}
		@Override
		public float getPageWidth(int position) {
			return 1f;
		}
	};

	protected ViewPager.OnPageChangeListener m_PageChangeListener = new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageScrolled(int positionLeft, float fRatioRight, int nPixelsRight) {
			if( m_PagerWrapperNeedsRedraw )
				m_PagerWrapper.invalidate();
		}
		@Override
		public void onPageScrollStateChanged(int state) {
			showCurrentPage(state != ViewPager.SCROLL_STATE_DRAGGING);
			// onPageScrolled only redraws while the pager is not idle.
			m_PagerWrapperNeedsRedraw = state != ViewPager.SCROLL_STATE_IDLE;
		}
		@Override
		public void onPageSelected(int position) {
			// updateCurrentPage runs first because the analytics call reads the m_CurrentCardView
			// it sets.
			updateCurrentPage();
			updatePageStates();
			updateCurrentCardAnalitycs();
			updateHeaderBarTitle();
		}
	};

	public MyEssentialsPanel(Context context) {
		super(context);

		m_HeaderBar = ContentPanel.HeaderBar.create(this,"My Essentials");

		// The panel itself is black; the content layer below the header uses the grey
		// m_BackgroundColor.
		setBackgroundColor(0xff000000);
		m_BackgroundColor = 0xff454545;

		m_CardOrders = new HashMap<Integer,GameDayPanel.IntegerList>();
		GameDayPanel.IntegerList fixedCardOrders =
				new GameDayPanel.IntegerList(Card.Type.AccessPass, Card.Type.Pickup, Card.Type.Delivery, Card.Type.NoFood, Card.Type.Ticket, Card.Type.Parking);
		// Every listed status shares the same list instance, so all of them show the same card
		// order.
		m_CardOrders.put(EventActivity.Status.BeforeEventUnknown,fixedCardOrders);
		m_CardOrders.put(EventActivity.Status.BeforeEventParking,fixedCardOrders);
		m_CardOrders.put(EventActivity.Status.BeforeEventStadium,fixedCardOrders);
		m_CardOrders.put(EventActivity.Status.PreEventUnknown,fixedCardOrders);
		m_CardOrders.put(EventActivity.Status.PreEventParking,fixedCardOrders);
		m_CardOrders.put(EventActivity.Status.PreEventStadium,fixedCardOrders);
		m_CardOrders.put(EventActivity.Status.EventUnknown,fixedCardOrders);
		m_CardOrders.put(EventActivity.Status.EventParking,fixedCardOrders);
		m_CardOrders.put(EventActivity.Status.EventStadium,fixedCardOrders);
		m_CardOrders.put(EventActivity.Status.IntermissionUnknown,fixedCardOrders);
		m_CardOrders.put(EventActivity.Status.IntermissionParking,fixedCardOrders);
		m_CardOrders.put(EventActivity.Status.IntermissionStadium,fixedCardOrders);
		m_CardOrders.put(EventActivity.Status.PostEventUnknown,fixedCardOrders);
		m_CardOrders.put(EventActivity.Status.PostEventParking,fixedCardOrders);
		m_CardOrders.put(EventActivity.Status.PostEventStadium,fixedCardOrders);

		m_ActiveCards = new ArrayList<CardContentPanel>();

		m_ContentLayer = Utils.Layer.create(this,m_BackgroundColor);

		m_Pager = new GameDayViewPager(getContext());
		m_Pager.setId(generateViewId());
		m_Pager.setOnPageChangeListener(m_PageChangeListener);
		m_Pager.setAdapter(m_PagerAdapter);
		// Keeps up to 16 pages on each side of the current one attached, so small card sets are
		// not destroyed and re-added while swiping.
		m_Pager.setOffscreenPageLimit(16);

		m_PagerWrapper = new BaseView(getContext());
		// With clipping off, neighbouring pages can draw beyond the narrow centred pager into the
		// wrapper's full width. The software layer is only requested above Gingerbread MR1.
		m_PagerWrapper.setClipChildren(false);
		if( Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1 )
			m_PagerWrapper.setLayerType(android.view.View.LAYER_TYPE_SOFTWARE,null);
		addView(m_PagerWrapper);

		m_PagerWrapper.addView(m_Pager);
		m_PageIndicator = new PageIndicatorControl(getContext());
		addView(m_PageIndicator);

	}

	@Override
	protected void doLayout(int w, int h) {
		int x = 0;
		int y = 0;
		int contentWidth = w;

		int cx;
		int cy;
		int dy;

		dy = Screen.ddpY(m_HeaderBar.m_ContentHeight);
		m_HeaderBar.layout(x,y,x+w,y+dy);
		y += dy;
		h = Math.max(h - dy,0);

		m_ContentLayer.layout(x,y,x+w,y+h);

		cx = Screen.ddpY(m_OuterGutterX);
		x += cx;
		w = Math.max(w - cx*2,0);

		// y moves down by two inner gutters and h shrinks by three: two above the pager and one at
		// the bottom edge.
		dy = Screen.ddpY(m_InnerGutterY);
		y += dy * 2;
		h = Math.max(h - dy*3,0);

		m_PageIndicator.measure(0,0);
		cx = m_PageIndicator.getMeasuredWidth();
		cy = m_PageIndicator.getMeasuredHeight();
		int indicatorX = x + (w - cx) / 2;
		int indicatorY = y + h - cy;
		m_PageIndicator.layout(indicatorX,indicatorY,indicatorX + cx,indicatorY + cy);
		// Removes the indicator height plus one more gutter between the pager and the indicator.
		h = Math.max(h - cy - dy,0);

		// The wrapper uses the full width, not the gutter-inset one, so side pages can show at the
		// edges.
		x = 0;
		w = contentWidth;
		m_PagerWrapper.layout(x,y,x + w,y + h);

		//	Pager coordinates are relative to the wrapper, centered horizontally
		cx = Math.round(h*0.666f);
		// Example: with w = 1080 and h = 1310, cx = round(1310 * 0.666) = 872, so x = (1080 - 872)
		// / 2 = 104.
		x = (w - cx) / 2;
		m_Pager.measure(
			View.MeasureSpec.makeMeasureSpec(cx,View.MeasureSpec.EXACTLY),
			View.MeasureSpec.makeMeasureSpec(h,View.MeasureSpec.EXACTLY));
		m_Pager.layout(x,0,x + cx,h);
	}

	@Override
	public void activate() {
		// Registers the listeners, then builds at once so the cards match the current data without
		// waiting for a notification.
		super.activate();
		EventActivity.getInstance().addListener(m_DataListner);
		GameEvents.getInstance().addListener(m_DataListner);
		Tickets.getInstance().addListener(m_DataListner);
		Stadium.getInstance().addListener(m_StadiumListner);
		Game.getInstance().addListener(m_GameListner);
		buildActiveCards();
	}

	@Override
	public void deactivate() {
		// Deactivates the cards and clears the list, then notifies the adapter so the pager drops
		// its pages before the listeners are removed.
		for( int i=0 ; i<m_ActiveCards.size() ; ++i ) {
			CardContentPanel contentPanel = m_ActiveCards.get(i);
			if( contentPanel != null )
				contentPanel.deactivate();
		}
		m_ActiveCards.clear();
		m_PagerAdapter.notifyDataSetChanged();
		EventActivity.getInstance().removeListener(m_DataListner);
		GameEvents.getInstance().removeListener(m_DataListner);
		Tickets.getInstance().removeListener(m_DataListner);
		Stadium.getInstance().removeListener(m_StadiumListner);
		Game.getInstance().removeListener(m_GameListner);
		super.deactivate();
	}

	// True only once the event status is set and none of the ticket, game-event or order sources
	// is loading. Game events and orders must also be past Unknown. Until then a rebuild keeps the
	// current cards unchanged.
	protected boolean isDataLoaded() {
		return
			EventActivity.getInstance().getStatus() != EventActivity.Status.Unset &&
			Tickets.getInstance().getStatus() != DataActivity.Status.Loading &&
			GameEvents.getInstance().getStatus() != DataActivity.Status.Unknown &&
			GameEvents.getInstance().getStatus() != DataActivity.Status.Loading &&
			Stadium.getInstance().getOrdersStatus() != DataActivity.Status.Unknown &&
			Stadium.getInstance().getOrdersStatus() != DataActivity.Status.Loading;
	}

        protected void buildActiveCards() {
		if( isDataLoaded() ) {
			int currentCardType = 0;
			int	activeLead = -1,
				activeCurrent = -1;
			GameDayPanel.IntegerList cardOrder;
			int status;
			ArrayList<CardContentPanel> activeCards;

			//	Extract current info before we dump views

			int currentCardIndex = m_Pager.getCurrentItem();
			// Captured before the rebuild so the same card, or the same card type, can be selected
			// again afterwards.
			CardContentPanel currentCard = (currentCardIndex >= 0 && currentCardIndex < m_ActiveCards.size()) ? m_ActiveCards.get(currentCardIndex) : null;

			if( currentCard != null )
				currentCardType = currentCard.getCardType();

			//	Do updates

			status = EventActivity.getInstance().getStatus();
			cardOrder = m_CardOrders.get(status);
			if( cardOrder != null ) {
				activeCards = new ArrayList<CardContentPanel>();
				for( int cardType : cardOrder ) {
					Class<?> cardViewClass = Card.getCardViewClass(cardType);
					ArrayList<?> cardSourceItems = null;
					try {
						// Calls a static no-argument getAvailableSourceItems on the card class.
						// Any exception leaves the list null, so that card type adds no pages.
						cardSourceItems = (ArrayList<?>) cardViewClass.getMethod("getAvailableSourceItems").invoke(null);
					}
					catch( Exception exc ) {
						//	Leave null - no items
					}
					if( cardSourceItems != null ) {
						for( Object sourceItem : cardSourceItems ) {
							CardContentPanel cardView = null;
							// A reused panel is taken out of m_ActiveCards. This means only stale
							// panels are left after the loop, and one panel cannot match two
							// source items.
							int activeIndex = getActiveCardTypeIndex(cardType,sourceItem);
							if( activeIndex >= 0 ) {
								cardView = m_ActiveCards.get(activeIndex);
								m_ActiveCards.remove(activeIndex);
							}
							else {
								try {
									// Calls a static createInstance(Context, Object). If it fails,
									// the item is skipped; otherwise the new panel is attached to
									// this stack, then activated and shown.
									cardView = (CardContentPanel) cardViewClass.getMethod("createInstance",Context.class,Object.class).invoke(null,getContext(),sourceItem);
								}
								catch( Exception exc ) {
									//	Leave null
								}

								if( cardView == null )
									continue;
								cardView.setPanelStack(this);
								cardView.setOrientation(m_Orientation);
								cardView.activate();
								cardView.onPanelWillShow();
								cardView.onPanelDidShow();
							}

							// activeLead is the first new position of a card with the previous
							// current type, and activeCurrent is the position whose source matches
							// the previous current card. Example: the old current card is a Ticket
							// for source B and the new list is [AccessPass, Ticket A, Ticket B].
							// Then activeLead is 1, activeCurrent is 2, and page 2 is selected. If
							// B is gone, page 1 is selected; if there are no tickets, page 0; with
							// an empty list, -1.
							if( currentCardType == cardType ) {
								if( activeLead < 0 )
									activeLead = activeCards.size();
								if( activeCurrent < 0 &&
									currentCard != null &&
									currentCard.isSourceOf(sourceItem) )
									activeCurrent = activeCards.size();
							}

							activeCards.add(cardView);
						}
					}
				}

				// Only panels that were not reused remain here. If the current card is among them,
				// it is hidden first and m_CurrentCardView is cleared, so updateCurrentPage will
				// not hide a torn-down panel.
				for( CardContentPanel cardView : m_ActiveCards ) {
					if( cardView == m_CurrentCardView ) {
						m_CurrentCardView.onCardWillHide();
						m_CurrentCardView.onCardDidHide();
						m_CurrentCardView = null;
					}
					cardView.onPanelWillHide();
					cardView.onPanelDidHide();
					cardView.deactivate();
				}
				m_ActiveCards.clear();

				m_ActiveCards = activeCards;

				int activeIndex = -1;
				if( activeCurrent >= 0 )
					activeIndex = activeCurrent;
				else if( activeLead >= 0 )
					activeIndex = activeLead;
				if( activeIndex == -1 )
					activeIndex = m_ActiveCards.size() > 0 ? 0 : -1;

				// The current card is set before setCurrentItem, so the onPageSelected that
				// follows finds m_CurrentCardView already matching and repeats no show calls.
				updateCurrentPage(activeIndex);
				updatePageStates(activeIndex);
				m_PageIndicator.setPageCount(m_ActiveCards.size());
				m_PageIndicator.requestLayout();
				m_PagerAdapter.notifyDataSetChanged();
				if( m_Pager.getCurrentItem() != activeIndex )
					m_Pager.setCurrentItem(activeIndex);

				requestLayout();
				invalidate();

			}
		}
        }

        // Linear search returning the first panel with this card type whose isSourceOf accepts the
        // object, or -1.
        protected int getActiveCardTypeIndex(int cardType, Object sourceObj) {
		for( int i=0 ; i<m_ActiveCards.size() ; ++i ) {
			CardContentPanel cardView = m_ActiveCards.get(i);
			if( cardView.getCardType() == cardType &&
				cardView.isSourceOf(sourceObj) )
				return i;
		}
		return -1;
        }

        protected void updateCurrentPage() {
		updateCurrentPage(m_Pager.getCurrentItem());
        }

        // Acts only when the current card changes: hides the old card, shows the new one and moves
        // the indicator. An out-of-range index hides the old card and shows nothing.
        protected void updateCurrentPage(int currentCardIndex) {
		CardContentPanel currentCard = (currentCardIndex >= 0 && currentCardIndex < m_ActiveCards.size()) ? m_ActiveCards.get(currentCardIndex) : null;
		if( m_CurrentCardView != currentCard ) {
			if( m_CurrentCardView != null ) {
				m_CurrentCardView.onCardWillHide();
				m_CurrentCardView.onCardDidHide();
			}
			m_CurrentCardView = currentCard;
			if( m_CurrentCardView != null ) {
				m_CurrentCardView.onCardWillShow();
				m_CurrentCardView.onCardDidShow();
			}
			m_PageIndicator.setSelectedPage(currentCardIndex);
		}
	}

	protected void updatePageStates() {
            updatePageStates(m_Pager.getCurrentItem());
        }

        // The current card gets a gutter ratio of 0 and every other card gets
        // m_PageShrunkGutterYRatio.
        protected void updatePageStates(int currentCardIndex) {
		for( int i=0 ; i<m_ActiveCards.size() ; ++i )
			m_ActiveCards.get(i).setOutsideGutterYRatio((i != currentCardIndex) ? m_PageShrunkGutterYRatio : 0);
	}

	protected void showCurrentPage(boolean bShow) {
	}

	// Does nothing if no card matches or the match is already the current page.
	public void selectCard(int cardType, Object sourceObj) {
            int activeIndex = getActiveCardTypeIndex(cardType,sourceObj);
            if( activeIndex >= 0 && activeIndex != m_Pager.getCurrentItem() ) {
                m_Pager.setCurrentItem(activeIndex);
                updateCurrentPage(activeIndex);
                updatePageStates(activeIndex);
            }
	}

	private void updateHeaderBarTitle() {
		if( m_CurrentCardView != null ) {
			m_CurrentCardView.getCardType();
		}
	}

	// Sends a page view under the current card's analytics name; nothing is sent when there is no
	// current card.
	private void updateCurrentCardAnalitycs() {
		if (m_CurrentCardView != null) {
			String cardName = m_CurrentCardView.getAnalyticsPanelName();

			Analytics.getInstance().sendLyfecyclePageView(cardName);
		}
	}


}
