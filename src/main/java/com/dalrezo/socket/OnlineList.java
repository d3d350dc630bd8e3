/*
 * Keeps two static concurrent registries: an address-to-session map changed by add and remove, and
 * a sorted set of strings that getAllOnlineUser returns as an array.
 */
package com.dalrezo.socket;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ConcurrentSkipListSet;

public class OnlineList {
	
	private static ConcurrentSkipListSet<String> ONLINE_USER = new ConcurrentSkipListSet<String>();
	
	private static ConcurrentMap<String,String> IP_SESSION_MAP = new ConcurrentHashMap<String, String>();
	
	public final static void add(String ipAddr,String sessionId){
		IP_SESSION_MAP.put(ipAddr, sessionId);
	}
	public final static void remove(String ipAddr){
		if(IP_SESSION_MAP.containsKey(ipAddr)){
			IP_SESSION_MAP.remove(ipAddr);
		}
	}
	public final static String[] getAllOnlineUser(){
		return ONLINE_USER.toArray(new String[]{});
	}
}
