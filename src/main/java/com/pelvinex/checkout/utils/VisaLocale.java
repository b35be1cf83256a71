package com.pelvinex.checkout.utils;

import com.pelvinex.checkout.utils.strings.SupportedLanguage;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;

/**
 * The locales the checkout can be shown in: a country it serves and a language of that country.
 */
public enum VisaLocale {
    ENGLISH_US(CardBrand2.UNITED_STATES, SupportedLanguage.ENGLISH),
    ENGLISH_CANADA(CardBrand2.CANADA, SupportedLanguage.ENGLISH),
    FRENCH_CANADA(CardBrand2.CANADA, SupportedLanguage.FRENCH),
    ENGLISH_AUSTRALIA(CardBrand2.AUSTRALIA, SupportedLanguage.ENGLISH),
    ENGLISH_NEW_ZEALAND(CardBrand2.NEW_ZEALAND, SupportedLanguage.ENGLISH),
    BRAZIL_PORTUGUESE(CardBrand2.BRAZIL, SupportedLanguage.PORTUGUESE),
    CHINA_CHINESE(CardBrand2.CHINA, SupportedLanguage.CHINESE_SIMPLIFIED),
    HONGKONG_CHINESE(CardBrand2.HONG_KONG, SupportedLanguage.CHINESE_TRADITIONAL),
    ENGLISH_UK(CardBrand2.UNITED_KINGDOM, SupportedLanguage.ENGLISH),
    ENGLISH_IRELAND(CardBrand2.IRELAND, SupportedLanguage.ENGLISH),
    FRENCH_FRANCE(CardBrand2.FRANCE, SupportedLanguage.FRENCH),
    SPANISH_SPAIN(CardBrand2.SPAIN, SupportedLanguage.SPANISH),
    ENGLISH_SOUTH_AFRICA(CardBrand2.SOUTH_AFRICA, SupportedLanguage.ENGLISH),
    SPANISH_ARGENTINA(CardBrand2.ARGENTINA, SupportedLanguage.SPANISH),
    SPANISH_CHILE(CardBrand2.CHILE, SupportedLanguage.SPANISH),
    SPANISH_COLOMBIA(CardBrand2.COLOMBIA, SupportedLanguage.SPANISH),
    SPANISH_PERU(CardBrand2.PERU, SupportedLanguage.SPANISH),
    SPANISH_MEXICO(CardBrand2.MEXICO, SupportedLanguage.SPANISH),
    ENGLISH_MALAYSIA(CardBrand2.MALAYSIA, SupportedLanguage.ENGLISH),
    ENGLISH_SINGAPORE(CardBrand2.SINGAPORE, SupportedLanguage.ENGLISH),
    ENGLISH_INDIA(CardBrand2.INDIA, SupportedLanguage.ENGLISH),
    POLISH_POLAND(CardBrand2.POLAND, SupportedLanguage.POLISH),
    UKRAINIAN_UKRAINE(CardBrand2.UKRAINE, SupportedLanguage.UKRAINIAN),
    ARABIC_UAE(CardBrand2.UNITED_ARAB_EMIRATES, SupportedLanguage.ARABIC),
    ARABIC_KUWAIT(CardBrand2.KUWAIT, SupportedLanguage.ARABIC),
    ARABIC_QATAR(CardBrand2.QATAR, SupportedLanguage.ARABIC),
    ARABIC_SAUDI_ARABIA(CardBrand2.SAUDI_ARABIA, SupportedLanguage.ARABIC);

    private final CardBrand2 country;
    private final SupportedLanguage language;

    VisaLocale(CardBrand2 country, SupportedLanguage language) {
        this.country = country;
        this.language = language;
    }

    public CardBrand2 getCountry() {
        return country;
    }

    public SupportedLanguage getLanguage() {
        return language;
    }

    public Locale toLocale() {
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
        VisaLocale[] locales = values();
        Arrays.sort(locales, new Comparator<VisaLocale>() {
            @Override
            public int compare(VisaLocale a, VisaLocale b) {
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
        VisaLocale sameCountry = null;
        if (locale != null) {
            for (VisaLocale visaLocale : values()) {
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
        return fromLocale(Locale.forLanguageTag(tag.replace('_', '-')));
    }
}
