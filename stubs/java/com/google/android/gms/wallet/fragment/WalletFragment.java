// Stand-in for Google Wallet's fragment (billing): the wallet is never ready to pay, so the fragment stays
// "unavailable" and shows only that word; it reports that state to its listener once initialised.
package com.google.android.gms.wallet.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class WalletFragment extends Fragment {
    public interface OnStateChangedListener {
        void onStateChanged(WalletFragment fragment, int oldState, int newState, Bundle errorExtras);
    }

    /** The stand-in's states: not initialised yet, and unavailable (no wallet to pay with). */
    private static final int STATE_UNINITIALIZED = 1, STATE_UNAVAILABLE = 2;

    private WalletFragmentOptions m_Options;
    private OnStateChangedListener m_Listener;
    private int m_State = STATE_UNINITIALIZED;

    public static WalletFragment newInstance(WalletFragmentOptions options) {
        WalletFragment f = new WalletFragment();
        f.m_Options = options;
        return f;
    }

    public void setOnStateChangedListener(OnStateChangedListener listener) {
        m_Listener = listener;
    }

    public void initialize(WalletFragmentInitParams params) {
        int old = m_State;
        m_State = STATE_UNAVAILABLE;
        if (m_Listener != null && old != m_State) m_Listener.onStateChanged(this, old, m_State, null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView text = new TextView(getActivity());
        text.setText("Android Pay unavailable");
        return text;
    }
}
