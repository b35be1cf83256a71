/*
 * Checkout activity that applies the Holo Light theme on API 11 and above when created. It then
 * checks the app's XML resources against expected digests. A failed check does not stop the
 * activity: the exception goes to CrashReporter and onCreate returns normally.
 */
package com.pelvinex.checkout;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;

import com.pelvinex.checkout.session.CrashReporter;

public final class VisaMcomActivity extends VisaActivity {

    public static final String TAG = VisaMcomActivity.class.getSimpleName();

	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // for all targets 3.0 and above
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

         setSdkTheme();
        }

        // verify the bundled XML resources against their expected hashes
        final VisaMcomActivity activity = this;
		// run() is called directly, so verification happens on the calling thread and onCreate
		// waits until every resource has been hashed.
		new Runnable() {
			@Override
			public void run() {
                try {
                    ResourceChecker.verifyAllResources(activity.getResources());
                } catch (IllegalAccessException e) {
                    CrashReporter.getInstance().reportException(e);
                }
			}
		}.run();

	}

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void setSdkTheme() {
        setTheme(android.R.style.Theme_Holo_Light);
    }
}
