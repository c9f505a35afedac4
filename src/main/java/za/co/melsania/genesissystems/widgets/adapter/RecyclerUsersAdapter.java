/*
 * RecyclerView gets each card from onCreateViewHolder; the holder keeps all four buttons and
 * starts them hidden. onBindViewHolder builds a coloured HTML status line and the optional detail
 * lines for one SysUser, then, when editable, labels and shows all four buttons. swapItems
 * reorders the shared list and moves the row without rebinding, which is why every handler asks
 * the holder for getAdapterPosition when it fires instead of using the bound index. Parameters and
 * Access pass the SysUser itself, looked up at click time. The ClickListener must be set with
 * setOnClickListener before any touch.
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
import za.co.melsania.genesissystems.model.SysUser;

/**
 * Lists system users: code and name, then status (active "A" in green, any other code in red),
 * group, default till, supervisor flag, contact details and last sign-in. When editable, each
 * card offers Edit, Reset (password), Parameters and Access. Rows can be dragged to swap
 * neighbours, so the click handlers read the holder's current position rather than the one at
 * bind time.
 */
public class RecyclerUsersAdapter extends RecyclerView.Adapter<RecyclerUsersAdapter.CustomViewHolder> {

    /**
     * Reordered in place by swapItems, so the owner's list reflects each drag.
     */
    private final List<SysUser> feedItemList;
    private ClickListener clickListener;
    /**
     * Set by the constructor and read at every bind; nothing here changes it later, so a card
     * shown with buttons never needs them hidden.
     */
    boolean editable = false;

    public RecyclerUsersAdapter(boolean editable, List<SysUser> feedItemList) {
        this.feedItemList = feedItemList;
        this.editable = editable;
    }

    @Override
    public CustomViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Every user uses the same card, whatever the view type.
        View card = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.item_card, null);
        // Inflated without a parent, so the card's width and height are set here.
        card.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new CustomViewHolder(card);
    }

    @Override
    public void onBindViewHolder(CustomViewHolder holder, int i) {
        // An exception from a missing item or a null field ends binding for this row and is not
        // rethrown.
        try {
            SysUser feedItem = feedItemList.get(i);
            // Needed both for resolving the status colours to hex text and for loading the button
            // icons.
            Context ctx = holder.itemView.getContext();

            StringBuilder body = new StringBuilder();
            // The match ignores case: a STATUS of a prints green ACTIVE, while S prints red Status
            // S, showing the raw code.
            if (feedItem.STATUS.equalsIgnoreCase("A"))
                body.append("<font color='").append(Utils.getColorHex(ctx, R.color.colorGreen))
                        .append("'>Status: <b>ACTIVE</b></font><br>");
            else
                body.append("<font color='").append(Utils.getColorHex(ctx, R.color.colorRed))
                        .append("'>Status: <b>").append(feedItem.STATUS).append("</b></font><br>");
            if (!feedItem.USERGROUP.isEmpty())
                body.append("Group: <b>").append(feedItem.USERGROUP).append("</b><br>");
            if (!feedItem.DEFTILLNO.isEmpty())
                body.append("Till: <b>").append(feedItem.DEFTILLNO).append("</b><br>");
            // Only Y or y marks a supervisor; any other value adds no line.
            if (feedItem.SUPERVISOR.equalsIgnoreCase("Y"))
                body.append("<b>Supervisor</b><br>");
            if (!feedItem.PHONE.isEmpty())
                body.append("Phone: <b>").append(feedItem.PHONE).append("</b><br>");
            if (!feedItem.EMAIL.isEmpty())
                body.append("Email: <b>").append(feedItem.EMAIL).append("</b><br>");
            // Shown only when a date is stored; the time is printed with it and not checked on its
            // own.
            if (!feedItem.LastLogDate.isEmpty())
                body.append("Last Sign-In: <b>").append(feedItem.LastLogDate).append(" ")
                        .append(feedItem.LastLogTime).append("</b>");

            holder.txtTitle.setText(Utils.fromHtml("<b>" + feedItem.USERCODE + "</b> - " + feedItem.USERNAME));
            holder.txtBody.setText(Utils.fromHtml(body.toString()));

            // The position is read when the tap happens: after swapItems(2,3), the card bound at 2
            // sits at 3 without rebinding, and getAdapterPosition returns 3 where the bound i
            // would still say 2.
            holder.itemView.setOnClickListener(view -> clickListener.onItemClick(view, holder.getAdapterPosition()));
            // Returning false lets the ordinary click fire as well when the finger lifts.
            holder.itemView.setOnLongClickListener(view -> {
                clickListener.onItemLongClick(view, holder.getAdapterPosition());
                return false;
            });

            // All four buttons are shown and their handlers reattached together, so a recycled
            // card never keeps a handler from another row.
            if (editable) {
                holder.btn1.setText("Edit");
                holder.btn1.setCompoundDrawablesWithIntrinsicBounds(Utils.getDrawable(ctx, R.drawable.edit), null, null, null);
                holder.btn1.setVisibility(View.VISIBLE);
                holder.btn1.setOnClickListener(view -> clickListener.onEditClick(view, holder.getAdapterPosition()));

                holder.btn2.setText("Reset");
                holder.btn2.setCompoundDrawablesWithIntrinsicBounds(Utils.getDrawable(ctx, R.drawable.warning), null, null, null);
                holder.btn2.setVisibility(View.VISIBLE);
                holder.btn2.setOnClickListener(view -> clickListener.onResetClick(view, holder.getAdapterPosition()));

                holder.btn3.setText("Parameters");
                holder.btn3.setCompoundDrawablesWithIntrinsicBounds(Utils.getDrawable(ctx, R.drawable.system_information), null, null, null);
                holder.btn3.setVisibility(View.VISIBLE);
                // The user is fetched from the list at click time, so after a drag the user now at
                // that row is passed, not the one first bound.
                holder.btn3.setOnClickListener(view -> clickListener.onSysParamsClick(view, feedItemList.get(holder.getAdapterPosition())));

                holder.btn4.setText("Access");
                holder.btn4.setCompoundDrawablesWithIntrinsicBounds(Utils.getDrawable(ctx, R.drawable.authorisation), null, null, null);
                holder.btn4.setVisibility(View.VISIBLE);
                holder.btn4.setOnClickListener(view -> clickListener.onSysAccessClick(view, feedItemList.get(holder.getAdapterPosition())));
            }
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
        // Moves one step at a time: in A B C, dragging A from 0 to 2 as swap(0,1) then swap(1,2)
        // gives B C A. Positions out of range throw IndexOutOfBoundsException.
        Collections.swap(feedItemList, fromPosition, toPosition);
        // The moved card is not rebound; its handlers still report the right row because they read
        // the current position.
        notifyItemMoved(fromPosition, toPosition);
    }

    public void setOnClickListener(ClickListener lst) {
        this.clickListener = lst;
    }

    /**
     * Row callbacks get a position, while Parameters and Access get the SysUser already looked up.
     */
    public interface ClickListener {
        void onItemClick(View view, int position);
        void onItemLongClick(View view, int position);
        void onEditClick(View view, int position);
        void onResetClick(View view, int position);
        void onSysParamsClick(View view, SysUser selItem);
        void onSysAccessClick(View view, SysUser selItem);
        void onDeleteClick(View view, int position);
    }

    public static class CustomViewHolder extends RecyclerView.ViewHolder {
        /**
         * All four are kept so that binding can label and show each one for editable lists.
         */
        protected final Button btn1;
        protected final Button btn2;
        protected final Button btn3;
        protected final Button btn4;
        protected final TextView txtTitle;
        protected final TextView txtBody;

        /**
         * All four buttons start hidden; binding shows them only when editable.
         */
        public CustomViewHolder(View view) {
            super(view);
            this.txtTitle = view.findViewById(R.id.txtTitle);
            this.txtBody = view.findViewById(R.id.txtBody);
            this.btn1 = view.findViewById(R.id.btn1);
            this.btn2 = view.findViewById(R.id.btn2);
            this.btn3 = view.findViewById(R.id.btn3);
            this.btn4 = view.findViewById(R.id.btn4);
            btn1.setVisibility(View.GONE);
            btn2.setVisibility(View.GONE);
            btn3.setVisibility(View.GONE);
            btn4.setVisibility(View.GONE);
        }
    }
}
