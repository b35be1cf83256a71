/*
 * Shows the price of a game ticket or parking pass under the event tout and an optional sponsor
 * bar, with a payment method row and a buy button, and posts a purchase order to the server. The
 * constructor builds the view tree, then calls updateCreditCardContent to match the row and button
 * to the user's saved card. Tapping buy leads either to a password/PIN check that ends in buy(),
 * or to an accept popup flow. m_BuyRequest is non-null while the order POST is in flight; it
 * blocks back navigation and repeat buys until onBuyComplete or deactivate clears it.
 */
package com.cynetor.vntickets.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.cynetor.vncore.data.Configs;
import com.cynetor.vncore.data.Environments;
import com.cynetor.vncore.data.GameEvents;
import com.cynetor.vncore.data.Settings;
import com.cynetor.vncore.data.User;
import com.cynetor.vncore.data.http.OAuth;
import com.cynetor.vncore.data.http.OAuthJsonRequest;
import com.cynetor.vncore.data.http.Requests;
import com.cynetor.vncore.data.tickets.TicketPrice;
import com.cynetor.vncore.data.tickets.Tickets;
import com.cynetor.vncore.data.tickets.TicketsOrders;
import com.cynetor.vncore.ui.controls.ButtonControl;
import com.cynetor.vncore.ui.core.BaseView;
import com.cynetor.vncore.ui.core.ContentPanel;
import com.cynetor.vncore.ui.core.ContentPanelStack;
import com.cynetor.vncore.ui.core.ListItem;
import com.cynetor.vncore.ui.panels.CreditCardPanel;
import com.cynetor.vncore.utils.Drawables;
import com.cynetor.vncore.utils.Font;
import com.cynetor.vncore.utils.Screen;
import com.cynetor.vncore.utils.Utils;
import com.cynetor.vntickets.R;

public class TicketPurchaseDetailPanel extends ContentPanel {
    /**
     * Horizontal padding in design units, converted with Screen.ddpX for the left and right
     * padding of the lower content column. Being static, it is shared by every instance.
     */
    protected static int m_OuterGutterX = 10;

    protected ButtonControl m_ButtonBuy;
    protected ProgressBar m_ProgressBar;

    protected TextView m_LabelStatus;

    protected Listener m_Listener = null;

    /**
     * Non-null only while a purchase POST is queued or running; isBuying reads it, and
     * onBuyComplete and deactivate reset it.
     */
    protected OAuthJsonRequest<?> m_BuyRequest = null;

    /**
     * Refreshes the payment row and buy button when the saved card changes; it is registered only
     * between activate and deactivate.
     */
    User.Listener m_UserListener = new User.Listener() {
        public void onCreditCardChanged() {
            updateCreditCardContent();
        }
    };

    View.OnClickListener m_CreditCardClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Opens the card editor as a popup; on completion the popup is closed and the row is
            // refreshed directly, independent of the user listener.
            showPopupPanel(new CreditCardPanel(getContext(), new CreditCardPanel.Listener() {
                @Override
                protected void onComplete(CreditCardPanel ccPanel) {
                    closePopupPanel();
                    updateCreditCardContent();
                }
            }));
        }
    };

    // Button Click Listeners
    View.OnClickListener m_BuyClickListener = new View.OnClickListener() {
        // Does nothing without a saved card, a state in which updateCreditCardContent also
        // disables the button. With a card, a known email from getTMUserEmail goes straight to the
        // password/PIN check; otherwise the accept popup is shown first.
        public void onClick(View v) {
            User.CreditCard creditCard = User.getInstance().getCreditCard();
            if(creditCard != null) {
                String tmAuthEmail = Tickets.getInstance().getTMUserEmail();
                if(tmAuthEmail != null) {
                    checkCCProtection();
                } else {
                    showAccept();
                }
            }
        }
    };

    protected ScrollView m_ContentScrollView;
    protected LinearLayout m_ContentLayoutView;

    protected View.OnClickListener m_PurchasePassBackButtonListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Back is ignored while an order is pending, so the panel is not popped with its
            // request still running.
            if(!isBuying()) {
                popContentPanel();
            }
        }

    };

    protected TicketPrice m_Price;
    protected int m_TicketType;
    protected GameEvents.GameEvent m_GameEvent;

    public TicketPurchaseDetailPanel(Context context, TicketPrice price, GameEvents.GameEvent ge, int ticketType, Listener listener) {
        super(context);

        m_Listener = listener;
        m_Price = price;
        m_TicketType = ticketType;
        m_GameEvent = ge;

        // Header Bar
        String headerBarTitle = null;
        // Only the Game and Park types get a title; any other type passes a null title to
        // HeaderBar.create.
        switch(m_TicketType) {
            case Tickets.Ticket.Type.Game:
                headerBarTitle = "Purchase Ticket";
                break;
            case Tickets.Ticket.Type.Park:
                headerBarTitle = "Purchase Pass";
                break;
            default:
                break;
        }
        // The next line casts the header bar to WidgetHeaderBar to install the back listener, so
        // the header back button honours isBuying.
        m_HeaderBar = HeaderBar.create(this, headerBarTitle);
        ((WidgetHeaderBar) m_HeaderBar).backBtnListener = m_PurchasePassBackButtonListener;

        m_ContentScrollView = new ScrollView(getContext());
        m_ContentLayoutView = new LinearLayout(getContext());
        m_ContentLayoutView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        m_ContentLayoutView.setOrientation(LinearLayout.VERTICAL);
        m_ContentLayoutView.setBackgroundColor(m_BackgroundColor);
        m_ContentScrollView.addView(m_ContentLayoutView);
        addView(m_ContentScrollView);

        // Holds the price text, payment row, status label and buy button. It is added after the
        // tout and the optional sponsor bar, so it appears below them.
        LinearLayout extraLayoutView = new LinearLayout(getContext());
        extraLayoutView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        extraLayoutView.setOrientation(LinearLayout.VERTICAL);
        extraLayoutView.setBackgroundColor(m_BackgroundColor);
        extraLayoutView.setPadding(Screen.ddpX(m_OuterGutterX), 0, Screen.ddpX(m_OuterGutterX), 0);

        m_ContentLayoutView.addView(new TicketDetailPanel.TicketDetailToutView(context, m_GameEvent, null, m_TicketType, m_Price));

        Configs.ConfigImageSpec sponsorsSpec = m_GameEvent.getSponsorBar();
        // The sponsor bar is added only when the spec and its data both exist.
        if(sponsorsSpec != null && sponsorsSpec.getData() != null) {
            m_ContentLayoutView.addView(new TicketsListPanel.SponsorsView(context, sponsorsSpec));
        }

        m_ContentLayoutView.addView(extraLayoutView);

        build(extraLayoutView);

        // Must run after build, because it uses m_PaymentMethodView and m_ButtonBuy, which build
        // creates.
        updateCreditCardContent();
    }

    public static class Tag {
        public final static int Unknwon = 0;
        public final static int Buy = 1;
    }

    /**
     * Appends, in order: spacing, the price sentence, the payment row, the status label, the buy
     * button and bottom spacing. For example, a Game price named "Adult" yields "Purchase Adult
     * ticket for " followed by the formatted price. For a type other than Game or Park, both the
     * sentence and the button label stay empty strings.
     */
    public void build(LinearLayout extraLayoutView) {
        extraLayoutView.addView(new ListItem.Spacing(getContext(), 10));

        String text = "";
        String buy = "";
        switch(m_TicketType) {
            case Tickets.Ticket.Type.Game:
                text = "Purchase " + m_Price.getName() + " ticket for " + Utils.Str.formatPrice(m_Price.getPrice());
                buy = "Buy with Credit Card";
                break;
            case Tickets.Ticket.Type.Park:
                text = "Purchase " + m_Price.getName() + " parking pass for " + Utils.Str.formatPrice(m_Price.getPrice());
                buy = "Buy with Credit Card";
                break;
            default:
                break;
        }

        extraLayoutView.addView(new PriceDetailListItemView(getContext(), text));
        extraLayoutView.addView(new ListItem.Spacing(getContext(), 5));
        // Assigns the field inline; updateCreditCardContent relies on it being set.
        extraLayoutView.addView(m_PaymentMethodView = new PaymentMethodView(getContext(), m_CreditCardClickListener));
        extraLayoutView.addView(new ListItem.Spacing(getContext(), 5));
        // Starts empty; setStatus later changes its text and colour for the wait, success and
        // failure messages.
        m_LabelStatus = Utils.Label.create(extraLayoutView, "", 18, 0xffbfbfbf, Font.Style.Regular, true);
        m_ButtonBuy = new ButtonControl(getContext(), buy, m_BuyClickListener);
        extraLayoutView.addView(m_ButtonBuy);
        extraLayoutView.addView(new ListItem.Spacing(getContext(), 35));
    }

    public void activate() {
        super.activate();
        // Paired with the removal in deactivate, so card changes reach this panel only while it is
        // active.
        User.getInstance().addListener(m_UserListener);
    }

    public void deactivate() {
        super.deactivate();
        User.getInstance().removeListener(m_UserListener);
        // Cancelling the pending Volley request stops its listeners from being delivered after the
        // panel leaves. Nulling the field makes isBuying false again.
        if(m_BuyRequest != null) {
            m_BuyRequest.cancel();
            m_BuyRequest = null;
        }
    }

    private void setStatus(String statusText, int statusColor) {
        m_LabelStatus.setText(statusText);
        m_LabelStatus.setTextColor(statusColor);
    }

    //
    // Analytics
    //
    @Override
    public String getAnalyticsPanelName() {
        // Chooses the analytics page name by ticket type; an unknown type yields an empty string.
        String pageName = "";
        switch(m_TicketType) {
            case Tickets.Ticket.Type.Game:
                pageName = "TicketPurchaseDetailPanel";
                break;
            case Tickets.Ticket.Type.Park:
                pageName = "ParkingPurchaseDetailPanel";
                break;
            default:
                break;
        }
        return pageName;
    }

    //
    // Layout
    //
    protected void doLayout(int contentWidth, int contentHeight) {
        int x = 0;
        int y = 0;
        int w = contentWidth;
        int h = contentHeight;

        // The header takes the top strip and the scroll view fills the rest, clamped at zero. For
        // example, with a content height of 800 and a header of 100, the scroll view gets 700.
        int headerBarHeight = Screen.ddpY(m_HeaderBar.m_ContentHeight);
        m_HeaderBar.layout(x, y, x + w, y + headerBarHeight);
        y += headerBarHeight;
        h = Math.max(h-headerBarHeight, 0);

        m_ContentScrollView.layout(x, y, x + w, y + h);
        // Measured at the exact width with an unspecified height, so the column can be taller than
        // the scroll viewport and scroll.
        m_ContentLayoutView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.UNSPECIFIED);
        m_ContentLayoutView.layout(0, 0, w, m_ContentLayoutView.getMeasuredHeight());

        if(m_ProgressBar != null) {
            m_ProgressBar.measure(0, 0);
            int progressBarWidth = m_ProgressBar.getMeasuredWidth();
            int progressBarHeight = m_ProgressBar.getMeasuredHeight();
            // Centred over the whole content area, header included. For example, a width of 1080
            // and a bar of 96 give x = 492.
            int progressBarX = (contentWidth - progressBarWidth) / 2;
            int progressBarY = (contentHeight- progressBarHeight) / 2;
            m_ProgressBar.layout(progressBarX, progressBarY, progressBarX+progressBarWidth, progressBarY+progressBarHeight);
        }
    }

    public void setProgress(boolean progress) {
        // Adds the spinner only once and removes it only if present, so repeated calls with the
        // same flag are harmless. Layout runs after adding to place the spinner.
        if(progress && m_ProgressBar == null) {
            addView(m_ProgressBar = new ProgressBar(getContext(), null, android.R.attr.progressBarStyle));
            doLayout();
        } else if(!progress && m_ProgressBar != null) {
            removeView(m_ProgressBar);
            m_ProgressBar = null;
        }
    }

    //
    // Payment Method View
    //
    public static class PaymentMethodView extends BaseView {
        protected View m_BgPaneView = null;
        protected TextView m_TitleView = null;
        protected TextView m_ValueView = null;
        protected ImageView m_NextIndView = null;
        protected int m_PanelHeight = 60;
        protected int m_InnerGutterX = 10;
        protected int m_InnerGutterY = 5;

        public PaymentMethodView(Context context, OnClickListener listener) {
            super(context);
            create(listener);
        }

        protected void create(OnClickListener listener) {
            m_BgPaneView = Utils.Layer.create(this, 0xffffffff);
            Drawables.setRounded(m_BgPaneView, 0xffffffff, 5);

            m_TitleView = Utils.Label.create(this, "Payment Method", 15, 0xff7f7f7f, Font.Style.Book);
            m_ValueView = Utils.Label.create(this, "", 20, 0xff191919, Font.Style.Regular, false);

            m_NextIndView = Utils.Icon.create(this, R.drawable.next_indicator_g_05x13);

            m_BgPaneView.setOnClickListener(listener);
        }

        protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec)  {
            int contentWidth = MeasureSpec.getSize(widthMeasureSpec);

            m_TitleView.measure(0, 0);
            int titleH = m_TitleView.getMeasuredHeight();

            // Height is the inner gutter plus the title height plus m_PanelHeight, passed through
            // Utils.AppView.getViewHeight and then Screen.ddpY. The width is whatever the parent
            // offers.
            int contentHeight = Screen.ddpY(m_InnerGutterY) + titleH + Screen.ddpY(Utils.AppView.getViewHeight(m_PanelHeight));

            setMeasuredDimension(contentWidth, contentHeight);
        }

        protected void doLayout(int contentWidth, int contentHeight) {
            super.doLayout(contentWidth, contentHeight);

            int innerGutterY = Screen.ddpY(m_InnerGutterY);
            int innerGutterX = Screen.ddpY(m_InnerGutterX);
            int x = 0;
            int y = 0;

            // Title
            m_TitleView.measure(0, 0);
            int titleW = m_TitleView.getMeasuredWidth();
            int titleH = m_TitleView.getMeasuredHeight();
            m_TitleView.layout(x, y, x + titleW, y + titleH);
            y += titleH + innerGutterY;

            // Background
            int bgW = contentWidth;
            // The pane takes all the height left below the title and its gutter.
            int bgH = contentHeight - titleH - innerGutterY;
            m_BgPaneView.layout(x, y, x + bgW, y + bgH);

            // Indicator
            int niW = 0;
            // The indicator sits right-aligned inside the gutter and is vertically centred in the
            // pane: nY = y + bgH/2 - niH/2.
            if(m_NextIndView != null) {
                m_NextIndView.measure(0, 0);
                niW = m_NextIndView.getMeasuredWidth();
                int niH = m_NextIndView.getMeasuredHeight();
                x = contentWidth - innerGutterX - niW;
                int nY = (bgH / 2 + y) - (niH / 2);
                m_NextIndView.layout(x, nY, x + niW, nY + niH);
            }

            // Value
            int maxValueWidth = contentWidth - niW - innerGutterX * 2;
            m_ValueView.measure(MeasureSpec.makeMeasureSpec(maxValueWidth, MeasureSpec.AT_MOST), 0);
            int vW = m_ValueView.getMeasuredWidth();
            int vH = m_ValueView.getMeasuredHeight();
            x = innerGutterX;
            int vY = (bgH / 2 + y) - (vH / 2);
            m_ValueView.layout(x, vY, x + vW, vY + vH);
        }

        /**
         * Lays out again after the text changes, because the value's measured width and centring
         * depend on the text.
         */
        public void update(String value) {
            m_ValueView.setText(value);
            doLayout();
        }
    }
    protected PaymentMethodView m_PaymentMethodView;

    /**
     * Wraps one multi-line label; its height is the label's height at the available width. Its own
     * m_OuterGutterX is 0, so the label spans the full width.
     */
    public static class PriceDetailListItemView extends BaseView {
        protected TextView m_TitleView;

        protected int m_OuterGutterX = 0;

        public PriceDetailListItemView(Context context, String text) {
            super(context);

            m_TitleView = Utils.Label.create(this, text, 24, 0xff595959, Font.Style.Book, Gravity.LEFT, true);
        }

        protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec)  {
            int contentWidth = MeasureSpec.getSize(widthMeasureSpec);

            int outerGutterX = Screen.ddpX(m_OuterGutterX);
            int maxTitleW = Math.max(contentWidth - outerGutterX * 2, 0);
            // Measured AT_MOST here but EXACTLY in doLayout, so the laid-out label always fills
            // the gutter-reduced width.
            m_TitleView.measure(MeasureSpec.makeMeasureSpec(maxTitleW, MeasureSpec.AT_MOST), 0);
            int contentHeight = m_TitleView.getMeasuredHeight();

            setMeasuredDimension(contentWidth, contentHeight);
        }

        protected void doLayout(int contentWidth, int contentHeight) {
            int x = 0;
            int y = 0;
            int w = contentWidth;

            int outerGutterX = Screen.ddpX(m_OuterGutterX);
            x += outerGutterX;
            w = Math.max(w - outerGutterX * 2, 0);

            m_TitleView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), 0);
            int titleW = m_TitleView.getMeasuredWidth();
            int titleH = m_TitleView.getMeasuredHeight();
            m_TitleView.layout(x, y, x + titleW, y + titleH);
        }
    }

    //
    // Buying and/or Accepting
    //
    public class Item {
        public int m_TicketType;
        public GameEvents.GameEvent m_GameEvent;
        public TicketPrice m_Price;
        /**
         * Bundles a ticket type, an event and a price.
         */
        public Item(int t, GameEvents.GameEvent ge, TicketPrice p) {
            m_TicketType = t;
            m_GameEvent = ge;
            m_Price = p;
        }
    }

    /**
     * True from the moment buy() queues the request until onBuyComplete or deactivate clears it.
     */
    private boolean isBuying() {
        return m_BuyRequest != null;
    }

    //
    // Buy Logic
    //
    protected void buy() {
        // Guards against a second order while one is pending. Without an access host or a user
        // auth provider, the method returns with no status or progress change.
        if(!isBuying()) {
            Environments.Environment env = Environments.getInstance().getEnvironment();
            String accessHost = (env != null) ? env.getAccessHost() : null;

            OAuth userAuth = User.getInstance().getUserAuthProvider();
            if(accessHost != null && userAuth != null) {
                // The host is joined directly to "api/1/", so it must end with a slash. Park posts
                // to parking_pass_orders; every other type posts to ticket_orders.
                String buyUrl = String.format("%sapi/1/%s", accessHost, m_TicketType == Tickets.Ticket.Type.Park ? "parking_pass_orders" : "ticket_orders");

                String buyJson = null;
                // A Game body sends section_uuid and event_type, while a Park body sends lot_uuid.
                // Values go into the JSON text as they are. For any other type the body stays
                // null.
                switch(m_TicketType) {
                    case Tickets.Ticket.Type.Game:
                        buyJson = String.format("{\"event_uuid\": \"%s\",\"section_uuid\": \"%s\",\"price_code\": \"%s\",\"event_type\": \"%s\"}", m_GameEvent.getEventUUID(), m_Price.getUuid(), m_Price.getPriceCode(), m_GameEvent.getEventType());
                        break;
                    case Tickets.Ticket.Type.Park:
                        buyJson = String.format("{\"event_uuid\": \"%s\",\"lot_uuid\": \"%s\",\"price_code\": \"%s\"}", m_GameEvent.getEventUUID(), m_Price.getUuid(), m_Price.getPriceCode());
                        break;
                    default:
                        break;
                }

                setStatus("Please wait, This can take some time...", 0xffbfbfbf);

                // A 60000 ms timeout and a retry count of 0 are passed to the queue along with the
                // request.
                int timeout = 60000;
                int retrys = 0;
                setProgress(true);
                // m_BuyRequest is assigned inside the add call, so isBuying becomes true as the
                // request is queued. A Volley error is mapped to -1, so onBuyComplete handles both
                // outcomes.
                Requests.getInstance().getQueue().add(
                    m_BuyRequest = new Request(
                        buyUrl,
                        buyJson,
                        userAuth,
                        new Response.Listener<Integer>() {
                            @Override
                            public void onResponse(Integer response) {
                                onBuyComplete(response);
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                onBuyComplete(-1);
                            }
                        }
                    ),
                    timeout,
                    retrys
                );
            }
        }
    }

    public void onBuyComplete(int code) {
        // Cleared first so that back navigation and a new buy attempt work again, whatever the
        // result.
        m_BuyRequest = null;

        setProgress(false);

        // Only status 200 counts as success; any other code, including the -1 from errors, shows
        // the failure message and leaves the panel open.
        if(code == 200) {
            setStatus("Succeeded", 0xffffffff);
            // Refresh Orders
            TicketsOrders.getInstance().refresh();

            ContentPanelStack stack = getContentPanelStack();
            if(stack != null) {
                // If a TicketsHomePanel is on the stack, it is told through ticketBought, and the
                // method returns without calling the listener or closing a popup.
                for(int i = 0; i < stack.getPanelCount(); i++) {
                    ContentPanel panel = stack.getPanel(i);
                    if(panel instanceof TicketsHomePanel) {
                        ((TicketsHomePanel) panel).ticketBought();
                        return;
                    }
                }
            }

            // With no listener the method only closes a popup. The default Listener instead pops
            // this panel.
            if(m_Listener != null) {
                m_Listener.onComplete(this);
            } else {
                closePopupPanel();
            }
        } else {
            setStatus("The purchase cannot be completed at this time.", 0xffff0000);
        }
    }

    // Request
    public static class Request extends OAuthJsonRequest<Integer> {
        public Request(String url, String json, OAuth oAuth, Response.Listener<Integer> listener, Response.ErrorListener errorListener) {
            super(Method.POST, url, json, oAuth, listener, errorListener);
        }

        @Override
        protected Response<Integer> parseNetworkResponse(NetworkResponse response) {
            return Response.success(response.statusCode, HttpHeaderParser.parseCacheHeaders(response));
        }
    }

    //
    // Listener
    //
    public static class Listener {
        protected void onComplete(TicketPurchaseDetailPanel purchaseDetailPanel) {
            purchaseDetailPanel.popContentPanel();
        }
    }

    //
    // CC Verification Logic
    //
    private void checkCCProtection() {
        // A stored password takes precedence over a PIN; with neither stored, the order is placed
        // at once.
        if(Settings.getInstance().getUserCCPassword() != null) {
            showCCProtectionMessage(false);
        } else if(Settings.getInstance().getUserCCPin() != null) {
            showCCProtectionMessage(true);
        } else {
            buy();
        }
    }

    private void showCCProtectionMessage(final boolean isPin){
        final AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
        // Format has no arguments, so it yields the literal title.
        String title = String.format("Purchase Protection");
        alert.setTitle(title);

        // Get user input
        final EditText input = new EditText(getContext());

        // Displays the proper edit text for pin/password
        if(!isPin) {
            alert.setMessage("Please enter your password. If you forgot your password, you will need to re-enter your Credit Card details.");
            input.setInputType(InputType.TYPE_CLASS_TEXT);
        } else {
            alert.setMessage("Please enter your 4 digit PIN code. If you forgot your PIN code, you will need to re-enter your Credit Card details.");
            input.setInputType(InputType.TYPE_CLASS_NUMBER);
        }
        alert.setView(input);

        // The input is checked against both the stored password and the PIN, whichever dialog is
        // showing. Empty input never matches. A mismatch reopens the same dialog, so the user
        // retries until a match or Cancel.
        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                Editable value = input.getText();
                String str = value.toString();
                String ccPassword = Settings.getInstance().getUserCCPassword();
                String ccPin = Settings.getInstance().getUserCCPin();
                if (str.length() > 0 && ccPassword != null && ccPassword.equals(str)) {
                    buy();
                } else if(str.length() > 0 && ccPin != null && ccPin.equals(str)){
                    buy();
                } else {
                    showCCProtectionMessage(isPin);
                }
            }
        });

        // Cancel only dismisses the dialog; no order is placed.
        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                //Purchase cancelled
            }
        });

        alert.show();
    }


    //
    // Accept Panel Callbacks
    //
    protected void showAccept() {
        // Dispatches on the accept panel's result. Existing, SignIn and Create each have their own
        // path, and any other result is treated as a cancel.
        showPopupPanel(new TicketsAcceptTransferPanel(getContext(), m_TicketType, TicketsAcceptTransferPanel.PanelType.Purchase,  new TicketsAcceptTransferPanel.Listener() {
            @Override
            protected void onComplete(TicketsAcceptTransferPanel authPanel) {
                int result = authPanel.getResult();
                switch(result) {
                    case TicketsAcceptTransferPanel.Result.Existing:
                        doAccept();
                        break;
                    case TicketsAcceptTransferPanel.Result.SignIn:
                        doAcceptSignIn();
                        break;
                    case TicketsAcceptTransferPanel.Result.Create:
                        doAcceptCreate();
                        break;
                    default:
                        doAcceptCancel();
                        break;
                }
            }
        }));
    }

    protected void doAcceptSignIn() {
        // Replaces the accept popup with an auth panel created with -1; doAcceptCreate passes 1
        // instead. When auth completes with an email known, doAccept only closes the popup and
        // buy() is not called. A later buy tap then takes the password/PIN route, because
        // getTMUserEmail is now non-null.
        replacePopupPanel(new TicketsAuthPanel(getContext(), -1, new TicketsAuthPanel.Listener() {
            protected void onCancel(TicketsAuthPanel authPanel) {
                closePopupPanel();
            }

            protected void onComplete(TicketsAuthPanel authPanel) {
                String authEmail = Tickets.getInstance().getTMUserEmail();
                if(authEmail != null) {
                    doAccept();
                } else {
                    closePopupPanel();
                }
            }
        }));
    }

    protected void doAcceptCreate() {
        replacePopupPanel(new TicketsAuthPanel(getContext(), 1, new TicketsAuthPanel.Listener() {
            protected void onCancel(TicketsAuthPanel authPanel) {
                closePopupPanel();
            }

            protected void onComplete(TicketsAuthPanel authPanel) {
                String authEmail = Tickets.getInstance().getTMUserEmail();
                if(authEmail != null) {
                    doAccept();
                } else {
                    closePopupPanel();
                }
            }
        }));
    }

    protected void doAcceptCancel() {
        closePopupPanel();
    }

    /**
     * Closes the popup without placing an order.
     */
    protected void doAccept() {
        closePopupPanel();
    }

    // Update
    private void updateCreditCardContent() {
        // The card's toString becomes the row text. The buy button is enabled only while a card
        // exists.
        User.CreditCard creditCard = User.getInstance().getCreditCard();
        if(creditCard != null) {
            m_PaymentMethodView.update(creditCard.toString());
            m_ButtonBuy.setButtonEnabled(true);
        } else {
            m_PaymentMethodView.update("Add Credit Card");
            m_ButtonBuy.setButtonEnabled(false);
        }
    }

    public boolean onBackPressed() {
        // Consumes back while an order is pending; otherwise defers to the base panel.
        return isBuying() ? true : super.onBackPressed();
    }
}
