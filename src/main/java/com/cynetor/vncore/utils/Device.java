/*
 * Holds a Device singleton that reports Bluetooth and location on/off changes to listeners and
 * offers static device helpers. Constructing a Device stores its context in the static m_Context,
 * which the nested helper classes read, so a Device must exist before those helpers are used.
 * While started, the instance registers two broadcast receivers that turn system broadcasts into
 * listener callbacks, named by string, through notifyListenersOnUiThread. Nested static classes
 * group queries and settings launchers for Bluetooth, system settings, location and the camera
 * flash. The camera class keeps the open camera and its off-timer in static fields.
 */
package com.cynetor.vncore.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;

import com.cynetor.vncore.data.DataActivity;

import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class Device extends DataActivity {

    /**
     * Returns null until initInstance runs, and again after clearInstance.
     */
    public static Device getInstance() {

        return g_Instance;
    }

    public static void initInstance(Context context) {
        g_Instance = new Device(context);
    }

    public static void clearInstance() {
        g_Instance = null;
    }

    /**
     * Shared by all nested helpers and replaced by each new Device. clearInstance leaves it set.
     */
    protected static Context m_Context = null;
    protected static Device g_Instance = null;

    public Device(Context context) {

        super(context);

        // This also replaces the context the static helpers see, even when this Device is not the
        // one held in g_Instance.
        m_Context = context;
    }

    @Override
    protected Class<Listener> getListenerClass() {
        return Listener.class;
    }

    /**
     * Returns a three-state Result int. It is True on API 10 and below. On API 14 and above, with
     * a context set, it is ViewConfiguration's answer. For API 11 to 13, or with no context, it is
     * Unknown.
     */
    @SuppressLint("NewApi")
    public static int hasPermanentMenuKey() {
        if(android.os.Build.VERSION.SDK_INT<=android.os.Build.VERSION_CODES.GINGERBREAD_MR1)
            return Result.True;
        else if (android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH <= android.os.Build.VERSION.SDK_INT && m_Context != null) {
            if (ViewConfiguration.get(m_Context).hasPermanentMenuKey()) {
                return Result.True;
            } else {
                return Result.False;
            }
        } else {

            return Result.Unknown;
        }
    }

    public static String getDeviceUUID() {

        String res= "";
        try{
            // Builds a name-based UUID from the ANDROID_ID bytes, so the same ANDROID_ID always
            // maps to the same UUID. Any failure, including a null context or a null ANDROID_ID,
            // is logged and the initial empty result is returned.
            UUID uuid = UUID.nameUUIDFromBytes(Settings.Secure.getString(m_Context.getContentResolver(), Settings.Secure.ANDROID_ID).getBytes("utf8"));
            res = uuid.toString();
        }catch(Exception exc){

            Log.d("AppLog", "UUID.nameUUIDFromBytes failed: " + exc.toString());

        }

        return res;
    }

    private BroadcastReceiver m_BluetoothReceiver;
    private BroadcastReceiver m_ProviderChangedReceiver;
    /**
     * The context used at registration, kept so unregistration targets the same context even if
     * m_Context is replaced later.
     */
    private Context m_ReceiverContext;

    @Override
    public void onStart() {

        super.onStart();

        // Receivers are registered after the base start and unregistered before the base stop, so
        // their callbacks fire only inside that window.
        registerReceivers();
    }

    @Override
    public void onStop() {

        unregisterReceivers();

        super.onStop();

    }

    /**
     * Does nothing without a context. Each call creates and registers new receiver objects and
     * replaces the references held in the fields.
     */
    public void registerReceivers() {

        if (m_Context != null) {

            m_ReceiverContext = m_Context;

            { //Bluetooth receiver
                m_BluetoothReceiver = new BluetoothReceiver();
                m_Context.registerReceiver(m_BluetoothReceiver,new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
            }

            { //Provider Changed receiver
                m_ProviderChangedReceiver = new ProviderChangedReceiver();
                m_Context.registerReceiver(m_ProviderChangedReceiver,new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));
            }
        }
    }

    public void unregisterReceivers() {

        if (m_ReceiverContext != null) {
            if (m_BluetoothReceiver != null) {
                m_ReceiverContext.unregisterReceiver(m_BluetoothReceiver);
            }

            if (m_ProviderChangedReceiver != null) {
                m_ReceiverContext.unregisterReceiver(m_ProviderChangedReceiver);
            }
        }
    }

    public class ProviderChangedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            if(intent.getAction().equals(LocationManager.PROVIDERS_CHANGED_ACTION)) {

                // The string names the Listener method to call and must match
                // onLocationOnOffStatusChanged exactly.
                notifyListenersOnUiThread("onLocationOnOffStatusChanged");

            }
        }
    }


    public class BluetoothReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            if(intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {

                // Same name-based dispatch, matching onBluetoothStatusChanged.
                notifyListenersOnUiThread("onBluetoothStatusChanged");
            }
        }
    }

    /**
     * Int codes returned by hasPermanentMenuKey. Unknown means the answer could not be determined.
     */
    public static class Result {

        public static int False = 0;
        public static int True = 1;
        public static int Unknown = -1;
    };

    /**
     * No-op defaults, so subclasses override only the callbacks they need.
     */
    public static class Listener extends DataActivity.Listener {

        public void onLocationOnOffStatusChanged() {

        }
        public void onBluetoothStatusChanged() {

        }
    }

    public static class Bluetooth {

        /**
         * Returns false when the device has no Bluetooth adapter, as well as when the adapter is
         * off.
         */
        public static boolean isBluetoothOn() {
            boolean res = false;

            BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (mBluetoothAdapter != null) {
                if (mBluetoothAdapter.isEnabled()) {

                    res = true;
                }
            };

            return res;
        }

        public static boolean isBluetoothLESupported() {

            // Requires m_Context to be set; there is no null check here.
            return m_Context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
        }

        public static void openBluetoothSettings() {
            try {
                Intent intentBluetooth = new Intent();
                intentBluetooth.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
                // NEW_TASK is needed because m_Context may not be an Activity. Failures to start
                // are printed and otherwise ignored.
                intentBluetooth.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                m_Context.startActivity(intentBluetooth);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static class SystemSettings {

        public static int getSystemBrightness() {
            // Returns -1 when the brightness setting is not found.
            int res = -1;

            try {

                res = Settings.System.getInt(m_Context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);

            } catch (Settings.SettingNotFoundException e) {

            }

            return res;
        }

        public static void setWindowBrightness(int value) {

            // Requires m_Context to be an Activity. The 0–255 value is scaled to the window's
            // 0.0–1.0 range, so 128 gives about 0.502. Only this window is affected.
            Activity activity = (Activity)m_Context;

            Window window = activity.getWindow();

            WindowManager.LayoutParams layoutpars = window.getAttributes();

            layoutpars.screenBrightness = value / 255f;

            window.setAttributes(layoutpars);
        }

        public static boolean isAutomaticBrightness() {
            // Reports automatic mode when the setting is missing.
            boolean res = true;

            try {

                int mode = Settings.System.getInt(m_Context.getContentResolver(),
                        Settings.System.SCREEN_BRIGHTNESS_MODE);

                res = (mode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);

            } catch (Settings.SettingNotFoundException e) {

            }

            return res;
        }

        public static boolean isApplicationEnabled(String packageName) {

            boolean res = false;

            try {
                PackageManager pm = m_Context.getPackageManager();

                int setting = pm.getApplicationEnabledSetting(packageName);

                // Default and enabled states count as enabled. Either disabled state gives false,
                // and so does an unknown package that makes the lookup throw.
                res = setting != PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER && setting != PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
            } catch (Exception e) {
                // No such application
            }

            return res;
        }

        public static void openApplicationDetailSettings(String packageName) {
            try {
                //Open the specific App Info page
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.parse("package:" + packageName));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                m_Context.startActivity(intent);
            } catch (ActivityNotFoundException ex) {

                //Open the generic Apps page
                Intent intent = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
                // Fallback path, taken when no activity handles the app details screen.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                m_Context.startActivity(intent);
            }
        }
    }

    public static class Location {

        public static boolean isLocationServicesOn() {
            // Only the GPS provider is checked. Any exception, for example from a null context,
            // yields false.
            boolean res = true;

            boolean gps_enabled = true;

            try {

                LocationManager lm = (LocationManager)m_Context.getSystemService(Context.LOCATION_SERVICE);

                gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);

                res = gps_enabled;

            } catch(Exception ex) {
                res = false;
            }

            return res;
        }

        public static void openLocationSettings() {
            try {

                Intent intentLocation = new Intent();
                intentLocation.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                intentLocation.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                m_Context.startActivity(intentLocation);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static class Camera {
        /**
         * Camera held between turnOnFlashLight and turnOffFlashLight; null while the flash is off.
         */
        static android.hardware.Camera cam;
        static Timer flashTimer;

        public static void turnOnFlashLight(int duration) {
            boolean isFlashAvailable = m_Context.getPackageManager().hasSystemFeature(
                    PackageManager.FEATURE_CAMERA_FLASH);

            if (isFlashAvailable) {
                // A running timer is cancelled and the camera released first, so a second call
                // restarts the countdown instead of opening the camera twice.
                if (flashTimer != null) {
                    flashTimer.cancel();
                    turnOffFlashLight();
                }

                try {
                    cam = android.hardware.Camera.open();
                    android.hardware.Camera.Parameters param = cam.getParameters();
                    param.setFlashMode(android.hardware.Camera.Parameters.FLASH_MODE_TORCH);
                    cam.setParameters(param);
                    // Torch mode followed by startPreview lights the flash through the legacy
                    // Camera API.
                    cam.startPreview();

                    flashTimer = new Timer();

                    // The Timer runs on its own background thread and turns the flash off after
                    // duration milliseconds.
                    flashTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            turnOffFlashLight();
                        }
                    }, duration);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Releases the camera if one is open. With the flash already off it changes nothing.
         */
        public static void turnOffFlashLight() {

            boolean isFlashAvailable = m_Context.getPackageManager().hasSystemFeature(
                    PackageManager.FEATURE_CAMERA_FLASH);

            if (isFlashAvailable) {
                try {
                    if (cam != null) {
                        cam.stopPreview();
                        cam.release();
                        cam = null;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
