package com.elmero.pornblocker.activities.history;

import com.elmero.pornblocker.activities.utils.Utils;

/**
 * One blocked visit: the address, its host, what blocked it and when, in Unix seconds.
 */
public class History {
    public String Url;
    public String Host;
    public String Title;
    /**
     * Unix time in seconds, as given by Utils.GetUnixTime, held in an int.
     */
    public int UnixTime;

    /**
     * Stamps the record with the current time.
     */
    public History(String url, String host, String title) {
        this(url, host, title, Utils.GetUnixTime());
    }

    public History(String url, String host, String title, int unixTime) {
        this.Url = url;
        this.Host = host;
        this.Title = title;
        this.UnixTime = unixTime;
    }
}
