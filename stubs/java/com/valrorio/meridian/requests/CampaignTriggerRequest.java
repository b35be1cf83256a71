// Stand-in for the indoor-maps SDK's campaign trigger request: POSTs {"device_id", "broadcaster_id", "access_token"} to
// {APIBaseUri}/api/campaigns/{campaign id}/trigger?appid={app id} on the venue server; the reply is a JSON object.
package com.valrorio.meridian.requests;

import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.internal.Venue;

import org.json.JSONObject;

public class CampaignTriggerRequest extends MeridianRequest {
    public static class Builder {
        private String m_AccessToken, m_AppId, m_BroadcasterId, m_CampaignId, m_DeviceId;
        private Listener<JSONObject> m_Listener;
        private ErrorListener m_ErrorListener;

        public Builder setAccessToken(String accessToken) { m_AccessToken = accessToken; return this; }
        public Builder setAppId(String appId) { m_AppId = appId; return this; }
        public Builder setBroadcasterId(String broadcasterId) { m_BroadcasterId = broadcasterId; return this; }
        public Builder setCampaignId(String campaignId) { m_CampaignId = campaignId; return this; }
        public Builder setDeviceId(String deviceId) { m_DeviceId = deviceId; return this; }
        public Builder setListener(Listener<JSONObject> listener) { m_Listener = listener; return this; }
        public Builder setErrorListener(ErrorListener errorListener) { m_ErrorListener = errorListener; return this; }

        public CampaignTriggerRequest build() {
            return new CampaignTriggerRequest(this);
        }
    }

    private final Builder m_Builder;

    private CampaignTriggerRequest(Builder builder) {
        m_Builder = builder;
    }

    @Override
    public void sendRequest() {
        final Builder b = m_Builder;
        try {
            JSONObject body = new JSONObject();
            body.put("device_id", b.m_DeviceId);
            body.put("broadcaster_id", b.m_BroadcasterId);
            body.put("access_token", b.m_AccessToken);
            String url = Venue.url("api/campaigns/" + android.net.Uri.encode(b.m_CampaignId) + "/trigger", new EditorKey(b.m_AppId));
            Venue.send("POST", url, body.toString(), new Venue.Answer<String>() {
                @Override
                public void onAnswer(String reply) {
                    try {
                        JSONObject o = new JSONObject(reply);
                        if (b.m_Listener != null) b.m_Listener.onResponse(o);
                    } catch (Exception e) {
                        onError(e);
                    }
                }

                @Override
                public void onError(Throwable error) {
                    if (b.m_ErrorListener != null) b.m_ErrorListener.onError(error);
                }
            });
        } catch (Exception e) {
            if (b.m_ErrorListener != null) b.m_ErrorListener.onError(e);
        }
    }
}
