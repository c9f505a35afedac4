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
 * both read as numbers (thousands separators ignored), otherwise as text ignoring case.
 */
public class SimpleTableDataAdapter extends TableDataAdapter<String[]> {

    public SimpleTableDataAdapter(Context context, String[][] data) {
        super(context, Arrays.asList(data));
    }

    @Override
    public View getCellView(int rowIndex, int columnIndex, ViewGroup parentView) {
        TextView textView = new TextView(getContext());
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
            try {
                return Double.compare(Double.parseDouble(x.replace(",", "").replace(" ", "")),
                        Double.parseDouble(y.replace(",", "").replace(" ", "")));
            } catch (NumberFormatException e) {
                return x.compareToIgnoreCase(y);
            }
        };
    }

    /**
     * The cell text, empty for a missing row entry or column.
     */
    private static String cell(String[] row, int columnIndex) {
        if (row == null || columnIndex >= row.length || row[columnIndex] == null) return "";
        return row[columnIndex];
    }
}
