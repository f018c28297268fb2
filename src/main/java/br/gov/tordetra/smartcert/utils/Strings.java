/*
 * Null and empty checks for strings, plus first-word extraction.
 */
package br.gov.tordetra.smartcert.utils;

public class Strings {

	public static boolean isNullOrEmpty(String value) {
		return "".equals(value) || value==null;
	}

	public static String firstName ( String value ){
		// Splits on single spaces, so a leading space yields an empty first name.
		String[] strs=value.split(" ");
		try {
			return strs[0];
		} catch (Exception e) {
			return value;
		}
	}

	public static boolean isNull(String value) {
		return value == null;
	}

}
