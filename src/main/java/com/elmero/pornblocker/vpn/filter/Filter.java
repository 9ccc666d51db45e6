/*
 * Decides whether hosts, resolved DNS addresses and ports are blocked or allowed. It combines
 * built-in lists with the user's bad and good domain lists held in Storage. Bad-domain checks
 * match by substring, while good-domain checks match the exact name or a subdomain suffix. Blocks
 * from Storage's bad list are written to history through the static Context, so setContext must
 * run first.
 */
package com.elmero.pornblocker.vpn.filter;

import android.content.Context;

import com.elmero.pornblocker.activities.domains.Domain;
import com.elmero.pornblocker.activities.history.History;
import com.elmero.pornblocker.activities.storage.Storage;

import java.util.ArrayList;

public class Filter {
    private static String Tag = "PureWeb_BlockedDomains";

    private static Context context;

    private static ArrayList<String> AdditionalBadDomains = new ArrayList<String>() {{

        add("googlezip.net");
        add("surfeasy.com");
        add("opera-proxy.net");
        add("sec-tunnel.com");
        add("sitecheck2.opera.com");
        add("opera-mini.net");

    }};

    private static ArrayList<Integer> DnsBlockedIps = new ArrayList<Integer>() {{
        //185.228.168.254
        add(-1176196866);
        // A DNS answer of 0 is also treated as blocking.
        add(0);

    }};
    private static ArrayList<Integer> portBlocked = new ArrayList<Integer>() {{

        //Dns over TLS
        add(853);

    }};

    private static ArrayList<String> AdditionalGoodDomains = new ArrayList<>();

    public static boolean isDnsBlocking(int ip) {


        for (int spoof : DnsBlockedIps) {
            if (ip == spoof) return true;
        }
        return false;

    }

    public static boolean isBadDomain(String host, boolean isHttps) {

        // Hits on the built-in list return true without a history entry. Only Storage.BadDomains
        // hits are logged.
        if (isHostContains(host, AdditionalBadDomains))
            return true;
        // The string list is rebuilt from Storage on every call, so edits there apply at once.
        if (isHostContains(host, DomainsToStringArray(Storage.BadDomains))) {
            addToHistory(host, isHttps, "Blocked");
            return true;
        }

        return false;

    }

    public static boolean isPortBlocked(int port) {
        if (portBlocked.contains(port))
            return true;
        return false;
    }

    public static boolean isGoodDomain(String host) {
        if (isHostMatches(host, AdditionalGoodDomains))
            return true;
        if (isHostMatches(host, DomainsToStringArray(Storage.GoodDomains))) {
            return true;
        }


        return false;
    }

    private static boolean isHostMatches(String h, ArrayList<String> ss) {
        String host = h.toLowerCase();
        for (String s : ss) {
            String d = s.toLowerCase();
            // Empty entries are skipped so that they cannot match any host.
            if (d.isEmpty())
                continue;
            // For example, "example.com" matches "example.com" and "a.example.com" but not
            // "badexample.com". ".example.com" matches only subdomains, since "example.com"
            // neither equals it nor ends with it.
            if (host.equals(d) || host.endsWith(d.startsWith(".") ? d : "." + d))
                return true;
        }
        return false;
    }

    private static boolean isHostContains(String h, ArrayList<String> ss) {
        for (String s : ss) {
            // The contains test alone decides the result, because equal strings also contain each
            // other.
            if (h.toLowerCase().contains(s.toLowerCase()) || h.toLowerCase().equals(s.toLowerCase()))
                return true;
        }
        return false;
    }

    private static ArrayList<String> DomainsToStringArray(ArrayList<Domain> d) {
        ArrayList<String> a = new ArrayList<>();
        for (Domain domain : d) {
            // Only the scheme prefix is removed, so any path left in the URL must also appear in
            // the host to match.
            a.add(domain.getUrl().replace("http://", "").replace("https://", ""));
        }
        return a;
    }

    public static void addToHistory(String url, boolean https, String type) {
        String Scheme = "http://";
        if (https) Scheme = "https://";
        if (url == null) return;
        String wwwless = url.replace("www.", "");
        Storage.addHistory(new History(Scheme + url, wwwless, type), context);

    }

    public static void setContext(Context context) {
        Filter.context = context;
    }
}
