/*
 * Hourly chauffeur fares: an initial amount and an increment.
 */
package com.dt.ejobman.models;

public class ChauffuerFareData  {
    public double IncrementFareInHour;
    public double InitialFareInHour;
}
