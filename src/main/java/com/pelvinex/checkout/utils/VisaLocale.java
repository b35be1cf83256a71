/*
 * Pairs each served Country with a SupportedLanguage and converts between these pairs and
 * java.util.Locale. fromLocale and fromLanguageTag map a locale or tag to a pair. If the language
 * does not match they fall back to the country's first listed pair, and after that to ENGLISH_US.
 * toLocale and getAbbreviation go the other way, using the two-letter language code.
 * getSortedLocales orders the pairs by their names in the device's language.
 */
package com.pelvinex.checkout.utils;

import com.pelvinex.checkout.utils.strings.SupportedLanguage;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;

/**
 * The locales the checkout can be shown in: a country it serves and a language of that country.
 */
public enum VisaLocale {
    /**
     * The order of the constants matters: a locale whose language is not listed for its country
     * gets the country's first entry. For example, German in Canada gives ENGLISH_CANADA, because
     * it comes before FRENCH_CANADA.
     */
    ENGLISH_US(Country.UNITED_STATES, SupportedLanguage.ENGLISH),
    ENGLISH_CANADA(Country.CANADA, SupportedLanguage.ENGLISH),
    FRENCH_CANADA(Country.CANADA, SupportedLanguage.FRENCH),
    ENGLISH_AUSTRALIA(Country.AUSTRALIA, SupportedLanguage.ENGLISH),
    ENGLISH_NEW_ZEALAND(Country.NEW_ZEALAND, SupportedLanguage.ENGLISH),
    BRAZIL_PORTUGUESE(Country.BRAZIL, SupportedLanguage.PORTUGUESE),
    /**
     * Both Chinese entries have the language code zh, since getLanguageCode keeps the first two
     * characters of zh-CN and zh-TW. They differ only by country, so their abbreviations are zh_CN
     * and zh_HK.
     */
    CHINA_CHINESE(Country.CHINA, SupportedLanguage.CHINESE_SIMPLIFIED),
    HONGKONG_CHINESE(Country.HONG_KONG, SupportedLanguage.CHINESE_TRADITIONAL),
    ENGLISH_UK(Country.UNITED_KINGDOM, SupportedLanguage.ENGLISH),
    ENGLISH_IRELAND(Country.IRELAND, SupportedLanguage.ENGLISH),
    FRENCH_FRANCE(Country.FRANCE, SupportedLanguage.FRENCH),
    SPANISH_SPAIN(Country.SPAIN, SupportedLanguage.SPANISH),
    ENGLISH_SOUTH_AFRICA(Country.SOUTH_AFRICA, SupportedLanguage.ENGLISH),
    SPANISH_ARGENTINA(Country.ARGENTINA, SupportedLanguage.SPANISH),
    SPANISH_CHILE(Country.CHILE, SupportedLanguage.SPANISH),
    SPANISH_COLOMBIA(Country.COLOMBIA, SupportedLanguage.SPANISH),
    SPANISH_PERU(Country.PERU, SupportedLanguage.SPANISH),
    SPANISH_MEXICO(Country.MEXICO, SupportedLanguage.SPANISH),
    ENGLISH_MALAYSIA(Country.MALAYSIA, SupportedLanguage.ENGLISH),
    ENGLISH_SINGAPORE(Country.SINGAPORE, SupportedLanguage.ENGLISH),
    ENGLISH_INDIA(Country.INDIA, SupportedLanguage.ENGLISH),
    POLISH_POLAND(Country.POLAND, SupportedLanguage.POLISH),
    UKRAINIAN_UKRAINE(Country.UKRAINE, SupportedLanguage.UKRAINIAN),
    ARABIC_UAE(Country.UNITED_ARAB_EMIRATES, SupportedLanguage.ARABIC),
    ARABIC_KUWAIT(Country.KUWAIT, SupportedLanguage.ARABIC),
    ARABIC_QATAR(Country.QATAR, SupportedLanguage.ARABIC),
    ARABIC_SAUDI_ARABIA(Country.SAUDI_ARABIA, SupportedLanguage.ARABIC);

    private final Country country;
    private final SupportedLanguage language;

    VisaLocale(Country country, SupportedLanguage language) {
        this.country = country;
        this.language = language;
    }

    public Country getCountry() {
        return country;
    }

    public SupportedLanguage getLanguage() {
        return language;
    }

    public Locale toLocale() {
        // Built from the two-letter code, so CHINA_CHINESE gives Locale("zh", "CN").
        return new Locale(language.getLanguageCode(), country.getCode());
    }

    /**
     * Language and country joined by an underscore, as in en_US.
     */
    public String getAbbreviation() {
        return language.getLanguageCode() + "_" + country.getCode();
    }

    public static VisaLocale getDefault() {
        return ENGLISH_US;
    }

    /**
     * The locales in the order of their countries' names, then their languages'.
     */
    public static VisaLocale[] getSortedLocales() {
        // values() returns a new array on each call, so sorting it leaves the declared order that
        // fromLocale relies on unchanged.
        VisaLocale[] locales = values();
        Arrays.sort(locales, new Comparator<VisaLocale>() {
            @Override
            public int compare(VisaLocale a, VisaLocale b) {
                // Display names depend on the device's language, so the order changes with it.
                // String.compareTo compares UTF-16 code units, not collation. Ties on country,
                // such as Canada's two entries, are broken by the language's display name.
                int byCountry = a.country.getDisplayName().compareTo(b.country.getDisplayName());
                return byCountry != 0 ? byCountry : a.toLocale().getDisplayLanguage().compareTo(b.toLocale().getDisplayLanguage());
            }
        });
        return locales;
    }

    /**
     * The locale of the same language and country; failing that, the first one of the country;
     * failing that, the default.
     */
    public static VisaLocale fromLocale(Locale locale) {
        // Holds the first entry whose country matches, kept in case no entry also matches the
        // language.
        VisaLocale sameCountry = null;
        if (locale != null) {
            for (VisaLocale visaLocale : values()) {
                // A locale with no country has getCountry() equal to "", which matches no entry.
                // So Locale("fr") alone falls through to ENGLISH_US.
                if (visaLocale.country.getCode().equalsIgnoreCase(locale.getCountry())) {
                    if (visaLocale.language.getLanguageCode().equalsIgnoreCase(locale.getLanguage())) {
                        return visaLocale;
                    }
                    if (sameCountry == null) {
                        sameCountry = visaLocale;
                    }
                }
            }
        }
        return sameCountry != null ? sameCountry : getDefault();
    }

    /**
     * Takes a tag such as en-US or en_US.
     */
    public static VisaLocale fromLanguageTag(String tag) {
        // Underscores become hyphens because forLanguageTag reads hyphen-separated tags; for
        // example, fr_CA becomes fr-CA, which gives FRENCH_CANADA. A null tag throws
        // NullPointerException at replace.
        return fromLocale(Locale.forLanguageTag(tag.replace('_', '-')));
    }
}
