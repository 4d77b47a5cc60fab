/*
 * Gson data class for a reply with a message, a usertocken string and an int codeNum that is 0
 * when absent.
 */
package com.dravavik.ngv.senveera.Model;

import com.google.gson.annotations.SerializedName;

public class Model_checkphonecode {
    @SerializedName("message")
    public String message;
    @SerializedName("usertocken")
    public String usertocken;
    @SerializedName("codeNum")
    public int codeNum;
}
