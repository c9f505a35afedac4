/*
 * RecyclerView gets each card from onCreateViewHolder, whose holder keeps all four buttons and
 * starts them hidden. onBindViewHolder writes the title and an HTML body for one SysParameter and,
 * when editable is set, labels and shows btn1 as Edit and btn2 as Delete. Every tap, long press
 * and button press goes through the single ClickListener set with setOnClickListener, passing the
 * position bound into the lambda. That listener must be set before the user touches any card,
 * since the handlers read the field only when they run.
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
import za.co.melsania.genesissystems.model.SysParameter;

/**
 * Lists a user's (or group's) parameters: the parameter number, its module and its value.
 * Edit and Delete buttons appear only when editable is set. Clicks report the position at bind time.
 */
public class RecyclerParametersAdapter extends RecyclerView.Adapter<RecyclerParametersAdapter.CustomViewHolder> {

    private final List<SysParameter> feedItemList;
    private ClickListener clickListener;
    /**
     * Set by the constructor and read on every bind; nothing shown here changes it afterwards.
     */
    boolean editable = false;

    public RecyclerParametersAdapter(boolean editable, List<SysParameter> feedItemList) {
        this.feedItemList = feedItemList;
        this.editable = editable;
    }

    /**
     * All rows share the same card regardless of view type.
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
        // rethrown.
        try {
            SysParameter feedItem = feedItemList.get(i);

            // Each optional line ends with its own break and Value always comes last: MODCODE POS,
            // an empty USERCODE, USERGROUP ADMIN and value 5 give three lines, Module POS, Group
            // ADMIN and Value 5.
            StringBuilder body = new StringBuilder();
            if (!feedItem.MODCODE.isEmpty())
                body.append("Module: <b>").append(feedItem.MODCODE).append("</b><br>");
            if (!feedItem.USERCODE.isEmpty())
                body.append("User: <b>").append(feedItem.USERCODE).append("</b><br>");
            if (!feedItem.USERGROUP.isEmpty())
                body.append("Group: <b>").append(feedItem.USERGROUP).append("</b><br>");
            body.append("Value: <b>").append(feedItem.paramValue).append("</b>");

            // paramNO is joined with string concatenation, so it prints as its text form whatever
            // its type.
            holder.txtTitle.setText(Utils.fromHtml("Parameter <b>" + feedItem.paramNO + "</b>"));
            holder.txtBody.setText(Utils.fromHtml(body.toString()));

            // Card tap, long press and both buttons all report i, the position this card was bound
            // at.
            holder.itemView.setOnClickListener(view -> clickListener.onItemClick(view, i));
            // Returning false lets the ordinary click fire as well when the finger lifts.
            holder.itemView.setOnLongClickListener(view -> {
                clickListener.onItemLongClick(view, i);
                return false;
            });

            // Buttons are only ever shown here, never hidden again; this holds because editable is
            // the same for every bind and the holder starts with them gone.
            if (editable) {
                holder.btn1.setText("Edit");
                // The icon sits left of the label; the three nulls leave the top, right and bottom
                // empty.
                holder.btn1.setCompoundDrawablesWithIntrinsicBounds(Utils.getDrawable(holder.itemView.getContext(), R.drawable.edit), null, null, null);
                holder.btn1.setVisibility(View.VISIBLE);
                holder.btn1.setOnClickListener(view -> clickListener.onEditClick(view, i));

                holder.btn2.setText("Delete");
                holder.btn2.setCompoundDrawablesWithIntrinsicBounds(Utils.getDrawable(holder.itemView.getContext(), R.drawable.remove_32), null, null, null);
                holder.btn2.setVisibility(View.VISIBLE);
                holder.btn2.setOnClickListener(view -> clickListener.onDeleteClick(view, i));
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

    public void setOnClickListener(ClickListener lst) {
        this.clickListener = lst;
    }

    /**
     * One listener handles all four gestures; each gets the touched view and the bound position.
     */
    public interface ClickListener {
        void onItemClick(View view, int position);
        void onItemLongClick(View view, int position);
        void onEditClick(View view, int position);
        void onDeleteClick(View view, int position);
    }

    public static class CustomViewHolder extends RecyclerView.ViewHolder {
        /**
         * All four card buttons are kept; binding uses btn1 for Edit and btn2 for Delete.
         */
        protected final Button btn1;
        protected final Button btn2;
        protected final Button btn3;
        protected final Button btn4;
        protected final TextView txtTitle;
        protected final TextView txtBody;

        /**
         * All four buttons start hidden; binding only ever shows the ones it uses.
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
