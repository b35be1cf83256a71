// Stand-in for the Facebook SDK's graph request (sign-in service, plain stand-in): there is no social graph here, so
// the stand-in user's "/me" is its id and name and any list edge (such as "/me/friends") is empty; answers arrive on
// the main looper.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;

public class GraphRequest {
    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    private final AccessToken m_Token;
    private final String m_GraphPath;
    private final Callback m_Callback;

    public GraphRequest(AccessToken token, String graphPath, Bundle parameters, HttpMethod method, Callback callback) {
        m_Token = token;
        m_GraphPath = graphPath;
        m_Callback = callback;
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                JSONObject body = new JSONObject();
                try {
                    if ("/me".equals(m_GraphPath)) {
                        Profile p = Profile.getCurrentProfile();
                        body.put("id", m_Token.getUserId());
                        body.put("name", p != null ? p.getName() : null);
                    } else {
                        body.put("data", new JSONArray());
                    }
                } catch (Exception e) {
                    throw new FacebookException(e.toString());
                }
                if (m_Callback != null) m_Callback.onCompleted(new GraphResponse(body));
            }
        });
    }
}
