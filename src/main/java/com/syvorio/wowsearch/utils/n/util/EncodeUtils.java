/*
 * Percent-encodes a URL with URLEncoder, then turns the encoded forms of ":", "/", "=", "&", "?"
 * and "%" back into those characters. This keeps the URL's structure readable while other
 * characters stay escaped.
 */
package com.syvorio.wowsearch.utils.n.util;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class EncodeUtils {
	
	private final static String TAG = EncodeUtils.class.getName();
	
	/**
     * 16进制数字字符集
     */
    private static final String HEX_DIGITS[] = { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "a", "b", "c", "d", "e",
            "f" };
    
    private static final Map<String, String> ESCAPE_MAP = new HashMap<String, String>();
	    
    static {
    	ESCAPE_MAP.put("%3A", ":");
    	ESCAPE_MAP.put("%2F", "/");
    	ESCAPE_MAP.put("%3D", "=");
    	ESCAPE_MAP.put("%26", "&");
    	ESCAPE_MAP.put("%3F", "?");
    	ESCAPE_MAP.put("%25", "%");
    }
    
	public static String escapeUrl(String url) {
		if (url == null || "".equals(url.trim())) {
			throw new NullPointerException("url is null or empty");
		}
		String tmp = URLEncoder.encode(url);
		for (String key : ESCAPE_MAP.keySet()) {
			tmp = tmp.replace(key, ESCAPE_MAP.get(key));
		}
		return tmp;
	}
	
}
