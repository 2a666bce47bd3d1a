/*
 * Stand-in for the TV app's HTTP DNS client: it asks the resolver it was built on.
 */
package com.tencent.qqlivetv;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;

public class AppHttpDns {
    private final DnsResolver resolver;

    public AppHttpDns(DnsResolver resolver) {
        this.resolver = resolver;
    }

    public List<InetAddress> lookup(String hostname) throws UnknownHostException {
        List<InetAddress> addresses = resolver == null ? null : resolver.resolve(hostname);
        if (addresses == null || addresses.isEmpty()) {
            throw new UnknownHostException(hostname);
        }
        return addresses;
    }
}
