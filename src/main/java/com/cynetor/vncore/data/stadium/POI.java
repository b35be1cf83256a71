/*
 * Models a point of interest on a map, parsed from a search response, and fetches lists of them
 * over HTTP. Request sends an authorized request with the user's auth provider and parses the
 * reply through POI.List.fromJSON, which walks the hits.hits array and builds one POI per object.
 * Each POI's load accepts either a _source object of plain values or a fields object of arrays
 * whose first element is used, then splits the description into category and section. POI.List
 * adds case-insensitive lookups by stand uuid or aisle uuid.
 */
package com.cynetor.vncore.data.stadium;

import android.annotation.SuppressLint;
import android.graphics.PointF;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.cynetor.vncore.data.User;
import com.cynetor.vncore.data.http.OAuthJsonRequest;
import com.cynetor.vncore.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class POI
{
    protected String m_StandUuid;
    protected String m_AisleUuid;
    protected String m_Identifier;
    protected String m_Name;
    /**
     * Created fresh in every load, so it is never null after construction from JSON; both
     * coordinates stay 0 when neither _source nor fields is present.
     */
    protected PointF m_Point;
    protected String m_Category;
    protected String m_Section;
    protected boolean m_ActiveStand;
    /**
     * True only when the data carried an active value, so a false m_ActiveStand can be told apart
     * from a POI that did not report activity.
     */
    protected boolean m_HasActiveStand;
    protected int m_WalkupCrowdedness;
    protected int m_ExpressCrowdedness;

    public POI()
    {
        super();
    }

    /**
     * Goes straight to load, which reads _data without a null check; fromJSON is the null-guarded
     * path.
     */
    public POI(JSONObject _data)
    {
        super();
        this.load(_data);
    }

    protected static POI fromJSON(JSONObject _data)
    {
        return (_data != null) ? new POI(_data) : null;
    }

    protected void load(JSONObject _data)
    {
        // Filled by whichever branch runs and left null when neither _source nor fields exists, in
        // which case category and section end up null and only the identifier is set.
        String description = null;
        this.m_Identifier = Utils.JSON.optString(_data, "_id", null);
        this.m_Point = new PointF();

        if (_data.has("_source")) {
            JSONObject source = _data.optJSONObject("_source");
            this.m_StandUuid = Utils.JSON.optString(source, "stand_uuid", null);
            this.m_AisleUuid = Utils.JSON.optString(source, "aisle_uuid", null);
            this.m_Name = Utils.JSON.optString(source, "name", null);
            // org.json optDouble returns NaN for a missing or non-numeric key, so here x and y
            // become NaN, whereas the fields branch below falls back to 0.
            this.m_Point.x = (float)source.optDouble("x");
            this.m_Point.y = (float)source.optDouble("y");
            this.m_WalkupCrowdedness = Stand.Crowdedness.fromString(Utils.JSON.optString(source, "crowdedness", null));
            this.m_ExpressCrowdedness = Stand.Crowdedness.fromString(Utils.JSON.optString(source, "express_crowdedness", null));
            if (source.has("active")) {
                this.m_ActiveStand = Utils.JSON.optBoolean(source, "active", false);
                this.m_HasActiveStand = true;
            } else {
                this.m_HasActiveStand = false;
            }
            description = Utils.JSON.optString(source, "description", null);
        } else if (_data.has("fields")) {
            // In this shape every value is an array; only its first element is used, and a missing
            // or empty array yields null, 0, Unknown crowdedness or no active flag.
            JSONObject source = _data.optJSONObject("fields");
            JSONArray list = source.optJSONArray("stand_uuid");
            this.m_StandUuid = (list != null && list.length() > 0) ? list.optString(0) : null;
            list = source.optJSONArray("aisle_uuid");
            this.m_AisleUuid = (list != null && list.length() > 0) ? list.optString(0) : null;
            list = source.optJSONArray("x");
            this.m_Point.x = (list != null && list.length() > 0) ? (float)list.optDouble(0) : 0.f;
            list = source.optJSONArray("y");
            this.m_Point.y = (list != null && list.length() > 0) ? (float)list.optDouble(0) : 0.f;
            list = source.optJSONArray("name");
            this.m_Name = (list != null && list.length() > 0) ? list.optString(0) : null;
            list = source.optJSONArray("crowdedness");
            String crowdednessStr = (list != null && list.length() > 0) ? list.optString(0) : null;
            this.m_WalkupCrowdedness = Stand.Crowdedness.fromString(crowdednessStr);
            list = source.optJSONArray("express_crowdedness");
            crowdednessStr = (list != null && list.length() > 0) ? list.optString(0) : null;
            this.m_ExpressCrowdedness = Stand.Crowdedness.fromString(crowdednessStr);
            list = source.optJSONArray("active");
            if (list != null && list.length() > 0) {
                this.m_ActiveStand = list.optBoolean(0);
                this.m_HasActiveStand = true;
            } else {
                this.m_HasActiveStand = false;
            }
            list = source.optJSONArray("description");
            description = (list != null && list.length() > 0) ? list.optString(0) : null;
        }

        // Description has the form "category:section"
        String[] descriptionList = (description != null) ? description.split(":") : null;
        // Worked example: "Food:Section 101" gives category "Food" and section "Section 101";
        // "a:b:c" keeps only "a" and "b"; "Food:" splits to one element, since split drops
        // trailing empty strings, so section is null.
        int count = (descriptionList != null) ? descriptionList.length : 0;
        this.m_Category = (0 < count) ? descriptionList[0] : null;
        this.m_Section = (1 < count) ? descriptionList[1] : null;
    }

    public String getIdentifier()
    {
        return m_Identifier;
    }

    public String getAisleUuid() {
        return m_AisleUuid;
    }

    public String getStandUuid()
    {
        return m_StandUuid;
    }

    public String getName()
    {
        return m_Name;
    }

    public PointF getPoint()
    {
        return m_Point;
    }

    public String getCategory()
    {
        return m_Category;
    }

    public String getSection()
    {
        return m_Section;
    }

    public int getWalkupCrowdedness()
    {
        return m_WalkupCrowdedness;
    }

    public int getExpressCrowdedness() {
        return m_ExpressCrowdedness;
    }

    public boolean getHasActiveStand()
    {
        return m_HasActiveStand;
    }

    public boolean getActiveStand()
    {
        return m_ActiveStand;
    }

    /**
     * Returns the map id, the part of the identifier before the first underscore.
     *
     * @return Map id, or null if there is no identifier.
     */
    public String getMapId() {
        // An identifier with no underscore is returned whole; "3_stand_9" gives "3".
        String[] idComponents = (m_Identifier != null) ? m_Identifier.split("_") : null;
        return (idComponents != null) ? idComponents[0] : null;
    }

    /**
     * The lint suppression covers String.format being called without an explicit locale; the point
     * prints through PointF's own toString.
     */
    @SuppressLint("DefaultLocale")
	@Override
	public String toString() {
		return String.format("[\nIdentifier:%s\nStandUuid:%s\nAisleUuid:%s\nName:%s\nPoint:%s\nCategory:%s\nSection:%s\nWalkupCrowdedness:%d\nExpressCrowdedness:%d\nHasActiveStand:%b\nActiveStand:%b\n]",
			this.m_Identifier,
			this.m_StandUuid,
			this.m_AisleUuid,
			this.m_Name,
			this.m_Point,
			this.m_Category,
			this.m_Section,
			this.m_WalkupCrowdedness,
			this.m_ExpressCrowdedness,
			this.m_HasActiveStand,
			this.m_ActiveStand
		);
	}

    /**
     * Volley request that delivers a POI.List, or null on failure, to a single listener.
     */
    public static class Request extends OAuthJsonRequest<POI.List>
    {
        public Request(Response.Listener<POI.List> _listener, String _url)
        {
            // Passes a null body and a null error listener, so failures reach the caller only
            // through deliverError below.
            super(_url, null, User.getInstance().getUserAuthProvider(), _listener, null);
        }

        @Override
        public void deliverError(VolleyError _error)
        {
            // Every error is turned into a null delivery to the success listener. Volley routes
            // both network failures and the ParseError responses built below to deliverError, so
            // callers must treat a null list as failure. A reply without a hits object also
            // arrives as null, through the success path.
            this.deliverResponse(null);
        }

        @Override
        protected Response<POI.List> parseNetworkResponse(NetworkResponse _response)
        {
            Response<POI.List> volleyResponse = null;

            try {
                // Parses the body into a list and attaches cache metadata taken from the response
                // headers, so Volley can cache the result according to those headers.
                volleyResponse = Response.success(
                        POI.List.fromJSON(this.parseResponseJsonObject(_response)),
                        HttpHeaderParser.parseCacheHeaders(_response));
            }
            catch (UnsupportedEncodingException e) {
                // Encoding and JSON failures both become a ParseError, which then ends up as the
                // null delivery described above.
                volleyResponse = Response.error(new ParseError(e));
            }
            catch (JSONException e) {
                volleyResponse = Response.error(new ParseError(e));
            }

            return volleyResponse;
        }
    }

    /**
     * List of POIs built from the hits.hits array of a search response.
     */
    public static class List extends ArrayList<POI>
    {
        private static final long serialVersionUID = 1L;

        public List()
        {
            super();
        }

        protected List(JSONArray _list)
        {
            super();

            this.load(_list);
        }

        protected static List fromJSON(JSONArray _list)
        {
            return (_list != null) ? new List(_list) : null;
        }

        /**
         * Returns null when _data is null or has no hits object, and otherwise whatever the inner
         * hits array yields, also null when that array is missing.
         */
        public static List fromJSON(JSONObject _data)
        {
            List pois = null;

            JSONObject hitsObj = (_data != null) ? _data.optJSONObject("hits") : null;
            if (hitsObj != null) {
                pois = POI.List.fromJSON(hitsObj.optJSONArray("hits"));
            }

            return pois;
        }

        protected void load(JSONArray _list)
        {
            // Clearing first makes a reload replace earlier content; entries that are not JSON
            // objects are skipped, so indices in the list need not match the array.
            this.clear();
            int count = (_list != null) ? _list.length() : 0;
            for (int i = 0; i < count; i++) {
                JSONObject item = _list.optJSONObject(i);
                POI poi = (item != null) ? POI.fromJSON(item) : null;
                if (poi != null) {
                    this.add(poi);
                }
            }
        }

        /**
         * Returns the first POI whose stand uuid matches ignoring case, or null for a null
         * argument or no match.
         */
        protected POI getStandPOI(String _standUUID)
        {
            if (_standUUID != null) {
                for (POI poi : this) {
                    if (poi.getStandUuid() != null && poi.getStandUuid().compareToIgnoreCase(_standUUID) == 0)
                        return poi;
                }
            }

            return null;
        }

        /**
         * Same search as getStandPOI, keyed on the aisle uuid instead.
         */
        protected POI getAislePOI(String _aisleUUID) {
            if (_aisleUUID != null) {
                for (POI poi : this) {
                    if (poi.getAisleUuid() != null && poi.getAisleUuid().compareToIgnoreCase(_aisleUUID) == 0) {
                        return poi;
                    }
                }
            }

            return null;
        }
    }
}
