/*
 * Binds SysCardDevice records to item_card rows and routes taps to a ClickListener: the card
 * itself goes to onItemClick, and three buttons go to onEditClick, onDuplicateClick and
 * onDeleteClick. The holder hides all four buttons once, and each bind shows the first three again
 * with text, icon and handler, so btn4 stays hidden. getItem lets the caller turn a reported
 * position back into the record from the same list the adapter displays.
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
import za.co.melsania.genesissystems.model.SysCardDevice;

/**
 * Lists card-payment devices: device id and bank, then issuer, host, default device and status.
 * Each card offers Edit, Duplicate and Delete; clicks report the position at bind time.
 */
public class RecyclerCardDeviceAdapter extends RecyclerView.Adapter<RecyclerCardDeviceAdapter.CustomViewHolder> {

    /**
     * Held by reference, so getItem and the rows always read the same entries.
     */
    private final List<SysCardDevice> feedItemList;
    private ClickListener clickListener;

    public RecyclerCardDeviceAdapter(List<SysCardDevice> feedItemList) {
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
            SysCardDevice feedItem = feedItemList.get(i);

            StringBuilder body = new StringBuilder();
            // Issuer, host and default device lines appear only when non-empty; Status always
            // closes the body, even when it is empty.
            if (!feedItem.ISSUER.isEmpty())
                body.append("Issuer: <b>").append(feedItem.ISSUER).append("</b><br>");
            if (!feedItem.HOSTADDRESS.isEmpty())
                body.append("Host: <b>").append(feedItem.HOSTADDRESS).append("</b><br>");
            if (!feedItem.DEFAULTMACID.isEmpty())
                body.append("Default Device: <b>").append(feedItem.DEFAULTMACID).append("</b><br>");
            body.append("Status: <b>").append(feedItem.STATUS).append("</b>");

            // The bank name follows the device id only when present: DEVICEID 7 with an empty
            // BANKNAME gives just a bold 7.
            StringBuilder title = new StringBuilder("<b>").append(feedItem.DEVICEID).append("</b>");
            if (!feedItem.BANKNAME.isEmpty()) title.append(" - ").append(feedItem.BANKNAME);

            holder.txtTitle.setText(Utils.fromHtml(title.toString()));
            holder.txtBody.setText(Utils.fromHtml(body.toString()));

            // Only a plain tap is wired; these cards get no long-press handler.
            holder.itemView.setOnClickListener(view -> clickListener.onItemClick(view, i));

            // All three buttons are set again on every bind, so a recycled card never keeps
            // another row's handler or position.
            holder.btn1.setText("Edit");
            holder.btn1.setCompoundDrawablesWithIntrinsicBounds(Utils.getDrawable(holder.itemView.getContext(), R.drawable.edit), null, null, null);
            holder.btn1.setVisibility(View.VISIBLE);
            holder.btn1.setOnClickListener(view -> clickListener.onEditClick(view, i));

            holder.btn2.setText("Duplicate");
            holder.btn2.setCompoundDrawablesWithIntrinsicBounds(Utils.getDrawable(holder.itemView.getContext(), R.drawable.doc_versions_accent), null, null, null);
            holder.btn2.setVisibility(View.VISIBLE);
            holder.btn2.setOnClickListener(view -> clickListener.onDuplicateClick(view, i));

            holder.btn3.setText("Delete");
            holder.btn3.setCompoundDrawablesWithIntrinsicBounds(Utils.getDrawable(holder.itemView.getContext(), R.drawable.remove_32), null, null, null);
            holder.btn3.setVisibility(View.VISIBLE);
            holder.btn3.setOnClickListener(view -> clickListener.onDeleteClick(view, i));
        } catch (Exception e) {
            // If a field is null, the bind stops part way and the card may keep text or buttons
            // from its earlier row.
            e.fillInStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return (null != feedItemList ? feedItemList.size() : 0);
    }

    /**
     * The device shown at position.
     */
    public SysCardDevice getItem(int position) {
        // Throws for a position outside the list, so a position from a callback should be used
        // while the list is unchanged.
        return feedItemList.get(position);
    }

    public void setOnClickListener(ClickListener lst) {
        this.clickListener = lst;
    }

    public interface ClickListener {
        void onItemClick(View view, int position);
        void onMovedItem(int initialPosition, int order);
        void onEditClick(View view, int position);
        void onDuplicateClick(View view, int position);
        void onDeleteClick(View view, int position);
    }

    public static class CustomViewHolder extends RecyclerView.ViewHolder {
        protected final Button btn1;
        protected final Button btn2;
        protected final Button btn3;
        protected final Button btn4;
        protected final TextView txtTitle;
        protected final TextView txtBody;

        /**
         * All four buttons start hidden; binding shows the three it uses.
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
