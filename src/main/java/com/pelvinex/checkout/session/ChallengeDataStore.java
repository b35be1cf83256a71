package com.pelvinex.checkout.session;

import com.pelvinex.checkout.bus.EventBusHolder;
import com.pelvinex.checkout.event.SignInModalEvent;
import com.pelvinex.checkout.model.api.LoginResponse;

/**
 * Holds the service's last answer to a sign-in or token step, whose challenge and terms the
 * following screens read. Also hands on the requests that need the user to sign in again first.
 */
public final class ChallengeDataStore extends SdkComponent {

    private static ChallengeDataStore instance;
    private static volatile LoginResponse data;

    public static ChallengeDataStore getInstance() {
        if (instance == null) {
            instance = new ChallengeDataStore();
        }
        return instance;
    }

    public static void store(LoginResponse loginResponse) {
        data = loginResponse;
    }

    public static void clear() {
        data = null;
    }

    /**
     * The last answer kept, or null.
     */
    public LoginResponse getData() {
        return data;
    }

    /**
     * Asks the host for the sign-in modal; the event's type says which action waits on it.
     */
    public void publish(SignInModalEvent event) {
        EventBusHolder.INSTANCE.post(event);
    }

    @Override
    public void release() {
        clear();
    }
}
