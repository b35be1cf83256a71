/*
 * Shows a delivery-problem flow for one placed order. The first step summarises the order
 * (confirmation number, item rows, total) and offers two buttons. "Order Not Received" leads to a
 * location question and then a rush-delivery offer. Each final choice stores a Result code in
 * m_Result and calls the Listener, whose default onComplete pops the panel, so callers read
 * getResult to decide what follows. Every step refills one vertical LinearLayout inside a
 * ScrollView and then calls doLayout. Separate request code cancels the order or posts a rush
 * request; on reply it closes the panel and fires a "cards" action carrying the order UUID.
 */
package com.cynetor.vnfoodmerchandise.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.Html;
import android.text.Spanned;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;
import com.cynetor.vncore.data.Configs;
import com.cynetor.vncore.data.Environments;
import com.cynetor.vncore.data.Tracker;
import com.cynetor.vncore.data.User;
import com.cynetor.vncore.data.http.Http;
import com.cynetor.vncore.data.http.OAuth;
import com.cynetor.vncore.data.http.Requests;
import com.cynetor.vncore.data.stadium.Order;
import com.cynetor.vncore.data.stadium.Product;
import com.cynetor.vncore.data.stadium.Seat;
import com.cynetor.vncore.data.stadium.Stadium;
import com.cynetor.vncore.data.stadium.Stand;
import com.cynetor.vncore.ui.controls.ButtonControl;
import com.cynetor.vncore.ui.core.BaseView;
import com.cynetor.vncore.ui.core.ContentPanel;
import com.cynetor.vncore.ui.core.ListItem;
import com.cynetor.vncore.utils.Font;
import com.cynetor.vncore.utils.Screen;
import com.cynetor.vncore.utils.Utils;
import com.cynetor.vnfoodmerchandise.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.HttpURLConnection;

public class FoodOrderProblemPrePanel extends ContentPanel
{
    /**
     * Gutters in design units, converted with Screen.ddpX/ddpY when they become padding on the
     * content layout; 20 on every side.
     */
    protected static final int m_OuterGutterX = 20;
    protected static final int m_OuterGutterY = 20;

    /**
     * Created as GONE in the private constructor; only the third step's Yes button makes it
     * visible, and nothing in this class hides it again.
     */
    protected ProgressBar m_ProgressBar;

    protected Listener m_Listener = null;
    /**
     * Stays Cancel unless a button sets another code; the step-three No button and onBackPressed
     * complete without touching it, so the listener then reads Cancel.
     */
    protected int m_Result = Result.Cancel;
    /**
     * buildContentList tolerates null here, but showStepNo2 and all request methods dereference it
     * directly, so those paths need a non-null order.
     */
    protected Order m_Order = null;

    /**
     * The single child of m_ContentScrollView; the step methods clear it, while buildContentList
     * only appends to whatever it already holds.
     */
    protected LinearLayout m_ContentLayoutView;
    protected ScrollView m_ContentScrollView;

    /**
     * Only read, in sendOrder; no code in this class assigns it, so it stays null and the request
     * carries the quoted text null for user_location_description.
     */
    private EditText locationEditText;

    /**
     * "Items Missing or Damaged" ends the flow at once with Result.Modify.
     */
    protected View.OnClickListener m_YesClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            m_Result = Result.Modify;
            if (m_Listener != null) {
                m_Listener.onComplete(FoodOrderProblemPrePanel.this);
            }
        }
    };

    /**
     * "Order Not Received" does not complete; it swaps the content to the location question.
     */
    protected View.OnClickListener m_NoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showStepNo2();
        }
    };

    /**
     * Location confirmed correct: move on to the rush-delivery offer.
     */
    protected View.OnClickListener m_Yes2ClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showStepNo3();
        }
    };

    /**
     * Location was wrong: complete with Result.Seat.
     */
    protected View.OnClickListener m_No2ClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            m_Result = Result.Seat;
            if (m_Listener != null) {
                m_Listener.onComplete(FoodOrderProblemPrePanel.this);
            }
        }
    };

    /**
     * Opens the cancel confirmation dialog; the order is cancelled only after OK is pressed there.
     */
    private View.OnClickListener cancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            promptCancelOrder();
        }
    };

    /**
     * Opens the rush notice dialog; its OK button is what starts rushOrder.
     */
    private View.OnClickListener rushClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            promptRushOrder();
        }
    };

    /**
     * Shows the spinner, then reports Result.Resend; this path does not call rushOrder, it only
     * hands the Resend code to the listener.
     */
    protected View.OnClickListener m_Yes3ClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            m_ProgressBar.setVisibility(VISIBLE);
            m_Result = Result.Resend;
            if (m_Listener != null) {
                m_Listener.onComplete(FoodOrderProblemPrePanel.this);
            }
        }
    };

    /**
     * Declining the rush completes without setting m_Result, so along this path it is still
     * Cancel.
     */
    protected View.OnClickListener m_No3ClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (m_Listener != null) {
                m_Listener.onComplete(FoodOrderProblemPrePanel.this);
            }
        }
    };

    /**
     * Codes stored in m_Result and returned by getResult; Cancel (-1) is the starting value.
     */
    public static class Result
    {
        public static final int Cancel = -1;
        public static final int Modify = 0;
        public static final int Resend = 1;
        public static final int Seat = 2;
    }

    /**
     * onDone and onCancel both route into onComplete, and the default onComplete pops this panel,
     * so a subclass overriding only onComplete changes all three paths.
     */
    public static class Listener
    {
        public Listener()
        {

        }

        protected void onDone(FoodOrderProblemPrePanel panel)
        {
            onComplete(panel);
        }

        protected void onCancel(FoodOrderProblemPrePanel panel)
        {
            onComplete(panel);
        }

        protected void onComplete(FoodOrderProblemPrePanel panel)
        {
            panel.popContentPanel();
        }
    }

    /**
     * Category header row with an extra bold white label pinned to its right edge, used to show
     * the order number.
     */
    private class ConfirmationView extends CategoryView
    {
        protected TextView m_ConfView ;

        public ConfirmationView(Context context)
        {
            super(context);

            // Outer gutter set to zero so the label's right margin comes from the inner gutter
            // alone.
            m_OuterGutterX = 0;
            m_InnerGutterX = 10;

            m_ConfView = Utils.Label.create(this, "",20, Color.WHITE, Font.Style.Bold, false);

        }

        protected void doLayout(int contentWidth, int contentHeight)
        {
            super.doLayout(contentWidth, contentHeight);

            int w = contentWidth, h = contentHeight;
            int x, y;
            int outerGutterX = Screen.ddpX(m_OuterGutterX);
            int innerGutterX = Screen.ddpX(m_InnerGutterX);

            m_ConfView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            int confW = m_ConfView.getMeasuredWidth(), confH = m_ConfView.getMeasuredHeight();

            // Right-aligns the label: with width 1000, outer gutter 0, inner gutter converting to
            // 10 and a label 200 wide, x = 1000 - 0 - 10 - 200 = 790.
            x = w - outerGutterX - innerGutterX - confW;
            y = h/2 - confH / 2;
            m_ConfView.layout(x, y, x +confW, y + confH );

        }

        /**
         * Passes the title to the base row and sets the right-hand text; a null number from
         * buildContentList leaves that label empty.
         */
        public void update(String categoryName, String conTxt)
        {
            super.update(categoryName);
            m_ConfView.setText(conTxt);
        }

    }

    /**
     * Row whose height is fixed at m_SplitterHeight design units whatever the width, holding a
     * horizontal line that is grey in the middle and m_BackgroundColor at both ends.
     */
    private static class SplitterListItemView extends ListItemView
    {
        protected View m_TopSplitterView = null;
        protected int m_SplitterHeight = 2;

        public SplitterListItemView(Context context)
        {
            super(context);

            m_TopSplitterView = Utils.Splitter.create(this, new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[] {m_BackgroundColor, 0xff777777, m_BackgroundColor}));
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
        {
            final int contentWidth = MeasureSpec.getSize(widthMeasureSpec);
            // Replaces the width-proportional height that ListItemView computes.
            setMeasuredDimension(contentWidth, Screen.ddpY(m_SplitterHeight));
        }

        @Override
        protected void doLayout(int contentWidth, int contentHeight)
        {
            super.doLayout(contentWidth, contentHeight);
            int splitterH = Screen.ddpY(m_SplitterHeight);
            // Centres the line vertically; e.g. a row 10 tall with a 2-pixel line puts it at y =
            // 4.
            int splitterY = (contentHeight - splitterH) / 2;
            m_TopSplitterView.layout(0, splitterY,  0 + contentWidth, splitterY + splitterH);
        }
    }

    /**
     * One order line: the name on the left, capped at 55% of the usable width; "price (quantity)"
     * right-aligned just past that column; the line total at the right edge.
     */
    public static class ProductListItemView extends ListItemView
    {
        protected static int m_QuantityW = 60;

        protected TextView m_PriceQuantityView = null;
        protected TextView m_TitleView = null;
        protected TextView m_TotalPriceView = null;
        protected Order.Item m_OrderItem = null;

        public ProductListItemView(Context context, Order.Item orderItem)
        {
            super(context);

            m_OrderItem = orderItem;

            create();
            update();
        }

        protected void create()
        {
            int smallCapsTextSize = 17;
            int textSize = 17;

            m_PriceQuantityView = Utils.Label.create(this, "", smallCapsTextSize, 0xff595959, Font.Style.Light, Gravity.RIGHT);
            m_TitleView = Utils.Label.create(this, "", textSize, 0xff191919, Font.Style.Light);
            m_TotalPriceView = Utils.Label.create(this, "", smallCapsTextSize, 0xff595959, Font.Style.Book);
        }

        protected void doLayout(int contentWidth, int contentHeight)
        {
            super.doLayout(contentWidth, contentHeight);

            int x, y;
            int w;
            int outerGutterX = Screen.ddpX(m_OuterGutterX);

            int innerGutterX = Screen.ddpX(m_InnerGutterX);
            w = contentWidth - outerGutterX * 2;


            // E.g. content width 1000 with outer gutter 0 gives w = 1000 and a title cap of 550.
            int maxTitleWidth = (int) (w * .55);

            // AT_MOST caps the measured width, so a long name wraps onto more lines within the row
            // instead of running into the price column.
            m_TitleView.measure(View.MeasureSpec.makeMeasureSpec(maxTitleWidth, View.MeasureSpec.AT_MOST), View.MeasureSpec.UNSPECIFIED);

            int tW = m_TitleView.getMeasuredWidth(), tH = m_TitleView.getMeasuredHeight();

            x = outerGutterX + innerGutterX;
            y = (contentHeight - tH) / 2;
            m_TitleView.layout(x, y, x + tW, y + tH);

            m_PriceQuantityView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            int qW = m_PriceQuantityView.getMeasuredWidth(), qH = m_PriceQuantityView.getMeasuredHeight();

            // The price label's right edge sits at outer gutter + title cap + three inner gutters;
            // with 0, 550 and 10 that is 580, so a label 120 wide starts at 460.
            x = outerGutterX + maxTitleWidth + (innerGutterX * 3) - qW;
            y = (contentHeight - qH) / 2;
            m_PriceQuantityView.layout(x, y, x + qW, y + qH);

            m_TotalPriceView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            int pW = m_TotalPriceView.getMeasuredWidth(), pH = m_TotalPriceView.getMeasuredHeight();
            // The line total is right-aligned against the outer and inner gutters, like the
            // confirmation label.
            x = contentWidth - (outerGutterX + innerGutterX + pW);
            y = (contentHeight - pH) / 2;

            m_TotalPriceView.layout(x, y, x + pW, y + pH);
        }

        protected void update()
        {
            int quantity = (m_OrderItem != null ? m_OrderItem.getQuantity() : 0);
            float price = (m_OrderItem != null ? m_OrderItem.getPrice() : 0f);
            // "price (qty)" appears only for a non-special item with positive quantity and price;
            // e.g. price 4.5 and quantity 2 give the formatted 4.5 followed by "(2)". Any other
            // case shows an empty label.
            String priceQuantity = (m_OrderItem != null && !m_OrderItem.isSpecialType() && quantity > 0 && 0f < price ? String.format("%s (%s)", Utils.Str.formatPrice(price), String.valueOf(quantity)) : "");

            m_PriceQuantityView.setText(priceQuantity);
            m_TitleView.setText(m_OrderItem != null ? m_OrderItem.getName() : null);

            // Line total in float; in the example above 2 * 4.5 = 9.0, and a null item shows a
            // formatted 0.
            float totalPrice = quantity * price;
            m_TotalPriceView.setText(Utils.Str.formatPrice(totalPrice));
        }
    }

    /**
     * Footer row with the bold "Total" label on the left and the formatted order total on the
     * right.
     */
    public static class TotalListItemView extends ListItemView
    {
        protected TextView m_TotalView = null;
        protected TextView m_PriceView = null;
        protected Order m_Order = null;

        public TotalListItemView(Context context, Order order)
        {
            super(context);

            m_Order = order;

            create();
            update();
        }

        protected void create()
        {
            int smallCapsTextSize = 17;

            // Html.fromHtml turns the b tag into a bold span, so only the word Total is bold.
            Spanned totalLbl = Html.fromHtml("<b>Total</b> (including delivery)");
            m_TotalView = Utils.Label.create(this, totalLbl, smallCapsTextSize, 0xff595959, Font.Style.Light);
            m_PriceView = Utils.Label.create(this, "", smallCapsTextSize, 0xff191919, Font.Style.Regular);
        }

        protected void doLayout(int contentWidth, int contentHeight)
        {
            super.doLayout(contentWidth, contentHeight);

            int x, y;
            int h = contentHeight;
            int outerGutterX = Screen.ddpX(m_OuterGutterX);
            int innerGutterX = Screen.ddpX(m_InnerGutterX);

            x = outerGutterX + innerGutterX;

            m_TotalView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            int tW = m_TotalView.getMeasuredWidth(), tH = m_TotalView.getMeasuredHeight();

            m_PriceView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            int pW = m_PriceView.getMeasuredWidth(), pH = m_PriceView.getMeasuredHeight();

            y = (h - tH)/ 2;
            m_TotalView.layout(x, y, x + tW, y + tH);

            x = contentWidth - outerGutterX - innerGutterX - pW;
            y = (h - pH)/2;
            m_PriceView.layout(x, y, x + pW, y + pH);

        }

        protected void update()
        {
            // A null order leaves the price label empty.
            m_PriceView.setText(m_Order != null ? Utils.Str.formatPrice(m_Order.getTotalPrice()) : null);
        }

    }

    /**
     * Base row: its height is a fixed fraction of its width, and a white background pane spans the
     * width minus the outer gutter on each side.
     */
    public static class ListItemView extends BaseView
    {
        protected View m_BgPaneView = null;
        protected int m_BackgroundColor = 0xffe2e4e5;
        protected int m_OuterGutterX = 0;
        protected int m_InnerGutterX = 10;
        protected double m_ContentRatio = 0.1;

        public ListItemView(Context context)
        {
            super(context);

            // Three identical white stops make the gradient a solid white fill.
            m_BgPaneView = Utils.Splitter.create(this, new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[] {0xffffffff, 0xffffffff, 0xffffffff}));
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
        {
            final int contentWidth = MeasureSpec.getSize(widthMeasureSpec);
            // With m_ContentRatio 0.1, a row 1080 wide is measured 108 tall.
            setMeasuredDimension(contentWidth, (int) (contentWidth * m_ContentRatio));
        }

        protected void doLayout(int contentWidth, int contentHeight)
        {
            super.doLayout(contentWidth, contentHeight);

            int x, y;
            int w, h;

            int outerGutterX = Screen.ddpX(m_OuterGutterX);

            // The pane is inset by the outer gutter on both sides; with the default 0 it fills the
            // row.
            w = contentWidth - outerGutterX * 2;
            h = contentHeight;

            x = outerGutterX;
            y = 0;
            m_BgPaneView.layout(x, y, x + w, y + h);
        }

        /**
         * Empty in this class and in every row subclass in this file.
         */
        public void updateCart()
        {

        }

        public void updateSeat()
        {

        }
    }

    /**
     * Builds the header, the scroll view with its vertical content layout and the hidden spinner;
     * no rows are added until activate runs.
     */
    private FoodOrderProblemPrePanel(Context context)
    {

        super(context);


        // Created with an empty title; the public constructor sets the text.
        m_HeaderBar = HeaderBar.create(this, "");

        m_ContentLayoutView = new LinearLayout(getContext());
        m_ContentLayoutView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        m_ContentLayoutView.setOrientation(LinearLayout.VERTICAL);
        m_ContentLayoutView.setPadding(Screen.ddpX(m_OuterGutterX), Screen.ddpY(m_OuterGutterY), Screen.ddpX(m_OuterGutterX), Screen.ddpY(m_OuterGutterY));
        m_ContentLayoutView.setBackgroundColor(m_BackgroundColor);


        m_ContentScrollView = new ScrollView(getContext());
        m_ContentScrollView.addView(m_ContentLayoutView);
        this.addView(m_ContentScrollView);

        m_ProgressBar = Utils.Progress.create(this, GONE);


    }

    /**
     * Needs the header made by the private constructor to be a WidgetHeaderBar, because it casts
     * it to set the "Delivery Problem" title.
     */
    public FoodOrderProblemPrePanel(Context context, Order order, Listener listener)
    {

        this(context);

        m_Order = order;
        ((WidgetHeaderBar)m_HeaderBar).getTitleView().setText("Delivery Problem");
        setListener(listener);

    }

    @Override
    public void activate()
    {
        super.activate();

        // Rebuilds the first step on every activation by appending rows.
        buildContentList();
    }

    @Override
    public void deactivate()
    {
        super.deactivate();
        if (cancelOrderRequest != null) {
            // Cancelling the pending Volley request stops didLoad from being delivered after the
            // panel is deactivated.
            cancelOrderRequest.cancel();
            cancelOrderRequest = null;
        }
    }

    /**
     * Lays out all children by hand: the header across the top, the scroll view below it, and the
     * spinner over both.
     */
    protected void doLayout(int contentWidth, int contentHeight)
    {
        int x = 0, y = 0;
        int w, h;
        int hdrBarH = 0;

        w = contentWidth;
        h = contentHeight;

        if (m_HeaderBar != null) {
            // Header height comes from its design-unit content height converted with Screen.ddpY.
            hdrBarH = Screen.ddpY(m_HeaderBar.m_ContentHeight);

            m_HeaderBar.layout(x, y, x + w, y + hdrBarH);
            y += hdrBarH;
            // Math.max keeps the scroll area from getting a negative height when the header is
            // taller than the panel.
            h = Math.max(h - hdrBarH, 0);
        }

        m_ContentScrollView.layout(x, y, x + w, y + h);
        // Exact width but unspecified height, so the content can grow taller than the scroll view
        // and scroll.
        m_ContentLayoutView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.UNSPECIFIED);
        m_ContentLayoutView.layout(0, 0, w, m_ContentLayoutView.getMeasuredHeight());

        m_ProgressBar.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        // The spinner is drawn at twice its measured size.
        int progressW = m_ProgressBar.getMeasuredWidth() * 2;
        int progressH = m_ProgressBar.getMeasuredHeight() * 2;
        x = x + ((contentWidth - progressW) / 2);
        // y already includes the header height, so the spinner centres slightly low: header 100,
        // height 1000, spinner 96 gives y = 100 + 452 = 552.
        y = y + ((contentHeight - progressH) / 2);

        m_ProgressBar.layout(x, y, x + progressW, y + progressH);
    }

    public Listener getListener()
    {
        return m_Listener;
    }

    public void setListener(Listener listener)
    {
        m_Listener = listener;
    }

    public int getResult()
    {
        return m_Result;
    }


    /**
     * Appends spacing, the confirmation row, the regular items, a separator, the special items and
     * the total, then the two choice buttons, then the returns note for merchandise orders.
     */
    protected void buildContentList()
    {
        m_ContentLayoutView.addView(new ListItem.Spacing(getContext(), 25));
        int title = 24;

        if (m_Order != null) {
            ConfirmationView categoryView = new ConfirmationView(getContext());
            // With no submission result the order number is null and the confirmation label stays
            // empty.
            String orderNumber = (m_Order.getSubmissionResult() != null ? m_Order.getSubmissionResult().getOrderNumber() : null);

            categoryView.update("CONFIRMATION #", orderNumber);
            m_ContentLayoutView.addView(categoryView);

            // Two passes over the items, so special items always appear below the separator, after
            // all regular items.
            for (Order.Item item : m_Order.getItems()) {
                if (!item.isSpecialType()) {
                    m_ContentLayoutView.addView(new ProductListItemView(getContext(), item));
                }
            }
            m_ContentLayoutView.addView(new ListItem.Spacing(getContext(), 10, -1));
            m_ContentLayoutView.addView(new ListItem.Splitter(getContext(), 0xffe2e4e5, 1));
            m_ContentLayoutView.addView(new ListItem.Spacing(getContext(), 10, -1));

            for(Order.Item item : m_Order.getItems()){
                if(item.isSpecialType()){
                    m_ContentLayoutView.addView(new ProductListItemView(getContext(),item));
                }
            }

            // The total row appears only when the order has at least one item.
            if (m_Order.getItems().size() > 0) {
                TotalListItemView totalView = new TotalListItemView(getContext(), m_Order);
                m_ContentLayoutView.addView(totalView);
            }

            m_ContentLayoutView.addView(new ListItem.Spacing(getContext(), 25));
        }
        m_ContentLayoutView.addView(new ButtonControl(getContext(), "Items Missing or Damaged", m_YesClickListener));
        m_ContentLayoutView.addView(new ListItem.Spacing(getContext(), 25));
        m_ContentLayoutView.addView(new ButtonControl(getContext(), "Order Not Received", m_NoClickListener));
        m_ContentLayoutView.addView(new ListItem.Spacing(getContext(), 40));
        // The returns note appears only for merchandise orders.
        if (m_Order != null && m_Order.getProductType() == Product.Type.Merchandise) {
            Utils.Label.create(m_ContentLayoutView, "For Returns or Exchanges", title, 0xff191919, Font.Style.Bold, true);
            m_ContentLayoutView.addView(new ListItem.Spacing(getContext(), 5));
            String retExchTxt = "If you need to return or exchange your order, visit the 49ers Team Store at Levi's\u00AE Stadium.";
            Utils.Label.create(m_ContentLayoutView, retExchTxt, 24, 0xff595959, Font.Style.Book, true);
            m_ContentLayoutView.addView(new ListItem.Spacing(getContext(), 25));
        }
        doLayout();
    }

    /**
     * Replaces the content with the delivered seat and the question whether it was correct; needs
     * m_Order to be non-null.
     */
    protected void showStepNo2(){
        m_ContentLayoutView.removeAllViews();
        m_ContentLayoutView.addView(new ListItem.Spacing(getContext(), 25));
        int textSize = 24;
        Utils.Label.create(m_ContentLayoutView, "We delivered this order to:", textSize, 0xff595959, Font.Style.Book, Gravity.CENTER_HORIZONTAL,true);

        m_ContentLayoutView.addView(new ListItem.Spacing(getContext(), 10));
        String s = "";
        // With no seat on the order, an empty label is shown.
        if(m_Order.getSeat() != null){
            s = m_Order.getSeat().toString();
        }
        Utils.Label.create(m_ContentLayoutView, s, textSize, 0xff000000, Font.Style.Book, Gravity.CENTER_HORIZONTAL,true);
        m_ContentLayoutView.addView(new ListItem.Spacing(getContext(), 10));
        Utils.Label.create(m_ContentLayoutView, "Was this the correct location?", textSize, 0xff595959, Font.Style.Book, Gravity.CENTER_HORIZONTAL,true);
        m_ContentLayoutView.addView(new ListItem.Spacing(getContext(), 25));
        m_ContentLayoutView.addView(new ButtonControl(getContext(), "Yes", m_Yes2ClickListener));
        m_ContentLayoutView.addView(new ListItem.Spacing(getContext(), 5));
        m_ContentLayoutView.addView(new ButtonControl(getContext(), "No", m_No2ClickListener));
        m_ContentLayoutView.addView(new ListItem.Spacing(getContext(), 25));

        doLayout();
    }

    /**
     * Replaces the content with the rush offer; its Yes and No buttons both complete the panel.
     */
    protected void showStepNo3(){
        m_ContentLayoutView.removeAllViews();
        m_ContentLayoutView.addView(new ListItem.Spacing(getContext(), 25));
        int textSize = 24;
        Utils.Label.create(m_ContentLayoutView, "Would you like us to rush a delivery of this missing order to you?", textSize, 0xff595959, Font.Style.Book, true);
        m_ContentLayoutView.addView(new ListItem.Spacing(getContext(), 25));
        m_ContentLayoutView.addView(new ButtonControl(getContext(), "Yes", m_Yes3ClickListener));
        m_ContentLayoutView.addView(new ListItem.Spacing(getContext(), 5));
        m_ContentLayoutView.addView(new ButtonControl(getContext(), "No", m_No3ClickListener));

        m_ContentLayoutView.addView(new ListItem.Spacing(getContext(), 25));

        doLayout();
    }

    /**
     * With a listener set, back completes the panel with m_Result unchanged and is consumed;
     * without one, the base class decides.
     */
    @Override
    public boolean onBackPressed()
    {
        boolean rtn = false;

        if (m_Listener != null) {
            m_Listener.onComplete(FoodOrderProblemPrePanel.this);
            rtn = true;
        } else {
            rtn = super.onBackPressed();
        }

        return rtn;
    }

    /**
     * Cancel Order
     */

    private Http.JsonRequest cancelOrderRequest;

    /**
     * Cancel only dismisses the dialog; OK dismisses it and then calls cancelOrder.
     */
    private void promptCancelOrder() {
        AlertDialog messageAlert = new AlertDialog.Builder(getContext()).create();
        messageAlert.setTitle(getResources().getString(R.string.app_name));
        messageAlert.setMessage("Are you sure that you want to cancel this order?");

        messageAlert.setButton(DialogInterface.BUTTON_NEGATIVE,"Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        messageAlert.setButton(DialogInterface.BUTTON_POSITIVE,"OK",
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        cancelOrder();
                    }
                });
        messageAlert.show();
    }

    /**
     * Allows one cancel request at a time: it does nothing while one is pending, and nothing when
     * there is no stadium host or auth provider.
     */
    private void cancelOrder() {
        if (cancelOrderRequest == null) {
            Environments.Environment env = Environments.getInstance().getEnvironment();
            String stadiumHost = ((env != null ? env.getStadiumHost() : null));
            OAuth userAuth = User.getInstance().getUserAuthProvider();

            if (stadiumHost != null && userAuth != null) {
                // The host is joined without a separator, so it must end with a slash, e.g. host +
                // "v2/orders/<uuid>/cancel.json".
                String url = ( stadiumHost + "v2/orders/" + m_Order.getOrderUuid() + "/cancel.json" );
                cancelOrderRequest = new Http.JsonRequest(url, Request.Method.POST, User.getInstance().getUserAuthProvider(), new Response.Listener<Http.ObjectQueryResponse>() {
                    @Override
                    public void onResponse(Http.ObjectQueryResponse response) {
                        didLoad(response);
                    }
                });

                Requests.getInstance().getQueue().add(cancelOrderRequest);
            }
        }
    }

    /**
     * Clears the pending request so another cancel can start. The order is marked cancelled and
     * orders are refreshed only on HTTP 200, but the panel closes and the cards action fires
     * whatever the code.
     */
    protected void didLoad(Http.ObjectQueryResponse response) {
        cancelOrderRequest = null;

        if (response.getResponseCode() == HttpURLConnection.HTTP_OK) {
            m_Order.setOrderCancelled();
            Stadium.getInstance().refreshOrders();
        }

        closePanel();

        try {
            JSONObject params = new JSONObject();

            // order_uuid goes into the params only when the order has one; otherwise the action
            // gets an empty object.
            if (m_Order.getOrderUuid() != null) {
                params.put("order_uuid", m_Order.getOrderUuid());
            }
            doAction("cards", params);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //RUSH ORDER
    private void promptRushOrder() {
        // Touching outside does not dismiss this notice, and only its OK button starts rushOrder.
        AlertDialog messageAlert = new AlertDialog.Builder(getContext()).create();
        messageAlert.setTitle(getResources().getString(R.string.app_name));
        messageAlert.setCanceledOnTouchOutside(false);
        messageAlert.setMessage("We’ve sent notice of your problem to the kitchen.");

        messageAlert.setButton(DialogInterface.BUTTON_POSITIVE,"OK",
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {
                        rushOrder();
                    }
                });
        messageAlert.show();
    }

    /**
     * Builds the comma-separated item objects for order_menu_items, skipping items without a menu
     * item UUID; if none qualify, no request is sent.
     */
    protected void rushOrder(){

        StringBuilder orderUuidsBuilder = new StringBuilder();
        if (m_Order != null) {
            for (Order.Item item : m_Order.getItems()) {
                if (item.getMenuItemUuid() != null){
                    // E.g. items A with quantity 2 and B with quantity 1 build {"menu_item_uuid":
                    // "A", "quantity": 2}, {"menu_item_uuid": "B", "quantity": 1}, before the
                    // trailing separator is dropped.
                    orderUuidsBuilder.append("{\"menu_item_uuid\": \"" + item.getMenuItemUuid() + "\", \"quantity\": " + item.getQuantity() + "}");
                    orderUuidsBuilder.append(", ");
                }
            }
        }
        if (orderUuidsBuilder.length() > 0) {
            // drop the trailing ", " separator
            String orderItems = orderUuidsBuilder.substring(0, orderUuidsBuilder.length() - 2);
            sendOrder(orderItems);
        }
    }

    /**
     * Posts the rush request to the stadium host's rush endpoint. The order's stand and the stand
     * settings from Configs must be non-null, because both are dereferenced without checks.
     */
    private void sendOrder(String orderItems)
    {
        Environments.Environment env = Environments.getInstance().getEnvironment();
        String stadiumHost = (env != null ? env.getStadiumHost() : null);
        String url = String.format("%sv2/orders/%s/rush.json",stadiumHost, m_Order.getOrderUuid());

        String reason = "Order not received";
        Stand deliveryStand = m_Order.getStand();
        String standUUID = deliveryStand.getStandUuid();


        String seatData = null;
        String locData = null;
        String friendName = null;
        String friendPhone = null;


        int serviceType = m_Order.getVendorType();

        Configs.StandSettings standSettings = Configs.getInstance().getConfig().getStandSettings();

        // Delivery orders add the current stadium seat and/or the tracker location, depending on
        // the stand settings. Friend delivery adds the order's own seat and the friend's name and
        // phone. Other vendor types send neither.
        if(serviceType == Stand.Type.Delivery)
        {
            if(standSettings.isUsesSeatLocation())
            {
                Seat seat = Stadium.getInstance().getSeat();
                JSONObject jsonSeat = (seat != null ?seat.toJSON():null);
                if(jsonSeat != null) {
                    // The non-null seat object is serialised with the instrumentation helper's
                    // toString and inserted as raw JSON under "seat".
                    seatData = "\"seat\": " + (!(jsonSeat instanceof JSONObject) ? jsonSeat.toString(): JSONObjectInstrumentation.toString(jsonSeat));
                }
            }
            if(standSettings.isUsesMeridianLocation())
            {
                JSONObject loc = Tracker.getInstance().getCurrentLocation();
                if(loc != null) {
                    locData = "\"location\": " + (!(loc instanceof JSONObject) ? loc.toString(): JSONObjectInstrumentation.toString(loc));
                }
            }

        }
        else if(serviceType == Stand.Type.FriendDelivery){

            Seat seat = m_Order.getSeat();

            JSONObject jsonSeat = (seat != null ? seat.toJSON() : null);
            if(jsonSeat != null) {
                seatData = "\"seat\": " + (!(jsonSeat instanceof JSONObject) ? jsonSeat.toString(): JSONObjectInstrumentation.toString(jsonSeat));
            }
            friendName = m_Order.getFriendName();
            friendPhone = m_Order.getFriendPhone();
        }

        String userLocationDescription = null;
        if(locationEditText != null && locationEditText.getText().length() > 0 ) {
            userLocationDescription = locationEditText.getText().toString();
        }

        String email = m_Order.getEmail();

        // Each optional field carries its own trailing comma, and email and
        // user_location_description always close the object, so it stays well formed. Only the
        // friend fields, email and description go through JSONObject.quote; a null email or
        // description becomes the quoted text null.
        String orderData = ("{" +
                "\"reason\":\"" + reason + "\"," +
                "\"stand_menu_uuid\":\"" + m_Order.getStandMenuUuid() + "\"," +
                "\"stand_uuid\":\"" + standUUID + "\"," +
                "\"order_menu_items\":["+ orderItems + "],"+
                (seatData != null ? seatData + "," : "") +
                (locData != null ? locData + "," : "")  +
                (friendName != null ? "\"friend_name\": " + JSONObject.quote(friendName) + ", " : "") +
                (friendPhone != null ? "\"friend_phone\": " + JSONObject.quote(friendPhone) + ", " : "") +
                "\"email\":" + JSONObject.quote(String.valueOf(email)) + "," +
                "\"user_location_description\":" + JSONObject.quote(String.valueOf(userLocationDescription)) +
                "}");


        // A 10-second timeout with zero retries, passed with the request when it is added to the
        // queue.
        int timeout = 10000;
        int retrys = 0;

        Requests.getInstance().getQueue().add(new FoodOrderTicketPanel.OrderRequest(url, orderData, User.getInstance().getUserAuthProvider(), new Response.Listener<FoodOrderTicketPanel.OrderResponse>() {
            @Override
            public void onResponse(FoodOrderTicketPanel.OrderResponse response)
            {
                onReportProblemComplete(response);
            }
        }), timeout, retrys);
    }


    /**
     * Marks the problem reported and refreshes orders only on HTTP 200 or 201, then always closes
     * the panel and fires the cards action with the order UUID.
     */
    private void onReportProblemComplete(FoodOrderTicketPanel.OrderResponse response)
    {
        int code = response.getResponseCode();
        if(code == HttpURLConnection.HTTP_OK || code == HttpURLConnection.HTTP_CREATED ) {
            m_Order.setOrderProblemReported();
            Stadium.getInstance().refreshOrders();
        }

        closePanel();
        try {
            JSONObject params = new JSONObject();
            if (m_Order.getOrderUuid() != null) {
                params.put("order_uuid", m_Order.getOrderUuid());
            }
            doAction("cards", params);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
