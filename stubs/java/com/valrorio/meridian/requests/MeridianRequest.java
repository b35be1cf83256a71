// Stand-in for the indoor-maps SDK's request base: a request sent to the venue server, answered through its listeners.
package com.valrorio.meridian.requests;

public abstract class MeridianRequest {
    public interface Listener<T> {
        void onResponse(T response);
    }

    public interface ErrorListener {
        void onError(Throwable error);
    }

    public abstract void sendRequest();
}
