/*
 * Draws a row with a left icon, a title and a right icon, where the left icon and the title switch
 * between an on and an off variant. setData reads the on/off icon URLs and the on/off texts from
 * the "left_icon" and "title" JSON objects. activate and setMode both call updateContent, which
 * builds a metadata map with "left_icon_url" and "title_value" and passes it to all three children
 * through applyMetaData. A text of "@custom" is replaced by customOnText or customOffText, which
 * subclasses can set. setData has to run before activate or setMode, or the URLs and texts are
 * still null.
 */
package com.cynetor.vncore.ui.controls.widgets;

import android.content.Context;

import com.cynetor.vncore.utils.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ChecklistWidget extends Widget {
    public enum MODE {
        ON,
        OFF
    }

    protected ImageWidget leftImageWidget;
    protected TextWidget titleWidget;
    protected ImageWidget rightImageWidget;
    protected String customOnText;
    protected String customOffText;
    protected String onTxt;
    protected String offTxt;

    private MODE mode = MODE.OFF;
    private String offUrl;
    private String onUrl;

    public ChecklistWidget(Context context) {
        super(context);
        m_BackView = Utils.Layer.create(this);
        leftImageWidget = new ImageWidget(context);
        addView(leftImageWidget);

        titleWidget = new TextWidget(context);
        addView(titleWidget);

        rightImageWidget = new ImageWidget(context);
        addView(rightImageWidget);
    }

    @Override
    protected void layoutInFrame(int x, int y, int w, int h) {
        // The background layer covers the whole frame, behind the three children.
        m_BackView.layout(x, y, x + w, y + h);

        int gutterX = x;

        leftImageWidget.measure(0, 0);
        int lW = leftImageWidget.getMeasuredWidth();
        int lH = leftImageWidget.getMeasuredHeight();
        // The vertical offset is worked out from h alone, so each image is centred within 0..h
        // whatever y is.
        int leftY = h / 2 - lH / 2;
        leftImageWidget.layout(x, leftY, x + lW, leftY + lH);

        rightImageWidget.measure(0, 0);
        int rW = rightImageWidget.getMeasuredWidth();
        int rH = rightImageWidget.getMeasuredHeight();
        int rightY = h / 2 - rH / 2;
        int rX = x + w - rW;
        rightImageWidget.layout(rX, rightY, rX + rW, rightY + rH);

        // gutterX equals x, so the title starts after the left image plus that gap; for example,
        // x=10 and lW=40 give titleX=60.
        int titleX = x + lW + gutterX;
        // The title width is capped at what is left between the two images and the gap, and a
        // height spec of 0 means UNSPECIFIED.
        titleWidget.measure(MeasureSpec.makeMeasureSpec(w - lW - rW - gutterX, MeasureSpec.AT_MOST), 0);
        int tW = titleWidget.getMeasuredWidth();
        int tH = titleWidget.getMeasuredHeight();
        int titleY = h / 2 - tH / 2;
        titleWidget.layout(titleX, titleY, titleX + tW, titleY + tH);
    }

    @Override
    public void activate() {
        super.activate();

        updateContent();
    }

    @Override
    public void deactivate() {
        super.deactivate();
    }

    @Override
    public void setData(JSONObject content, String env_base_url, double widgetBaseWidth,
                        double widgetBaseHeight, ActionListener listener) {

        super.setData(content, env_base_url, widgetBaseWidth, widgetBaseHeight, listener);

        JSONObject leftIcon = content.optJSONObject("left_icon");
        if (leftIcon != null) {
            offUrl = leftIcon.optString("off_url");
            onUrl = leftIcon.optString("on_url");

            leftImageWidget.setData(leftIcon, env_base_url, widgetBaseWidth, widgetBaseHeight, listener);
            leftImageWidget.update();
        }

        JSONObject title = content.optJSONObject("title");
        if (title != null) {
            onTxt = title.optString("on_text");
            offTxt = title.optString("off_text");

            titleWidget.setData(title, env_base_url, widgetBaseWidth, widgetBaseHeight, listener);
        }

        JSONObject rightIcon = content.optJSONObject("right_icon");
        if (rightIcon != null) {
            rightImageWidget.setData(rightIcon, env_base_url, widgetBaseWidth, widgetBaseHeight, listener);
            rightImageWidget.update();
        }
    }

    @Override
    public void applyMetaData(Map<String, Object> metaData) {
        if (leftImageWidget != null) leftImageWidget.applyMetaData(metaData);
        if (titleWidget != null) titleWidget.applyMetaData(metaData);
        if (rightImageWidget != null) rightImageWidget.applyMetaData(metaData);
    }

    /**
     * Switching mode pushes the new icon and text to the children at once.
     */
    public void setMode(MODE mode) {
        this.mode = mode;
        updateContent();
    }

    protected void updateContent() {
        Map<String, Object> metaData = new HashMap<String, Object>();

        // org.json's optString returns an empty string rather than null for a missing key, so the
        // null case only comes up before setData has read a title; "@custom" is swapped only once
        // a custom text exists.
        if (onTxt == null || (onTxt.equals("@custom") && customOnText != null))
            onTxt = customOnText;

        if (offTxt == null || (offTxt.equals("@custom") && customOffText != null))
            offTxt = customOffText;

        metaData.put("left_icon_url", mode == MODE.ON ? onUrl : offUrl);
        // If "@custom" was not swapped earlier because the custom text was still null, this picks
        // the custom text directly, so the title gets null.
        metaData.put("title_value", mode == MODE.ON ? (Utils.Str.equals(onTxt, "@custom") ? customOnText : onTxt) : (Utils.Str.equals(offTxt, "@custom") ? customOffText : offTxt));

        applyMetaData(metaData);
    }
}
