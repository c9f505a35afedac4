/*
 * RecyclerView gets each card from onCreateViewHolder; the holder keeps btn1 and btn2 and hides
 * the other two. onBindViewHolder builds an HTML title and body for one AppTrigger, then on every
 * bind labels btn1 Status and btn2 Delete and shows them. Card taps and both buttons call the
 * ClickListener set with setOnClickListner, passing the position captured at bind time. That
 * listener must be set before any touch, because each handler reads the field when it runs.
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
import za.co.melsania.genesissystems.model.AppTrigger;

/**
 * Lists queued sync triggers: task and action as title, then the document, codes, status, when
 * and by whom it was requested and the server's answer. Each card offers Status (edit) and Delete;
 * clicks report the position at bind time.
 */
public class RecyclerTriggersAdapter extends RecyclerView.Adapter<RecyclerTriggersAdapter.CustomViewHolder> {

    /**
     * Used as passed in and never changed by the adapter.
     */
    private final List<AppTrigger> feedItemList;
    private ClickListener clickListener;

    public RecyclerTriggersAdapter(List<AppTrigger> feedItemList) {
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
        // An exception from a missing item or a null field ends binding for this row and is not
        // rethrown.
        try {
            AppTrigger feedItem = feedItemList.get(i);

            StringBuilder body = new StringBuilder();
            // Shown when either part is present, so TXTP INV with an empty DOCNO still prints
            // Document INV, with a trailing space inside the bold.
            if (!feedItem.TXTP.isEmpty() || !feedItem.DOCNO.isEmpty())
                body.append("Document: <b>").append(feedItem.TXTP).append(" ").append(feedItem.DOCNO).append("</b><br>");
            if (!feedItem.STOCKCODE.isEmpty())
                body.append("Code: <b>").append(feedItem.STOCKCODE).append("</b><br>");
            if (!feedItem.LINKCODE.isEmpty())
                body.append("Link Code: <b>").append(feedItem.LINKCODE).append("</b><br>");
            // Status and Requested always appear, even if their fields are empty.
            body.append("Status: <b>").append(feedItem.STATUS).append("</b><br>");
            body.append("Requested: <b>").append(feedItem.REQ_DATE).append(" ").append(feedItem.REQ_TIME)
                    .append(" ").append(feedItem.REQ_USER).append("</b>");
            // Answered appears only when RES_DATE is set; RES_TIME is not checked on its own.
            // These last two lines start with a break because Requested ends without one.
            if (!feedItem.RES_DATE.isEmpty())
                body.append("<br>Answered: <b>").append(feedItem.RES_DATE).append(" ").append(feedItem.RES_TIME).append("</b>");
            // The server message is printed unbolded on its own line.
            if (!feedItem.RES_MSG.isEmpty())
                body.append("<br>").append(feedItem.RES_MSG);

            // Task is bold and the action follows plainly, as in bold SYNC - Upload.
            holder.txtTitle.setText(Utils.fromHtml("<b>" + feedItem.TASK + "</b> - " + feedItem.TASK_ACTION));
            holder.txtBody.setText(Utils.fromHtml(body.toString()));

            holder.itemView.setOnClickListener(view -> clickListener.onItemClick(view, i));

            // Both buttons are labelled and shown on every bind, so a recycled card always offers
            // Status and Delete.
            holder.btn1.setText("Status");
            holder.btn1.setCompoundDrawablesWithIntrinsicBounds(Utils.getDrawable(holder.itemView.getContext(), R.drawable.edit), null, null, null);
            holder.btn1.setVisibility(View.VISIBLE);
            // Status reports as an edit, with the position at bind time.
            holder.btn1.setOnClickListener(view -> clickListener.onEditClick(view, i));

            holder.btn2.setText("Delete");
            holder.btn2.setCompoundDrawablesWithIntrinsicBounds(Utils.getDrawable(holder.itemView.getContext(), R.drawable.remove_32), null, null, null);
            holder.btn2.setVisibility(View.VISIBLE);
            holder.btn2.setOnClickListener(view -> clickListener.onDeleteClick(view, i));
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
     * Must be called before the user touches a card.
     */
    public void setOnClickListner(ClickListener lst) {
        this.clickListener = lst;
    }

    public interface ClickListener {
        void onItemClick(View view, int position);
        void onEditClick(View view, int position);
        void onDeleteClick(View view, int position);
    }

    public static class CustomViewHolder extends RecyclerView.ViewHolder {
        /**
         * Only the first two buttons are kept; btn3 and btn4 are hidden by the constructor and
         * never touched again.
         */
        protected final Button btn1;
        protected final Button btn2;
        protected final TextView txtTitle;
        protected final TextView txtBody;

        /**
         * The last two card buttons are not used and stay hidden.
         */
        public CustomViewHolder(View view) {
            super(view);
            this.txtTitle = view.findViewById(R.id.txtTitle);
            this.txtBody = view.findViewById(R.id.txtBody);
            this.btn1 = view.findViewById(R.id.btn1);
            this.btn2 = view.findViewById(R.id.btn2);
            ((Button) view.findViewById(R.id.btn3)).setVisibility(View.GONE);
            ((Button) view.findViewById(R.id.btn4)).setVisibility(View.GONE);
        }
    }
}
