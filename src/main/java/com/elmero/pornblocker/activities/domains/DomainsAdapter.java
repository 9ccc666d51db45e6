/*
 * Turns a list of Domain entries into rows that show a letter tile or favicon, the domain name and
 * its date, each with a remove button. submitList passes the list to ListAdapter for diffing and
 * also keeps the same reference in mList. delete removes from that list, saves it through Storage
 * according to type and tells the RecyclerView the row is gone. The fragments submit Storage's
 * static lists, so a removal here changes the shared list directly.
 */
package com.elmero.pornblocker.activities.domains;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.amulyakhare.textdrawable.util.ColorGenerator;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.elmero.pornblocker.R;
import com.elmero.pornblocker.activities.storage.Storage;
import com.elmero.pornblocker.activities.utils.Utils;

import java.util.List;

public class DomainsAdapter extends ListAdapter<Domain, DomainsAdapter.DomainItemViewHolder> {

    /**
     * Replaced in the constructor. "good" saves through setGoodDomains, "bad" through
     * setBadDomains, and any other value saves nothing.
     */
    String type = "good";
    String Tag = "PureWeb_DomainsAdapter";
    Context context;

    /**
     * The same object as the last list passed to submitList. It stays null until submitList is
     * first called.
     */
    List<Domain> mList;

    static class DomainItemViewHolder extends RecyclerView.ViewHolder {

        String Tag = "PureWeb_DomainViewHolder";

        TextView domainName;
        TextView domainTime;
        ImageView image;
        ImageView remove;

        public DomainItemViewHolder(@NonNull View itemView) {
            super(itemView);

            this.domainName = itemView.findViewById(R.id.domain_name);
            this.domainTime = itemView.findViewById(R.id.domain_time);
            this.image = itemView.findViewById(R.id.domain_image);
            this.remove = itemView.findViewById(R.id.remove_image_button);
        }

        public void bindTo(Domain domain) {
            // Shows getDomainFromUrl's result with its first letter capitalized, and the stored
            // time formatted by UnixTimeToDate.
            domainName.setText(Utils.capitalizeFirstLetter(Utils.getDomainFromUrl(domain.getUrl())));
            domainTime.setText(Utils.UnixTimeToDate(domain.getTime()));
        }

        public ImageView getImage() {
            return image;
        }
    }

    protected DomainsAdapter(String type, Context context) {
        super(Domain.DIFF_CALLBACK);
        this.type = type;
        this.context = context;
    }

    @NonNull
    @Override
    public DomainItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.item_domain, parent, false);
        return new DomainItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final DomainItemViewHolder holder, final int position) {

        Domain current = getItem(position);

        if (current != null) {

            ColorGenerator generator = ColorGenerator.MATERIAL;

            String firstChar = current.getUrl().replace("www.", "").replace("http://", "").replace("https://", "").substring(0, 1).toUpperCase();

            // The tile colour is derived from the URL, so a given domain keeps the same colour
            // each time it is bound.
            TextDrawable drawable = TextDrawable.builder().buildRect(firstChar, generator.getColor(current.getUrl()));

            holder.remove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position is read at click time because earlier removals shift the rows.
                    // An unbound holder yields -1, which delete ignores.
                    delete(holder.getAdapterPosition());
                }
            });

            // The letter tile is shown while the favicon loads.
            Glide.with(context)
                    .load(Utils.getFaviconUrl(mList.get(position).mUrl))
                    .apply(new RequestOptions().placeholder(drawable))
                    .into(holder.getImage());

            holder.bindTo(current);
        }
    }

    @Override
    public void submitList(List<Domain> list) {
        // The same list is kept so delete can remove from it and hand it to Storage.
        super.submitList(list);
        this.mList = list;
    }

    public void delete(int position) {
        // Ignores -1 and positions beyond the end, for example a second tap on a row that is
        // already being removed.
        if (position < mList.size() && position != -1) {
            mList.remove(position);

            if (this.type.equals("good")) {
                Storage.setGoodDomains(mList, context);
            } else if (this.type.equals("bad")) {
                Storage.setBadDomains(mList, context);
            }

            // Notifies only the removed row instead of resubmitting the list.
            notifyItemRemoved(position);
        }
    }
}
