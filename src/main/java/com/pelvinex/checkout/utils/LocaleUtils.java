package com.pelvinex.checkout.utils;

import android.content.Context;
import android.content.res.Configuration;

import com.pelvinex.checkout.VisaActivity;
import com.pelvinex.checkout.VisaMcomLibrary;
import com.pelvinex.checkout.model.AuthenticatedUserFlowData;

import java.util.Locale;

/**
 * Simple utility class with methods to set/unset locale preferences.
 */
public final class LocaleUtils {

  private static final byte encodedBytes[] = {
      125, 113, 106, -64, 28, -19, -9, 4, -14, -76,
      19, -33, 66, -2, -12, 4, -37, 12, 3, -25, -28, 28,
      -19, -9, 4, -14, -76, 80, -21, 4, -19, -79, 61, -6,
      10, -20, -13, -5, -76, 69, -4, -19, -9, 4, -14,
      -50, -33, 28, -19, -9, 4, -14, -76, 19, -33,
      66, -2, -12, 4, -37, 12, 3, -25, -28, 28, -19, -9,
      4, -14, -76, 80, -21, 4, -19, -79, 70, -15, 6, -22,
      -2, -14, 6, -1, -47, 28, -19, -9, 4, -14, -50,
      -33
    };

  /**
   * Applies the given locale, or the default one, to the context's configuration.
   *
   * @param context         the context.
   * @param appliedLocale locale to apply.
   *
   * @return true if the configuration was changed.
   */
  public static boolean applyLocale(Context context, VisaLocale appliedLocale) {

    // A null argument falls back to VisaLocale.getDefault(), so some locale is always applied.
    Locale locale = (null != appliedLocale) ? appliedLocale.toLocale() : VisaLocale.getDefault().toLocale();
    Configuration config = context.getResources().getConfiguration();

    boolean localeChanged = false;
    // updateConfiguration runs only when the locale differs, which skips a resource update when
    // nothing changes. The Configuration returned by getResources() is changed in place.
    if(config.locale == null || (!config.locale.equals(locale))) {
      localeChanged = true;

      config.locale = locale;
      context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
    }
    return localeChanged;
  }

  /**
   * Stores the merchant's preferred locale, or the system locale if none is set.
   * @param visaActivity visa activity
   */
  public static void initVisaLocale(VisaActivity visaActivity)
  {
    VisaLocale visaLocale = VisaMcomLibrary.getInstance().getPaymentInfo().getVisaMerchantInfo().getPreferredLocale();
    // The fallback reads the system Resources, so a locale that applyLocale set on this activity
    // is not taken as the device locale.
    if (visaLocale != null ) {
      AuthenticatedUserFlowData.getInstance().setVisaLocale(visaLocale);
      new StringBuilder().append(decodeString(-encodedBytes[82],-encodedBytes[82]-1,-encodedBytes[82]).intern()).append(visaLocale);
    }
    else {
      // get the system locale and save it to the singleton
      AuthenticatedUserFlowData.getInstance().setVisaLocale(VisaLocale.fromLocale(visaActivity.getResources().getSystem().getConfiguration().locale));
      new StringBuilder().append(decodeString(encodedBytes[82]+1,encodedBytes[82]+1,encodedBytes[82]+1).intern()).append(VisaLocale.fromLocale(visaActivity.getResources().getSystem().getConfiguration().locale));
    }
  }


  /**
   * Output length is extraLength + 44, and the first byte is 2 * firstCharSelector + 76. Reading
   * starts at 43 * offsetSelector + 4, so 0 gives 4 and 1 gives 47. Each next byte adds 7 plus the
   * value read.
   */
  private static String decodeString(int offsetSelector, int firstCharSelector, int extraLength) {
    final byte f[] = new byte[extraLength+44];
    final int firstChar = firstCharSelector*2+76;
    for(int i = f.length, j=0,offset=offsetSelector*43+4,clearByte = firstChar; ; j++) {
      f[j] = (byte) clearByte;
      if(i==j+1)
        break;
      byte b = encodedBytes[offset+j];
      clearByte+=7+b;
    }
    return new String(f, 0);
  }
}
