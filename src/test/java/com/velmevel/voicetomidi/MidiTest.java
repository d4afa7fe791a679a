/*
 * Builds records by hand with VoiceRecord, writes them with Midi.export and reads them back
 * through MidiFile. reset() turns the static POLYPHONIC flag off, since it outlives each test.
 */
package com.velmevel.voicetomidi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.os.Environment;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MidiTest {

	@After
	public void reset() {
		VoiceRecord.POLYPHONIC = false;
	}

	private static MidiFile export(VoiceRecord rec) throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// As at the end of a recording, stop() runs first: it moves the notes so the first starts
		// at 0 and finds the loudest volume.
		rec.stop();
		return new MidiFile(new File(Midi.export(rec)));
	}

	@Test
	public void overlappingNotesEndInTimeOrder() throws Exception {
		VoiceRecord.POLYPHONIC = true;
		VoiceRecord rec = new VoiceRecord();
		rec.start();
		// Trace: key 57 starts at 0; key 64 is seen at 500 and starts from there at 625. Missing
		// at 750 ends it and missing at 875 drops it. Key 57 ends at 1000, and key 69 runs from
		// 1250 to 1500.
		rec.addPolyphonicEvent(new double[] {220}, 0, 4000);
		rec.addPolyphonicEvent(new double[] {220}, 250, 4000);
		rec.addPolyphonicEvent(new double[] {220, 329.63}, 500, 4000);
		rec.addPolyphonicEvent(new double[] {220, 329.63}, 625, 4000);
		rec.addPolyphonicEvent(new double[] {220}, 750, 4000);
		rec.addPolyphonicEvent(new double[] {220}, 875, 4000);
		rec.addPolyphonicEvent(null, 1000, 4000);
		rec.addPolyphonicEvent(new double[] {440}, 1250, 4000);
		rec.addPolyphonicEvent(new double[] {440}, 1375, 4000);
		rec.signalStopped(1500);
		MidiFile midi = export(rec);
		int[][] expected = {{0xC0, 0x01}, {0x90, 57}, {0x90, 64}, {0x80, 64}, {0x80, 57}, {0x90, 69}, {0x80, 69}};
		assertEquals(expected.length, midi._events.size());
		for (int i = 0; i < expected.length; i++) {
			assertArrayEquals(expected[i], new int[] {midi._events.get(i)[0], midi._events.get(i)[1]});
		}
	}

	@Test
	public void quietNotesAreLeftOut() throws Exception {
		VoiceRecord rec = new VoiceRecord();
		rec.start();
		rec.addEvent(220, 0, 10000, 1);
		rec.addEvent(220, 250, 10000, 1);
		// With the loudest note at 10000, the note of 800 is dropped while the one of 900 is kept.
		rec.addEvent(330, 500, 800, 1);
		rec.addEvent(330, 750, 800, 1);
		rec.addEvent(440, 1000, 900, 1);
		rec.addEvent(440, 1250, 900, 1);
		rec.signalStopped(1500);
		assertEquals(java.util.Arrays.asList(57, 69), export(rec).keys());
	}

	/** 120 bpm at 96 ticks a beat is 0.192 ticks a millisecond; the pause is over 16384 ticks. */
	@Test
	public void aLongPauseKeepsItsLength() throws Exception {
		VoiceRecord rec = new VoiceRecord();
		rec.start();
		rec.addEvent(220, 0, 10000, 1);
		rec.addEvent(220, 250, 10000, 1);
		rec.signalStopped(500);
		rec.addEvent(440, 86200, 10000, 1);
		rec.addEvent(440, 86450, 10000, 1);
		rec.signalStopped(86700);
		MidiFile midi = export(rec);
		assertEquals(java.util.Arrays.asList(57, 69), midi.keys());
		// Events 0 to 2 are the program change and the first note's on and off; 86200 ms times
		// 0.192 gives 16550.4, written as tick 16550.
		int[] second = midi._events.get(3);
		assertArrayEquals(new int[] {0x90, 69, 16550}, new int[] {second[0], second[1], second[3]});
	}
}
