/*
 * Shows a scrolling payment-card form, checks it locally, and links the card to the signed-in user
 * through a three-step chain. The steps are a GET for a Braintree client token, on-device
 * tokenization of the card into a nonce with the Braintree library, and a POST of that nonce to
 * the user's payment_methods endpoint. Each callback starts the next step, and every failure point
 * hides the progress bar, shows an alert and clears the status line. After a successful save the
 * stored PIN and password are cleared, and the panel then either rebuilds its form area into a
 * 4-digit PIN form or closes through the Listener. The two pending-request fields are shared
 * between that chain and deactivate, which cancels whatever is still queued.
 */
package com.cynetor.vncore.ui.panels;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.braintreepayments.api.Braintree;
import com.braintreepayments.api.models.CardBuilder;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;
import com.cynetor.vncore.R;
import com.cynetor.vncore.data.Analytics;
import com.cynetor.vncore.data.Configs;
import com.cynetor.vncore.data.Environments;
import com.cynetor.vncore.data.Settings;
import com.cynetor.vncore.data.User;
import com.cynetor.vncore.data.http.Http;
import com.cynetor.vncore.data.http.Requests;
import com.cynetor.vncore.ui.controls.ButtonControl;
import com.cynetor.vncore.ui.controls.RoundedRectControl;
import com.cynetor.vncore.ui.controls.SpinnerControl;
import com.cynetor.vncore.ui.core.BaseView;
import com.cynetor.vncore.ui.core.ContentPanel;
import com.cynetor.vncore.ui.core.ListItem;
import com.cynetor.vncore.utils.Font;
import com.cynetor.vncore.utils.Screen;
import com.cynetor.vncore.utils.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CreditCardPanel extends ContentPanel
{
    public static final int SELECT_PICTURE = 1;

    protected static final int m_MenuButtonSize = 50;
    protected static final int m_OuterGutterX = 10;
    protected static final int m_OuterGutterY = 10;


    /**
     * Clears the status line by passing null text, which a TextView shows as empty, in the default
     * grey.
     */
    protected void setStatus()
    {
        setStatus(null);
    }

    /**
     * Default grey is used for neutral messages such as "Processing..."; error paths pass red
     * instead.
     */
    protected void setStatus(String statusText)
    {
        setStatus(statusText, 0xFFBFBFBF );
    }

    protected void setStatus( String statusText, int statusColor)
    {
        m_LabelStatus.setText(statusText);
        m_LabelStatus.setTextColor(statusColor);
    }

    /**
     * Checks everything before any network work. Every text field must be non-empty, both spinners
     * must be off their placeholder (getExpMonth and getExpYear return 0 there), and the CVV needs
     * at least 3 characters; only then is the number length checked. Example: a 16-digit number
     * passes, an 11-digit one gives the invalid-number error, and a 2-character CVV gives the
     * general invalid-info error.
     */
    protected void setCC()
    {

        String userName 		= m_Name.getValue();
        String userCC			= m_Number.getValue();
        int expMonth 			= m_Expires.getExpMonth();
        int expYear				= m_Expires.getExpYear();
        String userCVV			= m_CVV.getValue();
        String userPostalCode 	= m_PostCode.getValue();

        if (   (userName.length() != 0) 		&& (userCC.length() != 0 )
            && (expMonth != 0)					&& (expYear != 0 )
            && (userPostalCode.length() != 0)	&& (userCVV.length() >= 3) ) {     // User's credit card check
            // Only the length, 12 to 19 characters inclusive, is checked here; any further check
            // is left to the token, nonce and save steps.
            if ((userCC.length() >= 12) && (userCC.length() <= 19)) {
                m_ProgressDone.setVisibility(View.VISIBLE);
                setStatus("Processing...");
                // Only starts the token request. The progress bar stays visible until
                // didSavePaymentMethod, or a failed token or nonce, hides it.
                requestBraintreeClientToken();
                Utils.Keyboard.hide(m_ButtonDone);
            } else {
                setStatus("Error: Invalid Credit Card Number", Color.RED );
            }
        } else {
            setStatus("Error: Invalid Credit Card Info", Color.RED );
        }

    }

    /**
     * Hook for subclasses, reached from m_TagListner with a non-zero tag; it does nothing here.
     */
    protected void onTag(int tag)
    {

    }

    /**
     * Integer tags that CreditCardListItemView uses to pick hint, input type and length filter; 0
     * means no tag and is ignored by m_TagListner.
     */
    public static class Tag
    {
        public static final int Unknwon  	= 0;
        public static final int Name		= 1;
        public static final int Number	= 2;
        public static final int CVV      = 3;
        public static final int PostCode = 4;
        public static final int Pass1 	= 5;
        public static final int Pass2 	= 6;
    }

    protected Listener m_Listener = null;

    /**
     * Default completion behaviour: onDone and onCancel both fall through to onComplete, which
     * pops this panel, so a subclass overriding only onComplete changes all three paths. The panel
     * itself only ever calls onComplete, from doClose and onBackPressed.
     */
    public static class Listener
    {
        protected void onDone( CreditCardPanel ccPanel )
        {
            onComplete( ccPanel );
        }

        protected void onCancel( CreditCardPanel ccPanel )
        {
            onComplete( ccPanel );
        }

        protected void onComplete( CreditCardPanel ccPanel )
        {
            ccPanel.popContentPanel();
        }
    };

    /**
     * Set when protectPanel swaps the card form for the PIN entry form.
     */
    protected boolean m_InProtectMode = false;


    /**
     * Save button handler; runs setCC, which starts the token request chain only if the form
     * passes its checks.
     */
    protected View.OnClickListener m_SaveClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            setCC();
        }
    };

    /**
     * Maps a clicked view's tag to onTag. A null or non-Integer tag becomes Tag.Unknwon, and that
     * value, like an explicit 0, is ignored.
     */
    View.OnClickListener m_TagListner = new View.OnClickListener() {
        public void onClick(View v) {
            Object oTag = v.getTag();
            int tag = Tag.Unknwon;
            if ((oTag != null) && (oTag instanceof Integer))
                tag = ((Integer) oTag).intValue();
            if (tag != Tag.Unknwon)
                onTag(tag);
        }
    };

    protected ButtonControl m_ButtonProtect = null;
    /**
     * Protect button handler on the PIN form; setProtect stores the PIN only when both entries
     * match.
     */
    protected View.OnClickListener m_ProtectClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            setProtect();
        }
    };

    protected ButtonControl m_ButtonProtectCancel = null;
    /**
     * Cancel on the PIN form closes without storing a PIN; needProtect has already cleared any
     * stored PIN and password by then.
     */
    protected View.OnClickListener m_ProtectCancelClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            doClose();
        }
    };

    /**
     * Progress spinner tied to the Save button, created hidden. It is visible from a passing setCC
     * until the save response arrives or a token or nonce failure hides it.
     */
    protected ProgressBar m_ProgressDone = null;
    /**
     * Holds the card form rows. protectPanel empties it and refills it with the PIN form, so
     * everything that changes between the two modes lives inside this container.
     */
    protected LinearLayout m_ExtraLayoutView = null;
    /**
     * Vertical container inside the scroll view; doLayout measures it at exactly the panel width
     * and with no height limit.
     */
    protected LinearLayout m_ContentLayoutView = null;

    protected TextView m_LabelStatus = null;

    protected CreditCardListItemView m_Name = null;
    protected CreditCardListItemView m_Number = null;

    protected CreditCardListItemView m_CVV = null;
    protected CreditCardListItemView m_PostCode = null;

    protected ButtonControl m_ButtonDone = null;

    /**
     * Typed as the interface, so create casts it back to BaseView to add it to the layout.
     */
    protected ExpiresItem m_Expires = null;

    protected ScrollView m_ContentScrollView;

    protected CreditCardListItemView m_Pass1 = null;
    protected CreditCardListItemView m_Pass2 = null;

    /**
     * Without a listener, back presses go to the base class and doClose falls back to closePanel.
     */
    public CreditCardPanel(Context context)
    {
        super(context);
        create();
    }

    public CreditCardPanel(Context context, Listener listener)
    {
        super(context);
        create();
        setListener(listener);
    }

    /**
     * Builds the view tree in nesting order: scroll view, content layout, then the extra layout
     * holding the rows, separated by Spacing views. The Save button must exist before
     * Utils.Progress.create attaches the progress bar to it. The title comes from the config key
     * panel_title_credit_card, with "Payment Method" as the fallback.
     */
    public void create()
    {
        m_HeaderBar = ContentPanel.HeaderBar.create(this, Configs.getInstance().getConfig().getContentString("panel_title_credit_card", "Payment Method"));

        m_ContentScrollView = new ScrollView(getContext());

        m_ContentLayoutView = new LinearLayout(getContext());
        m_ContentLayoutView.setLayoutParams(new LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT ));
        m_ContentLayoutView.setOrientation( LinearLayout.VERTICAL );
        m_ContentLayoutView.setPadding( Screen.ddpX(m_OuterGutterX), Screen.ddpY(m_OuterGutterY), Screen.ddpX(m_OuterGutterX), Screen.ddpY(m_OuterGutterY) );
        m_ContentLayoutView.setBackgroundColor( m_BackgroundColor );
        m_ContentScrollView.addView(m_ContentLayoutView);

        addView( m_ContentScrollView );

        m_ExtraLayoutView = new LinearLayout(getContext());
        m_ExtraLayoutView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        m_ExtraLayoutView.setOrientation(LinearLayout.VERTICAL);
        m_ExtraLayoutView.setBackgroundColor(m_BackgroundColor);
        m_ExtraLayoutView.setPadding( Screen.ddpX(m_OuterGutterX), 0, Screen.ddpX(m_OuterGutterX), 0 );
        m_ContentLayoutView.addView(m_ExtraLayoutView);

        m_ExtraLayoutView.addView(new ListItem.Spacing(getContext(), 25));

        m_Name = new CreditCardListItemView(getContext(), Tag.Name);
        m_Number = new CreditCardListItemView(getContext(), Tag.Number);
        m_Expires = new ExpiresItemView(getContext());
        m_CVV = new CreditCardListItemView(getContext(), Tag.CVV);
        m_PostCode = new CreditCardListItemView(getContext(), Tag.PostCode);

        m_ExtraLayoutView.addView(m_Name);
        m_ExtraLayoutView.addView(new ListItem.Spacing(getContext(), 3));
        m_ExtraLayoutView.addView(m_Number);
        m_ExtraLayoutView.addView(new ListItem.Spacing(getContext(), 3));
        // ExpiresItem is an interface, so the cast is needed before addView.
        m_ExtraLayoutView.addView((BaseView)m_Expires);
        m_ExtraLayoutView.addView(new ListItem.Spacing(getContext(), 3));
        m_ExtraLayoutView.addView(m_CVV);
        m_ExtraLayoutView.addView(new ListItem.Spacing(getContext(), 3));
        m_ExtraLayoutView.addView(m_PostCode);
        m_ExtraLayoutView.addView(new ListItem.Spacing(getContext(), 3));

        m_ProtectCC = new CreditCardCheckListItemView(getContext());
        m_ExtraLayoutView.addView(m_ProtectCC);
        m_ExtraLayoutView.addView(new ListItem.Spacing(getContext(), 3));

        // The status label starts empty and setStatus updates it in place.
        m_LabelStatus = Utils.Label.create( m_ExtraLayoutView, "", 18, 0xFFBFBFBF,  Font.Style.Regular, true );
        m_ExtraLayoutView.addView( new ListItem.Spacing( getContext(), 20 ) );

        m_ButtonDone = new ButtonControl( getContext(), "Save", m_SaveClickListener );
        m_ExtraLayoutView.addView(m_ButtonDone);

        m_ProgressDone = Utils.Progress.create(m_ButtonDone, View.GONE);
        m_ExtraLayoutView.addView( new ListItem.Spacing( getContext(), 25 ) );
    }

    /**
     * In debug builds only, fills the form with sample values each time the panel activates.
     * setExpires leaves a spinner on its current entry when the given text is not among its items.
     */
    public void activate() {
        super.activate();
        if ( Utils.Package.isDebugBuild(getContext()) ) {
            m_Name.setValue("John Smith");
            m_Number.setValue("4111111111111111");
            m_Expires.setExpires("12", "2015");
            m_CVV.setValue("123");
            m_PostCode.setValue("94947");
        }
    }

    /**
     * Cancels any queued token or save request and drops the reference so a later setCC starts
     * fresh. A tokenization already handed to the Braintree library is not tracked or cancelled
     * here.
     */
    public void deactivate() {
        super.deactivate();

        if ( braintreeTokenRequest != null ) {
            braintreeTokenRequest.cancel();
            braintreeTokenRequest = null;
        }
        if ( saveRequest != null ) {
            saveRequest.cancel();
            saveRequest = null;
        }
    }

    /**
     * The header takes its scaled height at the top, and the scroll view fills the rest, clamped
     * at 0 when the panel is shorter than the header. Example: a panel 800 high with a header
     * scaling to 100 gets a scroll view from y 100 to 800.
     */
    @Override
    protected void doLayout(int contentWidth, int contentHeight) {

        int x = 0;
        int y = 0;
        int w = contentWidth;
        int h = contentHeight;

        int headerBarHeight = Screen.ddpY( m_HeaderBar.m_ContentHeight );
        m_HeaderBar.layout(x, y, x + w, y + headerBarHeight);

        y += headerBarHeight;
        h = Math.max( (h - headerBarHeight), 0 );

        m_ContentScrollView.layout(x, y, x + w, y + h);

        // A height spec of 0 is UNSPECIFIED, so the content takes its full natural height and the
        // scroll view can scroll it. This is redone on every layout so the PIN form from
        // protectPanel is measured too.
        m_ContentLayoutView.measure( MeasureSpec.makeMeasureSpec( w, MeasureSpec.EXACTLY ), 0 );
        m_ContentLayoutView.layout( 0, 0, w, m_ContentLayoutView.getMeasuredHeight() );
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
     * When a listener is set, back is always consumed and routed to onComplete, as doClose does;
     * otherwise the base class decides.
     */
    @Override
    public boolean onBackPressed()
    {
        boolean handled = false;

        if (m_Listener != null) {
            m_Listener.onComplete( this );
            handled = true;
        } else {
            handled = super.onBackPressed();
        }

        return handled;
    }

    /**
     * At most one request of each kind is tracked. Each field is nulled when its response arrives
     * or when deactivate cancels it.
     */
    private Http.JsonRequest braintreeTokenRequest;
    private Http.JsonRequest saveRequest;

    /**
     * Step one of the save chain. It first cancels any earlier token request so that two responses
     * cannot both start tokenization. If there is no auth provider or user UUID, it returns
     * without sending anything.
     */
    private void requestBraintreeClientToken()
    {
        if ( braintreeTokenRequest != null ) {
            braintreeTokenRequest.cancel();
            braintreeTokenRequest = null;
        }

        User user = User.getInstance();
        if ( user.getUserAuthProvider() == null || user.getUserUUID() == null ) {
            return;
        }

        Environments.Environment environment = Environments.getInstance().getEnvironment();
        // The path is appended straight after the secure host string with no separator added.
        String url = String.format("%sapi/users/%s/payment_methods/braintree_client_token.json",
                environment.getSecureUserHost(), user.getUserUUID() );

        // GET authorised with the user's auth provider; the response goes to
        // didRequestClientToken.
        braintreeTokenRequest = new Http.JsonRequest( url, Request.Method.GET, user.getUserAuthProvider(), new Response.Listener<Http.ObjectQueryResponse>() {
            @Override
            public void onResponse(Http.ObjectQueryResponse response) {
                didRequestClientToken( response );
            }
        } );

        Requests.getInstance().getQueue().add( braintreeTokenRequest );
    }

    /**
     * Clears the tracked request, then reads braintree_client_token from the JSON body. A null
     * response, a null object or a missing key all yield null, which ends the chain with the alert
     * and a cleared status.
     */
    private void  didRequestClientToken( Http.ObjectQueryResponse response )
    {
        braintreeTokenRequest = null;

        String braintreeClientToken = null;
        if ( response != null && response.getObject() != null ) {
            braintreeClientToken = response.getObject().optString( "braintree_client_token", null );
        }

        if ( braintreeClientToken != null ) {
            requestPaymentMethodNonce( braintreeClientToken );

        } else {
            m_ProgressDone.setVisibility(View.GONE);
            String message = "We were unable to validate your credit card, please check your account information.";
            String ok		= "OK";
            alertMessage(message, ok, null);
            setStatus();
        }
    }

    /**
     * Step two. It reads the form again, builds a CardBuilder and asks the Braintree library to
     * tokenize it; the result arrives in the nonce listener, which is registered before tokenize
     * is called. Number and postal code are final because that listener passes them on to the save
     * step.
     */
    private void requestPaymentMethodNonce( String braintreeClientToken )
    {
        if ( braintreeClientToken == null ) {
            return;
        }

        final String cardNumber = m_Number.getValue();
        String cvv				= m_CVV.getValue();
        final String postalCode = m_PostCode.getValue();
        // %d adds no zero padding, so month 3 gives "3/" followed by the four-digit year.
        String expirationDate  	= String.format( "%d/%d", m_Expires.getExpMonth(), m_Expires.getExpYear() );
        String cardholderName   = m_Name.getValue();

        Braintree braintree = Braintree.getInstance( getContext(), braintreeClientToken );
        braintree.addListener( new Braintree.PaymentMethodNonceListener() {
            @Override
            public void onPaymentMethodNonce(String paymentMethodNonce) {
                // A null nonce takes the same failure path as a missing client token.
                if ( paymentMethodNonce != null ) {
                    savePaymentMethodWithBraintreeNonce(paymentMethodNonce, postalCode, cardNumber );

                } else {
                    m_ProgressDone.setVisibility(View.GONE);
                    String message = "We were unable to validate your credit card, please check your account information.";
                    String ok		= "OK";
                    alertMessage(message, ok, null);
                    setStatus();
                }
            }
        } );

        CardBuilder cardBuilder = new CardBuilder();
        cardBuilder.cardNumber( cardNumber );
        cardBuilder.cvv( cvv );
        // The postal code is sent to the builder only when non-empty.
        if ( postalCode != null && postalCode.length() > 0 ) {
            cardBuilder.postalCode( postalCode );
        }

        cardBuilder.expirationDate(expirationDate);

        // Splits on single spaces. Exactly two parts become first and last name, and any other
        // count sends the whole string as the last name. Example: "Ann Lee" gives first "Ann",
        // last "Lee"; "Ann Marie Lee" (3 parts) and "Cher" (1 part) go whole into the last name.
        // Two spaces between words yield an empty middle part, so they count as 3 as well.
        String[] names = null;
        if (cardholderName != null)
            names = cardholderName.split( " ");
        if (names == null || names.length != 2) {
            if (cardholderName != null) cardBuilder.lastName( cardholderName );
        } else {
            cardBuilder.firstName( names[0] );
            cardBuilder.lastName( names[1] );
        }

        cardBuilder.toJsonString();
        braintree.tokenize( cardBuilder );
    }

    /**
     * Step three POSTs the nonce, a fixed instrument type and the postal code to the user's
     * payment_methods endpoint. The card number rides on the request as client data so that
     * didSavePaymentMethod can take its first four digits when the response arrives.
     */
    private void savePaymentMethodWithBraintreeNonce( String nonce, String postalCode, String cardNumber )
    {
        Environments.Environment environment = Environments.getInstance().getEnvironment();
        User user = User.getInstance();

        String postUrl = String.format("%sapi/users/%s/payment_methods.json",
                environment.getSecureUserHost(), user.getUserUUID() );

        JSONObject data = new JSONObject();
        try {
            data.put("payment_method_nonce", nonce );
            data.put("payment_instrument_type", "credit card" );
            data.put("postal_code", postalCode );
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Serialized through the New Relic instrumentation wrapper instead of calling
        // data.toString() directly.
        String postBody = JSONObjectInstrumentation.toString( data );

        saveRequest = new Http.JsonRequest( postUrl, postBody, user.getUserAuthProvider(), new Response.Listener<Http.ObjectQueryResponse>() {
            @Override
            public void onResponse(Http.ObjectQueryResponse response) {
                didSavePaymentMethod( response );
            }
        } );
        saveRequest.setClientData( cardNumber );

        Requests.getInstance().getQueue().add( saveRequest );
    }

    /**
     * Final step. It hides the progress bar first so that every outcome ends it. Success needs a
     * 200, 201 or 202 code, a non-null card parsed from the body and the card number stored on the
     * request; anything else shows the alert and clears the status. On success it sends an
     * analytics event, stores the card on the user, shows "Succeeded!" and hands over to
     * needProtect.
     */
    private void didSavePaymentMethod( Http.ObjectQueryResponse response )
    {
        m_ProgressDone.setVisibility(View.GONE);

        String cardNumber = null;
        // The client data is read before the field is cleared; if no request is tracked,
        // cardNumber stays null and the save counts as failed.
        if ( saveRequest != null ) {
            cardNumber = (String) saveRequest.getClientData();
        }
        saveRequest = null;

        User.CreditCard userCC = null;
        int responseCode = response.getResponseCode();
        if ( responseCode == 200 || responseCode == 201 || responseCode == 202 ) {
            userCC = User.CreditCard.fromJSON( response.getObject() );
        }

        if ( userCC != null && cardNumber != null ) {
            // Only these first four characters go into the analytics event, together with action
            // value 0.
            String userCCFourDigits = cardNumber.substring( 0, 4 );

            // Send Analytics
            Analytics.getInstance().send(Analytics.Categories.PROFILE,
                    Analytics.Actions.CC_LINK,
                    new Analytics.Property[] {
                    new Analytics.Property(Analytics.Properties.CC_ACTION, 0),
                    new Analytics.Property(Analytics.Properties.CC_FIRST_FOUR_DIGITS, userCCFourDigits) });

            User.getInstance().setCreditCard( userCC );

            setStatus("Succeeded!", Color.WHITE);
            needProtect();

        } else {
            String message = "We were unable to validate your credit card, please check your account information.";
            String ok = "OK";
            alertMessage(message, ok, null);
            setStatus();
        }
    }

    /**
     * Checkbox row from the card form; needProtect reads it once, after a successful save.
     */
    protected CreditCardCheckListItemView m_ProtectCC = null;
    /**
     * Shared exit for the save flow and the PIN form: the listener's onComplete if one is set,
     * otherwise closePanel.
     */
    protected void doClose()
    {
        if (m_Listener != null)
            m_Listener.onComplete( this );
        else
            closePanel();
    }

    /**
     * Clears any stored PIN and password first, so a newly saved card never keeps protection set
     * up for an earlier one. It then shows the PIN form if the box was ticked and closes
     * otherwise.
     */
    protected void needProtect()
    {
        Settings.getInstance().setUserCCPassword( null );
        Settings.getInstance().setUserCCPin( null );

        if (m_ProtectCC.getIsChecked() == true) {
            protectPanel();
        } else {
            doClose();
        }
    }

    /**
     * Two-button alert titled with the app name. Both buttons clear the stored PIN and password
     * and dismiss the dialog; the positive button then opens the PIN form and the negative one
     * closes the panel.
     */
    protected void protectAlertMessage( String message, String buttonPositiveTitle, String buttonNegativeTitle )
    {
        AlertDialog messageAlert = new AlertDialog.Builder( getContext() ).create();
        messageAlert.setTitle( getResources().getString( R.string.app_name ) );
        messageAlert.setMessage( message );
        messageAlert.setButton(AlertDialog.BUTTON_POSITIVE,buttonPositiveTitle, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Settings.getInstance().setUserCCPassword( null );
                Settings.getInstance().setUserCCPin( null );
                dialog.cancel();
                protectPanel();
        } });
        messageAlert.setButton( AlertDialog.BUTTON_NEGATIVE, buttonNegativeTitle, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Settings.getInstance().setUserCCPassword( null );
                Settings.getInstance().setUserCCPin( null );
                dialog.cancel();
                doClose();
        } });
        messageAlert.show();
    }

    /**
     * Replaces the card rows with two PIN fields, explanatory labels, and Protect and Cancel
     * buttons. The card field members still point at the removed views. doLayout is called
     * directly so the content container is re-measured to its new height straight away.
     */
    protected void protectPanel()
    {
        m_InProtectMode = true;

        m_ExtraLayoutView.removeAllViews();

        m_ExtraLayoutView.addView( new ListItem.Spacing( getContext(), 25 ) );

        int alertColor  = 0xFF191919;
        Utils.Label.create(m_ExtraLayoutView, "Please enter a 4 digit PIN code to protect this credit card on future orders.",
                20, alertColor , Font.Style.Regular, true);

        m_ExtraLayoutView.addView( new ListItem.Spacing( getContext(), 25 ) );

        m_Pass1 = new CreditCardListItemView(getContext(), Tag.Pass1);
        m_Pass2 = new CreditCardListItemView(getContext(), Tag.Pass2);

        m_ExtraLayoutView.addView(m_Pass1);
        m_ExtraLayoutView.addView(new ListItem.Spacing(getContext(), 3));
        m_ExtraLayoutView.addView(m_Pass2);
        m_ExtraLayoutView.addView(new ListItem.Spacing(getContext(), 25));

        Utils.Label.create( m_ExtraLayoutView, "*If you forget your 4 digit PIN code you will need to re-enter your Credit Card details", 18, alertColor , Font.Style.Regular, true );

        m_ExtraLayoutView.addView(new ListItem.Spacing(getContext(), 25));

        m_ButtonProtect = new ButtonControl(getContext(), "Protect", m_ProtectClickListener);
        m_ExtraLayoutView.addView(m_ButtonProtect);
        m_ExtraLayoutView.addView(new ListItem.Spacing(getContext(), 25));

        m_ButtonProtectCancel = new ButtonControl(getContext(), "Cancel", m_ProtectCancelClickListener );
        m_ExtraLayoutView.addView(m_ButtonProtectCancel);
        m_ExtraLayoutView.addView(new ListItem.Spacing(getContext(), 25));

        doLayout( getWidth(), getHeight() );
    }

    /**
     * Single-button alert titled with the app name. A null button title leaves the dialog with no
     * button; a null handler lets the button simply dismiss it.
     */
    protected void alertMessage( String message, String buttonTitle, DialogInterface.OnClickListener buttonHandler )
    {
        AlertDialog messageAlert = new AlertDialog.Builder(getContext() ).create();
        messageAlert.setTitle(getResources().getString(R.string.app_name));
        messageAlert.setMessage(message);
        if (buttonTitle != null)
            messageAlert.setButton(AlertDialog.BUTTON_POSITIVE, buttonTitle, buttonHandler);
        messageAlert.show();
    }

    /**
     * The PIN is stored only when both entries are identical and 4 digits long. The password is cleared, so the PIN
     * is the only stored credential.
     */
    protected void setProtect()
    {
        String p1 = m_Pass1.getValue();
        String p2 = m_Pass2.getValue();

        // Example: "1234" twice passes; "123" fails on length, and "1234" with "1243" fails the
        // comparison. The LengthFilter caps each field at 4 characters, so only shorter entries or
        // mismatches reach the alert.
        if (p1.length() == 4 && p1.compareTo( p2 ) == 0) {
            Settings.getInstance().setUserCCPin( p1 );
            Settings.getInstance().setUserCCPassword(null);
            Utils.Keyboard.hide( m_ButtonProtect );
            doClose();

        } else {
            alertMessage("The PIN code does not match. Please try again.", "OK", null);
        }
    }

    /**
     * Contract for the expiry picker. Both getters return 0 when nothing valid is selected, and
     * setCC treats 0 as missing.
     */
    public interface ExpiresItem
    {
        public int   getExpMonth();
        public int   getExpYear();
        public void  setExpires( String month, String year );
    }

    /**
     * Row with an "Expires" label and two spinners. Each spinner list starts with a placeholder
     * entry, which the drop-down hides but which stays selected until the user picks a value.
     */
    public static class ExpiresItemView extends BaseView implements ExpiresItem
    {
        protected RoundedRectControl
                m_BackPanel = null;
        protected int
                m_BackPanelRadius = 5;
        protected TextView
                m_ExpiresView = null;
        protected SpinnerControl
                m_ExpiresMonth = null;
        protected SpinnerControl
                m_ExpiresYear = null;

        protected int
                m_OuterGutterX = 20;
        protected int
                m_InnerGutterX	= 5;
        protected int
                m_ContentHeight = 60;

        public ExpiresItemView(Context context)
        {
            super(context);

            m_BackPanel = RoundedRectControl.create(this, m_BackPanelRadius, Color.WHITE);

            m_ExpiresView = Utils.Label.create(this, "Expires", 24, 0xFF7F7F7F, Font.Style.Book);

            m_ExpiresMonth = new SpinnerControl( getContext(), null );
            List<String> months = new ArrayList<String>();
            months.add( "Month" );
            // Entries "01" through "12" follow the placeholder, so list position equals month
            // number.
            for ( int month = 1; month <= 12; month++ ) {
                months.add( String.format("%02d", month) );
            }
            SpinnerArrayAdapter monthsAdapter = new SpinnerArrayAdapter(getContext(),
                        android.R.layout.simple_spinner_item, months);
            monthsAdapter.setDropDownViewResource( android.R.layout.simple_spinner_dropdown_item );
            m_ExpiresMonth.setAdapter( monthsAdapter );
            addView( m_ExpiresMonth );

            m_ExpiresYear = new SpinnerControl( getContext(), null );
            List<String> years = new ArrayList<String>();
            years.add( "Year" );
            // Eleven years starting at the current calendar year. %02d does not change four-digit
            // numbers, so the entries are plain four-digit strings, which setExpires must match
            // exactly.
            Calendar calendar = Calendar.getInstance();
            int year = calendar.get( Calendar.YEAR );
            for ( int idx = 1; idx <= 11; idx++ ) {
                years.add( String.format("%02d", year) );
                year++;
            }
            SpinnerArrayAdapter yearsAdapter = new SpinnerArrayAdapter(getContext(),
                        android.R.layout.simple_spinner_item, years);
            yearsAdapter.setDropDownViewResource( android.R.layout.simple_spinner_dropdown_item );
            m_ExpiresYear.setAdapter( yearsAdapter );
            addView( m_ExpiresYear );
        }
        // Hides the placeholder entry at position 0 from the drop-down list
        private class SpinnerArrayAdapter extends ArrayAdapter<String>
        {
            public SpinnerArrayAdapter(Context context, int resource, List<String> objects) {
                super(context, resource, objects);
            }
            /**
             * Position 0 gets a fresh GONE TextView. Other positions pass null instead of
             * convertView so that a recycled hidden placeholder view is never reused as a visible
             * row.
             */
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View view;
                if (position == 0) {
                    TextView tv = new TextView(getContext());
                    tv.setVisibility(View.GONE);
                    view = tv;
                }
                else {
                    view = super.getDropDownView(position, null, parent);
                }
                return view;
            }
        }
        /**
         * Everything is measured unconstrained first to get the label width. The space left inside
         * both outer gutters, minus the label and one inner gutter, is split evenly between the
         * spinners. Example: width 400 with scaled gutters 20 and 5 and a 100-wide label gives
         * 400-40-100-5 = 255, so each spinner is 127 and the odd pixel is dropped. The height is
         * fixed at the scaled 60 units.
         */
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
        {
            int contentWidth = MeasureSpec.getSize( widthMeasureSpec );

            m_ExpiresMonth.measure( 0, 0 );
            m_ExpiresYear.measure( 0, 0 );
            m_ExpiresView.measure( 0, 0 );

            int labelW = m_ExpiresView.getMeasuredWidth();
            int w = Math.max( (contentWidth - Screen.ddpX( m_OuterGutterX ) * 2), 0 );

            int spinnersWidth = w - labelW - Screen.ddpX( m_InnerGutterX );
            int spinnerWidth = spinnersWidth / 2;
            m_ExpiresMonth.measure( MeasureSpec.makeMeasureSpec( spinnerWidth, MeasureSpec.EXACTLY ), 0 );
            m_ExpiresYear.measure( MeasureSpec.makeMeasureSpec( spinnerWidth, MeasureSpec.EXACTLY ), 0 );


            setMeasuredDimension(contentWidth, Screen.ddpY(Utils.AppView.getViewHeight(m_ContentHeight)));
        }
        /**
         * The back panel fills the row. The label, month and year sit left to right, each
         * vertically centered; the label starts after the outer gutter, the month follows one
         * inner gutter later, and the year follows the month with no gap.
         */
        @Override
        protected void doLayout( int contentWidth, int contentHeight )
        {
            int x = 0;
            int y = 0;

            m_BackPanel.layout(x, y, x + contentWidth, y + contentHeight);

            int outerGutterX	= Screen.ddpX(m_OuterGutterX);
            int innerGutterX    = Screen.ddpX(m_InnerGutterX);

            x += outerGutterX;
            int labelW = m_ExpiresView.getMeasuredWidth();
            int labelH = m_ExpiresView.getMeasuredHeight();

            y = contentHeight / 2 - labelH / 2;
            m_ExpiresView.layout( x, y, x + labelW, y + labelH );
            x += labelW + innerGutterX;

            int mW = m_ExpiresMonth.getMeasuredWidth();
            int mH = m_ExpiresMonth.getMeasuredHeight();
            y = contentHeight / 2 - mH / 2;
            m_ExpiresMonth.layout( x, y, x + mW, y + mH );
            x += mW;


            int yearW = m_ExpiresYear.getMeasuredWidth();
            int yearH = m_ExpiresYear.getMeasuredHeight();
            y = contentHeight / 2 - yearH / 2;
            m_ExpiresYear.layout( x, y, x + yearW, y + yearH );

        }

        /**
         * Selects the first entry whose text equals the argument exactly, so "3" does not match
         * "03". With no match, that spinner keeps its current selection.
         */
        public void  setExpires( String month, String year )
        {
            for ( int idx = 0; idx < m_ExpiresMonth.getAdapter().getCount(); idx++ ) {
                String title = (String)m_ExpiresMonth.getAdapter().getItem( idx );
                if ( title.equals( month ) ) {
                    m_ExpiresMonth.setSelection( idx );
                    break;
                }
            }
            for ( int idx = 0; idx < m_ExpiresYear.getAdapter().getCount(); idx++ ) {
                String title = (String)m_ExpiresYear.getAdapter().getItem( idx );
                if ( title.equals( year ) ) {
                    m_ExpiresYear.setSelection( idx );
                    break;
                }
            }
        }

        /**
         * The placeholder "Month" fails to parse and yields 0, while "03" yields 3. A null
         * selection also makes parseInt throw NumberFormatException, and an out-of-range number is
         * forced to 0.
         */
        public int  getExpMonth()
        {
            int expTitleMonth = 0;

            if ( m_ExpiresMonth != null ) {
                String  monthTitle = (String)m_ExpiresMonth.getSelectedItem();
                try {
                    expTitleMonth = Integer.parseInt( monthTitle );
                    if ( expTitleMonth < 1 || expTitleMonth > 12 ) {
                        expTitleMonth = 0;
                    }
                }
                catch ( NumberFormatException e ) {
                }
            }

            return expTitleMonth;
        }
        /**
         * The placeholder "Year" fails to parse and yields 0; there is no range check.
         */
        public int  getExpYear()
        {
            int expTitleYear = 0;

            if ( m_ExpiresYear != null ) {
                String  yearTitle = (String)m_ExpiresYear.getSelectedItem();
                try {
                    expTitleYear = Integer.parseInt( yearTitle );
                }
                catch ( NumberFormatException e ) {
                }
            }

            return expTitleYear;
        }
    }

    /**
     * Rounded white row wrapping one EditText. The constructor tag fixes its hint and input type,
     * and for the PIN fields a 4-character limit.
     */
    public static class CreditCardListItemView extends BaseView
    {
        protected int
                m_ContentH = 60;
        protected int
                m_OuterGutterX = 10;
        protected int
                m_InnerGutterX = 15;
        protected int
                m_BackPanelRadius = 5;

        /**
         * Field initialisers run in declaration order, so this uses the radius 5 set above; moving
         * it higher would pass 0.
         */
        protected RoundedRectControl
            m_BackPanel = RoundedRectControl.create(this, m_BackPanelRadius, Color.WHITE);
        protected int
            m_Tag;
        protected EditText
            m_EditText;

        /**
         * Attached to every field; all three callbacks are empty.
         */
        protected TextWatcher
            m_TextWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            };

        public CreditCardListItemView(Context context, final int tag)
        {
            super(context);

            m_Tag = tag;

            String text = "";
            // A tag not listed here leaves the hint empty.
            switch (tag) {
                case  Tag.Name: 	text = "Name on Card"; 		break;
                case  Tag.Number: 	text = "Card Number";   	break;
                case  Tag.CVV: 		text = "CVV"; 				break;
                case  Tag.PostCode: text = "Billing Zip Code"; 	break;
                case  Tag.Pass1: 	text = "New PIN"; 			break;
                case  Tag.Pass2: 	text = "Confirm PIN"; 		break;
            }

            m_EditText = Utils.Edit.create(this, "", 24, 0xFF191919, Font.Style.Book);

            // Tags without a case keep whatever input type Utils.Edit.create set.
            switch (tag) {
                case  Tag.Name: 	m_EditText.setInputType( InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS  );			 break;
                case  Tag.PostCode: m_EditText.setInputType( InputType.TYPE_CLASS_TEXT );    break;
                case  Tag.Number:   m_EditText.setInputType( InputType.TYPE_CLASS_NUMBER );  break;
                case  Tag.CVV:		m_EditText.setInputType( InputType.TYPE_CLASS_NUMBER );   break;

                case  Tag.Pass1: {
                    m_EditText.setInputType(InputType.TYPE_CLASS_NUMBER);
                    InputFilter[] FilterArrayP1 = new InputFilter[1];
                    FilterArrayP1[0] = new InputFilter.LengthFilter(4);
                    m_EditText.setFilters(FilterArrayP1);
                    break;
                }
                case  Tag.Pass2: {
                    m_EditText.setInputType( InputType.TYPE_CLASS_NUMBER );
                    InputFilter[] FilterArrayP2 = new InputFilter[1];
                    FilterArrayP2[0] = new InputFilter.LengthFilter(4);
                    m_EditText.setFilters(FilterArrayP2);
                    break;
                 }
            }

            m_EditText.setHint( text );
            m_EditText.setHintTextColor( 0xFFBFBFBF );
            m_EditText.addTextChangedListener( m_TextWatcher );
        }

        /**
         * EditText text is never null, so setCC can check lengths without a null test.
         */
        public String   getValue()  {
            return m_EditText.getText().toString();
        }

        public void     setValue( String value ) {
            m_EditText.setText( value );
        }

        /**
         * Takes the width from the parent spec whatever its mode, with the height fixed at the
         * scaled 60 units.
         */
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
        {
            int contentWidth = MeasureSpec.getSize(widthMeasureSpec);
            int contentHeight = Screen.ddpY(Utils.AppView.getViewHeight(m_ContentH));
            setMeasuredDimension(contentWidth, contentHeight);
        }

        /**
         * The back panel fills the row. The edit field is inset by the outer gutter on both sides,
         * measured with that width as an upper bound and centered vertically. Example: a row 120
         * high with a field 80 high puts the field at y 20.
         */
        @Override
        protected void doLayout(int contentWidth, int contentHeight)
        {
            int x = 0;
            int y = 0;
            int w = contentWidth;
            int h = contentHeight;

            m_BackPanel.layout(x, y, x + w, y + h);

            int outerGutterX	= Screen.ddpX(m_OuterGutterX);

            x += outerGutterX;
            w = Math.max((w - outerGutterX * 2), 0);

            m_EditText.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST), 0);
            int titleH = m_EditText.getMeasuredHeight();
            int titleY = (h - titleH) / 2;
            m_EditText.layout(x, titleY, x + w, titleY + titleH);
        }
    }
    /**
     * Same rounded row shell as CreditCardListItemView, holding the PIN opt-in checkbox instead of
     * an edit field; getIsChecked reports its state to needProtect.
     */
    public static class CreditCardCheckListItemView extends BaseView
    {
        protected int
                m_ContentH = 60;
        protected int
                m_OuterGutterX = 10;
        protected int
                m_InnerGutterX = 15;
        protected int
                m_BackPanelRadius = 5;

        /**
         * Declared after m_BackPanelRadius for the same reason as in CreditCardListItemView: the
         * initialiser must see radius 5, not 0.
         */
        protected RoundedRectControl
                m_BackPanel = RoundedRectControl.create(this, m_BackPanelRadius, Color.WHITE);
        protected int
                m_Tag;
        protected CheckBox
                m_CheckProtect;

        public CreditCardCheckListItemView( Context context )
        {
            super(context);
            m_CheckProtect = Utils.Check.create( this, "Add a PIN for extra protection", 24, 0xFF191919, Font.Style.Book, true );
        }

        public boolean getIsChecked() {
            return m_CheckProtect.isChecked();
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
        {
            int contentWidth = MeasureSpec.getSize(widthMeasureSpec);
            int contentHeight = Screen.ddpY(Utils.AppView.getViewHeight(m_ContentH));
            setMeasuredDimension(contentWidth, contentHeight);
        }

        @Override
        protected void doLayout(int contentWidth, int contentHeight)
        {
            int x = 0;
            int y = 0;
            int w = contentWidth;
            int h = contentHeight;

            m_BackPanel.layout(x, y, x + w, y + h);

            int outerGutterX    = Screen.ddpX(m_OuterGutterX);

            x += outerGutterX;
            w = Math.max((w - outerGutterX * 2), 0);

            // The checkbox is measured with the inset width as an upper bound and centered
            // vertically, the same way the edit field is laid out in CreditCardListItemView.
            m_CheckProtect.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST), 0);
            int titleH = m_CheckProtect.getMeasuredHeight();
            int titleY = (h - titleH) / 2;
            m_CheckProtect.layout(x, titleY, x + w, titleY + titleH);
        }
    }
}
