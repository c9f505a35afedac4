/*
 * Binds STKAltBarcode entries to trolley_item_row rows that show the barcode above its
 * description, with a Delete button on each. The list is held as given and never edited here.
 * Pressing Delete reports the button and row position to the BtnClickListener registered via
 * setOnBtnClickListener, and the caller does any removal and refresh.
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
import za.co.melsania.genesissystems.model.STKAltBarcode;
import za.co.melsania.standalonestock.R;

public class BarcodeAdapter extends BaseAdapter {

    private final List<STKAltBarcode> MyList;
    private final Context context;
    private BtnClickListener onBtnClickListener;
    public BarcodeAdapter(Context context, List<STKAltBarcode> dataList) {
        this.context      = context;
        this.MyList       = dataList;
    }


    public interface BtnClickListener {
        void OnBtnClickListener(View view, int position);
    }

    @Override
    public int getCount() {
        return MyList.size();
    }

    @Override
    public Object getItem(int i) {
        return MyList.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Position is used as the id, so an item's id changes once earlier items are removed.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        View vi = view;
        try {

            // A null convertView gets a new inflated row; recycled rows reuse theirs and are
            // overwritten field by field below.
            if (vi == null) {
                LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                vi = mInflater.inflate(R.layout.trolley_item_row, null);
            }
            View viewMain = vi.findViewById(R.id.viewMain);
            TextView txtDesc    = vi.findViewById(R.id.txtDesc);
            TextView txtSub     = vi.findViewById(R.id.txtSub);
            Button btnSelect    = vi.findViewById(R.id.btnSelect);


            final STKAltBarcode item = (STKAltBarcode) getItem(i);


            btnSelect.setText("Delete");


            btnSelect.setCompoundDrawablesWithIntrinsicBounds(null,
                    Utils.getDrawable(context, R.drawable.remove_32) ,null, null);


            // Position i is fixed per bind, while the listener field is read only on click, so
            // registering it later still takes effect.
            btnSelect.setOnClickListener(buttonView -> onBtnClickListener.OnBtnClickListener(buttonView, i));


            String Description1 =  item.BARCODE ;
            String Description2 = item.DESCRIPTION1;

            txtSub.setText(Utils.fromHtml(Description2));
            txtDesc.setText(Utils.fromHtml(Description1));

            viewMain.setPadding(10, 10, 10, 10);

            return vi;
        } catch (Exception e) {
            // A failure during binding is swallowed, and the row is returned in whatever state it
            // reached.
            e.fillInStackTrace();
        }
        return vi;
    }

    public void setOnBtnClickListener(BtnClickListener eventListener) {
        onBtnClickListener = eventListener;
    }
}
