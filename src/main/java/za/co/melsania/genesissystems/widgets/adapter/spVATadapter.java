/*
 * Builds the spinner label for a SysTax and passes ComboItemAdapter a cash drawable from the
 * standalonestock resources and the string "UNTITLED".
 */
package za.co.melsania.genesissystems.widgets.adapter;

import android.app.Activity;

import java.util.List;

import za.co.melsania.genesissystems.model.SysTax;

/**
 * Spinner adapter for VAT codes, shown by taxCode.
 */
public class spVATadapter extends ComboItemAdapter<SysTax> {

    public spVATadapter(Activity activity, int resource,
                        int textviewResourceld,
                        List<SysTax> objects) {
        super(activity, resource, textviewResourceld, objects, za.co.melsania.standalonestock.R.drawable.cash_32, "UNTITLED");
    }

    @Override
    void label(StringBuilder builder, SysTax item) {
        // Only taxCode is shown, with no rate or description; a null code appears as the text
        // "null".
        builder.append("<b>").append(item.taxCode).append("</b>");
    }
}
