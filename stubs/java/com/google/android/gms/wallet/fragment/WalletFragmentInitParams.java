// Stand-in for Google Wallet's fragment start parameters: a masked-wallet request or an existing masked wallet.
package com.google.android.gms.wallet.fragment;

import com.google.android.gms.wallet.MaskedWallet;
import com.google.android.gms.wallet.MaskedWalletRequest;

/**
 * build hands back one shared object, and the stub's WalletFragment.initialize never reads these
 * parameters.
 */
public final class WalletFragmentInitParams {
    MaskedWalletRequest m_Request;
    MaskedWallet m_MaskedWallet;
    int m_RequestCode;

    public static Builder newBuilder() { return new Builder(); }

    public static final class Builder {
        private final WalletFragmentInitParams m_Params = new WalletFragmentInitParams();

        public Builder setMaskedWalletRequest(MaskedWalletRequest v) { m_Params.m_Request = v; return this; }
        public Builder setMaskedWallet(MaskedWallet v) { m_Params.m_MaskedWallet = v; return this; }
        public Builder setMaskedWalletRequestCode(int v) { m_Params.m_RequestCode = v; return this; }
        public WalletFragmentInitParams build() { return m_Params; }
    }
}
