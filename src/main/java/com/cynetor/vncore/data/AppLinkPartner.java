package com.cynetor.vncore.data;

import com.cynetor.vncore.utils.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

// Class to hold an app link partner application
// These will be returned when we call the partners http endpoint
public class AppLinkPartner {
	public final String TAG = getClass().getSimpleName();

	public String appName;
	public String appStoreUrl;
	public String bundleId;
	public String urlScheme;
	public List list;

	//////////////////////////////////////////////////////////////////////////////////
	/**
	 * Constructor taking a single partner JSON object.
	 * 
	 * @param object
	 */
	public AppLinkPartner(JSONObject object) {
		load(object);
	}

	public void load(JSONObject object) {
		// Keys absent from the object get the null default passed here, so any of these fields may
		// be null.
		bundleId= Utils.JSON.optString(object, "bundle_id", null);
		urlScheme = Utils.JSON.optString(object, "url_scheme", null);
		appName = Utils.JSON.optString(object, "app_name", null);
		appStoreUrl = Utils.JSON.optString(object, "app_store_url", null);

	}
	
	/**
	 * List of AppLinkPartners
	 */
	public static class List extends ArrayList<AppLinkPartner>{
		// Constructor taking a response from the partners endpoint that is a JSONArray
		public List(JSONArray jsonArray) {
			super();
			load(jsonArray);
		}

		public List() {
			super();
		}

		/**
		 * Gives null, not an empty list, for a null array.
		 */
		public static List fromJSON(JSONArray list) {
			return list != null ? new List(list) : null;
		}

		public void load(JSONArray jsonArray){

			for (int indx = 0; indx < jsonArray.length(); indx++) {
				// optJSONObject returns null for entries that are not objects, and that null is
				// passed on to the constructor.
				AppLinkPartner partner = new AppLinkPartner( jsonArray.optJSONObject(indx));
				add(partner);
			}
		}
	}
}
