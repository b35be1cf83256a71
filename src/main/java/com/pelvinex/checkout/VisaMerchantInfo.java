/*
 * Holds a merchant's settings for a checkout as plain fields with getters and setters, plus nested
 * enums naming the card brands, shipping and billing countries and data level it can choose. The
 * three list setters copy the list they are given into a new ArrayList, so later changes to the
 * caller's list do not reach this object. The getters return the stored list itself. The static
 * isValid methods check a text code without building an enum value.
 */
package com.pelvinex.checkout;

import com.pelvinex.checkout.utils.Country;
import com.pelvinex.checkout.utils.VisaLocale;

import java.util.ArrayList;
import java.util.List;

/**
 * The merchant's side of a checkout: its keys, how it is shown, and which cards and regions it
 * accepts. Part of VisaPaymentInfo.
 */
public class VisaMerchantInfo {

    /**
     * Card brands a merchant can accept; the name is what the service is sent.
     */
    public enum AcceptedCardBrands {
        VISA, MASTERCARD, AMEX, DISCOVER, ELECTRON, ELO;

        /**
         * Compares each constant's name to brand ignoring case, so "visa" and "Visa" both return
         * true and "Maestro" returns false; a null brand matches nothing, because
         * equalsIgnoreCase(null) is false.
         */
        public static boolean isValidCardBrand(String brand) {
            for (AcceptedCardBrands value : values()) {
                if (value.name().equalsIgnoreCase(brand)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Countries a merchant ships to, by two-letter code.
     */
    public enum AcceptedShippingRegions {
        US, CA, AU, NZ, BR, CN, HK, GB, IE, FR, ES, ZA, AR, CL, CO, PE, MX, MY, SG, IN, PL, UA, AE, KW, QA, SA;

        /**
         * True exactly when Country.fromCountryCode finds a country for the code; the constants
         * listed above play no part in the check.
         */
        public static boolean isValidShippingRegion(String countryCode) {
            return Country.fromCountryCode(countryCode) != null;
        }
    }

    /**
     * Countries whose billing addresses a merchant accepts, by two-letter code.
     */
    public enum AcceptedBillingRegions {
        US, CA, AU, NZ, BR, CN, HK, GB, IE, FR, ES, ZA, AR, CL, CO, PE, MX, MY, SG, IN, PL, UA, AE, KW, QA, SA;

        /**
         * Uses the same test as isValidShippingRegion: true when Country.fromCountryCode returns a
         * non-null country for the code.
         */
        public static boolean isValidBillingRegion(String countryCode) {
            return Country.fromCountryCode(countryCode) != null;
        }
    }

    /**
     * How much of the user's data the merchant gets back.
     */
    public enum MerchantDataLevel {
        SUMMARY, FULL, NONE
    }

    private String merchantId;
    private String merchantApiKey;
    private String externalProfileId;
    private String displayName;
    private int logoResourceId;
    private MerchantDataLevel dataLevel;
    /**
     * These three lists stay null until their setter gets a non-null list; passing null to a
     * setter puts null back rather than an empty list.
     */
    private ArrayList<AcceptedCardBrands> acceptedCardBrands;
    private ArrayList<AcceptedShippingRegions> acceptedShippingRegions;
    private ArrayList<AcceptedBillingRegions> acceptedBillingRegions;
    private boolean enableTokenization;
    private boolean acceptCanadianVisaDebit;
    /**
     * Starts true, unlike the other flags, which start false, so enrollment stays allowed unless a
     * setter turns it off.
     */
    private boolean allowEnrollment = true;
    private boolean suppressDynamicButton;
    private VisaLocale preferredLocale;

    public String getMerchantId() {
        return merchantId;
    }

    public void setMerchantId(String merchantId) {
        this.merchantId = merchantId;
    }

    public String getMerchantApiKey() {
        return merchantApiKey;
    }

    public void setMerchantApiKey(String merchantApiKey) {
        this.merchantApiKey = merchantApiKey;
    }

    public String getExternalProfileId() {
        return externalProfileId;
    }

    public void setExternalProfileId(String externalProfileId) {
        this.externalProfileId = externalProfileId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /**
     * 0 when the merchant gave no logo.
     */
    public int getLogoResourceId() {
        return logoResourceId;
    }

    public void setLogoResourceId(int logoResourceId) {
        this.logoResourceId = logoResourceId;
    }

    public MerchantDataLevel getDataLevel() {
        return dataLevel;
    }

    public void setDataLevel(MerchantDataLevel dataLevel) {
        this.dataLevel = dataLevel;
    }

    /**
     * Returns the stored list, not a copy, so changes made through it alter this object; the
     * result is null if the list was never set.
     */
    public List<AcceptedCardBrands> getAcceptedCardBrands() {
        return acceptedCardBrands;
    }

    public void setAcceptedCardBrands(List<AcceptedCardBrands> acceptedCardBrands) {
        // Copies into a fresh ArrayList so this object owns its own list; a null argument stays
        // null.
        this.acceptedCardBrands = acceptedCardBrands == null ? null : new ArrayList<>(acceptedCardBrands);
    }

    public List<AcceptedShippingRegions> getAcceptedShippingRegions() {
        return acceptedShippingRegions;
    }

    public void setAcceptedShippingRegions(List<AcceptedShippingRegions> acceptedShippingRegions) {
        // Copies the same way as setAcceptedCardBrands, keeping null as null.
        this.acceptedShippingRegions = acceptedShippingRegions == null ? null : new ArrayList<>(acceptedShippingRegions);
    }

    public List<AcceptedBillingRegions> getAcceptedBillingRegions() {
        return acceptedBillingRegions;
    }

    public void setAcceptedBillingRegions(List<AcceptedBillingRegions> acceptedBillingRegions) {
        // Copies the same way as setAcceptedCardBrands, keeping null as null.
        this.acceptedBillingRegions = acceptedBillingRegions == null ? null : new ArrayList<>(acceptedBillingRegions);
    }

    public boolean isEnableTokenization() {
        return enableTokenization;
    }

    public void setEnableTokenization(boolean enableTokenization) {
        this.enableTokenization = enableTokenization;
    }

    public boolean shouldAcceptCanadianVisaDebit() {
        return acceptCanadianVisaDebit;
    }

    public void setAcceptCanadianVisaDebit(boolean acceptCanadianVisaDebit) {
        this.acceptCanadianVisaDebit = acceptCanadianVisaDebit;
    }

    /**
     * True unless the merchant turned sign-up off; a reference call id turns it off too.
     */
    public boolean isAllowEnrollment() {
        return allowEnrollment;
    }

    public void setAllowEnrollment(boolean allowEnrollment) {
        this.allowEnrollment = allowEnrollment;
    }

    public boolean isSuppressDynamicButton() {
        return suppressDynamicButton;
    }

    public void setSuppressDynamicButton(boolean suppressDynamicButton) {
        this.suppressDynamicButton = suppressDynamicButton;
    }

    public VisaLocale getPreferredLocale() {
        return preferredLocale;
    }

    public void setPreferredLocale(VisaLocale preferredLocale) {
        this.preferredLocale = preferredLocale;
    }
}
