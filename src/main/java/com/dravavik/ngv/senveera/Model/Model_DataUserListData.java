/*
 * Gson wrapper whose data key holds an array of user-list entries.
 */
package com.dravavik.ngv.senveera.Model;

import com.google.gson.annotations.SerializedName;

public class Model_DataUserListData {
    @SerializedName("data")
    public Model_DataUserListDataList data[];
}
