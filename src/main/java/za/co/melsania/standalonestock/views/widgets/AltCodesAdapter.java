/*
 * Binds a list of STKAltStockCode entries to rows of the trolley_item_row layout, each showing the
 * alternate code over its description with a Delete button. The adapter never changes the list
 * itself. A click on Delete is passed, with the row position, to the BtnClickListener set through
 * setOnBtnClickListener. The caller must register that listener before any row can be clicked, and
 * it decides what to remove.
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
import za.co.melsania.genesissystems.model.STKAltStockCode;
import za.co.melsania.standalonestock.R;

public class AltCodesAdapter extends BaseAdapter {

    private final List<STKAltStockCode> MyList;
    private final Context context;
    private BtnClickListener onBtnClickListener;
    public AltCodesAdapter(Context context, List<STKAltStockCode> dataList) {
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
        // The row position doubles as the id, so ids shift when items are removed.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        View vi = view;
        try {

            // Only a fresh row is inflated; a recycled one keeps its views and is fully re-bound
            // below, so every field set here must be set for every item.
            if (vi == null) {
                LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                vi = mInflater.inflate(R.layout.trolley_item_row, null);
            }
            View viewMain = vi.findViewById(R.id.viewMain);
            TextView txtDesc    = vi.findViewById(R.id.txtDesc);
            TextView txtSub     = vi.findViewById(R.id.txtSub);
            Button btnSelect    = vi.findViewById(R.id.btnSelect);


            final STKAltStockCode item = (STKAltStockCode) getItem(i);


            btnSelect.setText("Delete");


            btnSelect.setCompoundDrawablesWithIntrinsicBounds(null,
                    Utils.getDrawable(context, R.drawable.remove_32) ,null, null);


            // The lambda captures this row's position i and reads onBtnClickListener at click
            // time, so a listener set after binding is still used.
            btnSelect.setOnClickListener(buttonView -> onBtnClickListener.OnBtnClickListener(buttonView, i));


            String Description1 =  item.ALTCODE ;
            String Description2 = item.DESCRIPTION1;

            txtSub.setText(Utils.fromHtml(Description2));
            txtDesc.setText(Utils.fromHtml(Description1));

            viewMain.setPadding(10, 10, 10, 10);

            return vi;
        } catch (Exception e) {
            e.fillInStackTrace();
        }
        return vi;
    }

    public void setOnBtnClickListener(BtnClickListener eventListener) {
        onBtnClickListener = eventListener;
    }
}
