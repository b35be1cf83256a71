/*
 * Keeps the signed-in user's session as a single shared object: OAuth credentials, user UUID, an
 * external secret id, a saved payment card and profile details, all mirrored in Storage. At
 * startup, initFromStorage reads Storage. login() then either posts the device id to get a user
 * token or, when stored credentials exist, fetches whichever profile, card or secret id is still
 * missing. Volley listeners clear the matching pending-request field, update memory and Storage,
 * set the inherited status and notify Listener subclasses. Once status reaches Succeeded, a known
 * push registration id is sent to the server, and card and profile loads run only while a user
 * token and UUID are present.
 */
package com.cynetor.vncore.data;

import android.content.Context;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;
import com.cynetor.vncore.data.http.Http;
import com.cynetor.vncore.data.http.OAuth;
import com.cynetor.vncore.data.http.OAuthJsonRequest;
import com.cynetor.vncore.data.http.Requests;
import com.cynetor.vncore.utils.Device;
import com.cynetor.vncore.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class User extends DataActivity
{
    String          TAG = getClass().getSimpleName();
    /**
     * Singleton slot written by initInstance and read by getInstance; it is null until
     * initInstance runs and again after clearInstance.
     */
    protected static User    g_Instance = null;
    /**
     * Push registration id supplied through setGCMRegId; registerGCMRegId sends nothing while this
     * is null.
     */
    protected String    m_GcmRegId;

    /**
     * Holds the one in-flight authorization-phase request, a LoginResponse.Request or an
     * ExternalSecretIdRequest in login(). login() cancels any previous one before creating
     * another, and completion handlers reset it to null, so login() can test it afterwards to
     * learn whether it queued anything.
     */
    protected JsonRequest<?>    m_UserAuthRequest;
    /**
     * OAuth built from the environment's consumer key and secret only; it signs the login and
     * external-secret requests and is the base the user provider is built on.
     */
    protected OAuth             m_AppAuthProvider;
    /**
     * Consumer credentials plus the user token; non-null means isLoggedIn(), and it gates card and
     * profile loading and push registration.
     */
    protected OAuth             m_UserAuthProvider;
    protected String            m_UserUUID;
    protected String            m_ExternalSecretId;

    /**
     * Last card known from the server or from Storage; null until one is loaded.
     */
    protected CreditCard        m_CreditCard;
    /**
     * Pending card GET or DELETE; load and forget share this field, so starting either cancels the
     * other.
     */
    protected Http.JsonRequest  m_CreditCardRequest;

    /**
     * Last profile known from the server or from Storage; null until one is loaded.
     */
    protected ProfileInfo       m_ProfileInfo;
    protected Http.JsonRequest  m_ProfileInfoRequest;
    /**
     * Pending push-registration PUT; while non-null, registerGCMRegId sends nothing, which stops
     * duplicate registrations.
     */
    protected Http.StatusRequest m_RegisterGcmRegIdRequest;

    /** Class Constructor */
    protected User(Context context) { super(context); }
    @Override protected Class<Listener> getListenerClass() { return Listener.class; }

    /** Listener */
    public static class Listener extends DataActivity.Listener
    {
        public void onCreditCardChanged()   {} // called when a credit-card is loaded or removed
        public void onProfileInfoChanged()  {} // called when the user's profile information is loaded
    }

    /** Request Path */
    public String getRetrieveUrl()    {
        // Each URL builder returns null when no environment is selected; otherwise the host is
        // joined directly to a path without a leading slash, so hosts are expected to end with
        // one. A null user UUID is formatted as the text "null", giving for example
        // "<host>api/users/null.json".
        Environments.Environment environment = Environments.getInstance().getEnvironment();
        return (environment != null ? String.format("%sapi/users/%s.json", environment.getUserHost(), getUserUUID()) : null);
    }

    /**
     * Builds the loyalty_users path on the secure loyalty host, whereas getLinkInfoUrl builds the
     * same path on the plain loyalty host.
     */
    public String getLinkUrl()    {
        Environments.Environment environment = Environments.getInstance().getEnvironment();
        return (environment != null ? String.format("%sapi/loyalty_users.json", environment.getSecureLoyaltyHost(), getUserUUID()) : null);
    }

    public String getLinkInfoUrl()    {
        Environments.Environment environment = Environments.getInstance().getEnvironment();
        return (environment != null ? String.format("%sapi/loyalty_users.json", environment.getLoyaltyHost(), getUserUUID()) : null);
    }

    public String getPointsInfoUrl()    {
        Environments.Environment environment = Environments.getInstance().getEnvironment();
        return (environment != null ? String.format("%sapi/points.json", environment.getLoyaltyHost(), getUserUUID()) : null);
    }

    public String getAttendUrl()    {
        Environments.Environment environment = Environments.getInstance().getEnvironment();
        return (environment != null ? String.format("%sapi/points/attend.json", environment.getLoyaltyHost()) : null);
    }

    /**
     * Produces the same URL as getRetrieveUrl; the one user resource serves both reading and
     * updating.
     */
    public String getUpdateUrl()    {
        Environments.Environment environment = Environments.getInstance().getEnvironment();
        return (environment != null ? String.format("%sapi/users/%s.json", environment.getUserHost(), getUserUUID()) : null);
    }

    public String getFeedbackUrl()    {
        Environments.Environment environment = Environments.getInstance().getEnvironment();
        return (environment != null ? String.format("%sapi/users/%s/feedback.json", environment.getUserHost(), getUserUUID()) : null);
    }

    public String getReportSeatUrl()  {
        Environments.Environment environment = Environments.getInstance().getEnvironment();
        return (environment != null ? String.format("%sapi/users/%s/seat.json", environment.getUserHost(), getUserUUID()) : null);
    }

    /**
     * True only for Failed, so Loading or Initialized still count as not failed.
     */
    public boolean isStatusFailed() { return ( m_Status == Status.Failed ); }

    /** Initialize user data from storage */
    @Override
    public void initFromStorage()
    {
        // The user-specific restore runs only while m_StorageSucceeded is still false after the
        // base call. Success then needs both a user token provider and a UUID; whether a card or
        // profile was found does not matter.
        super.initFromStorage();
        if ( !m_StorageSucceeded )  {
            initUserAuthFromStorage();
            initCreditCardFromStorage();
            initProfileInfoFromStorage();
            m_StorageSucceeded = (m_UserAuthProvider != null && m_UserUUID != null);
        }
    }

    /** Initialize user data via server */
    @Override
    public void initOnline(boolean hasChanged)
    {
        super.initOnline(hasChanged);
        // Logs in only when the change flag is set and status has not moved past Initialized, so a
        // session that is loading or has already succeeded is not restarted.
        if (hasChanged && getStatus() <= Status.Initialized) {
            login();
        }
    }

    /** Refresh user data from the server */
    @Override
    public void refresh()
    {
        super.refresh();
        // Unlike initOnline, this always calls login(), which cancels any pending authorization
        // request and re-reads Storage.
        login();
    }

    /** Clear all user-related data */
    @Override
    public void clear()
    {
        // Resets memory only. Storage keeps the token, UUID, secret id, card and profile, so a
        // later login() or initFromStorage() restores them. Pending auth, card and profile
        // requests are cancelled so that late responses cannot refill the cleared fields.
        super.clear();

        if ( m_UserAuthRequest != null )    {
            m_UserAuthRequest.cancel();
            m_UserAuthRequest = null;
        }

        m_AppAuthProvider = null;
        m_UserAuthProvider = null;
        m_UserUUID = null;
        m_ExternalSecretId = null;
        clearCreditCard();
        clearProfileInfo();
    }

    /** Reload data from the server */
    @Override
    public void reload()
    {
        // Only cancels the pending authorization request; credentials and cached card and profile
        // stay in place.
        super.reload();

        if ( m_UserAuthRequest != null )        {
            m_UserAuthRequest.cancel();
            m_UserAuthRequest = null;
        }
    }

    /** Load user auth from storage */
    private void initUserAuthFromStorage()
    {
        // Fields are only ever assigned here, never cleared, so any value already in memory
        // survives when its stored counterpart is missing. The user provider needs the app
        // provider plus token, token secret and UUID, while the secret id needs only the app
        // provider. Stored values are cast to String, so Storage must hold strings under these
        // keys.
        Environments.Environment environment = Environments.getInstance().getEnvironment();
        if ( environment != null )
        {
            String  authConsumerKey = environment.getOAuthConsumerKey();
            String  authConsumerSecret = environment.getOAuthConsumerSecret();
            if ( authConsumerKey != null && authConsumerSecret != null ) {
                m_AppAuthProvider = new OAuth(authConsumerKey, authConsumerSecret);
            }

            Object  authToken = Storage.getInstance().getData(Storage.DataType.USER_OAUTH_TOKEN);
            Object  authTokenSecret = Storage.getInstance().getData(Storage.DataType.USER_OAUTH_TOKEN_SECRET);
            Object  userUUID = Storage.getInstance().getData(Storage.DataType.USER_UUID);
            Object  externalSecretId = Storage.getInstance().getData(Storage.DataType.EXTERNAL_SECRET_ID);
            if ( m_AppAuthProvider != null && authToken != null && authTokenSecret != null && userUUID != null)
            {
                m_UserAuthProvider = new OAuth(m_AppAuthProvider, (String)authToken, (String)authTokenSecret);
                m_UserUUID = (String)userUUID;
            }
            if ( m_AppAuthProvider != null && externalSecretId != null )  {
                m_ExternalSecretId = (String)externalSecretId;
            }
        }
    }

/*****************************************************************************************
 *
 * Login / Authorize User
 *
 *****************************************************************************************/

    private static class LoginResponse
    {
        public String   m_OAuthToken;
        public String   m_OAuthTokenSecret;
        public String   m_UserUUID;
        public String   m_DeviceGuid;
        public String   m_ExternalSecretId;

        /**
         * Reads the five response keys; the null fallback makes any absent key come back as null.
         */
        public LoginResponse(JSONObject data)
        {
            m_OAuthToken = data.optString("oauth_token", null);
            m_OAuthTokenSecret = data.optString("oauth_token_secret", null);
            m_UserUUID = data.optString("user_uuid", null);
            m_DeviceGuid = data.optString("device_guid", null);
            m_ExternalSecretId = data.optString("external_secret_id", null);
        }
        /**
         * A response is valid when it has a token, a token secret and a UUID; the device guid and
         * external secret id are optional.
         */
        public boolean isValid() { return (m_OAuthToken != null && m_OAuthTokenSecret != null && m_UserUUID != null); }

        /**
         * Persists only a valid response; the external secret id is written as is, even when it is
         * null.
         */
        public void save()  {
            if ( isValid() ) {
                Storage     storage = Storage.getInstance();
                storage.setData(Storage.DataType.USER_OAUTH_TOKEN, m_OAuthToken);
                storage.setData(Storage.DataType.USER_OAUTH_TOKEN_SECRET, m_OAuthTokenSecret);
                storage.setData(Storage.DataType.USER_UUID, m_UserUUID);
                storage.setData(Storage.DataType.EXTERNAL_SECRET_ID, m_ExternalSecretId);
            }
        }

        public static class Request extends OAuthJsonRequest<LoginResponse>
        {
            public Request(OAuth oauth, Response.Listener<LoginResponse> listener)
            {
                // POSTs {"device_guid":"<device UUID>"} to the secure user host, signed with the
                // consumer-only OAuth, and needs a current environment because getEnvironment() is
                // dereferenced directly. The error listener is null because deliverError below
                // turns every failure into a null delivery to the success listener.
                super(Request.Method.POST,
                        String.format("%sapi/v2/access_tokens.json", Environments.getInstance().getEnvironment().getSecureUserHost()),
                        String.format("{\"%s\":\"%s\"}", "device_guid", Device.getDeviceUUID()),
                        oauth, listener, null );
            }

            @Override
            public void deliverError(VolleyError error) {
                // Both network failures and ParseErrors from parsing end up here. The failure is
                // reported to analytics, then null goes to the listener, so didLoadUserAuth sets
                // Failed unless a user provider already exists.
                logAnalytics((error != null ? error.networkResponse : null), null);
                deliverResponse(null);
            }

            @Override
            protected Response<LoginResponse> parseNetworkResponse(NetworkResponse networkResponse)
            {
                Response    response;
                try {
                    // Runs in Volley's parse step, so valid credentials are saved to Storage
                    // before the listener receives them. A body that is not a JSON object throws
                    // JSONException and becomes a ParseError.
                    JSONObject  object = JSONObjectInstrumentation.init(parseResponseString(networkResponse));
                    LoginResponse   loginResponse = new LoginResponse(object);
                    logAnalytics(networkResponse, loginResponse);
                    loginResponse.save();
                    response = Response.success(loginResponse, HttpHeaderParser.parseCacheHeaders(networkResponse));
                } catch ( UnsupportedEncodingException e )  {
                    response = Response.error(new ParseError(e));
                } catch ( JSONException je) {
                    response = Response.error(new ParseError(je));
                }
                return response;
            }

            /**
             * deliverError calls this with a null LoginResponse, so that path always reports
             * failure. From parsing, for example, an HTTP 200 whose body lacks the token still
             * reports failure, with code 200.
             */
            private void logAnalytics(NetworkResponse response, LoginResponse loginResponse)
            {
                // Reports whether authorization succeeded, with the HTTP status (-1 when there is no response)
                int responseCode = (response == null ? -1 : response.statusCode);
                if (loginResponse != null && loginResponse.isValid()) {
                    Analytics.getInstance().send(Analytics.Categories.USER,
                        Analytics.Actions.USER_AUTHORIZATION_SUCCEEDED,
                        new Analytics.Property(Analytics.Properties.USER_RESPONSE_CODE, responseCode) );
                }
                else {
                    Analytics.getInstance().send(Analytics.Categories.USER,
                        Analytics.Actions.USER_AUTHORIZATION_FAILED,
                        new Analytics.Property(Analytics.Properties.USER_RESPONSE_CODE, responseCode) );
                }
            }
        }
    }
    /**
     * Checks only the provider; it does not reflect whether status is Succeeded.
     */
    public boolean isLoggedIn() { return m_UserAuthProvider != null; }

    public void login()
    {
        Environments.Environment environment = Environments.getInstance().getEnvironment();
        // Does nothing without an environment that has a user host. The pending auth request is
        // cancelled first, so two logins never race over m_UserAuthRequest.
        if ( environment != null && environment.getUserHost() != null )
        {
            if ( m_UserAuthRequest != null )    {
                m_UserAuthRequest.cancel();
                m_UserAuthRequest = null;
            }

            // Re-reading Storage picks up credentials saved by an earlier login response.
            initUserAuthFromStorage();
            // With no token or UUID yet, it asks the server for one using the consumer-only
            // signature.
            if ( m_UserAuthProvider == null || m_UserUUID == null ) {
                m_UserAuthRequest = new LoginResponse.Request(m_AppAuthProvider,
                        new Response.Listener<LoginResponse>() {
                            @Override public void onResponse(LoginResponse response)  { didLoadUserAuth(response); }
                        });
            }
            else {
                // Already logged in from storage; only fetch what is missing
                if ( m_ProfileInfo == null )    {
                    loadProfileInfo();
                }

                if ( m_CreditCard == null ) {
                    loadCreditCard();
                }

                // The secret id request reuses m_UserAuthRequest, so status stays Loading until it
                // answers. An error delivers null, which is stored as the secret id and still
                // leads to Succeeded.
                if ( m_ExternalSecretId == null ) {
                    m_UserAuthRequest = new ExternalSecretIdRequest(m_AppAuthProvider,
                        new Response.Listener<String>() {
                            @Override public void onResponse(String response)    {
                                m_ExternalSecretId = response;
                                m_UserAuthRequest = null;
                                setStatus(Status.Succeeded);
                                registerGCMRegId();
                            }
                        });
                }
            }

            // A queued request means status Loading. Otherwise everything needed for authorization
            // is already present and status goes straight to Succeeded. Card and profile loads
            // started above never affect status.
            if ( m_UserAuthRequest != null ) {
                Requests.getInstance().getQueue().add(m_UserAuthRequest);
                setStatus(Status.Loading);
            }
            else    {
                setStatus(Status.Succeeded);
                registerGCMRegId();
            }
        }
    }

    protected void didLoadUserAuth(LoginResponse response)
    {
        // Clearing the field first lets the next login() start fresh. A valid response replaces
        // provider, UUID and secret id, while an invalid one leaves existing values. Success
        // depends only on whether a user provider exists afterwards, and card and profile are not
        // requested here.
        m_UserAuthRequest = null;

        if ( response != null && response.isValid() ) {
            m_UserAuthProvider = new OAuth(m_AppAuthProvider, response.m_OAuthToken, response.m_OAuthTokenSecret);
            m_UserUUID = response.m_UserUUID;
            m_ExternalSecretId = response.m_ExternalSecretId;
        }

        if ( m_UserAuthProvider != null )   {
            setStatus(Status.Succeeded);
            registerGCMRegId();
        }
        else    { setStatus(Status.Failed); }
    }

    protected void didValidateUserAuth(Http.StringQueryResponse response)
    {
        // Only an exact 200 counts; a 204, for example, is reported as verification failed. On
        // success the pending request must be an Http.StringRequest whose OAuth and client data
        // become the user provider and UUID. Status ends Succeeded whenever some user provider
        // exists, even after a failed check.
        if ( response.getResponseCode() == HttpURLConnection.HTTP_OK ) {
            Http.StringRequest jsonUserRequest = (Http.StringRequest)m_UserAuthRequest;
            m_UserAuthProvider = jsonUserRequest.getOAuth();
            m_UserUUID = (String)jsonUserRequest.getClientData();
            Analytics.getInstance().send(Analytics.Categories.USER,
                    Analytics.Actions.USER_VERIFICATION_SUCCEEDED,
                    new Analytics.Property(Analytics.Properties.USER_RESPONSE_CODE, response.getResponseCode()) );
        }
        else    {
            Analytics.getInstance().send(Analytics.Categories.USER,
                    Analytics.Actions.USER_VERIFICATION_FAILED,
                    new Analytics.Property(Analytics.Properties.USER_RESPONSE_CODE, response.getResponseCode()) );
        }

        m_UserAuthRequest = null;
        setStatus(m_UserAuthProvider != null ? Status.Succeeded : Status.Failed);
    }

    /*****************************************************************************************
     *
     * Credit Card
     *
     *****************************************************************************************/

    public static class CreditCard
    {
        protected String   m_CardType;
        protected String   m_LastFour;

        public CreditCard() {}
        public CreditCard(JSONObject object) { load(object); }
        /**
         * Returns null only for a null object; any non-null object yields a CreditCard even if its
         * keys are missing, such as the "{}" stored after a card is forgotten.
         */
        public static CreditCard fromJSON(JSONObject object) { return (object != null ? new CreditCard(object) : null); }

        public void load(JSONObject object)
        {
            m_CardType = Utils.JSON.optString(object, "card_type", null);
            m_LastFour = Utils.JSON.optString(object, "last_4", null);
        }

        /**
         * Writes JSONObject.NULL for missing fields, so both keys are always present in the shape
         * load reads back.
         */
        public JSONObject toJSON()  {
            JSONObject object = new JSONObject();
            try { object.put("card_type", ( m_CardType != null ? m_CardType : JSONObject.NULL)); } catch (Exception e) {}
            try { object.put("last_4", ( m_LastFour != null ? m_LastFour : JSONObject.NULL)); } catch (Exception e) {}
            return object;
        }

        public String getCardType()     { return m_CardType; }
        public String getLastFour()     { return m_LastFour; }
        /**
         * For example, type "VISA" and last four "1234" give "VISA ****1234"; if either part is
         * missing the result is null.
         */
        @Override public String toString()  { return (m_CardType != null && m_LastFour != null ? String.format("%s ****%s", m_CardType, m_LastFour) : null ); }
    }

    private void initCreditCardFromStorage()
    {
        // Anything stored that is not a String is ignored; unparsable text prints a stack trace
        // and leaves m_CreditCard as it was.
        Object  object = Storage.getInstance().getData(Storage.DataType.USER_CREDIT_CARD);
        if ( object != null && object instanceof String ) {
            try {
                m_CreditCard = CreditCard.fromJSON(JSONObjectInstrumentation.init((String)object));
            } catch (JSONException e) { e.printStackTrace(); }
        }
    }

    public void setCreditCard(CreditCard creditCard)
    {
        // Updates memory, Storage and listeners together. A null card is stored as "{}", which a
        // later initCreditCardFromStorage turns into a non-null CreditCard rather than null.
        m_CreditCard = creditCard;
        String  objectString = null;

        if ( m_CreditCard != null ) {
            JSONObject  object = m_CreditCard.toJSON();
            objectString = (!(object instanceof JSONObject)?object.toString():JSONObjectInstrumentation.toString(object));
        }
        else    {
            objectString = "{}";
        }
        Storage.getInstance().setData(Storage.DataType.USER_CREDIT_CARD, objectString);
        notifyListenersOnUiThread("onCreditCardChanged");
    }

    /**
     * Unlike loadCreditCard, this leaves an in-flight request alone instead of cancelling and
     * restarting it.
     */
    public void refreshCreditCard() {
        if ( canLoadCreditCard() ) {
            if ( m_CreditCardRequest == null ) {
                loadCreditCard();
            }
        }
    }

    protected boolean canLoadCreditCard() {
        return (m_UserAuthProvider != null && m_UserUUID != null);
    }

    protected void loadCreditCard() {
        // Replaces any pending card request, including a DELETE from forgetCreditCard. It needs a
        // current environment, since getEnvironment() is dereferenced without a check.
        if ( canLoadCreditCard() ) {
            if (m_CreditCardRequest != null)    {
                m_CreditCardRequest.cancel();
            }

            String      requestURL = String.format("%sapi/users/%s/payment_methods.json",
                    Environments.getInstance().getEnvironment().getUserHost(), m_UserUUID);
            m_CreditCardRequest = new Http.JsonRequest(requestURL, m_UserAuthProvider,
                    new Response.Listener<Http.ObjectQueryResponse>() {
                        @Override
                        public void onResponse(Http.ObjectQueryResponse response) {
                            didLoadCreditCard(response);
                        }
                    });

            Requests.getInstance().getQueue().add(m_CreditCardRequest);
        }
    }

    protected void didLoadCreditCard(Http.ObjectQueryResponse response) {
        // A null object leaves Storage untouched but still sets the card to null and notifies, so
        // memory and Storage can differ until the next setCreditCard. The response itself must be
        // non-null.
        m_CreditCardRequest = null;

        JSONObject  ccObject = response.getObject();
        if ( ccObject != null )      {
            Storage.getInstance().setData(Storage.DataType.USER_CREDIT_CARD, (!(ccObject instanceof JSONObject)?ccObject.toString():JSONObjectInstrumentation.toString(ccObject)));
        }

        m_CreditCard = CreditCard.fromJSON(ccObject);
        notifyListenersOnUiThread("onCreditCardChanged");
    }

    protected void clearCreditCard()   {
        // Cancelling first stops a late response from refilling m_CreditCard.
        if (m_CreditCardRequest != null) {
            m_CreditCardRequest.cancel();
            m_CreditCardRequest = null;
        }
        m_CreditCard = null;    // don't store it
    }

    public void forgetCreditCard()   {
        // Sends a DELETE without checking canLoadCreditCard, relying on the environment, user UUID
        // and provider already being set. The local card is cleared only after the server
        // confirms, in didForgetCreditCard.
        if ( m_CreditCardRequest != null )    {
            m_CreditCardRequest.cancel();
        }

        String      requestURL = String.format("%sapi/users/%s/payment_methods.json",
                Environments.getInstance().getEnvironment().getUserHost(), m_UserUUID);
        // method 3 = DELETE
        m_CreditCardRequest = new Http.JsonRequest(requestURL, 3, m_UserAuthProvider,
                new Response.Listener<Http.ObjectQueryResponse>() {
                    @Override public void onResponse(Http.ObjectQueryResponse response) { didForgetCreditCard(response); }
                });
        Requests.getInstance().getQueue().add(m_CreditCardRequest);
    }

    protected void didForgetCreditCard(Http.ObjectQueryResponse response)  {
        m_CreditCardRequest = null;
        // Only 200 through 206 clear the card: for example, 204 calls setCreditCard(null), which
        // stores "{}" and notifies. A 404 or a null response keeps the current card and sends no
        // notification.
        if ( response != null )     {
            int responseCode = response.getResponseCode();
            if ( responseCode >= 200 && responseCode <= 206 )  { setCreditCard(null);}
        }
    }


    /*****************************************************************************************
     *
     * Profile Info
     *
     *****************************************************************************************/

    public static class ProfileInfo  {
        protected String m_UUID;
        protected String m_DeviceGUID;
        protected String m_Name;
        protected String m_Phone;
        protected String m_Email;
        protected String m_First;
        protected String m_Last;
        protected String m_DOB;
        protected String m_Gender;
        protected String m_Street;
        protected String m_Street2;
        protected String m_City;
        protected String m_State;
        protected String m_Country;
        protected String m_Zip;
 
        public ProfileInfo() {}
        public ProfileInfo(JSONObject object)    { load(object); }
        /**
         * Returns null only for a null object; otherwise it parses through load.
         */
        public static ProfileInfo create(JSONObject object)  { return (object != null ? new ProfileInfo(object) : null); }

        public String getUUID()         {return m_UUID;}
        public String getName()         {return (m_Name != null ? m_Name : null); }
        public String getDeviceGUID()   {return m_DeviceGUID;}
        public String getPhone()        {return m_Phone;}
        public String getEmail()        {return (m_Email != null ? m_Email : null); }
        public String getFirst()        {return (m_First != null ? m_First : null); }
        public String getLast()         {return (m_Last != null ? m_Last : null); }
        public String getDOB()          {return m_DOB;}
        public String getGender()       {return m_Gender;}
        public String getStreet()       {return m_Street;}
        public String getStreet2()      {return m_Street2;}
        public String getCity()         {return m_City;}
        public String getState()        {return m_State;}
        public String getCountry()      {return m_Country;}
        public String getZip()          {return m_Zip;}

        public boolean isSet() {
            // True when either the first or the last name is non-empty; for example, first "" with
            // last "A" gives true, and both null gives false.
            if ( (getFirst() != null && !getFirst().equals("")) || (getLast() != null && !getLast().equals("")) ) {
                return true;
            }
            return false;
        }

        public boolean haveAny() {
            // Checks name, contact, gender and address fields only. UUID, device GUID and date of
            // birth are ignored, so a profile with just those set returns false.
            if ((m_Name != null && !m_Name.isEmpty()) ||
                (m_Last != null && !m_Last.isEmpty()) ||
                (m_First != null && !m_First.isEmpty()) ||
                (m_Email != null && !m_Email.isEmpty()) ||
                (m_Phone != null && !m_Phone.isEmpty()) ||
                (m_Gender != null && !m_Gender.isEmpty()) ||
                (m_State != null && !m_State.isEmpty()) ||
                (m_Street != null && !m_Street.isEmpty()) ||
                (m_Street2 != null && !m_Street2.isEmpty()) ||
                (m_City != null && !m_City.isEmpty()) ||
                (m_Country != null && !m_Country.isEmpty()) ||
                (m_Zip != null && !m_Zip.isEmpty()) ) {
                return true;
            }
            return false;
        }

        public void load(JSONObject object)  {
            // The object must be non-null, which create() guards. The address fields are assigned
            // only when an "address" object is present; otherwise values from an earlier load on
            // the same instance remain.
            m_UUID = Utils.JSON.optString(object, "uuid", null);
            m_Name = Utils.JSON.optString(object, "name", null);
            m_DeviceGUID = Utils.JSON.optString(object, "device_guid", null);
            m_Phone = Utils.JSON.optString(object, "phone_number", null);
            m_Email = Utils.JSON.optString(object, "email", null);
            m_First = Utils.JSON.optString(object, "first_name", null);
            m_Last = Utils.JSON.optString(object, "last_name", null);
            m_DOB = Utils.JSON.optString(object, "dob", null);
            m_Gender = Utils.JSON.optString(object, "gender", null);

            JSONObject  addressObject = object.optJSONObject("address");
            if ( addressObject != null ) {
                m_Street = Utils.JSON.optString(addressObject, "street", null);
                m_Street2 = Utils.JSON.optString(addressObject, "street2", null);
                m_City = Utils.JSON.optString(addressObject, "city", null);
                m_State = Utils.JSON.optString(addressObject, "state", null);
                m_Country = Utils.JSON.optString(addressObject, "country", null);
                m_Zip = Utils.JSON.optString(addressObject, "zip_code", null);
            }
        }

        public JSONObject toJSON()  {
            // Every key is always written, with JSONObject.NULL for missing values, and the
            // address is always a nested object even when all its parts are null, matching what
            // load reads.
            JSONObject object = new JSONObject();
            try { object.put("uuid", ( m_UUID != null ? m_UUID : JSONObject.NULL)); } catch (Exception e) {}
            try { object.put("name", ( m_Name != null ? m_Name : JSONObject.NULL)); } catch (Exception e) {}
            try { object.put("device_guid", ( m_DeviceGUID != null ? m_DeviceGUID : JSONObject.NULL)); } catch (Exception e) {}
            try { object.put("phone_number", ( m_Phone != null ? m_Phone : JSONObject.NULL)); } catch (Exception e) {}
            try { object.put("email", ( m_Email != null ? m_Email : JSONObject.NULL)); } catch (Exception e) {}
            try { object.put("first_name", ( m_First != null ? m_First : JSONObject.NULL)); } catch (Exception e) {}
            try { object.put("last_name", ( m_Last != null ? m_Last : JSONObject.NULL)); } catch (Exception e) {}
            try { object.put("dob", ( m_DOB != null ? m_DOB : JSONObject.NULL)); } catch (Exception e) {}
            try { object.put("gender", ( m_Gender != null ? m_Gender : JSONObject.NULL)); } catch (Exception e) {}

            JSONObject  addressObject = new JSONObject();
            try { addressObject.put("street", ( m_Street != null ? m_Street : JSONObject.NULL)); } catch (Exception e) {}
            try { addressObject.put("street2", ( m_Street2 != null ? m_Street2 : JSONObject.NULL)); } catch (Exception e) {}
            try { addressObject.put("city", ( m_City != null ? m_City : JSONObject.NULL)); } catch (Exception e) {}
            try { addressObject.put("state", ( m_State != null ? m_State : JSONObject.NULL)); } catch (Exception e) {}
            try { addressObject.put("country", ( m_Country != null ? m_Country : JSONObject.NULL)); } catch (Exception e) {}
            try { addressObject.put("zip_code", ( m_Zip != null ? m_Zip : JSONObject.NULL)); } catch (Exception e) {}
            try { object.put("address", addressObject); } catch (Exception e) {}
            return object;
        }
    }

    /**
     * Parsed loyalty account record; string fields fall back to null and the three counters to 0
     * when their keys are absent.
     */
    public static class LoyaltyData  {
        protected String m_Email;
        protected String m_Uuid;
        protected String m_UserUuid;
        protected String m_LoyaltyId;
        protected String m_WalkUpCode;
        protected int m_Rank;
        protected int m_RedeemableYards;
        protected int m_TotalYards;

        public LoyaltyData() {}
        public LoyaltyData(JSONObject data)    { load(data); }
        public static LoyaltyData fromJSON(JSONObject data)  { return (data != null ? new LoyaltyData(data) : null); }

        public void load(JSONObject data)  {
            m_Email = Utils.JSON.optString(data, "email", null);
            m_Uuid = Utils.JSON.optString(data, "uuid", null);
            m_UserUuid = Utils.JSON.optString(data, "user_uuid", null);
            m_LoyaltyId = Utils.JSON.optString(data, "loyalty_id", null);
            m_WalkUpCode = Utils.JSON.optString(data, "walk_up_code", null);
            m_Rank = Utils.JSON.optInt(data, "current_rank", 0);
            m_RedeemableYards = Utils.JSON.optInt(data, "redeemable_yards", 0);
            m_TotalYards = Utils.JSON.optInt(data, "total_yards", 0);
        }

        /**
         * Counters are written as plain ints, so a missing counter round-trips as 0 rather than
         * null.
         */
        public JSONObject toJSON()  {
            JSONObject object = new JSONObject();
            try { object.put("email", ( m_Email != null ? m_Email : JSONObject.NULL)); } catch (Exception e) {}
            try { object.put("uuid", ( m_Uuid != null ? m_Uuid : JSONObject.NULL)); } catch (Exception e) {}
            try { object.put("user_uuid", ( m_UserUuid != null ? m_UserUuid : JSONObject.NULL)); } catch (Exception e) {}
            try { object.put("loyalty_id", ( m_LoyaltyId != null ? m_LoyaltyId : JSONObject.NULL)); } catch (Exception e) {}
            try { object.put("walk_up_code", ( m_WalkUpCode != null ? m_WalkUpCode : JSONObject.NULL)); } catch (Exception e) {}
            try { object.put("current_rank", m_Rank); } catch (Exception e) {}
            try { object.put("redeemable_yards", m_RedeemableYards); } catch (Exception e) {}
            try { object.put("total_yards", m_TotalYards); } catch (Exception e) {}
            return object;
        }

        public String getEmail()         { return m_Email;}
        public String getUuid()          { return m_Uuid;}
        public String getUserUuid()      { return m_UserUuid;}
        public String getLoyaltyId()     { return m_LoyaltyId;}
        public String getWalkUpCode()    { return m_WalkUpCode;}
        public int getRank()             { return m_Rank; }
        public int getRedeemableYards()  { return m_RedeemableYards; }
        public int getTotalYards()       { return m_TotalYards; }
    }

    private void initProfileInfoFromStorage()  {
        // Same rules as the card restore: non-String data is ignored, and a parse failure prints a
        // stack trace and keeps the current profile.
        Object  object = Storage.getInstance().getData(Storage.DataType.USER_PROFILE_INFO);
        if ( object != null && object instanceof String ) {
            try {m_ProfileInfo = ProfileInfo.create(JSONObjectInstrumentation.init((String)object));}
            catch (JSONException e) { e.printStackTrace(); }
        }
    }

    public void setProfileInfo(ProfileInfo profileInfo)
    {
        // Uses the same storage shape as setCreditCard, with null stored as "{}", but notifies
        // through notifyListeners rather than notifyListenersOnUiThread.
        m_ProfileInfo = profileInfo;
        String  objectString = null;

        if ( m_ProfileInfo != null ) {
            JSONObject  object = m_ProfileInfo.toJSON();
            objectString = (!(object instanceof JSONObject)?object.toString():JSONObjectInstrumentation.toString(object));
        }
        else    {
            objectString = "{}";
        }
        Storage.getInstance().setData(Storage.DataType.USER_PROFILE_INFO, objectString);
        notifyListeners("onProfileInfoChanged");
    }

    public void refreshProfileInfo() {
        // Like refreshCreditCard, it starts a load only when authorized and no profile request is
        // already pending.
        if ( canLoadProfileInfo() ) {
            if ( m_ProfileInfoRequest == null ) {
                loadProfileInfo();
            }
        }
    }

    protected boolean canLoadProfileInfo() {
        return (m_UserAuthProvider != null && m_UserUUID != null);
    }

    protected void loadProfileInfo() {
        // The URL comes from getRetrieveUrl, which is null when no environment is set. Any pending
        // profile request is cancelled before the new one is queued.
        if ( canLoadProfileInfo() ) {
            if (m_ProfileInfoRequest != null)    {
                m_ProfileInfoRequest.cancel();
            }

            m_ProfileInfoRequest = new Http.JsonRequest(getRetrieveUrl(), m_UserAuthProvider,
                    new Response.Listener<Http.ObjectQueryResponse>() {
                        @Override
                        public void onResponse(Http.ObjectQueryResponse response) {
                            didLoadProfileInfo(response);
                        }
                    });

            Requests.getInstance().getQueue().add(m_ProfileInfoRequest);
        }
    }

    protected void didLoadProfileInfo(Http.ObjectQueryResponse response) {
        // A null object leaves Storage as it was but sets the profile to null and still notifies;
        // the response itself must be non-null.
        m_ProfileInfoRequest = null;

        JSONObject  profileInfoObject = response.getObject();
        if (profileInfoObject != null) {
            Storage.getInstance().setData(Storage.DataType.USER_PROFILE_INFO, (!(profileInfoObject instanceof JSONObject)?profileInfoObject.toString():JSONObjectInstrumentation.toString(profileInfoObject)));
        }

        m_ProfileInfo = ProfileInfo.create(profileInfoObject);
        notifyListeners("onProfileInfoChanged");
    }

    protected void clearProfileInfo()   {
        // Cancelling first stops a late response from refilling m_ProfileInfo.
        if (m_ProfileInfoRequest != null) {
            m_ProfileInfoRequest.cancel();
            m_ProfileInfoRequest = null;
        }
        m_ProfileInfo = null;    // don't store it
    }

    public void notifyUserChanged() {
        // Fires onProfileInfoChanged on the UI thread without changing any data.
        notifyListenersOnUiThread("onProfileInfoChanged");
    }

    /** Notification Handling */
    private void registerGCMRegId() {
        // Register the gcm regId for this device once the user is authorized
        if ( m_GcmRegId != null && m_RegisterGcmRegIdRequest == null && m_Status == Status.Succeeded ) {
            // Sends a PUT of {"gcm":"<id>"} to the device resource keyed by the device UUID,
            // signed with the user provider. If setGCMRegId runs before login, for example, only
            // the id is kept; the later Succeeded paths in login or didLoadUserAuth call this
            // again and send it.
            String url = String.format("%sapi/devices/%s.json", Environments.getInstance().getEnvironment().getSecureUserHost(), Device.getDeviceUUID());
            String body = String.format("{\"gcm\":\"%s\"}", m_GcmRegId);
            // method 2 = PUT
            m_RegisterGcmRegIdRequest = new Http.StatusRequest(Request.Method.PUT, url, body, m_UserAuthProvider,
                    new Response.Listener<Integer>() {
                        @Override public void onResponse(Integer response)  { didRegisteredGcmRegId(response); }
                    });
            Requests.getInstance().getQueue().add(m_RegisterGcmRegIdRequest);
        }
    }

    private void didRegisteredGcmRegId(Integer status)  {
        // Clears the pending marker whatever the status, so a failed registration is retried only
        // when setGCMRegId or a later successful login calls registerGCMRegId.
        m_RegisterGcmRegIdRequest = null;
        return;
    }

    public String getGCMRegId()             { return m_GcmRegId; }
    public void setGCMRegId(String regId) {
        // Stores the id and tries to register at once; a null id is stored and nothing is sent.
        m_GcmRegId = regId;
        registerGCMRegId();
    }

    /** Getters */
    public OAuth getAppAuthProvider()    { return m_AppAuthProvider; }
    public OAuth getUserAuthProvider()   { return m_UserAuthProvider; }
    public String getUserUUID()          { return m_UserUUID; }
    public String getExternalSecretId()         { return m_ExternalSecretId; }
    /**
     * Null when not logged in; otherwise the token held by the user provider.
     */
    public String getUserToken()         { return (m_UserAuthProvider != null ? m_UserAuthProvider.getToken() : null); }
    public CreditCard getCreditCard()    { return m_CreditCard; }
    public ProfileInfo getProfileInfo()  { return m_ProfileInfo; }

    /** Instance */
    public static User initInstance(Context context) { g_Instance = new User(context); return g_Instance; }
    /**
     * Only drops the reference; it does not call clear().
     */
    public static void clearInstance()      { g_Instance = null; }
    /**
     * Null before initInstance and after clearInstance.
     */
    public static User getInstance()        { return g_Instance; }

    /*****************************************************************************************
     *
     * External Secret Id request to the server
     *
     *****************************************************************************************/

    public static class ExternalSecretIdRequest extends OAuthJsonRequest<String> {
        /**
         * GETs the secret id from the secure user host with no body, signed with the consumer-only
         * OAuth; it needs a current environment.
         */
        public ExternalSecretIdRequest( OAuth oauth, Response.Listener<String> listener ) {
            // method 0 = GET
            super( 0,
                    String.format("%sapi/v2/access_tokens/external_secret", Environments.getInstance().getEnvironment().getSecureUserHost()),
                    null, oauth, listener, null );
        }

        /**
         * Any failure, including a ParseError from parsing, reaches the listener as null.
         */
        @Override public void deliverError(VolleyError error)    { deliverResponse(null); }

        @Override
        protected Response<String> parseNetworkResponse(NetworkResponse networkResponse) {
            String  secretId = null;
            Response    response;
            try {
                JSONObject  object = JSONObjectInstrumentation.init(parseResponseString(networkResponse));
                // getString throws when the key is missing, which becomes a ParseError and so a
                // null delivery. A found id is saved to Storage here, before the listener runs.
                secretId = object.getString("external_secret_id");
                if ( secretId != null ) {
                    Storage.getInstance().setData(Storage.DataType.EXTERNAL_SECRET_ID, secretId);
                }
                response = Response.success(secretId, HttpHeaderParser.parseCacheHeaders(networkResponse));
            } catch ( UnsupportedEncodingException e )  {
                response = Response.error(new ParseError(e));
            } catch ( JSONException je) {
                response = Response.error(new ParseError(je));
            }
            return response;
        }
    }
}
