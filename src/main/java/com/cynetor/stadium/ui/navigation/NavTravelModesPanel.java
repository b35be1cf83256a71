/*
 * Shows the travel-mode choices as a list and records the tapped one in a shared
 * Navigation.RouteSpec. activate fills the list with a heading and entries for drive, public
 * transit, bicycle and walk, each carrying its mode constant, and then refreshes the adapter.
 * onEntry reads the mode back from the tapped view, stores it in the spec and pushes the next
 * panel: NavTransitTimesPanel for transit when no transit time is set yet, otherwise
 * NavDestinationsPanel. The spec object is passed on unchanged in identity, so each following
 * panel adds to the same request.
 */
package com.cynetor.stadium.ui.navigation;

import android.content.Context;
import android.view.View;

import com.cynetor.stadium.R;
import com.cynetor.vncore.data.Navigation;
import com.cynetor.vncore.ui.core.ListViewAdapter;

public class NavTravelModesPanel extends NavListPanel
{

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Member variables

    // Route request
    protected Navigation.RouteSpec m_RouteSpec;

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Methods

    public NavTravelModesPanel ( Context context )
    {
        super(context);
    }
    public NavTravelModesPanel ( Context context, Navigation.RouteSpec spec )
    {
        super(context);

        // save
        m_RouteSpec = spec;

    } // ( Context, RouteSpec )

    @Override
    public void activate ( )
    {
        super.activate();

        // Runs on every activation; the entries are built here rather than in the constructor.
        buildContent();
    }

    @Override
    public void deactivate()
    {
        super.deactivate();
    }

    /**
     * Items are appended to m_ContentList in display order with spacers between them, and
     * notifyDataSetChanged at the end makes the adapter redraw.
     */
    private void buildContent ( )
    {

        // spacing
        m_ContentList.add( new ListViewAdapter.SpacingListItemView.Item(50) );

        // heading
        m_ContentList.add(
                new HeadingListItemView.Item(
                        "Select Travel Mode",
                        24,
                        0xFF191919,
                        6,
                        1
                )
        );

        // spacing
        m_ContentList.add( new ListViewAdapter.SpacingListItemView.Item(20) );

        // items
        m_ContentList.add(
            new EntryListItemView.Item(
                    "Drive",
                    R.drawable.navigation_mode_drive,
                    Integer.valueOf(Navigation.TravelMode.Drive)
            )
        );

        // spacing
        m_ContentList.add( new ListViewAdapter.SpacingListItemView.Item(5) );

        // transit
        m_ContentList.add(
                new EntryListItemView.Item(
                        "Public Transit",
                        R.drawable.navigation_mode_public_transport,
                        Integer.valueOf(Navigation.TravelMode.Transit)
                )
        );

        // spacing
        m_ContentList.add( new ListViewAdapter.SpacingListItemView.Item(5) );

        // bike
        m_ContentList.add(
            new EntryListItemView.Item(
                    "Bicycle",
                    R.drawable.navigation_mode_cycle,
                    Integer.valueOf(Navigation.TravelMode.Cycle)
            )
        );

        // spacing
        m_ContentList.add( new ListViewAdapter.SpacingListItemView.Item(5) );

        // walk
        m_ContentList.add(
            new EntryListItemView.Item(
                    "Walk",
                    R.drawable.navigation_mode_walk,
                    Integer.valueOf(Navigation.TravelMode.Walk)
            )
        );

        // spacing
        m_ContentList.add( new ListViewAdapter.SpacingListItemView.Item(20) );

        // update data
        m_ListAdaptor.notifyDataSetChanged();

    } // buildContent ( )

    /**
     * The tapped view must be an EntryListItemView whose tag is an Integer; any other view or tag
     * yields Unknown, and the tap then does nothing.
     */
    @Override
    protected void onEntry ( View view )
    {

        // entry
        EntryListItemView entryView = ( view != null && view instanceof EntryListItemView ? (EntryListItemView) view : null );

        // lookup travel mode
        int travelMode = ( entryView != null && entryView.getTag() != null && entryView.getTag() instanceof Integer ? (int)entryView.getTag() : Navigation.TravelMode.Unknown );

        // selected
        if ( travelMode != Navigation.TravelMode.Unknown )
        {

            // set type
            m_RouteSpec.setTravelMode(travelMode);

            // special case for public transit
            if ( m_RouteSpec.getTravelMode() == Navigation.TravelMode.Transit && m_RouteSpec.getTransiteTime() == 0 )
            {
                // A transit time of 0 means none has been chosen. NavTransitTimesPanel's Continue
                // stores the picked or current time, so once a time is set, a later transit pick
                // goes straight to destinations.
                pushContentPanel(new NavTransitTimesPanel(getContext(), m_RouteSpec));
            }
            else
            {
                // Drive, bicycle, walk, and transit with a time already set all continue directly
                // to choosing a destination.
                pushContentPanel(new NavDestinationsPanel(getContext(), m_RouteSpec));
            }

        }

    }

}
