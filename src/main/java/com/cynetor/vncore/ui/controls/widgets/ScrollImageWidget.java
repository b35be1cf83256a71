/*
 * Shows one remote image in a pinch-zoomable TouchImageView that fills the widget's frame, with
 * zoom limited to 1x through 4x. setData records the image address, a starting zoom and a scroll
 * position from the content JSON. activate must run after setData: it looks the address up in the
 * shared image cache, or else fetches it through the Volley ImageLoader, and then applies the
 * stored zoom and position. While the image is zoomed, touches are kept from the enclosing list so
 * that drags pan the image.
 */
package com.cynetor.vncore.ui.controls.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.cynetor.vncore.data.Configs;
import com.cynetor.vncore.data.http.Requests;
import com.cynetor.vncore.ui.controls.TouchImageView;
import com.cynetor.vncore.ui.core.ListViewAdapter;

import org.json.JSONObject;

public class ScrollImageWidget extends Widget implements ListViewAdapter.ListItemInterface {

    private String url;
    private double posX;
    private double posY;
    private double zoom;
    private TouchImageView touchImageView;

    /**
     * Zoom bounds for the TouchImageView; MAX_SCALE also scales the stored zoom fraction in
     * setImageBitmap.
     */
    private final int MIN_SCALE = 1;
    private final int MAX_SCALE = 4;

    public ScrollImageWidget(Context context) {
        super(context);
        touchImageView = new TouchImageView(context);
        touchImageView.setMinZoom(MIN_SCALE);
        touchImageView.setMaxZoom(MAX_SCALE);
        touchImageView.setScaleType(ImageView.ScaleType.FIT_START);
        addView(touchImageView);
    }

    @Override
    protected void layoutInFrame(int x, int y, int w, int h) {
        touchImageView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
        int tW = touchImageView.getMeasuredWidth();
        int tH = touchImageView.getMeasuredHeight();
        touchImageView.layout(x, y, x + tW, y + tH);
    }

    @Override
    public void setData(JSONObject contentData, String envUrl, double baseWidth, double baseHeight, ActionListener actionListener) {
        super.setData(contentData, envUrl, baseWidth, baseHeight, actionListener);

        if (contentData != null) {
            if (contentData.has("url")) {
                Configs.Config config = Configs.getInstance().getConfig();
                String url = contentData.optString("url");
                // Relative addresses are joined to the configured content base URL, while anything
                // starting with "http" (https included) is used as is.
                if (!url.startsWith("http")) {
                    url = config.getContentBaseUrl() + url;
                }
                this.url = url;
            }
            if (contentData.has("zoom")) {
                zoom = contentData.optDouble("zoom");
            }

            if (contentData.has("scroll-pos")) {
                JSONObject scrollPosData = contentData.optJSONObject("scroll-pos");
                posX = scrollPosData.optDouble("x");
                posY = scrollPosData.optDouble("y");
            }
        }
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public void update(ListViewAdapter.BaseDataType data) {
    }

    @Override
    public void activate() {
        Bitmap bm = Requests.getInstance().getImageCache().getBitmap(url);
        // On a cache miss the loader fetches the image. Volley can call onResponse first with an
        // empty container while the request is pending, so only a real bitmap is applied.
        if (bm == null) {
            Requests.getInstance().getImageLoader().get(url, new ImageLoader.ImageListener() {
                @Override
                public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                    if (response != null && response.getBitmap() != null) {
                        setImageBitmap(response.getBitmap());
                    }
                }

                @Override
                public void onErrorResponse(VolleyError error) {

                }
            });
        } else {
            setImageBitmap(bm);
        }
    }

    private void setImageBitmap(Bitmap bm) {
        touchImageView.setImageBitmap(bm);
        // A nonzero zoom is a fraction of MAX_SCALE, so 0.5 gives 2x; 0, the value when "zoom" is
        // absent, gives 1x.
        float f = zoom != 0 ? (float)(zoom * MAX_SCALE) : 1;
        // The pixel scroll position becomes a fraction of the widget size, e.g. posX 150 on a 300
        // px wide widget gives focusX 0.5, so the widget should be laid out before the bitmap
        // arrives.
        float focusX = (float)(posX / (double)getWidth());
        float focusY = (float)(posY / (double)getHeight());
        touchImageView.setZoom(f, focusX, focusY);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Avoid parent list interception.
        if (touchImageView.isZoomed()) {
            // Keeps the parent from intercepting the rest of this gesture, so the drag pans the
            // zoomed image.
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return super.dispatchTouchEvent(ev);
    }

}
