package com.pelvinex.checkout.utils;

/**
 * The caller's settings for the checkout service: where it is, and the merchant's key and profile.
 * A config with no base URL is replaced by the SANDBOX preset when the SDK initializes.
 */
public class VisaEnvironmentConfig {

    public static final VisaEnvironmentConfig SANDBOX = new VisaEnvironmentConfig("https://sandbox.checkout.example");
    public static final VisaEnvironmentConfig PRODUCTION = new VisaEnvironmentConfig("https://checkout.example");

    private String servicesBaseUrl;
    private String merchantApiKey;
    private String merchantProfileName;
    private int visaCheckoutRequestCode;

    public VisaEnvironmentConfig() {
    }

    private VisaEnvironmentConfig(String servicesBaseUrl) {
        this.servicesBaseUrl = servicesBaseUrl;
    }

    /**
     * The checkout service's base URL, with no trailing slash; every service path is added to it.
     */
    public String getServicesBaseUrl() {
        return servicesBaseUrl;
    }

    public void setServicesBaseUrl(String servicesBaseUrl) {
        this.servicesBaseUrl = servicesBaseUrl;
    }

    public String getMerchantApiKey() {
        return merchantApiKey;
    }

    public void setMerchantApiKey(String merchantApiKey) {
        this.merchantApiKey = merchantApiKey;
    }

    public String getMerchantProfileName() {
        return merchantProfileName;
    }

    public void setMerchantProfileName(String merchantProfileName) {
        this.merchantProfileName = merchantProfileName;
    }

    public int getVisaCheckoutRequestCode() {
        return visaCheckoutRequestCode;
    }

    public void setVisaCheckoutRequestCode(int visaCheckoutRequestCode) {
        this.visaCheckoutRequestCode = visaCheckoutRequestCode;
    }
}
