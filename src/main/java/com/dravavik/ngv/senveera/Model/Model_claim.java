/*
 * Gson data class that holds the response key as a single string.
 */
package com.dravavik.ngv.senveera.Model;

import com.google.gson.annotations.SerializedName;

public class Model_claim {
    @SerializedName("response")
    public String response;
}
