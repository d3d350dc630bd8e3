/*
 * Carries the name and token a server supplies when it registers; toString prints only the name
 * and leaves the token out.
 */
package com.dalrezo.socket;

public class ServerAuthObject {
	
	private String serverName;
	
	private String token;
	
	public String getServerName() {
		return serverName;
	}
	public void setServerName(String serverName) {
		this.serverName = serverName;
	}
	public String getToken() {
		return token;
	}
	public void setToken(String token) {
		this.token = token;
	}
	
	@Override
	public String toString() {
		return "ServerAuthObject [serverName=" + serverName + "]";
	}
}
