/*
 * Holds one message passed between the server and its clients. userName, message, type and code
 * travel as JSON keys of the same names, while sendType, recipientId and empNos decide who
 * receives it.
 */
package com.dalrezo.socket;

public class JSONMsg {
	
	private String userName;
	
	private String message;
	
	/**
	 * The kicked-out notice carries type 1 and code 1.
	 */
	private int type;
	
	private int code;
	
	/**
	 * 1：发给recipientId的所有会话，2：广播
	 */
	private int sendType;
	
	/**
	 * Account number whose sessions receive the message when sendType is 1.
	 */
	private String recipientId;
	
	/**
	 * 多个账号，以逗号分隔
	 */
	private String empNos;
	
	public String getUserName() {
		return userName;
	}
	public void setUserName(String userName) {
		this.userName = userName;
	}
	public String getMessage() {
		return message;
	}
	public void setMessage(String message) {
		this.message = message;
	}
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
	public int getCode() {
		return code;
	}
	public void setCode(int code) {
		this.code = code;
	}
	public int getSendType() {
		return sendType;
	}
	public void setSendType(int sendType) {
		this.sendType = sendType;
	}
	public String getRecipientId() {
		return recipientId;
	}
	public void setRecipientId(String recipientId) {
		this.recipientId = recipientId;
	}
	public String getEmpNos() {
		return empNos;
	}
	public void setEmpNos(String empNos) {
		this.empNos = empNos;
	}
}
