/*
 * Gson data class for a scenario. Its name is read from the packname key, alongside id, mode,
 * delay, DayofWeek and Time strings, an IsActive flag and its Model_SenarioCommand list.
 */
package com.dravavik.ngv.senveera.Model;

import com.google.gson.annotations.SerializedName;

public class Model_Senario {
    @SerializedName("id")
    public int id;
    @SerializedName("packname")
    public String name;
    @SerializedName("mode")
    public int mode;
    @SerializedName("delay")
    public int delay;
    @SerializedName("DayofWeek")
    public String DayofWeek;
    @SerializedName("Time")
    public String Time;
    @SerializedName("IsActive")
    public boolean IsActive;
    @SerializedName("command")
    public Model_SenarioCommand command[];

}
