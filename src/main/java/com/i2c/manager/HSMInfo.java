/*
 * Holds one HSM row as filled by HSMDBManager.getHSMInfo: its id, IP address, protocol, status and
 * port. When no active HSM is found, or the port column is blank, the int fields stay at 0 and the
 * strings at null.
 */
package com.i2c.manager;

/**
 * HSMInfo class contains HSM specific information.
 * 
 */
public class HSMInfo {

	private int hsmID;

	private String hsmIpAddress;

	private String hsmProtocol;

	private String hsmStatus;

	private int portNo;

	public int getHsmID() {
		return hsmID;
	}

	public String getHsmIpAddress() {
		return hsmIpAddress;
	}

	public String getHsmProtocol() {
		return hsmProtocol;
	}

	public String getHsmStatus() {
		return hsmStatus;
	}

	public int getPortNo() {
		return portNo;
	}

	public void setHsmID(int hsmID) {
		this.hsmID = hsmID;
	}

	public void setHsmIpAddress(String hsmIpAddress) {
		this.hsmIpAddress = hsmIpAddress;
	}

	public void setHsmProtocol(String hsmProtocol) {
		this.hsmProtocol = hsmProtocol;
	}

	public void setHsmStatus(String hsmStatus) {
		this.hsmStatus = hsmStatus;
	}

	public void setPortNo(int portNo) {
		this.portNo = portNo;
	}

}
