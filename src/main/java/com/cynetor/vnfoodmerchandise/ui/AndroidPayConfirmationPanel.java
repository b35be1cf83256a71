/*
 * Shows an order confirmation screen with the cart's product rows, a delivery fee row for delivery
 * menus, the order total, a wallet fragment showing the chosen payment details, and a Confirm
 * button. The constructor builds all of this into one vertical layout inside a scroll view, and
 * doLayout places the header above it. Confirm hands the current masked wallet to the Listener.
 * onActivityResult swaps in a new wallet when the user changes details in the fragment, and
 * reports null to the Listener when the result fails. deactivate removes the fragment that
 * createWalletFragment attached.
 */
package com.cynetor.vnfoodmerchandise.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.google.android.gms.wallet.MaskedWallet;
import com.google.android.gms.wallet.WalletConstants;
import com.google.android.gms.wallet.fragment.WalletFragment;
import com.google.android.gms.wallet.fragment.WalletFragmentInitParams;
import com.google.android.gms.wallet.fragment.WalletFragmentMode;
import com.google.android.gms.wallet.fragment.WalletFragmentOptions;
import com.google.android.gms.wallet.fragment.WalletFragmentStyle;
import com.cynetor.vncore.data.stadium.Cart;
import com.cynetor.vncore.data.stadium.Product;
import com.cynetor.vncore.data.stadium.Stand;
import com.cynetor.vncore.ui.controls.ButtonControl;
import com.cynetor.vncore.ui.core.ContentPanel;
import com.cynetor.vncore.utils.Screen;
import com.cynetor.vnfoodmerchandise.R;

public class AndroidPayConfirmationPanel extends ContentPanel
{
    private ScrollView          contentScrollView;
    private LinearLayout        contentLayoutView;

    private LinearLayout walletFragmentContainer;
    private WalletFragment walletFragment;

    /**
     * Must be non-null, because both the Confirm button and onActivityResult call it without a
     * check.
     */
    private Listener listener;

    private Cart cart;
    private CartPanel.Total total;

    private MaskedWallet maskedWallet;
    /**
     * Given to the fragment as its masked-wallet request code; onActivityResult ignores results
     * with any other code, so both places must share this value.
     */
    private final int ANDROID_PAY_MASKED_WALLET_REQUEST = 200;

    /**
     * Rows are appended in display order, so the order of the addView calls below is the on-screen
     * order; param_total is used only by the order total row.
     */
    public AndroidPayConfirmationPanel(Context context, MaskedWallet param_maskedWallet, Cart param_cart, CartPanel.Total param_total, Listener param_listener)
    {
        super(context);

        maskedWallet = param_maskedWallet;
        cart = param_cart;
        listener = param_listener;

        m_HeaderBar = ContentPanel.HeaderBar.create(this, "Confirmation");

        contentScrollView = new ScrollView(context);
        contentLayoutView = new LinearLayout(context);

        contentLayoutView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        contentLayoutView.setOrientation(LinearLayout.VERTICAL);
        contentLayoutView.setPadding(Screen.ddpX(0), Screen.ddpY(0), Screen.ddpX(0), Screen.ddpY(10));

        contentLayoutView.setBackgroundColor(m_BackgroundColor);

        contentScrollView.addView(contentLayoutView);

        addView(contentScrollView);

        for(Product product : cart.getProducts()) {
            contentLayoutView.addView(new CartPanel.ProductListItemView(context, cart, product));
        }

        // Service types 2 and 3 carry a delivery fee line
        int serviceType = cart.getMenu().getServiceType();
        if (serviceType == Stand.Type.Delivery || serviceType == Stand.Type.FriendDelivery)
        {
            contentLayoutView.addView(new CartPanel.DeliveryFeeListItemView(context, cart));
        }

        contentLayoutView.addView(new CartPanel.OrderTotalListItemView(context, cart, param_total));
        contentLayoutView.addView(new CartPanel.SplitterListItemView(context));
        contentLayoutView.addView(new CartPanel.SpacingListItemView(context, 10));

        // Must run at this point, after the first 10-unit spacer, because it appends the wallet
        // container to contentLayoutView at the current end, between the two spacers.
        createWalletFragment(context);

        contentLayoutView.addView(new CartPanel.SpacingListItemView(context, 10));

        LinearLayout buttonLayoutView = new LinearLayout(context);
        buttonLayoutView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        buttonLayoutView.setOrientation(LinearLayout.VERTICAL);
        buttonLayoutView.setPadding(Screen.ddpX(5), 0, Screen.ddpX(5), 0);

        // The listener reads the maskedWallet field at click time, so a wallet replaced by
        // onActivityResult is the one that gets confirmed.
        ButtonControl confirmButton = new ButtonControl(context,"Confirm order", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onConfirm(AndroidPayConfirmationPanel.this, maskedWallet);
            }
        });

        confirmButton.m_ContentH = 48;

        buttonLayoutView.addView(confirmButton);

        contentLayoutView.addView(buttonLayoutView);
    }

    /**
     * Builds a styled wallet fragment in SELECTION_DETAILS mode for the production environment. It
     * initialises the fragment with the current masked wallet and request code, then places it
     * into a container appended to contentLayoutView. The container needs a view id because the
     * fragment transaction targets it by id. If getting the activity or committing fails, the
     * stack trace is printed and the constructor still finishes, leaving the container empty.
     */
    private void createWalletFragment(Context context)
    {
        walletFragmentContainer = new LinearLayout(context);
        walletFragmentContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        walletFragmentContainer.setOrientation(LinearLayout.VERTICAL);
        walletFragmentContainer.setId(R.id.wallet_confirm_fragment_container);

        // Setup the Android Pay Fragment with the initialization parameters

        WalletFragmentStyle walletFragmentStyle = new WalletFragmentStyle();
        walletFragmentStyle.setMaskedWalletDetailsButtonBackgroundColor(0xFF0180B3);
        walletFragmentStyle.setMaskedWalletDetailsButtonTextAppearance(R.style.WhiteText);
        walletFragmentStyle.setMaskedWalletDetailsTextAppearance(R.style.BlackText);
        walletFragmentStyle.setMaskedWalletDetailsHeaderTextAppearance(R.style.WalletFragmentDefaultDetailsHeaderTextAppearance);
        walletFragmentStyle.setMaskedWalletDetailsBackgroundColor(m_BackgroundColor);

        WalletFragmentOptions walletFragmentOptions = WalletFragmentOptions.newBuilder()
                .setEnvironment(WalletConstants.ENVIRONMENT_PRODUCTION)
                .setFragmentStyle(walletFragmentStyle)
                .setTheme(WalletConstants.THEME_LIGHT)
                .setMode(WalletFragmentMode.SELECTION_DETAILS)
                .build();

        walletFragment = WalletFragment.newInstance(walletFragmentOptions);

        // The container is added before the transaction so that it is already in the panel's view
        // tree when the committed replace looks up its id.
        contentLayoutView.addView(walletFragmentContainer);

        walletFragmentContainer.setPadding(Screen.ddpX(5), 0, Screen.ddpX(5), 0);

        WalletFragmentInitParams.Builder startParamsBuilder = WalletFragmentInitParams.newBuilder()
                .setMaskedWallet(maskedWallet)
                .setMaskedWalletRequestCode(ANDROID_PAY_MASKED_WALLET_REQUEST);

        // Initialising with the existing masked wallet lets the fragment show the already-selected
        // details, and the request code routes a change of details back to onActivityResult.
        walletFragment.initialize(startParamsBuilder.build());

        try
        {
            Activity activity = getActivity();
            activity.getFragmentManager().beginTransaction()
                    .replace(walletFragmentContainer.getId(), walletFragment)
                    .commit();
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * The header goes at the top and the scroll view fills the remaining height, clamped at 0. The
     * content is measured with an exact width and a height spec of 0, which is
     * MeasureSpec.UNSPECIFIED, so it takes its full natural height and the scroll view scrolls
     * over whatever exceeds h. Example: with 800 of height and a 50 header the scroll view is 750
     * tall, so 600 of content fits without scrolling.
     */
    @Override
    protected void doLayout(int contentWidth, int contentHeight)
    {
        int x = 0;
        int y = 0;
        int w = contentWidth;
        int h = contentHeight;

        // HEADER
        int headerBarHeight = Screen.ddpY(m_HeaderBar.m_ContentHeight);
        m_HeaderBar.layout(x, y, x + w, y + headerBarHeight);
        y += headerBarHeight;

        h = Math.max(h - headerBarHeight, 0);

        contentLayoutView.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), 0);
        // The content layout is placed at 0,0 because its coordinates are relative to the scroll
        // view, not to this panel.
        contentLayoutView.layout(0, 0, w, contentLayoutView.getMeasuredHeight());
        contentScrollView.layout(x, y, x + w, y + h);
    }

    @Override
    public void activate()
    {
        super.activate();
    }

    /**
     * Removes the wallet fragment so that it does not stay attached to the activity after this
     * panel deactivates; any failure is printed and ignored.
     */
    @Override
    public void deactivate()
    {
        super.deactivate();

        if (walletFragment != null)
        {
            try
            {
                Activity activity = getActivity();
                activity.getFragmentManager().beginTransaction()
                        .remove(walletFragment)
                        .commit();
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Handles only this panel's request code. RESULT_OK with a wallet stores it silently for the
     * next Confirm. RESULT_OK without a wallet, or any result other than cancel, reports a null
     * wallet to the Listener. Cancel keeps the current wallet and does nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == ANDROID_PAY_MASKED_WALLET_REQUEST)
        {
            switch (resultCode)
            {
                case Activity.RESULT_OK:
                    MaskedWallet resultWallet = data.getParcelableExtra(WalletConstants.EXTRA_MASKED_WALLET);
                    if (resultWallet != null)
                    {
                        maskedWallet = resultWallet;
                    }
                    else
                    {
                        listener.onConfirm(this, null);
                    }
                    break;
                case Activity.RESULT_CANCELED:
                    break;
                default:
                    listener.onConfirm(this, null);
                    break;
            }
        }
    }

    /**
     * Defined as a class so callers override only what they need; the default onConfirm does
     * nothing. The wallet argument is null when a wallet result failed.
     */
    public static class Listener {
        public void onConfirm(AndroidPayConfirmationPanel panel, MaskedWallet maskedWallet) {}
    }
}
