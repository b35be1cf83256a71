/*
 * Shows the user's current meetup as a scrolling column: a header bar over a tout image, two
 * explanatory labels, one row per participant, a directions row that pushes a navigation panel for
 * the meetup's point of interest, and an end row that hands removal to a Listener. The constructor
 * builds every row once from the MeetUp it is given, and doLayout places the header, the scroll
 * view and the column on each layout pass. createInitialMeetUpPanel picks the first panel: this
 * one when MeetupsDataActivity holds a meetup, otherwise a MeetUpCreatePanel whose OK result
 * brings in either a contacts panel or a new MeetUpPanel.
 */
package com.cynetor.vnexplore.ui.meetup;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cynetor.vncore.ui.core.BaseView;
import com.cynetor.vncore.ui.core.ContentPanel;
import com.cynetor.vncore.ui.core.ContentPanelStack;
import com.cynetor.vncore.ui.core.ListItem;
import com.cynetor.vncore.utils.Drawables;
import com.cynetor.vncore.utils.Screen;
import com.cynetor.vncore.utils.Utils;
import com.cynetor.vncore.utils.CyneTorLog;
import com.cynetor.vncore.utils.Font;
import com.cynetor.vnexplore.R;
import com.cynetor.vnexplore.data.MeetupsDataActivity;
import com.cynetor.vnexplore.ui.ExploreStadiumNavigatePanel;

import java.util.Set;

/*
    A Panel that shows the active meetup: its participants, directions to its location
    and an option to end it.
 */
public class MeetUpPanel extends ContentPanel
{
    /**
     * Scroll container under the header bar; it holds only contentLayoutView, so the whole column
     * scrolls while the header stays in place.
     */
    private ScrollView contentScrollView;
    private LinearLayout contentLayoutView;

    /**
     * Supplies the participants, place name and point id; read while buildContent runs and again
     * when the directions row is tapped.
     */
    private MeetupsDataActivity.MeetUp meetUp;
    /**
     * Receives the end-meetup tap; createInitialMeetUpPanel supplies one that clears the stored
     * meetup and moves on to the contacts panel.
     */
    private Listener listener;

    /*
        Constructors
     */

    public MeetUpPanel (Context context, MeetupsDataActivity.MeetUp meetUp, Listener listener)
    {
        super (context);

        this.meetUp = meetUp;
        this.listener = listener;

        // Stored in the base class field so that doLayout can size the header from its
        // m_ContentHeight.
        m_HeaderBar = ContentPanel.HeaderBar.create (this, "Meet Up");

        contentScrollView = new ScrollView (getContext ());
        contentLayoutView = new LinearLayout (getContext ());
        contentLayoutView.setLayoutParams (
                new LinearLayout.LayoutParams (LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        contentLayoutView.setOrientation (LinearLayout.VERTICAL);
        contentLayoutView.setBackgroundColor (m_BackgroundColor);
        contentScrollView.addView (contentLayoutView);

        addView (contentScrollView);

        // Runs last because every row is added to contentLayoutView, which must already exist;
        // rows are built once here and buildContent is not called again.
        buildContent ();
    }

    /*
        Virtual methods
     */

    @Override
    protected void doLayout (int contentWidth, int contentHeight)
    {
        int x = 0;
        int y = 0;
        int w = contentWidth;
        int h = contentHeight;

        // The header height is scaled with Screen.ddpY and the rest of contentHeight goes to the
        // scroll view, clamped at zero: with a content height of 800 and a header of 100 the
        // scroll view spans y 100 to 800, and a header taller than the content leaves it zero
        // high.
        int headerBarHeight = Screen.ddpY (m_HeaderBar.m_ContentHeight);
        m_HeaderBar.layout (x, y, x + w, y + headerBarHeight);
        y += headerBarHeight;
        h = Math.max (h - headerBarHeight, 0);

        contentScrollView.layout (x, y, x + w, y + h);

        // The column is measured at exactly the panel width with an unspecified height (spec 0),
        // so it takes the full height of its rows; laying it out at that height inside the shorter
        // scroll view is what lets it scroll.
        contentLayoutView.measure (
                View.MeasureSpec.makeMeasureSpec (w, View.MeasureSpec.EXACTLY), 0);
        contentLayoutView.layout (0, 0, w, contentLayoutView.getMeasuredHeight ());
    }
    
    /*
        Helper methods
     */

    private void buildContent ()
    {
        // Tout image
        MeetUpTout tout = new MeetUpTout (getContext ());
        contentLayoutView.addView (tout);
        contentLayoutView.addView (new ListItem.Spacing (getContext (), 20));

        // Active meetup
        TextView t1 = Utils.Label.create (
                contentLayoutView, "You cu"
                + "rrently have an active meetup.", 20, Color.BLACK, Font.Style.Book, Gravity.LEFT, true);
        // Utils.Label.create adds the label straight into the column, so only the side padding of
        // 20 scaled by Screen.ddpX is set here, as for every label below.
        t1.setPadding (Screen.ddpX (20), 0, Screen.ddpX (20), 0);
        TextView t2 = Utils.Label.create (
                contentLayoutView, "If you want to start another meetup, you will need to cancel this one.",
                18, 0xFF7F7F7F, Font.Style.Book, Gravity.LEFT, true);
        t2.setPadding (Screen.ddpX (20), 0, Screen.ddpX (20), 0);

        // Who's in my meetups
        contentLayoutView.addView (new ListItem.Spacing (getContext (), 20));
        TextView t3 = Utils.Label.create (
                contentLayoutView, "WHO'S IN MY MEETUP", 18, 0xFF7F7F7F, Font.Style.Book, Gravity.LEFT, false);
        t3.setPadding (Screen.ddpX (20), 0, Screen.ddpX (20), 0);
        // A null participant set leaves the heading with no rows under it; each contact gets its
        // own row plus a 1-unit spacer acting as a divider, in the set's iteration order.
        Set<MeetupsDataActivity.MeetupContact> participants = meetUp.participants;
        if (participants != null)
        {
            for (MeetupsDataActivity.MeetupContact currentContact : participants)
            {
                contentLayoutView.addView (new MeetUpContactView (getContext (), currentContact));
                contentLayoutView.addView (new ListItem.Spacing (getContext (), 1));
            }
        }

        // Location
        contentLayoutView.addView (new ListItem.Spacing (getContext (), 20));
        TextView t4 = Utils.Label.create (
                contentLayoutView, "LOCATED AT " + meetUp.poiName, 18, 0xFF7F7F7F, Font.Style.Book, Gravity.LEFT, false);
        t4.setPadding (Screen.ddpX (20), 0, Screen.ddpX (20), 0);
        DirectionView directionView = new DirectionView (
                getContext (), new OnClickListener ()
        {
            @Override
            public void onClick (View view)
            {
                // The navigation panel is created at tap time for the meetup's poiId with
                // NavigationQuery.All, with the other arguments passed as null.
                ExploreStadiumNavigatePanel navPanel = new ExploreStadiumNavigatePanel (
                        getContext (), null, null, meetUp.poiId, ExploreStadiumNavigatePanel.NavigationQuery.All, null);
                pushContentPanel (navPanel);
            }
        }, 20, 0xFF7F7F7F, 12, Color.BLACK);
        contentLayoutView.addView (directionView);

        // Cancel
        contentLayoutView.addView (new ListItem.Spacing (getContext (), 25));
        EndView endView = new EndView (
                getContext (), new OnClickListener ()
        {
            @Override
            public void onClick (View view)
            {
                // Removal is left to the listener, which receives this panel so it can reach its
                // content stack.
                listener.onRemoveMeetUp (MeetUpPanel.this);
            }
        }, 20, 0xFF7F7F7F, 12, Color.BLACK);
        contentLayoutView.addView (endView);

        // End with spacing
        contentLayoutView.addView (new ListItem.Spacing (getContext (), 20));
    }

    /*
        Static factory method to create the initial meetup panel
     */

    public static ContentPanel createInitialMeetUpPanel (final Context context, Object initData)
    {
        CyneTorLog.d ("Meetup", "createInitialMeetUpPanel");
        ContentPanel panel = null;

        Listener listener = new Listener ()
        {
            @Override
            public void onRemoveMeetUp (MeetUpPanel panel)
            {
                // Clears the stored meetup first, then asks the panel's stack to place a fresh
                // MeetUpContactsPanel after the root panel.
                MeetupsDataActivity.getInstance ().removeMeetUp ();

                ContentPanelStack stack = panel.getContentPanelStack ();
                stack.pushAfter (new MeetUpContactsPanel (context), stack.getRootPanel ());
            }
        };

        MeetupsDataActivity.MeetUp meetUp = null;
        // When the data singleton is absent, meetUp stays null and the create flow is shown
        // instead.
        if (MeetupsDataActivity.getInstance () != null)
            meetUp = MeetupsDataActivity.getInstance ().getMeetUp ();

        if (meetUp != null)
        {
            panel = new MeetUpPanel (context, meetUp, listener);
        }
        else
        {
            // A result with isOk false does nothing; on OK the meetup is read again, and the
            // branch below depends on whether one is now stored.
            panel = MeetUpCreatePanel.createInstance (context, null, new MeetUpCreatePanel.Listener ()
            {
                @Override
                public void onResult (MeetUpCreatePanel createPanel, boolean isOk)
                {
                    CyneTorLog.d (this, "OnResult");
                    if (isOk)
                    {
                        MeetupsDataActivity.MeetUp currentMeetUp = MeetupsDataActivity.getInstance ().getMeetUp ();
                        if (currentMeetUp == null)
                        {
                            ContentPanelStack stack = createPanel.getContentPanelStack ();
                            stack.pushAfter (new MeetUpContactsPanel (context), stack.getRootPanel ());
                        }
                        else
                        {
                            ContentPanelStack stack = createPanel.getContentPanelStack ();
                            // Passes the same listener, so a meetup made here ends through the
                            // same removal path as one found at start.
                            stack.pushAfter (new MeetUpPanel (context, currentMeetUp, listener),
                                    stack.getRootPanel ());
                        }
                    }
                }
            });
        }

        return panel;
    }

    private class MeetUpTout extends BaseView
    {
        private ImageView toutImage;
        /**
         * Height is this share of the width: a width of 1080 gives (int) (1080 * 0.556) = 600,
         * with the fraction dropped.
         */
        private double heightRatio  = 0.556;

        public MeetUpTout (Context context)
        {
            super (context);

            toutImage = Utils.Icon.create (this, R.drawable.meetup_tout, ImageView.ScaleType.FIT_XY);
        }

        /*
            Virtual methods
         */

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
        {
            int width = MeasureSpec.getSize (widthMeasureSpec);
            int height = (int) (width * heightRatio);

            setMeasuredDimension (width, height);
        }

        @Override
        protected void doLayout(int contentWidth, int contentHeight)
        {
            // The image is forced to the exact content size; with FIT_XY scaling it stretches to
            // fill the tout whatever the drawable's proportions.
            toutImage.measure (
                    View.MeasureSpec.makeMeasureSpec (contentWidth, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec (contentHeight, View.MeasureSpec.EXACTLY));
            toutImage.layout (
                    0, 0, toutImage.getMeasuredWidth (), toutImage.getMeasuredHeight ());
        }
    }

    private class MeetUpContactView extends BaseView
    {
        private TextView titleView;
        private TextView infoView;

        /**
         * Row height as a share of width, e.g. 1080 gives (int) 183.6 = 183; gutterX is the left
         * inset before Screen.ddpX scaling.
         */
        private double heightRatio  = 0.17;
        private int gutterX = 20;

        private MeetupsDataActivity.MeetupContact contact;

        public MeetUpContactView (Context context, MeetupsDataActivity.MeetupContact contact)
        {
            super (context);

            this.contact = contact;

            titleView = Utils.Label.create (
                    this, this.contact.name, 18, 0xFF595959, Font.Style.Book, Gravity.LEFT, false);
            // Type 0 is a Facebook contact
            infoView = Utils.Label.create (
                    this, this.contact.type == MeetupsDataActivity.MeetupContact.Facebook ? "Facebook" : contact.contact,
                    15, 0xFF595959, Font.Style.Book, Gravity.LEFT, false);

            setBackgroundColor (Color.WHITE);
        }

        /*
            Virtual methods
         */

        @Override
        protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec)
        {
            int width = MeasureSpec.getSize (widthMeasureSpec);
            int height = (int) (width * heightRatio);

            setMeasuredDimension (width, height);
        }

        @Override
        protected void doLayout (int contentWidth, int contentHeight)
        {
            int gutter = Screen.ddpX (gutterX);
            int x = gutter;
            int y = 0;
            int tW = 0, tH = 0;
            int iW = 0, iH = 0;

            // A spec of 0 is UNSPECIFIED, so each label reports its natural size rather than one
            // bounded by the row.
            titleView.measure (0, 0);
            tW = titleView.getMeasuredWidth ();
            tH = titleView.getMeasuredHeight ();

            infoView.measure (0, 0);
            iW = infoView.getMeasuredWidth ();
            iH = infoView.getMeasuredHeight ();

            // The two labels plus a Screen.ddpY (2) gap are centred as one block: with a row
            // height of 183, tH 40, iH 30 and a gap of 4, viewsHeight is 74, the title starts at
            // 91 - 37 = 54 and the info line at 98.
            int viewsHeight = Screen.ddpY (2) + tH + iH;
            y = (contentHeight / 2) - (viewsHeight / 2);

            titleView.layout (x, y, x + tW, y + tH);
            y += Screen.ddpY (2) + tH;
            infoView.layout (x, y, x + iW, y + iH);
        }
    }

    private class DirectionView extends ListItem.DirectionListItemView
    {
        public DirectionView (
                Context context,
                OnClickListener listener,
                int titleSize, int titleColor, int arrowSize, int arrowColor)
        {
            super (context, listener, titleSize, titleColor, arrowSize, arrowColor);

            // Init
            Drawables.setRounded (m_BackView, Color.WHITE, 5);
            m_TitleView.setText ("Get Directions");
            m_DirectionIcon.setImageResource (R.drawable.explore_meetup_directions_icon);
        }
    }

    private class EndView extends ListItem.DirectionListItemView
    {
        public EndView (
                Context context,
                OnClickListener listener,
                int titleSize, int titleColor, int arrowSize, int arrowColor)
        {
            // The base receives no listener; the tap handler is set on m_BackView below, and the
            // arrow is hidden.
            super (context, null, titleSize, titleColor, arrowSize, arrowColor);

            // Init
            Drawables.setRounded (m_BackView, Color.WHITE, 5);
            m_ArrowView.setVisibility (View.GONE);
            m_BackView.setOnClickListener (listener);

            m_TitleView.setText ("End Meetup");
            m_DirectionIcon.setImageResource (R.drawable.explore_meetup_cancel_icon);
        }

        /*
            Override methods
         */

        @Override
        protected void doLayout (int contentWidth, int contentHeight)
        {
            // The base layout is handed half of the width, e.g. 540 of 1080, so the row's content
            // is arranged in that narrower span.
            super.doLayout (contentWidth / 2, contentHeight);
        }
    }

    /**
     * Plain class with an empty default, so callers override only onRemoveMeetUp and a listener
     * that does not override it ignores the end tap.
     */
    public static class Listener
    {
        public void onRemoveMeetUp (MeetUpPanel panel) { }
    }
}
