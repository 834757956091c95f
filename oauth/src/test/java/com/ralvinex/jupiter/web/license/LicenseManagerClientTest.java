/*
 * Checks LicenseManagerClient against the refusing license server, started in-process, and against
 * a port where nothing listens.
 */
package com.ralvinex.jupiter.web.license;

import static org.junit.Assert.assertEquals;

import com.ralvinex.stubs.LicenseServer;

import java.io.IOException;
import java.net.Socket;

import org.junit.BeforeClass;
import org.junit.Test;

public class LicenseManagerClientTest {
	public static final String VALID_TIME = "2026-01-01,2026-06-30";
	private static boolean started = false;

	/** 启动总是拒绝的license服务器替身（config.properties中的端口），等待其可连接 */
	@BeforeClass
	public static synchronized void startLicenseServer() throws Exception {
		// The static flag and synchronized make the server start once per JVM, even when both test
		// classes call this.
		if (started) {
			return;
		}
		Thread server = new Thread(() -> {
			try {
				LicenseServer.main(new String[] { "14502", VALID_TIME });
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		// serve() blocks for good, so a daemon thread keeps it from holding the JVM open.
		server.setDaemon(true);
		server.start();
		// Tries up to 50 connections 100 ms apart, about five seconds at most.
		for (int i = 0; !started && i < 50; i++) {
			try (Socket socket = new Socket("127.0.0.1", 14502)) {
				started = true;
			} catch (IOException e) {
				Thread.sleep(100);
			}
		}
	}

	@Test
	public void refusingServerFailsTheLicenseAndGivesItsValidTime() {
		LicenseManagerClient client = new LicenseManagerClient("127.0.0.1", 14502);
		assertEquals(LicenseManagerClient.STATUS_1, client.validate());
		assertEquals(VALID_TIME, client.validateTime());
	}

	@Test
	public void unreachableServerIsAConnectionFailure() {
		LicenseManagerClient client = new LicenseManagerClient("127.0.0.1", 14599);
		// Nothing listens on 14599, so the client is expected to report a connection failure.
		assertEquals(LicenseManagerClient.STATUS_2, client.validate());
		assertEquals("", client.validateTime());
	}
}
