/*
 * When an animation ends, smoothly scrolls the form down to the bottom edge of the terms checkbox;
 * start and repeat events do nothing.
 */
package com.pelvinex.checkout.fragment;

import android.view.animation.Animation;

final class ScrollAfterAnimationListener implements Animation.AnimationListener {
    private CreateAccountFragment fragment;

    ScrollAfterAnimationListener(CreateAccountFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onAnimationStart(Animation animation) {
    }

    @Override
    public final void onAnimationEnd(Animation animation) {
        // Skips the scroll when either view reference is null, since both are used.
        if (fragment.scrollView != null && fragment.termsCheckBox != null)
            fragment.scrollView.smoothScrollTo(0, fragment.termsCheckBox.getBottom());
    }

    @Override
    public final void onAnimationRepeat(Animation animation) {
    }
}
