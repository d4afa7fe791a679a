/*
 * Robolectric tests of the whole recording path. Tapping REC on the launched main screen feeds a
 * synthetic Voice to the shadowed AudioRecord; a second tap, leaving the screen or the recording
 * stopping by itself ends it. The tests then check the written MIDI file through MidiFile, the
 * toast text, the REC button state and the keep-screen-on flag. reset() clears the static
 * instrument and polyphony flags and the audio source, which would otherwise carry into the next
 * test.
 */
package com.velmevel.voicetomidi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.AudioFormat;
import android.os.Environment;
import android.view.View;
import android.view.WindowManager;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RecordTest {

	private File _folder;

	@Before
	public void mount() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		_folder = new File(Environment.getExternalStorageDirectory(), Midi.FOLDER);
	}

	@After
	public void reset() {
		VoiceRecord.GUITAR = false;
		VoiceRecord.POLYPHONIC = false;
		ShadowAudioRecord.clearSource();
	}

	/**
	 * Taps REC, lets the microphone give the voice, taps REC again; the screen is kept on only
	 * meanwhile.
	 */
	private void record(VoiceToMidi activity, Voice voice) throws Exception {
		ShadowAudioRecord.setSource(voice);
		Screen.tapRec(activity);
		assertTrue(activity._recView._isRecording);
		// The screen is kept on only while recording; assertStopped checks that the flag is
		// cleared afterwards.
		assertTrue(screenKeptOn(activity));
		long end = System.currentTimeMillis() + 10000;
		// Polls for up to 10 s until the voice is over, then waits 100 ms more before the second
		// tap.
		while (!voice.isOver() && System.currentTimeMillis() < end) {
			Thread.sleep(10);
		}
		Thread.sleep(100);
		Screen.tapRec(activity);
		Screen.idle();
		assertStopped(activity);
	}

	private MidiFile written() throws Exception {
		File[] files = _folder.listFiles();
		assertEquals(1, files.length);
		// The name must be four digits and four pairs of digits joined by underscores, ending in
		// .mid.
		assertTrue(files[0].getName().matches("\\d{4}_\\d\\d_\\d\\d_\\d\\d_\\d\\d\\.mid"));
		assertEquals("MIDI file saved: " + files[0].getAbsolutePath(), ShadowToast.getTextOfLatestToast());
		MidiFile midi = new MidiFile(files[0]);
		// The file is deleted so that a later record() in the same test again finds just one file.
		files[0].delete();
		return midi;
	}

	/** Nothing records, the REC button is off and the screen may turn off again. */
	private static void assertStopped(VoiceToMidi activity) {
		assertFalse(activity._recView._isRecording);
		// 0 is PushBtn's STATE_OFF.
		assertEquals(0, activity._recView._recButton._state);
		assertFalse(screenKeptOn(activity));
	}

	private static boolean screenKeptOn(VoiceToMidi activity) {
		return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
	}

	@Test
	public void aVoiceIsWrittenAsItsNotes() throws Exception {
		record(Screen.launch(), new Voice(false).floor(300).tone(450, 262).tone(450, 392).floor(200)
				.tone(450, 294).tone(450, 330).floor(300));
		MidiFile midi = written();
		// Tones of 262, 392, 294 and 330 Hz lie nearest keys 60, 67, 62 and 64, and piano is
		// program 0x01.
		assertEquals(Arrays.asList(60, 67, 62, 64), midi.keys());
		assertEquals(0x01, midi.program());
	}

	/** What the microphone still takes in when REC is tapped belongs to the recording. */
	@Test
	public void theLastSoundBeforeTheTapIsWritten() throws Exception {
		record(Screen.launch(), new Voice(false).floor(300).tone(450, 262).floor(300).tone(600, 330).inRealTime());
		assertEquals(Arrays.asList(60, 64), written().keys());
	}

	@Test
	@Config(shadows = Microphone.class)
	public void aMicrophoneOf8BitsIsRead() throws Exception {
		// The shadow refuses every encoding but 8-bit PCM and hands over the voice as bytes, so
		// this passes only if the recording opens the microphone at 8 bits and reads it that way.
		Microphone._encoding = AudioFormat.ENCODING_PCM_8BIT;
		Microphone._voice = new Voice(false).floor(300).tone(450, 262).floor(300);
		record(Screen.launch(), Microphone._voice);
		assertEquals(Arrays.asList(60), written().keys());
	}

	@Test
	@Config(shadows = Microphone.class)
	public void withoutAMicrophoneTheUserIsToldAndNothingRecords() throws Exception {
		// With encoding 0 no setup succeeds, so the microphone never opens.
		Microphone._encoding = 0;
		VoiceToMidi activity = Screen.launch();
		Screen.tapRec(activity);
		Screen.idle();
		assertStopped(activity);
		assertEquals("Recording could not be started", ShadowToast.getTextOfLatestToast());
	}

	/** Counts the bars that the meter shows while it records the voice. */
	private static int meterBars(VoiceToMidi activity, Voice voice) throws Exception {
		// Rectangles drawn with no recording are counted first, so only those the meter adds
		// remain; each bar counts as two rectangles.
		int still = rects(activity._recView);
		ShadowAudioRecord.setSource(voice);
		Screen.tapRec(activity);
		int bars = 0;
		long end = System.currentTimeMillis() + 5000;
		// Polls every 20 ms for up to 5 s until any bar shows; the recording is left running for
		// the caller to stop.
		while (bars == 0 && System.currentTimeMillis() < end) {
			Thread.sleep(20);
			bars = (rects(activity._recView) - still) / 2;
		}
		return bars;
	}

	private static int rects(View view) {
		final int[] count = {0};
		// The canvas counts calls to drawRect(Rect, Paint) instead of drawing; other drawing calls
		// are not counted.
		view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawRect(Rect rect, Paint paint) {
				count[0]++;
			}
		});
		return count[0];
	}

	/** A peak of about 8000 is 89 on the meter's square-root scale of 181: 89 * 20 / 181 gives 9 bars. */
	@Test
	public void theMeterKeepsItsScaleWhenTheScreenIsMadeAgain() throws Exception {
		ActivityController<VoiceToMidi> controller = Robolectric.buildActivity(VoiceToMidi.class).setup();
		assertEquals(9, meterBars(controller.get(), new Voice(false).tone(2000, 220)));
		// recreate makes a new activity, and the same voice must still show 9 bars on it.
		controller.recreate();
		assertEquals(9, meterBars(controller.get(), new Voice(false).tone(2000, 220)));
		// Pausing stops the recording that meterBars left running, without writing a file.
		controller.pause();
	}

	@Test
	public void silenceGivesAFileWithoutNotes() throws Exception {
		record(Screen.launch(), new Voice(false).silence(500));
		// A file is still written; MidiFile checks its header and end of track, and it holds no
		// note-ons.
		assertEquals(Arrays.asList(), written().keys());
	}

	@Test
	public void theUserIsToldWhenNoFileCanBeWritten() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		record(Screen.launch(), new Voice(false).floor(300).tone(300, 220).floor(300));
		assertEquals("The MIDI file could not be written", ShadowToast.getTextOfLatestToast());
		// With storage unmounted, not even the folder is made.
		assertFalse(_folder.exists());
	}

	@Test
	public void leavingTheScreenStopsWithoutWriting() throws Exception {
		ActivityController<VoiceToMidi> controller = Robolectric.buildActivity(VoiceToMidi.class).setup();
		VoiceToMidi activity = controller.get();
		Voice voice = new Voice(false).floor(300).tone(300, 220);
		ShadowAudioRecord.setSource(voice);
		Screen.tapRec(activity);
		while (!voice.isOver()) {
			Thread.sleep(10);
		}
		// onPause switches the REC button off and stops without analysis, so neither a file nor a
		// toast follows.
		controller.pause();
		Screen.idle();
		assertStopped(activity);
		assertFalse(_folder.exists());
		assertEquals(null, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aChordIsWrittenInPolyphonicMode() throws Exception {
		VoiceToMidi activity = Screen.launch();
		Screen.tapMenu(activity, com.velmevel.voicetomidi.Menu.MENU_POLYPHONY);
		assertTrue(VoiceRecord.POLYPHONIC);
		record(activity, new Voice(false).floor(300).tone(700, 196, 392).floor(300).tone(700, 261.63, 523.25).floor(300));
		List<Integer> keys = written().keys();
		// Each chord must give at least its lower key, 55 and 60, and no key beyond the four of
		// the two chords.
		assertTrue(keys.containsAll(Arrays.asList(55, 60)));
		assertTrue(Arrays.asList(55, 67, 60, 72).containsAll(keys));

		// the lowest note that the analyser looks for
		record(activity, new Voice(false).floor(300).tone(700, 79).floor(300));
		assertEquals(Arrays.asList(39), written().keys());
	}

	@Test
	public void theChosenInstrumentIsTheFilesProgram() throws Exception {
		VoiceToMidi activity = Screen.launch();
		Screen.tapMenu(activity, com.velmevel.voicetomidi.Menu.MENU_GUITAR);
		assertTrue(VoiceRecord.GUITAR);
		record(activity, new Voice(false).floor(300).tone(300, 220).floor(300));
		// GUITAR writes program 0x1F; MidiFile.program gives the data byte of the first program
		// change.
		assertEquals(0x1F, written().program());
		Screen.tapMenu(activity, com.velmevel.voicetomidi.Menu.MENU_PIANO);
		assertFalse(VoiceRecord.GUITAR);
		record(activity, new Voice(false).floor(300).tone(300, 220).floor(300));
		assertEquals(0x01, written().program());
	}

	@Test
	public void aFullBufferStopsAndWrites() throws Exception {
		VoiceToMidi activity = Screen.launch();
		ShadowAudioRecord.setSource(new Voice(true).floor(300).tone(1000, 494));
		Screen.tapRec(activity);
		long end = System.currentTimeMillis() + 120000;
		// REC is tapped only once, so the stop and the toast must come from the recording itself;
		// the loop polls every 100 ms for up to two minutes.
		while (ShadowToast.getTextOfLatestToast() == null && System.currentTimeMillis() < end) {
			Thread.sleep(100);
			Screen.idle();
		}
		assertStopped(activity);
		// 494 Hz lies nearest key 71.
		assertEquals(Arrays.asList(71), written().keys());
	}
}
