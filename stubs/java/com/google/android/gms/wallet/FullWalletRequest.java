// Stand-in for Google Wallet's full-wallet request: the transaction to complete and its cart.
package com.google.android.gms.wallet;

public final class FullWalletRequest {
    String m_GoogleTransactionId;
    Cart m_Cart;

    public static Builder newBuilder() { return new Builder(); }

    public static final class Builder {
        private final FullWalletRequest m_Request = new FullWalletRequest();

        public Builder setGoogleTransactionId(String v) { m_Request.m_GoogleTransactionId = v; return this; }
        public Builder setCart(Cart v) { m_Request.m_Cart = v; return this; }
        public FullWalletRequest build() { return m_Request; }
    }
}
