/*
 * Holds one websocket message decoded by Gson: an error code and message, a subscription id, and a
 * data payload.
 */
package com.dravavik.ngv.senveera.Model;

import com.google.gson.annotations.SerializedName;

public class Model_websocket {

    @SerializedName("errorCode")
    public Integer errorCode;

    @SerializedName("subscriptionId")
    public String subscriptionId;

    @SerializedName("errorMsg")
    public String errorMsg;

    @SerializedName("data")
    public Model_Datawebsocket data;
}
