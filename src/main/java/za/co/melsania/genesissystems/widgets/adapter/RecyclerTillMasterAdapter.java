/*
 * Shows POSTillMaster till records as cards. The title is the till number and name, and the body
 * is an HTML list of the record's non-empty fields. Two flags fixed at construction steer binding:
 * isHistory drops the status line and limits the buttons to Print, and editable gates every
 * button. Each bind hides all four buttons, then shows the ones the record's status and cash-up
 * number call for. addItem, removeItem, restoreItem and swapItems change the backing list and send
 * the matching fine-grained notification.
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
import za.co.melsania.genesissystems.model.POSTillMaster;

public class RecyclerTillMasterAdapter extends RecyclerView.Adapter<RecyclerTillMasterAdapter.CustomViewHolder> {

    private final List<POSTillMaster> feedItemList;
    private ClickListener clickListener;
    /**
     * When false, no row shows any button, whatever its status.
     */
    boolean editable = false;
    /**
     * When true, the status line is left out and an editable row offers only Print.
     */
    boolean isHistory = false;

    public RecyclerTillMasterAdapter(boolean editable, boolean isHistory, List<POSTillMaster> feedItemList) {
        this.feedItemList = feedItemList;
        this.editable = editable;
        this.isHistory = isHistory;
    }

    @Override
    public CustomViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Create a new view.
        View card = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.item_card, null);
        // Inflated without a parent, so full width and content height are set here in place of the
        // XML root's params.
        LinearLayout.LayoutParams params = new	LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        card.setLayoutParams(params);
        return new CustomViewHolder(card);
    }

    @Override
    public void onBindViewHolder(CustomViewHolder holder, final int i) {
        try {
            POSTillMaster feedItem = feedItemList.get(i);

            StringBuilder body = new StringBuilder();
            if(!isHistory){
                Context ctc = holder.itemView.getContext();
                // The switch matches exact case: 'X' shows LOCKED and 'C' shows CLOSED in red, 'O'
                // shows OPEN in green, and any other value is printed as is in black. A lower-case
                // 'c' therefore shows 'Status: c' here, yet still counts as closed for the buttons
                // below, which ignore case.
                switch (feedItem.STATUS){
                    case "X":
                        body.append("<font color='")
                                .append(Utils.getColorHex(ctc, R.color.colorRed))
                                .append("'>Status: <b>LOCKED</b></font><br>");
                        break;
                    case "O":
                        body.append("<font color='")
                                .append(Utils.getColorHex(ctc, R.color.colorGreen))
                                .append("'>Status: <b>OPEN</b></font><br>");
                        break;
                    case "C":
                        body.append("<font color='")
                                .append(Utils.getColorHex(ctc, R.color.colorRed))
                                .append("'>Status: <b>CLOSED</b></font><br>");
                        break;
                    default:
                        body.append("<font color='")
                                .append(Utils.getColorHex(ctc, R.color.colorBlack))
                                .append("'>Status: <b>")
                                .append(feedItem.STATUS)
                                .append("</b></font><br>");
                        break;
                }
            }

            // Zero or negative cash-up numbers are left out; the same test later decides whether
            // Print is offered.
            if(feedItem.CASHUPNO > 0){
                body.append("Cash-Up NO.: <b>")
                        .append(feedItem.CASHUPNO)
                        .append("</b><br>");
            }
            // These string fields are dereferenced directly. An empty string omits its line, while
            // a null stops binding at the catch below.
            if(!feedItem.LASTTXTP.isEmpty())
                body.append("Last TxTp: <b>")
                    .append(feedItem.LASTTXTP)
                    .append("</b><br>");
            if(!feedItem.LASTDOCNO.isEmpty())
                body.append("Last DocNo.: <b>")
                    .append(feedItem.LASTDOCNO)
                    .append("</b><br>");
            if(!feedItem.OTLLICKEY.isEmpty())
                body.append("Device: <b>")
                    .append(feedItem.OTLLICKEY)
                    .append("</b><br>");

            // Only the date is tested; the time follows after a space even when empty, which
            // leaves a trailing space inside the bold text.
            if(!feedItem.DATEOPEN.isEmpty())
                body.append("Open Time: <b>")
                        .append(feedItem.DATEOPEN)
                        .append(" ")
                        .append(feedItem.TIMEOPEN)
                        .append("</b><br>");
            if(!feedItem.DATECLOSE.isEmpty())
                body.append("Close Time: <b>")
                    .append(feedItem.DATECLOSE)
                    .append(" ")
                    .append(feedItem.TIMECLOSE)
                    .append("</b><br>");
            // Date, time and user are joined with single spaces, again tested on the date alone.
            if(!feedItem.DTODATE.isEmpty())
                body.append("Close Time: <b>")
                        .append(feedItem.DTODATE)
                        .append(" ")
                        .append(feedItem.DTOTIME)
                        .append(" ")
                        .append(feedItem.DTOUSER)
                        .append("</b><br>");

            // The title reads as the bold till number, a dash, and the name.
            holder.txtTitle.setText(Utils.fromHtml("<b>"+feedItem.TILLNO+"</b> - "+feedItem.NAME));
            holder.txtBody.setText(Utils.fromHtml(body.toString()));

            // Returning false tells Android the long press was not consumed.
            holder.itemView.setOnLongClickListener(view -> {
                // getAdapterPosition is read at tap time, so the listener gets the row's current
                // index, or NO_POSITION (-1) while the row is being removed.
                clickListener.onItemLongClick(view, holder.getAdapterPosition());
                return false;
            });

            holder.itemView.setOnClickListener(view -> clickListener.onItemClick(view, holder.getAdapterPosition()));
            // A recycled holder may still show another record's buttons, so all four are reset
            // before the choices below.
            holder.btn1.setVisibility(View.GONE);
            holder.btn2.setVisibility(View.GONE);
            holder.btn3.setVisibility(View.GONE);
            holder.btn4.setVisibility(View.GONE);
            if(editable) {
                if(!isHistory) {
                    // Status decides between Edit and Close, ignoring case: 'C' gets Edit on btn1
                    // and anything else gets Close on btn2, so exactly one of the two shows. For
                    // example, status 'O' with CASHUPNO 0 shows Close and History only.
                    if (feedItem.STATUS.equalsIgnoreCase("C")) {
                        holder.btn1.setText("Edit");
                        holder.btn1.setCompoundDrawablesWithIntrinsicBounds(Utils.getDrawable(holder.itemView.getContext(), R.drawable.edit), null, null, null);
                        holder.btn1.setVisibility(View.VISIBLE);
                        holder.btn1.setOnClickListener(view -> clickListener.onEditClick(view, holder.getAdapterPosition()));
                    }
                    if (!feedItem.STATUS.equalsIgnoreCase("C")) {
                        holder.btn2.setText("Close");
                        holder.btn2.setCompoundDrawablesWithIntrinsicBounds(Utils.getDrawable(holder.itemView.getContext(), R.drawable.remove_32), null, null, null);
                        holder.btn2.setVisibility(View.VISIBLE);
                        // The Close button reports through onDeleteClick.
                        holder.btn2.setOnClickListener(view -> clickListener.onDeleteClick(view, holder.getAdapterPosition()));
                    }
                    holder.btn4.setText("History");
                    holder.btn4.setCompoundDrawablesWithIntrinsicBounds(Utils.getDrawable(holder.itemView.getContext(), R.drawable.time_machine32), null, null, null);
                    holder.btn4.setVisibility(View.VISIBLE);
                    // Print and History capture the record bound here, not a position, so they act
                    // on that object even if rows later move.
                    holder.btn4.setOnClickListener(view -> clickListener.onHistoryClick(view, feedItem));

                    if(feedItem.CASHUPNO > 0L) {
                        holder.btn3.setText("Print");
                        holder.btn3.setCompoundDrawablesWithIntrinsicBounds(Utils.getDrawable(holder.itemView.getContext(), R.drawable.print_32), null, null, null);
                        holder.btn3.setVisibility(View.VISIBLE);
                        holder.btn3.setOnClickListener(view -> clickListener.onPrintClick(view, feedItem));
                    }
                }
                else{
                    // In history mode Print is the only button, shown regardless of status or
                    // cash-up number.
                    holder.btn3.setText("Print");
                    holder.btn3.setCompoundDrawablesWithIntrinsicBounds(Utils.getDrawable(holder.itemView.getContext(), R.drawable.print_32), null, null, null);
                    holder.btn3.setVisibility(View.VISIBLE);
                    holder.btn3.setOnClickListener(view -> clickListener.onPrintClick(view, feedItem));
                }
            }
        }catch (Exception e){
            // Any exception ends binding early and is not reported; the card keeps whatever was
            // set so far.
            e.fillInStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return (null != feedItemList ? feedItemList.size() : 0);
    }

    public void addItem(POSTillMaster pr) {
        this.feedItemList.add(pr);
        // The new row is at the last index after the append: size 3 becomes 4 and index 3 is
        // announced.
        notifyItemInserted(feedItemList.size() - 1);
    }

    public void removeItem(int pos){
        // remove(int) deletes by index and shifts later entries up, so removing 1 from [A,B,C,D]
        // gives [A,C,D]. The range change then rebinds the rows from pos onward.
        this.feedItemList.remove(pos);
        notifyItemRemoved(pos);
        notifyItemRangeChanged(pos, this.feedItemList.size());
    }

    public void setOnClickListener(ClickListener lst){
        this.clickListener = lst;
    }

    /**
     * Four callbacks take the adapter position read at tap time; print and history take the record
     * itself.
     */
    public interface ClickListener {
        void onItemClick(View view, int position);
        void onItemLongClick(View view, int position);
        void onDeleteClick(View view, int position);
        void onEditClick(View view, int position);
        void onPrintClick(View view, POSTillMaster selItem);
        void onHistoryClick(View view, POSTillMaster selItem);
    }

    public static class CustomViewHolder extends RecyclerView.ViewHolder {
        protected final Button btn1;
        protected final Button btn2;
        protected final Button btn3;
        protected final Button btn4;
        protected final TextView txtTitle;
        protected final TextView txtBody;

        /**
         * All four buttons start hidden, and binding hides them again before showing the ones a row needs.
         */
        public CustomViewHolder(View view) {
            super(view);
            this.btn1 = view.findViewById(R.id.btn1);
            this.txtTitle = view.findViewById(R.id.txtTitle);
            this.txtBody = view.findViewById(R.id.txtBody);
            this.btn2 = view.findViewById(R.id.btn2);
            this.btn3 = view.findViewById(R.id.btn3);
            this.btn4 = view.findViewById(R.id.btn4);
            btn1.setVisibility(View.GONE);
            btn2.setVisibility(View.GONE);
            btn3.setVisibility(View.GONE);
            btn4.setVisibility(View.GONE);
        }
    }

    public void restoreItem(POSTillMaster item, int position) {
        // Position must lie from 0 to size inclusive; only the inserted row is announced.
        feedItemList.add(position, item);
        notifyItemInserted(position);
    }

    public void swapItems(int fromPosition, int toPosition) {
        // Collections.swap exchanges the two entries while notifyItemMoved reports a single move;
        // for adjacent positions such as 2 and 3, both describe the same new order.
        Collections.swap(feedItemList, fromPosition, toPosition);
        notifyItemMoved(fromPosition, toPosition);
    }

}
