/*
 * Gson data class for a key paired with a Boolean value that is null when absent.
 */
package com.dravavik.ngv.senveera.Model;

import com.google.gson.annotations.SerializedName;

public class Model_USEROwner {
    @SerializedName("key")
    public String key;
    @SerializedName("value")
    public Boolean value;
}
