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
		// a lone frame starts no note
		rec.addEvent(408, 1000, 5000, -1);
		rec.addEvent(221, 1025, 5000, 70);
		rec.addEvent(219, 1050, 7000, 1.2);
		// one frame of another pitch does not split the note
		rec.addEvent(330, 1075, 6000, 0.9);
		rec.addEvent(220, 1100, 6000, 0.9);
		// a pitch held for two frames does, from its first frame
		rec.addEvent(330, 1125, 4000, 11);
		rec.addEvent(330, 1150, 4000, 0.5);
		// silence ends it at once
		rec.signalStopped(1175);
		rec.addEvent(330, 1200, 4000, -1);
		rec.signalStopped(1225);
		rec.addEvent(440, 1250, 3000, -1);
		rec.addEvent(440, 1275, 3000, 0.5);
		rec.stop();
		assertEquals(3, rec._rawnotes.size());
		assertNote(rec._rawnotes.get(0), 45, 0, 100, 7000);
		assertNote(rec._rawnotes.get(1), 52, 100, 150, 4000);
		assertNote(rec._rawnotes.get(2), 57, 225, 250, 3000);
		assertEquals(8, rec._rawnotes.get(0)._centOffset);
		assertEquals(2, rec._rawnotes.get(1)._centOffset);
		assertEquals(7000, rec._maxVolume);

		rec.start();
		assertEquals(0, rec._rawnotes.size());
	}

	@Test
	public void aSetOfNotesStartsAndEndsOnTwoEventsInARow() {
		VoiceRecord rec = new VoiceRecord();
		rec.start();
		rec.addPolyphonicEvent(new double[] {220, 261.63}, 100, 3000);
		rec.addPolyphonicEvent(new double[] {220, 261.63}, 125, 5000);
		// C4 is missed once and E4 is seen once: neither changes
		rec.addPolyphonicEvent(new double[] {220, 329.63}, 150, 4000);
		rec.addPolyphonicEvent(new double[] {220, 261.63}, 175, 4000);
		// C4 is missed twice: it ends at the first
		rec.addPolyphonicEvent(new double[] {220}, 200, 4000);
		rec.addPolyphonicEvent(null, 225, 4000);
		rec.addPolyphonicEvent(new double[] {440}, 250, 2000);
		rec.addPolyphonicEvent(new double[] {440}, 275, 2000);
		rec.signalStopped(300);
		rec.stop();
		assertEquals(3, rec._rawnotes.size());
		assertNote(rec._rawnotes.get(0), 45, 0, 125, 5000);
		assertNote(rec._rawnotes.get(1), 48, 0, 100, 5000);
		assertNote(rec._rawnotes.get(2), 57, 150, 200, 2000);
	}

	private static void assertNote(VoiceRecNote note, int index, long start, long end, int volume) {
		assertEquals(index, note._note);
		assertEquals(start, note._startTime);
		assertEquals(end, note._endTime);
		assertEquals(volume, note._volume);
	}
}
