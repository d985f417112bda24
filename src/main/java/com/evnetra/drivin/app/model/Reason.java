/*
 * Holds one reason record, which Jackson binds from JSON and Android passes between components as
 * a Parcel or as a serialized object. The Parcel constructor and writeToParcel share one field
 * order, beginning with id, description and the custom field list. Two getters never return null:
 * the description becomes an empty string and the supplier id list becomes a new empty list.
 */
package com.evnetra.drivin.app.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Unknown JSON keys are skipped instead of failing deserialization.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Reason implements Parcelable, Serializable {
    /**
     * Bound to the JSON key supplier_id, singular, through the accessors at the end of the class.
     */
    private ArrayList<Integer> supplier_ids;
    private int mId;
    private String mDescription;
    private ArrayList<CustomField> custom_fields;
    private boolean signature;
    private int order_type_id;
    private int order_status_id;

    public Reason() {
    }

    public Reason(Parcel in) {
        mId = in.readInt();
        mDescription = in.readString();
        // readArrayList needs CustomField's class loader to rebuild each element of the list.
        custom_fields = in.readArrayList(CustomField.class.getClassLoader());
        signature = in.readByte() != 0;
        order_type_id = in.readInt();
        order_status_id = in.readInt();
    }

    public static final Creator<Reason> CREATOR = new Creator<Reason>() {
        @Override
        public Reason createFromParcel(Parcel in) {
            return new Reason(in);
        }

        @Override
        public Reason[] newArray(int size) {
            return new Reason[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mId);
        dest.writeString(mDescription);
        // writeList stores each element together with its type, which readArrayList later uses to
        // rebuild it.
        dest.writeList(custom_fields);
        dest.writeInt(signature ? 1 : 0);
        dest.writeInt(order_type_id);
        dest.writeInt(order_status_id);

    }

    private Integer getIntegerNullableValue(int value) {
        return value == -1 ? null : value;
    }

    /**
     * @return The id
     */
    @JsonProperty("id")
    public int getId() {
        return mId;
    }

    /**
     * @param id The id
     */
    @JsonProperty("id")
    public void setId(int id) {
        this.mId = id;
    }

    /**
     * @return The description
     */
    @JsonProperty("description")
    public String getDescription() {
        // Null becomes an empty string, so callers can display or compare the description without
        // a null check.
        return mDescription == null ? "" : mDescription;
    }

    /**
     * @param description The description
     */
    @JsonProperty("description")
    public void setDescription(String description) {
        mDescription = description;
    }

    public ArrayList<CustomField> getCustom_fields() {
        // Returns the stored list itself, which may be null; changes made through it alter this
        // Reason.
        return custom_fields;
    }

    public void setCustom_fields(ArrayList<CustomField> custom_fields) {
        this.custom_fields = custom_fields;
    }

    public boolean isSignature() {
        return signature;
    }

    public void setSignature(boolean signature) {
        this.signature = signature;
    }

    public int getOrder_type_id() {
        return order_type_id;
    }

    public void setOrder_type_id(int order_type_id) {
        this.order_type_id = order_type_id;
    }

    public int getOrder_status_id() {
        return order_status_id;
    }

    public void setOrder_status_id(int order_status_id) {
        this.order_status_id = order_status_id;
    }
    /*********************** supplier ids ****************************/

    @JsonProperty("supplier_id")
    public ArrayList<Integer> getSupplier_ids() {
        // For a null field, each call returns a new empty list, so adding ids to that list stores
        // nothing here; use setSupplier_ids to attach a list.
        return supplier_ids == null ? new ArrayList<Integer>() : supplier_ids;
    }

    @JsonProperty("supplier_id")
    public void setSupplier_ids(ArrayList<Integer> supplier_ids) {
        this.supplier_ids = supplier_ids;
    }
}
