package com.dt.ejobman.utils;

import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.util.Log;

import java.util.Hashtable;

/**
 * Loads each asset font once; Typeface.createFromAsset is costly and leaks on some versions when
 * called repeatedly.
 */
public class TypefaceCache {
    private static final String TAG = TypefaceCache.class.getSimpleName();
    private static final Hashtable<String, Typeface> mCache = new Hashtable<String, Typeface>();

    /**
     * Returns the font at the asset path name, or Typeface.DEFAULT when it cannot be loaded (a
     * failure is not cached, so a later call tries again).
     */
    public static Typeface get(AssetManager assets, String name) {
        synchronized (mCache) {
            Typeface typeface = mCache.get(name);
            if (typeface == null) {
                try {
                    typeface = Typeface.createFromAsset(assets, name);
                    mCache.put(name, typeface);
                } catch (Exception e) {
                    Log.e(TAG, "Could not load font " + name + ": " + e.getMessage());
                    return Typeface.DEFAULT;
                }
            }
            return typeface;
        }
    }
}
