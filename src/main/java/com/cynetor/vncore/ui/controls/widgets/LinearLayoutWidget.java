/*
 * Stacks child widgets vertically or horizontally with a gutter that scales with the frame, and
 * can draw a gradient layer sized around the stack. setData reads the orientation, alignment,
 * gradient and gutter, then builds the children from "entries". layoutInFrame measures each
 * visible child within the frame and advances a running position by its size plus the gutter.
 * Metadata is forwarded to every child. As a list item it returns itself as the view, and update
 * does nothing.
 */
package com.cynetor.vncore.ui.controls.widgets;

import android.content.Context;
import android.view.View;

import com.cynetor.vncore.data.Configs;
import com.cynetor.vncore.ui.core.ListViewAdapter;
import com.cynetor.vncore.utils.Utils;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class LinearLayoutWidget extends Widget implements ListViewAdapter.ListItemInterface{

    private enum ORIENTATION{
        UNKNOWN,
        VERTICAL,
        HORIZONTAL,
    }
    private enum ALIGNMENT{
        FAR,
        NEAR
    }

    /**
     * orientation stays UNKNOWN until setData reads a known value; in that state no child is
     * placed and the gradient gets zero size.
     */
    private ORIENTATION orientation = ORIENTATION.UNKNOWN;
    private ALIGNMENT alignment = ALIGNMENT.NEAR;
    private int innerGutter;
    /**
     * The gradient layer is created in the field initializer, before the constructor body runs.
     */
    private View gradientLayer = Utils.Layer.create(this);

    public LinearLayoutWidget(Context context) {
        super(context);
    }

    @Override
    protected void layoutInFrame(int x, int y, int w, int h) {

        int grX = 0, grY = 0, grW = 0, grH = 0;

        if(orientation == ORIENTATION.VERTICAL){
            // The gutter is innerGutter scaled by h relative to baseHeight.
            int hh = (int) (h*(innerGutter/baseHeight));
            grX = 0;
            grW = w;

            // With NEAR alignment children go top-down from y plus one gutter, and grY ends at the
            // bottom edge of the last visible child.
            if(alignment == ALIGNMENT.NEAR) {
                int startingY = y + hh;
                for (Widget widget : widgets) {
                    if (widget.getVisibility() == View.VISIBLE) {
                        int topBottom = layoutVerticalWidget(widget, x, startingY, w, h);
                        grY = startingY + topBottom;
                        startingY = grY + hh;
                    }
                }
            }else{
                // With FAR alignment children are walked in reverse from the bottom, so the first
                // entry ends nearest the top; startingY is each child's bottom edge, and grY ends
                // at the top edge of the topmost visible child.
                int startingY = y + h - hh;
                for(int i=widgets.size()-1;i>=0;i--) {
                    Widget widget =  widgets.get(i);
                    if (widget.getVisibility() == View.VISIBLE) {
                        int topBottom = layoutVerticalWidget(widget, x, startingY, w, h);
                        grY = startingY - topBottom;
                        startingY = grY - hh;
                    }
                }
            }

            // The gradient height runs from grY to h.
            grH = h - grY;

        }else if(orientation == ORIENTATION.HORIZONTAL){

            // Horizontally the gutter scales with w and baseWidth, every child is top-aligned at
            // y, and grW starts at one gutter and grows by each child's width plus a gutter.
            int ww = (int) (w*(innerGutter/baseWidth));
            int startingX = x + ww;

            grX = grY = 0;
            grW = startingX;
            grH = h;

            for (Widget widget : widgets) {
                if (widget.getVisibility() == View.VISIBLE) {
                    widget.setParentSize(w, h);
                    widget.measure(
                            MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST),
                            MeasureSpec.makeMeasureSpec(h, MeasureSpec.AT_MOST));

                    int width = widget.getMeasuredWidth();
                    int hei = widget.getMeasuredHeight();

                    widget.layout(startingX, y, startingX + width, y + hei);

                    grW += width + ww;
                    startingX += width + ww;
                }
            }
        }

        if(gradientLayer.getVisibility() == View.VISIBLE) {
            gradientLayer.layout(grX, grY, grX + grW, grY + grH);
        }
    }

    /**
     * Returns the child's measured height; under FAR alignment y is taken as the bottom edge and
     * moved up by that height.
     */
    private int layoutVerticalWidget(Widget widget, int x, int y, int w, int h){
        widget.setParentSize(w, h);
        widget.measure(
                MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(h, MeasureSpec.AT_MOST));

        int width = widget.getMeasuredWidth();
        int hei = widget.getMeasuredHeight();

        if(alignment == ALIGNMENT.FAR){
            y -= hei;
        }

        widget.layout(x, y, x + width, y + hei);
        return hei;
    }


    @Override
    public void setData(JSONObject content, String env_base_url, double widgetBaseWidth,
                        double widgetBaseHeight, ActionListener listener) {
        super.setData(content, env_base_url, widgetBaseWidth, widgetBaseHeight, listener);

        Configs.Config config = Configs.getInstance().getConfig();
        String contentUrl = config != null ? config.getContentBaseUrl() : null;

        String ort = content.optString("orientation");
        // Missing or unrecognised values leave the current orientation unchanged, and the same
        // goes for alignment below.
        if(ort != null){
            if(ort.equals("horizontal")){
                orientation = ORIENTATION.HORIZONTAL;
            }else if(ort.equals("vertical")){
                orientation = ORIENTATION.VERTICAL;
            }
        }

        String aln = content.optString("alignment");
        if(aln != null){
            if(aln.equals("far")){
                alignment = ALIGNMENT.FAR;
            }else if(aln.equals("near")){
                alignment = ALIGNMENT.NEAR;
            }
        }

        JSONObject gradient = content.optJSONObject("bg-gradient");

        // Without "bg-gradient" the layer is GONE, and layoutInFrame then skips it.
        if(gradient != null){
            WidgetHelper.setGradient(gradientLayer, gradient);
            gradientLayer.setVisibility(View.VISIBLE);
        }else{
            gradientLayer.setVisibility(View.GONE);
        }

        int ig = content.optInt("inner-gutter");
        // A missing, zero or negative gutter becomes 10 base units.
        innerGutter = ig > 0 ? ig : 10;

        JSONArray array = content.optJSONArray("entries");
        if(array != null && array.length() > 0){
            for(int i = 0; i < array.length();++i){
                JSONObject widget = array.optJSONObject(i);
                if(widget != null){
                    // Children get this call's base size and listener, and the content base URL
                    // from Configs.
                    Widget entry = WidgetHelper.createWidget(getContext(), widgetBaseWidth, widgetBaseHeight, widget, contentUrl, listener);
                    if(entry != null) {
                        widgets.add(entry);
                        addView(entry);
                    }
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

    @Override
    public View getView() {
        return this;
    }

    @Override
    public void update(ListViewAdapter.BaseDataType item) {

    }
}
