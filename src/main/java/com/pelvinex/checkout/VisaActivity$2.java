package com.pelvinex.checkout;

import android.view.View;

/**
 * Keeps a reference to its activity; a click performs no action.
 */
final class VisaActivity$2 implements View.OnClickListener {
    private VisaActivity activity;

    VisaActivity$2(VisaActivity visaactivity) {
        activity = visaactivity;
    }

    @Override
    public final void onClick(View v) {
    }
}
