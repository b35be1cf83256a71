package com.pelvinex.checkout.utils;

/**
 * The legal pages of the checkout service, in the user's locale.
 */
public enum LocaleFormatter {
    TERMS("terms"),
    PRIVACY("privacy"),
    ELECTRONIC_COMMUNICATIONS_POLICY("electronic-communications");

    private final String page;

    LocaleFormatter(String page) {
        this.page = page;
    }

    /**
     * The page's address under the service's base URL; a null locale gives the default one.
     */
    public String format(VisaLocale locale) {
        VisaLocale shown = locale != null ? locale : VisaLocale.getDefault();
        return CheckoutSettings.getEnvironmentConfig().getServicesBaseUrl() + "/legal/" + page + "?locale="
                + shown.getAbbreviation();
    }
}
