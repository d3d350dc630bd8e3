/*
 * Holds process-wide settings that startup code overwrites before the server starts.
 */
package com.dalrezo.socket;

public class CcConfig {
	public static String MESSAGE_SOCKET_IP = "";
	public static int MESSAGE_SOCKET_PORT = 9092;
	public static String CHECK_TOKEN = "";
	public static String HALL_URL = "";
}
