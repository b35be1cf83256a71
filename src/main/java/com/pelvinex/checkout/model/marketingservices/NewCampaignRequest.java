package com.pelvinex.checkout.model.marketingservices;

/**
 * Opens a marketing campaign.
 */
public class NewCampaignRequest {
}
