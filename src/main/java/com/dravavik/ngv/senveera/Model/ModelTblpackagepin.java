/*
 * Gson data class for one pin. Its JSON carries id, PinMode, Order, the pin number, two delays,
 * status text and protocol, a nested ModelStrStatus under strStatus, and its owning
 * ModelOutput_Device under tblPackage.
 */
package com.dravavik.ngv.senveera.Model;

import com.google.gson.annotations.SerializedName;

public class ModelTblpackagepin {
    @SerializedName("id")
    public int id;
    @SerializedName("PinMode")
    public int PinMode;
    @SerializedName("Order")
    public int Order;
    @SerializedName("pin")
    public short pin;
    @SerializedName("mode")
    public int mode;
    @SerializedName("delay")
    public int Delay;
    @SerializedName("Status")
    public String Status;
    @SerializedName("strStatus")
    public ModelStrStatus strStatus;
    @SerializedName("name")
    public String Name;
    @SerializedName("tblPackage")
    public ModelOutput_Device tblpack;
    @SerializedName("Protocol")
    public String Protocol;
    /**
     * Boxed Boolean, so it stays null when the key is missing.
     */
    @SerializedName("IsActivePin")
    public Boolean IsActivePin;
    /**
     * Has no SerializedName and defaults to false.
     */
    public boolean IsSelect = false;
    @SerializedName("delay_time")
    public int delay_time;

}
