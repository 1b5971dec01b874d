package org.sysavex.utils;

/**
 * Base64 encoding and decoding of byte arrays (standard alphabet, '=' padding, no line breaks,
 * so that the result can be used in an IBIURL path).
 */
public final class Base64 {

	private Base64() {
	}

	/**
	 * Encode bytes as Base64 text.
	 * 
	 * @param data the bytes to encode
	 * @return the Base64 text, "" for null
	 */
	public static String encode(byte[] data) {
		if (data == null) {
			return "";
		}
		return java.util.Base64.getEncoder().encodeToString(data);
	}

	/**
	 * Decode Base64 text; whitespace (line breaks included) is ignored.
	 * 
	 * @param text the Base64 text
	 * @return the decoded bytes, null if text is null or malformed
	 */
	public static byte[] decode(String text) {
		if (text == null) {
			return null;
		}
		try {
			return java.util.Base64.getDecoder().decode(text.replaceAll("\\s", ""));
		} catch (IllegalArgumentException e) {
			return null;
		}
	}
}
