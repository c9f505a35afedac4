/*
 * Builds the spinner label for an STKBrand and passes ComboItemAdapter a product drawable from the
 * standalonestock resources and the string "UNTITLED".
 */
package za.co.melsania.genesissystems.widgets.adapter;

import android.app.Activity;

import java.util.List;

import za.co.melsania.genesissystems.model.STKBrand;

/**
 * Spinner adapter for stock brands, shown by BrandID.
 */
public class spSTKBrandsAdapter extends ComboItemAdapter<STKBrand> {

    public spSTKBrandsAdapter(Activity activity, int resource,
                        int textviewResourceld,
                        List<STKBrand> objects) {
        super(activity, resource, textviewResourceld, objects, za.co.melsania.standalonestock.R.drawable.product_64, "UNTITLED");
    }

    @Override
    void label(StringBuilder builder, STKBrand item) {
        // Nothing follows the BrandID; a null BrandID appears as the text "null", since
        // StringBuilder appends null that way.
        builder.append("<b>").append(item.BrandID).append("</b>");
    }
}
