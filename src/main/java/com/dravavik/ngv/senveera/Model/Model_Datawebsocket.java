/*
 * Gson data class for a message whose values all arrive as JSON arrays. They are kept as raw
 * JsonArray, so callers must index and convert each element themselves. A key missing from the
 * message leaves its field null.
 */
package com.dravavik.ngv.senveera.Model;

import com.google.gson.JsonArray;
import com.google.gson.annotations.SerializedName;

public class Model_Datawebsocket {
    @SerializedName("id")
    public JsonArray id;
    @SerializedName("status")
    public JsonArray status;
    @SerializedName("fan")
    public JsonArray fan;
    @SerializedName("IsCool")
    public JsonArray IsCool;
    @SerializedName("command")
    public JsonArray command;
    @SerializedName("settedtemp")
    public JsonArray settedtemp;
    @SerializedName("relests")
    public JsonArray relests;
    @SerializedName("Temp")
    public JsonArray Temp;
    @SerializedName("IsSleep")
    public JsonArray IsSleep;
}
