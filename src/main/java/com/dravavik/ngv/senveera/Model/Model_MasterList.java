/*
 * Gson data class for one listed entity. Its own id and the ids of its customer, device profile,
 * firmware, software and tenant are each nested Model_MasterID objects, while type, name and label
 * are plain strings.
 */
package com.dravavik.ngv.senveera.Model;

import com.google.gson.annotations.SerializedName;

public class Model_MasterList {
    @SerializedName("id")
    public Model_MasterID id;
    @SerializedName("type")
    public String type;
    @SerializedName("name")
    public String name;
    @SerializedName("label")
    public String label;
    @SerializedName("customerId")
    public Model_MasterID customerId;
    @SerializedName("deviceProfileId")
    public Model_MasterID deviceProfileId;
    @SerializedName("firmwareId")
    public Model_MasterID firmwareId;
    @SerializedName("softwareId")
    public Model_MasterID softwareId;
    @SerializedName("tenantId")
    public Model_MasterID tenantId;
}
