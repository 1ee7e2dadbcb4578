/*
 * Links a public user to the chosen order, payment and vehicle-group Uno ids.
 */
package com.dt.ejobman.models;

public class PublicUserSettingsData {
    public int PublicUserUno;
    public int OrderTypeUno;
    public int PaymentTypeUno;
    public int VehicleGroupUno;
}
