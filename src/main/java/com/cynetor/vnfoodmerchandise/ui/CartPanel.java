/*
 * Drives a checkout screen that lists the cart's products and fees, collects contact and payment
 * details, and sends the order to the stadium API through Volley. Before the create-order view is
 * built, two independent chains must finish: account info followed by a server-computed order
 * total, and an Android Pay readiness check through GoogleApiClient and Braintree. Each chain sets
 * one flag, and buildCreateOrderContent renders nothing until both are set. Placing an order runs
 * postOrder, then preOrderValidate, requestOrder and didPostOrder. When an existing order is
 * passed in, those loads are skipped and a PUT of the cart replaces them. Nested classes supply
 * the request types, which turn network errors into ordinary responses, the Total parsed from
 * JSON, and the row views that share ListItemView's updateCart and updateSeat hooks.
 */
package com.cynetor.vnfoodmerchandise.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.braintreepayments.api.Braintree;
import com.braintreepayments.api.exceptions.ErrorWithResponse;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.BooleanResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wallet.LineItem;
import com.google.android.gms.wallet.MaskedWallet;
import com.google.android.gms.wallet.Wallet;
import com.google.android.gms.wallet.WalletConstants;
import com.google.android.gms.wallet.fragment.WalletFragment;
import com.google.android.gms.wallet.fragment.WalletFragmentInitParams;
import com.google.android.gms.wallet.fragment.WalletFragmentMode;
import com.google.android.gms.wallet.fragment.WalletFragmentOptions;
import com.cynetor.vncore.data.Analytics;
import com.cynetor.vncore.data.Configs;
import com.cynetor.vncore.data.Environments;
import com.cynetor.vncore.data.Settings;
import com.cynetor.vncore.data.Tracker;
import com.cynetor.vncore.data.User;
import com.cynetor.vncore.data.http.Http;
import com.cynetor.vncore.data.http.OAuth;
import com.cynetor.vncore.data.http.OAuthJsonRequest;
import com.cynetor.vncore.data.http.Requests;
import com.cynetor.vncore.data.stadium.Cart;
import com.cynetor.vncore.data.stadium.Order;
import com.cynetor.vncore.data.stadium.Product;
import com.cynetor.vncore.data.stadium.ProductInfo;
import com.cynetor.vncore.data.stadium.Seat;
import com.cynetor.vncore.data.stadium.Stadium;
import com.cynetor.vncore.data.stadium.Stand;
import com.cynetor.vncore.ui.controls.ButtonControl;
import com.cynetor.vncore.ui.core.BaseView;
import com.cynetor.vncore.ui.core.ContentPanel;
import com.cynetor.vncore.ui.panels.CreditCardPanel;
import com.cynetor.vncore.utils.Drawables;
import com.cynetor.vncore.utils.Screen;
import com.cynetor.vncore.utils.Utils;
import com.cynetor.vncore.utils.CyneTorLog;
import com.cynetor.vncore.utils.Font;
import com.cynetor.vnfoodmerchandise.FBMerch;
import com.cynetor.vnfoodmerchandise.FBMerchService;
import com.cynetor.vnfoodmerchandise.R;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The panel registers itself as both GoogleApiClient callback interfaces, so connection results
 * come back to onConnected and onConnectionFailed below, which continue the Android Pay check.
 */
public class CartPanel extends ContentPanel implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    /**
     * The cart is shared by every row view, the wallet cart builder and the request bodies, and it
     * is read live each time rather than copied. Its listener is attached in activate and removed
     * in deactivate.
     */
    protected Cart m_Cart = null;

    protected ScrollView m_ContentScrollView;
    protected LinearLayout m_ContentLayoutView;

    protected ProgressBar m_ProgressBar;
    /**
     * Set only by buildCreateOrderContent, and nulled at the start of each rebuild, so the cart
     * and card listeners skip the button update while no create view exists.
     */
    protected CreateActionView m_CompleteOrderView;
    /**
     * Assigned only in update mode by buildUpdateOrderContent. updateOrder and didUpdateOrder
     * toggle its button and progress indicator.
     */
    protected ActionView updateOrderView;

    /**
     * Holds cents. It comes either from the total.json response through Total.formJson, or, in
     * update mode, from the existing order's price multiplied by 100.
     */
    protected Total mTotalAmount;

    /**
     * A non-null value switches the panel into update mode in activate and supplies the order UUID
     * for the PUT URL.
     */
    private Order updateOrder;
    /**
     * A non-null value means an order POST is in flight, and requestOrder returns early while it
     * is set. didPostOrder clears it.
     */
    protected OrderRequest m_OrderRequest = null;
    protected OrderUpdateRequest orderUpdateRequest = null;
    protected OrderTaxRequest m_OrdersTotalRequest = null;
    /**
     * Uses the OrderTaxRequest type for a plain GET, so a failed call delivers a null JSONObject
     * to didAccountInfo instead of calling an error listener.
     */
    protected OrderTaxRequest accountInfoRequest;
    /**
     * The raw account response, possibly null. addUserAccountAttributes reads it when building the
     * order and total bodies.
     */
    protected JSONObject accountInfo;
    /**
     * Replaced on every rebuild of the create view. requestOrder and preOrderValidate read the
     * typed email from it, so it must exist before an order is posted.
     */
    protected InfoListItemView infoView;
    protected InfoListItemView.InfoEntryView cardInfoView;

    protected Listener m_Listener = null;

    /**
     * Set to true by the credit card click listener. No other code here reads or changes it.
     */
    protected boolean m_PayingWithCC = true;

    /**
     * The recommendation request and its id list are logged against a successful order in
     * didPostOrder only when both are present and the list is non-empty.
     */
    private String m_recommendedRequest;
    private List m_RecomendedIds;

    /**
     * Becomes true only after isReadyToPay succeeds. createAndroidPayFragment and
     * addAndroidPayFragment both check it.
     */
    private boolean canUseAndroidPay;
    /**
     * The last Android Pay payment array. generateWalletCart compares its android_pay amount with
     * the cart total to decide whether to itemize.
     */
    private Payment[] androidPayPayment;
    /**
     * Set in the Braintree setup callback and nulled in deactivate. createMaskedWalletRequest and
     * the full-wallet result handler dereference it.
     */
    private Braintree braintree;
    protected LinearLayout walletFragmentContainer;
    protected WalletFragment walletFragment;
    private GoogleApiClient mGoogleApiClient;
    /**
     * Email taken from the confirmed masked wallet. requestOrder uses it when the email field is
     * empty.
     */
    private String orderEmail;
    /**
     * Read by updateOrderTotal as a fallback email source.
     */
    private MaskedWallet maskedWallet;
    private Http.JsonRequest braintreeTokenRequest;

    /**
     * androidPayChecked and accountDataLoaded are the two gates tested by isDataLoaded. Every
     * ending of each load chain sets its flag before calling buildCreateOrderContent.
     */
    private boolean androidPayChecked;
    private boolean accountDataLoaded;
    /**
     * Request codes passed to the wallet fragment and to loadFullWallet. onActivityResult matches
     * them to route masked-wallet and full-wallet results.
     */
    private final int ANDROID_PAY_MASKED_WALLET_REQUEST = 100;
    private final int ANDROID_PAY_FULL_WALLET_REQUEST = 101;



    /**
     * Shared base constructor. It creates the header and a scroll view wrapping a vertical
     * LinearLayout that every later build step clears and refills.
     */
    private CartPanel(Context context) {
        super(context);
        //add header bar
        m_HeaderBar = HeaderBar.create(this, "");

        //add scroll view for content
        m_ContentScrollView = new ScrollView(getContext());
        m_ContentLayoutView = new LinearLayout(getContext());

        // Full width and wrap-content height let the inner layout grow past the screen, so the
        // ScrollView has something to scroll.
        LinearLayout.LayoutParams scrollLP = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        m_ContentLayoutView.setLayoutParams(scrollLP);

        m_ContentLayoutView.setOrientation(LinearLayout.VERTICAL);

        // Only the bottom gets padding, scaled by Screen's vertical density helper, so the last
        // row is not flush with the edge.
        int padLeft = Screen.ddpX(0);
        int padTop = Screen.ddpY(0);
        int padRight = Screen.ddpX(0);
        int padBottom = Screen.ddpY(10);

        m_ContentLayoutView.setPadding(padLeft, padTop, padRight, padBottom);

        m_ContentLayoutView.setBackgroundColor(m_BackgroundColor);
        //add layout view to scroll view
        m_ContentScrollView.addView(m_ContentLayoutView);

        // The scroll view is the panel's own child. The header and any progress bar are positioned
        // manually in doLayout.
        addView(m_ContentScrollView);
    }

    /**
     * Convenience constructor with no recommendation data, so didPostOrder never logs a
     * recommendation for panels built this way.
     */
    public CartPanel(Context context, Cart cart, Order updateOrder, Listener listener) {
        this(context, cart, updateOrder, null, null, listener);
    }

    /**
     * Main constructor. It stores the cart, the optional order to update and the recommendation
     * data, and shows a waiting label that stays until activate's chain rebuilds the content.
     */
    public CartPanel(Context context, Cart cart, Order updateOrder, List ids, String request, Listener listener) {
        this(context);

        m_Cart = cart;
        this.updateOrder = updateOrder;

        String headerName = "Checkout";
        ((ContentPanel.WidgetHeaderBar) m_HeaderBar).getTitleView().setText(headerName);
        // A 25-unit gray spacer above the waiting label. removeAllViews discards both once real
        // content is built.
        View spaceTmp = new SpacingListItemView(getContext(), 25);
        m_ContentLayoutView.addView(spaceTmp);
        //show please wait until the charges are loaded
        Utils.Label.create(m_ContentLayoutView, "Please wait...", 18, 0xFF7F7F7F, Font.Style.Book, Gravity.CENTER);

        setListener(listener);
        m_RecomendedIds = ids;
        m_recommendedRequest = request;
        CyneTorLog.d("CartPanel", "CartPanel with Recommendations ids" + m_RecomendedIds + "  request: " + m_recommendedRequest);
    }

    /**
     * Attaches the cart, seat and credit card listeners, which deactivate removes again, and then
     * starts either update mode or the two create-mode loads.
     */
    @Override
    public void activate() {
        super.activate();

        m_Cart.addListener(m_CartListener);
        Stadium.getInstance().addListener(m_StadiumListener);
        User.getInstance().addListener(m_UserListener);

        // Editing an existing order skips the total and Android Pay loads and builds the update
        // view at once, its total row showing the order's own total.
        if(updateOrder != null) {
            mTotalAmount = new Total();
            // The order price is converted to cents and rounded. For example, 12.5 becomes 1250,
            // which the total row later divides back into 12.50.
            mTotalAmount.setTotalAmount(Math.round(updateOrder.getTotalPrice() * 100));
            buildUpdateOrderContent();
        } else {
            loadData();
        }
    }

    /**
     * Cancels every pending load request and nulls it so no callback rebuilds a detached panel. It
     * also detaches the wallet fragment, drops the Google client connection and forgets the
     * Braintree instance. The order POST held in m_OrderRequest is not cancelled here, so its
     * response still reaches didPostOrder.
     */
    @Override
    public void deactivate() {
        super.deactivate();

        if(m_OrdersTotalRequest != null) {
            m_OrdersTotalRequest.cancel();
            m_OrdersTotalRequest = null;
        }
        if(accountInfoRequest != null) {
            accountInfoRequest.cancel();
            accountInfoRequest = null;
        }

        if(orderUpdateRequest != null) {
            orderUpdateRequest.cancel();
            orderUpdateRequest = null;
        }

        if(braintreeTokenRequest != null) {
            braintreeTokenRequest.cancel();
            braintreeTokenRequest = null;
        }
        if (walletFragment != null) {
            try {
                Activity activity = getActivity();
                // The fragment lives in the activity's FragmentManager, not in this view tree, so
                // it has to be removed explicitly. Any exception from the activity lookup or the
                // commit is only printed.
                activity.getFragmentManager().beginTransaction().remove(walletFragment).commit();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        m_Cart.removeListener(m_CartListener);
        Stadium.getInstance().removeListener(m_StadiumListener);
        User.getInstance().removeListener(m_UserListener);

        if (mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
        }

        braintree = null;
    }

    /**
     * Starts both chains side by side. Account info leads to the total and sets accountDataLoaded.
     * The Android Pay check sets androidPayChecked. Their completion order does not matter because
     * the build waits for both.
     */
    protected void loadData() {
        loadAccountInfo();
        checkAndroidPayStatus();
    }

    protected boolean isDataLoaded() {
        return accountDataLoaded && androidPayChecked;
    }

    @Override
    protected void doLayout(int contentWidth, int contentHeight) {
        int x = 0;
        int y = 0;
        int w = contentWidth;
        int h = contentHeight;

        //measure header
        int hh = Screen.ddpY(m_HeaderBar.m_ContentHeight);

        //layout header
        m_HeaderBar.layout(x, y, x + w, y + hh);

        //shift scroll container under header
        y += hh;

        //reduce height
        h = Math.max(h - hh, 0);

        //layout scroll view
        m_ContentLayoutView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), 0);
        // A height spec of 0 is UNSPECIFIED, so the content measures to its natural height and the
        // ScrollView can scroll it.
        m_ContentLayoutView.layout(0, 0, w, m_ContentLayoutView.getMeasuredHeight());
        m_ContentScrollView.layout(x, y, x + w, y + h);

        if (m_ProgressBar != null) {
            m_ProgressBar.measure(0, 0);
            int pw = m_ProgressBar.getMeasuredWidth();
            int ph = m_ProgressBar.getMeasuredHeight();
            int px = x + (w - pw) / 2;
            // Uses the full contentHeight offset by the header, not the reduced h. With 800 px
            // content, a 50 px header and a 40 px bar, py = 50 + 380 = 430.
            int py = y + (contentHeight - ph) / 2;
            m_ProgressBar.layout(px, py, px + pw, py + ph);
        }
    }

    /**
     * Adds or removes a single large spinner. Repeated calls with the same value do nothing, so
     * callers may toggle it freely.
     */
    public void setProgress(boolean progress) {
        if (progress && m_ProgressBar == null) {
            addView(m_ProgressBar = new ProgressBar(getContext(), null, android.R.attr.progressBarStyle));
            doLayout();
        } else if (!progress && m_ProgressBar != null) {
            removeView(m_ProgressBar);
            m_ProgressBar = null;
        }
    }

    public Listener getListener() {
        return m_Listener;
    }

    public void setListener(Listener listener) {
        m_Listener = listener;
    }

    /**
     * A seat change only refreshes rows that show a seat, through updateSeatContent. The list is
     * not rebuilt.
     */
    Stadium.Listener m_StadiumListener = new Stadium.Listener() {
        @Override
        public void onSeatChanged() {
            updateSeatContent();
        }
    };

    /**
     * A credit card change refreshes the payment entry text and the enabled state of the buy
     * button.
     */
    User.Listener m_UserListener = new User.Listener() {
        @Override
        public void onCreditCardChanged() {
            updateCreditCardContent();
        }
    };

    /**
     * Rebuilds the whole create-order list from scratch. It is called at the end of each load path
     * and returns silently until both flags are set. Each call after that rebuilds again, so the
     * email field is refilled from saved settings and any unsaved typing is dropped. Row order is
     * products, delivery fee, total, info entries, payment section, buy button and notes.
     */
    protected void buildCreateOrderContent() {
        if (!isDataLoaded()) {
            return;
        }

        m_ContentLayoutView.removeAllViews();
        m_CompleteOrderView = null;

        for (Product product : m_Cart.getProducts()) {
            m_ContentLayoutView.addView(new ProductListItemView(getContext(), m_Cart, product));
        }

        // getMenu() is dereferenced here without a null check. The same value also selects which
        // info entries InfoListItemView shows.
        int vendorType = m_Cart.getMenu().getServiceType();

        Product product = m_Cart.getServiceFeeProduct();
        // The fee row appears only when a service fee product exists with a positive price. A zero
        // fee is hidden here, although generateWalletCart still itemizes it.
        if(product != null && product.getPrice() > 0) {
            m_ContentLayoutView.addView(new DeliveryFeeListItemView(getContext(), m_Cart));
        }
        m_ContentLayoutView.addView(new OrderTotalListItemView(getContext(), m_Cart, mTotalAmount));
        m_ContentLayoutView.addView(new SplitterListItemView(getContext()));
        m_ContentLayoutView.addView(new SpacingListItemView(getContext(), 10));
        // infoView is reassigned here. preOrderValidate and requestOrder read the email from
        // whichever instance was built last.
        m_ContentLayoutView.addView(infoView = new InfoListItemView(getContext(), vendorType, m_Cart, m_InfoViewClickListener));
        m_ContentLayoutView.addView(new SpacingListItemView(getContext(), 10));

        int usageType = 0;
        if (m_Cart.getMenu() != null) {
            usageType = m_Cart.getMenu().getUsageType();
        }

        // When the menu's usage type equals 2, a taxes note is added. With no menu the type stays
        // 0 and no note is added.
        if(usageType == 2) {
            Utils.Label.create(m_ContentLayoutView, "Taxes may apply", 18, 0xFF7F7F7F, Font.Style.Book, Gravity.CENTER);
            m_ContentLayoutView.addView(new SpacingListItemView(getContext(), 10));
        }

        TextView label = Utils.Label.create(m_ContentLayoutView, "Payment method", 15, 0xFF7F7F7F, Font.Style.Book, true);
        label.setPadding(Screen.ddpX(10), 0, Screen.ddpX(10), 0);
        // Inserts the wallet buy button and an "or" label above the card entry, but only when
        // Braintree setup created the container. Otherwise nothing is added.
        addAndroidPayFragment();

        LinearLayout containerView = new LinearLayout(getContext());
        containerView.setPadding(Screen.ddpX(10), 0, Screen.ddpX(10), 0);
        // Tagged as PaymentMethod, so a tap on its background pane reaches m_InfoViewClickListener
        // and opens the credit card panel.
        containerView.addView(cardInfoView = new InfoListItemView.InfoEntryView(getContext(), InfoListItemView.Tag.PaymentMethod, "", "", m_InfoViewClickListener));

        User.CreditCard creditCard = User.getInstance().getCreditCard();
        cardInfoView.update("", creditCard != null ? creditCard.toString() : "Add Credit Card");
        m_ContentLayoutView.addView(containerView);
        m_ContentLayoutView.addView(new SpacingListItemView(getContext(), 3));
        ButtonControl buyCrCardButton = new ButtonControl(getContext(), "Buy with Credit Card", Color.WHITE, null);
        // Fixed content height of the buy button. ActionView.onMeasure then caps it at 60 scaled
        // units.
        buyCrCardButton.m_ContentH = 48;

        // Kept in m_CompleteOrderView so cart and card changes can re-run its enable check without
        // a rebuild.
        m_ContentLayoutView.addView(m_CompleteOrderView = new CreateActionView(getContext(), m_Cart, buyCrCardButton, m_CompleteOrderClickListener));
        m_ContentLayoutView.addView(new SpacingListItemView(getContext(), 10));
        m_ContentLayoutView.addView(new SecureCheckoutView(getContext()));

        // Vendor type 1 adds a note that the card is only authorized at order time.
        if(vendorType == 1) {
            String infoTxt = "Your card will be authorized, but not charged until you pickup your order. Orders not picked up will be cancelled at end of the event without charge.";
            TextView infoSecureLbl = Utils.Label.create(m_ContentLayoutView, infoTxt, 18, 0xFF595959, Font.Style.Book, Gravity.CENTER, true);
            infoSecureLbl.setPadding(Screen.ddpX(10), 0, Screen.ddpX(10), 0);
        }
        m_ContentLayoutView.addView(new SpacingListItemView(getContext(), 10));

        doLayout();
    }

    /**
     * Update mode shows only product rows, the fee row, the total from the existing order and an
     * Update button. There are no email or payment entries, since the PUT body carries neither.
     */
    private void buildUpdateOrderContent() {
        m_ContentLayoutView.removeAllViews();
        m_CompleteOrderView = null;

        for (Product product : m_Cart.getProducts()) {
            m_ContentLayoutView.addView(new ProductListItemView(getContext(), m_Cart, product));
        }

        Product product = m_Cart.getServiceFeeProduct();
        if(product != null && product.getPrice() > 0) {
            m_ContentLayoutView.addView(new DeliveryFeeListItemView(getContext(), m_Cart));
        }

        m_ContentLayoutView.addView(new OrderTotalListItemView(getContext(), m_Cart, mTotalAmount));
        m_ContentLayoutView.addView(new SpacingListItemView(getContext(), 10));


        ButtonControl updateCrCardButton = new ButtonControl(getContext(), "Update Order", Color.WHITE, null);
        m_ContentLayoutView.addView(updateOrderView = new ActionView(getContext(), m_Cart, updateCrCardButton, m_UpdateOrderClickListener));

        doLayout();
    }

    /**
     * Walks the direct children and calls updateCart on each ListItemView. Labels, containers and
     * action views are skipped, so the buy button is refreshed separately below.
     */
    protected void updateCartContent() {
        int childCount = m_ContentLayoutView.getChildCount();
        View child;
        for(int i = 0; i < childCount; i++) {
            child = m_ContentLayoutView.getChildAt(i);
            ListItemView listItem = child instanceof ListItemView ? (ListItemView) child : null;
            if (listItem != null) {
                listItem.updateCart();
            }
        }

        if (m_CompleteOrderView != null) {
            m_CompleteOrderView.update();
        }
    }

    /**
     * Same walk as updateCartContent, but only InfoListItemView overrides the seat hook, so only
     * the deliver-to entry changes.
     */
    protected void updateSeatContent() {
        int childCount = m_ContentLayoutView.getChildCount();
        View child;
        for(int i = 0; i < childCount; i++) {
            child = m_ContentLayoutView.getChildAt(i);
            ListItemView listItem = child instanceof ListItemView ? (ListItemView) child : null;
            if (listItem != null) {
                listItem.updateSeat();
            }
        }
    }

    /**
     * Refreshes the card summary text, falling back to the add-card prompt, and re-checks the buy
     * button. Both fields are null until the create view exists, so calls arriving earlier do
     * nothing.
     */
    protected void updateCreditCardContent() {
        if (cardInfoView != null) {
            User.CreditCard creditCard = User.getInstance().getCreditCard();
            cardInfoView.update("", creditCard != null ? creditCard.toString() : "Add Credit Card");
        }

        if (m_CompleteOrderView != null) {
            m_CompleteOrderView.update();
        }
    }

    /**
     * Dispatches on the Tag constant that InfoEntryView.create puts on each background pane. Only
     * PaymentMethod reacts; taps on the Email and DeliverTo panes fall through the switch.
     */
    protected View.OnClickListener m_InfoViewClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Unboxes the Integer tag, which throws if a view without a tag used this listener.
            int tag = (int)v.getTag();
            switch (tag) {
                case InfoListItemView.Tag.PaymentMethod:
                    // Opens the card entry panel as a popup. On completion the card summary is
                    // refreshed before the popup closes.
                    m_ContentStack.showPopupPanel(new CreditCardPanel(getContext(), new CreditCardPanel.Listener() {
                        @Override
                        protected void onComplete(CreditCardPanel ccPanel) {

                            updateCreditCardContent();
                            ccPanel.closePanel();
                        }
                    }));
                    break;
            }
        }
    };

    /**
     * Requires a saved card and at least one item. A saved password takes priority, then a PIN;
     * either one routes through the confirmation dialog. With neither, a single credit_card
     * payment for the cart total in cents is posted directly.
     */
    protected View.OnClickListener m_CompleteOrderClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            m_PayingWithCC = true;

            boolean validPayments = (User.getInstance().getCreditCard() != null);
            boolean validOrder = (m_Cart.getTotalQuantity() > 0);

            if (validPayments && validOrder) {
                if(Settings.getInstance().getUserCCPassword() != null) {
                    // Bring up pin panel
                    checkCCPasswordPanel();
                } else if (Settings.getInstance().getUserCCPin() != null) {
                    checkCCPasswordPanel();
                } else {
                    Payment[] payment = new Payment[]{new Payment("credit_card", m_Cart.getTotalPriceInCents())};
                    postOrder(payment);
                }
            }
        }
    };

    protected View.OnClickListener m_UpdateOrderClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            updateOrder();
        }
    };

    /**
     * Asks for the saved password, or else the PIN, before posting. An empty or wrong entry
     * re-opens the same dialog, so it repeats until a match or Cancel.
     */
    protected void checkCCPasswordPanel()
    {
        AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
        String title = String.format("Order Protection");
        alert.setTitle(title);

        final EditText input = new EditText(getContext());

        // Text input is used in password mode and numeric input in PIN mode.
        if(Settings.getInstance().getUserCCPassword() != null) {
            alert.setMessage("Please enter your password. If you forgot your password, you will need to re-enter your Credit Card details.");
            input.setInputType(InputType.TYPE_CLASS_TEXT);
        } else {
            alert.setMessage("Please enter your 4 digit PIN code. If you forgot your PIN code, you will need to re-enter your Credit Card details.");
            input.setInputType(InputType.TYPE_CLASS_NUMBER);
        }
        alert.setView(input);

        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                Utils.Keyboard.hide(input);


                Editable value = input.getText();
                String str = value.toString();

                // The password is compared first and the PIN second. When both are stored, input
                // matching either one passes and posts the same credit card payment.
                if(str.length() > 0 && Settings.getInstance().getUserCCPassword() != null && Settings.getInstance().getUserCCPassword().compareTo(str) == 0) {
                    Payment[] payment = new Payment[]{new Payment("credit_card", m_Cart.getTotalPriceInCents())};
                    postOrder(payment);
                } else if (str.length() > 0 && Settings.getInstance().getUserCCPin() != null && Settings.getInstance().getUserCCPin().compareTo(str) == 0) {
                    Payment[] payment = new Payment[]{new Payment("credit_card", m_Cart.getTotalPriceInCents())};
                    postOrder(payment);
                } else {
                    checkCCPasswordPanel();
                }
            }
        });

        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                Utils.Keyboard.hide(input);
            }
        });

        alert.show();
    }

    /**
     * Android Pay is attempted only when the remote config allows it. connect() is asynchronous
     * and continues in onConnected or onConnectionFailed. If the config disallows it, the flag is
     * set and the build runs at once.
     */
    private void checkAndroidPayStatus() {
        boolean canPay = false;
        Configs.Config config = Configs.getInstance().getConfig();
        if (config != null) {
            canPay = config.isCanAndroidPay();
        }

        if (canPay) {
            // Both the client and the wallet fragment use the production wallet environment with
            // the light theme.
            int androidPayEnv = WalletConstants.ENVIRONMENT_PRODUCTION;
            mGoogleApiClient = new GoogleApiClient.Builder(getContext())
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(Wallet.API, new Wallet.WalletOptions.Builder()
                            .setEnvironment(androidPayEnv)
                            .setTheme(WalletConstants.THEME_LIGHT)
                            .build())
                    .build();
            mGoogleApiClient.connect();
        } else {
            canUseAndroidPay = false;
            androidPayChecked = true;
            buildCreateOrderContent();
        }
    }

    /**
     * Any earlier token request is cancelled first so only one response is acted on. Without an
     * auth provider or user UUID the check simply ends. canUseAndroidPay stays as set, but no
     * wallet container exists, so addAndroidPayFragment adds nothing.
     */
    private void requestBraintreeClientToken() {
        if(braintreeTokenRequest != null) {
            braintreeTokenRequest.cancel();
            braintreeTokenRequest = null;
        }

        User user = User.getInstance();
        if(user.getUserAuthProvider() == null || user.getUserUUID() == null) {
            androidPayChecked = true;
            buildCreateOrderContent();
            return;
        }

        Environments.Environment environment = Environments.getInstance().getEnvironment();
        // The host from the environment is followed by the user's UUID, for example a host ending
        // in "/" plus "api/users/<uuid>/payment_methods/braintree_client_token.json".
        String url = String.format("%sapi/users/%s/payment_methods/braintree_client_token.json", environment.getSecureUserHost(), user.getUserUUID());

        braintreeTokenRequest = new Http.JsonRequest(url, Request.Method.GET, user.getUserAuthProvider(), new Response.Listener<Http.ObjectQueryResponse>() {
            @Override
            public void onResponse(Http.ObjectQueryResponse response) {
                didRequestClientToken(response);
            }
        });

        Requests.getInstance().getQueue().add(braintreeTokenRequest);
    }

    /**
     * optString returns an empty string rather than null for a missing key, so clientToken is null
     * only when the response or its object is null. An empty token still goes on to setup.
     */
    private void didRequestClientToken(Http.ObjectQueryResponse response) {
        braintreeTokenRequest = null;
        String clientToken = null;
        if(response != null && response.getObject() != null) {
            JSONObject json = response.getObject();
            clientToken = json.optString("braintree_client_token");
        }
        if(clientToken != null) {
            setupBraintree(clientToken);
        } else {
            androidPayChecked = true;
            buildCreateOrderContent();
            String reason = "Cannot get client token from the server.";
            reportAndroidPayProblem(ConnectionResult.UNKNOWN, reason);
        }
    }

    /**
     * Braintree.setup runs asynchronously with the hosting activity. On success it stores the
     * instance, registers the nonce and error listeners, and creates and initializes the wallet
     * fragment before rebuilding. On failure it reports and rebuilds without Android Pay. Both
     * branches set androidPayChecked.
     */
    private void setupBraintree(String clientToken) {
        Activity activity = getActivity();
        Braintree.setup(activity, clientToken, new Braintree.BraintreeSetupFinishedListener() {
            @Override
            public void onBraintreeSetupFinished(boolean setupSuccessful, Braintree braintree, String errorMessage, Exception exception) {
                if(setupSuccessful == true) {
                    CartPanel.this.braintree = braintree;
                    braintree.addListener(new Braintree.PaymentMethodNonceListener() {
                        @Override
                        public void onPaymentMethodNonce(String paymentMethodNonce) {
                            if (paymentMethodNonce != null) {
                                // A nonce arrives after a successful full-wallet result. The whole
                                // cart total in cents is paid with one android_pay payment.
                                androidPayPayment = new Payment[]{new Payment("android_pay", m_Cart.getTotalPriceInCents())};
                                requestOrder(androidPayPayment, paymentMethodNonce, null, null, null);
                            } else {
                                String reason = "Payment method nonce is null";
                                reportAndroidPayProblem(ConnectionResult.UNKNOWN, reason);
                            }
                        }
                    });

                    // Both error kinds from Braintree produce the same alert, which also clears
                    // the progress state.
                    braintree.addListener(new Braintree.ErrorListener() {
                        @Override
                        public void onUnrecoverableError(Throwable throwable) {
                            String reason = String.format("Braintree Unrecoverable Error:%s", throwable != null ? throwable.getMessage() : "");
                            reportAndroidPayProblem(ConnectionResult.UNKNOWN, reason);
                        }

                        @Override
                        public void onRecoverableError(ErrorWithResponse error) {
                            String reason = String.format("Braintree Recoverable Error:%s", error != null ? error.getMessage() : "");
                            reportAndroidPayProblem(ConnectionResult.UNKNOWN, reason);
                        }
                    });

                    // The fragment must exist before initialize, and createMaskedWalletRequest
                    // needs the braintree field assigned just above for its tokenization
                    // parameters.
                    createAndroidPayFragment();
                    if (walletFragment != null) {
                        com.google.android.gms.wallet.MaskedWalletRequest request = createMaskedWalletRequest();
                        WalletFragmentInitParams.Builder startParamsBuilder = WalletFragmentInitParams.newBuilder()
                                .setMaskedWalletRequest(request)
                                .setMaskedWalletRequestCode(ANDROID_PAY_MASKED_WALLET_REQUEST);
                        walletFragment.initialize(startParamsBuilder.build());
                    }
                    androidPayChecked = true;
                    buildCreateOrderContent();
                } else {
                    String reason = "Braintree setup is unsuccessful.";
                    reportAndroidPayProblem(ConnectionResult.UNKNOWN, reason);
                    androidPayChecked = true;
                    buildCreateOrderContent();
                }
            }
        });
    }

    /**
     * The merchant name is the stand's name, or a fixed fallback. Currency and estimated total
     * come from the wallet cart, so this depends on generateWalletCart returning a cart.
     */
    private com.google.android.gms.wallet.MaskedWalletRequest createMaskedWalletRequest() {
        com.google.android.gms.wallet.Cart walletCart = generateWalletCart();
        com.google.android.gms.wallet.MaskedWalletRequest.Builder maskedWalletRequest = com.google.android.gms.wallet.MaskedWalletRequest.newBuilder();
        String merchantName = (m_Cart.getStand() != null && m_Cart.getStand().getName() != null) ? m_Cart.getStand().getName() : "Merchant name";
        maskedWalletRequest.setMerchantName(merchantName)
                .setCurrencyCode(walletCart.getCurrencyCode())
                .setCart(walletCart)
                .setPaymentMethodTokenizationParameters(braintree.getAndroidPayTokenizationParameters())
                .setEstimatedTotalPrice(walletCart.getTotalPrice());
        com.google.android.gms.wallet.MaskedWalletRequest request = maskedWalletRequest.build();
        return request;
    }

    /**
     * Runs after the user confirms the masked wallet. It shows progress, blocks touch and asks for
     * the full wallet under the same transaction id. The result returns through onActivityResult
     * with ANDROID_PAY_FULL_WALLET_REQUEST. A null id does nothing.
     */
    private void requestFullWallet(String googleTransactionId) {
        if (googleTransactionId != null) {
            Analytics.getInstance().send(Analytics.Categories.LIFECYCLE, Analytics.Actions.EXTERNAL_SDK, new Analytics.Property[]{new Analytics.Property(Analytics.Properties.SDK_NAME, "PassKit")});
            setProgress(true);
            uiEnableTouch(false);
            com.google.android.gms.wallet.Cart walletCart = generateWalletCart();
            com.google.android.gms.wallet.FullWalletRequest.Builder fullWalletRequestBuilder = com.google.android.gms.wallet.FullWalletRequest.newBuilder();
            fullWalletRequestBuilder.setGoogleTransactionId(googleTransactionId)
                    .setCart(walletCart);
            com.google.android.gms.wallet.FullWalletRequest fullWalletRequest = fullWalletRequestBuilder.build();
            com.google.android.gms.wallet.Wallet.Payments.loadFullWallet(mGoogleApiClient, fullWalletRequest, ANDROID_PAY_FULL_WALLET_REQUEST);
        }
    }

    /**
     * Connection success moves on to the readiness query. A suspension needs no handling because
     * the flow is driven by the separate callbacks.
     */
    @Override
    /** GoogleApiClient.ConnectionCallbacks */
    public void onConnected(Bundle bundle) {
        checkIsReadyToPayWithAndroidPay();
    }

    @Override
    /** GoogleApiClient.ConnectionCallbacks */
    public void onConnectionSuspended(int i) {
        // no additional logic needed
    }

    /**
     * Any connection failure disables Android Pay and lets the card-only view build.
     */
    @Override
    /** GoogleApiClient.OnConnectionFailedListener */
    public void onConnectionFailed(ConnectionResult connectionResult) {
        canUseAndroidPay = false;
        androidPayChecked = true;
        buildCreateOrderContent();
    }

    /**
     * Queries readiness only while connected. Success with a true value fetches a Braintree token;
     * every other result, including a null result, falls back to card only.
     */
    private void checkIsReadyToPayWithAndroidPay() {
        if (mGoogleApiClient.isConnected()) {
            Wallet.Payments.isReadyToPay(mGoogleApiClient).setResultCallback(new ResultCallback<BooleanResult>() {
                @Override
                public void onResult(BooleanResult booleanResult) {
                    if (booleanResult != null && booleanResult.getStatus().isSuccess() && booleanResult.getValue()) {
                        canUseAndroidPay = true;
                        requestBraintreeClientToken();
                    } else {
                        canUseAndroidPay = false;
                        androidPayChecked = true;
                        buildCreateOrderContent();
                    }
                }
            });
        }
    }

    /**
     * Builds the wallet container and a BUY_BUTTON mode fragment. The container gets a fixed
     * resource id so addAndroidPayFragment's replace transaction can find it. Any exception leaves
     * the fields as they were.
     */
    protected void createAndroidPayFragment() {
        if (canUseAndroidPay) {
            try {
                walletFragmentContainer = new LinearLayout(getContext());
                LinearLayout.LayoutParams containerLP = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                walletFragmentContainer.setLayoutParams(containerLP);
                walletFragmentContainer.setOrientation(LinearLayout.VERTICAL);
                walletFragmentContainer.setId(R.id.wallet_fragment_container);

                int androidPayEnv = WalletConstants.ENVIRONMENT_PRODUCTION;
                // Register the listener before initializing the fragment. This is so it can
                // receive onStateChanged events during initialization.
                WalletFragmentOptions walletFragmentOptions = WalletFragmentOptions.newBuilder()
                        .setEnvironment(androidPayEnv)
                        .setTheme(WalletConstants.THEME_LIGHT)
                        .setMode(WalletFragmentMode.BUY_BUTTON)
                        .build();
                walletFragment = WalletFragment.newInstance(walletFragmentOptions);

                walletFragment.setOnStateChangedListener(new WalletFragment.OnStateChangedListener() {
                    @Override
                    public void onStateChanged(WalletFragment walletFragment, int oldState, int newState, Bundle errorExtras) {
                        // state 3: the fragment is processing
                        if (newState == 3) {
                            setProgress(true);
                            uiEnableTouch(false);
                        }
                        if (oldState == 3) {
                            setProgress(false);
                            uiEnableTouch(true);
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Re-adds the container each time the list is rebuilt, because removeAllViews detached it, and
     * replaces the fragment inside it. A failed transaction is only printed.
     */
    protected void addAndroidPayFragment() {
        if (canUseAndroidPay && walletFragmentContainer != null) {
            m_ContentLayoutView.addView(walletFragmentContainer);
            walletFragmentContainer.setPadding(Screen.ddpX(5), 0, Screen.ddpX(5), 0);
            Utils.Label.create(m_ContentLayoutView, "or", 18, 0xFF595959, Font.Style.Book, Gravity.CENTER);
            try {
                Activity activity = getActivity();
                activity.getFragmentManager().beginTransaction().replace(R.id.wallet_fragment_container, walletFragment).commit();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Clears progress and restores touch before showing the alert, because it is also the exit
     * path for failed payment steps. The code is appended only when it is not UNKNOWN, directly
     * after the first sentence, and the reason goes on its own line.
     */
    private void reportAndroidPayProblem(int errorCode, String errorData) {
        setProgress(false);
        uiEnableTouch(true);
        AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
        String title = getResources().getString(R.string.app_name);
        alert.setTitle(title);
        String message = "We can not process the request because of technical reason." + (errorCode != ConnectionResult.UNKNOWN ? "Error code:" + errorCode : "") + (errorData != null ? "\n" + errorData : "");
        alert.setMessage(message);
        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        alert.show();
    }

    /**
     * Builds the cart given to the wallet. It returns null with no app cart or on any exception.
     * If the last android_pay amount matches the cart total in cents, or there is no earlier
     * payment, it itemizes products and the fee. Otherwise it sends only a total, for example 1500
     * cents against a 2000-cent cart gives the single total "15.00".
     */
    private com.google.android.gms.wallet.Cart generateWalletCart() {
        com.google.android.gms.wallet.Cart walletCart = null;
        if (m_Cart == null) {
            return walletCart;
        }
        try {
            boolean total = true;
            if (androidPayPayment != null) {
                for (Payment payment : androidPayPayment) {
                    if (payment.type.equals("android_pay")) {
                        if (payment.amounts == m_Cart.getTotalPriceInCents()) {
                            total = true;
                        } else {
                            total = false;
                        }
                    }
                }
            }
            if (total) {
                // The currency is fixed to USD for every line and for the cart.
                String currencyCode = "USD";
                com.google.android.gms.wallet.Cart.Builder walletCartBuilder = com.google.android.gms.wallet.Cart.newBuilder();
                Collection<Product> products = m_Cart.getProducts();
                if (products != null) {
                    for (Product product : products) {
                        LineItem.Builder lineBuilder = LineItem.newBuilder();
                        lineBuilder.setCurrencyCode(currencyCode);
                        String productName = "Product item";
                        ProductInfo productInfo = product.getProductInfo();
                        if(productInfo != null) {
                            productName = productInfo.getName();
                        }
                        lineBuilder.setDescription(productName);
                        int quantity = m_Cart.getQuantityForProduct(product);
                        float linePrice = product.getPrice();
                        // Locale.US keeps '.' as the decimal separator whatever the device locale,
                        // which the wallet's price strings need.
                        lineBuilder.setQuantity(String.format(java.util.Locale.US, "%d", quantity));
                        lineBuilder.setUnitPrice(String.format(java.util.Locale.US, "%.2f", linePrice));
                        // A float line total, for example quantity 3 at 4.50 gives "13.50".
                        float totalProductPrice = quantity * linePrice;
                        String totalProductPriceStr = String.format(java.util.Locale.US, "%.2f", totalProductPrice);
                        lineBuilder.setTotalPrice(totalProductPriceStr);
                        walletCartBuilder.addLineItem(lineBuilder.build());
                    }
                }

                // The fee line is added whenever a fee product exists, even at a zero price, with
                // a fixed quantity of 1.
                Product serviceFeeProduct = m_Cart.getServiceFeeProduct();
                if (serviceFeeProduct != null) {
                    LineItem.Builder lineBuilder = LineItem.newBuilder();
                    lineBuilder.setCurrencyCode(currencyCode);
                    lineBuilder.setDescription("Delivery Fee");
                    int quantity = 1; // Service Fee
                    float linePrice = serviceFeeProduct.getPrice();
                    lineBuilder.setQuantity(String.format(java.util.Locale.US, "%d", quantity));
                    lineBuilder.setUnitPrice(String.format(java.util.Locale.US, "%.2f", linePrice));
                    float priceTotal = quantity * linePrice;
                    String totalPrice = String.format(java.util.Locale.US, "%.2f", priceTotal);
                    lineBuilder.setTotalPrice(totalPrice);
                    walletCartBuilder.addLineItem(lineBuilder.build());
                }
                String totalPrice = String.format(java.util.Locale.US, "%.2f", m_Cart.getTotalPrice());
                walletCartBuilder.setCurrencyCode(currencyCode);
                walletCartBuilder.setTotalPrice(totalPrice);
                walletCart = walletCartBuilder.build();
            } else {
                int totalPriceInCent = 0;
                if (androidPayPayment != null) {
                    for (Payment payment : androidPayPayment) {
                        if (payment.type.equals("android_pay")) {
                            totalPriceInCent = payment.amounts;
                        }
                    }
                }
                com.google.android.gms.wallet.Cart.Builder walletCartBuilder = com.google.android.gms.wallet.Cart.newBuilder();
                // Cents to a dollar string, for example 1550 gives 15.5 and then "15.50".
                String totalPrice = String.format(java.util.Locale.US, "%.2f", totalPriceInCent / 100.0f);
                walletCartBuilder.setCurrencyCode("USD");
                walletCartBuilder.setTotalPrice(totalPrice);
                walletCart = walletCartBuilder.build();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return walletCart;
    }

    /**
     * Routes wallet results by request code. A masked wallet opens the confirmation panel. A full
     * wallet is handed to Braintree, which calls back with a nonce and leads to requestOrder.
     * Cancel only clears progress, and any other result code is reported.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == ANDROID_PAY_MASKED_WALLET_REQUEST) {
            if (resultCode == Activity.RESULT_OK) {
                // data is used without a null check on RESULT_OK.
                MaskedWallet maskWallet = data.getParcelableExtra(WalletConstants.EXTRA_MASKED_WALLET);
                if (maskWallet != null) {
                    androidPayConfirmation(maskWallet);
                } else {
                    String reason = "Error getting the masked wallet";
                    reportAndroidPayProblem(ConnectionResult.UNKNOWN, reason);
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                // The user canceled the operation
                setProgress(false);
                uiEnableTouch(true);
            } else {
                // The error code comes from the result intent when there is one, otherwise it
                // stays UNKNOWN, which hides the code in the alert.
                int errorCode = ConnectionResult.UNKNOWN;
                if (data != null) {
                    errorCode = data.getIntExtra(WalletConstants.EXTRA_ERROR_CODE, ConnectionResult.UNKNOWN);
                }
                reportAndroidPayProblem(errorCode, null);
            }
        } else if (requestCode == ANDROID_PAY_FULL_WALLET_REQUEST) {
            if (resultCode == Activity.RESULT_OK) {
                braintree.getNonceFromAndroidPayFullWalletResponse(resultCode, data);
            } else if (resultCode == Activity.RESULT_CANCELED) {
                setProgress(false);
                uiEnableTouch(true);
            } else {
                int errorCode = ConnectionResult.UNKNOWN;
                if (data != null) {
                    errorCode = data.getIntExtra(WalletConstants.EXTRA_ERROR_CODE, ConnectionResult.UNKNOWN);
                }
                reportAndroidPayProblem(errorCode, null);
            }
        }
    }

    /**
     * Pushes a confirmation panel for the masked wallet. On confirm it closes the panel, keeps the
     * wallet email as the fallback for requestOrder, and asks for the full wallet, or reports an
     * error when no transaction id is available.
     */
    private void androidPayConfirmation(MaskedWallet maskWallet) {
        AndroidPayConfirmationPanel androidPayConfirmationPanel = new AndroidPayConfirmationPanel(getContext(), maskWallet, m_Cart, mTotalAmount, new AndroidPayConfirmationPanel.Listener() {
            @Override
            public void onConfirm(AndroidPayConfirmationPanel panel, MaskedWallet maskedWallet) {
                panel.closePanel();
                if (maskedWallet == null || maskedWallet.getGoogleTransactionId() == null) {
                    String reason = "Error while getting the masked wallet";
                    reportAndroidPayProblem(ConnectionResult.UNKNOWN, reason);
                } else {
                    orderEmail = maskedWallet.getEmail();
                    requestFullWallet(maskedWallet.getGoogleTransactionId());
                }
            }
        });
        pushContentPanel(androidPayConfirmationPanel);
    }

    /**
     * One payment entry with a type string and an amount in cents. The types handled in this class
     * are "credit_card", "android_pay" and "magic_money".
     */
    public class Payment {

        public String type;
        public int amounts;

        public Payment(String type, int amounts) {
            this.type = type;
            this.amounts = amounts;
        }
    }

    /**
     * Validates before touching the UI, so a rejected email leaves progress off. Android Pay
     * payments are stored and start a fresh token request, which runs the Braintree setup again.
     * Other payments are posted at once.
     */
    protected void postOrder(Payment[] payments) {
        if(m_Cart == null || !preOrderValidate()) {
            return;
        }

        setProgress(true);
        uiEnableTouch(false);
        if (containsAndroidPay(payments)) {
            androidPayPayment = payments;
            requestBraintreeClientToken();
        } else {
            requestOrder(payments, null, null, null, null);
        }
    }

    /**
     * Returns on the first entry whose type equals "android_pay". Calling equals on the literal
     * tolerates a null type.
     */
    private boolean containsAndroidPay(Payment[] payments) {
        boolean customPayments = false;
        for (Payment payment : payments) {
            if ("android_pay".equals(payment.type)) {
                customPayments = true;
                break;
            }
        }
        return customPayments;
    }

    /**
     * Every service type except Unknown needs a valid email. A valid one is saved as the orders
     * email and hides the keyboard on the way. infoView must already be built.
     */
    protected boolean preOrderValidate() {
        int serviceType = m_Cart.getMenu().getServiceType();
        final String email = infoView.getEmail();

        if(serviceType != Stand.Type.Unknown) {
            if(!Utils.Str.isValidEmail(email)) {
                reportInvalidEmail();
                return false;
            } else {
                Utils.Keyboard.hide(infoView);
                Settings.getInstance().setUserOrdersEmail(infoView.getEmail());
            }
        }

        return true;
    }

    /**
     * Sends at most one order at a time. The body is the cart JSON plus seat or location data for
     * delivery, friend details for friend delivery, the email, user attributes, payment methods
     * and any non-null wallet fields. The request times out after 10 seconds with zero retries,
     * and errors still reach didPostOrder through OrderRequest.deliverError.
     */
    protected void requestOrder(Payment[] payments, String brainTreeNonce, String payEncData, String payEncKey, String payCallId) {
        if (m_OrderRequest != null) {
            CyneTorLog.d(this, "Stadium: Order - omitted: active order request");
            return;
        }

        String email = null;
        // The typed email wins. An empty field falls back to the wallet email, which may be null.
        if (infoView.getEmail() != null && !infoView.getEmail().equals("")) {
            email = infoView.getEmail();
        } else {
            email = orderEmail;
        }

        JSONObject postJsonObject = m_Cart.toJSON();

        int serviceType = m_Cart.getMenu().getServiceType();
        if(serviceType == Stand.Type.Delivery) {
            // getConfig() is dereferenced without a null check here. The seat and location flags
            // decide which extra keys are sent.
            Configs.StandSettings standSettings = Configs.getInstance().getConfig().getStandSettings();
            if (standSettings.isUsesSeatLocation()) {
                Seat seat = Stadium.getInstance().getSeat();
                JSONObject seatObj = null;
                if (seat != null) {
                    seatObj = seat.toJSON();
                }
                if (postJsonObject != null && seatObj != null) {
                    try {
                        postJsonObject.put("seat", seatObj);
                    } catch (Exception e1) {
                    }
                }
            }
            if (standSettings.isUsesMeridianLocation()) {
                JSONObject location = Tracker.getInstance().getCurrentLocation();
                if (postJsonObject != null && location != null) {
                    try {
                        postJsonObject.put("location", location);
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                }
            }
        } else if(serviceType == Stand.Type.FriendDelivery) {
            try {
                if (m_Cart.getFriendName() != null) {
                    postJsonObject.put("friend_name", m_Cart.getFriendName());
                }
                if (m_Cart.getFriendPhone() != null) {
                    postJsonObject.put("friend_phone", m_Cart.getFriendPhone());
                }
                if (m_Cart.getFriendSeat() != null) {
                    JSONObject orderedSeat = m_Cart.getFriendSeat().toJSON();
                    postJsonObject.put("seat", orderedSeat);
                }
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
        if (postJsonObject != null) {
            try {
                // JSONObject.NULL keeps the "email" key present with a JSON null instead of
                // leaving it out.
                postJsonObject.put("email", email == null ? JSONObject.NULL : email);
                addUserAccountAttributes(postJsonObject);
            } catch (Exception e1) {
            }
        }

        try {
            // Any exception from addPaymentMethods is swallowed, so the POST would go out without
            // payment keys.
            addPaymentMethods(payments, postJsonObject);
        } catch (Exception e1) {
        }

        try {
            if (brainTreeNonce != null) {
                postJsonObject.put("payment_method_nonce", brainTreeNonce);
            }
            if (payEncData != null) {
                postJsonObject.put("payment_enc_data", payEncData);
            }
            if (payEncKey != null) {
                postJsonObject.put("payment_enc_key", payEncKey);
            }
            if (payCallId != null) {
                postJsonObject.put("payment_call_id", payCallId);
            }
        } catch (Exception e) {
        }

        String postString = null;
        if (postJsonObject != null) {
            postString = postJsonObject.toString();
        }

        if (postString != null) {
            CyneTorLog.d(this, String.format("Stadium: Order - POST\n%s", postString));

            Environments.Environment env = Environments.getInstance().getEnvironment();
            String venueUUid = env.getVenueUuid();

            // With a venue UUID the v3 endpoint is used, otherwise v2. The same venue check
            // decides the payments format in addPaymentMethods.
            String url = venueUUid != null ? String.format("%sv3/orders.json", Environments.getInstance().getEnvironment().getStadiumHost()) : String.format("%sv2/orders.json", Environments.getInstance().getEnvironment().getStadiumHost());

            // The error listener is null because OrderRequest.deliverError turns errors into
            // OrderResponse objects delivered to this listener.
            m_OrderRequest = new OrderRequest(Request.Method.POST, url, postString, User.getInstance().getUserAuthProvider(), new Response.Listener<OrderResponse>() {
                @Override
                public void onResponse(OrderResponse response) {
                    didPostOrder(response);
                }
            }, null);

            // The initiated event is sent before the request is queued and only when a stand is
            // set.
            Stand stand = m_Cart.getStand();
            if(stand != null) {
                orderInitiated(stand.getStandUuid());
            }

            int orderTimeoutMS = 10 * 1000; //10 Seconds
            int maxRetries = 0;
            Requests.getInstance().getQueue().add(m_OrderRequest, orderTimeoutMS, maxRetries);
        } else {
            // With no body to send, the progress and touch state set by postOrder are undone here.
            CyneTorLog.d(this, "Stadium: Order - omitted: invalid JSON Object");

            setProgress(false);
            uiEnableTouch(true);
        }
    }

    /**
     * With a venue UUID, each magic_money entry keeps its own amount and every other entry gets
     * the server total minus the magic_money amount. For a total of 2500 and magic_money 1000 plus
     * credit_card, the result is magic_money 1000 and credit_card 1500. Without a venue UUID only
     * the first payment's type is sent.
     */
    private void addPaymentMethods(Payment[] payments, JSONObject postJsonObject) throws JSONException {
        Environments.Environment env = Environments.getInstance().getEnvironment();
        String venueUUid = env.getVenueUuid();
        // The server-computed total is truncated to whole cents. In update mode it was set from
        // the order price instead.
        int orderTotal = (int) mTotalAmount.getTotalAmount();

        if(venueUUid != null) {
            for(Payment pay : payments) {
                if(pay.type.compareToIgnoreCase("magic_money") == 0) {
                    // Each magic_money entry recomputes the total from the full amount, so with
                    // several such entries only the last subtraction remains.
                    orderTotal = (((int) mTotalAmount.getTotalAmount()) - pay.amounts);
                }
            }
        }

        if (venueUUid != null) {
            JSONArray paymentMethods = new JSONArray();
            for (Payment payment : payments) {
                JSONObject pay = new JSONObject();
                pay.put("payment_type", payment.type);
                if (payment.type.compareToIgnoreCase("magic_money") != 0) {
                    pay.put("amount_in_cents", orderTotal);
                } else {
                    pay.put("amount_in_cents", payment.amounts);
                }
                paymentMethods.put(pay);
            }
            postJsonObject.put("payments", paymentMethods);
        } else {
            postJsonObject.put("payment_type", payments[0].type);
        }
    }

    protected void reportInvalidEmail() {
        final AlertDialog messageAlert = new AlertDialog.Builder(getContext()).create();
        messageAlert.setTitle(getResources().getString(R.string.app_name));
        messageAlert.setMessage("Please enter a valid email address");
        messageAlert.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        messageAlert.show();
    }

    /**
     * Clears the in-flight request and the UI busy state first. A null order means failure:
     * analytics is chosen by stand type and the message is shown. A real order is stored, its
     * email saved, analytics and any recommendation link logged, and finishedOrder runs.
     */
    protected void didPostOrder(OrderResponse response) {
        m_OrderRequest = null;

        setProgress(false);
        uiEnableTouch(true);
        if (response.getOrder() == null) {
            CyneTorLog.d(this, String.format("Stadium: Order - failed: %d\n%s", response.getResponseCode(), response.getResponseString()));
            if(m_Cart != null && m_Cart.getStand() != null) {
                Stand stand = m_Cart.getStand();
                if(stand.getServiceType() == Stand.Type.Delivery) {
                    Seat seat = Stadium.getInstance().getSeat();
                    deliveryOrderSubmissionFailed(stand.getStandUuid(), (seat != null ? seat.toShortString() : ""), response.getResponseCode());
                } else {
                    expressOrderSubmissionFailed(stand.getStandUuid(), response.getResponseCode());
                }
            }

            showOrderFailedMessage(response);
        } else {
            Order order = response.getOrder();
            CyneTorLog.d(this, String.format("Stadium: Order - succeeded; order_id = %s\n%s", order.getOrderUuid(), response.getResponseString()));

            Stadium.getInstance().addOrder(order);

            Settings.getInstance().setUserOrdersEmail(order.getEmail());

            orderSubmission(order, response.getResponseCode());

            if(m_recommendedRequest != null && m_RecomendedIds != null && m_RecomendedIds.size() > 0) {
                com.cynetor.vnfoodmerchandise.utils.Utils.Recommendations.logOrderWithRecommendation(order.getOrderUuid(), m_recommendedRequest);
            }
            finishedOrder(order);
        }
    }

    /**
     * Usage type 1 maps to "pickup" and 2 to "delivery"; other values send no card_type. The data
     * goes to doAction under "cards".
     */
    protected void finishedOrder(Order order) {
        try {
            if (order != null) {
                String cardType = null;
                int usageType = order.getUsageType();
                if (usageType == 1) {
                    cardType = "pickup";
                } else if (usageType == 2) {
                    cardType = "delivery";
                }

                JSONObject data = new JSONObject();
                if (cardType != null) {
                    data.put("card_type", cardType);
                }
                if(order.getOrderUuid() != null) {
                    data.put("order_uuid", order.getOrderUuid());
                }

                doAction("cards", data);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts from a connection message. A 422 response is matched case-insensitively against three
     * phrases. Then the first message in the first key the iterator returns from an "errors"
     * object overrides everything, for example {"errors":{"email":["is invalid"]}} shows "is
     * invalid". Non-JSON bodies are ignored silently. OK on the alert reports failure to the
     * listener.
     */
    protected void showOrderFailedMessage(OrderResponse response) {
        String errMessage = "Sorry, unable to place order. Please check your connection.";
        String responseString = response.getResponseString() != null ? response.getResponseString() : "";
        if(response.getResponseCode() == 422) {
            if (responseString.length() > 0) {
                if (Pattern.compile(Pattern.quote("payment_authorization"), Pattern.CASE_INSENSITIVE).matcher(responseString).find()) {
                    errMessage = "Payment failed. Please check your credit card.";
                } else if(Pattern.compile(Pattern.quote("not currently accepting"), Pattern.CASE_INSENSITIVE).matcher(responseString).find()) {
                    errMessage = "We're sorry but this stand is not currently taking orders.";
                } else if(Pattern.compile(Pattern.quote("existing duplicate order"), Pattern.CASE_INSENSITIVE).matcher(responseString).find()) {
                    errMessage = "Failed to place order. Duplicate order.";
                }
            }
        }

        try {
            JSONObject json = new JSONObject(responseString);
            if(json != null) {
                JSONObject errorsObj = json.optJSONObject("errors");
                if(errorsObj != null) {
                    Iterator<String> list = errorsObj.keys();
                    if(list.hasNext()) {
                        String key = list.next();
                        JSONArray errorsArr = errorsObj.optJSONArray(key);
                        if(errorsArr != null && errorsArr.length() > 0) {
                            errMessage = errorsArr.getString(0);
                        }
                    }
                }
            }
        }catch (Exception e) {}

        Context context = getContext();
        final AlertDialog failedAlert = new AlertDialog.Builder(context).create();
        failedAlert.setTitle(getResources().getString(R.string.app_name));
        failedAlert.setMessage(errMessage);
        failedAlert.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        doFailed();
                    }
                });
        failedAlert.show();
    }

    /**
     * Notifies the listener only when one is set. The base Listener does nothing.
     */
    protected void doFailed() {
        if (m_Listener != null) {
            m_Listener.onFailed(this);
        }
    }

    /**
     * Runs only when no update is pending and the order has a UUID. It disables the Update button,
     * shows its spinner and PUTs the cart JSON with the same seat, location or friend data as
     * requestOrder, but without email, user attributes or payments.
     */
    private void updateOrder() {
        if (orderUpdateRequest == null && updateOrder.getOrderUuid() != null) {
            JSONObject cartJson = m_Cart.toJSON();
            if (cartJson != null) {

                updateOrderView.getSwipeControl().setEnabled(false);
                updateOrderView.setProgress(true);


                int serviceType = m_Cart.getMenu().getServiceType();
                // getConfig() is dereferenced here with no null check.
                Configs.StandSettings standSettings = Configs.getInstance().getConfig().getStandSettings();

                if(serviceType == Stand.Type.Delivery) {
                    if (standSettings.isUsesSeatLocation()) {
                        Seat seat = Stadium.getInstance().getSeat();
                        JSONObject seatObj = null;
                        if (seat != null) {
                            seatObj = seat.toJSON();
                        }
                        if (cartJson != null && seatObj != null) {
                            try {
                                cartJson.put("seat", seatObj);
                            } catch (Exception e1) {
                            }
                        }
                    }
                    if (standSettings.isUsesMeridianLocation()) {
                        JSONObject location = Tracker.getInstance().getCurrentLocation();
                        if (cartJson != null && location != null) {
                            try {
                                cartJson.put("location", location);
                            } catch (JSONException e1) {
                                e1.printStackTrace();
                            }
                        }
                    }
                } else if(serviceType == Stand.Type.FriendDelivery) {
                    try {
                        if (m_Cart.getFriendName() != null) {
                            cartJson.put("friend_name", m_Cart.getFriendName());
                        }
                        if (m_Cart.getFriendPhone() != null) {
                            cartJson.put("friend_phone", m_Cart.getFriendPhone());
                        }
                        if (m_Cart.getFriendSeat() != null) {
                            JSONObject orderedSeat = m_Cart.getFriendSeat().toJSON();
                            cartJson.put("seat", orderedSeat);
                        }
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                }


                String postString = cartJson.toString();

                // The order's UUID is placed in the v2 path, for example host plus
                // "v2/orders/<uuid>.json".
                String url = String.format("%sv2/orders/%s.json", Environments.getInstance().getEnvironment().getStadiumHost(), updateOrder.getOrderUuid());
                orderUpdateRequest = new OrderUpdateRequest(url, postString, User.getInstance().getUserAuthProvider(),
                        new Response.Listener<OrderResponse>() {
                            @Override
                            public void onResponse(OrderResponse response) {
                                didUpdateOrder(response);
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        didUpdateOrder(null);
                    }
                });

                Requests.getInstance().getQueue().add(orderUpdateRequest);
            }
        }
    }

    /**
     * Re-enables the Update button and hides its spinner before looking at the result. A returned
     * order replaces the stored one and finishes; otherwise the failure alert is shown.
     */
    private void didUpdateOrder(OrderResponse response) {
        orderUpdateRequest = null;

        updateOrderView.getSwipeControl().setEnabled(true);
        updateOrderView.setProgress(false);

        Order order = response.getOrder();
        if(order != null) {
            Stadium.getInstance().updateOrder(order);
            finishedOrder(order);
        } else {
            showOrderFailedMessage(response);
        }
    }

    /**
     * Requests account info once at a time. Success and failure both reach didAccountInfo, since
     * OrderTaxRequest delivers null on error.
     */
    private void loadAccountInfo() {
        if(accountInfoRequest == null) {
            String url = String.format("%sapi/v2/ticketmaster_accounts", Environments.getInstance().getEnvironment().getAccessHost());

            accountInfoRequest = new OrderTaxRequest(Request.Method.GET, url, null, User.getInstance().getUserAuthProvider(),
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            didAccountInfo(response);
                        }
                    });

            Requests.getInstance().getQueue().add(accountInfoRequest);
        }
    }

    /**
     * Stores the response, which may be null, and continues the chain with the total request.
     */
    public void didAccountInfo(JSONObject response) {
        accountInfoRequest = null;
        accountInfo = response;
        updateOrderTotal();
    }

    /**
     * Asks the server for the computed total, with the same body as an order but no payments. Only
     * one request runs at a time. On the first load infoView is still null, so the email falls
     * back to the masked wallet or to JSON null.
     */
    private void updateOrderTotal() {
        if(m_OrdersTotalRequest != null) {
            CyneTorLog.d(this, "Stadium: OrderTotalRequested");

            return;
        }

        String email = null;
        if(infoView != null && infoView.getEmail() != null && !infoView.getEmail().equals("")) {
            email = infoView.getEmail();
        } else if(maskedWallet != null){
            email = maskedWallet.getEmail();
        }

        JSONObject postJsonObject = m_Cart.toJSON();

        int serviceType = m_Cart.getMenu().getServiceType();
        if(serviceType == Stand.Type.Delivery) {
            Configs.StandSettings standSettings = Configs.getInstance().getConfig().getStandSettings();
            if (standSettings.isUsesSeatLocation()) {
                Seat seat = Stadium.getInstance().getSeat();
                JSONObject seatObj = null;
                if (seat != null) {
                    seatObj = seat.toJSON();
                }
                if (postJsonObject != null && seatObj != null) {
                    try {
                        postJsonObject.put("seat", seatObj);
                    } catch (Exception e1) {
                    }
                }
            }
            if (standSettings.isUsesMeridianLocation()) {
                JSONObject location = Tracker.getInstance().getCurrentLocation();
                if (postJsonObject != null && location != null) {
                    try {
                        postJsonObject.put("location", location);
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                }
            }
        } else if(serviceType == Stand.Type.FriendDelivery) {
            try {
                if (m_Cart.getFriendName() != null) {
                    postJsonObject.put("friend_name", m_Cart.getFriendName());
                }
                if (m_Cart.getFriendPhone() != null) {
                    postJsonObject.put("friend_phone", m_Cart.getFriendPhone());
                }
                if (m_Cart.getFriendSeat() != null) {
                    JSONObject orderedSeat = m_Cart.getFriendSeat().toJSON();
                    postJsonObject.put("seat", orderedSeat);
                }
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }

        if (postJsonObject != null) {
            try {
                postJsonObject.put("email", email == null ? JSONObject.NULL : email);
                addUserAccountAttributes(postJsonObject);
            } catch (Exception e1) {
            }
        }
        String postString = null;
        if(postJsonObject != null) {
            postString = postJsonObject.toString();
        }
        if(postString != null) {
            // Posts to v2/orders/total.json with a 10-second timeout and no retries, like the
            // order POST.
            String orderUrl = String.format("%sv2/orders/total.json", Environments.getInstance().getEnvironment().getStadiumHost());

            m_OrdersTotalRequest = new OrderTaxRequest(Request.Method.POST, orderUrl, postString, User.getInstance().getUserAuthProvider(),
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            didLoadTotl(response);
                        }
                    });

            int orderTimeoutMS = 10 * 1000; //10 Seconds
            int maxRetries = 0;
            Requests.getInstance().getQueue().add(m_OrdersTotalRequest, orderTimeoutMS, maxRetries);
        } else {
            CyneTorLog.d(this, "Stadium: OrderTotal invalid Json");
        }
    }

    /**
     * Marks the account side as loaded in both outcomes. A response builds the total and the view.
     * A null response, which is what OrderTaxRequest delivers on error, shows an alert and closes
     * the panel.
     */
    public void didLoadTotl(JSONObject response) {
        accountDataLoaded = true;
        if(response != null) {
            mTotalAmount = Total.formJson(response);
            buildCreateOrderContent();
        } else {
            Utils.Alert.showAlert(getContext(), "", "Error occurred, Please try again later.");
            closePanel();
        }
    }

    /**
     * Quantity changes refresh the rows in place. The server total is not requested again here.
     */
    Cart.Listener m_CartListener = new Cart.Listener() {
        @Override
        public void onProductQuantityChanged(Product product) {
            updateCartContent();
        }


    };

    /**
     * Always sends a user_attributes object. season_ticket_holder is true only when the stored
     * account info contains a nested account object with that flag set, otherwise false.
     */
    private void addUserAccountAttributes(JSONObject postJson) throws JSONException {
        JSONObject userAttributes = new JSONObject();

        boolean seasonTicketHolder = false;
        if(accountInfo != null && accountInfo.has("ticketmaster_account")) {
            JSONObject tmAccount = accountInfo.optJSONObject("ticketmaster_account");
            if(tmAccount != null && tmAccount.has("season_ticket_holder")) {
                seasonTicketHolder = tmAccount.optBoolean("season_ticket_holder");
            }
        }
        userAttributes.put("season_ticket_holder", seasonTicketHolder);

        postJson.put("user_attributes", userAttributes);
    }

    /**
     * The initiated event carries only the stand UUID.
     */
    private void orderInitiated(String standUuid) {
        Analytics.getInstance().send(Analytics.Categories.F_AND_B, Analytics.Actions.FOOD_ORDER_INITIATED,
                new Analytics.Property[]{new Analytics.Property(Analytics.Properties.FOOD_STAND_GUID, standUuid)});
    }

    /**
     * Skipped when the order has no UUID. Delivery orders add the seat's short string and the
     * fixed estimate value 10; other vendor types send only the stand, order and return code.
     */
    private void orderSubmission(Order order, int responseCode) {
        if(order.getOrderUuid() == null) {
            return;
        }

        if(order.getVendorType() == Stand.Type.Delivery) {
            String seat = order.getSeat() != null ? order.getSeat().toShortString() : "";
            Analytics.getInstance().send(Analytics.Categories.F_AND_B, Analytics.Actions.FOOD_ORDER_SUBMISSION_DELIVERY,
                    new Analytics.Property[]{
                            new Analytics.Property(Analytics.Properties.FOOD_STAND_GUID, order.getStandUuid()),
                            new Analytics.Property(Analytics.Properties.FOOD_ORDER_GUID, order.getOrderUuid()),
                            new Analytics.Property(Analytics.Properties.FOOD_RETURN_CODE, responseCode),
                            new Analytics.Property(Analytics.Properties.FOOD_SEAT, seat),
                            new Analytics.Property(Analytics.Properties.FOOD_DELIVERY_ESTIMATE, 10)});
        } else {
            Analytics.getInstance().send(Analytics.Categories.F_AND_B, Analytics.Actions.FOOD_ORDER_SUBMISSION_EXPRESS,
                    new Analytics.Property[]{
                            new Analytics.Property(Analytics.Properties.FOOD_STAND_GUID, order.getStandUuid()),
                            new Analytics.Property(Analytics.Properties.FOOD_ORDER_GUID, order.getOrderUuid()),
                            new Analytics.Property(Analytics.Properties.FOOD_RETURN_CODE, responseCode)});
        }
    }

    /**
     * Failure analytics use an empty order GUID because no order was created.
     */
    private void expressOrderSubmissionFailed(String standUuid, int responseCode) {
        Analytics.getInstance().send(Analytics.Categories.F_AND_B, Analytics.Actions.FOOD_ORDER_SUBMISSION_EXPRESS,
                new Analytics.Property[]{
                        new Analytics.Property(Analytics.Properties.FOOD_STAND_GUID, standUuid),
                        new Analytics.Property(Analytics.Properties.FOOD_ORDER_GUID, ""),
                        new Analytics.Property(Analytics.Properties.FOOD_RETURN_CODE, responseCode)});
    }

    private void deliveryOrderSubmissionFailed(String standUuid, String seat, int responseCode) {
        Analytics.getInstance().send(Analytics.Categories.F_AND_B, Analytics.Actions.FOOD_ORDER_SUBMISSION_DELIVERY,
                new Analytics.Property[]{
                        new Analytics.Property(Analytics.Properties.FOOD_STAND_GUID, standUuid),
                        new Analytics.Property(Analytics.Properties.FOOD_ORDER_GUID, ""),
                        new Analytics.Property(Analytics.Properties.FOOD_RETURN_CODE, responseCode),
                        new Analytics.Property(Analytics.Properties.FOOD_SEAT, seat),
                        new Analytics.Property(Analytics.Properties.FOOD_DELIVERY_ESTIMATE, 10)});
    }

    /**
     * Parses the response body into an Order. deliverError turns every Volley error into an
     * ordinary OrderResponse with a null order, so one success listener handles both outcomes.
     */
    public static class OrderRequest extends OAuthJsonRequest<OrderResponse> {
        public OrderRequest(int method, String url, String body, OAuth authProvider, Response.Listener<OrderResponse> listener, Response.ErrorListener errorListener) {
            super(method, url, body, authProvider, listener, errorListener);
        }

        @Override
        protected Response<OrderResponse> parseNetworkResponse(NetworkResponse response) {
            Response<OrderResponse> responseResponse;
            try {
                String responseString = parseResponseString(response);
                int responseCode = response.statusCode;
                // A body that is not JSON becomes a ParseError. deliverError then sees no
                // networkResponse on it and reports code 1000 with the exception message.
                JSONObject json = new JSONObject(responseString);

                Order order = Order.fromJSON(json);

                responseResponse = Response.success(new OrderResponse(responseCode, responseString, order), HttpHeaderParser.parseCacheHeaders(response));
            } catch (UnsupportedEncodingException e) {
                responseResponse = Response.error(new ParseError(e));
            } catch (JSONException je) {
                responseResponse = Response.error(new ParseError(je));
            }

            return responseResponse;
        }

        @Override
        public void deliverError(VolleyError error) {
            // 1000 is the code used when the error carries no HTTP response, such as a timeout or
            // a parse failure.
            int responseCode = 1000;
            String responseString = null;

            if (error.networkResponse != null) {
                responseCode = error.networkResponse.statusCode;

                try {
                    responseString = parseResponseString(error.networkResponse);
                } catch (UnsupportedEncodingException e) {
                    responseString = e.getMessage();
                }
            } else {
                responseString = error.getMessage();
            }

            deliverResponse(new OrderResponse(responseCode, responseString, null));
        }
    }

    /**
     * The same parsing and error handling as OrderRequest, sent with PUT.
     */
    public static class OrderUpdateRequest extends OrderRequest {
        public OrderUpdateRequest(String url, String body, OAuth authProvider, Response.Listener<OrderResponse> listener,
                                  Response.ErrorListener errorListener) {
            super(Request.Method.PUT, url, body, authProvider, listener, errorListener);
        }
    }

    /**
     * Parses the body as one JSON object. Errors deliver null to the listener, which callers treat
     * as failure.
     */
    public static class OrderTaxRequest extends OAuthJsonRequest<JSONObject> {

        public OrderTaxRequest(int method, String url, String body, OAuth authProvider, Response.Listener<JSONObject> listener) {
            super(method, url, body, authProvider, listener, null);
        }

        @Override
        protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
            Response<JSONObject> responseResponse;
            try {
                responseResponse = Response.success(parseResponseJsonObject(response), HttpHeaderParser.parseCacheHeaders(response));
            } catch (JSONException je) {
                responseResponse = Response.error(new ParseError(je));
            } catch (UnsupportedEncodingException e) {
                responseResponse = Response.error(new ParseError(e));
            }

            return responseResponse;
        }

        @Override
        public void deliverError(VolleyError error) {
            deliverResponse(null);
        }
    }

    /**
     * Wraps the parsed body in User.ProfileInfo. Errors deliver null, which the email fill
     * callback checks for.
     */
    public static class ProfileInfoRequest extends OAuthJsonRequest<User.ProfileInfo> {
        public ProfileInfoRequest(String url, OAuth authProvider, Response.Listener<User.ProfileInfo> listener) {
            super(Request.Method.GET, url, null, authProvider, listener, null);
        }

        @Override
        protected Response<User.ProfileInfo> parseNetworkResponse(NetworkResponse response) {
            Response<User.ProfileInfo> responseResponse;
            try {
                responseResponse = Response.success(new User.ProfileInfo(parseResponseJsonObject(response)), HttpHeaderParser.parseCacheHeaders(response));
            } catch (UnsupportedEncodingException e) {
                responseResponse = Response.error(new ParseError(e));
            } catch (JSONException je) {
                responseResponse = Response.error(new ParseError(je));
            }

            return responseResponse;
        }

        @Override
        public void deliverError(VolleyError error) {
            deliverResponse(null);
        }
    }

    /**
     * Callback base class with an empty default. Subclasses override onFailed, which runs after
     * the user dismisses an order failure alert.
     */
    public static class Listener {

        protected void onFailed(CartPanel panel) {

        }
    }

    /**
     * Carries the HTTP code, the raw body and the parsed order, which is null on failure.
     */
    static class OrderResponse {

        protected Order m_Order;
        protected int m_ResponseCode;
        protected String m_ResponseString;

        public OrderResponse(int responseCode, String response, Order order) {
            m_ResponseString = response;
            m_ResponseCode = responseCode;
            m_Order = order;
        }

        public int getResponseCode() {
            return m_ResponseCode;
        }

        public String getResponseString() {
            return m_ResponseString;
        }

        public Order getOrder() {
            return m_Order;
        }
    }

    /**
     * Amounts are whole cents and rates are fractions. Several getters widen ints to double, so
     * dividing by 100 in the row views gives exact dollar values.
     */
    public static class Total {

        int discountAmount = 0;
        double discountRate = 0;
        int taxAmount = 0;
        double taxRate = 0;
        int serviceCharge = 0;
        int totalAmount = 0;

        public void setDiscountAmount(int discountAmount) {
            this.discountAmount = discountAmount;
        }

        public void setDiscountRate(double discountRate) {
            this.discountRate = discountRate;
        }

        public void setServiceCharge(int serviceCharge) {
            this.serviceCharge = serviceCharge;
        }

        public void setTaxAmount(int taxAmount) {
            this.taxAmount = taxAmount;
        }

        public void setTaxRate(double taxRate) {
            this.taxRate = taxRate;
        }

        public void setTotalAmount(int totalAmount) {
            this.totalAmount = totalAmount;
        }

        public double getServiceCharge() {
            return serviceCharge;
        }

        public double getTaxAmount() {
            return taxAmount;
        }

        public double getTaxRate() {
            return taxRate;
        }

        public double getTotalAmount() {
            return totalAmount;
        }

        public int getDiscountAmount() {
            return discountAmount;
        }

        public double getDiscountRate() {
            return discountRate;
        }

        /**
         * Each missing key defaults to 0. For example {"total_amount_in_cents":1250} gives a total
         * of 1250 with every other field at zero.
         */
        public static Total formJson(JSONObject json) {
            Total total = new Total();
            if (json != null) {
                total.setDiscountAmount(json.optInt("discount_amount_in_cents", 0));
                total.setDiscountRate(json.optDouble("discount_rate", 0));
                total.setTaxAmount(json.optInt("tax_amount_in_cents", 0));
                total.setTaxRate(json.optDouble("tax_rate", 0));
                total.setServiceCharge(json.optInt("service_charge_in_cents", 0));
                total.setTotalAmount(json.optInt("total_amount_in_cents", 0));
            }

            return total;
        }
    }



    /**
     * Base row with a white background and a top splitter line. The height is m_ContentHeight,
     * converted by AppView.getViewHeight and density-scaled. The update hooks do nothing unless a
     * subclass overrides them.
     */
    public static class ListItemView extends BaseView {

        protected View m_BgPaneView = null;
        protected View m_TopSplitterView = null;
        protected int m_OuterGutterX = 10;
        protected int m_InnerGutterX = 10;
        protected int m_SplitterHeight = 2;
        protected int m_ContentHeight = 0;

        public ListItemView(Context context) {
            super(context);

            m_BgPaneView = Utils.Layer.create(this, Color.WHITE);
            m_TopSplitterView = Utils.Splitter.create(this, 0xFFE2E4E5);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int w = MeasureSpec.getSize(widthMeasureSpec);
            // The height ignores the parent's spec, so every row has a fixed height set by its
            // subclass.
            int h = Screen.ddpY(Utils.AppView.getViewHeight(m_ContentHeight));

            setMeasuredDimension(w, h);
        }

        @Override
        protected void doLayout(int contentWidth, int contentHeight) {
            super.doLayout(contentWidth, contentHeight);

            int sh = Screen.ddpY(m_SplitterHeight);

            // The background fills the row and the splitter takes the top strip of
            // m_SplitterHeight scaled units.
            m_BgPaneView.layout(0, 0, contentWidth, contentHeight);
            m_TopSplitterView.layout(0, 0, contentWidth, sh);
        }

        public void updateCart() {

        }

        public void updateSeat() {

        }

        public void updateCreditCard() {

        }
    }

    /**
     * The row's height equals the splitter height, so it shows only the splitter line over the
     * white pane.
     */
    public static class SplitterListItemView extends ListItemView {

        public SplitterListItemView(Context context) {
            super(context);

            m_ContentHeight = m_SplitterHeight;
        }
    }

    /**
     * A gray gap of the given height with the splitter hidden, used for spacing between sections.
     */
    public static class SpacingListItemView extends ListItemView {

        public SpacingListItemView(Context context, int height) {
            super(context);

            m_ContentHeight = height;
            m_BgPaneView.setBackgroundColor(0xFFE2E4E5);

            m_TopSplitterView.setVisibility(GONE);
        }
    }

    /**
     * A 45-unit row with a title on the left and a price on the right, both centered vertically
     * inside the outer gutters.
     */
    public static class SimpleListItemView extends ListItemView {

        protected TextView m_TitleView = null;
        protected TextView m_PriceView = null;
        protected Cart m_Cart = null;

        public SimpleListItemView(Context context) {
            super(context);

            m_ContentHeight = 45;
        }

        public SimpleListItemView(Context context, Cart cart) {
            this(context);

            m_Cart = cart;
        }

        @Override
        protected void doLayout(int contentWidth, int contentHeight) {
            super.doLayout(contentWidth, contentHeight);

            int ox = Screen.ddpX(m_OuterGutterX);
            int ix = Screen.ddpX(m_InnerGutterX);

            int x = ox;
            int w = Math.max(contentWidth - (ox * 2), 0);

            int y = 0;
            int h = contentHeight;

            if (m_PriceView != null) {
                //measure
                m_PriceView.measure(MeasureSpec.makeMeasureSpec(w / 3, MeasureSpec.AT_MOST), 0);

                //layout
                int pw = m_PriceView.getMeasuredWidth();
                int ph = m_PriceView.getMeasuredHeight();
                int px = x + w - pw;
                int py = y + (h - ph) / 2;

                m_PriceView.layout(px, py, px + pw, py + ph);

                //reduce
                w = Math.max(w - pw - ix, 0);
            }

            if (m_TitleView != null) {
                //measure
                m_TitleView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(h, MeasureSpec.AT_MOST));

                //layout
                int lw = m_TitleView.getMeasuredWidth();
                int lh = m_TitleView.getMeasuredHeight();
                int lx = x;
                int ly = y + (h - lh) / 2;

                m_TitleView.layout(lx, ly, lx + lw, ly + lh);
            }
        }
    }

    /**
     * Shows the Total's cent amount as dollars, for example 1250 gives 12.5 formatted as a price.
     * The cart listener calls updateCart, but the Total itself is not recomputed.
     */
    public static class OrderTotalListItemView extends SimpleListItemView {

        Total m_Total;

        public OrderTotalListItemView(Context context, Cart cart, Total total) {
            super(context, cart);

            m_Total = total;

            m_TitleView = Utils.Label.create(this, "Total", 20, 0xFF7F7F7F, Font.Style.Regular);
            m_PriceView = Utils.Label.create(this, "", 20, 0xFF191919, Font.Style.Bold);

            updateCart();
        }

        public void updateCart() {
            float totalPrice = 0;
            if (m_Total != null) {
                totalPrice = (float) (m_Total.getTotalAmount() / 100);
            }

            m_PriceView.setText(Utils.Str.formatPrice(totalPrice));

            doLayout();
        }
    }

    /**
     * Reads the fee from the menu each time and shows "$0.00" once the cart is empty.
     */
    public static class DeliveryFeeListItemView extends SimpleListItemView {

        public DeliveryFeeListItemView(Context context, Cart cart) {
            super(context, cart);

            m_TitleView = Utils.Label.create(this, "Delivery Fee", 20, 0xFF7F7F7F, Font.Style.Book);
            m_PriceView = Utils.Label.create(this, "", 20, 0xFF191919, Font.Style.Regular);

            updateCart();
        }

        public void updateCart() {
            Product serviceProduct = null;
            if (m_Cart.isEmpty() == false) {
                serviceProduct = m_Cart.getMenu().getServiceFeeProduct();
            }

            m_PriceView.setText(serviceProduct != null ? Utils.Str.formatPrice(serviceProduct.getPrice()) : "$0.00");

            doLayout();
        }
    }

    public static class OrderServiceChargeListItemView extends SimpleListItemView {

        Total m_Total;

        public OrderServiceChargeListItemView(Context context, Cart cart, Total total) {
            super(context, cart);

            m_Total = total;

            m_TitleView = Utils.Label.create(this, "Service Charge", 20, 0xFF7F7F7F, Font.Style.Book);
            m_PriceView = Utils.Label.create(this, "", 20, 0xFF191919, Font.Style.Regular);

            updateCart();
        }

        public void updateCart() {
            // The service charge in cents is divided by 100, for example 150 gives 1.5.
            float servicePrice = (float) (m_Total != null ? m_Total.getServiceCharge() / 100 : 0f);
            m_PriceView.setText(Utils.Str.formatPrice(servicePrice));

            doLayout();
        }
    }

    /**
     * The rate is shown as a percentage and the amount as a negative dollar value, for example 0.1
     * and 250 give "Discount(10.00%)" and "-$2.50".
     */
    public static class DiscountListItemView extends SimpleListItemView {

        Total m_Total;

        public DiscountListItemView(Context context, Total total) {
            super(context);

            m_Total = total;

            m_TitleView = Utils.Label.create(this, "", 20, 0xFF7F7F7F, Font.Style.Book);
            m_PriceView = Utils.Label.create(this, "", 20, 0xFF191919, Font.Style.Regular);

            updateCart();
        }

        public void updateCart() {
            m_TitleView.setText(String.format("Discount(%.2f%%)", (m_Total != null ? m_Total.getDiscountRate() * 100 : 0.0)));
            float finalDis = m_Total != null ? m_Total.getDiscountAmount() / 100f : 0f;
            m_PriceView.setText(String.format("-$%.2f", finalDis));

            doLayout();
        }
    }

    public static class OrderTaxListItemView extends SimpleListItemView {

        Total m_Total;

        public OrderTaxListItemView(Context context, Cart cart, Total total) {
            super(context, cart);

            m_Total = total;

            // The placeholder title is replaced at once by updateCart with the real rate, for
            // example 0.0825 gives "Tax(8.25%)".
            m_TitleView = Utils.Label.create(this, "Tax(0 %)", 20, 0xFF7F7F7F, Font.Style.Book);
            m_PriceView = Utils.Label.create(this, "", 20, 0xFF191919, Font.Style.Regular);

            updateCart();
        }

        public void updateCart() {
            m_TitleView.setText(String.format("Tax(%.2f%%)", (m_Total != null ? m_Total.getTaxRate() * 100 : 0.0)));
            m_PriceView.setText(Utils.Str.formatPrice(m_Total != null ? (float) (m_Total.getTaxAmount() / 100) : 0f));

            doLayout();
        }
    }

    /**
     * Product row laid out from right to left: line total, quantity, unit price, then the title in
     * the remaining width. A dark control pane appears on the left only while editing.
     */
    public static class ProductListItemView extends ListItemView {

        protected Cart m_Cart;
        protected Product m_Product;

        protected View m_CtrlPaneView = null;
        protected TextView m_TitleView = null;
        protected TextView quantityView = null;
        protected TextView singlePriceView = null;
        protected TextView m_PriceView = null;

        protected int m_OuterGutterY = 5;
        protected int m_InnerButtonGutterX = 1;

        protected boolean m_Editing;

        View.OnClickListener m_ButtonListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        };

        public ProductListItemView(Context context) {
            super(context);

            m_ContentHeight = 60;

            m_CtrlPaneView = Utils.Layer.create(this, 0xFF555555);
            m_CtrlPaneView.setVisibility(GONE);

            m_TitleView = Utils.Label.create(this, "", 18, 0xFF7F7F7F, Font.Style.Book, true);
            m_TitleView.setMaxLines(2);
            quantityView = Utils.Label.create(this, "", 18, 0xFF7F7F7F, Font.Style.Regular);
            singlePriceView = Utils.Label.create(this, "", 18, 0xFF7F7F7F, Font.Style.Regular);
            m_PriceView = Utils.Label.create(this, "", 18, 0xFF000000, Font.Style.Regular);
        }

        public ProductListItemView(Context context, Cart cart, Product product) {
            this(context);

            m_Cart = cart;
            m_Product = product;

            update();
        }

        @Override
        protected void doLayout(int contentWidth, int contentHeight) {
            super.doLayout(contentWidth, contentHeight);

            int ox = Screen.ddpX(m_OuterGutterX);
            int oy = Screen.ddpY(m_OuterGutterY);
            int ix = Screen.ddpX(m_InnerGutterX);
            int bx = Math.max(Screen.ddpX(m_InnerButtonGutterX), 1);

            int x = 0;
            int w = contentWidth;

            int y = 0;
            int h = contentHeight;

            //shift y
            y += oy;

            //reduce sizes
            h = Math.max(h - (oy * 2), 0);
            // Only one outer gutter is removed here, which forms the right margin; the left side
            // is handled by the half-gutter shift below.
            w = Math.max(w - ox, 0);


            //measure
            m_PriceView.measure(MeasureSpec.makeMeasureSpec(w / 5, MeasureSpec.AT_MOST), 0);

            //layout
            int pw = m_PriceView.getMeasuredWidth();
            int ph = m_PriceView.getMeasuredHeight();
            int px = x + w - pw;
            int py = y + (h - ph) / 2;

            m_PriceView.layout(px, py, px + pw, py + ph);

            //reduce
            w = Math.max(w - pw - ix, 0);

            x += ox / 2;
            w = Math.max(w - ox / 2, 0);

            quantityView.measure(0, 0);
            int qw = quantityView.getMeasuredWidth();
            int qh = quantityView.getMeasuredHeight();
            // Each label is placed left of the previous one with a gap of 2 × ddpX(4). With px
            // 300, qw 20 and a gap of 8, the quantity starts at 300 − 16 − 20 = 264.
            px = px - 2 * Screen.ddpX(4) - qw;
            py = y + (h - qh) / 2;

            quantityView.layout(px, py, px + qw, py + qh);
            //reduce
            w = Math.max(w - (2 * Screen.ddpX(4) + qw), 0);

            singlePriceView.measure(0, 0);
            int sw = singlePriceView.getMeasuredWidth();
            int sh = singlePriceView.getMeasuredHeight();
            px = px - 2 * Screen.ddpX(4) - sw;
            py = y + (h - sh) / 2;

            singlePriceView.layout(px, py, px + sw, py + sh);
            //reduce
            w = Math.max(w - (2 * Screen.ddpX(4) + sw), 0);

            x += ix;
            w = Math.max(w - ix, 0);

            //control pane area, shifted back by half the inner gutter
            int cx = x - ix / 2;
            int cw = w + ix / 2;

            //black pane
            m_CtrlPaneView.layout(0, 0, cx, contentHeight);

            cx += ix;
            cw = Math.max(cw - ix, 0);

            if (m_Editing) {
                //leave room for the control pane
                x = cx;
                w = cw;
            }

            //measure
            m_TitleView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(h, MeasureSpec.AT_MOST));
            int lw = m_TitleView.getMeasuredWidth();
            int lh = m_TitleView.getMeasuredHeight();
            int lx = x;
            int ly = y + (h - lh) / 2;

            //layout
            m_TitleView.layout(lx, ly, lx + lw, ly + lh);
        }

        /**
         * Uses the product's own name, or the ProductInfo name when that is empty, and appends the
         * variant group as "Name / Variant", for example "Burger / Large". productInfo is used
         * without a null check.
         */
        public void update() {
            String name = null;
            if (m_Product != null) {
                ProductInfo productInfo = m_Product.getProductInfo();
                String productName = m_Product.getName();
                if(productName == null || productName.length() <= 0) {
                    productName = productInfo.getName();
                }
                if(Utils.Str.lenght(productName) > 0 && Utils.Str.lenght(productInfo.getVariantGroupName()) > 0) {
                    name = String.format("%s / %s", productName, productInfo.getVariantGroupName());
                } else {
                    name = productName;
                }
            }
            m_TitleView.setText(name);

            updateCart();
        }

        @Override
        public void updateCart() {
            int quantity = 0;
            if (m_Cart != null) {
                quantity = m_Cart.getQuantityForProduct(m_Product);
            }

            float singlePriceTmp = 0;
            if (m_Product != null) {
                singlePriceTmp = m_Product.getPrice();
            }

            quantityView.setText(m_Product != null ? String.valueOf(quantity) : null);
            singlePriceView.setText(Utils.Str.formatPrice(singlePriceTmp));
            String totalPrice = null;
            if(m_Product != null) {
                float finalPrice = quantity * singlePriceTmp;
                totalPrice = Utils.Str.formatPrice(finalPrice);
            }
            m_PriceView.setText(totalPrice);

            doLayout();
        }

        protected void updateEditing() {
            m_CtrlPaneView.setVisibility(m_Editing ? VISIBLE : GONE);
        }

        /**
         * Flips the editing state, then shows or hides the pane and re-lays out so the title moves
         * to make room.
         */
        protected void toggleEditing() {
            m_Editing = !m_Editing;

            updateEditing();
            doLayout();
        }
    }

    /**
     * Gray block holding a deliver-to entry, when the service type is delivery or friend delivery
     * and the config uses seat location, and always an email entry. The email is prefilled from
     * the saved orders email, then the account email, and otherwise fetched from the profile.
     */
    public static class InfoListItemView extends ListItemView {

        protected int m_OuterGutterY = 5;
        protected int m_InnerGutterY = 10;
        private int serviceType;

        protected InfoEntryView m_SeatInfoView;
        protected InfoEntryView emailInfoView;
        private Cart cart;

        public InfoListItemView(Context context, int serviceType, Cart cart, OnClickListener listener) {
            super(context);

            this.serviceType = serviceType;
            this.cart = cart;

            m_BgPaneView.setBackgroundColor(0xFFE2E4E5);
            m_TopSplitterView.setVisibility(GONE);

            Configs.Config config = Configs.getInstance().getConfig();
            boolean usesSeatLocation = false;
            if (config != null) {
                usesSeatLocation = config.getStandSettings().isUsesSeatLocation();
            }
            if ((serviceType == Stand.Type.Delivery || serviceType == Stand.Type.FriendDelivery) && usesSeatLocation) {
                String nameValue = "";
                if (cart != null && cart.getFriendName() != null) {
                    nameValue = cart.getFriendName();
                }
                m_SeatInfoView = new DeliverToView(getContext(), Tag.DeliverTo, nameValue, getSeatLocation(), listener);
                addView(m_SeatInfoView);
            }

            Settings settings = Settings.getInstance();
            String orderEmail = null;
            // An empty saved orders email counts as missing, so the account email is tried next.
            if(settings.getUserOrdersEmail() != null && settings.getUserOrdersEmail().length() > 0) {
                orderEmail = settings.getUserOrdersEmail();
            } else {
                orderEmail = settings.getUserEmail();
            }

            if(orderEmail == null || orderEmail.length() <= 0) {
                User user = User.getInstance();
                if (user != null) {
                    // Fills the email field asynchronously. The callback checks emailInfoView
                    // because that field is assigned only after the request is queued.
                    Requests.getInstance().getQueue().add(new ProfileInfoRequest(user.getRetrieveUrl(), user.getUserAuthProvider(),
                            new Response.Listener<User.ProfileInfo>() {
                                @Override
                                public void onResponse(User.ProfileInfo profileInfo) {
                                    if(emailInfoView != null && emailInfoView.editValueView != null && profileInfo != null) {
                                        emailInfoView.editValueView.setText(profileInfo.getEmail());
                                    }
                                }
                            }));
                }
            }

            String emailTitle = "Email";
            emailInfoView = new InfoEntryView(getContext(), Tag.Email, emailTitle, orderEmail, listener);
            addView(emailInfoView);
        }

        /**
         * Height = outer gutter + email height + outer gutter, plus seat height and another gutter
         * when present. doLayout spaces the entries with the inner gutter instead.
         */
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int w = MeasureSpec.getSize(widthMeasureSpec);
            int h = Screen.ddpY(m_OuterGutterY);

            int dy = h;

            emailInfoView.measure(0, 0);
            h += emailInfoView.getMeasuredHeight() + dy;

            if (m_SeatInfoView != null) {
                m_SeatInfoView.measure(0, 0);
                h += m_SeatInfoView.getMeasuredHeight() + dy;
            }

            setMeasuredDimension(w, h);
        }

        @Override
        protected void doLayout(int contentWidth, int contentHeight) {
            super.doLayout(contentWidth, contentHeight);

            int ox = Screen.ddpX(m_OuterGutterX);
            int oy = Screen.ddpY(m_OuterGutterY);

            int dy = Screen.ddpY(m_InnerGutterY);

            int x = ox;
            int w = Math.max(contentWidth - (ox * 2), 0);

            int y = oy;

            // The seat entry goes first, then the email below it, each measured at the exact inner
            // width.
            if (m_SeatInfoView != null) {
                m_SeatInfoView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), 0);

                int dw = m_SeatInfoView.getMeasuredWidth();
                int dh = m_SeatInfoView.getMeasuredHeight();

                m_SeatInfoView.layout(x, y, x + dw, y + dh);
                y += dh + dy;
            }

            if (emailInfoView != null) {
                emailInfoView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), 0);

                int dw = emailInfoView.getMeasuredWidth();
                int dh = emailInfoView.getMeasuredHeight();

                emailInfoView.layout(x, y, x + dw, y + dh);
                y += dh + dy;
            }
        }

        /**
         * Calls the one-argument update, which sets only the seat text. The recipient line stays
         * as it was.
         */
        public void updateSeat() {
            if (m_SeatInfoView != null) {
                m_SeatInfoView.update(getSeatLocation());
            }
        }

        @Override
        public void updateCreditCard() {
        }

        /**
         * A delivery order uses the stadium's current seat and a friend delivery uses the cart's
         * friend seat. Any other type, or a missing seat, gives null.
         */
        protected String getSeatLocation() {
            String seatLocation = null;

            Seat seat = null;
            if(serviceType == Stand.Type.Delivery) {
                seat = Stadium.getInstance().getSeat();
            } else if (serviceType == Stand.Type.FriendDelivery) {
                seat = cart != null ? cart.getFriendSeat() : null;
            }
            if(seat != null) {
                seatLocation = seat.toString();
            }

            return seatLocation;
        }

        /**
         * Returns the field's text, which is empty rather than null when nothing is typed, as long
         * as the email entry exists.
         */
        protected String getEmail() {
            String email = null;
            if(emailInfoView != null && emailInfoView.editValueView != null) {
                email = emailInfoView.editValueView.getText().toString();
            }
            return email;
        }

        /**
         * A titled entry with a rounded white pane below it. The pane holds either an editable
         * email field or a value label, plus an arrow for the payment entry.
         */
        public static class InfoEntryView extends BaseView {

            protected View m_BgPaneView = null;

            protected TextView m_TitleView = null;
            protected TextView m_ValueView = null;
            protected EditText editValueView = null;

            protected ImageView m_NextIndView = null;

            protected int m_PanelHeight = 60;
            protected int m_InnerGutterX = 10;
            protected int m_InnerGutterY = 5;

            public InfoEntryView(Context context, int tag, String title, String value, OnClickListener listener) {
                super(context);

                create(tag, title, value, listener);
            }

            /**
             * The tag picks the content. Email gets an EditText, anything else gets a label,
             * darker for PaymentMethod, which also gets the arrow. The tag and listener go on the
             * background pane.
             */
            protected void create(int tag, String title, String value, OnClickListener listener) {
                m_BgPaneView = Utils.Layer.create(this, Color.WHITE);
                Drawables.setRounded(m_BgPaneView, Color.WHITE, 5);

                m_TitleView = Utils.Label.create(this, title, 15, 0xFF7F7F7F, Font.Style.Book, true);
                if(tag == Tag.Email) {
                    editValueView = Utils.Edit.create(this, value, 20, 0xFF7F7F7F, Font.Style.Regular);
                    editValueView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                    String hint = "Email Address";
                    editValueView.setHint(hint);
                    editValueView.setPadding(0, 0, 0, 0);
                } else {
                    m_ValueView = Utils.Label.create(this, value, 20, tag == Tag.PaymentMethod ? 0xFF191919 : 0xFF7F7F7F, Font.Style.Regular, false);
                }

                if (tag == Tag.PaymentMethod) {
                    m_NextIndView = Utils.Icon.create(this, FBMerch.getInstance().fbmService.NEXT_ARROW_RESOURCE);
                }

                m_BgPaneView.setTag(tag);
                m_BgPaneView.setOnClickListener(listener);
            }

            /**
             * Height is the text height from getTextHeight, plus one inner gap, plus a 60-unit
             * pane.
             */
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                int w = MeasureSpec.getSize(widthMeasureSpec);
                int th = getTextHeight();
                int h = th + Screen.ddpY(m_InnerGutterY) + Screen.ddpY(m_PanelHeight);
                setMeasuredDimension(w, h);
            }

            /**
             * Lays out the title at the top, lets doCustomLayout insert rows, then fills the rest
             * with the pane. The arrow sits at the right and the value or edit field is inset from
             * the left, both centered in the pane.
             */
            @Override
            protected void doLayout(int contentWidth, int contentHeight) {
                super.doLayout(contentWidth, contentHeight);

                int dy = Screen.ddpY(m_InnerGutterY);
                int ix = Screen.ddpY(m_InnerGutterX);
                int ox = ix;

                int x = 0;
                int y = 0;
                int w = contentWidth;

                //layout title
                m_TitleView.measure(0, 0);
                int dw = m_TitleView.getMeasuredWidth();
                int dh = m_TitleView.getMeasuredHeight();
                m_TitleView.layout(x, y, x + dw, y + dh);
                y += dh + dy;

                //do custom layout, if needed
                int[] xy = doCustomLayout(x, y, contentWidth, contentHeight);
                x = xy[0];
                y = xy[1];

                //layout background
                int dx = contentWidth;
                // dy is reused as the pane height: the content height minus the gap and the last
                // measured height. With 100 px, a 5 px gap and a 20 px title, the pane is 75 px
                // tall.
                dy = contentHeight - dy - dh;
                m_BgPaneView.layout(x, y, x + dx, y + dy);

                int rw = 0;

                //layout next imager
                if (m_NextIndView != null) {
                    // The arrow is limited to a third of the entry height.
                    int hint = contentHeight / 3;
                    m_NextIndView.measure(0, MeasureSpec.makeMeasureSpec(hint, MeasureSpec.AT_MOST));
                    dw = m_NextIndView.getMeasuredWidth();
                    dh = m_NextIndView.getMeasuredHeight();
                    rw = dw;

                    //layout, centered in the background

                    x = contentWidth - ix - dw;
                    int ny = y + dy / 2 - dh / 2;
                    m_NextIndView.layout(x, ny, x + dw, ny + dh);
                }

                //available space
                w = contentWidth - rw - ox * 2;

                //layout text2
                if (m_ValueView != null) {
                    m_ValueView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST), 0);
                    dw = m_ValueView.getMeasuredWidth();
                    dh = m_ValueView.getMeasuredHeight();

                    //layout
                    x = ox;
                    int vy = y + dy / 2 - dh / 2;
                    m_ValueView.layout(x, vy, x + dw, vy + dh);
                }

                if(editValueView != null) {
                    // The edit field is forced to the pane's full height and to the width left of
                    // the arrow area.
                    editValueView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(dy, MeasureSpec.EXACTLY));
                    dw = editValueView.getMeasuredWidth();
                    dh = editValueView.getMeasuredHeight();

                    x = ox;
                    int ey = y + dy / 2 - dh / 2;
                    editValueView.layout(x, ey, x + dw, ey + dh);
                }
            }

            protected int getTextHeight() {
                m_TitleView.measure(0, 0);
                int th = m_TitleView.getMeasuredHeight();
                return th;
            }

            /**
             * Hook for subclasses to place extra views under the title. It returns the new x and y
             * for the pane.
             */
            protected int[] doCustomLayout(int x, int y, int contentW, int contentH) {
                return new int[]{x, y};
            }

            /**
             * Sets both texts. It relies on m_ValueView, which exists only for entries other than
             * Email.
             */
            public void update(String title, String value) {
                m_TitleView.setText(title);
                m_ValueView.setText(value);

                doLayout();
            }

            public void update(String value) {
                m_ValueView.setText(value);

                doLayout();
            }
        }

        /**
         * Deliver-to entry that adds a bold recipient line between the title and the pane.
         */
        public static class DeliverToView extends InfoEntryView {

            private TextView m_RecipientView;

            public DeliverToView(Context context, int tag, String recipient, String seatLocation, OnClickListener listener) {
                super(context, tag, "Deliver To", seatLocation, listener);

                //recipient
                m_RecipientView = Utils.Label.create(this, recipient, 15, 0xFF595959, Font.Style.Bold, true);
            }

            /**
             * Adds the recipient height and one inner gap to the title height, so onMeasure leaves
             * room for the extra row.
             */
            protected int getTextHeight() {
                m_RecipientView.measure(0, 0);

                int y = super.getTextHeight();
                y += m_RecipientView.getMeasuredHeight() + Screen.ddpY(m_InnerGutterY);

                return y;
            }

            protected int[] doCustomLayout(int x, int y, int contentW, int contentH) {
                m_RecipientView.measure(0, 0);
                int dw = m_RecipientView.getMeasuredWidth();
                int dh = m_RecipientView.getMeasuredHeight();

                m_RecipientView.layout(x, y, x + dw, y + dh);

                return new int[]{x, y + dh + Screen.ddpY(m_InnerGutterY)};
            }

            /**
             * Updates recipient and seat together, then re-lays out.
             */
            public void update(String recipient, String seat) {
                m_RecipientView.setText(recipient);
                m_ValueView.setText(seat);

                doLayout();
            }
        }

        /**
         * Values stored as view tags and matched by the info click listener and by
         * InfoEntryView.create.
         */
        public static class Tag {

            public static final int DeliverTo = 0;
            public static final int PaymentMethod = 1;
            public static final int Email = 2;
        }
    }

    /**
     * Wraps a single content view, a button here, inside horizontal gutters, with an optional
     * small spinner over it. The given click listener is attached to that content view.
     */
    public static class ActionView extends BaseView {

        protected ProgressBar m_ProgressBar;
        protected View contentView;
        protected Cart m_Cart = null;
        protected int m_OuterGutterY = 0;
        protected int m_OuterGutterX = 10;

        public ActionView(Context context, Cart cart, View view, OnClickListener listener) {
            super(context);
            m_Cart = cart;
            contentView = view;
            contentView.setOnClickListener(listener);
            addView(contentView);

            update();
        }

        public View getSwipeControl() {
            return contentView;
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int w = MeasureSpec.getSize(widthMeasureSpec);

            //measure
            int ox = Screen.ddpX(m_OuterGutterX);
            //available space
            int width = Math.max(w - (ox * 2), 0);

            // The width is exact and the height is capped at 60 scaled units. The row adds 2 px
            // and the outer gutter to that height.
            contentView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(Screen.ddpY(60), MeasureSpec.AT_MOST));

            int lbl_h = contentView.getMeasuredHeight();
            int oy = Screen.ddpY(m_OuterGutterY);

            int h = lbl_h + 2 + oy;

            setMeasuredDimension(w, h);
        }

        @Override
        protected void doLayout(int contentWidth, int contentHeight) {
            super.doLayout(contentWidth, contentHeight);

            int ox = Screen.ddpX(m_OuterGutterX);
            int oy = Screen.ddpY(m_OuterGutterY);

            int x = ox;
            int w = Math.max(contentWidth - (ox * 2), 0);

            int y = oy;
            int h = Math.max(contentHeight - (oy * 2), 0);

            //measure + layout swipe control
            contentView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
            int dw = contentView.getMeasuredWidth();
            int dh = contentView.getMeasuredHeight();

            int dx = x + (w - dw) / 2;
            int dy = y + (h - dh) / 2;
            contentView.layout(dx, dy, dx + dw, dy + dh);

            //measure + layout progress bar, if needed
            if (m_ProgressBar != null) {
                m_ProgressBar.measure(0, 0);
                int pw = m_ProgressBar.getMeasuredWidth();
                int ph = m_ProgressBar.getMeasuredHeight();
                int px = x + (w - pw) / 2;
                int py = y + (h - ph) / 2;

                m_ProgressBar.layout(px, py, px + pw, py + ph);
            }
        }

        public void update() {

        }

        public boolean getProgress() {
            return (m_ProgressBar != null);
        }

        /**
         * Adds or removes a small spinner only when the state actually changes, and lays it out at
         * once when added.
         */
        public void setProgress(boolean progress) {
            final boolean hasProgress = getProgress();
            if (hasProgress != progress) {
                if (m_ProgressBar == null) {
                    addView(m_ProgressBar = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleSmall));
                    doLayout();
                } else {
                    removeView(m_ProgressBar);
                    m_ProgressBar = null;
                }
            }
        }
    }

    /**
     * A non-static inner class so it can be built with the panel's context. update enables the
     * button only with a saved card and a non-empty cart.
     */
    public class CreateActionView extends ActionView {

        public CreateActionView(Context context, Cart cart, View view, OnClickListener listener) {
            super(context, cart, view, listener);
        }

        @Override
        public void update() {
            boolean validPayments = (User.getInstance().getCreditCard() != null);
            boolean validOrder = (m_Cart.getTotalQuantity() > 0);
            if (contentView instanceof ButtonControl) {
                ((ButtonControl) contentView).setButtonEnabled(validPayments && validOrder);
            }
        }
    }

    /**
     * A padlock icon and a secure-checkout label, centered together as one horizontal pair.
     */
    public static class SecureCheckoutView extends BaseView {

        protected TextView m_TitleView = null;
        protected ImageView m_PadlockView = null;

        public SecureCheckoutView(Context context) {
            super(context);

            create();
        }

        protected void create() {
            m_TitleView = Utils.Label.create(this, " 100% Secure Checkout", 18, 0xFF7F7F7F, Font.Style.Book);
            m_PadlockView = Utils.Icon.create(this, R.drawable.padlock_icon_12x16);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int w = MeasureSpec.getSize(widthMeasureSpec);

            m_TitleView.measure(0, 0);
            int th = m_TitleView.getMeasuredHeight();

            m_PadlockView.measure(0, 0);
            int ph = m_PadlockView.getMeasuredHeight();

            int h = Math.max(th, ph);

            setMeasuredDimension(w, h);
        }

        @Override
        protected void doLayout(int contentWidth, int contentHeight) {
            super.doLayout(contentWidth, contentHeight);

            m_TitleView.measure(0, 0);
            int tw = m_TitleView.getMeasuredWidth();
            int th = m_TitleView.getMeasuredHeight();

            m_PadlockView.measure(0, 0);
            int pw = m_PadlockView.getMeasuredWidth();
            int ph = m_PadlockView.getMeasuredHeight();

            // The leftover width is split on both sides. With a 400 px row, a 180 px label and a
            // 12 px icon, the icon starts at 104 and the label at 116.
            int dx = contentWidth - (tw + pw);

            int x = dx / 2;
            int y = Math.max((contentHeight - ph) / 2, 0);

            m_PadlockView.layout(x, y, x + pw, y + ph);

            x += pw;
            y = Math.max((contentHeight - th) / 2, 0);

            m_TitleView.layout(x, y, x + tw, y + th);
        }
    }

    /**
     * Builds the subclass named in the service's configuration by reflection, using a public
     * (Context, Cart, Order, Listener) constructor. It returns null when no name is set or when
     * any lookup or construction step throws, so callers must handle null.
     */
    public static CartPanel createCustomCartPanel(Context context, Cart cart, Order updateOrder, Listener listener) {
        CartPanel cartPanel = null;

        try {

            FBMerchService fbmService = FBMerch.getInstance().fbmService;
            String className = fbmService.customCartPanelClassName;
            if(className != null) {
                Class<?> customClass = Class.forName(className);
                Constructor<?> constructor = customClass.getConstructor(Context.class, Cart.class, Order.class, Listener.class);
                cartPanel = (CartPanel) constructor.newInstance(context, cart, updateOrder, listener);
            }

        } catch (Exception e) {

        }

        return cartPanel;
    }
}
