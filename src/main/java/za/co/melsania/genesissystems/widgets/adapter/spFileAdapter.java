/*
 * Builds the spinner label for a File and passes ComboItemAdapter a system-information drawable
 * and the string "None" along with the caller's arguments.
 */
package za.co.melsania.genesissystems.widgets.adapter;

import android.app.Activity;

import java.io.File;
import java.util.List;

import za.co.melsania.genesissystems.R;

/**
 * Spinner adapter for device files (serial ports): the bold file name, then its full path.
 */
public class spFileAdapter extends ComboItemAdapter<File> {

    public spFileAdapter(Activity activity, int resource,
                        int textviewResourceld,
                        List<File> objects) {
        super(activity, resource, textviewResourceld, objects, R.drawable.system_information, "None");
    }

    @Override
    void label(StringBuilder builder, File item) {
        // The path always follows the name, so a file "ttyS1" in "/dev" shows as "<b>ttyS1</b> -
        // /dev/ttyS1".
        builder.append("<b>").append(item.getName()).append("</b> - ").append(item.getAbsolutePath());
    }
}
