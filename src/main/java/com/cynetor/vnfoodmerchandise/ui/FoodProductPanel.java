/*
 * Shows one menu product in a scrolling panel: a header bar with a cart button, a full-width image
 * with a title band, a detail row with add and remove buttons and the price, and one modifier
 * checklist per unit in the cart. activate registers a cart listener and builds the content, and
 * deactivate removes the listener. While the panel is active, quantity and modifier changes
 * refresh the header, detail and modifier views. The cart button does nothing on an empty cart.
 * Otherwise it may first offer recommendation panels, then routes pickup stands through an express
 * pickup info panel before pushing the cart panel. A cart failure is reported through this panel's
 * Listener.
 */
package com.cynetor.vnfoodmerchandise.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import com.cynetor.vncore.ui.controls.ImageControl;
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

import java.util.ArrayList;
import java.util.List;

/**
 * Panel for a single product. activate and deactivate dereference m_Cart and the tout view, so the
 * six-argument constructor must supply a cart, and deactivate assumes activate already ran.
 */
public class FoodProductPanel extends ContentPanel {
    protected FoodPrimaryToutView m_FoodPrimaryToutListItemView;
    protected ScrollView m_ContentScrollView;
    protected LinearLayout m_ContentLayoutView;
    /**
     * Both views stay null until buildContent runs, which is why the update helpers check them for
     * null.
     */
    protected ModifiersView modifiersView;
    protected ProductDetailView productDetailView;

    protected Cart m_Cart;
    protected Product m_Product;
    /**
     * Filled by the recommendation listener and handed to the standard CartPanel in showCart. Both
     * stay null if no recommendation flow has finished.
     */
    protected String m_RecommendationRequest = null;
    protected List<String> m_RecommendedItems = null;

    protected Listener m_Listener = null;
    /**
     * Passed unchanged to both CartPanel creation paths in showCart.
     */
    private Order updateOrder;
    /**
     * Menu used to turn a recommendation result into product groups.
     */
    protected Menu menu;

    /**
     * Registered in activate and removed in deactivate, so changes to the cart only refresh views
     * while the panel is active.
     */
    Cart.Listener m_CartListener = new Cart.Listener() {
        @Override
        public void onProductQuantityChanged(Product product) {
            updateHeaderView();
            updateProductDetailView();
            updateModifiersView();
        }

        @Override
        public void onUpdatedModifierKey() {
            updateModifiersView();
        }
    };

    /**
     * Click handler for the header's cart button. It is handed to FoodMenuHeaderBar when the field
     * at the bottom of this block is initialised.
     */
    View.OnClickListener m_CartListner = new View.OnClickListener() {

        // One listener is shared by all three recommendation panel kinds. It stores what the user
        // picked so that showCart can pass it on to CartPanel.
        private RecommendationMenuPanel.Listener recommendationListener = new RecommendationMenuPanel.Listener() {
            @Override
            public void onRecommendationProcessFinished(ContentPanel panelForClear, List<String> selectedItems, String requestId) {
                int productType = Product.Type.Unknown;
                m_RecommendedItems = selectedItems;
                m_RecommendationRequest = requestId;

                // The stack is scanned from index 0 for the first MenuPanel. The stack is popped
                // back to it, and that MenuPanel then processes the cart, so checkout continues
                // from the menu panel. With a null panelForClear, no popping happens and only the
                // selection is stored and logged.
                if (panelForClear != null) {
                    ContentPanel mPanel = null;
                    ContentPanelStack contentPanelStack = panelForClear.getContentPanelStack();
                    for (int i = 0; i < contentPanelStack.getPanelCount(); i++) {
                        ContentPanel panel = contentPanelStack.getPanel(i);
                        if (panel instanceof MenuPanel) {
                            mPanel = panel;
                            break;
                        }
                    }

                    contentPanelStack.popTo(mPanel, false);
                    if (mPanel != null) {
                        MenuPanel menuPanel = (MenuPanel) mPanel;
                        menuPanel.processCart();
                    }
                }

                // productType stays Product.Type.Unknown when there is no cart or the cart has no
                // stand.
                if (m_Cart != null && m_Cart.getStand() != null) {
                    productType = m_Cart.getStand().getProductType();
                }

                Utils.Recommendations.logRecommendationAnalytics(productType, selectedItems, requestId);
            }
        };

        @Override
        public void onClick(View v) {
            // An empty cart makes the click a no-op.
            if (!m_Cart.isEmpty()){

                // A missing config leaves canRecommend false, which sends the click straight to
                // processCart.
                Configs.Config config = Configs.getInstance().getConfig();
                boolean canRecommend = false;
                if (config != null) {
                    canRecommend = config.isCanRecommend();
                }

                if (canRecommend) {
                    // The spinner on the cart button covers the asynchronous load, and onResult
                    // hides it again before doing anything else.
                    m_HeaderBar.cartButton.getProgressBar().setVisibility(View.VISIBLE);
                    Utils.Recommendations.loadRecommendations(m_Cart, new Utils.Recommendations.RecommendationsListener() {
                        @Override
                        public void onResult(Utils.Recommendations.Suggestion suggestion) {

                            m_HeaderBar.cartButton.getProgressBar().setVisibility(View.GONE);
                            // Suggestions are resolved against this panel's menu. A null or empty
                            // result falls through to the normal cart flow in processCart.
                            ProductGroup.List suggestions = Utils.Recommendations.getProductGroups(suggestion, menu);
                            if (suggestions != null && suggestions.size() != 0) {
                                final int suggestionsSize = suggestions.size();
                                String requestId = suggestion.getRequestId();

                                // For example, one suggested group with a single variant and
                                // modifiers pushes RecommendationProductPanel. One group with
                                // three variants pushes RecommendationProductGroupPanel. Four
                                // groups push RecommendationMenuPanel.
                                if (suggestionsSize == 1) {
                                    ProductGroup pGroup = suggestions.get(0);

                                    Product.List productList = pGroup.getProductVariants();

                                    // With a single suggested group that has exactly one variant
                                    // and has modifiers, go straight to that product's panel. Any
                                    // other single group opens the group panel.
                                    if (productList.size() == 1 && pGroup.getProductInfo().getProductModifiers().size() != 0) {
                                        Product product = productList.get(0);
                                        FoodProductPanel.this.pushContentPanel(new RecommendationProductPanel(getContext(), m_Cart, product, requestId, recommendationListener, true));
                                    } else {
                                        FoodProductPanel.this.pushContentPanel(new RecommendationProductGroupPanel(getContext(), m_Cart, pGroup, requestId, recommendationListener, true));
                                    }
                                } else if (suggestionsSize > 1) {
                                    RecommendationMenuPanel menuPanel = new RecommendationMenuPanel(getContext(), suggestions, m_Cart, requestId, recommendationListener);
                                    FoodProductPanel.this.pushContentPanel(menuPanel);
                                }
                            } else {
                                processCart();
                            }
                        }
                    });
                } else {
                    processCart();
                }
            }
        }

        // Shows a dialog that cannot be dismissed by touching outside it, and its OK button
        // continues into processCart.
        private void preProcessCart() {
                AlertDialog messageAlert =  new AlertDialog.Builder(getContext()).create();
                messageAlert.setTitle(getResources().getString(R.string.app_name));
                messageAlert.setCanceledOnTouchOutside(false);
                messageAlert.setMessage("You will not be charged until your order is received.");
                messageAlert.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener(){

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        processCart();
                    }

                });
                messageAlert.show();
            }

        // Pickup stands show the express pickup info panel first, and its onComplete then calls
        // showCart. All other service types go to the cart directly.
        private void processCart() {
            if(m_Cart.getMenu().getServiceType() == Stand.Type.Pickup)
                showExpressPickupInfo();
            else
                showCart();
        }
    };

    /**
     * Built during field initialisation, which runs before the constructor body, so the
     * constructor can add it as the first child.
     */
    protected MenuPanel.FoodMenuHeaderBar m_HeaderBar = new MenuPanel.FoodMenuHeaderBar(this, m_CartListner);

    public FoodProductPanel(
        Context context
    ) {
        super(context);

        addView(m_HeaderBar);

        // The scroll view holds a vertical LinearLayout. buildContent fills that layout, and
        // doLayout sizes it.
        m_ContentScrollView = new ScrollView(getContext());
        addView(m_ContentScrollView);

        m_ContentLayoutView = new LinearLayout(getContext());
        m_ContentLayoutView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        m_ContentLayoutView.setOrientation(LinearLayout.VERTICAL);
        m_ContentLayoutView.setBackgroundColor(m_BackgroundColor);
        m_ContentScrollView.addView(m_ContentLayoutView);
    }

    public FoodProductPanel(
        Context context,
        Cart cart,
        Product product,
        Order updateOrder, Menu menu,
        Listener listener
    ) {
        // Runs the view-building constructor first, then stores the data. Nothing is built from
        // the product until activate.
        this(context);

        m_Cart = cart;
        m_Product = product;
        this.updateOrder = updateOrder;
        this.menu = menu;
        setListener(listener);
    }

    @Override
    protected void doLayout(int w, int h) {
        int x = 0;
        int y = 0;

        int headerBarH = Screen.ddpY(m_HeaderBar.m_ContentHeight);

        m_HeaderBar.layout(x, y, x + w, y + headerBarH);

        y += headerBarH;
        h = Math.max(h - headerBarH, 0);

        m_ContentScrollView.layout(x, y, x + w, y + h);

        // A height spec of 0 is UNSPECIFIED, so the content takes its natural height and the
        // scroll view scrolls anything taller than itself.
        m_ContentLayoutView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), 0);
        m_ContentLayoutView.layout(0, 0, w, m_ContentLayoutView.getMeasuredHeight());
    }

    @Override
    public void activate() {
        super.activate();

        // The listener is attached before the views exist. The update helpers null-check those
        // views, so a callback that arrives before buildContent finishes does no harm.
        m_Cart.addListener(m_CartListener);

        buildContent();

        // Once buildContent has made the views, the three updates fill them with the current cart
        // state.
        updateHeaderView();
        updateProductDetailView();
        updateModifiersView();
    }

    @Override
    public void deactivate() {
        super.deactivate();

        m_Cart.removeListener(m_CartListener);

        m_FoodPrimaryToutListItemView.disconnect();
    }

    /**
     * Rebuilds everything on each activation. removeAllViews stops a reactivated panel from
     * stacking duplicate sections.
     */
    protected void buildContent() {
        m_ContentLayoutView.removeAllViews();

        m_ContentLayoutView.addView(m_FoodPrimaryToutListItemView = new FoodPrimaryToutView(getContext(), m_Product));

        m_ContentLayoutView.addView(new ListItem.Spacing(getContext(), 15));

        // Subclasses can override createDetailView to supply a different detail row.
        productDetailView = createDetailView();
        m_ContentLayoutView.addView(productDetailView);

        m_ContentLayoutView.addView(new ListItem.Spacing(getContext(), 15));

        modifiersView = new ModifiersView(getContext());
        m_ContentLayoutView.addView(modifiersView);

        // Applies the current modifyProducts flag to the newly created ModifiersView.
        updateProducts();
    }

    protected ProductDetailView createDetailView() {
        return new ProductDetailView(getContext(), m_Product, m_Cart);
    }

    /**
     * Starts false, so modifier lists are hidden. The Modify label flips it, and
     * ProductDetailView.update forces it true for products whose minimum modifier count is above
     * 0.
     */
    private boolean modifyProducts;

    private void updateProducts() {
        if (!modifyProducts) {
            modifiersView.setVisibility(GONE);
        } else {
            modifiersView.setVisibility(VISIBLE);
        }
        doLayout();
    }

    @Override
    public HeaderBar getHeaderBar() {
        return m_HeaderBar;
    }

    public Listener getListener() {
        return m_Listener;
    }

    public void setListener(
        Listener listener
    ) {
        m_Listener = listener;
    }

    private void updateHeaderView() {
        m_HeaderBar.update(m_Cart);
    }

    private void updateProductDetailView() {
        if (productDetailView != null)
            productDetailView.update();
    }

    private void updateModifiersView() {
        if(modifiersView != null)
            modifiersView.update();
    }

    protected void showExpressPickupInfo() {
        // The format inserts no separator after the host value, so it is joined directly to
        // "order/", the stand uuid and ".webp".
        Environments.Environment env = Environments.getInstance().getEnvironment();
        String url = String.format("%sorder/%s.webp",env.getImageServerHost(),m_Cart.getStand().getStandUuid());

        pushContentPanel(new FoodExpressPickupInfoPanel(
            getContext(),
            url,
            new FoodExpressPickupInfoPanel.Listener() {
                @Override
                protected void onComplete(FoodExpressPickupInfoPanel panel) {
                    if(panel != null) {
                        panel.getContentPanelStack().pop(false);
                        FoodProductPanel.this.showCart();
                    }
                }

                @Override
                protected void onCancel(FoodExpressPickupInfoPanel panel) {
                    FoodProductPanel.this.closePanel();
                }
            }
        ));
    }

    /**
     * A custom cart panel from the factory is preferred. Only the standard CartPanel receives the
     * stored recommendation items and request id.
     */
    protected void showCart() {
        CartPanel.Listener listener = new CartPanel.Listener()
        {
            @Override
            protected void onFailed(CartPanel panel)
            {
                panel.popContentPanel();
                clearCart();
            }
        };
        CartPanel cartPanel = CartPanel.createCustomCartPanel(getContext(), m_Cart, updateOrder, listener);
        if (cartPanel == null) {
            cartPanel = new CartPanel(getContext(), m_Cart, updateOrder, m_RecommendedItems, m_RecommendationRequest, listener);
        }
        pushContentPanel(cartPanel);
    }

    /**
     * Nothing here removes items from the cart. It only notifies the listener and then refreshes
     * the header and layout.
     */
    protected void clearCart() {
        if (m_Listener != null) {
            m_Listener.onFailed(this);
        }

        updateHeaderView();
        doLayout();
    }

    /**
     * Default listener with a no-op callback. Callers override onFailed to react when the cart
     * panel fails.
     */
    public static class Listener {
        protected void onFailed(FoodProductPanel panel) {
        }
    }

    /**
     * Static tout view, so it touches only the product it was given. The image fills the whole
     * view, and the title band and description sit over it inside the gutters.
     */
    public static class FoodPrimaryToutView extends BaseView
    {
        /**
         * Height is three quarters of the width, for example 1080 wide gives 810 tall.
         */
        protected float m_ContentHeightRatio = 0.75f;

        /**
         * These sizes are in density-independent units and are converted with Screen.ddpX or
         * Screen.ddpY in doLayout.
         */
        protected int m_TitleLayerH = 60;

        protected int m_OuterGutterX = 20;
        protected int m_InnerGutterX = 10;
        protected int m_OuterGutterY = 40;

        protected Product m_Product;
        protected ImageControl m_ImageControl;
        protected View m_TitleLayer;
        protected TextView m_TitleView;
        protected TextView m_DescriptionView;

        public FoodPrimaryToutView(
            Context context,
            Product product
        )
        {
            super(context);

            m_Product = product;

            m_ImageControl = ImageControl.create(this, ImageView.ScaleType.CENTER_CROP);
            m_TitleLayer = com.cynetor.vncore.utils.Utils.Layer.create(this);

            m_TitleView = com.cynetor.vncore.utils.Utils.Label.create(this, "", 32, Color.WHITE, Font.Style.Bold, Gravity.CENTER, true);
            m_DescriptionView = com.cynetor.vncore.utils.Utils.Label.create(this, "", 20, Color.WHITE, Font.Style.Regular, true);

            setBackgroundColor(0xFFA5ACAF);

            update();
        }

        public void disconnect() { }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int w = MeasureSpec.getSize(widthMeasureSpec);
            int h = Math.round(w * m_ContentHeightRatio);

            setMeasuredDimension(w, h);
        }

        @Override
        protected void doLayout(int w, int h) {
            // Layout the image
            int x = 0;
            int y = 0;

            m_ImageControl.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
            m_ImageControl.layout(x, y, x + w, y + h);

            // Layout the padding
            int outerGutterY = Screen.ddpY(m_OuterGutterY);

            y += outerGutterY;
            // The vertical gutter is taken from both the top and the bottom. The band and the
            // description therefore fit in h minus two gutters.
            h = Math.max(h - 2 * outerGutterY, 0);

            // Layout the title layer
            int titleLayerH = Screen.ddpY(m_TitleLayerH);

            // The band is laid out before x moves in, so it spans the full width while the text
            // below is inset.
            m_TitleLayer.layout(x, y, x + w, y + titleLayerH);

            // Layout the padding
            int outerGutterX = Screen.ddpX(m_OuterGutterX);

            x += outerGutterX;
            w = Math.max(w - 2 * outerGutterX, 0);

            // Layout the title
            int innerGutterX = Screen.ddpX(m_InnerGutterX);
            // For example, with w = 1080 and gutters that convert to 40 outer and 20 inner pixels,
            // the title gets at most 1080 - 80 - 20 = 980 pixels.
            int titleW = Math.max(w - innerGutterX, 0);
            int titleH;
            int titleX;
            int titleY;

            m_TitleView.measure(MeasureSpec.makeMeasureSpec(titleW, MeasureSpec.AT_MOST), 0);

            titleH = m_TitleView.getMeasuredHeight();

            titleX = x;
            // Centres the title vertically in the band. A title taller than the band gets a
            // negative offset and spills above it.
            titleY = y + (titleLayerH - titleH) / 2;

            m_TitleView.layout(titleX, titleY, titleX + titleW, titleY + titleH);

            y += titleLayerH;
            h = Math.max(h - titleLayerH, 0);

            // Layout the description
            m_DescriptionView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(h, MeasureSpec.AT_MOST));
            m_DescriptionView.layout(x, y, x + w, y + m_DescriptionView.getMeasuredHeight());
        }

        /**
         * Uses the first detail image URL, if there is one. A null product or an empty list passes
         * null to the image control.
         */
        protected void update()
        {
            String productUrl = null;

            if (m_Product != null) {
                ProductInfo productInfo = m_Product.getProductInfo();
                if (productInfo.getDetailImageUrls().size() > 0) {
                    productUrl = productInfo.getDetailImageUrls().get(0);
                }
            }

            m_ImageControl.update(productUrl);
        }
    }

    /**
     * Inner class that reads the outer panel's cart and product, so it always shows the product
     * this panel was built for.
     */
    public class ModifiersView extends BaseView {

        private LinearLayout contentView = new LinearLayout(getContext());

        public ModifiersView(Context context) {
            super(context);

            contentView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            contentView.setOrientation(LinearLayout.VERTICAL);
            contentView.setBackgroundColor(FoodProductPanel.this.m_BackgroundColor);

            addView(contentView);
        }

        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int w = MeasureSpec.getSize(widthMeasureSpec);
            // The width is forced exact, and the view's height becomes the natural height of its
            // stacked rows.
            contentView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), 0);

            w = contentView.getMeasuredWidth();
            int h = contentView.getMeasuredHeight();

            setMeasuredDimension(w, h);
        }

        protected void doLayout(int w, int h) {
            contentView.layout(0, 0, w, h);
        }

        /**
         * Rebuilt from scratch on every call. For a quantity of 3 there are headings "Name 1",
         * "Name 2" and "Name 3", each followed by one row per modifier, with 10-unit spacers
         * between the blocks. A quantity of 0 leaves the view empty.
         */
        public void update() {
            contentView.removeAllViews();

            int productsCount = m_Cart.getQuantityForProduct(m_Product);

            for (int productIndex = 0; productIndex < productsCount; productIndex++) {
                if (productIndex > 0) {
                    contentView.addView(new ListItem.Spacing(getContext(), 10));
                }

                String productTitle;

                // Prefers the product's own name and falls back to the name in its ProductInfo.
                if (m_Product.getName() != null) {
                    productTitle = m_Product.getName();
                } else {
                    productTitle = m_Product.getProductInfo().getName();
                }

                String productHeading = String.format("%s %d", productTitle, productIndex+1);

                ModifierHeadingView modifierHeading = new ModifierHeadingView(getContext(), productHeading);
                contentView.addView(modifierHeading);

                int minModifier = m_Product.getProductInfo().getMinModifiersCount();
                int setedModifiers = m_Cart.getSetModifiers(m_Product, productIndex);

                // When a unit has fewer modifiers set than the minimum, the first min defaults are
                // toggled for that unit. For example, with min 2, defaults [a, b, c] and none set,
                // a and b are toggled. Indexes past the end of the defaults are skipped, and the
                // defaults collection is copied into a list so it can be indexed.
                if(setedModifiers < minModifier) {
                    for (int i = 0; i < minModifier; i++) {
                        if(m_Product.getProductInfo().getDefaultModifiers().size() > i) {
                            String modifierID = new ArrayList<String>(m_Product.getProductInfo().getDefaultModifiers()).get(i);
                            if(modifierID != null) {
                                m_Cart.toggleModifier(modifierID, m_Product, productIndex, false);
                            }
                        }
                    }
                }

                for (Product modifier : m_Product.getProductInfo().getProductModifiersList()) {
                    ModifierView modifierView = new ModifierView(getContext(), m_Product, productIndex, modifier);
                    contentView.addView(modifierView);
                }
            }

            // The block count can change, so a new layout pass is requested to resize the scroll
            // content.
            requestLayout();
        }
    }

    /**
     * One checklist row ties a modifier to one unit index of the product. A tap toggles that
     * pairing in the cart. The check icon is read only at construction, so rows show the current
     * state after the ModifiersView rebuilds them.
     */
    public class ModifierView extends BaseView {
        private Product product;
        private int cartEntryIndex;
        private Product modifier;
        private ImageView checkIcon;
        private TextView titleView;

        public ModifierView(Context context, Product product, int cartEntryIndex, Product modifier) {
            super(context);

            this.product = product;
            this.cartEntryIndex = cartEntryIndex;
            this.modifier = modifier;

            checkIcon = com.cynetor.vncore.utils.Utils.Icon.create(this);
            titleView = com.cynetor.vncore.utils.Utils.Label.create(this, modifier.getName(), 20, 0xFF7F7F7F, Font.Style.Book, Gravity.LEFT, true);

            setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    m_Cart.toggleModifier(modifier.getMenuItemUuid(), product, cartEntryIndex, true);
                }
            });

            updateCheckIcon();
        }

        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int w = MeasureSpec.getSize(widthMeasureSpec);
            // The row height is a tenth of its width, for example 1000 wide gives 100 tall.
            int h = (int)(w * 0.1);

            setMeasuredDimension(w, h);
        }

        protected void doLayout(int w, int h) {
            // With w = 1000 the gutter is 40. The icon starts at x = 40, and with a 32-pixel icon
            // the title starts at 40 + 20 + 32 = 92. Both are centred vertically.
            int outerGutterX = (int)(0.04 * w);

            int checkIconW;
            int checkIconH;
            int titleW;
            int titleH;
            int x;
            int y;

            // Layout the check mark
            x = outerGutterX;

            checkIcon.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);

            checkIconW = checkIcon.getMeasuredWidth();
            checkIconH = checkIcon.getMeasuredHeight();
            y = (h / 2) - (checkIconH / 2);

            checkIcon.layout(x, y, x + checkIconW, y + checkIconH);

            // Layout the title
            titleView.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);

            titleW = titleView.getMeasuredWidth();
            titleH = titleView.getMeasuredHeight();

            x += outerGutterX / 2 + checkIconW;
            y = (h / 2) - (titleH / 2);

            titleView.layout(x, y, x + titleW, y + titleH);

        }

        private void updateCheckIcon() {
            boolean selected = m_Cart.hasModifier(modifier.getMenuItemUuid(), product, cartEntryIndex);
            checkIcon.setImageResource(selected ? R.drawable.checkmark_icon1_32x32_on : R.drawable.checkmark_icon1_32x32_off);
        }
    }

    /**
     * Section heading for one unit, with thin lines along its top and bottom edges, both inset by
     * the gutter.
     */
    public class ModifierHeadingView extends BaseView {
        private View topLine;
        private TextView titleView;
        private View bottomLine;

        public ModifierHeadingView(Context context, String title) {
            super(context);

            topLine = com.cynetor.vncore.utils.Utils.Layer.create(this, 0xFF555555);

            titleView = com.cynetor.vncore.utils.Utils.Label.create(this, title, 24, 0xFF191919, Font.Style.Regular, Gravity.LEFT, true);

            bottomLine = com.cynetor.vncore.utils.Utils.Layer.create(this, 0xFF555555);
        }

        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int w = MeasureSpec.getSize(widthMeasureSpec);
            int h = (int)(w * 0.1);

            setMeasuredDimension(w, h);
        }

        protected void doLayout(int w, int h) {
            int outerGutterX = (int)(0.04 * w);

            int x;
            int y;

            int titleW;
            int titleH;
            int lineW;
            int lineH;

            // Layout the lines
            x = outerGutterX;
            y = 0;
            // Both lines span the width minus a 4% gutter on each side and are one converted pixel
            // unit thick.
            lineW = w - (2 * outerGutterX);
            lineH = Screen.ddpY(1);

            topLine.layout(x, y, x + lineW, y + lineH);

            titleView.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);

            titleW = titleView.getMeasuredWidth();
            titleH = titleView.getMeasuredHeight();

            y = (h / 2) - (titleH / 2);

            titleView.layout(x, y, x + titleW, y + titleH);

            y = h - lineH;
            bottomLine.layout(x, y, x + lineW, y + lineH);
        }
    }

    /**
     * Row showing the product's title, price and quantity, with add and remove buttons on the
     * right. A Modify label toggles the outer panel's modifier lists.
     */
    public class ProductDetailView extends BaseView
    {
        /**
         * gutterXRatio sets the horizontal gutter as a fraction of the width in doLayout.
         */
        protected double
            gutterXRatio = 0.04,
            heightRatio = 0.35;

        protected Product m_Product;
        protected Cart m_Cart;

        protected TextView m_CountView;
        protected TextView m_TitleView;
        protected TextView m_PriceView;

        protected ImageView removeBtnImage;
        protected ImageView addBtnImage;
        protected TextView modifyLabel;

        public ProductDetailView(
            Context context,
            Product product, Cart cart
        )
        {
            super(context);

            m_Product = product;
            m_Cart = cart;

            m_CountView = com.cynetor.vncore.utils.Utils.Label.create(this, "", 16, Color.BLACK, Font.Style.Regular);
            m_TitleView = com.cynetor.vncore.utils.Utils.Label.create(this, m_Product.getName(), 24, 0xFF191919, Font.Style.Regular, Gravity.LEFT, true);
            m_TitleView.setMaxLines(3);

            m_PriceView = com.cynetor.vncore.utils.Utils.Label.create(this, m_Product.getPriceLabel(), 18, 0xFF191919, Font.Style.Bold);

            removeBtnImage = com.cynetor.vncore.utils.Utils.Icon.create(this, R.drawable.cart_remove_button2, new RemoveClickListener());
            addBtnImage = com.cynetor.vncore.utils.Utils.Icon.create(this, R.drawable.cart_add_button2, new AddClickListener());

            // When the cart's menu has orders disabled, both buttons are hidden, and doLayout then
            // lets the title use the full inner width.
            if (m_Cart != null && m_Cart.getMenu() != null && !m_Cart.getMenu().isOrdersEnabled()) {
                removeBtnImage.setVisibility(View.GONE);
                addBtnImage.setVisibility(View.GONE);
            }

            modifyLabel = com.cynetor.vncore.utils.Utils.Label.create(this, "Modify", 20, 0xFF2552ED, Font.Style.Regular);
            // Flips the panel-wide modifyProducts flag and reapplies it, showing or hiding the
            // ModifiersView.
            modifyLabel.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    modifyProducts = !modifyProducts;
                    updateProducts();
                }
            });

            // Hidden until update decides from the cart count whether it appears.
            modifyLabel.setVisibility(GONE);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int w = MeasureSpec.getSize(widthMeasureSpec);
            // The height is fixed at 35% of the width, whatever the title length.
            int h = (int)(w * 0.35);

            setMeasuredDimension(w, h);
        }

        @Override
        protected void doLayout(int w, int h) {
            int x;
            int y;

            int outerGutterX = (int)(w * gutterXRatio);

            int removeW;
            int removeH;
            int addW;
            int addH;
            int buttonsDist;

            int titleW;
            int titleH;

            int countW;
            int countH;

            int priceW;
            int priceH;

            int modifyW;
            int modifyH;

            // Layout the remove icon

            x = outerGutterX;

            removeBtnImage.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);

            removeW = removeBtnImage.getMeasuredWidth();
            removeH = removeBtnImage.getMeasuredHeight();

            // The remove button sits flush with the right gutter, and the add button sits to its
            // left with a gap of 1.5 remove widths. For example, w = 1000, gutter 40 and both
            // icons 60 wide put remove at 900 and add at 900 - 90 - 60 = 750.
            x = w - outerGutterX - removeW;
            y = 0;
            removeBtnImage.layout(x, y, x + removeW, y + removeH);

            // Layout the add icon

            addBtnImage.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);

            addW = addBtnImage.getMeasuredWidth();
            addH = addBtnImage.getMeasuredHeight();
            buttonsDist = removeW + removeW / 2;

            x -= buttonsDist + addW;
            y = 0;
            addBtnImage.layout(x, y, x + addW, y + addH);

            // Layout the title

            int maxTitleW = w - 2 * outerGutterX;
            // Visible buttons narrow the title. Continuing the example, 1000 - 120 - 90 - 80 =
            // 710.
            if (addBtnImage.getVisibility() == View.VISIBLE) {
                maxTitleW = w - removeW * 2 - buttonsDist - 2 * outerGutterX;
            }

            m_TitleView.measure(MeasureSpec.makeMeasureSpec(maxTitleW, MeasureSpec.AT_MOST), MeasureSpec.UNSPECIFIED);

            titleW = m_TitleView.getMeasuredWidth();
            titleH = m_TitleView.getMeasuredHeight();

            int titleX = outerGutterX;
            y = 0;

            m_TitleView.layout(titleX, y, titleX + titleW, y + titleH);

            // Layout the count, centered between the add and remove icons
            m_CountView.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);

            countW = m_CountView.getMeasuredWidth();
            countH = m_CountView.getMeasuredHeight();

            // Centres the count in the gap between the buttons. With add at 750, a gap of 90 and a
            // count 20 wide, x = 750 + 45 - 10 + 60 = 845, centred on 855. y is still 0 here, so
            // the count is centred on the add icon's height.
            x += (buttonsDist / 2) - (countW / 2) + addW;
            y += (addH / 2) - (countH / 2);

            m_CountView.layout(x, y, x + countW, y + countH);

            // Layout the price

            m_PriceView.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);

            priceW = m_PriceView.getMeasuredWidth();
            priceH = m_PriceView.getMeasuredHeight();

            x = outerGutterX;
            // The price sits half a gutter under the title, whatever title height the measurement
            // returned.
            y = titleH + outerGutterX / 2;

            m_PriceView.layout(x, y, x + priceW, y + priceH);

            // Layout the modify label

            modifyLabel.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);

            modifyW = modifyLabel.getMeasuredWidth();
            // The label's bounds are twice its text height, which enlarges the area that receives
            // taps below the text.
            modifyH = modifyLabel.getMeasuredHeight() * 2;

            y += outerGutterX / 2 + priceH;

            modifyLabel.layout(x, y, x + modifyW, y + modifyH);
        }

        /**
         * Called from activate and from the cart listener, so it reflects the current quantity for
         * this product.
         */
        public void update() {
            int count = 0;

            if (m_Cart != null) {
                count = m_Cart.getQuantityForProduct(m_Product);
            }

            m_CountView.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
            m_CountView.setText(count > 0 ? String.valueOf(count) : null);

            // The Modify label appears only once the product is in the cart. Products with a
            // positive minimum modifier count hide it and force the modifier lists on instead.
            modifyLabel.setVisibility(count > 0 ? VISIBLE : INVISIBLE);

            boolean hasModifiers = m_Product.getProductInfo().getMinModifiersCount() > 0;
            if (hasModifiers) {
                modifyLabel.setVisibility(INVISIBLE);
                modifyProducts = true;
                updateProducts();
            }

            // INVISIBLE keeps the remove button's space, so the layout does not shift, while the
            // button receives no taps at quantity 0.
            removeBtnImage.setVisibility(count > 0 ? View.VISIBLE : View.INVISIBLE);

            doLayout();
        }

        protected class RemoveClickListener implements View.OnClickListener {
            @Override
            public void onClick(View view) {
                // Quantity changes go through the cart, and the panel's views refresh only if the
                // cart reports the change to its listeners.
                int quantity = m_Cart.getQuantityForProduct(m_Product);
                m_Cart.setProductQuantity(m_Product, quantity - 1);
            }
        }

        public class AddClickListener implements View.OnClickListener {
            protected AddClickListener() { }

            @Override
            public void onClick(View view) {
                int quantity = m_Cart.getQuantityForProduct(m_Product);
                m_Cart.setProductQuantity(m_Product, quantity + 1);
            }
        }
    }
}
