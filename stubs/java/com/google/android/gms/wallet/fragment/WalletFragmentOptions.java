// Stand-in for Google Wallet's fragment options: environment, theme, mode and style.
package com.google.android.gms.wallet.fragment;

/**
 * The stub's WalletFragment stores these options but never reads them.
 */
public final class WalletFragmentOptions {
    int m_Environment, m_Theme, m_Mode;
    WalletFragmentStyle m_Style;

    public static Builder newBuilder() { return new Builder(); }

    public static final class Builder {
        private final WalletFragmentOptions m_Options = new WalletFragmentOptions();

        public Builder setEnvironment(int v) { m_Options.m_Environment = v; return this; }
        public Builder setTheme(int v) { m_Options.m_Theme = v; return this; }
        public Builder setMode(int v) { m_Options.m_Mode = v; return this; }
        public Builder setFragmentStyle(WalletFragmentStyle v) { m_Options.m_Style = v; return this; }
        public WalletFragmentOptions build() { return m_Options; }
    }
}
