/*
 * Binds each STKDocDet line into a trolley row and sends every tap to the one ItemClickListener
 * given to setOnItemClickListener. That listener must be set before any row is tapped, because
 * every click handler calls it without a null check. onBindViewHolder fills the texts and sets
 * listeners that capture the bound position and item, so the +/- buttons and the number keyboard
 * work from the CaptureQty seen at bind time. The keyboard replies with a SparseArray: key 0 is a
 * result code, key 1 a message and key 2 the entered number. Only a code of "0" reaches the
 * listener; any other code shows an error dialog through the activity's dlg.
 */
package za.co.melsania.standalonestock.views.widgets;

import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import za.co.melsania.genesissystems.control.Utils;
import za.co.melsania.genesissystems.control.interfaces.ActionListenerCallback;
import za.co.melsania.genesissystems.model.STKDocDet;
import za.co.melsania.genesissystems.widgets.MyAppActivity;
import za.co.melsania.standalonestock.R;

/**
 * Lines of a stock document (trolley): code and description, quantity at price, and the line total
 * (inclusive when vat_on is set, exclusive otherwise). The quantity field shows the captured
 * quantity (CaptureQty, the figure the user entered), which can be stepped with the +/-
 * buttons or typed by tapping it; with forceLineInput the +/- buttons are hidden, so every change
 * is typed. A new quantity is only reported through onUpdateClick (the caller stores it, or deletes
 * the line when it is 0 or less), together with vat_on as 1 or 0. Clicks report the position at
 * bind time; the caller rebuilds the adapter after each change.
 */
public class RecyclerTrolleyStockDetAdapter extends RecyclerView.Adapter<RecyclerTrolleyStockDetAdapter.CustomViewHolder> {

    /**
     * Held by reference, not copied, so getItemCount sees the caller's list as it is now; rows
     * only change when they are bound again.
     */
    private final List<STKDocDet> feedItemList;
    /**
     * Host for the number keyboard and source of the dlg used for every error dialog in this
     * adapter.
     */
    private final MyAppActivity mContext;
    /**
     * When true, the +/- step buttons are hidden on every bind.
     */
    private final boolean forceLineInput;
    /**
     * Picks TotalIncl or TotalExcl for the total text, and is passed on to onUpdateClick as 1 or
     * 0.
     */
    private final boolean vat_on;
    /**
     * Null until setOnItemClickListener is called.
     */
    private ItemClickListener itemClickListener;

    public RecyclerTrolleyStockDetAdapter(MyAppActivity context, List<STKDocDet> feedItemList, boolean forceLineInput, boolean vat_on) {
        this.mContext = context;
        this.feedItemList = feedItemList;
        this.forceLineInput = forceLineInput;
        this.vat_on = vat_on;
    }

    @Override
    public CustomViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Inflated without a parent, so full width is set here.
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.trolley_stock_det_row, null);
        v.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new CustomViewHolder(v);
    }

    @Override
    public void onBindViewHolder(CustomViewHolder holder, final int i) {
        // An exception while binding, such as an index outside the list, is caught here, and the
        // row keeps whatever the recycled holder showed before.
        try {
            STKDocDet feedItem = feedItemList.get(i);
            // Computed once and captured by every listener below, so an update always reports the
            // VAT mode the adapter was built with.
            int vat = vat_on ? 1 : 0;

            holder.txtDesc.setText(Utils.fromHtml("<b>" + feedItem.StockCode + "</b> - " + feedItem.Description1));
            // The sub line shows Quantity, not CaptureQty; CaptureQty goes only to txtQty.
            holder.txtSub.setText(Utils.fromHtml(Utils.formatWeight(feedItem.Quantity) + " @ <b>"
                    + Utils.formatDecimal(feedItem.Price) + "</b>"));
            holder.txtTotal.setText(Utils.formatDecimal(vat_on ? feedItem.TotalIncl : feedItem.TotalExcl));
            holder.txtQty.setText(Utils.formatWeight(feedItem.CaptureQty));

            // Visibility is set both ways on every bind, because a recycled holder keeps whatever
            // state it was last given.
            int stepVisibility = forceLineInput ? View.GONE : View.VISIBLE;
            holder.btnQtyAdd.setVisibility(stepVisibility);
            holder.btnQtyMinus.setVisibility(stepVisibility);
            // Steps by exactly 1 from the bound CaptureQty, so 2.5 gives 3.5 on plus and 1.5 on
            // minus; no lower bound is applied here.
            holder.btnQtyAdd.setOnClickListener(v -> itemClickListener.onUpdateClick(v, i, feedItem.CaptureQty + 1, vat));
            holder.btnQtyMinus.setOnClickListener(v -> itemClickListener.onUpdateClick(v, i, feedItem.CaptureQty - 1, vat));

            holder.txtQty.setOnClickListener(v -> {
                try {
                    // Passes 10, the title "Quantity", true and the current CaptureQty; the answer
                    // arrives later through the callback, not as a return value.
                    Utils.OpenNumberKeyboard(mContext, 10,
                            "Quantity", true, feedItem.CaptureQty, new ActionListenerCallback() {
                                @Override
                                public void onActionComplete(SparseArray<String> item) {
                                    String ERROR_REASON = Utils.Number_Map_String(item, 0);
                                    String ERROR_MSG = Utils.Number_Map_String(item, 1);
                                    String ERROR_NUMBER_VALUE = Utils.Number_Map_String(item, 2);
                                    // The code is compared ignoring case. On success the text at
                                    // key 2 is parsed with String2Double and reported; otherwise
                                    // the message at key 1 is shown.
                                    if (ERROR_REASON.equalsIgnoreCase("0")) {
                                        itemClickListener.onUpdateClick(v, i, Utils.String2Double(ERROR_NUMBER_VALUE), vat);
                                    } else {
                                        mContext.dlg.ErrorDialog(ERROR_MSG);
                                    }
                                }

                                @Override
                                public void onActionError(Throwable throwable) {
                                    mContext.dlg.ErrorDialog(throwable.getMessage());
                                }
                            });
                } catch (Exception e) {
                    // Covers only a failure to open the keyboard itself; failures after it opens
                    // come back through onActionError or the else branch.
                    mContext.dlg.ErrorDialog(e.getMessage());
                }
            });

            // These three clicks report only the position; deleting, showing details or opening
            // the line is left to the listener.
            holder.btnDelete.setOnClickListener(v -> itemClickListener.onDeleteClick(v, i));
            holder.imgThump.setOnClickListener(v -> itemClickListener.onInfoClick(v, i));
            holder.main_view.setOnClickListener(v -> itemClickListener.onItemClick(v, i));
        } catch (Exception e) {
            e.fillInStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the RecyclerView shows no rows instead of failing.
        return (null != feedItemList ? feedItemList.size() : 0);
    }

    public void setOnItemClickListener(ItemClickListener itemClickListener1) {
        itemClickListener = itemClickListener1;
    }

    public interface ItemClickListener {
        void onItemClick(View view, int position);

        void onUpdateClick(View view, int position, double quantity, int vat_on);

        void onDeleteClick(View view, int position);

        void onInfoClick(View view, int position);
    }

    /**
     * Looks up the row views once per inflated row, so a recycled row can be bound again without
     * searching its views.
     */
    public static class CustomViewHolder extends RecyclerView.ViewHolder {

        View main_view;
        ImageView imgThump;
        TextView txtDesc, txtSub, txtTotal, txtQty;
        Button btnQtyAdd, btnQtyMinus, btnDelete;

        CustomViewHolder(View view) {
            super(view);
            this.main_view = view.findViewById(R.id.viewMain);
            this.imgThump = view.findViewById(R.id.imgThump);
            this.txtDesc = view.findViewById(R.id.txtDesc);
            this.txtSub = view.findViewById(R.id.txtSub);
            this.txtTotal = view.findViewById(R.id.txtTotal);
            this.txtQty = view.findViewById(R.id.txtQty);
            this.btnQtyAdd = view.findViewById(R.id.btnQtyAdd);
            this.btnQtyMinus = view.findViewById(R.id.btnQtyMinus);
            this.btnDelete = view.findViewById(R.id.btnDelete);
        }
    }
}
