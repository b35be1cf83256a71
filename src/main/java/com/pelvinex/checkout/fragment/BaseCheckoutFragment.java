/*
 * Base for the checkout screens, holding the state and view wiring they share. Lifecycle callbacks
 * report each screen view to analytics, keep the screen on the default EventBus only while
 * resumed, and notify the app-state monitor on start and stop. Subclasses record per-field
 * validity through markField and edits through readText, which feed areAllFieldsValid and the
 * dirty flag. The dirty flag is copied to previousState when the user leaves for the terms or
 * privacy screen. Server error and alert banners change only after bindErrorViews or
 * bindAlertViews has found their views, and focus tracking feeds the scroll listener that drops
 * focus from fields scrolled out of sight.
 */
package com.pelvinex.checkout.fragment;

import android.content.Context;
import android.graphics.Rect;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.accessibility.AccessibilityEvent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.newrelic.agent.android.api.v2.TraceFieldInterface;
import com.newrelic.agent.android.background.ApplicationStateMonitor;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.pelvinex.checkout.R;
import com.pelvinex.checkout.VisaActivity;
import com.pelvinex.checkout.analytics.AnalyticsEvent;
import com.pelvinex.checkout.tracking.EventTracker;
import com.pelvinex.checkout.flow.FlowStates;
import com.pelvinex.checkout.model.AuthenticatedUserFlowData;
import com.pelvinex.checkout.session.AnalyticsTracker;
import com.pelvinex.checkout.session.AuthSessionManager;
import com.pelvinex.checkout.session.CheckoutNavigator;
import com.pelvinex.checkout.session.LogReporter;
import com.pelvinex.checkout.utils.AnalyticsBuilder;
import com.pelvinex.checkout.utils.Country;
import com.pelvinex.checkout.utils.CheckoutTextUtils;
import com.pelvinex.checkout.utils.LocaleFormatter;
import com.pelvinex.checkout.widget.ClearableEditText;

import de.greenrobot.event.EventBus;

@Instrumented
public abstract class BaseCheckoutFragment extends Fragment implements TraceFieldInterface {

    // Encoded string table read by decodeString.
    private static final byte[] ENCODED_STRINGS = {113, -103, 22, 32, -35, 3, -5, 7, -7, 5, 69, -72, -11, -5, 3, 75,
            -70, -7, -11, -4, 9, -7, 7, -16, -2, 81, -85, -3, 17, -21, 13, 41, 24, -39, 3, -12, 69, -79, 82, -72, -5,
            -7, 8, 66, -67, -15, -13, 87, -86, 13, -15, 3, -8, 66, -67, -4, 7, -15, 19, -4, -24, 87, -78, 1, -7, 1,
            -10, 81, -15, 11, -78, -5, -2, 2, -10, 81, -78, 1, -4, 4, 67, -69, -14, 0, 12, -25, 11, -12, 16, 0, -6,
            -7, 1, 0, -10, -6, -8, -1, 19, -15, 9, -26, 8, -8, -1, 19, -23, 13, -15, 3, -8, 18, -19, -4, 7, -15, 19,
            -4, -24, 24, -15, -5, 10, -10, 10, -9, -11, -2, -7, 13, -15, 66, -76, 9, -1, 74, -79, 10, -26, 87, -80,
            -3, -7, 82, -74, 5, -23, 15, 67, -68, -5, -2, -11, 76, -75, -7, 9, -11, -11, 15, -3, -1, -47, -2, 1, -5,
            80, -47, -40, 10, 43, 24, -20, -17, -2, 9, -7, 5, 69, -72, -11, -5, 3, 75, -86, 3, 77, -70, -7, -11, -4,
            -7, -46, 15, -8, -8, 6, -11, -8, 82, -75, -12, 81, -80, -3, -7, 82, -67, -21, -2, 17, -4, -7, 1, -1, 66,
            -86, 3, 77, -67, -4, -19, 9, -15, 11, -13, -7, 75, 10, -84, 11, -3, -17, 0, 8, -7, 5, 69, -86, 3, 77,
            -85, 12, -17, -3, 3, 78, -74, -3, -7, -8, -45, 5, -15, -4, 82, -47, -40, 10, 43, 24, -12, 44, -51, 15,
            -15, -9, 49, -37, 2, -9, 6, 12, -13, -13, 1, 3, 66, -71, -15, -2, 1, -5, 80, -79, 10, -17, -2, 5, -7, 5,
            -14, 55, 24, 11, -10, 6, -10, 9, -5, -15, 17, -16, 6, 4, -18, 7, -2, 11, -10, 6, -10, 9, -5, -15, 17, -16,
            6, 4, -18, -1, 13};
    private static int decodeMask = 242;
    private static final String TAG = BaseCheckoutFragment.class.getName();

    // Dirty flag as it was before leaving for the terms or privacy screen.
    protected Boolean previousState;
    /**
     * Set to true by readText when a field differs from its original value; nothing in this class
     * sets it back to false.
     */
    protected boolean dirty;

    /**
     * Validity per field, keyed by view id; markField writes it and areAllFieldsValid reads it. A
     * field never passed to markField is not counted at all, and a second call for the same id
     * replaces the first entry.
     */
    protected final SparseBooleanArray fieldValidity = new SparseBooleanArray();

    /**
     * Error banner text; null until bindErrorViews runs, and the error show and hide methods
     * change no views while it or errorIconView is null.
     */
    private TextView serverErrorMessage;

    private ImageView errorIconView;

    /**
     * Alert banner text; null until bindAlertViews runs, and the alert show and hide methods
     * change no views while it or alertIconView is null.
     */
    private TextView serverAlertMessage;

    private ImageView alertIconView;

    /**
     * Last text passed to showServerError, stored even when the banner views are unbound; both
     * hide methods reset it to null.
     */
    private String lastMessage;

    /**
     * Last view that gained focus through setFocusedView; losing focus does not clear it, so it
     * may refer to a view that no longer holds focus.
     */
    protected View focusedView;


    public abstract void navigateBack();
    public abstract String getScreenName();

    /**
     * Flow passed to every analytics call here; only AUTHENTICATED and GUEST make onResume add a
     * user-name part to the screen log.
     */
    protected AnalyticsSubject visaFlow = AnalyticsSubject.DEFAULT;

    /**
     * Set by screens with onEvent handlers: they are on the default EventBus while resumed.
     */
    protected boolean subscribesToEvents;

    protected ViewTreeObserver.OnScrollChangedListener scrollListener;
    /**
     * The listener is built per instance, but this class does not attach it to any
     * ViewTreeObserver. On each scroll it checks the focused view against the fragment's root.
     * isViewVisible also returns false when either view is null, hence the separate null check
     * before clearFocus.
     */
    public BaseCheckoutFragment() {
        final BaseCheckoutFragment fragment = this;
        scrollListener = new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public final void onScrollChanged() {

                // Check if the focused view is visible still.
                if (!isViewVisible(fragment.getView(), fragment.focusedView)) {

                    // If the focused view is out of the screen, clear the focus from it.
                    if (null != fragment.focusedView) {
                        fragment.focusedView.clearFocus();
                    }
                }
            }
        };
    }

    @Override
    public void onResume() {
        // Sends the fragment event and a screen-view log on every resume. For AUTHENTICATED and
        // GUEST, userName is one fixed string when the stored username is empty, or a fixed prefix
        // followed by the username; for any other flow it stays null.
        super.onResume();

        AnalyticsTracker.sendFragmentEvent(visaFlow);

        String userName = null;
        if(visaFlow == AnalyticsSubject.AUTHENTICATED || visaFlow == AnalyticsSubject.GUEST) {

            if(TextUtils.isEmpty(AuthenticatedUserFlowData.getInstance().getVmeUser().getUsername())) {
                userName = decodeString(ENCODED_STRINGS[38], 290, 115);
            } else {
                userName = decodeString(ENCODED_STRINGS[38], 304, 115)
                        + AuthenticatedUserFlowData.getInstance().getVmeUser().getUsername();
            }

        }

        LogReporter.getInstance().sendLog(AnalyticsBuilder.build(
                new AnalyticsBuilder.AnalyticsBuilderStep().with(AnalyticsBuilder.AnalyticsField.SCREEN_NAME)
                        .with(AnalyticsBuilder.AnalyticsScreen.DEFAULT).with(
                        AnalyticsBuilder.AnalyticsAction.VIEW).with(visaFlow).with(userName)));

        // The isRegistered check matters because the default EventBus rejects registering the same
        // subscriber twice; onPause undoes it, so a screen receives events only between resume and
        // pause.
        if (subscribesToEvents && !EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (subscribesToEvents && EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * Returns the static activity instance, which can be null; showServerError checks for that.
     */
    public static VisaActivity requireVisaActivity() {
        return VisaActivity.getInstance();
    }

    protected final boolean isValid() {

        return areAllFieldsValid();
    }

    /**
     * Scans the recorded entries and stops at the first false. With no entries it returns true, so
     * a screen that never called markField counts as valid.
     */
    protected final boolean areAllFieldsValid() {

        boolean valid = true;
        new StringBuilder().append(decodeString(ENCODED_STRINGS[135] - 1, 257, decodeMask & 0x168))
                .append(fieldValidity);

        for (int i = 0; i < fieldValidity.size(); i++) {
            if (!fieldValidity.valueAt(i)) {
            	valid = false;
            	break;
            }
        }
        return valid;
    }

    /**
     * Looks up the error banner views in the given layout; if the layout lacks either id, the
     * error banner methods leave the views untouched.
     */
    protected final void bindErrorViews(final View fragmentContent){
        serverErrorMessage = (TextView) fragmentContent.findViewById(R.id.com_pelvinex_checkout_tvServerSideError_Message);
        errorIconView = (ImageView) fragmentContent.findViewById(R.id.com_pelvinex_checkout_ivErrorIcon);
    }

    protected final void bindAlertViews(ViewGroup fragmentContent){
        serverAlertMessage
                = (TextView) fragmentContent.findViewById(R.id.com_pelvinex_checkout_tvServerSideAlert_Message);
        alertIconView = (ImageView) fragmentContent.findViewById(R.id.com_pelvinex_checkout_ivAlertIcon);
    }

    /**
     * Hides the activity's progress loader first when an activity exists, then reveals the icon
     * and text. The TYPE_WINDOW_STATE_CHANGED event on the text view lets accessibility services
     * announce the new message.
     */
    public void showServerError(String message){
        decodeString(-ENCODED_STRINGS[268], 158, 119);
        if (VisaActivity.getInstance() != null) {
            VisaActivity.getInstance().setProgressBarLoaderVisibility(false);
        }
        if(serverErrorMessage != null && errorIconView != null){
            errorIconView.setVisibility(View.VISIBLE);
            serverErrorMessage.setVisibility(View.VISIBLE);
            serverErrorMessage.setText(message);
            serverErrorMessage.sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        }
        lastMessage = message;
    }
    /**
     * Alert counterpart of showServerError; it uses the views bound by bindAlertViews and does not
     * touch lastMessage.
     */
    public final void showServerAlert (String message) {
        int start = ENCODED_STRINGS[3] + 1;
        int offset = start | 0xd6;
        decodeString(start, offset, offset & 0x17f);
        VisaActivity.getInstance().setProgressBarLoaderVisibility(false);
        if ((serverAlertMessage != null) &&
                (alertIconView != null)) {
            alertIconView.setVisibility(View.VISIBLE);
            serverAlertMessage.setVisibility(View.VISIBLE);
            serverAlertMessage.setText(message);
            serverAlertMessage.sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        }
    }
    /**
     * GONE removes the banner from layout so it takes no space; lastMessage is cleared even when
     * the views are unbound.
     */
    public final void hideServerError(){
        if(serverErrorMessage != null && errorIconView != null){
            serverErrorMessage.setVisibility(View.GONE);
            errorIconView.setVisibility(View.GONE);

        }
        lastMessage = null;
    }
    /**
     * Also clears lastMessage, the value that showServerError sets.
     */
    public final void hideServerAlert() {
        if ((serverAlertMessage != null) && (alertIconView != null)) {
            serverAlertMessage.setVisibility(View.GONE);
            alertIconView.setVisibility(View.GONE);
        }
        lastMessage = null;
    }

    /**
     * Snapshots dirty into previousState; both link handlers call it before navigating so the
     * value at the moment of leaving is kept.
     */
    private static void saveDirtyState(BaseCheckoutFragment fragment) {
        byte offset = ENCODED_STRINGS[83];
        decodeString(-ENCODED_STRINGS[263], offset, offset | 0x64);
        fragment.previousState = fragment.dirty;
    }

    /**
     * Each link is looked up by its primary id, then by the _rc id. If either is still missing,
     * neither gets a listener, so a layout with only one of them has no working links.
     */
    protected final void bindTermsAndPrivacyLinks(final View view) {
        TextView termsLinkTv = (TextView) view.findViewById(R.id.com_pelvinex_checkout_tv_terms_link);
        if(termsLinkTv == null){
        	termsLinkTv = (TextView)view.findViewById(R.id.com_pelvinex_checkout_tv_terms_link_rc);
        }
        TextView privacyLinkTv = (TextView) view.findViewById(R.id.com_pelvinex_checkout_tv_privacy_link);
        if(privacyLinkTv == null){
        	privacyLinkTv = (TextView)view.findViewById(R.id.com_pelvinex_checkout_tv_privacy_link_rc);
        }

        if (termsLinkTv == null || privacyLinkTv == null) {
            decodeString(36, 29, ENCODED_STRINGS[83]);
            return;
        }

        final BaseCheckoutFragment fragment = this;

        termsLinkTv.setOnClickListener(new View.OnClickListener() {
            private final byte[] logBytes = {24, 112, 20, 5, 16, 12, -6, 5, -84, 75, -4, 4, -4, -76, 66, 8, -4, -7,
                    7, -7, -2, -69, 12, -14, 84, -4, -7, -77, 72, 9, -58, -27};

            @Override
            public final void onClick(View v) {

                // Hide error view if it is visible.
                fragment.hideServerError();
                // Order on a terms click: the error banner is hidden and dirty state saved first,
                // then the screen name is built from the current locale, the event tracker
                // cleared, the terms screen opened through the navigator, and a TERMS card event
                // sent with this fragment's flow.
                saveDirtyState(fragment);
                // The locale comes from the shared flow data; LocaleFormatter.TERMS turns it into
                // the screen name the navigator opens.
                final String screenName = LocaleFormatter.TERMS.format(AuthenticatedUserFlowData
                        .getInstance().getVisaLocale());
                String tag = TAG;
                byte[] decoded = new byte[29];
                int source = 4;
                int value = 84;
                int pos = 0;
                while (true) {
                    decoded[pos] = (byte) value;
                    if (pos == 28) {
                        break;
                    }
                    pos++;
                    value = value + logBytes[source] + 1;
                    source++;
                }
                new String(decoded, 0).intern();
                EventTracker.clearTracker();
                final AnalyticsEvent linkEvent
                        = AnalyticsEvent.TERMS_LINK;
                CheckoutNavigator.getInstance().showCheckoutFragment(screenName, null, null);
                AnalyticsTracker.sendCardEvent(FlowStates.FlowEventType.TERMS, fragment.visaFlow);
            }
        });

        privacyLinkTv.setOnClickListener(new View.OnClickListener() {
            private final byte[] logBytes = {63, -22, 15, -50, -36, 7, -15, 19, -4, -24, 87, -78, 1, -7, 1, 73,
                    -69, -11, 1, 4, -10, 4, -1, 66, -15, 11, -87, 1, 4, 74, -75, -12, 55, 24};

            @Override
            public final void onClick(View v) {

                // Hide error view if it is visible.
                fragment.hideServerError();
                // Same sequence as the terms link, using the PRIVACY formatter and event type.
                saveDirtyState(fragment);
                final String screenName = LocaleFormatter.PRIVACY.format(AuthenticatedUserFlowData
                        .getInstance().getVisaLocale());
                String tag = TAG;
                int base = logBytes[12] - 1;
                byte offset = logBytes[22];
                int length = base * 2 + 31;
                byte[] decoded = new byte[length];
                int value = base * 3 + 80;
                int source = offset + 4;
                int pos = 0;
                while (true) {
                    source++;
                    int next = pos + 1;
                    decoded[pos] = (byte) value;
                    if (next == length) {
                        break;
                    }
                    value = value - logBytes[source] - 2;
                    pos = next;
                }
                new String(decoded, 0).intern();
                EventTracker.clearTracker();
                final AnalyticsEvent linkEvent =
                        AnalyticsEvent.PRIVACY_LINK;
                CheckoutNavigator.getInstance().showCheckoutFragment(screenName, null, null);
                AnalyticsTracker.sendCardEvent(FlowStates.FlowEventType.PRIVACY, fragment.visaFlow);
            }
        });
    }

    /**
     * Inner class tied to the enclosing fragment, so it can only be created from a fragment
     * instance; subclasses put their field logic in onFieldFocusChanged.
     */
    public abstract class FocusListener implements View.OnFocusChangeListener  {
        private BaseCheckoutFragment fragment = BaseCheckoutFragment.this;

        protected FocusListener() {}

        @Override
        public final void onFocusChange(final View view, final boolean hasFocus) {

            // While focus is suppressed nothing happens, not even recording focusedView. Otherwise
            // a gain is recorded, and field logic runs only while the fragment is visible, so
            // events arriving while it is hidden or not added update only focusedView.
            if (!fragment.isFocusSuppressed()) {
                // mark the back-end text field that has got/lost focus
                fragment.setFocusedView(view, hasFocus);
                if (fragment.isVisible()) {
                    onFieldFocusChanged(view, hasFocus);
                }
            }
        }

        public abstract void onFieldFocusChanged(View view, boolean hasFocus);
    }

    /**
     * The host's nav-left (back) icon: hands the click to the fragment's navigateBack.
     */
    public static class NavLeftListener implements View.OnClickListener {
        private final BaseCheckoutFragment fragment;

        public NavLeftListener(BaseCheckoutFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onClick(View v) {
            fragment.navigateBack();
        }
    }

    /**
     * A loss is ignored because the next view to gain focus overwrites the stored one.
     */
    protected final void setFocusedView(View view, boolean hasFocus) {

        // Only if has focus is true, set the focused text view.
        if (hasFocus) {
            focusedView = view;
        }
    }

    /**
     * While true, FocusListener drops every focus change.
     */
    public final void setFocusSuppressed(boolean suppressed) {
        this.focusSuppressed = suppressed;
    }

    protected final boolean isFocusSuppressed() {
        return focusSuppressed;
    }

    protected final String readText(
            final EditText editText,
            final String original,
            final boolean trimTheValue) {
        // Text is read through CheckoutTextUtils.getText, trimmed when asked, and compared with
        // original, where null counts as "". Any difference sets dirty: original "Main St" against
        // field text "Main St." marks the screen dirty, while equal text leaves dirty as it was.
        String value = CheckoutTextUtils.getText(editText, trimTheValue);
        String originalValue = (null == original ? "" : original);

        if (!originalValue.equals(value)) {
            decodeString(-ENCODED_STRINGS[263], 168, 109);

            dirty = true;
        }
        return value;
    }

    /**
     * Variant that always asks for trimmed text.
     */
    protected final String readText(EditText editText, String original) {
        return readText(editText, original, true);
    }

    /**
     * Read by FocusListener through isFocusSuppressed; false until setFocusSuppressed(true).
     */
    private boolean focusSuppressed;

    /**
     * A message equal to the OFAC-deny string resource ends the session through
     * AuthSessionManager.logout instead of being shown; any other text, empty or null included,
     * goes to showServerError.
     */
    protected final void showMessage(String message) {
        if (!TextUtils.isEmpty(message) && message.equals(getString(R.string.com_pelvinex_checkout_error_ofac_deny))) {
            AuthSessionManager.getInstance().logout(message);
        }
        else {
            showServerError(message);
        }
    }

    /**
     * Records a field's validity under its id and, when showError is set, shows or clears its
     * error. A null error means valid.
     */
    protected final boolean markField(final EditText field, final String error, final boolean showError) {
        // The entry is stored whatever showError is, so areAllFieldsValid sees it even when no
        // error is displayed.
        fieldValidity.put(field.getId(), error == null);
        if (showError) {
            if (error == null) {
                CheckoutTextUtils.setFieldError(field, null);
            } else {
                CheckoutTextUtils.applyFieldError(field, error);
            }
        }
        return error == null;
    }

    /**
     * Returns false when either view is null; otherwise the result is what getLocalVisibleRect
     * reports, true when some part of the view is visible.
     */
    protected static boolean isViewVisible(View parent, View view) {

        boolean visible = false;

        // Only when both views are present can the visibility be checked.
        if (parent != null && null != view) {
        	Rect rect = new Rect();
        	parent.getHitRect(rect);

            visible = view.getLocalVisibleRect(rect);
        }

        return visible;
    }

    protected final void applyHintLabel(
            final EditText vmeEditText,
            final TextView labelView,
            final int hintResId,
            final int labelResId,
            final boolean showLabel) {

        // Acts only for an added fragment and a visible, non-null field. The label takes the
        // focused style when showLabel is set and stays visible while focused or non-empty;
        // INVISIBLE rather than GONE keeps its space so the layout does not shift.
        if (isAdded() && vmeEditText != null && vmeEditText.getVisibility() == View.VISIBLE) {

            boolean emptyText = TextUtils.isEmpty(CheckoutTextUtils.getTrimmedText(vmeEditText));

            int resId = (showLabel ? R.style.com_pelvinex_checkout_VisaCheckoutHintLabelFocused
                    : R.style.com_pelvinex_checkout_VisaCheckoutHintLabel);

            labelView.setTextAppearance(VisaActivity.getInstance(), resId);
            labelView.setVisibility((showLabel || !emptyText ? View.VISIBLE : View.INVISIBLE));

            // A resource id of 0 or below yields an empty string instead of a lookup.
            String hint = (hintResId > 0 ? getString(hintResId) : "");
            String label = (labelResId > 0 ? getString(labelResId) : "");

            // When focused, the field's own hint shows the label text, while the label view always
            // shows the hint text.
            vmeEditText.setHint(showLabel ? label : hint);
            labelView.setText(hint);

            final String oldDesc = vmeEditText.getContentDescription() == null ? ""
                    : vmeEditText.getContentDescription().toString();

            //Avoid duplicate on content description
            if (TextUtils.isEmpty(vmeEditText.getContentDescription())) {
                if (!TextUtils.isEmpty(label)) {
                    byte offset = ENCODED_STRINGS[83];
                    hint = hint + decodeString(offset, offset | 0xa8, 129) + label;
                }
            } else {
                hint = oldDesc;
            }

            // The tag mirrors the content description.
            vmeEditText.setContentDescription(hint);
            vmeEditText.setTag(hint);
        } else {
            decodeString(38, 188, -ENCODED_STRINGS[16]);
        }
    }


    // Special handling for the card number edit text.
    protected final void applyHintLabel(
            final ClearableEditText vmeEditText,
            final TextView labelView,
            final String hint,
            final String label,
            final boolean showLabel) {

        // Same logic as the resource-id version but taking strings directly; a null hint becomes
        // "", and emptiness is judged on untrimmed text, so a field holding only spaces counts as
        // non-empty and keeps its label shown.
        if (isAdded() && vmeEditText != null && vmeEditText.getVisibility() == View.VISIBLE) {

            boolean emptyText = TextUtils.isEmpty(vmeEditText.getText());

            int resId = (showLabel ? R.style.com_pelvinex_checkout_VisaCheckoutHintLabelFocused
                    : R.style.com_pelvinex_checkout_VisaCheckoutHintLabel);

            labelView.setTextAppearance(VisaActivity.getInstance(), resId);
            labelView.setVisibility((showLabel || !emptyText ? View.VISIBLE : View.INVISIBLE));
            String hintStr;

            final String hintOld;

            if (hint == null) {
                hintStr = "";
            }
            else {
                hintStr = hint;
            }

            vmeEditText.setHint(showLabel ? label : hintStr);
            labelView.setText(hintStr);

            // String.valueOf turns a null description into "null", but that text is only used in
            // the branch where the description is non-empty.
            hintOld = String.valueOf(vmeEditText.getContentDescription());

            //Avoid duplicate on content description
            if (TextUtils.isEmpty(vmeEditText.getContentDescription())) {
                if (!TextUtils.isEmpty(label)) {
                    byte offset = ENCODED_STRINGS[83];
                    hintStr = hintStr + decodeString(offset, offset | 0xa8, 129) + label;
                }
            } else {
                hintStr = hintOld;
            }

            vmeEditText.setContentDescription(hintStr);
            vmeEditText.setTag(hintStr);
        } else {
            decodeString(38, 188, -ENCODED_STRINGS[16]);
        }

    }

    /**
     * Null when the flow data or its locale is absent; otherwise the locale's country.
     */
    protected static Country getVisaCountry() {
        return (AuthenticatedUserFlowData.getInstance() != null && AuthenticatedUserFlowData.getInstance().getVisaLocale() != null ?
                AuthenticatedUserFlowData.getInstance().getVisaLocale().getCountry() : null);
    }

    protected static void showRomanToast(final Context context) {
        Toast.makeText(context, R.string.com_pelvinex_checkout_toast_use_roman,
                Toast.LENGTH_LONG).show();
    }

    // Decodes one entry of the encoded string table.
    private static String decodeString(int start, int offset, int lengthBase) {
        // Builds a string of 130 - lengthBase bytes: the first is start + 32 and each next one is
        // the previous minus table[source] minus 2, with source running from offset + 4. For
        // lengthBase 115 that is 15 bytes using 14 entries, from offset + 4 to offset + 17, so
        // offset + length + 2 must stay below the table length; a lengthBase of 130 or more
        // throws.
        int length = 130 - lengthBase;
        byte[] data = ENCODED_STRINGS;
        byte[] out = new byte[length];
        int last = length - 1;
        int source = offset + 4;
        int value = start + 32;
        int pos = 0;
        while (true) {
            // value is an int and may leave the byte range; the cast on storing keeps only its low
            // 8 bits.
            out[pos] = (byte) value;
            int next = pos + 1;
            if (pos == last) {
                // new String(bytes, 0) makes each char the byte's unsigned value with a zero high
                // byte, one char per byte; interning lets equal results share one instance.
                return new String(out, 0).intern();
            }
            value = value - data[source] - 2;
            source++;
            pos = next;
        }
    }

    /**
     * Reports start to the agent's ApplicationStateMonitor; onStop reports the matching stop, so
     * each start report is paired with a stop report.
     */
    @Override
    public void onStart() {
        super.onStart();
        ApplicationStateMonitor.getInstance().activityStarted();
    }

    @Override
    public void onStop() {
        super.onStop();
        ApplicationStateMonitor.getInstance().activityStopped();
    }
}
