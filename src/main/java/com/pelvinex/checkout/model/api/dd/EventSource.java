package com.pelvinex.checkout.model.api.dd;

public enum EventSource {
    LightboxTW
}
