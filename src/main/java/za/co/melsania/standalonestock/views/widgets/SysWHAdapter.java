/*
 * Spinner adapter for SYSWH warehouse records that draws each entry from the combo_item layout as
 * HTML text: the WH code in bold, followed by " - " and WHNAME when the name is not empty. getView
 * builds the closed spinner's face with a warehouse icon, while getDropDownView builds the list
 * entries with the same text and the icon hidden. The layout and ids come from the genesissystems
 * R class and the icon from the standalonestock R class.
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
import za.co.melsania.genesissystems.model.SYSWH;

public class SysWHAdapter extends ArrayAdapter<SYSWH> {

    /**
     * Obtained from the activity in the constructor and used by both view methods to build rows.
     */
    final LayoutInflater flater;

    public SysWHAdapter(Activity activity, int resource,
                        int textviewResourceld,
                        List<SYSWH> objects) {
        super(activity, resource,
                textviewResourceld, objects);
        flater = activity.getLayoutInflater();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A new row is inflated on every call and convertView is not used, so nothing carries over
        // from an earlier position.
        View row = flater.inflate(R.layout.combo_item,
                null, true);
        try {

            SYSWH values = getItem(position);

            StringBuilder builder = new StringBuilder();
            String html = "";
            // A null item shows UNTITLED; otherwise WH 01 with WHNAME Main gives <b>01</b> - Main,
            // and an empty WHNAME gives just <b>01</b>.
            if (values != null) {
                if (!values.WHNAME.isEmpty()) {
                    builder.append("<b>");
                    builder.append(values.WH);
                    builder.append("</b> - ");
                    builder.append(values.WHNAME);
                } else {
                    builder.append("<b>");
                    builder.append(values.WH);
                    builder.append("</b>");
                }
            } else {
                builder.append("<b>UNTITLED</b>");
            }
            html = builder.toString();

            TextView txtTitle = row.findViewById(R.id.txtTitle);
            txtTitle.setText(Utils.fromHtml(html));

            ImageView imageView = row.findViewById(R.id.imageView);
            // Only the closed spinner face shows the warehouse icon.
            imageView.setImageDrawable(Utils.getDrawable(getContext(),
                    za.co.melsania.standalonestock.R.drawable.warehouse_32));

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
            // Same text rules as getView, so the chosen entry reads the same open and closed.
            SYSWH values = getItem(position);
            StringBuilder builder = new StringBuilder();
            String html = "";
            if (values != null) {
                if (!values.WHNAME.isEmpty()) {
                    builder.append("<b>");
                    builder.append(values.WH);
                    builder.append("</b> - ");
                    builder.append(values.WHNAME);
                } else {
                    builder.append("<b>");
                    builder.append(values.WH);
                    builder.append("</b>");
                }
            } else {
                builder.append("<b>UNTITLED</b>");
            }
            html = builder.toString();

            TextView txtTitle = row.findViewById(R.id.txtTitle);
            txtTitle.setText(Utils.fromHtml(html));

            ImageView imageView = row.findViewById(R.id.imageView);
            // Drop-down entries hide the icon and show text only.
            imageView.setVisibility(View.GONE);

        } catch (Exception e) {
            e.fillInStackTrace();
        }
        return row;
    }
}
