/*
 * Gson data class for a paged reply: totalPages and message are strings, and the entries under
 * data are Model_MasterList items.
 */
package com.dravavik.ngv.senveera.Model;

import com.google.gson.annotations.SerializedName;

public class Model_Data {
    @SerializedName("totalPages")
    public String totalPages;
    @SerializedName("message")
    public String message;
    @SerializedName("data")
    public Model_MasterList data[];

}
