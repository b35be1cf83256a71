/*
 * Builds a scrolling panel that signs a user into a ticket account or, when given a create mode of
 * zero or more, registers a new account. create() lays out the fields and sets the main button's
 * label and click handler from the mode. A shared TextWatcher clears the status line and re-checks
 * the button on every edit. authenticate() and createAccount() check the fields, capture the
 * email, queue a JSON POST and store it in m_AuthRequest, which blocks a second send until the
 * matching on…Complete callback clears it. On success the listener's onComplete is called, or the
 * popup closes if there is no listener.
 */
package com.cynetor.vntickets.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;
import com.cynetor.vncore.data.Analytics;
import com.cynetor.vncore.data.Configs;
import com.cynetor.vncore.data.User;
import com.cynetor.vncore.data.http.Http;
import com.cynetor.vncore.data.http.OAuthJsonRequest;
import com.cynetor.vncore.data.http.Requests;
import com.cynetor.vncore.data.tickets.Tickets;
import com.cynetor.vncore.data.tickets.TicketsOrders;
import com.cynetor.vncore.ui.controls.ButtonControl;
import com.cynetor.vncore.ui.core.ContentPanel;
import com.cynetor.vncore.ui.core.ListItem;
import com.cynetor.vncore.utils.Font;
import com.cynetor.vncore.utils.Screen;
import com.cynetor.vncore.utils.Utils;
import com.cynetor.vntickets.R;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Panel whose main button either signs in or creates an account; the optional fields and the
 * forgot-password section exist only in the matching mode.
 */
public class TicketsAuthPanel extends ContentPanel
{
                                        /**
                                         * Holds the single vertical content layout so the form can
                                         * scroll when it is taller than the area below the header.
                                         */
                                        protected               ScrollView              m_ContentScrollView;
                                        protected               LinearLayout            m_ContentLayoutView;

                                        /**
                                         * Created only when m_CreateMode is zero or more, so it is
                                         * null in sign-in mode; code that reads it must check the
                                         * mode first.
                                         */
                                        protected               EditText                m_EditName;
                                        protected               EditText                m_EditEmail;
                                        protected               EditText                m_EditPass;
                                        /**
                                         * Like m_EditName, this exists only in create mode and is
                                         * compared against m_EditPass before an account is
                                         * created.
                                         */
                                        protected               EditText                m_EditPassConfirm;

                                        /**
                                         * Shows progress and validation text; setStatus() resets
                                         * it to empty grey text.
                                         */
                                        protected               TextView                m_LabelStatus;
                                        protected               ButtonControl           m_ButtonSignIn;
                                        /**
                                         * Lives inside m_ButtonSignIn and starts GONE; doLayout
                                         * centres it over the button, and authenticate makes it
                                         * visible while a request is pending.
                                         */
                                        protected               ProgressBar             m_ProgressSignIn;

                                        /**
                                         * Both forgot-password views are built only in sign-in
                                         * mode and stay null in create mode, which doLayout
                                         * handles.
                                         */
                                        protected               TextView                m_LabelIssue;
                                        protected               ButtonControl           m_ButtonForgot;

                                        protected               TextView                m_LabelNoAccount;

                                        /**
                                         * When null, cancel and success close the panel itself
                                         * instead of telling a listener.
                                         */
                                        protected               Listener                m_Listener                      =   null;
                                        /**
                                         * Non-null only while a request is queued; both submit
                                         * methods return early while it is set, and deactivate
                                         * cancels it.
                                         */
                                        protected               OAuthJsonRequest<?>     m_AuthRequest                   =   null;
                                        /**
                                         * Email taken when the request was sent, so the completion
                                         * handlers record the address that was actually submitted.
                                         */
                                        private                 String                  m_AuthEmail                     =   null;
                                        /**
                                         * -1 means sign-in; 0, 1 and 2 pick account creation and
                                         * become "Transfer", "Purchase" or "Scan" in the
                                         * create-account analytics, and any other value becomes
                                         * "Unknown".
                                         */
                                        protected               int                     m_CreateMode                    =   -1;

    /**
     * Gutters in unscaled units; OuterGutterX is turned into pixels with Screen.ddpX before it is
     * used as padding or width.
     */
    protected static final              int                     OuterGutterY                    =   20;
    protected static final              int                     InnerGutterY                    =   10;
    protected static final              int                     OuterGutterX                    =   20;

    /**
     * Leaves m_CreateMode at -1 and sets no listener, so the panel opens in sign-in mode and
     * closes itself when it finishes.
     */
    public TicketsAuthPanel(Context context)
    {
        super(context);
        create();
    }

    public TicketsAuthPanel(Context context, int createMode, Listener listener)
    {
        super(context);

        // Must be set before create(), because create() reads the mode to choose fields, hints and
        // the button's action.
        m_CreateMode = createMode;
        create();
        // The listener is set after create(), but the click handlers read m_Listener only when
        // clicked, so it is in place before any use.
        setListener(listener);
    }

    /**
     * Builds the view tree in order: header, scroll container, top banner, then a padded column
     * with fields, status line, button and, in sign-in mode only, the forgot-password section.
     */
    protected void create()
    {
        m_HeaderBar = ContentPanel.HeaderBar.create(this, "Stadium Account");
        ((ContentPanel.WidgetHeaderBar)m_HeaderBar).backBtnListener = m_CancelClickListener;

        m_ContentScrollView = new ScrollView(getContext());

        m_ContentLayoutView = new LinearLayout(getContext());
        m_ContentLayoutView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        m_ContentLayoutView.setOrientation(LinearLayout.VERTICAL);
        m_ContentLayoutView.setBackgroundColor(m_BackgroundColor);
        m_ContentScrollView.addView(m_ContentLayoutView);

        addView(m_ContentScrollView);

        // Login header.
        String siginText1 = "Harborview Arena\u00ae Ticket Account";
        String siginText2 = "Access your Harbor Hawks season tickets by signing into you account. Or create an account to add tickets for other events at the stadium";
        // Banner image settings come from the app config under a fixed key and go into the
        // restyled top item defined at the end of this class.
        Configs.ConfigImageSpec imageSpec = Configs.getInstance().getConfig().getImageSpec("venue_tout");
        ListItem.LinkTopListItemView linkLogoListItemView = new TicketsAuthPanel.AuthTopListItemView(getContext(), siginText1, siginText2, imageSpec);
        m_ContentLayoutView.addView(linkLogoListItemView);

        // Extra view for layout.
        LinearLayout extraLayoutView = new LinearLayout(getContext());
        extraLayoutView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        extraLayoutView.setOrientation(LinearLayout.VERTICAL);
        extraLayoutView.setBackgroundColor(m_BackgroundColor);
        // Horizontal padding matches the gutter doLayout subtracts from the button width, so the
        // buttons line up with the edit fields.
        extraLayoutView.setPadding(Screen.ddpX(OuterGutterX), 0, Screen.ddpX(OuterGutterX), 0);
        m_ContentLayoutView.addView(extraLayoutView);

        extraLayoutView.addView(new ListItem.Spacing(getContext(), OuterGutterY));

        // The name field is added only in create mode, ahead of email, so in create mode the order
        // is name, email, password, confirm.
        if (m_CreateMode >= 0)
        {
            m_EditName = Utils.Edit.create(extraLayoutView, "", 24, 0xFF191919, Font.Style.Book, Gravity.CENTER_VERTICAL | Gravity.LEFT);

            m_EditName.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_CLASS_TEXT);
            m_EditName.setHint("Name");
            m_EditName.addTextChangedListener(m_TextWatcher);

            extraLayoutView.addView(new ListItem.Spacing(getContext(), InnerGutterY));
        }

        // The email field is in both modes; authenticate also accepts an account ID here and tells
        // the two apart by looking for "@".
        m_EditEmail = Utils.Edit.create(extraLayoutView, "", 24, 0xFF191919, Font.Style.Book, Gravity.CENTER_VERTICAL | Gravity.LEFT);;

        m_EditEmail.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_CLASS_TEXT);
        m_EditEmail.setHint("Email Address or Account ID");
        m_EditEmail.setHintTextColor(0xFF7F7F7F);
        m_EditEmail.addTextChangedListener(m_TextWatcher);

        extraLayoutView.addView(new ListItem.Spacing(getContext(), InnerGutterY));

        m_EditPass = Utils.Edit.create(extraLayoutView, "", 24, 0xFF191919, Font.Style.Book, Gravity.CENTER_VERTICAL | Gravity.LEFT);

        m_EditPass.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
        // Only the hint changes by mode; in both modes the field is a masked password field.
        if (m_CreateMode < 0)
            m_EditPass.setHint("Password");
        else
            m_EditPass.setHint("New Password");
        m_EditPass.setHintTextColor(0xFF7F7F7F);
        m_EditPass.addTextChangedListener(m_TextWatcher);

        extraLayoutView.addView(new ListItem.Spacing(getContext(), InnerGutterY));

        if (m_CreateMode >= 0)
        {
            m_EditPassConfirm = Utils.Edit.create(extraLayoutView, "", 24, 0xFF191919, Font.Style.Book, Gravity.CENTER_VERTICAL | Gravity.LEFT);;

            m_EditPassConfirm.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
            m_EditPassConfirm.setHint("Confirm Password");
            m_EditPassConfirm.setHintTextColor(0xFF7F7F7F);
            m_EditPassConfirm.addTextChangedListener(m_TextWatcher);

            extraLayoutView.addView(new ListItem.Spacing(getContext(), InnerGutterY));
        }

        // Status line.
        m_LabelStatus = Utils.Label.create(extraLayoutView, "", 18, 0xFFBFBFBF, Font.Style.Regular);

        extraLayoutView.addView(new ListItem.Spacing(getContext(), InnerGutterY));

        // Sign In button.
        m_ButtonSignIn = new ButtonControl(getContext(), (m_CreateMode >= 0) ? "Create Account" : "Sign In", (m_CreateMode >= 0) ? m_CreateClickListener : m_SignInClickListener);
        extraLayoutView.addView(m_ButtonSignIn);
        // Must run after the button exists and after the mode-specific fields are created, since
        // updateButton reads them; with all fields empty it starts disabled.
        updateButton();

        // Progress bar for sign in button.
        m_ProgressSignIn = Utils.Progress.create(m_ButtonSignIn, View.GONE);

        // Sign-in only: a divider, a prompt label and a button that pushes the reset-password
        // panel.
        if (m_CreateMode < 0)
        {
            extraLayoutView.addView(new ListItem.Spacing(getContext(), InnerGutterY));
            extraLayoutView.addView(new ListItem.Splitter(getContext(), 0xFFA5ACAF, 1));
            extraLayoutView.addView(new ListItem.Spacing(getContext(), InnerGutterY));

            // Forgot password /  Reset password button.
            m_LabelIssue = Utils.Label.create(extraLayoutView, "Forgot your password?", 22, 0xFF191919, Font.Style.Book, Gravity.CENTER);
            extraLayoutView.addView(new ListItem.Spacing(getContext(), InnerGutterY));

            m_ButtonForgot = new ButtonControl(getContext(), "Reset Password", m_ForgotClickListener);
            extraLayoutView.addView(m_ButtonForgot);
        }

        extraLayoutView.addView(new ListItem.Spacing(getContext(), 25));
    }

    public void activate()
    {
        super.activate();
    }

    /**
     * Cancels any pending request when the panel goes inactive and clears the reference, so a
     * later submit is not blocked.
     */
    public void deactivate()
    {
        super.deactivate();

        // Cancel request if required.
        if (m_AuthRequest != null)
        {
            m_AuthRequest.cancel();
            m_AuthRequest = null;
        }
    }

    /**
     * With a listener, back is always treated as handled and the listener decides what to do;
     * without one the base class handles it.
     */
    public boolean onBackPressed()
    {
        boolean handled = false;

        // Use cancel listener if required.
        if (m_Listener != null)
        {
            m_Listener.onCancel(this);
            handled = true;
        }
        else
            handled = super.onBackPressed();

        return handled;
    }

    /**
     * Lays out header and scroll view by hand, then measures the content at full width and
     * unbounded height so it can be taller than the viewport and scroll.
     */
    protected void doLayout(int contentWidth, int contentHeight)
    {
        int x = 0, y=0, w=contentWidth, h=contentHeight;

        // Header.
        int headerBarHeight = Screen.ddpY(m_HeaderBar.m_ContentHeight);
        m_HeaderBar.layout(x, y, x+w, y+headerBarHeight);

        y += headerBarHeight;
        // Clamped so a header taller than the panel yields a zero-height scroll view, never a
        // negative one.
        h = Math.max(h - headerBarHeight, 0);

        // Scroll content.
        m_ContentScrollView.layout(x, y, x+w, y+h);

        // Contents.
        m_ContentLayoutView.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), 0);
        m_ContentLayoutView.layout(0, 0, w, m_ContentLayoutView.getMeasuredHeight());

        // Set button widths.
        int outerGutterX = Screen.ddpX(OuterGutterX);
        // Button width is content width minus the gutter on each side; for example with 720 px and
        // a scaled gutter of 40 px the buttons are 640 px wide, never below 0.
        int listItemW   =   Math.max(contentWidth-(outerGutterX*2), 0);
        m_ButtonSignIn.measure(View.MeasureSpec.makeMeasureSpec(listItemW, View.MeasureSpec.EXACTLY), 0);

        // Center the progress bar in the button.
        int loginButtonH = m_ButtonSignIn.getMeasuredHeight();
        int loginButtonW = m_ButtonSignIn.getMeasuredWidth();
        m_ProgressSignIn.measure(0, 0);
        int loginProgressW = m_ProgressSignIn.getMeasuredWidth();
        int loginProgressH = m_ProgressSignIn.getMeasuredHeight();
        // Centres the spinner in the button; for a 640x96 button and a 48x48 spinner it lands at x
        // = 296, y = 24.
        int loginProgressY = (loginButtonH-loginProgressH)/2;
        int loginProgressX = (loginButtonW-loginProgressW)/2;
        m_ProgressSignIn.layout(loginProgressX, loginProgressY, loginProgressX+loginProgressW, loginProgressY+loginProgressH);

        // Null in create mode, so the forgot button is measured only when it was built.
        if (m_ButtonForgot != null)
            m_ButtonForgot.measure(View.MeasureSpec.makeMeasureSpec(listItemW, View.MeasureSpec.EXACTLY), 0);
    }

    /**
     * Clears the status line; the one-argument form uses the same grey as the label's initial
     * colour.
     */
    protected void setStatus()
    {
        setStatus(null);
    }

    protected void setStatus(String statusText)
    {
        setStatus(statusText, 0xFFBFBFBF);
    }

    /**
     * Every status change goes through here, so text and colour are always set together; errors
     * pass red 0xFFFF0000.
     */
    protected void setStatus(String statusText, int statusColor)
    {
        m_LabelStatus.setText(statusText);
        m_LabelStatus.setTextColor(statusColor);
    }

    public Listener getListener()
    {
        return m_Listener;
    }

    public void setListener(Listener listener)
    {
        m_Listener = listener;
    }

    /**
     * A base class with empty callbacks rather than an interface; callers subclass it and override
     * only what they need.
     */
    public static class Listener
    {
        protected void onCancel(TicketsAuthPanel panel)
        {
        }

        protected void onComplete(TicketsAuthPanel panel)
        {
        }
    }

    // Watch for field changes in order to update sign in button enabling.
    protected TextWatcher                       m_TextWatcher                   = new TextWatcher()
                                                                                      {
                                                                                          public void     beforeTextChanged(CharSequence s, int start, int count, int after)
                                                                                             { // Do nothing.
                                                                                             }

                                                                                          // Any edit in any watched field clears an old error
                                                                                          // message and re-checks whether the main button may
                                                                                          // be enabled.
                                                                                          public void     onTextChanged(CharSequence s, int start, int before, int count)
                                                                                             {
                                                                                                 setStatus();
                                                                                                 updateButton();
                                                                                             }

                                                                                          public void     afterTextChanged(Editable s)
                                                                                             { // Do nothing.
                                                                                             }
                                                                                      };

    /**
     * Enables the main button only when the fields the mode needs are non-empty, as a quick gate
     * before the full checks in authenticate or createAccount.
     */
    private void updateButton()
    {
        boolean enable = true;

        // One or more fields empty?
        Editable emailTxt = m_EditEmail.getText();
        boolean hasEmailText = ((emailTxt != null) && (emailTxt.length() > 0));

        if (m_CreateMode >= 0)
        {
            Editable nameTxt = m_EditName.getText();
            boolean hasNameText = ((nameTxt != null) && (nameTxt.length() > 0));

            // In create mode only name and email gate the button; the password, confirm and match
            // checks happen in createAccount.
            enable = (hasNameText && hasEmailText);
        }
        else
        {
            Editable passTxt = m_EditPass.getText();
            boolean hasPassText = ((passTxt != null) && (passTxt.length() > 0));

            enable = (hasEmailText && hasPassText);
        }

        m_ButtonSignIn.setButtonEnabled(enable);
    }

    /**
     * Back button handler; uses the listener's onCancel when one is set, otherwise the panel
     * closes itself.
     */
    protected android.view.View.OnClickListener m_CancelClickListener = new android.view.View.OnClickListener () {
                                                                                    public void onClick(View view)
                                                                                    {
                                                                                        if (m_Listener != null)
                                                                                            m_Listener.onCancel(TicketsAuthPanel.this);
                                                                                        else
                                                                                            closePanel();
                                                                                    }
                                                                                };

    protected android.view.View.OnClickListener m_SignInClickListener = new android.view.View.OnClickListener () {
                                                                                    public void onClick(View view)
                                                                                    {
                                                                                        authenticate();
                                                                                    }
                                                                                };

    protected android.view.View.OnClickListener m_CreateClickListener = new android.view.View.OnClickListener () {
                                                                                    public void onClick(View view)
                                                                                    {
                                                                                        createAccount();
                                                                                    }
                                                                                };

    protected android.view.View.OnClickListener m_DialClickListener = new android.view.View.OnClickListener () {
                                                                                    public void onClick(View view)
                                                                                    {
                                                                                        dial();
                                                                                    }
                                                                                };

    /**
     * Opens the reset-password panel on top of this one instead of going to the web.
     */
    protected android.view.View.OnClickListener m_ForgotClickListener = new android.view.View.OnClickListener () {
                                                                                        public void onClick(View view)
                                                                                        {
                                                                                            pushContentPanel(new TicketsResetPasswordPanel(getContext()));
                                                                                        }
                                                                                    };

    /**
     * Starts a direct phone call to a fixed number with ACTION_CALL, then logs the hand-off to an
     * outside app as an analytics event.
     */
    protected void dial()
    {
        Intent callIntent = new Intent(Intent.ACTION_CALL);
        callIntent.setData(Uri.parse("tel:" + "555 010-0199"));
        getContext().startActivity(callIntent);

        Analytics.getInstance().send(Analytics.Categories.LIFECYCLE, Analytics.Actions.EXTERNAL_SDK, new Analytics.Property(Analytics.Properties.SDK_NAME, "MessageUI"));
    }

    /**
     * Opens a fixed forgot-password web page in the system browser and logs the URL to analytics.
     */
    protected void doWebLink()
    {
        // Invoke forgot password URL.
        String url = "https://oss.ticketmaster.com/aps/m/harborhawks/EN/account/forgot_password_form";
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        getContext().startActivity(browserIntent);

        Analytics.getInstance().send(Analytics.Categories.NOTIFICATIONS, Analytics.Actions.INVOKE_BROWSER, new Analytics.Property(Analytics.Properties.URL, url));
    }

    /**
     * Checks email and password, builds a JSON body and queues a sign-in request; while
     * m_AuthRequest is set, repeated taps do nothing.
     */
    protected void authenticate()
    {
        // Make sure we're not already authenticating.
        if (m_AuthRequest == null)
        {
            // Get the fields.
            String userEmail = m_EditEmail.getText().toString();

            // Empty fields set a red status and send nothing, so a failed check never touches
            // m_AuthRequest.
            if (userEmail.length() == 0)
            {
                setStatus("Error - please enter your email!", 0xFFFF0000);
            }
            else
            {
                String userPassword = m_EditPass.getText().toString();

                if (userPassword.length() == 0)
                {
                    setStatus("Error - please enter your password!", 0xFFFF0000);
                }
                else
                {
                    // Hide the keyboard.
                    Utils.Keyboard.hide(m_ButtonSignIn);

                    String authJson;
                    String authUrl;

                    // Create an auth request using email or account id.
                    if (userEmail.contains("@"))
                    {
                        authJson = String.format("{\"email\": %s, \"pin\": %s}", JSONObject.quote(userEmail), JSONObject.quote(userPassword));
                        authUrl = Tickets.getAuthUrlEmail();
                    }
                    else
                    {
                        authJson = String.format("{\"account_id\": %s, \"pin\": %s}", JSONObject.quote(userEmail), JSONObject.quote(userPassword));
                        authUrl = Tickets.getAuthUrlAccountId();
                    }

                    // Show progress bar and issue authentication request.
                    m_AuthEmail = userEmail;
                    // The email is saved before sending, so the completion handler logs and stores
                    // this value even if the field is edited meanwhile.
                    m_ProgressSignIn.setVisibility(View.VISIBLE);

                    setStatus("Authenticating...");

                    // Storing the request in m_AuthRequest inside the add call marks it as pending
                    // at once; the Volley listener hands the response to onAuthenticateComplete.
                    Requests.getInstance().getQueue().add(m_AuthRequest = new Http.JsonRequest(authUrl, authJson, User.getInstance().getUserAuthProvider(), new com.android.volley.Response.Listener<Http.ObjectQueryResponse>() {
                                                                    @Override
                                                                    public void onResponse(Http.ObjectQueryResponse response) {
                                                                        onAuthenticateComplete(response);
                                                                    }
                                                                }), 60000, 1);
                }
            }
        }
    }

    /**
     * Clears the pending request, logs the attempt with its response code and hides the spinner;
     * only a 200 counts as success.
     */
    public void onAuthenticateComplete(Http.ObjectQueryResponse response)
    {
        // Cleared first so the user can submit again whatever the outcome.
        m_AuthRequest = null;

        // Get any response code.
        int responseCode = response.getResponseCode();

        // Analytics tracking.
        String userEmail = m_AuthEmail;
        // The email is the one captured when the request was sent, so edits made while the
        // request was pending are not tracked or stored.
        Analytics.getInstance().send(Analytics.Categories.PROFILE, Analytics.Actions.TICKET_LINK_ACCOUNT, new Analytics.Property(Analytics.Properties.TICKET_EMAIL, userEmail), new Analytics.Property(Analytics.Properties.TICKET_RESPONSE_CODE, responseCode));

        // Hidden as INVISIBLE after the request rather than the GONE it started with.
        m_ProgressSignIn.setVisibility(View.INVISIBLE);

        // Success?
        if(responseCode == 200)
        {
            // Notify we have ticket authentication.
            TicketsOrders.getInstance().refresh();

            Tickets.getInstance().setTMUserEmail(userEmail);
            setStatus("Authentication verified");
            if (m_Listener != null)
                m_Listener.onComplete(TicketsAuthPanel.this);
            else
                closePopupPanel();
        }
        else
        {
            // Any non-200 code, including server errors, shows the same credentials message in
            // red.
            setStatus("Please check your login credentials", 0xFFFF0000);
        }
    }

    /**
     * Checks name, email, password and confirmation in that order, stopping at the first failure
     * with a red status, then queues a create-account request.
     */
    protected void createAccount()
    {
        // Make sure we're not already authenticating.
        if (m_AuthRequest == null)
        {
            // Get name.
            String userName = m_EditName.getText().toString();

            if (userName.length() == 0)
            {
                setStatus("Error: Please enter your name", 0xFFFF0000);
            }
            else
            {
                // Get email.
                String userEmail = m_EditEmail.getText().toString();

                if (userEmail.length() == 0)
                {
                    setStatus("Error: Please enter your email", 0xFFFF0000);
                }
                else
                {
                    // Get password.
                    String userPass1 = m_EditPass.getText().toString();
                    if(userPass1.length() == 0)
                    {
                        setStatus("Error: Please enter a password", 0xFFFF0000);
                    }
                    else
                    {
                        // Get confirm password.
                        String userPass2 = m_EditPassConfirm.getText().toString();
                        if (userPass2.length() == 0)
                        {
                            setStatus("Error: Please enter confirm password", 0xFFFF0000);
                        }
                        else
                        {
                            // Make sure passwords match.
                            if (userPass1.compareTo(userPass2) != 0)
                            {
                                setStatus("Error: Passwords do not match", 0xFFFF0000);
                            }
                            else
                            {
                                // Hide the keyboard.
                                Utils.Keyboard.hide(m_ButtonSignIn);

                                // Create the request json body
                                String authJson = String.format("{\"email\": %s, \"name\": %s, \"password\": %s}", JSONObject.quote(userEmail), JSONObject.quote(userName), JSONObject.quote(userPass1));
                                // Captured for onCreateAccountComplete, which stores it as the
                                // ticket email on success and sends it to analytics.
                                m_AuthEmail = userEmail;

                                // Uses the same pending-request guard as sign-in, so sign-in and
                                // create requests can never be in flight together.
                                Requests.getInstance().getQueue().add(m_AuthRequest = new Http.JsonRequest(Tickets.getCreateUrl(), authJson, User.getInstance().getUserAuthProvider(), new com.android.volley.Response.Listener<Http.ObjectQueryResponse>() {
                                    @Override
                                    public void onResponse(Http.ObjectQueryResponse response) {
                                        onCreateAccountComplete(response);
                                    }
                                }), 60000, 0);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Reads the account ID from the reply, maps the create mode to a label for analytics, then
     * either finishes or shows an error dialog.
     */
    public void onCreateAccountComplete(Http.ObjectQueryResponse response)
    {
        m_AuthRequest = null;

        // Create a string with how the account was created.
        int responseCode = response.getResponseCode();
        // Stays -1 when the reply has no JSON body or no numeric acct_id.
        int tmId = -1;
        JSONObject responseJson = response.getObject();
        if (responseJson != null)
        {
            // The ID may be nested in a "response" object or sit at the top level;
            // {"response":{"acct_id":7}} and {"acct_id":7} both give 7.
            JSONObject jsonBody = responseJson.optJSONObject("response");
            if (jsonBody != null)
                responseJson = jsonBody;

            tmId = responseJson.optInt("acct_id", -1);
        }

        String createType;
        switch (m_CreateMode)
        {
            case 0:
                createType = "Transfer";
                break;
            case 1:
                createType = "Purchase";
                break;
            case 2:
                createType = "Scan";
                break;
            default:
                createType = "Unknown";
                break;
        }

        // Account created.
        String userEmail = m_AuthEmail;
        // Sent for every outcome, with the account ID, mode label and response code, so failed
        // attempts are recorded too.
        Analytics.getInstance().send(Analytics.Categories.PROFILE, Analytics.Actions.TICKET_CREATE_ACCOUNT, new Analytics.Property(Analytics.Properties.TICKET_EMAIL, userEmail), new Analytics.Property(Analytics.Properties.TICKET_ACCOUNT, tmId), new Analytics.Property(Analytics.Properties.TICKET_CREATED_FROM, createType), new Analytics.Property(Analytics.Properties.TICKET_RESPONSE_CODE, responseCode));

        // Success?
        if(responseCode == 200)
        {
            // Notify we have ticket authentication.
            Tickets.getInstance().setTMUserEmail(userEmail);
            // Unlike sign-in, success does not refresh orders or set a status line before
            // finishing.
            if (m_Listener != null)
                m_Listener.onComplete(TicketsAuthPanel.this);
            else
                closePopupPanel();
        }
        else
        {
            // Default text, kept when the error body cannot be parsed or holds no usable message.
            String errorMessage = "Can't Create Account. Please sign in or use a different email to create new account.";

            // Try to get the error message from the errors reply.
            try
            {
                // Parses the raw body again as JSON; any parse or read failure is caught below and
                // leaves the default message.
                JSONObject errorsReply = JSONObjectInstrumentation.init(response.getString());
                if (errorsReply != null)
                {
                    JSONObject errors = errorsReply.optJSONObject("errors");
                    if (errors != null)
                    {
                        // Uses only the first key of the errors object and its first entry;
                        // {"errors":{"email":["is taken"]}} shows "is taken".
                        Iterator<String> list = errors.keys();
                        if (list.hasNext())
                        {
                            String name = list.next();
                            JSONArray errorsArray = errors.optJSONArray(name);
                            if ((errorsArray != null) && (errorsArray.length() > 0))
                                errorMessage = errorsArray.getString(0);
                        }
                    }
                }
            }
            catch (Exception e)
            {
            }

            alertMessage(errorMessage, "OK", null);
        }
    }

    /**
     * Shows a dialog titled with the app name; a null button title leaves it with no button.
     */
    protected void alertMessage(final String message, final String buttonTitle, final DialogInterface.OnClickListener buttonHandler)
    {
        final AlertDialog messageAlert = new AlertDialog.Builder(getContext()).create();

        messageAlert.setTitle(getResources().getString(R.string.app_name));
        messageAlert.setMessage(message);

        if (buttonTitle != null)
            messageAlert.setButton(DialogInterface.BUTTON_POSITIVE, buttonTitle, buttonHandler);
        messageAlert.show();
    }

    /**
     * Top banner that reuses the base link item and only changes its two labels' size and weight.
     */
    public static class AuthTopListItemView extends ListItem.LinkTopListItemView
    {
        protected AuthTopListItemView(Context context, CharSequence detail1, CharSequence detail2, Configs.ConfigImageSpec imageSpec)
        {
            // The base constructor creates m_LabelDescr1 and m_LabelDescr2, so they can only be
            // restyled after this call.
            super(context, detail1, detail2, imageSpec);

            // Override style for label1.
            Utils.Label.setTextSize(m_LabelDescr1, 24);
            Utils.Label.setFontWeight(m_LabelDescr1, Font.Style.Bold);

            Utils.Label.setTextSize(m_LabelDescr2, 20);
            Utils.Label.setFontWeight(m_LabelDescr2, Font.Style.Book);
        }
    }
}
