// Stand-in for Braintree 1.x's recoverable error: a failed payment step with its message.
package com.braintreepayments.api.exceptions;

public class ErrorWithResponse extends Exception {
    public ErrorWithResponse(String message) {
        super(message);
    }
}
