/*
 * Picks a service UUID, opens an RFCOMM socket and exposes the socket's stream as the base class's
 * outputStream; disconnect closes both and drops pending data. A link counts as open only while
 * the socket reports connected and the stream is set.
 */
package za.co.melsania.genesissystems.control.printers.bluetooth;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.ParcelUuid;

import androidx.core.app.ActivityCompat;

import java.io.IOException;
import java.util.UUID;

import za.co.melsania.genesissystems.control.devices.DeviceConnection;

/**
 * Connection to a paired Bluetooth printer over an RFCOMM socket (serial port profile).
 */
public class BluetoothConnection extends DeviceConnection {
    /**
     * Serial port profile, used when the device reports no service UUIDs.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final BluetoothDevice device;
    private final Context context;
    /**
     * Null whenever no link is open: it is set in connect and cleared in disconnect.
     */
    private BluetoothSocket socket = null;

    public BluetoothConnection(BluetoothDevice device, Context context) {
        super();
        this.device = device;
        this.context = context;
    }

    public BluetoothDevice getDevice() {
        return this.device;
    }

    @Override
    public boolean isConnected() {
        return this.socket != null && this.socket.isConnected() && super.isConnected();
    }

    /**
     * Opens the socket to the device. From Android S on this needs BLUETOOTH_CONNECT.
     */
    @Override
    public BluetoothConnection connect() throws IOException {
        // A repeated connect returns early and leaves the buffer and socket untouched.
        if (this.isConnected()) {
            return this;
        }
        if (this.device == null) {
            throw new IOException("Bluetooth device is not connected.");
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ActivityCompat.checkSelfPermission(this.context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            throw new IOException("[Permissions] Missing Bluetooth Permissions");
        }
        ParcelUuid[] uuids = this.device.getUuids();
        // Uses the first UUID the device reports; a missing or empty list falls back to SPP.
        UUID uuid = (uuids != null && uuids.length > 0) ? uuids[0].getUuid() : SPP_UUID;
        try {
            this.socket = this.device.createRfcommSocketToServiceRecord(uuid);
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter != null) {
                // Discovery slows the connection down, so it is stopped first.
                adapter.cancelDiscovery();
            }
            this.socket.connect();
            this.outputStream = this.socket.getOutputStream();
            // The buffer is emptied on every fresh connect, so bytes written before connect are
            // dropped.
            this.data = new byte[0];
        } catch (IOException e) {
            // Closes a half-opened socket before rethrowing, so after a failed connect the socket
            // and stream are null and isConnected is false.
            this.disconnect();
            throw new IOException("Unable to connect to bluetooth device: " + e.getMessage(), e);
        }
        return this;
    }

    @Override
    public BluetoothConnection disconnect() {
        // Pending bytes are dropped even when nothing was open.
        this.data = new byte[0];
        // The stream is closed before the socket; close errors are swallowed so disconnect always
        // completes and returns this.
        if (this.outputStream != null) {
            try {
                this.outputStream.close();
            } catch (IOException e) {
                e.fillInStackTrace();
            }
            this.outputStream = null;
        }
        if (this.socket != null) {
            try {
                this.socket.close();
            } catch (IOException e) {
                e.fillInStackTrace();
            }
            this.socket = null;
        }
        return this;
    }
}
