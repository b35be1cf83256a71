/*
 * Sends device info when a SendDeviceInfoEvent arrives on the default EventBus. getInstance keeps
 * a registered instance. onEvent builds a message map from ErrorMessageMap and posts it, with the
 * client id and token from CheckoutInitializer, through ApiService. A DeviceInfoCallback receives
 * the reply. Strings rebuilt from the byte table by decodeText are interned before posting and
 * again if posting throws.
 */
package com.pelvinex.checkout.session;

import android.support.v4.util.ArrayMap;

import com.pelvinex.checkout.config.CheckoutInitializer;
import com.pelvinex.checkout.event.SendDeviceInfoEvent;
import com.pelvinex.checkout.foundation.core.ApiService;
import com.pelvinex.checkout.utils.ErrorMessageMap;

import de.greenrobot.event.EventBus;

public class DeviceInfoSender extends SdkComponent {
    private static final byte[] encodedBytes = {'u', 4, 'X', 'C', 27, 8, 3, -7, -1, -68, 84, -5,
            -79, 83, -14, 9, -10, -68, 68, 1, 17, -13, -6, 2, -69, 'I', 5, -8, 9, '1', -1, -41,
            '1', -17, 9, 6, -84, 26, -26, '3', 18, 9, -10, -32, '!', 17, -13, -6, 2, -28, '%',
            -8, 9, -42, '1', -17, 9, 6};
    /**
     * Read only in the catch block, where subtracting 4 from its initial value yields 0.
     */
    private static int baseIndex = 4;
    /**
     * Also read by DeviceInfoCallback.
     */
    static final String TAG = DeviceInfoSender.class.getSimpleName();
    private static DeviceInfoSender instance;

    public static DeviceInfoSender getInstance() {
        // A new instance is also made when the current one is no longer registered, so the
        // returned object is registered with the default bus.
        if (instance == null || !EventBus.getDefault().isRegistered(instance)) {
            instance = new DeviceInfoSender();
            EventBus.getDefault().register(instance);
        }
        return instance;
    }

    /**
     * EventBus finds this handler by its onEvent name and parameter type, not by a direct call.
     */
    @SuppressWarnings("unused")
    public void onEvent(SendDeviceInfoEvent event) {
        byte seed = encodedBytes[19];
        decodeText(seed, seed, seed - 1).intern();
        // Any exception while building the map or queuing the post is caught here, so it never
        // reaches whoever posted the event.
        try {
            ArrayMap messageMap = ErrorMessageMap.createMessageMap();
            DeviceInfoCallback callback = new DeviceInfoCallback(this);
            ApiService.INSTANCE.getService().postCalLog(CheckoutInitializer.getClientId(),
                    CheckoutInitializer.getToken(), messageMap, callback);
        } catch (Exception e) {
            // With the initial value 4, index and counter are both 0, so decodeText reads from
            // table index 4 and returns 26 characters.
            int offset = baseIndex - 4;
            decodeText(offset, offset, encodedBytes[19]).intern();
        }
    }

    // Decodes an obfuscated string from the byte table by running sums.
    private static String decodeText(int index, int counter, int stepping) {
        // Length is 26 plus four per counter, the first character is eight times the stepping plus
        // 62, and reading starts at 25 times the index plus 4. Each next character adds the
        // following table byte to the previous one.
        int length = counter * 4 + 26;
        byte[] decoded = new byte[length];
        int currentChar = (stepping << 3) + 62;
        int currentKey = index * 25 + 4;
        int position = 0;
        while (true) {
            int next = position + 1;
            decoded[position] = (byte) currentChar;
            if (next == length) {
                // Each byte becomes the low half of a char with a zero high byte.
                return new String(decoded, 0);
            }
            byte decSteps = encodedBytes[currentKey];
            currentKey++;
            currentChar = decSteps + currentChar;
            position = next;
        }
    }
}
