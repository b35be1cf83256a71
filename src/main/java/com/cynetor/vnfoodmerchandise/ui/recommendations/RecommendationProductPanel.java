/*
 * Shows one recommended single product with a "Recommended Item" header, using a detail view that
 * can put a "No Thanks" button along its bottom edge. The chosen product's menu item uuid and the
 * recommendation request id are kept on the panel. The cart button, the No Thanks button and the
 * add image each report them to the listener to end the flow, while the remove image only clears
 * the selection. The thanks flag is stored by the constructor and applied to the detail view in
 * buildContent, where turning it on shrinks the main image region through heightRatio.
 */
package com.cynetor.vnfoodmerchandise.ui.recommendations;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.cynetor.vncore.data.stadium.Cart;
import com.cynetor.vncore.data.stadium.Product;
import com.cynetor.vncore.ui.controls.FontFitTextView;
import com.cynetor.vncore.ui.controls.RoundedTextButtonControl;
import com.cynetor.vncore.ui.core.ContentPanel;
import com.cynetor.vncore.utils.Font;
import com.cynetor.vncore.utils.Screen;
import com.cynetor.vncore.utils.Utils;
import com.cynetor.vnfoodmerchandise.ui.FoodProductPanel;

import java.util.ArrayList;
import java.util.List;

/**
 * Panel showing a recommended product.
 */
public class RecommendationProductPanel extends FoodProductPanel {
    /**
     * Receives the finish callback from the header cart button and from the detail view's
     * handlers.
     */
    private RecommendationMenuPanel.Listener listener;

    /**
     * Menu item uuid of the product added here; null until add, and null again after remove.
     */
    private String selectedItem;
    // The flag (true: display "No Thanks" button , false: don't display)
    private boolean hasThanksButton;

    private String requestId;

    /**
     * The base panel gets null for its last three arguments. The cart button is rebound so that
     * leaving toward the cart finishes the recommendation flow with the current selection.
     */
    public RecommendationProductPanel(Context context, Cart cart, Product product, String requestId, final RecommendationMenuPanel.Listener listener, boolean hasThanksButton) {
        super(context, cart, product, null, null, null);
        this.requestId = requestId;
        this.listener = listener;
        this.hasThanksButton = hasThanksButton;
        m_HeaderBar.cartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onRecommendationProcessFinished(RecommendationProductPanel.this, getSelItemList(), requestId);
            }
        });

        // Header bar
        FontFitTextView customHeaderText = new FontFitTextView(context, "", 24, ContentPanel.HeaderBar.m_TitleColor, Font.Style.StagBook, Gravity.CENTER, true);
        m_HeaderBar.setTitleView(customHeaderText);

        TextView titleView = m_HeaderBar.getTitleView();
        titleView.setText("Recommended Item");
        Utils.Label.setTextSize(titleView, 20);

        m_ContentLayoutView.setPadding(Screen.ddpX(5), 0, Screen.ddpX(5), 0);
    }

    @Override
    protected void buildContent() {
        // The cast that follows relies on productDetailView having been created through
        // createDetailView.
        super.buildContent();
        ((RecommendationDetailView)productDetailView).setHasThButton(hasThanksButton);
    }

    /**
     * Returns a new one-element list, or null rather than an empty list when nothing is selected.
     */
    private List<String> getSelItemList() {
        List<String> selectedItems = null;
        if (selectedItem != null) {
            selectedItems = new ArrayList<>();
            selectedItems.add(selectedItem);
        }
        return selectedItems;
    }

    @Override
    protected ProductDetailView createDetailView() {
        return new RecommendationDetailView(getContext(), m_Product, m_Cart);
    }

    private class RecommendationDetailView extends ProductDetailView {

        private boolean hasThButton;
        private RoundedTextButtonControl thanksButtonControl;

        public RecommendationDetailView(Context context, Product product, Cart cart) {
            super(context, product, cart);

            thanksButtonControl = new RoundedTextButtonControl(context, "No Thanks", 24, Color.WHITE, 0xFF0180B3, new OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onRecommendationProcessFinished(RecommendationProductPanel.this, getSelItemList(), requestId);
                }
            });
            // Always added as a child; doLayout places it only when hasThButton is set.
            addView(thanksButtonControl);

            addBtnImage.setOnClickListener(new RecommendAddClickListener());
            removeBtnImage.setOnClickListener(new RecommendRemoveClickListener());
        }

        @Override
        protected void doLayout(int width, int height) {
            super.doLayout(width, height);
            if (hasThButton) {
                int tBtnW;
                // The side margin is a fraction of the width. For example, width 1000 with a ratio
                // of 0.05 gives 50 px on each side and an exact button width of 900.
                final int outerGutterX = (int) (width * gutterXRatio);

                thanksButtonControl.measure(MeasureSpec.makeMeasureSpec(width - outerGutterX * 2, MeasureSpec.EXACTLY), 0);
                int tBtnH = thanksButtonControl.getMeasuredHeight();
                tBtnW = thanksButtonControl.getMeasuredWidth();
                // With width 1000 and a button 900 wide, x = 500 - 450 = 50, which centres it; y
                // puts it flush with the bottom edge.
                int x = (width / 2) - (tBtnW / 2);
                int y = height - tBtnH;
                thanksButtonControl.layout(x, y, x + tBtnW, y + tBtnH);
            }
        }

        public void setHasThButton(boolean hasThButton) {
            this.hasThButton = hasThButton;
            // As we need to reserve height for "No Thanks" button, so make main image region to be smaller
            if (hasThButton) {
                // Only a true flag changes heightRatio.
                heightRatio = 0.45;
            }
            // Requests a new layout so doLayout places or skips the button under the new flag.
            requestLayout();
        }

        private class RecommendAddClickListener extends AddClickListener {

            @Override
            public void onClick(View view) {
                super.onClick(view);
                // Records the product's own uuid; the flow still finishes when m_Product is null.
                if (m_Product != null) {
                    selectedItem = m_Product.getMenuItemUuid();
                }
                listener.onRecommendationProcessFinished(RecommendationProductPanel.this, getSelItemList(), requestId);
            }
        }

        private class RecommendRemoveClickListener extends RemoveClickListener {
            @Override
            public void onClick(View view) {
                super.onClick(view);
                // Removing only clears the selection and leaves the flow open.
                selectedItem = null;
            }
        }
    }
}
