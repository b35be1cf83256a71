/*
 * Extends the checklist widget with a detail text pinned top-left, a text pinned top-right, and an
 * optional outer gutter that insets the base layout while the background still fills the whole
 * frame. setData reads the "detail", "right_text", "text" and "outer-gutter" JSON objects, and the
 * gutter only takes effect at the next layoutInFrame. The measured height is always a fixed
 * fraction of the measured width.
 */
package com.cynetor.stadium.ui.home.checklist;

import android.content.Context;

import com.cynetor.vncore.ui.controls.widgets.ChecklistWidget;
import com.cynetor.vncore.ui.controls.widgets.Widget;
import com.cynetor.vncore.utils.Screen;

import java.util.Map;

import org.json.JSONObject;

public class ExtendedCkeckListWidget extends ChecklistWidget {

    /**
     * Gutter sizes in density-independent units, converted with Screen.ddpX/ddpY at layout time;
     * zero means no inset.
     */
    int mOuterGutterW = 0;
    int mOuterGutterH = 0;

    /**
     * onMeasure sets the height to width times this ratio, e.g. a 1000 px width gives a 200 px
     * height, whatever height the base class measured.
     */
    private double m_HeightRatio = 0.2;

    Widget.TextWidget m_DetailWidget;
    Widget.TextWidget m_RightTextWidget;


    public ExtendedCkeckListWidget(Context context) {
        super(context);

        m_DetailWidget = new Widget.TextWidget(context);
        this.addView(m_DetailWidget);
        m_RightTextWidget = new Widget.TextWidget(context);
        this.addView(m_RightTextWidget);
    }


    @Override
    protected void layoutInFrame(int inX, int inY, int inWidth, int inHeight) {
        // The base layout gets a frame shrunk by the gutter on every side, e.g. width becomes
        // inWidth - 2 * ddpX(mOuterGutterW).
        super.layoutInFrame(
                inX + Screen.ddpX(mOuterGutterW),
                inY + Screen.ddpY(mOuterGutterH),
                inWidth - Screen.ddpX(mOuterGutterW) * 2,
                inHeight - Screen.ddpY(mOuterGutterH) * 2);

        // Laid out after the base call so the background spans the full unshrunk frame, not the
        // inset one.
        m_BackView.layout(inX, inY, inX + inWidth, inY + inHeight);

        // measure(0, 0) passes UNSPECIFIED specs, so each text takes its natural size; both texts
        // sit on the outer frame, outside the gutter.
        m_DetailWidget.measure(0, 0);
        int detailCX = m_DetailWidget.getMeasuredWidth();
        int detailCY = m_DetailWidget.getMeasuredHeight();

        int detailX = inX;
        int detailY = inY;

        m_DetailWidget.layout(detailX, detailY, detailX + detailCX, detailY + detailCY);


        m_RightTextWidget.measure(0, 0);
        int rightCX = m_RightTextWidget.getMeasuredWidth();
        int rightCY = m_RightTextWidget.getMeasuredHeight();
        // Right-aligned against the outer right edge of the frame.
        int rightX = inX + inWidth - rightCX;
        int rightY = inY;
        m_RightTextWidget.layout(rightX, rightY, rightX + rightCX, rightY + rightCY);
    }


    @Override
    public void setData(JSONObject json, String imageBaseUrl, double fontScale, double wScale, Widget.ActionListener actionListener) {
        super.setData(json, imageBaseUrl, fontScale, wScale, actionListener);

        JSONObject jsonObjectDetail = json.optJSONObject("detail");

        if (jsonObjectDetail != null) {
            m_DetailWidget.setData(jsonObjectDetail, imageBaseUrl, fontScale, wScale, actionListener);
            m_DetailWidget.update();
        }


        JSONObject jsonObject = json.optJSONObject("right_text");
        if (jsonObject != null) {
            m_RightTextWidget.setData(jsonObject, imageBaseUrl, fontScale, wScale, actionListener);
            m_RightTextWidget.update();
        }

        JSONObject titleJSON = json.optJSONObject("text");
        if (titleJSON != null) {

            // The "text" object supplies the on and off labels and is also handed to the title
            // widget.
            this.onTxt = titleJSON.optString("on_text");
            this.offTxt = titleJSON.optString("off_text");

            this.titleWidget.setData(titleJSON, imageBaseUrl, fontScale, wScale, actionListener);
        }

        JSONObject gutterJson = json.optJSONObject("outer-gutter");

        // {"outer-gutter": {"w": ..., "h": ...}}
        if (gutterJson != null) {
            // A missing "w" or "h" falls back to 0.
            this.mOuterGutterW = gutterJson.optInt("w", 0);
            this.mOuterGutterH = gutterJson.optInt("h", 0);
        }
    }

    @Override
    public void applyMetaData(Map<String, Object> keyValueMap) {
        super.applyMetaData(keyValueMap);

        // Forwards the metadata to both extra text children so they get the same key values as the
        // base widget.
        if (m_DetailWidget != null) {
            m_DetailWidget.applyMetaData(keyValueMap);
        }

        if (m_RightTextWidget != null) {
            m_RightTextWidget.applyMetaData(keyValueMap);
        }

        if (rightImageWidget != null) {
        }
    }



    @Override
    public void update() {
        super.update();

        updateContent();
    }



    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int measuredWidth = super.getMeasuredWidth();

        // The cast truncates toward zero.
        int measuredHeight = (int) (measuredWidth * m_HeightRatio);

        this.setMeasuredDimension(measuredWidth, measuredHeight);
    }

}
