/*
 * Feeds a grid of BitmapDesc entries from the list passed in, held by reference. Each card uses
 * grid_item_card_sub, which is filled with only an image and a subtitle. Unlike the other grids,
 * getItemId returns the entry's own ID, so ids follow the data rather than the position. getView
 * reuses the offered card or inflates a new one, and always resets both image and text.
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
import za.co.melsania.genesissystems.model.BitmapDesc;
import za.co.melsania.genesissystems.widgets.MyAppActivity;

/**
 * Grid of locally stored pictures: each cell shows the bitmap with its description underneath.
 */
public class GridImageAdapter extends BaseAdapter {

    private final List<BitmapDesc> feedItemList;
    private final MyAppActivity mContext;

    public GridImageAdapter(MyAppActivity context, List<BitmapDesc> feedItemList) {
        this.mContext = context;
        this.feedItemList = feedItemList;
    }

    @Override
    public int getCount() {
        return feedItemList.size();
    }

    @Override
    public BitmapDesc getItem(int i) {
        return feedItemList.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The entry is read here, so a position outside the list throws instead of returning an
        // id.
        return feedItemList.get(i).ID;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        View vi = view;
        try {
            if (vi == null) {
                LayoutInflater mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                vi = mInflater.inflate(R.layout.grid_item_card_sub, null);
            }
            BitmapDesc item = getItem(i);

            ImageView imgThump = vi.findViewById(R.id.thumbnail);
            TextView txtSub = vi.findViewById(R.id.sub);

            // The bitmap is set exactly as the entry holds it; no scaling or copying is done here.
            imgThump.setImageBitmap(item.DATA);
            txtSub.setText(Utils.fromHtml(item.DESC));
        } catch (Exception e) {
            // Errors while filling are not rethrown; the card is returned as far as it was filled.
            e.fillInStackTrace();
        }
        return vi;
    }
}
