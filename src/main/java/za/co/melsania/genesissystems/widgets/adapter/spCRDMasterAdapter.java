/*
 * Builds the spinner label for a CRDMaster and passes ComboItemAdapter an accounts drawable and
 * the string "UNTITLED" along with the caller's arguments.
 */
package za.co.melsania.genesissystems.widgets.adapter;

import android.app.Activity;

import java.util.List;

import za.co.melsania.genesissystems.R;
import za.co.melsania.genesissystems.model.CRDMaster;

/**
 * Spinner adapter for suppliers (creditors): the bold account, then the supplier name.
 */
public class spCRDMasterAdapter extends ComboItemAdapter<CRDMaster> {

    public spCRDMasterAdapter(Activity activity, int resource,
                        int textviewResourceld,
                        List<CRDMaster> objects) {
        super(activity, resource, textviewResourceld, objects, R.drawable.accounts, "UNTITLED");
    }

    @Override
    void label(StringBuilder builder, CRDMaster item) {
        // Name must be non-null; Account "ABC01" with Name "Supplier" gives "<b>ABC01</b> -
        // Supplier", and an empty Name leaves only the bold account.
        if (!item.Name.isEmpty()) {
            builder.append("<b>").append(item.Account).append("</b> - ").append(item.Name);
        } else {
            builder.append("<b>").append(item.Account).append("</b>");
        }
    }
}
