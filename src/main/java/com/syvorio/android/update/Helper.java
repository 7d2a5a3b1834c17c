/*
 * Static helpers for update code: escaping a URL while leaving its delimiters readable, making
 * sure a directory exists, hex-encoding bytes, and checking free space under a path. The only
 * state is a fixed table of encoded delimiters, filled once when the class loads.
 */
package com.syvorio.android.update;

import android.os.StatFs;

import java.io.File;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class Helper {
    @SuppressWarnings("unused")
    private static final String TAG = "update:Helper";
    /**
     * Maps each encoded delimiter back to its character; escapeUrl replaces every key throughout
     * the encoded string.
     */
    private static Map<String, String> mEscapeMap = new HashMap<String, String>();
    private static final String PERCENT_SIGN = "%";
    private static final String PERCENT_SIGN_ENCODE = "%25";
    static {
        mEscapeMap.put("%3A", ":");
        mEscapeMap.put("%2F", "/");
        mEscapeMap.put("%3D", "=");
        mEscapeMap.put("%26", "&");
        mEscapeMap.put("%3F", "?");
    }

    /**
     * Get escaped string, keeping URL delimiters and '%' unescaped.
     * 
     * @param url
     *            The will-be-escape string.
     * @return Escaped string, or null if url is null or blank.
     */
    public static String escapeUrl(String url) {
        String tmp = null;
        // A string of only whitespace, such as "  ", also returns null.
        if (url == null || "".equals(url.trim())) return null;

        // Example: "a b/c%3" encodes to "a+b%2Fc%253". The loop turns "%2F" back into "/", then
        // "%25" becomes "%", giving "a+b/c%3".
        tmp = URLEncoder.encode(url);
        Set<String> set = mEscapeMap.keySet();
        // Restore the URL delimiters
        Iterator<String> it = set.iterator();
        while (it.hasNext()) {
            String key = it.next();
            tmp = tmp.replace(key, mEscapeMap.get(key));
        }
        // Replace '%25' back to '%'
        return tmp.replace(PERCENT_SIGN_ENCODE, PERCENT_SIGN);
    }

    public static void checkDirectory(String path) {
        if (path == null || "".equals(path)) throw new IllegalArgumentException("Path is null or empty string!");
        File dir = new File(path);
        if (!dir.exists()) {
            dir.mkdirs();
        } else {
            if (!dir.isDirectory()) {
                // A plain file at the path is deleted so that a directory can take its place; the
                // results of delete and mkdirs are not checked.
                dir.delete();
                dir.mkdirs();
            }
        }
    }

    public static String bytesToHex(byte[] src) {
        int tmp = 0;
        StringBuffer sb = new StringBuffer();
        String tmpStr = "";
        for (int i = 0; i < src.length; i++) {
            if (src[i] < 0) {
                // Adding 256 maps a negative byte into 128..255, whose hex form always has two
                // digits, so only the non-negative branch pads; {-1, 10} gives "ff0a".
                tmp = src[i] + 256;
                tmpStr = Integer.toHexString(tmp);
                sb.append(tmpStr);
            } else {
                tmpStr = Integer.toHexString(src[i]);
                sb.append(tmpStr.length() == 1 ? "0" + tmpStr : tmpStr);
            }
        }
        return sb.toString();
    }

    /**
     * 
     * @param path SD card path in phone.
     * @return true if SD space is full
     */
    public static boolean isDiskFull(String path, long file_size) {
        StatFs stat;
        long blockSize, blocks;
        try {
            stat = new StatFs(path);
            blockSize = stat.getBlockSize();
            blocks = stat.getAvailableBlocks();
            // Free space is available blocks times block size. Any exception, such as one from a
            // bad path, yields false, meaning not full.
            return (blocks * blockSize) < file_size ? true : false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

}
