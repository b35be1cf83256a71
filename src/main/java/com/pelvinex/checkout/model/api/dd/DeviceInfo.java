/*
 * Builds a snapshot of the device and host app from an Android Context: OS codename and API level,
 * manufacturer, model, package name, app version and a list of identifier attributes. Fixed
 * strings such as keys and names are produced at run time by decodeString from the byte table. The
 * app version is read through reflection on the PackageManager. Failures inside the constructor's
 * try block go through rethrow, so checked exceptions escape without a throws clause.
 */
package com.pelvinex.checkout.model.api.dd;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.List;

/**
 * this class fetches the device information
 */
public class DeviceInfo {
    private static final String TAG = DeviceInfo.class.getSimpleName();

    public String appHost;
    public String appHostName;
    public int appHostVersion;
    public String appHostManufacturer;
    public String deviceNameModel;
    public String visaSdkVersion;
    public String appName;
    public String appVersion;
    public List<Attributes> attributes;

    public DeviceInfo(Context context) {
        // decodeString arguments are computed from table entries at call time, so changing one
        // table byte can alter several decoded strings.
        appHost = decodeString(encodedStrings[5], -encodedStrings[121], -encodedStrings[1]);
        appHostName = Build.VERSION.CODENAME;
        appHostVersion = Build.VERSION.SDK_INT;
        appHostManufacturer = Build.MANUFACTURER;
        deviceNameModel = Build.MODEL;
        try {
            visaSdkVersion = decodeString(encodedStrings[58], encodedStrings[58] | 0x44, 128);
            appName = context.getPackageName();
            try {
                PackageManager packageManager = context.getPackageManager();
                Object packageData;
                // The reflective call wraps what it throws, so the inner catch throws the cause;
                // that lets a NameNotFoundException reach the handler that sets the fallback
                // version.
                try {
                    // A method is looked up by decoded name on a decoded class and invoked on
                    // packageManager with the package name and a flag of 0. The result is kept as
                    // an untyped Object.
                    packageData = Class.forName(decodeString(encodedStrings[117], -encodedStrings[121], 133))
                            .getMethod(decodeString(encodedStrings[10], -encodedStrings[66], 99), String.class, int.class)
                            .invoke(packageManager, appName, 0);
                } catch (Throwable e) {
                    // unwrap the exception raised by the reflective call
                    throw e.getCause();
                }
                // A decoded public field of that result is read and cast to String; a value of
                // another type raises ClassCastException, which ends in rethrow.
                appVersion = (String) Class.forName(decodeString(-encodedStrings[163], -encodedStrings[121], encodedStrings[18]))
                        .getField(decodeString(encodedStrings[203], encodedStrings[58], encodedStrings[179]))
                        .get(packageData);
            } catch (PackageManager.NameNotFoundException e) {
                // decoded values are not used here
                decodeString(encodedStrings[27], 40, 112);
                decodeString(-encodedStrings[163], encodedStrings[135], encodedStrings[135] | 0xa4);
                // These are the same three arguments used for visaSdkVersion, so when the package
                // lookup fails, appVersion equals visaSdkVersion.
                appVersion = decodeString(encodedStrings[58], encodedStrings[58] | 0x44, 128);
            }

            // deviceId stays null unless the decoded permission is granted to this package and the
            // TelephonyManager call succeeds; a SecurityException also leaves it null.
            String deviceId = null;
            PackageManager pm = context.getPackageManager();
            if (pm.checkPermission(decodeString(-encodedStrings[3], -encodedStrings[121], -encodedStrings[3]),
                    context.getPackageName()) == PackageManager.PERMISSION_GRANTED) {
                TelephonyManager tm = (TelephonyManager) context.getSystemService(
                        decodeString(encodedStrings[122], encodedStrings[20], encodedStrings[28]));
                try {
                    deviceId = tm.getDeviceId();
                } catch (SecurityException e) {
                    deviceId = null;
                }
            }

            String android_id = Settings.Secure.getString(
                    context.getContentResolver(),
                    decodeString(encodedStrings[49], -encodedStrings[121], -encodedStrings[25]));

            attributes = getAndroidAttributes(deviceId, android_id);
        } catch (Throwable t) {
            // rethrow never returns; its RuntimeException return type only lets this be written as
            // a throw statement.
            throw rethrow(t);
        }
    }

    /**
     * Returns three Attributes in fixed order, each keyed by a decoded string: build serial,
     * android_id, then deviceId. Null values are kept, not skipped.
     */
    private List<Attributes> getAndroidAttributes(String deviceId, String android_id) {
        List<Attributes> list = new ArrayList<>();

        list.add(new Attributes(decodeString(encodedStrings[18], encodedStrings[18], 194),
                android.os.Build.SERIAL));

        list.add(new Attributes(decodeString(encodedStrings[20], -encodedStrings[121], encodedStrings[187]), android_id));
        list.add(new Attributes(decodeString(encodedStrings[135], encodedStrings[135] | 0x2c, 130), deviceId));

        return list;
    }

    public class Attributes {
        public String key;
        public String value;

        public Attributes(String key, String value) {
            this.key = key;
            this.value = value;
        }
    }

    private static final byte[] encodedStrings = {
            60,-93,-74,-32,-11,4,-4,-12,10,-13,11,-6,-9,-8,-57,50,9,-4,3,-18,6,3,
            -73,63,-6,-66,31,14,-1,5,-13,3,-5,-31,34,-11,6,10,-13,11,-6,-9,-8,-57,
            63,-14,10,-8,-7,7,-3,-13,3,-4,-67,33,-16,-7,0,24,-18,-11,4,-4,-12,23,
            -15,-2,-22,16,-18,10,-13,11,-6,-9,-8,-8,7,-8,10,-13,11,-6,-9,-8,-30,
            -8,-20,10,-2,-13,3,-4,-35,16,9,-11,10,-13,11,-6,-9,-8,-5,12,-39,14,
            -1,5,-13,3,-5,-31,34,-11,6,30,-82,48,31,-21,2,-75,77,-18,-1,5,-13,3,
            -5,-46,-29,-7,2,1,-11,1,10,-13,11,-6,-9,-8,-57,50,9,-4,3,-18,6,3,-73,
            63,-6,-66,31,14,-1,5,-13,3,-5,-27,17,10,-16,3,-5,10,-5,-13,2,-10,-74,
            80,-18,4,-78,83,-20,10,-2,-13,3,-4,-81,75,-16,9,-11,-72,70,2,2,-2,
            -18,-7,0,-17,10,-12,-11,8
    };

    private static int decodeKey = 25;

    /**
     * The result has lengthCode + 3 bytes. The first byte is 118 - seedCode, and each next byte is
     * the previous byte plus table[index] plus 3. index is incremented before each byte, so
     * reading starts at offsetCode + 5. For example, lengthCode 2 gives 5 bytes and reads
     * table[offsetCode + 5] through table[offsetCode + 8]. Reads past the table end throw
     * ArrayIndexOutOfBoundsException.
     */
    private static String decodeString(int lengthCode, int seedCode, int offsetCode) {
        int index = offsetCode + 4;
        int value = 118 - seedCode;
        byte[] table = encodedStrings;
        int length = lengthCode + 3;
        byte[] decoded = new byte[length];
        int last = length - 1;
        int pos = 0;
        if (table == null) {
            value = value + index + 3;
        }
        while (true) {
            index++;
            decoded[pos] = (byte) value;
            if (pos == last) {
                // Each byte becomes a char with high byte 0, so negative bytes map to chars 128 to
                // 255; intern makes equal results share one instance.
                return new String(decoded, 0).intern();
            }
            value = table[index] + value + 3;
            pos++;
        }
    }

    // throws any throwable without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to erased T is not checked at run time, so the original throwable, checked or
        // not, is thrown unchanged.
        throw (T) thrown;
    }
}
