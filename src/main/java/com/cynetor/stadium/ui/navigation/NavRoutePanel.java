/*
 * Shows a navigation route on a shared Google map and lets the user step through its legs one at a
 * time. activate borrows the map view from the hosting context, puts it behind the panel content
 * and asks for the map. onPanelDidPush and the map-ready callback both call initMapView, which
 * only draws once both the map and the route are present. initMapView draws markers, one polyline
 * per step and the destination perimeter. setPreviewStepIndex drives the step layer along the top,
 * the highlighted polyline, the step markers and the camera. deactivate releases the map so the
 * next panel can take it.
 */
package com.cynetor.stadium.ui.navigation;

import android.content.Context;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.cynetor.stadium.R;
import com.cynetor.vncore.data.Navigation;
import com.cynetor.vncore.ui.controls.ImageButtonControl;
import com.cynetor.vncore.ui.core.BaseView;
import com.cynetor.vncore.ui.core.ContentPanel;
import com.cynetor.vncore.ui.core.UIGoogleMapDispatcher;
import com.cynetor.vncore.utils.Font;
import com.cynetor.vncore.utils.Screen;
import com.cynetor.vncore.utils.Utils;

import java.util.ArrayList;

public class NavRoutePanel
    extends NavPanel
{
    /**
     * Route whose steps are drawn and previewed; the map stays empty while it is null.
     */
    protected Navigation.Route          m_Route;
    /**
     * Spec whose destination supplies the perimeter polygon; initMapView draws nothing while it is
     * null.
     */
    protected Navigation.RouteSpec      m_RouteSpec;

    protected MapView                   m_MapView;
    protected GoogleMap                 m_GoogleMap;
    /**
     * Index of the step shown in the step layer, or -1 when no step is previewed; values outside
     * the step range behave like -1.
     */
    protected int                       m_PreviewStepIndex = -1;

    protected Marker                    m_OriginMarker;
    protected Marker                    m_DestinationMarker;
    protected Marker                    m_StepBeginMarker;
    protected Marker                    m_StepEndMarker;
    protected Polygon                   m_DestinationPolygon;
    /**
     * Holds one polyline per route step, in step order, so a step index also indexes this list.
     */
    protected ArrayList<Polyline>       m_StepPolylines = new ArrayList<>();

    protected BaseView                  m_StepLayer;
    protected View                      m_StepBorder;
    protected TextView                  m_StepTitle;
    protected TextView                  m_StepDetail;
    protected ImageButtonControl        m_PrevStepButton;
    protected ImageButtonControl        m_NextStepButton;


    public NavRoutePanel(Context context)
    {
        // The header bar's menu button opens the step list panel.
        super(context);

        ((ContentPanel.WidgetHeaderBar)m_HeaderBar).menuBtnListener = m_StepDetailsListener;

        // The step layer is created here but sized in doLayoutContent; it collapses to zero size
        // until a step is previewed.
        m_StepLayer = BaseView.create( this, 0x80ffffff );
        m_StepBorder = Utils.Layer.create( m_StepLayer, 0xff777777 );

        m_StepTitle = Utils.Label.create( m_StepLayer, "", 24, 0xff191919,
                Font.Style.Book, Gravity.CENTER_HORIZONTAL, true );
        m_StepDetail = Utils.Label.create( m_StepLayer, "", 20, 0xff7f7f7f,
                Font.Style.Book, Gravity.CENTER_HORIZONTAL, true );

        m_PrevStepButton = ImageButtonControl.create( m_StepLayer, R.drawable.prev_indicator_g_10x27,
                m_StepPrevListener );
        m_NextStepButton = ImageButtonControl.create( m_StepLayer, R.drawable.next_indicator_g_10x27,
                m_StepNextListener );
    }

    public NavRoutePanel(Context context, Navigation.Route route, Navigation.RouteSpec spec)
    {
        this( context );
        m_Route = route;
        m_RouteSpec = spec;
    }

    @Override
    protected void doLayoutContent(int x, int y, int w, int h)
    {
        super.doLayoutContent( x, y, w, h );

        // The borrowed map fills the whole content area, behind the step layer.
        if (m_MapView != null)
        {
            m_MapView.measure( View.MeasureSpec.makeMeasureSpec( w, View.MeasureSpec.EXACTLY ),
                    View.MeasureSpec.makeMeasureSpec( h, View.MeasureSpec.EXACTLY ) );
            m_MapView.layout( 0, 0, w, h );
        }

        if (m_PreviewStepIndex >= 0)
        {
            int buttonSize = Screen.ddpY( 60 );
            int gutterY = Screen.ddpY( 5 );

            // Text gets the width left between the two square buttons, clamped at zero on narrow
            // panels.
            int textW = Math.max( w - (buttonSize * 2), 0 );

            // A height spec of 0 is UNSPECIFIED, so the label takes the height its wrapped text
            // needs within textW.
            m_StepTitle.measure( View.MeasureSpec.makeMeasureSpec( textW, View.MeasureSpec.AT_MOST ), 0 );
            int titleH = m_StepTitle.getMeasuredHeight();
            int titleW = m_StepTitle.getMeasuredWidth();

            m_StepDetail.measure( View.MeasureSpec.makeMeasureSpec( textW, View.MeasureSpec.AT_MOST ), 0 );
            int detailH = m_StepDetail.getMeasuredHeight();
            int detailW = m_StepDetail.getMeasuredWidth();

            int textH = titleH + detailH;
            if ((titleH > 0) && (detailH > 0))
                textH += gutterY;

            // At a scale of 1, a 30 px title and 20 px detail give textH 30+5+20=55. stepH is
            // max(55,60)+10=70, then raised to the 95 minimum. The buttons sit at (95-60)/2=17 and
            // the text starts at (95-55)/2=20.
            int stepH = Math.max( textH, buttonSize ) + gutterY + gutterY;
            stepH = Math.max( stepH, Screen.ddpY( 95 ) );

            int ix;
            int iy;
            int iw;
            int ih;

            ix = x;
            iy = y;

            iw = w;
            ih = stepH;

            m_StepLayer.layout( ix, iy, ix + iw, iy + ih );

            // children of the step layer are positioned relative to it
            ix = 0;
            iy = 0;

            iw = w;
            ih = Screen.ddpY( 1 );

            int borderY = iy + stepH - ih;
            m_StepBorder.layout( ix, borderY, ix + iw, borderY + ih );

            ix += 0;
            // Both buttons are centred vertically in the strip; the prev button sits at the left
            // edge and the next button at the right.
            iy += (stepH - buttonSize) / 2;
            m_PrevStepButton.layout( ix, iy, ix + buttonSize, iy + buttonSize );

            ix = w - buttonSize;
            m_NextStepButton.layout( ix, iy, ix + buttonSize, iy + buttonSize );

            ix = buttonSize;
            iy = (stepH - textH) / 2;
            iw = Math.max( w - buttonSize - buttonSize, 0 );

            // Title and detail are each centred horizontally within the gap between the buttons,
            // using their own measured widths.
            ix += (iw - titleW) / 2;
            m_StepTitle.layout( ix, iy, ix + titleW, iy + titleH );

            iy += titleH;
            if ((titleH > 0) && (detailH > 0))
                iy += gutterY;
            ix = buttonSize + ((iw - detailW) / 2);
            m_StepDetail.layout( ix, iy, ix + detailW, iy + detailH );

            iy += detailH;
        }
        else
        {
            // With no step previewed the layer gets zero size, so it takes no space over the map.
            m_StepLayer.layout( x, y, x, y );
        }
    }

    @Override
    public void activate()
    {
        super.activate();

        Context context = getContext();
        // Only a context that implements UIGoogleMapDispatcher can lend a map view; otherwise no
        // map is shown.
        if ((context != null) && (context instanceof UIGoogleMapDispatcher))
            m_MapView = ((UIGoogleMapDispatcher) context).getGoogleMapView();

        if (m_MapView != null)
        {
            // Removing first means the view is never added to this layer twice; index 0 places it
            // beneath the other content children.
            m_ContentLayer.removeView( m_MapView );
            m_ContentLayer.addView( m_MapView, 0 );

            m_MapView.setVisibility( View.VISIBLE );

            try
            {
                // The map arrives asynchronously; overlays asked for before it are drawn then.
                m_MapView.getMapAsync( new OnMapReadyCallback() {
                    public void onMapReady(GoogleMap map) {
                        // Overlays are drawn only if the panel is still active and the route has
                        // steps, because deactivate may have run before the map arrived.
                        m_GoogleMap = map;
                        m_GoogleMap.setMapType( GoogleMap.MAP_TYPE_NORMAL );
                        if (activated() && (m_Route != null) && (m_Route.getSteps() != null))
                            initMapView();
                    }
                });
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }

            doLayout();
        }
    }

    @Override
    public void deactivate()
    {
        super.deactivate();

        if (m_MapView != null)
        {
            // Clearing before detaching removes this panel's markers and shapes from the shared
            // map.
            clearMapView();

            m_MapView.setVisibility( View.GONE );
            m_ContentLayer.removeView( m_MapView );

            // Nulling both fields turns later map calls into no-ops until activate runs again.
            m_MapView = null;
            m_GoogleMap = null;
        }
    }

    @Override
    public void onPanelDidPush()
    {
        super.onPanelDidPush();

        // The map may already be ready here; if not, the map-ready callback draws the overlays
        // later.
        if ((m_Route != null) && (m_Route.getSteps() != null))
            initMapView();
    }

    /**
     * Callers must make sure the route's steps list is non-null, because the loop below reads it
     * without a check.
     */
    protected void initMapView()
    {
        if ((m_GoogleMap != null) && (m_Route != null) && (m_RouteSpec != null))
        {
            // Clearing first lets this run twice, from push and from map-ready, without
            // duplicating overlays.
            clearMapView();
            if (m_Route.getStartLocation() != null)
            {
                m_OriginMarker = m_GoogleMap.addMarker(new MarkerOptions()
                        .position( m_Route.getStartLocation() )
                        .title( m_Route.getStartAddress() )
                        .icon( BitmapDescriptorFactory.fromResource( R.drawable.navigation_marker_origin ) )
                        .anchor( 0.5f, 1.0f ) );
            }

            if (m_Route.getEndLocation() != null)
            {
                m_DestinationMarker = m_GoogleMap.addMarker(new MarkerOptions()
                        .position( m_Route.getEndLocation() )
                        .title( m_Route.getEndAddress() )
                        .icon( BitmapDescriptorFactory.fromResource( R.drawable.navigation_marker_destination ) )
                        .anchor( 0.5f, 1.0f ) );
            }

            LatLng pos = null;
            if (m_Route.getStartLocation() != null)
            {
                pos = m_Route.getStartLocation();
            }
            else if (m_Route.getEndLocation() != null)
            {
                pos = m_Route.getEndLocation();
            }
            // Both step markers start hidden at a route endpoint; setPreviewStepIndex moves them
            // to a step's ends and shows them.
            if (pos != null)
            {
                m_StepBeginMarker = m_GoogleMap.addMarker(new MarkerOptions()
                        .position( pos )
                        .icon( BitmapDescriptorFactory.fromResource( R.drawable.navigation_marker_step ) )
                        .anchor( 0.5f, 1.0f )
                        .visible( false) );

                m_StepEndMarker = m_GoogleMap.addMarker(new MarkerOptions()
                        .position( pos )
                        .icon( BitmapDescriptorFactory.fromResource( R.drawable.navigation_marker_step ) )
                        .anchor( 0.5f, 1.0f )
                        .visible( false) );
            }

            for (Navigation.Step step : m_Route.getSteps())
            {
                PolylineOptions options = new PolylineOptions()
                        .width( Screen.ddpY( 5 ) )
                        .color( 0xff3030ff );
                // A step without points still gets an empty polyline, so the list stays aligned
                // with step indices.
                if (step.getPoints() != null)
                {
                    for (LatLng p : step.getPoints())
                        options.add( p );
                }
                Polyline poly = m_GoogleMap.addPolyline( options );
                m_StepPolylines.add( poly );
            }

            Navigation.LatLngs existingPerimeter = null;
            // The perimeter is drawn only when the spec's destination converts to a Destination
            // that has one.
            Navigation.Destination dest = Navigation.Destination.toDestination( m_RouteSpec.getDestination() );
            if (dest != null)
                existingPerimeter = dest.getPerimeter();

            if (existingPerimeter != null)
            {
                m_DestinationPolygon = m_GoogleMap.addPolygon( new PolygonOptions()
                        .addAll( existingPerimeter )
                        .strokeWidth( Screen.ddpY( 5 ) )
                        .strokeColor( 0xff505050 )
                        .fillColor( 0xfff0f000 ) );
            }
        }

        // Runs even when the map is missing; updateMapCamera checks for the map itself.
        updateMapCamera();
    }

    protected void updateMapCamera()
    {
        if (m_Route != null)
        {
            Navigation.Step step = getCurrentStep();
            // Frames the previewed step if one is selected, otherwise the whole route; no camera
            // move happens when the chosen bounds are null.
            LatLngBounds bounds = (step != null) ? step.getBounds() : m_Route.getBounds();

            if (bounds != null && m_GoogleMap != null)
            {
                CameraUpdate update = CameraUpdateFactory.newLatLngBounds( bounds,
                        Screen.ddpY( (m_PreviewStepIndex >= 0) ? 150 : 50 ) );
                m_GoogleMap.moveCamera( update );
            }
        }
    }

    protected void clearMapView()
    {
        // GoogleMap.clear removes every marker, polyline and polygon, so the references below
        // would be stale; the preview index itself is kept.
        if (m_GoogleMap != null)
            m_GoogleMap.clear();

        m_DestinationPolygon = null;
        m_OriginMarker = null;
        m_DestinationMarker = null;
        m_StepBeginMarker = null;
        m_StepEndMarker = null;
        m_StepPolylines.clear();
    }

    protected int getStepsCount()
    {
        return (m_Route != null) && (m_Route.getSteps() != null) ? m_Route.getSteps().size() : 0;
    }

    /**
     * Returns null for -1, for an index past the last step, and when the route has no steps.
     */
    protected Navigation.Step getCurrentStep()
    {
        return ((m_PreviewStepIndex >= 0) && (m_PreviewStepIndex < getStepsCount())) ?
                m_Route.getSteps().get( m_PreviewStepIndex ) : null;
    }

    protected void setPreviewStepIndex(int index)
    {
        // Setting the same index again does nothing, so the clamped next and prev clicks at either
        // end cause no redraw or camera move.
        if (m_PreviewStepIndex != index)
        {
            // The previously previewed polyline goes back to the normal blue before the new one
            // turns green, so only one step is highlighted. For example, moving from 2 to 3
            // recolours polyline 2 blue and polyline 3 green.
            Polyline prevPoly = ((m_PreviewStepIndex >= 0) && (m_PreviewStepIndex < m_StepPolylines.size())) ?
                    m_StepPolylines.get( m_PreviewStepIndex ) : null;
            if (prevPoly != null)
                prevPoly.setColor( 0xff3030ff );

            m_PreviewStepIndex = index;

            Polyline currPoly = ((m_PreviewStepIndex >= 0) && (m_PreviewStepIndex < m_StepPolylines.size())) ?
                    m_StepPolylines.get( m_PreviewStepIndex ) : null;
            if (currPoly != null)
                currPoly.setColor( 0xff30ff30 );

            Navigation.Step step = getCurrentStep();
            if (step != null)
            {
                if (m_StepBeginMarker != null)
                {
                    m_StepBeginMarker.setPosition( step.getStartLocation() );
                    m_StepBeginMarker.setVisible( true );
                }

                if (m_StepEndMarker != null)
                {
                    m_StepEndMarker.setPosition( step.getEndLocation() );
                    m_StepEndMarker.setVisible( true);
                }

                // Instructions arrive as HTML and are rendered as styled text.
                m_StepTitle.setText( (step.getInstructionsHtml() != null) ?
                        Html.fromHtml( step.getInstructionsHtml() ) : null );
                // Transit details take precedence over the plain step description for the second
                // line.
                m_StepDetail.setText( (step.getTransitDetails() != null) ?
                        step.getTransitDetails().getDescription() : step.getDescription() );

                // Prev shows only after the first step and Next only before the last, e.g. with 5
                // steps, index 4 shows Prev alone.
                m_PrevStepButton.setVisibility( (m_PreviewStepIndex > 0) ? View.VISIBLE : View.INVISIBLE );
                m_NextStepButton.setVisibility( (m_PreviewStepIndex + 1 < getStepsCount()) ? View.VISIBLE:  View.INVISIBLE );
                m_StepBorder.setVisibility( View.VISIBLE );
                m_StepLayer.setVisibility( View.VISIBLE );

                doLayout();
            }
            else
            {
                // Any index with no matching step hides the markers, clears the texts and hides
                // the whole step layer.
                if (m_StepBeginMarker != null)
                    m_StepBeginMarker.setVisible( false );
                if (m_StepEndMarker != null)
                    m_StepEndMarker.setVisible( false);

                m_StepTitle.setText( null );
                m_StepDetail.setText( null );

                m_PrevStepButton.setVisibility( View.INVISIBLE );
                m_NextStepButton.setVisibility( View.INVISIBLE );
                m_StepBorder.setVisibility( View.INVISIBLE );
                m_StepLayer.setVisibility( View.INVISIBLE );
            }

            updateMapCamera();
        }
    }

    protected View.OnClickListener m_StepDetailsListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            // The list opens with the current preview index highlighted and reports the user's
            // pick back through m_StepsPanelListener.
            pushContentPanel( new NavRouteStepsPanel( getContext(), m_Route, m_PreviewStepIndex,
                    m_StepsPanelListener )  );
        }
    };

    protected View.OnClickListener m_StepNextListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view )
        {
            // Clamped to the last step, e.g. index 4 of 5 steps stays 4. A route with no steps
            // gives -1, which hides the step layer.
            setPreviewStepIndex( Math.min( m_PreviewStepIndex + 1, getStepsCount() - 1 ) );
        }
    };

    protected View.OnClickListener m_StepPrevListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view )
        {
            // Clamped at the first step; from -1 this moves to step 0.
            setPreviewStepIndex( Math.max( m_PreviewStepIndex - 1, 0 ) );
        }
    };

    protected NavRouteStepsPanel.Listener m_StepsPanelListener = new NavRouteStepsPanel.Listener()
    {
        @Override
        public void onStep(NavRouteStepsPanel panel)
        {
            // Adopts the step picked in the list, then closes the list panel to return to the map.
            setPreviewStepIndex( panel.getPreviewStepIndex() );
            panel.popContentPanel();
        }
    };

}
