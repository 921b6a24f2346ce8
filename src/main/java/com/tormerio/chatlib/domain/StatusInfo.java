package com.tormerio.chatlib.domain;

import com.tormerio.chatlib.Data;

public class StatusInfo {
	public enum Type {
		OFFLINE, BUSY, AWAY, ONLINE, CONNECTING
	}

	private String user;
	private Type status = Type.OFFLINE;
	private boolean beCanCall;

	public boolean isBeCanCall() {
		return beCanCall;
	}

	public void setBeCanCall(boolean beCanCall) {
		this.beCanCall = beCanCall;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getRawUser() {
		return user == null ? null : user.split("\\/", 2)[0];
	}

	public Type getStatus() {
		return status;
	}

	public void setStatus(Type status) {
		this.status = status;
	}

	public boolean isGvPhoneClient() {
		return user != null && user.contains(Data.Global.ClientTag);
	}
}
