// Stand-in for Braintree 1.x's card builder: collects the card fields to tokenize.
package com.braintreepayments.api.models;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Setters store strings under fixed JSON keys and chain, and toJsonString returns that flat
 * object's text.
 */
public class CardBuilder {
    private final JSONObject m_Card = new JSONObject();

    private CardBuilder put(String key, String value) {
        try {
            m_Card.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return this;
    }

    public CardBuilder cardNumber(String number) { return put("number", number); }
    public CardBuilder cvv(String cvv) { return put("cvv", cvv); }
    public CardBuilder postalCode(String postalCode) { return put("postalCode", postalCode); }
    public CardBuilder expirationDate(String expirationDate) { return put("expirationDate", expirationDate); }
    public CardBuilder firstName(String firstName) { return put("firstName", firstName); }
    public CardBuilder lastName(String lastName) { return put("lastName", lastName); }

    public String toJsonString() {
        return m_Card.toString();
    }
}
