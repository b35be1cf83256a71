package com.pelvinex.checkout.fragment;

/**
 * What an analytics event or log line is about: the screen or flow (VisaFlowType, VisaFlow) or the
 * source of an event. The constants here are the ones named through this type.
 */
public interface AnalyticsSubject {

    AnalyticsSubject DEFAULT = VisaFlowType.DEFAULT;
    AnalyticsSubject NONE = VisaFlowType.NONE;
    AnalyticsSubject AUTHENTICATED = VisaFlowType.AUTHENTICATED;
    AnalyticsSubject GUEST = VisaFlowType.GUEST;
    AnalyticsSubject PRIMARY = VisaFlowType.PRIMARY;
    AnalyticsSubject SESSION_EXPIRED = VisaFlowType.SESSION_EXPIRED;
    AnalyticsSubject TERMS_UPDATE = VisaFlowType.TERMS_UPDATE;
    AnalyticsSubject DELETE_PAYMENT = VisaFlowType.DELETE_PAYMENT;
    AnalyticsSubject DELETE_ADDRESS = VisaFlowType.DELETE_ADDRESS;

    /**
     * The label sent with analytics. Abstract rather than a default method, so that initializing an
     * implementing enum does not initialize this interface (whose constants read that enum) first.
     */
    String getName();
}
