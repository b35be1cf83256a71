package com.cynetor.vnfoodmerchandise;

/**
 * Abstract class that is used for integration of FoodMerchandise;
 * the host app can override these settings
 */
public abstract class FBMerchService {

    public boolean  showTodayOrders = true;
    /**
     * Opaque ARGB colour. AndroidPayConfirmationPanel hard-codes the same value for its wallet
     * details button.
     */
    public int      CART_BUTTON_COLOR = 0xFF0180B3;
    public int      NEXT_ARROW_RESOURCE = R.drawable.next_indicator_g_05x13;

    public String   customCartPanelClassName;

}
