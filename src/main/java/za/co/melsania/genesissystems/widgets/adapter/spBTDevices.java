/*
 * Builds the spinner label for a BluetoothDevice and passes ComboItemAdapter a printer drawable
 * and the string "None" along with the caller's arguments.
 */
package za.co.melsania.genesissystems.widgets.adapter;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;

import java.util.List;

import za.co.melsania.genesissystems.R;

/**
 * Spinner adapter for paired Bluetooth devices. A null entry is the "no device" choice. A device
 * shows its name and address; without the Bluetooth connect permission only the address shows.
 */
public class spBTDevices extends ComboItemAdapter<BluetoothDevice> {

    public spBTDevices(Activity activity, int resource,
                        int textviewResourceld,
                        List<BluetoothDevice> objects) {
        super(activity, resource, textviewResourceld, objects, R.drawable.print_32, "None");
    }

    @Override
    void label(StringBuilder builder, BluetoothDevice item) {
        String name = "";
        // getName can throw SecurityException when the connect permission is missing; the name
        // then stays empty and the label falls back to the address.
        try {
            name = item.getName();
        } catch (SecurityException e) {
            e.fillInStackTrace();
        }
        // getName may also return null, so both null and empty select the address-only form.
        if (name != null && !name.isEmpty()) {
            builder.append("<b>").append(name).append("</b> - ").append(item.getAddress());
        } else {
            builder.append("<b>").append(item.getAddress()).append("</b>");
        }
    }
}
