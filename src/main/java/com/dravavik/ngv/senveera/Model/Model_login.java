/*
 * Gson data class for a login reply with token, refreshToken and message.
 */
package com.dravavik.ngv.senveera.Model;

import com.google.gson.annotations.SerializedName;

public class Model_login {
    @SerializedName("token")
    public String token;
    @SerializedName("refreshToken")
    public String refreshToken;
    @SerializedName("message")
    public String message;
    /**
     * Has no SerializedName, so Gson fills it only from a key spelled CustomerId.
     */
    public String CustomerId;
}
