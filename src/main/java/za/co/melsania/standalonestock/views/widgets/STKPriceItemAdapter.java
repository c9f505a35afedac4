/*
 * Feeds STKPrice rows to a list view through BaseAdapter. getView reuses the row passed in as
 * convertView and fills its texts and listeners again on every call. Both clicks go to the one
 * BtnClickListener given to setOnBtnClickListener, which must be set before any row is tapped.
 */
package za.co.melsania.standalonestock.views.widgets;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import za.co.melsania.genesissystems.control.Utils;
import za.co.melsania.genesissystems.model.STKPrice;
import za.co.melsania.standalonestock.R;

/**
 * Price rows of a stock item on the trolley_item_row layout: price code and description, then the
 * inclusive and exclusive prices with GP and mark-up. Tapping the row reports OnItemClickListener
 * (edit); the Remove button reports OnBtnClickListener (delete). The list is kept by reference.
 */
public class STKPriceItemAdapter extends BaseAdapter {

    /**
     * Read directly by getCount and getItem, so changes the caller makes to the list show on the
     * next redraw.
     */
    private final List<STKPrice> MyList;
    private final Context context;
    private BtnClickListener onBtnClickListener;

    public STKPriceItemAdapter(Context context, List<STKPrice> list) {
        this.context = context;
        MyList = list;
    }

    public interface BtnClickListener {
        void OnBtnClickListener(View v, int Position);
        void OnItemClickListener(View v, int Position);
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
        // Ids are positions, so an id names a different price once the list is reordered or
        // shortened.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        try {
            // A row is inflated only when no recycled one is given; no holder is kept, so the
            // views are looked up again on every call.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.trolley_item_row, null);
            }
            View viewMain = convertView.findViewById(R.id.viewMain);
            TextView txtDesc = convertView.findViewById(R.id.txtDesc);
            TextView txtSub = convertView.findViewById(R.id.txtSub);
            ImageView imgThump = convertView.findViewById(R.id.imgThump);
            Button btnSelect = convertView.findViewById(R.id.btnSelect);

            // getItem returns Object, and the cast assumes the list holds only STKPrice.
            STKPrice item = (STKPrice) getItem(position);

            txtDesc.setText(Utils.fromHtml(item.PRICECODE + " - <b>" + item.DESCRIPTION + "</b>"));
            txtSub.setText(Utils.fromHtml("Incl. <b>" + Utils.formatDecimal(item.INCL) + "</b>"
                    + "  Excl. <b>" + Utils.formatDecimal(item.EXCL) + "</b>"
                    + "  GP <b>" + Utils.formatDecimal(item.GP) + "%</b>"
                    + "  Mark Up <b>" + Utils.formatDecimal(item.MUP) + "%</b>"));
            // The shared trolley_item_row layout is turned into a price row on every bind: the
            // thumbnail is hidden and the button relabelled as Remove.
            imgThump.setVisibility(View.GONE);

            btnSelect.setText("Remove");
            btnSelect.setCompoundDrawablesWithIntrinsicBounds(null,
                    Utils.getDrawable(context, R.drawable.remove_32), null, null);
            btnSelect.setVisibility(View.VISIBLE);

            // Listeners are set on every bind, since a recycled row still carries the previous
            // position's listeners.
            btnSelect.setOnClickListener(v -> onBtnClickListener.OnBtnClickListener(v, position));
            viewMain.setOnClickListener(v -> onBtnClickListener.OnItemClickListener(v, position));

            viewMain.setPadding(10, 10, 10, 10);
        } catch (Exception e) {
            // A failure part way through still returns convertView, which may then show a recycled
            // row's earlier values.
            e.fillInStackTrace();
        }
        return convertView;
    }

    public void setOnBtnClickListener(BtnClickListener onBtnClickListener) {
        this.onBtnClickListener = onBtnClickListener;
    }
}
