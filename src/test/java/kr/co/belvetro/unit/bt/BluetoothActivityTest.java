/*
 * Drives BluetoothActivity under Robolectric over a paired device whose sockets FlashTarget
 * answers on its own thread. open and connect bring up the screen and link, hexFile writes an
 * Intel HEX image, and load feeds its path back as the picker's result. Replies arrive through the
 * main looper, so waitFor idles it until the expected text shows. The tests cover the title, info,
 * programming with verify and checksum, an image past the target's flash, the guards on each job
 * and leaving when Bluetooth is missing or refused.
 */
package kr.co.belvetro.unit.bt;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Environment;
import android.widget.TextView;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import kr.co.telvavex.pro.R;
import kr.co.telvavex.stub.AppStart;
import kr.co.telvavex.stub.FlashTarget;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BluetoothActivityTest {

	private BluetoothActivity activity;

	/**
	 * Pairing first means onCreate finds Bluetooth on and sets up the service at once.
	 */
	private void open() {
		AppStart.pairTarget();
		activity = Robolectric.buildActivity(BluetoothActivity.class).setup().get();
	}

	private void connect() {
		open();
		// The device dialog lists the one bonded device, so item 0 is it.
		click(R.id.b1);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// The link comes up on another thread and reports through the handler, so the title is
		// polled.
		waitFor(R.id.title_right_text, "connected to Flash target");
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		// Idling runs anything the click posted to the main looper.
		ShadowLooper.idleMainLooper();
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Idles the main looper, where the link's messages arrive, until the view shows the text. */
	private void waitFor(int id, String expected) {
		// Gives up after 5000 rounds of at least 2 ms; the assertion message is then the view's
		// text.
		for (int i = 0; i < 5000 && !text(id).contains(expected); i++) {
			ShadowLooper.idleMainLooper();
			try {
				Thread.sleep(2);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		assertTrue(text(id), text(id).contains(expected));
	}

	/** Writes an Intel HEX file with data at 0 and, when given, the same data again at high. */
	private static File hexFile(byte[] data, int high) throws Exception {
		File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		dir.mkdirs();
		File f = new File(dir, "image.hex");
		StringBuilder s = new StringBuilder(records(data));
		if (high > 0) {
			// A type 4 record sets the upper 16 bits of later addresses, high byte first; 0x10000
			// gives 0x00, 0x01.
			s.append(record(0, 4, new byte[] {(byte) (high >> 24), (byte) (high >> 16)})).append(records(data));
		}
		// End-of-file record.
		s.append(":00000001FF\n");
		try (FileWriter w = new FileWriter(f)) {
			w.write(s.toString());
		}
		return f;
	}

	private static String records(byte[] data) {
		StringBuilder s = new StringBuilder();
		// Sixteen data bytes per record, the last one shorter.
		for (int a = 0; a < data.length; a += 16) {
			s.append(record(a, 0, Arrays.copyOfRange(data, a, Math.min(a + 16, data.length))));
		}
		return s.toString();
	}

	private static String record(int addr, int type, byte[] data) {
		StringBuilder s = new StringBuilder(String.format(":%02X%04X%02X", data.length, addr, type));
		// Count, both address bytes, type and data are summed, and the low byte of the negated sum
		// is the checksum; one byte 0x41 at 0 sums to 0x42, giving BE as in ":0100000041BE".
		int sum = data.length + (addr >> 8) + addr + type;
		for (byte b : data) {
			// Java formats a negative Byte with %X as unsigned, so (byte) 0xFF prints FF.
			s.append(String.format("%02X", b));
			sum += b;
		}
		return s.append(String.format("%02X\n", -sum & 0xFF)).toString();
	}

	private void load(File f) {
		click(R.id.file_select);
		// The picker is not run; its result is handed back directly after checking the requested
		// extension.
		IntentForResult browse = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(".hex", browse.intent.getStringExtra("ext"));
		shadowOf(activity).receiveResult(browse.intent, Activity.RESULT_OK, new Intent().putExtra("path", f.getAbsolutePath()));
	}

	private static byte[] image(int size) {
		byte[] data = new byte[size];
		// Varied bytes, so a misplaced or missing byte changes the flash contents and the
		// checksum.
		for (int i = 0; i < size; i++) data[i] = (byte) (i * 7 + 3);
		return data;
	}

	@Test
	public void connectShowsTheDeviceInTheTitle() {
		connect();
		// The left title is the app's name set in onCreate.
		assertEquals("HEX Writer", text(R.id.title_left_text));
	}

	@Test
	public void infoAddsTheSignature() {
		connect();
		click(R.id.b2);
		// The expected line is how PacketInfo's getInfo shows the signature bytes FlashTarget
		// sends.
		waitFor(R.id.dataString, "100006/TARGET-64K/00ffff/0003ff/1V0V0V");
	}

	@Test
	public void sendProgramsAndVerifiesAndCheckComparesTheChecksum() throws Exception {
		connect();
		// 300 bytes need two 256-byte packets, the second only partly filled.
		byte[] data = image(300);
		load(hexFile(data, 0));
		assertTrue(text(R.id.dataString).contains("300 bytes"));
		int sum = 0;
		// The shown checksum is the negated byte sum kept to 16 bits.
		for (byte b : data) sum -= b & 0xFF;
		assertEquals(String.format("%04X", sum & 0xFFFF), text(R.id.checksum));

		click(R.id.b4);
		waitFor(R.id.dataString, "Programming and verify ended well");
		assertArrayEquals(data, Arrays.copyOf(FlashTarget.flash, 300));
		// Byte 300 lies inside the programmed range 0 to 511 but past the file, and must still
		// read 0xFF.
		assertEquals((byte) 0xFF, FlashTarget.flash[300]);

		click(R.id.b5);
		waitFor(R.id.dataString, ": match");
		((TextView) activity.findViewById(R.id.checksum)).setText("12ab");
		// Lower-case digits are accepted and shown upper-case in the reply line.
		click(R.id.b5);
		waitFor(R.id.dataString, "file 12AB: no match");
	}

	@Test
	public void fileBeyondTheTargetFlashEndsInParameterError() throws Exception {
		connect();
		// Data at 0 and again at 0x10000 carry end past 0x10000, so the erase of the block there
		// exceeds the 64 KB flash and is refused.
		load(hexFile(image(16), 0x10000));
		click(R.id.b4);
		waitFor(R.id.dataString, "[ERR] ERR_PARAMETER");
		assertFalse(text(R.id.dataString).contains("ended well"));
	}

	@Test
	public void jobsNeedALinkAndCheckNeedsTheChecksumField() throws Exception {
		open();
		// Without a link, each job button toasts not_connected and sends nothing.
		for (int id : new int[] {R.id.b2, R.id.b4, R.id.b5}) {
			// Cleared so the toast read below comes from this click.
			ShadowToast.reset();
			click(id);
			assertEquals(activity.getString(R.string.not_connected), ShadowToast.getTextOfLatestToast());
		}

		connect();
		load(hexFile(image(32), 0));
		((TextView) activity.findViewById(R.id.checksum)).setText("");
		// An empty field fails the four-digit check before any frame is sent.
		click(R.id.b5);
		assertTrue(text(R.id.dataString).endsWith("four hex digits of checksum\n"));
		// Waits and idles to show no checksum reply arrives afterwards.
		Thread.sleep(100);
		ShadowLooper.idleMainLooper();
		assertFalse(text(R.id.dataString).contains("Checksum target"));

		// An empty image loads without error but leaves fileLoaded false, so send refuses.
		load(hexFile(new byte[0], 0));
		assertTrue(text(R.id.dataString).endsWith("no data records\n"));
		click(R.id.b4);
		assertTrue(text(R.id.dataString).endsWith("Load a HEX file first\n"));
	}

	@Test
	public void leavesWithoutAnAdapterOrWhenEnableIsRefused() {
		// With no adapter, onCreate toasts and finishes.
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		activity = Robolectric.buildActivity(BluetoothActivity.class).setup().get();
		assertTrue(activity.isFinishing());
		assertEquals(activity.getString(R.string.bt_error_cant_find_adapter), ShadowToast.getTextOfLatestToast());

		ShadowBluetoothAdapter.setIsBluetoothSupported(true);
		// Here the adapter is off, so onCreate asks to enable it; refusing finishes the activity.
		activity = Robolectric.buildActivity(BluetoothActivity.class).setup().get();
		IntentForResult ask = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.intent.getAction());
		shadowOf(activity).receiveResult(ask.intent, Activity.RESULT_CANCELED, null);
		assertTrue(activity.isFinishing());
		assertEquals(activity.getString(R.string.bt_not_enabled_leaving), ShadowToast.getTextOfLatestToast());
	}
}
