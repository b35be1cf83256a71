/*
 * Builds, in code, a dialog that holds a message and a Cancel button. The button's clicks go to a
 * FingerprintDismissClickListener that is given this dialog.
 */
package com.pelvinex.checkout.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvinex.checkout.R;

import de.greenrobot.event.EventBus;

/**
 * Asks the user to touch the fingerprint sensor while a scan runs. Cancelling it counts as a
 * failed scan, reported on eventDispatcher.
 */
public class FingerprintDialog extends Dialog {

    /**
     * The process-wide default bus, so subscribers registered on EventBus.getDefault() anywhere
     * receive what is posted on it.
     */
    final EventBus eventDispatcher = EventBus.getDefault();

    public FingerprintDialog(Context context) {
        super(context);
        // Back presses and taps outside do not close the dialog, which leaves the Cancel button as
        // the dialog's own way out.
        setCancelable(false);
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER_HORIZONTAL);
        TextView message = new TextView(context);
        message.setText(R.string.com_pelvinex_checkout_android_touchid_enable_alert_msg);
        content.addView(message);
        Button cancel = new Button(context);
        cancel.setText(android.R.string.cancel);
        cancel.setOnClickListener(new FingerprintDismissClickListener(this));
        content.addView(cancel);
        setContentView(content);
    }
}
