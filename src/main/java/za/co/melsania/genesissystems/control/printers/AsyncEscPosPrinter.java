/*
 * Holds fixed printer settings plus a replaceable list of texts; it is built once and then passed
 * to an AsyncEscPosPrint.
 */
package za.co.melsania.genesissystems.control.printers;

import za.co.melsania.genesissystems.control.devices.DeviceConnection;

/**
 * One print job for AsyncEscPosPrint: the connection to print through, the printer's resolution,
 * paper width and characters per line, and the slip texts (ESC/POS commands included) to send.
 */
public class AsyncEscPosPrinter {
    public final DeviceConnection printerConnection;
    public final int printerDpi;
    public final float printerWidthMM;
    public final int printerNbrCharactersPerLine;
    /**
     * Defaults to empty, so a job with no texts still connects, sends nothing and reports success.
     */
    public String[] textsToPrint = new String[0];

    public AsyncEscPosPrinter(DeviceConnection printerConnection, int printerDpi, float printerWidthMM, int printerNbrCharactersPerLine) {
        this.printerConnection = printerConnection;
        this.printerDpi = printerDpi;
        this.printerWidthMM = printerWidthMM;
        this.printerNbrCharactersPerLine = printerNbrCharactersPerLine;
    }

    /**
     * Returns this so the call can be chained after the constructor; the array is stored as given.
     */
    public AsyncEscPosPrinter setTextsToPrint(String[] textsToPrint) {
        this.textsToPrint = textsToPrint;
        return this;
    }
}
