/*
 * An upcoming booking's ids, pickup point and time, landmarks, vehicle registration and driver
 * contact.
 */
package com.dt.ejobman.models;

public class UpcomingBookingData {
    public long OrderUno;
    public long OrderId;
    public double PickupLatitude;
    public double PickupLongitude;
    public String PickUpTime;
    public String PickUpLandMark;
    public String DropOffLandMark;
    public String RegistrationNo;
    public String DriverName;
    public String DriverMobileNo;
}
