/*
 * Builds the spinner label for a UsbDevice and passes ComboItemAdapter a printer drawable and the
 * string "None" along with the caller's arguments.
 */
package za.co.melsania.genesissystems.widgets.adapter;

import android.app.Activity;
import android.hardware.usb.UsbDevice;

import java.util.List;

import za.co.melsania.genesissystems.R;

/**
 * Spinner adapter for USB devices. A null entry is the "no device" choice. A device shows its
 * product name (or device path when it has none) and its vendor/product ids.
 */
public class spUsbDevices extends ComboItemAdapter<UsbDevice> {

    public spUsbDevices(Activity activity, int resource,
                        int textviewResourceld,
                        List<UsbDevice> objects) {
        super(activity, resource, textviewResourceld, objects, R.drawable.print_32, "None");
    }

    @Override
    void label(StringBuilder builder, UsbDevice item) {
        String name = item.getProductName();
        if (name == null || name.isEmpty()) name = item.getDeviceName();
        // The ids are appended as decimal ints, so vendor 0x1234 and product 0x0001 show as
        // "4660:1", not in hex.
        builder.append("<b>").append(name).append("</b> - ")
                .append(item.getVendorId()).append(":").append(item.getProductId());
    }
}
