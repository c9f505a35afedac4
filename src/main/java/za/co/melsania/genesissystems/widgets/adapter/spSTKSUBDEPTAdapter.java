/*
 * Builds the spinner label for an STKSUBDEPT and passes ComboItemAdapter a product drawable from
 * the standalonestock resources and the string "UNTITLED".
 */
package za.co.melsania.genesissystems.widgets.adapter;

import android.app.Activity;

import java.util.List;

import za.co.melsania.genesissystems.model.STKSUBDEPT;

/**
 * Spinner adapter for stock sub-departments.
 */
public class spSTKSUBDEPTAdapter extends ComboItemAdapter<STKSUBDEPT> {

    public spSTKSUBDEPTAdapter(Activity activity, int resource,
                        int textviewResourceld,
                        List<STKSUBDEPT> objects) {
        super(activity, resource, textviewResourceld, objects, za.co.melsania.standalonestock.R.drawable.product_64, "UNTITLED");
    }

    @Override
    void label(StringBuilder builder, STKSUBDEPT item) {
        // Only SUBDEPT is shown, with nothing after it; a null value appears as the text "null".
        builder.append("<b>").append(item.SUBDEPT).append("</b>");
    }
}
