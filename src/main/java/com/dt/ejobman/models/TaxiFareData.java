/*
 * Taxi fare parameters: starting fare, initial distance, per-km increment and minimum.
 */
package com.dt.ejobman.models;

public class TaxiFareData {
    public double StartingFare;
    public int InitialDistanceInKm;
    public double IncrementFarePerKM;
    public double MinimumAmount;
}
