/*
 * Gson data class for one scenario command, with PinID, commandMode and command read from JSON.
 */
package com.dravavik.ngv.senveera.Model;

import com.google.gson.annotations.SerializedName;

public class Model_SenarioCommand {
    @SerializedName("PinID")
    public int PinID;
    @SerializedName("commandMode")
    public int commandMode;
    @SerializedName("command")
    public String command;
    /**
     * pin and mode have no SerializedName, so Gson fills them only from keys named pin and mode.
     */
    public int pin;
    public int mode;

}
