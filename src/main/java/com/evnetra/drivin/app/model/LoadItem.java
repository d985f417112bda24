/*
 * Models one item of a load, read from and written to JSON by Jackson. The explicit @JsonProperty
 * keys override the unusual getm/setm method names. The status constants reuse the values 1, 6 and
 * 7 from Load's statuses, and getItem_status_id reports PENDING_STATUS when no status was given.
 */
package com.evnetra.drivin.app.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class LoadItem {
    public static final int PENDING_STATUS=1;
    public static final int LOADED_STATUS = 6;
    public static final int MISSING_STATUS = 7;

    private int id;
    private int mUnits;
    /**
     * mLoadedUnits and item_status_id are wrappers so they can be null when absent. mUnits is a
     * primitive and defaults to 0.
     */
    private Integer mLoadedUnits;
    private Integer item_status_id;
    private String mDescription;
    private String mLoadedAt;
    private String mCode;

    public LoadItem() {
    }

    @JsonProperty("id")
    public int getId() {
        return id;
    }

    @JsonProperty("id")
    public void setId(int id) {
        this.id = id;
    }

    /**
     * The annotation fixes the JSON key as "units". Without it, the getm prefix would yield a
     * different property name.
     */
    @JsonProperty("units")
    public int getmUnits() {
        return mUnits;
    }

    @JsonProperty("units")
    public void setmUnits(int mUnits) {
        this.mUnits = mUnits;
    }

    @JsonProperty("code")
    public String getmCode() {
        return mCode;
    }

    @JsonProperty("code")
    public void setmCode(String mCode) {
        this.mCode = mCode;
    }

    @JsonProperty("loaded_units")
    public Integer getmLoadedUnits() {
        return mLoadedUnits;
    }

    @JsonProperty("loaded_units")
    public void setmLoadedUnits(Integer mLoadedUnits) {
        this.mLoadedUnits = mLoadedUnits;
    }

    @JsonProperty("loaded_at")
    public String getmLoadedAt() {
        return mLoadedAt;
    }

    @JsonProperty("loaded_at")
    public void setmLoadedAt(String mLoadedAt) {
        this.mLoadedAt = mLoadedAt;
    }

    @JsonProperty("description")
    public String getmDescription() {
        return mDescription;
    }

    @JsonProperty("description")
    public void setmDescription(String mDescription) {
        this.mDescription = mDescription;
    }

    /**
     * With no annotation, the JSON key comes from the getter and setter name "item_status_id". A
     * null status reads as PENDING_STATUS, so an item without one reports 1 and is serialized as
     * 1.
     */
    public Integer getItem_status_id() {
        return item_status_id != null ? item_status_id : PENDING_STATUS;
    }

    public void setItem_status_id(Integer status_id) {
        this.item_status_id = status_id;
    }
}
