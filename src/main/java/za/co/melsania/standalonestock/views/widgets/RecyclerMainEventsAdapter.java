/*
 * Shows a RecyclerView list of ComboItem events, each row with an icon, title, description and an
 * action button whose label depends on the event type held in subtext1. Binding is posted to the
 * main looper, and a button press sends the whole ComboItem to the ItemClickListener. updateItem,
 * addItem, deleteItem and restoreItem edit the list in place, and each notifies the adapter.
 * getItems exposes that same list.
 */
package za.co.melsania.standalonestock.views.widgets;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import za.co.melsania.genesissystems.control.Utils;
import za.co.melsania.genesissystems.model.ComboItem;
import za.co.melsania.standalonestock.R;

public class RecyclerMainEventsAdapter extends RecyclerView.Adapter<RecyclerMainEventsAdapter.CustomViewHolder> {

    private final List<ComboItem> feedItemList;
    private final Context mContext;
    private ItemClickListener itemClickListener;

    public RecyclerMainEventsAdapter(Context context, List<ComboItem> feedItemList) {
        this.feedItemList = feedItemList;
        this.mContext = context;
    }

    @Override
    public CustomViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {

        // Inflating with a null parent drops the layout's own root LayoutParams, so full width and
        // wrap-content height are set by hand on the next line.
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.trolley_item_row, null);
        v.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        CustomViewHolder viewHolder = new CustomViewHolder(v);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(CustomViewHolder customViewHolder, int i) {

        try {

            Handler handler = new Handler(Looper.getMainLooper());
            // The item is taken now; binding runs later, on the main looper.
            ComboItem feedItem = feedItemList.get(i);
            handler.post(() -> {

                // Exceptions thrown inside this posted block are not caught by the catch below.
                if (feedItem != null) {

                    String Description1 = feedItem.title;
                    String Description2 = feedItem.description;


                    // The icon is made visible on every bind; the button only becomes visible in
                    // one of the recognised event branches below.
                    customViewHolder.imgThump.setVisibility(View.VISIBLE);

                    // pick the icon and button for the event type
                    if(feedItem.subtext1.equalsIgnoreCase("PARK")){
                        customViewHolder.imgThump.setImageDrawable(Utils.getDrawable(mContext, R.drawable.cash_register_accent ));
                        customViewHolder.btnSelect.setText("Import");
                        customViewHolder.btnSelect.setVisibility(View.VISIBLE);
                        customViewHolder.btnSelect.setCompoundDrawablesWithIntrinsicBounds(null,
                                Utils.getDrawable(mContext, R.drawable.import_32) ,null, null);
                    }
                    else if(feedItem.subtext1.equalsIgnoreCase("GRV")){
                        customViewHolder.imgThump.setImageDrawable(Utils.getDrawable(mContext, R.drawable.delivery_bosvgrepo_com ));
                        customViewHolder.btnSelect.setText("Open");
                        customViewHolder.btnSelect.setVisibility(View.VISIBLE);
                        customViewHolder.btnSelect.setCompoundDrawablesWithIntrinsicBounds(null,
                                Utils.getDrawable(mContext, R.drawable.folder_open_32) ,null, null);
                    }
                    else if(feedItem.subtext1.equalsIgnoreCase("DIARY")){
                        customViewHolder.imgThump.setImageDrawable(Utils.getDrawable(mContext, R.drawable.calendar));
                        customViewHolder.btnSelect.setText("Open");
                        customViewHolder.btnSelect.setVisibility(View.VISIBLE);
                        customViewHolder.btnSelect.setCompoundDrawablesWithIntrinsicBounds(null,
                                Utils.getDrawable(mContext, R.drawable.folder_open_32)   ,null, null);
                    } else if(feedItem.subtext1.equalsIgnoreCase("ORD")){

                        customViewHolder.imgThump.setImageDrawable(Utils.getDrawable(mContext, R.drawable.shopping_cart_64));


                        // For ORD rows, subtext4 of 3 or 5 labels the button Import; any other
                        // value, including empty, labels it Open.
                        if(feedItem.subtext4.equalsIgnoreCase("3") || feedItem.subtext4.equalsIgnoreCase("5")){
                            customViewHolder.btnSelect.setText("Import");
                        }else{
                            customViewHolder.btnSelect.setText("Open");
                        }

                        customViewHolder.btnSelect.setVisibility(View.VISIBLE);
                        customViewHolder.btnSelect.setCompoundDrawablesWithIntrinsicBounds(null,
                                Utils.getDrawable(mContext, R.drawable.folder_open_32)   ,null, null);
                    }

                    // A subtext1 outside PARK, GRV, DIARY and ORD sets no icon drawable or button,
                    // so the holder keeps whatever it showed before.
                    customViewHolder.txtTitle.setText(Utils.fromHtml(Description1));
                    customViewHolder.txtsub.setText(Utils.fromHtml(Description2));

                    // The listener field is read at click time, so it must be set through
                    // setOnItemClickListener before the user taps; the captured feedItem, not a
                    // position, is reported.
                    customViewHolder.btnSelect.setOnClickListener(view -> {

                        itemClickListener.onItemClick(view, feedItem);
                    });
                }
            });

        } catch (Exception e) {
            e.fillInStackTrace();
            // Only failures before posting, such as a bad index in feedItemList.get, reach here
            // and are shown to the user as a toast.
            Toast.makeText(mContext, "Error:" + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return (null != feedItemList ? feedItemList.size() : 0);
    }

    /**
     * Moves an existing equal item to the front, or inserts a new one there: [A,B,C] with B gives
     * [B,A,C], and with D gives [D,A,B,C]. The passed object replaces the stored equal one.
     */
    public void updateItem(ComboItem item) {

        int index = feedItemList.indexOf(item);

        if (index >= 0) {
            feedItemList.remove(index);
            feedItemList.add(0, item);
        } else
            feedItemList.add(0, item);


        notifyDataSetChanged();
    }

    public void addItem(ComboItem item) {

        // Appends only if no equal item exists. For example, [A,B] plus C becomes [A,B,C].
        if (!feedItemList.contains(item))
            feedItemList.add(item);

        notifyDataSetChanged();
    }

    /**
     * Removes the first item equal to the argument; an absent item leaves the list unchanged but
     * still triggers a full refresh.
     */
    public void deleteItem(ComboItem item) {

        feedItemList.remove(item);
        notifyDataSetChanged();
    }

    /**
     * Returns the adapter's own list; changes made through it are not shown until the adapter is
     * notified.
     */
    public List<ComboItem> getItems() {

        return feedItemList;
    }

    /**
     * Puts an item back at position, which must lie between 0 and the current size. Unlike the
     * other edits it notifies just one insertion, so only that row animates in.
     */
    public void restoreItem(ComboItem item, int position) {
        feedItemList.add(position, item);
        notifyItemInserted(position);

    }

    public void setOnItemClickListener(ItemClickListener itemClickListener1) {
        itemClickListener = itemClickListener1;
    }


    public interface ItemClickListener {
        void onItemClick(View view, ComboItem Item);

        void onDeleteClick(View view, ComboItem Item);

        void onInfoClick(View view, ComboItem Item);
    }


    /**
     * Holds the row's views, looked up once; the action button starts hidden until a bind shows
     * it.
     */
    public static class CustomViewHolder extends RecyclerView.ViewHolder {

        View main_view;
        TextView txtTitle, txtsub;
        ImageView imgThump;
        Button btnSelect;

        CustomViewHolder(View view) {

            super(view);
            this.main_view  = view.findViewById(R.id.viewMain);
            this.txtTitle   = view.findViewById(R.id.txtDesc);
            this.txtsub     = view.findViewById(R.id.txtSub);
            this.btnSelect  = view.findViewById(R.id.btnSelect);
            this.imgThump   = view.findViewById(R.id.imgThump);
            this.btnSelect.setVisibility(View.GONE);
        }


    }
}
