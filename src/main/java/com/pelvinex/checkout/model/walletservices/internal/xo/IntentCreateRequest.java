/*
 * Carries what a payment intent is opened with: the order amounts as decimal text, order and call
 * references, custom key-value data, the event source and channel, and the merchant's constraints.
 * Every field is write-only through setters. Values are held as given, with no parsing and no
 * check that the parts add up to total.
 */
package com.pelvinex.checkout.model.walletservices.internal.xo;

import com.pelvinex.checkout.model.api.dd.Channel;
import com.pelvinex.checkout.model.api.dd.EventSource;
import com.pelvinex.checkout.model.walletservices.external.common.MerchantIntentConfig;

import java.util.Map;

/**
 * Opens a payment intent: the order's amounts and references as the merchant gave them, and the
 * merchant's constraints. Amounts are decimal text in currencyCode.
 */
public class IntentCreateRequest {

	/**
	 * Applies to every amount field. For example, total "12.50" with currencyCode "USD" means
	 * twelve dollars fifty.
	 */
	private String currencyCode;
	private String subtotal;
	private String shippingHandling;
	private String tax;
	private String discount;
	private String giftWrap;
	private String misc;
	/**
	 * Kept as text, so "10.00" goes out exactly as written, with no rounding through a double.
	 */
	private String total;
	private String description;
	private String orderId;
	private String referenceCallId;
	private String externalClientId;
	private String merchantRequestId;
	private String sourceId;
	private String promoCode;
	private String buttonAction;
	/**
	 * The setter keeps the caller's map itself, so later changes to that map show up in this
	 * request.
	 */
	private Map<String, String> customData;
	/**
	 * PAYMENT_BUTTON or LightboxTW, per EventSource.
	 */
	private EventSource eventSource;
	private Channel channel;
	/**
	 * Typed as MerchantIntentConfig, so a MerchantConfig, which extends it, can be passed as well.
	 */
	private MerchantIntentConfig merchantConfig;

	public void setCurrencyCode(String currencyCode) {
		this.currencyCode = currencyCode;
	}

	public void setSubtotal(String subtotal) {
		this.subtotal = subtotal;
	}

	public void setShippingHandling(String shippingHandling) {
		this.shippingHandling = shippingHandling;
	}

	public void setTax(String tax) {
		this.tax = tax;
	}

	public void setDiscount(String discount) {
		this.discount = discount;
	}

	public void setGiftWrap(String giftWrap) {
		this.giftWrap = giftWrap;
	}

	public void setMisc(String misc) {
		this.misc = misc;
	}

	public void setTotal(String total) {
		this.total = total;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	public void setReferenceCallId(String referenceCallId) {
		this.referenceCallId = referenceCallId;
	}

	public void setExternalClientId(String externalClientId) {
		this.externalClientId = externalClientId;
	}

	public void setMerchantRequestId(String merchantRequestId) {
		this.merchantRequestId = merchantRequestId;
	}

	public void setSourceId(String sourceId) {
		this.sourceId = sourceId;
	}

	public void setPromoCode(String promoCode) {
		this.promoCode = promoCode;
	}

	public void setButtonAction(String buttonAction) {
		this.buttonAction = buttonAction;
	}

	public void setCustomData(Map<String, String> customData) {
		this.customData = customData;
	}

	public void setEventSource(EventSource eventSource) {
		this.eventSource = eventSource;
	}

	public void setChannel(Channel channel) {
		this.channel = channel;
	}

	public void setMerchantConfig(MerchantIntentConfig merchantConfig) {
		this.merchantConfig = merchantConfig;
	}
}
