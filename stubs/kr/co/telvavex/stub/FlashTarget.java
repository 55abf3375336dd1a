package kr.co.telvavex.stub;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the flash target, the microcontroller at the far end of the Bluetooth serial link.
 * As a shadow of BluetoothDevice (named in robolectric.properties) it answers every RFCOMM socket
 * that the app opens with a small boot loader over 64 KB of code flash: command frames are SOH, len,
 * command, parameters, checksum, ETX; data frames STX, len (0 means 256), data, checksum, ETX or
 * ETB. Replies are STX, len, data, checksum, ETX. Each checksum makes the bytes from len on add up
 * to 0.
 */
@Implements(BluetoothDevice.class)
public class FlashTarget extends ShadowBluetoothDevice {

	public static final int FLASH_SIZE = 0x10000;
	public static final int BLOCK_SIZE = 0x400;
	/** The code flash, shared by every socket, 0xFF at first. */
	public static final byte[] flash = new byte[FLASH_SIZE];
	static {
		Arrays.fill(flash, (byte) 0xFF);
	}

	static final byte ACK = 0x06, ERR_NUMBER = 0x04, ERR_PARAMETER = 0x05, ERR_CHECKSUM = 0x07, ERR_VERIFY = 0x0F;
	static final byte[] SIGNATURE = {
		0x10, 0x00, 0x06,								// device code
		'T', 'A', 'R', 'G', 'E', 'T', '-', '6', '4', 'K',	// name
		(byte) 0xFF, (byte) 0xFF, 0x00,					// code flash end address, low first
		(byte) 0xFF, 0x03, 0x00,						// data flash end address
		1, 0, 0 };										// version

	@Implementation
	protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
		BluetoothSocket socket = super.createRfcommSocketToServiceRecord(uuid);
		ShadowBluetoothSocket shadow = shadowOf(socket);
		// Android's createRfcommSocketToServiceRecord only creates an unconnected socket, and the
		// far device answers once connect() succeeds; here a daemon thread starts answering the
		// socket's streams as soon as it is created.
		Thread t = new Thread(new Session(shadow.getOutputStreamSink(), shadow.getInputStreamFeeder()), "FlashTarget");
		t.setDaemon(true);
		t.start();
		return socket;
	}

	/** One connection: reads the app's frames and answers each. */
	static class Session implements Runnable {
		private final InputStream in;
		private final OutputStream out;
		private int mode = 0;		// PROGRAM or VERIFY after its command was accepted
		private int pos = 0;		// where the next data frame goes

		Session(InputStream in, OutputStream out) {
			this.in = in;
			this.out = out;
		}

		public void run() {
			try {
				while (true) {
					int start = read();
					if (start != 0x01 && start != 0x02) continue;
					int len = read();
					int n = (start == 0x02 && len == 0) ? 256 : len;
					byte[] body = new byte[n];
					int sum = len;
					for (int i = 0; i < n; i++) {
						body[i] = (byte) read();
						sum += body[i];
					}
					sum += read();
					read();		// ETX or ETB
					if ((sum & 0xFF) != 0) {
						status(ERR_CHECKSUM);
					} else if (start == 0x01) {
						command(body);
					} else {
						data(body);
					}
				}
			} catch (IOException | InterruptedException e) {
				// the link is closed
			}
		}

		/** Waits for the app's next byte without the pipe's one-second wait for a flush. */
		private int read() throws IOException, InterruptedException {
			while (in.available() == 0) Thread.sleep(1);
			return in.read();
		}

		private static int addr(byte[] b, int from) {
			return (b[from] & 0xFF) | (b[from + 1] & 0xFF) << 8 | (b[from + 2] & 0xFF) << 16;
		}

		private void command(byte[] b) throws IOException {
			switch (b[0]) {
			case 0x00:				// reset
			case (byte) 0x9A:		// baud rate
				status(ACK);
				break;
			case (byte) 0xC0:		// signature
				status(ACK);
				reply(SIGNATURE);
				break;
			case 0x22: {			// block erase
				int a = addr(b, 1);
				if (a + BLOCK_SIZE > FLASH_SIZE) {
					status(ERR_PARAMETER);
				} else {
					Arrays.fill(flash, a, a + BLOCK_SIZE, (byte) 0xFF);
					status(ACK);
				}
				break;
			}
			case 0x40:				// programming
			case 0x13:				// verify
			case (byte) 0xB0: {		// checksum
				int from = addr(b, 1), to = addr(b, 4);
				if (to >= FLASH_SIZE || from > to) {
					status(ERR_PARAMETER);
				} else if (b[0] == (byte) 0xB0) {
					int cs = 0;
					for (int i = from; i <= to; i++) cs -= flash[i] & 0xFF;
					status(ACK);
					reply(new byte[] {(byte) (cs >> 8), (byte) cs});
				} else {
					mode = b[0];
					pos = from;
					status(ACK);
				}
				break;
			}
			default:
				status(ERR_NUMBER);
			}
		}

		private void data(byte[] b) throws IOException {
			if (mode == 0 || pos + b.length > FLASH_SIZE) {
				status(mode == 0 ? ERR_NUMBER : ERR_PARAMETER);
				return;
			}
			boolean same = true;
			for (int i = 0; i < b.length; i++, pos++) {
				if (mode == 0x40) flash[pos] = b[i];
				else same &= flash[pos] == b[i];
			}
			status(same ? ACK : ERR_VERIFY);
		}

		private void status(byte code) throws IOException {
			reply(new byte[] {code});
		}

		private void reply(byte[] data) throws IOException {
			int cs = -data.length;
			out.write(0x02);
			out.write(data.length);
			for (byte d : data) {
				out.write(d);
				cs -= d;
			}
			out.write(cs);
			out.write(0x03);
			out.flush();
		}
	}
}
