/*
 * An AutoCompleteTextView with a search icon on the left and a clear drawable on the right.
 * Lifting a touch over the right drawable's area calls the clear listener, which by default
 * empties the text. It filters on any text length, empty included, and swallows filtering errors.
 * In the layout editor preview init is skipped, so no drawables or touch handling are set.
 */
package com.dt.ejobman.utils;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;

public class PlacesAutoComplete extends AutoCompleteTextView {

    /**
     * The clear button.
     */
    public Drawable imgClearButton = getResources().getDrawable(android.R.drawable.screen_background_light_transparent);
    /**
     * Field initializers run after the superclass constructor, so getResources is available here.
     */
    public Drawable searchIcon = getResources().getDrawable( android.R.drawable.ic_menu_search);

    /**
     * Set true on each clear; nothing here reads or resets it.
     */
    boolean justCleared = false;

    private OnClearListener defaultClearListener = new OnClearListener() {

        @Override
        public void onClear() {
            setText("");
        }
    };

    public interface OnClearListener {
        /**
         * Called when the clear button is clicked.
         */
        void onClear();
    }

    /**
     * The on clear listener.
     */
    private OnClearListener onClearListener = defaultClearListener;




    public PlacesAutoComplete(Context context) {
        super(context);
        if (isInEditMode()) {
        }else {
            init();
        }
    }

    public PlacesAutoComplete(Context arg0, AttributeSet arg1) {
        super(arg0, arg1);
        if (isInEditMode()) {

        }else {
            init();
        }
    }

    public PlacesAutoComplete(Context arg0, AttributeSet arg1, int arg2) {
        super(arg0, arg1, arg2);
        if (isInEditMode()) {

        }else {
            init();
        }
    }

    void init() {
        // Set the right drawables
        setCompoundDrawablesWithIntrinsicBounds(searchIcon, null, imgClearButton, null);

        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // clear the text when the touch is released over the clear button
                    if (getCompoundDrawables()[2] != null) {
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            // The hit area is the drawable's width just inside the right padding:
                            // with width 400, padding 16 and a 48-pixel drawable, touches at x
                            // above 336 clear.
                            if (event.getX() > getWidth() - getPaddingRight()
                                    - imgClearButton.getIntrinsicWidth()) {
                                onClearListener.onClear();
                                justCleared = true;
                            }
                        }
                    }
                // Returning false lets the view's own touch handling, such as cursor placement,
                // still run.
                return false;
            }
        });
    }

    /**
     * Only stores the drawable; it appears after showClearButton.
     */
    public void setImgClearButton(Drawable imgClearButton){
        this.imgClearButton = imgClearButton;
    }

    public void setOnClearListener(OnClearListener clearListener) {
        this.onClearListener = clearListener;
    }

    /**
     * setCompoundDrawables reuses the bounds searchIcon got in init; with the right slot null,
     * touches no longer clear.
     */
    public void hideClearButton() {
        this.setCompoundDrawables(searchIcon, null, null, null);
    }

    public void showClearButton() {
        this.setCompoundDrawablesWithIntrinsicBounds(searchIcon, null, imgClearButton, null);
    }

    @Override
    protected void performFiltering(CharSequence text, int keyCode) {
        try { // filtering errors are ignored

            super.performFiltering(text, keyCode);

        } catch (Exception ex) {

        }
    }

    @Override
    public boolean enoughToFilter() {
        return true;
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        if (isInEditMode()) {
        }
    }

}
