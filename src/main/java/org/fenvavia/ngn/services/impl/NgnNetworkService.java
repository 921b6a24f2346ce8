package org.fenvavia.ngn.services.impl;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

import org.fenvavia.ngn.services.INgnNetworkService;

public class NgnNetworkService extends NgnBaseService implements INgnNetworkService {
	public enum DNS_TYPE {
		DNS_1, DNS_2, DNS_3, DNS_4
	}

	public String getDnsServer(DNS_TYPE type) {
		try {
			return (String) Class.forName("android.os.SystemProperties").getMethod("get", String.class)
					.invoke(null, "net.dns" + (type.ordinal() + 1));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/** The first address of an active interface that is not the loopback, else the loopback. */
	public String getLocalIP(boolean ipv6) {
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if (!ni.isUp() || ni.isLoopback())
					continue;
				for (InetAddress address : Collections.list(ni.getInetAddresses())) {
					if ((address instanceof Inet6Address) == ipv6)
						return address.getHostAddress();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ipv6 ? "::1" : "127.0.0.1";
	}

	public boolean release() {
		return true;
	}

	public boolean start() {
		return true;
	}

	public boolean stop() {
		return release();
	}
}
