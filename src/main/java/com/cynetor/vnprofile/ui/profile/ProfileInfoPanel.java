/*
 * Shows the signed-in user's profile (name, phone, email, gender and address) as a scrolling form
 * and saves it. On activate, the form is filled from the profile cached on the User singleton, or
 * from a GET sent through ProfileInfoRequest. Tapping Save runs setUserInfo, then validate,
 * doUpdateUser and generatePostData, which send a PUT. didUpdateUser then caches the returned
 * profile and closes the panel through the Listener or popContentPanel. The nested row views each
 * wrap one EditText whose setup comes from a Tag id. Taps on the header bar are counted by
 * UIConfigSpecialModeListener, which after a quick run of taps either asks for credentials and
 * posts them, or sends a mode action to the panel.
 */
package com.cynetor.vnprofile.ui.profile;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;
import com.cynetor.vncore.data.Analytics;
import com.cynetor.vncore.data.Environments;
import com.cynetor.vncore.data.Settings;
import com.cynetor.vncore.data.User;
import com.cynetor.vncore.data.User.ProfileInfo;
import com.cynetor.vncore.data.http.Http;
import com.cynetor.vncore.data.http.OAuth;
import com.cynetor.vncore.data.http.OAuthJsonRequest;
import com.cynetor.vncore.data.http.Requests;
import com.cynetor.vncore.ui.controls.ButtonControl;
import com.cynetor.vncore.ui.controls.RoundedRectControl;
import com.cynetor.vncore.ui.core.BaseView;
import com.cynetor.vncore.ui.core.ContentPanel;
import com.cynetor.vncore.ui.core.ListItem;
import com.cynetor.vncore.utils.Drawables;
import com.cynetor.vncore.utils.Screen;
import com.cynetor.vncore.utils.Utils;
import com.cynetor.vncore.utils.CyneTorLog;
import com.cynetor.vncore.utils.Font;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses can insert views with addExtraLayout and react to tagged clicks with onTag. They
 * share the protected row, request and status fields below with this class.
 */
public class ProfileInfoPanel extends ContentPanel
{
	/**
	 * Gutters are passed through Screen.ddpX/ddpY before use. X pads both sides of the outer and
	 * inner layouts; Y pads only the outer layout's top and bottom.
	 */
	protected static final int m_OuterGutterX = 10;
	protected static final int m_OuterGutterY = 10;

	protected static final int m_MenuButtonSize = 50;


	/**
	 * Integer ids for form rows. A row's id picks its hint and keyboard type, and 0 (Unknwon)
	 * means "no tag", so TagListner ignores it.
	 */
	public static class Tag
	{
		public static final int Unknwon		= 0;
		public static final int First 		= 1;
		public static final int Last 		= 2;
		public static final int DOB		 	= 3;
		public static final int Phone		= 4;
		public static final int Gender		= 5;
		public static final int State		= 6;
		public static final int Street		= 7;
		public static final int City		= 8;
		public static final int Zip			= 9;
		public static final int Email		= 10;
		public static final int Street2		= 11;
	}

	protected LinearLayout m_ContentLayoutView;
	protected ScrollView m_ContentScrollView;

	public static final int SELECT_PICTURE = 1;


	//--------------------------------------------------------------
	//region Class Methods
	//--------------------------------------------------------------

	public static class Listener
	{
		/**
		 * onDone and onCancel both fall through to onComplete, so overriding onComplete alone
		 * changes all three. The panel itself calls only onComplete: on back press and after a
		 * successful save.
		 */
		protected void onDone(ProfileInfoPanel activity)
		{
			onComplete(activity);
		}

		protected void onCancel(ProfileInfoPanel activity)
		{
			onComplete(activity);
		}

		protected void onComplete(ProfileInfoPanel activity)
		{
			// Default completion removes this panel from the content stack.
			activity.popContentPanel();
		}
	}


	/**
	 * Builds the whole view tree at once. Java runs field initializers such as m_SaveClickListener
	 * before the constructor body, so create can already hand them to views.
	 */
	public ProfileInfoPanel(Context context)
	{
		super(context);

		create();
	}


	/**
	 * The listener is set only after create returns, so nothing during create can see it. Without
	 * a listener, back press falls to the base class and a successful save pops the panel
	 * directly.
	 */
	public ProfileInfoPanel(Context context, Listener listener)
	{
		super(context);

		create();

		setListener(listener);
	}


	//--------------------------------------------------------------
	//region Create
	//--------------------------------------------------------------
	public void create()
	{
		// Header taps go to the tap counter below; it keeps its count per listener instance, so a
		// new panel starts from zero.
		m_HeaderBar = HeaderBar.create(this, "My Information");
		m_HeaderBar.setOnClickListener(new UIConfigSpecialModeListener(getContext(), this));

		// The scroll view holds one vertical layout with outer padding. That layout holds a second
		// layout, padded only at the sides, which receives every row.
		m_ContentScrollView = new ScrollView(getContext());

		m_ContentLayoutView = new LinearLayout(getContext());
        m_ContentLayoutView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		m_ContentLayoutView.setOrientation(LinearLayout.VERTICAL);
		m_ContentLayoutView.setPadding(Screen.ddpX(m_OuterGutterX), Screen.ddpY(m_OuterGutterY), Screen.ddpX(m_OuterGutterX), Screen.ddpY(m_OuterGutterY));
		m_ContentLayoutView.setBackgroundColor(m_BackgroundColor);
		m_ContentScrollView.addView(m_ContentLayoutView);
		addView(m_ContentScrollView);

		LinearLayout layout = new LinearLayout(getContext());
		layout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setBackgroundColor(m_BackgroundColor);
		layout.setPadding(Screen.ddpX(m_OuterGutterX), 0, Screen.ddpX(m_OuterGutterX), 0);
		m_ContentLayoutView.addView(layout);

		// This hook runs before any standard row is added, so a subclass's views sit at the top of
		// the form. It is called during the superclass constructor, so fields that a subclass
		// initializes in its declarations are not yet set when it runs.
		addExtraLayout(layout);

		layout.addView(new ListItem.Spacing(getContext(), 25));
		layout.addView(new ProfileInfoHeadingListItemView(getContext(), "Personal Information"));

		// Only Gender and Zip round their bottom corners. Each is the last row shown in its
		// section, and the section heading rounds its top corners, so each section reads as one
		// card.
		m_First = new ProfileInfoListItemView(getContext(), Tag.First);
		m_Last = new ProfileInfoListItemView(getContext(), Tag.Last);
		m_Phone = new ProfileInfoListItemView(getContext(), Tag.Phone);
		m_Gender = new ProfileInfoListItemView(getContext(), Tag.Gender, true);
		m_State = new ProfileInfoListItemView(getContext(), Tag.State);
		m_Street = new ProfileInfoListItemView(getContext(), Tag.Street);
		m_Street2 = new ProfileInfoListItemView(getContext(), Tag.Street2);
		m_City = new ProfileInfoListItemView(getContext(), Tag.City);
		m_Zip = new ProfileInfoListItemView(getContext(), Tag.Zip, true);
		m_Email = new ProfileInfoListItemView(getContext(), Tag.Email);

		// The order of addView calls, not the order of construction, sets the on-screen order;
		// Email is built last but shown after Phone. Rows are separated by spacing of 3, and
		// sections by 15.
		layout.addView(m_First);
		layout.addView(new ListItem.Spacing(getContext(), 3));
		layout.addView(m_Last);
		layout.addView(new ListItem.Spacing(getContext(), 3));

		layout.addView(m_Phone);
		layout.addView(new ListItem.Spacing(getContext(), 3));
		layout.addView(m_Email);
		layout.addView(new ListItem.Spacing(getContext(), 3));
		layout.addView(m_Gender);
		layout.addView(new ListItem.Spacing(getContext(), 15));

		layout.addView(new ProfileInfoHeadingListItemView(getContext(), "Location Information"));

		layout.addView(m_Street);
		layout.addView(new ListItem.Spacing(getContext(), 3));
		layout.addView(m_Street2);
		layout.addView(new ListItem.Spacing(getContext(), 3));
		layout.addView(m_City);
		layout.addView(new ListItem.Spacing(getContext(), 3));
		layout.addView(m_State);
		layout.addView(new ListItem.Spacing(getContext(), 3));
		layout.addView(m_Zip);
		layout.addView(new ListItem.Spacing(getContext(), 5));


		// The status line starts empty. setStatus rewrites its text and color for load failures,
		// validation errors and save results.
		m_LabelStatus = Utils.Label.create(layout, "", 18, 0xffbfbfbf, Font.Style.Regular);
		layout.addView(new ListItem.Spacing(getContext(), 20));

		m_ButtonDone = new ButtonControl(getContext(), "Save", m_SaveClickListener);
		layout.addView(m_ButtonDone);

		// A progress indicator is attached to the Save button and starts hidden.
		m_ProgressSave = Utils.Progress.create(m_ButtonDone, View.GONE);

		layout.addView(new ListItem.Spacing(getContext(), 25));
	}
	//endregion

	//--------------------------------------------------------------
	//region On Life Cycle
	//--------------------------------------------------------------
	@Override
	public void activate()
	{
		super.activate();

		// A profile already cached on User fills the form at once; didUpdateUser stores one after
		// each successful save. When none is cached, the fields keep their contents until the GET
		// returns.
		ProfileInfo userInfo = User.getInstance().getProfileInfo();
		if (userInfo == null)
		{
			loadUserInfo();
		}
		else
		{
			didLoadUserInfo(userInfo);
		}
	}


	@Override
	public void deactivate()
	{
		if (m_ButtonDone != null)
		{
			// The Save button is used here only as an attached view through which the soft
			// keyboard is dismissed.
			Utils.Keyboard.hide(m_ButtonDone);
		}

		super.deactivate();

		// A pending profile fetch is cancelled so its callback cannot write into the fields after
		// the panel has left the screen.
		cancelUserInfo();
	}
	//endregion

	//--------------------------------------------------------------
	//region Layout
	//--------------------------------------------------------------
	@Override
	protected void doLayout(int width, int height)
	{
		int x = 0;
		int y = 0;
		int w = width;
		int h = height;

		// The header takes its scaled content height at the top. The scroll view gets the rest,
		// clamped at 0 so a panel shorter than the header gives an empty scroll area rather than a
		// negative size. Example: height 800 and header 120 put the scroll view at y 120 with
		// height 680.
		int headerBarHeight = Screen.ddpY(m_HeaderBar.m_ContentHeight);

		m_HeaderBar.layout(x, y, x+width, y+headerBarHeight);
		y += headerBarHeight;
		h = Math.max(h - headerBarHeight, 0);

		m_ContentScrollView.layout(x, y, x+w, y+h);

		int contentW = w;

		// A height spec of 0 is UNSPECIFIED with size 0, so the content layout reports its full
		// natural height. It is then laid out at its origin inside the scroll view, which scrolls
		// whatever goes past the visible area.
		m_ContentLayoutView.measure(MeasureSpec.makeMeasureSpec(contentW, MeasureSpec.EXACTLY), 0);

		m_ContentLayoutView.layout(0, 0, contentW, m_ContentLayoutView.getMeasuredHeight());
	}
	//endregion

	//--------------------------------------------------------------
	//region Navigation
	//--------------------------------------------------------------
	public Listener getListener()
	{
		return m_Listener;
	}

	public void setListener(Listener listener)
	{
		m_Listener = listener;
	}

	@Override
	public boolean onBackPressed()
	{
		boolean handled;

		// With a listener, back always counts as handled and the listener decides what happens (by
		// default it pops the panel). Without one, the base class decides.
		if (m_Listener != null)
		{
			m_Listener.onComplete(this);
			handled = true;
		}
		else
		{
			handled = super.onBackPressed();
		}

		return handled;
	}
	//endregion

	//--------------------------------------------------------------
	//endregion Class Methods
	//--------------------------------------------------------------

	//--------------------------------------------------------------
	//region Notifications
	//--------------------------------------------------------------
	protected void onTag(int tag)
	{

	}
	//endregion

	//--------------------------------------------------------------
	//region Data
	//--------------------------------------------------------------
	protected Listener m_Listener = null;

	/**
	 * Row views built by create. The panel reads and writes form values only through their
	 * getValue and setValue.
	 */
	protected ProfileInfoListItemView m_First;
	protected ProfileInfoListItemView m_Last;
	protected ProfileInfoListItemView m_DOB;
	protected ProfileInfoListItemView m_Email;
	protected ProfileInfoListItemView m_Phone;
	protected ProfileInfoListItemView m_Gender;

	protected ProfileInfoListItemView m_Street;
	protected ProfileInfoListItemView m_Street2;
	protected ProfileInfoListItemView m_City;
	protected ProfileInfoListItemView m_State;
	protected ProfileInfoListItemView m_Zip;

	protected ButtonControl m_ButtonDone;
	protected TextView m_LabelStatus;
	protected ProgressBar m_ProgressSave;

	/**
	 * The last profile handed to didLoadUserInfo; it is null after a failed fetch.
	 */
	protected User.ProfileInfo m_UserInfo;
	/**
	 * Each request field is non-null only while its request is in flight. Every completion
	 * callback and every cancel sets it back to null, and that is how the cancel methods know
	 * whether anything is pending.
	 */
	protected ProfileInfoRequest m_UserInfoRequest;
	protected Http.JsonRequest m_UserUpdateRequest;
	//endregion

	//--------------------------------------------------------------
	//region Events
	//--------------------------------------------------------------

	protected View.OnClickListener m_CloseClickListener;

	protected View.OnClickListener m_SaveClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			setUserInfo();
		}
	};
	//endregion

	//--------------------------------------------------------------
	//region Validate
	//--------------------------------------------------------------
    protected void setStatus()
    {
        // With no message, the label is cleared (null text) and its color goes back to the default
        // grey.
        setStatus(null);
    }
    
	protected void setStatus(String message)
	{
        setStatus(message, 0xffbfbfbf);
	}

    protected void setStatus(String message, int color)
    {
		m_LabelStatus.setText(message);
		m_LabelStatus.setTextColor(color);
	}

	/**
	 * Reads an Integer tag from the clicked view and forwards it to onTag. Views with no tag, a
	 * non-Integer tag or tag 0 are ignored.
	 */
	View.OnClickListener m_TagListner = new TagListner();
	//endregion

    //--------------------------------------------------------------
    //region Retrieve
    //--------------------------------------------------------------
    protected void loadUserInfo()
    {
        // Cancelling first keeps at most one fetch in flight, so only the newest request's reply
        // reaches didLoadUserInfo.
        cancelUserInfo();

        User user = User.getInstance();

		// If User.getInstance returns null, no request is sent and the form keeps what it shows.
		if (user != null)
		{
	        // ProfileInfoRequest turns every error into a null delivery, so this single listener
	        // handles both success and failure.
	        m_UserInfoRequest = new ProfileInfoRequest(user.getRetrieveUrl(), user.getUserAuthProvider(), new Response.Listener<ProfileInfo>() {
	            @Override
	            public void onResponse(ProfileInfo response)
	            {
	                didLoadUserInfo(response);
	            }
	        });

			Requests.getInstance().getQueue().add(m_UserInfoRequest);
		}
    }


    protected void didLoadUserInfo(ProfileInfo responseProfileInfo)
    {
        // Cleared first, so a later cancelUserInfo does not try to cancel a request that has
        // already finished.
        m_UserInfoRequest = null;

        m_UserInfo = responseProfileInfo;

		// Fallback email from settings: the saved user email when it is non-empty, otherwise the
		// orders email.
		String email = Settings.getInstance().getUserEmail() !=null &&
				Settings.getInstance().getUserEmail().length()>0 ? Settings.getInstance().getUserEmail() : Settings.getInstance().getUserOrdersEmail();

        m_First.setValue((m_UserInfo != null) ? m_UserInfo.getFirst() : "");
        m_Last.setValue((m_UserInfo != null) ? m_UserInfo.getLast() : "");
        m_Phone.setValue((m_UserInfo != null) ? m_UserInfo.getPhone() : "");
        m_Email.setValue((m_UserInfo != null) ? m_UserInfo.getEmail() !=null && m_UserInfo.getEmail().length()>0 ? m_UserInfo.getEmail() : email : "");
        m_Gender.setValue((m_UserInfo != null) ? m_UserInfo.getGender() : "");

		m_Street2.setValue((m_UserInfo != null) ? m_UserInfo.getStreet2() : "");
        m_Street.setValue((m_UserInfo != null) ? m_UserInfo.getStreet() : "");
        m_City.setValue((m_UserInfo != null) ? m_UserInfo.getCity() : "");
        m_State.setValue((m_UserInfo != null) ? m_UserInfo.getState() : "");
        m_Zip.setValue((m_UserInfo != null) ? m_UserInfo.getZip() : "");

        // A null profile means the load failed, through a network or parse error routed by
        // ProfileInfoRequest.deliverError, and shows the red connection message. Otherwise the
        // status is cleared.
        if (m_UserInfo != null)
           setStatus();
        else
            setStatus("Sorry, unable to connect to the server. Please check your connection. (users)", 0xffff0000);
    }


    protected void cancelUserInfo()
    {
        // Volley's cancel stops the response listener from being called, so a late reply cannot
        // overwrite the form or this field.
        if (m_UserInfoRequest != null)
        {
            m_UserInfoRequest.cancel();
            m_UserInfoRequest = null;
        }
    }
    //endregion

    //--------------------------------------------------------------
    //region Update
    //--------------------------------------------------------------
    protected void setUserInfo()
    {
        // "Updating..." appears first and stays until validation replaces it with an error or
        // didUpdateUser reports the outcome.
        setStatus("Updating...", 0xffbfbfbf);

        // A validation failure stops here, and no request is sent.
        String validationError = validate();

        if (validationError != null)
        {
            setStatus(validationError, 0xffff0000);
        }
        else
        {
            doUpdateUser();
        }
    }

    private String validate()
    {
        // Null means valid. The gender rule can replace an earlier message, while the email rule
        // runs only when nothing before it failed.
        String validationMessage = null;

        // INPUTS
        String first = m_First.getValue();
        String last = m_Last.getValue();
		String phone = m_Phone.getValue();
		String email = m_Email.getValue();
		String gender = m_Gender.getValue();
		String street = m_Street.getValue();
		String street2 = m_Street2.getValue();
		String city = m_City.getValue();
		String state = m_State.getValue();
		String zip = m_Zip.getValue();

		//For validation
		first += last + phone + email + gender + street + street2 + city + state + zip;

        // VALIDATE
        if (first.length() == 0)
        {
        	// The combined string is empty only when all ten fields are empty, so one filled field
        	// (say Zip "12345") passes this rule.
        	validationMessage = "Error: Please fill in some fields";
        }

        // Gender is optional. When present it must be exactly M or F in either case, so "m" passes
        // and "Male" or "x" fails.
        if (gender != null && !gender.equals("")){
			if(gender.compareToIgnoreCase("M") != 0 && gender.compareToIgnoreCase("F") != 0)
				validationMessage = "Error: Gender must be M or F";
		}

		// Email is optional as well; Utils.Str.isValidEmail checks it only when it is non-empty.
		if (validationMessage == null && email != null && !email.equals("") && !Utils.Str.isValidEmail(email)){
			validationMessage = "Error: Please fill a valid email";
		}

        return validationMessage;
    }

    protected void doUpdateUser()
    {
    	// Values are read again from the rows at save time, after validate has accepted them.
    	String first = m_First.getValue();
    	String last = m_Last.getValue();
    	String phone = m_Phone.getValue();
		String email = m_Email.getValue();
		String gender = m_Gender.getValue();
		String street = m_Street.getValue();
		String street2 = m_Street2.getValue();
		String city = m_City.getValue();
		String state = m_State.getValue();
		String zip = m_Zip.getValue();

        // Any save still in flight is dropped, so only the newest PUT's response reaches
        // didUpdateUser.
        cancelUserUpdateRequest();

		String strJson = generatePostData(first,last,email,phone,gender,street,street2,city,state,zip);

        User user = User.getInstance();

		if (user != null)
		{
			// A PUT to the user's update URL, carrying the JSON body and signed by the user's auth
			// provider. When User.getInstance is null, nothing is sent and "Updating..." stays on
			// screen.
			m_UserUpdateRequest = new Http.JsonRequest(Request.Method.PUT, user.getUpdateUrl(), strJson, user.getUserAuthProvider(), new Response.Listener<Http.ObjectQueryResponse>() {
				@Override
				public void onResponse(Http.ObjectQueryResponse response) {
					didUpdateUser(response);
				}
			});

			Requests.getInstance().getQueue().add(m_UserUpdateRequest);
		}

        // The keyboard is hidden whether or not a request went out.
        Utils.Keyboard.hide(m_ButtonDone);
    }
	private String generatePostData(String first,String last,String email,String phone,String gender,String street, String street2,String city,String state,String zip) {
		// Only fields whose Utils.Str.lenght is positive are written, so a field the user cleared
		// is left out of the body rather than sent as an empty value.
		JSONObject postJsonData = new JSONObject();
		try {
			if (Utils.Str.lenght(first) > 0)
				postJsonData.put("first_name", first);

			if (Utils.Str.lenght(last) > 0)
				postJsonData.put("last_name", last);

			if (Utils.Str.lenght(email) > 0)
				postJsonData.put("email", email);

			if (Utils.Str.lenght(phone) > 0)
				postJsonData.put("phone_number", phone);

			if (Utils.Str.lenght(gender) > 0)
				postJsonData.put("gender", gender);


			// Address parts go into a nested object, attached only when at least one part is set.
			// Example: first "Ann" and city "Austin" with nothing else give
			// {"first_name":"Ann","address":{"city":"Austin"}}.
			JSONObject addressJsonData = new JSONObject();

			if (Utils.Str.lenght(street) > 0)
				addressJsonData.put("street", street);

			if (Utils.Str.lenght(street2) > 0)
				addressJsonData.put("street2", street2);

			if (Utils.Str.lenght(city) > 0)
				addressJsonData.put("city", city);

			if (Utils.Str.lenght(state) > 0)
				addressJsonData.put("state", state);

			if (Utils.Str.lenght(zip) > 0)
				addressJsonData.put("zip_code", zip);

			if(addressJsonData.length()>0)
			postJsonData.put("address", addressJsonData);

		}catch (JSONException e){
			// A JSON error stops the filling; whatever keys were added before it are still
			// serialized and sent.
			e.printStackTrace();
		}

		return !(postJsonData instanceof JSONObject) ? postJsonData.toString() : JSONObjectInstrumentation.toString(postJsonData);

	}
	protected void didUpdateUser(Http.ObjectQueryResponse response)
    {
        // Cleared first so the cancel method sees no pending save.
        m_UserUpdateRequest = null;

        // Only HTTP 200 counts as success. Any other code leaves the form exactly as typed and
        // shows the red message, so the user can tap Save again.
        if (response.getResponseCode() == 200)
        {
            Analytics.getInstance().send(Analytics.Categories.PROFILE, Analytics.Actions.PROFILE_UPDATED);
			// The saved email becomes the settings user email, which didLoadUserInfo later uses as
			// the fallback when a profile has no email.
			Settings.getInstance().setUserEmail(m_Email.getValue());

			// The "filled" flag stored in settings comes from the form values, not from the server
			// response.
			boolean allFiledFilled = isAllFieldsFilledOut();
			Settings.getInstance().setMyInfoFilled(allFiledFilled);

            setStatus("User Profile updated sucessfully",  0xffbfbfbf);

            // Update user info
            ProfileInfo info = User.ProfileInfo.create(response.getObject());
            // The profile parsed from the response body is cached on User, so the next activate
            // fills the form from it without a fetch.
            User.getInstance().setProfileInfo(info);

            // Closes the panel the same way back press does.
            if(m_Listener != null)
            {
                m_Listener.onComplete(this);
            }
            else
            {
                popContentPanel();
            }
        }
        else
        {
            setStatus("Sorry, unable to update your profile. Please check your connection.", 0xffff0000);
        }
    }


	protected void cancelUserUpdateRequest()
    {
        // Same pattern as cancelUserInfo: cancel, then clear, so no stale PUT response reaches
        // didUpdateUser.
        if (m_UserUpdateRequest != null)
        {
            m_UserUpdateRequest.cancel();
            m_UserUpdateRequest = null;
        }
    }
	//endregion

	private boolean isAllFieldsFilledOut(){
		// Nine fields must be non-empty; Street2 is not checked. A value of only spaces counts as
		// filled, because only equals("") is tested.
		boolean result = true;
		String first = m_First.getValue();
		String last = m_Last.getValue();
		String phone = m_Phone.getValue();
		String email = m_Email.getValue();
		String gender = m_Gender.getValue();
		String street = m_Street.getValue();
		String city = m_City.getValue();
		String state = m_State.getValue();
		String zip = m_Zip.getValue();

		if(first.equals("") || last.equals("") || phone.equals("") || email.equals("") || gender.equals("") ||
				street.equals("") || city.equals("") || state.equals("") || zip.equals("")){
			result = false;
		}
		return result;
	}

	//--------------------------------------------------------------
    //region Child Classes
	//--------------------------------------------------------------
	protected void addExtraLayout(LinearLayout layout)
	{

	}
    //endregion

	private class TagListner implements View.OnClickListener
	{
		@Override
		public void onClick(View view)
		{
			// Starts as Unknwon, so a missing or non-Integer tag is treated as no tag.
			int tag = Tag.Unknwon;

			Object temp = view.getTag();
			if (temp != null && temp instanceof Integer)
			{
				tag = (int)temp;
			}

			if (tag != Tag.Unknwon)
			{
				onTag(tag);
			}
		}
	}

	/**
	 * One form row: a white background layer and one EditText whose hint and keyboard come from
	 * its Tag id.
	 */
	public static class ProfileInfoListItemView extends BaseView
	{
		//--------------------------------------------------------------
		//region Class Methods
		//--------------------------------------------------------------
		public ProfileInfoListItemView(Context context, int tag)
		{
			super(context);

			create(tag);
		}
		/**
		 * Field initializers (m_IsRounded = false, the sizes, m_TextWatcher) run after
		 * super(context) and before this body, so the flag set here is the value create sees.
		 */
		public ProfileInfoListItemView(Context context, int tag, boolean rounded)
		{
			super(context);

			m_IsRounded = rounded;

			create(tag);
		}
		//endregion

		//--------------------------------------------------------------
		//region Create
		//--------------------------------------------------------------
		protected void create(int tag)
		{
			m_BackPanel = Utils.Layer.create(this);
			// Rounded rows get radius 5 on their bottom corners; all others get radius 0, which
			// gives square corners.
			Drawables.setRounded(m_BackPanel, 0xffffffff, m_IsRounded ? 5 : 0, Drawables.Rounding.BOTTOM);

			m_Tag = tag;

			String hint = "";
			// A tag with no case here, such as 0 or an unknown id, leaves the hint empty.
			switch (tag)
			{
				case Tag.First:
					hint = "First Name";
					break;

				case Tag.Last:
					hint = "Last Name";
					break;

				case Tag.DOB:
					hint = "Date of Birth (eg: 12/17/1989)";
					break;

				case Tag.Phone:
					hint = "Phone Number";
					break;

				case Tag.Email:
					hint = "Email Address";
					break;

				case Tag.Gender:
					hint = "Gender (M/F)";
					break;

				case Tag.Street:
					hint = "Street";
					break;

				case Tag.City:
					hint = "City";
					break;

				case Tag.State:
					hint = "State";
					break;

				case Tag.Zip:
					hint = "Zip Code";
					break;
				case Tag.Street2:
					hint = "Street 2";
					break;

			}

			// The second switch picks the keyboard: phone pad for Phone, email layout for Email,
			// capitalised words for names, gender and address, and plain text for DOB and Zip. A
			// tag with no case keeps whatever Utils.Edit.create set up.
			m_EditText = Utils.Edit.create(this, "", 24, 0xff191919, Font.Style.Book);

			switch (tag)
			{
				case Tag.First:
					m_EditText.setInputType(InputType.TYPE_CLASS_TEXT	| InputType.TYPE_TEXT_FLAG_CAP_WORDS);
					break;

				case Tag.Last:
					m_EditText.setInputType(InputType.TYPE_CLASS_TEXT	| InputType.TYPE_TEXT_FLAG_CAP_WORDS);
					break;

				case Tag.DOB:
					m_EditText.setInputType(InputType.TYPE_CLASS_TEXT);
					break;

				case Tag.Phone:
					m_EditText.setInputType(InputType.TYPE_CLASS_PHONE);
					break;

				case Tag.Email:
					m_EditText.setInputType(InputType.TYPE_CLASS_TEXT	| InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
					break;

				case Tag.Gender:
					m_EditText.setInputType(InputType.TYPE_CLASS_TEXT	| InputType.TYPE_TEXT_FLAG_CAP_WORDS);
					break;

				case Tag.Street:
					m_EditText.setInputType(InputType.TYPE_CLASS_TEXT	| InputType.TYPE_TEXT_FLAG_CAP_WORDS);
					break;

				case Tag.City:
					m_EditText.setInputType(InputType.TYPE_CLASS_TEXT	| InputType.TYPE_TEXT_FLAG_CAP_WORDS);
					break;

				case Tag.State:
					m_EditText.setInputType(InputType.TYPE_CLASS_TEXT	| InputType.TYPE_TEXT_FLAG_CAP_WORDS);
					break;

				case Tag.Zip:
					m_EditText.setInputType(InputType.TYPE_CLASS_TEXT);
					break;

				case Tag.Street2:
					m_EditText.setInputType(InputType.TYPE_CLASS_TEXT	| InputType.TYPE_TEXT_FLAG_CAP_WORDS);
					break;
			}

			m_EditText.setHint(hint);
			m_EditText.setHintTextColor(0xffbfbfbf);

			m_EditText.addTextChangedListener(m_TextWatcher);
		}
		//endregion

		//--------------------------------------------------------------
		//region Values
		//--------------------------------------------------------------
		public String getValue()
		{
			// The raw text is returned untrimmed, so validation and the JSON body see leading or
			// trailing spaces exactly as typed.
			String value = m_EditText.getText().toString();

			return value;
		}

		
		public void setValue(String value)
		{
			m_EditText.setText(value);
		}
		//endregion

		//--------------------------------------------------------------
		//region Measurement
		//--------------------------------------------------------------
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
		{
			// Width comes from the parent's spec. Height is fixed at m_ContentH, passed through
			// Utils.AppView.getViewHeight and Screen.ddpY, and ignores the height spec, so every
			// row has the same height.
			int width = MeasureSpec.getSize(widthMeasureSpec);

			int height = Screen.ddpY(Utils.AppView.getViewHeight(m_ContentH));

			setMeasuredDimension(width, height);
		}
		//endregion

		//--------------------------------------------------------------
		//region Layout
		//--------------------------------------------------------------
		@Override
		protected void doLayout(int width, int height)
		{
			int x = 0;
			int y = 0;
			int w = width;
			int h = height;

			m_BackPanel.layout(x, y, x+w, y+h);

			// The EditText is inset by the gutter on each side, with the width clamped at zero. It
			// is measured with AT_MOST but laid out across the full inset width, and centered
			// vertically: a row height of 120 with a text height of 80 gives eY 20.
			x += Screen.ddpX(m_OuterGutterX);
			w = Math.max(w - (Screen.ddpX(m_OuterGutterX) * 2), 0);

			m_EditText.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST), 0);
			int eH = m_EditText.getMeasuredHeight();
			int eY = (h - eH) /2;
			m_EditText.layout(x, eY, x+w, eY+eH);
		}
		//endregion

		//--------------------------------------------------------------
		//region Data
		//--------------------------------------------------------------
		protected int m_Tag;

		protected View m_BackPanel;
		protected EditText m_EditText;

		protected int m_ContentH = 60;
		protected int m_OuterGutterX = 10;
		protected int m_InnerGutterX = 15;
		protected boolean m_IsRounded = false;
		//endregion

		//--------------------------------------------------------------
		//region Events
		//--------------------------------------------------------------
		protected TextWatcher m_TextWatcher = new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{

			}

			@Override
			public void afterTextChanged(Editable s)
			{

			}
		};
		//endregion
	}

	/**
	 * Dark section heading with its top corners rounded, so it joins the bottom-rounded last row
	 * of its section.
	 */
	public static class ProfileInfoHeadingListItemView extends BaseView
	{
		//--------------------------------------------------------------
		//region Class Methods
		//--------------------------------------------------------------
		public ProfileInfoHeadingListItemView(Context context, String title)
		{
			super(context);

			// Field initializers have already run here, so m_BackPanelRadius is 5 when this line
			// reads it.
			m_BackPanel = Utils.Layer.create(this);
			Drawables.setRounded(m_BackPanel, 0xff1d1f21, m_BackPanelRadius, Drawables.Rounding.TOP);

			m_TextView = Utils.Label.create(this, title, 24, 0xffffffff, Font.Style.Book);
		}
		//endregion

		//--------------------------------------------------------------
		//region Measurement
		//--------------------------------------------------------------
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
		{
			// Uses the same m_ContentH of 60 as the rows, so headings and rows are the same
			// height.
			int width = MeasureSpec.getSize(widthMeasureSpec);

			int height = Screen.ddpY(Utils.AppView.getViewHeight(m_ContentH));

			setMeasuredDimension(width, height);
		}
		//endregion

		//--------------------------------------------------------------
		//region Layout
		//--------------------------------------------------------------
		@Override
		protected void doLayout(int width, int height)
		{
			int x = 0;
			int y = 0;
			int w = width;
			int h = height;

			m_BackPanel.layout(x, y, x+w, y+h);

			// Same inset, clamping and vertical centering as a form row, applied to the title
			// label.
			x += Screen.ddpX(m_OuterGutterX);
			w = Math.max(w - (Screen.ddpX(m_OuterGutterX) * 2), 0);
			
			m_TextView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST), 0);

			int lH = m_TextView.getMeasuredHeight();
			int lY = (h - lH) /2;

			m_TextView.layout(x, lY,  x+w, lY+lH);
		}
		//endregion

		//--------------------------------------------------------------
		//region Data
		//--------------------------------------------------------------
		protected int m_BackPanelRadius = 5;

		/**
		 * Declared after m_BackPanelRadius, and Java runs field initializers in declaration order,
		 * so the radius read here is 5.
		 */
		protected View m_BackPanel = RoundedRectControl.create(this, m_BackPanelRadius, 0xff1d1f21);
		protected TextView m_TextView;

		protected int m_ContentH = 60;
		protected int m_OuterGutterX = 10;
		protected int m_InnerGutterX = 15;
		//endregion
	}

	public static class ProfileInfoRequest extends OAuthJsonRequest<ProfileInfo>
	{
		public ProfileInfoRequest(String url, OAuth oauth, Response.Listener<ProfileInfo> listener)
		{
			// A GET with a null body. No separate error listener is passed, because errors are
			// handled in deliverError below.
			super(Request.Method.GET, url, null, oauth, listener, null);
		}


		@Override
		protected Response<ProfileInfo> parseNetworkResponse(NetworkResponse response)
		{
			Response<ProfileInfo> serverResponse;

			try
			{
				JSONObject jsonObject = parseResponseJsonObject(response);
				// The parsed profile is wrapped with cache headers read by Volley's
				// HttpHeaderParser from the same response.
				serverResponse = Response.success(new ProfileInfo(jsonObject), HttpHeaderParser.parseCacheHeaders(response));
			}
			catch (UnsupportedEncodingException e)
			{
				// Both decoding failures and JSON failures become a ParseError, which Volley
				// routes to deliverError.
				serverResponse = Response.error(new ParseError(e));
			}
			catch (JSONException je)
			{
				serverResponse = Response.error(new ParseError(je));
			}

			return serverResponse;
		}


		@Override
		public void deliverError(VolleyError error)
		{
			// Every error, network or parse, is passed to the success listener as a null profile;
			// this is why didLoadUserInfo treats null as failure.
			deliverResponse(null);
		}
	}

	// Several quick taps on the header bar either leave the special UI mode or ask for credentials to switch it
	protected static class UIConfigSpecialModeListener implements View.OnClickListener {

		private int clickCount = 0;
		private long lastClickTime = 0;
		/**
		 * A run needs seven taps, and each must fall within 3000 ms of the run's first tap; the
		 * time is measured from the run's start, not from the previous tap.
		 */
		private final int CLICK_COUNT = 7;
		private final int CLICK_DURATION_TIMEOUT = 3 * 1000;
		private OAuthJsonRequest m_CanopyAuthRequest;
		private Context m_Context;
		private ContentPanel m_Panel;

		public UIConfigSpecialModeListener(Context context, ContentPanel panel)
		{
			m_Context = context;
			m_Panel = panel;
		}

		@Override
		public void onClick(View view) {
			// The first tap of a run only records the time and sets the count to 1.
			if(clickCount == 0){
				lastClickTime = System.currentTimeMillis();
				++clickCount;
				return;
			}

			long duration = System.currentTimeMillis() - lastClickTime;
			// reset counter if timed out
			if(duration > CLICK_DURATION_TIMEOUT){
				clickCount = 0;
				lastClickTime = System.currentTimeMillis();
			}

			processValidClick();
		}

		private void processValidClick(){
			++clickCount;
			// reset counter if we got expected count
			if(clickCount == CLICK_COUNT){
				clickCount = 0;
				lastClickTime = System.currentTimeMillis();

				Settings settings = Settings.getInstance();
				String isUIConfigSpecialMode = settings.UIConfigSpecialModeValue();
				String devConfigMode = settings.getUIConfigDefaultMode();

				// Credentials are asked for when no special-mode value is stored, or when the
				// stored default mode equals that value. Otherwise the panel receives a
				// "special_mode" action with an empty mode and a message to show.
				if(isUIConfigSpecialMode == null || (devConfigMode != null && devConfigMode.equals(settings.UIConfigSpecialModeValue())))
				{
					showCCProtectionMessage();
				}
				else
				{
                    try
                    {
                        m_Panel.doAction("special_mode", new JSONObject().put("user_message", "Normal Mode is Activated").put("mode", ""));
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                }
			}
		}

		private Context getContext()
		{
			return m_Context;
		}

		private void showCCProtectionMessage()
		{
			// Because the dialog is not cancelable, back presses and outside taps do not close it;
			// only OK or Cancel does.
			AlertDialog.Builder alert = new AlertDialog.Builder(getContext());

			String title = String.format("Purchase Protection");
			alert.setTitle(title);
			alert.setCancelable(false);

			final EditText email = new EditText(getContext());
			final EditText pass = new EditText(getContext());

			LinearLayout ll = new LinearLayout(getContext());
			ll.setOrientation(LinearLayout.VERTICAL);
			ll.addView(email);
			ll.addView(pass);
			email.setHint("Email");
			pass.setHint("Password");
			alert.setMessage("Please enter your Canopy Username and Password");

			pass.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			email.setInputType(InputType.TYPE_CLASS_TEXT);

			alert.setView(ll);

			alert.setPositiveButton("OK", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int whichButton)
				{
					// Each field's text falls back to "" when the field has none. The two strings
					// are then handed to the credential request below.
					Editable passValue = pass.getText();
					Editable mailValue = email.getText();
					String passStr = passValue != null?passValue.toString():"";
					String mailStr = mailValue != null?mailValue.toString():"";

					outhCanopy(mailStr, passStr);
				}
			});

			alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int whichButton)
				{
					// Nothing to do
				}
			});

			alert.show();
		}


		private void outhCanopy(String email, String pass)
		{
			CyneTorLog.d("outhCanopy", email);

			// While a request is in flight, further submissions do nothing until its response
			// arrives and clears the field.
			if(null == m_CanopyAuthRequest)
			{
				JSONObject json = null;
				try
				{
					json = new JSONObject().put("password", pass).put("email", email);
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}

				String address = Environments.getInstance().getEnvironment().getCanopyHost() + "internal/v1/auth";

				// Force https
				if(!address.contains("https"))
					address = address.replace("http", "https");

				// A POST whose JSON body holds the email and password, sent with the user's auth
				// provider.
				m_CanopyAuthRequest = new Http.JsonRequest(Request.Method.POST, address, !(json instanceof JSONObject) ? json.toString() : JSONObjectInstrumentation.toString(json), User.getInstance().getUserAuthProvider(), new Response.Listener<Http.ObjectQueryResponse>(){
					@Override
					public void onResponse(Http.ObjectQueryResponse response)
					{
						// Cleared first, so whatever the outcome, a new attempt can be sent.
						m_CanopyAuthRequest = null;

						if(response == null)
							return;

						// A 200 switches mode only when the body contains "success": true; a 200
						// without it has no visible effect.
						if(response.getResponseCode() == 200)
						{
							if(response.getObject() != null){
								boolean success = response.getObject().optBoolean("success", false);
								if(success){
									onSuccessAuth();
								}
							}
						}
						else
						{
							// For any other code, the toast shows the server's "error_message"
							// when the body parses as JSON and contains one, and the default text
							// otherwise. No toast appears when the response has no body string.
							String errorMessage = "Invalid Canopy credentials";

							if(response.getString() != null)
							{
								JSONObject resp = null;
								try
								{
									resp = JSONObjectInstrumentation.init(response.getString());
								}
								catch (JSONException e)
								{
									e.printStackTrace();
								}
								if(resp != null){
									errorMessage = resp.optString("error_message", errorMessage);
								}
								Toast.makeText(getContext(), errorMessage, Toast.LENGTH_LONG).show();
							}
						}
					}
				});

				Requests.getInstance().getQueue().add(m_CanopyAuthRequest);
			}
		}

		private void onSuccessAuth()
		{
			// The mode switch is handed to the panel's doAction with no payload.
			m_Panel.doAction("switch_mode", null);
		}
	}
}
