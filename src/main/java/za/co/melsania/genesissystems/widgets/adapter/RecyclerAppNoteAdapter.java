/*
 * Binds AppNote entries to item_card rows. onCreateViewHolder inflates and sizes the card, the
 * holder hides all card buttons once, and onBindViewHolder writes the title and a shortened body
 * and wires tap and long press to the ClickListener. Only onItemClick and onItemLongClick are
 * called from this adapter. The list is held by reference and read at every bind.
 */
package za.co.melsania.genesissystems.widgets.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import za.co.melsania.genesissystems.R;
import za.co.melsania.genesissystems.control.Utils;
import za.co.melsania.genesissystems.model.AppNote;

/**
 * Lists app release notes: the version as title and the note text, cut to 255 characters, as body.
 * A tap reports the position, and the caller shows the full note.
 */
public class RecyclerAppNoteAdapter extends RecyclerView.Adapter<RecyclerAppNoteAdapter.CustomViewHolder> {

    /**
     * Held by reference; getItemCount treats null as empty.
     */
    private final List<AppNote> feedItemList;
    private ClickListener clickListener;

    public RecyclerAppNoteAdapter(List<AppNote> feedItemList) {
        this.feedItemList = feedItemList;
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
            AppNote feedItem = feedItemList.get(i);

            // An empty VERSION gives the fixed title What's New; otherwise VERSION 2.1, for
            // example, gives Version followed by a bold 2.1.
            String title = feedItem.VERSION.isEmpty() ? "What's New" : "Version <b>" + feedItem.VERSION + "</b>";
            holder.txtTitle.setText(Utils.fromHtml(title));
            // The note passes through Utils.WrapText with 255 before HTML parsing, so markup in
            // NOTES is rendered in the body.
            holder.txtBody.setText(Utils.fromHtml(Utils.WrapText(feedItem.NOTES, 255)));

            // clickListener is read when the tap happens, so it may be set after the adapter is
            // attached to the list.
            holder.itemView.setOnClickListener(view -> clickListener.onItemClick(view, i));
            // Returning false lets the ordinary click fire as well when the finger lifts.
            holder.itemView.setOnLongClickListener(view -> {
                clickListener.onItemLongClick(view, i);
                return false;
            });
        } catch (Exception e) {
            // If a field is missing, the exception stops the bind and a recycled card keeps the
            // text it showed before.
            e.fillInStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        // A null list gives zero rows.
        return (null != feedItemList ? feedItemList.size() : 0);
    }

    public void setOnClickListener(ClickListener lst) {
        this.clickListener = lst;
    }

    public interface ClickListener {
        void onItemClick(View view, int position);
        void onItemLongClick(View view, int position);
        void onDeleteClick(View view, int position);
        void onEditClick(View view, int position);
    }

    public static class CustomViewHolder extends RecyclerView.ViewHolder {
        /**
         * Only the two text views are kept; the buttons are looked up once to hide them and never
         * touched again.
         */
        protected final TextView txtTitle;
        protected final TextView txtBody;

        /**
         * Notes have no actions, so all four card buttons stay hidden.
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
