/*
 * An order type with zone rules, default minutes and a device order type id.
 */
package com.dt.ejobman.models;

import android.view.View;

public class OrderType {
    public int OrderTypeUno;
    public String OrderTypeName;
    public boolean IsZone;
    public boolean SameZoneAllowed;
    public int DefaultMinutes;
    public int DeviceOrderTypeUno;

    public OrderType(int uno, String name) {
        this.OrderTypeName = name;
        this.OrderTypeUno = uno;
    }

    public OrderType() {
    }

    /**
     * Uno -1 marks an entry built from a name alone.
     */
    public OrderType(String orderTypeName) {
        this.OrderTypeName = orderTypeName;
        this.OrderTypeUno = -1;
    }

    /**
     * Returns View.VISIBLE only for the entry whose OrderTypeUno equals uno, and View.GONE for
     * every other entry.
     */
    public int isVis(int uno) {
        if (this.OrderTypeUno == uno)
            return View.VISIBLE;
        else return View.GONE;
    }
}
