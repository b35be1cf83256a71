/*
 * Holds one push payload parsed from a JSON object and writes it back out with a freshly generated
 * uuid. The constructor reads the optional fields with defaults and leaves action and event null
 * when they are absent or not objects. toJsonString writes every field, using an explicit JSON
 * null for missing strings and objects.
 */
package com.cynetor.stadium;

import com.cynetor.vncore.utils.Utils;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

class GCMMessage
{
    public String uuid;
    public boolean m_IsForegorund;
    public String m_Message;
    public String m_ButtonName;
    public JSONObject m_Action;
    public JSONObject m_Event;

    /// Construct an instance of GCMMessage with a json object
    public GCMMessage(JSONObject messageJSON)
    {
        // A new random id is made on each construction, so two messages parsed from identical JSON
        // still get different uuids.
        uuid = UUID.randomUUID().toString();

        m_IsForegorund = Utils.JSON.optBoolean(messageJSON, "is_foreground", false);
        m_Message = Utils.JSON.optString(messageJSON, "message", null);
        m_ButtonName = Utils.JSON.optString(messageJSON, "button_name", null);

        try
        {
            // getJSONObject throws when the key is missing or is not an object, and the empty
            // catch leaves the field null.
            m_Action = messageJSON.getJSONObject("action");
        }
        catch (JSONException e)
        {
        }

        try
        {
            m_Event = messageJSON.getJSONObject("event");
        }
        catch (JSONException e)
        {
        }
    }

    public String toJsonString()
    {
        JSONObject outputJSON = new JSONObject();
        try
        {
            outputJSON.put("uuid", uuid);
        }
        catch (Exception e)
        {
        }

        try
        {
            outputJSON.put("is_foreground", m_IsForegorund);
        }
        catch (Exception e)
        {
        }

        try
        {
            // JSONObject.NULL keeps the key in the output as an explicit null, whereas putting a
            // plain null would remove the key.
            outputJSON.put("message", m_Message != null ? m_Message : JSONObject.NULL);
        }
        catch (Exception e)
        {
        }

        try
        {
            outputJSON.put("button_name", m_ButtonName != null ? m_ButtonName : JSONObject.NULL);
        }
        catch (Exception e)
        {
        }

        try
        {
            outputJSON.put("action", m_Action != null ? m_Action : JSONObject.NULL);
        }
        catch (Exception e)
        {
        }

        try
        {
            outputJSON.put("event", m_Event != null ? m_Event : JSONObject.NULL);
        }
        catch (Exception e)
        {
        }

        return outputJSON.toString();
    }
}
