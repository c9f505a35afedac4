/* Stand-in for Sunmi's scanner AIDL interface (not served by any registry). A binder that is not
 * a local IScanInterface (this host has no Sunmi scanner service) gives no interface. */
package com.sunmi.scanner;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IScanInterface extends IInterface {
    void scan() throws RemoteException;

    void stop() throws RemoteException;

    abstract class Stub extends Binder implements IScanInterface {
        /**
         * Generated AIDL code attaches the descriptor and proxies remote binders; this stub does
         * neither.
         */
        public static IScanInterface asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface("com.sunmi.scanner.IScanInterface");
            return local instanceof IScanInterface ? (IScanInterface) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
