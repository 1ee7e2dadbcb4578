/*
 * A vehicle's live position, order status and availability flags.
 */
package com.dt.ejobman.models;

public class VehicleLiveLocationData {
    public boolean DataAvailable;
    public boolean ShowInBookingMonitor;
    public int DeviceOrderStatusUno;
    public String DeviceOrderStatusName;
    public double Latitude;
    public double Longitude;
}
