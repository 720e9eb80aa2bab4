/*
 * Round-trip tests of StringHelper's encodings on one text that mixes accents, guillemets, CJK, an
 * emoji outside the Basic Multilingual Plane, XML markup characters and a percent sign.
 * escapeForSave must give pure ASCII that reads back exactly. javascriptEscape must stay within
 * the character set of JavaScript's escape() and read back too.
 */
package com.cylara.mobiaudit.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StringHelperTest {

	private static final String TEXT = "Café «Zoë» 東京 😀 & <b>1+1=2</b> 100%";

	@Test
	public void savedTextIsAsciiAndReadsBackExactly() {
		String saved = StringHelper.escapeForSave(TEXT);
		assertTrue(saved.matches("\\p{ASCII}*"));
		assertEquals(TEXT, StringHelper.unescapeForSave(saved));
		// XML references below ASCII are the document's own and stay
		assertEquals("&#60;a&#38;", StringHelper.unescapeForSave("&#60;a&#38;"));
	}

	@Test
	public void javascriptEscapeReadsBackAndKeepsPlusAndStrayPercent() {
		String escaped = StringHelper.javascriptEscape(TEXT);
		assertTrue(escaped.matches("[A-Za-z0-9@*_+\\-./%]*"));
		assertEquals(TEXT, StringHelper.javascriptUnescape(escaped));
		// A + is left as it is rather than read as a space, and a % that is not followed by hex
		// digits stays literal.
		assertEquals("a+b 100%", StringHelper.javascriptUnescape("a+b%20100%"));
	}

	@Test
	public void displayAndFormValuesTakeNull() {
		// unescapeType1 and UrlEscape must turn null into an empty string rather than throw.
		assertEquals("", StringHelper.unescapeType1(null));
		assertEquals("Caf\u00e9 & co", StringHelper.unescapeType1("Caf%u00E9%20%26 co"));
		assertEquals("", StringHelper.UrlEscape(null));
		assertEquals("p%40ss+w%C3%B6rd%26", StringHelper.UrlEscape("p@ss wörd&"));
	}

	@Test
	public void md5IsTheSameFileNameForTheSameUrl() {
		assertEquals("d41d8cd98f00b204e9800998ecf8427e", StringHelper.md5(""));
		// The same URL must always give the same name, since it is used to find a cached logo
		// file.
		assertEquals(StringHelper.md5("http://x/logo.png"), StringHelper.md5("http://x/logo.png"));
	}
}
