/* Stand-in for Sunmi's PrinterX SDK (not served by any registry): its checked exception. */
package com.sunmi.printerx;

public class SdkException extends Exception {
    public SdkException(String message) {
        super(message);
    }
}
