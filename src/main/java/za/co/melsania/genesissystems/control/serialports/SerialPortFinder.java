/*
 * Finds serial devices by reading the kernel's tty driver table to learn the serial device-name
 * roots, then matching the sorted listing of /dev against each root by path prefix. getAllDevices
 * drives the work, and getSerialDriverRoots parses the table. Results are grouped by driver, in
 * the order the table lists them.
 */
package za.co.melsania.genesissystems.control.serialports;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Finds the serial port device files: the tty drivers of type "serial" listed in
 * /proc/tty/drivers give a device root such as /dev/ttyS, and every file in /dev under that
 * root is a port.
 */
public class SerialPortFinder {
    private static final String DRIVERS_FILE = "/proc/tty/drivers";

    public SerialPortFinder() {
    }

    /**
     * Every serial port device file, sorted by path within each driver. Throws when the driver
     * list cannot be read.
     */
    public List<File> getAllDevices() throws IOException {
        List<File> devices = new ArrayList<>();
        File[] devFiles = new File("/dev").listFiles();
        // listFiles returns null when /dev cannot be listed. In that case an empty list comes back
        // without the driver table being read.
        if (devFiles == null) {
            return devices;
        }
        Arrays.sort(devFiles);
        for (String root : getSerialDriverRoots()) {
            for (File file : devFiles) {
                // The match is by prefix, so the root /dev/ttyS takes both /dev/ttyS0 and
                // /dev/ttyS10. The contains() check keeps a file that matches two roots from being
                // listed twice.
                if (file.getAbsolutePath().startsWith(root) && !devices.contains(file)) {
                    devices.add(file);
                }
            }
        }
        return devices;
    }

    /**
     * Each line of /proc/tty/drivers is: driver name, device root, major, minor range, type.
     * The name may hold spaces, so the fields are taken from the end of the line.
     */
    private List<String> getSerialDriverRoots() throws IOException {
        List<String> roots = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new FileReader(DRIVERS_FILE))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // For example, "serial /dev/ttyS 4 64-111 serial" splits into five fields. The
                // last field is the type, and the fourth from the end is the root.
                String[] fields = line.trim().split("\\s+");
                if (fields.length >= 5 && fields[fields.length - 1].equals("serial")) {
                    roots.add(fields[fields.length - 4]);
                }
            }
        }
        return roots;
    }
}
