// Stand-in for Google Wallet's tokenization parameters: the gateway parameters a payment processor hands the wallet.
package com.google.android.gms.wallet;

import android.os.Bundle;

public final class PaymentMethodTokenizationParameters {
    private final Bundle m_Parameters;

    public PaymentMethodTokenizationParameters(Bundle parameters) {
        m_Parameters = parameters;
    }

    public Bundle getParameters() { return m_Parameters; }
}
