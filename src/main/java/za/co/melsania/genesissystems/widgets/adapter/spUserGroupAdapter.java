/*
 * Builds the spinner label for a SysUserGroup and passes ComboItemAdapter a users drawable and the
 * string "UNTITLED" along with the caller's arguments.
 */
package za.co.melsania.genesissystems.widgets.adapter;

import android.app.Activity;

import java.util.List;

import za.co.melsania.genesissystems.R;
import za.co.melsania.genesissystems.model.SysUserGroup;

/**
 * Spinner adapter for user groups: the bold group code, then its description.
 */
public class spUserGroupAdapter extends ComboItemAdapter<SysUserGroup> {

    public spUserGroupAdapter(Activity activity, int resource,
                        int textviewResourceld,
                        List<SysUserGroup> objects) {
        super(activity, resource, textviewResourceld, objects, R.drawable.users, "UNTITLED");
    }

    @Override
    void label(StringBuilder builder, SysUserGroup item) {
        // GROUPDESC must be non-null; USERGROUP "ADM" with GROUPDESC "Admins" gives "<b>ADM</b> -
        // Admins", and an empty description leaves only the code.
        if (!item.GROUPDESC.isEmpty()) {
            builder.append("<b>").append(item.USERGROUP).append("</b> - ").append(item.GROUPDESC);
        } else {
            builder.append("<b>").append(item.USERGROUP).append("</b>");
        }
    }
}
