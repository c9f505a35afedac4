/*
 * Builds the spinner label for a POSTillMaster and passes ComboItemAdapter a cash drawable from
 * the standalonestock resources and the string "UNTITLED".
 */
package za.co.melsania.genesissystems.widgets.adapter;

import android.app.Activity;

import java.util.List;

import za.co.melsania.genesissystems.model.POSTillMaster;

/**
 * Spinner adapter for tills: the bold till number, then the till name.
 */
public class spPOSTillMasterAdapter extends ComboItemAdapter<POSTillMaster> {

    public spPOSTillMasterAdapter(Activity activity, int resource,
                        int textviewResourceld,
                        List<POSTillMaster> objects) {
        super(activity, resource, textviewResourceld, objects, za.co.melsania.standalonestock.R.drawable.cash_32, "UNTITLED");
    }

    @Override
    void label(StringBuilder builder, POSTillMaster item) {
        // NAME must be non-null; TILLNO "3" with NAME "Front" gives "<b>3</b> - Front", and an
        // empty NAME leaves only the bold number.
        if (!item.NAME.isEmpty()) {
            builder.append("<b>").append(item.TILLNO).append("</b> - ").append(item.NAME);
        } else {
            builder.append("<b>").append(item.TILLNO).append("</b>");
        }
    }
}
