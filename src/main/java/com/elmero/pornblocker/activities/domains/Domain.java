/*
 * Holds one list entry: a URL string plus a Unix time, set when the entry is made or later
 * stamped. Equality and the RecyclerView diff callback look only at the URL, so entries with
 * different times still count as the same domain.
 */
package com.elmero.pornblocker.activities.domains;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;

import com.elmero.pornblocker.activities.utils.Utils;

public class Domain {

    String Tag = "PureWeb_Domain";

    public String mUrl;
    public int unixTime;

    /**
     * Stamps the current time from Utils.GetUnixTime. The two-argument form keeps the time it is
     * given.
     */
    public Domain(String url) {
        this.mUrl = url;
        this.unixTime = Utils.GetUnixTime();
    }

    public Domain(String url, int time) {
        this.mUrl = url;
        this.unixTime = time;
    }

    public String getUrl() {
        return this.mUrl;
    }

    public int getTime() {
        return this.unixTime;
    }

    public void setUrl(String url) {
        this.mUrl = url;
    }

    public void setTime() {
        this.unixTime = Utils.GetUnixTime();
    }

    public void setTime(int time) {
        this.unixTime = time;
    }

    /**
     * Only the argument's URL goes through getDomainFromUrl, so the order of the comparison
     * matters. The reduced form must be on the receiver side, as in AddDomain's contains check,
     * where the new Domain is the receiver. Objects of any other class, subclasses included, are
     * never equal.
     */
    @Override
    public boolean equals(Object aThat) {
        boolean result = false;
        if ((aThat != null) && (aThat.getClass() == this.getClass())) {
            Domain aLine = (Domain) aThat;
            if (this.mUrl.equals(Utils.getDomainFromUrl(aLine.mUrl))) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Both checks compare only mUrl, so a change of time alone does not count as a changed row.
     */
    public static DiffUtil.ItemCallback<Domain> DIFF_CALLBACK =
            new DiffUtil.ItemCallback<Domain>() {
                @Override
                public boolean areItemsTheSame(@NonNull Domain oldDomain, @NonNull Domain newDomain) {
                    return oldDomain.mUrl.equals(newDomain.mUrl);
                }
                @Override
                public boolean areContentsTheSame(@NonNull Domain oldDomain, @NonNull Domain newDomain) {
                    return oldDomain.mUrl.equals(newDomain.mUrl);
                }
            };

}
