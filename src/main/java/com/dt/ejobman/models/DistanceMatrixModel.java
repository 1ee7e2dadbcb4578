/*
 * Holds a distance-matrix response's address lists and status; a Row groups Element entries, and
 * Element declares no fields.
 */
package com.dt.ejobman.models;

import java.util.List;

public class DistanceMatrixModel {
    public String[] destination_addresses;
    public String[] origin_addresses;
    public String status;

    public class Row {
        public List<Element> elements;
    }

    public class Element {
    }
}
