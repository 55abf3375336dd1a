/*
 * Checks that a filter built from semicolon-separated extensions accepts names ending in any of
 * them in any case, but not other endings or a bare name lacking the dot.
 */
package kr.co.belvetro.file.filter;

import java.io.File;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class FilterForFileTest {

	@Test
	public void acceptsEachOfSeveralExtensionsWhateverTheNameCase() {
		FilterForFile filter = new FilterForFile(".hex;.txt");
		File dir = new File(".");
		assertTrue(filter.accept(dir, "IMAGE.HEX"));
		assertTrue(filter.accept(dir, "notes.txt"));
		assertFalse(filter.accept(dir, "image.bin"));
		assertFalse(filter.accept(dir, "hex"));
	}
}
