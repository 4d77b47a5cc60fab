/*
 * Gson data class with a status flag, a boxed durationMs that stays null when missing, a secretKey
 * and a devicename.
 */
package com.dravavik.ngv.senveera.Model;

import com.google.gson.annotations.SerializedName;

public class Model_addtomqtt {
    @SerializedName("status")
    public boolean status;
    @SerializedName("durationMs")
    public Integer durationMs;
    @SerializedName("secretKey")
    public String secretKey;
    @SerializedName("devicename")
    public String devicename;
}
