/*
 * Handles a tap that starts picking a contact. If a runtime permission is not yet granted, it
 * requests it with request code 101. Otherwise it starts an activity for
 * ContactsContract.Contacts.CONTENT_URI for a result, also with code 101. The permission name and
 * the intent action are rebuilt at run time by decodeString from the byte table and interned.
 */
package com.pelvinex.checkout.fragment;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.ContactsContract;
import android.support.v4.content.ContextCompat;
import android.view.View;

final class AddAddressContactsClickListener
        implements View.OnClickListener {
    private static final byte[] encodedStrings = new byte[]{113, -104, -20, -97, -15, 8, -16, 1, 4, 3, 52, -68, 9, -15, 3, 2, -12, -2, 8, -8, -1, 62, -38, 11, 2, -5, -29, 26, -14, -1, -8, 17, -4, -19, -1, -15, 8, -16, 1, 4, 3, 52, -61, -7, -8, 13, -11, -8, 68, -53, -4, -19, 9, -8, -1, 62, -36, 5, 4, -10};
    private AddAddressFragment fragment;

    AddAddressContactsClickListener(AddAddressFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        // Each of the three uses decodes the permission name again with the same arguments, so all
        // three produce the same string.
        if (ContextCompat.checkSelfPermission(AddAddressFragment.requireVisaActivity(), decodeString(encodedStrings[7] - 1, encodedStrings[7] - 1, encodedStrings[20]).intern()) != PackageManager.PERMISSION_GRANTED) {
            // The value returned here is discarded, so the request on the next line is made
            // whatever it says.
            fragment.shouldShowRequestPermissionRationale(decodeString(encodedStrings[7] - 1, encodedStrings[7] - 1, encodedStrings[20]).intern());
            fragment.requestPermissions(new String[]{decodeString(encodedStrings[7] - 1, encodedStrings[7] - 1, encodedStrings[20]).intern()}, 101);
        } else {
            Intent intent = new Intent(decodeString(encodedStrings[7], encodedStrings[7] - 1, encodedStrings[7] - 1 | 30).intern(), ContactsContract.Contacts.CONTENT_URI);
            fragment.startActivityForResult(intent, 101);
        }
    }

    // Decodes a string from the encoded byte table
    private static String decodeString(int lengthFactor, int startFactor, int offset) {
        byte[] source = encodedStrings;
        // The output length is 32 - lengthFactor * 6. For example, a lengthFactor of 2 gives 20
        // bytes and 5 gives 2 bytes. A factor of 6 or more gives a zero or negative size, and the
        // first write or the allocation fails.
        byte[] array = new byte[32 - lengthFactor * 6];
        int length = array.length;
        int index = 0;
        int sourceIndex = offset + 4;
        // The first output byte is 97 - startFactor * 4. Each later byte is the previous one minus
        // the next table entry minus 2, read from offset + 5 onward.
        int value = 97 - startFactor * 4;
        while (true) {
            array[index] = (byte) value;
            int next = index + 1;
            ++sourceIndex;
            // The loop stops right after writing the last byte, so exactly length bytes are
            // written and length - 1 table entries are read.
            if (index == length - 1) {
                break;
            }
            value = value - source[sourceIndex] - 2;
            index = next;
        }
        // The hibyte constructor with 0 turns each byte into a char from 0 to 255, with no charset
        // decoding.
        return new String(array, 0);
    }
}
