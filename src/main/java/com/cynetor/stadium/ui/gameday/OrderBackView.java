/*
 * Builds the back face of an order card: a header showing the order's service type and stand name,
 * and below it a scrolling ListView of rows describing the order. create() appends data Items to
 * m_ContentList in display order and hands the list to a ListViewAdapter. Each Item makes its own
 * row view and reports its own type number. layoutContent places the list inside gutters and below
 * the header. Each row view measures its labels in onMeasure, and positions them in doLayout,
 * which update calls again after new text is set.
 */
package com.cynetor.stadium.ui.gameday;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cynetor.vncore.data.stadium.Order;
import com.cynetor.vncore.data.stadium.Stand;
import com.cynetor.vncore.ui.core.ListViewAdapter;
import com.cynetor.vncore.utils.Font;
import com.cynetor.vncore.utils.Screen;
import com.cynetor.vncore.utils.Utils;

/**
 * Card back content that renders one Order as a list; it must be built through the Order
 * constructor for the list to be filled.
 */
public class OrderBackView extends CardBackContentPanel implements View.OnClickListener {


    /**
     * Sets up only the base panel: m_Order stays null and no list is built, because create() is
     * never called from here.
     */
    public OrderBackView(Context context, int cardType) {
        super(context, cardType);
    }

    /**
     * Delegates to the base constructor first, then stores the order before anything reads it,
     * since the title getters and create() all dereference m_Order.
     */
    public OrderBackView(Context context, Order order, int cardType) {
        this(context, cardType);

        m_Order = order;

        m_TitleLabel.setText( getTitleName() );
        m_SubTitle.setText( getSubTitleName() );

        m_SubTitle.setTextColor(Color.WHITE);


        create();
    }

    /**
     * Falls back to an empty string when there is no order or no stand name, so the subtitle label
     * always receives non-null text.
     */
    protected String getSubTitleName() {
        return m_Order != null ? ( m_Order.getStandName() != null ?  m_Order.getStandName() : "" ) : "";
    }

    /**
     * Same fallback as the subtitle: the service type display name, or "" when the order or the
     * name is null.
     */
    protected String getTitleName() {
        return m_Order != null ? ( m_Order.getServiceTypeDisplayName() != null ? m_Order.getServiceTypeDisplayName() : "" ) : "";
    }


    /**
     * Overrides
     */
    @Override
    public void onClick(View v) {

    }

    /**
     * Creates the adapter and list view, appends every row in top-to-bottom order, then pushes the
     * list to the adapter. Spacing items, whose argument is a height, separate the rows.
     */
    protected void create() {
        m_ListAdaptor = new ListViewAdapter(getContext(), 9);
        m_ListView = new ListView(getContext());

        m_ListView.setAdapter(m_ListAdaptor);
        m_ListView.setDividerHeight(0);
        addView(m_ListView);

        // items is the same list object as m_ContentList, so every add below goes into the field.
        ListViewAdapter.DisplayDataList items = m_ContentList;

        items.add(new ListViewAdapter.SpacingListItemView.Item(25));

        // Order number precedence: the submission's order number, then a shortened confirm number,
        // then "NA" when there is no submission result or neither number.
        if( m_Order.getSubmissionResult() != null && m_Order.getSubmissionResult().getOrderNumber() != null )
            items.add(new EntryListItemView.Item("Order#:", m_Order.getSubmissionResult().getOrderNumber()));
        else if( m_Order.getSubmissionResult() != null && m_Order.getSubmissionResult().getConfirmNumber() != null ) {
            String conf = m_Order.getSubmissionResult().getConfirmNumber();
            // Keeps the text from the last dash onward, dash included: "AB-12-345" becomes "-345".
            // A confirm number with no dash is shown whole.
            int pos = conf.lastIndexOf("-");
            if( pos >= 0 )
                conf = conf.substring(pos);

            items.add(new EntryListItemView.Item("Order#:", conf));
        }
        else
            items.add(new EntryListItemView.Item("Order#:", "NA"));

        items.add(new ListViewAdapter.SpacingListItemView.Item(5));
        // Masks the card: last four "1234" shows as "****1234"; a null last four shows "NA".
        items.add(new EntryListItemView.Item("Payment:",
                m_Order.getLastFour() != null ? "****" + m_Order.getLastFour() : "NA"));

        // The first non-null timestamp in the order voided, refunded, settled, authorized sets the
        // status. An order that has both settled and refunded times shows "Refunded"; with none
        // set, no status row is added.
        String paymentStatus = null;
        if( m_Order.getPaymentVoidedAt() != null )
            paymentStatus = "Voided";
        else if ( m_Order.getPaymentRefundedAt() != null )
            paymentStatus =  "Refunded";
        else if ( m_Order.getPaymentSettledAt() != null )
            paymentStatus =  "Completed";
        else if ( m_Order.getPaymentAuthorizedAt() != null )
            paymentStatus =  "Authorized";

        if( paymentStatus != null ) {
            items.add(new ListViewAdapter.SpacingListItemView.Item(5));
            items.add(new EntryListItemView.Item("Payment Status", paymentStatus));
        }

        // The yards row, with its spacer, appears only for a positive total.
        if( m_Order.getTotalInYards() > 0 ) {
            items.add(new ListViewAdapter.SpacingListItemView.Item(5));
            items.add(new EntryListItemView.Item("Yards", String.valueOf(m_Order.getTotalInYards())));
        }


        items.add(new ListViewAdapter.SpacingListItemView.Item(5));
        items.add(new DividerListItemView.Item());
        items.add(new ListViewAdapter.SpacingListItemView.Item(5));

        if( m_Order != null ) {
            // One row plus a 5-unit spacer per order item. Special-type items pass quantity 0,
            // which makes OrderItemListItemView show no quantity text and an unmultiplied price.
            for (Order.Item item : m_Order.getItems() ) {
                items.add(new OrderItemListItemView.Item(item.getName(), item.isSpecialType() == true ? 0 : item.getQuantity(), item.getPrice()));
                items.add(new ListViewAdapter.SpacingListItemView.Item(5));
            }

            items.add(new ListViewAdapter.SpacingListItemView.Item(5));
            items.add(new DividerListItemView.Item());
            items.add(new ListViewAdapter.SpacingListItemView.Item(5));
            items.add(new ListViewAdapter.SpacingListItemView.Item(5));
            // Both the subtotal and total rows are formatted with Utils.Str.formatPrice from
            // getTotalPrice; the two views differ only in their label.
            float subTotal = m_Order.getTotalPrice();
            items.add(new SubTotalListItemView.Item(Utils.Str.formatPrice(subTotal)));
            items.add(new ListViewAdapter.SpacingListItemView.Item(5));
            items.add(new TotalListItemView.Item(Utils.Str.formatPrice(m_Order.getTotalPrice())));
        }
        items.add(new ListViewAdapter.SpacingListItemView.Item(5));
        items.add(new DividerListItemView.Item());

        // vendor type 2: delivery to the seat
        if( m_Order.getVendorType() == Stand.Type.Delivery  && m_Order.isOpen() ) {
            // The seat-delivery notice is added only while a delivery order is still open, framed
            // by 25 and 10 spacers.
            items.add(new ListViewAdapter.SpacingListItemView.Item(25));
            items.add(new DetailListItemView.Item("We will notify you when your order is on it's way. Make sure you are at your seat and are prepared to show your order number."));
            items.add(new ListViewAdapter.SpacingListItemView.Item(10));
        }

        items.add(new ListViewAdapter.SpacingListItemView.Item(25));

        // Hands the fully built list to the adapter once, after every row has been appended.
        m_ListAdaptor.Update(items);
    }

    /**
     * Insets the content by a horizontal and a vertical gutter and lets the base lay out the
     * header in that box. The list then starts below the header. With contentWidth 300, and
     * Screen.ddpX(20) giving 20, the list is 260 wide from contentLeft+20. The max(..., 0) keeps a
     * very narrow card from giving a negative width.
     */
    @Override
    protected void layoutContent(int contentLeft, int contentTop, int contentWidth, int contentHeight) {
        int OuterGutterX = Screen.ddpX(20);
        int listLeft = contentLeft + OuterGutterX;
        int listWidth = Math.max(contentWidth - (OuterGutterX * 2), 0);

        int OuterGutterY = Screen.ddpY(20);
        int listTop = contentTop + OuterGutterY;
        int listHeight = contentHeight;

        super.layoutContent(listLeft, listTop, listWidth, listHeight);

        // The header height is the taller of the base's m_HeaderHeight and the subtitle's bottom
        // edge, so the list never overlaps a subtitle that lays out lower than the header.
        int headerHeight = Math.max(m_HeaderHeight, m_SubTitle != null ? m_SubTitle.getBottom() : 0);
        listTop += headerHeight;
        listHeight -= headerHeight;

        // Width is forced exactly; height is only a ceiling. The layout call then gives the list
        // the full remaining box.
        m_ListView.measure(View.MeasureSpec.makeMeasureSpec(listWidth, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(listHeight, View.MeasureSpec.AT_MOST));
        m_ListView.layout(listLeft, listTop, listLeft + listWidth, listTop + listHeight);
    }

    /**
     * Types
     */
    public static class SubTotalListItemView extends TotalListItemView {

        public SubTotalListItemView(Context context) {
            super(context);

            m_LabelView.setText("Subtotal");
        }

        /**
         * Extends the total Item, so TotalListItemView.update accepts it. Only the view it creates
         * and its type number (8) differ.
         */
        private static class Item extends TotalListItemView.Item {
            public Item(String title) {
                super(title);
            }

            /**
             * Overrides
             */
            @Override
            public ListViewAdapter.ListItemView create(Context context, View.OnClickListener clickListener) {
                return new SubTotalListItemView(context);
            }

            @Override
            public int getType() {
                return 8;
            }
        }
    }

    /**
     * Row with a "Total" label at the left edge and the formatted amount in m_TitleView at the
     * right edge.
     */
    public static class TotalListItemView extends ListViewAdapter.ListItemView {

        protected TextView m_TitleView;
        protected TextView m_LabelView;

        public TotalListItemView(Context context) {
            super(context);

            m_TitleView = Utils.Label.create(this, "", 20, Color.WHITE, Font.Style.Bold, Gravity.LEFT | Gravity.CENTER, true);
            m_LabelView = Utils.Label.create(this, "Total", 20, Color.WHITE, Font.Style.Book, Gravity.LEFT | Gravity.CENTER, true);
        }

        /**
         * Overrides
         */

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // The row is as wide as it is offered. Its height is the amount label's height,
            // measured at that exact width with an unspecified height spec (0).
            int measuredWidth = View.MeasureSpec.getSize(widthMeasureSpec);
            int measuredHeight = 0;

            Screen.ddpX(m_OuterGutterX);

            int contentWidth = Math.max(measuredWidth, 0);


            m_TitleView.measure(View.MeasureSpec.makeMeasureSpec(contentWidth, View.MeasureSpec.EXACTLY), 0);

            measuredHeight = m_TitleView.getMeasuredHeight();

            setMeasuredDimension(measuredWidth, measuredHeight);
        }

        /**
         * Right-aligns the amount and left-aligns the label, each at its natural size. With
         * contentWidth 260 and an amount 60 wide, the amount spans 200 to 260 and the label starts
         * at 0.
         */
        @Override
        protected void doLayout(int contentWidth, int contentHeight) {
            int left = 0, top = 0;
            left += contentWidth;

            Screen.ddpX(m_OuterGutterX);


            // A 0 spec is UNSPECIFIED mode, so each label reports its unconstrained natural size.
            m_TitleView.measure(0,0);
            int width = m_TitleView.getMeasuredWidth();
            int height = m_TitleView.getMeasuredHeight();

            left -= width;

            m_TitleView.layout(left, top, left + width, top + height);


            left = 0;

            m_LabelView.measure(0, 0);
            width = m_LabelView.getMeasuredWidth();
            height = m_LabelView.getMeasuredHeight();

            m_LabelView.layout(left, top, left + width, top + height);
        }

        /**
         * Null and foreign data are ignored. After the amount text changes, it lays out again at
         * the current size, because the right-aligned position depends on the new text width.
         */
        @Override
        public void update(ListViewAdapter.BaseDataType val) {
            if (val == null)
                return;

            // Matches both total and subtotal data, since the subtotal Item subclasses this Item.
            if (val instanceof Item) {
                Item item = (Item) val;

                m_TitleView.setText(item.m_Title);

                doLayout(getWidth(), getHeight());
            }
        }

        /**
         * TotalListItemView.Item
         */
        private static class Item extends ListViewAdapter.BaseDataType {

            public String m_Title;

            public Item(String title) {
                m_Title = title;
            }

            /**
             * Overrides
             */
            @Override
            public ListViewAdapter.ListItemView create(Context context, View.OnClickListener clickListener) {
                return new TotalListItemView(context);
            }

            @Override
            public int getType() {
                // Row type numbers here run 3 to 8, one per Item class: entry 3, detail 4, order
                // item 5, total 6, divider 7, subtotal 8.
                return 6;
            }

        }
    }

    /**
     * A row that is just a solid background color; its height goes to the base constructor.
     */
    public static class DividerListItemView extends ListViewAdapter.ListItemView {

        /**
         * Static, so one value is shared by every DividerListItemView; both the constructor and
         * update set it and then apply it straight away as this view's background.
         */
        private static int m_Color;

        public DividerListItemView(Context context, int height, int color) {
            super(context, height);

            m_Color = color;

            setBackgroundColor(color);

        }

        /**
         * For divider data, copies the item's color and height into the view. For any other data,
         * it reapplies the current color.
         */
        @Override
        public void update(ListViewAdapter.BaseDataType val) {
            if (val instanceof OrderBackView.DividerListItemView.Item) {
                m_Color = ((OrderBackView.DividerListItemView.Item) val).m_Color;
                m_ContentHeight = ((OrderBackView.DividerListItemView.Item) val).m_Height;
            }

            setBackgroundColor(m_Color);
        }

        /**
         * DividerListItemView.Item
         */
        private static class Item extends ListViewAdapter.BaseDataType {

            public int m_Color;
            public int m_Height;

            /**
             * Default divider: the given color constant, 1 high.
             */
            public Item() {
                this(0xFFA5ACAF, 1);
            }

            public Item(int color, int height) {
                m_Color = color;
                m_Height = height;
            }



            @Override
            public ListViewAdapter.ListItemView create(Context context, View.OnClickListener clickListener) {
                return new OrderBackView.DividerListItemView(context, m_Height, m_Color);
            }

            @Override
            public int getType() {
                return 7;
            }
        }


    }


    /**
     * Line-item row: the name at the left, an optional unit-price-and-count text, and the line
     * price flush right.
     */
    public static class OrderItemListItemView extends ListViewAdapter.ListItemView {

        protected TextView m_QtyView;
        protected TextView m_TitleView;
        protected TextView m_PriceView;

        public OrderItemListItemView(Context context) {
            super(context);

            m_QtyView = Utils.Label.create(this, "", 18, Color.WHITE, Font.Style.Book, Gravity.RIGHT | Gravity.CENTER);
            m_TitleView = Utils.Label.create(this, "", 18, Color.WHITE, Font.Style.Book, Gravity.LEFT | Gravity.CENTER);
            m_PriceView = Utils.Label.create(this, "", 18, Color.WHITE, Font.Style.Book, Gravity.RIGHT | Gravity.CENTER);
        }

        /**
         * Overrides
         */

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Width is whatever is offered; height is the name label's height when measured within
            // that width.
            int measuredWidth = View.MeasureSpec.getSize(widthMeasureSpec);
            int measuredHeight = 0;

            Screen.ddpX(m_OuterGutterX);

            int contentWidth = Math.max(measuredWidth, 0);


            m_TitleView.measure(View.MeasureSpec.makeMeasureSpec(contentWidth, View.MeasureSpec.AT_MOST), 0);

            measuredHeight = m_TitleView.getMeasuredHeight();

            setMeasuredDimension(measuredWidth, measuredHeight);
        }

        /**
         * Lays out right to left: price flush right at its natural width, then the quantity text 5
         * pixels to its left, then the name filling exactly the space from 0 to where the quantity
         * begins. With contentWidth 260, price 50 and quantity 70, the price spans 210 to 260, the
         * quantity 135 to 205, and the name 0 to 135.
         */
        @Override
        protected void doLayout(int contentWidth, int contentHeight) {
            int left = 0, top = 0;
            left += contentWidth;

            Screen.ddpX(m_OuterGutterX);

            int itemWidth = (contentWidth / 10);

            int itemLeft = itemWidth / 2;

            int OuterGutterXRigh = 0;

            m_PriceView.measure(0,0);
            int width = m_PriceView.getMeasuredWidth();
            int height = m_PriceView.getMeasuredHeight();

            left = contentWidth - OuterGutterXRigh - width;

            m_PriceView.layout(left, top, left + width, top + height);



            // 5-pixel gap between the quantity text and the price.
            left -= 5;

            m_QtyView.measure(0, 0);
            width = m_QtyView.getMeasuredWidth();
            height = m_QtyView.getMeasuredHeight();

            left -= width;

            m_QtyView.layout(left, top, left + width, top + height);
            int contentWidth1 = left;
            left = 0;


            // An EXACTLY spec fixes the name's width to the space left of the quantity, so it
            // never runs under the quantity or price.
            m_TitleView.measure(View.MeasureSpec.makeMeasureSpec(contentWidth1, View.MeasureSpec.EXACTLY), 0);
            width = m_TitleView.getMeasuredWidth();
            height = m_TitleView.getMeasuredHeight();

            m_TitleView.layout(left, top, left + width, top + height);
        }

        /**
         * With a count of at least 1, the middle text shows the unit price and the count, and the
         * price column shows the line total. A unit price of 4.5 and a count of 2 give the
         * formatted 4.5 followed by " (2) ", and a price of 9.0. A count of 0 leaves the middle
         * text empty and shows the unit price alone.
         */
        @Override
        public void update(ListViewAdapter.BaseDataType val) {
            if (val == null)
                return;

            if (val instanceof OrderItemListItemView.Item) {
                Item item = (Item) val;

                String qty = "";
                float price = item.m_Price;

                if( item.m_Qty >= 1 ) {
                    qty = String.format("%s (%d) ", Utils.Str.formatPrice(item.m_Price), item.m_Qty);
                    price = item.m_Price * item.m_Qty;
                }

                m_TitleView.setText(item.m_Title);
                m_QtyView.setText(qty);
                m_PriceView.setText(Utils.Str.formatPrice(price));

                doLayout(getWidth(), getHeight());
            }
        }

        /**
         * OrderItemListItemView.Item
         */
        private static class Item extends ListViewAdapter.BaseDataType {

            public String m_Title;
            public int m_Qty;
            public float m_Price;

            public Item(String title, int qty, float price) {
                m_Title = title;
                m_Qty = qty;
                m_Price = price;
            }

            /**
             * Overrides
             */
            @Override
            public ListViewAdapter.ListItemView create(Context context, View.OnClickListener clickListener) {
                return new OrderBackView.OrderItemListItemView(context);
            }

            @Override
            public int getType() {
                return 5;
            }

        }
    }

    /**
     * A single full-width label used for paragraph text such as the delivery notice.
     */
    public static class DetailListItemView extends ListViewAdapter.ListItemView {

        protected TextView m_TitleView;

        public DetailListItemView(Context context) {
            super(context);

            m_TitleView = Utils.Label.create(this, "", 18, Color.WHITE, Font.Style.Book, Gravity.LEFT | Gravity.CENTER, true);
        }

        /**
         * Overrides
         */
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int measuredWidth = View.MeasureSpec.getSize(widthMeasureSpec);
            int measuredHeight = 0;

            Screen.ddpX(m_OuterGutterX);


            int contentWidth = Math.max(measuredWidth, 0);


            // AT_MOST lets the label report the height of its text within the row width; that
            // height becomes the row's height.
            m_TitleView.measure(View.MeasureSpec.makeMeasureSpec(contentWidth, View.MeasureSpec.AT_MOST), 0);

            measuredHeight = m_TitleView.getMeasuredHeight();

            setMeasuredDimension(measuredWidth, measuredHeight);
        }

        @Override
        protected void doLayout(int contentWidth, int contentHeight) {
            int left = 0, top = 0;

            Screen.ddpX(m_OuterGutterX);

            // At layout the label is given the full width exactly, so the text spans the row from
            // the left edge.
            m_TitleView.measure(View.MeasureSpec.makeMeasureSpec(contentWidth, View.MeasureSpec.EXACTLY),0);
            int width = m_TitleView.getMeasuredWidth();
            int height = m_TitleView.getMeasuredHeight();

            m_TitleView.layout(left, top, left + width, top + height);
        }

        @Override
        public void update(ListViewAdapter.BaseDataType val) {
            if (val == null)
                return;

            if (val instanceof DetailListItemView.Item) {
                Item item = (Item) val;

                m_TitleView.setText(item.m_Title);

                doLayout(getWidth(), getHeight());
            }
        }

        /**
         * DetailListItemView.Item
         */
        private static class Item extends ListViewAdapter.BaseDataType {

            public String m_Title;


            public Item(String title) {
                m_Title = title;
            }

            /**
             * Overrides
             */
            @Override
            public ListViewAdapter.ListItemView create(Context context, View.OnClickListener clickListener) {
                return new OrderBackView.DetailListItemView(context);
            }

            @Override
            public int getType() {
                return 4;
            }
        }
    }

    /**
     * Two-column row: the title takes two thirds of the width, and the value, right-aligned, takes
     * the last third.
     */
    public static class EntryListItemView extends ListViewAdapter.ListItemView {

        protected TextView m_TitleView;
        protected TextView m_ValueView;

        public EntryListItemView(Context context) {
            super(context);

            m_TitleView = Utils.Label.create(this, "", 18, Color.WHITE, Font.Style.Book, Gravity.LEFT | Gravity.CENTER, true);
            m_ValueView = Utils.Label.create(this, "", 18, Color.WHITE, Font.Style.Book, Gravity.RIGHT | Gravity.CENTER, true);
        }

        /**
         * Overrides
         */
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int measuredWidth = View.MeasureSpec.getSize(widthMeasureSpec);
            int measuredHeight = 0;

            Screen.ddpX(m_OuterGutterX);


            int contentWidth = Math.max(measuredWidth, 0);
            // Integer thirds: 260 gives title 172 and value 86, and the 2 leftover pixels stay
            // unused at the right.
            int titleWidth = (contentWidth/3) * 2;
            int valueWidth = (contentWidth/3);


            m_TitleView.measure(View.MeasureSpec.makeMeasureSpec(titleWidth, View.MeasureSpec.AT_MOST), 0);
            m_ValueView.measure(View.MeasureSpec.makeMeasureSpec(valueWidth, View.MeasureSpec.AT_MOST), 0);

            // The row height comes from the title alone; the value label does not affect it.
            measuredHeight = m_TitleView.getMeasuredHeight();

            setMeasuredDimension(measuredWidth, measuredHeight);
        }

        @Override
        protected void doLayout(int contentWidth, int contentHeight) {
            int left = 0, top = 0;

            Screen.ddpX(m_OuterGutterX);
            int titleWidth = (contentWidth/3) * 2;
            int valueWidth = (contentWidth/3);

            m_TitleView.measure(View.MeasureSpec.makeMeasureSpec(titleWidth, View.MeasureSpec.EXACTLY),0);
            int width = m_TitleView.getMeasuredWidth();
            int height = m_TitleView.getMeasuredHeight();

            m_TitleView.layout(left, top, left + width, top + height);
            // The value column starts where the title column ends.
            left += width;

            m_ValueView.measure(View.MeasureSpec.makeMeasureSpec(valueWidth, View.MeasureSpec.EXACTLY),0);
            width = m_ValueView.getMeasuredWidth();
            height = m_ValueView.getMeasuredHeight();

            m_ValueView.layout(left, top, left + width, top + height);
        }

        @Override
        public void update(ListViewAdapter.BaseDataType val) {
            if (val == null)
                return;

            if (val instanceof EntryListItemView.Item) {
                Item item = (Item) val;

                m_TitleView.setText(item.m_Title);
                m_ValueView.setText(item.m_Value);

                doLayout(getWidth(), getHeight());
            }
        }

        /**
         * EntryListItemView.Item
         */
        private static class Item extends ListViewAdapter.BaseDataType {

            public String m_Title;
            public String m_Value;

            public Item(String title, String value) {
                m_Title = title;
                m_Value = value;
            }

            /**
             * Overrides
             */
            @Override
            public ListViewAdapter.ListItemView create(Context context, View.OnClickListener clickListener) {
                return new OrderBackView.EntryListItemView(context);
            }

            @Override
            public int getType() {
                return 3;
            }
        }
    }

    /**
     * A field initializer, so it runs before the constructor body; the list already exists when
     * create() fills it.
     */
    protected ListViewAdapter.DisplayDataList m_ContentList = new ListViewAdapter.DisplayDataList(this);

    protected ListView m_ListView;
    protected ListViewAdapter m_ListAdaptor;

    protected Order m_Order;

    /**
     * A single gutter value shared by all row views; each row passes it to Screen.ddpX.
     */
    protected static int m_OuterGutterX = 20;
}
