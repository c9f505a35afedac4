/*
 * Binds STKMaster stock records to trolley_item_row rows, each showing a code and description line
 * and a sub line with units, on-hand quantity and either costs or a price. The show_costs flag,
 * fixed at construction, chooses between the last and average costs (both incl.) and the default
 * incl. price. Each row's select button hands the view and position to the one BtnClickListener
 * registered through setOnBtnClickListener, which must be set before a button is tapped.
 */
package za.co.melsania.standalonestock.views.widgets;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import java.util.List;

import za.co.melsania.genesissystems.control.Utils;
import za.co.melsania.genesissystems.model.STKMaster;
import za.co.melsania.standalonestock.R;

public class StockItemAdapter2 extends BaseAdapter {

    /**
     * Set once in the constructor; true shows last and average cost in place of the selling price.
     */
    private boolean show_costs = false;
    private final List<STKMaster> MyList;
    private final Context context;

    private BtnClickListener onBtnClickListener;

    public StockItemAdapter2(Context context, List<STKMaster> list, boolean show_costs) {
        this.context = context;
        MyList = list;
        this.show_costs = show_costs;

    }

    public interface BtnClickListener {
        void OnBtnClickListener(View v, int Position);
    }

    @Override
    public int getCount() {
        return MyList.size();
    }

    @Override
    public Object getItem(int position) {
        return MyList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        try {
            // Recycled rows keep their old content, so every text and listener below is set again
            // on each bind.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.trolley_item_row, null);
            }
            View viewMain = convertView.findViewById(R.id.viewMain);
            TextView txtDesc = (TextView) convertView
                    .findViewById(R.id.txtDesc);
            TextView txtSub = (TextView) convertView
                    .findViewById(R.id.txtSub);
            Button btnSelect = convertView.findViewById(R.id.btnSelect);

            STKMaster item = (STKMaster) getItem(position);

            // Reassigned each bind so the captured position matches the record now shown in this
            // row.
            btnSelect.setOnClickListener(v->{
                onBtnClickListener.OnBtnClickListener(v,position);
            });

            String stockCode = item.STOCKCODE;
            // A non-empty LINKCODE is shown instead of STOCKCODE; e.g. STOCKCODE A1 with LINKCODE
            // B2 displays B2.
            if (!item.LINKCODE.isEmpty())
                stockCode = item.LINKCODE;

            // On hand is divided by UNITS and formatted to QTYDECIMAL places, e.g. DEFAULT_ONHAND
            // 24 with UNITS 6 shows 4; the br tags put each value on its own line.
            String sub = "Units <b>" + item.UNITS + "</b><br/>On Hand <b>"
                    + Utils.formatDecimal(item.DEFAULT_ONHAND/item.UNITS, item.QTYDECIMAL)
                    + "</b><br/>";

            // Exactly one branch runs, so the sub line ends with either two cost lines or one
            // price line.
            if (show_costs){
                sub+="Last Cost. <b>" + Utils.format2Decimal(item.LastCostIncl) + " Incl.</b><br/>";
                sub+="Ave Cost. <b>" + Utils.format2Decimal(item.AvgCostIncl) + " Incl.</b>";
            }else
                sub+="Price <b>" + Utils.format2Decimal(item.DEFAULT_INCL) + " Incl.</b>";

            txtSub.setText(Utils.fromHtml(sub));
            txtDesc.setText(Utils.fromHtml(stockCode + " - <b>"
                    + item.DESCRIPTION1 + "</b>"));

            viewMain.setPadding(10, 10, 10, 10);

        } catch (Exception e) {
            e.fillInStackTrace();
            }
        return convertView;
    }

    public void setOnBtnClickListener(BtnClickListener onBtnClickListener) {
        this.onBtnClickListener = onBtnClickListener;
    }

}
