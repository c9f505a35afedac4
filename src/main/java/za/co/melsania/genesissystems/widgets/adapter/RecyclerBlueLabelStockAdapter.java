/*
 * Binds BlueStock log entries to item_card rows without any click handling: the holder hides every
 * button and onBindViewHolder only writes text. showPaid is read on every bind and decides whether
 * a coloured Paid line leads the body. swapItems reorders the list held by reference, which is the
 * caller's own list object, and tells the RecyclerView, so a drag helper can call it once per
 * step.
 */
package za.co.melsania.genesissystems.widgets.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Collections;
import java.util.List;

import za.co.melsania.genesissystems.R;
import za.co.melsania.genesissystems.control.Utils;
import za.co.melsania.genesissystems.model.BlueStock;

/**
 * Lists logged BlueLabel voucher sales: the transaction reference, the voucher reference, the
 * document it was sold on and when. With showPaid set, each row also shows whether the sale was
 * paid, green for "Y" and red otherwise. Rows can be dragged to swap neighbours.
 */
public class RecyclerBlueLabelStockAdapter extends RecyclerView.Adapter<RecyclerBlueLabelStockAdapter.CustomViewHolder> {

    private final List<BlueStock> feedItemList;
    /**
     * Set by the constructor and read on every bind.
     */
    boolean showPaid = false;

    public RecyclerBlueLabelStockAdapter(boolean showPaid, List<BlueStock> feedItemList) {
        this.feedItemList = feedItemList;
        this.showPaid = showPaid;
    }

    @Override
    public CustomViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View card = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.item_card, null);
        // Inflated without a parent, so the card's width and height are set here.
        card.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new CustomViewHolder(card);
    }

    @Override
    public void onBindViewHolder(CustomViewHolder holder, final int i) {
        try {
            BlueStock feedItem = feedItemList.get(i);

            StringBuilder body = new StringBuilder();
            if (showPaid) {
                Context ctx = holder.itemView.getContext();
                // Only Y, in either case, counts as paid; an empty or any other value shows NO in
                // red.
                boolean paid = feedItem.PAID.equalsIgnoreCase("Y");
                // The colour resource is turned into text by Utils.getColorHex and placed in a
                // font tag, which Utils.fromHtml renders as coloured text.
                body.append("<font color='")
                        .append(Utils.getColorHex(ctx, paid ? R.color.colorGreen : R.color.colorRed))
                        .append("'>Paid: <b>").append(paid ? "YES" : "NO").append("</b></font><br>");
            }
            // Each line appears only when its field is non-empty and ends in a break, except the
            // date line, which is last.
            if (!feedItem.Reference.isEmpty())
                body.append("Reference: <b>").append(feedItem.Reference).append("</b><br>");
            // DOCNO decides whether the line appears, but TXTP is printed in front of it: TXTP INV
            // and DOCNO 1001 give Document INV 1001.
            if (!feedItem.DOCNO.isEmpty())
                body.append("Document: <b>").append(feedItem.TXTP).append(" ").append(feedItem.DOCNO).append("</b><br>");
            // DTOTIME is added only when DTODATE is non-empty, so a time without a date is never
            // shown.
            if (!feedItem.DTODATE.isEmpty())
                body.append("Date: <b>").append(feedItem.DTODATE).append(" ").append(feedItem.DTOTIME).append("</b>");

            // The title always shows TransRef, even when it is empty.
            holder.txtTitle.setText(Utils.fromHtml("Trans. Ref.: <b>" + feedItem.TransRef + "</b>"));
            holder.txtBody.setText(Utils.fromHtml(body.toString()));
        } catch (Exception e) {
            // If a field is null, the bind stops here and a recycled card keeps its earlier text.
            e.fillInStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return (null != feedItemList ? feedItemList.size() : 0);
    }

    /**
     * Swaps two rows of the shown list (a drag onto a neighbour) and animates the move.
     */
    public void swapItems(int fromPosition, int toPosition) {
        // Both positions must be valid indexes, or the swap throws before the RecyclerView is told
        // anything. For neighbours, e.g. 2 and 3, the swap and the single reported move describe
        // the same change.
        Collections.swap(feedItemList, fromPosition, toPosition);
        notifyItemMoved(fromPosition, toPosition);
    }

    public static class CustomViewHolder extends RecyclerView.ViewHolder {
        protected final TextView txtTitle;
        protected final TextView txtBody;

        /**
         * Log rows have no actions, so all four card buttons stay hidden.
         */
        public CustomViewHolder(View view) {
            super(view);
            this.txtTitle = view.findViewById(R.id.txtTitle);
            this.txtBody = view.findViewById(R.id.txtBody);
            ((Button) view.findViewById(R.id.btn1)).setVisibility(View.GONE);
            ((Button) view.findViewById(R.id.btn2)).setVisibility(View.GONE);
            ((Button) view.findViewById(R.id.btn3)).setVisibility(View.GONE);
            ((Button) view.findViewById(R.id.btn4)).setVisibility(View.GONE);
        }
    }
}
