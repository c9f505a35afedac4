/*
 * Wraps the system USB service and turns each device it currently reports into a UsbConnection
 * that shares the same UsbManager.
 */
package za.co.melsania.genesissystems.control.printers.usb;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.Collection;

public class UsbConnections {
    protected final UsbManager usbManager;

    public UsbConnections(Context context) {
        usbManager = (UsbManager) (context.getSystemService(Context.USB_SERVICE));
    }

    /**
     * Returns a list with all available USB devices.
     *
     * @return array of UsbConnection
     */
    public UsbConnection[] getList() {
        // Returns null rather than an empty array when the context supplied no USB service, so
        // callers must handle both outcomes.
        if (usbManager == null) return null;

        Collection<UsbDevice> usbDevices = usbManager.getDeviceList().values();
        // The array is sized from the device map, so with no devices attached the result is an
        // empty array, not null.
        UsbConnection[] usbDevicesConnection = new UsbConnection[usbDevices.size()];

        if (!usbDevices.isEmpty()) {
            int indexUsbDev = 0;

            for (UsbDevice usbDevice : usbDevices) {
                usbDevicesConnection[indexUsbDev] = new UsbConnection(usbManager, usbDevice);
                indexUsbDev++;
            }
        }

        return usbDevicesConnection;
    }

}
