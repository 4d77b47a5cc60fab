/*
 * Gson data class for an output device. id, name, packmode, packname, port and mode come from
 * JSON, and its pins arrive under tblPackage.
 */
package com.dravavik.ngv.senveera.Model;

import com.google.gson.annotations.SerializedName;

public class ModelOutput_Device {
    @SerializedName("id")
    public int id;

    @SerializedName("name")
    public String Name;
@SerializedName("packmode")
    public int packmode;
    @SerializedName("packname")
    public String PackName;

    @SerializedName("port")
    public short port;
    @SerializedName("mode")
    public int Mode1;
    @SerializedName("tblPackage")
    public  ModelTblpackagepin[] Pin;

    /**
     * Mode and IsSelect have no SerializedName, so Gson matches them by field name; IsSelect
     * starts as false.
     */
    public enum PackMode
    {R7,IR,Alarm,Parde,ShirBarghi}
    public PackMode Mode;
    public boolean IsSelect=false;

    }
