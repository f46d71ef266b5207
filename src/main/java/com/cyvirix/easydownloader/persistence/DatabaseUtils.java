/*
 * Converts download header maps and part lists to and from single text values for the headers and
 * parts columns. Headers are written as key=value entries joined by '|', with several values for
 * one key joined by a backslash. Parts are written as number,start,end,transferred groups joined
 * by '|'. Null or empty inputs format to an empty string, and a null or empty string parses to
 * null.
 */
package com.cyvirix.easydownloader.persistence;

import com.cyvirix.easydownloader.common.DownloadPartObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

public class DatabaseUtils {

	public static Map<String, List<String>> parseHeaders(String headers) {

		if (headers == null || headers.isEmpty()) {
			return null;
		}
		
		Map<String, List<String>> result = new HashMap<String, List<String>>();
		
		StringTokenizer headerTokenizer = new StringTokenizer(headers, "|");
		while (headerTokenizer.hasMoreTokens()) {
			String headerStr = headerTokenizer.nextToken();
			int posEquals = headerStr.indexOf("=");
			// Skips tokens with no '=' or with an empty key; the first '=' splits the token, so
			// values may contain '=' but keys may not.
			if (posEquals > 0) {

				String key = headerStr.substring(0, posEquals);
				String valuesStr = headerStr.substring(posEquals + 1);
				
				List<String> values = new ArrayList<String>();
				// Example: Accept=a\b|Host=x gives Accept with [a, b] and Host with [x].
				// StringTokenizer drops empty tokens, and a value containing a backslash or '|'
				// would be split.
				StringTokenizer valueTokenizer = new StringTokenizer(valuesStr, "\\");
				while (valueTokenizer.hasMoreTokens()) {
					String value = valueTokenizer.nextToken().trim();
					System.out.println("-> " + value);
					values.add(value);
				}
				
				// A repeated key replaces its earlier values.
				result.put(key, values);
				
			}
		}
		
		return result;
		
	}
	
	public static String formatHeaders(Map<String, List<String>> headers) {
		
		if ((headers == null) || (headers.size() == 0)) {
			return "";
		}
		
		StringBuilder sb = new StringBuilder();
		
		int i = 0;
		
		for (String key : headers.keySet()) {
			List<String> values = headers.get(key);
			// Keys with no values are skipped, and i counts only written keys, so the result never
			// starts with '|'.
			if ((values == null) || (values.size() <= 0)) {
				continue;
			}
			if (i > 0) {
				sb.append("|");
			}
			sb.append(key);
			sb.append("=");
			int j = 0;
			for (String value : values) {
				if (j > 0) {
					sb.append("\\");
				}
				sb.append(value);
				j++;
			}
			i++;
		}
		
		return sb.toString();
		
	}
	
	public static List<DownloadPartObject> parseParts(String parts) {
		
		if (parts == null || parts.isEmpty()) {
			return null;
		}
		
		List<DownloadPartObject> result = new ArrayList<DownloadPartObject>();
		
		StringTokenizer partTokenizer = new StringTokenizer(parts, "|");
		while (partTokenizer.hasMoreTokens()) {
			// Each token needs four comma-separated numbers; fewer fields throw
			// ArrayIndexOutOfBoundsException, and non-numeric text throws NumberFormatException.
			String fields[] = partTokenizer.nextToken().split(",");
			DownloadPartObject part = new DownloadPartObject();
			part.setNumber(Integer.parseInt(fields[0]));
			part.setStart(Long.parseLong(fields[1]));
			part.setEnd(Long.parseLong(fields[2]));
			part.setTransferred(Long.parseLong(fields[3]));
			result.add(part);
		}
		
		return result;
		
	}
	
	public static String formatParts(List<DownloadPartObject> parts) {
		
		if (parts == null || parts.size() == 0) {
			return "";
		}
		
		StringBuilder sb = new StringBuilder();
		
		int i = 0;
		
		for (DownloadPartObject part : parts) {
			if (i > 0) {
				sb.append("|");
			}
			// Field order must match parseParts: part 2 from 100 to 199 with 50 transferred
			// becomes 2,100,199,50.
			sb.append(part.getNumber());
			sb.append(",");
			sb.append(part.getStart());
			sb.append(",");
			sb.append(part.getEnd());			
			sb.append(",");
			sb.append(part.getTransferred());
			i++;
		}
		
		return sb.toString();
		
	}
	
}
