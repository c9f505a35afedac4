/*
 * Filters the adapter's bonded devices by Bluetooth class and wraps each match in an unconnected
 * BluetoothConnection that shares the given context.
 */
package za.co.melsania.genesissystems.control.printers.bluetooth;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Lists the paired Bluetooth devices that are printers.
 */
public class BluetoothPrintersConnections {

    public BluetoothPrintersConnections() {
    }

    /**
     * Returns a connection for every paired device whose class is an imaging device that is a
     * printer or does not say which kind it is. Returns null when there is no Bluetooth adapter
     * or, from Android S on, BLUETOOTH_CONNECT is not granted.
     */
    public BluetoothConnection[] getList(Context context) {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            return null;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        Set<BluetoothDevice> bondedDevices = bluetoothAdapter.getBondedDevices();
        List<BluetoothConnection> printers = new ArrayList<>();
        // A null bonded set yields an empty array, whereas a missing adapter or permission yields
        // null.
        if (bondedDevices != null) {
            for (BluetoothDevice device : bondedDevices) {
                BluetoothClass bluetoothClass = device.getBluetoothClass();
                // Devices that report no class, or another major class, are skipped.
                if (bluetoothClass == null || bluetoothClass.getMajorDeviceClass() != BluetoothClass.Device.Major.IMAGING) {
                    continue;
                }
                // Imaging minor class bits: 0x10 display, 0x20 camera, 0x40 scanner, 0x80 printer.
                int minor = bluetoothClass.getDeviceClass() & 0xFC;
                // Masking with 0xFC keeps the six minor bits and drops the two format bits. A
                // printer class 0x0680 gives 0x80 and is kept; unspecified imaging 0x0600 gives 0
                // and is kept; a camera 0x0620 gives 0x20 and is skipped; a scanner-printer 0x06C0
                // gives 0xC0 and is kept.
                if (minor == 0 || (minor & 0x80) != 0) {
                    printers.add(new BluetoothConnection(device, context));
                }
            }
        }
        return printers.toArray(new BluetoothConnection[0]);
    }
}
