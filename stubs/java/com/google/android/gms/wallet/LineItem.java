// Stand-in for Google Wallet's cart line: description, quantity and prices as strings.
package com.google.android.gms.wallet;

/**
 * build returns the builder's single item, so setters called afterwards still change it.
 */
public final class LineItem {
    String m_CurrencyCode, m_Description, m_Quantity, m_UnitPrice, m_TotalPrice;

    public static Builder newBuilder() { return new Builder(); }

    public static final class Builder {
        private final LineItem m_Item = new LineItem();

        public Builder setCurrencyCode(String v) { m_Item.m_CurrencyCode = v; return this; }
        public Builder setDescription(String v) { m_Item.m_Description = v; return this; }
        public Builder setQuantity(String v) { m_Item.m_Quantity = v; return this; }
        public Builder setUnitPrice(String v) { m_Item.m_UnitPrice = v; return this; }
        public Builder setTotalPrice(String v) { m_Item.m_TotalPrice = v; return this; }
        public LineItem build() { return m_Item; }
    }
}
