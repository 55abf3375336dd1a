/*
 * Runs FileFilterActivity under Robolectric over a made-up Downloads tree, then clicks rows to
 * enter a subfolder, go back up and pick a file, checking the rows shown each time and the result
 * the activity sets.
 */
package kr.co.belvetro.filefilter;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import kr.co.telvavex.pro.R;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FileFilterActivityTest {

	@Test
	public void browsesFoldersAndReturnsThePickedFile() throws Exception {
		// The first listing asserted below is this folder, so the activity opens in Downloads.
		File down = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		File sub = new File(down, "sub");
		sub.mkdirs();
		// b.txt never appears in the rows because the "ext" extra asks for .hex files only.
		for (File f : new File[] {new File(down, "a.hex"), new File(down, "b.txt"),
				new File(sub, "x.hex"), new File(sub, "y.hex"), new File(sub, "z.hex")}) {
			f.createNewFile();
		}

		Intent intent = new Intent().putExtra("ext", ".hex");
		FileFilterActivity activity = Robolectric.buildActivity(FileFilterActivity.class, intent).setup().get();
		ListView list = activity.findViewById(R.id.home_center_list);
		// A parent row "[..]" comes first, folders are marked "(+)", then the matching files.
		assertEquals(Arrays.asList("[..]", "sub(+)", "a.hex"), rows(list));

		// Position 1 is "sub(+)", so the list is replaced by that folder's contents.
		list.performItemClick(null, 1, 1);
		List<String> inSub = rows(list);
		assertEquals("[..]", inSub.get(0));
		// Only "[..]" coming first is required; sorting the rest leaves it first, since '[' sorts
		// before lower-case letters.
		inSub.sort(null);
		assertEquals(Arrays.asList("[..]", "x.hex", "y.hex", "z.hex"), inSub);

		// Row 0, "[..]", returns to Downloads.
		list.performItemClick(null, 0, 0);
		assertEquals(Arrays.asList("[..]", "sub(+)", "a.hex"), rows(list));

		// Position 2 is a.hex; picking a file ends the activity with RESULT_OK and its absolute
		// path under "path".
		list.performItemClick(null, 2, 2);
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals(new File(down, "a.hex").getAbsolutePath(), shadowOf(activity).getResultIntent().getStringExtra("path"));
	}

	/** The rows that the list shows once it is laid out. */
	private static List<String> rows(ListView list) {
		// Idling lets the list lay out its children; only rows laid out are counted.
		ShadowLooper.idleMainLooper();
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			rows.add(((TextView) list.getChildAt(i)).getText().toString());
		}
		return rows;
	}
}
