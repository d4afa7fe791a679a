package com.velmevel.voicetomidi;

import java.util.ArrayList;

/**
 * Collects the analysed pitch events of one recording and turns them into notes for Midi.
 * Times are in ms from the start of the recording.
 */
public class VoiceRecord {

	/** Piano or guitar in the written file; set by the bottom menu. */
	public static boolean GUITAR = false;
	/** Several notes at a time; set by the bottom menu. */
	public static boolean POLYPHONIC = false;

	/** Index of A 440 Hz in notes. */
	private static final int A4_INDEX = 57;
	/** MIDI key of notes[0] (C0). */
	private static final int MIDI_KEY_OF_FIRST_NOTE = 12;

	/**
	 * Equal-tempered note frequencies, C0 (16.35 Hz) to B8; index 0 is a C.
	 */
	public static final double[] notes = new double[108];
	static {
		for (int i = 0; i < notes.length; i++) {
			notes[i] = 440.0 * Math.pow(2.0, (i - A4_INDEX) / 12.0);
		}
	}

	public double _bpm = 120;
	/** Metric code for Midi.taktMetric; 0 is 4/4. */
	public int _metric = 0;
	/** Volume of the loudest note, set by stop(). */
	public int _maxVolume = 0;
	/** Notes in order of start time. */
	public ArrayList<VoiceRecNote> _rawnotes = new ArrayList<VoiceRecNote>();

	/** Notes that are sounding now. */
	private ArrayList<VoiceRecNote> _sounding = new ArrayList<VoiceRecNote>();

	/**
	 * Nearest note; the border between two neighbours is the midpoint of their frequencies.
	 * @return note index, or -1 for f <= 0 and for f outside the table
	 */
	public static int getNoteIndex(double f) {
		int last = notes.length - 1;
		if (f <= 0 || f < notes[0] - (notes[1] - notes[0]) / 2 || f > notes[last] + (notes[last] - notes[last - 1]) / 2) {
			return -1;
		}
		// The note at or just below f; rounding can put it one below, which the midpoint test mends.
		int index = (int)Math.floor(12 * Math.log(f / notes[0]) / Math.log(2));
		if (index < 0) {
			return 0;
		}
		if (index >= last) {
			return last;
		}
		return (f > (notes[index] + notes[index + 1]) / 2 ? index + 1 : index);
	}

	public static int noteIndexToMIDI(int index) {
		return index + MIDI_KEY_OF_FIRST_NOTE;
	}

	public void start() {
		clear();
	}

	/**
	 * One analysed frame: the sounding note goes on, or another one ends it and starts.
	 * prevWaveErr is -1 on the analyser's first frame after silence or a restart: that frame had
	 * no wave before it to be checked against, so its pitch is not trusted and starts no note.
	 */
	public void addEvent(double f, long time, int volume, double prevWaveErr) {
		Event event = new Event();
		event._note = getNoteIndex(f);
		event._time = time;
		event._volume = volume;
		event._prevWaveformErr = prevWaveErr;
		if (event._note < 0 || event._prevWaveformErr < 0) {
			signalStopped(time);
			return;
		}
		VoiceRecNote note = findSounding(event._note);
		if (note == null) {
			signalStopped(time);
			startNote(event._note, f, event);
		} else {
			goOn(note, event);
		}
	}

	/**
	 * The same for a set of notes: notes of the set go on or start, the others end. fs may be null.
	 */
	public void addPolyphonicEvent(double[] fs, long time, int volume) {
		PolyEvent event = new PolyEvent();
		event.setNotes(fs);
		event._time = time;
		event._volume = volume;
		for (int i = _sounding.size() - 1; i >= 0; i--) {
			VoiceRecNote note = _sounding.get(i);
			if (!contains(event._notes, note._note)) {
				note._endTime = time;
				_sounding.remove(i);
			}
		}
		if (event._notes == null) {
			return;
		}
		for (int i = 0; i < event._notes.length; i++) {
			int index = event._notes[i];
			if (index < 0) {
				continue;
			}
			VoiceRecNote note = findSounding(index);
			if (note == null) {
				startNote(index, fs[i], event);
			} else {
				goOn(note, event);
			}
		}
	}

	/**
	 * Silence: every sounding note ends at time.
	 */
	public void signalStopped(long time) {
		for (VoiceRecNote note : _sounding) {
			note._endTime = time;
		}
		_sounding.clear();
	}

	/**
	 * Ends what still sounds, finds the loudest volume and moves the notes so the first starts at 0.
	 */
	public void stop() {
		_sounding.clear();
		_maxVolume = 0;
		for (VoiceRecNote note : _rawnotes) {
			if (note._volume > _maxVolume) {
				_maxVolume = note._volume;
			}
		}
		if (!_rawnotes.isEmpty()) {
			long firstStart = _rawnotes.get(0)._startTime;
			for (VoiceRecNote note : _rawnotes) {
				note.shiftTime(firstStart);
			}
		}
	}

	public void clear() {
		_sounding.clear();
		_rawnotes.clear();
	}

	/**
	 * A new note starts at the event; it keeps how far f is from the table note, in cents.
	 */
	private void startNote(int index, double f, Event event) {
		VoiceRecNote note = new VoiceRecNote();
		note._note = index;
		note._centOffset = (int)Math.round(1200 * Math.log(f / notes[index]) / Math.log(2));
		note._startTime = event._time;
		note._endTime = event._time;
		note._volume = event._volume;
		_rawnotes.add(note);
		_sounding.add(note);
	}

	private void goOn(VoiceRecNote note, Event event) {
		note._endTime = event._time;
		if (event._volume > note._volume) {
			note._volume = event._volume;
		}
	}

	private VoiceRecNote findSounding(int index) {
		for (VoiceRecNote note : _sounding) {
			if (note._note == index) {
				return note;
			}
		}
		return null;
	}

	private static boolean contains(int[] indexes, int index) {
		if (indexes != null) {
			for (int i : indexes) {
				if (i == index) {
					return true;
				}
			}
		}
		return false;
	}
}
