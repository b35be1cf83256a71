package com.pelvinex.checkout.fragment;

import android.view.View;

final class AddAddressFragment$23
        implements View.OnClickListener {
    private AddAddressFragment fragment;

    AddAddressFragment$23(AddAddressFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        AddAddressFragment.clearField(fragment.addressLine2Field);
        fragment.hideAddressLine2();
        fragment.manualEntryContainer.setVisibility(View.GONE);
    }
}
