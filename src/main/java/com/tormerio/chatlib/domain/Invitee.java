package com.tormerio.chatlib.domain;

public class Invitee {
	public String email;
	public String name;
}
