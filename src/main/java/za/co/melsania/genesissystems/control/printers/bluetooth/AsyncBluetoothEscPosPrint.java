/*
 * The Bluetooth form of AsyncEscPosPrint; it is executed with an AsyncEscPosPrinter whose
 * connection is a BluetoothConnection.
 */
package za.co.melsania.genesissystems.control.printers.bluetooth;

import android.content.Context;

import za.co.melsania.genesissystems.control.printers.AsyncEscPosPrint;

/**
 * Async print through a BluetoothConnection. Like its USB sibling it adds no behaviour of its
 * own: the constructor passes straight through to AsyncEscPosPrint.
 */
public class AsyncBluetoothEscPosPrint extends AsyncEscPosPrint {

    /**
     * The callback may be null, in which case the outcome is only logged.
     */
    public AsyncBluetoothEscPosPrint(Context context, OnPrintFinished onPrintFinished) {
        super(context, onPrintFinished);
    }

}
