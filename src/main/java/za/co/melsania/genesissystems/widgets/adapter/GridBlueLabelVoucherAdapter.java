/*
 * Feeds a grid with one card per BlueLabelVoucher, showing only its value. Counting, lookup and
 * ids come straight from the list passed in, held by reference, with the position as id. getView
 * reuses the offered card or inflates grid_item_card, and sets title, subtitle, badge and icon on
 * every call, so a recycled card always ends in the same state.
 */
package za.co.melsania.genesissystems.widgets.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import za.co.melsania.genesissystems.R;
import za.co.melsania.genesissystems.control.Utils;
import za.co.melsania.genesissystems.model.BlueLabelVoucher;
import za.co.melsania.genesissystems.widgets.MyAppActivity;

/**
 * Grid of BlueLabel vouchers, shown by their value.
 */
public class GridBlueLabelVoucherAdapter extends BaseAdapter {

    private final List<BlueLabelVoucher> feedItemList;
    private final MyAppActivity mContext;

    public GridBlueLabelVoucherAdapter(MyAppActivity context, List<BlueLabelVoucher> feedItemList) {
        this.mContext = context;
        this.feedItemList = feedItemList;
    }

    @Override
    public int getCount() {
        return feedItemList.size();
    }

    @Override
    public BlueLabelVoucher getItem(int i) {
        return feedItemList.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        View vi = view;
        try {
            if (vi == null) {
                LayoutInflater mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                vi = mInflater.inflate(R.layout.grid_item_card, null);
            }
            BlueLabelVoucher item = getItem(i);

            TextView txtTitle = vi.findViewById(R.id.title);
            TextView txtSub = vi.findViewById(R.id.sub);
            TextView txtBadge = vi.findViewById(R.id.badge);
            ImageView imgThump = vi.findViewById(R.id.thumbnail);

            // VALUE goes through Utils.formatDecimal, then is wrapped in bold and parsed as HTML.
            txtTitle.setText(Utils.fromHtml("<b>" + Utils.formatDecimal(item.VALUE) + "</b>"));
            // The subtitle is collapsed rather than left empty, so the card keeps no height for
            // it.
            txtSub.setVisibility(View.GONE);
            txtBadge.setVisibility(View.GONE);
            imgThump.setImageDrawable(Utils.getDrawable(mContext, za.co.melsania.standalonestock.R.drawable.cash_32));
        } catch (Exception e) {
            // Errors while filling are not rethrown; the card is returned as far as it was filled.
            e.fillInStackTrace();
        }
        return vi;
    }
}
