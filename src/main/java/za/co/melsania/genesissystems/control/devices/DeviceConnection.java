/*
 * Tracks whether a link is open through outputStream alone and buffers outgoing bytes until
 * send(); subclasses own opening and closing the link.
 */
package za.co.melsania.genesissystems.control.devices;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Base of the printer connections (Bluetooth, USB). A subclass opens the link in connect() and
 * sets outputStream; write() collects bytes and send() pushes everything collected so far
 * through that stream.
 */
public abstract class DeviceConnection {
    protected OutputStream outputStream;
    /**
     * Pending bytes. The array is replaced on each write rather than grown in place, so each write
     * copies the whole buffer: writing 3 bytes and then 2 gives a new 5-byte array.
     */
    protected byte[] data;

    protected DeviceConnection() {
        this.outputStream = null;
        this.data = new byte[0];
    }

    /**
     * Opens the link. Returns at once when it is already open.
     */
    public abstract DeviceConnection connect() throws IOException;

    /**
     * Closes the link. Calling it on a closed connection does nothing.
     */
    public abstract DeviceConnection disconnect();

    public boolean isConnected() {
        return this.outputStream != null;
    }

    /**
     * Adds bytes to the data waiting to be sent.
     */
    public void write(byte[] bytes) {
        byte[] joined = new byte[this.data.length + bytes.length];
        System.arraycopy(this.data, 0, joined, 0, this.data.length);
        System.arraycopy(bytes, 0, joined, this.data.length, bytes.length);
        this.data = joined;
    }

    /**
     * Sends the waiting data and empties it.
     */
    public void send() throws IOException {
        if (!this.isConnected()) {
            throw new IOException("Unable to send data to device: not connected.");
        }
        // The buffer is emptied only after the write and flush succeed, so if either throws, the
        // pending bytes stay for another send.
        this.outputStream.write(this.data);
        this.outputStream.flush();
        this.data = new byte[0];
    }
}
