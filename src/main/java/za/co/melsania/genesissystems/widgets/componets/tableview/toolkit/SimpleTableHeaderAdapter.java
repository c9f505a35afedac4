/*
 * Turns an array of column titles into header cells: each is a TextView padded 8 dp on every side,
 * made bold on top of its current typeface, with the title's HTML rendered.
 */
package za.co.melsania.genesissystems.widgets.componets.tableview.toolkit;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import za.co.melsania.genesissystems.control.Utils;
import za.co.melsania.genesissystems.widgets.componets.tableview.TableHeaderAdapter;

/**
 * Header of plain column titles, one string per column, shown bold. Titles may hold HTML.
 */
public class SimpleTableHeaderAdapter extends TableHeaderAdapter {

    private final String[] headers;

    public SimpleTableHeaderAdapter(Context context, String[] headers) {
        super(context);
        // The array is kept as given, not copied, so its length decides which columns get a title.
        this.headers = headers;
    }

    @Override
    public View getHeaderView(int columnIndex, ViewGroup parentView) {
        TextView textView = new TextView(getContext());
        int pad = (int) (8 * getContext().getResources().getDisplayMetrics().density);
        textView.setPadding(pad, pad, pad, pad);
        // Keeps the TextView's current typeface family and only adds the bold style.
        textView.setTypeface(textView.getTypeface(), Typeface.BOLD);
        // A column past the end of the titles gets an empty header.
        textView.setText(columnIndex < headers.length ? Utils.fromHtml(headers[columnIndex]) : "");
        return textView;
    }
}
