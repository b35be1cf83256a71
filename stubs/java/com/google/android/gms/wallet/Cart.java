// Stand-in for Google Wallet's cart: line items, currency and total.
package com.google.android.gms.wallet;

import java.util.ArrayList;
import java.util.List;

/**
 * build returns the builder's single cart, so setters called afterwards still change it.
 */
public final class Cart {
    private final List<LineItem> m_LineItems = new ArrayList<>();
    private String m_CurrencyCode;
    private String m_TotalPrice;

    public String getCurrencyCode() { return m_CurrencyCode; }
    public String getTotalPrice() { return m_TotalPrice; }

    public static Builder newBuilder() { return new Builder(); }

    public static final class Builder {
        private final Cart m_Cart = new Cart();

        public Builder addLineItem(LineItem item) { m_Cart.m_LineItems.add(item); return this; }
        public Builder setCurrencyCode(String v) { m_Cart.m_CurrencyCode = v; return this; }
        public Builder setTotalPrice(String v) { m_Cart.m_TotalPrice = v; return this; }
        public Cart build() { return m_Cart; }
    }
}
