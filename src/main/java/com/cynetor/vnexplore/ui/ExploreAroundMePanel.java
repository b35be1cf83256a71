/*
 * Shows the nearest men's, women's and family restrooms and up to three food stands around the
 * user, with a header that says how long ago the data was fetched. loadAroundMeData takes a
 * location from the positioning service, or else from the saved seat, and starts a SearchList of
 * four AroundMeSearch lookups. Each lookup runs a local search with retries; once none is still
 * searching, the list fetches full POI records for all result ids in one HTTP request. When the
 * response arrives, the panel's listener copies the results into fields and calls updateContent,
 * which shows one of three views: the loading control, the results or the no-location view.
 * activate registers for seat changes and restarts the header's minute timer, and deactivate
 * undoes both.
 */
package com.cynetor.vnexplore.ui;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.Response;
import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.location.MeridianLocation;
import com.valrorio.meridian.maps.directions.TransportType;
import com.valrorio.meridian.search.LocalSearch;
import com.valrorio.meridian.search.LocalSearchResponse;
import com.valrorio.meridian.search.LocalSearchResult;
import com.cynetor.vncore.data.Analytics;
import com.cynetor.vncore.data.Configs;
import com.cynetor.vncore.data.Environments;
import com.cynetor.vncore.data.Meridian;
import com.cynetor.vncore.data.Settings;
import com.cynetor.vncore.data.http.Requests;
import com.cynetor.vncore.data.stadium.POI;
import com.cynetor.vncore.data.stadium.Seat;
import com.cynetor.vncore.data.stadium.Stadium;
import com.cynetor.vncore.ui.controls.ImageControl;
import com.cynetor.vncore.ui.controls.LoadingControl;
import com.cynetor.vncore.ui.controls.RoundedTextButtonControl;
import com.cynetor.vncore.ui.core.BaseView;
import com.cynetor.vncore.ui.core.ContentPanel;
import com.cynetor.vncore.ui.panels.SeatPanel;
import com.cynetor.vncore.utils.Drawables;
import com.cynetor.vncore.utils.Font;
import com.cynetor.vncore.utils.Screen;
import com.cynetor.vncore.utils.Utils;
import com.cynetor.vnexplore.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class ExploreAroundMePanel extends ContentPanel {
	/**
	 * Number of StandView rows AroundMeWrapperView builds; it matches the three restaurant results
	 * AroundMeSearch keeps, because update fills rows by counting through the stand map.
	 */
	private final int PICKUP_STANDS_COUNT = 3;

	private ScrollView m_ContentView;
	private LinearLayout contentView;

	/**
	 * Epoch milliseconds at which the current search was started; HeaderView.update subtracts it
	 * from the current time to build the "Updated N mins ago" text.
	 */
	protected long m_LastUpdatedTime = 0;

	/**
	 * Fraction of the width each child view leaves as a side margin; for a width of 1000 px each
	 * side gets (int)(1000 * 0.0503) = 50 px.
	 */
	protected double m_OuterGutterXRatio = 0.0503;

	private LoadingControl m_LoadingControl;
	private AroundMeNoDataView m_AroundMeNoDataView;
	private AroundMeWrapperView m_AroundMeView;

	// the around me search stuff
	private AroundMeSearch.Listener aroundMeSearchListener;
	/**
	 * Search in flight; while it is non-null loadAroundMeData does nothing, and the completion
	 * listener clears it.
	 */
	private AroundMeSearch.SearchList m_AroundMeSearch;

	/**
	 * Nearest POI of each restroom type from the last finished search, or null when none came
	 * back; RoomsView shows them.
	 */
	POI m_Men;
	POI m_Women;
	POI m_Family;

	/**
	 * Food stand POIs mapped to their local search results, which carry the walking time; null
	 * when the list had no restaurant search.
	 */
	private Map<POI, LocalSearchResult> m_Stands;
	private MeridianLocation m_Location;
	/**
	 * m_HasLocation and m_Loading choose what updateContent shows: no location gives the no-data
	 * view, a location while loading gives the spinner, and a location when done gives the
	 * results.
	 */
	private boolean m_HasLocation;
	private boolean m_Loading;
    /**
     * True when the location came from the saved seat rather than the positioning service; it
     * selects the "Around Your Seat" title.
     */
    private boolean isSeatLocation;
    /**
     * Analytics label for where the location came from, set by getLocation; no analytics event is
     * sent while it is null.
     */
    private String m_AnalyticsLocationType;

    public ExploreAroundMePanel(Context context) {
        super(context);

        aroundMeSearchListener = new AroundMeSearch.Listener() {
			@Override
			public void onComplete() {
				// The finished list is kept in a local because the field is cleared at once, while
				// the rest of this callback still reads the list.
				AroundMeSearch.SearchList search = m_AroundMeSearch;
				m_AroundMeSearch = null;    // must be null so loadAroundMeData can start a new search
				// getPOI is called on find's result without a check; find returns null only for a
				// type the list does not hold, and the constructor used in loadAroundMeData adds
				// all four types.
				POI men = search.find(Meridian.PlacemarkType.restroom_men).getPOI();
				POI women = search.find(Meridian.PlacemarkType.restroom_women).getPOI();
				POI family = search.find(Meridian.PlacemarkType.restroom).getPOI();
				AroundMeSearch foodSearch = search.find(Meridian.PlacemarkType.restaurant);
				Map<POI, LocalSearchResult> stands = null;
				if (foodSearch != null) {
					// getResultInfo returns an empty map, not null, when the POI fetch produced
					// nothing, so the stand rows keep their old data in that case.
					stands = foodSearch.getResultInfo();
				}

				m_Men = men;
				m_Women = women;
				m_Family = family;
				m_Stands = stands;
				// Loading ends here; updateContent then switches from the spinner to the results
				// view and lays out the new data.
				m_HasLocation = true;
				m_Loading = false;
				updateContent();

                //Send Analytics
                prepareForAnalytics(search);
			}
		};

        // Title text comes from the remote config, with a fallback when the key is missing.
        m_HeaderBar = HeaderBar.create(this, Configs.getInstance().getConfig().getContentString("panel_title_explore_around_me", "Around Me"));

        // Vertical stack holding the results view, the loading control and the no-data view;
        // updateContent keeps only one of them visible at a time.
        contentView = new LinearLayout(getContext());
        contentView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        contentView.setOrientation(LinearLayout.VERTICAL);

        m_ContentView = new ScrollView(context);
        m_ContentView.addView(contentView);
        addView(m_ContentView);

        m_AroundMeView = new AroundMeWrapperView(context);
        contentView.addView(m_AroundMeView);
        // The params read here are the LinearLayout ones that addView supplied, so the top margin
        // can be set only after the view has been added.
        LinearLayout.LayoutParams aroundMeViewParams = (LinearLayout.LayoutParams) (m_AroundMeView != null ? m_AroundMeView.getLayoutParams() : null);
        if (aroundMeViewParams != null) {
            aroundMeViewParams.setMargins(0, Screen.ddpY(20), 0, 0);
            m_AroundMeView.setLayoutParams(aroundMeViewParams);
        }
        // Spinner shown while a search runs, between the results view and the no-data view in the
        // stack.
        m_LoadingControl = new LoadingControl(context, "Nearest Locations");
        contentView.addView(m_LoadingControl);

        // this is for no data
        m_AroundMeNoDataView = new AroundMeNoDataView(context);
        contentView.addView(m_AroundMeNoDataView);
        LinearLayout.LayoutParams aroundMeNoDataViewParams = (LinearLayout.LayoutParams) (m_AroundMeNoDataView != null ? m_AroundMeNoDataView.getLayoutParams() : null);
        if (aroundMeNoDataViewParams != null) {
            // The no-data view gets side and bottom insets as well as the top margin, because
            // unlike the results view it draws no gutter of its own around its label.
            aroundMeNoDataViewParams.setMargins(Screen.ddpX(10), Screen.ddpY(20), Screen.ddpX(10), Screen.ddpX(10));
            m_AroundMeNoDataView.setLayoutParams(aroundMeNoDataViewParams);
        }
    }

	/*****************************************************************/
	/* Actions */
	/*****************************************************************/
	@Override
	public void activate() {
		// Seat changes rerun the search while the panel is active; the listener is removed again
		// in deactivate.
		super.activate();
		Stadium.getInstance().addListener(seatListener);
		// The header timer is started again here because deactivate cancels it; startUpdateTimer
		// does nothing if a timer already runs.
		m_AroundMeView.m_HeaderView.startUpdateTimer();
		// updateContent runs first so the current state shows at once; loadAroundMeData may do
		// nothing if a search is already in flight.
		updateContent();
		loadAroundMeData();
	}

	@Override
	public void deactivate() {
		super.deactivate();
		// Stops seat-change reloads while the panel is hidden; a search already in flight is not
		// cancelled and still reports back.
		Stadium.getInstance().removeListener(seatListener);
		m_AroundMeView.m_HeaderView.stopUpdateTimer();
	}

	/**
	 * Called by Stadium when the seat changes; it starts a new search unless one is already
	 * running.
	 */
	private Stadium.Listener seatListener = new Stadium.Listener() {
		@Override
		public void onSeatChanged() {
			loadAroundMeData();
		}
	};


	@Override
	protected void doLayout(int w, int h) {
		// The header takes its scaled height from the top. The content stack is measured at full
		// width with unbounded height so the scroll view can scroll it, and the scroll view fills
		// the height that is left, clamped at zero.
		int x = 0, y = 0;

		int headerH = Screen.ddpY(m_HeaderBar.m_ContentHeight);
		m_HeaderBar.layout(x, y, x + w, y + headerH); y += headerH; h -= headerH; h = Math.max(h, 0);

        contentView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.UNSPECIFIED);
        contentView.layout(0, 0, w, contentView.getMeasuredHeight());
		m_ContentView.layout(x, y, x + w, y + h);
	}

    /**
     * Shown when no location is known. Its button reruns the search if a seat is saved, or
     * otherwise opens the seat entry panel.
     */
    private class AroundMeNoDataView extends BaseView {

        protected double InnerHeaderRatio = 0.0;
        protected double m_InnerGutterXRatio = 0.0503;
        protected double heightRatio = 1.0;

        protected HeaderView m_HeaderView;
        protected TextView infoLabel;
        protected RoundedTextButtonControl m_SeatButton;

        public AroundMeNoDataView(Context context) {
            super(context);

            m_HeaderView = new HeaderView(context, false);
            // Copies the header's inner gutter ratio so the label and button line up with the
            // header text.
            InnerHeaderRatio = m_HeaderView.m_InnerGuterRatio;
            addView(m_HeaderView);
            // This header was built with updateTime false, so it runs no timer and keeps this
            // fixed label; its refresh icon is hidden.
            m_HeaderView.m_UdateLabel.setText("Restrooms and Food");
            m_HeaderView.m_UpdateIconView.setVisibility(GONE);



            infoLabel = Utils.Label.create(this, "We can not detect your location, please use your seat", 20, 0xff595959, Font.Style.Book, Gravity.LEFT | Gravity.CENTER_VERTICAL, true);

            // The button text is set once, here; a seat saved later does not change it.
            Seat seat = Stadium.getInstance().getSeat();
            String butonLabel = "Enter Your Section or Suite";
            if (seat != null) {
                butonLabel = "Use your seat " + seat.toShortString();
            }
            m_SeatButton = new RoundedTextButtonControl(context, butonLabel, (Screen.isSmall()) ? 17 : 24, Color.WHITE, 0xff0180b3, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickedAddSeat();
                }
            });
            if (Screen.isSmall()) {
                m_SeatButton.m_ContentH = 50;
            }
            addView(m_SeatButton);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Example: width 1000 gives a 50 px outer gutter and 900 px inner width. The header is
            // 900 by 250 (a quarter of the full width), and the button is 900 - 2 * 45 = 810 wide.
            // The view measures 1000 by 1000, since heightRatio is 1.0.
            int w = MeasureSpec.getSize(widthMeasureSpec);
            int outerGutterX = (int)(w * m_OuterGutterXRatio);
            w = w - (outerGutterX * 2);

            int headerH = (int)(MeasureSpec.getSize(widthMeasureSpec) * 0.25);
            m_HeaderView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(headerH, MeasureSpec.EXACTLY));

            int innerGutterX = (int)(w * m_InnerGutterXRatio);
            m_SeatButton.measure(MeasureSpec.makeMeasureSpec(w - (innerGutterX * 2), MeasureSpec.EXACTLY), MeasureSpec.UNSPECIFIED);

            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), (int)(MeasureSpec.getSize(widthMeasureSpec) * heightRatio));
        }

        @Override
        protected void doLayout(int w, int h) {
            // Example: w = 1000 gives an outer gutter of 50 and x = 50 + (int)(1000 * 0.0247) =
            // 74, so the label and button get 1000 - 148 = 852 px. The button is laid out at that
            // width rather than at its measured width.
            int outerGutterX = (int)(w * m_OuterGutterXRatio);
            int innerGurtterX = (int)(w * m_InnerGutterXRatio);

            int x = outerGutterX, y = 0;
            m_HeaderView.layout(x, y, x + m_HeaderView.getMeasuredWidth(), y + m_HeaderView.getMeasuredHeight());
            x = outerGutterX + (int)(w * InnerHeaderRatio);
            y += m_HeaderView.getMeasuredHeight();
            w -= x * 2; // width left between the label gutters
            infoLabel.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST), MeasureSpec.UNSPECIFIED);
            int labelW = infoLabel.getMeasuredWidth(), labelH = infoLabel.getMeasuredHeight();
            infoLabel.layout(x, y, x + labelW, y + labelH);

            int butonH = m_SeatButton.getMeasuredHeight(), butonW = w;
            y += labelH + Screen.ddpY(5);

            m_SeatButton.layout(x, y, x + butonW, y + butonH);

        }
    }


	/**
	 * Stacks the header, the restroom row, a spacer, the "express pickup" title and the stand
	 * rows, with heights taken mostly as fractions of the inner width.
	 */
	private class AroundMeWrapperView extends BaseView {
		protected HeaderView m_HeaderView;
		protected RoomsView m_RoomsView;
		protected View m_SpaceView;
		protected TextView m_TitleView;
		protected StandView m_StandsView[] = new StandView[PICKUP_STANDS_COUNT];
		protected int m_InnerGutterY = 2;

		public AroundMeWrapperView(Context context) {
			super(context);

			m_HeaderView = new HeaderView (context, true);
			addView(m_HeaderView);
			// rooms
			m_RoomsView = new RoomsView(context);
			addView(m_RoomsView);
			// space
			m_SpaceView = Utils.Layer.create(this);
			// title
			m_TitleView = Utils.Label.create(this, "express pickup", 26, Color.WHITE, Font.Style.BoldItalic);
			m_TitleView.setPadding(Screen.ddpX(10), 0, 0, 0);
			// The title is rounded on top and the last stand row on the bottom, so the title and
			// the stands read as one card.
			Drawables.setRounded(m_TitleView, Color.BLACK, 3, Drawables.Rounding.TOP);
			// stand views
			for (int i=0; i< m_StandsView.length; i++) {
				StandView standView = new StandView(context);
				m_StandsView[i] = standView;
				addView(standView);
				if (i == m_StandsView.length-1) {
					Drawables.setRounded(standView, Color.WHITE, 3, Drawables.Rounding.BOTTOM);
				}
			}
		}


		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// Example: width 1000 gives 900 inner. The header is 180, the rooms 180, the spacer 18
			// and the title 90, and each stand is ddpY(90). The measured height is the sum of
			// these.
			int w = MeasureSpec.getSize(widthMeasureSpec);
			int h = 0;

			int outerGutterX = (int)(w * m_OuterGutterXRatio);
			w = w - (outerGutterX * 2);
			// header
			int headerH =  (int)(w * 0.20);
			h += headerH;
			m_HeaderView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(headerH, MeasureSpec.EXACTLY));

			//rooms
			int roomH =  (int)(w * 0.20);
			h += roomH;
			m_RoomsView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(roomH, MeasureSpec.EXACTLY));
			// space
			int spaceH =  (int)(w * 0.02);
			h += spaceH;
			m_SpaceView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(spaceH, MeasureSpec.EXACTLY));
			// title view
			int titleH =  (int)(w * 0.10);
			h += titleH;
			m_TitleView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(titleH, MeasureSpec.EXACTLY));
			// stands
			int standH = Screen.ddpY(90);
			for (int i=0; i<m_StandsView.length; i++) {
				StandView standView = m_StandsView[i];
				if (standView != null) {
					m_StandsView[i].measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(standH, MeasureSpec.EXACTLY));
					h += standH;

				}

			}
			setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), h);
		}

		@Override
		protected void doLayout(int w, int h) {
			// Places the children top to bottom at the outer gutter, each at its measured size,
			// with a ddpY(2) gap after each stand row.
			int outerGutterX = (int)(w * m_OuterGutterXRatio);
			int x = outerGutterX, y = 0;
			m_HeaderView.layout(x, y, x + m_HeaderView.getMeasuredWidth(), y + m_HeaderView.getMeasuredHeight()); y += m_HeaderView.getMeasuredHeight();
			// rooms
			m_RoomsView.layout(x, y, x + m_RoomsView.getMeasuredWidth(), y + m_RoomsView.getMeasuredHeight()); y += m_RoomsView.getMeasuredHeight();
			// space
			m_SpaceView.layout(x, y, x + m_SpaceView.getMeasuredWidth(), y + m_SpaceView.getMeasuredHeight()); y += m_SpaceView.getMeasuredHeight();
			// title view
			m_TitleView.layout(x, y, x + m_TitleView.getMeasuredWidth(), y + m_TitleView.getMeasuredHeight()); y += m_TitleView.getMeasuredHeight();
			// stands
			for (int i=0; i<m_StandsView.length; i++) {
				StandView standView = m_StandsView[i];
				if (standView != null) {
					standView.layout(x, y, x + standView.getMeasuredWidth(), y + standView.getMeasuredHeight()); y += standView.getMeasuredHeight();
					y += Screen.ddpY(m_InnerGutterY);
				}
			}
		}

		/**
		 * Stand rows are filled in the map's key iteration order, one per key; rows past the last
		 * key are hidden. A null POI key hides its row. Any exception here is swallowed, so rows
		 * filled before it stay as set.
		 */
		protected void update(POI men, POI women, POI family, Map<POI, LocalSearchResult> stands, String headerTitle) {
			m_HeaderView.update();
			m_HeaderView.updateTitle(headerTitle);
			m_RoomsView.update(men, women, family);
			// A null stand map leaves the stand rows exactly as the previous update left them.
			if (stands != null) {
				try {
					Set<POI> availStands = stands.keySet();
					if (availStands != null) {
						int counter = 0;
						for (POI standPOI : availStands) {
							StandView standView = m_StandsView[counter];
							if (standView != null) {
								LocalSearchResult standLocal = stands.get(standPOI);
								standView.setData(standPOI, standLocal);
								standView.setVisibility(standPOI != null ? View.VISIBLE : View.INVISIBLE);
							}
							counter++;
						}
						for (int i = counter; i < m_StandsView.length; i++) {
							if (m_StandsView[i] != null) {
								m_StandsView[i].setVisibility(View.INVISIBLE);
							}
						}
					}
				}catch (Exception ex) {
				}

			}
			// Relays out the children so text that changed length is placed again.
			doLayout();

		}
	}

	/**
	 * Header with a title, an update label of the form "section - Updated N mins ago" and a
	 * refresh icon. When updateTime is true, a Timer refreshes the label every minute on the UI
	 * thread.
	 */
	private class HeaderView extends BaseView {

		protected TextView m_Title;
		protected TextView m_UdateLabel;
		protected ImageView m_UpdateIconView;
		protected boolean m_UpdateTime = true;
		protected Timer m_UpdateTimer;
		/**
		 * Left gutter as a fraction of the header width; AroundMeNoDataView copies it to align its
		 * own content.
		 */
		public double m_InnerGuterRatio = 0.0247;
		public HeaderView(Context context, boolean updateTime) {
			super(context);
			m_UpdateTime = updateTime;
			setBackgroundColor(0xffe2e4e5);

			m_Title = Utils.Label.create(this, "Around Me", (Screen.isSmall()) ? 24 : 26, 0xff191919, Font.Style.Regular, Gravity.CENTER_HORIZONTAL);
			m_UdateLabel = Utils.Label.create(this, "", (Screen.isSmall()) ? 18 : 20, 0xff595959, Font.Style.Book, Gravity.CENTER_HORIZONTAL);
			m_UpdateIconView = Utils.Icon.create(this, R.drawable.card_refresh_button);
			m_UpdateIconView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					onClickedRefresh();
				}
			});
			startUpdateTimer();
		}

		private void startUpdateTimer() {
			// Guard against a second timer: the constructor starts one, and activate calls this
			// again.
			if (m_UpdateTime && m_UpdateTimer == null) {
				m_UpdateTimer = new Timer();
				// First run has zero delay, so the label is filled as soon as the timer starts.
				m_UpdateTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						// Timer tasks run on the timer's own thread, so the view update is posted
						// to the UI thread.
						Utils.Thread.runOnUiThread(getContext(), new Runnable() {
							@Override
							public void run() {
								update();
							}
						});
					}
				}, 0, 60 * 1000);   // refresh the time every minute
			}
		}

		private void stopUpdateTimer() {
			if (m_UpdateTimer != null) {
				m_UpdateTimer.cancel();
				m_UpdateTimer = null;
			}
		}

		@Override
		protected void doLayout(int w, int h) {
			// The title and label keep their natural sizes at the left gutter. The icon is a
			// square 40% of h at the right gutter, and its top is a quarter of the title's height;
			// for example, h = 180 and a title 60 high give a 72 px icon at y = 15.
			m_Title.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
			int titleW = m_Title.getMeasuredWidth(), titleH = m_Title.getMeasuredHeight();

			int innerGutterX = (int)(w * m_InnerGuterRatio);
			int x = innerGutterX, y = 0;
			m_Title.layout(x, y, x + titleW, y + titleH);

			m_UdateLabel.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
			int labelW = m_UdateLabel.getMeasuredWidth(), labelH = m_UdateLabel.getMeasuredHeight();

			x = innerGutterX; y += titleH;
			m_UdateLabel.layout(x, y, x + labelW, y + labelH);


			int iconWH = (int)(h * 0.4);
			m_UpdateIconView.measure(MeasureSpec.makeMeasureSpec(iconWH, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(iconWH, MeasureSpec.EXACTLY));

			x = w - iconWH - innerGutterX; y = (int)(y * 0.25);
			m_UpdateIconView.layout(x, y, x + iconWH, y + iconWH);
		}

		/**
		 * Example: 90 seconds since the search start floors to 1 minute, giving "Updated 1 min
		 * ago"; 5 minutes gives "Updated 5 mins ago". With a seat in section 101 the text becomes
		 * "Near Section 101 - Updated 5 mins ago". The text is parsed as HTML.
		 */
		public void update() {
			// do the label
			String updateLabel = "";
			long updatedTime = new Date().getTime();
			// Integer division floors the result, so anything under 60 seconds counts as "Just
			// updated".
			long agoInMins = (updatedTime - m_LastUpdatedTime)  / 1000 / 60;
			if (agoInMins < 1) {
				updateLabel = "Just updated";
			}else if (agoInMins < 2){
				updateLabel = "Updated 1 min ago";
			} else {
				updateLabel = "Updated " + agoInMins + " mins ago";
			}

			String sectionLabel = getSectionInfo();
			if (sectionLabel != null && !sectionLabel.equals("")) {
				updateLabel = String.format("%s - %s", sectionLabel, updateLabel);
			}

			m_UdateLabel.setText(Html.fromHtml(updateLabel));
			doLayout();
		}

		/**
		 * Returns "" when there is no stadium, no seat or no section, and update then shows only
		 * the time text.
		 */
		private String getSectionInfo() {
			String sectionInfo = "";
			if (Stadium.getInstance() != null) {
				Seat seat = Stadium.getInstance().getSeat();
				if (seat != null && seat.getSection() != null) {
					sectionInfo = "Near Section " + seat.getSection();
				}

			}
			return sectionInfo;
		}

		public void updateTitle(String title) {
			m_Title.setText(title);
		}
	}

	/**
	 * Three equal restroom tiles side by side, separated by gaps of ddpX(2); the outer tiles are
	 * rounded on their outside edges.
	 */
	private class RoomsView extends BaseView {

		protected RoomView m_MenRoomView;
		protected RoomView m_WomenRoomView;
		protected RoomView m_FamilyRoomView;
		protected int m_InnerGutterX = 2;

		public RoomsView(Context context) {
			super(context);
			setBackgroundColor(0xffe2e4e5);

			m_MenRoomView = new RoomView(context, R.drawable.placemark_icon_restroom_men);
			addView(m_MenRoomView);
			Drawables.setRounded(m_MenRoomView, Color.WHITE, 3, Drawables.Rounding.LEFT);

			m_WomenRoomView = new RoomView(context, R.drawable.placemark_icon_restroom_women);
			addView(m_WomenRoomView);

			m_FamilyRoomView = new RoomView(context, R.drawable.placemark_icon_restroom_family);
			addView(m_FamilyRoomView);
			Drawables.setRounded(m_FamilyRoomView, Color.WHITE, 3, Drawables.Rounding.RIGHT);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// Each tile gets a third of the width left after the two gaps, rounded; for example,
			// 900 px with 4 px gaps gives round(892 / 3.0) = 297.
			int w = MeasureSpec.getSize(widthMeasureSpec), h = MeasureSpec.getSize(heightMeasureSpec);

			int usedWidth = w - (Screen.ddpX(m_InnerGutterX) * 2);
			int wSpan = (int) Math.round((usedWidth / 3.0));

			m_MenRoomView.measure(MeasureSpec.makeMeasureSpec(wSpan, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
			m_WomenRoomView.measure(MeasureSpec.makeMeasureSpec(wSpan, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
			m_FamilyRoomView.measure(MeasureSpec.makeMeasureSpec(wSpan, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));

			setMeasuredDimension(w, h);
		}

		@Override
		protected void doLayout(int w, int h) {
			// All three tiles use the men's tile's measured size, stepping right by one tile width
			// plus one gap each time.
			int x = 0, y = 0, roomW = m_MenRoomView.getMeasuredWidth(), roomH = m_MenRoomView.getMeasuredHeight();
			m_MenRoomView.layout(x, y, x + roomW, y + roomH);
			x += Screen.ddpX(m_InnerGutterX) + roomW;
			m_WomenRoomView.layout(x, y, x + roomW, y + roomH);
			x += Screen.ddpX(m_InnerGutterX) + roomW;
			m_FamilyRoomView.layout(x, y, x + roomW, y + roomH);
		}

		protected void update(POI men, POI women, POI family) {
			m_MenRoomView.setPOI(men);
			m_WomenRoomView.setPOI(women);
			m_FamilyRoomView.setPOI(family);
		}
	}

	/**
	 * One restroom tile: a person icon above a crowd dot. Clicking it opens navigation to its POI.
	 */
	private class RoomView extends BaseView {

		protected int m_OuterGutterY = 5;
		protected int m_OuterGutterX = 5;
		protected ImageView m_IconDotView;
		protected ImageView m_IconHuman;
		protected POI m_POI;
		protected int m_HumanIcon;

		public RoomView(Context context, int iconID) {
			super(context);
			setBackgroundColor(Color.WHITE);
			m_HumanIcon = iconID;
		}

		@Override
		protected void doLayout(int w, int h) {
			int outerGutterY = Screen.ddpY(m_OuterGutterY);

			int innerH = h - (outerGutterY * 2);
			innerH = Math.max(innerH, 0);

			int humanW = 0, humanH = 0;

			if (m_IconHuman != null) {
				int hWH = (int) (innerH * 0.7);
				m_IconHuman.measure(MeasureSpec.makeMeasureSpec(hWH, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(hWH, MeasureSpec.EXACTLY));
				humanW = m_IconHuman.getMeasuredWidth();
				humanH = m_IconHuman.getMeasuredHeight();
			}

			int iconW = 0, iconH = 0;
			if (m_IconDotView != null) {
				m_IconDotView.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
				iconW = m_IconDotView.getMeasuredWidth();
				iconH = m_IconDotView.getMeasuredHeight();
                if (Screen.isSmall()) {
                    iconW /= 2; iconH /= 2;
                }
			}

			if (m_IconHuman != null) {
				int x = (w / 2 ) - humanW / 2;
				int y = outerGutterY;
				m_IconHuman.layout(x, y,x + humanW , y + humanH);
			}

			if (m_IconDotView != null) {
				int x = w / 2 - iconW / 2;
				int y = h - outerGutterY - iconH;
				m_IconDotView.layout(x, y, x + iconW, y +iconH);
			}

		}

		public void setPOI(POI poi) {
			m_POI = poi;
			update();
		}

		/**
		 * Crowdedness 1, 2 or 3 maps to a green, yellow or red dot, and any other value to green.
		 * A null POI clears the dot.
		 */
		public void update() {
			int iconID = -1;

			if (m_POI != null) {
				switch (m_POI.getWalkupCrowdedness()) {
					case 1:
						iconID = R.drawable.crowd_green;
						break;
					case 2:
						iconID = R.drawable.crowd_yellow;
						break;
					case 3:
						iconID = R.drawable.crowd_red;
						break;
					default:
						iconID = R.drawable.crowd_green;
						break;
				}
			}

			if (m_IconDotView == null) {
				m_IconDotView = Utils.Icon.create(this);
			}

			if (iconID != -1) {
				m_IconDotView.setImageResource(iconID);
			} else {
				m_IconDotView.setImageDrawable(null);
			}

			if (m_IconHuman == null) {
				m_IconHuman = Utils.Icon.create(this, m_HumanIcon);
			}

			// The click handler reads m_POI when clicked, so it follows later setPOI calls; a
			// click with no POI does nothing.
			setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (m_POI != null) {
						onClickedRoom(m_POI);
					}
				}
			});

			doLayout();

		}
	}

	/**
	 * One stand row: a cropped stand image, the name, the section, a crowd dot and text, and an
	 * arrow. Clicking it passes the POI and its walking time to onClickedStand.
	 */
	private class StandView extends BaseView {

		protected ImageControl m_ImageControl;
		protected TextView m_TitleView;
		protected TextView m_SectionView;
		protected ImageView m_IconDotViewExpress;
		protected TextView m_CrowdViewExpress;
		protected ImageView m_ArrowView;

		protected POI m_POI;
		protected LocalSearchResult m_Lsr;
		protected double m_InnerGutterXRatio = 0.0534;

		public StandView(Context context) {
			super(context);
			setBackgroundColor(Color.WHITE);
			m_ImageControl = ImageControl.create(this, ImageView.ScaleType.CENTER_CROP);
			// title
			int fontSize = (Screen.isSmall()) ? 20: 22;
			m_TitleView = Utils.Label.create(this, "",fontSize,0xff191919, Font.Style.Bold);
			// section
			fontSize = (Screen.isSmall()) ? 16: 18;
			m_SectionView = Utils.Label.create(this, "", fontSize, 0xff595959, Font.Style.Book);
			// crowd stuff
			m_IconDotViewExpress = Utils.Icon.create(this);
			fontSize = (Screen.isSmall()) ? 17: 18;
			m_CrowdViewExpress = Utils.Label.create(this, "", fontSize, 0xff595959, Font.Style.Book);
			//
			m_ArrowView = Utils.Icon.create(this, R.drawable.next_indicator_g_08x13);
			setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Walking time stays 0 when the stand has no matching local search result.
					long walkTime = 0;
					if (m_Lsr != null) {
						walkTime = m_Lsr.getTime();
					}

					onClickedStand(m_POI, walkTime);
				}
			});
			// Does nothing at construction, because m_POI is still null; the rows are filled
			// through setData.
			update();
		}

		@Override
		protected void doLayout(int w, int h) {
			// Example: w = 1000 with a 20 px gutter gives 960 inner. The image is (int)(960 *
			// 0.33) = 316 wide and full height at the left edge, and the text column starts at 316
			// + 30 = 346. Title, section and crowd line are centred vertically as one block with a
			// ddpY(6) gap before the crowd line.
			int x = 0, y = 0;
			int outerGutterX = Screen.ddpX(10);
			int innerW = w - (outerGutterX * 2);
			innerW = Math.max(innerW, 0);
			// image
			int imageW = (int)(innerW * 0.33);
			m_ImageControl.measure(MeasureSpec.makeMeasureSpec(imageW, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
			m_ImageControl.layout(x, y, x + imageW, y + h);
			x = (int)(x + (imageW + (outerGutterX * 1.5)));
			// title
			m_TitleView.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
			int titleW = m_TitleView.getMeasuredWidth();
			int titleH = m_TitleView.getMeasuredHeight();
			// the section
			m_SectionView.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
			int sectionW = m_SectionView.getMeasuredWidth();
			int sectionH = m_SectionView.getMeasuredHeight();
			// the icon for the crowd stuff
			m_IconDotViewExpress.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
			int iconW = m_IconDotViewExpress.getMeasuredWidth();
			int iconH = m_IconDotViewExpress.getMeasuredHeight();
            if (Screen.isSmall()) {
                iconW /= 2; iconH /= 2;
            }
            int totalH = titleH + sectionH + iconH + Screen.ddpY(6);

			y = (h / 2) - (totalH / 2);
			// title
			m_TitleView.layout(x, y, x + titleW, y + titleH); y += titleH;
			// section
			m_SectionView.layout(x, y, x + sectionW, y +sectionH); y += sectionH;
			y += Screen.ddpY(6);

			// icon
			x += Screen.ddpX(5) + iconW;
			m_CrowdViewExpress.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
			int crowdW = m_CrowdViewExpress.getMeasuredWidth();
			int crowdH = m_CrowdViewExpress.getMeasuredHeight();
			m_CrowdViewExpress.layout(x, y, x + crowdW, y + crowdH);
			x -= Screen.ddpX(5) + iconW;
			y += (crowdH - iconH) / 2;
			m_IconDotViewExpress.layout(x, y, x + iconW, y + iconH);

			// arrow
			int innerGutterX = (int)(w * m_InnerGutterXRatio);
			m_ArrowView.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
			int arrowW = m_ArrowView.getMeasuredWidth();
			int arrowH = m_ArrowView.getMeasuredHeight();
			x = w - innerGutterX - arrowW; y = h / 2 - arrowH / 2;
			m_ArrowView.layout(x, y, x + arrowW, y + arrowH);
		}

		public void setData(POI standInfo, LocalSearchResult local) {
			m_POI = standInfo;
			m_Lsr = local;
			update();
		}

		public void update() {

			// With a null POI the row keeps its previous text and image.
			if (m_POI != null) {
				int iconID;
				m_TitleView.setText(m_POI.getName());
				if (m_POI.getStandUuid() != null) {
					Environments.Environment env = Environments.getInstance().getEnvironment();
					// The image URL is the image server host followed by "stand/<uuid>.webp"; a
					// POI without a stand uuid keeps the previous image.
					String url = String.format("%sstand/%s.webp",env.getImageServerHost(), m_POI.getStandUuid());
					m_ImageControl.update(url);
				}

				String crowdedText = "";
				// Same colour mapping as RoomView, with "Short", "Moderate" or "Long Line" text;
				// unknown values count as short.
				switch (m_POI.getWalkupCrowdedness()) {
					case 1:
						iconID = R.drawable.crowd_green;
						crowdedText = "Short Line";
						break;
					case 2:
						iconID = R.drawable.crowd_yellow;
						crowdedText = "Moderate Line";
						break;
					case 3:
						iconID = R.drawable.crowd_red;
						crowdedText = "Long Line";
						break;
					default:
						iconID = R.drawable.crowd_green;
						crowdedText = "Short Line";
						break;
				}
				m_IconDotViewExpress.setImageResource(iconID);
				m_CrowdViewExpress.setText(crowdedText);

				m_SectionView.setText(getSectionInfo());

				doLayout();
			}



		}

		private String getSectionInfo() {
			String sectionInfo = "";
			if (m_POI != null && m_POI.getSection() != null && m_POI.getSection().length() > 0) {
				sectionInfo = String.format("Near Section %s", m_POI.getSection());
			}
			return sectionInfo;
		}
	}


	/**
	 * Does nothing while a search is in flight. Without a location it logs analytics with -1
	 * counts, which logAroundMeAnalyticsAction omits, and the no-data view is shown.
	 */
	private void loadAroundMeData() {
		if (m_AroundMeSearch == null) {
            m_Location = getLocation();

			if (m_Location == null) {
				m_HasLocation = false;
                logAroundMeAnalyticsAction(-1,-1,-1);
			} else {
				m_Loading = true;
				m_HasLocation = true;
				// The timestamp is taken when the request starts, so the header counts minutes
				// from the request, not from its completion.
				m_LastUpdatedTime = new Date().getTime();
				// Creating the list starts all four local searches immediately; completion comes
				// back through aroundMeSearchListener.
				m_AroundMeSearch = new AroundMeSearch.SearchList(aroundMeSearchListener, m_Location);
			}
			updateContent();
		}
	}

	private void onClickedRoom(POI roomPoi) {
		if (roomPoi != null) {
			// Navigation starts from m_Location, the location the last search used.
			ExploreStadiumNavigatePanel navigationPanel = new ExploreStadiumNavigatePanel(getContext(), m_Location, roomPoi, ExploreStadiumNavigatePanel.NavigationQuery.All);
			pushContentPanel(navigationPanel);
		}
	}

	/**
	 * Null stands are ignored. The "distance" property carries the walking time from the local
	 * search result, or 0 when there was none.
	 */
	private void onClickedStand(POI standInfo, long walkTime) {
		if (standInfo != null) {
			JSONObject properties = new JSONObject();
			try {
				properties.put("stand_uuid", standInfo.getStandUuid());
				properties.put("service_type", "Concessions");
				properties.put("product_type", "Food");
				properties.put("distance", walkTime);
				doAction("stand_menu", properties);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}

	private void onClickedRefresh() {
		loadAroundMeData();
	}

    /**
     * With a saved seat this reruns the search, and getLocation can fall back to the seat's
     * location. Without one it opens the seat entry panel, whose save and complete callbacks both
     * just close it.
     */
    private void onClickedAddSeat() {
        Seat seat = Stadium.getInstance().getSeat();

        if(seat != null) {
            loadAroundMeData();
        } else {
            final SeatPanel.SeatPanelData seatPanelData = new SeatPanel.SeatPanelData("Seat Location",
                    "We can not detect your location, please enter your seat location",
                    "",
                    "Section or suite",
                    "Save My Location",
                    true,
                    true,
                    "around me");
            SeatPanel sectionPanel = new SeatPanel(getContext(), seatPanelData, new SeatPanel.Listener() {
                @Override
                protected void onSave(SeatPanel panel) {
                    panel.closePanel();
                }

                @Override
                protected void onComplete(SeatPanel panel) {
                    panel.closePanel();
                }
            });
            pushContentPanel(sectionPanel);
        }
    }

    /**
     * Adds up result counts per category. For example, one result for each restroom type and three
     * restaurants give restrooms 3 and restaurants 3; the POI count is the sum of every search's
     * POI list size.
     */
    private void prepareForAnalytics(AroundMeSearch.SearchList search) {
        if ( search != null ) {
            int restRoomsCount = 0;
            int restaurantsCount = 0;
            int poisCount = 0;

            for ( AroundMeSearch item : search ) {
                if ( item != null && item.m_Results != null ) {
                    Meridian.PlacemarkType type = item.getType();
                    if ( type == Meridian.PlacemarkType.restroom_men || type == Meridian.PlacemarkType.restroom_women || type == Meridian.PlacemarkType.restroom) {
                        restRoomsCount += item.m_Results.size();
                    } else if ( type == Meridian.PlacemarkType.restaurant ) {
                        restaurantsCount += item.m_Results.size();
                    }
                    if ( item.m_POIs != null ) {
                        poisCount += item.m_POIs.size();
                    }
                }
            }
            logAroundMeAnalyticsAction(restRoomsCount, restaurantsCount, poisCount);
        }
    }

    private void logAroundMeAnalyticsAction(int restroomsCount, int restaurantsCount, int poisCount ) {
        // Nothing is sent until getLocation has set the location type. Negative counts leave their
        // property out, so a no-location event carries only the location type.
        if ( m_AnalyticsLocationType != null ) {
            ArrayList<Analytics.Property> properties = new ArrayList<Analytics.Property>();
            properties.add( new Analytics.Property(Analytics.Properties.AROUNDME_LOCATION_TYPE, m_AnalyticsLocationType));
            if ( restroomsCount >= 0 ) {
                properties.add(new Analytics.Property(Analytics.Properties.AROUNDME_RESTROOMS, restroomsCount ));
            }
            if (restaurantsCount >= 0 ) {
                properties.add(new Analytics.Property(Analytics.Properties.AROUNDME_RESTAURANTS, restaurantsCount ));
            }
            if ( poisCount >= 0 ) {
                properties.add(new Analytics.Property(Analytics.Properties.AROUNDME_POIS, poisCount ));
            }
            Analytics.Property[] analyticsProperties = new Analytics.Property[properties.size()];
            Analytics.getInstance().send(Analytics.Categories.HOME, Analytics.Actions.HOME_AROUNDME_STATUS, properties.toArray(analyticsProperties));
        }
    }

    /**
     * Tries the positioning service first, then the saved seat's location. The analytics label
     * becomes "meridian", "user_seat", "user_seat_na" when the seat has no location, or
     * "meridian_na" when there is no seat.
     */
    private MeridianLocation getLocation() {
        MeridianLocation location = Meridian.getInstance().getLocation();
        isSeatLocation = false;

        if ( location == null ) {
            m_AnalyticsLocationType = "meridian_na";
            Seat seat = Stadium.getInstance().getSeat();
            if ( seat != null ) {
                location = seat.getMeridianLocation();
                if ( location != null ) {
                    m_AnalyticsLocationType = "user_seat";
                    isSeatLocation = true;
                } else {
                    m_AnalyticsLocationType = "user_seat_na";
                }

            }
        } else {
            m_AnalyticsLocationType = "meridian";
        }

        return location;
    }

	private void updateContent() {
		// m_HasLocation and m_Loading choose exactly one visible child; only the finished state
		// pushes data into the results view.
		if (m_HasLocation) {
			m_AroundMeNoDataView.setVisibility(View.GONE);
			if (m_Loading) {
				m_LoadingControl.setVisibility(View.VISIBLE);
				m_AroundMeView.setVisibility(View.GONE);
			} else {
				m_AroundMeView.setVisibility(View.VISIBLE);
				m_LoadingControl.setVisibility(View.GONE);

				String title = (isSeatLocation) ? "Around Your Seat" : "Around You";

				m_AroundMeView.update(m_Men, m_Women, m_Family, m_Stands, title);

			}
		} else { // we have no location
			m_AroundMeNoDataView.setVisibility(View.VISIBLE);
			m_LoadingControl.setVisibility(View.GONE);
			m_AroundMeView.setVisibility(View.GONE);
		}
	}

	/*****************************************************************/
	/* AroundMeSearch */
	/*****************************************************************/
	public static class AroundMeSearch implements LocalSearch.LocalSearchListener {
		/**
		 * Callback fired when one search is done: it found results, it ran out of retries, or it
		 * could not start because there is no app key. SearchList implements it.
		 */
		public interface Listener {
			void onComplete();
		}

		/**
		 * Non-null only while a local search runs; isSearching reads it, and SearchList waits
		 * until every entry's search is null.
		 */
		protected LocalSearch m_Search;
		protected Meridian.PlacemarkType m_Type;
		protected MeridianLocation m_Location;
		protected Listener m_Listener;
		/**
		 * Retries left after the first attempt; empty results and errors share this budget, so
		 * there are at most four attempts.
		 */
		protected int m_Retrys;

		/**
		 * m_Results holds up to three restaurant results or one result of any other type. m_POIs
		 * is filled after the POI fetch in the same order, and holds null where an id was not in
		 * the response.
		 */
		public List<LocalSearchResult> m_Results;
		public ArrayList<POI> m_POIs;

		/*****************************************************************/
		/* AroundMeSearch Actions */
		/*****************************************************************/

		public AroundMeSearch(Meridian.PlacemarkType type, MeridianLocation location, Listener listener) {
			m_Type = type;
			m_Location = location;
			m_Listener = listener;
			m_Retrys = 3;
			m_Results = null;
			m_POIs = null;

			start();
		}

		public Meridian.PlacemarkType getType() {
			return m_Type;
		}

		public List<POI> getPOIs() {
			return m_POIs;
		}

		public POI getPOI() {
			// The first POI corresponds to the first, nearest-ranked local result kept, or null
			// when there is none.
			return (m_POIs == null || m_POIs.size() == 0)? null : m_POIs.get(0);
		}

		/*****************************************************************/
		/* AroundMeSearch LocalSearchListener */
		/*****************************************************************/
		@Override
		public void onSearchComplete(LocalSearchResponse response) {
            // restaurants fill the pickup stand rows, the other types need only the nearest one
            int ResultCount = (m_Type ==Meridian.PlacemarkType.restaurant) ? 3: 1;
			// m_Search is cleared before any retry; start sets it again, so isSearching stays true
			// and the listener is not called until the retry ends.
			List<LocalSearchResult> results = response.getResults();
			m_Search = null;
			if (results == null || results.size() == 0) {
				// we need to retry
				if (m_Retrys > 0) {
					m_Retrys--;
					start();
				}
			} else {
				m_Results = new ArrayList<LocalSearchResult>();
                // Keeps the first ResultCount results in the order the search returned them,
                // skipping null entries.
                for (int i=0; i< ResultCount && i < results.size(); i++) {
                    LocalSearchResult localSearchResult = results.get(i);
                    if (localSearchResult != null) {
                        m_Results.add(localSearchResult);
                    }
                }
			}
			// Without a running retry, an empty result, exhausted retries or a start that could
			// not run all report completion with m_Results left null.
			if (!isSearching()) {
				m_Listener.onComplete();
			}
		}

		@Override
		public void onSearchError(Throwable error) {
			// When retries are used up the listener is still called, with m_Results possibly null,
			// so the list can go on with the other searches.
			m_Search = null;
			if (m_Retrys > 0) {
				m_Retrys--;
				start();
			} else {
				m_Listener.onComplete();
			}
		}

		/*****************************************************************/
		/* AroundMeSearch Search */
		/*****************************************************************/
		public void cancel() {
			// Cancels only the local search; m_Results and m_POIs stay as they are.
			if (m_Search != null) {
				m_Search.cancel();
				m_Search = null;
			}
		}

		/**
		 * Without an app key no search is built, m_Search stays null, and callers see this search
		 * as finished.
		 */
		protected void start() {
			EditorKey appKey = null;
			if (Meridian.getInstance() != null) {
				appKey = Meridian.getInstance().getAppKey();
			}

			if (appKey != null) {
				LocalSearch.Builder builder = new LocalSearch.Builder();
				builder.setApp(appKey);
				builder.setListener(this);
				builder.setLocation(m_Location);
				// The accessibility setting selects the transport type, which the returned walking
				// times depend on.
				builder.setTransportType(Settings.getInstance().getUseAccessible() ? TransportType.ACCESSIBLE : TransportType.WALKING);
				// exclude carts from the restaurant results
                if (m_Type == Meridian.PlacemarkType.restaurant ) {
                    builder.setQuery(String.format("type:%s AND NOT custom_1:cart", m_Type));
                } else {
                    builder.setQuery(String.format("type:%s", m_Type));
                }
				m_Search = builder.build();
				m_Search.start();
			}
		}

		public boolean isSearching() {
			return m_Search != null;
		}

		/**
		 * Appends one "id:X" term per result, with "+OR+" between terms. count is carried across
		 * all searches so the separator never comes first: results a and b from two searches give
		 * "id:a+OR+id:b" and count 2.
		 */
		private int addQuery(StringBuilder url, int count) {
			if (m_Results != null) {
				for (LocalSearchResult result : m_Results) {
					if (count > 0) {
						url.append("+OR+");
					}
					url.append("id:");
					url.append(result.getPlacemark().getKey().getId());
					++count;
				}
			}
			return count;
		}

		/**
		 * Rebuilds m_POIs in m_Results order by looking up each placemark id; a missing id adds
		 * null so positions stay aligned.
		 */
		private void Update(Map<String, POI> pois) {

			if (m_Results != null && pois != null) {

				m_POIs = new ArrayList<POI>();

				// loop through the results
				for (LocalSearchResult result : m_Results) {
					POI poi = pois.get(result.getPlacemark().getKey().getId());
					m_POIs.add(poi	);

				}
			}


		}

		/**
		 * Keys each POI to its local result. A null POI becomes a null key, and duplicate POIs
		 * collapse into one entry.
		 */
		public Map<POI, LocalSearchResult> getResultInfo() {
			Map<POI, LocalSearchResult> infos = new HashMap<POI, LocalSearchResult>();

			if (m_POIs != null && m_Results != null) {
				for (POI poiInfo : m_POIs) {
					LocalSearchResult local = getLocalSearchResult(poiInfo);
					infos.put(poiInfo, local);
				}
			}

			return infos;
		}

		/**
		 * Linear match of the POI identifier against each result's placemark id; any exception
		 * while reading ids gives null.
		 */
		private LocalSearchResult getLocalSearchResult(POI poi) {
			LocalSearchResult local = null;

			if (poi != null && m_Results != null) {
				try {


					for (LocalSearchResult loaclResult : m_Results) {
						String poiID = poi.getIdentifier();
						String localID = loaclResult.getPlacemark().getKey().getId();
						if (poiID != null && localID != null && poiID.equals(localID)) {
							local = loaclResult;
							break;
						}
					}
				}catch (Exception ex) {

					local = null;
				}
			}

			return local;
		}

		/*****************************************************************/
		/* SearchList */
		/*****************************************************************/
		public static class SearchList extends ArrayList<AroundMeSearch> implements Listener, Response.Listener<POI.List> {
			private static final long serialVersionUID = 1L;
			/**
			 * Non-null while the batched POI request is in flight; with each entry's isSearching
			 * it decides isComplete.
			 */
			protected POI.Request m_Request;
			protected Listener m_Listener;
			protected boolean m_HasPOIs;

			/*****************************************************************/
			/* SearchList Actions */
			/*****************************************************************/

			public SearchList(Listener listener) {
				m_Listener = listener;
				m_HasPOIs = false;
			}

			/**
			 * Creates and starts one search per type; find later picks the searches out by type,
			 * so the order here does not affect lookups.
			 */
			public SearchList(Listener listener, MeridianLocation location) {
				m_Listener = listener;
				m_HasPOIs = false;

				add(Meridian.PlacemarkType.restroom_women, location);
				add(Meridian.PlacemarkType.restroom_men, location);
				add(Meridian.PlacemarkType.restroom, location);
				add(Meridian.PlacemarkType.restaurant, location);
			}

			public boolean hasPOIs() {
				return m_HasPOIs;
			}

			public void cancel() {
				m_HasPOIs = false;
				if (m_Request != null) {
					m_Request.cancel();
					m_Request = null;
				}
				for (AroundMeSearch entry : this) {
					entry.cancel();
				}
			}

			public void add(Meridian.PlacemarkType type, MeridianLocation location) {
				// Adding starts the search at once, with this list as its completion listener.
				add(new AroundMeSearch(type, location, this));
			}

			/*****************************************************************/
			/* SearchList State */
			/*****************************************************************/

			public boolean isComplete() {
				// Complete means no entry is searching and no POI request is pending.
				for (AroundMeSearch entry : this) {

					if (entry.isSearching()) {
						return false;
					}
				}
				return m_Request == null;
			}



			public AroundMeSearch find(Meridian.PlacemarkType type) {
				for (AroundMeSearch search : this) {
					if (search.getType() == type) {
						return search;
					}
				}
				return null;
			}

			/*****************************************************************/
			/* AroundMeSearch.Listener */
			/*****************************************************************/

			@Override
			public void onComplete() {
				// Each child search calls this when done; only the call that finds all entries
				// finished goes on to the POI request.
				for (AroundMeSearch entry : this) {
					if (entry.isSearching()) {
						return;
					}
				}

				String url = queryPOIs();
				if (url != null) {
					Requests.getInstance().getQueue().add(m_Request = new POI.Request(this, url));
				}
			}

			private String queryPOIs() {
				// Example: ids a and b with base URL B produce "B?size=2&q=id:a+OR+id:b", where
				// size equals the number of id terms collected.
				StringBuilder url = new StringBuilder();

				int count = 0;
				for (AroundMeSearch entry : this) {
					count = entry.addQuery(url, count);
				}

				Environments.Environment environment = null;
				if (Environments.getInstance() != null) {
					environment = Environments.getInstance().getEnvironment();
				}

				if (environment != null) {
					url.insert(0, String.format("%s?size=%d&q=", environment.getPoiBaseUrl(), count));
					return url.toString();
				}
				return null;
			}

			/*****************************************************************/
			/* Response.Listener */
			/*****************************************************************/

			@Override
			public void onResponse(POI.List poiList) {
				// Clears the request so isComplete can become true; a null list still reports
				// completion, leaving every search's POIs null.
				m_Request = null;
				if (poiList != null) {

					Map<String, POI> poiMap = new HashMap<String, POI>();
					m_HasPOIs = true;
					for (POI poi : poiList) {
						// Keyed by identifier, which Update matches against each result's
						// placemark id; duplicate identifiers keep the last POI.
						poiMap.put(poi.getIdentifier(), poi);
					}
					for (AroundMeSearch search : this) {
						search.Update(poiMap);
                    }
				}
				// The panel's listener is called once per POI response, after every search has its
				// POIs set.
				m_Listener.onComplete();
			}
		}
	}

}
