package com.pelvinex.checkout.places;

import android.content.Context;
import android.support.v4.util.ArrayMap;

import com.pelvinex.checkout.model.AuthenticatedUserFlowData;
import com.pelvinex.checkout.session.LogReporter;
import com.pelvinex.checkout.utils.Country;
import com.pelvinex.checkout.utils.LocaleUtils;
import com.pelvinex.checkout.utils.VisaLocale;

import java.util.Locale;

/**
 * Shows the checkout in the locale of a country, keeping the user's language where the country
 * has it.
 */
public final class LocaleHelper {

    /**
     * What made the locale change, as logged.
     */
    public enum LocaleSource {
        MERCHANT_CONFIG("merchantConfig"), CLICK("click"), RESUME("resume");

        private final String value;

        LocaleSource(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    private LocaleHelper() {
    }

    /**
     * Applies the country's locale to the context's resources and the user's flow data. A change
     * is logged with its source. A null country changes nothing.
     */
    public static boolean applyLocale(Context context, Country country, String source) {
        if (country == null) {
            return false;
        }
        VisaLocale current = AuthenticatedUserFlowData.getInstance().getVisaLocale();
        String language = current != null ? current.getLanguage().getLanguageCode() : "";
        VisaLocale locale = VisaLocale.fromLocale(new Locale(language, country.getCode()));
        AuthenticatedUserFlowData.getInstance().setVisaLocale(locale);
        boolean changed = LocaleUtils.applyLocale(context, locale);
        if (changed) {
            ArrayMap<String, String> record = new ArrayMap<>();
            record.put("locale", locale.getAbbreviation());
            record.put("source", source);
            LogReporter.sendLog(record);
        }
        return changed;
    }
}
