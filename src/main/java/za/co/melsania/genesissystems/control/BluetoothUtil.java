/*
 * Finds the slip printer among the paired Bluetooth devices. getDevice reads the printer address
 * from system setting 33, then scans the bonded devices of the adapter it is given, or of the
 * Bluetooth system service's adapter when it is given null.
 */
package za.co.melsania.genesissystems.control;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import za.co.melsania.genesissystems.GENESIS;

/**
 * Bluetooth lookups for the slip printer.
 */
public class BluetoothUtil {
    /**
     * The device's default adapter, or null when it has none.
     */
    @SuppressWarnings("deprecation")
    public static BluetoothAdapter getBTAdapter() {
        return BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * The paired device whose address is the configured printer (SYS 33), or null when it is not
     * paired. Needs BLUETOOTH_CONNECT on Android 12 and later (the caller checks it).
     */
    @SuppressWarnings("MissingPermission")
    public static BluetoothDevice getDevice(Context context, BluetoothAdapter adapter) {
        String mac = Utils.Number_Map_String(GENESIS.SYSTEM_SETTINGS, 33);
        if (adapter == null) {
            BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            adapter = manager != null ? manager.getAdapter() : null;
        }
        // With no adapter from either source, or no configured address, there is nothing to scan.
        if (adapter == null || mac.isEmpty()) return null;
        for (BluetoothDevice device : adapter.getBondedDevices()) {
            // Case is ignored, so a lower-case setting matches the upper-case address a device
            // reports.
            if (device.getAddress().equalsIgnoreCase(mac)) return device;
        }
        return null;
    }
}
