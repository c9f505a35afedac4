/*
 * Binds genchat_CHATS messages to item_card rows and keeps the list current as messages arrive:
 * updateItem redraws or appends, deleteItem removes, and each tells the RecyclerView about exactly
 * one row. Card size and side margins are set at bind time, not at creation, because the side
 * depends on the message. The list is held by reference, so both methods change the caller's list
 * too. Taps and downloads go to the listener set through setOnClickListner, read at the moment of
 * the tap.
 */
package za.co.melsania.genesissystems.widgets.adapter;

import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import za.co.melsania.genesissystems.GENESIS;
import za.co.melsania.genesissystems.R;
import za.co.melsania.genesissystems.control.Utils;
import za.co.melsania.genesissystems.model.genchat_CHATS;
import za.co.melsania.genesissystems.widgets.MyAppActivity;

/**
 * Live-chat messages in time order, newest last. Messages sent from this device (FROM equals
 * GENESIS.DEVICE_ID) are titled "Me" and indented from the left; the other side's are titled with
 * the sender and indented from the right. A message whose text is an http(s) link is a shared
 * file: its card offers Download, which hands the link and the file name to the listener.
 */
public class RecyclerChatsAdapter extends RecyclerView.Adapter<RecyclerChatsAdapter.CustomViewHolder> {

    private final List<genchat_CHATS> feedItemList;
    private final MyAppActivity mContext;
    private ClickListener clickListener;
    /**
     * One formatter is shared by all binds; it gives day, short month name and 24-hour time in the
     * device's default locale and time zone.
     */
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("dd MMM HH:mm", Locale.getDefault());

    public RecyclerChatsAdapter(MyAppActivity context, List<genchat_CHATS> feedItemList) {
        this.mContext = context;
        this.feedItemList = feedItemList;
    }

    @Override
    public CustomViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Unlike the other card lists, no layout parameters are set here; onBindViewHolder sets
        // them together with the side margin.
        View card = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.item_card, null);
        return new CustomViewHolder(card);
    }

    @Override
    public void onBindViewHolder(CustomViewHolder holder, int i) {
        try {
            genchat_CHATS feedItem = feedItemList.get(i);
            // The device id comparison ignores case, and its result drives the title, the margin
            // side and nothing else.
            boolean mine = feedItem.FROM.equalsIgnoreCase(GENESIS.DEVICE_ID);

            // Own messages are pushed right, the other side's left, by a 64dp indent.
            int indent = (int) (64 * mContext.getResources().getDisplayMetrics().density);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(mine ? indent : 0, 0, mine ? 0 : indent, 0);
            holder.itemView.setLayoutParams(params);

            // TIMESTAMP holds seconds since the epoch.
            String time = timeFormat.format(new Date(feedItem.TIMESTAMP * 1000L));
            holder.txtTitle.setText(Utils.fromHtml("<b>" + (mine ? "Me" : feedItem.FROM) + "</b> <small>" + time + "</small>"));
            // The message is shown as typed, not parsed as HTML.
            holder.txtBody.setText(feedItem.MSG_TEXT);

            // The trim is used only for the link test and the link itself; the body above shows
            // the untrimmed text. A link whose path ends in report.pdf gives the name report.pdf,
            // and one with no path segment falls back to download.
            String text = feedItem.MSG_TEXT.trim();
            if (text.startsWith("http://") || text.startsWith("https://")) {
                String fileName = Uri.parse(text).getLastPathSegment();
                final String name = (fileName == null || fileName.isEmpty()) ? "download" : fileName;
                holder.btn1.setText("Download");
                holder.btn1.setCompoundDrawablesWithIntrinsicBounds(Utils.getDrawable(mContext, R.drawable.download_accent), null, null, null);
                holder.btn1.setVisibility(View.VISIBLE);
                // The handler captures this message's trimmed link and file name, not the
                // position.
                holder.btn1.setOnClickListener(view -> clickListener.onDownload(text, name));
            } else {
                // A recycled card may still show the button of an earlier file message.
                holder.btn1.setVisibility(View.GONE);
            }

            // Unlike the other lists, the position is read from the holder at tap time, so it
            // stays correct after updateItem or deleteItem shift rows.
            holder.itemView.setOnClickListener(view -> clickListener.onItemClick(view, holder.getAdapterPosition()));
        } catch (Exception e) {
            e.fillInStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return (null != feedItemList ? feedItemList.size() : 0);
    }

    /**
     * Redraws a message already in the list (found by equals), or appends a new one at the end.
     */
    public void updateItem(genchat_CHATS item) {
        // A match replaces the stored object with the one passed in, so later binds show its new
        // fields; with no match the message goes last, keeping the list in arrival order.
        int index = feedItemList.indexOf(item);
        if (index >= 0) {
            feedItemList.set(index, item);
            notifyItemChanged(index);
        } else {
            feedItemList.add(item);
            notifyItemInserted(feedItemList.size() - 1);
        }
    }

    /**
     * Removes a message (found by equals), for example one that failed to send.
     */
    public void deleteItem(genchat_CHATS item) {
        // A message that is not in the list is ignored, and the RecyclerView is not notified.
        int index = feedItemList.indexOf(item);
        if (index >= 0) {
            feedItemList.remove(index);
            notifyItemRemoved(index);
        }
    }

    /**
     * Replaces any earlier listener; cards already bound use the new one on their next tap,
     * because the field is read at click time.
     */
    public void setOnClickListner(ClickListener lst) {
        this.clickListener = lst;
    }

    public interface ClickListener {
        void onItemClick(View view, int position);
        void onDownload(String url, String filename);
    }

    public static class CustomViewHolder extends RecyclerView.ViewHolder {
        protected final Button btn1;
        protected final TextView txtTitle;
        protected final TextView txtBody;

        /**
         * Only the first card button (Download) is used; the others stay hidden.
         */
        public CustomViewHolder(View view) {
            super(view);
            this.txtTitle = view.findViewById(R.id.txtTitle);
            this.txtBody = view.findViewById(R.id.txtBody);
            this.btn1 = view.findViewById(R.id.btn1);
            btn1.setVisibility(View.GONE);
            ((Button) view.findViewById(R.id.btn2)).setVisibility(View.GONE);
            ((Button) view.findViewById(R.id.btn3)).setVisibility(View.GONE);
            ((Button) view.findViewById(R.id.btn4)).setVisibility(View.GONE);
        }
    }
}
