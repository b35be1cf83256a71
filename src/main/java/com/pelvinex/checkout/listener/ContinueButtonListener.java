package com.pelvinex.checkout.listener;

/**
 * Told by a screen's parts whether they are ready, so the screen can enable its continue button:
 * the primary part is the card, the secondary one the address.
 */
public interface ContinueButtonListener {

    void setPrimaryReady(boolean isReady);

    void setSecondaryReady(boolean isReady);
}
