/* Stand-in for Sunmi's PrinterX SDK: the result callback of a printer command. */
package com.sunmi.printerx.api;

public abstract class PrintResult {
    public abstract void onResult(int code, String msg);
}
