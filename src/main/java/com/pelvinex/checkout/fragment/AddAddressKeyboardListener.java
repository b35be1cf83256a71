/*
 * Reacts to the soft keyboard. When it is shown, it shows the bottom bar and gives the scroll view
 * a bottom margin from a dimension resource. When it is hidden, it hides the bar and resets the
 * margin to zero.
 */
package com.pelvinex.checkout.fragment;

import android.view.View;

import com.pelvinex.checkout.R;
import com.pelvinex.checkout.utils.KeyboardVisibilityDetector;

public final class AddAddressKeyboardListener
        implements KeyboardVisibilityDetector.KeyboardListener {
    private AddAddressFragment fragment;

    /**
     * This constructor leaves fragment null, so either callback on such an instance throws
     * NullPointerException.
     */
    public AddAddressKeyboardListener() {
    }

    AddAddressKeyboardListener(AddAddressFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onKeyboardShown() {
        fragment.bottomBar.setVisibility(View.VISIBLE);
        fragment.scrollParams.setMargins(0, 0, 0, fragment.getResources().getDimensionPixelSize(R.dimen.com_pelvinex_checkout_scroll_view_margin_bottom));
        // setMargins changes the shared params object in place, and passing it back through
        // setLayoutParams makes the scroll view lay out again with the new margin.
        fragment.scrollView.setLayoutParams(fragment.scrollParams);
    }

    @Override
    public final void onKeyboardHidden() {
        fragment.bottomBar.setVisibility(View.GONE);
        fragment.scrollParams.setMargins(0, 0, 0, 0);
        fragment.scrollView.setLayoutParams(fragment.scrollParams);
    }
}
