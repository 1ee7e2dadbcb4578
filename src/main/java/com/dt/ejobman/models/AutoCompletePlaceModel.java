/*
 * Pairs a place's description text with its place id.
 */
package com.dt.ejobman.models;

public class AutoCompletePlaceModel {
    public String placeDesc;
    public String place_id;


}
