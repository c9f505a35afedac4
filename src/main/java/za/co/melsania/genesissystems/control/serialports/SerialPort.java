/*
 * Opens a serial device file for output after checking that it exists and is writable, and after
 * running stty on it. Each failed check stops the constructor at that point with its own code:
 * E-0001 for a missing file, E-0002 for a file that cannot be written, and E-0003 when the open
 * fails. getOutputStream() returns null unless the open succeeded. close() releases the stream and
 * clears the ready flag.
 */
package za.co.melsania.genesissystems.control.serialports;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A serial port device file (/dev/tty*) opened for writing with plain file streams. The line is
 * set up with the system's stty (speed, raw mode, no echo, ignore modem lines, flow control)
 * before the file is opened. The constructor never throws: Serial_Port_Ready tells whether the
 * port is open, and otherwise ERROR_CODE and ERROR_MESSAGE say why not.
 */
public class SerialPort {
    /**
     * These are the accepted flowCon values. Any other value, including 0, turns both RTS/CTS and
     * XON/XOFF off.
     */
    private static final int FLOW_RTS_CTS = 1;
    private static final int FLOW_XON_XOFF = 2;

    private static final String TAG = "SERIAL-PORT";

    public boolean Serial_Port_Ready = false;
    public String ERROR_CODE = "";
    public String ERROR_MESSAGE = "";

    private final File device;
    private FileOutputStream mFileOutputStream;

    /**
     * @param device   the port's device file, e.g. /dev/ttyS1
     * @param baudrate line speed, e.g. 9600 or 115200
     * @param flowCon  0 none, 1 RTS/CTS, 2 XON/XOFF
     * @param is485    whether the port is wired as RS-485. RS-485 direction control is done by
     *                 the port driver and cannot be switched through stty, so the line is set up
     *                 the same way either way.
     */
    public SerialPort(File device, int baudrate, int flowCon, boolean is485) {
        this.device = device;
        if (!device.exists()) {
            ERROR_CODE = "E-0001";
            ERROR_MESSAGE = "Serial port [" + device.getAbsolutePath() + "] not found";
            return;
        }
        if (!device.canWrite()) {
            ERROR_CODE = "E-0002";
            ERROR_MESSAGE = "No permission to write to serial port [" + device.getAbsolutePath() + "]";
            return;
        }
        // stty runs before the stream is opened, and a stty failure does not stop the open.
        configureLine(baudrate, flowCon, is485);
        try {
            mFileOutputStream = new FileOutputStream(device);
            Serial_Port_Ready = true;
        } catch (IOException e) {
            ERROR_CODE = "E-0003";
            ERROR_MESSAGE = "Failed to open serial port [" + device.getAbsolutePath() + "]: " + e.getMessage();
        }
    }

    /**
     * Runs stty on the device. A failure is logged and the port is still opened, with the line
     * left at its current settings.
     */
    private void configureLine(int baudrate, int flowCon, boolean is485) {
        // Arguments are passed as a list rather than a shell string, so a path with spaces stays
        // one argument. For example, /dev/ttyS1 at 9600 with flowCon 1 runs: stty -F /dev/ttyS1
        // 9600 raw -echo clocal crtscts -ixon -ixoff.
        List<String> command = new ArrayList<>();
        command.add("stty");
        command.add("-F");
        command.add(device.getAbsolutePath());
        command.add(String.valueOf(baudrate));
        command.add("raw");
        command.add("-echo");
        command.add("clocal");
        command.add(flowCon == FLOW_RTS_CTS ? "crtscts" : "-crtscts");
        command.add(flowCon == FLOW_XON_XOFF ? "ixon" : "-ixon");
        command.add(flowCon == FLOW_XON_XOFF ? "ixoff" : "-ixoff");
        try {
            // Merging stderr into stdout lets one read loop collect stty's error text for the
            // warning log.
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            StringBuilder output = new StringBuilder();
            // The output is drained before waitFor, so stty cannot stall writing into a full pipe
            // while this thread waits for it to exit.
            try (InputStream in = process.getInputStream()) {
                byte[] buffer = new byte[256];
                int read;
                while ((read = in.read(buffer)) > 0) {
                    output.append(new String(buffer, 0, read));
                }
            }
            int exitCode = process.waitFor();
            if (exitCode != 0) {
                // is485 only changes the text of this log line.
                Log.w(TAG, "stty " + device.getAbsolutePath() + " " + baudrate + (is485 ? " (RS-485)" : "") + " failed: " + output.toString().trim());
            }
        } catch (IOException e) {
            Log.w(TAG, "stty unavailable: " + e.getMessage());
        } catch (InterruptedException e) {
            // The interrupt flag is restored so that code further up the call stack still sees the
            // interruption.
            Thread.currentThread().interrupt();
            Log.w(TAG, "stty interrupted");
        }
    }

    public OutputStream getOutputStream() {
        return mFileOutputStream;
    }

    public void close() {
        // The null check lets close() be called again, or on a port that never opened. Nulling the
        // field makes getOutputStream() return null afterwards.
        if (mFileOutputStream != null) {
            try {
                mFileOutputStream.close();
            } catch (IOException e) {
                // A failure to close is not reported to the caller, and the port is marked not
                // ready either way.
                e.fillInStackTrace();
            }
            mFileOutputStream = null;
        }
        Serial_Port_Ready = false;
    }
}
