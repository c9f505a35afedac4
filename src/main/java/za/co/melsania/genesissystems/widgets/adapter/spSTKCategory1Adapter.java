/*
 * Builds the spinner label for an STKCategory1 and passes ComboItemAdapter a product drawable from
 * the standalonestock resources and the string "UNTITLED".
 */
package za.co.melsania.genesissystems.widgets.adapter;

import android.app.Activity;

import java.util.List;

import za.co.melsania.genesissystems.model.STKCategory1;

/**
 * Spinner adapter for level-1 stock categories.
 */
public class spSTKCategory1Adapter extends ComboItemAdapter<STKCategory1> {

    public spSTKCategory1Adapter(Activity activity, int resource,
                        int textviewResourceld,
                        List<STKCategory1> objects) {
        super(activity, resource, textviewResourceld, objects, za.co.melsania.standalonestock.R.drawable.product_64, "UNTITLED");
    }

    @Override
    void label(StringBuilder builder, STKCategory1 item) {
        // Only Category1 is shown; a null value appears as the text "null", since StringBuilder
        // appends null that way.
        builder.append("<b>").append(item.Category1).append("</b>");
    }
}
