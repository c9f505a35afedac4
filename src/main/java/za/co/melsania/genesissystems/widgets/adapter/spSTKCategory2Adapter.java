/*
 * Builds the spinner label for an STKCategory2 and passes ComboItemAdapter a product drawable from
 * the standalonestock resources and the string "UNTITLED".
 */
package za.co.melsania.genesissystems.widgets.adapter;

import android.app.Activity;

import java.util.List;

import za.co.melsania.genesissystems.model.STKCategory2;

/**
 * Spinner adapter for level-2 stock categories.
 */
public class spSTKCategory2Adapter extends ComboItemAdapter<STKCategory2> {

    public spSTKCategory2Adapter(Activity activity, int resource,
                        int textviewResourceld,
                        List<STKCategory2> objects) {
        super(activity, resource, textviewResourceld, objects, za.co.melsania.standalonestock.R.drawable.product_64, "UNTITLED");
    }

    @Override
    void label(StringBuilder builder, STKCategory2 item) {
        // Only Category2 is shown; a null value appears as the text "null", since StringBuilder
        // appends null that way.
        builder.append("<b>").append(item.Category2).append("</b>");
    }
}
