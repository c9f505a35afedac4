/*
 * Runs one job per execution. doInBackground returns a PrinterStatus that carries the job and a
 * FINISH_ code, and onPostExecute turns that code into a success or error callback.
 */
package za.co.melsania.genesissystems.control.printers;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;

import za.co.melsania.genesissystems.control.devices.DeviceConnection;

/**
 * Prints an AsyncEscPosPrinter job off the main thread: connects, sends each text encoded with
 * Cp1252 (one byte per char, like the other print paths of MyPrinter), then disconnects. The
 * outcome goes to the OnPrintFinished callback on the main thread; with no callback it is only
 * logged.
 */
public abstract class AsyncEscPosPrint extends AsyncTask<AsyncEscPosPrinter, Integer, AsyncEscPosPrint.PrinterStatus> {
    /**
     * Result codes for onPostExecute; onError only ever receives codes other than FINISH_SUCCESS.
     */
    public static final int FINISH_SUCCESS = 1;
    public static final int FINISH_NO_PRINTER = 2;
    public static final int FINISH_PRINTER_DISCONNECTED = 3;
    public static final int FINISH_ENCODING_ERROR = 4;

    private static final String TAG = "AsyncEscPosPrint";

    /**
     * The caller's context, held weakly so a finished activity can be collected while the job
     * is still running.
     */
    protected final WeakReference<Context> weakContext;
    protected final OnPrintFinished onPrintFinished;

    public AsyncEscPosPrint(Context context) {
        this(context, null);
    }

    public AsyncEscPosPrint(Context context, OnPrintFinished onPrintFinished) {
        this.weakContext = new WeakReference<>(context);
        this.onPrintFinished = onPrintFinished;
    }

    @Override
    protected PrinterStatus doInBackground(AsyncEscPosPrinter... printersData) {
        // When no job is given, the status carries a null job, so onError receives null as its
        // printer argument.
        if (printersData.length == 0 || printersData[0] == null) {
            return new PrinterStatus(null, FINISH_NO_PRINTER);
        }
        AsyncEscPosPrinter printerData = printersData[0];
        DeviceConnection deviceConnection = printerData.printerConnection;
        if (deviceConnection == null) {
            return new PrinterStatus(printerData, FINISH_NO_PRINTER);
        }
        try {
            // connect() runs before any write because BluetoothConnection.connect() empties the
            // buffer, and bytes written earlier would be lost.
            deviceConnection.connect();
            for (String text : printerData.textsToPrint) {
                deviceConnection.write(text.getBytes("Cp1252"));
                // Each text is sent and flushed on its own. If the third text fails, the first two
                // are already printed, yet the job still reports FINISH_PRINTER_DISCONNECTED.
                deviceConnection.send();
            }
            return new PrinterStatus(printerData, FINISH_SUCCESS);
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "Encoding failed: " + e.getMessage());
            return new PrinterStatus(printerData, FINISH_ENCODING_ERROR);
        } catch (IOException e) {
            Log.e(TAG, "Printer connection failed: " + e.getMessage());
            return new PrinterStatus(printerData, FINISH_PRINTER_DISCONNECTED);
        } finally {
            // Runs on every path, success included, and also after a failed connect, so the link
            // is closed once each job ends.
            deviceConnection.disconnect();
        }
    }

    @Override
    protected void onPostExecute(PrinterStatus result) {
        if (result.printerStatus == FINISH_SUCCESS) {
            Log.i(TAG, "Print finished");
            if (this.onPrintFinished != null) {
                this.onPrintFinished.onSuccess(result.asyncEscPosPrinter);
            }
        } else {
            Log.e(TAG, "Print failed with code " + result.printerStatus);
            if (this.onPrintFinished != null) {
                this.onPrintFinished.onError(result.asyncEscPosPrinter, result.printerStatus);
            }
        }
    }

    /**
     * Carries the job back from the worker thread to onPostExecute together with its FINISH_ code.
     */
    public static class PrinterStatus {
        public final AsyncEscPosPrinter asyncEscPosPrinter;
        public final int printerStatus;

        public PrinterStatus(AsyncEscPosPrinter asyncEscPosPrinter, int printerStatus) {
            this.asyncEscPosPrinter = asyncEscPosPrinter;
            this.printerStatus = printerStatus;
        }
    }

    /**
     * Both callbacks run on the main thread from onPostExecute.
     */
    public static abstract class OnPrintFinished {
        public abstract void onError(AsyncEscPosPrinter asyncEscPosPrinter, int codeException);

        public abstract void onSuccess(AsyncEscPosPrinter asyncEscPosPrinter);
    }
}
