/*
 * Shows, for one ordered item, every modifier the product offers as a checkbox row, repeated once
 * for each entry in the given modifier data, and lets the user tick or untick modifiers per entry.
 * The constructor copies the caller's lists into new ones and builds the header and scroll view,
 * activate fills in the rows, and doLayout positions them. Each checkbox click edits the list for
 * its entry, keeps it within the product's minimum and maximum modifier counts, then refreshes
 * only that entry's rows. The back key or the header's left button passes the edited lists to the
 * listener, or closes the panel when there is no listener.
 */
package com.cynetor.vnfoodmerchandise.ui;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cynetor.vncore.data.stadium.Order;
import com.cynetor.vncore.data.stadium.Product;
import com.cynetor.vncore.data.stadium.ProductInfo;
import com.cynetor.vncore.ui.core.ContentPanel;
import com.cynetor.vncore.ui.core.ListItem;
import com.cynetor.vncore.utils.Screen;
import com.cynetor.vncore.utils.Utils;
import com.cynetor.vncore.utils.CyneTorLog;
import com.cynetor.vncore.utils.Font;
import com.cynetor.vnfoodmerchandise.R;

import java.util.ArrayList;

public class FoodOrderProblemModifiersPanel extends ContentPanel {

    protected LinearLayout m_ContentLayoutView;
    protected ScrollView m_ContentScrollView;
    /**
     * Gutters are in unscaled units and pass through Screen.ddpX and Screen.ddpY before being used
     * as padding.
     */
    protected static final int m_OuterGutterX = 20;
    protected static final int m_OuterGutterY = 20;

    private Order.Item orderItem;

    private Listener listener;

    private ProductInfo productInfo;

    private Product.List allModifiers;

    /**
     * One modifier list per entry: index i matches the FoodItemView numbered i + 1 and every
     * ModifierListItemView whose mItemNumber is i.
     */
    private ArrayList<Order.ModifierItem.List> modifiersData;

    /**
     * The default onComplete does nothing, so callers subclass it. When a listener is set, the
     * panel does not close itself on back or on the left button, and only onComplete runs.
     */
    public static class Listener {
        protected void onComplete(FoodOrderProblemModifiersPanel panel, Order.Item orderItem, ArrayList<Order.ModifierItem.List> modifiedData){}
    }

    public FoodOrderProblemModifiersPanel(Context context, Order.Item order, Product product, ArrayList<Order.ModifierItem.List> modifiersData, Listener listener) {
        super(context);

        orderItem = order;
        this.listener = listener;
        // The header is created with an empty title, which is replaced at the end of the
        // constructor. The cast to WidgetHeaderBar there requires HeaderBar.create to return that
        // type.
        m_HeaderBar = HeaderBar.create(this, "");

        productInfo = product.getProductInfo();
        allModifiers = productInfo.getProductModifiersList();

        // The outer list and each inner list are new instances filled with the caller's elements,
        // so the adds and removes made by checkbox clicks change only these lists, not the ones
        // passed in.
        ArrayList<Order.ModifierItem.List> copyModifiedData = new ArrayList<>();

        for (int i = 0; i < modifiersData.size(); i++){
            Order.ModifierItem.List copyList = new Order.ModifierItem.List();
            Order.ModifierItem.List modList = modifiersData.get(i);
            for (int j = 0; j < modList.size(); j++) {
                copyList.add(modList.get(j));
            }
            copyModifiedData.add(copyList);
        }

        this.modifiersData = copyModifiedData;

        m_ContentLayoutView = new LinearLayout(getContext());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        m_ContentLayoutView.setLayoutParams(lp);
        m_ContentLayoutView.setOrientation(LinearLayout.VERTICAL);
        m_ContentLayoutView.setPadding(Screen.ddpX(m_OuterGutterX), Screen.ddpY(m_OuterGutterY), Screen.ddpX(m_OuterGutterX), Screen.ddpY(m_OuterGutterY));
        m_ContentLayoutView.setBackgroundColor(m_BackgroundColor);
        // The vertical layout sits inside a ScrollView, so a long list of entries and modifiers
        // can scroll below the header.
        m_ContentScrollView = new ScrollView(getContext());
        m_ContentScrollView.addView(m_ContentLayoutView);
        addView(m_ContentScrollView);

        (((WidgetHeaderBar) m_HeaderBar).getTitleView()).setText("Delivery Problem");
    }

    @Override
    public void activate() {
        super.activate();

        buildContentList();
    }

    @Override
    public void onPanelDidPopUp() {
        super.onPanelDidPopUp();

        (((WidgetHeaderBar) m_HeaderBar).leftBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same outcome as onBackPressed: report the edited lists when a listener exists,
                // otherwise close.
                if (listener != null){
                    listener.onComplete(FoodOrderProblemModifiersPanel.this, orderItem, modifiersData);
                } else {
                    FoodOrderProblemModifiersPanel.this.closePanel();
                }
            }
        });
    }

    protected void buildContentList()
    {
        // With no modifiers or no data, no rows are added, but layout still runs.
        if (allModifiers != null && modifiersData != null){

            // Each entry gets a title row, a 1-unit spacer, one checkbox row per modifier bound to
            // index i, and a 15-unit spacer. For example, 2 entries and 3 modifiers give 2 × (1 +
            // 1 + 3 + 1) = 12 children.
            int origDataSize = modifiersData.size();
            for (int i = 0; i < origDataSize; i++){
                String name = orderItem.getName();
                m_ContentLayoutView.addView(new FoodItemView(getContext(), name, i + 1));
                m_ContentLayoutView.addView(new ListItem.Spacing(getContext(), 1));
                for (Product modifierProduct : allModifiers){
                    m_ContentLayoutView.addView(new ModifierListItemView(getContext(), modifierProduct, i));
                }
                m_ContentLayoutView.addView(new ListItem.Spacing(getContext(), 15));
            }
        }

        doLayout();
    }

    @Override
    protected void doLayout( int contentWidth, int contentHeight )
    {
        int x = 0, y = 0;
        int w = contentWidth, h = contentHeight;

        // The header takes its scaled height at the top, and the scroll view gets the rest,
        // clamped at 0 so a short panel never gets a negative height.
        if( m_HeaderBar != null )
        {
            final int headerHeight = Screen.ddpY(m_HeaderBar.m_ContentHeight);
            m_HeaderBar.layout( x, y, x + w, y + headerHeight);
            y += headerHeight;
            h = Math.max( h - headerHeight, 0 );
        }

        m_ContentScrollView.layout(x, y, x + w, y + h );

        // Measuring at the exact width with an unspecified height gives the column its full
        // natural height, which the scroll view can then scroll through.
        m_ContentLayoutView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                View.MeasureSpec.UNSPECIFIED);
        m_ContentLayoutView.layout(0, 0, w, m_ContentLayoutView.getMeasuredHeight());
    }


    @Override
    public boolean onBackPressed() {
        boolean res;
        // Returning true marks the back press as handled, so the base class's back handling is
        // skipped.
        if (listener != null){
            listener.onComplete(FoodOrderProblemModifiersPanel.this, orderItem, modifiersData);
            res = true;
        } else {
            res = super.onBackPressed();
        }
        return res;
    }

    /**
     * This is an inner class, so it reads the enclosing panel's modifiersData and productInfo
     * directly. mItemNumber is the 0-based entry index.
     */
    public class ModifierListItemView extends FoodOrderProblemPanel.ListItemView {

        private int mItemNumber;
        private Product product;

        protected CheckBox m_CheckView = null;
        protected TextView m_TitleView = null;

        public ModifierListItemView(Context context, Product product, int itemNumber) {
            super(context, false);
            mItemNumber = itemNumber;
            this.m_ContentHeight = 60;
            this.product = product;
            create();
            update();
        }

        protected void create()
        {
            // The box's tag is set to the product in update, and the click handler recovers the
            // product from that tag.
            m_CheckView = Utils.Check.create( this, "", 32, 0xff7f7f7f, Font.Style.Regular );
            m_CheckView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Object tag = v.getTag();
                    if (tag != null && tag instanceof Product){
                        Product clickedModifier = (Product)tag;
                        processClickModifier(clickedModifier);
                    }
                }
            });
            m_TitleView = Utils.Label.create( this, "", 20, 0xff7f7f7f, Font.Style.Regular, true );
        }

        private void processClickModifier(Product clickedModifier){
            Order.ModifierItem.List modList = modifiersData.get(mItemNumber);
            // CheckBox toggles itself before its click listener runs, so this is the state the
            // user just chose.
            boolean isChecked = m_CheckView.isChecked();
            if (isChecked){
                Order.ModifierItem modifierItem = new Order.ModifierItem();
                modifierItem.setMenuItemUuid(clickedModifier.getMenuItemUuid());
                modifierItem.setQuantity(1);
                // The new item gets quantity 1. If the list is now longer than the maximum, the
                // oldest item at index 0 is dropped. For example, with a maximum of 2 and the list
                // [A, B], checking C gives [A, B, C] and then [B, C], and the refresh unchecks A.
                modList.add(modifierItem);
                int maxCount = productInfo.getMaxModifiersCount();
                if (modList.size() > maxCount){
                    modList.remove(0);
                }
            } else {
                // A removal happens only while the list is longer than the minimum. Otherwise an
                // alert is shown and nothing is removed, so the refresh re-checks the box. For
                // example, with a minimum of 1 and the list [A], unchecking A leaves A checked.
                int minCount = productInfo.getMinModifiersCount();
                if (minCount < modList.size()){
                    int indexToRemove = -1;
                    // The scan keeps the last index whose menu item uuid matches the clicked
                    // modifier.
                    for (int i = 0; i < modList.size(); i++){
                        Order.ModifierItem currentItem = modList.get(i);
                        if (currentItem.getMenuItemUuid().equals(clickedModifier.getMenuItemUuid())){
                            indexToRemove = i;
                        }
                    }
                    modList.remove(indexToRemove);
                } else {
                    Utils.Alert.showAlert(getContext(), getResources().getString(R.string.app_name), String.format("You have to choose at least %d items.", minCount));
                }
            }

            // Refreshing every row of this entry also updates boxes that other rows' changes
            // affected, such as a box whose item was dropped for exceeding the maximum.
            updateModifiersViews(mItemNumber);
        }


        @Override
        protected void doLayout( int contentWidth, int contentHeight )
        {
            super.doLayout( contentWidth, contentHeight );

            int x = 0, y = 0;
            int w = 0, h = 0;
            int pW = 0, pH = 0;

            final int innerGutterX = Screen.ddpX( m_InnerGutterX );

            // measure(0, 0) uses UNSPECIFIED for both sides, giving natural sizes. The box sits
            // one gutter from the left and is centred vertically. For example, if the height is 60
            // and the box is 32, then y is 14.
            m_CheckView.measure( 0, 0 );
            pW = m_CheckView.getMeasuredWidth();
            pH = m_CheckView.getMeasuredHeight();
            x += innerGutterX;
            y = ( contentHeight - pH ) / 2;
            m_CheckView.layout( x, y, x + pW, y + pH );

            m_TitleView.measure( 0, 0 );
            w = m_TitleView.getMeasuredWidth();
            h = m_TitleView.getMeasuredHeight();
            // The title starts after the box plus another gutter.
            x += pW + innerGutterX;
            y = ( contentHeight - h ) / 2;
            CyneTorLog.d(this, "DoLayout: Item" + y);
            m_TitleView.layout( x, y, x + w, y + h );
        }

        protected void update()
        {
            m_TitleView.setText(product != null ? product.getName() : null);

            boolean checked = false;
            // The box is checked when any item in this entry's list carries this product's menu
            // item uuid.
            Order.ModifierItem.List modList = modifiersData.get(mItemNumber);

            for (Order.ModifierItem modItem : modList){
                if (modItem.getMenuItemUuid().equals(product.getMenuItemUuid())){
                    checked = true;
                    break;
                }
            }

            m_CheckView.setChecked(checked);

            m_CheckView.setTag(product);
        }
    }

    /**
     * This row is static and holds no panel state: it shows the item name on the left and the
     * 1-based entry number on the right.
     */
    public static class FoodItemView extends FoodOrderProblemPanel.ListItemView {
        String title;

        protected TextView m_Title;

        protected TextView m_NumberView;

        int number;

        public FoodItemView(Context context, String title, int number) {
            super(context, false);
            this.m_ContentHeight = 60;
            this.title = title;
            this.number = number;
            CyneTorLog.d(this, "Title: " + title);

            m_Title = Utils.Label.create( this, "", 18, 0xff7f7f7f, Font.Style.Regular, true );
            m_NumberView = Utils.Label.create( this, "", 18, 0xff7f7f7f, Font.Style.Regular, true );
            update();
        }


        @Override
        protected void doLayout( int contentWidth, int contentHeight )
        {
            super.doLayout( contentWidth, contentHeight );

            int x = 0, y = 0;
            int pW = 0, pH = 0;
            int tW = 0, tH = 0;

            final int innerGutterX = Screen.ddpX( m_InnerGutterX );

            m_NumberView.measure( 0, 0 );
            pW = m_NumberView.getMeasuredWidth();
            pH = m_NumberView.getMeasuredHeight();
            // Right-aligns the number. For example, a width of 400, a number 20 wide and a gutter
            // of 10 give x = 370.
            x += contentWidth - pW - innerGutterX;
            y = ( contentHeight - pH ) / 2;
            m_NumberView.layout( x, y, x + pW, y + pH );

            // The title is measured exactly as wide as the space left of the number, which is x.
            m_Title.measure( MeasureSpec.makeMeasureSpec( x, MeasureSpec.EXACTLY  ), 0 );
            tW = m_Title.getMeasuredWidth();
            tH = m_Title.getMeasuredHeight();
            CyneTorLog.d(this, "DoLayout: " + y);
            // the title starts at the left edge and spans up to the number view
            x = 0;
            y = ( contentHeight - tH ) / 2;
            m_Title.layout( x + innerGutterX, y, x + tW, y + tH );
        }


        protected void update() {
            CyneTorLog.d(this, "Update: " + title);

            // A null title shows as empty text.
            m_Title.setText( title != null ? title : "" );
            m_NumberView.setText(String.valueOf(number));
        }
    }

    /**
     * Scans every child of the column and skips title and spacer views through the type check. It
     * refreshes only the checkbox rows of the given entry.
     */
    private void updateModifiersViews(int itemNumber){
        int childCount = m_ContentLayoutView.getChildCount();
        for (int i = 0; i < childCount; i++){
            View view = m_ContentLayoutView.getChildAt(i);
            if (view instanceof ModifierListItemView){
                ModifierListItemView modView = (ModifierListItemView)view;
                if (modView.mItemNumber == itemNumber){
                    modView.update();
                }
            }
        }
    }
}
