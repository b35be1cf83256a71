// Stand-in for the indoor-maps SDK's entry point: holds the venue API base URI (a setting; the default
// is a placeholder host that the start points at the venue server stand-in) and the route auto-advance flag.
package com.valrorio.meridian;

import android.content.Context;
import android.net.Uri;

public class Meridian {
    private static String s_APIBaseUri = "https://meridian.example";
    private static Meridian g_Shared = null;

    private final Context m_Context;
    private boolean m_AutoAdvanceRoutes = true;

    private Meridian(Context context) {
        m_Context = context;
    }

    public static void configure(Context context) {
        g_Shared = new Meridian(context.getApplicationContext());
    }

    public static Meridian getShared() {
        if (g_Shared == null) throw new IllegalStateException("Meridian.configure has not been called");
        return g_Shared;
    }

    /** Points the SDK at a venue server (the start and tests set the stand-in's address here). */
    public static void setAPIBaseUri(String uri) {
        s_APIBaseUri = uri.endsWith("/") ? uri.substring(0, uri.length() - 1) : uri;
    }

    public Uri getAPIBaseUri() {
        return Uri.parse(s_APIBaseUri);
    }

    public void setAutoAdvanceRoutes(boolean autoAdvance) {
        m_AutoAdvanceRoutes = autoAdvance;
    }

    public boolean getAutoAdvanceRoutes() {
        return m_AutoAdvanceRoutes;
    }
}
