/*
 * Walks the host's network interfaces and maps each formatted hardware address to the text form of
 * every address bound to that interface. A SocketException is logged, and whatever was collected
 * so far is returned, possibly an empty map.
 */
package com.ralvinex.jupiter.utils;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetUtils {
	private static final Logger LOGGER = LoggerFactory.getLogger(NetUtils.class);

	/**
	 * 获取本机网卡的mac及其ip（已启用、非回环、有物理地址的网卡）
	 *
	 * @return mac -> ip列表，获取失败时为空
	 */
	public static Map<String, List<String>> getMacAndIp() {
		Map<String, List<String>> macAndIp = new HashMap<String, List<String>>();
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				byte[] hardware = ni.getHardwareAddress();
				// getHardwareAddress is read before the checks because it gives null for
				// interfaces without one.
				if (!ni.isUp() || ni.isLoopback() || hardware == null) {
					continue;
				}
				StringBuilder mac = new StringBuilder();
				for (byte b : hardware) {
					// Each byte becomes an uppercase hex pair, and the pairs are joined by '-', so
					// bytes 0x0a, 0x1b give "0A-1B".
					mac.append(mac.length() > 0 ? "-" : "").append(String.format("%02X", b));
				}
				List<String> ips = new ArrayList<String>();
				for (InetAddress address : Collections.list(ni.getInetAddresses())) {
					ips.add(address.getHostAddress());
				}
				// If two interfaces share a hardware address, only the later one's list is kept.
				macAndIp.put(mac.toString(), ips);
			}
		} catch (SocketException e) {
			LOGGER.error("获取本机网卡信息失败", e);
		}
		return macAndIp;
	}
}
