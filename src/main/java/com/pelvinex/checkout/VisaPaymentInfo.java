/*
 * Carries one purchase as mutable fields: a currency code, optional BigDecimal amounts, order and
 * request ids, review-screen options, custom key-value data, the 3-D Secure setup, and the nested
 * merchant and user objects. Nothing here checks or sums the amounts, so total need not equal
 * subtotal plus the other parts, and each amount stays null until set. Two fields start with
 * values: the shipping address is used, and the review button continues rather than pays, unless
 * the caller changes them.
 */
package com.pelvinex.checkout;

import com.pelvinex.checkout.model.walletservices.external.common.ThreeDSSetup;

import java.math.BigDecimal;
import java.util.Map;

/**
 * One purchase as the caller describes it to checkoutWithPayment: amounts, ids and the merchant
 * and user info. Amounts are sent as their plain text; null ones are left out.
 */
public class VisaPaymentInfo {

    /**
     * What the review screen's button does: pay at once, or continue back to the caller.
     */
    public enum UserReviewAction {
        /**
         * Each constant keeps a capitalized display name that differs from name(): PAY gives "Pay"
         * through getName but "PAY" through name().
         */
        PAY("Pay"), CONTINUE("Continue");

        private final String name;

        UserReviewAction(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    private String currency;
    /**
     * Amount fields are null until set, and BigDecimal keeps the scale the caller gave, so new
     * BigDecimal("10.50") stays 10.50 rather than becoming 10.5.
     */
    private BigDecimal total;
    private BigDecimal subtotal;
    private BigDecimal shippingHandling;
    private BigDecimal tax;
    private BigDecimal discount;
    private BigDecimal giftWrap;
    private BigDecimal misc;
    private String description;
    private String orderId;
    private String referenceCallId;
    private String externalClientId;
    private String merchantRequestId;
    private String sourceId;
    private String promoCode;
    private String reviewMessage;
    /**
     * Starts true, so the shipping address is used unless the caller sets it to false.
     */
    private boolean usingShippingAddress = true;
    private boolean disableFBAppEvents;
    /**
     * Defaults to CONTINUE; the setter checks nothing, so passing null stores null.
     */
    private UserReviewAction userReviewAction = UserReviewAction.CONTINUE;
    /**
     * The setter stores the map as given without copying it, so changes the caller makes to it
     * later show through here.
     */
    private Map<String, String> customData;
    private ThreeDSSetup threeDSSetup;
    /**
     * Both nested objects are kept by reference, so changes made to them after they are set reach
     * this payment info too.
     */
    private VisaMerchantInfo visaMerchantInfo;
    private VisaUserInfo visaUserInfo;

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public BigDecimal getTotal() {
        return total;
    }

    public void setTotal(BigDecimal total) {
        this.total = total;
    }

    public BigDecimal getSubtotal() {
        return subtotal;
    }

    public void setSubtotal(BigDecimal subtotal) {
        this.subtotal = subtotal;
    }

    public BigDecimal getShippingHandling() {
        return shippingHandling;
    }

    public void setShippingHandling(BigDecimal shippingHandling) {
        this.shippingHandling = shippingHandling;
    }

    public BigDecimal getTax() {
        return tax;
    }

    public void setTax(BigDecimal tax) {
        this.tax = tax;
    }

    public BigDecimal getDiscount() {
        return discount;
    }

    public void setDiscount(BigDecimal discount) {
        this.discount = discount;
    }

    public BigDecimal getGiftWrap() {
        return giftWrap;
    }

    public void setGiftWrap(BigDecimal giftWrap) {
        this.giftWrap = giftWrap;
    }

    public BigDecimal getMisc() {
        return misc;
    }

    public void setMisc(BigDecimal misc) {
        this.misc = misc;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    /**
     * A non-empty reference call id turns enrollment off.
     */
    public String getReferenceCallId() {
        return referenceCallId;
    }

    public void setReferenceCallId(String referenceCallId) {
        this.referenceCallId = referenceCallId;
    }

    public String getExternalClientId() {
        return externalClientId;
    }

    public void setExternalClientId(String externalClientId) {
        this.externalClientId = externalClientId;
    }

    public String getMerchantRequestId() {
        return merchantRequestId;
    }

    public void setMerchantRequestId(String merchantRequestId) {
        this.merchantRequestId = merchantRequestId;
    }

    public String getSourceId() {
        return sourceId;
    }

    public void setSourceId(String sourceId) {
        this.sourceId = sourceId;
    }

    public String getPromoCode() {
        return promoCode;
    }

    public void setPromoCode(String promoCode) {
        this.promoCode = promoCode;
    }

    public String getReviewMessage() {
        return reviewMessage;
    }

    public void setReviewMessage(String reviewMessage) {
        this.reviewMessage = reviewMessage;
    }

    public boolean isUsingShippingAddress() {
        return usingShippingAddress;
    }

    public void setUsingShippingAddress(boolean usingShippingAddress) {
        this.usingShippingAddress = usingShippingAddress;
    }

    /**
     * True when the review screen is to log no app events.
     */
    public boolean isDisableFBAppEvents() {
        return disableFBAppEvents;
    }

    public void setDisableFBAppEvents(boolean disableFBAppEvents) {
        this.disableFBAppEvents = disableFBAppEvents;
    }

    public UserReviewAction getUserReviewAction() {
        return userReviewAction;
    }

    public void setUserReviewAction(UserReviewAction userReviewAction) {
        this.userReviewAction = userReviewAction;
    }

    public Map<String, String> getCustomData() {
        return customData;
    }

    public void setCustomData(Map<String, String> customData) {
        this.customData = customData;
    }

    public ThreeDSSetup getThreeDSSetup() {
        return threeDSSetup;
    }

    public void setThreeDSSetup(ThreeDSSetup threeDSSetup) {
        this.threeDSSetup = threeDSSetup;
    }

    public VisaMerchantInfo getVisaMerchantInfo() {
        return visaMerchantInfo;
    }

    public void setVisaMerchantInfo(VisaMerchantInfo visaMerchantInfo) {
        this.visaMerchantInfo = visaMerchantInfo;
    }

    public VisaUserInfo getVisaUserInfo() {
        return visaUserInfo;
    }

    public void setVisaUserInfo(VisaUserInfo visaUserInfo) {
        this.visaUserInfo = visaUserInfo;
    }
}
