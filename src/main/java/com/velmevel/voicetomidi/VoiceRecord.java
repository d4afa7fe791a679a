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
	/** Notes seen in the last event only; they start when the next event holds them too. */
	private ArrayList<VoiceRecNote> _pending = new ArrayList<VoiceRecNote>();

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
	 * One analysed frame. The sounding note is kept through a frame of another pitch; that pitch
	 * ends it and starts only when it holds for a second frame in a row, from the first of them.
	 */
	public void addEvent(double f, long time, int volume, double prevWaveErr) {
		Event event = new Event();
		event._note = getNoteIndex(f);
		event._time = time;
		event._volume = volume;
		event._prevWaveformErr = prevWaveErr;
		if (event._note < 0) {
			signalStopped(time);
			return;
		}
		VoiceRecNote note = findSounding(event._note);
		if (note != null) {
			goOn(note, event);
			_pending.clear();
			return;
		}
		note = find(_pending, event._note);
		_pending.clear();
		if (note == null) {
			for (VoiceRecNote sounding : _sounding) {
				sounding._eventsMissed++;
			}
			_pending.add(newNote(event._note, f, event));
			return;
		}
		signalStopped(note._startTime);
		startNote(note, event);
	}

	/**
	 * The same for a set of notes: a note of the set starts when two events in a row hold it, from
	 * the first of them, and a sounding note ends when two events in a row lack it. fs may be null.
	 */
	public void addPolyphonicEvent(double[] fs, long time, int volume) {
		PolyEvent event = new PolyEvent();
		event.setNotes(fs);
		event._time = time;
		event._volume = volume;
		for (int i = _sounding.size() - 1; i >= 0; i--) {
			VoiceRecNote note = _sounding.get(i);
			if (contains(event._notes, note._note)) {
				goOn(note, event);
			} else if (++note._eventsMissed == 1) {
				note._endTime = time;
			} else {
				_sounding.remove(i);
			}
		}
		ArrayList<VoiceRecNote> pending = new ArrayList<VoiceRecNote>();
		for (int i = 0; event._notes != null && i < event._notes.length; i++) {
			int index = event._notes[i];
			if (index < 0 || findSounding(index) != null || find(pending, index) != null) {
				continue;
			}
			VoiceRecNote note = find(_pending, index);
			if (note == null) {
				pending.add(newNote(index, fs[i], event));
			} else {
				startNote(note, event);
			}
		}
		_pending = pending;
	}

	/**
	 * Silence: every sounding note ends at time.
	 */
	public void signalStopped(long time) {
		for (VoiceRecNote note : _sounding) {
			note._endTime = time;
		}
		_sounding.clear();
		_pending.clear();
	}

	/**
	 * Ends what still sounds, finds the loudest volume and moves the notes so the first starts at 0.
	 */
	public void stop() {
		_sounding.clear();
		_pending.clear();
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
		_pending.clear();
		_rawnotes.clear();
	}

	/**
	 * A note seen first at the event; it keeps how far f is from the table note, in cents.
	 */
	private static VoiceRecNote newNote(int index, double f, Event event) {
		VoiceRecNote note = new VoiceRecNote();
		note._note = index;
		note._centOffset = (int)Math.round(1200 * Math.log(f / notes[index]) / Math.log(2));
		note._startTime = event._time;
		note._endTime = event._time;
		note._volume = event._volume;
		return note;
	}

	/**
	 * A note seen in the last event holds in this one too, so it starts to sound.
	 */
	private void startNote(VoiceRecNote note, Event event) {
		goOn(note, event);
		_rawnotes.add(note);
		_sounding.add(note);
	}

	private void goOn(VoiceRecNote note, Event event) {
		note._endTime = event._time;
		note._eventsMissed = 0;
		if (event._volume > note._volume) {
			note._volume = event._volume;
		}
	}

	private VoiceRecNote findSounding(int index) {
		return find(_sounding, index);
	}

	private static VoiceRecNote find(ArrayList<VoiceRecNote> list, int index) {
		for (VoiceRecNote note : list) {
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
