/*
 * Feeds a grid of stock cards from STKMaster items, each showing the description, the link code or
 * stock code, an optional available-quantity badge and an optional server image. When show_onhand
 * is set, the badge is filled from the item's cached default on-hand and on-sales figures. It is
 * also handed to the stockDB for a live balance in query_WH. Image display is fixed at
 * construction from the system settings.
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

import com.serenegiant.utils.UIThreadHelper;

import java.util.List;

import za.co.melsania.genesissystems.GENESIS;
import za.co.melsania.genesissystems.control.Utils;
import za.co.melsania.genesissystems.control.db.stockDB;
import za.co.melsania.genesissystems.model.STKBalance;
import za.co.melsania.genesissystems.model.STKMaster;
import za.co.melsania.standalonestock.R;

public class GridStockAdapter extends BaseAdapter {

    String query_WH;
    private final List<STKMaster> feedItemList;
    private final Context mContext;
    private boolean show_onhand = false;
    private stockDB STKDB;

    private boolean view_image = true;

    public GridStockAdapter(boolean show_onhand, stockDB db, Context context, String query_WH, List<STKMaster> feedItemList) {
        this.feedItemList = feedItemList;
        this.mContext = context;
        this.show_onhand = show_onhand;
        this.STKDB = db;
        this.query_WH = query_WH;
        // Images show only when the setting stored under 903 reads Y, ignoring case.
        view_image = Utils.Number_Map_String(GENESIS.SYSTEM_SETTINGS, 903).equalsIgnoreCase("Y");

    }

    @Override
    public int getCount() {
        return feedItemList.size();
    }

    @Override
    public STKMaster getItem(int i) {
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
                vi = mInflater.inflate(R.layout.grid_item_card, null);
            }
            TextView txttitle = vi.findViewById(R.id.title);
            TextView txtsub = vi.findViewById(R.id.sub);
            TextView txtbadge = vi.findViewById(R.id.badge);
            final STKMaster item = getItem(i);
            try {
                if (show_onhand) {
                    // Queued through UIThreadHelper. A non-null balance replaces the badge text
                    // with (Onhand - SalesOrder) / UNITS passed through sg_RoundTo with
                    // QTYDECIMAL, while a null balance leaves the text alone.
                    UIThreadHelper.runOnUiThread(() -> {
                        try {
                            STKBalance balance = STKDB.CalcSTKBalance(item.CO, item.BRANCH, item.STOCKCODE, query_WH);
                            if (balance != null) {
                                txtbadge.setText(Utils.fromHtml(Utils.formatWeight(Utils.sg_RoundTo(((balance.Onhand - balance.SalesOrder) / item.UNITS), item.QTYDECIMAL))));
                            }
                        } catch (Exception e) {
                            e.fillInStackTrace();
                        }
                    });
                }
            } catch (Exception e) {
                e.fillInStackTrace();
            }
            String LINKCODE = item.STOCKCODE;
            if (!item.LINKCODE.isEmpty())
                LINKCODE = item.LINKCODE;

            // Writes 1 into the list's STKMaster itself, so the change outlasts this bind.
            if (item.UNITS == 0) // avoid dividing by zero units
                item.UNITS = 1;

            if (item.STOCKTYPE.equalsIgnoreCase("C") || item.STOCKTYPE.equalsIgnoreCase("N")) {
                txtbadge.setVisibility(View.VISIBLE);

            }

            txttitle.setText(Utils.fromHtml(item.DESCRIPTION1));
            txtsub.setText(Utils.fromHtml(LINKCODE));
            // Cached figures fill the badge straight away. For example, DEFAULT_ONHAND 10,
            // DEFAULT_ONSALES 4 and UNITS 2 give (10 - 4) / 2 = 3 before sg_RoundTo and
            // formatWeight.
            if (show_onhand) {
                txtbadge.setTextColor(mContext.getColor(R.color.colorWhite));
                double Onhand = item.DEFAULT_ONHAND;
                double onsales = item.DEFAULT_ONSALES;
                txtbadge.setText(Utils.fromHtml(Utils.formatWeight(Utils.sg_RoundTo(((Onhand - onsales) / item.UNITS), item.QTYDECIMAL))));

                // Green needs on-hand strictly above MinQty, so on-hand 5 with MinQty 5 gives red.
                // The test uses raw on-hand, not the on-hand minus on-sales shown in the badge.
                if (item.DEFAULT_ONHAND > item.MinQty)
                    txtbadge.setBackground(Utils.getDrawable(mContext, R.drawable.item_count_green));
                else
                    txtbadge.setBackground(Utils.getDrawable(mContext, R.drawable.item_count_red));


                txtbadge.setVisibility(View.VISIBLE);
            } else
                txtbadge.setVisibility(View.GONE);


            ImageView imgThump = vi.findViewById(R.id.thumbnail);
            if (view_image) {

                imgThump.setVisibility(View.VISIBLE);

                final Handler handler = new Handler(Looper.getMainLooper());
                // Posting defers the image request until after getView returns; item and imgThump
                // are captured, so the request is tied to this bind's item.
                handler.post(() -> {
                    try {


                        // Built from the item's own LINKCODE even when it is empty, not the
                        // fallback subtitle. It asks for a 150-pixel-high image scoped by the
                        // current profile's client and branch and the item's company.
                        String url = GENESIS.connection.ServerURL + "V2/" + "LOCAL-IMAGE" + "/" + GENESIS.CURRENT_APPID + "/STK/" + item.STOCKCODE + "/" + item.LINKCODE + "?h=150" + "&client=" + GENESIS.CurrentProfile.ServerCode + "&co=" + item.CO + "&branch=" + GENESIS.CurrentProfile.BRANCH;

                        Utils.DisplayImage(mContext, url, imgThump);

                    } catch (Exception e) {
                        e.fillInStackTrace();
                    }
                });
            } else imgThump.setVisibility(View.GONE);


        } catch (Exception e) {
            e.fillInStackTrace();
        }
        // Both normal completion and a caught failure fall through here, returning the row as far
        // as it was bound.
        return vi;
    }
}
