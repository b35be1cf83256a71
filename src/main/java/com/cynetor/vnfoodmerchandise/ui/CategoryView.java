/*
 * Draws a category header: a rounded-top gradient panel inset from both sides, with a bold white
 * title centred vertically inside it. update sets the title text and lays the view out again.
 */
package com.cynetor.vnfoodmerchandise.ui;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.cynetor.vncore.ui.core.BaseView;
import com.cynetor.vncore.utils.Drawables;
import com.cynetor.vncore.utils.Font;
import com.cynetor.vncore.utils.Screen;
import com.cynetor.vncore.utils.Utils;

public class CategoryView extends BaseView {

    ////////////////////////////////////////////////////////////////////////////////
    // Members...
    protected View          m_BackPanel;
    protected TextView      m_TitleView = null;

    protected int   m_BackPanelRadius = 5;
    protected int   m_ContentHeight = 60;
    protected int   m_OuterGutterX = 10;
    protected int   m_InnerGutterX = 20;

    ////////////////////////////////////////////////////////////////////////////////
    // Construction...
    public CategoryView(Context context)
    {
        super(context);

        m_BackPanel = new View(context);
        Drawables.setHorizontalGradient(m_BackPanel, 0xFF292B2E, 0xFF212124, 5, Drawables.Rounding.TOP);
        addView(m_BackPanel);

        m_TitleView = Utils.Label.create(this, "", 20, 0xFFFFFFFF, Font.Style.Bold, false);
    }

    ////////////////////////////////////////////////////////////////////////////////
    // Use Android view sizing and layout pattern...
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Takes the full offered width but ignores the height spec; the height always comes from
        // m_ContentHeight passed through Utils.AppView.getViewHeight and Screen.ddpY.
        int contentWidth = View.MeasureSpec.getSize(widthMeasureSpec);
        int contentHeight = Screen.ddpY(Utils.AppView.getViewHeight(m_ContentHeight));

        setMeasuredDimension(contentWidth, contentHeight);
    }

    @Override
    protected void doLayout(int contentWidth, int contentHeight)
    {
        int x = 0;
        int y = 0;
        int w = contentWidth;
        int h = contentHeight;

        // Example: with gutters scaling to 10 and 20 px and a width of 400, the panel spans x 10
        // to 390 (w 380), and the title starts at 30 with a width of 360, ending flush at 390.
        int theOuterGutterX = Screen.ddpX(m_OuterGutterX);

        x += theOuterGutterX;
        w = Math.max(w - (theOuterGutterX * 2), 0);

        m_BackPanel.layout(x, y, x + w, y + h);

        int theInnerGutterX = Screen.ddpX(m_InnerGutterX);

        int titleW = Math.max(w - theInnerGutterX, 0);

        // A height spec of 0 is MeasureSpec.UNSPECIFIED, so the title reports its natural height,
        // which then centres it; with h 60 and titleH 24 it sits at y 18.
        m_TitleView.measure(View.MeasureSpec.makeMeasureSpec(titleW, View.MeasureSpec.AT_MOST), 0);
        int titleH = m_TitleView.getMeasuredHeight();

        x += theInnerGutterX;
        int titleX = x;
        int titleY = y + ((h - titleH) / 2);
        m_TitleView.layout(titleX, titleY, titleX + titleW, titleY + titleH);
    }

    ////////////////////////////////////////////////////////////////////////////////
    // Publics

    public void update(String title)
    {
        // Layout runs again after the text changes so the new title can be measured and
        // re-centred.
        m_TitleView.setText(title);

        doLayout();
    }
}
