/*
 * Holds encode, whose output is the form in which the kicked-out notice carries its message text.
 */
package com.dalrezo.socket;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class StringUtils {
	
	/**
	 * 以UTF-8进行URL编码，供传输使用
	 */
	public static String encode(String str) {
		return URLEncoder.encode(str, StandardCharsets.UTF_8);
	}
}
