/*
 * Builds the spinner label for a SysBranch and passes ComboItemAdapter a warehouse drawable and
 * the string "UNTITLED" along with the caller's arguments.
 */
package za.co.melsania.genesissystems.widgets.adapter;

import android.app.Activity;

import java.util.List;

import za.co.melsania.genesissystems.R;
import za.co.melsania.genesissystems.model.SysBranch;

/**
 * Spinner adapter for branches: the bold branch code, then the branch name when it has one.
 */
public class SpSysBranch extends ComboItemAdapter<SysBranch> {

    public SpSysBranch(Activity activity, int resource,
                        int textviewResourceld,
                        List<SysBranch> objects) {
        super(activity, resource, textviewResourceld, objects, R.drawable.warehouse, "UNTITLED");
    }

    @Override
    void label(StringBuilder builder, SysBranch item) {
        // BRName must be non-null; the dash is written only with a name, so Branch "002" and
        // BRName "" give "<b>002</b>" with no trailing separator.
        if (!item.BRName.isEmpty()) {
            builder.append("<b>").append(item.Branch).append("</b> - ").append(item.BRName);
        } else {
            builder.append("<b>").append(item.Branch).append("</b>");
        }
    }
}
