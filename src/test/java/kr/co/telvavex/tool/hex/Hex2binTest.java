/*
 * Writes small Intel HEX files to a temporary folder and checks what readHex returns, where type 2
 * and type 4 records place data, the image checksum, and how many packets cover the image.
 */
package kr.co.telvavex.tool.hex;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class Hex2binTest {

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	private final Hex2bin hex = new Hex2bin();

	private int read(String... lines) throws Exception {
		File f = dir.newFile();
		// Every file gets the end-of-file record, so the test lines hold only data and address
		// records.
		Files.write(f.toPath(), (String.join("\n", lines) + "\n:00000001FF\n").getBytes());
		return hex.readHex(f.getPath());
	}

	@Test
	public void recordsAreCheckedAndPlacedByTheirBaseAddress() throws Exception {
		// The checksum byte is one off from BE, so the record is rejected.
		assertEquals(Hex2bin.ERROR_CHECKSUM, read(":0100000041BF"));

		// A type 2 record gives a segment base 16 times its value: 0x1000 places offset 0 at
		// 0x10000.
		assertEquals(Hex2bin.ERROR_NONE, read(":020000021000EC", ":0100000041BE"));
		assertEquals(0x41, hex.getData(0x10000, 1)[0]);
		// 0x0800 times 16 gives 0x8000.
		assertEquals(Hex2bin.ERROR_NONE, read(":020000020800F4", ":0100000041BE"));
		assertEquals(0x41, hex.getData(0x8000, 1)[0]);
		// A start linear address record is skipped.
		assertEquals(Hex2bin.ERROR_NONE, read(":04000005000000CD2A", ":0100000041BE"));

		// A type 4 record sets the upper 16 bits: 0x0002 with offset 0x0010 gives 0x20010.
		assertEquals(Hex2bin.ERROR_NONE, read(":020000040002F8", ":0100100042AD"));
		assertEquals(0x42, hex.getData(0x20010, 1)[0]);
		// Addresses the file does not fill read 0xFF.
		assertEquals((byte) 0xFF, hex.getData(0x10000, 1)[0]);
	}

	@Test
	public void checksumAndLastPacketCoverTheWholeImage() throws Exception {
		assertEquals(Hex2bin.ERROR_NONE, read(":020000000102FB"));
		// Bytes 01 and 02 sum to 3; negated and kept to 16 bits that is 0xFFFD.
		assertEquals(0xFFFD, hex.getCheckSum());

		// 300 bytes, 0..299, take two packets of 256.
		assertEquals(Hex2bin.ERROR_NONE, read(":0100000041BE", ":01012B004192"));
		// The second record is at 0x012B, 299, so the image runs 0 to 299; the gap is filled and
		// counted.
		assertEquals(300, hex.getTotalSize());
		assertFalse(hex.endOfPacket(1, 256));
		assertTrue(hex.endOfPacket(2, 256));
	}
}
