/*
 * Shows a navigation panel whose content area is filled by a ListView. The ListView is fed through
 * a ListViewAdapter over a DisplayDataList built with one shared click listener, and clicks
 * through that listener go to onEntry, which subclasses override. Three nested row views are
 * defined: an entry row with icon, title, detail and arrow on a rounded panel; a heading row of
 * plain text; and a rounded button row, each paired with an Item data class. An Item's getType
 * returns its own number and its create builds the matching view. update copies the item's text,
 * formatting and metrics into that view, and the view's measure and layout read those copied
 * fields.
 */
package com.cynetor.stadium.ui.navigation;

import android.content.Context;
import android.graphics.Color;
import android.text.Spanned;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cynetor.stadium.R;
import com.cynetor.vncore.ui.controls.RoundedRectControl;
import com.cynetor.vncore.ui.core.ListViewAdapter;
import com.cynetor.vncore.utils.Font;
import com.cynetor.vncore.utils.Screen;
import com.cynetor.vncore.utils.Utils;

public class NavListPanel extends NavPanel {
    
    // Members
    protected View.OnClickListener m_EntryClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            onEntry(view);
        }
    };

    /**
     * Item collection the adapter draws from, built with the shared click listener.
     */
    protected ListViewAdapter.DisplayDataList m_ContentList = new ListViewAdapter.DisplayDataList(m_EntryClickListener);
    /**
     * Runs after the base constructor has returned, so getContext() already yields the panel's
     * context; it must follow m_ContentList, which it wraps.
     */
    protected ListViewAdapter m_ListAdaptor = new ListViewAdapter(getContext(), 10, m_ContentList);

    protected ListView m_ListView = new ListView(getContext());
    
    // Constructor
    public NavListPanel(Context context) {
        super(context);
        
        // Matches the list to the base panel's background color and removes dividers so rows sit
        // flush; entry and button rows draw their own inset panels.
        m_ListView.setBackgroundColor(m_BackgroundColor);
        m_ListView.setAdapter(m_ListAdaptor);
        m_ListView.setDividerHeight(0);
        // The list lives inside the base class's content layer, which is why doLayoutContent
        // places it at 0,0.
        m_ContentLayer.addView(m_ListView);        
    }

    /**
     * Receives the clicked row view; for entry rows that view's tag holds the item's m_Tag, set in
     * update.
     */
    protected void onEntry(View view) {
        // => Subclass
    }
    
    @Override
    protected void doLayoutContent(int left, int top, int width, int height) {
        super.doLayoutContent(left, top, width, height);

        // Layout coordinates are relative to the parent content layer, so left and top go unused;
        // the list is measured at exactly the width and at most the height, then laid out to fill
        // both.
        int x = 0, y = 0;
        int w = width, h = height;

        m_ListView.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.AT_MOST));
        m_ListView.layout(x, y, x + w, y + h);
    }
    
    public void activate() {
        super.activate();
    }
    public void deactivate() {
        super.deactivate();
    }
    
    /**
     * Entry row: a rounded panel inset by the outer gutter, holding an icon at left, an arrow at
     * right and a title above an optional detail line between them, all centered vertically.
     */
    public static class EntryListItemView extends ListViewAdapter.ListItemView {
        
        // Members
        protected int m_BackColor = Color.WHITE;
        /**
         * This default equals Item's default, so setArrowIconId skips reloading for items that
         * keep it.
         */
        protected int m_ArrowIconId = R.drawable.next_indicator_g_05x13;
        
        // Layout
        protected int m_BackPanelRadius = 3;
        /**
         * Metrics are unscaled and go through Screen.ddpX or ddpY at measure and layout time;
         * update overwrites them from each Item.
         */
        protected int m_ContentH = 75;
        protected int m_OuterGutterX = 20;
        protected int m_InnerGutterX = 15;
        protected int m_InnerGutterY = 5;
        
        // Components
        protected RoundedRectControl m_BackPanel = RoundedRectControl.create(this, Screen.ddpX(m_BackPanelRadius), m_BackColor);
        protected ImageView m_IconView = Utils.Icon.create(this, ImageView.ScaleType.CENTER_CROP);
        protected TextView m_TitleView = Utils.Label.create(this, "", 24, 0xFF191919, Font.Style.Book, true);
        protected TextView m_DetailView = Utils.Label.create(this, "", 20, 0xFF7F7F7F, Font.Style.Book, true);
        protected ImageView m_ArrowView = Utils.Icon.create(this, m_ArrowIconId);

        // Constructor
        public EntryListItemView(Context context, View.OnClickListener listner) {
            super(context);
            setOnClickListener(listner);
        }
        
        // Measure
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Row height starts at the scaled minimum from m_ContentH and only grows below, when
            // the text block or icon plus vertical gutters needs more.
            int contentW = View.MeasureSpec.getSize(widthMeasureSpec);
            int contentH = Screen.ddpY(com.cynetor.vncore.utils.Utils.AppView.getViewHeight(m_ContentH));

            // Content gutter
            int outerGutterX = Screen.ddpX(m_OuterGutterX);
            int innerGutterX = Screen.ddpX(m_InnerGutterX);
            int innerGutterY = Screen.ddpY(m_InnerGutterY);
            
            // Title layout gutter
            int w = contentW;
            // Text width is what remains after both outer and inner gutters, then the icon and
            // arrow with one inner gutter each. With scaled gutters of 20 and 15, a width of 720
            // leaves 650, a 60 wide icon leaves 575 and a 10 wide arrow leaves 550. Each step
            // clamps at 0.
            w = Math.max(w - outerGutterX*2 - innerGutterX*2, 0);

            // Icon layout (centered vertically)
            int iconH = 0;
            int iconW = 0;
            // The icon is capped to a square that fits the minimum row height less the top and
            // bottom gutters, clamped at 0.
            int iconSize = contentH - innerGutterY*2;
            iconSize = Math.max(iconSize, 0);
            m_IconView.measure(View.MeasureSpec.makeMeasureSpec(iconSize, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(iconSize, View.MeasureSpec.AT_MOST));
            iconH = m_IconView.getMeasuredHeight();
            iconW = m_IconView.getMeasuredWidth();
            w = Math.max(w - iconW - innerGutterX, 0);

            // Arrow layout (centered vertically)
            int arrowW = 0;
            m_ArrowView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            arrowW = m_ArrowView.getMeasuredWidth();
            w = Math.max(w - arrowW - innerGutterX, 0);

            // Title Layout (determine height)
            int titleH = 0;
            m_TitleView.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.AT_MOST), View.MeasureSpec.UNSPECIFIED);
            // Empty text counts as zero height even though the TextView measures a line, so an
            // item without detail gets a single title line.
            titleH = Utils.Str.lenght(m_TitleView.getText()) > 0 ? m_TitleView.getMeasuredHeight() : 0;
            
            // Detail layout
            int detailH = 0;
            m_DetailView.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.AT_MOST), View.MeasureSpec.UNSPECIFIED);
            detailH = Utils.Str.lenght(m_DetailView.getText()) > 0 ? m_DetailView.getMeasuredHeight() : 0;
            int textBlockH = titleH + detailH;
            // The gap between title and detail is added only when both are present.
            if (titleH > 0 && detailH > 0) {
                textBlockH += innerGutterY;
            }
            // Example: title 30, detail 25 and gutter 5 give 60; an icon of 50 keeps 60; adding
            // two gutters gives 70, and a minimum of 75 wins, so the row is 75 high.
            textBlockH = Math.max(textBlockH, iconH);
            contentH = Math.max(textBlockH + innerGutterY*2, contentH);

            // Set size
            setMeasuredDimension(contentW, contentH);
        }
        
        // Layout
        @Override
        protected void doLayout(int width, int height) {

            // Layout gutter
            int innerGutterX = Screen.ddpX(m_InnerGutterX);
            int outerGutterX = Screen.ddpX(m_OuterGutterX);
            
            // Init bounds
            int x = 0, y = 0;
            int w = width, h = height;
            int iconW = 0, iconH = 0;
            
            // Back panel layout
            x += outerGutterX;
            w = Math.max(w - outerGutterX*2, 0);
            // The back panel spans the full row height inside the outer gutters; the row has no
            // vertical outer gutter.
            m_BackPanel.layout(x, y, x + w, y + h);
            
            // Icon layout (centered vertically)
            x += innerGutterX;
            w = Math.max(w - innerGutterX*2, 0);
            // The icon bound is recomputed from the minimum height, not the actual height, so a
            // taller row does not enlarge the icon; the icon is then centered in the actual
            // height.
            int iconSize = Screen.ddpY(com.cynetor.vncore.utils.Utils.AppView.getViewHeight(m_ContentH)) - Screen.ddpY(m_InnerGutterY)*2;
            m_IconView.measure(View.MeasureSpec.makeMeasureSpec(iconSize, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(iconSize, View.MeasureSpec.AT_MOST));
            iconH = m_IconView.getMeasuredHeight();
            iconW = m_IconView.getMeasuredWidth();
            m_IconView.layout(x, y + (h - iconH)/2, x + iconW, y + (h - iconH)/2 + iconH);
            x += iconW + innerGutterX;
            w = Math.max(w - iconW - innerGutterX, 0);

            // Arrow layout (centered vertically)
            int arrowW = 0, arrowH = 0;
            m_ArrowView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            arrowW = m_ArrowView.getMeasuredWidth();
            arrowH = m_ArrowView.getMeasuredHeight();
            // The arrow is pinned to the right edge of the inner area and centered vertically; the
            // remaining width then excludes it plus one gutter.
            m_ArrowView.layout(x + w - arrowW, y + (h - arrowH)/2, x + w, y + (h - arrowH)/2 + arrowH);
            w = Math.max(w - arrowW - innerGutterX, 0);

            // Title Layout (determine height)
            int titleH = 0;
            m_TitleView.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.AT_MOST), View.MeasureSpec.UNSPECIFIED);
            titleH = Utils.Str.lenght(m_TitleView.getText()) > 0 ? m_TitleView.getMeasuredHeight() : 0;
            
            // Detail layout
            int detailH = 0;
            m_DetailView.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.AT_MOST), View.MeasureSpec.UNSPECIFIED);
            detailH = Utils.Str.lenght(m_DetailView.getText()) > 0 ? m_DetailView.getMeasuredHeight() : 0;
            
            // Text block layout (centered vertically)
            int textBlockH = titleH + detailH;
            if (titleH > 0 && detailH > 0) {
                textBlockH += Screen.ddpY(m_InnerGutterY);
            }
            // The whole text block is centered: a 75 high row with a 60 high block starts the
            // title at 7, and the detail follows the title plus one gutter when both exist.
            int textY = y + (h - textBlockH)/2;
            m_TitleView.layout(x, textY, x + w, textY + titleH);
            textY += titleH;
            if (titleH > 0 && detailH > 0) {
                textY += Screen.ddpY(m_InnerGutterY);
            }
            m_DetailView.layout(x, textY, x + w, textY + detailH);
            textY += detailH;
        } 
        
        public void update(ListViewAdapter.BaseDataType data) {
            // The cast expects an EntryListItemView.Item; any other data type throws
            // ClassCastException.
            Item o = (Item) data;
            
            // Icon
            m_IconView.setImageResource(o.m_IconId);

            // Title/Detail
            if (o.m_Title != null) {
                // Plain title text takes precedence over the Spanned form; with neither, the text
                // is cleared so no title from an earlier item remains.
                m_TitleView.setText(o.m_Title);
            } else if (o.m_TitleHtml != null) {
                m_TitleView.setText(o.m_TitleHtml);
            } else {
                m_TitleView.setText(null);
            }
            // The detail uses the same precedence; a cleared detail measures as zero height,
            // leaving the title alone in the row.
            if (o.m_Detail != null) {
                m_DetailView.setText(o.m_Detail);
            } else if (o.m_DetailHtml != null) {
                m_DetailView.setText(o.m_DetailHtml);
            } else {
                m_DetailView.setText(null);
            }
            
            // Properties
            setBackColor(o.m_BackColor);
            setArrowIconId(o.m_ArrowIconId);

            // Metrics
            m_ContentH = o.m_ContentH;
            m_OuterGutterX = o.m_OuterGutterX;
            m_InnerGutterX = o.m_InnerGutterX;
            m_InnerGutterY = o.m_InnerGutterY;
            
            // Tag
            setTag(o.m_Tag);
        }

        /**
         * Repaints only when the color differs; the assignment inside the call updates m_BackColor
         * before it is passed to the panel.
         */
        public void setBackColor(int color) {
            if (m_BackColor != color) {
                m_BackPanel.setBackColor(m_BackColor = color);
                m_BackPanel.invalidate();
            }
        }

        public void setArrowIconId(int iconId) {
            if (m_ArrowIconId != iconId) {
                m_ArrowIconId = iconId;
                // An id of 0 clears the arrow image instead of loading a resource.
                if (m_ArrowIconId != 0) {
                    m_ArrowView.setImageResource(m_ArrowIconId);
                } else {
                    m_ArrowView.setImageBitmap(null);
                }
                // Layout runs again because the arrow's measured width sets both its position and
                // the width left for text.
                doLayout();
            }
        }
        
        /**
         * Data for one entry row; its defaults equal the view's field defaults.
         */
        public static class Item extends ListViewAdapter.BaseDataType {
            
            // Members
            public Object m_Tag = null;
            
            // Components
            public int m_IconId = 0;
            public String m_Title = null;
            public Spanned m_TitleHtml = null;
            public String m_Detail = null;
            public Spanned m_DetailHtml = null;

            // Properties
            public int m_BackColor = Color.WHITE;
            public int m_ArrowIconId = R.drawable.next_indicator_g_05x13;

            // Layout
            public int m_ContentH = 75;
            public int m_OuterGutterX = 20;
            public int m_InnerGutterX = 15;
            public int m_InnerGutterY = 5;

            // Constructor
            public Item() {
            }
            /**
             * Leaves detail null, so the row shows the title alone.
             */
            public Item(String title, int iconId, Object tag) {
                m_Tag = tag;
                m_Title = title;
                m_IconId = iconId;
            }
            public Item(String title, String detail, int iconId, Object tag) {
                this(title, iconId, tag);
                m_Detail = detail;
            }
            
            // List: Methods
            public int getType() {
                // Type number 2, distinct from the heading (3) and button (4) items in this file.
                return 2;
            }
            public ListViewAdapter.ListItemView create(Context context, View.OnClickListener listener) {
                // Builds the entry row that update then fills from this item.
                return new EntryListItemView(context, listener);
            }
        }
    }

    /**
     * Heading row: text only, inset horizontally by the outer gutter, with no minimum height.
     */
    public static class HeadingListItemView extends ListViewAdapter.ListItemView {
        
        // Formatting
        protected int m_FontSize = 24;
        /**
         * The formatting defaults must stay above the label field that reads them; update compares
         * items against these cached values.
         */
        protected int m_FontStyle = Font.Style.Book;
        protected int m_TextColor = 0xFF191919;
        protected int m_TextGravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;    
        protected boolean m_TextMultiline = false;
        protected int m_BackColor = Color.TRANSPARENT;
        
        // Layout
        protected int m_OuterGutterX = 20;
        protected int m_OuterGutterY = 0;
        
        // Components
        protected TextView m_TitleView = Utils.Label.create(this, null, m_FontSize, m_TextColor, m_FontStyle, m_TextGravity, m_TextMultiline);

        // Constructor
        public HeadingListItemView(Context context, View.OnClickListener listner) {
            // Unlike the other rows, this one hands the listener to the base constructor instead
            // of calling setOnClickListener.
            super(context, listner);
        }
        
        // Measure
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Height is the title's measured height plus top and bottom gutters; a 32 high title
            // with a vertical gutter of 0 gives a 32 high row.
            int contentW = View.MeasureSpec.getSize(widthMeasureSpec);
            int contentH = 0;
            
            // Title layout
            int w = contentW;
            w = Math.max(w - Screen.ddpX(m_OuterGutterX)*2, 0);
            m_TitleView.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.AT_MOST), View.MeasureSpec.UNSPECIFIED);
            contentH = m_TitleView.getMeasuredHeight() + Screen.ddpY(m_OuterGutterY)*2;
            
            // Set size
            setMeasuredDimension(contentW, contentH);
        }
        
        // Layout
        @Override
        protected void doLayout(int width, int height) {
         
            // Init bounds
            int x = 0, y = 0;
            int w = width, h = height;

            // Entry layout
            x += Screen.ddpX(m_OuterGutterX);
            // The title spans the inset width, where its gravity aligns the text, and is centered
            // vertically in the given height.
            w = Math.max(w - Screen.ddpX(m_OuterGutterX)*2, 0);
            
            // Title layout
            int titleH = 0;
            m_TitleView.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.AT_MOST), View.MeasureSpec.UNSPECIFIED);
            titleH = m_TitleView.getMeasuredHeight();
            m_TitleView.layout(x, y + (h - titleH)/2, x + w, y + (h - titleH)/2 + titleH);
        }
        
        public void update(ListViewAdapter.BaseDataType data) {
            // Formatting is cached in fields and each setter runs only when the item's value
            // differs, so reusing a view for a similar heading touches only what changed.
            Item o = (Item) data;

            // Text
            m_TitleView.setText(o.m_Title);
            
            // Formatting
            if (o.m_FontSize != m_FontSize) {
                Utils.Label.setTextSize(m_TitleView, m_FontSize = o.m_FontSize);
            }
            if (o.m_FontStyle != m_FontStyle) {
                Utils.Label.setFontWeight(m_TitleView, m_FontStyle = o.m_FontStyle);
            }
            if (o.m_TextColor != m_TextColor) {
                m_TitleView.setTextColor(m_TextColor = o.m_TextColor);
            }
            if (o.m_TextGravity != m_TextGravity) {
                m_TitleView.setGravity(m_TextGravity = o.m_TextGravity);
            }
            if (o.m_TextMultiline != m_TextMultiline) {
                Utils.Label.setMultiline(m_TitleView, m_TextMultiline = o.m_TextMultiline);
            }
            if (o.m_BackColor != m_BackColor) {
                m_BackColor = o.m_BackColor;
                // Transparent removes the background drawable instead of painting a transparent
                // color.
                if (m_BackColor != Color.TRANSPARENT) {
                    setBackgroundColor(m_BackColor);
                } else {
                    setBackgroundDrawable(null);
                }
            }

            // Layout
            m_OuterGutterX = o.m_OuterGutterX;
            m_OuterGutterY = o.m_OuterGutterY;
        }
        
        // Data
        public static class Item extends ListViewAdapter.BaseDataType {
            
            // Components
            public String m_Title;
            
            // Formatting
            public int m_FontSize = 24;
            public int m_FontStyle = Font.Style.Book;
            public int m_TextColor = 0xFF191919;
            public int m_TextGravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;    
            public boolean m_TextMultiline = false;
            public int m_BackColor = Color.TRANSPARENT;
            
            // Layout
            protected int m_OuterGutterX = 20;
            protected int m_OuterGutterY = 0;

            // Constructor
            public Item(String title) {
                m_Title = title;
            }
            /**
             * Constructors chain, each adding one parameter to the previous one's settings.
             */
            public Item(String title, int fontSize, int textColor) {
                this(title);
                m_FontSize = fontSize;
                m_TextColor = textColor;
            }
            public Item(String title, int fontSize, int textColor, int fontStyle) {
                this(title, fontSize, textColor);
                m_FontStyle = fontStyle;                
            }
            public Item(String title, int fontSize, int textColor, int fontStyle, int textGravity) {
                this(title, fontSize, textColor, fontStyle);
                m_TextGravity = textGravity;
            }
            public Item(String title, int fontSize, int textColor, int fontStyle, int textGravity, boolean multiline) {
                this(title, fontSize, textColor, fontStyle, textGravity);
                m_TextMultiline = multiline;
            }
            public Item(String title, int fontSize, int textColor, int fontStyle, int textGravity, boolean multiline, int backColor) {
                this(title, fontSize, textColor, fontStyle, textGravity, multiline);
                m_BackColor = backColor;
            }
            public Item(String title, int fontSize, int textColor, int fontStyle, int textGravity, boolean multiline, int backColor, int outerGutterX) {
                this(title, fontSize, textColor, fontStyle, textGravity, multiline, backColor);
                m_OuterGutterX = outerGutterX;
            }

            // List: Methods
            public int getType() {
                // Type number 3 for heading items.
                return 3;
            }
            public ListViewAdapter.ListItemView create(Context context, View.OnClickListener listener) {
                return new HeadingListItemView(context, listener);
            }
        }
    }

    /**
     * Button row: a rounded colored panel with centered text, held at the scaled minimum height
     * whatever the text.
     */
    public static class ButtonListItemView extends ListViewAdapter.ListItemView {
        
        // Formatting
        protected int m_FontSize = 24;
        protected int m_FontStyle = Font.Style.Book;
        protected int m_TextColor = Color.WHITE;
        protected int m_TextGravity = Gravity.CENTER;    
        protected boolean m_TextMultiline = false;
        protected int m_BackColor = 0xFF0180B3;
        
        // Layout
        protected int m_ContentH = 60;
        protected int m_OuterGutterX = 20;
        protected int m_InnerGutterX = 25;
        
        // Components
        protected int m_BackPanelRadius = 3;
        protected RoundedRectControl m_BackPanel = RoundedRectControl.create(this, Screen.ddpX(m_BackPanelRadius), m_BackColor);
        protected TextView m_TitleView = Utils.Label.create(this, null, m_FontSize, m_TextColor, m_FontStyle, m_TextGravity, m_TextMultiline);

        // Constructor
        public ButtonListItemView(Context context, View.OnClickListener listner) {
            super(context);
            setOnClickListener(listner);
        }
        
        // Measure
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int contentW = View.MeasureSpec.getSize(widthMeasureSpec);
            // Height comes only from m_ContentH through getViewHeight and ddpY; the title is not
            // measured here and does not affect row height.
            int contentH = Screen.ddpY(com.cynetor.vncore.utils.Utils.AppView.getViewHeight(m_ContentH));
            
            // Set size
            setMeasuredDimension(contentW, contentH);
        }
        
        // Layout
        @Override
        protected void doLayout(int width, int height) {
            
            // Init bounds
            int x = 0, y = 0;
            int w = width, h = height;

            // Back panel
            x += Screen.ddpX(m_OuterGutterX);
            w = Math.max(w - Screen.ddpX(m_OuterGutterX)*2, 0);
            m_BackPanel.layout(x, y, x + w, y + h);

            // Title layout
            int titleH = 0;
            // Example with scaled gutters of 20 outer and 25 inner on a 720 row: the panel runs
            // from 20 to 700 and the title from 45 to 675, 630 wide.
            x += Screen.ddpX(m_InnerGutterX);
            w = Math.max(w - Screen.ddpX(m_InnerGutterX)*2, 0);
            m_TitleView.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.AT_MOST), View.MeasureSpec.UNSPECIFIED);
            titleH = m_TitleView.getMeasuredHeight();
            m_TitleView.layout(x, y + (h - titleH)/2, x + w, y + (h - titleH)/2 + titleH);
        }
        
        public void update(ListViewAdapter.BaseDataType data) {
            Item o = (Item) data;

            // Text
            m_TitleView.setText(o.m_Title);
            
            // Formatting
            if (o.m_FontSize != m_FontSize) {
                Utils.Label.setTextSize(m_TitleView, m_FontSize = o.m_FontSize);
            }
            if (o.m_FontStyle != m_FontStyle) {
                Utils.Label.setFontWeight(m_TitleView, m_FontStyle = o.m_FontStyle);
            }
            if (o.m_TextColor != m_TextColor) {
                m_TitleView.setTextColor(m_TextColor = o.m_TextColor);
            }
            if (o.m_TextGravity != m_TextGravity) {
                m_TitleView.setGravity(m_TextGravity = o.m_TextGravity);
            }
            if (o.m_TextMultiline != m_TextMultiline) {
                Utils.Label.setMultiline(m_TitleView, m_TextMultiline = o.m_TextMultiline);
            }
            if (o.m_BackColor != m_BackColor) {
                // A color change repaints only the panel, and only when the color differs.
                m_BackPanel.setBackColor(m_BackColor = o.m_BackColor);
                m_BackPanel.invalidate();
            }

            // Layout
            m_ContentH = o.m_ContentH;
            m_OuterGutterX = o.m_OuterGutterX;
            m_InnerGutterX = o.m_InnerGutterX;
        }
        
        // Data
        public static class Item extends ListViewAdapter.BaseDataType {
            
            // Components
            public String m_Title;
            
            // Formatting
            public int m_FontSize = 24;
            public int m_FontStyle = Font.Style.Book;
            public int m_TextColor = Color.WHITE;
            public int m_TextGravity = Gravity.CENTER;    
            public boolean m_TextMultiline = false;
            public int m_BackColor = 0xFF0180B3;
            
            // Layout
            protected int m_ContentH = 60;
            protected int m_OuterGutterX = 20;
            protected int m_InnerGutterX = 25;

            // Constructor
            public Item(String title) {
                m_Title = title;
            }
            /**
             * Sets colors and size only; style, gravity and multiline keep their defaults.
             */
            public Item(String title, int fontSize, int textColor, int backcolor) {
                this(title);
                m_BackColor = backcolor;
                m_FontSize = fontSize;
                m_TextColor = textColor;
            }

            // List: Methods
            public int getType() {
                // Type number 4 for button items.
                return 4;
            }
            public ListViewAdapter.ListItemView create(Context context, View.OnClickListener listener) {
                return new ButtonListItemView(context, listener);
            }
        }
    }
}
