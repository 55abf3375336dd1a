package kr.co.telvavex.stub;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.widget.TextView;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLooper;

import kr.co.belvetro.unit.bt.BluetoothActivity;
import kr.co.telvavex.pro.EntryActivity;
import kr.co.telvavex.pro.R;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app with Robolectric as its host. It does the phone's part only: turns Bluetooth on,
 * pairs one device that the FlashTarget stand-in answers, opens the splash, lets its fade run out,
 * follows its intent into the main screen and prints what that screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	public static BluetoothDevice pairTarget() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		// The device is only listed as bonded through the Robolectric shadow; no pairing takes
		// place as on Android, and getBondedDevices returns this one device.
		BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
		shadowOf(device).setName("Flash target");
		shadowOf(adapter).setBondedDevices(Collections.singleton(device));
		return device;
	}

	@Test
	public void start() {
		pairTarget();
		EntryActivity splash = Robolectric.buildActivity(EntryActivity.class).setup().get();
		ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS);
		Intent next = shadowOf(splash).getNextStartedActivity();
		BluetoothActivity main = Robolectric.buildActivity(BluetoothActivity.class, next).setup().get();
		ShadowLooper.idleMainLooper();

		StringBuilder screen = new StringBuilder("Main screen\n");
		screen.append("title: ").append(text(main, R.id.title_left_text)).append(" | ").append(text(main, R.id.title_right_text)).append('\n');
		screen.append("file: ").append(text(main, R.id.file)).append('\n');
		screen.append("checksum: ").append(text(main, R.id.checksum)).append('\n');
		screen.append("buttons:");
		for (int id : new int[] {R.id.file_select, R.id.b1, R.id.b2, R.id.b4, R.id.b5}) {
			screen.append(" [").append(text(main, id)).append(']');
		}
		System.out.println(screen);
	}

	private static String text(BluetoothActivity activity, int id) {
		TextView view = activity.findViewById(id);
		return view.getText().length() > 0 ? view.getText().toString() : "(" + view.getHint() + ")";
	}
}
