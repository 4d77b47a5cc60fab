/*
 * Gson data class for an update check with status, text, size and the current and last version
 * strings; can_update is boxed, so it is null when missing.
 */
package com.dravavik.ngv.senveera.Model;

import com.google.gson.annotations.SerializedName;

public class Model_update {
    @SerializedName("status")
    public String status;
    @SerializedName("text")
    public String text;
    @SerializedName("can_update")
    public Boolean can_update;
    @SerializedName("size")
    public String size;
    @SerializedName("current_version")
    public String current_version;
    @SerializedName("last_version")
    public String last_version;

}
