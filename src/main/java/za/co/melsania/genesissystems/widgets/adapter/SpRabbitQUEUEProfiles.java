/*
 * Builds the spinner label for a SysRabbitMQMaster and passes ComboItemAdapter a cloud drawable
 * and the string "UNTITLED" along with the caller's arguments.
 */
package za.co.melsania.genesissystems.widgets.adapter;

import android.app.Activity;

import java.util.List;

import za.co.melsania.genesissystems.R;
import za.co.melsania.genesissystems.model.SysRabbitMQMaster;

/**
 * Spinner adapter for the RabbitMQ / payment endpoint profiles, shown by NAME.
 */
public class SpRabbitQUEUEProfiles extends ComboItemAdapter<SysRabbitMQMaster> {

    public SpRabbitQUEUEProfiles(Activity activity, int resource,
                        int textviewResourceld,
                        List<SysRabbitMQMaster> objects) {
        super(activity, resource, textviewResourceld, objects, R.drawable.cloud_32, "UNTITLED");
    }

    @Override
    void label(StringBuilder builder, SysRabbitMQMaster item) {
        // Only NAME is shown, so profiles sharing a NAME look alike in the list; NAME "Pay" gives
        // "<b>Pay</b>".
        builder.append("<b>").append(item.NAME).append("</b>");
    }
}
