/*
 * Wraps a single landmark text as a model object.
 */
package com.dt.ejobman.models;

public class LandMark {
    public String landMark;
}
