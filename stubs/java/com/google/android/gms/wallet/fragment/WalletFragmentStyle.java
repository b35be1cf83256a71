// Stand-in for Google Wallet's fragment style: colours and text appearances of the selection details.
package com.google.android.gms.wallet.fragment;

import android.os.Bundle;

/**
 * Setters store ints in a Bundle under the stub's own keys, and nothing reads them.
 */
public final class WalletFragmentStyle {
    final Bundle m_Attributes = new Bundle();

    public WalletFragmentStyle setMaskedWalletDetailsButtonBackgroundColor(int color) { m_Attributes.putInt("buttonBackgroundColor", color); return this; }
    public WalletFragmentStyle setMaskedWalletDetailsButtonTextAppearance(int style) { m_Attributes.putInt("buttonTextAppearance", style); return this; }
    public WalletFragmentStyle setMaskedWalletDetailsTextAppearance(int style) { m_Attributes.putInt("textAppearance", style); return this; }
    public WalletFragmentStyle setMaskedWalletDetailsHeaderTextAppearance(int style) { m_Attributes.putInt("headerTextAppearance", style); return this; }
    public WalletFragmentStyle setMaskedWalletDetailsBackgroundColor(int color) { m_Attributes.putInt("backgroundColor", color); return this; }
}
