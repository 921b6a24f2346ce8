/*
 * Holds STUN and TURN server endpoints, the TURN transport and the TURN credentials, which are
 * passed to the media service's transport-gathering and relay methods.
 */
package org.fenvavia.ngn.model;

public class MsNatContext {
	
	private String mStunServerAddr;
	private String mTurnServerAddr;
	private String mUserName;
	private String mPassword;
	
	/**
	 * The TURN transport defaults to UDP, and both ports stay 0 until set.
	 */
	private MsTurnTPType mTurnServerTpType = MsTurnTPType.MsTurnTPType_UDP;
	private int mStunServerPort = 0;
	private int mTurnServerPort = 0;
	
	

	public MsNatContext() {
		super();
	}

	/**
	 * @return the password
	 */
	public String getPassword() {
		return mPassword;
	}

	/**
	 * @return the stunServerAddr
	 */
	public String getStunServerAddr() {
		return mStunServerAddr;
	}

	/**
	 * @return the stunServerPort
	 */
	public int getStunServerPort() {
		return mStunServerPort;
	}

	/**
	 * @return the turnServerAddr
	 */
	public String getTurnServerAddr() {
		return mTurnServerAddr;
	}

	/**
	 * @return the turnServerPort
	 */
	public int getTurnServerPort() {
		return mTurnServerPort;
	}

	/**
	 * @return the turnServerTpType
	 */
	public MsTurnTPType getTurnServerTpType() {
		return mTurnServerTpType;
	}

	/**
	 * @return the userName
	 */
	public String getUserName() {
		return mUserName;
	}


	/**
	 * Stores the values without checking them and always returns true.
	 */
	public boolean setSTUNServer(String addr, int port){
		mStunServerAddr=addr;
		mStunServerPort=port;
		return true;
	}

	
	/**
	 * Replaces all four TURN fields at once and always returns true.
	 */
	public boolean setTURNServer(String addr, int port, String username, String password){
		mTurnServerAddr=addr;
		mTurnServerPort=port;
		mUserName=username;
		mPassword=password;
		return true;
	}
	

}
