/*
 * The checkout library's example: a tiny shop does a caller's part (config pointed at the checkout
 * service stand-in, the library, the payment button, checkoutWithPayment) and prints what the
 * library hands back. Run: mvn -q test -Dtest=CheckoutExample
 */
package com.pelvinex.checkout.example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.pelvinex.checkout.VisaLibrary;
import com.pelvinex.checkout.VisaMcomLibrary;
import com.pelvinex.checkout.VisaMerchantInfo;
import com.pelvinex.checkout.VisaPaymentInfo;
import com.pelvinex.checkout.event.SdkInitCompleteEvent;
import com.pelvinex.checkout.event.SdkInitFailedEvent;
import com.pelvinex.checkout.utils.VisaEnvironmentConfig;
import com.pelvinex.checkout.widget.VisaPaymentButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigDecimal;

import de.greenrobot.event.EventBus;

import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class CheckoutExample {
    /** The merchant's key: 50 characters, as the library's validator wants. */
    public static final String API_KEY = "EXAMPLE0SHOP0API0KEY000000000000000000000000000001";

    /** The caller: a shop with one payment button. */
    public static class Shop extends Activity {
        static final int CHECKOUT_REQUEST = 42;
        private static String servicesBaseUrl;
        public VisaPaymentButton button;
        public String result;
        private VisaMcomLibrary library;

        static void reset(String base) {
            servicesBaseUrl = base.replaceAll("/$", "");
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            VisaEnvironmentConfig config = new VisaEnvironmentConfig();
            config.setServicesBaseUrl(servicesBaseUrl);
            config.setMerchantApiKey(API_KEY);
            config.setMerchantProfileName("default");
            library = VisaMcomLibrary.getLibrary(this, config);
            button = new VisaPaymentButton(this);
            button.setOnClickListener(v -> library.checkoutWithPayment(order(), CHECKOUT_REQUEST));
            setContentView(button);
        }

        private VisaPaymentInfo order() {
            VisaMerchantInfo merchant = new VisaMerchantInfo();
            merchant.setMerchantApiKey(API_KEY);
            merchant.setDisplayName("Example Shop");
            merchant.setDataLevel(VisaMerchantInfo.MerchantDataLevel.FULL);
            VisaPaymentInfo info = new VisaPaymentInfo();
            info.setCurrency("USD");
            info.setTotal(new BigDecimal("23.50"));
            info.setDescription("2 scarves");
            info.setVisaMerchantInfo(merchant);
            return info;
        }

        /** The library's init is over: the button can be used, or init gave up. */
        boolean ready() {
            return EventBus.getDefault().getStickyEvent(SdkInitCompleteEvent.class) != null
                    || EventBus.getDefault().getStickyEvent(SdkInitFailedEvent.class) != null;
        }

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            if (requestCode != CHECKOUT_REQUEST) return;
            if (resultCode == VisaLibrary.RESULT_OK) {
                result = "paid: " + data.getStringExtra(VisaLibrary.PAYMENT_SUMMARY);
            } else if (resultCode == VisaLibrary.RESULT_CANCELED) {
                result = "cancelled";
            } else if (resultCode == VisaLibrary.RESULT_FAILED) {
                result = "failed" + (data == null ? "" : " (" + data.getIntExtra(VisaLibrary.VALIDATION_RESULTS, 0) + ")");
            } else {
                result = "result " + resultCode;
            }
            System.out.println("checkout result: " + result);
        }
    }

    @Test
    public void run() throws Exception {
        CheckoutRun run = new CheckoutRun().start();
        try {
            System.out.println("payment button: " + (run.shop.get().button.isEnabled() ? "enabled" : "disabled"));
            // As started: VisaMcomActivity's resource check fails (its hash holder is not in the build),
            // is reported, and the library hands back RESULT_FAILED.
            run.payAsStarted().result();
            // The same order in VisaActivity, the host past that check: the library's first screen.
            run.pay();
            System.out.println("past the resource check, first screen: " + run.screen().getClass().getSimpleName() + " " + run.texts());
            assertNotNull(run.screen());
        } finally {
            run.stop();
        }
    }
}
