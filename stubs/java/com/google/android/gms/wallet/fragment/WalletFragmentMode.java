// Stand-in for Google Wallet's fragment modes (values are the stand-in's own).
package com.google.android.gms.wallet.fragment;

public final class WalletFragmentMode {
    public static final int BUY_BUTTON = 1;
    public static final int SELECTION_DETAILS = 2;
}
