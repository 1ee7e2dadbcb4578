/*
 * A PreferenceCategory header whose title is set to holo_blue_dark and bold in the app_font
 * typeface on every bind; unlike the list and edit rows, no summary is styled.
 */
package com.dt.ejobman.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.preference.PreferenceCategory;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.dt.ejobman.R;

public class CustomPrefCat extends PreferenceCategory {


	/**
	 * CustomPrefCat constructor which has two params
	 * @param context
	 * @param attrs
	 */
	public CustomPrefCat(Context context, AttributeSet attrs) {
		super(context, attrs);
		ctx = context;
	}
	

	    /**
	     * Set by all three constructors; onBindView reads resources and assets through it.
	     */
	    Context ctx;
	  public CustomPrefCat(Context context) {
	        super(context);
	        ctx = context;
	      
	    }
	  public CustomPrefCat(Context context, AttributeSet attrs, int defStyle) {
	        super(context, attrs, defStyle);
	        ctx = context;
	        
	    }
	
	
	@Override
    protected void onBindView(View view) {
        // The base bind must run first so the title view holds its text before it is restyled.
        super.onBindView(view);
        //get TextView for PreferenceTitle
        TextView textView = (TextView) view.findViewById(android.R.id.title);
        textView.setTextColor(ctx.getResources().getColor(R.color.holo_blue_dark));
        textView.setTypeface(TypefaceCache.get(ctx.getAssets(),ctx.getString(R.string.app_font)),Typeface.BOLD);
        
    }
	
}
