/*
 * Builds a scrollable explore home screen: a header bar sits above a ListView whose rows come from
 * data items that create and fill their own row views. buildContent clears the shared content
 * list, fills it with a large image row, a maps entry, a "Locate a User" entry and spacer rows,
 * and then hands the list to the adapter. Each tappable row stores one of the Tag integers as its
 * view tag. onClick reads that tag, and onTag turns it into a child panel that is pushed with
 * pushContentPanel. Among the row kinds defined here, each Item class returns a different getType
 * number (2 to 6).
 */
package com.cynetor.vnexplore.ui;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cynetor.vncore.data.Configs;
import com.cynetor.vncore.data.Meridian;
import com.cynetor.vncore.ui.controls.RoundedRectControl;
import com.cynetor.vncore.ui.core.ContentPanel;
import com.cynetor.vncore.ui.core.ListItem;
import com.cynetor.vncore.ui.core.ListViewAdapter;
import com.cynetor.vncore.utils.Font;
import com.cynetor.vncore.utils.Screen;
import com.cynetor.vncore.utils.Utils;
import com.cynetor.vnexplore.R;

public class ExploreHomePanel extends ContentPanel
    implements View.OnClickListener
{
    /**
     * Integer ids stored as view tags on tappable rows and switched on in onTag; Unknwon (0) is
     * the value onClick treats as "no action".
     */
    public static class Tag
    {
        public static final int Unknwon                = 0;
        public static final int TopPicks               = 1;
        public static final int Maps                   = 2;
        public static final int MeetingPlaces          = 3;
        public static final int FoodAndDrink           = 4;
        public static final int Merchandise            = 5;
        public static final int Restrooms              = 6;
        public static final int ATMs                   = 7;
        public static final int Entertainment          = 8;
        public static final int Icons                  = 9;
        public static final int SafetyAndSecurity      = 10;
        public static final int Accessability          = 11;
        public static final int Ticketing              = 12;
        public static final int Gates                  = 13;
        public static final int ParkingAndTransit      = 14;
        public static final int ParkingLots            = 15;
        public static final int LocateUser             = 16;
    }

    protected ListView m_ListView;
    /**
     * The data items behind the rows; it is built with this panel as its argument and refilled by
     * buildContent before each adapter update.
     */
    protected ListViewAdapter.DisplayDataList m_ContentList = new ListViewAdapter.DisplayDataList(this);
    protected ListViewAdapter m_ListAdaptor;

    // action parameter passed on to the top picks panel
    protected Object m_Param;

    ////////////////////////////////////////////////////////////////////////////////////
    public ExploreHomePanel(Context context, Object param)
    {
        super(context);

        m_Param = param;

        // Create the header bar
        m_HeaderBar = HeaderBar.create(this, Configs.getInstance().getConfig().getContentString("panel_title_explore_stadium_static", "Explore Stadium"));

        m_ListAdaptor = new ListViewAdapter(getContext(), 8);

        m_ListView = new ListView(getContext());
        m_ListView.setBackgroundColor(m_BackgroundColor);
        m_ListView.setAdapter(m_ListAdaptor);
        // With no dividers, the vertical gaps between entries come only from the spacing rows
        // added in buildContent.
        m_ListView.setDividerHeight(0);

        addView(m_ListView);

        // Must run after m_HeaderBar and m_ListView are assigned, because buildContent calls
        // doLayout, which dereferences both.
        buildContent();
    }

    @Override
    protected void doLayout(int contentWidth, int contentHeight)
    {
        int x = 0;
        int y = 0;
        int w = contentWidth;
        int h = contentHeight;

        // The header's own content height is scaled by Screen.ddpY before it is used as a pixel
        // height.
        int headerBarHeight = Screen.ddpY(m_HeaderBar.m_ContentHeight);
        
        m_HeaderBar.layout(x, y, x + w, y + headerBarHeight);    // Header bar
        
        y += headerBarHeight;
        // Clamped so a panel shorter than the header gives the list zero height instead of a
        // negative one; for example, content 100 with header 120 gives h = 0.
        h = Math.max(h - headerBarHeight, 0);

        // The width is forced to the full content width, while the list may take up to the space
        // left below the header.
        m_ListView.measure(View.MeasureSpec.makeMeasureSpec(contentWidth, View.MeasureSpec.EXACTLY)
                         , View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.AT_MOST));

        m_ListView.layout(x, y, x + w, y + h);
    }

    @Override
    public void activate()
    {
        super.activate();
    }

    @Override
    public void deactivate()
    {
        super.deactivate();
    }

    /**
     * The order of adds is the on-screen order: image row, 15 spacer, maps entry, 25 spacer,
     * locate-user entry, 7 spacer.
     */
    private void buildContent()
    {
        m_ContentList.clear();

        m_ContentList.add(new TopPicksListItemView.Item(Tag.TopPicks, R.drawable.explore_home_tout));
        m_ContentList.add(new ListViewAdapter.SpacingListItemView.Item(15));

        m_ContentList.add(new ExploreMapEntryItem(Tag.Maps, R.drawable.explore_home_button_stadium_maps));

        m_ContentList.add(new ListViewAdapter.SpacingListItemView.Item(25));
        m_ContentList.add(new ExploreEntryListItemView.Item(Tag.LocateUser, "Locate a User", R.drawable.explore_home_icon_meating_place));

        m_ContentList.add(new ListViewAdapter.SpacingListItemView.Item(7));

        // The adapter only sees the new rows after this call, so it must follow all the adds.
        m_ListAdaptor.Update(m_ContentList);

        // do a layout
        doLayout(getWidth(), getHeight());
    }

    /**
     * Only Integer tags are acted on; a null tag, a tag of another type, or 0 leaves tag at
     * Unknwon and nothing happens.
     */
    @Override
    public void onClick(View v)
    {
        // check tag
        Object oTag = v.getTag();

        int tag = Tag.Unknwon;

        if (oTag != null && oTag instanceof Integer)
        {
            tag = (Integer) oTag;
        }

        if (tag != Tag.Unknwon)
        {
            onTag(tag);
        }
    }

    /**
     * Maps a Tag value to a new child panel and pushes it. Any value without a case, such as
     * Unknwon, leaves childPanel null, so nothing is pushed. Only TopPicks, Maps and LocateUser
     * rows are built by buildContent, so the other cases run only when onTag is called with those
     * values directly. For example, MeetingPlaces opens an ExplorePOIsPanel titled "Meeting
     * Places" filtered to customer_service placemarks.
     */
    protected void onTag(int tag)
    {
        ContentPanel childPanel = null;

        switch (tag)
        {
            case Tag.TopPicks:
                childPanel = new ExploreTopPicksPanel(getContext(), m_Param);
                break;
            case Tag.Maps:
                childPanel = new ExploreMapsPanel(getContext());
                break;
            case Tag.MeetingPlaces:
                childPanel = new ExplorePOIsPanel(getContext(), "Meeting Places", Meridian.PlacemarkType.customer_service);
                break;
            case Tag.FoodAndDrink:
                childPanel = new ExplorePOIsPanel(getContext(), "Food & Drink", Meridian.PlacemarkType.restaurant);
                break;
            case Tag.Merchandise:
                childPanel = new ExplorePOIsPanel(getContext(), "Merchandise", Meridian.PlacemarkType.shop);
                break;
            case Tag.Restrooms:
                childPanel = new ExplorePOIsPanel(getContext(), "Restrooms", Meridian.PlacemarkType.restroom);
                break;
            case Tag.ATMs:
                childPanel = new ExplorePOIsPanel(getContext(), "ATMs", Meridian.PlacemarkType.atm);
                break;
            case Tag.Entertainment:
                childPanel = new ExplorePOIsPanel(getContext(), "Entertainment", Meridian.PlacemarkType.attraction);
                break;
            case Tag.Icons:
                childPanel = new ExplorePOIsPanel(getContext(), "Icons", Meridian.PlacemarkType.museum);
                break;
            case Tag.SafetyAndSecurity:
                childPanel = new ExplorePOIsPanel(getContext(), "Safety & Security", Meridian.PlacemarkType.first_aid);
                break;
            case Tag.Accessability:
                childPanel = new ExplorePOIsPanel(getContext(), "Accessibility", Meridian.PlacemarkType.elevator);
                break;
            case Tag.Ticketing:
                childPanel = new ExplorePOIsPanel(getContext(), "Ticketing", Meridian.PlacemarkType.ticketing);
                break;
            case Tag.Gates:
                childPanel = new ExplorePOIsPanel(getContext(), "Gates", Meridian.PlacemarkType.stairs);
                break;
            case Tag.ParkingAndTransit:
                childPanel = new ExploreParkingAndTransitPanel(getContext());
                break;
            case Tag.ParkingLots:
                // Same panel class as ParkingAndTransit, but created through the constructor that
                // takes an extra true argument.
                childPanel = new ExploreParkingAndTransitPanel(getContext(), true);
                break;
            case Tag.LocateUser:
                childPanel = new ExploreUsersPanel(getContext());
                break;
        }

        if (childPanel != null)
        {
            pushContentPanel(childPanel);
        }
    }

    /**
     * A row holding a single label, centered horizontally between two outer gutters and centered
     * vertically; the row's height is the label's measured height.
     */
    public static class TextListItemView extends ListViewAdapter.ListItemView
    {
        protected TextView m_TitleView;
        protected int      m_OuterGutterX = 10;

        public TextListItemView(Context context, String title, int size, int color, int fontStyle)
        {
            super(context);

            m_TitleView = Utils.Label.create(this, title, size, color, fontStyle, Gravity.CENTER, false);
        }

        /**
         * Lays out again at the current size so the centering uses the new text's measured width.
         */
        public void update(String title)
        {
            m_TitleView.setText(title);

            // do a layout
            doLayout(getWidth(), getHeight());
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
        {
            int contentWidth = View.MeasureSpec.getSize(widthMeasureSpec);

            // Caps the label width at the row width minus both gutters; for example, a 300 px row
            // with 20 px scaled gutters allows 260 px. The height spec of 0 is
            // MeasureSpec.UNSPECIFIED, so the label picks its own height.
            int titleW = Math.max(contentWidth - Screen.ddpX(m_OuterGutterX) * 2, 0);

            m_TitleView.measure(View.MeasureSpec.makeMeasureSpec(titleW, View.MeasureSpec.AT_MOST)
                              , 0);

            int contentHeight = m_TitleView.getMeasuredHeight();

            setMeasuredDimension(contentWidth, contentHeight);
        }

        @Override
        protected void doLayout(int contentWidth, int contentHeight)
        {
            int x = 0;
            int y = 0;
            int w = contentWidth;
            int h = contentHeight;

            int titleW = m_TitleView.getMeasuredWidth();
            int titleH = m_TitleView.getMeasuredHeight();

            int outerGutterX = Screen.ddpX(m_OuterGutterX);

            int contentW = Math.max(w - outerGutterX * 2, 0);

            // Centers the label inside the gutters and clamps the offset so it never moves left of
            // the gutter. For example, w = 300, gutter = 20, contentW = 260 and titleW = 100 give
            // x = 20 + 80 = 100.
            x = outerGutterX + Math.max((contentW - titleW) / 2, 0);
            y = Math.max((h - titleH) / 2, 0);

            m_TitleView.layout(x, y, x + titleW, y + titleH);
        }

        @Override
        public void update(ListViewAdapter.BaseDataType dt)
        {
            // Data that is not a TextListItemView.Item is ignored, which leaves the previous text
            // in place.
            if (dt != null && dt instanceof Item)
            {
                Item item = (Item)dt;

                m_TitleView.setText(item.m_Title);
            }
        }

        /**
         * Size, color and font style are only used when create builds the view; update applies
         * just m_Title, so changing the style requires a new view.
         */
        private static class Item extends ListViewAdapter.BaseDataType
        {
            public String m_Title;
            public int m_Size;
            public int m_Color;
            public int m_FontStyle;

            public Item(String title, int size, int color, int fontStyle)
            {
                m_Title     = title;
                m_Size      = size;
                m_Color     = color;
                m_FontStyle = fontStyle;
            }

            @Override
            public ListViewAdapter.ListItemView create(Context context, View.OnClickListener listener)
            {
                return new TextListItemView(context, m_Title, m_Size, m_Color, m_FontStyle);
            }

            @Override
            public int getType()
            {
                return 6;
            }
        }
    }

    /**
     * A heading row whose label spans the full width between 25-unit gutters; the row is exactly
     * as tall as the label.
     */
    public static class HeadingListItemView extends ListViewAdapter.ListItemView
    {
        protected TextView    m_TitleView;

        protected int m_OuterGutterX = 25;

        public HeadingListItemView(Context context, View.OnClickListener listener)
        {
            super(context, listener);

            m_TitleView = Utils.Label.create(this, "", 24, 0xFF191919, Font.Style.Regular);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
        {
            int contentWidth = View.MeasureSpec.getSize(widthMeasureSpec);

            int titleW = Math.max(contentWidth - Screen.ddpX(m_OuterGutterX) * 2, 0);

            m_TitleView.measure(View.MeasureSpec.makeMeasureSpec(titleW, View.MeasureSpec.AT_MOST), 0);
            
            int contentHeight = m_TitleView.getMeasuredHeight();

            setMeasuredDimension(contentWidth, contentHeight);

        }

        @Override
        protected void doLayout(int contentWidth, int contentHeight)
        {
            int x = 0;
            int y = 0;
            int w = contentWidth;
            int h = contentHeight;

            int outerGutterX = Screen.ddpX(m_OuterGutterX);

            x += outerGutterX;
            w = Math.max(w - outerGutterX * 2, 0);

            // The label is measured again with the final inner width, so the height used for
            // vertical centering matches the width it is laid out at.
            m_TitleView.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.AT_MOST), 0);

            int titleH = m_TitleView.getMeasuredHeight();

            int titleY = y + (h - titleH) / 2;

            m_TitleView.layout(x, titleY, x + w, titleY + titleH);
        }
        
        @Override
        public void update(ListViewAdapter.BaseDataType dt)
        {
            // Unchecked cast: any data other than HeadingListItemView.Item throws
            // ClassCastException.
            Item item = (Item)dt;

            m_TitleView.setText(item.m_Title);
        }

        private static class Item extends ListViewAdapter.BaseDataType
        {
            private String m_Title;

            public Item(String title)
            {
                m_Title = title;
            }

            @Override
            public ListViewAdapter.ListItemView create(Context context, View.OnClickListener listener)
            {
                return new HeadingListItemView(context, listener);
            }

            @Override
            public int getType()
            {
                return 5;
            }
        }
    }

    /**
     * A white rounded card containing a square icon at the left, a title, and an arrow at the
     * right; its height is fixed and does not depend on the text.
     */
    public static class ExploreEntryListItemView extends ListViewAdapter.ListItemView
    {
        protected RoundedRectControl m_BackPanel;
        protected ImageView          m_IconView, m_ArrowView;
        protected TextView           m_TitleView;


        protected int m_BackPanelRadius = 5;
        protected int m_ContentH        = 75;
        protected int m_OuterGutterX    = 10;
        protected int m_InnerGutterX    = 15;
        protected int m_InnerGutterY    = 15;

        public ExploreEntryListItemView(Context context, View.OnClickListener listner)
        {
            super(context);

            // The whole row is clickable; onClick then routes using the tag set in update.
            setOnClickListener(listner);

            m_BackPanel  = RoundedRectControl.create(this, m_BackPanelRadius, 0xFFFFFFFF);
            m_IconView   = Utils.Icon.create(this, ImageView.ScaleType.CENTER_CROP);
            m_TitleView  = Utils.Label.create(this, "", 24, 0xFF191919, Font.Style.Regular, true);
            m_ArrowView  = Utils.Icon.create(this, R.drawable.next_indicator_g_08x13);
        }

        public void setTitle(String str)
        {
            m_TitleView.setText(str);

            // do a layout
            doLayout(getWidth(), getHeight());
        }

        public void setTitle(String str1, String str2)
        {
            // str2 is wrapped in an HTML font tag so it renders grey after str1. Both parts are
            // parsed as HTML, so any markup in them is interpreted rather than shown.
            Spanned str = Html.fromHtml(str1 + "<font color='#6A6A6A'>" + str2 + "</font>");

            m_TitleView.setText(str);

            // do a layout
            doLayout(getWidth(), getHeight());
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
        {
            int contentWidth  = View.MeasureSpec.getSize(widthMeasureSpec);
            // The height ignores heightMeasureSpec and comes from m_ContentH, passed through
            // Utils.AppView.getViewHeight and scaled by Screen.ddpY.
            int contentHeight = Screen.ddpY(Utils.AppView.getViewHeight(m_ContentH));

            setMeasuredDimension(contentWidth, contentHeight);
        }

        @Override
        protected void doLayout(int contentWidth, int contentHeight)
        {
            int x = 0;
            int y = 0;
            int w = contentWidth;
            int h = contentHeight;

            int outerGutterX = Screen.ddpX(m_OuterGutterX);
            int innerGutterX = Screen.ddpX(m_InnerGutterX);
                int innerGutterY = Screen.ddpY(m_InnerGutterY);

            x += outerGutterX;
            w = Math.max(w - outerGutterX * 2, 0);

            m_BackPanel.layout(x, y, x + w, y +h);

            x += innerGutterX;

            // The icon is a square whose side is the row height minus the top and bottom inner
            // gutters; for example, h = 150 with 30 px gutters gives 90.
            int iconSize = h - innerGutterY * 2;
            m_IconView.measure(View.MeasureSpec.makeMeasureSpec(iconSize, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(iconSize, View.MeasureSpec.EXACTLY));

            int iconH = m_IconView.getMeasuredHeight();
            int iconW = m_IconView.getMeasuredWidth();

            int iconX = x;
            int iconY = y + (h - iconH) / 2;

            m_IconView.layout(iconX, iconY, iconX + iconW, iconY + iconH);


            m_ArrowView.measure(0, 0);
            int arrowW = m_ArrowView.getMeasuredWidth();
            int arrowH = m_ArrowView.getMeasuredHeight();

                // Gives the title whatever is left after the icon, the gap after the icon, the
                // arrow, and one inner gutter on each side. For example, w = 600, iconW = 90,
                // gutter = 30 and arrowW = 16 give 600 − 90 − 30 − 16 − 60 = 404. The arrow then
                // ends 30 px before the card's right edge.
                int titleW = Math.max(w - iconW - innerGutterX - arrowW - innerGutterX * 2, 0);

                m_TitleView.measure(View.MeasureSpec.makeMeasureSpec(titleW, View.MeasureSpec.AT_MOST), 0);

            int titleH = m_TitleView.getMeasuredHeight();

            int titleX = x + iconW + innerGutterX;
            int titleY = y + (h - titleH) / 2;

            // The title is laid out at the full titleW even when its text measured narrower, so
            // the arrow position does not depend on the text length.
            m_TitleView.layout(titleX, titleY, titleX + titleW, titleY + titleH);

            // The arrow starts right where the title slot ends and is centered vertically on its
            // own height.
            titleX += titleW;
                titleY = y + (h - arrowH) / 2;

            m_ArrowView.layout(titleX, titleY, titleX + arrowW, titleY + arrowH);
        }

        @Override
        public void update(ListViewAdapter.BaseDataType dt)
        {
            Item item = (Item)dt;

            m_TitleView.setText(item.m_Title);
            m_IconView.setImageResource(item.m_IconId);

            // Stores the Tag constant on the row so that onClick can route taps on it.
            setTag(item.m_Tag);
        }

        private static class Item extends ListViewAdapter.BaseDataType
        {
            private int    m_Tag;
            private String m_Title;
            private int    m_IconId;

            public Item(int tag, String title, int iconId)
            {
                m_Tag    = tag;
                m_Title  = title;
                m_IconId = iconId;
            }

            @Override
            public ListViewAdapter.ListItemView create(Context context, View.OnClickListener listener)
            {
                return new ExploreEntryListItemView(context, listener);
            }

            @Override
            public int getType()
            {
                return 4;
            }
        }
    }

    /**
     * Reuses the shared map-entry item and only changes getType, so its rows report type 3 among
     * this panel's row kinds.
     */
    private static class ExploreMapEntryItem extends ListItem.ExploreMapEntryListItemView.Item
    {
        public ExploreMapEntryItem(int tag, int iconId)
        {
            super(tag, iconId);
        }

        @Override
        public int getType()
        {
            return 3;
        }
    }

    /**
     * A full-width image row whose height is the width times m_ContentHeightRatio; for example, a
     * width of 1000 px gives round(1050.0) = 1050 px.
     */
    public static class TopPicksListItemView extends ListViewAdapter.ListItemView
    {
        protected float m_ContentHeightRatio = 1.05f;

        protected ImageView m_BackImageView;

        public TopPicksListItemView(Context context, View.OnClickListener listner)
        {
            super(context);

            setOnClickListener(listner);

            m_BackImageView = Utils.Icon.create(this, ImageView.ScaleType.CENTER_CROP);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
        {
            int contentWidth  = View.MeasureSpec.getSize(widthMeasureSpec);
            int contentHeight = Math.round(contentWidth * m_ContentHeightRatio);

            setMeasuredDimension(contentWidth, contentHeight);
        }

        @Override
        protected void doLayout(int contentWidth, int contentHeight)
        {
            int x = 0;
            int y = 0;
            int w = contentWidth;
            int h = contentHeight;

            // The image is forced to exactly the row size; with CENTER_CROP it fills the row and
            // crops any overflow.
            m_BackImageView.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
            m_BackImageView.layout(x, y, x + w, y +h);
        }

        @Override
        public void update(ListViewAdapter.BaseDataType dt)
        {
            Item item = (Item)dt;

            m_BackImageView.setImageResource(item.m_IconId);

            // Stores the Tag constant so that a tap on the image is routed to TopPicks by onClick.
            setTag(item.m_Tag);
        }

        private static class Item extends ListViewAdapter.BaseDataType
        {
            public int m_Tag;
            public int m_IconId;

            public Item(int tag, int iconId)
            {
                m_Tag    = tag;
                m_IconId = iconId;
            }

            @Override
            public ListViewAdapter.ListItemView create(Context context, View.OnClickListener listener)
            {
                return new TopPicksListItemView(context, listener);
            }

            @Override
            public int getType()
            {
                return 2;
            }
        }
    }
}
