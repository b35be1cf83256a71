/*
 * Builds a sign-in screen for linking a loyalty club account. A header bar sits above a scroll
 * view, which holds one vertical layout with email and password fields, a status label, a sign-in
 * button with a spinner over it, contact text and a create-account button. Typing in either field
 * clears the status and enables sign-in only when both fields have text. Sign-in posts the
 * credentials as JSON through the shared request queue and keeps the pending request in
 * m_AuthRequest until doResponse clears it or deactivate cancels it. A parsed 200 response logs
 * the user into Loyalty, then hands off to the optional Listener or closes the panel.
 */
package com.cynetor.vnprofile.ui.loyalty;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.Response;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;
import com.cynetor.vncore.data.Analytics;
import com.cynetor.vncore.data.Configs;
import com.cynetor.vncore.data.User;
import com.cynetor.vncore.data.http.Http;
import com.cynetor.vncore.data.http.Requests;
import com.cynetor.vncore.ui.controls.ButtonControl;
import com.cynetor.vncore.ui.core.ContentPanel;
import com.cynetor.vncore.ui.core.ListItem;
import com.cynetor.vncore.utils.Drawables;
import com.cynetor.vncore.utils.Font;
import com.cynetor.vncore.utils.Screen;
import com.cynetor.vncore.utils.Utils;
import com.cynetor.vnprofile.R;
import com.cynetor.vnprofile.data.Loyalty;

import org.json.JSONException;
import org.json.JSONObject;

public class LoyaltyLinkSF49Panel extends ContentPanel {

	/**
	 * Gutters are design units scaled through Screen; OuterGutterX is both the form's side padding
	 * in create and the amount subtracted in doLayout, so the two uses must stay in step.
	 */
	protected static final int OuterGutterX = 20;
	protected static final int OuterGutterY = 20;
	protected static final int InnerGutterY = 10;

	/**
	 * By default onDone and onCancel both fall through to onComplete, which pops this panel, so a
	 * subclass that overrides only onDone still closes on cancel.
	 */
	public static class Listener {
	
		protected void onDone(LoyaltyLinkSF49Panel loyaltyLinkSF49Panel) {
			onComplete(loyaltyLinkSF49Panel);
		}
	
		protected void onCancel(LoyaltyLinkSF49Panel loyaltyLinkSF49Panel) {
			onComplete(loyaltyLinkSF49Panel);
		}
		
		protected void onComplete(LoyaltyLinkSF49Panel loyaltyLinkSF49Panel) {
			loyaltyLinkSF49Panel.popContentPanel();
		}
	
	}
	
	protected Listener m_Listener								= null;
	/**
	 * Non-null only while a sign-in request is outstanding; authenticate does nothing while it is
	 * set, so repeated taps cannot send a second request.
	 */
	protected Http.StringRequest m_AuthRequest					= null;

	protected ScrollView m_ContentScrollView					= null;
	protected LinearLayout m_ContentLayoutView					= null;

	protected TextView m_LabelIssue								= null;
	protected TextView m_LabelContact							= null;
	protected TextView m_LabelStatus							= null;
    protected TextView m_LabelCreate							= null;
    
	protected EditText m_EditEmail								= null;
	protected EditText m_EditPass								= null;

	protected ButtonControl m_ButtonLink						= null;
    protected ButtonControl m_ButtonCreate						= null;

	protected ProgressBar m_ProgressLink 						= null;

	/**
	 * Panel height as a fraction of its width in onMeasure, e.g. a width of 800 gives a height of
	 * 600.
	 */
	protected float m_ContentHeightRatio 						= 0.75f;

	public LoyaltyLinkSF49Panel(Context context) {
		super(context);
		
		// This constructor leaves m_Listener null, so cancel, back and a successful sign-in fall
		// back to the panel closing itself.
		create();
	}

	public LoyaltyLinkSF49Panel(Context context, Listener listener) {
		super(context);
		
		create();
	
		setListener(listener);
	}

	protected void create() {

		// The cast requires HeaderBar.create to return a WidgetHeaderBar; its back button reuses
		// the same cancel listener as the panel.
		m_HeaderBar = HeaderBar.create(this, "");
		WidgetHeaderBar headerBar = (WidgetHeaderBar)m_HeaderBar;
        headerBar.backBtnListener = m_CancelClickListener;

        m_HeaderBar.setBackgroundColor(-5636096);
        View borders[] = headerBar.getBorders();
        for (View view : borders)
            view.setBackgroundColor(-5636096);
            
		m_ContentScrollView = new ScrollView(getContext());

		m_ContentLayoutView = new LinearLayout(getContext());

		m_ContentLayoutView.setLayoutParams(
				new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
		m_ContentLayoutView.setOrientation(LinearLayout.VERTICAL);

		m_ContentLayoutView.setBackgroundColor(m_BackgroundColor);
		// The scroll view holds exactly one child, the vertical layout, and every other view is
		// added inside that layout.
		m_ContentScrollView.addView(m_ContentLayoutView);	
		
		addView(m_ContentScrollView);

        Configs.ConfigImageSpec imageSpec = Configs.getInstance().getConfig().getImageSpec("loyalty_tout");
        ListItem.LinkTopListItemView linkView = new ListItem.LinkTopListItemView(getContext(), "Sign In With", "Your Loyalty Club Account", imageSpec);
        m_ContentLayoutView.addView(linkView);

		LinearLayout withIdLayoutView = new LinearLayout(getContext());
		withIdLayoutView.setLayoutParams(
				new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
		withIdLayoutView.setOrientation(LinearLayout.VERTICAL);
		withIdLayoutView.setBackgroundColor(m_BackgroundColor);
		withIdLayoutView.setPadding(Screen.ddpX(OuterGutterX), 0, Screen.ddpX(OuterGutterX), 0);

		m_ContentLayoutView.addView(withIdLayoutView);

		withIdLayoutView.addView(new ListItem.Spacing(getContext(), OuterGutterY));

		m_EditEmail = Utils.Edit.create(withIdLayoutView, "", 24,
								-15132391, Font.Style.Book, Gravity.LEFT | Gravity.CENTER_VERTICAL);
        m_EditEmail.setInputType(InputType.TYPE_CLASS_TEXT | 
                                InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        m_EditEmail.setHint("Account ID or Email Address");
        m_EditEmail.setHintTextColor(-8947849);
        // Both fields share m_TextWatcher, so an edit to either one refreshes the status and the
        // button state.
        m_EditEmail.addTextChangedListener(m_TextWatcher);
        Drawables.setRounded(m_EditEmail, -1, 2);

		withIdLayoutView.addView(new ListItem.Spacing(getContext(), InnerGutterY));

		m_EditPass = Utils.Edit.create(withIdLayoutView, "", 24,
								-15132391, Font.Style.Book, Gravity.LEFT | Gravity.CENTER_VERTICAL);
		m_EditPass.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		Utils.Edit.setFontWeight(m_EditPass, Font.Style.Book);
        m_EditPass.setHint("Password");
        m_EditPass.setHintTextColor(-8947849);
        m_EditPass.addTextChangedListener(m_TextWatcher);
        Drawables.setRounded(m_EditPass, -1, 2);

		withIdLayoutView.addView(new ListItem.Spacing(getContext(), 5));

		m_LabelStatus = Utils.Label.create(withIdLayoutView, "", 18,
								-4210753, Font.Style.Regular);

		withIdLayoutView.addView(new ListItem.Spacing(getContext(), 5));

		m_ButtonLink = new ButtonControl(getContext(), "Sign In", m_DoneClickListener);
		withIdLayoutView.addView(m_ButtonLink);
        // Called only after both fields exist because it reads their text; with both empty the
        // button starts disabled.
        updateSignInButton();

		// The spinner is attached to the sign-in button and starts hidden; doLayout centres it
		// within the button.
		m_ProgressLink = Utils.Progress.create(m_ButtonLink, View.GONE);

		withIdLayoutView.addView(new ListItem.Spacing(getContext(), OuterGutterY));

        withIdLayoutView.addView(new ListItem.Splitter(getContext(), -5919569, 1));
        
		withIdLayoutView.addView(new ListItem.Spacing(getContext(), InnerGutterY));

		m_LabelIssue = Utils.Label.create(withIdLayoutView, "Account sign in issue? Contact", 22,
								-15132391, Font.Style.Book, Gravity.LEFT | Gravity.CENTER_VERTICAL);

		withIdLayoutView.addView(new ListItem.Spacing(getContext(), InnerGutterY));

		m_LabelContact = Utils.Label.create(withIdLayoutView, "support@loyaltyclub.example", 24,
								-5636096, Font.Style.Book, Gravity.LEFT | Gravity.CENTER_VERTICAL);

		withIdLayoutView.addView(new ListItem.Spacing(getContext(), InnerGutterY));
		withIdLayoutView.addView(new ListItem.Splitter(getContext(), -5919569, 1));
		
		withIdLayoutView.addView(new ListItem.Spacing(getContext(), InnerGutterY));

		m_LabelCreate = Utils.Label.create(withIdLayoutView, "Don't have an account?", 22,
								-15132391, Font.Style.Book, Gravity.LEFT | Gravity.CENTER_VERTICAL, true);
		
		withIdLayoutView.addView(new ListItem.Spacing(getContext(), InnerGutterY));

        m_ButtonCreate = new ButtonControl(getContext(), "Create Account", m_CreateClickListener);
        withIdLayoutView.addView(m_ButtonCreate);

		withIdLayoutView.addView(new ListItem.Spacing(getContext(), 25));
	}

    /**
     * In debug builds setText fires the text watcher, so the prefilled fields also enable the
     * sign-in button.
     */
    @Override
	public void activate() {
		super.activate();

		// debug builds pre-fill test credentials
		if (Utils.Package.isDebugBuild(getContext())) {
			m_EditEmail.setText("tester@mail.example");
			m_EditPass.setText("TEST_PASSWORD");
		}
	}

    /**
     * Cancelling and nulling the pending request lets a later authenticate start again, and hiding
     * the spinner and clearing the status leaves the form idle.
     */
    @Override
	public void deactivate() {
		super.deactivate();

		// Auth in flight, cancel
		if (m_AuthRequest != null) {
			m_AuthRequest.cancel();
			m_AuthRequest = null;

			m_ProgressLink.setVisibility(View.GONE);
			setStatus();
		}
	}

    /**
     * With a listener the back press is always consumed and routed to onCancel; otherwise the base
     * panel decides.
     */
    @Override
    public boolean onBackPressed() {
		boolean backConsumed = false;

		if (m_Listener != null) {
			m_Listener.onCancel(this);
			backConsumed = true;
		}
		else backConsumed = super.onBackPressed();

		return backConsumed;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The height spec is ignored; height comes from width, e.g. a width of 1000 at ratio 0.75
		// rounds to 750.
		int contentWidth = MeasureSpec.getSize(widthMeasureSpec);
		int contentHeight = Math.round((contentWidth * m_ContentHeightRatio));

		setMeasuredDimension(contentWidth, contentHeight);
	}

	@Override
	protected void doLayout(int contentWidth, int contentHeight) {
		// The header takes its scaled height at the top and the scroll view fills the rest,
		// clamped at zero, e.g. height 600 with a 100 header puts the scroll view at y 100 with
		// height 500.
		int x = 0, y = 0, w = contentWidth, h = contentHeight;

		int headerHeight = Screen.ddpY(m_HeaderBar.m_ContentHeight);

		m_HeaderBar.layout(x, y, x + w, y + headerHeight);

		y += headerHeight;
		h = Math.max(h - headerHeight, 0);

		m_ContentScrollView.layout(x, y, x + w, y + h);

		// A height spec of 0 is UNSPECIFIED, so the layout takes its full natural height and the
		// scroll view can scroll anything taller than the visible area.
		m_ContentLayoutView.measure(
				MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), 0);
		m_ContentLayoutView.layout(0, 0, w, m_ContentLayoutView.getMeasuredHeight());

		int outerGutterX = Screen.ddpX(OuterGutterX);
		// Matches the form's side padding, e.g. width 800 with a scaled gutter of 40 gives 720.
		int listItemW = Math.max(contentWidth - outerGutterX * 2, 0);

		m_ButtonLink.measure(
				MeasureSpec.makeMeasureSpec(listItemW, MeasureSpec.EXACTLY), 0);

		int loginButtonH = m_ButtonLink.getMeasuredHeight();
		int loginButtonW = m_ButtonLink.getMeasuredWidth();

		m_ProgressLink.measure(0, 0);
		int loginProgressW = m_ProgressLink.getMeasuredWidth();
		int loginProgressH = m_ProgressLink.getMeasuredHeight();

		// Position is in the button's own coordinates, centred: a 720x100 button and a 48x48
		// spinner give x 336 and y 26.
		int loginProgressY = (loginButtonH - loginProgressH) / 2;
		int loginProgressX = (loginButtonW - loginProgressW) / 2;

		m_ProgressLink.layout(
				loginProgressX, loginProgressY, loginProgressX + loginProgressW, loginProgressY + loginProgressH);

		// These views are measured to the list width here but not laid out; their positions come
		// from the enclosing linear layout.
		m_LabelIssue.measure(
				MeasureSpec.makeMeasureSpec(listItemW, MeasureSpec.EXACTLY), 0);
		m_LabelContact.measure(
				MeasureSpec.makeMeasureSpec(listItemW, MeasureSpec.EXACTLY), 0);
		m_LabelCreate.measure(
				MeasureSpec.makeMeasureSpec(listItemW, MeasureSpec.EXACTLY), 0);
		m_ButtonCreate.measure(
				MeasureSpec.makeMeasureSpec(listItemW, MeasureSpec.EXACTLY), 0);
	}

    /**
     * The email is checked before the password and only the first empty field is reported; a
     * request is built only when both have text and none is pending.
     */
    protected void authenticate() {
		if (m_AuthRequest == null) {
			String userEmail = m_EditEmail.getText().toString();

			if (userEmail.length() == 0) {
				setStatus("Error: Please enter your email", Color.RED);
			}
			else {
				String userPassword = m_EditPass.getText().toString();

				if (userPassword.length() == 0) {
					setStatus("Error: Please enter your password", Color.RED);
				}
				else {
					// JSONObject.quote wraps each value in quotes and escapes quotes, backslashes
					// and control characters, so input containing a quote still yields valid JSON;
					// the user singleton supplies the target URL and auth provider.
					User user = User.getInstance();

					// Build up credential post data
					String postData = String.format("{\"username\":%s,\"password\":%s}", JSONObject.quote(userEmail), JSONObject.quote(userPassword));

					// Setup and send the call
					setStatus("Signing In...");
	
					// The spinner shown here is hidden again only by doResponse or deactivate.
					m_ProgressLink.setVisibility(View.VISIBLE);

					// The field is assigned while the argument is evaluated, before the request
					// enters the queue, so the guard in authenticate sees it at once.
					Requests.getInstance().getQueue().add(
							m_AuthRequest = new Http.StringRequest(
									user.getLinkUrl(), postData, user.getUserAuthProvider(), new Response.Listener<Http.StringQueryResponse>() {							
								@Override
								public void onResponse(Http.StringQueryResponse response) {
									doResponse(response);
								}
							}));

					// Hide keyboard on start
					Utils.Keyboard.hide(m_ButtonLink);
				}
			}
		}
	}

	/**
	 * The pending request and spinner are cleared first, so the form re-arms even for a null
	 * response, which changes nothing else and leaves the signing-in status in place.
	 */
	public void doResponse(Http.StringQueryResponse response) {
		m_AuthRequest = null;

		m_ProgressLink.setVisibility(View.GONE);

		if (response != null) {
			int responseCode = response.getResponseCode();

			// report the link attempt and its response code
			Analytics.getInstance().send(Analytics.Categories.PROFILE,
					Analytics.Actions.LOYALTY_LINK_ACCOUNT,
					new Analytics.Property(Analytics.Properties.LOYALTY_EMAIL, m_EditEmail.getText().toString()),
					new Analytics.Property(Analytics.Properties.LOYALTY_RESPONSE_CODE, responseCode));

			User.LoyaltyData data = null;
			// Stays the credentials message unless a 200 body fails to parse; a non-200 code or a
			// null result from fromJSON also ends on this text.
			String failStatus = "Please check your login credentials";

			// Only a 200 is parsed. Any other code leaves data null and shows the credentials
			// message; a body that fails to parse shows a read error instead.
			if (responseCode == 200) {
				// Get and parse returned loyalty data
				setStatus("Authentication verified");

				try {
					data = User.LoyaltyData.fromJSON(JSONObjectInstrumentation.init(response.getString()));
				} catch(JSONException e) { failStatus = "Error: Unable to read loyalty data"; }
			}

			// The email is read from the field again when the response arrives, so an edit made
			// while waiting is what gets logged in.
			String email = m_EditEmail.getText().toString();

			// Notify listener or finish
			if (data != null) {
				// Loyalty is updated before the listener or the close runs, so whatever follows
				// already sees the linked account.
				Loyalty.getInstance().login(email, data);

				// By default the listener's onDone falls through to onComplete, which pops this
				// panel. Without a listener, the panel closes itself as a popup.
				if (m_Listener != null) m_Listener.onDone(this);
				else closePopupPanel();
			}
			else setStatus(failStatus, Color.RED);
		}
	}

    /**
     * Enabled only when both fields hold text, e.g. email "a" with an empty password stays
     * disabled; the null checks guard getText.
     */
    private void updateSignInButton() {
        Editable emailTxt = m_EditEmail.getText();
        final boolean isEmailTxt = ((emailTxt != null) && (emailTxt.length() > 0));
        Editable passTxt = m_EditPass.getText();
        final boolean isPassTxt = ((passTxt != null) && (passTxt.length() > 0));
        
        m_ButtonLink.setButtonEnabled((isEmailTxt && isPassTxt)? true : false);
    }

	/**
	 * A null text clears the label and resets it to the default status colour.
	 */
	protected void setStatus() {
		setStatus(null);
	}

	protected void setStatus(String statusText) {
		// Same colour the status label gets in create, so plain messages match its initial look.
		setStatus(statusText, -4210753);
	}

	protected void setStatus(String statusText, int statusTextColor) {
		m_LabelStatus.setText(statusText);
		m_LabelStatus.setTextColor(statusTextColor);
	}

	/**
	 * Only onTextChanged acts: each keystroke clears any earlier error and re-checks whether
	 * sign-in can be enabled.
	 */
	protected TextWatcher m_TextWatcher = new TextWatcher() {

	    public void afterTextChanged(Editable s) { ; }

	    public void beforeTextChanged(CharSequence s, int start, int count, int after) { ; }

	    public void onTextChanged(CharSequence s, int start, int before, int count) {
	        setStatus();
            updateSignInButton();
	    }
	};

	/**
	 * Used by the header back button; without a listener it calls closePanel, whereas a successful
	 * sign-in without one uses closePopupPanel.
	 */
	protected OnClickListener m_CancelClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (m_Listener != null) m_Listener.onCancel(LoyaltyLinkSF49Panel.this);
            else closePanel();
		}		
	};

	protected OnClickListener m_DoneClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			authenticate();
		}		
	};

    protected OnClickListener m_CreateClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			doWebLink();
		}		
	};

	public Listener getListener() { return m_Listener; }

	/**
	 * Can be set after construction; passing null restores the self-closing fallback paths.
	 */
	public void setListener(Listener listener) {
		m_Listener = listener;
	}

    /**
     * Opens the site through an ACTION_VIEW intent, then sends an analytics event carrying the
     * same URL.
     */
    protected void doWebLink()
    {
        String url = "http://www.loyaltyclub.example";
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        getContext().startActivity(browserIntent);
        
        Analytics.getInstance().send(
                                     Analytics.Categories.NOTIFICATIONS, 
                                     Analytics.Actions.INVOKE_BROWSER,
                                     new Analytics.Property(Analytics.Properties.URL, url));
    }
    /**
     * The dialog is titled with the app name; the positive button is added only when buttonTitle
     * is non-null, otherwise the dialog shows with no buttons.
     */
    protected void alertMessage(String message, String buttonTitle, DialogInterface.OnClickListener buttonHandler) {
        AlertDialog alertDialog = new AlertDialog.Builder(getContext()).create();
        alertDialog.setTitle(getResources().getString(R.string.app_name));
        alertDialog.setMessage(message);
        if (null != buttonTitle)
            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, buttonTitle, buttonHandler);
        alertDialog.show();
    }
}
