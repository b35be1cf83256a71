/*
 * Builds row views for lists and stacked layouts. Each row sizes itself in onMeasure from the
 * available width and either a fixed height or a width ratio, then places its children by hand in
 * doLayout. Sizes given in design units go through Screen.ddpX and Screen.ddpY, and fixed heights
 * first pass through Utils.AppView.getViewHeight. ExploreMapEntryListItemView and
 * DirectionListItemView extend ListViewAdapter.ListItemView, while the others extend BaseView and
 * come with static create helpers that build the view and add it to a parent. Spacing supplies
 * rows that have only a height, and Splitter is a Spacing with a background color.
 */
package com.cynetor.vncore.ui.core;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.text.Spanned;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cynetor.vncore.R;
import com.cynetor.vncore.data.Configs;
import com.cynetor.vncore.ui.controls.ImageControl;
import com.cynetor.vncore.utils.Font;
import com.cynetor.vncore.utils.Screen;
import com.cynetor.vncore.utils.Utils;

/***********************************************************************
 implemented classes
 ************************************************************************/
public class ListItem {

    public static class ExploreMapEntryListItemView extends ListViewAdapter.ListItemView {
        /**
         * Height as a fraction of the width, so a 1000 px wide row measures round(450.0) = 450 px
         * tall.
         */
        protected float m_ContentHeightRatio = 0.45f;
        /**
         * Inset on each side in design units, converted by Screen.ddpX during layout.
         */
        private int m_OuterGutterX = 10;

        protected ImageView m_BackImageView;

        public ExploreMapEntryListItemView(Context context, View.OnClickListener listner) {
            super(context);
            m_BackImageView = Utils.Icon.create(this, ImageView.ScaleType.CENTER_INSIDE);

            setOnClickListener(listner);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int w = MeasureSpec.getSize(widthMeasureSpec);
            // The height spec is ignored, so the row height depends only on the width.
            int h = Math.round(w * m_ContentHeightRatio);

            setMeasuredDimension(w, h);
        }

        @Override
        protected void doLayout(int w, int h) {
            int x = 0;
            int y = 0;

            int gutter_x = Screen.ddpX(m_OuterGutterX);

            x += gutter_x;
            // Clamped at zero so a row narrower than two gutters never yields a negative spec
            // size.
            w = Math.max(w - gutter_x * 2, 0);

            // EXACTLY specs make the image view fill the inset area, and CENTER_INSIDE keeps the
            // drawable inside it without cropping.
            m_BackImageView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));

            m_BackImageView.layout(x, y, x + w, y + h);
        }

        @Override
        public void update(ListViewAdapter.BaseDataType data_type) {
            // The cast assumes the adapter hands this view only Item data; any other BaseDataType
            // throws ClassCastException.
            Item item = (Item)data_type;
            m_BackImageView.setImageResource(item.m_IconId);

            // The click listener set in the constructor receives this view, so it can read the tag
            // to tell which entry was tapped.
            setTag(item.m_Tag);
        }

        /**
         * Adapter data for one banner row: create builds the matching view and getType reports
         * view type 0.
         */
        public static class Item extends ListViewAdapter.BaseDataType {
            public int m_Tag;
            public int m_IconId;

            public Item(int tag, int icon_id) {
                super();
                m_Tag = tag;
                m_IconId = icon_id;
            }

            @Override
            public ListViewAdapter.ListItemView create(Context context, View.OnClickListener listner) {
                return new ExploreMapEntryListItemView(context, listner);
            }

            @Override
            public int getType() {
                return 0;
            }
        }

    }

    // DirectionListItemView
    public static class DirectionListItemView extends ListViewAdapter.ListItemView {
        /**
         * White panel behind the row, inset horizontally by the outer gutter and exposed through
         * getBackView.
         */
        protected View m_BackView = null;
        protected ImageView m_DirectionIcon = null;
        protected TextView m_TitleView = null;
        protected ImageView m_ArrowView = null;

        /**
         * Row height in design units, passed through Utils.AppView.getViewHeight and then
         * Screen.ddpY in onMeasure.
         */
        protected int m_ContentHeight = 60;
        /**
         * The inner gutters space the icon from the panel edge and the arrow from the right edge;
         * the icon leaves three quarters of m_InnerGutterX before the title.
         */
        protected int m_InnerGutterX = 20;
        protected int m_InnerGutterY = 5;
        protected int m_OuterGutterX = 10;

        public DirectionListItemView(final Context context, final View.OnClickListener listner,
                                     final int title_text_size, final int title_text_color,
                                     final int icon_drawable_id, final int icon_color) {
            super(context, listner);

            setOnClickListener(listner);

            // Children are added in this order (panel, icon, title, arrow), so the panel is drawn
            // beneath the rest.
            m_BackView = Utils.Layer.create(this, Color.WHITE);
            m_DirectionIcon = Utils.Icon.create(this, ImageView.ScaleType.CENTER_INSIDE);

            m_TitleView = Utils.Label.create(this, "", title_text_size, title_text_color,
                    Font.Style.Book, false);

            m_ArrowView = Utils.Icon.create(this, R.drawable.next_indicator_g_08x13);
        }

        public DirectionListItemView(final Context context, final View.OnClickListener listner,
                                     final int title_text_size, final int title_text_color,
                                     final int icon_drawable_id, final int icon_color,
                                     final String title, final int icon_id) {
            // Delegates first so the title and icon views exist before their content is set.
            this(context, listner,
                    title_text_size, title_text_color,
                    icon_drawable_id, icon_color);

            m_TitleView.setText(title);
            m_DirectionIcon.setImageResource(icon_id);
        }

        @Override
        public void update(ListViewAdapter.BaseDataType data_type) {

        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int w = MeasureSpec.getSize(widthMeasureSpec);
            int h = m_ContentHeight;

            // The measured height is a fixed row height, so the height spec from the parent is not
            // consulted.
            setMeasuredDimension(w, Screen.ddpY(Utils.AppView.getViewHeight(h)));
        }

        @Override
        protected void doLayout(int width, int height) {
            int x = 0;
            int y = 0;
            int w = width;
            int h = height;

            int gutter_x = Screen.ddpX(m_InnerGutterX);
            int gutter_y = Screen.ddpY(m_InnerGutterY);

            int outer_gutter_x = Screen.ddpX(m_OuterGutterX);

            x += outer_gutter_x;
            // Clamped at zero so two outer gutters never leave a negative width.
            w = Math.max(w - outer_gutter_x * 2, 0);

            // The panel takes the full row height but only the inset width.
            m_BackView.layout(x, y, x + w, y + h);

            x += gutter_x;
            y += gutter_y;

            // The icon is a square whose side is the row height minus the top and bottom gutters;
            // a 120 px row with a 10 px gutter gives a 100 x 100 icon.
            int icon_w = Math.max(h - gutter_y * 2, 0);
            int icon_h = icon_w;

            m_DirectionIcon.measure(MeasureSpec.makeMeasureSpec(icon_w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(icon_h, MeasureSpec.EXACTLY));
            // Reads back the measured size, which normally equals the EXACTLY request.
            icon_w = m_DirectionIcon.getMeasuredWidth();
            icon_h = m_DirectionIcon.getMeasuredHeight();
            m_DirectionIcon.layout(x, y, x + icon_w, y + icon_h);

            // The compound assignment truncates the double back to int, so a 20 px gutter adds 15
            // px after the icon.
            x += icon_w + gutter_x * 0.75;

            // Both specs are UNSPECIFIED, so the title takes its natural text size with no width
            // limit from the row.
            m_TitleView.measure(0, 0);

            int title_w = m_TitleView.getMeasuredWidth();
            int title_h = m_TitleView.getMeasuredHeight();

            // Replaces the gutter-based y so the title is centered vertically in the row.
            y = h / 2 - title_h / 2;
            m_TitleView.layout(x, y, x + title_w, y + title_h);

            m_ArrowView.measure(0, 0);
            int arrow_w = m_ArrowView.getMeasuredWidth();
            int arrow_h = m_ArrowView.getMeasuredHeight();

            // Measured from the full width, so the arrow sits one inner gutter inside the panel's
            // right edge whatever the title length.
            x = width - outer_gutter_x - gutter_x - arrow_w;
            y = h / 2 - arrow_h / 2;
            m_ArrowView.layout(x, y, x + arrow_w, y + arrow_h);
        }

        public View getBackView() {
            return m_BackView;
        }
    }

    // LinkTopListItemView
    public static class LinkTopListItemView extends BaseView {
        /**
         * Fallback ratio used only when the image spec reports no positive height ratio.
         */
        protected float m_ContentHeightRatio = 0.6f;
        protected int m_OuterGutterX = 20;
        protected int m_OuterGutterY = 20;

        /**
         * Full-bleed background that fills the whole row; CENTER_CROP trims any overflow.
         */
        protected ImageControl m_BackImageView;
        protected TextView m_LabelDescr1;
        protected TextView m_LabelDescr2;

        // instantiate
        protected LinkTopListItemView(final Context context, final Configs.ConfigImageSpec config_image) {
            super(context);
            m_BackImageView = ImageControl.create(this, ImageView.ScaleType.CENTER_CROP, config_image);
            m_BackImageView.update();

            // create label views
            m_LabelDescr1 = Utils.Label.create(this, "", 22, Color.WHITE, Font.Style.Regular, Gravity.CENTER, true);
            // Labels start empty; the public constructor and the setters fill them.
            m_LabelDescr2 = Utils.Label.create(this, "", 24, Color.WHITE, Font.Style.Bold, Gravity.CENTER, true);
        }

        // create with initial detail texts
        public LinkTopListItemView(final Context context,
                                   final CharSequence detail1, final CharSequence detail2,
                                   final Configs.ConfigImageSpec config_image) {
            // Delegates first so both labels exist before their text is set.
            this(context, config_image);
            m_LabelDescr1.setText(detail1);
            m_LabelDescr2.setText(detail2);
        }

        // create with initial text and add view to view group
        public static LinkTopListItemView create(final ViewGroup parent,
                                                 final CharSequence detail1, final CharSequence detail2,
                                                 final Configs.ConfigImageSpec config_image) {
            // The view is built from the parent's context and appended as its last child.
            LinkTopListItemView list_item = new LinkTopListItemView(parent.getContext(), detail1, detail2, config_image);
            parent.addView(list_item);
            return list_item;
        }

        // getter / setter
        public CharSequence getDetail1Text() { return m_LabelDescr1.getText(); }
        public void setDetail1Text(final CharSequence detail) { m_LabelDescr1.setText(detail); }

        public CharSequence getDetail2Text() { return m_LabelDescr2.getText(); }
        public void setDetail2Text(final CharSequence detail) { m_LabelDescr2.setText(detail); }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int w = MeasureSpec.getSize(widthMeasureSpec);
            // A positive image ratio wins: a ratio of 0.5 on an 800 px width gives 400 px, while a
            // ratio of 0 falls back to 0.6 and gives 480 px.
            int h = Math.round(w * (m_BackImageView.getHeightRatio() > 0 ? (float) m_BackImageView.getHeightRatio() : m_ContentHeightRatio));

            setMeasuredDimension(w, h);
        }

        @Override
        protected void doLayout(int width, int height) {
            int x = 0;
            int y = 0;
            int w = width;
            int h = height;

            //
            // back image
            //

            m_BackImageView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
            m_BackImageView.layout(x, y, x + w, y + h);

            //
            // labels
            //

            int gutter_y = Screen.ddpY(m_OuterGutterY);
            int gutter_x = Screen.ddpX(m_OuterGutterX);
            x += gutter_x;
            w = Math.max(w - gutter_x * 2, 0);

            // A height spec of 0 is UNSPECIFIED, so each label takes its wrapped text height
            // within the exact inset width.
            m_LabelDescr2.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), 0);
            // Labels stack upward from the bottom, with detail2 one gutter above the bottom edge.
            y = h - m_LabelDescr2.getMeasuredHeight() - gutter_y;
            m_LabelDescr2.layout(x, y, x + w, y + m_LabelDescr2.getMeasuredHeight());

            m_LabelDescr1.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), 0);
            // detail1 sits directly on top of detail2, with no gap between them.
            y -= m_LabelDescr1.getMeasuredHeight();
            m_LabelDescr1.layout(x, y, x + w, y + m_LabelDescr1.getMeasuredHeight());
        }
    }

    // MediaEntryListItemView
    public static class MediaEntryListItemView extends BaseView {
        protected int m_BackPanelRadius = 5;
        /**
         * Row height in design units, converted the same way as the other fixed-height rows.
         */
        protected int m_ContentH = 75;
        protected int m_OuterGutterX = 10;
        protected int m_InnerGutterX = 15;

        protected View m_BackPanel;
        protected ImageView m_IconView;
        protected TextView m_TitleView;
        protected ImageView m_ArrowView;

        public MediaEntryListItemView(final Context context, final int tag, final String title,
                                      final int icon_id, final View.OnClickListener listner) {
            super(context);

            m_BackPanel = Utils.Layer.create(this, Color.WHITE);
            // The icon keeps the drawable's natural size and is measured with UNSPECIFIED specs
            // during layout.
            m_IconView = Utils.Icon.create(this, icon_id);
            m_TitleView = Utils.Label.create(this, title, 24, 0xFF191919, Font.Style.Regular, true);
            m_ArrowView = Utils.Icon.create(this, R.drawable.next_indicator_g_08x13);

            // The tag lets the shared click listener tell which entry this row is.
            setTag(tag);
            setOnClickListener(listner);
        }

        public void setTitle(final String title) {
            // update and relayout
            m_TitleView.setText(title);
            // Before the first layout getWidth and getHeight return 0, so this pass places
            // children in an empty area until the next real layout.
            doLayout(getWidth(), getHeight());
        }

        public void setTitle(final String title, final String format_title) {
            // update and relayout
            Spanned text = Html.fromHtml(title + "<font color='#6A6A6A'>" + format_title + "</font>");
            m_TitleView.setText(text);
            doLayout(getWidth(), getHeight());
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int w = MeasureSpec.getSize(widthMeasureSpec);
            int h = Utils.AppView.getViewHeight(m_ContentH);
            setMeasuredDimension(w, Screen.ddpY(h));
        }

        @Override
        protected void doLayout(int width, int height) {
            int x = 0;
            int y = 0;
            int w = width;
            int h = height;

            // Unlike DirectionListItemView, the panel spans the full width, and only the content
            // is inset by the outer gutter.
            m_BackPanel.layout(x, y, x + w, y + h);

            int outer_gutter_x = Screen.ddpX(m_OuterGutterX);

            x += outer_gutter_x;
            w = Math.max(w - outer_gutter_x * 2, 0);

            m_IconView.measure(0, 0);
            int icon_h = m_IconView.getMeasuredHeight();
            int icon_w = m_IconView.getMeasuredWidth();
            // The icon is centered vertically using its natural height.
            m_IconView.layout(x, y + (h - icon_h) / 2, x + icon_w, y + (h - icon_h) / 2 + icon_h);

            m_ArrowView.measure(0, 0);
            int arrow_w = m_ArrowView.getMeasuredWidth();
            int arrow_h = m_ArrowView.getMeasuredHeight();

            int inner_gutter_x = Screen.ddpX(m_InnerGutterX);

            // The title gets the width left after the icon, the arrow and two inner gutters; a
            // 1000 px width with a 60 px icon, 16 px arrow and 30 px gutters gives 864 px.
            int title_w = Math.max(w - icon_w - inner_gutter_x - arrow_w - inner_gutter_x, 0);
            // AT_MOST lets the text wrap within the slot, and layout still assigns the full slot
            // width so the arrow position does not depend on the text.
            m_TitleView.measure(MeasureSpec.makeMeasureSpec(title_w, MeasureSpec.AT_MOST), 0);
            int title_h = m_TitleView.getMeasuredHeight();
            m_TitleView.layout(x + icon_w + inner_gutter_x, y + (h - title_h) / 2,
                    x + icon_w + inner_gutter_x + title_w, y + (h - title_h) / 2 + title_h);

            // The arrow starts right where the title slot ends.
            m_ArrowView.layout(x + icon_w + inner_gutter_x + title_w, y + (h - arrow_h) / 2,
                    x + icon_w + inner_gutter_x + title_w + arrow_w, y + (h - arrow_h) / 2 + arrow_h);
        }
    }

    //
    // Command
    //
    public static class Command extends BaseView {
        /**
         * A TextView supplied by the caller, which becomes this view's only child.
         */
        protected TextView m_TextView;
        /**
         * A positive value fixes the row height in design units; 0 or less makes onMeasure size
         * the row from the text.
         */
        protected int m_ContentHeight = 0;
        /**
         * Public gutters in design units; changes take effect on the next measure and layout pass.
         */
        public int m_TextGutterX = 10;
        public int m_TextGutterY = 0;

        // instantiate
        public Command(final Context context, final TextView text_view, final int height) {
            super(context);
            m_TextView = text_view;
            m_ContentHeight = height;
            // addView throws IllegalStateException if the TextView already has a parent.
            addView(m_TextView);
        }

        // create and add to parent
        public static Command create(final ViewGroup parent, final TextView text_view, final int height) {
            Command layout_view = new Command(parent.getContext(), text_view, height);
            parent.addView(layout_view);
            return layout_view;
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int w = MeasureSpec.getSize(widthMeasureSpec);
            int h = 0;

            if (m_ContentHeight > 0) {
                h = Screen.ddpY(Utils.AppView.getViewHeight(m_ContentHeight));
            } else {
                //
                // view height not specified, so measure from text view
                //

                // calc text rect
                int m_w = MeasureSpec.getSize(widthMeasureSpec);
                // Keeps the parent's width mode, so an UNSPECIFIED width lets the text measure
                // freely while EXACTLY or AT_MOST bound it to the width minus both gutters.
                int m_m = MeasureSpec.getMode(widthMeasureSpec);
                int d_w = Screen.ddpX(m_TextGutterX * 2);
                m_w = Math.max(m_w - d_w, 0);

                int m_h = MeasureSpec.getSize(heightMeasureSpec);
                int m_h_m = MeasureSpec.getMode(heightMeasureSpec);
                int d_h = Screen.ddpY(m_TextGutterY * 2);
                m_h = Math.max(m_h - d_h, 0);

                // measure text view to calc the view height
                m_TextView.measure(MeasureSpec.makeMeasureSpec(m_w, m_m), MeasureSpec.makeMeasureSpec(m_h, m_h_m));
                // Adds both vertical gutters back, so with m_TextGutterY at 0 the row is exactly
                // as tall as the text.
                h = m_TextView.getMeasuredHeight() + d_h;
            }

            setMeasuredDimension(w, h);
        }

        @Override
        protected void doLayout(int width, int height) {
            int x = 0;
            int y = 0;
            int w = width;
            int h = height;

            // calc text height
            int text_avail_w = Math.max(width - Screen.ddpX(m_TextGutterX * 2), 0);
            int text_avail_h = Math.max(height - Screen.ddpY(m_TextGutterY * 2), 0);
            m_TextView.measure(MeasureSpec.makeMeasureSpec(text_avail_w, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(text_avail_h, MeasureSpec.AT_MOST));

            int text_h = m_TextView.getMeasuredHeight();

            x += Screen.ddpX(m_TextGutterX);
            w = Math.max(w - Screen.ddpX(m_TextGutterX * 2), 0);

            // relayout only text view
            y += (h - text_h) / 2;

            // The text view gets the full inner width even if it measured narrower, and it is
            // centered vertically by its measured height.
            m_TextView.layout(x, y, x + w, y + text_h);
        }
    }

    //
    // Splitter
    //
    public static class Splitter extends Spacing {
        // instantiate
        public Splitter(final Context context, final int color, final int height) {
            // The height is stored and measured by Spacing, and this class only adds a background
            // color.
            super(context, height);
            setBackgroundColor(color);
        }

        public static Splitter create(final ViewGroup parent, final int color, final int height) {
            // Same pattern as the other create helpers: build with the parent's context, then
            // append to the parent.
            Splitter layout_view = new Splitter(parent.getContext(), color, height);
            parent.addView(layout_view);
            return layout_view;
        }
    }

    //
    // Spacing
    //
    public static class Spacing extends BaseView {
        /**
         * Height in design units, converted in onMeasure through Utils.AppView.getViewHeight and
         * Screen.ddpY.
         */
        protected int m_ContentHeight = 0;

        // instantiate
        public Spacing(final Context context, final int height) {
            super(context);
            m_ContentHeight = height;
        }

        public Spacing(final Context context, final int height, final int back_color) {
            super(context);
            m_ContentHeight = height;
            // Setting a background color lets the spacing act as a visible band.
            setBackgroundColor(back_color);
        }

        // create and add to parent
        public static Spacing create(final ViewGroup parent, final int height) {
            Spacing spacing_view = new Spacing(parent.getContext(), height);
            parent.addView(spacing_view);
            return spacing_view;
        }

        public static Spacing create(final ViewGroup parent, final int height, final int back_color) {
            Spacing spacing_view = new Spacing(parent.getContext(), height, back_color);
            parent.addView(spacing_view);
            return spacing_view;
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int w = MeasureSpec.getSize(widthMeasureSpec);
            // The width follows the parent's spec size and the height comes only from
            // m_ContentHeight, so a height of 0 passes getViewHeight(0) through unchanged.
            int h = Utils.AppView.getViewHeight(m_ContentHeight);
            setMeasuredDimension(w, Screen.ddpY(h));
        }
    }
}
