/*
 * Gson data class for user details in which field names differ from keys: userinfo is read from id
 * and info from customerId, both as Model_customerid. tenantId and additionalInfo are read as the
 * same type, next to the name, email, firstName and lastName strings.
 */
package com.dravavik.ngv.senveera.Model;

import com.google.gson.annotations.SerializedName;

public class Model_userinfo {
    @SerializedName("id")
    public Model_customerid userinfo;
    @SerializedName("customerId")
    public Model_customerid info;
    @SerializedName("tenantId")
    public Model_customerid tenantId;
    @SerializedName("name")
    public String name;
    @SerializedName("email")
    public String email;
    @SerializedName("additionalInfo")
    public Model_customerid additionalInfo;
    @SerializedName("firstName")
    public String firstName;
    @SerializedName("lastName")
    public String lastName;
}
