/*
 * Shows one recommended product group as a full panel with a "Recommended Item" header and a
 * detail view that can place a "No Thanks" button at its bottom. The panel keeps the chosen menu
 * item uuid and the recommendation request id. The cart button, the No Thanks button and the add
 * button each end the flow by handing the listener the panel, the selection list and the request
 * id. The remove button only clears the selection. The detail view comes from createDetailView,
 * and the thanks flag is set on it once the base constructor has run, which triggers a new layout.
 */
package com.cynetor.vnfoodmerchandise.ui.recommendations;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.cynetor.vncore.data.stadium.Cart;
import com.cynetor.vncore.data.stadium.Product;
import com.cynetor.vncore.data.stadium.ProductGroup;
import com.cynetor.vncore.ui.controls.FontFitTextView;
import com.cynetor.vncore.ui.controls.RoundedTextButtonControl;
import com.cynetor.vncore.ui.core.ContentPanel;
import com.cynetor.vncore.utils.Font;
import com.cynetor.vncore.utils.Screen;
import com.cynetor.vncore.utils.Utils;
import com.cynetor.vnfoodmerchandise.ui.FoodProductGroupPanel;

import java.util.ArrayList;
import java.util.List;

/**
 * Panel showing a recommended product group.
 */
public class RecommendationProductGroupPanel extends FoodProductGroupPanel {

    /**
     * Receives the end of the recommendation flow from the header cart button and from the inner
     * detail view's button handlers.
     */
    private RecommendationMenuPanel.Listener listener;

    /**
     * Menu item uuid of the product last added here, or null when nothing was chosen or it was
     * removed again.
     */
    private String selectedItem;

    /**
     * Recommendation request id, passed back unchanged with every finish callback.
     */
    private String requestId;

    /**
     * The three null arguments go to the base panel as they are. After the base setup, the cart
     * button is rebound so that leaving toward the cart also finishes the recommendation flow. The
     * later cast of m_FoodDetailView relies on that view having come from createDetailView.
     */
    public RecommendationProductGroupPanel(Context context, Cart cart, ProductGroup product, String requestId, final RecommendationMenuPanel.Listener listener, boolean hasThanksButton) {
        super(context, cart, product, null, null, null);
        this.requestId = requestId;
        this.listener = listener;
        m_HeaderBar.cartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onRecommendationProcessFinished(RecommendationProductGroupPanel.this, getSelItemList(), requestId);
            }
        });

        // Header bar
        FontFitTextView customHeaderText = new FontFitTextView(context, "", 24, ContentPanel.HeaderBar.m_TitleColor, Font.Style.StagBook, Gravity.CENTER, true);
        // Installs an empty fitted title view first, so the text and size set just below go onto
        // this view.
        m_HeaderBar.setTitleView(customHeaderText);

        TextView titleView = m_HeaderBar.getTitleView();
        titleView.setText("Recommended Item");
        Utils.Label.setTextSize(titleView, 20);

        m_ContentLayoutView.setPadding(Screen.ddpX(5), 0, Screen.ddpX(5), 0);

        ((RecommendationDetailView)m_FoodDetailView).setHasThButton(hasThanksButton);
    }

    /**
     * Wraps the single selection in a new list, or returns null rather than an empty list when
     * nothing is selected, so callers see at most one uuid.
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
    protected FoodDetailView createDetailView() {
        return new RecommendationDetailView(getContext(), m_Product, m_Cart);
    }

    /**
     * Detail view for a group that can reserve room for a No Thanks button and swaps the add and
     * remove handlers for ones that also track the selection.
     */
    private class RecommendationDetailView extends FoodDetailView {

        private boolean hasThButton;
        private RoundedTextButtonControl thanksButtonControl;

        public RecommendationDetailView(Context context, ProductGroup product, Cart cart) {
            super(context, product, cart);

            thanksButtonControl = new RoundedTextButtonControl(context, "No Thanks", 24, Color.WHITE, 0xFF0180B3, new OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onRecommendationProcessFinished(RecommendationProductGroupPanel.this, getSelItemList(), requestId);
                }
            });
            // The button is always added as a child; hasThButton only decides whether it is
            // measured into the height and laid out.
            addView(thanksButtonControl);

            m_AddBtnControl.setOnClickListener(new RecommendAddClickListener());
            m_RemoveBtnControl.setOnClickListener(new RecommendRemoveClickListener());
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);

            // detailHeight holds the measured width and detailWidth the measured height; only the
            // second one grows by the button's height.
            int detailHeight = super.getMeasuredWidth();
            int detailWidth = super.getMeasuredHeight();

            if (hasThButton) {
                final int outerGutterX = Screen.ddpX(m_OuterGutterX);
                final int innerGutterX = Screen.ddpX(m_InnerGutterX);

                int addRemoveLayoutWidth = Math.max(detailHeight - outerGutterX * 2, 0);
                // A height spec of 0 is MeasureSpec.UNSPECIFIED, so the button picks its own
                // height, while its width is capped at the content width minus both inner gutters.
                thanksButtonControl.measure(MeasureSpec.makeMeasureSpec(addRemoveLayoutWidth - innerGutterX * 2, MeasureSpec.AT_MOST), 0);
                detailWidth += thanksButtonControl.getMeasuredHeight();
            }
            // Arguments are in width, height order as setMeasuredDimension expects.
            setMeasuredDimension(detailHeight, detailWidth);
        }

        @Override
        protected void doLayout(int width, int height) {
            super.doLayout(width, height);

            if (hasThButton) {
                final int outerGutterX = Screen.ddpX(m_OuterGutterX);
                final int innerGutterX = Screen.ddpX(m_InnerGutterX);
                final int outerGutterY = Screen.ddpY(m_OuterGutterY);
                final int innerGutterY = Screen.ddpY(m_InnerGutterY);

                int tBtnW;
                int addRemoveLayoutWidth = Math.max(width - outerGutterX * 2, 0);
                // Measured again with EXACTLY so the button spans the full inner width. For
                // example, width 600 with outer gutter 20 and inner gutter 10 px gives 560 and a
                // button 540 wide.
                thanksButtonControl.measure(MeasureSpec.makeMeasureSpec(addRemoveLayoutWidth - innerGutterX * 2, MeasureSpec.EXACTLY), 0);

                int tBtnH = thanksButtonControl.getMeasuredHeight();
                tBtnW = thanksButtonControl.getMeasuredWidth();
                // Centres horizontally: with width 600 and a button 540 wide, x = 300 - 270 = 30.
                int x = (width / 2) - (tBtnW / 2);
                // The bottom edge sits above both the outer and inner vertical gutters.
                int y = (height - outerGutterY - innerGutterY) - tBtnH;
                thanksButtonControl.layout(x, y, x + tBtnW, y + tBtnH);
            }
        }

        /**
         * requestLayout makes onMeasure and doLayout run again, so the extra height and the button
         * placement follow the new flag.
         */
        public void setHasThButton(boolean hasThButton) {
            this.hasThButton = hasThButton;
            requestLayout();
        }

        private class RecommendAddClickListener extends AddClickListener {

            @Override
            public void onClick(View view) {
                super.onClick(view);
                Product product = null;
                // Only the first variant is recorded. With no variants the selection keeps its
                // earlier value, and the flow still finishes.
                if (m_Product.getProductVariants().size() > 0) {
                    product = m_Product.getProductVariants().get(0);
                }
                if (product != null) {
                    selectedItem = product.getMenuItemUuid();
                }
                // Adding ends the flow right after the base add handling in super.onClick.
                listener.onRecommendationProcessFinished(RecommendationProductGroupPanel.this, getSelItemList(), requestId);
            }
        }

        private class RecommendRemoveClickListener extends RemoveClickListener {
            @Override
            public void onClick(View view) {
                super.onClick(view);
                // Removing clears the selection but does not finish the flow; the user still has
                // to leave through cart, No Thanks or add.
                selectedItem = null;
            }
        }
    }
}
