package com.pelvinex.checkout.session;

import android.net.Uri;
import android.text.TextUtils;

import com.pelvinex.checkout.config.CheckoutInitializer;
import com.pelvinex.checkout.foundation.core.ApiService;
import com.pelvinex.checkout.foundation.core.ResponseHeaderCallback;
import com.pelvinex.checkout.model.AuthenticatedUserFlowData;
import com.pelvinex.checkout.model.api.dd.Channel;
import com.pelvinex.checkout.model.marketingservices.CampaignEventRequest;
import com.pelvinex.checkout.model.walletservices.external.common.Response;
import com.pelvinex.checkout.utils.VisaLocale;

import java.util.ArrayList;
import java.util.List;

/**
 * Reports the user's steps through checkout to the merchant's marketing campaign: the steps are
 * recorded as they happen and sent once the review screen is reached. The campaign is the last
 * path segment of the customization URL the merchant set; without one nothing is sent.
 */
public final class ActionTracker {

    public enum AuthState {
        SIGNED_UP, SIGNED_IN, PAYMENT_INSTRUMENT_ADDED, INTENT_CREATED, INTENT_UPDATED
    }

    private static ActionTracker instance;

    private String customizationUrl;
    private final List<CampaignEventRequest> recorded = new ArrayList<>();

    public static synchronized ActionTracker getInstance() {
        if (instance == null) {
            instance = new ActionTracker();
        }
        return instance;
    }

    public synchronized void setCustomizationUrl(String customizationUrl) {
        this.customizationUrl = customizationUrl;
    }

    /**
     * Records a step with the ids of what it made or changed; empty ids are left out.
     */
    public synchronized void track(AuthState state, String... ids) {
        List<String> related = new ArrayList<>();
        for (String id : ids) {
            if (!TextUtils.isEmpty(id)) {
                related.add(id);
            }
        }
        VisaLocale locale = AuthenticatedUserFlowData.getInstance().getVisaLocale();
        CampaignEventRequest event = new CampaignEventRequest();
        event.setEventName(state.name());
        event.setEventsRelationshipId(TextUtils.join(",", related));
        event.setChannel(Channel.MobileSdk.name());
        event.setFlow(AuthenticatedUserFlowData.getInstance().getSdkLaunchMode().name());
        if (locale != null) {
            event.setLanguageCode(locale.getLanguage().getLanguageCode());
            event.setCountry(locale.getCountry().getCode());
        }
        event.setUserAgent(System.getProperty("http.agent"));
        recorded.add(event);
    }

    /**
     * Sends the steps recorded so far.
     */
    public synchronized void track() {
        String campaign = TextUtils.isEmpty(customizationUrl) ? null : Uri.parse(customizationUrl).getLastPathSegment();
        if (campaign != null) {
            for (CampaignEventRequest event : recorded) {
                event.setUrl(customizationUrl);
                ApiService.INSTANCE.getService().sendCampaignEvent(campaign, CheckoutInitializer.getToken(),
                        event.getUserAgent(), event, new ResponseHeaderCallback<Response>() {
                        });
            }
        }
        recorded.clear();
    }
}
