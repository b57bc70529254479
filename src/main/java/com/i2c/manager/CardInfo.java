/*
 * Mutable holder for a card's number, service code and expiry date. HSMDBManager.getCardInfo
 * clears and refills one shared instance per lookup, so all fields are null when no card matched.
 */
package com.i2c.manager;

import java.util.Date;

public class CardInfo {
	
	private String cardNo;
	private String serviceCode;
	private Date expiryDate;

	public String getCardNo() {
		return cardNo;
	}

	public String getServiceCode() {
		return serviceCode;
	}

	public void setCardNo(String cardNo) {
		this.cardNo = cardNo;
	}

	public void setServiceCode(String serviceCode) {
		this.serviceCode = serviceCode;
	}
	
	public void setExpiryDate(Date expiryDate) {
		this.expiryDate = expiryDate;
	}	
	
	public Date getExpiryDate() {
		return expiryDate;
	}	
	
}
