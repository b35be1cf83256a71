package com.cynetor.vnprofile.ui.guestservices;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.telephony.SmsManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewParent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.Response;
import com.cynetor.vncore.data.Analytics;
import com.cynetor.vncore.data.Configs;
import com.cynetor.vncore.data.User;
import com.cynetor.vncore.data.http.Http;
import com.cynetor.vncore.data.http.Requests;
import com.cynetor.vncore.ui.controls.ImageControl;
import com.cynetor.vncore.ui.core.BaseView;
import com.cynetor.vncore.ui.core.ContentPanel;
import com.cynetor.vncore.ui.core.ListItem;
import com.cynetor.vncore.utils.Drawables;
import com.cynetor.vncore.utils.Font;
import com.cynetor.vncore.utils.Screen;
import com.cynetor.vncore.utils.Utils;

import org.json.JSONObject;

/**
 * General feedback panel for the user to report an issue, either by SMS or through the feedback service.
 */
public class ReportFeedbackPanel extends ContentPanel implements View.OnClickListener {
    /** Constants */
    protected static final int m_OuterGutterX = 20;
    /**
     * Gutters are in design units and are converted through Screen.ddpX/ddpY at layout time.
     */
    protected static final int m_OuterGutterY = 20;
    protected static final int m_InnerGutterY = 10;

    /** Controls */
    protected ScrollView m_ContentScrollView;
    protected LinearLayout m_ContentLayoutView;
    protected PopupButtonListItemView m_SendBtn;
    protected StatusListItemView m_StatusView;

    /** Text data */
    protected String m_EditText;
    /**
     * Static, so status text and colour are shared by every instance. The static
     * StatusListItemView reads them directly because it holds no panel reference.
     */
    protected static String m_StatusText;
    protected static int m_StatusColor;

    /** Data */
    protected Listener m_Listener = null;
    /**
     * Non-null while a feedback request is in flight; send() ignores taps until doResponse or
     * deactivate clears it.
     */
    protected Http.StatusRequest m_AuthRequest = null;
    protected boolean m_SMS = false;

    // These are for SMS
    private String smsRecipient;
    private String smsBody;
    private String department;

    /** Cancel Button Click Listener */
    protected OnClickListener m_CancelClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            // Without a listener, cancel pops the panel instead of closing it.
            if (m_Listener != null) {
                m_Listener.onCancel(ReportFeedbackPanel.this);
            } else {
                popContentPanel();
            }
        }
    };

    /**
     * Create a ReportFeedbackPanel object.
     *
     * @param context Context to use for the Panel
     * @param SMS If should send SMS or not
     * @param smsRecipient Recipient (Phone number)
     * @param smsBody Body of the SMS (ex: "My TV is broken in Stadium L11")
     * @param listener Listener to attach to the panel
     */
    public ReportFeedbackPanel(
        Context context,
        boolean SMS,
        String smsRecipient,
        String smsBody,
        String department,
        Listener listener) {

        // Super call
        super(context);

        // SMS
        m_SMS = SMS;
        // These fields are set before create(), which reads m_SMS to choose the edit box height.
        this.smsRecipient = smsRecipient;
        this.smsBody = smsBody;
        this.department = department;

        // Create
        create();

        // Set the listener
        setListener(listener);
    }

    protected void create() {
        // Title header
        m_HeaderBar = HeaderBar.create(this, "Report an Issue");

        // Scroll view
        m_ContentScrollView = new ScrollView(getContext());

        // Layout view
        m_ContentLayoutView = new LinearLayout(getContext());
        // Wrap-content height lets the layout grow past the scroll view so the content can scroll.
        m_ContentLayoutView.setLayoutParams(new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ));
        m_ContentLayoutView.setOrientation(LinearLayout.VERTICAL);
        m_ContentLayoutView.setBackgroundColor(m_BackgroundColor);

        // Add to scroll view
        m_ContentScrollView.addView(m_ContentLayoutView);
        addView(m_ContentScrollView);

        // Add link top item view
        m_ContentLayoutView.addView(new LinkTopListItemView(getContext(), "Provide Description"));
        m_ContentLayoutView.addView(new ListItem.Spacing(getContext(), 10));

        // Add edit view in various lengths
        int textLines = 10;
        // The edit box is 5 lines in SMS mode and 10 otherwise; the watcher also rejects input
        // beyond this count.
        if (m_SMS) {
            textLines = 5;
        }

        // Add the edit feedback item view
        m_ContentLayoutView.addView(new EditFeedbackListItemView(getContext(), textLines));

        // Spacing
        m_ContentLayoutView.addView(new ListItem.Spacing(getContext(), 2));

        // Status view is item view
        m_ContentLayoutView.addView(m_StatusView = new StatusListItemView(getContext()));

        // Spacing
        m_ContentLayoutView.addView(new ListItem.Spacing(getContext(), 2));

        // Send Button
        m_ContentLayoutView.addView(m_SendBtn = new PopupButtonListItemView(getContext(), this));

        // Spacing
        m_ContentLayoutView.addView(new ListItem.Spacing(getContext(), 25));
    }

    @Override
    public void activate() {
        super.activate();
    }

    @Override
    public void deactivate() {
        super.deactivate();

        // Reset
        m_EditText = null;
        // Because the status is static, it is cleared so the next panel starts without it; the
        // colour is kept.
        m_StatusText = null;

        // Cancel the pending request if we need to
        if (m_AuthRequest != null) {
            // Clearing the field lets a later send() start a new request.
            m_AuthRequest.cancel();
            m_AuthRequest = null;
        }
    }

    @Override
    public boolean onBackPressed() {

        // With a listener, back goes through onComplete and is always reported as handled.
        boolean ret = false;
        if (m_Listener != null) {
            m_Listener.onComplete(this);
            ret = true;
        }
        else {
            ret = super.onBackPressed();
        }
        return ret;
    }

    @Override
    protected void doLayout(int w, int h) {
        int y = 0;
        int x = 0;

        // Header bar
        int heightDDP = Screen.ddpY(m_HeaderBar.m_ContentHeight);
        // The header height is converted from design units; the scroll view gets the rest, clamped
        // at 0.
        m_HeaderBar.layout(x, y, x + w, y + heightDDP);
        // The inner layout is measured with an unspecified height so it reports its full height,
        // which may exceed the scroll view.
        y += heightDDP;

        // Now bottom is for scroll view
        h = Math.max(h - heightDDP, 0);

        // Scroll view
        m_ContentScrollView.layout(x, y, x + w, y + h);

        // Layout for scroll area
        m_ContentLayoutView.measure(
            MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
            MeasureSpec.UNSPECIFIED
        );

        // Perform layout on it at 0,0 because it is laid out inside the scroll view
        m_ContentLayoutView.layout(0, 0, w, m_ContentLayoutView.getMeasuredHeight());
    }


    /**
     * Status and description items.
     *
     */

    public static class LinkTopListItemView extends BaseView {
        protected ImageControl backImageControl;
        protected TextView m_LabelDescription;

        /**
         * Needs a loaded config, because getConfig() is dereferenced here without a null check.
         */
        public LinkTopListItemView(Context context, String description) {
            // Super call
            super(context);

            // Background image is load it
            Configs.ConfigImageSpec imageSpec = Configs.getInstance().getConfig().getImageSpec("report_an_issue_tout");
            backImageControl = ImageControl.create(this, ImageView.ScaleType.CENTER_CROP, imageSpec);
            backImageControl.update();

            // Description label (white text)
            m_LabelDescription = Utils.Label.create(
                this,
                description,
                24,
                Color.WHITE,
                Font.Style.Bold,
                Gravity.CENTER,
                true
            );
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int w = MeasureSpec.getSize(widthMeasureSpec);

            // Height follows the image aspect ratio; w = 1080 with a ratio of 0.5 gives 540.
            int h = (int)(w * backImageControl.getHeightRatio());

            setMeasuredDimension(w, h);
        }

        @Override
        protected void doLayout(int w, int h) {
            int y = 0;
            int x = 0;

            // Background control needs to be measured
            backImageControl.measure(
                MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY)
            );
            backImageControl.layout(x, y, x + w, y + h);

            int ogy = Screen.ddpY(m_OuterGutterY);
            int ogx = Screen.ddpX(m_OuterGutterX);
            x += ogx;
            w = Math.max(w - (ogx * 2), 0);

            // Title Text
            m_LabelDescription.measure(
                MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                MeasureSpec.UNSPECIFIED
            );
            // The label's bottom sits ogy above the view's bottom edge; a label taller than h gets
            // a negative y.
            y = h - m_LabelDescription.getMeasuredHeight() - ogy;
            m_LabelDescription.layout(x, y, x + w, y + m_LabelDescription.getMeasuredHeight());
        }
    }

    public static class EditFeedbackListItemView extends BaseView {
        protected EditText m_Edit;
        // Control edit text lines
        private int m_EditTextLines = 0;

        // Character limit
        private final int MAX_CHARACTERS = 250;

        public EditFeedbackListItemView(Context context, int numEditTextLines) {
            super(context);

            // Set the numEditTextLines value
            m_EditTextLines = numEditTextLines;

            // Create the EditText
            m_Edit = Utils.Edit.create(this, "", 22, 0xff191919, Font.Style.Regular, Gravity.TOP | Gravity.LEFT);
            m_Edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            // Set Hint
            m_Edit.setHint("Describe Problem Here");
            m_Edit.setHintTextColor(0xffbfbfbf);
            // EditText to multiline
            m_Edit.setSingleLine(false);
            // A fixed line count makes the measured height independent of the text.
            m_Edit.setLines(m_EditTextLines);

            // Watch the text for the line and character limits
            m_Edit.addTextChangedListener(m_TextWatcher);
        }


        /** Text watcher for setting max characters allowed + max lines allowed
        *
        *
        */
        protected TextWatcher m_TextWatcher = new TextWatcher() {

            // Snapshot of the text and change start from before each edit, used to roll the edit
            // back.
            private String m_Text;
            private int m_BeforeCursorPosition = 0;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                m_Text = s.toString();
                m_BeforeCursorPosition = start;
            }

            // Walks three parents: this view, then the content LinearLayout, then the ScrollView,
            // then the panel. The text reaches the panel only if that third ancestor is a
            // ReportFeedbackPanel, so changing the nesting in create() stops the updates without
            // any error.
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Get layout view parent view
                ViewParent layoutViewParent = getParent();

                // Make sure the layoutViewParent is not null
                if (layoutViewParent != null) {

                    // Get linear layout parent view
                    layoutViewParent = layoutViewParent.getParent();

                    // Make sure the linearLayout View is not null

                    if(layoutViewParent != null) {

                        // Get Parent view
                        ViewParent parent = layoutViewParent.getParent();


                        // Main scroll view
                        if(parent != null) {

                            // Check if the parent view is the panel that we want to be passing the
                            // text of the EditText View to, then set the text to it
                            if(parent instanceof ReportFeedbackPanel) {
                                ReportFeedbackPanel gsfp = (ReportFeedbackPanel) parent;
                                // setEditText also clears the status line on every keystroke.
                                gsfp.setEditText(s.toString());
                            }

                        }
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

                // No longer listen to edit text changes
                m_Edit.removeTextChangedListener(this);

                // Limitation with # of lines for the edit view
                if(m_Edit.getLineCount() > m_EditTextLines) {
                    // An edit that adds lines beyond the limit is undone whole, and the cursor
                    // returns to where the edit began.
                    m_Edit.setText(m_Text);
                    m_Edit.setSelection(m_BeforeCursorPosition);
                }
                // Over 250 characters the whole change is reverted, not truncated; a long paste is
                // dropped entirely.
                if(s.toString().length() > MAX_CHARACTERS) {
                    m_Edit.setText(m_Text);
                    m_Edit.setSelection(m_BeforeCursorPosition);
                }
                // Pass the current text to the panel, as a revert above is not seen by onTextChanged
                onTextChanged(m_Edit.getText(), 0, 0, 0);
                // Adding TextWatcher
                m_Edit.addTextChangedListener(this);
            }

        };


        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int w = MeasureSpec.getSize(widthMeasureSpec);

            // Measure the edit length to decide height
            m_Edit.measure(0, 0);
            // measure(0, 0) is UNSPECIFIED in both directions, so this is the height of the fixed
            // line count.
            int h = m_Edit.getMeasuredHeight();

            setMeasuredDimension(w, h);
        }

        @Override
        protected void doLayout(int w, int h) {
            int y = 0;
            int x = 0;

            int ogx = Screen.ddpX(m_OuterGutterX);

            x += ogx;
            w = Math.max(w - (ogx * 2), 0);

            // Label Text
            m_Edit.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST), 0);
            int labelH = m_Edit.getMeasuredHeight();
            y = (h - labelH) / 2;
            m_Edit.layout(x, y, x + w, y + labelH);
        }
    }

    public static class StatusListItemView extends BaseView {
        protected TextView m_TitleView;
        /**
         * 40 design units, converted through getViewHeight and then ddpY.
         */
        protected int m_ContentH = 40;

        public StatusListItemView(Context context)
        {
            super(context);

            // Create title view
            m_TitleView = Utils.Label.create(
                this,
                "",
                24,
                0xff191919,
                Font.Style.Regular,
                Gravity.CENTER_VERTICAL | Gravity.LEFT,
                true);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

            // Width is free
            int w = MeasureSpec.getSize(widthMeasureSpec);

            // Height is fixed
            int h = Screen.ddpY(Utils.AppView.getViewHeight(m_ContentH));

            // Set
            setMeasuredDimension(w, h);
        }

        @Override
        protected void doLayout(int w, int h) {
            int y = 0;
            int x = 0;

            int ogx = Screen.ddpX(m_OuterGutterX);

            x += ogx;
            w = Math.max(w - (ogx * 2), 0);

            // Label Text
            m_TitleView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), 0);
            int labelW = m_TitleView.getMeasuredWidth();
            int labelH = m_TitleView.getMeasuredHeight();
            m_TitleView.layout(x, y, x + labelW, y + labelH);
        }

        public void update() {
            // Reads the shared static status. A null text empties the label.
            m_TitleView.setText(m_StatusText);
            m_TitleView.setTextColor(m_StatusColor);
            // Lays out again at the current size because new text can change the label's measured
            // size.
            doLayout(getWidth(), getHeight());
        }
    }

    public static class PopupButtonListItemView extends BaseView {
        protected View  m_BackPanel;
        protected TextView m_TextView;
        protected int m_BackPanelRadius = 5;
        /**
         * 60 design units, converted in onMeasure like the status row.
         */
        protected int m_ContentH = 60;

        public PopupButtonListItemView(Context context, OnClickListener listener) {
            super(context);

            // Create background panel
            m_BackPanel = Utils.Layer.create(this);
            Drawables.setGradient(
                m_BackPanel, 0xff2996c7, 0xff0d87bf, GradientDrawable.Orientation.LEFT_RIGHT, m_BackPanelRadius
            );

            // Create text view
            m_TextView = Utils.Label.create(this, "Send", 24, 0xffffffff, Font.Style.Book, Gravity.CENTER);

            // Set the listener for clicks
            setOnClickListener(listener);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

            // Width is free
            int w = MeasureSpec.getSize(widthMeasureSpec);

            // Height is fixed
            int h = Screen.ddpY(Utils.AppView.getViewHeight(m_ContentH));

            // Set
            setMeasuredDimension(w, h);
        }

        @Override
        protected void doLayout(int w, int h) {
            int y = 0;
            int x = 0;

            // Background panel
            int ogx = Screen.ddpX(m_OuterGutterX);

            x += ogx;
            w = Math.max(w - (ogx * 2), 0);
            m_BackPanel.layout(x, y, x + w, y + h);

            // Text Text
            m_TextView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST), 0);
            int labelH = m_TextView.getMeasuredHeight();
            y = (h - labelH) / 2;
            m_TextView.layout(x, y, x + w, y + labelH);
        }
    }

    public void setEditText(String text) {
        m_EditText = text;
        // Set the status too!
        setStatus();
    }

    protected void sendSMS() {

        // Send the SMS directly from the device
        try {
            SmsManager smsManager = SmsManager.getDefault();

            // smsBody is placed directly before the user's text with no separator.
            String completeBody = smsBody + m_EditText;
            // With null sent and delivery intents there is no delivery callback, so success here
            // means only that the call returned.
            smsManager.sendMultipartTextMessage(smsRecipient, null, smsManager.divideMessage(completeBody), null, null);

            // Analytics log GUEST_SERVICES -> REPORT_PROBLEM, Which type of message: Text, Through what: SMS
            Analytics.getInstance().send(
                    Analytics.Categories.GUEST_SERVICES, Analytics.Actions.REPORT_PROBLEM, new Analytics.Property[]{
                    new Analytics.Property(Analytics.Properties.PROBLEM_TYPE, 0),
                    new Analytics.Property(Analytics.Properties.PROBLEM_REPORT_DELIVERY, 1),
                    new Analytics.Property(Analytics.Properties.WHICH_DEPARTMENT, department)}
            );
        }
        catch(Exception e) {
            // Any exception in the block above shows "Failed" and keeps the panel open.
            setStatus("Failed", Color.RED);
            return;
        }

        if (m_Listener != null) {
            m_Listener.onComplete(this);
        }
        else {
            closePopupPanel();
        }
    }

    protected void send() {
        if (m_AuthRequest == null) {
            // Null or empty text shows a prompt, and nothing is sent.
            if (m_EditText != null && m_EditText.length() > 0) {
                if (m_SMS) {
                    sendSMS();
                } else {
                    User user = User.getInstance();
                    // JSONObject.quote escapes the text; he said "hi" becomes {"message":"he said
                    // \"hi\""}.
                    String feedbackLogin = String.format("{\"message\":%s}", JSONObject.quote(m_EditText));
                    setStatus("Sending...");

                    // Form the request.
                    Requests.getInstance().getQueue().add(
                            m_AuthRequest = new Http.StatusRequest(
                                    user.getFeedbackUrl(),
                                    feedbackLogin,
                                    user.getUserAuthProvider(),
                                    new Response.Listener<Integer>() {
                                        @Override
                                        public void onResponse(Integer response) {
                                            doResponse(response);
                                        }
                                    }
                            )
                    );

                    // Analytics log GUEST_SERVICES -> REPORT_PROBLEM, Which type of message: Text, Through what: Internet
                    Analytics.getInstance().send(
                            Analytics.Categories.GUEST_SERVICES, Analytics.Actions.REPORT_PROBLEM, new Analytics.Property[]{
                            new Analytics.Property(Analytics.Properties.PROBLEM_TYPE, 1),
                            new Analytics.Property(Analytics.Properties.PROBLEM_REPORT_DELIVERY, 2)}
                    );

                    // The keyboard is hidden only on the network path.
                    Utils.Keyboard.hide(m_SendBtn);
                }
            } else {
                setStatus("Please describe your issue", Color.RED);
            }
        }
    }

    public void doResponse(int response) {
        // Cleared first so that send() can retry after a failure. Only exactly 200 counts as
        // success.
        m_AuthRequest = null;
        if (response == 200) {
            setStatus("Sent");
            if (m_Listener != null) {
                m_Listener.onComplete(this);
            }
            else {
                closePanel();
            }
        }
        else {
            setStatus("Failed", Color.RED);
        }
    }

    protected void setStatus() {
        // A null text clears the status line.
        setStatus(null);
    }

    protected void setStatus(String text) {
        setStatus(text, 0xffbfbfbf);
    }

    protected void setStatus(String text, int color) {
        m_StatusText = text;
        m_StatusColor = color;
        // m_StatusView stays null until create() adds it.
        if (m_StatusView != null) {
            m_StatusView.update();
        }
    }

    /**
     * Public object accessors
     *
     */
    public ReportFeedbackPanel.Listener getListener() { return m_Listener; }
    public void setListener(ReportFeedbackPanel.Listener listener) { m_Listener = listener; }

    /**
     * ReportFeedbackPanel.Listener that provides a mechanism to get a notification when the user has
     * completed viewing the panel or wants to cancel out of it.
     *
     */
    public static class Listener {
        /**
         * onDone and onCancel both fall through to onComplete, which closes the panel; overriding
         * onComplete changes all three.
         */
        protected void onDone(ReportFeedbackPanel panel) {
            onComplete(panel);
        }

        protected void onCancel(ReportFeedbackPanel panel) {
            onComplete(panel);
        }

        protected void onComplete(ReportFeedbackPanel panel) {
            panel.closePanel();
        }
    }

    @Override
    public void onClick(View view) {
        // Only the send button registers this panel as its click listener.
        send();
    }

}
