/*
 * Checks that getHexFromString reads a two-digit hex string to its value in either letter case.
 */
package kr.co.belvetro.convert.string;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class ConvertStringTest {

	@Test
	public void readsUpperAndLowerCaseDigits() {
		ConvertString convert = new ConvertString();
		assertEquals(0x7F, convert.getHexFromString("7F"));
		assertEquals(0xAB, convert.getHexFromString("ab"));
		assertEquals(0xC9, convert.getHexFromString("C9"));
	}
}
