/*
 * Shows a parking lot's map as a zoomable image below a header bar titled with the lot name, or a
 * default title when there is no name. The image URL is passed in, built from the configured
 * content base URL and the lot name, or left null. Each constructor sets the name and URL before
 * calling create, which builds both child views; activate then loads the image and lays them out.
 */
package com.cynetor.vntickets.ui;

import android.content.Context;

import com.cynetor.vncore.data.Configs;
import com.cynetor.vncore.ui.controls.ZoomableImageControl;
import com.cynetor.vncore.ui.core.ContentPanel;
import com.cynetor.vncore.utils.Screen;

public class ParkingLotPanel extends ContentPanel
{
    public ParkingLotPanel(Context context)
    {
        super(context);

        // m_Name stays null here, so the header shows the default title.
        m_ImageUrl = null;

        create();
    }

    public ParkingLotPanel(Context context, String lotName)
    {
        super(context);

        m_Name = lotName;

        String baseUrl = null;

        if (Configs.getInstance() != null) {
            Configs.Config config = Configs.getInstance().getConfig();

            if (config != null) {
                baseUrl = config.getContentBaseUrl();
            }
        }

        // Map image file names use the lower-cased lot name with spaces as underscores; "blue rv" is stored as "blu rv"
        if ((lotName != null) && (baseUrl != null)) {
            m_ImageUrl = baseUrl + "parking_map_" + ((lotName.equalsIgnoreCase("blue rv") == true) ? "blu rv" : lotName).replace(" ", "_") + ".webp";
            // The whole URL is lower-cased, the base URL included; "Blue RV" becomes baseUrl +
            // "parking_map_blu_rv.webp".
            m_ImageUrl = m_ImageUrl.toLowerCase();
        } else {
            m_ImageUrl = null;
        }

        create();
    }

    public ParkingLotPanel(Context context, String lotName, String imageUrl)
    {
        super(context);

        m_Name = lotName;
        m_ImageUrl = imageUrl;

        create();
    }

    protected void create()
    {
        setBackgroundColor(m_BackgroundColor);

        m_HeaderBar = HeaderBar.create(this, (m_Name != null) ? m_Name : "Parking Lot Directions");

        m_ImageControl = new ZoomableImageControl(getContext());
        addView(m_ImageControl);
    }

    @Override
    public void activate()
    {
        super.activate();

        // The image is loaded on each activation rather than at construction.
        m_ImageControl.update(m_ImageUrl);

        doLayout(getWidth(), getHeight());
    }

    @Override
    public void deactivate()
    {
        super.deactivate();
    }

    @Override
    protected void doLayout(int width, int height)
    {
        int w = width;
        int h = height;
        int x = 0;
        int y = 0;

        int barHeight = Screen.ddpY(m_HeaderBar.m_ContentHeight);
        m_HeaderBar.layout(x, y, x + w, y + barHeight);
        y += barHeight;

        // Clamped so a header taller than the panel leaves a zero-height image instead of a
        // negative one.
        h = Math.max(h - barHeight, 0);

        int cw = w;
        int ch = h;

        m_ImageControl.measure(MeasureSpec.makeMeasureSpec(cw, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(ch, MeasureSpec.EXACTLY));
        m_ImageControl.layout(x, y, x + cw, y + ch);
    }

    protected String m_Name;
    protected String m_ImageUrl;
    protected ZoomableImageControl m_ImageControl;
}
