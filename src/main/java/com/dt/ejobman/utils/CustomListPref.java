/*
 * A ListPreference whose row is restyled each time it is bound: the title in holo_purple_dark and
 * the summary in holo_blue_dark, both bold in the font named by app_font and fetched through
 * TypefaceCache.
 */
package com.dt.ejobman.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.dt.ejobman.R;

public class CustomListPref extends ListPreference {


	/**
	 * CustomListPref constructor which has two params
	 * @param context
	 * @param attrs
	 */
	public CustomListPref(Context context, AttributeSet attrs) {
		super(context, attrs);
		ctx = context;
	}
	    /**
	     * Set by both constructors because onBindView reads colors, assets and the font name
	     * through it.
	     */
	    Context ctx;
	  public CustomListPref(Context context) {
	        super(context);
	        ctx = context;
	        

	    }
        
  
	  @Override
	    protected void onBindView(View view) {
	        // super runs first; it fills the title and summary, and only then are their colors and
	        // typefaces overridden.
	        super.onBindView(view);
	        //get TextView for PreferenceTitle
	        TextView textView = (TextView) view.findViewById(android.R.id.title);
	        textView.setTextColor(ctx.getResources().getColor(R.color.holo_purple_dark));
	        //set Custom Font to textView
	        textView.setTypeface(TypefaceCache.get(ctx.getAssets(),ctx.getResources().getString(R.string.app_font)),Typeface.BOLD);
	        //The same for PreferenceSummary
	        TextView mtextView = (TextView) view.findViewById(android.R.id.summary);
	        mtextView.setTextColor(ctx.getResources().getColor(R.color.holo_blue_dark));
	        mtextView.setTypeface(TypefaceCache.get(ctx.getAssets(),ctx.getResources().getString(R.string.app_font)),Typeface.BOLD);
	    }

}
