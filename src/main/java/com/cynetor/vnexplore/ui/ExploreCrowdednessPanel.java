/*
 * Shows a placemark's name, type and line crowdedness on a card centered over a dimmed layer. On
 * activation it searches the POI index for the placemark's id and takes the first hit; update then
 * puts one line per reported crowdedness just above the status label, or fills that label with a
 * no-information message. A tap on the dimmed layer closes the popup. A tap on the directions
 * label also closes it, but first notes the panel below, and that panel is handed the navigation
 * panel only after the popup has popped out.
 */
package com.cynetor.vnexplore.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.valrorio.meridian.editor.Placemark;
import com.cynetor.vncore.data.Environments;
import com.cynetor.vncore.data.http.Requests;
import com.cynetor.vncore.data.stadium.POI;
import com.cynetor.vncore.data.stadium.Stand;
import com.cynetor.vncore.ui.core.ContentPanel;
import com.cynetor.vncore.utils.Drawables;
import com.cynetor.vncore.utils.Font;
import com.cynetor.vncore.utils.Screen;
import com.cynetor.vncore.utils.Utils;
import com.cynetor.vnexplore.R;

/**
 * Popup over the maps showing how crowded a placemark is: the walk-up and express lines of its POI
 * (the search index entry with the placemark's id), with a way on to walking directions. A tap
 * outside the card closes it.
 */
public class ExploreCrowdednessPanel extends ContentPanel implements View.OnClickListener
{
    protected Placemark m_Placemark;
    protected View m_Back;
    protected LinearLayout m_Card;
    protected TextView m_StatusView;
    protected TextView m_DirectionsView;
    protected POI.Request m_Request;
    protected ContentPanel m_DirectionsFrom;

    public ExploreCrowdednessPanel(Context context, Placemark placemark)
    {
        super(context, 0);
        m_Placemark = placemark;

        // The half-transparent layer is added before the card, so it lies beneath it and catches
        // every tap that lands outside the card.
        m_Back = Utils.Layer.create(this, 0x7F000000);
        m_Back.setOnClickListener(this);

        m_Card = new LinearLayout(context);
        m_Card.setOrientation(LinearLayout.VERTICAL);
        m_Card.setPadding(Screen.ddpX(20), Screen.ddpY(15), Screen.ddpX(20), Screen.ddpY(15));
        Drawables.setRounded(m_Card, Color.WHITE, 5);
        // Making the card clickable makes it consume its own taps. Without this they would fall
        // through to the layer behind and close the popup.
        m_Card.setClickable(true);
        addView(m_Card);

        Utils.Label.create(m_Card, placemark.getName(), 24, Color.BLACK, Font.Style.Bold);
        if (placemark.getTypeName() != null)
            Utils.Label.create(m_Card, placemark.getTypeName(), 18, 0xFF7F7F7F, Font.Style.Book);
        // The status label also serves as an anchor: update inserts the crowd lines directly
        // before it.
        m_StatusView = Utils.Label.create(m_Card, "Loading...", 20, 0xFF595959, Font.Style.Book, true);
        m_DirectionsView = Utils.Label.create(m_Card, "Get Directions >", 20, 0xFF0180B3, Font.Style.Book);
        m_DirectionsView.setPadding(0, Screen.ddpY(15), 0, 0);
        m_DirectionsView.setOnClickListener(this);
    }

    @Override
    protected void doLayout(int contentWidth, int contentHeight)
    {
        m_Back.layout(0, 0, contentWidth, contentHeight);

        // The card is inset by a fifteenth of the width on each side and centered vertically,
        // capped at the content height. For example, a width of 1080 gives x 72 and w 936.
        int x = contentWidth / 15;
        int w = contentWidth - 2 * x;
        m_Card.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(contentHeight, MeasureSpec.AT_MOST));
        int h = m_Card.getMeasuredHeight();
        int y = (contentHeight - h) / 2;
        m_Card.layout(x, y, x + w, y + h);
    }

    @Override
    public void activate()
    {
        super.activate();

        Environments.Environment environment = Environments.getInstance() != null ? Environments.getInstance().getEnvironment() : null;
        String id = m_Placemark.getKey() != null ? m_Placemark.getKey().getId() : null;
        // A request that is still pending is left to finish rather than restarted. With no
        // environment, no placemark id or no request queue, the card goes straight to the
        // no-information text.
        if (m_Request == null && environment != null && id != null && Requests.getInstance() != null) {
            m_Request = new POI.Request(new Response.Listener<POI.List>() {
                @Override
                public void onResponse(POI.List response) {
                    m_Request = null;
                    // Only the first hit is used, since the query asks for one. A null or empty
                    // list is treated like no POI.
                    update(response != null && response.size() > 0 ? response.get(0) : null);
                }
            }, String.format("%s?size=1&q=id:%s", environment.getPoiBaseUrl(), id));
            Requests.getInstance().getQueue().add(m_Request);
        } else if (m_Request == null) {
            update(null);
        }
    }

    @Override
    public void deactivate()
    {
        super.deactivate();
        // Cancelling keeps a late response from updating a deactivated panel. Clearing the field
        // lets the next activate fetch again.
        if (m_Request != null)
            m_Request.cancel();
        m_Request = null;
    }

    /** One line per reported crowdedness; a POI reporting none (or no POI) says so. */
    protected void update(POI poi)
    {
        // Crowd lines are the only LinearLayouts in the card, and they sit directly before the
        // status label. Walking back from the label therefore removes lines left by an earlier
        // update, so repeated updates do not stack duplicates. The walk stops at the name and type
        // labels, which are plain TextViews.
        int index = m_Card.indexOfChild(m_StatusView);
        while (index > 0 && m_Card.getChildAt(index - 1) instanceof LinearLayout)
            m_Card.removeViewAt(--index);
        int walkup = poi != null ? poi.getWalkupCrowdedness() : Stand.Crowdedness.Unknown;
        int express = poi != null ? poi.getExpressCrowdedness() : Stand.Crowdedness.Unknown;
        // The index advances after each insert, so walk-up stays above express and both stay above
        // the status label.
        if (walkup != Stand.Crowdedness.Unknown)
            m_Card.addView(createLine("Walk-up: ", walkup), index++);
        if (express != Stand.Crowdedness.Unknown)
            m_Card.addView(createLine("Express: ", express), index++);
        boolean reported = walkup != Stand.Crowdedness.Unknown || express != Stand.Crowdedness.Unknown;
        m_StatusView.setText(reported ? "" : "No crowd information for this place right now.");
        m_StatusView.setVisibility(reported ? GONE : VISIBLE);
        doLayout();
    }

    /** A crowd dot and its words, as the stands list shows them: 1 short, 2 moderate, 3 long. */
    private View createLine(String label, int crowdedness)
    {
        LinearLayout line = new LinearLayout(getContext());
        line.setOrientation(LinearLayout.HORIZONTAL);
        line.setGravity(Gravity.CENTER_VERTICAL);
        line.setPadding(0, Screen.ddpY(8), 0, 0);
        // Any crowdedness other than Red or Yellow falls through to the green dot and the "Short
        // Line" words.
        ImageView dot = Utils.Icon.create(line, crowdedness == Stand.Crowdedness.Red ? R.drawable.crowd_red
                : crowdedness == Stand.Crowdedness.Yellow ? R.drawable.crowd_yellow : R.drawable.crowd_green);
        dot.setPadding(0, 0, Screen.ddpX(8), 0);
        Utils.Label.create(line, label + (crowdedness == Stand.Crowdedness.Red ? "Long Line"
                : crowdedness == Stand.Crowdedness.Yellow ? "Moderate Line" : "Short Line"), 20, 0xFF595959, Font.Style.Book);
        return line;
    }

    @Override
    public void onClick(View v)
    {
        // The top panel is captured now, before closing, because the push has to wait until
        // onPanelDidPopOut.
        if (v == m_DirectionsView)
            m_DirectionsFrom = getContentPanelStack() != null ? getContentPanelStack().getTopPanel() : null;
        if (v == m_DirectionsView || v == m_Back)
            closePopupPanel();
    }

    /** The stack takes a push only once the popup has faded out. */
    @Override
    public void onPanelDidPopOut()
    {
        super.onPanelDidPopOut();
        if (m_DirectionsFrom != null)
            m_DirectionsFrom.pushContentPanel(new ExploreStadiumNavigatePanel(getContext(), null, m_Placemark, ExploreStadiumNavigatePanel.NavigationQuery.All));
        // Clearing it means a later close through the dimmed layer pushes nothing.
        m_DirectionsFrom = null;
    }
}
