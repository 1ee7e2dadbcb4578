package com.dt.ejobman.utils;

import android.content.Context;

import com.dt.ejobman.App;
import com.dt.ejobman.R;

/**
 * Common reaction to a failed service request.
 */
public class TransportManager {

    /**
     * Toasts error_conn. A null context (a fragment already detached) shows nothing.
     */
    public static void onError(Context ctx) {
        if (ctx == null)
            return;
        App.Toast(ctx, ctx.getString(R.string.error_conn));
    }
}
