// Stand-in for the Facebook SDK's graph answer: its JSON body.
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {
    private final JSONObject m_Object;

    GraphResponse(JSONObject object) {
        m_Object = object;
    }

    public JSONObject getJSONObject() { return m_Object; }
}
