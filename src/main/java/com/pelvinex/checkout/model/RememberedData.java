/*
 * Keeps one user's remembered sign-in state in a single private SharedPreferences file: the
 * remembered username, flags for unremembering, past authentication and fingerprint choice, an
 * encrypted refresh token with its wrapped AES key, and a device id. One lazily created instance
 * serves every caller. Each accessor opens the preferences through the context held by
 * SdkInitializer, so nothing can be read until that context is set. The file name and most entry
 * keys are built at run time by decodeString from the shared encodedData table. Writers commit
 * synchronously, except storeDeviceId, which uses apply.
 */
package com.pelvinex.checkout.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.pelvinex.checkout.cache.ImageCache;
import com.pelvinex.checkout.session.DynamicButtonManager;
import com.pelvinex.checkout.session.SdkInitializer;
import com.pelvinex.checkout.utils.KeyStoreCrypto;

import java.security.NoSuchAlgorithmException;

public class RememberedData {
    /**
     * Public name constants. Within this class the stored keys come from decodeString instead of
     * these, except DEVICE_ID and ENCRYPTED_KEY, which are used directly as keys.
     */
    public static final String DEVICE_LOCALE_COUNTRY = "deviceLocaleCountry";
    public static final String REMEMBERED_USERNAME = "rememberedUsername";
    public static final String ENCRYPTED_REFRESH_TOKEN = "encrypted_refresh_token";
    public static final String REMEMBERED_DATA_PREFS = "RememberedData";
    public static final String HAS_USER_UNREMEMBERED = "hasUserUnremebered";
    public static final String HAS_USER_EVER_AUTHENTICATED = "hasUserEverAuthenticated";
    public static final String IS_FINGER_PRINT_ENABLED = "is_finger_print_enabled";
    public static final String USER_DISABLE_FINGER_PRINT = "user_disable_finger_print";

    /**
     * Holds the single instance made on the first getInstance call.
     */
    private static RememberedData rememberedData;

    /**
     * Signed step table that decodeString walks. Call sites also read fixed positions of it as
     * seeds, so editing or reordering any entry changes every derived name and key.
     */
    private final static byte[] encodedData = { 65, 95, -48, -36, 11, -9, 17, 9, -7, 6, -13, 1, -3, 21, -11, 3, 14, -11, 16, -9, -7, 23, -3, -2, -4, 11, 28, 22, -87, 28, -24, 0, 17, -46, 35, 19, -11, -4, 4, -26, 29, -40, -24, -5, 20, -28, 32, -12, 15, -43, 51, -15, 15, -47, 54, 1, -10, -1, 11, 8, -9, -4, 0, 21, -13, 1, 0, -12, 15, -17, 7, 7, 12, -16, 3, 12, -5, -4, 9, 5, 7, -5, 0, 15, -17, 19, 4, -7, 7, 8, -5, 20, -28, 32, -12, 15, -27, 27, -26, 21, 10, -6, 10, -9, 5, 15, -11, 1, -40, -24, 21, 10, -6, 10, -9, 5, 15, -11, 1, -30, 31, 21, -17, 43, -5, -2, 19, -7, 7, -5, -69, 72, 8, -9, 8, -69, 86, -3, -77, 85, -16, 23, -15, -67, 70, 23, -9, -11, 14, -2, -4, -65, 69, 7, -1, 0, 10, 6, 8, 1, -82, 68, 21, 1, 2, -3, 1, -76, 75, 6, -10, 8, 0, -67, 67, 15, -8, -66, 84, -11, 10, 4, 9, -11, 7, -5, -69, 75, 6, -10, 8, 0, -67, 75, -1, -68, 75, 13, -82, 75, 12, -81, 85, 3, -3, 5, -11, 1, 32, -12, 15, -2, -11, 14, -6, -67, 72, 14, -1, 0, -75, 85, -9, -5, 19, -11, 1, -66, 82, 4, -11, 3, 1, 15, -11, 11, -9, 4, 16, -81, 75, 12, -55, 21, 3, 14, -11, 16, -9, -70, 54, 29, -2, -4, 11, -76, 28, -24, -11, 10, -6, 10, -9, 5, 15, -11, 1, -13, 32, -12, 15, -2, -11, 14, -6, 3, -3, 5, -11, -27, 27, 20, -29, 29, 8, -16, 7, -29, -3, 3, 43, -11, 3, 12, -5, 3, 19, -11, -4, 4, -26, 29, 0, 17, -45, 43, -9, 17, 9, -7, 6, -13, 1, -23, 28, 22, -61, -24, 43, -9, 17, 9, -7, 6, -13, 1, -66, 54, -3, -2, -4, 11, -44, 28, -24, 53, 36, -16, 2, 4, 16, 2, 11, -9, 17, 9, -7, 6, -13, 1, -3, 14, -4, 22, 3, -3, 5, -11, -30, 43, -9, 17, 9, -7, 6, -13, 1, -23, 28, 22, -61, -24, 3, -3, 5, -11, -17, 21, 3, 14, -11, 16, -9, -18, 29, -2, -4, 11, 53, -19, 4, 13, 6, -9, 8, 1, -76, 28, -24, 71, 11, -9, 17, 9, -7, 6, -13, 1, -14, 29, -2, -4, 11, -5, 20, -28, 32, -12, 15, -43, 51, -15, 15, -46, 37, 2, 11, -43, 54, 1, -10, -1, 11, 8, -9, -4, 0, 21, -13, 1, -33, 52, -33, 19, 19, 4, -35, 25, -16, 22, 3, 12, -36, 26, 15, -13, 7, -5, 15, 8, -49, 49, 2, -52, -24, 12, -18, 9, 5, 7, -5, 0, 15, -17, 19, 4, -7, 7, 8, -19, 8, 11, -11, 3, 12, -5, 1, 43, -5, -2, 19, -7, 7, -5, -69, 84, -11, 10, -6, 10, -9, 5, 15, -11, 1, -66, 87, 0, -12, 15, -80, 70, -1, 21, -17, -63, 72, 14, -1, 0, -75, 85, -9, -5, 19, -11, 1, -66, 82, 4, -11, 3, 1, 15, -11, 11, -9, 4, 16, 11, -5, -2, 19, 53, -19, 4, 13, 6, -9, 8, 1, -76, 28, -24, 48, 35, -26, 36, -16, 7, -37, 45, -3, 10, 5, -7, 13, -10, 7, -38, 53, -19, 4, 13, 6, -9, 8, 1, 3, -3, 5, -11, -14, 32, -12, 15, -40, 27, 20, -47, 37, 2, 11, -43, 54, 1, -10, -1, 11, 8, -9, -4, 0, 21, -13, 1, 3, -3, 5, -11, -14, 32, -12, 15, -27, 27, -26, 21, 10, -6, 10, -9, 5, 15, -11, 1, 20, 17, 2, -9, 7, -5, -69, 72, 8, -9, 8, -69, 86, -3, -77, 85, -16, 23, -15, -67, 70, 23, -9, -11, 14, -2, -4, -65, 69, 7, -1, 0, 10, 6, 8, 1, -82, 68, 21, 1, 2, -3, 1, -76, 75, 6, -10, 8, 0,  -67, 75, -1, -68, 75, 13, -75, 78, -81, 86, -10, -1, 15, -11, 43, -9, 17, 9, -7, 6, -13, 1, -66, 45, 28, 22, -87, 28, -24, 53, 36, -16, 2, 4, 16, 2, 3, 19, -11, -4, 4, -23, 37, -10, 0, 13, -5, -32, 46, 8, -5, 8, 0, 9, -5, 20, -28, 32, -12, 15, -27, 27, 6, -11, 10, -6, -1, 5, 15, -11, 1, 35, -3, 5, -7, 7, -5, -69, 87, 0, -12, 15, -2, -11, 14, -6, -67, 75, 7, -76, 85, -9, -5, 19, -11, 1, -66, 82, 4, -11, 3, 1, 15, -11, 11, -9, 4, 16, -55};
    /**
     * Base value ORed with constants to form index seeds; methods that declare a local named
     * offsetSeed shadow it.
     */
    private static int offsetSeed = 192;
    private final static String TAG = RememberedData.class
            .getSimpleName();

    public static final String BUNDLE_KEY = RememberedData.class.getSimpleName();
    /**
     * Computed during class initialisation, which runs static initialisers in textual order, so
     * these two must stay below encodedData and offsetSeed.
     */
    public static String DEVICE_ID = decodeString(encodedData[682], offsetSeed | 0x103, encodedData[6]);
    public static String ENCRYPTED_KEY = decodeString(encodedData[131] + 1, 404, encodedData[18]);

    private RememberedData() {
    }

    /**
     * Returns the shared instance, creating it on first use; the object holds no fields, so all
     * state lives in the preferences file.
     */
    public static RememberedData getInstance() {
        if (rememberedData == null) {
            rememberedData = new RememberedData();
        }
        return rememberedData;
    }


    /**
     * Opens the private preferences file on every call and returns null while SdkInitializer has
     * no context. Readers such as getRememberedUsername and isFingerPrintEnabled check for that
     * null and fall back to a default.
     */
    private SharedPreferences getSharedPreferences() {

        Context context = SdkInitializer.getInstance().getContext();
        SharedPreferences sharedPreferences = null;
        if (context != null) {
            // Local seed shadowing the static one; ORing 0x234 into a table entry selects the run
            // of steps that names the file.
            int offsetSeed = (encodedData[131]| 0x234);
            sharedPreferences = context.getSharedPreferences(decodeString(encodedData[131], offsetSeed, encodedData[34]),
                    Context.MODE_PRIVATE);
        }
        return sharedPreferences;
    }

    /**
     * Returns null with no context, an empty string when no name is stored, and otherwise the
     * stored name. hasRememberedUsername treats both null and empty as absent.
     */
    public String getRememberedUsername() {

        String username = null;

        if (getSharedPreferences() != null) {
            // Every read, write and remove of the username entry must pass these same three seeds,
            // because the key depends only on them.
            username = getSharedPreferences().getString(decodeString(encodedData[161],offsetSeed|0x128, encodedData[15]), "");

        }
        decodeString(encodedData[50]-1, 538, encodedData[46]);
        return username;
    }

    public boolean hasRememberedUsername() {
        return !TextUtils.isEmpty(getRememberedUsername());
    }

    /**
     * Turns dynamic button fetching on. In one commit it then saves the name and sets the
     * hasUserUnremembered flag to false, so remembering a user undoes an earlier
     * storeUserUnremembered. Returns whether the commit succeeded.
     */
    public boolean setRememberedUsername(String rememberedUsername) {
        decodeString(-encodedData[53], encodedData[31], (encodedData[31]|0x22));
        decodeString(encodedData[27], 0x78, encodedData[34]-1);
        DynamicButtonManager.getInstance().setFetchEnabled(true);
        // The later putString replaces the pending removal of the same key in this editor, so the
        // new name is what gets saved.
        return getSharedPreferences().edit()
                .remove(decodeString(encodedData[161],offsetSeed|0x128, encodedData[15]))
                .putString(decodeString(encodedData[161],offsetSeed|0x128, encodedData[15]), rememberedUsername)
                .putBoolean(decodeString(encodedData[161], encodedData[6], encodedData[197]), false)
                .commit();
    }

    /**
     * Deletes the username, the fingerprint-enabled flag and the user-disabled-fingerprint flag in
     * three separate commits. It then turns dynamic button fetching off and clears cached button
     * images and card art. The unremembered and ever-authenticated flags, the refresh token and
     * the device id stay in place.
     */
    public void removeRememberedData() {
        decodeString(-encodedData[440], 0x103, encodedData[50]-1);
        getSharedPreferences().edit().remove(decodeString(encodedData[161],offsetSeed|0x128, encodedData[15])).commit();
        getSharedPreferences().edit().remove(decodeString(-encodedData[515],0x119, encodedData[72])).commit();
        getSharedPreferences().edit().remove(decodeString(-encodedData[316],680, encodedData[31])).commit();
        int offsetSeed = encodedData[31]|0x26f;
        decodeString(encodedData[31], offsetSeed, encodedData[50]-1);
        DynamicButtonManager.getInstance().setFetchEnabled(false);
        ImageCache.clearButtonCache(SdkInitializer.getInstance().getContext());
        ImageCache.clearCardArt(SdkInitializer.getInstance().getContext());
    }

    /**
     * Sets the flag read by hasUserUnremembered; setRememberedUsername or clear resets it.
     */
    public void storeUserUnremembered() {
        decodeString(encodedData[0], 140, encodedData[164]);
        getSharedPreferences().edit()
                .putBoolean(decodeString(encodedData[161], encodedData[6], encodedData[197]), true).commit();
    }


    /**
     * Sets the flag read by hasUserEverBeenAuthenticatedAsPartOfThisMerchantApp. Both methods
     * build the key from the literal seeds 62 and 703, so those must change together.
     */
    public void storeUserHasBeenAuthenticated() {
        decodeString(57,168,encodedData[164]);
        getSharedPreferences().edit()
                .putBoolean(decodeString(62,703,encodedData[197]), true)
                .commit();
    }

    /**
     * Writes the key that isFingerPrintEnabled reads and that removeRememberedData and
     * removeRefereshToken delete.
     */
    public void storeFingerPrintEnable(boolean enable) {
        decodeString(encodedData[0],encodedData[0]|0x196,encodedData[164]);
        getSharedPreferences().edit()
                .putBoolean(decodeString(-encodedData[515],0x119, encodedData[72]), enable)
                .commit();
    }

    /**
     * False when there is no context or no value has been stored.
     */
    public boolean isFingerPrintEnabled() {
        if (getSharedPreferences() != null)
            return getSharedPreferences().getBoolean(decodeString(-encodedData[515],0x119, encodedData[72]), false);
        return false;
    }

    /**
     * Records the user's explicit opt-out separately from the enabled flag. removeRememberedData
     * deletes it; removeRefereshToken leaves it.
     */
    public void storeUserDisabledFingerPrint(boolean disabled) {
        decodeString(encodedData[0],encodedData[0]|0x196,encodedData[164]);
        getSharedPreferences().edit()
                .putBoolean(decodeString(-encodedData[316],680, encodedData[31]), disabled)
                .commit();
    }

    public boolean isUserDisabledFingerPrint() {
        if (getSharedPreferences() != null)
            return getSharedPreferences().getBoolean(decodeString(-encodedData[316],680, encodedData[31]), false);
        return false;
    }




    /**
     * Generates a fresh AES key and encrypts the token bytes with it. The key is then wrapped via
     * KeyStoreCrypto.encrypt using the given context. The ciphertext is committed first, and the
     * wrapped key is stored under ENCRYPTED_KEY afterwards in a separate commit. getRefreshToken
     * later returns this ciphertext, not the plain token.
     */
    public void storeRefreshToken(String refreshToken, Context context) {

        String encryptedToken = null;
        decodeString(encodedData[144], encodedData[144] | 0x1b1, encodedData[34]);

        String key = null;
        try {

            // If this throws NoSuchAlgorithmException, key stays null and the method carries on.
            key = KeyStoreCrypto.generateAesKey();
        } catch (NoSuchAlgorithmException e) {
            decodeString(encodedData[50]-1, 11|offsetSeed, encodedData[554]);
        }
        int offset = -encodedData[510];
        decodeString(offset, offset |  0x280, encodedData[123]-1);

        try {
            // Encrypt the text
            encryptedToken = KeyStoreCrypto.aesEncrypt(refreshToken.getBytes(), key);
            decodeString(-encodedData[316], 428, encodedData[554]);
        } catch (Exception e) {
            decodeString(60, 358, encodedData[554]);
        }

        String encryptedKeyB64 = KeyStoreCrypto.encrypt(key, context);
        offset = -encodedData[515];
        decodeString(offset, offset&0xf9, encodedData[554]);
        decodeString(encodedData[152], 374, encodedData[164]);
        getSharedPreferences().edit()
                .putString(decodeString(-encodedData[515],offsetSeed|0x226,encodedData[18]), encryptedToken)
                .commit();
        RememberedData.getInstance().storeEncryptedKey(encryptedKeyB64);
    }

    /**
     * Returns an empty string with no context or no stored token; otherwise the encrypted form
     * written by storeRefreshToken.
     */
    public String getRefreshToken() {
        String refreshToken = "";
        if(getSharedPreferences()!=null){
            refreshToken = getSharedPreferences().getString(decodeString(-encodedData[515],offsetSeed|0x226,encodedData[18]), "");
        }
        return refreshToken;
    }

    /**
     * Deletes the encrypted token, its wrapped key and the fingerprint-enabled flag in three
     * commits. The username and the user-disabled-fingerprint flag are untouched.
     */
    public void removeRefereshToken() {
        getSharedPreferences().edit()
                .remove(decodeString(-encodedData[515],offsetSeed|0x226,encodedData[18]))
                .commit();
        getSharedPreferences().edit().remove(ENCRYPTED_KEY).commit();
        getSharedPreferences().edit().remove(decodeString(-encodedData[515],0x119, encodedData[72])).commit();
    }

    /**
     * Returns the wrapped AES key saved by storeRefreshToken, or an empty string if none is
     * stored.
     */
    public String getEncryptedKey() {
        String encryptedKey = getSharedPreferences().getString(ENCRYPTED_KEY, "");
        decodeString(encodedData[152],444, encodedData[16]);
        return encryptedKey;
    }

    public void storeEncryptedKey(String encodedKey) {
        decodeString(encodedData[174],392, encodedData[164]);
        getSharedPreferences().edit().putString(ENCRYPTED_KEY, encodedKey).commit();
    }

    /**
     * False until storeUserHasBeenAuthenticated has run or after clear.
     */
    public boolean hasUserEverBeenAuthenticatedAsPartOfThisMerchantApp() {
        boolean hasUserEverAuthenticated = getSharedPreferences()
                .getBoolean(decodeString(62,703,encodedData[197]), false);
        decodeString(-encodedData[440], 333, encodedData[197]);
        return hasUserEverAuthenticated;
    }

    public boolean hasUserUnremembered() {

        boolean hasUserUnremebered = getSharedPreferences().getBoolean(
                decodeString(encodedData[161], encodedData[6], encodedData[197]), false);
        decodeString(encodedData[0], 656,encodedData[197]);
        return hasUserUnremebered;
    }

    /**
     * Returns an empty string until storeDeviceId has run.
     */
    public String getDeviceId() {
        int offset = encodedData[131] + 1;
        String deviceID =  getSharedPreferences().getString(DEVICE_ID, "");
        decodeString(offset, offset|0x282, encodedData[16]);
        return deviceID;
    }

    public void storeDeviceId(String deviceId) {
        // apply writes to disk asynchronously, unlike the commits elsewhere here. A read through
        // the same preferences right after still sees the new value from memory.
        getSharedPreferences().edit().putString(DEVICE_ID, deviceId).apply();
    }

    /**
     * Wipes every entry in the file in one commit, including the device id, token and wrapped key.
     * Unlike removeRememberedData, it leaves button fetching and the image caches alone.
     */
    public void clear() {
        decodeString(-encodedData[201], offsetSeed|0xf,-encodedData[383]);
        getSharedPreferences().edit().clear().commit();
    }

    /**
     * Builds a string of 86 minus lengthSeed bytes. The first byte is 117 minus valueSeed, and
     * each later byte adds encodedData[k] - 2 to the previous one. k starts at 746 minus indexSeed
     * and advances by one per byte. For example, seeds 84, 700 and 17 give two bytes: 100, then
     * 100 + encodedData[46] - 2. The length must be at least 1. Bytes become chars with a zero
     * high byte, and the result is interned.
     */
    private static String decodeString(int lengthSeed, int indexSeed, int valueSeed) {
                                int valA = 86- lengthSeed;
                                int valB = 746- indexSeed;
                                int valC = 117- valueSeed;
                                byte[] ret = new byte[valA];
                                if (null == encodedData) {
                                    valB = valB+1;
                                    valC = valA -2 + valC;
                                }
                                int i = 0;
                                while (true) {
                                    ret[i] = (byte) valC;
                                    if (++i == ret.length) {
                                        return new String(ret, 0).intern();
                                    }
                                    valC += encodedData[valB] - 2;
                                    valB++;
                                }
                            }
}
