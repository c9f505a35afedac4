/* Stand-in for Sunmi's printer service library (not served by any registry). This host has no
 * Sunmi printer service, so binding reports false and never connects. */
package com.sunmi.peripheral.printer;

import android.content.Context;

public class InnerPrinterManager {
    private static final InnerPrinterManager INSTANCE = new InnerPrinterManager();

    public static InnerPrinterManager getInstance() {
        return INSTANCE;
    }

    public boolean bindService(Context context, InnerPrinterCallback callback) {
        // The Sunmi library binds the printer service here.
        return false;
    }
}
