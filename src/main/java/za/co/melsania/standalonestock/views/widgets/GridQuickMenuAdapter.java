/*
 * Feeds a grid of quick-scan menu tiles from STKQuickScan items, each showing a short name, an
 * optional image and a background that marks checked items. Image display is fixed in the
 * constructor from the system settings, so changing it needs a new adapter. Image choice runs in a
 * block posted to the main looper, which picks a category drawable or a server image by item type.
 */
package za.co.melsania.standalonestock.views.widgets;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.List;

import za.co.melsania.genesissystems.GENESIS;
import za.co.melsania.genesissystems.control.Utils;
import za.co.melsania.genesissystems.model.STKQuickScan;
import za.co.melsania.standalonestock.R;
import za.co.melsania.standalonestock.control.TILL_UTIL;

public class GridQuickMenuAdapter extends BaseAdapter {

    private final List<STKQuickScan> feedItemList;
    private final Context mContext;

    private boolean view_image = true;

    public GridQuickMenuAdapter(Context context, List<STKQuickScan> feedItemList) {
        this.feedItemList = feedItemList;
        this.mContext = context;
        // Thumbnails show only when the setting looked up under 903 equals Y, ignoring case; any
        // other value hides them.
        view_image = Utils.Number_Map_String(GENESIS.SYSTEM_SETTINGS, 903).equalsIgnoreCase("Y");

    }

    @Override
    public int getCount() {
        return feedItemList.size();
    }

    @Override
    public STKQuickScan getItem(int i) {
        return feedItemList.get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        View vi = view;
        try {

            if (vi == null) {
                LayoutInflater mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                vi = mInflater.inflate(R.layout.grid_item_card_sub, null);
            }
            TextView txtsub = vi.findViewById(R.id.sub);

            final STKQuickScan item = getItem(i);

            String LINKCODE = item.STOCKCODE;

            if (!item.LINKCODE.isEmpty())
                LINKCODE = item.LINKCODE;

            if ((LINKCODE.isEmpty() && !item.MENUCODE.isEmpty())) {
                LINKCODE = item.MENUCODE;
            }

            String Description1 = item.ShortName;

            // Falls back to DESCRIPTION1 when ShortName is empty. For example, ShortName "" and
            // DESCRIPTION1 "Bread" shows Bread, while both empty shows an empty label.
            Description1 = (Description1.isEmpty() && !item.DESCRIPTION1.isEmpty()) ? item.DESCRIPTION1 : Description1;


            txtsub.setText(Utils.fromHtml(Description1));

            ImageView imgThump = vi.findViewById(R.id.thumbnail);
            if (view_image) {
                imgThump.setVisibility(View.VISIBLE);

                final Handler handler = new Handler(Looper.getMainLooper());
                // item and imgThump are captured now, so the posted block uses this bind's item
                // even though it runs after getView returns.
                handler.post(() -> {
                    try {


                        String Description = item.ShortName;

                        Description = (Description.isEmpty() && !item.DESCRIPTION1.isEmpty()) ? item.DESCRIPTION1 : Description;


                        // Order matters here. A type M item with no stock code, and any type D
                        // item, return early with a category icon, keyed by name for M and by
                        // MENUCODE for D, before the stock-code image check.
                        if (item.ITEMTYPE.equalsIgnoreCase("M") && item.STOCKCODE.isEmpty()) {
                            imgThump.setImageDrawable(TILL_UTIL.getCategoryDrawable(mContext, Description));
                            return;
                        }

                        if (item.ITEMTYPE.equalsIgnoreCase("D")) {
                            imgThump.setImageDrawable(TILL_UTIL.getCategoryDrawable(mContext, item.MENUCODE));
                            return;
                        }

                        if (!item.STOCKCODE.isEmpty()) {
                            // The URL uses item.LINKCODE as stored, possibly empty. It asks for a
                            // 150-pixel-high image for the current profile's client and branch and
                            // the item's company.
                            String url = GENESIS.connection.ServerURL + "V2/" + "LOCAL-IMAGE" + "/" + GENESIS.CURRENT_APPID + "/STK/" + item.STOCKCODE + "/" + item.LINKCODE + "?h=150" + "&client=" + GENESIS.CurrentProfile.ServerCode + "&co=" + item.CO + "&branch=" + GENESIS.CurrentProfile.BRANCH;
                            Utils.DisplayImage(mContext, url, imgThump);
                        }


                    } catch (Exception e) {
                        e.fillInStackTrace();
                    }
                });
            } else imgThump.setVisibility(View.GONE);

            // Both branches set the colour, so a recycled tile never keeps the previous item's
            // checked highlight.
            if (item.CHECKED)
                vi.setBackgroundColor(ContextCompat.getColor(mContext, R.color.colorAccent));
            else
                vi.setBackgroundColor(ContextCompat.getColor(mContext, R.color.colorBackgroundButton));


            return vi;
        } catch (Exception e) {
            e.fillInStackTrace();
        }
        return vi;
    }
}
