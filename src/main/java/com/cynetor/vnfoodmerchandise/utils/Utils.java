package com.cynetor.vnfoodmerchandise.utils;

import android.text.TextUtils;

import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;
import com.cynetor.vncore.data.Analytics;
import com.cynetor.vncore.data.Environments;
import com.cynetor.vncore.data.User;
import com.cynetor.vncore.data.http.OAuth;
import com.cynetor.vncore.data.http.OAuthJsonRequest;
import com.cynetor.vncore.data.http.Requests;
import com.cynetor.vncore.data.stadium.Cart;
import com.cynetor.vncore.data.stadium.Menu;
import com.cynetor.vncore.data.stadium.Product;
import com.cynetor.vncore.data.stadium.ProductGroup;
import com.cynetor.vncore.utils.Utils.JSON;

import java.io.UnsupportedEncodingException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holder for the recommendation helpers; it has no state of its own.
 */
public class Utils {

    /**
     * Utility class to query the recommendations for the items in the cart.
     */
    public static class Recommendations {

        /**
         * Request a recommendation.
         * @param cart    the given cart to request.
         * @param listener    a listener to read in the response.
         */
        public static void loadRecommendations(Cart cart, final RecommendationsListener listener) {
            // If toJSON returns null, the body stays null and the POST is sent without one.
            JSONObject data = cart.toJSON();

            String body = null;
            if (data != null) {
                body = data instanceof JSONObject ? JSONObjectInstrumentation.toString(data) : data.toString();
            }

            // The host is used as a plain prefix, so it must end with a slash: "h/" gives
            // "h/v3/orders/suggest".
            String url = String.format("%sv3/orders/suggest", Environments.getInstance().getEnvironment().getStadiumHost());

            RecommendationsRequest request = new RecommendationsRequest(Request.Method.POST, url, body, User.getInstance().getUserAuthProvider(), new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    // Failures also arrive here as a null response, because
                    // RecommendationsRequest.deliverError delivers null. The listener then gets
                    // onResult(null).
                    Suggestion suggestion = null;
                    try {
                        if (response != null) {
                            suggestion = new Suggestion(response);
                        }
                        listener.onResult(suggestion);

                    } catch (Exception e) {
                        // Return response = null
                        listener.onResult(null);
                    }
                }
            });

            // The call returns at once; the result reaches the listener only when the queue
            // delivers the response.
            Requests.getInstance().getQueue().add(request);
        }

        /**
         * Returns null for a null suggestion, null items or an empty item list, without touching
         * menu. In every other case, menu must be non-null.
         */
        public static ProductGroup.List getProductGroups(Suggestion suggestion, Menu menu) {
            if (suggestion == null || suggestion.getItems() == null || suggestion.getItems().size() == 0) {
                return null;
            }
            return menu.getProductGroups(suggestion.getItems());
        }

        /**
         * Ids are joined with commas, e.g. ["a","b"] gives "a,b". A null or empty list sends an
         * empty string.
         */
        public static void logRecommendationAnalytics(int productType, List<String> selectedItems, String requestId) {
            String selectedItemIds = "";
            if (selectedItems != null && selectedItems.size() > 0) {
                selectedItemIds = android.text.TextUtils.join(",", selectedItems);
            }

            // Only type 2 is logged as merchandise; every other value is logged as food and
            // beverage.
            if (productType == Product.Type.Merchandise) {
                Analytics.getInstance().send(Analytics.Categories.MERCHANDISE,
                        Analytics.Actions.MERCHANDISE_RECOMMENDATION_SELECTIONS,
                        new Analytics.Property(Analytics.Properties.MERCHANDISE_SELECTION_UUIDS, selectedItemIds),
                        new Analytics.Property(Analytics.Properties.MERCHANDISE_REQUEST_ID, requestId));

            } else { // Food and beverage
                Analytics.getInstance().send(Analytics.Categories.F_AND_B,
                        Analytics.Actions.FOOD_RECOMMENDATION_SELECTIONS,
                        new Analytics.Property(Analytics.Properties.FOOD_SELECTION_UUIDS, selectedItemIds),
                        new Analytics.Property(Analytics.Properties.FOOD_REQUEST_ID, requestId));
            }
        }

        /**
         * Always logged under the food and beverage category, whatever kind of item was
         * recommended.
         */
        public static void logOrderWithRecommendation(String orderUuid, String requestId) {
            Analytics.getInstance().send(Analytics.Categories.F_AND_B,
                    Analytics.Actions.FOOD_ORDER_SUBMISSION_WITHRECOMMENDATION,
                    new Analytics.Property(Analytics.Properties.ORDER_UUID, orderUuid),
                    new Analytics.Property(Analytics.Properties.FOOD_REQUEST_ID, requestId));
        }

        private static Suggestion getTestData() {
            Suggestion suggestion = null;
            try {
                JSONObject data = new JSONObject();
                data.put("message", "This is a message");
                data.put("request_id", "1234");
                data.put("status", 1);
                JSONArray items = new JSONArray();
                items.put("ea69af04-bb80-4b9b-8802-11b523094b46");
                items.put("3082ba33-0c4d-4079-9829-8e579be3da0e");
                data.put("items", items);
                suggestion = new Suggestion(data);

            } catch (JSONException e) {
                e.printStackTrace();
            }
            return suggestion;
        }

        /**
         * Data structure to store the results of the recommendation request.
         */
        public static class Suggestion {

            private String message;
            private String requestId;
            private int status;
            private List<String> items;

            /**
             * Constructor builds from a JSONObject.
             * @param data    the given JSONObject.
             */
            public Suggestion(JSONObject data) {
                // With null data, all fields keep their defaults: null strings, status 0 and null
                // items.
                if (data != null) {
                    message = JSON.optString(data, "message", null);
                    requestId = JSON.optString(data, "request_id", null);
                    status = JSON.optInt(data, "status", 0);

                    // If "items" is missing or not an array, items stays null rather than empty.
                    JSONArray items = data.optJSONArray("items");
                    if (items != null) {
                        this.items = JSON.optList(items);
                    }
                }
            }

            /**
             * Get the message received from the recommendation system.
             * @return    the message received, null if none.
             */
            public String getMessage() {
                return message;
            }

            /**
             * Get the request id associated to this recommendation.
             * @return    the request id associated, null if none.
             */
            public String getRequestId() {
                return requestId;
            }

            /**
             * Get the status of the request.
             * @return    the status code.
             */
            public int getStatus() {
                return status;
            }

            /**
             * List of item ids recommended by the system.
             * @return    the list of item ids, null if none.
             */
            public List<String> getItems() {
                return items;
            }
        }

        /**
         * Custom JSON request object to build the request with the given endpoint.
         */
        public static class RecommendationsRequest extends OAuthJsonRequest<JSONObject> {

            /**
             *
             * @param method    the HTTP verb to use.
             * @param url    the url of where to query the request.
             * @param body    the body data attached to the request, can be null if none.
             * @param auth    the auth provider object needed to auth this request.
             * @param listener    callback interface when the request returns.
             */
            public RecommendationsRequest(int method, String url, String body, OAuth auth, Response.Listener<JSONObject> listener) {
                super(method, url, body, auth, listener, null);
            }

            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                Response<JSONObject> resp;
                try {
                    // Encoding and JSON failures both become a ParseError, which reaches
                    // deliverError below.
                    JSONObject obj = parseResponseJsonObject(response);
                    // The cache entry comes from the response headers, so any caching follows what
                    // the server sends.
                    Cache.Entry cacheEntry = HttpHeaderParser.parseCacheHeaders(response);
                    resp = Response.success(obj, cacheEntry);

                } catch (UnsupportedEncodingException e) {
                    resp = Response.error(new ParseError(e));

                } catch (JSONException je) {
                    resp = Response.error(new ParseError(je));
                }
                return resp;
            }

            @Override
            public void deliverError(VolleyError error) {
                // Return response = null
                deliverResponse(null);
            }
        }

        /**
         * Listener to retrieve results from the request.
         */
        public static class RecommendationsListener {
            /**
             * Called when the request returns the results.
             * @param suggestion    returns the results of the request.
             */
            public void onResult(Suggestion suggestion) {
            }
        }
    }
}
