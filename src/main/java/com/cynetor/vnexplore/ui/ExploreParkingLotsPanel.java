/*
 * Lists every known parking lot under a heading and raises an action to explore the lot a user
 * taps. Each activation rebuilds a display list from ParkingLots and hands it to the list adapter.
 * Each item class pairs its row data with a type number and a create method that builds its row
 * view. onClick acts only on lot rows whose lot has at least one direction. It then raises
 * "explore_parking_lot" with the lot itself as data, a type that ExploreParkingLotPanel.create
 * accepts.
 */
package com.cynetor.vnexplore.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cynetor.vncore.data.ParkingLots;
import com.cynetor.vncore.ui.core.BaseView;
import com.cynetor.vncore.ui.core.ContentPanel;
import com.cynetor.vncore.ui.core.ListViewAdapter;
import com.cynetor.vncore.utils.Drawables;
import com.cynetor.vncore.utils.Font;
import com.cynetor.vncore.utils.Screen;
import com.cynetor.vncore.utils.Utils;
import com.cynetor.vnexplore.R;

public class ExploreParkingLotsPanel extends ContentPanel implements View.OnClickListener {

    protected ListView m_ListView;
    protected ListViewAdapter m_ListAdaptor;

    public ExploreParkingLotsPanel(Context context, String title) {
        super(context);

        m_HeaderBar = ContentPanel.HeaderBar.create(this, title);
        m_ListAdaptor = new ListViewAdapter(context, 5);
        m_ListView = new ListView(context);
        // The list takes the panel's own background color so the gaps between rows match the
        // panel.
        m_ListView.setBackgroundColor(this.getBackgroundColor());
        m_ListView.setAdapter(m_ListAdaptor);
        m_ListView.setDividerHeight(0);

        addView(m_ListView);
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
    
    /**
     * Places the header across the top, then the list inset by a 5-unit gutter on each side,
     * filling the rest of the height. A width of 400 with a gutter of 5 pixels leaves a list 390
     * wide starting at x 5.
     */
    @Override
    protected void doLayout(int contentWidth, int contentHeight) {

        int x = 0;
        int y = 0;
        int w = contentWidth;
        int h = contentHeight;

        // header bar
        int headerBarHeight = Screen.ddpY(m_HeaderBar.m_ContentHeight);
        m_HeaderBar.layout(x, y, x + w, y + headerBarHeight);

        x = 0;
        y += headerBarHeight;
        // Clamped at zero, so a panel shorter than the header gives the list no height rather than
        // a negative one.
        h = Math.max(h - headerBarHeight, 0);

        // list
        int gutterX = Screen.ddpX(5);
        x += gutterX;
        w -= gutterX * 2;
        m_ListView.measure(View.MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, MeasureSpec.AT_MOST));
        m_ListView.layout(x, y, x + w, y + h);
    }

    //
    // private
    //

    private void updateContent() {

        // the last entry item
        EntryListItemView.Item lastListItem = null;

        // The list is rebuilt from scratch on each activation, so it follows the current contents
        // of ParkingLots. The order is the heading, then the lots, with a spacing row between
        // neighbours. With a null lot list nothing is added, not even the heading.
        ListViewAdapter.DisplayDataList displayList = new ListViewAdapter.DisplayDataList(this);

        // all the parking lots
        final ParkingLots parkingLots = ParkingLots.getInstance();
        final ParkingLots.List list = parkingLots.getList();
        if(list != null) {

            // header
            String headingStr = "Select your parking lot";
            HeadingListItemView.Item headingItem = new HeadingListItemView.Item(headingStr);
            displayList.add(headingItem);

            for (ParkingLots.ParkingLot item : list) {
                // lastListItem is null only before the first lot, which keeps a spacer from
                // leading the list.
                if ((lastListItem != null)) {
                    // small padding
                    ListViewAdapter.SpacingListItemView.Item spacingItem = new ListViewAdapter.SpacingListItemView.Item(2, 0xffe2e4e5);
                    displayList.add(spacingItem);
                }
                // add the item to the list
                lastListItem = new EntryListItemView.Item(item);
                displayList.add(lastListItem);
            }
        }

        // adjust the end list view state(s)
        {
            // Only the final entry is flagged, so only that row gets rounded bottom corners when
            // bound.
            if (lastListItem != null) {
                lastListItem.m_IsLast = true;
            }
        }

        // tell the adapter that the data has changed
        m_ListAdaptor.Update(displayList);

        // let the control do layout
        doLayout();
    }

    @Override
    public void onClick(View view) {
        // Heading rows also carry this listener but fail the type check, so taps on them do
        // nothing.
        if (view != null && view instanceof EntryListItemView) {
            final EntryListItemView lotView = (EntryListItemView)view;
            final ParkingLots.ParkingLot parkingLot = lotView.getPakingLot();
            // getPakingLot yields null for a lot with a null or empty direction list, so taps on
            // such rows are ignored. Their arrow is hidden as well.
            if (parkingLot != null) {
                doAction("explore_parking_lot", parkingLot);
            }
        }
    }

    //
    // inner classes
    //

    public static class EntryListItemView extends ListViewAdapter.ListItemView {

        /**
         * Row data for one lot. updateContent sets m_IsLast only after every item has been built.
         */
        public static class Item extends ListViewAdapter.BaseDataType {
            public ParkingLots.ParkingLot m_Lot;
            public boolean m_IsLast;

            public Item(ParkingLots.ParkingLot lot) {
                m_Lot = lot;
                m_IsLast = false;
            }

            @Override
            public ListViewAdapter.ListItemView create(Context context, View.OnClickListener listener) {
                return new EntryListItemView(context, listener);
            }

            @Override
            public int getType() {
                // This type number differs from the heading's 2, which tells the two row kinds
                // apart.
                return 3;
            }

        }

        // Variables
        protected int m_OuterGutterX = 10;
        protected int m_InnerGutterY = 3;

        // Subviews
        protected TextView m_TitleView;
        protected View m_ColorView;
        protected ImageView m_ArrowView;

        //EntryListView Model
        protected EntryListItemView.Item m_Item;

        public EntryListItemView(Context context, View.OnClickListener listener) {
            super(context, 70);
            setOnClickListener(listener);

            // SUBVIEWS
            m_TitleView = Utils.Label.create(this,"", 22, Color.BLACK, Font.Style.Bold);
            m_ColorView = Utils.Layer.create(this);

            // Create the arrow.
            m_ArrowView = Utils.Icon.create(this, R.drawable.next_indicator_g_08x13);

            setBackgroundColor(0xffffffff);
        }

        public ParkingLots.ParkingLot getPakingLot() {
            final ParkingLots.ParkingLot lot = (m_Item != null && m_Item.m_Lot != null) ? m_Item.m_Lot : null;
            if (lot != null) {
                final ParkingLots.ParkingLotDirection.List directions = lot.getDirections();
                if (directions != null && directions.size() > 0) {
                    return lot;
                }
            }
            return null;
        }

        //
        // ListItemView
        //

        public void update(ListViewAdapter.BaseDataType data) {
            // Binding expects m_Lot to be set. The else branch resets the plain background, so a
            // row that once showed the last item does not keep rounded corners when bound to
            // another item.
            if(data != null && data instanceof EntryListItemView.Item) {
                m_Item = (EntryListItemView.Item)data;
                m_TitleView.setText(m_Item.m_Lot.getName());
                if (m_Item.m_IsLast) {
                    Drawables.setRounded(this, 0xffffffff, 5, Drawables.Rounding.BOTTOM);
                } else {
                    setBackgroundColor(0xffffffff);
                }

                m_ColorView.setBackgroundColor(m_Item.m_Lot.getColor());

                final ParkingLots.ParkingLotDirection.List directions = m_Item.m_Lot.getDirections();
                // The arrow shows only for lots that have directions, which are the same lots
                // getPakingLot lets through.
                final int visibility = (directions != null && directions.size() != 0) ? View.VISIBLE : View.GONE;
                m_ArrowView.setVisibility(visibility);
            }
        }

        //
        // ListItemView (override)
        //

        @Override
        protected void doLayout(int contentWidth, int contentHeight) {

            // The arrow goes at the right edge one gutter in, vertically centered, with a color
            // square at the left and the title after it. The outer gutter also serves as the
            // square's top inset. With h 70 and a gutter of 10 pixels, the square is 50 by 50 at x
            // 10 to 60 and y 10 to 60, and the title starts at x 80.
            int x = 0;
            int y = 0;
            int w = contentWidth;
            int h = contentHeight;

            final int outerGutterX = Screen.ddpX(m_OuterGutterX);
            final int innerGutterY = Screen.ddpY(m_InnerGutterY);

            x += outerGutterX;
            w = Math.max(w - (outerGutterX * 2), 0);

            // the arrow
            m_ArrowView.measure(0, 0);
            final int arrowW = m_ArrowView.getMeasuredWidth();
            final int arrowH = m_ArrowView.getMeasuredHeight();
            final int arrowX = contentWidth - outerGutterX - arrowW;
            final int arrowY = (h / 2) - (arrowH / 2);
            m_ArrowView.layout(arrowX, arrowY, arrowX + arrowW, arrowY + arrowH);
            w = arrowX - arrowW;

            // the color
            y = 0;
            final int colorW = h - (outerGutterX * 2);
            m_ColorView.layout(x, outerGutterX, x + colorW, outerGutterX + colorW);

            // the text
            y = 0;
            w = w - colorW - (outerGutterX * 2);

            x += colorW + (outerGutterX * 2);

            // AT_MOST lets a short title measure narrower than w, but it is still laid out at the
            // full w and centered vertically in the row.
            m_TitleView.measure(View.MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST), 0);
            int titleH = m_TitleView.getMeasuredHeight();
            int titleY = y + ((h - titleH) / 2);
            m_TitleView.layout(x, titleY, x + w, titleY + titleH);
        }
    }

    public static class HeadingListItemView extends ListViewAdapter.ListItemView {

        public static class Item extends ListViewAdapter.BaseDataType {

            public String m_Text;

            public Item(String text) {
                m_Text = text;
            }

            @Override
            public ListViewAdapter.ListItemView create(Context context, View.OnClickListener listener) {
                return new HeadingListItemView(context, listener);
            }

            @Override
            public int getType() {
                return 2;
            }

        }

        // Variables
        protected int m_OuterGutterX = 10;

        // Subviews
        protected TextView m_TitleView;

        public HeadingListItemView(Context context, View.OnClickListener listener) {
            super(context, 50); // height of this panel
            setOnClickListener(listener);

            // SUBVIEWS
            m_TitleView = Utils.Label.create(this,"", 24, 0xff7f7f7f, Font.Style.Bold);

            // A transparent background lets the list's background show behind the heading.
            setBackgroundColor(0x00000000);
        }

        //
        // ListItemView
        //

        public void update(ListViewAdapter.BaseDataType data) {
            if(data != null && data instanceof HeadingListItemView.Item) {
                final HeadingListItemView.Item item = (HeadingListItemView.Item)data;
                m_TitleView.setText(item.m_Text);
            }
        }

        //
        // ListItemView (override)
        //

        @Override
        protected void doLayout(int contentWidth, int contentHeight) {

            int x = 0;
            int y = 0;
            int w = contentWidth;
            int h = contentHeight;

            final int outerGutterX = Screen.ddpX(m_OuterGutterX);

            x += outerGutterX;
            w = Math.max(w - (outerGutterX * 2), 0);

            m_TitleView.measure(0, 0);
            int titleH = m_TitleView.getMeasuredHeight();
            // Vertically centers the title. A row 50 tall with a title 30 tall gives titleY 10.
            int titleY = y + ((h - titleH) / 2);
            m_TitleView.layout(x, titleY, x + w, titleY + titleH);
        }
    }

    /**
     * A tappable colored strip showing the lot name. It keeps the lot for getLot, and its height
     * is only that of the padded title.
     */
    private class LotView extends BaseView {

        private ParkingLots.ParkingLot lot;
        private TextView titleView;

        public LotView(Context context, final ParkingLots.ParkingLot lot, OnClickListener listener) {
            super(context);
            setOnClickListener(listener);
            setBackgroundColor(Utils.Colors.getColor("#527D94"));

            this.lot = lot;
            titleView = Utils.Label.create(this, lot.getName(), 24, Color.WHITE);
            // This 12-unit top and bottom padding is what gives the strip its height, because
            // onMeasure uses only the title's height.
            titleView.setPadding(0, Screen.ddpY(12), 0, Screen.ddpY(12));
        }


        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            final int contentWidth = MeasureSpec.getSize(widthMeasureSpec);
            int contentHeight = 0;

            // title
            titleView.measure(0, 0);
            int titleHeight = titleView.getMeasuredHeight();
            contentHeight += titleHeight;

            setMeasuredDimension(contentWidth, contentHeight);
        }

        @Override
        protected void doLayout(int contentWidth, int contentHeight) {
            super.doLayout(contentWidth, contentHeight);

            // title
            int x = 0;
            int y = 0;
            int titleW = titleView.getMeasuredWidth();
            int titleH = titleView.getMeasuredHeight();
            // The title sits 10 units from the left at its natural width, vertically centered in
            // the strip.
            x = Screen.ddpX(10);
            y = (contentHeight / 2) - (titleH / 2);
            titleView.layout(x, y, x + titleW, y + titleH);
        }

        public ParkingLots.ParkingLot getLot() {
            return lot;
        }
    }
}
