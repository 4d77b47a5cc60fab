/*
 * Gson wrapper whose users key holds a Model_DataUserListData object.
 */
package com.dravavik.ngv.senveera.Model;

import com.google.gson.annotations.SerializedName;

public class Model_DataUserList {
    @SerializedName("users")
    public Model_DataUserListData users;
}
