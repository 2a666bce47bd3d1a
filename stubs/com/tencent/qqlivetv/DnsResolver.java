/*
 * Stand-in for the TV app's HTTP DNS resolver contract.
 */
package com.tencent.qqlivetv;

import java.net.InetAddress;
import java.util.List;

public interface DnsResolver {
    /** The addresses of the host; empty when it has none. */
    List<InetAddress> resolve(String hostname);
}
