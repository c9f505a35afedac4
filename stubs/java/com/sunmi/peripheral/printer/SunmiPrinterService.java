/* Stand-in for Sunmi's printer service library: the bound printer service (device only). */
package com.sunmi.peripheral.printer;

import android.os.RemoteException;

public interface SunmiPrinterService {
    void printerInit(InnerResultCallback callback) throws RemoteException;

    void enterPrinterBuffer(boolean clean) throws RemoteException;

    void sendRAWData(byte[] data, InnerResultCallback callback) throws RemoteException;

    void commitPrinterBuffer() throws RemoteException;
}
