/*
 * Holds a license server's address and port behind plain getters and setters, with no validation,
 * connection or other behavior of its own.
 */
package com.ralvinex.jupiter.web.license;

public class LicenseManager {

	private String licesnServerIp;
	private int licesnServerPort;

	public LicenseManager() {
	}

	public String getLicesnServerIp() {
		return this.licesnServerIp;
	}

	public void setLicesnServerIp(String licesnServerIp) {
		this.licesnServerIp = licesnServerIp;
	}

	public int getLicesnServerPort() {
		return this.licesnServerPort;
	}

	public void setLicesnServerPort(int licesnServerPort) {
		this.licesnServerPort = licesnServerPort;
	}

}
