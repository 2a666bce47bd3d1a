/*
 * Stand-in for the TV app's HTTP DNS registry: the resolver it registers looks names up through
 * the JDK's resolver.
 */
package com.tencent.qqlivetv;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DnsResolverRegistry {
    private static DnsResolver resolver = new DnsResolver() {
        @Override
        public List<InetAddress> resolve(String hostname) {
            try {
                return Arrays.asList(InetAddress.getAllByName(hostname));
            } catch (Exception e) {
                return new ArrayList<>();
            }
        }
    };

    public static synchronized DnsResolver get() {
        return resolver;
    }

    public static synchronized void register(DnsResolver dnsResolver) {
        resolver = dnsResolver;
    }
}
