/*
 * Gson data class with errorCode, message, timestamp, status, token and refreshToken. errorCode
 * and status are boxed Integers, so they stay null when their keys are missing.
 */
package com.dravavik.ngv.senveera.Model;

import com.google.gson.annotations.SerializedName;

public class Model_changepass {
    @SerializedName("errorCode")
    public Integer errorCode;
    @SerializedName("message")
    public String message;
    @SerializedName("timestamp")
    public String timestamp;
    @SerializedName("status")
    public Integer status;
    @SerializedName("token")
    public String token;
    @SerializedName("refreshToken")
    public String refreshToken;
}
