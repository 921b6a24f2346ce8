package com.tormerio.chatlib.domain;

import com.tormerio.gvoice.GVoice.GVOICE_ACCOUNT_LEVEL;

public class GvoiceInfos {
	private String gvoiceNumber;
	private String smsToken;
	private GVOICE_ACCOUNT_LEVEL accountLevel;

	public String getGvoiceNumber() {
		return gvoiceNumber;
	}

	public void setGvoiceNumber(String gvoiceNumber) {
		this.gvoiceNumber = gvoiceNumber;
	}

	public String getSmsToken() {
		return smsToken;
	}

	public void setSmsToken(String smsToken) {
		this.smsToken = smsToken;
	}

	public GVOICE_ACCOUNT_LEVEL getAccountLevel() {
		return accountLevel;
	}

	public void setAccountLevel(GVOICE_ACCOUNT_LEVEL accountLevel) {
		this.accountLevel = accountLevel;
	}

	@Override
	public String toString() {
		return accountLevel + " " + gvoiceNumber;
	}
}
