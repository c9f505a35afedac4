/*
 * Gives the USB printer package its own subclass of AsyncEscPosPrint, adding no behaviour and
 * passing the context and optional finish callback straight to the superclass.
 */
package za.co.melsania.genesissystems.control.printers.usb;

import android.content.Context;

import za.co.melsania.genesissystems.control.printers.AsyncEscPosPrint;

public class AsyncUsbEscPosPrint extends AsyncEscPosPrint {

    public AsyncUsbEscPosPrint(Context c) {
        super(c);
    }

    public AsyncUsbEscPosPrint(Context c, OnPrintFinished callback) {
        super(c, callback);
    }

}
