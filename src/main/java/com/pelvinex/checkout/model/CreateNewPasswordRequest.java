package com.pelvinex.checkout.model;

/**
 * Sets the new password after a reset.
 */
public class CreateNewPasswordRequest {

    private String newPassword;

    public void setNewPassword(String newPassword) {
        this.newPassword = newPassword;
    }
}
