/*
 * Lists a route's steps, one row per step with an icon and detail text chosen by travel mode, and
 * highlights the step given at construction. The list is built when the panel is pushed, scrolled
 * near the highlighted row, and then a tapped row changes the highlight. The new index is reported
 * to the listener, which reads it with getPreviewStepIndex.
 */
package com.cynetor.stadium.ui.navigation;

import android.content.Context;
import android.text.Html;
import android.view.View;

import com.cynetor.stadium.R;
import com.cynetor.vncore.data.Navigation;
import com.cynetor.vncore.ui.core.ListViewAdapter;

public class NavRouteStepsPanel
    extends NavListPanel
{
    /**
     * Base class with a no-op callback, so a caller overrides only onStep.
     */
    public static class Listener
    {
        public void onStep(NavRouteStepsPanel panel)
        {

        }
    }

    protected Navigation.Route   m_Route;
    /**
     * Index of the highlighted step, or -1 when no step is highlighted.
     */
    protected int       m_PreviewStepIndex = -1;

    protected Listener  m_Listener;


    public NavRouteStepsPanel(Context context)
    {
        super(context);
    }

    public NavRouteStepsPanel(Context context, Navigation.Route route, int stepIndex, Listener listener)
    {
        super(context);
        m_Route = route;
        m_PreviewStepIndex = stepIndex;
        m_Listener = listener;
    }

    public int getPreviewStepIndex()
    {
        return m_PreviewStepIndex;
    }

    @Override
    public void activate()
    {
        super.activate();
    }

    @Override
    public void deactivate()
    {
        super.deactivate();
    }

    @Override
    public void onPanelDidPush()
    {
        super.onPanelDidPush();

        if ((m_Route != null) && (m_Route.getSteps() != null))
            buildContent();
    }

    private void buildContent()
    {
        EntryListItemView.Item entry;
        int scrollIndex = -1;


        m_ContentList.add( new ListViewAdapter.SpacingListItemView.Item( 30 ) );
        m_ContentList.add( new HeadingListItemView.Item( "Steps", 24, 0xff191919, 6, 1 ) );
        m_ContentList.add( new ListViewAdapter.SpacingListItemView.Item( 20 ) );

        // Each step adds an entry row plus a 5-unit spacer after the three header items. Step k's
        // entry therefore sits at list position 3+2k.
        for (int stepIndex = 0; stepIndex < m_Route.getSteps().size(); stepIndex++)
        {
            Navigation.Step step = m_Route.getSteps().get( stepIndex );

            entry = new EntryListItemView.Item();

            entry.m_TitleHtml = (step.getInstructionsHtml() != null) ?
                    Html.fromHtml( step.getInstructionsHtml() ) : null;
            entry.m_BackColor = (stepIndex == m_PreviewStepIndex) ? 0xffc0c0c0 : 0xffffffff;
            entry.m_ArrowIconId = 0;
            // The step index is stored as the row tag; onEntry reads it back to find which step
            // was tapped.
            entry.m_Tag = stepIndex;
            entry.m_ContentH = 80;

            if (step.getTravelMode() == Navigation.TravelMode.Drive)
            {
                entry.m_Detail = step.getDescription();
                entry.m_IconId = getManeuverIconId( step.getManeuver() );
            }
            else if (step.getTravelMode() == Navigation.TravelMode.Transit)
            {
                // A transit step falls back to the plain description when its transit description
                // is null or empty, and to a generic vehicle icon when no vehicle icon is found.
                if (step.getTransitDetails() != null)
                    entry.m_Detail = step.getTransitDetails().getDescription();
                if ((entry.m_Detail == null) || (entry.m_Detail.length() == 0))
                    entry.m_Detail = step.getDescription();
                if ((step.getTransitDetails() != null) && (step.getTransitDetails().getLine() != null) &&
                        (step.getTransitDetails().getLine().getVehicle() != null))
                    entry.m_IconId = getVehicleIconId( step.getTransitDetails().getLine().getVehicle().getType() );
                if (entry.m_IconId == 0)
                    entry.m_IconId = R.drawable.navigation_vehicle_null;
            }
            else
            {
                entry.m_Detail = step.getDescription();
                entry.m_IconId = getManeuverIconId( step.getManeuver() );

                // Walk and cycle steps replace the maneuver icon with a vehicle icon. Other modes
                // keep the maneuver icon, or the generic one when it is 0.
                switch (step.getTravelMode())
                {
                    case Navigation.TravelMode.Walk:
                        entry.m_IconId = R.drawable.navigation_vehicle_walk;
                        break;

                    case Navigation.TravelMode.Cycle:
                        entry.m_IconId = R.drawable.navigation_vehicle_cycle;
                        break;
                }

                if (entry.m_IconId == 0)
                    entry.m_IconId = R.drawable.navigation_maneuver_null;
            }

            if (stepIndex == m_PreviewStepIndex)
                scrollIndex = m_ContentList.size();

            m_ContentList.add( entry );
            m_ContentList.add( new ListViewAdapter.SpacingListItemView.Item( 5 ) );
        }

        m_ContentList.add( new ListViewAdapter.SpacingListItemView.Item( 20 ) );
        m_ContentList.add( new ButtonListItemView.Item( "Preview Route", 24, 0xffffffff, 0xff0180b3 ) );
        m_ContentList.add( new ListViewAdapter.SpacingListItemView.Item( 30 ) );

        m_ListAdaptor.notifyDataSetChanged();
        doLayout();

        // Scrolls two positions above the highlighted entry so the previous step shows too. For
        // example, step 1 at position 5 selects position 3, step 0's entry. Without a highlight,
        // -1 becomes position 0.
        scrollIndex = Math.max( scrollIndex - 2, 0 );
        if (scrollIndex >= 0)
            m_ListView.setSelection( scrollIndex );
    }

    @Override
    protected void onEntry(View view)
    {
        EntryListItemView itemView = ((view != null) && (view instanceof EntryListItemView)) ?
            (EntryListItemView)view : null;
        // A tap on anything but an entry row with an Integer tag clears the highlight to -1.
        m_PreviewStepIndex = (itemView != null) && (itemView.getTag() != null) && (itemView.getTag() instanceof Integer) ?
            (Integer)itemView.getTag() : -1;

        // The item data is updated so rebound rows keep the selection.
        for (int i = 0; i < m_ContentList.size(); i++)
        {
            Object listItem = m_ContentList.get( i );
            if (listItem instanceof EntryListItemView.Item)
            {
                EntryListItemView.Item item = (EntryListItemView.Item)listItem;
                Object itemTag = item.m_Tag;
                int stepIndex = (itemTag instanceof Integer) ? (Integer)itemTag : -1;
                item.m_BackColor = (m_PreviewStepIndex == stepIndex) ? 0xffc0c0c0 : 0xffffffff;
            }
        }

        // Rows currently attached to the list are recoloured here.
        for (int i = 0; i < m_ListView.getChildCount(); i++)
        {
            View listItemView = m_ListView.getChildAt( i );
            if ((listItemView != null) && (listItemView instanceof EntryListItemView))
            {
                EntryListItemView liv = (EntryListItemView)listItemView;
                int stepIndex = (liv.getTag() != null) && (liv.getTag() instanceof Integer) ?
                    (Integer)liv.getTag() : -1;
                liv.setBackColor( (m_PreviewStepIndex == stepIndex) ? 0xffc0c0c0 : 0xffffffff );
            }
        }

        // The listener is told after both recolouring passes, so popping this panel inside onStep
        // leaves no pass unfinished.
        if (m_Listener != null)
            m_Listener.onStep( this );
    }

}
