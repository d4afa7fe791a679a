package com.velmevel.voicetomidi;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class VoiceRecordTest {

	@Test
	public void aFrequencyFindsItsNearestNote() {
		assertEquals(57, VoiceRecord.getNoteIndex(440.0));
		assertEquals(0, VoiceRecord.getNoteIndex(16.35));
		assertEquals(107, VoiceRecord.getNoteIndex(7902.13));
		assertEquals(69, VoiceRecord.noteIndexToMIDI(57));
		// the border is the midpoint of the two frequencies, as Autocorrelation reads it
		double border = (VoiceRecord.notes[57] + VoiceRecord.notes[58]) / 2;
		assertEquals(57, VoiceRecord.getNoteIndex(border));
		assertEquals(58, VoiceRecord.getNoteIndex(border + 0.01));
		assertEquals(-1, VoiceRecord.getNoteIndex(0));
		assertEquals(-1, VoiceRecord.getNoteIndex(-440));
		assertEquals(-1, VoiceRecord.getNoteIndex(15));
		assertEquals(-1, VoiceRecord.getNoteIndex(9000));
	}

	@Test
	public void framesBecomeNotes() {
		VoiceRecord rec = new VoiceRecord();
		rec.start();
		// the analyser's first frame after silence is not trusted
		rec.addEvent(408, 1000, 5000, -1);
		rec.addEvent(221, 1025, 5000, 70);
		rec.addEvent(219, 1050, 7000, 1.2);
		rec.addEvent(220, 1075, 6000, 0.9);
		rec.addEvent(330, 1100, 4000, 11);
		rec.addEvent(330, 1125, 4000, 0.5);
		rec.signalStopped(1150);
		rec.addEvent(330, 1175, 4000, -1);
		rec.addEvent(330, 1200, 4000, 0.5);
		rec.stop();
		assertEquals(3, rec._rawnotes.size());
		assertNote(rec._rawnotes.get(0), 45, 0, 75, 7000);
		assertNote(rec._rawnotes.get(1), 52, 75, 125, 4000);
		assertNote(rec._rawnotes.get(2), 52, 175, 175, 4000);
		assertEquals(8, rec._rawnotes.get(0)._centOffset);
		assertEquals(2, rec._rawnotes.get(1)._centOffset);
		assertEquals(7000, rec._maxVolume);

		rec.start();
		assertEquals(0, rec._rawnotes.size());
	}

	@Test
	public void aSetOfNotesGoesOnChangesAndEnds() {
		VoiceRecord rec = new VoiceRecord();
		rec.start();
		rec.addPolyphonicEvent(new double[] {220, 261.63}, 100, 3000);
		rec.addPolyphonicEvent(new double[] {220, 261.63}, 125, 5000);
		rec.addPolyphonicEvent(new double[] {220, 329.63}, 150, 4000);
		rec.addPolyphonicEvent(null, 175, 0);
		rec.addPolyphonicEvent(new double[] {440}, 200, 2000);
		rec.signalStopped(225);
		rec.stop();
		assertEquals(4, rec._rawnotes.size());
		assertNote(rec._rawnotes.get(0), 45, 0, 75, 5000);
		assertNote(rec._rawnotes.get(1), 48, 0, 50, 5000);
		assertNote(rec._rawnotes.get(2), 52, 50, 75, 4000);
		assertNote(rec._rawnotes.get(3), 57, 100, 125, 2000);
	}

	private static void assertNote(VoiceRecNote note, int index, long start, long end, int volume) {
		assertEquals(index, note._note);
		assertEquals(start, note._startTime);
		assertEquals(end, note._endTime);
		assertEquals(volume, note._volume);
	}
}
