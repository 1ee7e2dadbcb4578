package com.dt.ejobman.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.dt.ejobman.R;

/**
 * A TextView drawn in the app font (string app_font). The style set in XML (bold, italic) is kept.
 */
public class TypeFacedTextView extends TextView {

    public TypeFacedTextView(Context context) {
        super(context);
        setAppFont(context);
    }

    public TypeFacedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setAppFont(context);
    }

    public TypeFacedTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setAppFont(context);
    }

    private void setAppFont(Context context) {
        // The layout editor cannot load asset fonts.
        if (isInEditMode())
            return;
        Typeface current = getTypeface();
        int style = current != null ? current.getStyle() : Typeface.NORMAL;
        setTypeface(TypefaceCache.get(context.getAssets(), context.getString(R.string.app_font)), style);
    }
}
