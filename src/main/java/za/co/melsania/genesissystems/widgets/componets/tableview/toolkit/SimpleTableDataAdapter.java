/*
 * Adapts a String[][] to the table: each cell becomes a padded TextView with its HTML rendered.
 * Each column's comparator renders the HTML again, trims it and chooses a numeric or a text
 * comparison for every pair of rows.
 */
package za.co.melsania.genesissystems.widgets.componets.tableview.toolkit;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Comparator;

import za.co.melsania.genesissystems.control.Utils;
import za.co.melsania.genesissystems.widgets.componets.tableview.TableDataAdapter;

/**
 * Rows of strings, one String[] per row and one string per column. Cells may hold HTML (for
 * example "&lt;b&gt;12.50&lt;/b&gt;"). Sorting compares the cells' visible text: as numbers when
 * both read as numbers (thousands separators ignored), numbers before other text, otherwise as
 * text ignoring case.
 */
public class SimpleTableDataAdapter extends TableDataAdapter<String[]> {

    public SimpleTableDataAdapter(Context context, String[][] data) {
        super(context, Arrays.asList(data));
    }

    @Override
    public View getCellView(int rowIndex, int columnIndex, ViewGroup parentView) {
        TextView textView = new TextView(getContext());
        // 8 dp in pixels; at a density of 2.0 this is 16 px, so cells get 16 px left and right and
        // 8 px top and bottom.
        int pad = (int) (8 * getContext().getResources().getDisplayMetrics().density);
        textView.setPadding(pad, pad / 2, pad, pad / 2);
        textView.setText(Utils.fromHtml(cell(getRowData(rowIndex), columnIndex)));
        return textView;
    }

    @Override
    protected Comparator<String[]> getColumnComparator(int columnIndex) {
        return (a, b) -> {
            String x = Utils.fromHtml(cell(a, columnIndex)).toString().trim();
            String y = Utils.fromHtml(cell(b, columnIndex)).toString().trim();
            Double nx = number(x);
            Double ny = number(y);
            // Example: "1,200" against "<b>950</b>" compares 1200 with 950 and is positive; "12"
            // against "abc" returns -1, so the number comes first when ascending.
            if (nx != null && ny != null) return Double.compare(nx, ny);
            if (nx != null || ny != null) return nx != null ? -1 : 1;
            return x.compareToIgnoreCase(y);
        };
    }

    private static Double number(String s) {
        try {
            // Commas and spaces are removed before parsing, so "1,200" and "1 200" both read as
            // 1200. An empty cell throws here and counts as text, sorting before non-empty text.
            return Double.parseDouble(s.replace(",", "").replace(" ", ""));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * The cell text, empty for a missing row entry or column.
     */
    private static String cell(String[] row, int columnIndex) {
        if (row == null || columnIndex >= row.length || row[columnIndex] == null) return "";
        return row[columnIndex];
    }
}
