/*
 * Sends the user to their stadium seat: the first activation shows a seat-confirmation popup, and
 * once the seat is saved the panel reads it from Stadium, makes it the route destination and has
 * the base navigate panel build the route. activate drives updateContent, which either opens the
 * popup through confirmSeat or resolves the seat. The popup's save callback sets seatConfirmed and
 * calls updateContent again, while its other callback pops this panel. When no source location is
 * known, a location-query panel is pushed on top first. showStatusMessage manages one label that
 * doLayout centers, and getDestinationName returns the section-row-seat text built while
 * resolving.
 */
package com.cynetor.stadium.ui.navigation;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valrorio.meridian.location.MeridianLocation;
import com.cynetor.stadium.MainActivity;
import com.cynetor.vncore.data.Configs;
import com.cynetor.vncore.data.Meridian;
import com.cynetor.vncore.data.stadium.Seat;
import com.cynetor.vncore.data.stadium.Stadium;
import com.cynetor.vncore.ui.core.ContentPanel;
import com.cynetor.vncore.ui.panels.SeatPanel;
import com.cynetor.vncore.utils.Font;
import com.cynetor.vncore.utils.Screen;
import com.cynetor.vncore.utils.Utils;
import com.cynetor.vnexplore.ui.ExploreQueryLocationPanel;
import com.cynetor.vnexplore.ui.ExploreStadiumNavigatePanel;

public class NavSeatPanel extends ExploreStadiumNavigatePanel
{

    /**
     * Set only by the popup's save callback and never cleared, so later activations of this
     * instance go straight to routing without the popup.
     */
    private boolean seatConfirmed;
    /**
     * Built as section-row-seat by updateContent; null until a seat with a location resolves.
     */
    private String m_SeatTitle = null;
    /**
     * Created on demand by showStatusMessage and set back to null when hidden; doLayout does
     * nothing with it while it is null.
     */
    private TextView m_InfoLabel;

    public NavSeatPanel ( Context context )
    {
        // Clears the header title; the cast means the base class's m_HeaderBar must be a
        // ContentPanel.WidgetHeaderBar.
        super(context, null, null, 0);
        ((ContentPanel.WidgetHeaderBar) m_HeaderBar).getTitleView().setText("");
    }

    @Override
    protected void doLayout ( int contentWidth, int contentHeight )
    {
        super.doLayout(contentWidth, contentHeight);

        if (m_InfoLabel != null)
        {
            // Width is capped at the content width and a height spec of 0 is UNSPECIFIED, so the
            // label takes its natural height. Example: contentWidth 400 and a label measured 200
            // wide give left = 200 - 100 = 100.
            m_InfoLabel.measure(
                    View.MeasureSpec.makeMeasureSpec(contentWidth, View.MeasureSpec.AT_MOST),
                    0
            );
            int measuredWidth  = m_InfoLabel.getMeasuredWidth();
            int measuredHeight = m_InfoLabel.getMeasuredHeight();

            int left   = (contentWidth / 2) - (measuredWidth / 2);
            int top    = (contentHeight / 2) - (measuredHeight / 2);
            // center it within the content
            m_InfoLabel.layout(
                    left,                    // left
                    top,                     // top
                    left + measuredWidth,    // right
                    top  + measuredHeight    // bottom
            );
        }
    }

    @Override
    public void activate ( )
    {
        super.activate();
        // Runs on each activation, so the panel either asks for the seat again or rebuilds the
        // route from the current seat and location.
        updateContent();
    }

    @Override
    public void deactivate ( )
    {
        super.deactivate();
    }

    /**
     * Empty body with no super call, so nothing runs here when the panel is pushed.
     */
    @Override
    public void onPanelDidPush()
    {
    }

    private void updateContent ( )
    {

        MeridianLocation destination = null;
        // Read before the branch and may be null; a null reading keeps any earlier m_Source.
        MeridianLocation source = Meridian.getInstance().getLocation();

        if ( ! seatConfirmed )
        {
            // Nothing more happens until the popup's save callback sets seatConfirmed and calls
            // back in.
            confirmSeat();
        }
        else
        {

            Seat seat = Stadium.getInstance().getSeat();
            if ( seat != null )
            {
                destination = seat.getMeridianLocation();
            }

            // Covers both a missing seat and a seat without a location.
            if ( destination == null )
            {
                showStatusMessage(
                        "Error occurred with the seat information.",
                        true
                );
            }
            else
            {

                // Null parts are skipped, and row and seat get a leading dash: section 112, row F,
                // seat 7 gives 112-F-7, while a null section with row F and seat 7 gives -F-7.
                StringBuilder strBuff = new StringBuilder();
                strBuff.append((seat.getSection() != null ? seat.getSection() : ""));
                strBuff.append((seat.getRow() != null ? "-" + seat.getRow() : ""));
                strBuff.append((seat.getSeat() != null ? "-" + seat.getSeat() : ""));
                m_SeatTitle = strBuff.toString();

                // Pushed only when there is neither a fresh location nor an earlier m_Source, so
                // the user can pick a starting point.
                if ( source == null && m_Source == null && source == null && m_ContentStack != null )
                {
                    m_ContentStack.push(new ExploreQueryLocationPanel(
                            getContext(),
                            2,
                            this
                    ), false);
                }

                // Removes the status label and drops its reference, so doLayout no longer positions it.
                showStatusMessage("", false);
                if (source != null)
                {
                    m_Source = source;
                }
                m_Destination = destination;

                buildRoute();

            }
        }

    }

    private void showStatusMessage ( String message, boolean display ) {
        // true shows the message and creates the label on first use; false ignores the message,
        // removes the label from its parent and drops the reference.
        if ( display )
        {
            if ( m_InfoLabel == null ) {
                m_InfoLabel = Utils.Label.create(this, "", 24, -15132391, Font.Style.Book, Gravity.CENTER, true);
                m_InfoLabel.setPadding(Screen.ddpX(10), 0, Screen.ddpX(10), 0);
            }
            m_InfoLabel.setText(message);
        } else {
            if ( m_InfoLabel != null )
            {
                if ( m_InfoLabel.getParent() instanceof ViewGroup )
                {
                    ((ViewGroup) m_InfoLabel.getParent()).removeView(m_InfoLabel);
                }
                m_InfoLabel = null;
            }
        }
    }

    private void confirmSeat ( )
    {
        String title = Configs.getInstance().getConfig().getContentString(
                "panel_title_seat",
                "Seat Location"
        );

        SeatPanel.SeatPanelData data = new SeatPanel.SeatPanelData(
                title,
                "Please confirm your seat",
                "",
                "Section or suite",
                "Save My Location",
                true, true,
                "navigation"
        );

        // Opens the seat form as a popup on the main frame, and both callbacks close it before
        // they act.
        MainActivity.getInstance().getMainFrame().showPopupPanel (
            new SeatPanel ( getContext(), data, new SeatPanel.Listener() {
                @Override
                protected void onSave(SeatPanel seatPanel) {
                    MainActivity.getInstance().getMainFrame().closePopupPanel();
                    seatConfirmed = true;
                    updateContent();
                }

                @Override
                protected void onComplete ( SeatPanel seatPanel )
                {
                    MainActivity.getInstance().getMainFrame().closePopupPanel();
                    // Leaving without saving removes this panel instead of routing.
                    popContentPanel();
                }
            } )
        );
    }

    @Override
    protected String getDestinationName() {
        // Falls back to the base name when no title was built or it came out empty, as with a seat
        // whose three parts are all null.
        if ( m_SeatTitle != null && ! m_SeatTitle.isEmpty() )
        {
            return m_SeatTitle;
        }
        else
        {
            return super.getDestinationName();
        }
    }
}
