/*
 * A free vehicle's id and coordinates that can travel in a Parcel. writeToParcel writes
 * VehicleUno, Latitude and Longitude, and readFromParcel reads them back in that same order.
 * CREATOR builds objects through the Parcel constructor.
 */
package com.dt.ejobman.models;

import android.os.Parcel;
import android.os.Parcelable;

public class PublicFreeVehicleData implements Parcelable {
    private static final String TAG = PublicFreeVehicleData.class.getSimpleName();
    public int VehicleUno;
    public double Latitude;
    public double Longitude;

    public PublicFreeVehicleData(Parcel in) {
        readFromParcel(in);
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public PublicFreeVehicleData createFromParcel(Parcel in) {
            return new PublicFreeVehicleData(in);
        }

        public PublicFreeVehicleData[] newArray(int size) {
            return new PublicFreeVehicleData[size];
        }
    };

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.VehicleUno);
        dest.writeDouble(this.Latitude);
        dest.writeDouble(this.Longitude);
    }

    private void readFromParcel(Parcel in) {

        // The reading order must mirror writeToParcel; swapping any two reads would mix up the
        // values.
        this.VehicleUno = in.readInt();
        this.Latitude = in.readDouble();
        this.Longitude = in.readDouble();

    }
}
