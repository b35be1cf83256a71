/*
 * Builds a horizontal segmented control: each title gets a rounded background layer plus a
 * centered label, laid out side by side with a narrow gutter between them. A tap on a layer reads
 * the index stored in its tag and selects it, which recolors every segment and then calls the
 * listener. Calling setSelected from code recolors in the same way but never calls the listener.
 * The selection starts at -1, so no segment is highlighted until one is chosen. The shorter
 * constructors pass fixed default colors and a text size through to the full constructor, then
 * attach the listener.
 */
package com.cynetor.vncore.ui.controls;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.cynetor.vncore.ui.core.BaseView;
import com.cynetor.vncore.utils.Font;
import com.cynetor.vncore.utils.Screen;
import com.cynetor.vncore.utils.Utils;

public class RadioGroupButtonsView extends BaseView {

    /**
     * A class with an empty default method rather than an interface, so a subclass overrides
     * onChanged only if it cares.
     */
    public static class Listener {
        public void onChanged(RadioGroupButtonsView view) { }
    }

    protected TextView[] m_Titles;
    protected RoundedCornerControl[] m_Layers;

    protected int m_Selected;
    protected Listener m_Listener;

    private int m_NormalTextColor;
    private int m_NormalBackColor;

    private int m_SelectedTextColor;
    private int m_SelectedBackColor;

    private int m_TextSize;


    public RadioGroupButtonsView(Context context, String[] titles,
                                 Listener listener) {
        // Defaults are white text on a grey back for normal segments, white text on the selected
        // back color for the chosen one, and text size 18.
        this(context, titles,
                0xffffffff, 0xff777777,
                0xffffffff, 0xff0180b3,
                18);
        setListener(listener);
    }

    public RadioGroupButtonsView(Context context, String[] titles,
                                 Listener listener,
                                 final int normalTextColor, final int normalBackColor,
                                 final int selectedTextColor, final int selectedBackColor,
                                 final int textSize) {
        this(context, titles,
                normalTextColor, normalBackColor,
                selectedTextColor, selectedBackColor,
                textSize);
        setListener(listener);
    }

    public RadioGroupButtonsView(Context context, String[] titles,
                                 final int normalTextColor, final int normalBackColor,
                                 final int selectedTextColor, final int selectedBackColor,
                                 final int textSize) {
        super(context);
        // -1 means nothing is selected, so updateSelected at the end of the constructor paints
        // every segment in the normal colors.
        m_Selected = -1;

        m_NormalTextColor = normalTextColor;
        m_NormalBackColor = normalBackColor;

        m_SelectedTextColor = selectedTextColor;
        m_SelectedBackColor = selectedBackColor;

        m_TextSize = textSize;

        // A null array becomes one empty segment. An empty array still yields zero segments, and
        // doLayout handles that with a segment width of 0.
        if (titles == null) {
            titles = new String[] { "" };
        }

        m_Layers = new RoundedCornerControl[titles.length];
        m_Titles = new TextView[titles.length];

        for (int i = 0; i < titles.length; i += 1) {
            m_Layers[i] = RoundedCornerControl.create(this, Screen.ddpX(3), m_NormalBackColor);
            m_Titles[i] = Utils.Label.create(this,
                    titles[i],
                    m_TextSize, m_NormalTextColor,
                    Font.Style.Book,
                    Gravity.CENTER);
            // The shared click listener has no other way to learn which segment was tapped, so the
            // index is kept in the tag.
            m_Layers[i].setTag(Integer.valueOf(i));
            m_Layers[i].setOnClickListener(m_SegmentClinkListener);

            // The first of several segments rounds its left corners and the last rounds its right
            // ones; middle segments get none and a lone segment gets all four. For three titles: 0
            // gets LEFT, 1 gets NONE, 2 gets RIGHT. For one title, both tests fail because i is 0,
            // so it falls to ALL.
            if (i == 0 && i + 1 < titles.length) {
                m_Layers[i].setCorners(RoundedCornerControl.Rounding.LEFT);
            } else if (i + 1 == titles.length && i > 0) {
                m_Layers[i].setCorners(RoundedCornerControl.Rounding.RIGHT);
            } else {
                m_Layers[i].setCorners(1 < titles.length ? RoundedCornerControl.Rounding.NONE : RoundedCornerControl.Rounding.ALL);
            }
        }

        updateSelected();
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        final int contentWidth = MeasureSpec.getSize(widthMeasureSpec);
        // The height is fixed and the height spec is ignored; the width takes whatever size the
        // parent offers.
        final int contentHeight = Screen.ddpY(Utils.AppView.getViewHeight(60));

        setMeasuredDimension(contentWidth, contentHeight);
    }

    @Override
    protected void doLayout(int contentWidth, int contentHeight) {
        int x = 0, y = 0;
        int w = contentWidth, h = contentHeight;

        final int segmentGutterX = Screen.ddpX(1);
        final int innerGutterX = Screen.ddpX(10);
        final int innerGutterY = Screen.ddpX(5);

        int segmentX = x;
        // The gutters are taken off first, then the rest is split evenly with integer division.
        // With w=300, three titles and a 1px gutter: (300-2)/3 = 99, so the segments cover 99*3+2
        // = 299px and leave 1px at the right.
        int segmentW = m_Titles.length > 0 ? (w - (Math.max(m_Titles.length - 1, 0)*segmentGutterX)) / m_Titles.length : 0;
        // The label box is the segment minus inner padding on both sides, clamped at zero so a
        // narrow view never yields a negative spec.
        int segmentTextW = Math.max(segmentW - innerGutterX*2, 0);
        int segmentTextH = Math.max(h - innerGutterY*2, 0);

        for (int i = 0; i < m_Titles.length; i += 1) {
            m_Layers[i].layout(segmentX, y, segmentX + segmentW, y + h);
            // AT_MOST lets each label take its natural size up to the box, so it can then be
            // centered inside its segment.
            m_Titles[i].measure(
                    MeasureSpec.makeMeasureSpec(segmentTextW, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(segmentTextH, MeasureSpec.AT_MOST)
            );

            int titleH = m_Titles[i].getMeasuredHeight();
            int titleW = m_Titles[i].getMeasuredWidth();

            int titleX = segmentX + ((segmentW - titleW) / 2);
            int titleY = y + ((h - titleH) / 2);

            m_Titles[i].layout(titleX, titleY, titleX + titleW, titleY + titleH);
            segmentX += segmentW + segmentGutterX;
        }

    }

    protected void updateSelected() {
        for (int i = 0; i < m_Titles.length; i += 1) {
            m_Titles[i].setTextColor(m_Selected == i ? m_SelectedTextColor : m_NormalTextColor);
            m_Layers[i].setBackColor(m_Selected == i ? m_SelectedBackColor : m_NormalBackColor);
            m_Layers[i].invalidate();
        }
        invalidate();
    }

    /**
     * A view with no Integer tag yields -1, which clears the selection rather than picking a
     * segment.
     */
    protected OnClickListener m_SegmentClinkListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            int selected = -1;

            if (view.getTag() != null && view.getTag() instanceof Integer) {
                selected = ((Integer)view.getTag()).intValue();
            }

            setSelected(selected, true);
        }
    };

    public int getSelected() {
        return m_Selected;
    }

    public void setSelected(int value) {
        setSelected(value, false);
    }

    /**
     * Nothing happens when the value is unchanged, so tapping the segment that is already selected
     * neither repaints nor fires onChanged. Only the click path passes notify as true.
     */
    protected void setSelected(int value, boolean notify) {
        if (m_Selected != value) {
            m_Selected = value;
            updateSelected();

            if (notify && m_Listener != null) {
                m_Listener.onChanged(this);
            }
        }
    }

    public Listener getListener() {
        return m_Listener;
    }

    public void setListener(final Listener value) {
        m_Listener = value;
    }
}
