/*
 * Builds spinner rows for any item type; a subclass only has to append an item's HTML in label.
 * Both the closed view and each dropdown row go through row, which ignores convertView and
 * inflates a fresh combo_item every time. icon and none come from the constructor and are the same
 * for every row.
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

/**
 * Base of the spinner adapters: every entry is a combo_item row with its HTML label. The closed
 * spinner shows the adapter's icon beside the label; dropdown rows hide it. A null entry shows the
 * adapter's word for no entry, in bold.
 */
public abstract class ComboItemAdapter<T> extends ArrayAdapter<T> {
    private final LayoutInflater flater;
    private final int icon;
    private final String none;

    /**
     * resource and textviewResourceld are passed only to ArrayAdapter; the rows built here always
     * use combo_item, whatever those ids are.
     */
    ComboItemAdapter(Activity activity, int resource, int textviewResourceld, List<T> objects, int icon, String none) {
        super(activity, resource, textviewResourceld, objects);
        flater = activity.getLayoutInflater();
        this.icon = icon;
        this.none = none;
    }

    /** Adds the HTML label of an entry that is not null. */
    abstract void label(StringBuilder builder, T item);

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return row(position, true);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return row(position, false);
    }

    private View row(int position, boolean closed) {
        // A new row is inflated on every call, so nothing from an earlier item carries over.
        View row = flater.inflate(R.layout.combo_item, null, true);
        try {
            T item = getItem(position);
            StringBuilder builder = new StringBuilder();
            // label is only ever called with a non-null item, so subclasses need no null check of
            // their own.
            if (item != null) label(builder, item);
            else builder.append("<b>").append(none).append("</b>");
            ((TextView) row.findViewById(R.id.txtTitle)).setText(Utils.fromHtml(builder.toString()));

            ImageView imageView = row.findViewById(R.id.imageView);
            // The drawable is loaded only for the closed view; dropdown rows skip the lookup and
            // collapse the image so it takes no space.
            if (closed) imageView.setImageDrawable(Utils.getDrawable(getContext(), icon));
            imageView.setVisibility(closed ? View.VISIBLE : View.GONE);
        } catch (Exception e) {
            // A failure while filling the row, such as a missing view id, is not rethrown; the row
            // is still returned with whatever was set before the failure.
            e.fillInStackTrace();
        }
        return row;
    }
}
