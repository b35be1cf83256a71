// Stand-in for Fabric's kit: a library Fabric starts with the application context.
package io.fabric.sdk.android;

import android.content.Context;

public abstract class Kit {
    protected abstract void onStart(Context context);
}
