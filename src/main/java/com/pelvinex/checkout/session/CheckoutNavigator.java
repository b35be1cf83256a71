/*
 * Puts the checkout web view on screen as a fragment and pops it back off, through the host
 * VisaActivity. A singleton instance is created lazily, but the navigation itself is done by
 * static methods that reach the activity through VisaActivity.getInstance().
 */
package com.pelvinex.checkout.session;

import com.pelvinex.checkout.VisaActivity;
import com.pelvinex.checkout.fragment.VisaWebViewFragment;

public final class CheckoutNavigator extends SdkComponent {
    private static CheckoutNavigator instance;

    private static final byte[] encodedStrings4 = new byte[]{94, -31, 62, -8, 49, -1, -41, 49, -17, 9, 6, -84, 26, -26, 44, 21, 20,
            -7, -11, 5, -17, 14, -3, -12, 19, -4, 18, -50, 49, -17, 9, 6, -84, 13, -13,
            85, -3, -6, -50, -26};

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static CheckoutNavigator getInstance() {
        if (instance == null) {
            instance = new CheckoutNavigator();
        }
        return instance;
    }

    /**
     * The progress loader is switched on before the fragment is built. The fragment is handed to
     * SdkComponent.addFragment even when no activity exists, so it is tracked though it is never
     * added to a view.
     */
    public static void showCheckoutFragment(String theUrl, String callId, String domainName) {
        decodeString(encodedStrings4[5] + 1, encodedStrings4[5], encodedStrings4[5] + 1);
        if (null != VisaActivity.getInstance()) {
            VisaActivity.getInstance().setProgressBarLoaderVisibility(true);
        }
        VisaWebViewFragment visaWebViewFragment = VisaWebViewFragment.newInstance(theUrl, callId, domainName);

        if (null != VisaActivity.getInstance()) {
            VisaActivity.getInstance().addFragmentToView(visaWebViewFragment, true);
        }

        SdkComponent.addFragment(visaWebViewFragment);
    }

    /**
     * Needs a live VisaActivity: if VisaActivity.getInstance() returns null, this call throws
     * NullPointerException.
     */
    public static void goBack() {

        VisaActivity.getInstance().popBackOnce();
    }

    /**
     * Builds a string of 37 - 2 * lengthSeed characters, so lengthSeed 3 gives 31. The first
     * character is valueSeed * 3 + 62, and each later one adds the next table entry, starting at
     * index indexSeed + 5. Each value keeps only its low 8 bits.
     */
    private static String decodeString(int lengthSeed, int indexSeed, int valueSeed) {
        int length = 37 - lengthSeed * 2;
        byte[] table = encodedStrings4;
        byte[] result = new byte[length];
        int index = indexSeed + 4;
        int value = valueSeed * 3 + 62;
        int pos = 0;
        while (true) {
            int next = pos + 1;
            index++;
            result[pos] = (byte) value;
            if (next == length) {
                return new String(result, 0).intern();
            }
            value = table[index] + value;
            pos = next;
        }
    }
}
