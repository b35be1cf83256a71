/*
 * Positions child widgets absolutely inside a frame whose height follows a base aspect ratio.
 * setData reads "base-size" into baseWidth/baseHeight and builds children from the "content"
 * array. Each visible child is measured within the frame and placed at its own x/y ratio of the
 * frame size. Metadata is forwarded to every child.
 */
package com.cynetor.vncore.ui.controls.widgets;

import android.content.Context;

import com.cynetor.vncore.data.Configs;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class FrameWidget extends Widget {

    public FrameWidget(Context context) {
        super(context);
    }


    @Override
    protected void layoutInFrame(int x, int y, int w, int h) {
        // Children that are not visible are skipped and keep their previous bounds.
        for(Widget widget : widgets){
            if(widget.getVisibility() == VISIBLE) {
                widget.setParentSize(w, h);
                widget.measure(
                        MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST),
                        MeasureSpec.makeMeasureSpec(h, MeasureSpec.AT_MOST));
                int ww = widget.getMeasuredWidth();
                int hh = widget.getMeasuredHeight();

                // The child's ratios scale with the frame; for example, an x ratio of 0.25 with
                // w=400 and x=0 gives left=100.
                int left = x + (int) (widget.getXPosRatio() * w);
                int top = y + (int) (widget.getYPosRatio() * h);
                widget.layout(left, top, left + ww, top + hh);
            }

        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int wid = super.getMeasuredWidth();
        super.getMeasuredHeight();

        // The height keeps the base aspect; for example, base 320x180 at a measured width of 640
        // gives scale 2 and height 360. With a zero base width or measured width, scale stays 1
        // and the height is baseHeight.
        double scale = 1.0f;
        if(baseWidth !=0 && wid != 0){
            scale = wid/baseWidth;
        }

        int frameHeight = (int) (baseHeight*scale);
        setMeasuredDimension(wid, frameHeight);

    }


    @Override
    public void setData(JSONObject content, String env_base_url, double widgetBaseWidth,
                        double widgetBaseHeight, ActionListener listener) {
        super.setData(content, env_base_url, widgetBaseWidth, widgetBaseHeight, listener);
        JSONObject size = content.optJSONObject("base-size");
        if(size != null){
            // optInt gives 0 for a missing key.
            this.baseWidth = size.optInt("w");
            this.baseHeight = size.optInt("h");
        }
        JSONArray array = content.optJSONArray("content");
        setEntries(array);
    }

    /**
     * Entries are added to the existing children, and earlier ones are not removed; the content
     * URL comes from Configs, not from setData's env_base_url.
     */
    public void setEntries(JSONArray entries) {
        if(entries == null || entries.length() <= 0){
            return;
        }
        Configs.Config config = Configs.getInstance().getConfig();
        String contentUrl = config != null ? config.getContentBaseUrl() : null;
        for(int i = 0; i < entries.length();i++){
            JSONObject widget = entries.optJSONObject(i);
            if(widget != null){
                // Entries for which createWidget returns null are skipped.
                Widget entry = WidgetHelper.createWidget(getContext(), baseWidth,baseHeight,widget, contentUrl, actionListener);
                if(entry != null) {
                    widgets.add(entry);
                    addView(entry);
                }
            }
        }
    }

    @Override
    public void applyMetaData(Map<String, Object> metaData) {
        for(Widget widget : widgets){
            widget.applyMetaData(metaData);
        }
    }
}
