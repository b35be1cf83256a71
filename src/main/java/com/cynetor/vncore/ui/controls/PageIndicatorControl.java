/*
 * Draws one icon per page in a row, using the selected bitmap for m_SelectedPage and the normal
 * bitmap for every other page. Both bitmaps are decoded once in the constructor, and their larger
 * width and height define a uniform cell so icons of different sizes keep equal spacing. onMeasure
 * sizes the view for m_PageCount cells and gutters, and onDraw walks the same cells.
 */
package com.cynetor.vncore.ui.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import com.cynetor.vncore.R;
import com.cynetor.vncore.ui.core.BaseView;
import com.cynetor.vncore.utils.Utils;

public class PageIndicatorControl extends BaseView {

    /**
     * Instance variables.
     */

    protected Bitmap m_NormalIcon = null;
    protected Bitmap m_SelectedIcon = null;
    protected int m_InnerGutterX = 0;
    protected int m_PageCount = 0;
    /**
     * -1 matches no index, so no page is highlighted until one is selected.
     */
    protected int m_SelectedPage = -1;
    protected int m_IconWidth = 0;
    protected int m_IconHeight = 0;

    /**
     * Constructor.
     */

    public PageIndicatorControl(Context context) {
        super(context);

        setBackgroundColor(Color.TRANSPARENT);

        m_NormalIcon = Utils.Image.decodeBitmapFromResource(getResources(), R.drawable.page_indicator_normal);
        m_SelectedIcon = Utils.Image.decodeBitmapFromResource(getResources(), R.drawable.page_indicator_selected);

        // Taking the larger icon in each direction keeps the row width independent of the
        // selection.
        m_IconWidth = Math.max(m_NormalIcon.getWidth(), m_SelectedIcon.getWidth());
        m_IconHeight = Math.max(m_NormalIcon.getHeight(), m_SelectedIcon.getHeight());

        m_InnerGutterX = m_IconWidth / 2;
    }

    /**
     * Public getter/setter methods.
     */

    public int getInnerGutterX() {
        return m_InnerGutterX;
    }

    public void setInnerGutterX(int value) {
        m_InnerGutterX = value;
    }

    public int getPageCount() {
        return m_PageCount;
    }

    public void setPageCount(int value) {
        m_PageCount = value;
    }

    public int getSelectedPage() {
        return m_SelectedPage;
    }

    public void setSelectedPage(int value) {
        m_SelectedPage = value;

        invalidate();
    }

    /**
     * View override methods.
     */

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width is n cells plus n - 1 gutters: 4 pages, 10 px icons and a 5 px gutter give 55 px;
        // 0 pages give width 0.
        setMeasuredDimension(m_IconWidth * m_PageCount + Math.max(m_PageCount - 1, 0) * m_InnerGutterX, m_IconHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int x = 0;
        int y = (getHeight() - m_IconHeight) / 2;

        for (int index = 0; index < m_PageCount; index++) {
            Bitmap icon = (index == m_SelectedPage)? m_SelectedIcon : m_NormalIcon;

            // Icons are left-aligned in their cell and centered vertically, so a smaller bitmap is
            // offset only downward.
            canvas.drawBitmap(icon, x, y + (m_IconHeight - icon.getHeight()) / 2, null);

            x += (m_IconWidth + m_InnerGutterX);
        }
    }
}
