/*
 * Keeps a static, replaceable list of domain-to-IPv4 records and matches queried domains against
 * it by substring. findRecord returns a matching record's address. isFiltering checks both the
 * domain and the address. Both return no match until records have been set or added.
 */
package com.elmero.pornblocker.vpn.filter;

import com.elmero.pornblocker.vpn.tcpip.CommonMethods;

import java.util.ArrayList;

public class DnsFilter {
    private static String Tag = "PureWeb_DnsFilter";

    public static class Record {
        String Domain;
        String Ip;
        int intIP;

        public Record(String domain, String ip) {
            this.Domain = domain;
            this.Ip = ip;
            this.intIP = CommonMethods.ipStringToInt(Ip);
        }

        public String getDomain() {
            return Domain;
        }

        public String getIp() {
            return Ip;
        }

        public int getIntIp() {
            return intIP;
        }

        public void setDomain(String domain) {
            Domain = domain;
        }

        public void setIp(String ip) {
            Ip = ip;
        }
    }

    private static ArrayList<Record> Records = new ArrayList<>();


    public static int findRecord(String Domain) {
        for (Record r : Records) {
            if (Domain.contains(r.getDomain()))
                return r.getIntIp();
        }
        // 0 means no match, so a record whose intIP is 0 cannot be told apart from a miss.
        return 0;

    }

    public static boolean isFiltering(String Domain, int ip) {
        for (Record r : Records) {
            if (Domain.contains(r.getDomain()) && r.getIntIp() == ip)
                return true;
        }
        return false;
    }


    public static void clearRecords() {
        Records.clear();
    }

    public static void setRecords(ArrayList<Record> records) {
        // The caller's list object itself is stored. Later clearRecords or addRecords calls change
        // that same list.
        Records = records;
    }

    public static void addRecords(ArrayList<Record> records) {
        Records.addAll(records);
    }


}
