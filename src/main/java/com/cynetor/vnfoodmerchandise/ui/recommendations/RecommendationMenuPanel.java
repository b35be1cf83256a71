/*
 * Before checkout, shows the recommended product groups, bucketed by category, and records the
 * menu item ids the user adds from the list. activate registers a cart listener and builds the
 * list, and deactivate removes the listener. Each cart quantity change refreshes the header and
 * rebinds the list. Groups are kept only if their inventory is available, they are not a service
 * fee, and they are not alcohol unless the menu allows it. Tapping a row opens a group or product
 * panel. The header action and the trailing "No Thanks" button both send the selected ids and the
 * request id to the listener.
 */
package com.cynetor.vnfoodmerchandise.ui.recommendations;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cynetor.vncore.data.stadium.Cart;
import com.cynetor.vncore.data.stadium.Product;
import com.cynetor.vncore.data.stadium.ProductGroup;
import com.cynetor.vncore.data.stadium.ProductInfo;
import com.cynetor.vncore.ui.controls.ButtonControl;
import com.cynetor.vncore.ui.controls.FontFitTextView;
import com.cynetor.vncore.ui.core.ContentPanel;
import com.cynetor.vncore.ui.core.ListViewAdapter;
import com.cynetor.vncore.utils.Font;
import com.cynetor.vncore.utils.Screen;
import com.cynetor.vncore.utils.Utils;
import com.cynetor.vnfoodmerchandise.ui.MenuPanel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RecommendationMenuPanel extends ContentPanel implements View.OnClickListener {

    /**
     * Filled by buildContent and handed to the adapter through Update, both on build and on every
     * cart change.
     */
    protected ListViewAdapter.DisplayDataList contentList = new ListViewAdapter.DisplayDataList( this );

    protected ListView listView;

    protected ListViewAdapter listAdaptor;

    private ProductGroup.List productGroups;

    private Cart cart;

    /**
     * Gets one uuid per increment tap. Each decrement tap removes one occurrence, so adding an
     * item twice leaves two copies.
     */
    private List<String> selectedItems = new ArrayList<>();

    private String requestId;

    private Listener listener;

    /**
     * The default method does nothing. processContinue calls the listener without a null check, so
     * the constructor's listener must not be null.
     */
    public static class Listener {
        public void onRecommendationProcessFinished(ContentPanel panel, List<String> selectedItems, String requestId){}
    }

    public RecommendationMenuPanel(Context context, ProductGroup.List productGroups, Cart cart, String requestId, Listener listener) {
        super(context);

        this.productGroups = productGroups;
        this.cart = cart;
        this.requestId = requestId;
        this.listener = listener;

        // The header bar's click handler goes to processContinue, just like the "No Thanks" row.
        m_HeaderBar = new MenuPanel.FoodMenuHeaderBar( this,
                new View.OnClickListener() {
                    @Override
                    public void onClick( View view )
                    {
                        processContinue();
                    }
                } );

        // The title view is replaced before its text and size are set, so the text and size apply
        // to this FontFitTextView.
        FontFitTextView customHeaderText = new FontFitTextView( context, "", 24, HeaderBar.m_TitleColor, Font.Style.StagBook, Gravity.CENTER, true );
        m_HeaderBar.setTitleView(customHeaderText);

        TextView titleView = m_HeaderBar.getTitleView();
        titleView.setText("Menu");
        Utils.Label.setTextSize( titleView, 20 );

        addView( m_HeaderBar );

        MenuPanel.FoodMenuHeaderBar headerBar = ((MenuPanel.FoodMenuHeaderBar) m_HeaderBar);
        // Shows the cart state when the panel is built. cartListener keeps it current afterwards.
        headerBar.update( this.cart );

        listAdaptor = new ListViewAdapter( getContext(), 10 );

        listView = new ListView( getContext() );
        listView.setPadding( Screen.ddpX( 5 ), 0, Screen.ddpX( 5 ), 0 );
        listView.setBackgroundColor( m_BackgroundColor );
        listView.setAdapter( listAdaptor );
        addView( listView );
    }

    @Override
    protected void doLayout( int contentWidth, int contentHeight )
    {
        int x = 0, y = 0;
        int w = contentWidth, h = contentHeight;

        // The header takes its scaled height at the top, and the list fills the rest, clamped at
        // 0.
        final int headerBarHeight = Screen.ddpY( m_HeaderBar.m_ContentHeight );
        m_HeaderBar.layout( x, y, x + w, y + headerBarHeight );
        y += headerBarHeight;
        h = Math.max( h - headerBarHeight, 0 );

        listView.measure( View.MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.AT_MOST );
        listView.layout( 0, y, w, y + h );
    }


    @Override
    public void activate() {
        super.activate();
        // The listener is added here and removed in deactivate, so cart changes reach this panel
        // only while it is active.
        this.cart.addListener(this.cartListener);
        buildContent();
    }

    @Override
    public void deactivate() {
        super.deactivate();
        this.cart.removeListener(this.cartListener);
    }

    /**
     * Does not rebuild the rows. It re-feeds the same contentList so the existing rows rebind to
     * the new cart quantities.
     */
    private Cart.Listener cartListener = new Cart.Listener() {
        @Override
        public void onProductQuantityChanged(Product item) {
            ((MenuPanel.FoodMenuHeaderBar) m_HeaderBar).update( cart );
            listAdaptor.Update( contentList );
            doLayout();
        }
    };

    protected void buildContent()
    {
        // Clearing first means each activation rebuilds the rows rather than appending to them.
        contentList.clear();

        if (this.productGroups != null) {
            contentList.add( new ListViewAdapter.SpacingListItemView.Item( 25, getBackgroundColor() ) );
            final ListViewAdapter.LabelListItemView.Item categoryItem = new ListViewAdapter.LabelListItemView.Item( "BEFORE YOU CHECK OUT", 22, Font.Style.Bold );
            contentList.add( categoryItem );

            contentList.add( new ListViewAdapter.LabelListItemView.Item( "People also purchase these items.", 14 ) );

            // LinkedHashMap keeps categories in the order their first qualifying group appears.
            // Groups with a null category are left out.
            final Map<String, ProductGroup.List> categoryTypesMap = new LinkedHashMap<>();

            for (ProductGroup productGroup : this.productGroups) {

                ProductInfo productInfo = productGroup.getProductInfo();

                if (productGroup.isInventoryStateAvailable() &&
                        !productInfo.isServiceFee() &&
                        (cart.getMenu().isAlcoholEnabled() || !productInfo.isAlcohol())) {

                    final String itemCategory = productInfo.getCategoryString();
                    if (itemCategory != null){
                        ProductGroup.List cartegoryItems = categoryTypesMap.get(itemCategory);
                        if (cartegoryItems == null) {
                            cartegoryItems = new ProductGroup.List();
                            categoryTypesMap.put(itemCategory, cartegoryItems);
                        }
                        cartegoryItems.add(productGroup);
                    }
                }
            }


            for (Map.Entry<String, ProductGroup.List>  categoryMapEntry : categoryTypesMap.entrySet()) {
                final String categoryType = categoryMapEntry.getKey();
                final ProductGroup.List categoryProducts = categoryMapEntry.getValue();

                boolean categoryHeadingAdded = false;

                for (ProductGroup product : categoryProducts) {

                    // The first group in a category gets a 25-unit spacer and a heading, and later
                    // groups get a 2-unit spacer. For example, a "drinks" category with 2 groups
                    // gives spacer, DRINKS, item, spacer, item.
                    if (!categoryHeadingAdded) {
                        contentList.add(new ListViewAdapter.SpacingListItemView.Item( 25, getBackgroundColor() ));
                        // Null keys never enter the map, so the fallback heading only applies to
                        // blank or whitespace-only category strings.
                        contentList.add(new MenuPanel.CategoryListItemView.Item((categoryType != null && !categoryType.trim().isEmpty() ? categoryType.toUpperCase() : "Recommended Products")));
                        categoryHeadingAdded = true;
                    } else {
                        contentList.add(new ListViewAdapter.SpacingListItemView.Item( 2, getBackgroundColor() ));
                    }
                    contentList.add( new RecommendedItem( cart, product ) );

                }
            }

            // A spacer, the "No Thanks" button, and a closing spacer always end the list.
            contentList.add( new ListViewAdapter.SpacingListItemView.Item( 25, getBackgroundColor() ) );
            contentList.add(new ContinueButtonControl.ButtonItem());
            contentList.add( new ListViewAdapter.SpacingListItemView.Item( 25, getBackgroundColor() ) );

            listAdaptor.Update( contentList );
            doLayout();
        }
    }

    /**
     * The panel is the click listener for the list rows. A group opens its own panel when it has
     * several variants or no modifiers. Otherwise, it opens a product panel for the single
     * variant. For example, 1 variant with 2 modifiers opens RecommendationProductPanel.
     */
    @Override
    public void onClick(View v) {
        if (v instanceof ContinueButtonControl){
            processContinue();
        } else {
            Object oTag = v.getTag();
            if (oTag instanceof ProductGroup) {
                ProductGroup productGroup = (ProductGroup) oTag;

                Product.List productVariants = productGroup.getProductVariants();

                if (productVariants.size() > 1 || productGroup.getProductInfo().getProductModifiers().size() == 0){
                    pushContentPanel(new RecommendationProductGroupPanel(getContext(), cart, productGroup, requestId, listener, true));
                } else {
                    Product product = productVariants.get(0);
                    pushContentPanel(new RecommendationProductPanel(getContext(), cart, product, requestId, listener, true));
                }
            }
        }
    }

    /**
     * A button that is also a list row. update does nothing because its label never changes.
     */
    private static class ContinueButtonControl extends ButtonControl implements ListViewAdapter.ListItemInterface {

        public ContinueButtonControl(Context context, String title, View.OnClickListener listener) {
            super(context, title, listener);
        }

        @Override
        public View getView() {
            return this;
        }

        @Override
        public void update( final ListViewAdapter.BaseDataType data )
        {
            // nothing
        }

        /**
         * Builds the "No Thanks" button wired to the adapter's listener. It uses type 9, which
         * differs from the 3 that RecommendedItem uses.
         */
        private static class ButtonItem extends ListViewAdapter.BaseDataType {

            @Override
            public ListViewAdapter.ListItemInterface create( Context context, View.OnClickListener listener )
            {
                return new ContinueButtonControl(context, "No Thanks", listener);
            }

            @Override
            public int getType()
            {
                return 9;
            }

        }
    }


    /**
     * Reuses the menu's product row data but creates the recommendation variant of the row view.
     */
    public class RecommendedItem extends MenuPanel.FoodProductListItemView.Item {

        public RecommendedItem(Cart cart, ProductGroup productGroup) {
            super(cart, productGroup);
        }

        @Override
        public ListViewAdapter.ListItemView create(Context context, View.OnClickListener listener)
        {
            return new RecommendedProductListItemView( context, listener );
        }

        @Override
        public int getType()
        {
            return 3;
        }
    }


    public class RecommendedProductListItemView extends MenuPanel.FoodProductListItemView {

        /**
         * Runs the menu's normal handling first. Only single-variant groups are recorded, because
         * the id comes from their one variant.
         */
        private class RecommendedButtonListener extends MenuPanel.FoodProductListItemView.ButtonListener {
            @Override
            public void onClick(View view) {
                super.onClick(view);
                if (m_Product != null && m_Product.getProductVariants().size() == 1){
                    Product product = m_Product.getProductVariants().get(0);
                    if (view == m_CartIncButton){
                        selectedItems.add(product.getMenuItemUuid());
                    } else if (view == m_CartDecButton) {
                        selectedItems.remove(product.getMenuItemUuid());
                    }
                }
            }
        }

        public RecommendedProductListItemView(Context context, View.OnClickListener listener) {
            super(context, listener);
            // Replaces the handlers that the base constructor set on the plus and minus buttons,
            // so every tap also updates selectedItems.
            RecommendedButtonListener buttonListener = new RecommendedButtonListener();
            m_CartIncButton.setOnClickListener( buttonListener );
            m_CartDecButton.setOnClickListener( buttonListener );
        }
    }


    private void processContinue(){
        // Passes the live selectedItems list itself, not a copy.
        listener.onRecommendationProcessFinished(this, selectedItems, requestId);
    }
}
