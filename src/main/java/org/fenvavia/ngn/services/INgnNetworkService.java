/*
 * Declares network lookups: the DNS server for a DNS_TYPE, the local IP for IPv4 or IPv6, and
 * release.
 */
package org.fenvavia.ngn.services;

import org.fenvavia.ngn.services.impl.NgnNetworkService.DNS_TYPE;

/** Network Service */
public interface INgnNetworkService extends INgnBaseService {
	public String getDnsServer(DNS_TYPE DNSType);
	
	public String getLocalIP(boolean ipv6);

	public boolean release();
}
