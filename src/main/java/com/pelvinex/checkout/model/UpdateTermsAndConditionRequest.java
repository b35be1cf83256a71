/*
 * Serializable data holder carrying a user GUID, a service name and a list of TermsGUID. It also
 * carries spServiceId and grant_type, both filled from decodeString whenever an instance is
 * created. Only the three caller-set fields have accessors.
 */
package com.pelvinex.checkout.model;

import com.pelvinex.checkout.model.api.dd.TermsGUID;

import java.io.Serializable;
import java.util.List;

public class UpdateTermsAndConditionRequest implements Serializable {

    private String vuserGUID;
    /**
     * With all seeds 0, the length is 1 and the loop returns after its first byte, so this string
     * never reads encodedData.
     */
    private String spServiceId = decodeString(0,0,0).intern();
    private String serviceName;
    private List<TermsGUID> termsGUIDs;
    private String grant_type;

    private static final byte[] encodedData = { 87, 77, -85, 4, -12, 16, -2, 9, -17, 5, 16, -7, -2, 7, 15, 2, -7, 8, 14, -8, 9, 2, 8, };
    private static int seed = 116;

    public UpdateTermsAndConditionRequest() {
        // Uses one table entry minus one for all three seeds; this runs after the field
        // initialiser for spServiceId.
        grant_type = decodeString(encodedData[15]-1, encodedData[15]-1, encodedData[15]-1).intern();
    }

    public String getVuserGUID() {
        return vuserGUID;
    }

    public void setVuserGUID(String vuserGUID) {
        this.vuserGUID = vuserGUID;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public List<TermsGUID> getTermsGUIDs() {
        return termsGUIDs;
    }

    public void setTermsGUIDs(List<TermsGUID> termsGUIDs) {
        this.termsGUIDs = termsGUIDs;
    }


    /**
     * Length is 19*lengthSeed+1, the walk starts at 23 - 19*indexSeed, and the first byte is 49 +
     * 67*valueSeed. Each later byte adds encodedData[k] - 3. With lengthSeed and indexSeed both 1,
     * it reads indexes 4 to 22, the table's last entry. Unlike other decoders, it does not intern;
     * callers do.
     */
    private static String decodeString(int lengthSeed, int indexSeed, int valueSeed) {
        int valA = 19* lengthSeed + 1;
        int valB = 23*1- 19* indexSeed;
        int valC = 49 + 67* valueSeed;
        byte[] ret = new byte[valA];
        if (null == encodedData) {
            valB = valB + 1;
            valC = valA - 3 + valC;
        }
        int i = 0;
        while (true) {
            ret[i] = (byte) valC;
            if (++i == ret.length) {
                return new String(ret, 0);
            }
            valC += encodedData[valB] - 3;
            valB++;
        }
    }

}
