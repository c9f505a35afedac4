/*
 * Feeds a grid with one card per BlueLabelManufacturer from the list passed in, held by reference.
 * getCount and getItem read that list directly, and getItemId is just the position. getView reuses
 * the card the grid offers or inflates grid_item_card, then sets every part on each call, so a
 * reused card never keeps an earlier vendor's text.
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
import za.co.melsania.genesissystems.model.BlueLabelManufacturer;
import za.co.melsania.genesissystems.widgets.MyAppActivity;

/**
 * Grid of BlueLabel prepaid vendors: the vendor name with its code underneath.
 */
public class GridBlueLabelManuAdapter extends BaseAdapter {

    private final List<BlueLabelManufacturer> feedItemList;
    private final MyAppActivity mContext;

    public GridBlueLabelManuAdapter(MyAppActivity context, List<BlueLabelManufacturer> feedItemList) {
        this.mContext = context;
        this.feedItemList = feedItemList;
    }

    @Override
    public int getCount() {
        return feedItemList.size();
    }

    @Override
    public BlueLabelManufacturer getItem(int i) {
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
                // No parent is passed, so the layout attributes on the XML root are not applied
                // and the grid supplies the cell's size.
                vi = mInflater.inflate(R.layout.grid_item_card, null);
            }
            BlueLabelManufacturer item = getItem(i);

            TextView txtTitle = vi.findViewById(R.id.title);
            TextView txtSub = vi.findViewById(R.id.sub);
            TextView txtBadge = vi.findViewById(R.id.badge);
            ImageView imgThump = vi.findViewById(R.id.thumbnail);

            // NAME is wrapped in bold and parsed as HTML, so markup inside a name is rendered
            // rather than shown as text.
            txtTitle.setText(Utils.fromHtml("<b>" + item.NAME + "</b>"));
            // CODE is parsed as HTML as well, without bold.
            txtSub.setText(Utils.fromHtml(item.CODE));
            txtBadge.setVisibility(View.GONE);
            imgThump.setImageDrawable(Utils.getDrawable(mContext, R.drawable.company_icon));
        } catch (Exception e) {
            // Errors, such as a position past the list end, are not rethrown; the card is returned
            // as far as it was filled.
            e.fillInStackTrace();
        }
        return vi;
    }
}
