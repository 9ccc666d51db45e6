/*
 * Marks a header as bad when its lowercased text contains any entry of a fixed lowercase list.
 * Containment is enough, so a header line holding a listed name anywhere counts.
 */
package com.elmero.pornblocker.vpn.filter;

import java.util.ArrayList;

public class BlockedHeaders {

    private static  String Tag="PureWeb_BlockedHeaders";

    private static ArrayList<String> Headers = new ArrayList<String>() {
        {
            add("x-forwarded-for");
            add("proxy-authenticate");
        }
    };

    public static boolean isBadHeader(String header) {
        String HeaderLower = header.toLowerCase();
        for (String bl : Headers) {
            if (HeaderLower.contains(bl)) {
                return true;
            }
        }
        return false;
    }
}
