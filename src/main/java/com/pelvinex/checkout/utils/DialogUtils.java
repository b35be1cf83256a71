package com.pelvinex.checkout.utils;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Button;

import com.pelvinex.checkout.R;

import java.lang.ref.WeakReference;

/**
 * Keeps track of the checkout's last dialog, so a sign-out can close it, and gives dialog buttons
 * the checkout's link colour.
 */
public final class DialogUtils {

    private static WeakReference<AlertDialog> current;

    private DialogUtils() {
    }

    public static AlertDialog prepareDialog(final AlertDialog dialog) {
        current = new WeakReference<>(dialog);
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface shown) {
                int color = dialog.getContext().getResources().getColor(R.color.com_pelvinex_checkout_global_font_hyperlink);
                for (int which : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
                    Button button = dialog.getButton(which);
                    if (button != null) {
                        button.setTextColor(color);
                    }
                }
            }
        });
        return dialog;
    }

    /**
     * The last prepared dialog, or null once it is gone.
     */
    public static AlertDialog get() {
        return current == null ? null : current.get();
    }
}
