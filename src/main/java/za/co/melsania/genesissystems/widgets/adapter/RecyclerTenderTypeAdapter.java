/*
 * Each card shows only the bold TENDERDESC; the holder hides all four buttons once, and every bind
 * hides the body text. There is no click handling. swapItems exchanges two entries of the list
 * given to the constructor and tells RecyclerView the row moved, so after a drag the caller's own
 * list holds the new order.
 */
package za.co.melsania.genesissystems.widgets.adapter;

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
import za.co.melsania.genesissystems.model.SysTender;

/**
 * Lists tender types by description. Rows can be dragged to swap neighbours, which changes the
 * order of the list passed in.
 */
public class RecyclerTenderTypeAdapter extends RecyclerView.Adapter<RecyclerTenderTypeAdapter.CustomViewHolder> {

    /**
     * Reordered in place by swapItems, so the owner's list reflects every drag.
     */
    private final List<SysTender> feedItemList;

    public RecyclerTenderTypeAdapter(List<SysTender> feedItemList) {
        this.feedItemList = feedItemList;
    }

    @Override
    public CustomViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Every tender uses the same card, whatever the view type.
        View card = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.item_card, null);
        // Inflated without a parent, so the card's width and height are set here.
        card.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new CustomViewHolder(card);
    }

    @Override
    public void onBindViewHolder(CustomViewHolder holder, final int i) {
        // An exception from a missing item ends binding for this row and is not passed on.
        try {
            SysTender feedItem = feedItemList.get(i);
            holder.txtTitle.setText(Utils.fromHtml("<b>" + feedItem.TENDERDESC + "</b>"));
            // Hidden on every bind, since tender rows have no second line.
            holder.txtBody.setVisibility(View.GONE);
        } catch (Exception e) {
            e.fillInStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        // A null list gives zero rows.
        return (null != feedItemList ? feedItemList.size() : 0);
    }

    /**
     * Swaps two rows of the list (a drag onto a neighbour) and animates the move.
     */
    public void swapItems(int fromPosition, int toPosition) {
        // Moves one step at a time: in a list A B C D, dragging B from 1 to 3 as swap(1,2) then
        // swap(2,3) gives A C D B. Positions out of range throw IndexOutOfBoundsException from
        // Collections.swap.
        Collections.swap(feedItemList, fromPosition, toPosition);
        // Only moves the existing view without rebinding it, which is enough here because a card's
        // text depends only on its own item.
        notifyItemMoved(fromPosition, toPosition);
    }

    public static class CustomViewHolder extends RecyclerView.ViewHolder {
        protected final TextView txtTitle;
        protected final TextView txtBody;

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
