/*
 * Gson data class for a pin's status object. Every value is kept as a String, including
 * numeric-looking ones such as degree, Temp and the red, green and blue channels, so callers must
 * parse them. Keys are case-sensitive, so IsCool, TimerMode, Temp and IsPower must match the JSON
 * exactly.
 */
package com.dravavik.ngv.senveera.Model;

import com.google.gson.annotations.SerializedName;

public class ModelStrStatus {
    @SerializedName("timernum")
    public String timernum;
    @SerializedName("stsmode")
    public String stsmode;
    @SerializedName("fan")
    public String fan;
    @SerializedName("status")
    public String status;
    @SerializedName("IsCool")
    public String IsCool;
    @SerializedName("mode")
    public String mode;
    @SerializedName("degree")
    public String degree;
    @SerializedName("TimerMode")
    public String TimerMode;
    @SerializedName("Temp")
    public String Temp;
    @SerializedName("IsPower")
    public String IsPower;
    @SerializedName("relests")
    public String relests;
    @SerializedName("Power")
    public String Power;
    @SerializedName("settedtemp")
    public String settedtemp;
    @SerializedName("green")
    public String green;
    @SerializedName("blue")
    public String blue;
    @SerializedName("IsSleep")
    public String IsSleep;
    @SerializedName("red")
    public String red;
}
