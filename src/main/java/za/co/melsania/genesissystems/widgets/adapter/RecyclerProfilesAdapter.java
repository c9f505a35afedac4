/*
 * Shows AppProfile entries as cards. Each bind builds an HTML summary from the profile's filled-in
 * fields, sets a name label with a fixed fallback, and wires four click targets. Every tap is
 * passed to the ClickListener set through setOnClickListner, together with the position the row
 * had when it was bound. The list is kept by reference and the adapter has no methods that change
 * it, so whoever edits the list must call the notify methods.
 */
package za.co.melsania.genesissystems.widgets.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import za.co.melsania.genesissystems.R;
import za.co.melsania.genesissystems.control.Utils;
import za.co.melsania.genesissystems.model.AppProfile;

public class RecyclerProfilesAdapter extends RecyclerView.Adapter<RecyclerProfilesAdapter.CustomViewHolder> {

    private final List<AppProfile> feedItemList;
    private ClickListener clickListener;

    public RecyclerProfilesAdapter(List<AppProfile> feedItemList) {
        this.feedItemList = feedItemList;
    }

    @Override
    public CustomViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Create a new view.
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.profile_card, null);
        return new CustomViewHolder(view);
    }

    @Override
    public void onBindViewHolder(CustomViewHolder customViewHolder, final int i) {
        try {
            AppProfile feedItem = feedItemList.get(i);
            StringBuilder s = new StringBuilder();
            if(feedItem != null) {
                // Each line is added only for a non-null, non-empty value. The customer number is
                // the exception: it is always written, and StringBuilder writes a null ServerCode
                // as the text 'null'. For example, Name 'Main' with an empty Account gives 'Name:
                // <b>Main</b><br/>Customer Number: ...'.
                if(feedItem.Name != null && !feedItem.Name.isEmpty())
                    s.append("Name: <b>").append(feedItem.Name).append("</b><br/>");
                if(feedItem.Account != null && !feedItem.Account.isEmpty())
                    s.append("Debtor Account: <b>").append(feedItem.Account).append("</b><br/>");
                s.append("Customer Number: <b>").append(feedItem.ServerCode).append("</b><br/>");
                if(feedItem.PROFILE_GROUP != null && !feedItem.PROFILE_GROUP.isEmpty())
                    s.append("Group: <b>").append(feedItem.PROFILE_GROUP).append("</b><br/>");
                if(feedItem.S2SCODE != null && !feedItem.S2SCODE.isEmpty())
                    s.append("Shop Code: <b>").append(feedItem.S2SCODE).append("</b><br/>");

                if(feedItem.Primary_DB_HOST != null && !feedItem.Primary_DB_HOST.isEmpty())
                    s.append("Primary: <b>").append(feedItem.Primary_DB_HOST).append("</b><br/>");
                if(feedItem.Primary_DB_NAME != null && !feedItem.Primary_DB_NAME.isEmpty())
                    s.append("Database: <b>").append(feedItem.Primary_DB_NAME).append("</b><br/>");
                // Only ServerHost is tested; ServerProtocol is placed directly before it with
                // nothing in between.
                if(feedItem.ServerHost != null && !feedItem.ServerHost.isEmpty())
                    s.append("Server: <b>").append(feedItem.ServerProtocol).append(feedItem.ServerHost).append("</b><br/>");
            }
            customViewHolder.textDesc.setText(Utils.fromHtml(s.toString()));

            // The label falls back to 'Genesis Profile' when the item or its Name is null, or when
            // Name is empty.
            if(feedItem != null && feedItem.Name != null) {
                String name = !feedItem.Name.isEmpty() ? feedItem.Name : "Genesis Profile";
                customViewHolder.lblName.setText(Utils.fromHtml(name));
            }
            else
                customViewHolder.lblName.setText(Utils.fromHtml("Genesis Profile"));
            // Cleared on every bind so a recycled card never keeps a previous account label.
            customViewHolder.lblAcc.setText(Utils.fromHtml(""));

            // All four handlers report i, the position captured at bind time, rather than reading
            // the holder's current position when tapped.
            customViewHolder.itemView.setOnClickListener(v -> clickListener.onItemClick(v, i));
            customViewHolder.btnDelete.setOnClickListener(view -> clickListener.onDeleteClick(view, i));
            customViewHolder.btnEdit.setOnClickListener(view -> clickListener.onEditClick(view, i));
            customViewHolder.btnDB.setOnClickListener(view -> clickListener.onDBClick(view, i));
        }catch (Exception e){
            // Any exception stops the remaining binding steps; the card is left partly filled and
            // nothing is shown to the user.
            e.fillInStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return (null != feedItemList ? feedItemList.size() : 0);
    }
    public void setOnClickListner(ClickListener lst){
        this.clickListener = lst;
    }

    public interface ClickListener{
        void onItemClick(View view, int position);
        void onDeleteClick(View view, int position);
        void onEditClick(View view, int position);
        void onDBClick(View view, int position);
    }

    static class CustomViewHolder extends RecyclerView.ViewHolder {
        protected final TextView textDesc;
        protected final TextView lblName;
        protected final TextView lblAcc;
        protected final Button btnDelete;
        protected final Button btnEdit;
        protected final Button btnDB;
        protected final View myView;

        public CustomViewHolder(View view) {
            super(view);
            this.myView = view.findViewById(R.id.myView);
            this.textDesc = view.findViewById(R.id.description);
            this.lblName = view.findViewById(R.id.lblName);
            this.lblAcc = view.findViewById(R.id.lblAcc);
            this.btnDelete = view.findViewById(R.id.btnDelete);
            this.btnEdit = view.findViewById(R.id.btnEdit);
            this.btnDB = view.findViewById(R.id.btnDB);
            // The database button is made visible whenever a holder is created.
            btnDB.setVisibility(View.VISIBLE);
        }
    }
}
