/*
 * Gson data class for a reference object with an entityType and an id string.
 */
package com.dravavik.ngv.senveera.Model;

import com.google.gson.annotations.SerializedName;

public class Model_MasterID {
    @SerializedName("entityType")
    public String entityType;
    @SerializedName("id")
    public String id;
}
