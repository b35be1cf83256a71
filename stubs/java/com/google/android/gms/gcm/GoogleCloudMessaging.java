// Stand-in for play-services-gcm's push client (a push service): register answers a registration id for this app and
// sender (made once per process), and a received push intent's type is its "message_type" extra, a plain message
// when it has none.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

    private static final String INSTALL_ID = UUID.randomUUID().toString();
    private final Context m_Context;

    private GoogleCloudMessaging(Context context) {
        m_Context = context;
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context.getApplicationContext());
    }

    public String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0) throw new IOException("No sender id");
        return m_Context.getPackageName() + ":" + String.join(",", senderIds) + ":" + INSTALL_ID;
    }

    public String getMessageType(Intent intent) {
        String type = intent.getStringExtra("message_type");
        return (type != null) ? type : MESSAGE_TYPE_MESSAGE;
    }
}
