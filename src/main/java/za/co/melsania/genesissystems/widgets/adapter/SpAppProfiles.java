/*
 * Builds the bold-markup spinner label for an AppProfile and passes ComboItemAdapter a company
 * drawable and the string "UNTITLED" along with the caller's arguments.
 */
package za.co.melsania.genesissystems.widgets.adapter;

import android.app.Activity;

import java.util.List;

import za.co.melsania.genesissystems.R;
import za.co.melsania.genesissystems.model.AppProfile;

/**
 * Spinner adapter for app profiles: the profile name in bold, then its company and branch.
 */
public class SpAppProfiles extends ComboItemAdapter<AppProfile> {

    public SpAppProfiles(Activity activity, int resource,
                        int textviewResourceld,
                        List<AppProfile> objects) {
        super(activity, resource, textviewResourceld, objects, R.drawable.company_icon, "UNTITLED");
    }

    @Override
    void label(StringBuilder builder, AppProfile item) {
        builder.append("<b>").append(item.Name).append("</b>");
        // CO and BRANCH must be non-null, and BRANCH shows only after a company, so Name "Main",
        // CO "01", BRANCH "" gives "<b>Main</b> - 01".
        if (!item.CO.isEmpty()) {
            builder.append(" - ").append(item.CO);
            if (!item.BRANCH.isEmpty()) builder.append("/").append(item.BRANCH);
        }
    }
}
