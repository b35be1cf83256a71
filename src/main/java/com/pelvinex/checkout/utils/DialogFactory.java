/*
 * Builds the checkout's modal AlertDialogs from an integer dialog type. createDialog takes the
 * title, message and button labels from string resources, calls AnalyticsTracker.track() for most
 * types, and sends two-button layouts through setButtons. Null listeners are replaced by a shared
 * no-op listener. Every dialog is made non-cancelable and passed through DialogUtils.prepareDialog
 * before it is returned. Below Honeycomb a default-themed builder is used and setButtons swaps the
 * button slots; newer platforms get the Holo Light theme.
 */
package com.pelvinex.checkout.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Build;
import android.text.TextUtils;

import com.pelvinex.checkout.R;
import com.pelvinex.checkout.analytics.AnalyticsEvent;
import com.pelvinex.checkout.session.AnalyticsTracker;
import com.pelvinex.checkout.session.FingerprintAuthManager;

public final class DialogFactory
{
    /**
     * These are the ids accepted as createDialog's dialogType. They must stay distinct because
     * each one is a case label in the switch, where a duplicate would not compile. Any value not
     * listed here falls through to the default generic-error dialog.
     */
    public static final int DIALOG_EXIT = 987650;
    public static final int DIALOG_EXIT_ENROLLMENT = 987651;
    public static final int DIALOG_SESSION_EXPIRED = 987652;
    public static final int DIALOG_NETWORK_ERROR = 987654;
    public static final int DIALOG_SERVER_ERROR = 987655;
    public static final int DIALOG_PASSWORD_CONFLICT = 987656;
    public static final int DIALOG_LOCKED = 987657;
    public static final int DIALOG_MAX_LOGIN_ATTEMPTS_EXCEEDED = 987658;
    public static final int DIALOG_EXIT_ADD_ADDRESS = 987660;
    public static final int DIALOG_CONFIRM_DELETE_ADDRESS = 987661;
    public static final int DIALOG_RETRY_ADDRESS = 987662;
    public static final int DIALOG_PAYMENT_ERROR = 9876510;
    public static final int DIALOG_GENERIC_ERROR = 9876513;
    public static final int DIALOG_DISCARD_CHANGES = 9876541;
    public static final int DIALOG_ADD_ADDRESS_CONTACTS_ERROR = 9876542;
    public static final int DIALOG_ADD_ADDRESS_GPS_ERROR = 9876543;
    public static final int DIALOG_PI_ADD_ERROR = 9876544;
    public static final int DIALOG_THREEDS_ERROR = 9876545;
    public static final int DIALOG_SIGNIN_FAILURE = 9876546;
    public static final int SOFT_SDK_FINGERPRINT_REGISTRATION = 9876547;
    public static final int DIALOG_CONFIRM_DELETE_CARD = 98766141;
    public static final int DIALOG_RETRY_DELETE_CARD = 98766142;
    /**
     * Shared listener that does nothing, used in place of null listeners. Every button therefore
     * has a listener, and tapping it only closes the dialog.
     */
    private static DialogInterface.OnClickListener emptyClickListener = new DialogInterface.OnClickListener()
    {
        @Override
        public final void onClick( DialogInterface dialog, int which )
        {
        }
    };

    /**
     * activity must be non-null. customMessage is read only by DIALOG_CONFIRM_DELETE_CARD and
     * DIALOG_SIGNIN_FAILURE, and both fall back to a resource string when it is null or empty. The
     * method returns null only when the activity has no Resources.
     */
    @SuppressWarnings({ "deprecation" })
    public static AlertDialog createDialog( Activity activity, int dialogType, DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener,
        String customMessage )
    {
        AlertDialog dialog = null;

        // Turning null into an empty string lets the later cases call length() without checking
        // for null.
        if( TextUtils.isEmpty( customMessage ) )
        {
            customMessage = "";
        }

        Resources resources = activity.getResources();

        // When getResources() returns null the whole block is skipped, dialog stays null, and null
        // is returned.
        if( resources != null )
        {
            // These OK and Cancel labels are the defaults. Several cases pass their own labels to
            // setButtons instead, such as Delete, Yes/No, Retry/Exit or Continue.
            String posText = resources.getString( R.string.com_pelvinex_checkout_bt_okay );
            String negText = resources.getString( R.string.com_pelvinex_checkout_bt_cancel );
            // API levels below Honeycomb (11) take the legacy path: the builder gets no theme
            // argument, and setButtons swaps the slots.
            boolean useLegacyDialogs = Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB;
            AlertDialog alertDialog;

            if( useLegacyDialogs )
            {
                alertDialog = (new AlertDialog.Builder( activity )).create();
            }
            else
            {
                // The Builder constructor that takes a theme argument exists only from Honeycomb
                // on, which is why the version check is needed before using THEME_HOLO_LIGHT.
                alertDialog = (new AlertDialog.Builder( activity, AlertDialog.THEME_HOLO_LIGHT )).create();
            }

            // Default the listeners to known good values, if they are null.
            if( null == positiveListener )
            {
                positiveListener = emptyClickListener;
            }

            if( null == negativeListener )
            {
                negativeListener = emptyClickListener;
            }

            AnalyticsEvent errorEvent = null;

            switch( dialogType )
            {
            case DIALOG_EXIT:
                // The tracked cases call AnalyticsTracker.track() before setting any text, so
                // tracking still happens if a later resource lookup throws.
                AnalyticsTracker.track();
                errorEvent = AnalyticsEvent.EXIT_DIALOG;
                alertDialog.setTitle( activity.getString( R.string.com_pelvinex_checkout_dialog_exit_title ) );
                alertDialog.setMessage( activity.getString( R.string.com_pelvinex_checkout_dialog_exit_title_text ) );
                // Two-button dialogs go through setButtons, so the legacy slot swap applies.
                // Single-button cases call setButton(BUTTON_POSITIVE) directly and are never swapped.
                alertDialog = setButtons( alertDialog, useLegacyDialogs, posText, negText, positiveListener, negativeListener );
                break;

            // There is a single OK button. Because the dialog is non-cancelable, positiveListener
            // is the only way out of it.
            case DIALOG_SESSION_EXPIRED:
                AnalyticsTracker.track();
                errorEvent = AnalyticsEvent.SESSION_EXPIRED;
                alertDialog.setTitle( activity.getString( R.string.com_pelvinex_checkout_error_session_expired_title ) );
                alertDialog.setMessage( activity.getString( R.string.com_pelvinex_checkout_error_session_timed_out ) );
                alertDialog.setButton( DialogInterface.BUTTON_POSITIVE, posText, positiveListener );
                break;

            // Shows the same content as the default case, but makes no analytics call and sets no
            // event.
            case DIALOG_GENERIC_ERROR:
                alertDialog.setTitle( null );
                alertDialog.setMessage( activity.getResources().getString( R.string.com_pelvinex_checkout_error_something_went_wrong ) );
                alertDialog.setButton( DialogInterface.BUTTON_POSITIVE, posText, positiveListener );
                break;

            case DIALOG_NETWORK_ERROR:
                AnalyticsTracker.track();
                errorEvent = AnalyticsEvent.NETWORK_ERROR;
                alertDialog.setTitle( null );
                alertDialog.setMessage( activity.getString( R.string.com_pelvinex_checkout_error_network_problem ) );
                alertDialog.setButton( DialogInterface.BUTTON_POSITIVE, posText, positiveListener );
                break;

            // Tracked, with a single OK button. The message comes from the payment-problem string
            // resource.
            case DIALOG_PAYMENT_ERROR:
                AnalyticsTracker.track();
                errorEvent = AnalyticsEvent.PAYMENT_ERROR;
                alertDialog.setTitle( null );
                alertDialog.setMessage( activity.getString( R.string.com_pelvinex_checkout_error_payment_problem ) );
                alertDialog.setButton( DialogInterface.BUTTON_POSITIVE, posText, positiveListener );
                break;

            case DIALOG_LOCKED:
                AnalyticsTracker.track();
                errorEvent = AnalyticsEvent.LOCKED;
                alertDialog.setTitle( activity.getString( R.string.com_pelvinex_checkout_alert_locked_title ) );
                alertDialog.setMessage( activity.getString( R.string.com_pelvinex_checkout_alert_locked_title_text ) );
                alertDialog.setButton( DialogInterface.BUTTON_POSITIVE, posText, positiveListener );
                break;

            // Shows different text from DIALOG_LOCKED, but assigns the same AnalyticsEvent.LOCKED
            // value.
            case DIALOG_MAX_LOGIN_ATTEMPTS_EXCEEDED:
                AnalyticsTracker.track();
                errorEvent = AnalyticsEvent.LOCKED;
                alertDialog.setTitle( activity.getString( R.string.com_pelvinex_checkout_alert_max_attempts_title ) );
                alertDialog.setMessage( activity.getString( R.string.com_pelvinex_checkout_alert_max_attempts_title_text ) );
                alertDialog.setButton( DialogInterface.BUTTON_POSITIVE, posText, positiveListener );
                break;

            // No analytics call and no event for this type, only a message and OK.
            case DIALOG_PASSWORD_CONFLICT:
                alertDialog.setTitle( null );
                alertDialog.setMessage(activity.getString( R.string.com_pelvinex_checkout_error_password_conflict ));
                alertDialog.setButton( DialogInterface.BUTTON_POSITIVE, posText, positiveListener );
                break;

            // Uses the same OK/Cancel two-button layout as DIALOG_EXIT, with the enrollment title
            // and text.
            case DIALOG_EXIT_ENROLLMENT:
                AnalyticsTracker.track();
                errorEvent = AnalyticsEvent.EXIT_ENROLLMENT_DIALOG;
                alertDialog.setTitle( activity.getString( R.string.com_pelvinex_checkout_alert_exit_enrollment_title ) );
                alertDialog.setMessage( activity.getString( R.string.com_pelvinex_checkout_alert_exit_enrollment_title_text ) );
                alertDialog = setButtons( alertDialog, useLegacyDialogs, posText, negText, positiveListener, negativeListener );
                break;

            // No analytics call; a single OK button under a message and no title.
            case DIALOG_PI_ADD_ERROR:
                alertDialog.setTitle( null );
                alertDialog.setMessage( activity.getResources().getString( R.string.com_pelvinex_checkout_pi_error_cannot_add_payment ) );
                alertDialog.setButton( DialogInterface.BUTTON_POSITIVE, posText, positiveListener );
                break;

            case DIALOG_CONFIRM_DELETE_CARD:
                AnalyticsTracker.track();
                errorEvent = AnalyticsEvent.CONFIRM_DELETE_CARD;
                alertDialog.setTitle( null );

                // A non-empty customMessage replaces the default text. For example, a null
                // argument became an empty string above, so the nocard resource text is shown
                // instead.
                if( customMessage.length() <= 0 )
                {
                    alertDialog.setMessage( resources.getString( R.string.com_pelvinex_checkout_pi_confirm_delete_nocard ) );
                }
                else
                {
                    alertDialog.setMessage( customMessage );
                }

                // The positive label reads Delete instead of OK, and Cancel stays as the negative
                // label.
                alertDialog = setButtons( alertDialog, useLegacyDialogs, resources.getString( R.string.com_pelvinex_checkout_bt_delete ), negText, positiveListener, negativeListener );
                break;

            // Not tracked. positiveListener is paired with Yes and negativeListener with No,
            // whichever slots they land in.
            case DIALOG_DISCARD_CHANGES:
                alertDialog.setTitle( activity.getString( R.string.com_pelvinex_checkout_dialog_discard_changes_title ) );
                alertDialog.setMessage( activity.getString( R.string.com_pelvinex_checkout_dialog_discard_changes_title_text ) );
                alertDialog = setButtons( alertDialog, useLegacyDialogs, resources.getString( R.string.com_pelvinex_checkout_bt_yes ), resources.getString( R.string.com_pelvinex_checkout_bt_no ), positiveListener,
                    negativeListener );
                break;
            // Tracked with its own event, unlike the GPS error case below, although both show only
            // a message and OK.
            case DIALOG_ADD_ADDRESS_CONTACTS_ERROR:
                AnalyticsTracker.track();
                errorEvent = AnalyticsEvent.ADD_ADDRESS_CONTACTS_ERROR;
                alertDialog.setTitle( null );
                alertDialog.setMessage( activity.getResources().getString( R.string.com_pelvinex_checkout_tv_error_add_address_contacts_launch ) );
                alertDialog.setButton( DialogInterface.BUTTON_POSITIVE, posText, positiveListener );
                break;
            case DIALOG_ADD_ADDRESS_GPS_ERROR:
                alertDialog.setTitle( null );
                alertDialog.setMessage( activity.getResources().getString( R.string.com_pelvinex_checkout_tv_error_add_address_gps_launch ) );
                alertDialog.setButton( DialogInterface.BUTTON_POSITIVE, posText, positiveListener );
                break;
            // No analytics call; it shows a single OK button with the 3-D Secure failure message.
            case DIALOG_THREEDS_ERROR:
                alertDialog.setTitle( null );
                alertDialog.setMessage( activity.getResources().getString( R.string.com_pelvinex_checkout_threeDS_fail_page_message ) );
                alertDialog.setButton( DialogInterface.BUTTON_POSITIVE, posText, positiveListener );
                break;
            // positiveListener is attached to the Retry label and negativeListener to Exit. So the
            // positive callback handles retrying, and the negative callback handles leaving.
            case DIALOG_SERVER_ERROR:
                AnalyticsTracker.track();
                errorEvent = AnalyticsEvent.SERVER_ERROR;
                alertDialog.setTitle( null );
                alertDialog.setMessage( activity.getString( R.string.com_pelvinex_checkout_dialog_server_problem ) );
                alertDialog = setButtons( alertDialog, useLegacyDialogs, activity.getString( R.string.com_pelvinex_checkout_dialog_retry ), activity.getString( R.string.com_pelvinex_checkout_dialog_exit ),
                    positiveListener, negativeListener );
                break;
            // The confirm button text is its own string resource, while the negative label stays
            // Cancel.
            case DIALOG_CONFIRM_DELETE_ADDRESS:
                AnalyticsTracker.track();
                errorEvent = AnalyticsEvent.CONFIRM_DELETE_ADDRESS;
                alertDialog.setTitle( null );
                alertDialog.setMessage( activity.getString( R.string.com_pelvinex_checkout_alert_exit_confirm_delete_address_title_text ) );
                alertDialog = setButtons( alertDialog, useLegacyDialogs, activity.getString( R.string.com_pelvinex_checkout_alert_exit_confirm_delete_address_title ), negText, positiveListener,
                    negativeListener );
                break;
            // Tracked. The positive label is Retry and the negative label is Cancel.
            case DIALOG_RETRY_DELETE_CARD:
                AnalyticsTracker.track();
                errorEvent = AnalyticsEvent.RETRY_DELETE_CARD;
                alertDialog.setTitle( null );
                alertDialog.setMessage( resources.getString( R.string.com_pelvinex_checkout_pi_retry_delete ) );
                alertDialog = setButtons( alertDialog, useLegacyDialogs, resources.getString( R.string.com_pelvinex_checkout_bt_retry ), negText, positiveListener, negativeListener );
                break;
            // Tracked, with the plain OK/Cancel labels. Of the two-button address dialogs, this is
            // the only one that sets a title.
            case DIALOG_EXIT_ADD_ADDRESS:
                AnalyticsTracker.track();
                errorEvent = AnalyticsEvent.EXIT_ADD_ADDRESS;
                alertDialog.setTitle( activity.getString( R.string.com_pelvinex_checkout_alert_exit_add_address_title ) );
                alertDialog.setMessage( activity.getString( R.string.com_pelvinex_checkout_alert_exit_add_address_title_text ) );

                alertDialog = setButtons( alertDialog, useLegacyDialogs, posText, negText, positiveListener, negativeListener );
                break;
            // Tracked. The positive label is a dedicated retry string and the negative label is
            // Cancel.
            case DIALOG_RETRY_ADDRESS:
                AnalyticsTracker.track();
                errorEvent = AnalyticsEvent.RETRY_ADDRESS;
                alertDialog.setTitle( null );
                alertDialog.setMessage( activity.getString( R.string.com_pelvinex_checkout_alert_retry_title_text ) );
                alertDialog = setButtons( alertDialog, useLegacyDialogs, activity.getString( R.string.com_pelvinex_checkout_alert_retry_title ), negText, positiveListener, negativeListener );
                break;

            // When customMessage is empty, the resource description is used. A non-empty
            // customMessage is shown exactly as given under the fixed sign-in failure title.
            case DIALOG_SIGNIN_FAILURE:
                if( customMessage.length() <= 0 )
                {
                    customMessage = resources.getString( R.string.com_pelvinex_checkout_alert_signin_failure_description );
                }
                alertDialog.setTitle( activity.getResources().getString( R.string.com_pelvinex_checkout_alert_signin_failure_title ) );
                alertDialog.setMessage( customMessage );
                alertDialog.setButton( DialogInterface.BUTTON_POSITIVE, posText, positiveListener );
                break;
            case SOFT_SDK_FINGERPRINT_REGISTRATION:
                String touchConfirmation = "";
                // A title and message are set only for scanner types 1 and 2; any other type shows
                // only the Continue and Cancel buttons.
                if( FingerprintAuthManager.getInstance().getScannerType() == 1 )
                {
                    touchConfirmation = activity.getString( R.string.com_pelvinex_checkout_samsung_touchid_enable_alert_title );
                    alertDialog.setTitle( touchConfirmation );
                    String samsungMessage = activity.getString( R.string.com_pelvinex_checkout_samsung_touchid_enable_alert_msg );
                    alertDialog.setMessage( samsungMessage );
                }
                else if( FingerprintAuthManager.getInstance().getScannerType() == 2 )
                {
                    String androidTouchConfirmation = activity.getString( R.string.com_pelvinex_checkout_android_touchid_enable_alert_title );
                    alertDialog.setTitle( androidTouchConfirmation );
                    String androidMessage = activity.getString( R.string.com_pelvinex_checkout_android_touchid_enable_alert_msg );
                    alertDialog.setMessage( androidMessage );
                }
                alertDialog = setButtons( alertDialog, useLegacyDialogs, activity.getResources().getString( R.string.com_pelvinex_checkout_bt_continue ), negText, positiveListener, negativeListener );
                break;
            // Unknown types land here. For example, 987653 is not defined above, so it produces
            // the tracked generic something-went-wrong dialog with an OK button.
            default:
                AnalyticsTracker.track();
                errorEvent = AnalyticsEvent.GENERIC_ERROR;
                alertDialog.setTitle( null );
                alertDialog.setMessage( activity.getResources().getString( R.string.com_pelvinex_checkout_error_something_went_wrong ) );
                alertDialog.setButton( DialogInterface.BUTTON_POSITIVE, posText, positiveListener );
                break;
            }

            // Non-cancelable means the back key and touches outside do not dismiss the dialog; it
            // closes only through a button.
            alertDialog.setCancelable(false);
            // The reference returned by prepareDialog replaces the local one, so that is what the
            // caller receives.
            alertDialog = DialogUtils.prepareDialog( alertDialog );
            dialog = alertDialog;
        }

        return dialog;
    }

    /**
     * Each label always stays paired with its own listener; only the slot changes. For example, on
     * the legacy path the OK label goes into BUTTON_NEGATIVE with positiveListener. That callback
     * then receives which == BUTTON_NEGATIVE (-2) even though it is the OK button. The instance
     * passed in is returned.
     */
    @SuppressWarnings( "deprecation" )
    private static AlertDialog setButtons( AlertDialog alertDialog, boolean isLegacy, String positiveText, String negativeText, DialogInterface.OnClickListener positiveListener,
        DialogInterface.OnClickListener negativeListener )
    {
        if( isLegacy )
        {
            alertDialog.setButton( DialogInterface.BUTTON_POSITIVE, negativeText, negativeListener );
            alertDialog.setButton( DialogInterface.BUTTON_NEGATIVE, positiveText, positiveListener );
        }
        else
        {
            alertDialog.setButton( DialogInterface.BUTTON_NEGATIVE, negativeText, negativeListener );
            alertDialog.setButton( DialogInterface.BUTTON_POSITIVE, positiveText, positiveListener );
        }

        return alertDialog;
    }
}
