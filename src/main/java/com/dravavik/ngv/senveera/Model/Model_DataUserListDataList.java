/*
 * Gson data class for one user-list entry, with entityType and name as strings and id as a nested
 * Model_MasterID.
 */
package com.dravavik.ngv.senveera.Model;

import com.google.gson.annotations.SerializedName;

public class Model_DataUserListDataList {
    @SerializedName("entityType")
    public String entityType;
    @SerializedName("name")
    public String name;
    @SerializedName("id")
    public Model_MasterID id;
}
