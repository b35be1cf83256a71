/*
 * Mutable holder for one campaign event, made of private string fields with matching getters and
 * setters. Nothing is validated, so every field stays null until its setter is called, and each
 * setter overwrites its value without checks. No field depends on another: setting one never
 * changes the rest.
 */
package com.pelvinex.checkout.model.marketingservices;

import java.util.List;

/**
 * Holds the data of a campaign event.
 */

public class CampaignEventRequest {

    private String eventsRelationshipId;
    private String eventName;
    private String channel;
    private String flow;
    private String userAgent;
    private String caller;
    private String callerType;
    private String externalClientId;
    private String adAgency;
    private String languageCode;
    /**
     * redirectURL and url are separate fields with separate accessors; setting one leaves the
     * other unchanged.
     */
    private String redirectURL;
    private String url;
    private String country;
    /**
     * The ni-prefixed fields are independent strings; nothing here links them to the similarly
     * named fields above.
     */
    private String nicaller;
    private String niflow;
    private String niptf;
    private String nichn;
    private String nicmp;
    private String nicmpg;
    private String niplc;
    private String niseg;
    private String nisite;
    /**
     * Has no default, so getCampaignEventAttributes returns null until setCampaignEventAttributes
     * is called.
     */
    private List<CampaignEventAttributes> campaignEventAttributes;

    public String getEventsRelationshipId() {
        return eventsRelationshipId;
    }

    public void setEventsRelationshipId(String eventsRelationshipId) {
        this.eventsRelationshipId = eventsRelationshipId;
    }

    public String getEventName() {
        return eventName;
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public String getFlow() {
        return flow;
    }

    public void setFlow(String flow) {
        this.flow = flow;
    }

    public String getCaller() {
        return caller;
    }

    public void setCaller(String caller) {
        this.caller = caller;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public String getCallerType() {
        return callerType;
    }

    public void setCallerType(String callerType) {
        this.callerType = callerType;
    }

    public String getExternalClientId() {
        return externalClientId;
    }

    public void setExternalClientId(String externalClientId) {
        this.externalClientId = externalClientId;
    }

    public String getAdAgency() {
        return adAgency;
    }

    public void setAdAgency(String adAgency) {
        this.adAgency = adAgency;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getRedirectURL() {
        return redirectURL;
    }

    public void setRedirectURL(String redirectURL) {
        this.redirectURL = redirectURL;
    }

    public String getLanguageCode() {
        return languageCode;
    }

    public void setLanguageCode(String languageCode) {
        this.languageCode = languageCode;
    }

    public String getNiflow() {
        return niflow;
    }

    public void setNiflow(String niflow) {
        this.niflow = niflow;
    }

    public String getNicaller() {
        return nicaller;
    }

    public void setNicaller(String nicaller) {
        this.nicaller = nicaller;
    }

    public String getNiptf() {
        return niptf;
    }

    public void setNiptf(String niptf) {
        this.niptf = niptf;
    }

    public String getNicmp() {
        return nicmp;
    }

    public void setNicmp(String nicmp) {
        this.nicmp = nicmp;
    }

    public String getNichn() {
        return nichn;
    }

    public void setNichn(String nichn) {
        this.nichn = nichn;
    }

    public String getNicmpg() {
        return nicmpg;
    }

    public void setNicmpg(String nicmpg) {
        this.nicmpg = nicmpg;
    }

    public String getNiseg() {
        return niseg;
    }

    public void setNiseg(String niseg) {
        this.niseg = niseg;
    }

    public String getNisite() {
        return nisite;
    }

    public void setNisite(String nisite) {
        this.nisite = nisite;
    }

    public String getNiplc() {
        return niplc;
    }

    public void setNiplc(String niplc) {
        this.niplc = niplc;
    }

    /**
     * Returns the stored list itself, so changes a caller makes to it are seen by this request.
     */
    public List<CampaignEventAttributes> getCampaignEventAttributes() {
        return this.campaignEventAttributes;
    }

    /**
     * Stores the caller's list reference without copying, so later changes to that list show up
     * here; passing null clears it.
     */
    public void setCampaignEventAttributes(List<CampaignEventAttributes> campaignEventAttributes) {
        this.campaignEventAttributes = campaignEventAttributes;
    }

}
