package com.dt.ejobman.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.preference.EditTextPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.dt.ejobman.R;

/**
 * Text preference whose title and summary use the app font, in bold, and fixed colors. The context
 * is kept for resource lookups at bind time.
 */
public class CustomEditPref extends EditTextPreference {
	    Context ctx;
		
	/**
	 * CustomEditPref constructor which has two params
	 * @param context
	 * @param attrs
	 */
	public CustomEditPref(Context context, AttributeSet attrs) {
		super(context, attrs);
		ctx = context;
	}
	
	  public CustomEditPref(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        ctx = context;
        
        
    }
	  public CustomEditPref(Context context) {
	        super(context);
	        ctx = context;
	        
	    }

	  /**
	   * Runs each time the row is bound. super comes first so the title and summary views exist
	   * and hold their text.
	   */
	  @Override
	    protected void onBindView(View view) {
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
