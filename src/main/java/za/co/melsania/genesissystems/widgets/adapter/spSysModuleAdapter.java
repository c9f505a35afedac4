/*
 * Builds the spinner label for a SysModule and passes ComboItemAdapter a system-information
 * drawable and the string "UNTITLED" along with the caller's arguments.
 */
package za.co.melsania.genesissystems.widgets.adapter;

import android.app.Activity;

import java.util.List;

import za.co.melsania.genesissystems.R;
import za.co.melsania.genesissystems.model.SysModule;

/**
 * Spinner adapter for system modules: the bold module code, then the module name.
 */
public class spSysModuleAdapter extends ComboItemAdapter<SysModule> {

    public spSysModuleAdapter(Activity activity, int resource,
                        int textviewResourceld,
                        List<SysModule> objects) {
        super(activity, resource, textviewResourceld, objects, R.drawable.system_information, "UNTITLED");
    }

    @Override
    void label(StringBuilder builder, SysModule item) {
        // MODNAME must be non-null; it follows the bold MODCODE after " - " only when non-empty,
        // otherwise the code stands alone.
        if (!item.MODNAME.isEmpty()) {
            builder.append("<b>").append(item.MODCODE).append("</b> - ").append(item.MODNAME);
        } else {
            builder.append("<b>").append(item.MODCODE).append("</b>");
        }
    }
}
