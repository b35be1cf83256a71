package com.pelvinex.checkout.model.marketingservices;

/**
 * An attribute of a campaign event.
 */
public class CampaignEventAttributes {
}
