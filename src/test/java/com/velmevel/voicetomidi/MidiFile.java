package com.velmevel.voicetomidi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

/** Reads back a written MIDI file: checks its header and track, and lists its channel events. */
class MidiFile {

	/**
	 * Channel events in order: status, first data byte, second data byte (-1 where none), and the
	 * event's tick counted from the start of the track.
	 */
	final ArrayList<int[]> _events = new ArrayList<int[]>();

	MidiFile(File file) throws Exception {
		byte[] b = Files.readAllBytes(file.toPath());
		assertArrayEquals(new byte[] {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96, 'M', 'T', 'r', 'k'},
				java.util.Arrays.copyOf(b, 18));
		int trackLen = ((b[18] & 0xFF) << 24) | ((b[19] & 0xFF) << 16) | ((b[20] & 0xFF) << 8) | (b[21] & 0xFF);
		assertEquals("track length", b.length - 22, trackLen);
		assertArrayEquals("end of track", new byte[] {(byte)0xFF, 0x2F, 0}, java.util.Arrays.copyOfRange(b, b.length - 3, b.length));
		int i = 22;
		int tick = 0;
		while (i < b.length) {
			int delta = 0;
			do {
				delta = (delta << 7) | (b[i] & 0x7F);
			} while ((b[i++] & 0x80) != 0);
			tick += delta;
			int status = b[i++] & 0xFF;
			if (status == 0xFF) {
				i += 1 + 1 + (b[i + 1] & 0xFF);
			} else if ((status & 0xF0) == 0xC0) {
				_events.add(new int[] {status, b[i++] & 0xFF, -1, tick});
			} else {
				_events.add(new int[] {status, b[i++] & 0xFF, b[i++] & 0xFF, tick});
			}
		}
	}

	/** Keys of the note-ons in order; each must be followed by its note-off. */
	ArrayList<Integer> keys() {
		ArrayList<Integer> keys = new ArrayList<Integer>();
		ArrayList<Integer> sounding = new ArrayList<Integer>();
		for (int[] e : _events) {
			if (e[0] == 0x90) {
				keys.add(e[1]);
				sounding.add(e[1]);
			} else if (e[0] == 0x80) {
				assertEquals("note-off of a sounding key", true, sounding.remove(Integer.valueOf(e[1])));
			}
		}
		assertEquals("notes left on", 0, sounding.size());
		return keys;
	}

	int program() {
		for (int[] e : _events) {
			if (e[0] == 0xC0) {
				return e[1];
			}
		}
		return -1;
	}
}
