/*
 * Gathers the purpose, sub-context, forgot-password step, channel, event source, device profile
 * session and merchant key that go with enrollment, sign-in and password-reset requests. Every
 * field is write-only here.
 */
package com.pelvinex.checkout.model.api.dd;

/**
 * Where a risk-checked request comes from: its purpose, the channel, the device profile session
 * and the merchant.
 */
public class RequestContext {

    private ContextTypeEnum context;
    private SubContextTypeEnum subContext;
    /**
     * Password or Verify; stays null unless setEventSubType is called.
     */
    private RiskEventSubTypeEnum eventSubType;
    private Channel channel;
    private EventSource eventSource;
    private String dfpSessionId;
    /**
     * Like every field here, it is null until its setter runs.
     */
    private String merchantApiKey;

    public void setContext(ContextTypeEnum context) {
        this.context = context;
    }

    public void setSubContext(SubContextTypeEnum subContext) {
        this.subContext = subContext;
    }

    public void setEventSubType(RiskEventSubTypeEnum eventSubType) {
        this.eventSubType = eventSubType;
    }

    public void setChannel(Channel channel) {
        this.channel = channel;
    }

    public void setEventSource(EventSource eventSource) {
        this.eventSource = eventSource;
    }

    public void setDfpSessionId(String dfpSessionId) {
        this.dfpSessionId = dfpSessionId;
    }

    public void setMerchantApiKey(String merchantApiKey) {
        this.merchantApiKey = merchantApiKey;
    }
}
