/*
 * The example's setup, shared with the flow tests: the venue server stand-in (with its checkout
 * routes) on loopback, the example's shop activity pointed at it, the payment button, and the
 * library's checkout screen that a tap on the button starts. Runs the main looper until a screen shows.
 */
package com.pelvinex.checkout.example;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.cynetor.venue.VenueServer;
import com.cynetor.venue.Wait;
import com.pelvinex.checkout.R;
import com.pelvinex.checkout.VisaActivity;
import com.pelvinex.checkout.VisaLibrary;
import com.pelvinex.checkout.VisaMcomActivity;
import com.pelvinex.checkout.foundation.core.ServiceProvider;
import com.pelvinex.checkout.fragment.SignInFragment;
import com.pelvinex.checkout.session.SessionCloseManager;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static com.cynetor.stadium.AppStart.walk;
import static org.robolectric.Shadows.shadowOf;

public final class CheckoutRun {
    /** The stand-in's seed account with two cards and two addresses, and the password of every seed account. */
    public static final String FAN = "fan@example.com", PASSWORD = "Stadium2024";
    public final VenueServer server = new VenueServer();
    public ActivityController<CheckoutExample.Shop> shop;
    public ActivityController<? extends VisaActivity> checkout;
    private Intent started;

    /** Starts the stand-in and the shop; waits until the payment button is ready (or init gave up). */
    public CheckoutRun start() throws IOException {
        server.start();
        // The device's part: Android always has a default handler for uncaught exceptions.
        if (Thread.getDefaultUncaughtExceptionHandler() == null) Thread.setDefaultUncaughtExceptionHandler((thread, e) -> e.printStackTrace());
        // A fresh library each run, as in a new app process: the library's own teardown.
        if (VisaLibrary.getInstance() != null) SessionCloseManager.getInstance().release();
        ServiceProvider.INSTANCE.setPlacesBaseUrl(server.base() + "maps/api");
        CheckoutExample.Shop.reset(server.base());
        shop = Robolectric.buildActivity(CheckoutExample.Shop.class).setup();
        until(() -> shop.get().ready());
        return this;
    }

    /**
     * Taps the payment button and opens the checkout it started, VisaMcomActivity. Its resource
     * check fails (the check's hash holder is not in the build), is reported, and ends the checkout
     * with RESULT_FAILED.
     */
    public CheckoutRun payAsStarted() { return open(VisaMcomActivity.class); }

    /**
     * Taps the payment button and opens the checkout it started in VisaActivity, the host that
     * VisaMcomActivity extends with its theme and the resource check: the screens past that gate.
     */
    public CheckoutRun pay() { return open(VisaActivity.class); }

    private CheckoutRun open(Class<? extends VisaActivity> host) {
        shop.get().button.performClick();
        ShadowActivity.IntentForResult next = shadowOf(shop.get()).getNextStartedActivityForResult();
        if (next == null) throw new AssertionError("the payment button started nothing");
        started = next.intent;
        checkout = Robolectric.buildActivity(host, new Intent(started).setClass(shop.get(), host)).setup();
        until(() -> screen() != null || activity().isFinishing());
        return this;
    }

    /** From the first screen (sign-up), as a user: the sign-in link, then email, password and Sign in. */
    public CheckoutRun signIn(String user, String password) {
        clickLink(R.id.com_pelvinex_checkout_tv_create_account_signin);
        waitFor(SignInFragment.class);
        type(R.id.com_pelvinex_checkout_et_signin_username, user).type(R.id.com_pelvinex_checkout_et_signin_password, password);
        return click(R.id.com_pelvinex_checkout_bt_signin);
    }

    public VisaActivity activity() { return checkout.get(); }

    /** The screen on top of the checkout's fragment stack. */
    public Fragment screen() {
        return activity().getSupportFragmentManager().findFragmentById(R.id.com_pelvinex_checkout_fl_fragment_container);
    }

    public <T extends Fragment> T waitFor(Class<T> type) {
        until(() -> type.isInstance(screen()) && screen().isResumed() && !loading());
        return type.cast(screen());
    }

    public boolean loading() {
        View progress = activity().findViewById(R.id.com_pelvinex_checkout_fl_progress_loader);
        return progress != null && progress.getVisibility() == View.VISIBLE;
    }

    public View view(int id) {
        View view = activity().findViewById(id);
        if (view == null) throw new AssertionError("no view " + activity().getResources().getResourceEntryName(id) + " on " + screen());
        return view;
    }

    public CheckoutRun click(int id) {
        view(id).performClick();
        idle();
        return this;
    }

    public CheckoutRun type(int id, String text) {
        ((TextView) view(id)).setText(text);
        idle();
        return this;
    }

    /** Taps the link in a text view (its first clickable span). */
    public CheckoutRun clickLink(int id) {
        TextView view = (TextView) view(id);
        ClickableSpan[] links = ((Spanned) view.getText()).getSpans(0, view.getText().length(), ClickableSpan.class);
        if (links.length == 0) throw new AssertionError("no link in " + view.getText());
        links[0].onClick(view);
        idle();
        return this;
    }

    public String text(int id) { return ((TextView) view(id)).getText().toString(); }

    /** Taps the visible view showing this text (or its nearest clickable parent). */
    public CheckoutRun clickText(String text) {
        for (TextView view : all(TextView.class)) {
            if (view.getText().toString().equals(text)) {
                View target = view;
                while (!target.isClickable() && target.getParent() instanceof View) target = (View) target.getParent();
                target.performClick();
                idle();
                return this;
            }
        }
        throw new AssertionError("no \"" + text + "\" on " + screen() + " " + texts());
    }

    /** The visible views of a type on the checkout screen, in view-tree order. */
    public <T extends View> List<T> all(Class<T> type) {
        List<T> found = new ArrayList<>();
        walk(activity().getWindow().getDecorView(), view -> {
            if (type.isInstance(view)) found.add(type.cast(view));
        });
        return found;
    }

    /** The system back key. */
    public CheckoutRun back() {
        activity().onBackPressed();
        idle();
        return this;
    }

    /** Presses a button of the alert on top (DialogInterface.BUTTON_POSITIVE, ...). */
    public CheckoutRun answerAlert(int which) {
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        if (alert == null || !alert.isShowing()) throw new AssertionError("no alert");
        alert.getButton(which).performClick();
        idle();
        return this;
    }

    /** Waits for the checkout to close, hands its result to the shop and returns what the shop printed. */
    public String result() {
        until(() -> activity().isFinishing());
        ShadowActivity finished = shadowOf(activity());
        shadowOf(shop.get()).receiveResult(started, finished.getResultCode(), finished.getResultIntent());
        return shop.get().result;
    }

    /** The texts of the visible TextViews of the checkout screen, in view-tree order. */
    public List<String> texts() {
        List<String> texts = new ArrayList<>();
        for (TextView view : all(TextView.class)) if (view.getText().length() > 0) texts.add(view.getText().toString());
        return texts;
    }

    public void idle() { Wait.until(() -> true); }

    public void until(BooleanSupplier condition) {
        try {
            Wait.until(condition);
        } catch (AssertionError e) {
            // Method and path only: a query may carry a value the library keeps hidden (the places key).
            List<String> requests = new ArrayList<>();
            for (String request : server.log()) requests.add(request.replaceFirst("\\?.*", ""));
            throw new AssertionError("on " + (checkout == null ? "the shop" : screen() + " " + texts()) + "; requests " + requests, e);
        }
    }

    public void stop() {
        if (checkout != null && !checkout.get().isDestroyed()) checkout.pause().stop().destroy();
        if (shop != null) shop.pause().stop().destroy();
        server.stop();
    }
}
