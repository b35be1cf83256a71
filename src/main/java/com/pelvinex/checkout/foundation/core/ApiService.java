package com.pelvinex.checkout.foundation.core;

import android.content.Context;
import android.text.TextUtils;

import com.pelvinex.checkout.config.CheckoutInitializer;
import com.pelvinex.checkout.event.VTokenUpdatedEvent;
import com.pelvinex.checkout.utils.CheckoutSettings;
import com.squareup.picasso.Picasso;

import java.util.List;

import de.greenrobot.event.EventBus;
import retrofit.Endpoint;
import retrofit.RestAdapter;
import retrofit.client.Header;

/**
 * The checkout service client: one Retrofit adapter over VisaCheckoutEndpoints, built on first use
 * and dropped by reset(). The base URL is read from the environment config at each request, so the
 * adapter follows a config set after it was built.
 */
public enum ApiService {
    INSTANCE;

    // The response header that carries the session token, as VisaCheckoutEndpoints sends it.
    private static final String TOKEN_HEADER = "v-token";

    private VisaCheckoutEndpoints service;

    public synchronized VisaCheckoutEndpoints getService() {
        if (service == null) {
            service = new RestAdapter.Builder()
                    .setEndpoint(new Endpoint() {
                        @Override
                        public String getUrl() {
                            return CheckoutSettings.getEnvironmentConfig().getServicesBaseUrl();
                        }

                        @Override
                        public String getName() {
                            return "checkout";
                        }
                    })
                    .setClient(new TimeoutOkClient())
                    .setErrorHandler(new VisaErrorHandler())
                    .setRequestInterceptor(new AuthHeaderInterceptor())
                    .build()
                    .create(VisaCheckoutEndpoints.class);
        }
        return service;
    }

    public Picasso getImageLoader(Context context) {
        return Picasso.with(context.getApplicationContext());
    }

    public synchronized void reset() {
        service = null;
    }

    /**
     * Keeps a session token sent back with a response. A token that differs from the held one
     * replaces it and is announced with a VTokenUpdatedEvent.
     */
    public static void storeHeaders(List<Header> headers) {
        if (headers == null) {
            return;
        }
        for (Header header : headers) {
            if (TOKEN_HEADER.equalsIgnoreCase(header.getName()) && !TextUtils.isEmpty(header.getValue())
                    && !header.getValue().equals(CheckoutInitializer.getToken())) {
                CheckoutInitializer.setToken(header.getValue());
                EventBus.getDefault().post(new VTokenUpdatedEvent());
            }
        }
    }
}
