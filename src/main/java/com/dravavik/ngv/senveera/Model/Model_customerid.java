/*
 * Gson data class with avatar, id and entityType strings; Model_userinfo reuses it for several
 * nested keys.
 */
package com.dravavik.ngv.senveera.Model;

import com.google.gson.annotations.SerializedName;

public class Model_customerid {
    @SerializedName("avatar")
    public String avatar;
    @SerializedName("id")
    public String id;
    @SerializedName("entityType")
    public String entityType;
}
