package com.elmero.pornblocker.vpn.filter;

import com.elmero.pornblocker.activities.domains.Domain;
import com.elmero.pornblocker.activities.storage.Storage;

import java.util.ArrayList;

public class BlockedDomains {

    private static String Tag="PureWeb_BlockedDomains";

    /**
     * Checked before the stored domains.
     */
    private static ArrayList<String> AdditionalBadDomains=new ArrayList<String>() {{
        add("googlezip.net");
        add("ya.ru");
        add("yandex.ru");
        add("surfeasy.com");
        add("opera-proxy.net");
        add("sec-tunnel.com");
        add("sitecheck2.opera.com");
        add("opera-mini.net");
    }};


    public static boolean isBadDomain(String host) {
        if(isHostContains(host, AdditionalBadDomains)) {
            return true;
        }

        // Rebuilt on each lookup, so changes to Storage.BadDomains apply to the next call.
        if(isHostContains(host, DomainsToStringArray(Storage.BadDomains))) {
            return true;
        }

        return false;
    }

    private static boolean isHostContains(String host, ArrayList<String> domains) {
        for(String domain : domains) {
            // Case-insensitive substring match, so "Mail.Yandex.ru" matches "yandex.ru".
            if(host.toLowerCase().contains(domain.toLowerCase()) || host.toLowerCase().equals(domain.toLowerCase())) {
                return true;
            }
        }

        return false;
    }

    private static ArrayList<String> DomainsToStringArray(ArrayList<Domain> domains) {
        ArrayList<String> urls=new ArrayList<String>();

        for(Domain domain : domains) {
            urls.add(domain.getUrl().replace("http://","").replace("https://",""));
        }

        return urls;
    }
}
