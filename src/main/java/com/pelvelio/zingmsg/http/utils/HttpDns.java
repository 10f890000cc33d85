package com.pelvelio.zingmsg.http.utils;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.List;

import okhttp3.Dns;

public class HttpDns implements Dns {

    public static final String DOMAIN = "a";

    private static final Dns SYSTEM = Dns.SYSTEM;

    @Override
    public List<InetAddress> lookup(String hostname) throws UnknownHostException {

        // Every hostname resolves through the fixed DOMAIN while that resolves; the hostname
        // argument is used only by the system fallback.
        List<InetAddress> inetAddresses = null;
        try {
            inetAddresses = Arrays.asList(InetAddress.getAllByName(DOMAIN));
        } catch (UnknownHostException e) {
        }

        if (inetAddresses == null
                || inetAddresses.size() <= 0) {
            inetAddresses = SYSTEM.lookup(hostname);
        }

        return inetAddresses;
    }
}
