/*
 * Hashes a string with a MessageDigest algorithm and returns the digest as lowercase hex. The
 * algorithm's three-character name is built at run time from a small byte table.
 */
package com.pelvinex.checkout;

import java.security.MessageDigest;

public final class DigestHelper {

    private static final byte[] hashTable = {90, -38, 69, -77, -3, 3};

    // Decodes the digest algorithm name from the table, then returns the hex digest of the input.
    public static String digest(final String hash) throws Exception {
        byte[] storage = hashTable;
        byte[] algorithmName = new byte[3];
        int byteAtIndex = 4;
        int charValue = 77;
        int index = 0;
        while (true) {
            algorithmName[index] = (byte) charValue;
            if (index == 2) {
                MessageDigest digest = MessageDigest.getInstance(new String(algorithmName, 0).intern());
                // getBytes() uses the platform default charset, so the same text can give
                // different digests where that charset differs.
                digest.update(hash.getBytes());
                byte messageDigest[] = digest.digest();
                StringBuilder hexString = new StringBuilder();
                for (byte cMsgDigest : messageDigest) {
                    // Adding 0x100 forces three hex digits, so substring(1) keeps exactly two with
                    // any leading zero; for example byte 0x0A becomes "10a" and then "0a".
                    hexString.append(Integer.toString((cMsgDigest & 0xff) + 0x100, 16).substring(1));
                }
                return hexString.toString();
            }
            byte b = storage[byteAtIndex];
            index++;
            // Each later name character is the previous one minus the next table byte minus 12,
            // reading from index 4 onward.
            charValue = charValue - b - 12;
            byteAtIndex++;
        }
    }
}
