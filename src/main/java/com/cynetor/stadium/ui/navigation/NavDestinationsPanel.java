/*
 * Shows the stadium's navigation destinations that support the current route's travel mode,
 * grouped by category, and forwards the picked destination to the next step of route planning. The
 * panel reads the shared Navigation.Data singleton: onPanelDidPush starts a load when needed, and
 * a listener registered between activate and deactivate rebuilds the list on every status change.
 * updateContent decides between progress, a status message or a list, and buildContent turns the
 * groups into list rows. A tap in onEntry stores the destination on the route spec and opens the
 * parking, transit-time or routes panel.
 */
package com.cynetor.stadium.ui.navigation;

import android.content.Context;
import android.view.View;

import com.cynetor.stadium.MainActivity;
import com.cynetor.stadium.R;
import com.cynetor.vncore.data.DataActivity;
import com.cynetor.vncore.data.Navigation;
import com.cynetor.vncore.ui.core.ListViewAdapter;
import com.cynetor.vntickets.ui.ParkingLotPanel;

import java.util.ArrayList;

public class NavDestinationsPanel extends NavListPanel {

    //
    // Fields
    //

    protected Navigation.RouteSpec      m_RouteSpec;
    /**
     * Re-runs updateContent on every data status change, so the panel follows a load started here
     * or elsewhere; it is only attached between activate and deactivate.
     */
    protected Navigation.Data.Listener  m_NavigationListener = new Navigation.Data.Listener() {
        @Override
        public void onStatusChanged() {
            updateContent();
        }
    };

    //
    // Constructors
    //

    public NavDestinationsPanel(Context context) {
        super(context);
    }
    /**
     * The route spec supplies the travel mode used for filtering and receives the chosen
     * destination; without one, updateContent shows a generic error instead of a list.
     */
    public NavDestinationsPanel(Context context, Navigation.RouteSpec routeSpec) {
        this(context);
        m_RouteSpec = routeSpec;
    }

    public void activate() {
        super.activate();
        Navigation.Data.getInstance().addListener(m_NavigationListener);

    }
    public void deactivate() {
        super.deactivate();
        Navigation.Data.getInstance().removeListener(m_NavigationListener);
    }
    /**
     * Loading is started only when data has not already succeeded, and the content is rendered at
     * once so the current status shows; later changes arrive through the listener.
     */
    public void onPanelDidPush() {
        super.onPanelDidPush();
        // Status 3: stadium data loaded
        if (Navigation.Data.getInstance().getStatus() != DataActivity.Status.Succeeded) {
            Navigation.Data.getInstance().load();
        }
        this.updateContent();
    }

    //
    // Implementation
    //

    protected void updateContent() {
        // Checks run in a fixed order: loading, failed, missing route spec, then succeeded. Any
        // other status leaves all three values unset, so progress and status are hidden and the
        // list is left as it was.
        String statusMessage = null;
        boolean showProgress = false;
        ArrayList<Navigation.Destinations> destinationCategories = null;
        // Status 2: loading, 4: failed, 3: loaded
        if (Navigation.Data.getInstance().getStatus() == DataActivity.Status.Loading) {
            showProgress = true;
        } else if (Navigation.Data.getInstance().getStatus() == DataActivity.Status.Failed) {
            statusMessage = "Failed to load stadium data";
            NavPanel.logAnalytics(m_RouteSpec, statusMessage, -1);
        } else if (m_RouteSpec == null) {
            statusMessage = "Something went wrong";
        } else if (Navigation.Data.getInstance().getStatus() == DataActivity.Status.Succeeded) {
            // Destinations with a category are grouped in the order their category first appears;
            // those without one are collected in a separate group that is appended after all
            // others.
            destinationCategories = new ArrayList<Navigation.Destinations>();
            Navigation.Destinations defaultCategoryDestinations = new Navigation.Destinations();
            Navigation.StadiumData stadiumData = Navigation.Data.getInstance().getStadiumData();
            if (stadiumData != null && stadiumData.getDestinations() != null) {
                for (Navigation.Destination destination : stadiumData.getDestinations()) {
                    if (destination.hasTravelMode(m_RouteSpec.getTravelMode())) {
                        Navigation.Destinations destinations = null;
                        if (destination.getCategory() != null) {
                            for (Navigation.Destinations data : destinationCategories) {
                                // Group names match case-insensitively and are taken from a
                                // group's first member, so "Gate A" then "gate a" share one group
                                // shown as "Gate A". Every group in the list is non-empty, because
                                // a new group gets its first destination right after creation.
                                if (data.get(0).getCategory().equalsIgnoreCase(destination.getCategory())) {
                                    destinations = data;
                                    break;
                                }
                            }
                            if (destinations == null) {
                                destinations = new Navigation.Destinations();
                                destinationCategories.add(destinations);
                            }
                        } else {
                            destinations = defaultCategoryDestinations;
                        }
                        destinations.add(destination);
                    }
                }
            }
            // The uncategorised group is added only when it holds something, so an empty group
            // never produces a heading.
            if (defaultCategoryDestinations.size() > 0) {
                destinationCategories.add(defaultCategoryDestinations);
            }
            // No matching destinations at all turns into a status message instead of an empty
            // list.
            if(destinationCategories.size()== 0){
                statusMessage="There are not available stadium destinations for this travel mode";
                NavPanel.logAnalytics(m_RouteSpec, "Destinations list NA for this travel mode.", -1);
            }
        }
        this.showProgress(showProgress);
        this.showStatus(statusMessage);
        // When a status message shows, the list is cleared, so no items from an earlier build
        // stay behind it. While loading, the list is kept.
        if(destinationCategories!=null &&destinationCategories.size()>0)
                this.buildContent(destinationCategories);
        else if (statusMessage != null) {
            m_ContentList.clear();
            m_ListAdaptor.notifyDataSetChanged();
            doLayout();
        }
    }

    /**
     * Rebuilds the list from scratch: 50 spacing and a main heading, then for each group 20
     * spacing and a heading from its first member's category, each destination after 5 spacing,
     * and 20 spacing at the end.
     */
    protected void buildContent(ArrayList<Navigation.Destinations> destinationCategory) {
        m_ContentList.clear();
        m_ContentList.add(new ListViewAdapter.SpacingListItemView.Item(50));
        m_ContentList.add(new HeadingListItemView.Item("Select Destination", 24, 0xFF191919, 6, 1));
        for (Navigation.Destinations destinations : destinationCategory) {
            m_ContentList.add(new ListViewAdapter.SpacingListItemView.Item(20));
            m_ContentList.add(new HeadingListItemView.Item(destinations.get(0).getCategory(), 20, 0xFF595959, 6, 3));
            for (Navigation.Destination destination : destinations) {
                m_ContentList.add(new ListViewAdapter.SpacingListItemView.Item(5));
                // The destination object is passed with the entry; onEntry expects to read it back
                // from the tapped view's tag.
                m_ContentList.add(new EntryListItemView.Item(destination.getName(), destination.getDescription(), R.drawable.explore_home_icon_parking, destination));
            }
        }
        m_ContentList.add(new ListViewAdapter.SpacingListItemView.Item(20));
        m_ListAdaptor.notifyDataSetChanged();
        doLayout();
    }

    @Override
    protected void onEntry(View view) {
        // Views that are not entries, or whose tag is not a destination, leave the destination
        // null.
        Navigation.Destination destination = null;
        EntryListItemView destinationView = null;
        if (view != null && view instanceof EntryListItemView) {
            destinationView = (EntryListItemView) view;
        }
        if (destinationView != null && destinationView.getTag() != null && destinationView.getTag() instanceof Navigation.Destination) {
            destination = (Navigation.Destination) destinationView.getTag();
        }

        // The destination is set on the shared route spec before any next panel is built, so those
        // panels see it through the spec.
        m_RouteSpec.setDestination(destination);
        // Travel mode 1: parking, 2: transit
        if(m_RouteSpec!=null && m_RouteSpec.getTravelMode() == Navigation.TravelMode.Drive){
            MainActivity.getInstance().getMainFrame().showPopupPanel(new ParkingLotPanel(getContext(),destination.getName()));
        }else if(m_RouteSpec.getTravelMode() == Navigation.TravelMode.Transit && m_RouteSpec.getTransiteTime()==0){
            this.pushContentPanel(new NavTransitTimesPanel(getContext(), m_RouteSpec));
        }
        else{
            this.pushContentPanel(new NavRoutesPanel(getContext(), m_RouteSpec));
        }
    }

}
