/*
 * Checks PacketInfo's frames byte for byte: a command frame as its listener receives it, and reply
 * frames fed one byte at a time to the parser, whose status after the last byte tells whole,
 * bad-checksum and broken frames apart.
 */
package kr.co.telvavex.e1.packet;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class PacketInfoTest {

	private final PacketInfo packet = new PacketInfo();

	private int feed(int... frame) {
		int status = 0;
		// Only the status after the frame's last byte is returned.
		for (int b : frame) status = packet.parser((byte) b);
		return status;
	}

	@Test
	public void commandFrameCarriesLengthCommandChecksumAndEnd() {
		final byte[][] sent = new byte[1][];
		packet.setListener(new PacketInfo.PACKETCALLBACK() {
			@Override
			public void write(byte[] buf, int len) {
				sent[0] = Arrays.copyOf(buf, len);
			}
		});
		packet.cmdBlockerase((byte) 0x00, (byte) 0x04, (byte) 0x00);
		// 0x04 counts the command and three address bytes, address 0x000400 low first; 0x04 + 0x22
		// + 0x04 + 0xD6 = 0x100, so the bytes from the length on sum to zero.
		assertArrayEquals(new byte[] {0x01, 0x04, 0x22, 0x00, 0x04, 0x00, (byte) 0xD6, 0x03}, sent[0]);
		assertEquals(PacketInfo.BLOCKERASE, packet.getCmd());
	}

	@Test
	public void parserAcceptsOnlyWholeFramesWithAGoodChecksum() {
		// 0x01 + 0x06 + 0xF9 = 0x100; the single data byte becomes the return code.
		assertEquals(PacketInfo.S_COMPLETE_OK, feed(0x02, 0x01, 0x06, 0xF9, 0x03));
		assertEquals(PacketInfo.ERR_ACK, packet.getReturnCode());

		// A checksum one off still ends the frame, but as S_COMPLETE_ERROR.
		assertEquals(PacketInfo.S_COMPLETE_ERROR, feed(0x02, 0x01, 0x06, 0xF8, 0x03));
		// A wrong final byte marks the frame broken.
		assertEquals(PacketInfo.S_ERROR, feed(0x02, 0x01, 0x06, 0xF9, 0x00));
		// 0x02 + 0x12 + 0x34 + 0xB8 = 0x100.
		assertEquals(PacketInfo.S_COMPLETE_OK, feed(0x02, 0x02, 0x12, 0x34, 0xB8, 0x03));

		// A length byte of 0x80 or more is unsigned: 200 zero bytes, checksum -200.
		int[] frame = new int[204];
		frame[0] = 0x02;
		frame[1] = 200;
		frame[202] = 0x38;
		frame[203] = 0x03;
		assertEquals(PacketInfo.S_COMPLETE_OK, feed(frame));
	}
}
