/*
 * Gson data class with info and protocol strings and a boxed len that stays null when missing.
 */
package com.dravavik.ngv.senveera.Model;

import com.google.gson.annotations.SerializedName;

public class Model_irInfo {
    @SerializedName("info")
    public String info;
    @SerializedName("len")
    public Integer len;
    @SerializedName("protocol")
    public String protocol;
}
