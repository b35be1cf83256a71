/*
 * Request for verifying challenge answers that extends ChallengeUserInfo. It fixes grant_type at
 * construction from decodeString and carries a user id, a RequestContext and a lazily created
 * answer list.
 */
package com.pelvinex.checkout.model.api.dd;

import java.util.ArrayList;
import java.util.List;

public class VerifyChallengeAnswerRequest extends ChallengeUserInfo {

    private String grant_type;
    private String userId;
    private RequestContext context;
    private List<AnswerList> answerList;

    public VerifyChallengeAnswerRequest() {
        super();
        // All three decodeString arguments equal i. The string therefore has 3i + 15 bytes and
        // starts at byte 3i + 116, and each later byte subtracts the next delta read from table[4i
        // + 4] onward.
        int i = encodedStrings[16]-1;
        grant_type = decodeString(i, i, i).intern();
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public RequestContext getContext() {
        return context;
    }

    public void setContext(RequestContext context) {
        this.context = context;
    }

    /**
     * Never returns null: the first call creates an empty list that later calls return, so callers
     * add answers to the returned list directly.
     */
    public List getAnswerList() {
        if(this.answerList == null)
            this.answerList = new ArrayList<>();
        return answerList;
    }

    private static final byte[] encodedStrings = {
            112,-41,-105,23,-3,8,16,-7,5,-2,-17,5,-3,19,-2,-20,1,12};

    private static int decodeKey = 68;

    private static String decodeString(int valueCode, int offsetCode, int lengthCode) {
        int length = lengthCode * 3 + 15;
        byte[] table = encodedStrings;
        int value = valueCode * 3 + 116;
        int start = offsetCode * 4 + 4;
        byte[] decoded = new byte[length];
        int last = length - 1;
        int pos = 0;
        int index = start;
        if (table == null) {
            index++;
            value = start - last;
        }
        while (true) {
            decoded[pos] = (byte) value;
            if (pos == last) {
                return new String(decoded, 0);
            }
            byte delta = table[index];
            pos++;
            index++;
            value -= delta;
        }
    }

}
