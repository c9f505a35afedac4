package za.co.melsania.genesissystems.widgets.adapter;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import za.co.melsania.genesissystems.R;
import za.co.melsania.genesissystems.control.Utils;

/**
 * Spinner adapter for paired Bluetooth devices. A null entry is the "no device" choice. A device
 * shows its name and address; without the Bluetooth connect permission only the address shows.
 * The closed spinner shows an icon beside the label; dropdown rows hide it.
 */
public class spBTDevices extends ArrayAdapter<BluetoothDevice> {
    final LayoutInflater flater;

    public spBTDevices(Activity activity, int resource,
                        int textviewResourceld,
                        List<BluetoothDevice> objects) {
        super(activity, resource,
                textviewResourceld, objects);
        flater = activity.getLayoutInflater();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated on every call, so nothing from an earlier item carries over.
        View row = flater.inflate(R.layout.combo_item,
                null, true);
        try {
            TextView txtTitle = (TextView) row.findViewById(R.id.txtTitle);
            txtTitle.setText(Utils.fromHtml(title(getItem(position))));

            ImageView imageView = (ImageView) row.findViewById(R.id.imageView);
            imageView.setImageDrawable(Utils.getDrawable(getContext(),
                    R.drawable.print_32));
            imageView.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            e.fillInStackTrace();
        }
        return row;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {

        View row = flater.inflate(R.layout.combo_item,
                null, true);
        try {
            TextView txtTitle = (TextView) row.findViewById(R.id.txtTitle);
            txtTitle.setText(Utils.fromHtml(title(getItem(position))));

            ImageView imageView = (ImageView) row.findViewById(R.id.imageView);
            // Dropdown entries hide the icon, so only the selected view shows it.
            imageView.setVisibility(View.GONE);

        } catch (Exception e) {
            e.fillInStackTrace();
        }
        return row;
    }

    /**
     * The HTML label of one entry; a null entry shows "None".
     */
    private String title(BluetoothDevice item) {
        StringBuilder builder = new StringBuilder();
        if (item != null) {
            String name = "";
            try {
                name = item.getName();
            } catch (SecurityException e) {
                e.fillInStackTrace();
            }
            if (name != null && !name.isEmpty()) {
                builder.append("<b>").append(name).append("</b> - ").append(item.getAddress());
            } else {
                builder.append("<b>").append(item.getAddress()).append("</b>");
            }
        } else {
            builder.append("<b>None</b>");
        }
        return builder.toString();
    }
}
