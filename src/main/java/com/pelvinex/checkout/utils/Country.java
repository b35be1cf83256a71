package com.pelvinex.checkout.utils;

import java.util.Locale;

/**
 * The countries the checkout serves, with their dialing codes. The North American ones format
 * phone numbers the NANP way and Australia in digit groups; addresses can be looked up for the
 * four with place suggestions.
 */
public enum Country {
    UNITED_STATES("US", "1"),
    CANADA("CA", "1"),
    AUSTRALIA("AU", "61"),
    NEW_ZEALAND("NZ", "64"),
    BRAZIL("BR", "55"),
    CHINA("CN", "86"),
    HONG_KONG("HK", "852"),
    UNITED_KINGDOM("GB", "44"),
    IRELAND("IE", "353"),
    FRANCE("FR", "33"),
    SPAIN("ES", "34"),
    SOUTH_AFRICA("ZA", "27"),
    ARGENTINA("AR", "54"),
    CHILE("CL", "56"),
    COLOMBIA("CO", "57"),
    PERU("PE", "51"),
    MEXICO("MX", "52"),
    MALAYSIA("MY", "60"),
    SINGAPORE("SG", "65"),
    INDIA("IN", "91"),
    POLAND("PL", "48"),
    UKRAINE("UA", "380"),
    UNITED_ARAB_EMIRATES("AE", "971"),
    KUWAIT("KW", "965"),
    QATAR("QA", "974"),
    SAUDI_ARABIA("SA", "966");

    private final String code;
    public final String dialingCode;

    Country(String code, String dialingCode) {
        this.code = code;
        this.dialingCode = dialingCode;
    }

    /**
     * The two-letter country code.
     */
    public String getCode() {
        return code;
    }

    /**
     * The country's name in the device's language.
     */
    public String getDisplayName() {
        return new Locale("", code).getDisplayCountry();
    }

    /**
     * Null for a code the checkout does not serve; the case of the code does not matter.
     */
    public static Country fromCountryCode(String countryCode) {
        for (Country country : values()) {
            if (country.code.equalsIgnoreCase(countryCode)) {
                return country;
            }
        }
        return null;
    }

    public static String[] getAllowedCodes() {
        Country[] countries = values();
        String[] codes = new String[countries.length];
        for (int i = 0; i < countries.length; i++) {
            codes[i] = countries[i].code;
        }
        return codes;
    }
}
