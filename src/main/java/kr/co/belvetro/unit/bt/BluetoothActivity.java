/*
 * Runs flash jobs over a BluetoothService link as reply-driven chains on the main thread. The
 * service posts received chunks to mHandler, which passes them byte by byte through onReply into
 * PacketInfo's parser. Each complete frame reaches onFrame, which checks the command PacketInfo
 * last sent and, on ACK, builds the next frame. PacketInfo's listener writes every frame it builds
 * to mService. Hex2bin's listener turns each pushSerial or pushVerifySerial call into a PacketInfo
 * data frame. The button handlers that start a job and onFrame, which advances it, share the
 * fields running, id, lastId, end, eraseAddr and expected.
 */
package kr.co.belvetro.unit.bt;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Arrays;
import java.util.Set;

import kr.co.belvetro.convert.string.ConvertString;
import kr.co.belvetro.filefilter.FileFilterActivity;
import kr.co.telvavex.e1.packet.PacketInfo;
import kr.co.telvavex.pro.R;
import kr.co.telvavex.tool.hex.Hex2bin;

/**
 * Main screen. Connects to a paired Bluetooth serial device, loads an Intel HEX file, and then
 * reads the target's signature, programs and verifies its flash, or compares checksums. Each job
 * is a chain of commands, the next one sent when the reply to the last one is ACK.
 */
public class BluetoothActivity extends Activity {

	/**
	 * Request codes that onActivityResult uses to tell the enable-Bluetooth answer from the file
	 * picker's.
	 */
	private static final int REQUEST_ENABLE_BT = 1;
	private static final int REQUEST_FILE = 2;

	/**
	 * Bytes of image carried by each data frame; send counts the image in packets of this size.
	 */
	private static final int PKT_SIZE = 256;
	/**
	 * Erase step. send erases from 0 in these steps while the address is at most end; for a
	 * 300-byte image end is 511, so only the block at 0 is erased before programming.
	 */
	private static final int BLOCK_SIZE = 0x400;

	private BluetoothAdapter mAdapter = null;
	private BluetoothService mService = null;
	private String mDeviceName = "";

	/**
	 * Builds command frames and parses replies; getCmd names the command the next reply belongs
	 * to, which onFrame relies on.
	 */
	private PacketInfo packet = new PacketInfo();
	/**
	 * Holds the loaded image; its push calls come back through the listener set in onCreate as
	 * PacketInfo data frames.
	 */
	private Hex2bin hex = new Hex2bin();
	private ConvertString convert = new ConvertString();

	private TextView mTitle;
	private TextView mFile;
	private EditText mChecksum;
	private ScrollView mScroll;
	private TextView mData;

	/**
	 * True only after a load that returned ERROR_NONE with a non-empty image; any later failed
	 * load clears it, so send and check refuse.
	 */
	private boolean fileLoaded = false;
	// true while a job waits for its next reply; replies that come when it is false are dropped.
	private boolean running = false;
	/**
	 * Number of the data packet last sent, counted from 1 up to lastId.
	 */
	private int id = 0;
	/**
	 * Number of PKT_SIZE packets that cover the image, found in send.
	 */
	private int lastId = 0;
	/**
	 * Last address that program and verify cover, rounded up to whole packets, so it can lie past
	 * the file's last byte.
	 */
	private int end = 0;
	/**
	 * Start address of the next block to erase.
	 */
	private int eraseAddr = 0;
	/**
	 * Checksum read from the text field, 0 to 0xFFFF, compared with the target's reply.
	 */
	private int expected = 0;

	private void LOG(String msg) {
		Log.d("TAG", "BT_ACT : " + msg);
	}

	//=======================================================
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Android takes window features only before setContentView, and the custom title layout is
		// set only after it.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_func);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);

		((TextView) findViewById(R.id.title_left_text)).setText(R.string.app_name);
		mTitle = findViewById(R.id.title_right_text);
		mFile = findViewById(R.id.file);
		mChecksum = findViewById(R.id.checksum);
		mScroll = findViewById(R.id.data_ScrollView);
		mData = findViewById(R.id.dataString);

		mAdapter = BluetoothAdapter.getDefaultAdapter();
		if (mAdapter == null) {
			toast(R.string.bt_error_cant_find_adapter);
			finish();
			// Returns at once, since everything below uses mAdapter.
			return;
		}

		packet.setListener(new PacketInfo.PACKETCALLBACK() {
			@Override
			public void write(byte[] buf, int len) {
				// Only the first len bytes of PacketInfo's buffer are the frame, so the copy trims
				// the rest before writing.
				mService.write(Arrays.copyOf(buf, len));
			}
		});

		hex.setListener(new Hex2bin.HEX2BINCALLBACK() {
			@Override
			public void writePacket(byte[] buff, int ln, boolean endofdata) {
				// endofdata is passed through unchanged, so Hex2bin decides how PacketInfo closes
				// the frame.
				packet.cmdProgramData(buff, ln, endofdata);
			}

			@Override
			public void verifyPacket(byte[] buff, int ln, boolean endofdata) {
				packet.cmdVerifyData(buff, ln, endofdata);
			}
		});

		View.OnClickListener click = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.file_select:	selectFile();	break;
				case R.id.b1:			selectDevice();	break;
				case R.id.b2:			info();			break;
				case R.id.b4:			send();			break;
				case R.id.b5:			check();		break;
				}
			}
		};
		for (int viewId : new int[] {R.id.file_select, R.id.b1, R.id.b2, R.id.b4, R.id.b5}) {
			findViewById(viewId).setOnClickListener(click);
		}

		// The service is set up now only if Bluetooth is already on; otherwise onActivityResult
		// does it once the user agrees.
		if (!mAdapter.isEnabled()) {
			startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT);
		} else {
			setupService();
		}
	}

	private void setupService() {
		// The service reports link state and received bytes to mHandler, so this must be set up
		// before a job can run.
		mService = new BluetoothService(this, mHandler);
		mService.start();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// mService is still null when onCreate finished early (no adapter) or Bluetooth was never
		// enabled.
		if (mService != null) {
			mService.stop();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_ENABLE_BT:
			if (resultCode == Activity.RESULT_OK) {
				setupService();
			} else {
				toast(R.string.bt_not_enabled_leaving);
				finish();
			}
			break;
		case REQUEST_FILE:
			if (resultCode == Activity.RESULT_OK) {
				// The picker returns the chosen file's absolute path under the "path" extra.
				loadFile(data.getStringExtra("path"));
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	//=======================================================
	private void toast(int resId) {
		Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
	}

	private void addLine(String line) {
		LOG(line);
		mData.append(line + "\n");
		// Posting the scroll lets it run after the appended text is laid out; scrolling at once
		// would stop short of the new line.
		mScroll.post(new Runnable() {
			@Override
			public void run() {
				mScroll.fullScroll(View.FOCUS_DOWN);
			}
		});
	}

	private boolean isConnected() {
		if ((mService != null) && (mService.getState() == BluetoothService.STATE_CONNECTED)) {
			return true;
		}
		toast(R.string.not_connected);
		return false;
	}

	//=======================================================
	private void selectDevice() {

		Set<BluetoothDevice> paired = mAdapter.getBondedDevices();
		if (paired.isEmpty()) {
			toast(R.string.none_paired);
			return;
		}

		// Dialog row "which" indexes this array, so names must be filled in the same order.
		final BluetoothDevice[] devices = paired.toArray(new BluetoothDevice[0]);
		String[] names = new String[devices.length];
		for (int i = 0; i < devices.length; i++) {
			names[i] = devices[i].getName();
		}

		new AlertDialog.Builder(this)
			.setTitle(R.string.select_device)
			.setItems(names, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					mService.connect(devices[which], true);
				}
			})
			.show();
	}

	private void selectFile() {
		Intent i = new Intent(this, FileFilterActivity.class);
		// The picker lists only files with this extension, besides folders.
		i.putExtra("ext", ".hex");
		startActivityForResult(i, REQUEST_FILE);
	}

	private void loadFile(String path) {

		// The path is shown before reading, so a failed load still shows which file it was.
		mFile.setText(path);
		int ret = hex.readHex(path);
		// A file with no data records loads with no error, but leaves no image to send.
		fileLoaded = (ret == Hex2bin.ERROR_NONE) && (hex.getTotalSize() > 0);

		if (fileLoaded) {
			// Four upper-case hex digits; the user may edit them before check, which reads the
			// field back.
			mChecksum.setText(String.format("%04X", hex.getCheckSum()));
			addLine("Loaded " + hex.getTotalSize() + " bytes");
		} else if (ret == Hex2bin.ERROR_NONE) {
			addLine("Load failed: no data records");
		} else if (ret == Hex2bin.ERROR_CHECKSUM) {
			addLine("Load failed: line checksum error");
		} else if (ret == Hex2bin.ERROR_FILENOTFOUND) {
			addLine("Load failed: file not found");
		} else if (ret == Hex2bin.ERROR_IOEXCEPTION) {
			addLine("Load failed: read error");
		} else {
			// Any other code from readHex falls here.
			addLine("Load failed: address overflow or unknown record");
		}
	}

	//=======================================================
	private void info() {
		if (!isConnected()) return;

		// Starts the chain RESET, then BAUDRATE, then SIGNATURE, whose data frame ends it in
		// onFrame.
		running = true;
		packet.cmdReset();
	}

	private void send() {
		if (!isConnected()) return;
		if (!fileLoaded) {
			addLine("Load a HEX file first");
			return;
		}

		// The loop raises lastId until the packet holds the image's end; for 300 bytes
		// endOfPacket(1, 256) is false and endOfPacket(2, 256) true, so lastId is 2.
		lastId = 1;
		while (!hex.endOfPacket(lastId, PKT_SIZE)) lastId++;
		// With lastId 2, end is 511, so program and verify cover whole packets, past the 300 file
		// bytes.
		end = lastId * PKT_SIZE - 1;
		// Erasing always starts at 0 and continues from onFrame on each BLOCKERASE ACK.
		eraseAddr = 0;

		running = true;
		erase();
	}

	private void check() {
		if (!isConnected()) return;

		String text = mChecksum.getText().toString();
		// Needs exactly four hex digits in either case; anything else sends nothing.
		if (!fileLoaded || !text.matches("[0-9A-Fa-f]{4}")) {
			addLine("Check needs a loaded file and four hex digits of checksum");
			return;
		}
		// High byte times 256 plus low byte; "12ab" gives 0x12 * 256 + 0xAB = 0x12AB.
		expected = 256 * convert.getHexFromString(text.substring(0, 2)) + convert.getHexFromString(text.substring(2, 4));

		// Only the file's bytes are summed, 0 to last, each address as three bytes low first; 300
		// bytes give last 299, sent as 0x2B, 0x01, 0x00.
		int last = hex.getTotalSize() - 1;
		running = true;
		packet.cmdChecksum((byte) 0, (byte) 0, (byte) 0, (byte) last, (byte) (last >> 8), (byte) (last >> 16));
	}

	private void erase() {
		// Three address bytes, low byte first, so addresses up to 24 bits fit.
		packet.cmdBlockerase((byte) eraseAddr, (byte) (eraseAddr >> 8), (byte) (eraseAddr >> 16));
	}

	//=======================================================
	private void onReply(byte data) {

		// Every byte goes to the parser even when no job runs, so its framing keeps step with the
		// link; only the result is dropped.
		int status = packet.parser(data);
		if (!running) return;

		if (status == PacketInfo.S_COMPLETE_OK) {
			onFrame();
		} else if ((status == PacketInfo.S_COMPLETE_ERROR) || (status == PacketInfo.S_ERROR)) {
			addLine("The reply was broken");
			running = false;
		}
	}

	private void onFrame() {

		// This is the command last sent or set, not a byte read from the reply.
		byte cmd = packet.getCmd();

		// Data frames follow the ACK of SIGNATURE and CHECKSUM; every other reply is a status.
		if (cmd == PacketInfo.SIGNATUREDATA) {
			addLine(packet.getInfo());
			running = false;
			return;
		}
		if (cmd == PacketInfo.CHECKSUMDATA) {
			byte[] raw = packet.getRaw();
			// The two checksum bytes at raw[1] and raw[2] are joined high byte first, then
			// compared with expected.
			int sum = ((raw[1] & 0xff) << 8) | (raw[2] & 0xff);
			addLine(String.format("Checksum target %04X, file %04X: ", sum, expected)
					+ (sum == expected ? "match" : "no match"));
			running = false;
			return;
		}
		// Any status other than ACK ends the job and shows PacketInfo's text for that code.
		if (packet.getReturnCode() != PacketInfo.ERR_ACK) {
			addLine(packet.dispError(packet.getReturnCode()));
			running = false;
			return;
		}

		switch (cmd) {
		case PacketInfo.RESET:		packet.cmdBaudrate();	break;
		case PacketInfo.BAUDRATE:	packet.cmdSignature();	break;
		// After the ACK the command becomes the data variant, so the next complete frame is read
		// as data above while running stays true.
		case PacketInfo.SIGNATURE:	packet.setCmd(PacketInfo.SIGNATUREDATA);	break;
		case PacketInfo.CHECKSUM:	packet.setCmd(PacketInfo.CHECKSUMDATA);		break;
		case PacketInfo.BLOCKERASE:
			// For end 511 the next address is 1024, past end, so programming starts after one
			// erase.
			eraseAddr += BLOCK_SIZE;
			if (eraseAddr <= end) {
				erase();
			} else {
				// Programs the range 0 to end, each address as three bytes low first.
				packet.cmdProgram((byte) 0, (byte) 0, (byte) 0, (byte) end, (byte) (end >> 8), (byte) (end >> 16));
			}
			break;
		case PacketInfo.PROGRAM:
			// Packets are numbered from 1; Hex2bin sends packet id through writePacket.
			id = 1;
			hex.pushSerial(id, PKT_SIZE);
			break;
		case PacketInfo.PROGRAMDATA:
			// Each ACKed data frame sends the next packet until lastId, then asks to verify the
			// same range.
			if (id < lastId) {
				hex.pushSerial(++id, PKT_SIZE);
			} else {
				packet.cmdVerify((byte) 0, (byte) 0, (byte) 0, (byte) end, (byte) (end >> 8), (byte) (end >> 16));
			}
			break;
		case PacketInfo.VERIFY:
			// Verify resends the image the same way, packet by packet, through verifyPacket.
			id = 1;
			hex.pushVerifySerial(id, PKT_SIZE);
			break;
		case PacketInfo.VERIFYDATA:
			if (id < lastId) {
				hex.pushVerifySerial(++id, PKT_SIZE);
			} else {
				// Reached only after every packet verified with ACK.
				addLine("Programming and verify ended well");
				running = false;
			}
			break;
		}
	}

	//=======================================================
	private final Handler mHandler = new Handler(Looper.getMainLooper()) {
		// Runs on the main looper, so views and job fields are touched from the UI thread only.
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case BluetoothService.MESSAGE_STATE_CHANGE:
				if (msg.arg1 == BluetoothService.STATE_CONNECTED) {
					mTitle.setText(getString(R.string.title_connected_to) + mDeviceName);
				} else if (msg.arg1 == BluetoothService.STATE_CONNECTING) {
					mTitle.setText(R.string.title_connecting);
				} else {
					mTitle.setText(R.string.title_not_connected);
				}
				break;
			case BluetoothService.MESSAGE_DEVICE_NAME:
				mDeviceName = msg.getData().getString("BS" + BluetoothService.MESSAGE_STATE_CHANGE);
				break;
			case BluetoothService.MESSAGE_READ:
				byte[] buf = (byte[]) msg.obj;
				// Only the first arg1 bytes of the buffer hold received data.
				for (int i = 0; i < msg.arg1; i++) {
					onReply(buf[i]);
				}
				break;
			case BluetoothService.MESSAGE_TOAST:
				Toast.makeText(BluetoothActivity.this, msg.getData().getString("toast"), Toast.LENGTH_SHORT).show();
				break;
			case BluetoothService.MESSAGE_CLEAR:
				// Resets the parser and drops the job, so a half-parsed frame or a stale job
				// cannot carry over to the next link.
				packet.init();
				running = false;
				break;
			}
		}
	};
}
