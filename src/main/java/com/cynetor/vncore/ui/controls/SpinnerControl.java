/*
 * A Spinner that reports every setSelection(int) call to its own listener, even when the position
 * does not change. That listener is kept apart from the standard OnItemSelectedListener.
 */
package com.cynetor.vncore.ui.controls;

import android.content.Context;
import android.widget.AdapterView;
import android.widget.Spinner;

public class SpinnerControl extends Spinner {

    AdapterView.OnItemSelectedListener listener;

    public SpinnerControl(Context context, AdapterView.OnItemSelectedListener listener) {
        super(context);
        this.listener = listener;
    }


    @Override
    public void setSelection(int position) {
        // The call goes through with animation on, and then the listener gets a null parent and
        // view and an id of 0. Listeners must rely only on position.
        super.setSelection(position, true);
        if(listener != null) {
            listener.onItemSelected(null, null, position, 0);
        }
    }

    public void setOnItemSelectedEvenIfUnchangedListener(AdapterView.OnItemSelectedListener listener) {
        this.listener = listener;
    }
}
