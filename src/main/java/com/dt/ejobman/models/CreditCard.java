/*
 * Holds a saved card plus the display values a card list needs. A PublicCreditCardUno of -1 marks
 * a placeholder entry, which shows the raw text, an add icon, a blank bitmap and no radio button.
 */
package com.dt.ejobman.models;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

import com.dt.ejobman.R;

public class CreditCard {
    public int PublicCreditCardUno;
    public int UserUno;
    public String CreditCardNo;
    public String CreditCardExpiryDate;
    public String NameOnCard;

    public CreditCard(int _uno, String CardNo) {
        CreditCardNo = CardNo;
        PublicCreditCardUno = _uno;
    }

    public CreditCard() {
    }

    public String getStarredCreditCardNo() {
        String starredCardNo = "";
        try {
            if (this.PublicCreditCardUno == -1)
                starredCardNo = this.CreditCardNo;
            else {
                // Example: 1234567812345678 gives twelve stars then 5678. A number of four or
                // fewer characters comes back unchanged, because the loop runs zero times. A null
                // number throws, and the catch returns null.
                String remLast4 = (this.CreditCardNo.length() > 4) ? this.CreditCardNo.substring(this.CreditCardNo.length() - 4) : CreditCardNo;
                for (int i = 0; i < (this.CreditCardNo.length() - 4); i++)
                    starredCardNo += "*";
                starredCardNo += remLast4;
            }
        } catch (Exception ex) {
            return null;
        }
        return starredCardNo;
    }

    public int getIcon() {
        if (this.PublicCreditCardUno == -1)
            return R.drawable.ic_action_add;
        else return 0;
    }

    /**
     * Wraps the number in a card.io CreditCard so that its card type can supply the brand image in
     * getBitmap.
     */
    public io.card.payment.CreditCard getCreditCardType(Context ctx) {
        io.card.payment.CreditCard type = new io.card.payment.CreditCard();
        type.cardNumber = this.CreditCardNo;
        return type;
    }

    public Bitmap getBitmap(Context ctx) {
        if (this.PublicCreditCardUno == -1)
            return Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        else {
            return getCreditCardType(ctx).getCardType().imageBitmap(ctx);
        }
    }

    public int getRadiBtnVis(int Uno) {
        if (this.PublicCreditCardUno == -1)
            return View.GONE;
        else return View.VISIBLE;
    }

    /**
     * Visible only for the card whose Uno matches the given one, and never for the placeholder.
     */
    public int getVis(int Uno) {
        if (this.PublicCreditCardUno != -1 && this.PublicCreditCardUno == Uno)
            return View.VISIBLE;
        else return View.GONE;
    }

}
