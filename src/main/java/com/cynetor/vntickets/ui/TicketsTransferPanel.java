/*
 * Builds a screen that sends one or more tickets or parking passes to a recipient identified by
 * name and email. The constructor stores the tickets and type, then create() fills a scroll view
 * with a tout for the first ticket, seat rows for game tickets, name and email fields, a status
 * label and a Transfer button. Pressing the button runs transferCheck, which validates input,
 * stores it and calls processTransfer to post the barcodes to the environment's access host.
 * didProcessTransfer then records each ticket's transfer status, shows an alert and sends
 * analytics. Pressing the alert's button or back calls the listener's onComplete, and deactivate
 * cancels any pending request.
 */
package com.cynetor.vntickets.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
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

import com.android.volley.Response;
import com.cynetor.vncore.data.Analytics;
import com.cynetor.vncore.data.Environments;
import com.cynetor.vncore.data.GameEvents;
import com.cynetor.vncore.data.User;
import com.cynetor.vncore.data.http.Http;
import com.cynetor.vncore.data.http.Requests;
import com.cynetor.vncore.data.tickets.Tickets;
import com.cynetor.vncore.ui.controls.ButtonControl;
import com.cynetor.vncore.ui.core.ContentPanel;
import com.cynetor.vncore.ui.core.ListItem;
import com.cynetor.vncore.ui.core.ListViewAdapter;
import com.cynetor.vncore.utils.Font;
import com.cynetor.vncore.utils.Screen;
import com.cynetor.vncore.utils.Utils;
import com.cynetor.vntickets.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TicketsTransferPanel extends ContentPanel {
    // main content
    protected ScrollView m_ContentScrollView;
    protected LinearLayout m_ContentLayoutView;

    // listener
    protected Listener m_Listener = null;

    public TicketsTransferPanel.Listener getListener() {
        return m_Listener;
    }
    public void setListener(TicketsTransferPanel.Listener listener) {
        m_Listener = listener;
    }

    // local vars
    protected EditText m_EditEmail;
    protected EditText m_EditName;
    protected TextView m_LabelStatus;
    protected ButtonControl m_ButtonLink;
    protected ProgressBar m_ProgressBar;
    /**
     * Set together with m_userName only after both fields pass validation in transferCheck, so
     * before that both getters return null.
     */
    protected String m_userEmail;
    protected String m_userName;
    /**
     * Becomes true as soon as input passes validation, before the request is sent; nothing in this
     * class sets it back to false, whatever the server answers.
     */
    protected boolean m_success = false;

    public String getEmail() {
        return m_userEmail;
    }
    public String getName() {
        return m_userName;
    }
    public boolean getSuccess() {
        return m_success;
    }

    /**
     * Must hold at least one ticket, because create reads element 0 for the tout.
     */
    private Tickets.List tickets;
    private int ticketType;

    /**
     * create runs before the listener is stored, so nothing built there may call back into
     * m_Listener during construction.
     */
    public TicketsTransferPanel(Context context, int type, Tickets.List tickets, Listener listener) {
        super(context);

        this.tickets = tickets;
        this.ticketType = type;

        create(type);
        setListener(listener);
    }

    protected void create(int type) {
        // main content
        m_ContentScrollView = new ScrollView(getContext());
        m_ContentLayoutView = new LinearLayout(getContext());
        m_ContentLayoutView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        m_ContentLayoutView.setOrientation(LinearLayout.VERTICAL);
        m_ContentLayoutView.setBackgroundColor(m_BackgroundColor);
        m_ContentScrollView.addView(m_ContentLayoutView);
        addView(m_ContentScrollView);

        // controls
        Tickets.Ticket cTicket = tickets.get(0);
        // Only the first ticket and its game event feed the tout, so the header reflects that one
        // ticket even when several are transferred.
        GameEvents.GameEvent event = cTicket.getGameEvent(false);
        TicketDetailPanel.TicketDetailToutView tout = new TicketDetailPanel.TicketDetailToutView(getContext(), event, cTicket, ticketType, null);
        m_ContentLayoutView.addView(tout);

        // type 1: game tickets, type 2: parking passes
        if (ticketType == Tickets.Ticket.Type.Game) {
            // Only game tickets get one seat row per ticket; parking passes show the tout alone.
            for (Tickets.Ticket ticket : tickets) {
                TicketsListPanel.SeatListItemView seat = new TicketsListPanel.SeatListItemView(getContext(), ticket, null, false);
                m_ContentLayoutView.addView(seat);
            }
        }

        String headerTitle = "Transfer";
        // Gives "Transfer Ticket" or "Transfer Pass"; any other type value leaves just "Transfer".
        switch (ticketType) {
            case Tickets.Ticket.Type.Game:
                headerTitle += " Ticket";
                break;
            case Tickets.Ticket.Type.Park:
                headerTitle += " Pass";
                break;
        }
        // doLayout reads m_HeaderBar's height, so the header must exist before the first layout
        // pass.
        m_HeaderBar = HeaderBar.create(this, headerTitle);

        LinearLayout m_ContentInnerLayoutView = new LinearLayout(getContext());
        m_ContentInnerLayoutView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        m_ContentInnerLayoutView.setOrientation(LinearLayout.VERTICAL);
        m_ContentInnerLayoutView.setBackgroundColor(m_BackgroundColor);
        // Side padding uses the same OuterGutterX that doLayout subtracts twice to size the
        // button.
        m_ContentInnerLayoutView.setPadding(Screen.ddpX(OuterGutterX), 0, Screen.ddpX(OuterGutterX), 0);
        m_ContentLayoutView.addView(m_ContentInnerLayoutView);

        // recipient name
        m_ContentInnerLayoutView.addView(new ListItem.Spacing(getContext(), OuterGutterY));
        m_ContentInnerLayoutView.addView(new ListViewAdapter.CategoryListItemView(getContext()).update("TRANSFER TO"));
        m_EditName = Utils.Edit.create(m_ContentInnerLayoutView, "", 24, 0xFF191919, Font.Style.Book, Gravity.CENTER_VERTICAL | Gravity.LEFT);
        m_EditName.setInputType(InputType.TYPE_CLASS_TEXT);
        m_EditName.setHint("Name");
        m_EditName.setHintTextColor(0xFF7F7F7F);
        // Both fields share one watcher, so typing in either clears a previous error.
        m_EditName.addTextChangedListener(m_TextWatcher);

        // email address
        m_ContentInnerLayoutView.addView(new ListItem.Spacing(getContext(), Screen.ddpY(1)));
        m_EditEmail = Utils.Edit.create(m_ContentInnerLayoutView, "", 24, 0xFF191919, Font.Style.Book, Gravity.CENTER_VERTICAL | Gravity.LEFT);
        m_EditEmail.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        m_EditEmail.setHint("Email");
        m_EditEmail.setHintTextColor(0xFF7F7F7F);
        m_EditEmail.addTextChangedListener(m_TextWatcher);

        // status
        m_ContentInnerLayoutView.addView(new ListItem.Spacing(getContext(), InnerGutterY));
        m_LabelStatus = Utils.Label.create(m_ContentInnerLayoutView, "", 18, 0xFFBFBFBF, Font.Style.Regular);

        // transfer button
        m_ContentInnerLayoutView.addView(new ListItem.Spacing(getContext(), InnerGutterY));
        // The button's click runs transferCheck through m_DoneClickListener.
        m_ButtonLink = new ButtonControl(getContext(), "Transfer", m_DoneClickListener);
        m_ContentInnerLayoutView.addView(m_ButtonLink);
        m_ContentInnerLayoutView.addView(new ListItem.Spacing(getContext(), InnerGutterY));
    }

    // activate/deactivate
    @Override
    public void activate() {
        super.activate();
    }

    @Override
    public void deactivate() {
        super.deactivate();

        // Cancels an unanswered transfer and clears the reference, so a later processTransfer is
        // not blocked by the guard.
        cancelTransferRequest();
    }

    @Override
    public boolean onBackPressed() {
        boolean handled = true;
        if (m_Listener != null) {
            m_Listener.onComplete(this);
        } else {
            handled = super.onBackPressed();
        }
        return handled;
    }

    // layout
    @Override
    protected void doLayout(int w, int h) {
        int x = 0;
        int y = 0;
        // The header height is converted to pixels and the scroll view gets the rest, clamped at
        // zero; for example h=800 and a 60-pixel header leave 740.
        int addY = Screen.ddpY(m_HeaderBar.m_ContentHeight);
        m_HeaderBar.layout(x, y, x + w, y + addY);
        y += addY;
        addY = Math.max(h - addY, 0);
        m_ContentScrollView.layout(x, y, x + w, y + addY);
        // A height spec of 0 is UNSPECIFIED mode, so the content takes its natural height at the
        // full panel width and the scroll view scrolls any overflow.
        m_ContentLayoutView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), 0);
        m_ContentLayoutView.layout(0, 0, w, m_ContentLayoutView.getMeasuredHeight());

        int gutter = Screen.ddpX(OuterGutterX);

        // addY is reused as the button width: w minus two gutters, e.g. w=1080 with a 60-pixel
        // gutter gives 960; the button is only measured here and placed by its parent layout.
        addY = Math.max(w - (gutter * 2), 0);
        m_ButtonLink.measure(MeasureSpec.makeMeasureSpec(addY, MeasureSpec.EXACTLY), 0);

        // The spinner is centered over the whole panel, not the scroll area; e.g. w=1080 and a
        // 100-pixel bar give x=490.
        if (m_ProgressBar != null) {
            m_ProgressBar.measure(0, 0);
            int progressW = m_ProgressBar.getMeasuredWidth();
            int progressH = m_ProgressBar.getMeasuredHeight();
            x = (w - progressW) / 2;
            y = (h - progressH) / 2;
            m_ProgressBar.layout(x, y, x + progressW, y + progressH);
        }
    }

    // progress bar
    public void setProgress(boolean set) {
        // Repeated calls with the same value do nothing; adding calls doLayout() so the new
        // spinner is placed at once.
        if (set) {
            if (m_ProgressBar == null) {
                m_ProgressBar = new ProgressBar(getContext(), null, android.R.attr.progressBarStyle);
                addView(m_ProgressBar);
                doLayout();
            }
        } else {
            if (m_ProgressBar != null) {
                removeView(m_ProgressBar);
                m_ProgressBar = null;
            }
        }
    }

    // click listener
    protected View.OnClickListener m_DoneClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            transferCheck();
        }
    };

    /**
     * Email is checked first and name second, so only the first failure is shown; the name check
     * only rejects empty text, so spaces alone pass.
     */
    protected void transferCheck() {
        final String email = m_EditEmail.getText().toString();
        if (!Utils.Str.isValidEmail(email)) {
            setStatus("Error - please enter a valid email!", Color.RED);
        } else {
            final String name = m_EditName.getText().toString();

            if (name.length() == 0) {
                setStatus("Error - please enter a name!", Color.RED);
            } else {
                m_userEmail = email;
                m_userName = name;
                m_success = true;
                Utils.Keyboard.hide(m_ButtonLink);
                processTransfer();
            }
        }
    }

    // status
    protected void setStatus() {
        // Passing null clears the label text and restores the default grey.
        setStatus(null);
    }

    protected void setStatus(String status) {
        setStatus(status, 0xFFBFBFBF);
    }

    protected void setStatus(String status, int color) {
        m_LabelStatus.setText(status);
        m_LabelStatus.setTextColor(color);
    }

    // text watchers
    protected TextWatcher m_TextWatcher = new TextWatcher() {
        @Override
        public void afterTextChanged(Editable s) {
        }
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Any edit in either field resets the status line to empty.
            setStatus();
        }
    };

    // transfer request
    private Http.StringRequest m_TransferRequest = null;

    /**
     * The null check means repeated taps while a request is pending send nothing. If there is no
     * environment or logged-in user, or the access host is empty, the method returns silently with
     * no spinner or status.
     */
    protected void processTransfer() {
        if (m_TransferRequest == null) {
            User user = User.getInstance();
            Environments.Environment env = Environments.getInstance().getEnvironment();
            if ((env != null) && (user != null) && user.isLoggedIn() && (env.getAccessHost() != null) && (env.getAccessHost().length() > 0)) {

                JSONArray jsonBarcodes = new JSONArray();
                // Tickets without a barcode are left out; if none have one, an empty array is
                // still sent.
                for(Tickets.Ticket ticket : tickets){
                    String barcode = ticket.getBarcode();
                    if(barcode != null){
                        jsonBarcodes.put(barcode);
                    }
                }

                JSONObject jsonObject = new JSONObject();
                // Any exception here is swallowed, so the body is sent with whatever fields were
                // already added.
                try {
                    jsonObject.put("recipient_email", m_userEmail);
                    jsonObject.put("barcodes", jsonBarcodes);
                    // sender_name is filled with the value of getTMUserEmail.
                    jsonObject.put("sender_name", Tickets.getInstance().getTMUserEmail());
                    jsonObject.put("recipient_name", m_userName);
                } catch (Exception e) {
                }

                // The host is joined without a separator, so it must end with a slash for the path
                // to be well formed.
                String url = String.format("%sapi/1/tickets/invite.json", env.getAccessHost());

                setProgress(true);
                // Only a response listener is given, so didProcessTransfer reads the status code
                // itself to tell success from failure.
                m_TransferRequest = new Http.StringRequest(url, jsonObject.toString(), user.getUserAuthProvider(),
                    new Response.Listener<Http.StringQueryResponse>() {
                        @Override
                        public void onResponse(Http.StringQueryResponse response) {
                            didProcessTransfer(response);
                        }
                    });

                Requests.getInstance().getQueue().add(m_TransferRequest);
            }
        }
    }

    /**
     * Linear search returning the batch_number of the first entry whose barcode matches. A null
     * barcode never matches and yields null, while a matching entry without batch_number yields
     * the empty string from optString.
     */
    private static String getBatchNumber(String barcode, JSONArray batchNumbers){
        for(int i = 0; i < batchNumbers.length(); i++){
            JSONObject data = batchNumbers.optJSONObject(i);
            if(data != null){
                String b = data.optString("barcode");
                if(b != null && b.equals(barcode)){
                    return data.optString("batch_number");
                }
            }
        }

        return null;
    }

    /**
     * The request reference and spinner are cleared first, so a new transfer can start even if
     * later steps fail.
     */
    protected void didProcessTransfer(Http.StringQueryResponse response) {
        m_TransferRequest = null;
        setProgress(false);

        String recipientEmail = null;
        String batchNumber = null;

        int httpResponse = response.getResponseCode();
        // Only code 200 counts as success; any other code shows an alert such as "Error: 500".
        if(httpResponse == 200){
            JSONArray batchNumbers = null;

            try {
                // If the body is not valid JSON, batchNumbers stays null, no ticket status
                // changes, yet the success alert is still shown.
                JSONObject jsonObject = new JSONObject(response.getString());
                batchNumbers = jsonObject.optJSONArray("response");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if(batchNumbers != null){
                // The first entry's recipient email and batch number are used only for the
                // analytics event below.
                JSONObject result = batchNumbers.optJSONObject(0);
                if(result != null){
                    recipientEmail = result.optString("recipient_email", null);
                    batchNumber = result.optString("batch_number", null);
                }
                for(Tickets.Ticket ticket : tickets){
                    String batchNumberForBarcode = getBatchNumber(ticket.getBarcode(), batchNumbers);
                    // A ticket whose barcode appears in the response is marked "I" with its batch;
                    // every other ticket gets null for both, clearing any earlier status.
                    String action = batchNumberForBarcode == null ? null : "I";
                    ticket.setTransferStatus(action, batchNumberForBarcode);
                }
            }

            if(ticketType == Tickets.Ticket.Type.Game){
                alertMessage("Ticket transfer succeeded.", "OK");
            }
            else{
                alertMessage("Parking Pass transfer succeeded.", "OK");
            }
        }
        else{
            alertMessage(String.format("Error: %d", response.getResponseCode()), "OK");
        }

        // Counts are 1 or 0 by panel type, not the number of tickets; three game tickets still
        // give a game count of 1.
        int gameCount = (ticketType == Tickets.Ticket.Type.Game) ? 1 : 0;
        int parkingCount= (ticketType == Tickets.Ticket.Type.Park) ? 1 : 0;

        // Sent after both success and failure; on failure the recipient and batch properties stay
        // null.
        Analytics.getInstance().send(Analytics.Categories.TICKETS,
                Analytics.Actions.TICKET_TRANSFER_INITIATED,
                new Analytics.Property(Analytics.Properties.TICKET_EMAIL, Tickets.getInstance().getTMUserEmail()),
                new Analytics.Property(Analytics.Properties.TICKET_TRANSFER_EMAIL, recipientEmail),
                new Analytics.Property(Analytics.Properties.TICKET_ACTIVE_BATCH, batchNumber),
                new Analytics.Property(Analytics.Properties.TICKET_PARKING_COUNT, parkingCount),
                new Analytics.Property(Analytics.Properties.TICKET_GAME_COUNT, gameCount),
                new Analytics.Property(Analytics.Properties.TICKET_RESPONSE_CODE, httpResponse)
        );
    }

    /**
     * Reached only from the alert's button, so the panel closes after the user acknowledges the
     * result.
     */
    private void didFinish() {
        if (m_Listener != null) {
            m_Listener.onComplete(this);
        }
    }

    private void alertMessage(String message, String button) {

        // Every caller here passes a button label, so each alert ends through didFinish.
        AlertDialog messageAlert = new AlertDialog.Builder(getContext()).create();
        messageAlert.setTitle(getResources().getString(R.string.app_name));
        messageAlert.setMessage(message);

        if (button != null) {
            messageAlert.setButton(AlertDialog.BUTTON_POSITIVE, button, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    didFinish();
                }
            });
        }
        messageAlert.show();
    }

    /**
     * Safe to call when nothing is pending; the reference is cleared so processTransfer's guard
     * lets a new request through.
     */
    protected void cancelTransferRequest() {
        if (m_TransferRequest != null) {
            m_TransferRequest.cancel();
            m_TransferRequest = null;
        }
    }

    // listener
    static public class Listener {
        /**
         * onDone and onCancel both route to onComplete, so a subclass that overrides only
         * onComplete changes all three; this panel itself calls only onComplete.
         */
        protected void onDone(TicketsTransferPanel panelView) {
            onComplete(panelView);
        }

        protected void onCancel(TicketsTransferPanel panelView) {
            onComplete(panelView);
        }

        protected void onComplete(TicketsTransferPanel panelView) {
            panelView.popContentPanel();
        }
    }

    // constants
    protected static final int OuterGutterX = 20;
    /**
     * Gutters are in the units Screen.ddpX/ddpY convert; OuterGutterX sets both the side padding
     * and the button width.
     */
    protected static final int OuterGutterY = 20;
    protected static final int InnerGutterY = 10;
}
