package com.pelvinex.checkout.utils.strings;

/**
 * The languages the checkout is shown in, by their language tag.
 */
public enum SupportedLanguage {
    ENGLISH("en"),
    FRENCH("fr"),
    SPANISH("es"),
    PORTUGUESE("pt"),
    CHINESE_SIMPLIFIED("zh-CN"),
    CHINESE_TRADITIONAL("zh-TW"),
    POLISH("pl"),
    UKRAINIAN("uk"),
    ARABIC("ar");

    private final String localeCode;

    SupportedLanguage(String localeCode) {
        this.localeCode = localeCode;
    }

    /**
     * The language tag, as web services take it.
     */
    public String getLocaleCode() {
        return localeCode;
    }

    /**
     * The two-letter language code.
     */
    public String getLanguageCode() {
        return localeCode.substring(0, 2);
    }
}
