/*
 * Holds a private copy of the row list and hands rows out by index. Subclasses build each cell
 * view and supply a comparator per column, and sort applies that comparator to the copy in place.
 * After a sort, the row indexes passed to getCellView refer to the sorted order.
 */
package za.co.melsania.genesissystems.widgets.componets.tableview;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Supplies the rows of a {@link SortableTableView}: one cell view per row and column, and the
 * order used when the table is sorted by a column.
 *
 * @param <T> the type of one row of data
 */
public abstract class TableDataAdapter<T> {

    private final Context context;
    private final List<T> data;

    protected TableDataAdapter(Context context, List<T> data) {
        this.context = context;
        // Copied so that sorting never reorders the caller's list and later changes to that list
        // do not show here.
        this.data = new ArrayList<>(data);
    }

    public Context getContext() {
        return context;
    }

    public int getCount() {
        return data.size();
    }

    public T getRowData(int rowIndex) {
        return data.get(rowIndex);
    }

    /**
     * The view shown for the cell at rowIndex, columnIndex.
     */
    public abstract View getCellView(int rowIndex, int columnIndex, ViewGroup parentView);

    /**
     * The order of two rows when the table is sorted by columnIndex.
     */
    protected abstract Comparator<T> getColumnComparator(int columnIndex);

    /**
     * Reorders the rows by columnIndex (stable, so equal rows keep their relative order).
     */
    public void sort(int columnIndex, boolean ascending) {
        Comparator<T> comparator = getColumnComparator(columnIndex);
        // reverseOrder keeps ties equal, so in descending order equal rows still keep their
        // earlier relative order instead of flipping.
        Collections.sort(data, ascending ? comparator : Collections.reverseOrder(comparator));
    }
}
