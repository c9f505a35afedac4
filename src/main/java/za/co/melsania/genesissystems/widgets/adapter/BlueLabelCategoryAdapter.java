/*
 * Builds every spinner row, both the closed view and the dropdown entries, from the combo_item
 * layout, with the bold HTML label from title() and the icon hidden.
 */
package za.co.melsania.genesissystems.widgets.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import za.co.melsania.genesissystems.R;
import za.co.melsania.genesissystems.control.Utils;
import za.co.melsania.genesissystems.model.BlueLabelCategory;

/**
 * Spinner adapter for BlueLabel voucher categories, shown by CATEGORY_CODE.
 * Rows show text only.
 */
public class BlueLabelCategoryAdapter extends ArrayAdapter<BlueLabelCategory> {
    /**
     * Inflater taken from the activity given at construction and used for every row.
     */
    final LayoutInflater flater;

    public BlueLabelCategoryAdapter(Activity activity, int resource,
                        int textviewResourceld,
                        List<BlueLabelCategory> objects) {
        super(activity, resource,
                textviewResourceld, objects);
        flater = activity.getLayoutInflater();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated on every call, so nothing from an earlier item carries over.
        View row = flater.inflate(R.layout.combo_item,
                null, true);
        try {
            TextView txtTitle = row.findViewById(R.id.txtTitle);
            // getItem can return null here; title() then gives "UNTITLED".
            txtTitle.setText(Utils.fromHtml(title(getItem(position))));

            ImageView imageView = row.findViewById(R.id.imageView);
            // This spinner has no icon.
            imageView.setVisibility(View.GONE);
        } catch (Exception e) {
            // An error here, such as a view missing from the layout, is swallowed and the row is
            // still returned with whatever the layout shows.
            e.fillInStackTrace();
        }
        return row;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {

        // As in getView, convertView is ignored and a new row is inflated each time.
        View row = flater.inflate(R.layout.combo_item,
                null, true);
        try {
            TextView txtTitle = row.findViewById(R.id.txtTitle);
            txtTitle.setText(Utils.fromHtml(title(getItem(position))));

            ImageView imageView = row.findViewById(R.id.imageView);
            // Dropdown entries hide the icon, so only the selected view shows it.
            imageView.setVisibility(View.GONE);

        } catch (Exception e) {
            e.fillInStackTrace();
        }
        return row;
    }

    /**
     * The HTML label of one entry; a null entry shows "UNTITLED".
     */
    private String title(BlueLabelCategory item) {
        StringBuilder builder = new StringBuilder();
        if (item != null) {
            // CATEGORY_CODE goes into the HTML as it stands, so fromHtml reads any markup in it; a
            // null code becomes the text "null".
            builder.append("<b>").append(item.CATEGORY_CODE).append("</b>");
        } else {
            builder.append("<b>UNTITLED</b>");
        }
        return builder.toString();
    }
}
