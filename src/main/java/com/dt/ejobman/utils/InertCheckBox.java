package com.dt.ejobman.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.CheckBox;

/**
 * A CheckBox that only shows a state. It takes no touches, keys or focus, so a click anywhere on
 * its ListView row goes to the row (and the list's item click listener).
 */
public class InertCheckBox extends CheckBox {

    public InertCheckBox(Context context) {
        super(context);
        makeInert();
    }

    public InertCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        makeInert();
    }

    public InertCheckBox(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        makeInert();
    }

    private void makeInert() {
        setFocusable(false);
        setFocusableInTouchMode(false);
        setClickable(false);
        setLongClickable(false);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return false;
    }
}
