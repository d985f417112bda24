/*
 * Pairs the path of a local image file with the id of the scenario address it belongs to, plus an
 * upload id that starts at 0 until it is set. It can travel through a Parcel or by Java
 * serialization. The Parcel constructor reads filePath, idAddressScenario and AwsUploadId in the
 * same order that writeToParcel writes them.
 */
package com.evnetra.drivin.app.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class ImageAWSDrivin implements Parcelable, Serializable {

    private String filePath;
    private int idAddressScenario;
    private int AwsUploadId;

    /**
     * AwsUploadId is not a constructor argument. It stays 0 until setAwsUploadId is called.
     */
    public ImageAWSDrivin(String filePath, int idAddressScenario) {
        this.filePath = filePath;
        this.idAddressScenario = idAddressScenario;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public int getIdAddressScenario() {
        return idAddressScenario;
    }

    public void setIdAddressScenario(int idAddressScenario) {
        this.idAddressScenario = idAddressScenario;
    }

    public int getAwsUploadId() {
        return AwsUploadId;
    }

    public void setAwsUploadId(int awsUploadId) {
        AwsUploadId = awsUploadId;
    }

    //region Parcelabe
    protected ImageAWSDrivin(Parcel in) {
        filePath = in.readString();
        idAddressScenario = in.readInt();
        AwsUploadId = in.readInt();
    }

    public static final Creator<ImageAWSDrivin> CREATOR = new Creator<ImageAWSDrivin>() {
        @Override
        public ImageAWSDrivin createFromParcel(Parcel in) {
            return new ImageAWSDrivin(in);
        }

        @Override
        public ImageAWSDrivin[] newArray(int size) {
            return new ImageAWSDrivin[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(filePath);
        dest.writeInt(idAddressScenario);
        dest.writeInt(AwsUploadId);
    }
    //endregion
}
