package com.pelvinex.checkout.event;

import android.content.Context;

/**
 * Initialisation started, for the given context; kept sticky while it runs.
 */
public class SdkInitStartEvent extends VmeEvent {

	public Context context;
}
