package com.velmevel.voicetomidi;

class Event {
	/**
	 * -1 means no note is set.
	 */
	public int _note = -1; // Overall note, used for find out if need to put event in ongoing events array
	public long _time = 0;
	public int _volume = 0;
	public double _f = 0;
	public double _prevWaveformErr = 0;
	/**
	 * Offset from the note, in cents.
	 */
	public int _centsOffset = 0;
}
