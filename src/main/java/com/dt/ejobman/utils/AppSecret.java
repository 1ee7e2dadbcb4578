/*
 * Turns long presses on an image into a hidden unlock: a static counter counts presses, from the
 * sixth press a toast counts down, and from the eleventh press on each press toasts App.base_url
 * and switches on GenUtils logging.
 */
package com.dt.ejobman.utils;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.dt.ejobman.App;

public class AppSecret {
    private static int UNLOCK_THRESHOLD = 10;
    private static int INFORMATION_THRESHOLD = 5;
    /**
     * Static, so one count is shared by every view passed to setUpWith and lasts for the life of
     * the process.
     */
    private static int keyCount = 0;

    public static void setUpWith(ImageView view, final Context context) {
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                try {
                    if (keyCount >= UNLOCK_THRESHOLD) {
                        App.Toast(context, "URL : " + App.base_url);
                        GenUtils.shouldLog = true;
                    } else if (keyCount >= INFORMATION_THRESHOLD) {
                        App.Toast(context, "You are about to unlock.still " + (UNLOCK_THRESHOLD - keyCount) + " hit expected");
                        keyCount += 1;
                    } else {
                        keyCount += 1;
                    }
                } catch (Exception e) {
                    GenUtils.Log("App secret", e.getMessage());
                }

                return false;
            }
        });
    }
}
