/*
 * Shows a game-day card listing the nearest restrooms and food stands for the user's position.
 * When the card is shown or resumed, updateContent takes the live Meridian location, or else the
 * last one kept in m_Location. It then shows a loading view and starts an around-me search with
 * this card as its listener; onComplete swaps in the results view or an error message. With no
 * location at all, the card offers the saved seat (or a seat picker), and that seat's location
 * feeds the same update path. The inner views stack a header, three restroom tiles, the stand rows
 * and a footer that counts minutes since m_LastUpdatedTime. Tapping a tile or row opens navigation
 * from m_Location.
 */
package com.cynetor.stadium.ui.gameday.cards;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valrorio.meridian.location.MeridianLocation;
import com.cynetor.stadium.MainActivity;
import com.cynetor.stadium.R;
import com.cynetor.stadium.ui.gameday.CardContentPanel;
import com.cynetor.stadium.ui.home.HomeAroundMeWidget;
import com.cynetor.vncore.data.Configs;
import com.cynetor.vncore.data.Environments;
import com.cynetor.vncore.data.Meridian;
import com.cynetor.vncore.data.stadium.POI;
import com.cynetor.vncore.data.stadium.Seat;
import com.cynetor.vncore.data.stadium.Stadium;
import com.cynetor.vncore.data.stadium.Stand;
import com.cynetor.vncore.ui.controls.ImageControl;
import com.cynetor.vncore.ui.controls.LoadingControl;
import com.cynetor.vncore.ui.core.BaseView;
import com.cynetor.vncore.ui.core.ListItem;
import com.cynetor.vncore.ui.panels.SeatPanel;
import com.cynetor.vncore.utils.Font;
import com.cynetor.vncore.utils.Screen;
import com.cynetor.vncore.utils.Utils;
import com.cynetor.vnexplore.ui.ExploreStadiumNavigatePanel;

import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

//------------------------------------------------------------------------------
public class C03AroundMeCardView extends CardContentPanel implements HomeAroundMeWidget.AroundMeSearch.Listener
{
    //------------------------------------------------------------------------------
    protected static final int PICKUP_STANDS_COUNT = 3;
    //------------------------------------------------------------------------------
    protected LinearLayout m_ContentLayout;
    /**
     * The search in progress or finished. doSearch replaces it only when it is null or complete,
     * clearResults cancels and drops it, and setDataContent reads its results.
     */
    protected HomeAroundMeWidget.AroundMeSearch.SearchList m_AroundMeSearch;
    /**
     * Origin for the search and for navigation. It is kept between updates so a lost Meridian fix
     * falls back to the last position, and the seat listener can overwrite it with the seat's
     * location.
     */
    protected MeridianLocation m_Location;
    /**
     * Epoch milliseconds of the last updateContent call, read by RefreshView to compute how many
     * minutes ago the card refreshed; 0 until the first update.
     */
    protected long m_LastUpdatedTime = 0;

    //------------------------------------------------------------------------------
    public C03AroundMeCardView(Context context)
    {
        super(context, Card.Type.AroundMe);

        // Single vertical container for every content state; each setXxxContent method empties it
        // first, so only one state (loading, data, no data, error) is ever shown.
        m_ContentLayout = new LinearLayout(getContext());
        m_ContentLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        m_ContentLayout.setGravity(Gravity.CENTER_VERTICAL);
        m_ContentLayout.setOrientation(LinearLayout.VERTICAL);
        m_ContentLayout.setBackgroundColor(m_BackgroundColor);
        addView(m_ContentLayout);
    }

    //------------------------------------------------------------------------------
    @Override
    protected void layoutContent(int x, int y, int w, int h)
    {
        super.layoutContent(x, y, w, h);

        // Insets the content by a scaled 6-unit gutter on each side. Math.max keeps the size from
        // going negative when the card is smaller than both gutters together; for example, if
        // ddpX(6) were 12, a width of 300 leaves 276.
        int paneGutterX = Screen.ddpX(6);
        int localX = x + paneGutterX;
        w = Math.max(w - paneGutterX * 2, 0);
        int paneGutterY = Screen.ddpY(6);
        int localY = y + paneGutterY;
        h = Math.max(h - paneGutterY * 2, 0);

        // EXACTLY specs force the container to the full inset box rather than its content size.
        m_ContentLayout.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
        m_ContentLayout.layout(localX, localY, localX + m_ContentLayout.getMeasuredWidth(), localY + m_ContentLayout.getMeasuredHeight());
    }

    //------------------------------------------------------------------------------
    @Override
    public void activate()
    {
        super.activate();

        // The listener is added here and removed in deactivate using the same field instance, so
        // it is registered only while the card is active.
        Meridian.getInstance().addListener(m_MeridianListener);
    }

    //------------------------------------------------------------------------------
    @Override
    public void deactivate()
    {
        super.deactivate();

        Meridian.getInstance().removeListener(m_MeridianListener);
    }

    //------------------------------------------------------------------------------
    @Override
    public void onResume()
    {
        super.onResume();

        // Refreshes on resume only while the card is visible; a hidden card waits for
        // onCardDidShow instead.
        if (cardShown)
            updateContent();
    }

    //------------------------------------------------------------------------------
    @Override
    public void onPanelWillShow()
    {
        super.onPanelWillShow();

        // Without a live fix, the old results are cleared and any running search is cancelled.
        // m_Location is left untouched, so the next updateContent can still fall back to it.
        if (Meridian.getInstance().getLocation() == null)
        {
            clearContent();
            clearResults();
        }
    }

    //------------------------------------------------------------------------------
    @Override
    public void onCardDidShow()
    {
        super.onCardDidShow();

        // Every time the card appears it re-reads the location and searches again.
        updateContent();
   }

    //------------------------------------------------------------------------------
    private void updateContent()
    {
        // Remembers the previous origin so a null live location does not wipe out a usable one.
        MeridianLocation lastLocation = m_Location;

        MeridianLocation l = Meridian.getInstance().getLocation();
        if (l == null)
            l = lastLocation;

        m_Location = l;

        // A null here means neither a live fix nor any earlier location or seat is known, so the
        // seat prompt is shown instead of searching.
        if (m_Location != null)
        {
            setLoadingContent();
            // If a search is still running, doSearch keeps it, and the loading view stays up until
            // that search calls onComplete.
            doSearch();
        }
        else
        {
            setNoDataContent();
        }

        // The time is taken when the update is requested, not when results arrive, so the footer
        // counts from the show, resume or tap.
        m_LastUpdatedTime = new Date().getTime();
    }

    //------------------------------------------------------------------------------
    private void setDataContent()
    {
        // Rebuilds the results view from scratch on every completion.
        clearContent();

        POI menPOI = null;
        POI womenPOI = null;
        POI familyPOI = null;
        java.util.List<POI> stands = null;
        // One POI is looked up per restroom kind and a list for restaurants. With no search
        // object, every value stays null.
        if (m_AroundMeSearch != null)
        {
            menPOI = m_AroundMeSearch.find(Meridian.PlacemarkType.restroom_men).getPOI();
            womenPOI = m_AroundMeSearch.find(Meridian.PlacemarkType.restroom_women).getPOI();
            familyPOI = m_AroundMeSearch.find(Meridian.PlacemarkType.restroom).getPOI();
            stands = m_AroundMeSearch.find(Meridian.PlacemarkType.restaurant).getPOIs();
        }

        // The wrapper receives the raw POIs and builds its own tiles and rows from them.
        m_ContentLayout.addView(new AroundMeWrapperView(getContext(), menPOI, womenPOI, familyPOI, stands));

        doLayout();
    }

    //------------------------------------------------------------------------------
    private void setLoadingContent()
    {
        clearContent();

        // Spinner-style placeholder added inside the container while the search runs.
        LoadingControl.create(m_ContentLayout, "Nearest Locations");

        doLayout();
    }

    //------------------------------------------------------------------------------
    private void setNoDataContent()
    {
        clearContent();

        // Labels are created directly inside m_ContentLayout, followed by a 20-unit spacer and the
        // seat link.
        TextView infoTextView = Utils.Label.create(m_ContentLayout, "You must be at the stadium or", 20, Color.BLACK, Font.Style.Book, Gravity.CENTER, true);
        infoTextView.setPadding(Screen.ddpX(15), 0, Screen.ddpX(15), 0);

        m_ContentLayout.addView(new ListItem.Spacing(getContext(), 20));

        // The link text depends on whether a seat is already saved: the seat's short form if so, a
        // prompt otherwise.
        Seat seat = Stadium.getInstance().getSeat();
        String seatText = "Select your Seat...";
        if (seat != null)
            seatText = "Use your seat: " + seat.toShortString();

        TextView seatView = Utils.Label.create(m_ContentLayout, seatText, 20, 0xff0180B3, Font.Style.Book, Gravity.CENTER, true);
        seatView.setPadding(Screen.ddpX(15), 0, Screen.ddpX(15), 0);
        // The tap handler either searches from the saved seat or opens the seat picker.
        seatView.setOnClickListener(m_SeatListener);

        doLayout();
    }

    //------------------------------------------------------------------------------
    private void setErrorContent()
    {
        clearContent();

        // Shown by onComplete when the search finished without any POIs.
        TextView infoTextView = Utils.Label.create(m_ContentLayout, "Sorry, an error occured.", 20, Color.BLACK, Font.Style.Book, Gravity.CENTER, true);
        infoTextView.setPadding(Screen.ddpX(15), 0, Screen.ddpX(15), 0);

        m_ContentLayout.addView(new ListItem.Spacing(getContext(), 20));

        doLayout();
    }

    //------------------------------------------------------------------------------
    private void clearContent()
    {
        m_ContentLayout.removeAllViews();
    }

    //------------------------------------------------------------------------------
    private void clearResults()
    {
        // Cancels before dropping the reference so a running search is stopped rather than just
        // forgotten.
        if (m_AroundMeSearch != null)
        {
            m_AroundMeSearch.cancel();
            m_AroundMeSearch = null;
        }
    }

    //------------------------------------------------------------------------------
    @Override
    public void onComplete()
    {
        // Search callback: hasPOIs picks between the results view and the error message.
        if (m_AroundMeSearch.hasPOIs())
            setDataContent();
        else
            setErrorContent();
    }

    //------------------------------------------------------------------------------
    private void doSearch()
    {
        // A new search starts only when there is none or the previous one finished; a running
        // search is left alone, so repeated refreshes do not start overlapping searches. The
        // search is built with the current m_Location and this card as listener.
        if (m_AroundMeSearch == null || m_AroundMeSearch.isComplete())
        {
            m_AroundMeSearch = new HomeAroundMeWidget.AroundMeSearch.SearchList(this, m_Location);
        }
    }

    //------------------------------------------------------------------------------
    private void clickedPOI(POI poi)
    {
        // Closes the game-day panel first, then pushes a navigation panel from m_Location to the
        // tapped POI using the All query.
        MainActivity.getInstance().getMainFrame().getMainPanel().hideGameDayPanel();

        ExploreStadiumNavigatePanel navigatePanel = new ExploreStadiumNavigatePanel(getContext(), m_Location, poi, ExploreStadiumNavigatePanel.NavigationQuery.All);
        MainActivity.getInstance().getMainFrame().getMainPanel().getContentPanelStack().push(navigatePanel);
    }

    //------------------------------------------------------------------------------
    public static CardContentPanel createInstance(Context context, Object sourceItem)
    {
        // Factory used to build the card; sourceItem is not used.
        return new C03AroundMeCardView(context);
    }

    //
    // Listener
    //------------------------------------------------------------------------------
    private Meridian.Listener m_MeridianListener = new Meridian.Listener()
    {
        // Location changes do not trigger a refresh here; updates come only from showing,
        // resuming, the refresh icon and the seat flow.
        @Override
        public void onLocationChanged()
        {
        }
    };

    //
    // Listener
    //------------------------------------------------------------------------------
    private View.OnClickListener m_SeatListener = new View.OnClickListener()
    {
        //------------------------------------------------------------------------------
        @Override
        public void onClick(View v)
        {
            // A saved seat becomes the search origin right away; otherwise the seat picker popup
            // is opened.
            Seat seat = Stadium.getInstance().getSeat();
            if (seat != null)
            {
                m_Location = seat.getMeridianLocation();
                updateContent();
            }
            else
            {
                // Title comes from remote config under "panel_title_seat", with "Seat Location" as
                // the fallback.
                String heading = Configs.getInstance().getConfig().getContentString("panel_title_seat", "Seat Location");
                SeatPanel.SeatPanelData panelData = new SeatPanel.SeatPanelData(heading, "Section or suite", "", "Section or suite", "Save My Location", true, true, "around_me");
                SeatPanel seatPanel = new SeatPanel(getContext(), panelData, new SeatPanel.Listener()
                {
                    @Override
                    protected void onSave(SeatPanel panel)
                    {
                        // After saving, the seat is read back from Stadium; if one exists now, its
                        // location drives a fresh update.
                        MainActivity.getInstance().getMainFrame().closePopupPanel();

                        Seat seat = Stadium.getInstance().getSeat();
                        if (seat != null)
                        {
                            m_Location = seat.getMeridianLocation();
                            updateContent();
                        }
                    }

                    @Override
                    protected void onComplete(SeatPanel panel)
                    {
                        // Finishing without saving only closes the popup and leaves the no-data
                        // content in place.
                        MainActivity.getInstance().getMainFrame().closePopupPanel();

                    }
                });

                // Shown as a popup over the main frame; both listener callbacks close it.
                MainActivity.getInstance().getMainFrame().showPopupPanel(seatPanel);
            }
        }
    };

    //------------------------------------------------------------------------------
    private class AroundMeWrapperView extends BaseView
    {
        /**
         * Child views stacked vertically by doLayout in the order header, restrooms, stands,
         * footer.
         */
        protected HeaderView m_HeaderView;
        protected RoomsView m_RoomsView;
        /**
         * Fixed three slots; they stay null unless exactly three stands are passed in.
         */
        protected StandView[] m_StandsView = new StandView[PICKUP_STANDS_COUNT];
        protected RefreshView m_RefreshView;
        /**
         * Unscaled gutter passed through Screen.ddpY each time it is used.
         */
        protected int m_InnerGutterY = 2;

        //------------------------------------------------------------------------------
        public AroundMeWrapperView(Context context, POI menPOI, POI womenPOI, POI familyPOI, java.util.List<POI> stands)
        {
            super(context);

            m_HeaderView = new HeaderView(context, "Around Me");
            addView(m_HeaderView);

            m_RoomsView = new RoomsView(context, menPOI, womenPOI, familyPOI);
            addView(m_RoomsView);

            // Stand rows are built only when the list holds exactly PICKUP_STANDS_COUNT entries.
            // Any other count leaves every slot null, and measure and layout skip null slots.
            if (stands.size() == PICKUP_STANDS_COUNT)
            {
                for (int i = 0; i < m_StandsView.length; i++)
                {
                    StandView standView = new StandView(context, stands.get(i));
                    m_StandsView[i] = standView;
                    addView(standView);
                }
            }

            m_RefreshView = new RefreshView(context);
            addView(m_RefreshView);
        }

        //------------------------------------------------------------------------------
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
        {
            int contentWidth = MeasureSpec.getSize(widthMeasureSpec);
            int contentHeight = MeasureSpec.getSize(heightMeasureSpec);

            //
            // aroundMe title
            int headerHeight = (int) (contentHeight * 0.12);
            // Header and footer each take 12% of the height. For example, a height of 500 gives
            // headerHeight 60 and 120 for both together.
            int headerFooterHeight = headerHeight * 2;

            // Subtracts three scaled gutters and splits the rest into four equal rows: restrooms
            // plus three stands. With 500 high and ddpY(2) = 4: 500 - 120 - 12 = 368, so
            // itemHeight is 92. The split is the same even when no stand rows exist.
            int restHeight = contentHeight - headerFooterHeight - Screen.ddpY(m_InnerGutterY) * 3;
            int itemHeight = restHeight / (PICKUP_STANDS_COUNT + 1);

            m_HeaderView.measure(MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(headerHeight, MeasureSpec.EXACTLY));

            //
            // last updated row
            m_RefreshView.measure(MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(headerHeight, MeasureSpec.EXACTLY));

            //
            // restrooms
            m_RoomsView.measure(MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(itemHeight, MeasureSpec.EXACTLY));

            //
            // Stands
            for (int i = 0; i < m_StandsView.length; i++)
            {
                StandView standView = m_StandsView[i];
                if (standView != null)
                    m_StandsView[i].measure(MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(itemHeight, MeasureSpec.EXACTLY));
            }

            // Takes the full size it is given, whatever its children use.
            setMeasuredDimension(contentWidth, contentHeight);
        }

        //------------------------------------------------------------------------------
        @Override
        protected void doLayout(int contentWidth, int contentHeight)
        {
            // Stacks children top-down using their measured heights; there is no gap after the
            // header, and one gutter follows the restrooms and each stand row.
            int x = 0;
            int y = 0;

            m_HeaderView.layout(x, y, x + m_HeaderView.getMeasuredWidth(), y + m_HeaderView.getMeasuredHeight());
            y += m_HeaderView.getMeasuredHeight();

            m_RoomsView.layout(x, y, x + m_RoomsView.getMeasuredWidth(), y + m_RoomsView.getMeasuredHeight());
            // Gutter between the restroom tiles and the first stand row.
            y += m_RoomsView.getMeasuredHeight() + Screen.ddpY(m_InnerGutterY);

            for (int i = 0; i < m_StandsView.length; i++)
            {
                StandView standView = m_StandsView[i];
                // Empty slots take no space, so without stands the footer sits right below the
                // restrooms.
                if (standView == null)
                    continue;

                standView.layout(x, y, x + standView.getMeasuredWidth(), y + standView.getMeasuredHeight());

                y += standView.getMeasuredHeight();
                y += Screen.ddpY(m_InnerGutterY);
            }

            // The footer takes whatever y is reached after the last row plus its gutter.
            m_RefreshView.layout(x, y, x + m_RefreshView.getMeasuredWidth(), y + m_RefreshView.getMeasuredHeight());
        }
    }

    //------------------------------------------------------------------------------
    private class HeaderView extends BaseView
    {
        protected TextView m_Title;
        /**
         * Unscaled left inset for the title, scaled by ddpX in doLayout.
         */
        protected int m_OuterGutterX = 10;

        //------------------------------------------------------------------------------
        public HeaderView(Context context, String title)
        {
            super(context);
            setBackgroundColor(0xffe2e4e5);

            // 20-point title normally and 13 on small screens, centred within the label.
            m_Title = Utils.Label.create(this, title, !Screen.isSmall() ? 20 : 13, 0xff000000, Font.Style.Book, Gravity.CENTER);
        }

        //------------------------------------------------------------------------------
        @Override
        protected void doLayout(int contentWidth, int contentHeight)
        {
            int outerGutterX = Screen.ddpX(m_OuterGutterX);

            // measure(0, 0) passes UNSPECIFIED in both directions so the label takes its natural
            // size. It is then left-aligned at the gutter and centred vertically; for example, a
            // height of 60 and a label 24 high gives y = 18.
            m_Title.measure(0, 0);

            int tW = m_Title.getMeasuredWidth();
            int tH = m_Title.getMeasuredHeight();

            int x = outerGutterX;
            int y = contentHeight / 2 - tH / 2;
            m_Title.layout(x, y, x + tW, y + tH);
        }
    }

    //------------------------------------------------------------------------------
    private class RefreshView extends BaseView
    {
        /**
         * Relative-time label, tap-to-refresh icon and the timer that updates the label.
         */
        protected TextView m_UdateLabel;
        protected ImageView m_UpdateIconView;
        protected Timer m_UpdateTimer;

        protected int m_OuterGutterX = 10;
        protected int m_OuterGutterY = 8;

        //------------------------------------------------------------------------------
        public RefreshView(Context context)
        {
            super(context);
            setBackgroundColor(Color.WHITE);

            m_UdateLabel = Utils.Label.create(this, "", !Screen.isSmall() ? 20 : 13, 0xff595959, Font.Style.Book);
            m_UpdateIconView = Utils.Icon.create(this, R.drawable.card_refresh_button);
            m_UpdateIconView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    updateContent();
                }
            });

            // Started in the constructor; onAttachedToWindow starts another one only if a detach
            // had cancelled it.
            startUpdateTimer();
        }

        //------------------------------------------------------------------------------
        private void startUpdateTimer()
        {
            // java.util.Timer runs its tasks on its own background thread, so each tick posts
            // update back to the UI thread before touching views.
            m_UpdateTimer = new Timer();
            TimerTask updateTask = new TimerTask()
            {
                @Override
                public void run()
                {
                    Utils.Thread.runOnUiThread(RefreshView.this.getContext(), new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            RefreshView.this.update();
                        }
                    });
                }
            };
            // No initial delay and a 60000 ms period: the label fills at once and then changes
            // once per minute.
            m_UpdateTimer.schedule(updateTask, 0, 1000 * 60);
        }

        //------------------------------------------------------------------------------
        @Override
        protected void onAttachedToWindow()
        {
            super.onAttachedToWindow();

            // Restarts the timer after a detach/attach cycle without creating a second one while
            // the first is still running.
            if (m_UpdateTimer == null)
                startUpdateTimer();
        }

        //------------------------------------------------------------------------------
        @Override
        protected void onDetachedFromWindow()
        {
            super.onDetachedFromWindow();

            // Cancelling ends the timer's thread, and nulling it lets a later attach start a fresh
            // timer.
            if (m_UpdateTimer != null)
            {
                m_UpdateTimer.cancel();
                m_UpdateTimer = null;
            }
        }

        //------------------------------------------------------------------------------
        @Override
        protected void doLayout(int contentWidth, int contentHeight)
        {
            int outerGutterX = Screen.ddpX(m_OuterGutterX);

            m_UdateLabel.measure(0, 0);

            int lW = m_UdateLabel.getMeasuredWidth();
            int lH = m_UdateLabel.getMeasuredHeight();

            int x = outerGutterX;
            int y = contentHeight / 2 - lH / 2;
            m_UdateLabel.layout(x, y, x + lW, y + lH);

            int outerGutterY = Screen.ddpY(m_OuterGutterY);

            // The icon is a square as tall as the footer minus both vertical gutters,
            // right-aligned at the horizontal gutter; Math.max keeps a short footer from giving a
            // negative size.
            int iconSize = Math.max(contentHeight - outerGutterY * 2, 0);
            m_UpdateIconView.measure(MeasureSpec.makeMeasureSpec(iconSize, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(iconSize, MeasureSpec.EXACTLY));

            x = contentWidth - outerGutterX - iconSize;
            y = outerGutterY;
            m_UpdateIconView.layout(x, y, x + iconSize, y + iconSize);
        }

        //------------------------------------------------------------------------------
        public void update()
        {
            long now = new Date().getTime();

            // Integer division floors to whole minutes. 59 seconds gives 0, which reads "Just
            // updated"; 90 seconds gives 1, "Updated 1 min ago"; 130 seconds gives 2, "Updated 2
            // mins ago".
            long ago = (now - m_LastUpdatedTime) / 1000 / 60;

            String text = "";
            if (ago < 1)
                text = "Just updated";
            else if (ago < 2)
                text = "Updated " + ago + " min ago";
            else
                text = "Updated " + ago + " mins ago";

            // Sets the text and lays out again only when the string actually changed, since the
            // timer fires every minute whether or not it did.
            if (!m_UdateLabel.getText().equals(text))
            {
                m_UdateLabel.setText(text);
                doLayout();
            }
        }
    }

    //------------------------------------------------------------------------------
    private class RoomsView extends BaseView
    {
        /**
         * Three tiles side by side for the men's, women's and family restrooms, each tied to its
         * own POI.
         */
        protected RoomView m_MenRoomView;
        protected RoomView m_WomenRoomView;
        protected RoomView m_FamilyRoomView;

        /**
         * Unscaled horizontal gap placed between neighbouring tiles.
         */
        protected int m_InnerGutterX = 2;

        //------------------------------------------------------------------------------
        public RoomsView(Context context, POI menPOI, POI womenPOI, POI familyPOI)
        {
            super(context);
            setBackgroundColor(0xffe2e4e5);

            m_MenRoomView = new RoomView(context, menPOI, R.drawable.placemark_icon_restroom_men);
            addView(m_MenRoomView);

            m_WomenRoomView = new RoomView(context, womenPOI, R.drawable.placemark_icon_restroom_women);
            addView(m_WomenRoomView);

            m_FamilyRoomView = new RoomView(context, familyPOI, R.drawable.placemark_icon_restroom_family);
            addView(m_FamilyRoomView);
        }

        //------------------------------------------------------------------------------
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
        {
            int contentWidth = MeasureSpec.getSize(widthMeasureSpec);
            int contentHeight = MeasureSpec.getSize(heightMeasureSpec);

            // The width minus the two gaps is split into thirds and rounded. For example, 300 wide
            // with a scaled gap of 4 gives 292 / 3 = 97.33, so each tile is 97 wide; the rounding
            // can leave the row a pixel short of or past the width.
            int availableSpace = contentWidth - Screen.ddpX(m_InnerGutterX) * 2;
            int roomWidth = (int) Math.round(availableSpace / 3d);

            m_MenRoomView.measure(MeasureSpec.makeMeasureSpec(roomWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(contentHeight, MeasureSpec.EXACTLY));
            m_WomenRoomView.measure(MeasureSpec.makeMeasureSpec(roomWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(contentHeight, MeasureSpec.EXACTLY));
            m_FamilyRoomView.measure(MeasureSpec.makeMeasureSpec(roomWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(contentHeight, MeasureSpec.EXACTLY));

            setMeasuredDimension(contentWidth, contentHeight);
        }

        //------------------------------------------------------------------------------
        @Override
        protected void doLayout(int contentWidth, int contentHeight)
        {
            int x = 0;
            int y = 0;

            // All three tiles are placed with the men tile's size because they were measured with
            // the same specs.
            int rW = m_MenRoomView.getMeasuredWidth();
            int rH = m_MenRoomView.getMeasuredHeight();

            m_MenRoomView.layout(x, y, x + rW, y + rH);
            x += rW + Screen.ddpX(m_InnerGutterX);

            m_WomenRoomView.layout(x, y, x + rW, y + rH);
            x += rW + Screen.ddpX(m_InnerGutterX);

            m_FamilyRoomView.layout(x, y, x + rW, y + rH);
        }
    }

    //------------------------------------------------------------------------------
    private class RoomView extends BaseView
    {
        protected ImageView m_IconHuman;
        protected ImageView m_IconDotView;
        protected POI m_POI;
        /**
         * Unscaled insets for the icon and dot inside a tile.
         */
        protected int m_OuterGutterX = 5;
        protected int m_OuterGutterY = 4;

        //------------------------------------------------------------------------------
        public RoomView(Context context, POI poi, int iconId)
        {
            super(context);

            m_POI = poi;
            setBackgroundColor(Color.WHITE);

            // -1 means no dot: a null POI leaves the dot view with no image.
            int dotIconId = -1;

            if (m_POI != null)
            {
                // Crowdedness picks the dot colour; any value other than green, yellow or red
                // falls back to green.
                switch (m_POI.getExpressCrowdedness())
                {
                    case Stand.Crowdedness.Green:
                        dotIconId = R.drawable.crowd_green;
                        break;
                    case Stand.Crowdedness.Yellow:
                        dotIconId = R.drawable.crowd_yellow;
                        break;
                    case Stand.Crowdedness.Red:
                        dotIconId = R.drawable.crowd_red;
                        break;
                    default:
                        dotIconId = R.drawable.crowd_green;
                        break;
                }
            }

            m_IconDotView = Utils.Icon.create(this);
            if (dotIconId != -1)
                m_IconDotView.setImageResource(dotIconId);

            // Restroom icon resource chosen by RoomsView for this tile.
            m_IconHuman = Utils.Icon.create(this, iconId);

            setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Taps on a tile without a POI are ignored; otherwise navigation opens to that
                    // POI.
                    if (RoomView.this.m_POI != null)
                        C03AroundMeCardView.this.clickedPOI(RoomView.this.m_POI);
                }
            });
        }

        //------------------------------------------------------------------------------
        @Override
        protected void doLayout(int contentWidth, int contentHeight)
        {
            int w = contentWidth;
            int h = contentHeight;

            int outerGutterY = Screen.ddpY(m_OuterGutterY);
            int outerGutterX = Screen.ddpX(m_OuterGutterX);

            // Removes both gutters, clamped at zero so a tiny tile cannot give a negative size.
            h = Math.max(h - outerGutterY * 2, 0);
            w = Math.max(w - outerGutterX * 2, 0);

            // The icon is a square at 70% of the inset height. With a height of 92 and ddpY(4) =
            // 8, h becomes 76 and the icon 53.
            int iconSize = (int) (h * 0.7);
            m_IconHuman.measure(MeasureSpec.makeMeasureSpec(iconSize, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(iconSize, MeasureSpec.EXACTLY));
            int hW = m_IconHuman.getMeasuredWidth();
            int hH = m_IconHuman.getMeasuredHeight();

            // The dot keeps its natural size, and its laid-out size is halved on small screens.
            m_IconDotView.measure(0, 0);
            int dotW = m_IconDotView.getMeasuredWidth();
            int dotH = m_IconDotView.getMeasuredHeight();

            if (Screen.isSmall())
            {
                dotW /= 2;
                dotH /= 2;
            }

            // The icon is centred horizontally below the top gutter; the dot is centred
            // horizontally above the bottom gutter.
            int x = contentWidth / 2 - hW / 2;
            int y = outerGutterY;
            m_IconHuman.layout(x, y, x + hW, y + hH);

            x = contentWidth / 2 - dotW / 2;
            y = contentHeight - outerGutterY - dotH;
            m_IconDotView.layout(x, y, x + dotW, y + dotH);
        }
    }

    //------------------------------------------------------------------------------
    private class StandView extends BaseView
    {
        /**
         * One food stand row: image, name, crowd dot and label, and a trailing arrow.
         */
        protected ImageControl m_ImageControl;
        protected TextView m_TitleView;
        protected POI m_POI;

        protected ImageView m_IconDotViewExpress;
        protected TextView m_CrowdViewExpress;

        protected ImageView m_ArrowView;

        //------------------------------------------------------------------------------
        public StandView(Context context, POI poi)
        {
            super(context);

            m_POI = poi;

            setBackgroundColor(Color.WHITE);

            // CENTER_CROP fills the image slot without distorting the picture.
            m_ImageControl = ImageControl.create(this, ImageView.ScaleType.CENTER_CROP);

            m_TitleView = Utils.Label.create(this, "", !Screen.isSmall() ? 22 : 16, 0xff191919, Font.Style.Book);

            m_IconDotViewExpress = Utils.Icon.create(this);
            m_CrowdViewExpress = Utils.Label.create(this, "", !Screen.isSmall() ? 18 : 12, 0xff595959, Font.Style.Book);

            m_ArrowView = Utils.Icon.create(this, R.drawable.next_indicator_g_10x27);

            setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    C03AroundMeCardView.this.clickedPOI(StandView.this.m_POI);
                }
            });

            // Filled from the POI right away so the row shows data before its first layout.
            update();
        }

        //------------------------------------------------------------------------------
        @Override
        protected void doLayout(int contentWidth, int contentHeight)
        {
            int x = 0;
            int y = 0;

            int w = contentWidth;
            int h = contentHeight;

            // Fixed scaled 10-unit gutter, removed from both sides of the inner width.
            int outerGutterX = Screen.ddpX(10);
            w = Math.max(w - outerGutterX * 2, 0);

            // The image takes a third of the inner width and the full height, starting at x = 0.
            // For example, 300 wide with a 20 gutter gives w = 260 and an image 85 wide.
            int imageWidth = (int) (w * 0.33);
            m_ImageControl.measure(MeasureSpec.makeMeasureSpec(imageWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
            m_ImageControl.layout(x, y, x + imageWidth, y + h);

            // The right side is computed as a double, and the compound assignment narrows it back
            // to int. For example, 85 + 1.5 * 20 gives x = 115.
            x += imageWidth + 1.5d * outerGutterX;

            m_TitleView.measure(0, 0);
            int titleW = m_TitleView.getMeasuredWidth();
            int titleH = m_TitleView.getMeasuredHeight();

            m_IconDotViewExpress.measure(0, 0);
            int dotW = m_IconDotViewExpress.getMeasuredWidth();
            int dotH = m_IconDotViewExpress.getMeasuredHeight();

            if (Screen.isSmall())
            {
                dotW /= 2;
                dotH /= 2;
            }

            // Title, a 6-unit gap and the dot row are treated as one block and centred vertically.
            int dataH = titleH + dotH + Screen.ddpY(6);
            y = contentHeight / 2 - dataH / 2;
            m_TitleView.layout(x, y, x + titleW, y + titleH);

            // Moves down to the second line, then shifts right past the dot and a 5-unit gap so
            // the crowd label can be placed first.
            y += Screen.ddpY(6) + titleH;
            x += Screen.ddpX(5) + dotW;

            m_CrowdViewExpress.measure(0, 0);
            int extraW = m_CrowdViewExpress.getMeasuredWidth();
            int extraH = m_CrowdViewExpress.getMeasuredHeight();
            m_CrowdViewExpress.layout(x, y, x + extraW, y + extraH);

            // Steps back to place the dot left of the label, centred on the label's height.
            x -= Screen.ddpX(5) + dotW;
            int dotY = y + (extraH - dotH) / 2;
            m_IconDotViewExpress.layout(x, dotY, x + dotW, dotY + dotH);

            // The natural width is halved and the height set to 2.7 times that. For example, 20
            // wide gives an arrow 10 wide and 27 high.
            m_ArrowView.measure(0, 0);
            int arrowW = m_ArrowView.getMeasuredWidth();
            arrowW /= 2;

            int arrowH = (int) (arrowW * 2.7);
            m_ArrowView.measure(MeasureSpec.makeMeasureSpec(arrowW, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(arrowH, MeasureSpec.EXACTLY));

            arrowW = m_ArrowView.getMeasuredWidth();
            arrowH = m_ArrowView.getMeasuredHeight();

            // The arrow is right-aligned at the gutter and centred vertically.
            x = contentWidth - outerGutterX - arrowW;
            y = contentHeight / 2 - arrowH / 2;
            m_ArrowView.layout(x, y, x + arrowW, y + arrowH);
        }

        //------------------------------------------------------------------------------
        public void update()
        {
            // With a null POI the row stays blank: no title, image or crowd info.
            if (m_POI != null)
            {
                m_TitleView.setText(m_POI.getName());

                if (m_POI.getStandUuid() != null)
                {
                    Environments.Environment env = Environments.getInstance().getEnvironment();

                    // The host string is followed directly by "stand/" with no separator added,
                    // and then the stand uuid plus ".webp"; the image is loaded only when a stand
                    // uuid exists.
                    String standUrl = String.format("%sstand/%s.webp", env.getImageServerHost(), m_POI.getStandUuid());
                    m_ImageControl.update(standUrl);
                }

                int iconId = -1;
                String crowdText = "";

                // Same colour mapping as the restroom tiles, with a matching line-length text; any
                // other value shows green with "Short Line".
                switch (m_POI.getExpressCrowdedness())
                {
                    case Stand.Crowdedness.Green:
                        iconId = R.drawable.crowd_green;
                        crowdText = "Short Line";
                        break;
                    case Stand.Crowdedness.Yellow:
                        iconId = R.drawable.crowd_yellow;
                        crowdText = "Moderate Line";
                        break;
                    case Stand.Crowdedness.Red:
                        iconId = R.drawable.crowd_red;
                        crowdText = "Long Line";
                        break;
                    default:
                        iconId = R.drawable.crowd_green;
                        crowdText = "Short Line";
                        break;
                }

                m_IconDotViewExpress.setImageResource(iconId);
                m_CrowdViewExpress.setText(crowdText);

                // Lays out again because the title and crowd label sizes may have changed.
                doLayout();
            }
        }
    }
}
