/*
 * Carries a booking's tracking details: order numbers, the driver's name, mobile and image, the
 * vehicle registration and a position. It is either parsed from a pipe-separated push string or
 * moved between components as a Parcelable. writeToParcel and readFromParcel handle the fields in
 * the same order. CREATOR rebuilds objects through the Parcel constructor.
 */
package com.dt.ejobman.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.dt.ejobman.utils.GConvert;
import com.dt.ejobman.utils.Parsing;

public class BookingPushData implements Parcelable {
    private static final String TAG = BookingPushData.class.getSimpleName();
    public long orderUno;
    public long orderId;
    public String DriverName;
    public String DriverMob;
    public String DriverImage;
    public String VehicleRegNo;
    public double Latitude;
    public double Longitude;

    public BookingPushData(Parcel in) {
        readFromParcel(in);
    }

    /**
     * Leaves every field at its default.
     */
    public BookingPushData() {
    }

    public BookingPushData(String data) {
        // pipe-separated push data; index 6 is skipped, latitude and longitude are at 7 and 8
        try {
            // Example: a split of 12|34|A|B|C|D|x|1.5|2.5 gives orderUno from 12, orderId from 34,
            // the driver fields A, B and C, VehicleRegNo D, and Latitude and Longitude from 1.5
            // and 2.5. With fewer pieces the indexing throws, the catch prints it, and the fields
            // not yet set keep their defaults.
            String[] pushDataArr = Parsing.split(data, '|');

            orderUno = GConvert.ToInt64(pushDataArr[0]);
            orderId = GConvert.ToInt64(pushDataArr[1]);
            DriverName = pushDataArr[2];
            DriverMob = pushDataArr[3];
            DriverImage = pushDataArr[4];
            VehicleRegNo = pushDataArr[5];
            Latitude = GConvert.ToDouble(pushDataArr[7]);
            Longitude = GConvert.ToDouble(pushDataArr[8]);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static final Creator CREATOR = new Creator() {
        public BookingPushData createFromParcel(Parcel in) {
            return new BookingPushData(in);
        }

        public BookingPushData[] newArray(int size) {
            return new BookingPushData[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.orderUno);
        dest.writeLong(this.orderId);
        dest.writeString(this.DriverName);
        dest.writeString(this.DriverMob);
        dest.writeString(this.DriverImage);
        dest.writeString(this.VehicleRegNo);
        dest.writeDouble(this.Latitude);
        dest.writeDouble(this.Longitude);
    }

    private void readFromParcel(Parcel in) {


        this.orderUno = in.readLong();
        this.orderId = in.readLong();
        this.DriverName = in.readString();
        this.DriverMob = in.readString();
        this.DriverImage = in.readString();
        this.VehicleRegNo = in.readString();
        this.Latitude = in.readDouble();
        this.Longitude = in.readDouble();

    }
}
