package com.velmevel.voicetomidi;

import java.util.ArrayList;
import java.util.Random;

import org.robolectric.shadows.ShadowAudioRecord;

/**
 * A voice for the microphone at 44100 Hz: parts of silence, of a quiet noise floor and of tones,
 * one after another. After the last part the microphone gives nothing, so the recording waits for
 * the test to tap REC again; an endless voice keeps giving its last part.
 */
class Voice implements ShadowAudioRecord.AudioRecordSource {

	private static final int RATE = 44100;
	private static final int FLOOR = 40;
	private static final int LOUD = 8000;

	/** Each part: its length in samples, its noise level, then its frequencies. */
	private final ArrayList<double[]> _parts = new ArrayList<double[]>();
	private final Random _noise = new Random(7);
	private final boolean _endless;
	private long _sample = 0;
	private long _partStart = 0;
	private int _part = 0;
	private boolean _inRealTime = false;

	Voice(boolean endless) {
		_endless = endless;
	}

	Voice silence(int ms) {
		return part(ms, 0);
	}

	Voice floor(int ms) {
		return part(ms, FLOOR);
	}

	/** The frequencies sounding together, over the noise floor. */
	Voice tone(int ms, double... hz) {
		return part(ms, FLOOR, hz);
	}

	private Voice part(int ms, int noise, double... hz) {
		double[] part = new double[hz.length + 2];
		part[0] = (double)ms * RATE / 1000;
		part[1] = noise;
		System.arraycopy(hz, 0, part, 2, hz.length);
		_parts.add(part);
		return this;
	}

	/** The microphone takes as long to give the samples as they last, as a real one does. */
	Voice inRealTime() {
		_inRealTime = true;
		return this;
	}

	/** Whether the microphone has given all of the voice. */
	synchronized boolean isOver() {
		return _part >= _parts.size();
	}

	@Override
	public synchronized int readInShortArray(short[] data, int offset, int size, boolean blocking) {
		int n = 0;
		while (n < size && _part < _parts.size()) {
			double[] part = _parts.get(_part);
			if (_sample - _partStart >= part[0] && !(_endless && _part == _parts.size() - 1)) {
				_partStart = _sample;
				_part++;
				continue;
			}
			int noise = (int)part[1];
			double v = _noise.nextInt(2 * noise + 1) - noise;
			for (int k = 2; k < part.length; k++) {
				v += LOUD / (part.length - 2) * Math.sin(2 * Math.PI * part[k] * _sample / RATE);
			}
			data[offset + n++] = (short)v;
			_sample++;
		}
		long end = System.currentTimeMillis() + (_inRealTime ? n * 1000L / RATE : 0);
		while (System.currentTimeMillis() < end) {
			try {
				wait(Math.max(1, end - System.currentTimeMillis()));
			} catch (InterruptedException e) {
				break;
			}
		}
		return n;
	}
}
