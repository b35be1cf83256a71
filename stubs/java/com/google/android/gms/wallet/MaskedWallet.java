// Stand-in for Google Wallet's masked wallet (the buyer's selection, passed back in an Intent); the stand-in wallet is
// never ready to pay, so it only ever arrives from a parcel.
package com.google.android.gms.wallet;

import android.os.Parcel;
import android.os.Parcelable;

public final class MaskedWallet implements Parcelable {
    private final String m_GoogleTransactionId;
    private final String m_Email;

    private MaskedWallet(Parcel in) {
        m_GoogleTransactionId = in.readString();
        m_Email = in.readString();
    }

    public String getGoogleTransactionId() { return m_GoogleTransactionId; }
    public String getEmail() { return m_Email; }

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(m_GoogleTransactionId);
        out.writeString(m_Email);
    }

    public static final Creator<MaskedWallet> CREATOR = new Creator<MaskedWallet>() {
        @Override
        public MaskedWallet createFromParcel(Parcel in) { return new MaskedWallet(in); }

        @Override
        public MaskedWallet[] newArray(int size) { return new MaskedWallet[size]; }
    };
}
