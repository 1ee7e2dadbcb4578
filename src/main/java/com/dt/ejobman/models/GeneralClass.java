/*
 * Generic holder for two strings and one int value.
 */
package com.dt.ejobman.models;

public class GeneralClass {
    public String data1;
    public String data2;
    public int value;


}
