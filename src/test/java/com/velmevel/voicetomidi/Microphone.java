package com.velmevel.voicetomidi;

import android.media.AudioRecord;
import android.os.Parcel;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * A microphone that opens at one encoding only, or at none, and gives its voice as 8 bit samples at
 * a 64th of its level.
 */
@Implements(AudioRecord.class)
public class Microphone {

	/** The encoding that opens; 0 opens none. */
	static int _encoding = 0;
	static Voice _voice = null;

	@Implementation
	protected int native_setup(Object record, Object attributes, int[] sampleRate, int channelMask, int channelIndexMask,
			int audioFormat, int buffSizeInBytes, int[] sessionId, Parcel attributionSource, long nativeRecord,
			int maxSharedAudioHistoryMs, int halInputFlags) {
		return (audioFormat == _encoding ? AudioRecord.SUCCESS : AudioRecord.ERROR);
	}

	@Implementation
	protected int native_read_in_byte_array(byte[] data, int offset, int size, boolean blocking) {
		short[] samples = new short[size];
		int n = _voice.readInShortArray(samples, 0, size, blocking);
		for (int i = 0; i < n; i++) {
			data[offset + i] = (byte)(Math.round(samples[i] / 64.0) + 128);
		}
		return n;
	}
}
