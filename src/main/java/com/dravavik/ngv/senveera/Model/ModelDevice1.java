/*
 * Gson data class for a device entry whose keys i, p and temp are read as they stand, with pp
 * holding the pin array.
 */
package com.dravavik.ngv.senveera.Model;

import com.google.gson.annotations.SerializedName;

public class ModelDevice1 {
    @SerializedName("i")
    public String i;
    @SerializedName("p")
    public String p;
    @SerializedName("temp")
    public int temp;
    @SerializedName("pp")
    public  ModelTblpackagepin[] Pin;
}
