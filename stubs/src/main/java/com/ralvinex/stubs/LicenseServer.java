/*
 * Binds only the loopback address and serves one client at a time through TSimpleServer; validate
 * ignores ip, mac and currentTime.
 */
package com.ralvinex.stubs;

import com.ralvinex.jupiter.web.license.LicenseManagerService;

import java.net.InetSocketAddress;

import org.apache.thrift.server.TServer;
import org.apache.thrift.server.TSimpleServer;
import org.apache.thrift.transport.TServerSocket;
import org.apache.thrift.transport.TTransportException;

/**
 * 替身（stand-in）：license服务器的本地替身，总是拒绝授权。
 * validate 返回32个字符'1'（不通过）；getValidTime 返回启动参数给出的"开始,结束"有效期（未给出时为空）。
 * 参数：[端口，默认14502] [开始日期,结束日期]
 */
public class LicenseServer implements LicenseManagerService.Iface {
	private final String validTime;

	public LicenseServer(String validTime) {
		this.validTime = validTime;
	}

	@Override
	public String validate(String ip, String mac, long currentTime) {
		return new String(new char[32]).replace('\0', '1');
	}

	@Override
	public String getValidTime() {
		return validTime;
	}

	public static void main(String[] args) throws TTransportException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 14502;
		LicenseServer handler = new LicenseServer(args.length > 1 ? args[1] : "");
		TServer server = new TSimpleServer(new TServer.Args(new TServerSocket(new InetSocketAddress("127.0.0.1", port)))
				.processor(new LicenseManagerService.Processor<LicenseServer>(handler)));
		System.out.println("license server stand-in on port " + port);
		server.serve();
	}
}
