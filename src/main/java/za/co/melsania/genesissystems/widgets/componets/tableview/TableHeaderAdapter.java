/*
 * Base for the header side of the table: it keeps the Context given at construction for subclasses
 * that build views, and leaves each column's header view to getHeaderView.
 */
package za.co.melsania.genesissystems.widgets.componets.tableview;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * Supplies the header cell of each column of a {@link SortableTableView}.
 */
public abstract class TableHeaderAdapter {

    private final Context context;

    protected TableHeaderAdapter(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    /**
     * The view shown in the header of columnIndex.
     */
    public abstract View getHeaderView(int columnIndex, ViewGroup parentView);
}
