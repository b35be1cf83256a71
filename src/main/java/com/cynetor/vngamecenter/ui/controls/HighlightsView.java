/*
 * Pages through a list of plays with a ViewPager, one HighlightView per page, at a height of the
 * width times m_ContentHeightRatio. The adapter builds pages from m_Highlights and keeps detached
 * HighlightViews in a pool for reuse. setHighlights swaps the list, and because every item reports
 * POSITION_NONE, the pager rebuilds all pages. The page change listener records in m_Scrolling
 * whether the user is dragging. It then has showPageNav hide the previous/next arrows on every
 * attached page while a drag lasts, and restore them from each page's list index afterwards. The
 * click listener given to the constructor is handed to every HighlightView the adapter creates.
 */
package com.cynetor.vngamecenter.ui.controls;

import android.content.Context;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.cynetor.vncore.data.Game;
import com.cynetor.vncore.ui.core.BaseView;

import java.util.HashSet;
import java.util.Iterator;

//==============================================================
//===	HighlightsView
//==============================================================
public class HighlightsView extends BaseView {
	//===
	//===	Views
	//===
	protected ViewPager	m_HighlightsViewPager;

	//===
	//===	Properties
	//===
	protected float	m_ContentHeightRatio = 0.88f;

	/**
	 * List backing the pager; it may be null, in which case the adapter reports zero pages.
	 */
	protected Game.Plays	m_Highlights;
	/**
	 * True only while the pager is in the dragging state; the arrows stay hidden while it is set.
	 */
	protected boolean 		m_Scrolling;

	//===
	//===	Listeners
	//===

	View.OnClickListener m_listner = null;

	/**
	 * Adapter whose page objects are the HighlightViews themselves, recycled through a pool of
	 * detached views.
	 */
	protected PagerAdapter m_HighlightsPagerAdapter =
		new PagerAdapter() {
			//===
			//===	Properties
			//===
			protected HashSet<HighlightView> m_FreeHighlightViews =
				new HashSet<>();
			//==============================================================
			//===	getCount()
			//==============================================================
			@Override
			public int getCount() {
				return m_Highlights != null ? m_Highlights.size() : 0;
			}
			//==============================================================
			//===	instantiateItem()
			//==============================================================
			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				HighlightView highlightView = null;
				Iterator<HighlightView> freeHighlightViewsIterator =
					m_FreeHighlightViews.iterator();
				// Takes any pooled view, or creates one with the shared click listener. HashSet
				// order is arbitrary, and every field a page shows is reset below.
				if (freeHighlightViewsIterator.hasNext()) {
					highlightView = freeHighlightViewsIterator.next();
					freeHighlightViewsIterator.remove();
				}
				else {
					highlightView = new HighlightView(container.getContext(),m_listner);
				}
				// A null list or an out-of-range position yields a null play, which blanks the
				// view.
				Game.Play	highlight = m_Highlights != null && position >= 0 && position < m_Highlights.size() ? m_Highlights.get(position) : null;
				highlightView.setHighlight(highlight);
				// Arrows are reset on every instantiate because a pooled view still carries the
				// last page's flags; e.g. with 3 plays, position 0 shows only next, position 2
				// only previous, and neither shows while dragging.
				highlightView.setPrevAvailable(!m_Scrolling && m_Highlights != null && position > 0);
				highlightView.setNextAvailable(m_Scrolling || m_Highlights == null || position + 1 >= m_Highlights.size() ? false : true);
				highlightView.activate();
				container.addView(highlightView);
				return highlightView;
			}
			//==============================================================
			//===	destroyItem()
			//==============================================================
			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				// Only HighlightViews are pooled; each is added to the pool and removed from the
				// container, ready for the next instantiateItem.
				HighlightView highlightView = object != null && object instanceof HighlightView ? (HighlightView)object : null;
				if (highlightView != null) {
					highlightView.deactivate();
					m_FreeHighlightViews.add(highlightView);
					container.removeView(highlightView);
				}
			}
			//==============================================================
			//===	isViewFromObject()
			//==============================================================
			@Override
			public boolean isViewFromObject(View view, Object object) {
				// The page object is the view itself, so a child view matches only its own object.
				return view.equals(object);
			}
			//==============================================================
			//===	saveState()
			//==============================================================
			@Override
			public Parcelable saveState() {
				// No adapter state is saved; pages are always rebuilt from m_Highlights.
				return null;
			}
			//==============================================================
			//===	getItemPosition()
			//==============================================================
			@Override
			public int getItemPosition(Object object) {
				// POSITION_NONE makes ViewPager destroy and re-instantiate every page on
				// notifyDataSetChanged, so the pages pick up a new list.
				return POSITION_NONE;
			}

		};

	//==============================================================
	//===	onPageChangeListener()
	//==============================================================
	protected ViewPager.OnPageChangeListener m_HighlightsPageChangeListener =
		new ViewPager.OnPageChangeListener() {
			//==============================================================
			//===	onPageScrollStateChanged()
			//==============================================================
			@Override
			public void onPageScrollStateChanged(int state) {
				// Settling and idle both clear the flag, so the arrows come back as soon as the
				// finger lifts, not only once the page settles.
				m_Scrolling = state == ViewPager.SCROLL_STATE_DRAGGING;
				showPageNav();
			}
			//==============================================================
			//===	onPageScrolled()
			//==============================================================
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}
			//==============================================================
			//===	onPageSelected()
			//==============================================================
			@Override
			public void onPageSelected(int position) {
				doLayout();
			}
		};

	//==============================================================
	//===	HighlightsView()
	//==============================================================
		public HighlightsView(Context context, View.OnClickListener listner) {

			super(context);
			// Kept in a field because the adapter creates HighlightViews lazily and passes this
			// listener to each one.
			m_listner = listner;
			m_HighlightsViewPager = new ViewPager(getContext());
			m_HighlightsViewPager.setAdapter(m_HighlightsPagerAdapter);
			m_HighlightsViewPager.setOnPageChangeListener(m_HighlightsPageChangeListener);
			addView(m_HighlightsViewPager);
	}
	//==============================================================
	//===	onMeasure()
	//==============================================================
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		//
		// Width
		//
		int contentWidth = MeasureSpec.getSize(widthMeasureSpec);
		//
		// Height
		//
		int contentHeight = Math.round(contentWidth * m_ContentHeightRatio);
		//
		// Measure itself
		//
		setMeasuredDimension(contentWidth, contentHeight);

	}

	//==============================================================
	//===	doLayout()
	//==============================================================
	@Override
	protected void doLayout(int contentWidth, int contentHeight) {
		//
		// HighlightsViewPager
		//
		int x = 0;
		int y = 0;
		int w = contentWidth;
		int h = contentHeight;
		m_HighlightsViewPager.measure(
			MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
			MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY)
		);
		m_HighlightsViewPager.layout(x, y, x + w, y + h);
	}

	//==============================================================
	//===	getHighlights()
	//==============================================================
	public Game.Plays getHighlights() {
		return m_Highlights;
	}

	//==============================================================
	//===	setHighlights()
	//==============================================================
	public void setHighlights(Game.Plays highlights) {
		m_Highlights = highlights;
		// Since every item reports POSITION_NONE, this rebuilds all pages for the new list before
		// the layout is redone.
		m_HighlightsPagerAdapter.notifyDataSetChanged();
		doLayout();
	}

	//==============================================================
	//===	showPageNav()
	//==============================================================
	protected void showPageNav() {
		// Walks the pager's attached child views rather than the list, so only pages that
		// currently exist are updated; each page's index is looked up from the play it shows.
		for (int index = 0; index < m_HighlightsViewPager.getChildCount(); ++index) {
			View	childView = m_HighlightsViewPager.getChildAt(index);
			if (childView instanceof HighlightView) {
				HighlightView	highlightView = (HighlightView)childView;
				int highlightPosition = this.getHighlightIndex(highlightView.getHighlight());
				highlightView.setPrevAvailable(!m_Scrolling && m_Highlights != null && highlightPosition != -1 && highlightPosition > 0);
				// A play not found in the list (index -1) gets neither arrow; e.g. with 3 plays,
				// index 1 gets both once dragging stops.
				highlightView.setNextAvailable(!m_Scrolling && m_Highlights != null && highlightPosition != -1 && highlightPosition + 1 < m_Highlights.size());
			}
		}
	}

	//==============================================================
	//===	getHighlightIndex()
	//==============================================================
	protected int getHighlightIndex(Game.Play highlight) {
		// Matches by reference (==), not equals, so only the exact play objects held in
		// m_Highlights are found; m_Highlights must be non-null here.
		for (int index = 0; index < m_Highlights.size(); ++index) {
			if (m_Highlights.get(index) == highlight) {
				return index;
			}
		}
		return -1;
	}
}
