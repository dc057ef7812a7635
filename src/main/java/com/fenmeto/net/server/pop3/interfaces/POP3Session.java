package com.fenmeto.net.server.pop3.interfaces;

public interface POP3Session {
	
	/**
	 * Values returned by getAuthenticationStatus; only AUTHENTICATION_OK (0) means success, and
	 * each other value names the reason for failure.
	 */
	public static final int AUTHENTICATION_OK               = 0;
	public static final int AUTHENTICATION_FAIL_USERNAME    = 1;
	public static final int AUTHENTICATION_FAIL_PASSWORD    = 2;
	public static final int AUTHENTICATION_FAIL_DISABLED    = 3;
	public static final int AUTHENTICATION_FAIL_EXPIRED     = 4;
	public static final int AUTHENTICATION_FAIL_OTHER		= 5;

	/**
	 * @return the status of the authentication carried out by this session 
	 */
	public int getAuthenticationStatus();
	
	/**
	 * @return any associated status message
	 */
	public String getStatusMessage();
	
	/**
	 * Set the remote Ip Address
	 * 
	 * @param address - remote address as a canonical string 
	 */
	public void setRemoteIpAddress(String address);
	
	/**
	 * @return the remote address as a canonical String
	 */
	public String getRemoteIpAddress();
}
