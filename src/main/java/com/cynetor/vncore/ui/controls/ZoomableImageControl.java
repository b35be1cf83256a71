/*
 * Shows a network image inside a TouchImageView. update(url) cancels any pending ImageLoader
 * request, clears the image, shows the spinner and starts a new load. The listener shows the
 * bitmap, resets the zoom and hides the spinner only if the response's URL is still m_Url, so a
 * late response for an old URL is ignored. showProgress adds and removes the spinner child, and
 * doLayout fills the view with the image and centres the spinner.
 */
package com.cynetor.vncore.ui.controls;

import android.content.Context;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.cynetor.vncore.data.http.Requests;
import com.cynetor.vncore.ui.core.BaseView;

/**
 * A network image that can be pinch-zoomed (up to 4x) and panned, such as a parking lot map. A
 * spinner shows while the image loads.
 */
public class ZoomableImageControl extends BaseView {

    private static final float MAX_ZOOM = 4;

    private final TouchImageView m_ImageView;
    private ProgressBar m_ProgressBar;
    private ImageLoader.ImageContainer m_Request;
    private String m_Url;
    /**
     * True only once a bitmap for m_Url has arrived, so a pending or failed load of the same URL
     * is requested again.
     */
    private boolean m_Loaded;

    public ZoomableImageControl(Context context) {
        super(context);
        m_ImageView = new TouchImageView(context);
        m_ImageView.setMinZoom(1);
        m_ImageView.setMaxZoom(MAX_ZOOM);
        m_ImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(m_ImageView);
    }

    /**
     * Loads the image at url, unless that image is already shown. A null url clears the image.
     */
    public void update(String url) {
        // Calling update("a") twice while "a" is still loading restarts the request.
        if (m_Loaded && url != null && url.equals(m_Url))
            return;
        if (m_Request != null)
            m_Request.cancelRequest();
        m_Request = null;
        m_Url = url;
        m_Loaded = false;
        m_ImageView.setImageBitmap(null);
        // An empty string is treated like null.
        if (url == null || url.length() == 0) {
            showProgress(false);
            return;
        }
        showProgress(true);
        m_Request = Requests.getInstance().getImageLoader().get(url, new ImageLoader.ImageListener() {
            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                // An immediate call without a bitmap only means the request has started.
                if (response.getBitmap() != null && response.getRequestUrl().equals(m_Url)) {
                    m_Loaded = true;
                    m_ImageView.setImageBitmap(response.getBitmap());
                    // Zoom 1 with focus 0.5, 0.5 shows the whole fitted image, centred.
                    m_ImageView.setZoom(1, 0.5f, 0.5f);
                    showProgress(false);
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                // The image stays empty and m_Loaded stays false, so the next update with the same
                // URL retries.
                showProgress(false);
            }
        });
    }

    private void showProgress(boolean show) {
        if (show && m_ProgressBar == null) {
            addView(m_ProgressBar = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleSmall));
            doLayout();
        } else if (!show && m_ProgressBar != null) {
            removeView(m_ProgressBar);
            m_ProgressBar = null;
        }
    }

    @Override
    protected void doLayout(int contentWidth, int contentHeight) {
        m_ImageView.layout(0, 0, contentWidth, contentHeight);
        if (m_ProgressBar != null) {
            // measure(0, 0) passes UNSPECIFIED both ways, so the spinner takes its natural size:
            // in 400x300 content, a 48x48 spinner lands at 176, 126.
            m_ProgressBar.measure(0, 0);
            int w = m_ProgressBar.getMeasuredWidth();
            int h = m_ProgressBar.getMeasuredHeight();
            int x = (contentWidth - w) / 2;
            int y = (contentHeight - h) / 2;
            m_ProgressBar.layout(x, y, x + w, y + h);
        }
    }
}
