/*
 * Offers a fixed list of parking lot names for a ticket and passes the chosen name on to the
 * confirmation panel. The panel follows the same pattern as the events list: header, info label,
 * and a ListView whose content is rebuilt on every activate. Each row is a ParkLotListItemView
 * drawing a rounded back panel with an icon, a centred lot name and a right-hand arrow, and it
 * stores the lot name as its view tag. onClick reads that tag back to build
 * TicketScanConfirmationPanel with a null seat. The confirmation panel also reuses the nested view
 * and its Item to show the chosen lot.
 */
package com.cynetor.vntickets.ui.scan;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cynetor.vncore.data.GameEvents;
import com.cynetor.vncore.ui.controls.RoundedCornerControl;
import com.cynetor.vncore.ui.core.ContentPanel;
import com.cynetor.vncore.ui.core.ListViewAdapter;
import com.cynetor.vncore.utils.Font;
import com.cynetor.vncore.utils.Screen;
import com.cynetor.vncore.utils.Utils;
import com.cynetor.vntickets.R;

public class TicketScanLotsPanel extends ContentPanel implements View.OnClickListener {

    // View Controls
    protected TextView                      m_InfoView;
    protected ListViewAdapter               m_ListAdaptor;
    protected ListView                      m_ListView;

    // Data
    //
    protected ListViewAdapter.DisplayDataList m_ContentList = new ListViewAdapter.DisplayDataList(this);
    /**
     * Not used to pick lots; it is carried forward so the confirmation panel can show the event
     * and send its UUID.
     */
    protected GameEvents.GameEvent          m_GameEvent;
    protected int                           m_TicketType;
    protected String                        m_Barcode;

    public TicketScanLotsPanel(Context context, GameEvents.GameEvent gameEvent, int ticketType, String barcode) {
        super(context);

        m_GameEvent = gameEvent;
        m_TicketType = ticketType;
        m_Barcode = barcode;

        m_HeaderBar = HeaderBar.create(this, "Parking Lot");

        m_InfoView = Utils.Label.create(this, "Choose a parking lot for this ticket", 22, -15132391, Font.Style.Book, Gravity.LEFT, true);

        m_ListAdaptor = new ListViewAdapter(getContext(), 3);
        m_ListView = new ListView(getContext());
        m_ListView.setBackgroundColor(m_BackgroundColor);
        m_ListView.setAdapter(m_ListAdaptor);
        m_ListView.setDividerHeight(0);
        addView(m_ListView);
    }

    @Override
    protected void doLayout(int contentWidth, int contentHeight) {
        int x = 0, y = 0, w = contentWidth, h = contentHeight;

        // Header View
        int headerBarHeight = Screen.ddpY(m_HeaderBar.m_ContentHeight);
        m_HeaderBar.layout(x, y, x + w, y + headerBarHeight);
        y += headerBarHeight;
        h = Math.max(h - headerBarHeight, 0);

        // Info view
        int infoViewGutterX = Screen.ddpX(10);
        int infoViewGutterY = Screen.ddpY(10);
        m_InfoView.measure(MeasureSpec.makeMeasureSpec(w - infoViewGutterX * 2, MeasureSpec.AT_MOST), 0);
        int infoW = m_InfoView.getMeasuredWidth();
        int infoH = m_InfoView.getMeasuredHeight();
        x += infoViewGutterX; y += infoViewGutterY;
        m_InfoView.layout(x, y, x + infoW, y + infoH);
        // Moves y below the label and shrinks h by the gutter and label height, so the list fills
        // what remains under the header.
        x -= infoViewGutterX; y += infoH; h -= infoViewGutterY + infoH;

        // List view
        m_ListView.measure(MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.AT_MOST));
        m_ListView.layout(x, y, x + w, y + h);
    }

    @Override
    public void activate() {
        super.activate();
        // The list is rebuilt on each activation, so rows are recreated whenever the panel becomes
        // active again.
        buildContent();
    }

    @Override
    public void deactivate() {
        super.deactivate();
    }

    protected void buildContent() {
        // Build data content
        m_ContentList.clear();

        // Add ParkingLots to the Data listview content
        m_ContentList.add(new ParkLotListItemView.Item("Blue Lot 1"));
        m_ContentList.add(new ParkLotListItemView.Item("Blue Lot 2"));
        m_ContentList.add(new ParkLotListItemView.Item("Blue Lot 3"));
        m_ContentList.add(new ParkLotListItemView.Item("RV Blue Lot"));
        m_ContentList.add(new ParkLotListItemView.Item("Green Lot 3"));
        m_ContentList.add(new ParkLotListItemView.Item("Green Lot 4"));
        m_ContentList.add(new ParkLotListItemView.Item("Green Lot 5"));
        m_ContentList.add(new ParkLotListItemView.Item("Red Lot 4"));
        m_ContentList.add(new ParkLotListItemView.Item("Red Lot 5"));
        m_ContentList.add(new ParkLotListItemView.Item("Red Lot 6"));
        m_ContentList.add(new ParkLotListItemView.Item("Red Lot 8"));
        m_ContentList.add(new ParkLotListItemView.Item("Red Lot VIP"));
        m_ContentList.add(new ParkLotListItemView.Item("VIP Green Lot 1"));
        m_ContentList.add(new ParkLotListItemView.Item("VIP Green Lot 2"));
        m_ContentList.add(new ParkLotListItemView.Item("VIP Red Lot 1"));
        m_ContentList.add(new ParkLotListItemView.Item("VIP Red Lot 3"));
        m_ContentList.add(new ParkLotListItemView.Item("VIP Yellow Lot 1"));
        m_ContentList.add(new ParkLotListItemView.Item("VIP Yellow Lot 2"));
        m_ContentList.add(new ParkLotListItemView.Item("VIP Yellow Lot 3"));
        m_ContentList.add(new ParkLotListItemView.Item("Yellow Lot VIP"));
        // Trailing spacing so the last lot row is not flush with the bottom of the list.
        m_ContentList.add(new ListViewAdapter.SpacingListItemView.Item(25));

        m_ListAdaptor.Update(m_ContentList);
        m_ListAdaptor.notifyDataSetChanged();
        doLayout();
    }

    /**
     * Select a parking lot
     */
    @Override
    public void onClick(View v) {
        Object oTag = v.getTag();
        // The tag is set to the lot name by ParkLotListItemView.update, so a String tag identifies
        // a lot row; other taps are ignored.
        if (oTag != null && oTag instanceof String) {
            // Push Confirmation Panel to the View Stack
            String parkingLotName = (String) oTag;
            TicketScanConfirmationPanel confPanel = new TicketScanConfirmationPanel(getContext(), m_Barcode,
                    m_GameEvent, null, parkingLotName, m_TicketType);
            pushContentPanel(confPanel);
        }
    }

    /**
     * List row showing one parking lot name, whose tag holds that name so the owning panel's click
     * handler can read it.
     */
    protected static class ParkLotListItemView extends ListViewAdapter.ListItemView {

        // Layout constants
        protected int                           m_BackPanelRadius = 5;
        protected int                           m_ContentH = 136;

        /**
         * Margin between the row edge and its rounded back panel; the confirmation panel's
         * subclass sets the horizontal part to 0.
         */
        protected int                           m_OutsideGutterX = 10;
        protected int                           m_OutsideGutterY = 3;

        /**
         * Inset of the name and arrow inside the back panel: horizontal on both sides, vertical
         * from the top only.
         */
        protected int                           m_OuterGutterX = 10;
        protected int                           m_OuterGutterY = 20;

        protected RoundedCornerControl          m_BackPanel;
        protected ImageView                     m_IconView;
        protected TextView                      m_ParkingValueView;
        protected ImageView                     m_ArrowView;

        public ParkLotListItemView(Context context, OnClickListener l) {
            super(context);

            // create Views
            m_BackPanel = RoundedCornerControl.create(this, m_BackPanelRadius, -1);
            // The icon is a child of the back panel, so it is laid out at 0,0 in that panel's
            // coordinates rather than the row's.
            m_IconView = Utils.Icon.create(m_BackPanel, ImageView.ScaleType.FIT_XY);

            m_ParkingValueView = Utils.Label.create(this, "", 28, -15132391, Font.Style.Book, Gravity.CENTER);
            m_ArrowView = Utils.Icon.create(this, R.drawable.next_indicator_08x13);

            // Tapping the whole row goes to l, which for the lots panel is the panel itself.
            setOnClickListener(l);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int contentWidth = MeasureSpec.getSize(widthMeasureSpec);
            // The row height is fixed from m_ContentH and does not depend on the text; only the
            // width comes from the parent's spec.
            int contentHeight = Screen.ddpY(Utils.AppView.getViewHeight(m_ContentH));

            setMeasuredDimension(contentWidth, contentHeight);
        }

        @Override
        protected void doLayout(int contentWidth, int contentHeight) {
            int x = 0, y = 0, w = contentWidth, h = contentHeight;

            // Create the View Backpanel view with Gutter
            int outsideGutterX = Screen.ddpX(m_OutsideGutterX);
            int outsideGutterY = Screen.ddpY(m_OutsideGutterY);
            x += outsideGutterX;
            y += outsideGutterY;
            // Assuming a scale of 1, a 400x136 row puts the back panel at 10,3 with size 380x130.
            h = Math.max(h - outsideGutterY * 2, 0);
            w = Math.max(w - outsideGutterX * 2, 0);
            m_BackPanel.layout(x, y, x + w, y + h);

            // Center the image inside the panel view
            m_IconView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), 0);
            // The icon fills the back panel exactly, matching the size the panel was given above.
            m_IconView.layout(0, 0, w, h);

            // Parking value
            int outerGutterX = Screen.ddpX(m_OuterGutterX);
            x += outerGutterX;
            // Continuing the example: adding the 10-unit inner gutter gives x=20 and w=360, and
            // later y=23.
            w = Math.max(w - outerGutterX * 2, 0);

            int outerGutterY = Screen.ddpY(m_OuterGutterY);
            y += outerGutterY;
            h = Math.max(h - outerGutterY, 0);
            // Only the measured height is used here; the width is set from the row at layout time.
            m_ParkingValueView.measure(0, 0);
            int parkValueH = m_ParkingValueView.getMeasuredHeight();

            // Ticket Arrow
            m_ArrowView.measure(0, 0);
            int arrowW = m_ArrowView.getMeasuredWidth();
            int arrowH = m_ArrowView.getMeasuredHeight();
            // The arrow's right edge sits at x+w, the inner gutter's edge, which is 380 in the
            // example.
            int arrowX = x + w - arrowW;
            // The arrow is centred on the full row height, not the inset area, so it stays
            // vertically centred whatever the gutters are.
            int arrowY = (contentHeight / 2) - (arrowH / 2);
            m_ArrowView.layout(arrowX, arrowY, arrowX + arrowW, arrowY + arrowH);

            // Parking value, inset by the arrow width on both sides
            x += arrowW;
            // Insetting by the arrow width on both sides keeps the centred text centred in the row
            // while clearing the arrow; with a 10px arrow the text spans x=30 to 370.
            w = Math.max(w - arrowW * 2, 0);
            m_ParkingValueView.layout(x, y, x + w, y + parkValueH);
        }

        @Override
        public void update(ListViewAdapter.BaseDataType data) {
            // Data of any other type is ignored, leaving the previous text and tag in place.
            if (data != null && data instanceof Item) {
                Item item = (Item) data;
                m_ParkingValueView.setText(item.m_ParkingLotName);
                // The lots panel's onClick relies on this String tag to know which lot was tapped.
                setTag(item.m_ParkingLotName);
            }
        }

        /**
         * Data for one lot row, holding only the lot name; create builds a new ParkLotListItemView
         * bound to the adapter's listener.
         */
        protected static class Item extends ListViewAdapter.BaseDataType {

            public String m_ParkingLotName;

            public Item(String parkingLotName) {
                super();
                m_ParkingLotName = parkingLotName;
            }

            @Override
            public ListViewAdapter.ListItemView create(Context context, View.OnClickListener l) {
                return new ParkLotListItemView(context, l);
            }

            @Override
            public int getType() {
                return 2;
            }
        }

    }
}
