/*
 * Represents a load with its status, its items and local change tracking, mapped to JSON by
 * Jackson. Several getters replace a null field with a default, so those defaults also appear in
 * the serialized JSON. A null status becomes PENDING_STATUS, editable becomes false, the item list
 * becomes empty and the datetime becomes the current UTC time. The hasChanges flag is excluded
 * from JSON and exists only in memory.
 */
package com.evnetra.drivin.app.model;

import android.text.format.DateFormat;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Load {
    /**
     * The status codes run 1 to 4, then 6 and 7. No constant is declared for 5.
     */
    public static final int PENDING_STATUS = 1;
    public static final int APPROVED_STATUS = 2;
    public static final int PARTIAL_STATUS = 3;
    public static final int REJECTED_STATUS = 4;
    public static final int LOADED_STATUS = 6;
    public static final int MISSING_STATUS = 7;

    private String mDatetime;
    private Integer mId;
    private String mTitle;
    private String mDescription;
    private Integer mQuantity;
    private Integer mStatusId;
    private Boolean mEditable;
    private ArrayList<LoadItem> loadItems;
    private Boolean mHasChanges;
    private long scanned_at;

    public Load() {
    }

    @JsonProperty("datetime")
    public String getDatetime() {
        // With no stored datetime, this formats the current time from a UTC Calendar on every
        // call. Two calls can therefore return different values, and the generated value is not
        // saved into mDatetime.
        return mDatetime == null ? DateFormat.format("dd-MM-yyyyTHH:mm:ss", Calendar.getInstance(TimeZone.getTimeZone("UTC"))).toString() : mDatetime;
    }

    @JsonProperty("datetime")
    public void setDatetime(String datetime) {
        mDatetime = datetime;
    }

    @JsonProperty("id")
    public Integer getId() {
        return mId;
    }

    @JsonProperty("id")
    public void setId(Integer id) {
        mId = id;
    }

    @JsonProperty("title")
    public String getTitle() {
        return mTitle;
    }

    @JsonProperty("title")
    public void setTitle(String title) {
        mTitle = title;
    }

    @JsonProperty("description")
    public String getDescription() {
        return mDescription;
    }

    @JsonProperty("description")
    public void setDescription(String description) {
        mDescription = description;
    }

    @JsonProperty("quantity")
    public Integer getQuantity() {
        return mQuantity;
    }

    @JsonProperty("quantity")
    public void setQuantity(Integer quantity) {
        mQuantity = quantity;
    }

    @JsonProperty("status_id")
    public Integer getStatusId() {
        // A null status reads as PENDING_STATUS. For example, a load parsed without status_id
        // reports 1, and that 1 is also what gets serialized.
        return mStatusId != null ? mStatusId : PENDING_STATUS;
    }

    @JsonProperty("status_id")
    public void setStatusId(Integer status_id) {
        this.mStatusId = status_id;
    }

    @JsonProperty("editable")
    public void setEditable(Boolean editable) {
        this.mEditable = editable;
    }

    @JsonProperty("editable")
    public Boolean getEditable() {
        // A missing editable value is treated as false.
        return mEditable == null ? false : mEditable;
    }


    @JsonProperty("items")
    public ArrayList<LoadItem> getLoadItems() {
        // The fallback empty list is a new object that is not stored in the field. Items added to
        // it are lost while loadItems is null, so call setLoadItems to attach a list.
        return loadItems == null ? new ArrayList<LoadItem>() : loadItems;
    }

    @JsonProperty("items")
    public void setLoadItems(ArrayList<LoadItem> loadItems) {
        this.loadItems = loadItems;
    }

    @JsonIgnore
    public void setHasChanges(Boolean hasChanges) {
        this.mHasChanges = hasChanges;
    }

    @JsonIgnore
    public Boolean getHasChanges() {
        return mHasChanges == null ? false : mHasChanges;
    }

    /**
     * Without an annotation, Jackson binds this to the key "scanned_at" through the getter and
     * setter names. The value is 0 when unset.
     */
    public long getScanned_at() {
        return scanned_at;
    }

    public void setScanned_at(long scanned_at) {
        this.scanned_at = scanned_at;
    }
}
