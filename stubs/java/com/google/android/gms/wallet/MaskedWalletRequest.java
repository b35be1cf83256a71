// Stand-in for Google Wallet's masked-wallet request: what the wallet would be asked to show for selection.
package com.google.android.gms.wallet;

/**
 * build returns the builder's one request, so later setter calls still change it.
 */
public final class MaskedWalletRequest {
    String m_MerchantName, m_CurrencyCode, m_EstimatedTotalPrice;
    Cart m_Cart;
    PaymentMethodTokenizationParameters m_Tokenization;

    public static Builder newBuilder() { return new Builder(); }

    public static final class Builder {
        private final MaskedWalletRequest m_Request = new MaskedWalletRequest();

        public Builder setMerchantName(String v) { m_Request.m_MerchantName = v; return this; }
        public Builder setCurrencyCode(String v) { m_Request.m_CurrencyCode = v; return this; }
        public Builder setCart(Cart v) { m_Request.m_Cart = v; return this; }
        public Builder setPaymentMethodTokenizationParameters(PaymentMethodTokenizationParameters v) { m_Request.m_Tokenization = v; return this; }
        public Builder setEstimatedTotalPrice(String v) { m_Request.m_EstimatedTotalPrice = v; return this; }
        public MaskedWalletRequest build() { return m_Request; }
    }
}
