/*
 * A user's saved favourite location, with its owner, company, location number, names and
 * coordinates.
 */
package com.dt.ejobman.models;

public class PublicFavouriteLocationData {
    public int FavouriteLocationUno;
    public int PublicUserUno;
    public int CompanyUno;
    public int LocationNumber;
    public String FavouriteLocationName;
    public double Latitude;
    public double Longitude;
    public String LocationName;
}
