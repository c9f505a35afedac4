/* Stand-in for com.serenegiant.utils.UIThreadHelper (not served by any registry): runs a task on
 * the main thread, at once when already on it. */
package com.serenegiant.utils;

import android.os.Handler;
import android.os.Looper;

public class UIThreadHelper {
    private static final Handler HANDLER = new Handler(Looper.getMainLooper());

    public static void runOnUiThread(Runnable task) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            HANDLER.post(task);
        }
    }
}
