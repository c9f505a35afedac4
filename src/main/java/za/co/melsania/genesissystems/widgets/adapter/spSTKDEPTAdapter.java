/*
 * Builds the spinner label for an STKDEPT and passes ComboItemAdapter a product drawable from the
 * standalonestock resources and the string "UNTITLED".
 */
package za.co.melsania.genesissystems.widgets.adapter;

import android.app.Activity;

import java.util.List;

import za.co.melsania.genesissystems.model.STKDEPT;

/**
 * Spinner adapter for stock departments.
 */
public class spSTKDEPTAdapter extends ComboItemAdapter<STKDEPT> {

    public spSTKDEPTAdapter(Activity activity, int resource,
                        int textviewResourceld,
                        List<STKDEPT> objects) {
        super(activity, resource, textviewResourceld, objects, za.co.melsania.standalonestock.R.drawable.product_64, "UNTITLED");
    }

    @Override
    void label(StringBuilder builder, STKDEPT item) {
        // Only DEPTCODE is shown, with no name after it; a null code appears as the text "null".
        builder.append("<b>").append(item.DEPTCODE).append("</b>");
    }
}
