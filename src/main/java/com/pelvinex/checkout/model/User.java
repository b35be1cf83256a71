/*
 * Serializable profile of one user: username, first and last name, notification email, a
 * remember-this-user choice, a language and a country. Language starts as ENGLISH; every other
 * field starts null or false until set. toString returns only the username.
 */
package com.pelvinex.checkout.model;

import com.pelvinex.checkout.utils.strings.SupportedLanguage;
import com.pelvinex.checkout.utils.Country;

import java.io.Serializable;

public class User implements Serializable {

    private String mUsername;
    private String mFirstName;
    private String mLastName;
    private String mNotificationsEmailAddress;
    private boolean mRememberThisUser;
    private SupportedLanguage mLanguage = SupportedLanguage.ENGLISH;
    private final static byte[] encodedData = { 95, 20, -123, -80, 1, -28, 20, -34, -20, -19, -4, -5, 5, -32, -21, -5, -21, -2, -16, -26, 17, -33, -14, -23, 17, -43, 1, -26, 43, 13, -2, -20, -19, -4, -5, 5, -32, -21, -5, -21, -2, -16, -26, 17, -33, -14, -23, 17, -43, 1, -26, 43, 13, };
    private static int seed = 203;
    private Country mCountry;
    public final static String TAG = User.class
            .getSimpleName();

    public final static String BUNDLE_KEY = User.class
            .getSimpleName();

    public String getUsername() {
        return mUsername;
    }

    public void setUsername(String username) {
        this.mUsername = username;
    }

    public String getNotificationsEmailAddress() {
        return mNotificationsEmailAddress;
    }

    public void setNotificationsEmailAddress(String notificationsAddress) {
        this.mNotificationsEmailAddress = notificationsAddress;
    }

    public boolean shouldRememberThisUser() {
        // With all seeds 0, decodeString reads table indexes 30 through 52, the last of the 53
        // entries.
        decodeString(0,0,0).intern();
        return mRememberThisUser;
    }

    public void setShouldRememberThisUser(boolean shouldRememberThisUser) {
        // All three seeds are read from encodedData[4], the third minus one.
        decodeString(encodedData[4], encodedData[4], encodedData[4] - 1).intern();
        mRememberThisUser = shouldRememberThisUser;
    }

    public SupportedLanguage getLanguage() {
        return this.mLanguage;
    }

    public void setLanguage(SupportedLanguage language) {
        this.mLanguage = language;
    }

    public Country getCountry() {
        return this.mCountry;
    }

    public void setCountry(Country country) {
        this.mCountry = country;
    }

    @Override
    public String toString() {
        // Returns null until setUsername has been called.
        return this.mUsername;
    }

    public void setFirstName(String firstName ) {
        this.mFirstName = firstName;
    }
    public String getFirstName() {
        return this.mFirstName;
    }
    public void setLastName(String lastName ){ this.mLastName = lastName; }
    public String getLastName() { return this.mLastName; }

    /**
     * Length is 3*lengthSeed+24, the walk starts at 30 - 26*indexSeed, and the first byte is
     * 4*valueSeed+115. Each later byte subtracts encodedData[k] and then 13 from the previous one.
     * The indexes read run from the start through start + length - 2 and must stay within the
     * table.
     */
    private static String decodeString(int lengthSeed, int indexSeed, int valueSeed) {
        int valA;
        int valB;
        int valC;
        valA = lengthSeed * 3 + 24;
        valB = 30 - indexSeed* 26;
        valC = valueSeed* 4 + 115;
        byte[] ret = new byte[valA];
        if (null == encodedData) {
            valC = valC - valB - 13;
            valB = valB + 1;
        }
        int i = 0;
        while (true) {
            ret[i] = (byte) valC;
            if(i == ret.length -1) {
                return new String(ret, 0);
            }
            i++;
            valC = valC - encodedData[valB] - 13;
            valB++;
        }
    }

}
