/*
 * Shows SYSDIARY diary entries in a RecyclerView. Each row shows the entry's title and its notepad
 * text (passed through Utils.WrapText) as HTML. Edit and Delete buttons appear only when the
 * current user code matches the entry's creator or owner. Taps on the buttons and on the row go to
 * the ItemClickListener set through setOnItemClickListener. The constructor's list is kept by
 * reference: updateItem, addItem, deleteItem and restoreItem change it in place and then notify
 * the RecyclerView.
 */
package za.co.melsania.genesissystems.widgets.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import za.co.melsania.genesissystems.GENESIS;
import za.co.melsania.genesissystems.R;
import za.co.melsania.genesissystems.control.Utils;
import za.co.melsania.genesissystems.model.SYSDIARY;

public class RecyclerDiaryEventsAdapter extends RecyclerView.Adapter<RecyclerDiaryEventsAdapter.CustomViewHolder> {

    /**
     * This is the same object the caller passed in, so changes made here or through getItems are
     * visible to the caller too.
     */
    private final List<SYSDIARY> feedItemList;
    private final Context mContext;
    /**
     * Read when a click happens, not when the row is bound, so the listener that is current at tap
     * time receives the event.
     */
    private ItemClickListener itemClickListener;

    public RecyclerDiaryEventsAdapter(Context c, List<SYSDIARY> feedItemList) {
        this.feedItemList = feedItemList;
        this.mContext = c;
    }

    @Override
    public CustomViewHolder onCreateViewHolder( ViewGroup viewGroup, int viewType) {
        // Inflate the layout, initialize the View Holder
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.event_item_row, null);
        // The row was inflated without a parent, so its XML layout params are not applied; full
        // width and content height are set here instead.
        LinearLayout.LayoutParams params = new	LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        view.setLayoutParams(params);
        return new CustomViewHolder(view);
    }

    @Override
    public void onBindViewHolder(CustomViewHolder customViewHolder, int i) {
        try {
            Handler mainloopHandler = new Handler(Looper.getMainLooper());
            // The row is filled in on a later pass of the main loop, not during this call; pos is
            // the holder's position when the row is filled in.
            mainloopHandler.post(() -> {

                int pos = customViewHolder.getAdapterPosition();
                // Guards the deferred fill: NO_POSITION means the holder no longer maps to a row,
                // and an index at or past size means the list shrank before this block ran.
                if (pos == RecyclerView.NO_POSITION || pos >= feedItemList.size()) return;
                SYSDIARY feedItem = feedItemList.get(pos);
                if (feedItem != null) {
                    String title = feedItem.TITLE;
                    String desc = Utils.WrapText(feedItem.NOTEPAD, 255);
                    // Recycled holders may still show the buttons of a previous item
                    customViewHolder.btnSelect.setVisibility(View.GONE);
                    customViewHolder.btnDelete.setVisibility(View.GONE);
                    // Buttons appear only for a non-empty current user code that equals CREATEUSER
                    // or USERCODE, ignoring case. For example, user 'abc' with CREATEUSER 'ABC'
                    // shows both buttons, while an empty user code leaves them hidden.
                    if(GENESIS.CURRENT_USERCODE != null && !GENESIS.CURRENT_USERCODE.isEmpty()) {
                        if(feedItem.CREATEUSER.equalsIgnoreCase(GENESIS.CURRENT_USERCODE)
                                || feedItem.USERCODE.equalsIgnoreCase(GENESIS.CURRENT_USERCODE)){
                            customViewHolder.btnSelect.setText("Edit");
                            customViewHolder.btnSelect.setVisibility(View.VISIBLE);
                            customViewHolder.btnSelect.setCompoundDrawablesWithIntrinsicBounds(null, Utils.getDrawable(mContext, R.drawable.edit), null, null);
                            customViewHolder.btnDelete.setText("Delete");
                            customViewHolder.btnDelete.setVisibility(View.VISIBLE);
                            customViewHolder.btnDelete.setCompoundDrawablesWithIntrinsicBounds(null, Utils.getDrawable(mContext, R.drawable.remove_32), null, null);
                        }
                    }
                    customViewHolder.txtTitle.setText(Utils.fromHtml(title));
                    customViewHolder.txtsub.setText(Utils.fromHtml(desc));

                    // Each handler captures the entry read at fill time, so listeners receive the
                    // SYSDIARY object itself rather than a position.
                    customViewHolder.btnSelect.setOnClickListener(v -> itemClickListener.onItemClick(v, feedItem));
                    customViewHolder.btnDelete.setOnClickListener(v -> itemClickListener.onDeleteClick(v, feedItem));
                    customViewHolder.itemView.setOnClickListener(v -> itemClickListener.onInfoClick(v, feedItem));
                }
            });
        }catch (Exception e){
            e.fillInStackTrace();
            // Only failures while creating the handler or posting reach this catch; the posted
            // block runs later, outside this try.
            Toast.makeText(mContext, "Error:"+e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public int getItemCount() {
        return (null != feedItemList ? feedItemList.size() : 0);
    }

    public void updateItem(SYSDIARY item) {
        // indexOf relies on SYSDIARY equality. A found entry is moved to the top and a new one is
        // inserted there: [A,B,C] with B gives [B,A,C], and with D gives [D,A,B,C]. Every row is
        // then rebound.
        int targetIndex = this.feedItemList.indexOf(item);
        if(targetIndex >= 0) {
            this.feedItemList.remove(targetIndex);
            this.feedItemList.add(0,item);
        }else
            this.feedItemList.add(0,item);

        notifyDataSetChanged();
    }

    /**
     * Appends only if the entry is absent. For example, [A,B] plus C gives [A,B,C].
     */
    public void addItem(SYSDIARY pr) {
        // When an equal entry already exists the list is left as it is, but every row is still
        // rebound.
        if(!this.feedItemList.contains(pr))
            this.feedItemList.add(pr);
        notifyDataSetChanged();
    }

    public void deleteItem(SYSDIARY pr){
        this.feedItemList.remove(pr);
        notifyDataSetChanged();
    }

    public List<SYSDIARY> getItems(){
        // Returns the live backing list; edits made through it reach the screen only after one of
        // the notify calls.
        return this.feedItemList;
    }

    public void restoreItem(SYSDIARY item, int position) {
        // Position must lie from 0 to size inclusive, or List.add throws
        // IndexOutOfBoundsException. Only the inserted row is announced, so the other rows keep
        // their views.
        feedItemList.add(position, item);
        notifyItemInserted(position);
    }

    public static class CustomViewHolder extends RecyclerView.ViewHolder {
        final Button btnSelect;
        final Button btnDelete;
        final TextView txtTitle;
        final TextView txtsub;
        final View main_view;

        CustomViewHolder(View view) {
            super(view);
            main_view = view.findViewById(R.id.viewMain);
            txtTitle = view.findViewById(R.id.txtDesc);
            txtsub = view.findViewById(R.id.txtSub);
            btnSelect = view.findViewById(R.id.btnSelect);
            btnSelect.setVisibility(View.GONE);
            btnDelete = view.findViewById(R.id.btnDelete);
            btnDelete.setVisibility(View.GONE);
        }
    }

    public void setOnItemClickListener(ItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public interface ItemClickListener{
        void onItemClick(View v, SYSDIARY selItem);
        void onDeleteClick(View v, SYSDIARY selItem);
        void onInfoClick(View v, SYSDIARY selItem);
    }
}
