package com.dt.ejobman.utils;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/**
 * Applies an asset font (loaded through TypefaceCache) to a span of text, e.g. an action bar title.
 */
public class TypefaceSpan extends MetricAffectingSpan {
    private final Typeface mTypeface;

    public TypefaceSpan(Context ctx, String typefaceName) {
        mTypeface = TypefaceCache.get(ctx.getApplicationContext().getAssets(), typefaceName);
    }

    @Override
    public void updateMeasureState(TextPaint p) {
        apply(p);
    }

    @Override
    public void updateDrawState(TextPaint tp) {
        apply(tp);
    }

    private void apply(TextPaint paint) {
        paint.setTypeface(mTypeface);
        // Subpixel rendering keeps the custom font sharp.
        paint.setFlags(paint.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
    }
}
