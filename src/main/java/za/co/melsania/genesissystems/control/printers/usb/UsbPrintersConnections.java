/*
 * Filters the attached USB devices, as listed by the UsbConnections base class, down to those with
 * at least one printer-class interface. getList is overridden to apply the filter, while
 * getAllList calls the base list directly, so both views come from the same enumeration.
 */
package za.co.melsania.genesissystems.control.printers.usb;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists attached USB printers, and through getAllList every attached USB device (the scale
 * settings pick scales from it).
 */
public class UsbPrintersConnections extends UsbConnections {

    public UsbPrintersConnections(Context context) {
        super(context);
    }

    /**
     * First attached USB printer, or null when there is none.
     */
    public static UsbConnection selectFirstConnected(Context context) {
        // A new lister is built on each call. The result follows the base list's order, so "first"
        // means whichever printer that list puts first.
        UsbConnection[] printers = new UsbPrintersConnections(context).getList();
        if (printers == null || printers.length == 0) {
            return null;
        }
        return printers[0];
    }

    /**
     * Every attached USB device, printer or not. Null when the USB service is unavailable.
     */
    public UsbConnection[] getAllList() {
        // Calling super.getList() bypasses the filtering override below.
        return super.getList();
    }

    /**
     * The attached devices with an interface of the USB printer class. Null when the USB
     * service is unavailable.
     */
    @Override
    public UsbConnection[] getList() {
        UsbConnection[] usbConnections = super.getList();
        if (usbConnections == null) {
            return null;
        }
        List<UsbConnection> printers = new ArrayList<>();
        for (UsbConnection usbConnection : usbConnections) {
            UsbDevice device = usbConnection.getDevice();
            for (int i = 0; i < device.getInterfaceCount(); i++) {
                if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER) {
                    printers.add(usbConnection);
                    // The break adds a device only once, even when several of its interfaces are
                    // of the printer class.
                    break;
                }
            }
        }
        return printers.toArray(new UsbConnection[0]);
    }
}
