/*
 * Gson data class that carries a number and the value under the SecreteKey key.
 */
package com.dravavik.ngv.senveera.Model;

import com.google.gson.annotations.SerializedName;

public class Model_Signup {
    @SerializedName("number")
    public String number;
    @SerializedName("SecreteKey")
    public String SecreteKey;
}
