package com.pelvinex.checkout.fragment;

/**
 * What an analytics event or log line is about: the screen or flow (VisaFlowType, VisaFlow) or the
 * source of an event. The constants here are the ones named through this type.
 */
public interface ButtonStyle {

    ButtonStyle DEFAULT = VisaFlowType.DEFAULT;
    ButtonStyle NONE = VisaFlowType.NONE;
    ButtonStyle AUTHENTICATED = VisaFlowType.AUTHENTICATED;
    ButtonStyle GUEST = VisaFlowType.GUEST;
    ButtonStyle PRIMARY = VisaFlowType.PRIMARY;
    ButtonStyle SESSION_EXPIRED = VisaFlowType.SESSION_EXPIRED;
    ButtonStyle TERMS_UPDATE = VisaFlowType.TERMS_UPDATE;
    ButtonStyle DELETE_PAYMENT = VisaFlowType.DELETE_PAYMENT;
    ButtonStyle DELETE_ADDRESS = VisaFlowType.DELETE_ADDRESS;

    /**
     * The label sent with analytics. Abstract rather than a default method, so that initializing an
     * implementing enum does not initialize this interface (whose constants read that enum) first.
     */
    String getName();
}
