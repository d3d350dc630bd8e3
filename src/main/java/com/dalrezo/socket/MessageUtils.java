/*
 * Static helpers that send JSON messages through the MessageServer singleton: to everyone, to
 * given session ids, or to every session of a comma-separated list of employee numbers. A main
 * method drives a manual send test.
 */
package com.dalrezo.socket;

public class MessageUtils {
	
	public final static void broadcast(JSONMsg jsonMsg){
		MessageServer.getInstance().broadcast(jsonMsg);
	}
	
	public final static void send(JSONMsg jsonMsg,String... sessionId){
		MessageServer server = MessageServer.getInstance();
		for (String session : sessionId) {
			server.send(jsonMsg,session);
		}
	}
	
	/**
	 * Returns 0 for a null or blank list and 1 otherwise, whether or not anyone received it. For
	 * "E1,E2" with E1 holding two sessions and E2 offline, two sends happen. Parts are not
	 * trimmed, so " E2" would not match E2.
	 */
	public final static int sendByEmpNos(JSONMsg jsonMsg){
		MessageServer server = MessageServer.getInstance();
		
		String empNos = jsonMsg.getEmpNos();
		
		if(empNos == null || "".equals(empNos.trim())){
			return 0;
		}
		
		String[] empNoArr = empNos.split(",");
		
		// Clears the recipient list before sending so that recipients do not receive it.
		jsonMsg.setEmpNos("");
		
		for (String empNo : empNoArr) {
			String[] sessionIds = OnlineDevice.getSessionIdsByEmpNo(empNo);
			if(sessionIds != null && sessionIds.length != 0){
				for (String session : sessionIds) {
					server.send(jsonMsg,session);
				}
			}
		}
		
		return 1;
	}
	
	public static void main(String[] args) throws InterruptedException {
		try {
			MessageServer.getInstance().start();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		testSend();
	}
	
	public static void testBroadcast() throws InterruptedException{
		Thread.sleep(3000);
		
		JSONMsg msg = new JSONMsg();
		msg.setUserName("javaTest");
		msg.setMessage("hello mobile");
		msg.setCode(12);
		broadcast(msg);
	}
	
	public static void testSend() throws InterruptedException{
		int i = 20;
		while(i != 0){
			
			Thread.sleep(2000);
			
			JSONMsg msg = new JSONMsg();
			msg.setUserName("javaTest");
			msg.setMessage("hello mobile");
			msg.setCode(12);
			
			// Targets the smallest connected session id, since OnlineUser returns its sorted set.
			send(msg, OnlineUser.getAllOnlineUser()[0]);
			i--;
		}
	}
}
