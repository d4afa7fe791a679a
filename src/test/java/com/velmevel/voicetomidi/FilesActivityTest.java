/*
 * Robolectric tests of the records screen. Each test may first create empty files in the MIDI
 * folder on mounted external storage, then opens the screen through the main activity's options
 * menu. It taps rows of the file list at computed points and checks the intents started, the popup
 * menu, the delete confirmation and the files left on disk. The helpers run in order: mount, then
 * recordings, then openRecords, then tapRow.
 */
package com.velmevel.voicetomidi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FilesActivityTest {

	/**
	 * Written out of name order, so a sorted list must show the second name first and the first
	 * name last.
	 */
	private static final String[] NAMES = {"2026_01_02_10_00.mid", "2025_12_31_23_59.mid", "2026_01_02_09_30.mid"};

	private File _folder;

	@Before
	public void mount() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		_folder = new File(Environment.getExternalStorageDirectory(), Midi.FOLDER);
	}

	/**
	 * The files are empty; only their names matter to the list.
	 */
	private void recordings() throws Exception {
		_folder.mkdirs();
		for (String name : NAMES) {
			new FileOutputStream(new File(_folder, name)).close();
		}
	}

	/** Opens the records screen from the options menu and waits for the list to load. */
	private FilesActivity openRecords(int rows) throws Exception {
		VoiceToMidi main = Screen.launch();
		shadowOf(main).clickMenuItem(R.id.menu_records);
		// The menu click only queues the intent, so the records screen is built here from that
		// intent, as a real start would build it.
		Intent intent = shadowOf(main).getNextStartedActivity();
		FilesActivity records = Robolectric.buildActivity(FilesActivity.class, intent).setup().get();
		FileList list = records.filesView()._fileList;
		// The rows may appear after setup returns, so the count is polled every 50 ms for up to 5
		// s.
		long end = System.currentTimeMillis() + 5000;
		while (list.getItemsCount() != rows && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		// For zero rows the loop ends at once, so an extra 1.5 s gives any late rows time to show
		// before the count is checked.
		Thread.sleep(rows == 0 ? 1500 : 0);
		assertEquals(rows, list.getItemsCount());
		return records;
	}

	private static void tapRow(FilesActivity records, int row, boolean dots) {
		FileList list = records.filesView()._fileList;
		// A tap 3 px inside the right edge hits the row's menu dots; the centre hits the row
		// itself.
		int x = (dots ? list._bounds.right - 3 : list._bounds.centerX());
		// The middle of row n: for rows of 60 px below a top of 100, row 2 is tapped at y 100 +
		// 120 + 30 = 250.
		int y = list._bounds.top + row * list._itemHeight + list._itemHeight / 2;
		Screen.tap(records.filesView(), x, y);
		Screen.idle();
	}

	@Test
	public void theRecordingsAreListedByName() throws Exception {
		recordings();
		FileList list = openRecords(3).filesView()._fileList;
		assertEquals("2025_12_31_23_59.mid", list.getItem(0)._name);
		assertEquals("2026_01_02_09_30.mid", list.getItem(1)._name);
		assertEquals("2026_01_02_10_00.mid", list.getItem(2)._name);
	}

	@Test
	public void noFolderGivesAnEmptyList() throws Exception {
		openRecords(0);
	}

	@Test
	public void tappingARowOpensItsFile() throws Exception {
		recordings();
		FilesActivity records = openRecords(3);
		// Row 1 holds the middle name in sorted order.
		tapRow(records, 1, false);
		Intent view = shadowOf(records).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.fromFile(new File(_folder, "2026_01_02_09_30.mid")), view.getData());
		assertEquals("audio/midi", view.getType());
		assertFalse(records.popupMenu().getVisibility() == View.VISIBLE);

		// below the rows, on the side of the menu dots
		tapRow(records, 4, true);
		// Row 4 lies below the three rows, so the tap hits no item: nothing opens and no popup
		// shows.
		assertEquals(null, shadowOf(records).getNextStartedActivity());
		assertFalse(records.popupMenu().getVisibility() == View.VISIBLE);
	}

	@Test
	public void deleteAsksFirst() throws Exception {
		recordings();
		FilesActivity records = openRecords(3);
		tapRow(records, 0, true);
		// A tap on the dots shows the popup instead of opening the file.
		assertEquals(View.VISIBLE, records.popupMenu().getVisibility());
		assertEquals(null, shadowOf(records).getNextStartedActivity());

		records.deleteButton().performClick();
		ConfirmDlg confirm = (ConfirmDlg)ShadowDialog.getLatestDialog();
		// Cancel closes the dialog and keeps the file.
		confirm.findViewById(R.id.cancelBtn).performClick();
		assertFalse(confirm.isShowing());
		assertTrue(new File(_folder, "2025_12_31_23_59.mid").exists());

		records.deleteButton().performClick();
		confirm = (ConfirmDlg)ShadowDialog.getLatestDialog();
		confirm.findViewById(R.id.okBtn).performClick();
		assertFalse(new File(_folder, "2025_12_31_23_59.mid").exists());
		FileList list = records.filesView()._fileList;
		// After OK the file is gone and the list drops to two rows, with the former row 1 now on
		// top.
		assertEquals(2, list.getItemsCount());
		assertEquals("2026_01_02_09_30.mid", list.getItem(0)._name);
	}

	@Test
	public void sendSharesTheFile() throws Exception {
		recordings();
		FilesActivity records = openRecords(3);
		tapRow(records, 2, true);
		records.sendButton().performClick();
		Intent chooser = shadowOf(records).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the ACTION_SEND intent as its EXTRA_INTENT; the stream is the file's
		// URI and the subject is its bare name.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(Uri.fromFile(new File(_folder, "2026_01_02_10_00.mid")), send.getParcelableExtra(Intent.EXTRA_STREAM));
		assertEquals("2026_01_02_10_00.mid", send.getStringExtra(Intent.EXTRA_SUBJECT));
	}
}
