/*
 * A payment type with subtype, customer and card-prefix fields; isVis shows a view only for the
 * matching Uno.
 */
package com.dt.ejobman.models;

import android.view.View;

public class PaymentType {
    public int PaymentTypeUno;
    public String PaymentTypeName;
    public int PaymentSubTypeUno;
    public int CustomerUno;
    public String ValidateCardNo;
    public String CardStartNo;

    public int isVis(int uno) {
        if (this.PaymentTypeUno == uno)
            return View.VISIBLE;
        else return View.GONE;
    }
}
