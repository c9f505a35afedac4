/* Stand-in for Sunmi's PrinterX SDK (not served by any registry). This host is no Sunmi device:
 * getInstance() finds no printer SDK and answers null. */
package com.sunmi.printerx;

import android.content.Context;

import com.sunmi.printerx.api.PrintResult;

import java.util.List;

public class PrinterSdk {

    public interface PrinterListen {
        void onDefPrinter(Printer printer);

        void onPrinters(List<Printer> printers);
    }

    public interface Printer {
        CommandApi commandApi() throws SdkException;

        CashDrawerApi cashDrawerApi() throws SdkException;
    }

    public interface CommandApi {
        void sendEscCommand(byte[] data) throws SdkException;
    }

    public interface CashDrawerApi {
        void open(PrintResult result) throws SdkException;
    }

    public static PrinterSdk getInstance() {
        return null;
    }

    public void getPrinter(Context context, PrinterListen listen) throws SdkException {
        // The PrinterX SDK finds the device's printers and reports them to the listener; this
        // always throws.
        throw new SdkException("No Sunmi printer on this device");
    }

    public void destroy() {
    }
}
