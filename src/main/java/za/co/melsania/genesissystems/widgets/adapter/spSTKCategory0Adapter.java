/*
 * Builds the spinner label for an STKCategory0 and passes ComboItemAdapter a product drawable from
 * the standalonestock resources and the string "UNTITLED".
 */
package za.co.melsania.genesissystems.widgets.adapter;

import android.app.Activity;

import java.util.List;

import za.co.melsania.genesissystems.model.STKCategory0;

/**
 * Spinner adapter for level-0 stock categories.
 */
public class spSTKCategory0Adapter extends ComboItemAdapter<STKCategory0> {

    public spSTKCategory0Adapter(Activity activity, int resource,
                        int textviewResourceld,
                        List<STKCategory0> objects) {
        super(activity, resource, textviewResourceld, objects, za.co.melsania.standalonestock.R.drawable.product_64, "UNTITLED");
    }

    @Override
    void label(StringBuilder builder, STKCategory0 item) {
        // Only Category0 is shown; a null value appears as the text "null", since StringBuilder
        // appends null that way.
        builder.append("<b>").append(item.Category0).append("</b>");
    }
}
