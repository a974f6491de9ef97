package com.taltatia.yeschef;

import android.util.Base64;

import java.security.MessageDigest;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * ADM's checksum of a message's pairs: sorted by key, each as key:value, joined with commas, then
 * the MD5 of that text in UTF-8, in Base64.
 */
public class ADMSampleMD5ChecksumCalculator {
	public String calculateChecksum(Map<String, String> input) {
		SortedMap<String, String> sorted = new TreeMap<String, String>(input);
		StringBuilder text = new StringBuilder();
		for (Map.Entry<String, String> entry : sorted.entrySet()) {
			if (text.length() > 0) {
				text.append(',');
			}
			text.append(entry.getKey()).append(':').append(entry.getValue());
		}
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.toString().getBytes("UTF-8"));
			return Base64.encodeToString(digest, Base64.NO_WRAP);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
