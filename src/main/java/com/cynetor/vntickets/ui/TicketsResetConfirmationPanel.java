/*
 * Shows a form for setting a new ticket-account password, reached with a reset token carried in
 * the panel's data string. The data constructor pulls the token out of that string, then sends a
 * GET to a validate endpoint. Only a 200 or 204 reply sets m_TokenValid. After that, the Confirm
 * button turns on once both password fields match. A click POSTs the token and the confirmed
 * password, and the reply either closes the flow through the Listener or "tickets" action, or
 * shows the server's error in a custom dialog.
 */
package com.cynetor.vntickets.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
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
import com.cynetor.vncore.ui.core.ListItem;
import com.cynetor.vncore.utils.Screen;
import com.cynetor.vncore.utils.Utils;
import com.cynetor.vncore.utils.CyneTorLog;
import com.cynetor.vncore.utils.Font;
import com.cynetor.vntickets.R;

import org.json.JSONException;
import org.json.JSONObject;

public class TicketsResetConfirmationPanel extends ContentPanel implements View.OnClickListener {

    /**
     * Gutters are unscaled units that go through Screen.ddpX or ListItem.Spacing before use:
     * OuterGutterX is the form's side padding, and OuterGutterY is the gap between its rows.
     */
    protected final static int OuterGutterX = 20;
    protected final static int OuterGutterY = 20;
    protected final static int InnerGutterY = 10;
    protected ScrollView m_ContentScrollView;
    protected LinearLayout m_ContentLayoutView;
    private ButtonControl m_ButtonContinue;
    private TextView m_EditPass, m_ConfirmPass;
    private ProgressBar m_Progress;
    /**
     * Non-null while a reset POST is in flight. resetPassword checks it so repeated clicks don't
     * queue a second request, and both the response handler and deactivate clear it.
     */
    private OAuthJsonRequest m_ResetPasswordRequest;
    /**
     * Assigned once and never cleared, so validateToken sends its query at most once per panel.
     */
    private OAuthJsonRequest m_ValidateTokenRequest;
    protected Listener m_Listener;
    /**
     * Becomes true only after the validate reply is 200 or 204. Until then, enableSignIn keeps
     * Confirm off even when both fields match.
     */
    protected boolean m_TokenValid = false;
    private String m_UserId = null;
    private String m_Token = null;

    public static class Listener {
        /**
         * By default the panel pops itself; a caller's subclass can override this to do more.
         */
        protected void onComplete(TicketsResetConfirmationPanel panel) {
            panel.popContentPanel();
        }

    }

    /**
     * Builds the form only, with no token parsing or validation, so m_TokenValid stays false and
     * Confirm stays disabled.
     */
    public TicketsResetConfirmationPanel(Context context) {
        super(context);
        buildContent();
    }

    public TicketsResetConfirmationPanel(Context context, Object data, Listener listener) {
        super(context);
        m_Listener = listener;
        CyneTorLog.d("Reset", "TicketsResetConfirmationPanel" + data);
        buildContent();
        // getToken must run before validateToken, because the validate URL is built from m_Token.
        getToken(data != null ? data.toString() : null);
        validateToken();
    }

    private void buildContent() {
        m_HeaderBar = HeaderBar.create(this, "Stadium Account");

        m_ContentScrollView = new ScrollView(getContext());
        m_ContentLayoutView = new LinearLayout(getContext());
        m_ContentLayoutView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        m_ContentLayoutView.setOrientation(LinearLayout.VERTICAL);
        m_ContentLayoutView.setBackgroundColor(m_BackgroundColor);
        m_ContentScrollView.addView(m_ContentLayoutView);
        addView(m_ContentScrollView);

        String signin1 = "Northgate Arena® Ticket Account";
        String signin2 = "Enter new password";

        Configs.ConfigImageSpec imageSpec = Configs.getInstance().getConfig().getImageSpec("venue_tout");
        ListItem.LinkTopListItemView listView = new TicketsAuthPanel.AuthTopListItemView(getContext(),signin1,signin2, imageSpec);
        m_ContentLayoutView.addView(listView);

        LinearLayout linear = new LinearLayout(getContext());
        linear.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        linear.setOrientation(LinearLayout.VERTICAL);
        linear.setBackgroundColor(m_BackgroundColor);
        linear.setPadding(Screen.ddpX(OuterGutterX), 0, Screen.ddpX(OuterGutterX), 0);
        m_ContentLayoutView.addView(linear);

        linear.addView(new ListItem.Spacing(getContext(), OuterGutterY));

        // Both password fields share m_TextWatcher, so a keystroke in either one rechecks the
        // Confirm button.
        m_EditPass = Utils.Edit.create(linear, "", 24, 0xff191919, Font.Style.Book, Gravity.LEFT | Gravity.CENTER_VERTICAL);
        m_EditPass.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        m_EditPass.setHint("Password");
        m_EditPass.setHintTextColor(0xff7f7f7f);
        m_EditPass.addTextChangedListener(m_TextWatcher);

        linear.addView(new ListItem.Spacing(getContext(), OuterGutterY));

        m_ConfirmPass = Utils.Edit.create(linear, "", 24, 0xff191919, Font.Style.Book, Gravity.LEFT | Gravity.CENTER_VERTICAL);
        m_ConfirmPass.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        m_ConfirmPass.setHint("Confirm Password");
        m_ConfirmPass.setHintTextColor(0xff7f7f7f);
        m_ConfirmPass.addTextChangedListener(m_TextWatcher);

        linear.addView(new ListItem.Spacing(getContext(), OuterGutterY));

        m_ButtonContinue = new ButtonControl(getContext(), "Confirm", this);
        linear.addView(m_ButtonContinue);

        // The spinner is attached to the button and starts hidden; doLayout sets its position.
        m_Progress = Utils.Progress.create(m_ButtonContinue, ProgressBar.GONE);
        // This first check leaves Confirm disabled, since the fields are empty and the token is
        // not yet validated.
        enableSignIn();
    }

    @Override
    protected void doLayout(int width, int height) {
        super.doLayout(width, height);
        int x = 0;
        int y = 0;
        int w = width;
        int h = height;
        // The header uses its own content height scaled by Screen.ddpY. The scroll view gets the
        // rest, clamped to zero on a short view.
        int headerBarHeight = Screen.ddpY((m_HeaderBar != null) ? m_HeaderBar.m_ContentHeight : 60);
        m_HeaderBar.layout(x, y, x + w, y + headerBarHeight);

        y += headerBarHeight;
        h = Math.max(h - headerBarHeight, 0);

        m_ContentScrollView.layout(x, y, x + w, y + h);

        // The width is exact and the height unspecified, so the content takes its full natural
        // height and the scroll view scrolls whatever overflows.
        m_ContentLayoutView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.UNSPECIFIED);
        m_ContentLayoutView.layout(0, 0, w, m_ContentLayoutView.getMeasuredHeight());

        m_ButtonContinue.measure(0, 0);
        int loginButtonH = m_ButtonContinue.getMeasuredHeight();
        m_Progress.measure(0, 0);
        int loginProgressW = m_Progress.getMeasuredWidth();
        int loginProgressH = m_Progress.getMeasuredHeight();
        // Centres the spinner vertically in the button. For example, a 144 button and a 96 spinner
        // give y = 24.
        int loginProgressY = (loginButtonH - loginProgressH) / 2;
        // Two scaled gutters, the padding on each side of the button, are taken off the width before
        // centring. For example, w = 1080, spinner 96 and gutter 60 give x = (1080 - 96 - 120) / 2 = 432.
        int loginProgressX = (w - loginProgressW - 2 * Screen.ddpX(OuterGutterX)) / 2;
        m_Progress.layout(loginProgressX, loginProgressY, loginProgressX + loginProgressW, loginProgressY + loginProgressH);
    }

    /**
     * Takes the value after "password_reset_token=" up to the next '&' or the end of the string.
     * For example, "reset?password_reset_token=abc&x=1" yields "abc", and
     * "reset?password_reset_token=abc" also yields "abc". If nothing is found, m_Token keeps its
     * earlier value.
     */
    void getToken(String signInData) {
        String token = "password_reset_token=";
        CyneTorLog.d("Reset:", "url " + signInData);
        if (signInData != null && signInData.length() > 0) {
            int index = signInData.indexOf(token);
            String result = null;
            // index > 0 means a marker at the very start of the string is not matched. A marker
            // with nothing after it is also skipped by the length check.
            if (index > 0) {
                if ((index + token.length()) < signInData.length()) {
                    result = signInData.substring(index + token.length());
                    int end = result.indexOf('&');
                    if (end >= 0) {
                        // An '&' right after the marker means the value is empty, so the result is
                        // null and m_Token is left unchanged.
                        result = end > 0 ? result.substring(0, end) : null;
                    }
                }
            }
            if (result != null) {
                m_Token = result;
            }
            CyneTorLog.d("Reset:", "token"+result);
        }
    }

    @Override
    public void deactivate() {
        super.deactivate();
        // Cancels a pending reset POST and clears the field, so its response handler is not
        // expected to run and a later click can send again.
        if (m_ResetPasswordRequest != null) {
            m_ResetPasswordRequest.cancel();
            m_ResetPasswordRequest = null;
        }
    }

    @Override
    public void onClick(View v) {
        resetPassword();
    }

    private void resetPassword() {
        String url;

        if (m_ResetPasswordRequest == null) {
            Utils.Keyboard.hide(m_ButtonContinue);

            // Without a validated token, the dialog shows the default text because no response is
            // passed; execution then goes on to build the request.
            if(!m_TokenValid){
                showResponseMessage(null);
            }

            // Only the confirm field is read. enableSignIn allows the click only when it equals
            // the first field.
            String password = m_ConfirmPass.getText().toString();

            JSONObject jsonBody = null;
            try {
                jsonBody = new JSONObject().put("password_reset_token", m_Token).put("new_pin",password);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            url = Environments.getInstance().getEnvironment().getSecureAccessHost() + "api/1/ticketmaster/update_pin.json";
            // The handler first clears the pending request so the user can retry, then hides the
            // spinner before acting on the status.
            m_ResetPasswordRequest = new Http.JsonRequest(Request.Method.POST, url, jsonBody.toString(), User.getInstance().getUserAuthProvider(), new Response.Listener<Http.ObjectQueryResponse>() {

                @Override
                public void onResponse(Http.ObjectQueryResponse response) {
                    m_ResetPasswordRequest = null;
                    manageProgress(false);

                    if (response != null) {
                        // A 200 goes straight to the "tickets" action. A 204 is acted on only when
                        // isModified(), and then the Listener is used if one is set. Any other
                        // code shows the server's message, and a null response does nothing.
                        if (response.getResponseCode() == 200) {
                            doAction("tickets", null);
                        } else if (response.getResponseCode() == 204) {
                            if (response.isModified()) {
                                if (m_Listener != null) {
                                    m_Listener.onComplete(TicketsResetConfirmationPanel.this);
                                } else {
                                    doAction("tickets", null);
                                }
                            }
                        } else {
                            showResponseMessage(response);
                        }
                    }
                }
            });

            // The spinner is shown and the button turned off before queuing, so the user can't
            // click again while the POST is pending.
            manageProgress(true);
            Requests.getInstance().getQueue().add(m_ResetPasswordRequest);
        }
    }

    private void validateToken()
    {
        if(m_ValidateTokenRequest == null)
        {
            // The spinner shows while validation runs. The button is already off because
            // m_TokenValid is false.
            manageProgress(true);

            // Create the query with an auth provided.
            String url = Environments.getInstance().getEnvironment().getSecureAccessHost() + String.format("api/1/ticketmaster_account/1/password_reset_tokens/%s/validate", m_Token);
            m_ValidateTokenRequest = new Http.JsonRequest(url, Request.Method.GET, User.getInstance().getUserAuthProvider(), new Response.Listener<Http.ObjectQueryResponse>() {

                @Override
                public void onResponse(Http.ObjectQueryResponse response) {



                    // Both 200 and 204 count as a valid token. manageProgress(false) turns the
                    // button on regardless of the fields, so enableSignIn runs after it to apply
                    // the match-and-token rule again.
                    if (response.getResponseCode() == 204||response.getResponseCode()==200) {
                        m_TokenValid = true;

                        manageProgress(false);
                        enableSignIn();
                    } else
                    {
                        manageProgress(false);
                        enableSignIn();
                        showResponseMessage(response);

                    }
                }
            });


            Requests.getInstance().getQueue().add(m_ValidateTokenRequest);
        }
    }

    /**
     * Parses the response body as JSON if it has one. A body that is not JSON is logged, and the
     * default text is kept.
     */
    private void showResponseMessage(Http.ObjectQueryResponse response){
        JSONObject jsonObject = null;
        String message = "Error occurred!";

        try {
            if (response != null && response.getString() != null) {
                jsonObject = new JSONObject(response.getString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if(jsonObject != null){
            // The server's error_message field replaces "Error occurred!" only when present.
            message = jsonObject.optString("error_message", message);
        }

        Context context = getContext();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        String app_name = getContext().getResources().getString(R.string.app_name);

        // The custom layout supplies the title (the app name), the message and an OK button. The
        // builder uses it only if inflation returns a view.
        View layout = inflater.inflate(R.layout.custom_alert_dialog , null);

        Button btnOK = null;
        if(layout != null){

            TextView alertTitle = (TextView) layout.findViewById(R.id.alert_title);
            TextView alertMessage = (TextView) layout.findViewById(R.id.alert_message);
            btnOK = (Button) layout.findViewById(R.id.custom_alert_ok_button);

            alertTitle.setText(app_name);
            alertMessage.setText(message);

            builder.setView(layout);
        }

        // The dialog is not cancelable, so back and outside taps don't close it; only the layout's
        // OK button dismisses it.
        builder.setCancelable(false);
        final AlertDialog dialog = builder.create();

        if(btnOK != null){
            btnOK.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
        }

        // The transparent window background lets only the custom layout's own background show.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.show();


    }

    protected void enableSignIn() {


        String pass = m_EditPass.getText() != null ? m_EditPass.getText().toString() : null;
        String confPass = m_ConfirmPass.getText() != null ? m_ConfirmPass.getText().toString() : null;

        // For example, "abc" and "abc" give true, "" and "" give false (empty), and "abc" and
        // "abd" give false.
        boolean enabled = pass != null && confPass != null && pass.length() > 0 && confPass.equals(pass);

        // Both the control's button flag and the View's enabled state are set to the same result,
        // which also needs the token to be validated.
        m_ButtonContinue.setButtonEnabled(enabled&&m_TokenValid);
        m_ButtonContinue.setEnabled(enabled&&m_TokenValid);
    }

    private void manageProgress(boolean enabled) {
        m_Progress.setVisibility(enabled ? ProgressBar.VISIBLE : ProgressBar.GONE);
        // Toggles only the control's button flag. The View enabled state set by enableSignIn is
        // left as it was.
        m_ButtonContinue.setButtonEnabled(!enabled);
    }

    protected TextWatcher m_TextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Runs on every edit of either field, so the button follows the typed text live.
            enableSignIn();
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    /*************************************************************************************************************
     * ContentPanel Interface
     */

    @Override
    public void onPanelDidPop() {
        // Both pop callbacks close the panel the same way.
        closePanel();

    }

    @Override
    public void onPanelDidPopUp() {
        closePanel();
    }

    @Override
    public void onPanelWillPop() {
        super.onPanelWillPop();

    }

    @Override
    public void onPanelWillPush() {
        super.onPanelWillPush();

    }

}
