/*
 * Binds a list of STKPrice records to rows of the trolley_item_row layout for an Android list.
 * getView fills each row's main line with the price code and the description in bold, and routes
 * the row's select button to the single BtnClickListener. That listener must be registered through
 * setOnBtnClickListener before any button is tapped, because the click handler calls it without a
 * check.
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
import za.co.melsania.genesissystems.model.STKPrice;
import za.co.melsania.standalonestock.R;

public class StkPriceAdapter extends BaseAdapter {

    /**
     * Caller's list, held by reference; the row count and every item are read from it on each
     * call.
     */
    private final List<STKPrice> MyList;
    private final Context context;
    private BtnClickListener onBtnClickListener;

    public StkPriceAdapter(Context context, List<STKPrice> list) {
        this.context = context;
        MyList = list;

    }

    public interface BtnClickListener {
        /**
         * Position is the adapter index of the row whose select button was tapped.
         */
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
        // The id is simply the position, so it shifts if the list is reordered.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        try {
            // Android passes back recycled rows, so the layout is inflated only when no row is
            // given.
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

            STKPrice item = (STKPrice) getItem(position);

            // The handler is replaced on every bind so that a recycled row reports its current
            // position, not the one it was first built for.
            btnSelect.setOnClickListener(v->{
                onBtnClickListener.OnBtnClickListener(v,position);
            });

            String stockCode = item.PRICECODE;

            String subDesc = "";

            txtSub.setText(Utils.fromHtml(subDesc));
            txtDesc.setText(Utils.fromHtml(stockCode + " - <b>"
                    + item.DESCRIPTION + "</b>"));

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
