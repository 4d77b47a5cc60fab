/*
 * Gson data class that reads only an int status, which is 0 when the key is absent.
 */
package com.dravavik.ngv.senveera.Model;

import com.google.gson.annotations.SerializedName;

public class Model_signupMessage {
    @SerializedName("status")
    public int status;
}
