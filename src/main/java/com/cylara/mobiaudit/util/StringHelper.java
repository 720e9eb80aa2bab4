/*
 * Text codecs in matching pairs: form escaping for request values, ASCII-only saving through
 * decimal character references, and JavaScript-style escape and unescape with %XX and %uXXXX, plus
 * an MD5 hex name. Each decoder reads what its partner writes. For null, each method returns
 * either null or "".
 */
package com.cylara.mobiaudit.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * String encodings shared by the files the app writes, the server calls and the survey page.
 */
public final class StringHelper {

	/**
	 * Decimal references only; hex forms such as "&#xE9;" are left untouched.
	 */
	private static final Pattern SAVE_ENTITY = Pattern.compile("&#(\\d+);");
	/**
	 * Together with letters and digits, these are the characters JavaScript's escape() leaves as
	 * they are.
	 */
	private static final String JS_SAFE = "@*_+-./";

	private StringHelper() {
	}

	/**
	 * One value of a form-encoded body or query; null gives "".
	 */
	public static String UrlEscape(String s) {
		if (s == null) {
			return "";
		}
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Every Java runtime must support UTF-8, so this branch is not expected to run.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Writes each character above ASCII as a decimal character reference, so the saved text is
	 * ASCII and XML and JSON keep their meaning.
	 */
	public static String escapeForSave(String s) {
		if (s == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(s.length());
		// Walks by code point, so a character outside the BMP becomes a single reference: "é"
		// gives "&#233;" and U+1F600 gives "&#128512;". Anything up to 0x7F, '&' included, is
		// copied as it is, so text that already holds "&#233;" comes back from unescapeForSave as
		// "é".
		for (int i = 0; i < s.length(); ) {
			int cp = s.codePointAt(i);
			if (cp > 0x7F) {
				sb.append("&#").append(cp).append(';');
			} else {
				sb.append((char) cp);
			}
			i += Character.charCount(cp);
		}
		return sb.toString();
	}

	/**
	 * Undoes escapeForSave: only references above ASCII are decoded.
	 */
	public static String unescapeForSave(String s) {
		if (s == null) {
			return null;
		}
		Matcher m = SAVE_ENTITY.matcher(s);
		// A StringBuffer, because Matcher.appendReplacement accepts one.
		StringBuffer sb = new StringBuffer(s.length());
		while (m.find()) {
			String replacement = m.group();
			try {
				int cp = Integer.parseInt(m.group(1));
				// References up to 0x7F stay as text, since escapeForSave never writes them:
				// "&#38;" remains "&#38;".
				if (cp > 0x7F && Character.isValidCodePoint(cp)) {
					replacement = new String(Character.toChars(cp));
				}
			} catch (NumberFormatException e) {
				// too long for a code point: kept as it is
			}
			m.appendReplacement(sb, Matcher.quoteReplacement(replacement));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	/**
	 * Legacy decoding of the old profiles file (%XX and %uXXXX); null stays null.
	 */
	public static String unescape(String s) {
		return s == null ? null : javascriptUnescape(s);
	}

	/**
	 * Decodes a display string of the server (%XX and %uXXXX); null gives "".
	 */
	public static String unescapeType1(String s) {
		return s == null ? "" : javascriptUnescape(s);
	}

	/**
	 * JavaScript's escape(): what the page's unescape() reads back.
	 */
	public static String javascriptEscape(String s) {
		if (s == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(s.length());
		// Works on UTF-16 units, so a surrogate pair gives two %u groups. Examples: "a b" gives
		// "a%20b", "é" gives "%E9" and "€" gives "%u20AC".
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')
					|| JS_SAFE.indexOf(c) >= 0) {
				sb.append(c);
			} else if (c < 256) {
				sb.append(String.format("%%%02X", (int) c));
			} else {
				sb.append(String.format("%%u%04X", (int) c));
			}
		}
		return sb.toString();
	}

	/**
	 * JavaScript's unescape(): %XX and %uXXXX are decoded, anything else, '+' included, stays.
	 */
	public static String javascriptUnescape(String s) {
		if (s == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(s.length());
		int i = 0;
		while (i < s.length()) {
			char c = s.charAt(i);
			if (c == '%') {
				// The %u form is tried first, and the length checks keep isHex inside the string.
				// A '%' that fits neither form stays, so "100%" and "%zz" come back unchanged.
				if (i + 6 <= s.length() && s.charAt(i + 1) == 'u' && isHex(s, i + 2, 4)) {
					sb.append((char) Integer.parseInt(s.substring(i + 2, i + 6), 16));
					i += 6;
					continue;
				}
				if (i + 3 <= s.length() && isHex(s, i + 1, 2)) {
					sb.append((char) Integer.parseInt(s.substring(i + 1, i + 3), 16));
					i += 3;
					continue;
				}
			}
			sb.append(c);
			i++;
		}
		return sb.toString();
	}

	private static boolean isHex(String s, int from, int count) {
		for (int i = from; i < from + count; i++) {
			if (Character.digit(s.charAt(i), 16) < 0) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 32 lower-case hex digits of the MD5 of the UTF-8 bytes: a file name for a url.
	 */
	public static String md5(String s) {
		try {
			// A null s throws NullPointerException.
			byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder(32);
			for (byte b : digest) {
				// Masking to 0..255 keeps exactly two digits per byte; a byte of -1 gives "ff".
				sb.append(String.format("%02x", b & 0xFF));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
