/*
 * Shows a password-reset form: a heading item, an email field, a Continue button with a progress
 * spinner, and a tappable contact line that starts a phone call. Every edit in the field re-runs
 * enableSignIn, which turns Continue on only for non-empty text containing an @. Continue posts
 * the email as JSON to the password_reset_tokens endpoint of the secure access host through the
 * shared Volley queue. m_ResetPasswordRequest holds the pending request, blocks a second send and
 * is cancelled by deactivate. The reply is turned into text by getResponseMessage and shown in a
 * non-cancelable dialog whose OK button pops the panel stack back to the tickets home panel.
 */
package com.cynetor.vntickets.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.cynetor.vncore.data.Configs;
import com.cynetor.vncore.data.Environments;
import com.cynetor.vncore.data.User;
import com.cynetor.vncore.data.http.Http;
import com.cynetor.vncore.data.http.OAuthJsonRequest;
import com.cynetor.vncore.data.http.Requests;
import com.cynetor.vncore.ui.controls.ButtonControl;
import com.cynetor.vncore.ui.core.ContentPanel;
import com.cynetor.vncore.ui.core.ContentPanelStack;
import com.cynetor.vncore.ui.core.ListItem;
import com.cynetor.vncore.utils.Screen;
import com.cynetor.vncore.utils.Utils;
import com.cynetor.vncore.utils.CyneTorLog;
import com.cynetor.vncore.utils.Font;
import com.cynetor.vntickets.R;

import org.json.JSONException;
import org.json.JSONObject;

public
class TicketsResetPasswordPanel
        extends ContentPanel
        implements View.OnClickListener {
        
    /**
     * OuterGutterY is the gap inserted above the email field, between the field and the Continue
     * button, and below the button.
     */
    protected static final int OuterGutterX = 20;
    protected static final int OuterGutterY = 20;
    protected static final int InnerGutterY = 10;
    
    private TextView m_LabelIssue;
    private TextView m_ContactText;
    private TextView m_EditEmail;
    private ButtonControl m_ButtonContinue;
    private ProgressBar m_Progress;
    /**
     * Pending reset request. It is non-null from the moment sendRequest queues it until its
     * response arrives or deactivate cancels it, and while it is non-null further Continue taps
     * send nothing.
     */
    private OAuthJsonRequest m_ResetPasswordRequest;
    
    protected ScrollView m_ContentScrollView;
    protected LinearLayout m_ContentLayoutView;
    
    /**
     * Attached to the contact text in buildContent, so tapping that line calls dial.
     */
    protected View.OnClickListener m_DialClickListener = new View.OnClickListener() {
        @Override
        public
        void onClick( View view ) {
            dial(); }
        };
        
    /**
     * Only onTextChanged acts: every edit re-evaluates whether Continue may be enabled, so the
     * button follows the field as the user types.
     */
    protected
    TextWatcher m_TextWatcher = new TextWatcher() {
        @Override
        public void afterTextChanged( Editable s ) {
            }
            
        @Override
        public void beforeTextChanged( CharSequence s, int start, int count, int after ) {
            }
            
        @Override
        public void onTextChanged( CharSequence s, int start, int before, int count ) {
            enableSignIn();
            }
        };
        
    /**
     * Builds the header, then a vertical LinearLayout inside a ScrollView so the form can scroll
     * when it is taller than the space below the header. buildContent must run last because it
     * adds every row to m_ContentLayoutView, which has to exist first.
     */
    public
    TicketsResetPasswordPanel( Context context ) {
        super( context );
        
        m_HeaderBar = ContentPanel.HeaderBar.create( this, "Stadium Account" );
        
        m_ContentScrollView = new ScrollView( getContext() );
        m_ContentLayoutView = new LinearLayout( getContext() );
        m_ContentLayoutView.setLayoutParams( new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT ) );
        m_ContentLayoutView.setOrientation( LinearLayout.VERTICAL );
        m_ContentLayoutView.setBackgroundColor( m_BackgroundColor );
        m_ContentScrollView.addView( m_ContentLayoutView );
        addView( m_ContentScrollView );
        
        buildContent();
        }
        
    /**
     * Adds the rows in display order: the top heading item from TicketsAuthPanel, then a padded
     * inner column with spacing, the email field, spacing, the Continue button, spacing and the
     * two contact labels. The closing enableSignIn call runs while the field is still empty, so
     * Continue starts disabled.
     */
    private void buildContent() {
        String siginText1 = "Bayfront® Arena Ticket Account";
        String siginText2 = "Please enter the email address and you will receive a link to reset your password.";
        Configs.ConfigImageSpec imageSpec = Configs.getInstance().getConfig().getImageSpec("venue_tout");
        ListItem.LinkTopListItemView linkLogoListItemView = new TicketsAuthPanel.AuthTopListItemView(getContext(), siginText1, siginText2, imageSpec);
        m_ContentLayoutView.addView(linkLogoListItemView);
        
        LinearLayout extraLayoutView = new LinearLayout( getContext() );
        extraLayoutView.setLayoutParams( new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT ) );
        extraLayoutView.setOrientation( LinearLayout.VERTICAL );
        extraLayoutView.setBackgroundColor( m_BackgroundColor );
        // The horizontal inset is converted through Screen.ddpX, as the other pixel sizes in this
        // panel are.
        extraLayoutView.setPadding(Screen.ddpX(20), 0, Screen.ddpX(20),0);
        m_ContentLayoutView.addView(extraLayoutView);

        // spacing
        extraLayoutView.addView(new ListItem.Spacing(getContext(), OuterGutterY));

        int textSize = 24;

        m_EditEmail = Utils.Edit.create(extraLayoutView,"",textSize,0xFF191919, Font.Style.Book, Gravity.LEFT | Gravity.CENTER_VERTICAL);
        // The email variation of the text class makes the soft keyboard offer its email layout.
        m_EditEmail.setInputType( InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS );
        m_EditEmail.setHint("Email Address");
        m_EditEmail.setHintTextColor(0xFF7f7f7f);
        m_EditEmail.addTextChangedListener(m_TextWatcher);

        extraLayoutView.addView(new ListItem.Spacing(getContext(), OuterGutterY));

        m_ButtonContinue = new ButtonControl(getContext(), "Continue", this);
        extraLayoutView.addView(m_ButtonContinue);

        extraLayoutView.addView(new ListItem.Spacing(getContext(), OuterGutterY));

        m_LabelIssue = Utils.Label.create(extraLayoutView, "Don't know the email address for your account?", 16, 0xFF191919, Font.Style.Book, Gravity.CENTER);
        m_ContactText = Utils.Label.create(extraLayoutView, "Call us at (415) 555-1212.",
                16, 0xFFAA0000,Font.Style.Book,Gravity.CENTER);

        m_ContactText.setOnClickListener(m_DialClickListener);

        // The spinner starts as View.GONE; manageProgress shows it only while a request is in
        // flight.
        m_Progress = Utils.Progress.create(m_ButtonContinue,View.GONE);
        enableSignIn();
    }

    
    /**
     * Places the header at the top and gives the scroll view the rest of the height, clamped at 0
     * when the header is taller than the content area. A height spec of 0 is UNSPECIFIED with size
     * 0, so the contact text and the content column are measured to their natural height at an
     * exact width. The column is then laid out at that full height inside the scroll view, which
     * is what lets it scroll.
     */
    @Override
    protected
    void doLayout( int contentWidth, int contentHeight ) {
        super.doLayout( contentWidth, contentHeight );
        
        int x = 0;
        int y = 0;
        int w = contentWidth;
        int h = contentHeight;
        
        int headerH = Screen.ddpY( m_HeaderBar.m_ContentHeight );
        m_HeaderBar.layout( x,y,x + w,y + headerH );
        y += headerH;
        h = Math.max( h - headerH, 0 );
        
        m_ContentScrollView.layout( x,y,x + w,y + h );

        m_ContactText.measure(View.MeasureSpec.makeMeasureSpec(contentWidth, View.MeasureSpec.EXACTLY), 0);

        m_ContentLayoutView.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), 0);
        m_ContentLayoutView.layout(0,0,w,m_ContentLayoutView.getMeasuredHeight());
        
        // The spinner is centred vertically on the button's measured height and horizontally
        // across w minus the padding. Example: w = 1080, spinner 100 wide, padding 40 gives x =
        // (1080 - 100 - 40) / 2 = 470, which is 20 left of the true centre at 490.
        final int progressPadding = Screen.ddpX(20);
        m_ButtonContinue.measure( 0,0 );
        int loginButtonH = m_ButtonContinue.getMeasuredHeight();
        m_Progress.measure( 0,0 );
        int loginProgressW = m_Progress.getMeasuredWidth();
        int loginProgressH = m_Progress.getMeasuredHeight();
        int loginProgressY = (loginButtonH - loginProgressH) / 2;
        int loginProgressX = (w - loginProgressW - progressPadding) / 2;
        m_Progress.layout( loginProgressX,loginProgressY,loginProgressX + loginProgressW,loginProgressY + loginProgressH );
    }
    
    /**
     * Cancelling the pending request when the panel is deactivated means Volley does not deliver
     * its response, so no dialog opens later. Clearing the field lets a later Continue send a new
     * request.
     */
    @Override
    public
    void deactivate() {
        super.deactivate();
        
        if (m_ResetPasswordRequest != null) {
            m_ResetPasswordRequest.cancel();
            m_ResetPasswordRequest = null;
            }
        }

    /**
     * Handles taps on the Continue button, which was built with this panel as its listener. The
     * field text is sent as it is, without trimming.
     */
    @Override
    public
    void onClick( View view ) {
        String email = m_EditEmail.getText().toString();
        sendRequest( email );
        }
    
    private
    void sendRequest( String email ) {
        // The text watcher can re-enable Continue while a request is pending, so this check is
        // what stops a second tap from sending a duplicate.
        if (m_ResetPasswordRequest == null) {
            // Shows the spinner and disables Continue before the keyboard is hidden and the
            // request is built.
            manageProgress( true );
            Utils.Keyboard.hide( m_ButtonContinue );
            
            JSONObject post_json = null;
            try {
                post_json = new JSONObject().put( "email",email );
                }
            catch( JSONException e ) {
                e.printStackTrace();
                }
            CyneTorLog.d( "outhCanopy",post_json.toString() );
            
            // The path is appended to the host string with no separator, so the host value must
            // end with a slash.
            String url = Environments.getInstance().getEnvironment().getSecureAccessHost() + "api/1/password_reset_tokens";
            m_ResetPasswordRequest = new Http.JsonRequest(
                    // request
                    Request.Method.POST,
                    url,
                    post_json.toString(),
                    //  auth provider
                    User.getInstance().getUserAuthProvider(),
                    //  response listener
                    new Response.Listener<Http.ObjectQueryResponse>() {
                        @Override
                        public void onResponse(Http.ObjectQueryResponse response) {
                            // Clearing the field first opens sendRequest to another attempt.
                            // manageProgress(false) then re-enables Continue whatever the field
                            // holds.
                            m_ResetPasswordRequest = null;
                            manageProgress(false);
                            showResponseMessage(response);
                            }
                    });
            
            Requests.getInstance().getQueue().add( m_ResetPasswordRequest );
        }
    }
    
    /**
     * Continue is enabled only when the text is non-null, non-empty and contains an @. There is no
     * further format check, so "a@" enables it and "abc" does not. This runs from the text watcher
     * on every edit and once at the end of buildContent.
     */
    protected
    void enableSignIn() {
        String email  = m_EditEmail.getText() != null ? m_EditEmail.getText().toString() : null;
        boolean enableSignIn = (email != null)
                ? email.length() > 0 && email.contains("@") ? true : false
                : false;
        m_ButtonContinue.setButtonEnabled(enableSignIn);
    }
    
    /**
     * true marks a request in flight (spinner visible, Continue disabled); false hides the spinner
     * and re-enables Continue.
     */
    private
    void manageProgress( boolean change ) {
        m_Progress.setVisibility( change ? View.VISIBLE : View.GONE );
        m_ButtonContinue.setButtonEnabled( !change );
    }
    
    /**
     * Builds an alert from the custom_alert_dialog layout, with the app name as title and the text
     * from getResponseMessage. If inflating gives null, the builder gets no view and okButton
     * stays null, so no OK handler is attached. The dialog cannot be cancelled, so on both success
     * and error the OK button, which dismisses it and returns to the tickets home panel, is the
     * way out.
     */
    protected
    void showResponseMessage( Http.ObjectQueryResponse response ) {
        AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
        
        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // get application name
        String title = getContext().getResources().getString( R.string.app_name );
        // get response message
        String message = getResponseMessage( response );
        View alertView = inflater.inflate(R.layout.custom_alert_dialog,null);
        Button okButton = null;
        
        if (alertView != null) {
            TextView alert_title = (TextView)alertView.findViewById(R.id.alert_title);
            TextView alert_message = (TextView)alertView.findViewById(R.id.alert_message);
            okButton = (Button)alertView.findViewById(R.id.custom_alert_ok_button);
            alert_title.setText( title );
            alert_message.setText( message );
            alert.setView( alertView );
            }
            
        alert.setCancelable( false );
        final AlertDialog dialog = alert.create();
        if (okButton != null) {
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    popToTicketsHome(); }
                });
            }
            
        // for transparent background
        dialog.getWindow().setBackgroundDrawable( new ColorDrawable( android.graphics.Color.TRANSPARENT ) );
        dialog.show();
        }
    
    /**
     * Scans the stack from index 0 and pops to the first TicketsHomePanel it finds. If none is on
     * the stack, nothing happens and this panel stays on top.
     */
    private
    void popToTicketsHome() {
        ContentPanelStack stack = getContentPanelStack();
        
        int panelCount = stack.getPanelCount();
        for (int i = 0; i < panelCount; i++) {
            ContentPanel panel = stack.getPanel( i );
            if (panel instanceof TicketsHomePanel) {
                stack.popTo( panel );
                break;
                }
            }
        }
    /**
     * Starts from the not-found text and replaces it in two cases only. A non-null body with code
     * 200 gives the success text. A non-null body with any other code that parses as JSON gives
     * its error_message field, or the not-found text when that key is absent. A null body,
     * whatever the code, or a body that is not valid JSON keeps the not-found text. Example: code
     * 404 with body {"error_message":"x"} returns x; code 500 with an HTML body returns the
     * not-found text.
     */
    protected
    String getResponseMessage( Http.ObjectQueryResponse response ) {
        // succesfull message
        String default_message = "Please check your email to receive the link to reset your password";
        // not exists message
        String default_error = "Ticketmaster Account with the specified email does not exist";
        String message = default_error;
        // check response
        if (response.getString() != null) {
            if (response.getResponseCode() == 200) {
                message = default_message;
                }
            else {
                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject( response.getString() );
                    }
                catch( JSONException e ) {
                    e.printStackTrace();
                    }
                if (jsonObject != null)
                    // get API error message
                    message = jsonObject.optString( "error_message", default_error );
                }
            }
            
        return message;
        }
    
    /**
     * ACTION_CALL places the call directly rather than opening the dialer. Without the call
     * permission it throws, and the dialer is opened instead.
     */
    protected void dial() {
        Intent callIntent = new Intent(Intent.ACTION_CALL);
        // Both intents carry the same tel: URI; only the action differs.
        callIntent.setData(Uri.parse("tel:415 555-1212"));
        try {
            getContext().startActivity(callIntent);
            }
        catch( SecurityException e ) {
            Intent dialIntent = new Intent(Intent.ACTION_DIAL);
            dialIntent.setData(Uri.parse("tel:415 555-1212"));
            getContext().startActivity(dialIntent);
            }
        }
    }
