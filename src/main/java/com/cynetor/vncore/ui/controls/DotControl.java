/*
 * Stacks a fixed number of solid-colored TextViews vertically, separated by a spacing scaled
 * through Screen.ddpY. onMeasure subtracts the gaps from the given height and splits the rest
 * evenly among the dots. doLayout then places each dot at its measured size, one below another
 * from the top.
 */
package com.cynetor.vncore.ui.controls;

import android.content.Context;
import android.widget.TextView;

import com.cynetor.vncore.ui.core.BaseView;
import com.cynetor.vncore.utils.Screen;

public class DotControl extends BaseView {

    private TextView[] m_Dots;
    private int m_Space;

    public DotControl(Context context, int count, int space, int background, int dotColor) {
        super(context);
        m_Space = space;
        setBackgroundColor(background);
        m_Dots = new TextView[count];
        for (int nIndex=0; nIndex<m_Dots.length; nIndex++)
        {
            TextView dotView = new TextView(context);
            dotView.setBackgroundColor(dotColor);
            addView(dotView);
            m_Dots[nIndex] = dotView;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // Gaps sit only between dots, hence count minus one; the division below needs a count of
        // at least one. Example: height 100, three dots and a scaled space of 5 give gaps of 10
        // and dots 30 high, with any remainder dropped.
        int spaceSize = Screen.ddpY(m_Space) * (m_Dots.length - 1);
        int dotsHeight = height - spaceSize;
        int dotSize = dotsHeight / m_Dots.length;

        for (int nIndex = 0; nIndex < m_Dots.length; nIndex++)
        {
            TextView dotView = m_Dots[nIndex];
            dotView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(dotSize, MeasureSpec.EXACTLY));
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void doLayout(int width, int height) {
        int startX = 0;
        int startY = 0;
        int dotY = startY;
        for (int nIndex = 0; nIndex < m_Dots.length; nIndex++)
        {
            TextView dotView = m_Dots[nIndex];
            int dotWidth = dotView.getMeasuredWidth();
            int dotHeight = dotView.getMeasuredHeight();
            dotView.layout(startX, dotY, startX + dotWidth, dotY + dotHeight);
            // Advances by the same scaled space used in onMeasure, so the stack matches the
            // measured height.
            dotY += dotHeight + Screen.ddpY(m_Space);
        }
    }
}
