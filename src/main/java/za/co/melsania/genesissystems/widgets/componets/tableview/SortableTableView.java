/*
 * Lays out a vertical table built from LinearLayouts: a header row of adapter cells above a
 * scrolling column of data rows. The view keeps no data itself; it asks the TableHeaderAdapter and
 * TableDataAdapter for one view per cell and rebuilds the affected part whenever the column count
 * or an adapter changes. A header tap records the column and direction, leaves the sort to the
 * data adapter and redraws the rows.
 */
package za.co.melsania.genesissystems.widgets.componets.tableview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.core.widget.NestedScrollView;

/**
 * A small table: a header row from a {@link TableHeaderAdapter} above data rows from a
 * {@link TableDataAdapter}, each row split into columnCount equal columns. The rows scroll under
 * the fixed header when the view is given a fixed height. Tapping a header cell sorts the rows by
 * that column; tapping it again reverses the order.
 *
 * @param <T> the type of one row of data
 */
public class SortableTableView<T> extends LinearLayout {

    /**
     * Zero until setColumnCount is called; both render loops run columnCount times, so an unset
     * count leaves the header and the rows empty.
     */
    private int columnCount = 0;
    private TableHeaderAdapter headerAdapter;
    private TableDataAdapter<T> dataAdapter;
    /**
     * -1 means no column is sorted, so the next header tap on any column sorts ascending.
     */
    private int sortColumn = -1;
    private boolean sortAscending = true;

    private final LinearLayout headerRow;
    private final LinearLayout dataRows;

    public SortableTableView(Context context) {
        this(context, null);
    }

    public SortableTableView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SortableTableView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(VERTICAL);

        headerRow = new LinearLayout(context);
        headerRow.setOrientation(HORIZONTAL);
        addView(headerRow, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // The rows take the rest of the view's height and scroll inside it.
        NestedScrollView scroller = new NestedScrollView(context);
        dataRows = new LinearLayout(context);
        dataRows.setOrientation(VERTICAL);
        scroller.addView(dataRows, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        addView(scroller, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
    }

    /**
     * Sets how many columns each row shows and redraws the table.
     */
    public void setColumnCount(int columnCount) {
        // Both parts are rebuilt, because each supplies one view per column.
        this.columnCount = columnCount;
        renderHeader();
        renderData();
    }

    public void setHeaderAdapter(TableHeaderAdapter headerAdapter) {
        this.headerAdapter = headerAdapter;
        // Only the header is redrawn; the rows keep their current views.
        renderHeader();
    }

    /**
     * Shows the adapter's rows in their given order; a previous sort is forgotten.
     */
    public void setDataAdapter(TableDataAdapter<T> dataAdapter) {
        this.dataAdapter = dataAdapter;
        this.sortColumn = -1;
        renderData();
    }

    private void renderHeader() {
        headerRow.removeAllViews();
        if (headerAdapter == null) return;
        for (int c = 0; c < columnCount; c++) {
            final int column = c;
            // The click listener is set here, which replaces any listener the adapter put on the
            // cell.
            View cell = headerAdapter.getHeaderView(c, headerRow);
            cell.setOnClickListener(v -> sortBy(column));
            // Zero width with weight 1 gives each of the columnCount cells an equal share of the
            // row, so the header lines up with the data cells below.
            headerRow.addView(cell, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        }
    }

    private void renderData() {
        dataRows.removeAllViews();
        if (dataAdapter == null) return;
        // Every call drops all row views and asks the adapter for each cell again, so the work
        // grows with rows times columns.
        for (int r = 0; r < dataAdapter.getCount(); r++) {
            LinearLayout row = new LinearLayout(getContext());
            row.setOrientation(HORIZONTAL);
            // Every second row is lightly shaded to make long tables easier to follow.
            if (r % 2 == 1) row.setBackgroundColor(0x11000000);
            for (int c = 0; c < columnCount; c++) {
                row.addView(dataAdapter.getCellView(r, c, row), new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            }
            dataRows.addView(row, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    /**
     * Sorts the rows by column: ascending on the first tap of a column, then flipping on each
     * further tap of the same column.
     */
    private void sortBy(int column) {
        if (dataAdapter == null) return;
        // For example, a first tap on column 2 sorts ascending, a second tap descending and a
        // third ascending again; tapping column 0 then starts ascending.
        sortAscending = column != sortColumn || !sortAscending;
        sortColumn = column;
        // The view holds no copy of the rows, so sorting is left to the adapter and the rows are
        // rebuilt from it afterwards.
        dataAdapter.sort(column, sortAscending);
        renderData();
    }
}
