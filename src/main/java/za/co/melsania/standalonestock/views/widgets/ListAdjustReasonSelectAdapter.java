/*
 * Lists STKAdjReason entries as buttons in the selectable_item layout, each labelled with the
 * reason's Description. A press is passed with its position to the ManipulateListener set through
 * setOnManipulateListener, so the caller maps the position back to the reason with getItem.
 */
package za.co.melsania.standalonestock.views.widgets;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;

import java.util.List;

import za.co.melsania.genesissystems.control.Utils;
import za.co.melsania.genesissystems.model.STKAdjReason;
import za.co.melsania.standalonestock.R;

public class ListAdjustReasonSelectAdapter extends BaseAdapter {
    private final List<STKAdjReason> MyList;
    private final Context context;
    private ManipulateListener onManipulateListener;

    public ListAdjustReasonSelectAdapter(Context context, List<STKAdjReason> dataList) {
        this.context = context;
        this.MyList = dataList;
    }

    @Override
    public int getCount() {
        return this.MyList.size();
    }

    @Override
    public Object getItem(int i) {
        return MyList.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        View vi = view;
        try {

            // Rows are inflated only when no recycled view is supplied; the label and click
            // handler are reset on every bind.
            if (vi == null) {
                LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                vi = mInflater.inflate(R.layout.selectable_item, null);
            }


            Button imgThump = vi.findViewById(R.id.btn);

            final STKAdjReason item = (STKAdjReason) getItem(i);

            imgThump.setText(Utils.fromHtml(item.Description));

            // The handler captures position i now but looks up onManipulateListener at click time.
            imgThump.setOnClickListener(v -> onManipulateListener.OnClickListener(v, i));

            return vi;
        } catch (Exception e) {
            // Binding errors are swallowed, and the view is returned as it stands.
            e.fillInStackTrace();
        }
        return vi;
    }

    public void setOnManipulateListener(ManipulateListener manipulateListener) {
        this.onManipulateListener = manipulateListener;
    }

    public interface ManipulateListener {
        void OnClickListener(View view, int position);
    }
}
