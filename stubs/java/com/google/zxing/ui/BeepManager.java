// Stand-in for the ZXing scanner UI's beep (a speaker and vibrator): there is neither here, so it only counts the beeps.
package com.google.zxing.ui;

import android.app.Activity;

public final class BeepManager {
    private int m_Beeps = 0;

    public BeepManager(Activity activity) {
    }

    public void updatePrefs() {
    }

    public synchronized void playBeepSoundAndVibrate() {
        m_Beeps++;
    }
}
