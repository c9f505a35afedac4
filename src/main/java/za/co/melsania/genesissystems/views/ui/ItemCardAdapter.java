/*
 * Renders a list of items of any type as cards, reading each card's HTML title and body through
 * the two functions it is given. The adapter holds no per-row state: every bind reads the item at
 * that position again from the shared list. An Edit action appears only when an onEdit consumer is
 * supplied.
 */
package za.co.melsania.genesissystems.views.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import za.co.melsania.genesissystems.R;
import za.co.melsania.genesissystems.control.Utils;

/**
 * One item_card per row of the settings lists that have no adapter of their own: a title and a body
 * (both HTML), and an Edit button when the list can edit (with rowEdits a tap on the row edits too).
 */
class ItemCardAdapter<T> extends RecyclerView.Adapter<ItemCardAdapter.Holder> {
    /**
     * Read on every bind, so changes to this list show after the owner notifies the adapter; a
     * null list counts as empty.
     */
    private final List<T> items;
    private final Function<T, String> title, body;
    private final Consumer<T> onEdit;
    private final boolean rowEdits;

    ItemCardAdapter(List<T> items, Function<T, String> title, Function<T, String> body, Consumer<T> onEdit, boolean rowEdits) {
        this.items = items;
        this.title = title;
        this.body = body;
        this.onEdit = onEdit;
        this.rowEdits = rowEdits;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        // With a null root the inflater drops the card's own layout_* attributes, so full width
        // and wrapped height are set explicitly on the next line.
        View card = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_card, null);
        card.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new Holder(card);
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        T item = items.get(position);
        holder.txtTitle.setText(Utils.fromHtml(title.apply(item)));
        holder.txtBody.setText(Utils.fromHtml(body.apply(item)));
        // With no onEdit the list is read-only: the Edit button is hidden and no click listeners
        // are attached.
        if (onEdit == null) {
            holder.btnEdit.setVisibility(View.GONE);
            return;
        }
        holder.btnEdit.setText("Edit");
        holder.btnEdit.setCompoundDrawablesWithIntrinsicBounds(Utils.getDrawable(holder.itemView.getContext(), R.drawable.edit), null, null, null);
        holder.btnEdit.setVisibility(View.VISIBLE);
        // Both listeners capture the bound item rather than the position, so a tap edits the item
        // that was bound to this holder.
        holder.btnEdit.setOnClickListener(v -> onEdit.accept(item));
        if (rowEdits) holder.itemView.setOnClickListener(v -> onEdit.accept(item));
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        final TextView txtTitle;
        final TextView txtBody;
        final Button btnEdit;

        /**
         * The item_card layout has four buttons; only btn1 is used, as Edit, and the other three
         * are hidden once per holder.
         */
        Holder(View view) {
            super(view);
            txtTitle = view.findViewById(R.id.txtTitle);
            txtBody = view.findViewById(R.id.txtBody);
            btnEdit = view.findViewById(R.id.btn1);
            view.findViewById(R.id.btn2).setVisibility(View.GONE);
            view.findViewById(R.id.btn3).setVisibility(View.GONE);
            view.findViewById(R.id.btn4).setVisibility(View.GONE);
        }
    }
}
