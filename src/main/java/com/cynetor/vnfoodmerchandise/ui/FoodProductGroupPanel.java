/*
 * Shows the detail screen for one food product group: a header bar with a cart button, then a
 * scrolling column holding an image tout, a detail card with add and remove buttons and an "N
 * ADDED" badge, and, when more than one variant is in stock, a heading followed by one row per
 * variant. While the panel is active, a Cart.Listener refreshes the header and the detail card
 * after each quantity change. Tapping the cart button with a non-empty cart may first fetch
 * recommendations and push recommendation panels. That path ends at the first MenuPanel on the
 * stack; the direct path ends here. From either, pickup menus show an info panel before the cart,
 * and other menus go straight to the cart. A failing cart panel is popped and reported through
 * Listener.onFailed.
 */
package com.cynetor.vnfoodmerchandise.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cynetor.vncore.data.Configs;
import com.cynetor.vncore.data.Environments;
import com.cynetor.vncore.data.stadium.Cart;
import com.cynetor.vncore.data.stadium.Menu;
import com.cynetor.vncore.data.stadium.Order;
import com.cynetor.vncore.data.stadium.Product;
import com.cynetor.vncore.data.stadium.ProductGroup;
import com.cynetor.vncore.data.stadium.ProductInfo;
import com.cynetor.vncore.data.stadium.Stand;
import com.cynetor.vncore.ui.controls.CornerTriangleControl;
import com.cynetor.vncore.ui.controls.ImageControl;
import com.cynetor.vncore.ui.controls.RoundedCornerControl;
import com.cynetor.vncore.ui.controls.RoundedRectControl;
import com.cynetor.vncore.ui.controls.RoundedTextButtonControl;
import com.cynetor.vncore.ui.core.BaseView;
import com.cynetor.vncore.ui.core.ContentPanel;
import com.cynetor.vncore.ui.core.ContentPanelStack;
import com.cynetor.vncore.ui.core.ListItem;
import com.cynetor.vncore.utils.Font;
import com.cynetor.vncore.utils.Screen;
import com.cynetor.vnfoodmerchandise.R;
import com.cynetor.vnfoodmerchandise.ui.recommendations.RecommendationMenuPanel;
import com.cynetor.vnfoodmerchandise.ui.recommendations.RecommendationProductGroupPanel;
import com.cynetor.vnfoodmerchandise.ui.recommendations.RecommendationProductPanel;
import com.cynetor.vnfoodmerchandise.utils.Utils;

import java.util.List;

/**
 * Panel that is pushed onto a ContentPanelStack. activate and deactivate use m_Cart and the tout
 * view, which only the six-argument constructor sets.
 */
public class FoodProductGroupPanel extends ContentPanel {
    /**
     * Request id from the last finished recommendation flow, or null if none has finished.
     * showCart passes it to the default CartPanel.
     */
    protected String m_RecommendationRequest = null;
    /**
     * Items chosen in the last recommendation flow, or null. They are handed to the default
     * CartPanel together with the request id.
     */
    protected List<String> m_RecommendedItems = null;

    /**
     * Receives onFailed when a cart panel reports failure. The six-argument constructor sets it as
     * its last step.
     */
    protected Listener m_Listener = null;

    /**
     * Added to the cart in activate and removed in deactivate, so quantity changes only redraw
     * this panel while it is active. Variant rows do not depend on it; they refresh themselves
     * after their own clicks.
     */
    Cart.Listener m_CartListener = new Cart.Listener() {
        @Override
        public void onProductQuantityChanged(Product product) {
            updateHeaderView();
            updateFoodDetailView();
        }
    };

    /**
     * Click handler for the header's cart button. It must be declared above m_HeaderBar, because
     * field initializers run in textual order and the header bar receives this value when it is
     * built; swapping the two would hand the header bar null.
     */
    View.OnClickListener m_CartListner = new View.OnClickListener() {
        // One shared instance is given to every recommendation panel this handler pushes, so all
        // of them finish through the same callback.
        private RecommendationMenuPanel.Listener recommendationListener
                = new RecommendationMenuPanel.Listener() {
            @Override
            public void onRecommendationProcessFinished(ContentPanel panel, List<String> selectedItems, String requestId) {
                // Stored before any panel changes, so a later showCart on this panel can still
                // forward the selection.
                m_RecommendedItems = selectedItems;
                m_RecommendationRequest = requestId;

                // A null panel skips navigation, but the analytics below are still logged.
                if (panel != null) {
                    MenuPanel menuPanel = null;
                    ContentPanelStack stack = panel.getContentPanelStack();
                    // Scans the stack from index 0 upward and stops at the first MenuPanel it
                    // finds.
                    for (int i = 0; i < stack.getPanelCount(); ++i) {
                        ContentPanel menuContentPanel = stack.getPanel(i);
                        if (menuContentPanel instanceof MenuPanel) {
                            menuPanel = (MenuPanel) menuContentPanel;
                            break;
                        }
                    }

                    // Pops back to the menu panel, removing the recommendation panels above it.
                    // The cart step then runs on that MenuPanel, not on this panel.
                    stack.popTo(menuPanel, false);
                    if (menuPanel != null) {
                        menuPanel.processCart();
                    }
                }

                // Analytics fall back to Product.Type.Unknown when the cart or its stand is
                // missing.
                int productType = Product.Type.Unknown;
                if (m_Cart != null && m_Cart.getStand() != null) {
                    productType = m_Cart.getStand().getProductType();
                }
                Utils.Recommendations.logRecommendationAnalytics(productType, selectedItems, requestId);
            }
        };

        @Override
        public void onClick(View v) {
            // A click with an empty cart does nothing, not even the recommendation request.
            if (!m_Cart.isEmpty()) {
                // Recommendations are used only when a config exists and allows them. A missing
                // config is treated as not allowed.
                Configs.Config config = Configs.getInstance().getConfig();
                boolean canRecommend = false;
                if (config != null) {
                    canRecommend = config.isCanRecommend();
                }

                if (canRecommend) {
                    // A progress indicator on the cart button stays visible until onResult hides
                    // it.
                    m_HeaderBar.cartButton.getProgressBar().setVisibility(View.VISIBLE);
                    Utils.Recommendations.loadRecommendations(
                            m_Cart, new Utils.Recommendations.RecommendationsListener() {
                                @Override
                                public void onResult(Utils.Recommendations.Suggestion suggestion) {
                                    m_HeaderBar.cartButton.getProgressBar().setVisibility(View.GONE);

                                    // Suggestions are matched against the menu given to the
                                    // constructor, not the cart's own menu.
                                    ProductGroup.List suggestions = Utils.Recommendations.getProductGroups(
                                            suggestion, menu);
                                    // With no usable suggestion, the flow goes straight to the
                                    // cart step, as if recommendations were off.
                                    if (suggestions == null || suggestions.size() == 0) {
                                        processCart();
                                        return;
                                    }

                                    int suggestionsSize = suggestions.size();
                                    String requestId = suggestion.getRequestId();
                                    // A single suggestion gets a panel chosen by its shape. Three
                                    // variants open the group panel, and so does one variant with
                                    // no modifiers. One variant that has modifiers opens the
                                    // product panel for that variant.
                                    if (suggestionsSize == 1) {
                                        ProductGroup pGroup = suggestions.get(0);
                                        Product.List variants = pGroup.getProductVariants();

                                        if (variants.size() > 1 || pGroup.getProductInfo().getProductModifiers().size() == 0) {
                                            RecommendationProductGroupPanel panel = new RecommendationProductGroupPanel(
                                                    getContext(), m_Cart, pGroup, requestId, recommendationListener, true);
                                            pushContentPanel(panel);
                                        } else {
                                            Product product = variants.get(0);
                                            RecommendationProductPanel panel = new RecommendationProductPanel(
                                                    getContext(), m_Cart, product, requestId, recommendationListener, true);
                                            pushContentPanel(panel);
                                        }
                                    } else if (suggestionsSize > 1) {
                                        RecommendationMenuPanel panel = new RecommendationMenuPanel(
                                                getContext(), suggestions, m_Cart, requestId,
                                                recommendationListener);
                                        pushContentPanel(panel);
                                    }
                                }
                            });
                } else {
                    processCart();
                }
            }
        }

        // Chooses the next screen from the cart menu's service type. Pickup menus show the express
        // pickup info before the cart; any other type opens the cart directly.
        private void processCart() {
            Menu menu = m_Cart.getMenu();
            int serviceType = menu.getServiceType();
            if (serviceType == Stand.Type.Pickup) {
                showExpressPickupInfo();
            } else {
                showCart();
            }
        }
    };

    /**
     * Built during field initialization, before either constructor body runs. That is why the base
     * constructor can set its title and add it first.
     */
    protected MenuPanel.FoodMenuHeaderBar m_HeaderBar = new MenuPanel.FoodMenuHeaderBar(this, m_CartListner);

    protected FoodPrimaryToutView m_FoodPrimaryToutListItemView;

    protected FoodDetailView m_FoodDetailView;

    protected ScrollView m_ContentScrollView;
    protected LinearLayout m_ContentLayoutView;

    protected Cart m_Cart;
    protected ProductGroup m_Product;
    /**
     * Order passed unchanged into whichever CartPanel showCart builds; it may be null.
     */
    private Order updateOrder;
    /**
     * Used only to map recommendation results to product groups.
     */
    protected Menu menu;

    /**
     * Builds the header and an empty scroll container. Content views, the cart and the product are
     * filled in by the six-argument constructor.
     */
    public FoodProductGroupPanel(Context context) {
        super(context);

        m_HeaderBar.getTitleView().setText("Item Detail");
        addView(m_HeaderBar);

        m_ContentScrollView = new ScrollView(getContext());
        addView(m_ContentScrollView);

        m_ContentLayoutView = new LinearLayout(getContext());
        // Full width with wrap-content height, so its height grows with its children and becomes
        // the scrollable extent.
        m_ContentLayoutView.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        m_ContentLayoutView.setOrientation(LinearLayout.VERTICAL);
        m_ContentLayoutView.setBackgroundColor(m_BackgroundColor);
        m_ContentScrollView.addView(m_ContentLayoutView);
    }

    public FoodProductGroupPanel(Context context, Cart cart, ProductGroup product, Order order, Menu menu, Listener listener) {
        this(context);

        m_Cart = cart;
        m_Product = product;
        updateOrder = order;
        this.menu = menu;

        // The order of addView calls sets the vertical order: the tout first, then the detail
        // card, then the variant picker.
        m_FoodPrimaryToutListItemView = new FoodPrimaryToutView(getContext(), m_Product);
        m_ContentLayoutView.addView(m_FoodPrimaryToutListItemView);

        // Subclasses can override createDetailView to supply their own card. It runs after
        // m_Product and m_Cart are assigned, so an override can use both.
        m_FoodDetailView = createDetailView();
        m_ContentLayoutView.addView(m_FoodDetailView);

        // A null product leaves the list empty, so no picker is built.
        Product.List allProducts = null;
        if (m_Product != null) {
            allProducts = m_Product.getProductVariants();
        }

        Product.List products = new Product.List();
        if (allProducts != null) {
            for (Product product1 : allProducts) {
                // Only variants whose inventory state is available get a row. For example, with
                // three variants and one sold out, two rows are shown.
                if (product1.isInventoryStateAvailable()) {
                    products.add(product1);
                }
            }
        }

        // The picker appears only for two or more available variants. A single available variant
        // gets no heading and no row.
        if (products.size() > 1) {
            CategoryView groupView = new CategoryView(context);

            // The heading defaults to "Pick an Entry". When the product info has a variant group
            // name, the name is substituted, so "Size" gives "Pick a Size".
            String categoryName = "Pick an Entry";
            ProductInfo prodInfo = m_Product.getProductInfo();
            if (prodInfo.getVariantGroupName() != null) {
                categoryName = String.format("Pick a %s", prodInfo.getVariantGroupName());
            }

            groupView.update(categoryName);
            m_ContentLayoutView.addView(groupView);

            for (Product product1 : products) {
                m_ContentLayoutView.addView(new ProductVariantView(context, product1, m_Cart));
                // Each row is followed by a small spacer, and a larger spacer of 18 closes the
                // list.
                m_ContentLayoutView.addView(new ListItem.Spacing(getContext(), 2));
            }
            m_ContentLayoutView.addView(new ListItem.Spacing(getContext(), 18));
        }

        setListener(listener);
    }

    protected FoodDetailView createDetailView() {
        return new FoodDetailView(getContext(), m_Product, m_Cart);
    }

    @Override
    protected void doLayout(int usableW, int usableH) {
        int x = 0;
        int y = 0;
        int w = usableW;
        int h = usableH;

        // Header height is scaled by Screen.ddpY and the scroll view gets the rest, clamped at
        // zero. With usableH 800 and a header of 60, the scroll view spans y 60 to 800.
        int headerBarHeight = Screen.ddpY(m_HeaderBar.m_ContentHeight);
        m_HeaderBar.layout(x, y, x + w, y + headerBarHeight);
        y += headerBarHeight; h = Math.max(h - headerBarHeight, 0);

        m_ContentScrollView.layout(x, y, x + w, y + h);
        // Width is exact and the height spec is 0 (unspecified mode), so the column measures to
        // its full natural height. It is then laid out at the scroll view's origin, letting the
        // ScrollView scroll it.
        m_ContentLayoutView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), 0);
        m_ContentLayoutView.layout(0, 0, w, m_ContentLayoutView.getMeasuredHeight());
    }

    @Override
    public void activate() {
        super.activate();

        // Registers first and then refreshes, so changes made while another panel was on top, such
        // as in the cart, show up at once.
        m_Cart.addListener(m_CartListener);
        updateHeaderView();
        updateFoodDetailView();
    }

    @Override
    public void deactivate() {
        super.deactivate();

        // Removes the listener so an inactive panel no longer receives cart changes. Then it calls
        // the tout's disconnect hook.
        m_Cart.removeListener(m_CartListener);
        m_FoodPrimaryToutListItemView.disconnect();
    }

    @Override
    public ContentPanel.HeaderBar getHeaderBar() {
        return m_HeaderBar;
    }

    public Listener getListener() {
        return m_Listener;
    }

    public void setListener(Listener listener) {
        this.m_Listener = listener;
    }

    ///////////////////////
    // -- PRIVATE IMPL -- //
    ///////////////////////

    private void updateHeaderView() {
        m_HeaderBar.update(m_Cart);
    }
    
    /**
     * The null check covers the case where a detail view was never created.
     */
    private void updateFoodDetailView() {
        if (m_FoodDetailView != null) {
            m_FoodDetailView.update();
        }
    }

    protected void showExpressPickupInfo() {
        Environments.Environment env = Environments.getInstance().getEnvironment();
        // The image URL is the environment's image server host, followed by "order/", the stand's
        // uuid and ".webp". It requires the cart to have a stand.
        String url = String.format("%sorder/%s.webp", env.getImageServerHost(), m_Cart.getStand().getStandUuid());

        FoodExpressPickupInfoPanel panel = new FoodExpressPickupInfoPanel(
                getContext(), url, new FoodExpressPickupInfoPanel.Listener() {
            @Override
            protected void onComplete(FoodExpressPickupInfoPanel panel) {
                // On completion the info panel is popped before the cart is pushed, so the cart
                // takes its place instead of stacking above it.
                if (panel != null) {
                    panel.getContentPanelStack().pop(false);
                    showCart();
                }
            }

            @Override
            protected void onCancel(FoodExpressPickupInfoPanel panel) {
                // Cancelling calls closePanel and does not open the cart.
                closePanel();
            }
        });

        pushContentPanel(panel);
    }

    protected void showCart() {
        CartPanel.Listener listener = new CartPanel.Listener() {
            @Override
            protected void onFailed(CartPanel panel) {
                // On failure the cart panel is popped and this panel is notified through
                // clearCart.
                panel.popContentPanel();
                clearCart();
            }
        };

        // A custom cart panel from the factory takes priority. Only the default CartPanel fallback
        // receives the recommended items and request id.
        CartPanel cartPanel = CartPanel.createCustomCartPanel(getContext(), m_Cart, updateOrder, listener);
        if (cartPanel == null) {
            cartPanel = new CartPanel(
                    getContext(), m_Cart, updateOrder, m_RecommendedItems, m_RecommendationRequest, listener);
        }
        pushContentPanel(cartPanel);
    }

    /**
     * Does not change the cart itself. It tells the listener about the failure, then redraws the
     * header and detail card and lays out again.
     */
    protected void clearCart() {
        if (m_Listener != null) {
            m_Listener.onFailed(this);
        }

        updateHeaderView();
        updateFoodDetailView();
        doLayout();
    }
    ////////////////////
    // -- INNER CLS -- //
    ////////////////////

    public static class ProductVariantView extends BaseView {
        ///////////////////
        // -- WIDGETS -- //
        ///////////////////

        public View m_InteriorPaneView = null;
        /**
         * The back panel, the count label and the corner triangles together form the "N ADDED"
         * badge, which update shows only when the count is above zero.
         */
        protected RoundedCornerControl m_CountBackPanel = null;
        protected TextView m_CountView = null;
        protected CornerTriangleControl m_CountEdges = null;
        protected TextView m_TitleView = null;
        protected TextView m_PriceView = null;
        protected ImageView m_CartIncButton = null;
        protected ImageView m_CartDecButton = null;

        protected Product m_Product = null;
        protected Cart m_Cart = null;

        /**
         * Gutters are in unscaled units and are converted with Screen.ddpX on every layout.
         */
        protected int m_OuterGutterX = 10;
        protected int m_InnerGutterX = 10;

        /**
         * One row per variant. The plus and minus icons change this variant's quantity by one, and
         * update fills in the text and visibilities.
         */
        public ProductVariantView(Context context, Product product, Cart cart) {
            super(context);
            m_Product = product;
            m_Cart = cart;

            m_InteriorPaneView = com.cynetor.vncore.utils.Utils.Layer.create(this, Color.WHITE);

            m_CountBackPanel = RoundedCornerControl.create(this, 3, Color.RED);
            m_CountBackPanel.setGradientColors(0xFFBA0000, 0xFF870000);
            m_CountBackPanel.setCorners(RoundedCornerControl.Rounding.BOTTOM_LEFT |
                    RoundedCornerControl.Rounding.TOP_RIGHT);

            m_CountEdges = CornerTriangleControl.create(this,
                    0xFF44080A, 0x0, CornerTriangleControl.Corners.BOTTOM_RIGHT);

            m_CountView = com.cynetor.vncore.utils.Utils.Label.create(this, "", 16, Color.WHITE, Font.Style.Regular);

            m_TitleView = com.cynetor.vncore.utils.Utils.Label.create(this, "", 20, 0xFF191919, Font.Style.Regular, true);
            m_PriceView = com.cynetor.vncore.utils.Utils.Label.create(this, "", 18, 0xFF7F7F7F, Font.Style.Book);

            m_CartIncButton = com.cynetor.vncore.utils.Utils.Icon.create(this, R.drawable.cart_add_button, m_ButtonListener);
            m_CartDecButton = com.cynetor.vncore.utils.Utils.Icon.create(this, R.drawable.cart_remove_button, m_ButtonListener);

            update();
        }

        /**
         * Ignores the height spec and makes the row 20% as tall as it is wide: 500 wide gives 100
         * tall.
         */
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int usableW = MeasureSpec.getSize(widthMeasureSpec);
            int usableH = (int)(usableW * 0.20);

            setMeasuredDimension(usableW, usableH);
        }

        @Override
        protected void doLayout(int usableW, int usableH) {
            super.doLayout(usableW, usableH);

            int outerGutterX = Screen.ddpX(m_OuterGutterX);
            int innerGutterX  = Screen.ddpX(m_InnerGutterX);

            // Background pane
            int x = 0 + outerGutterX;
            int y = 0;
            // The white pane is inset by the outer gutter on both sides and fills the full row
            // height.
            int w = Math.max(usableW - (outerGutterX * 2), 0);
            int h = usableH;
            m_InteriorPaneView.layout(x, y, x + w, y + h);

            // Text
            w -= innerGutterX * 2;

            // Position the buttons
            x = usableW - outerGutterX - innerGutterX;
            // Only the minus icon is measured, and its size is used for both icons. It is laid out
            // even when GONE, so the plus icon keeps the same x whether or not minus shows.
            m_CartDecButton.measure(0, 0);
            int buttonw = m_CartDecButton.getMeasuredWidth();
            int buttonh = m_CartDecButton.getMeasuredHeight();
            x = x - buttonw;
            y = (usableH / 2) - (buttonh / 2);
            m_CartDecButton.layout(x, y, x + buttonw, y + buttonh);
            // With usableW 500, gutters of 10 and 40-pixel icons, minus spans x 440 to 480 and
            // plus spans 380 to 420, with two inner gutters between them.
            x = x - (innerGutterX * 2) - buttonw;
            m_CartIncButton.measure(0, 0);
            m_CartIncButton.layout(x, y, x + buttonw, y + buttonh);

            // Position the titles
            int maxTitleW = w - buttonw*2 - innerGutterX;
            // Title and price are capped at the text width minus two icon widths and one inner
            // gutter. For example, 460 - 80 - 10 gives 370.
            m_TitleView.measure(MeasureSpec.makeMeasureSpec(maxTitleW, MeasureSpec.AT_MOST), 0);
            m_PriceView.measure(MeasureSpec.makeMeasureSpec(maxTitleW, MeasureSpec.AT_MOST), 0);
            int titlew = m_TitleView.getMeasuredWidth();
            int titleh = m_TitleView.getMeasuredHeight();
            int pricew = m_PriceView.getMeasuredWidth();
            int priceh = m_PriceView.getMeasuredHeight();
            x = 0 + outerGutterX + innerGutterX;
            h = titleh + priceh;
            // Title and price are stacked and centered together as a block on the row's vertical
            // middle.
            y = (usableH / 2) - (h / 2);
            m_TitleView.layout(x, y, x + titlew, y + titleh);
            y = y + titleh;
            m_PriceView.layout(x, y, x + pricew, y + priceh);

            int rounding = Screen.ddpX(3);

            // Count box
            m_CountView.measure(0,0);
            w = m_CountView.getMeasuredWidth();
            h = m_CountView.getMeasuredHeight();
            // The triangle is a quarter of the label height. The badge hugs the top-right corner
            // and is shifted right by that amount.
            int triangleHeight = h / 4;
            x = usableW - outerGutterX - w - rounding + triangleHeight;
            y = 0;
            m_CountView.layout(x, y, x+w, y+h);
            // The back panel extends the rounding past the label on every side. The edge triangles
            // extend a further triangleHeight to the left and downward.
            m_CountBackPanel.layout(x-rounding, y-rounding, x+w+rounding, y+h+rounding);
            m_CountEdges.setTriangleHeight(triangleHeight);
            m_CountEdges.layout(x-rounding-triangleHeight, y-rounding, x+w+rounding, y + h + triangleHeight + rounding);
        }

        ////////////////////////
        // -- IMPLEMENTATION -- //
        ////////////////////////

        public void update() {
            // Does nothing unless both the product and the cart are set.
            if (m_Product != null && m_Cart != null) {
                m_TitleView.setText(m_Product.getName());
                String price = null;
                // Any price of zero or less is shown as "Free". Positive prices go through
                // formatPrice.
                if (m_Product.getPrice() > 0) {
                    price = com.cynetor.vncore.utils.Utils.Str.formatPrice(m_Product.getPrice());
                } else {
                    price = "Free";
                }
                m_PriceView.setText(price);

                // The count comes from this variant alone. A count of 2 shows the minus icon and
                // "2 ADDED"; a count of 0 hides the icon and the badge.
                int count = m_Cart.getQuantityForProduct(m_Product);
                m_CartDecButton.setVisibility(count > 0 ? View.VISIBLE : View.GONE);

                m_CountEdges.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
                m_CountBackPanel.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
                m_CountView.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
                m_CountView.setText(count > 0 ? String.valueOf(count) + " ADDED" : null);

                // When the cart's menu disables orders, both icons are hidden. This overrides the
                // minus visibility set above.
                if (m_Cart != null && m_Cart.getMenu() != null) {
                    if (!m_Cart.getMenu().isOrdersEnabled()) {
                        m_CartDecButton.setVisibility(View.GONE);
                        m_CartIncButton.setVisibility(View.GONE);
                    }
                }

                // Text and visibility may have changed, so children are placed again.
                doLayout();
            }
        }

        /////////////////////////////
        // -- Click Listeners -- //
        /////////////////////////////

        View.OnClickListener m_ButtonListener = new View.OnClickListener() {
            // One listener serves both icons and tells them apart by view identity. Field
            // initializers run before the constructor body, so this value is already set when the
            // icons are created.
            @Override
            public void onClick(View v) {
                if (m_Cart != null && m_Product != null) {
                    int quantity = m_Cart.getQuantityForProduct(m_Product);
                    if (v == m_CartIncButton) {
                        ++quantity;
                    } else if (v == m_CartDecButton) {
                        --quantity;
                    }
                    // The row is not a cart listener, so it calls update itself after writing the
                    // new quantity.
                    m_Cart.setProductQuantity(m_Product, quantity);
                    update();
                }
            }
        };
    }

    /**
     * Detail card for the whole group. Its badge counts every variant in the group through
     * getQuantityForProductGroup, but the add and remove buttons act only on the first variant.
     */
    public static class FoodDetailView extends BaseView {
        ///////////////////////
        // -- CONFIGURABLE -- //
        ///////////////////////

        protected int m_DetailPanelRadius = 5;
        /**
         * Radius, rounding and gutters are in unscaled units and are converted with Screen.ddpX or
         * ddpY at measure and layout time.
         */
        protected int m_CountRounding = 3;

        protected int m_OuterGutterX = 10;
        protected int m_OuterGutterY = 20;
        protected int m_InnerGutterX = 20;
        protected int m_InnerGutterY = 12;

        ///////////////////
        // -- WIDGETS -- //
        ///////////////////

        protected ProductGroup m_Product;
        protected Cart m_Cart;

        protected RoundedRectControl m_DetailPanel;
        protected TextView m_TitleView;
        protected TextView m_PriceView;
        protected TextView m_DescriptionView;
        protected RoundedTextButtonControl m_RemoveBtnControl;
        protected RoundedTextButtonControl m_AddBtnControl;

        protected RoundedCornerControl m_CountBackPanel = null;
        protected TextView m_CountView = null;
        protected CornerTriangleControl m_CountEdges = null;

        public FoodDetailView(Context context, ProductGroup product, Cart cart) {
            super(context);
            m_Product = product;
            m_Cart = cart;

            m_DetailPanel = RoundedRectControl.create(this, m_DetailPanelRadius, Color.WHITE);

            m_CountBackPanel = RoundedCornerControl.create(this, m_CountRounding, Color.RED);
            m_CountBackPanel.setGradientColors(0xFFBA0000, 0xFF870000);
            m_CountBackPanel.setCorners(RoundedCornerControl.Rounding.BOTTOM_LEFT |
                    RoundedCornerControl.Rounding.TOP_RIGHT);

            // Unlike the variant row, these triangles are drawn at two corners, bottom-right and
            // top-left.
            m_CountEdges = CornerTriangleControl.create(this, 0xFF44080A, 0x0,
                    CornerTriangleControl.Corners.BOTTOM_RIGHT | CornerTriangleControl.Corners.TOP_LEFT);
            m_CountView = com.cynetor.vncore.utils.Utils.Label.create(this, "", 16, Color.WHITE, Font.Style.Regular);

            // Title and description are limited to three lines each, which bounds their measured
            // heights.
            m_TitleView = com.cynetor.vncore.utils.Utils.Label.create(this, m_Product.getProductInfo().getName(), 24,
                    0xFF191919, Font.Style.Regular, Gravity.LEFT, true);
            m_TitleView.setMaxLines(3);

            m_PriceView = com.cynetor.vncore.utils.Utils.Label.create(this, product.getPriceLabel(), 18,
                    0xFF191919, Font.Style.Book);

            m_DescriptionView = com.cynetor.vncore.utils.Utils.Label.create(this, product.getProductInfo().getDescription(), 16,
                    0xFF7F7F7F, Font.Style.Book, true);
            m_DescriptionView.setMaxLines(3);

            // Add Remove Button
            m_RemoveBtnControl =
                    new RoundedTextButtonControl(
                            context, "-", 24, Color.WHITE, 0xFFA5ACAF, new RemoveClickListener());
            addView(m_RemoveBtnControl);

            // Add "Add" Button
            m_AddBtnControl =
                    new RoundedTextButtonControl(
                            context, "+ Add", 24, Color.WHITE, 0xFF0180B3, new AddClickListener());
            addView(m_AddBtnControl);

            // Buttons are hidden when the menu disables orders or when the group has more than one
            // variant of any inventory state. In that case the panel's variant rows handle adding.
            boolean hideOrderElements = false;
            if (m_Cart != null && m_Cart.getMenu() != null && !m_Cart.getMenu().isOrdersEnabled()) {
                hideOrderElements = true;
            }

            if (m_Product.getProductVariants().size() > 1) {
                hideOrderElements = true;
            }

            if (hideOrderElements) {
                m_RemoveBtnControl.setVisibility(View.GONE);
                m_AddBtnControl.setVisibility(View.GONE);
            }
        }

        /**
         * Height adds two outer gutters, five inner gutters and the title, price, button and
         * description heights. With outer 20, inner 12, title 30, price 20, button 40 and
         * description 50, that is 240. The button height is counted even when the buttons are
         * hidden.
         */
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int usableW = MeasureSpec.getSize(widthMeasureSpec);

            int outerGutterX = Screen.ddpX(m_OuterGutterX);
            int outerGutterY = Screen.ddpY(m_OuterGutterY);
            int innerGutterX  = Screen.ddpX(m_InnerGutterX);
            int innerGutterY  = Screen.ddpY(m_InnerGutterY);

            int w = Math.max(usableW - (outerGutterX * 2), 0);
            m_TitleView.measure(MeasureSpec.makeMeasureSpec(w - (innerGutterX * 2), View.MeasureSpec.AT_MOST), 0);
            int titleh = m_TitleView.getMeasuredHeight();
            m_PriceView.measure(MeasureSpec.makeMeasureSpec(w - (innerGutterX * 2), View.MeasureSpec.AT_MOST), 0);
            int priceh = m_PriceView.getMeasuredHeight();
            // The Add button is measured at the full inner width only to get its height for the
            // total.
            m_AddBtnControl.measure(MeasureSpec.makeMeasureSpec(w - (innerGutterX * 2), View.MeasureSpec.EXACTLY), 0);
            int btnh = m_AddBtnControl.getMeasuredHeight();
            m_DescriptionView.measure(MeasureSpec.makeMeasureSpec(w - (innerGutterX * 2), View.MeasureSpec.AT_MOST), 0);
            int desch = m_DescriptionView.getMeasuredHeight();

            int preferredH = outerGutterY + outerGutterY + innerGutterY + innerGutterY + titleh + innerGutterY + priceh + innerGutterY + btnh + innerGutterY + desch;

            setMeasuredDimension(usableW, preferredH);
        }

        @Override
        protected void doLayout(int usableW, int usableH) {
            int x = 0;
            int y = 0;
            int w = usableW;
            int h = usableH;

            int outerGutterX = Screen.ddpX(m_OuterGutterX);
            int outerGutterY = Screen.ddpY(m_OuterGutterY);
            int innerGutterX  = Screen.ddpX(m_InnerGutterX);
            int innerGutterY  = Screen.ddpY(m_InnerGutterY);

            x += outerGutterX; y += outerGutterY;
            w = Math.max(w - (outerGutterX * 2), 0);
            h = Math.max(h - (outerGutterY * 2), 0);
            // The white card fills the view minus the outer gutters, clamped at zero.
            m_DetailPanel.layout(x, y, x + w, y + h);

            // Position the title
            x += innerGutterX; y += innerGutterY;
            // Title, price and description reuse the sizes from onMeasure, so layout relies on a
            // measure pass having run first.
            int titlew = m_TitleView.getMeasuredWidth();
            int titleh = m_TitleView.getMeasuredHeight();
            m_TitleView.layout(x, y, x + titlew, y + titleh);
            y += titleh + innerGutterY;

            int pricew = m_PriceView.getMeasuredWidth();
            int priceh = m_PriceView.getMeasuredHeight();
            m_PriceView.layout(x, y, x + pricew, y + priceh);
            y += priceh + innerGutterY;

            // Position the Buttons
            int count = 0;
            // The group count decides whether room is made for the minus button.
            if (m_Cart != null) {
                count = m_Cart.getQuantityForProductGroup(m_Product);
            }
            m_AddBtnControl.measure(MeasureSpec.makeMeasureSpec(w - (innerGutterX * 2), View.MeasureSpec.EXACTLY), 0);

            int btnh = m_AddBtnControl.getMeasuredHeight();
            int btnw = m_AddBtnControl.getMeasuredWidth();
            int btnx = x;

            // Measure the "-" button, before the "+" button.
            if (count > 0) {
                // The minus button is square, with width equal to its measured height. Add then
                // shrinks by that width plus one more inner gutter and moves right. With an inner
                // width of 460, gutter 20 and a 40-pixel minus, Add narrows from 420 to 360 and
                // starts 60 further right.
                m_RemoveBtnControl.measure(0, 0);
                int btnHeight = m_RemoveBtnControl.getMeasuredHeight();
                int btnWidth = btnHeight;
                m_RemoveBtnControl.layout(x, y, x + btnWidth, y + btnHeight);
                m_AddBtnControl.measure(MeasureSpec.makeMeasureSpec(w - (innerGutterX * 3) - btnWidth, View.MeasureSpec.EXACTLY), 0);
                btnh = m_AddBtnControl.getMeasuredHeight();
                btnw = m_AddBtnControl.getMeasuredWidth();
                btnx = x + (btnWidth + innerGutterX);
            }
            m_AddBtnControl.layout(btnx, y, btnx + btnw, y + btnh);

            // The description starts one inner gutter below whichever button row was laid out.
            y += btnh + innerGutterY;

            int descw = m_DescriptionView.getMeasuredWidth();
            int desch = m_DescriptionView.getMeasuredHeight();
            m_DescriptionView.layout(x, y, x + descw, y + desch);

            int rounding = Screen.ddpX(m_CountRounding);

            m_CountView.measure(0,0);
            w = m_CountView.getMeasuredWidth();
            h = m_CountView.getMeasuredHeight();
            // The badge sits half a triangle above the card's top edge so it straddles the border.
            // A 20-pixel label gives a triangle of 5 and y = outerGutterY - 2.
            int triangleHeight = h / 4;
            x = usableW - outerGutterX - w - rounding + triangleHeight;
            y = outerGutterY - (triangleHeight / 2);
            m_CountView.layout(x, y, x+w, y+h);
            m_CountBackPanel.layout(x-rounding, y-rounding, x+w+rounding, y+h+rounding);
            m_CountEdges.setTriangleHeight(triangleHeight);
            m_CountEdges.layout(x - rounding - triangleHeight, y - rounding, x + w + rounding, y + h + triangleHeight + rounding);
        }

        ////////////////////////
        // -- IMPLEMENTATION -- //
        ////////////////////////

        public void update() {
            // Refreshes only the badge, then lays out again. The layout pass re-reads the count
            // and places the minus and Add buttons to match.
            int count = 0;
            if (m_Cart != null) {
                count = m_Cart.getQuantityForProductGroup(m_Product);
            }
            m_CountEdges.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
            m_CountBackPanel.setVisibility(count > 0 ? View.VISIBLE : View.GONE);

            m_CountView.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
            m_CountView.setText(count > 0 ? String.valueOf(count) + " ADDED" : null);

            doLayout();
        }

        /////////////////////////////
        // -- CLICK LISTENERS -- //
        /////////////////////////////

        public class AddClickListener implements View.OnClickListener {
            /**
             * Adds one to the first variant's quantity and does nothing if the group has no
             * variants. The card is redrawn only through update, which the enclosing panel calls
             * from its Cart.Listener.
             */
            protected AddClickListener() {}

            @Override
            public void onClick(View view) {
                Product product = null;
                if (m_Product.getProductVariants().size() > 0) {
                    product = m_Product.getProductVariants().get(0);
                }

                // Increment quantity by one.
                if (product != null) {
                    int quantity = m_Cart.getQuantityForProduct(product);
                    ++quantity;
                    m_Cart.setProductQuantity(product, quantity);
                }
            }
        }

        public class RemoveClickListener implements View.OnClickListener {

            protected RemoveClickListener() {
            }

            /**
             * Subtracts one from the first variant's quantity. The button is only given room in
             * layout when the group count is above zero.
             */
            @Override
            public void onClick(View view) {
                Product product = null;
                if (m_Product.getProductVariants().size() > 0) {
                    product = m_Product.getProductVariants().get(0);
                }

                // Decrement quantity by one.
                int quantity = m_Cart.getQuantityForProduct(product);
                --quantity;
                m_Cart.setProductQuantity(product, quantity);
            }
        }
    }

    /**
     * Image tout for the group. update loads the first detail image, or null when there is none.
     * The title and description labels are created with empty text and are not filled here.
     */
    public static class FoodPrimaryToutView extends BaseView {
        ///////////////////////
        // -- CONFIGURABLE -- //
        ///////////////////////

        protected float m_ContentHeightRatio = 0.75f;
        /**
         * Heights and gutters are in unscaled units and are converted with Screen.ddpX or ddpY
         * during layout.
         */
        protected int m_TitleLayerH = 60;
        protected int m_OuterGutterX = 20;
        protected int m_InnerGutterX = 10;
        protected int m_OuterGutterY = 40;

        ///////////////////
        // -- WIDGETS -- //
        ///////////////////

        protected ProductGroup m_Product;
        protected ImageControl m_ImageControl;
        protected View m_TitleLayer;
        protected TextView m_TitleView;
        protected TextView m_DescriptionView;

        public FoodPrimaryToutView(Context context, ProductGroup product) {
            super(context);
            m_Product = product;
            m_ImageControl = ImageControl.create(this, ImageView.ScaleType.CENTER_CROP);
            m_TitleLayer = com.cynetor.vncore.utils.Utils.Layer.create(this);
            m_TitleView = com.cynetor.vncore.utils.Utils.Label.create(this, "", 32,
                    Color.WHITE, Font.Style.Bold, Gravity.CENTER, true);
            m_DescriptionView = com.cynetor.vncore.utils.Utils.Label.create(this, "", 20,
                    Color.WHITE, Font.Style.Regular, true);

            update();
        }

        /**
         * Empty hook that the panel calls from deactivate; subclasses may override it.
         */
        public void disconnect() {}

        /**
         * Height is the rounded product of width and the ratio, so 400 wide gives 300 tall.
         */
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int usableW = MeasureSpec.getSize(widthMeasureSpec);
            int usableH = Math.round(usableW * m_ContentHeightRatio);

            setMeasuredDimension(usableW, usableH);
        }

        @Override
        protected void doLayout(int usableW, int usableH) {
            int x = 0;
            int y = 0;
            int w = usableW;
            int h = usableH;

            // The image is measured and laid out to fill the whole view, and the other children
            // are drawn over it.
            m_ImageControl.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
            m_ImageControl.layout(x, y, x+w, y+h);

            int outerGutterY = Screen.ddpY(m_OuterGutterY);
            y = y + outerGutterY;
            h = Math.max(h - (outerGutterY * 2), 0);

            int titleLayerH = Screen.ddpY(m_TitleLayerH);
            // The title band starts one outer gutter below the top and spans the full width.
            m_TitleLayer.layout(x, y, x+w, y+titleLayerH);

            int outerGutterX = Screen.ddpX(m_OuterGutterX);
            x += outerGutterX; w = Math.max(w - (outerGutterX * 2), 0);

            int innerGutterX = Screen.ddpX(m_InnerGutterX);
            int titleMaxW = Math.max(w - innerGutterX, 0);
            m_TitleView.measure(MeasureSpec.makeMeasureSpec(titleMaxW, MeasureSpec.AT_MOST), 0);
            // The title gets the full maximum width rather than its measured width, so its
            // centered gravity centers the text across the band.
            int titleW = titleMaxW;
            int titleH = m_TitleView.getMeasuredHeight();
            int titleX = x;
            int titleY = y + ((titleLayerH - titleH) / 2);
            m_TitleView.layout(titleX, titleY, titleX+titleW, titleY+titleH);
            y += titleLayerH;
            h = Math.max(h - titleLayerH, 0);

            // The description fills what is left below the band. With usableH 300, an outer gutter
            // of 40 and a band of 60, it may use up to 160.
            m_DescriptionView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(h, MeasureSpec.AT_MOST));
            int descrH = m_DescriptionView.getMeasuredHeight();
            m_DescriptionView.layout(x, y, x+w, y+descrH);
        }

        ////////////////////////
        // -- IMPLEMENTATION -- //
        ////////////////////////

        protected void update() {
            // A null product or an empty image list leaves the url null, and null is passed to
            // ImageControl.update.
            String url = null;
            if (m_Product != null) {
                ProductInfo info = m_Product.getProductInfo();
                if (info.getDetailImageUrls().size() > 0) {
                    url = info.getDetailImageUrls().get(0);
                }
            }

            m_ImageControl.update(url);
        }
    }

    /**
     * Its method is a no-op, so callers override only the callbacks they need.
     */
    public static class Listener {
        protected void onFailed(FoodProductGroupPanel panel) {}
    }
}
