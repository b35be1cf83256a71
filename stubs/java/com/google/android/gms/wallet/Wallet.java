// Stand-in for Google Wallet (Android Pay) payments (billing): the wallet API connects to nothing (the client reports the
// service missing), and isReadyToPay answers "not ready", so the app keeps to card payment; there is no wallet to load.
package com.google.android.gms.wallet;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.BooleanResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.BaseGmsClient;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.IAccountAccessor;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.Set;

/**
 * The options only record environment and theme, the wallet client never connects, and payments
 * answer without any wallet service.
 */
public final class Wallet {
    public static final class WalletOptions implements Api.ApiOptions.HasOptions {
        final int m_Environment;
        final int m_Theme;

        private WalletOptions(Builder b) {
            m_Environment = b.m_Environment;
            m_Theme = b.m_Theme;
        }

        public static final class Builder {
            private int m_Environment = WalletConstants.ENVIRONMENT_PRODUCTION;
            private int m_Theme = WalletConstants.THEME_LIGHT;

            public Builder setEnvironment(int environment) { m_Environment = environment; return this; }
            public Builder setTheme(int theme) { m_Theme = theme; return this; }
            public WalletOptions build() { return new WalletOptions(this); }
        }
    }

    public static final Api<WalletOptions> API = new Api<>("Wallet.API",
            new Api.AbstractClientBuilder<NoWalletClient, WalletOptions>() {
                @Override
                public NoWalletClient buildClient(Context context, Looper looper, ClientSettings settings, WalletOptions options,
                                                  GoogleApiClient.ConnectionCallbacks callbacks, GoogleApiClient.OnConnectionFailedListener failed) {
                    return new NoWalletClient(looper);
                }
            }, new Api.ClientKey<NoWalletClient>());

    public static final class Payments {
        private Payments() {}

        public static PendingResult<BooleanResult> isReadyToPay(GoogleApiClient client) {
            // Gives a success status with false, unlike Google Play services, which asks the
            // wallet service whether the user can pay.
            return PendingResults.immediatePendingResult(new BooleanResult(Status.RESULT_SUCCESS, false));
        }

        /** Not ready to pay: there is no wallet to load, so no result comes back. */
        public static void loadFullWallet(GoogleApiClient client, FullWalletRequest request, int requestCode) {
        }
    }

    /** The client of a wallet service that is not on this device. */
    static final class NoWalletClient implements Api.Client {
        private final Handler m_Handler;

        NoWalletClient(Looper looper) {
            m_Handler = new Handler(looper);
        }

        @Override public void connect(final BaseGmsClient.ConnectionProgressReportCallbacks callbacks) {
            // Reports a missing service on the client's looper instead of binding to Google Play
            // services.
            m_Handler.post(() -> callbacks.onReportServiceBinding(new ConnectionResult(ConnectionResult.SERVICE_MISSING)));
        }
        @Override public void disconnect() {}
        @Override public boolean isConnected() { return false; }
        @Override public boolean isConnecting() { return false; }
        @Override public void getRemoteService(IAccountAccessor accessor, Set<Scope> scopes) {}
        @Override public boolean requiresSignIn() { return false; }
        @Override public void onUserSignOut(BaseGmsClient.SignOutCallbacks callbacks) {}
        @Override public boolean requiresAccount() { return false; }
        @Override public boolean requiresGooglePlayServices() { return false; }
        @Override public boolean providesSignIn() { return false; }
        @Override public Intent getSignInIntent() { return null; }
        @Override public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {}
        @Override public IBinder getServiceBrokerBinder() { return null; }
        @Override public Feature[] getRequiredFeatures() { return new Feature[0]; }
        @Override public String getEndpointPackageName() { return "com.google.android.gms"; }
        @Override public int getMinApkVersion() { return 0; }
        @Override public Feature[] getAvailableFeatures() { return new Feature[0]; }
    }
}
