/*
 * Gson data class for the getmac reply; act_gateway reads only its address value.
 */
package com.dravavik.ngv.senveera.Model;

import com.google.gson.annotations.SerializedName;

public class Model_getmac {
    @SerializedName("mac")
    public String mac;
    @SerializedName("license")
    public String license;
    @SerializedName("address")
    public String address;
}
