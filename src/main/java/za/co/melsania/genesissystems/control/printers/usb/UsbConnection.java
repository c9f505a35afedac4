/*
 * Opens a USB printer for output and closes it again. connect() scans the device's interfaces for
 * a bulk OUT endpoint, opens the device through UsbManager and claims the chosen interface. It
 * then wraps the connection and endpoint in a chunking OutputStream, stored in the inherited
 * outputStream field. disconnect() clears the stream and the inherited data buffer, then releases
 * the interface before closing the connection. connect() returns early when isConnected() is true,
 * and it sets usbDeviceConnection and usbInterface only after every step has succeeded.
 */
package za.co.melsania.genesissystems.control.printers.usb;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.io.IOException;
import java.io.OutputStream;

import za.co.melsania.genesissystems.control.devices.DeviceConnection;

/**
 * Connection to a USB printer: bytes go out by bulk transfer on the first bulk OUT endpoint of
 * the device, preferring an interface of the printer class. The app must hold USB permission for
 * the device before connect().
 */
public class UsbConnection extends DeviceConnection {
    /**
     * Largest buffer one bulk transfer takes.
     */
    private static final int MAX_TRANSFER = 16384;
    /**
     * Each bulk transfer waits at most this many milliseconds; a transfer that fails or times out
     * gives bulkTransfer a negative result, which write turns into an IOException.
     */
    private static final int TRANSFER_TIMEOUT_MS = 5000;

    private final UsbManager usbManager;
    private final UsbDevice usbDevice;
    /**
     * These two fields are null while disconnected, are set together at the end of a successful
     * connect() and are cleared together in disconnect().
     */
    private UsbDeviceConnection usbDeviceConnection = null;
    private UsbInterface usbInterface = null;

    public UsbConnection(UsbManager usbManager, UsbDevice usbDevice) {
        super();
        this.usbManager = usbManager;
        this.usbDevice = usbDevice;
    }

    public UsbDevice getDevice() {
        return this.usbDevice;
    }

    @Override
    public UsbConnection connect() throws IOException {
        if (this.isConnected()) {
            return this;
        }
        // The first interface with a bulk OUT endpoint is kept as a fallback, and a later
        // printer-class interface replaces it and ends the scan. For example, interfaces [vendor
        // with OUT, printer with OUT] pick the printer one, while [vendor with OUT, vendor without
        // OUT] pick the first.
        UsbInterface printerInterface = null;
        UsbEndpoint endpointOut = null;
        for (int i = 0; i < this.usbDevice.getInterfaceCount(); i++) {
            UsbInterface candidate = this.usbDevice.getInterface(i);
            UsbEndpoint candidateOut = null;
            for (int e = 0; e < candidate.getEndpointCount(); e++) {
                UsbEndpoint endpoint = candidate.getEndpoint(e);
                // Only the first bulk OUT endpoint of each interface is used; any later OUT
                // endpoints on the same interface are ignored.
                if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                    candidateOut = endpoint;
                    break;
                }
            }
            if (candidateOut == null) {
                continue;
            }
            // The fallback is set only while nothing has been chosen, so a second non-printer
            // interface never displaces the first one.
            if (printerInterface == null || candidate.getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER) {
                printerInterface = candidate;
                endpointOut = candidateOut;
            }
            if (candidate.getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER) {
                break;
            }
        }
        if (printerInterface == null) {
            throw new IOException("Unable to connect to USB device: no bulk output endpoint.");
        }
        // openDevice returns null when the device cannot be opened, which includes the case where
        // the app lacks permission for it.
        UsbDeviceConnection connection = this.usbManager.openDevice(this.usbDevice);
        if (connection == null) {
            throw new IOException("Unable to open USB device (permission not granted?).");
        }
        // Passing true for force detaches any kernel driver bound to the interface. If the claim
        // still fails, the connection opened just above is closed before throwing, so no device
        // handle stays open.
        if (!connection.claimInterface(printerInterface, true)) {
            connection.close();
            throw new IOException("Unable to claim the USB printer interface.");
        }
        this.usbDeviceConnection = connection;
        this.usbInterface = printerInterface;
        this.outputStream = new UsbOutputStream(connection, endpointOut);
        // A fresh connection starts with an empty inherited data buffer.
        this.data = new byte[0];
        return this;
    }

    @Override
    public UsbConnection disconnect() {
        this.data = new byte[0];
        this.outputStream = null;
        // The guard lets disconnect() run when the device was never connected or is already
        // disconnected. The interface is released before close(), matching the order in which
        // connect() acquired them.
        if (this.usbDeviceConnection != null) {
            if (this.usbInterface != null) {
                this.usbDeviceConnection.releaseInterface(this.usbInterface);
            }
            this.usbDeviceConnection.close();
            this.usbDeviceConnection = null;
            this.usbInterface = null;
        }
        return this;
    }

    /**
     * Writes through bulk transfers of at most MAX_TRANSFER bytes each.
     */
    private static class UsbOutputStream extends OutputStream {
        private final UsbDeviceConnection connection;
        private final UsbEndpoint endpoint;

        UsbOutputStream(UsbDeviceConnection connection, UsbEndpoint endpoint) {
            this.connection = connection;
            this.endpoint = endpoint;
        }

        @Override
        public void write(int b) throws IOException {
            // A single byte goes through the array path as a one-byte bulk transfer.
            this.write(new byte[]{(byte) b}, 0, 1);
        }

        @Override
        public void write(byte[] bytes, int offset, int length) throws IOException {
            // The loop runs until length bytes have been reported sent. For example, 40000 bytes
            // go out as 16384, 16384 and 7232. A short transfer advances sent only by the count
            // actually sent, so the remainder is copied again in the next round.
            int sent = 0;
            while (sent < length) {
                int chunk = Math.min(MAX_TRANSFER, length - sent);
                // The bytes are copied into a fresh buffer because this bulkTransfer overload
                // always reads from index 0 of the array, so the copy is what honours offset +
                // sent.
                byte[] buffer = new byte[chunk];
                System.arraycopy(bytes, offset + sent, buffer, 0, chunk);
                int result = this.connection.bulkTransfer(this.endpoint, buffer, chunk, TRANSFER_TIMEOUT_MS);
                if (result < 0) {
                    throw new IOException("USB bulk transfer failed.");
                }
                sent += result;
            }
        }
    }
}
