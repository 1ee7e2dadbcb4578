/*
 * A vehicle group with name and passenger count; isVis shows a view only for the matching Uno.
 */
package com.dt.ejobman.models;

import android.view.View;

public class VehicleGroup {
    public int VehicleGroupUno;
    public String VehicleGroupName;
    public int NoOfPassengers;

    public int isVis(int uno) {
        if (this.VehicleGroupUno == uno)
            return View.VISIBLE;
        else return View.GONE;
    }
}
