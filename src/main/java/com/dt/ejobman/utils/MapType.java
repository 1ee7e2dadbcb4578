/*
 * Two constants, PICKUP and DROPOFF, with no fields or methods.
 */
package com.dt.ejobman.utils;

public enum MapType {

    PICKUP,DROPOFF

}
