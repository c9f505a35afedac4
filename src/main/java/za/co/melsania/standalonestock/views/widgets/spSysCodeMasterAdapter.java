/*
 * Spinner adapter for SysCodeMaster records that draws each entry from the combo_item layout as
 * HTML text: the CODE in bold, followed by " - " and DESCRIPTION when the description is not
 * empty. getView builds the closed spinner's face with a cash icon, and getDropDownView builds the
 * list entries with identical text but no icon. Layout and view ids come from the genesissystems R
 * class, while the icon is read from the standalonestock R class.
 */
package za.co.melsania.standalonestock.views.widgets;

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
import za.co.melsania.genesissystems.model.SysCodeMaster;

public class spSysCodeMasterAdapter extends ArrayAdapter<SysCodeMaster> {
    /**
     * Taken from the activity at construction and used by both view methods to inflate rows.
     */
    final LayoutInflater flater;

    public spSysCodeMasterAdapter(Activity activity, int resource,
                        int textviewResourceld,
                        List<SysCodeMaster> objects) {
        super(activity, resource,
                textviewResourceld, objects);
        flater = activity.getLayoutInflater();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Each call inflates a fresh row and ignores convertView, so every field is set from the
        // current item alone.
        View row = flater.inflate(R.layout.combo_item,
                null, true);
        try {

            SysCodeMaster item = getItem(position);

            StringBuilder builder = new StringBuilder();
            String html = "";
            // A null item shows UNTITLED; otherwise CODE C with DESCRIPTION Cash gives <b>C</b> -
            // Cash, and an empty description leaves just <b>C</b>.
            if (item != null) {
                if (!item.DESCRIPTION.isEmpty()) {
                    builder.append("<b>");
                    builder.append(item.CODE);
                    builder.append("</b> - ");
                    builder.append(item.DESCRIPTION);
                } else {
                    builder.append("<b>");
                    builder.append(item.CODE);
                    builder.append("</b>");
                }
            } else {
                builder.append("<b>UNTITLED</b>");
            }
            html = builder.toString();

            TextView txtTitle = row.findViewById(R.id.txtTitle);
            txtTitle.setText(Utils.fromHtml(html));

            ImageView imageView = row.findViewById(R.id.imageView);
            // The cash icon appears only on the closed spinner face.
            imageView.setImageDrawable(Utils.getDrawable(getContext(),
                    za.co.melsania.standalonestock.R.drawable.cash_32));

        } catch (Exception e) {
            e.fillInStackTrace();
        }
        return row;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {

        View row = flater.inflate(R.layout.combo_item,
                null, true);
        try {
            // Builds the same text as getView so an entry looks alike in the list and once
            // selected.
            SysCodeMaster item = getItem(position);
            StringBuilder builder = new StringBuilder();
            String html = "";
            if (item != null) {
                if (!item.DESCRIPTION.isEmpty()) {
                    builder.append("<b>");
                    builder.append(item.CODE);
                    builder.append("</b> - ");
                    builder.append(item.DESCRIPTION);
                } else {
                    builder.append("<b>");
                    builder.append(item.CODE);
                    builder.append("</b>");
                }
            } else {
                builder.append("<b>UNTITLED</b>");
            }
            html = builder.toString();

            TextView txtTitle = row.findViewById(R.id.txtTitle);
            txtTitle.setText(Utils.fromHtml(html));

            ImageView imageView = row.findViewById(R.id.imageView);
            // The icon is hidden in the drop-down list, leaving text only.
            imageView.setVisibility(View.GONE);

        } catch (Exception e) {
            e.fillInStackTrace();
        }
        return row;
    }
}
