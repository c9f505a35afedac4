/*
 * RecyclerView gets each row from onCreateViewHolder, which inflates item_card and builds a holder
 * that keeps the two text views and hides the card buttons. onBindViewHolder fills them for one
 * AppNotifications entry by building HTML strings and passing them through Utils.fromHtml.
 * getItemCount bounds the positions that are bound. Card taps call the ClickListener set through
 * setOnClickListener, which must be set before the first tap because the handler reads the field
 * at tap time.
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
import za.co.melsania.genesissystems.model.AppNotifications;

/**
 * Lists received notifications: the title, then the message body and the date and time it
 * arrived. A tap reports the position.
 */
public class RecyclerNotificationAdapter extends RecyclerView.Adapter<RecyclerNotificationAdapter.CustomViewHolder> {

    /**
     * Held as passed in; the adapter only reads it, and outside changes show after a notify call.
     */
    private final List<AppNotifications> feedItemList;
    private ClickListener clickListener;

    public RecyclerNotificationAdapter(List<AppNotifications> feedItemList) {
        this.feedItemList = feedItemList;
    }

    /**
     * The view type is ignored, so every notification uses the same card.
     */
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
        // passed on.
        try {
            AppNotifications feedItem = feedItemList.get(i);

            StringBuilder title = new StringBuilder();
            // The title is always bold and carries no prefix, so an empty TITLE gives an empty
            // title line.
            title.append("<b>").append(feedItem.TITLE).append("</b>");

            StringBuilder body = new StringBuilder();
            // The body line is skipped when empty, so a notification without a BODY shows only its
            // small date and time.
            if (!feedItem.BODY.isEmpty())
                body.append(feedItem.BODY).append("<br>");
            body.append("<small>").append(feedItem.DTODATE).append(" ").append(feedItem.DTOTIME).append("</small>");

            holder.txtTitle.setText(Utils.fromHtml(title.toString()));
            holder.txtBody.setText(Utils.fromHtml(body.toString()));

            // Reports the position at bind time; the listener is looked up when the tap happens.
            holder.itemView.setOnClickListener(view -> clickListener.onItemClick(view, i));
        } catch (Exception e) {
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

    /**
     * onItemClick receives the tapped card view and the position it was bound at.
     */
    public interface ClickListener {
        void onItemClick(View view, int position);
        void onDeleteClick(View view, int position);
        void onEditClick(View view, int position);
    }

    public static class CustomViewHolder extends RecyclerView.ViewHolder {
        /**
         * Found once per card and reused on every bind.
         */
        protected final TextView txtTitle;
        protected final TextView txtBody;

        /**
         * Notification rows have no actions, so all four card buttons stay hidden.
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
