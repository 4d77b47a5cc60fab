/*
 * Gson data class for a device entry. The JSON keys packid, packname, ip, mode and temp fill these
 * fields, and the pins nest under tblPackage_pin.
 */
package com.dravavik.ngv.senveera.Model;

import com.google.gson.annotations.SerializedName;

public class ModelDevice {
    @SerializedName("packid")
    public int id;
    @SerializedName("packname")
    public String Name;
    @SerializedName("ip")
    public String ip;
    @SerializedName("mode")
    public int Mode;
    @SerializedName("temp")
    public int temp;
    @SerializedName("tblPackage_pin")
    public  ModelTblpackagepin[] Pin;
}
