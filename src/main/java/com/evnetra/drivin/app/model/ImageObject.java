/*
 * Records where a visit photo is stored and which address scenario, scenario and order it belongs
 * to, and carries that record between screens as a Parcelable. The values are set only by the
 * constructors and read through getters, so an instance does not change once built. The Parcel
 * constructor reads the two strings and three ints in the order writeToParcel writes them.
 */
package com.evnetra.drivin.app.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A photo taken on a visit. Order photos carry 0 as address_scenario_id, and address photos carry
 * 0 as order_id.
 */
public class ImageObject implements Parcelable {
    private String filePath;
    private String fileName;
    private int address_scenario_id;
    private int scenario_id;
    private int order_id;

    /**
     * The ids come in the order address scenario, scenario, order. Since all three are int,
     * swapping two of them still compiles but files the photo under the wrong id.
     */
    public ImageObject(String filePath, String fileName, int address_scenario_id, int scenario_id, int order_id) {
        this.filePath = filePath;
        this.fileName = fileName;
        this.address_scenario_id = address_scenario_id;
        this.scenario_id = scenario_id;
        this.order_id = order_id;
    }

    protected ImageObject(Parcel in) {
        // The paths come first, then the three ids, matching writeToParcel.
        filePath = in.readString();
        fileName = in.readString();
        address_scenario_id = in.readInt();
        scenario_id = in.readInt();
        order_id = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(filePath);
        dest.writeString(fileName);
        dest.writeInt(address_scenario_id);
        dest.writeInt(scenario_id);
        dest.writeInt(order_id);
    }

    @Override
    public int describeContents() {
        // 0, because no field holds a file descriptor.
        return 0;
    }

    /**
     * Android looks up this static field to rebuild an ImageObject, or an array of them, from a
     * Parcel.
     */
    public static final Creator<ImageObject> CREATOR = new Creator<ImageObject>() {
        @Override
        public ImageObject createFromParcel(Parcel in) {
            return new ImageObject(in);
        }

        @Override
        public ImageObject[] newArray(int size) {
            return new ImageObject[size];
        }
    };

    public String getFilePath() {
        return filePath;
    }

    public String getFileName() {
        return fileName;
    }

    public int getAddress_scenario_id() {
        return address_scenario_id;
    }

    public int getScenario_id() {
        return scenario_id;
    }

    public int getOrder_id() {
        return order_id;
    }
}
