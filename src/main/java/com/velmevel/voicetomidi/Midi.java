/*
 * Writes a VoiceRecord as a single-track Standard MIDI File on external storage and returns its
 * path. export builds an instance and calls write, which opens a file named from the current time
 * and writes the MThd header and then the MTrk chunk: time signature, tempo, program change, note
 * events and end-of-track. It then seeks back to fill in the track length. Every event writer
 * shares _rf and _trackLen, the running count of track bytes, and reads lastUsedDelta, the
 * absolute tick of the previous event. Events must therefore be written in time order, and each
 * writer must add its byte count to _trackLen.
 */
package com.velmevel.voicetomidi;

import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class Midi {
	protected final static int BEND_DELTA = 20;
	public final static String FOLDER = "VoiceToMidi";
	
	/**
	 * Fixed MThd fields; getSize also gives the file offset where the MTrk chunk begins.
	 */
	private Header _header = new Header();

	private RandomAccessFile _rf = null;
	/**
	 * Scratch buffer shared by the number encoders; each fills it and writes it at once.
	 */
	private byte[] _numBuf = new byte[4];
	/**
	 * Holds the bytes of one event, at most 7 (the time signature).
	 */
	private byte[] _tmpBuf = new byte[8];

	private String _filePath = null;
	
	/**
	 * File offset of the MTrk length field, overwritten once all events are written.
	 */
	private int _trackLenPos = 0;
	/**
	 * Bytes of track data written after the length field, including delta-times.
	 */
	private int _trackLen = 0;
	
	/**
	 * Absolute tick of the event being written; its difference from lastUsedDelta becomes the
	 * delta-time.
	 */
	private int _deltaCounter = 0;
	private int lastUsedDelta = 0;

	private int _oldMetric = -1;
	
	private VoiceRecord _voiceRec = null;
	
	/**
	 * Milliseconds per quarter note and per tick; note times are divided by the tick step to get
	 * ticks.
	 */
	private double _timeStepQuarter = 1.0;
	private double _timeStepMIDI = 1.0;
	
	/**
	 * Divisor that turns note volumes into percentages; reset from the record and kept positive so
	 * the division cannot fail.
	 */
	private int _maxVolume = 33000;

	/**
	 * Cent offset carried from one monophonic note to the next to decide semitone rounding.
	 */
	private int _oldCentOffset = 0;

	private Midi (VoiceRecord voicerec) {
		_voiceRec = voicerec;
	}
	
	/**
	 * Returns the written file path, or null if the record is null or any Throwable escapes.
	 */
	public static String export(VoiceRecord voicerec) {
		String result = null;
		if (voicerec!=null) {
			try {
				Midi midi = new Midi(voicerec);
				result = midi.write();
			} catch (Throwable t) {
				return result;
			}
			System.gc();
		}
		return result;
	}
	
	/**
	 * Returns null when storage is not mounted or writing fails; on failure _filePath is cleared,
	 * but the file is still closed.
	 */
	public String write() throws IOException {
		String result = null;
		RandomAccessFile rf;
		if (_voiceRec!=null) {
			_maxVolume = _voiceRec._maxVolume;
			if (_maxVolume<=0) {
				_maxVolume = 33000;
			}
			String midiFileName = getSongMidiFileName();	
			rf = getRFileForSave(midiFileName);
			if (rf!=null) {
				try {
					_rf = rf;
					_rf.seek(0L);
					writeHeader();
					writeTrack();
				} catch (Throwable t) {
					_filePath = null;
					t.printStackTrace();
				}
				_rf.close();
				_rf = null;
				result = _filePath;
			}
		}
		return result;
	}

	/**
	 * Writes the most significant byte first, as MIDI requires; 6 becomes 00 00 00 06.
	 */
	protected void writeIntBigEndian(int num) throws IOException {
		_numBuf[0] = (byte)((num >> 24) & 0xFF);
		_numBuf[1] = (byte)((num >> 16) & 0xFF);
		_numBuf[2] = (byte)((num >>  8) & 0xFF);
		_numBuf[3] = (byte)(num & 0xFF);		
		_rf.write(_numBuf);
	}

	/**
	 * Writes the low 16 bits high byte first; 96 becomes 00 60.
	 */
	protected void writeShortBigEndian(int num) throws IOException {
		_numBuf[0] = (byte)((num >>  8) & 0xFF);
		_numBuf[1] = (byte)(num & 0xFF);		
		_rf.write(_numBuf, 0, 2);
	}

	/**
	 * Encodes the low 28 bits as a MIDI variable-length quantity and returns the byte count so
	 * callers can add it to _trackLen; 200 splits into groups 0,0,1,72, drops two leading zeros
	 * and writes 0x81 0x48.
	 */
	protected int writeVarLenNum(int num) throws IOException {
		int r;
		int leadingZeros = 0;
		_numBuf[0] = (byte)((num >> 21) & 0x7F);
		_numBuf[1] = (byte)((num >> 14) & 0x7F);
		_numBuf[2] = (byte)((num >>  7) & 0x7F);
		_numBuf[3] = (byte)(num & 0x7F);
		// Counts only zero groups contiguous from the front, and at most three, so 0 still writes
		// one byte.
		for (int i=0; i<3; i++) {
			r = _numBuf[i];
			if (r==0 && leadingZeros==i) {
				leadingZeros++;
			}
		}
		// Sets the continuation bit on all but the last group; the skipped leading groups are
		// never written.
		for (int i=0; i<3; i++) {
			r = _numBuf[i];
			r = r | 0x80;
			_numBuf[i] = (byte)r;
		}			
		int len = 4-leadingZeros;
		_rf.write(_numBuf, leadingZeros, len);
		return (len);
	}

	/**
	 * Name is year_month_day_hour_minute.mid, so two exports in one minute share a name and the
	 * later replaces the earlier; falls back to unknown.mid on any error.
	 */
	private String getSongMidiFileName () {
		String result = "unknown.mid";
		try {
			Calendar c = Calendar.getInstance();
			SimpleDateFormat df = new SimpleDateFormat("yyyy_MM_dd_HH_mm");
			String formattedDate = df.format(c.getTime());
			result = formattedDate+".mid";
		} catch (Throwable t) {}
		return result;
	}
	
	/**
	 * True for any character outside the listed set, which includes the dot.
	 */
	private boolean isCharValidFileName (char c) {
		boolean result = true;
		switch (c) {
			case '"':
			case '.':
			case '\'':
			case '\n':
			case '\\':
			case '*':
			case '/':
			case ':':
			case '<':
			case '>':
			case '?':
			case ';':
			case '!':
			case '&':
			case '(':
			case ')':
			case '{':
			case '}':
				result = false;
			break;
		}
		return (result);
	}
	
	/**
	 * Returns null unless external storage is mounted; creates the folder if missing and deletes
	 * an existing file of the same name so writing starts from an empty file.
	 */
	private RandomAccessFile getRFileForSave (String fileName) throws IOException {
		RandomAccessFile result = null;
		File folder;
		File f;
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			String fullPath = Environment.getExternalStorageDirectory()
					.getAbsolutePath();
			fullPath = fullPath+"/"+FOLDER;
			folder = new File(fullPath);
			if (!folder.exists()) {
				folder.mkdir();
			}
			fullPath = fullPath + "/" + fileName;
			f = new File(fullPath);
			_filePath = fullPath;
			if (f.exists()) {
				f.delete();
			}
			f.createNewFile();
			result = new RandomAccessFile(f, "rw");
		}
		return (result);
	}
	
	/**
	 * Writes 14 bytes: the chunk name, length 6, format 0, one track and 96 ticks per quarter.
	 */
	private void writeHeader () throws IOException {
		_rf.write(_header._name);
		writeIntBigEndian(_header._len);
		writeShortBigEndian(_header._format);
		writeShortBigEndian(_header._tracksNum);
		writeShortBigEndian(_header._delta);
	}
	
	/**
	 * The length is written as 0 first and patched at the end, because it is only known once every
	 * event has been counted.
	 */
	private void writeTrack () throws IOException {
		_trackLen = 0;
		writeTrackStart();
		
		writeSong();

		// End of Track meta event
		_trackLen = _trackLen + writeVarLenNum(0);
		_tmpBuf[0] = (byte)0xFF;
		_tmpBuf[1] = (byte)0x2F;
		_tmpBuf[2] = (byte)0x00;
		_rf.write(_tmpBuf, 0, 3);
		_trackLen = _trackLen+3;

		// Relies on _trackLenPos being the header size plus the 4-byte chunk name, which is 18.
		_rf.seek(_trackLenPos);
		writeIntBigEndian(_trackLen);
	}

	/**
	 * Program change on channel 1 (status 0xC0) that selects 0x1F when VoiceRecord.GUITAR is set,
	 * otherwise 0x01; it leaves lastUsedDelta unchanged.
	 */
	private void guitarToChannel1 (int deltaCount) throws IOException {
		int delta = deltaCount-lastUsedDelta;
		_trackLen = _trackLen + writeVarLenNum(delta);

		_tmpBuf[0] = (byte)0xC0;
		
		if (VoiceRecord.GUITAR) {
			_tmpBuf[1] = (byte)0x1F; //music instr
		} else {
			_tmpBuf[1] = (byte)0x01;			
		}

		_rf.write(_tmpBuf, 0, 2);
		_trackLen = _trackLen+2;
	}	

	/**
	 * Program change on channel 1 that selects program 0x23.
	 */
	private void bassToChannel1 (int deltaCount) throws IOException {
		int delta = deltaCount-lastUsedDelta;
		_trackLen = _trackLen + writeVarLenNum(delta);

		_tmpBuf[0] = (byte)0xC0;
		
		if (!VoiceRecord.GUITAR) {
			_tmpBuf[1] = (byte)0x23; //music instr
		} else {
			_tmpBuf[1] = (byte)0x23;			
		}

		_rf.write(_tmpBuf, 0, 2);
		_trackLen = _trackLen+2;
	}	

	/**
	 * Set Tempo meta event with microseconds per quarter in 3 bytes; 120 bpm gives 500000, written
	 * as 07 A1 20.
	 */
	private void tempo (int deltaCount, double bpm) throws IOException {
		int delta = deltaCount-lastUsedDelta;
		_trackLen = _trackLen + writeVarLenNum(delta);
		_tmpBuf[0] = (byte)0xFF;
		_tmpBuf[1] = (byte)0x51;
		_tmpBuf[2] = (byte)0x03;
		double microseconds = 60000000/bpm;
		int mt = (int)microseconds;
		_tmpBuf[3] = (byte)((mt >> 16) & 0xFF);
		_tmpBuf[4] = (byte)((mt >> 8) & 0xFF);
		_tmpBuf[5] = (byte)((mt) & 0xFF);
		_rf.write(_tmpBuf, 0, 6);
		_trackLen = _trackLen+6;
		lastUsedDelta = deltaCount;
	}	

	/**
	 * Time Signature meta event FF 58 04; the denominator is stored as a power of two, and unknown
	 * denominators fall back to quarters, so 6/8 becomes 06 03 18 08.
	 */
	private void timeSignature (int deltaCount, int upTime, int downTime) throws IOException {
		int delta = deltaCount-lastUsedDelta;
		_trackLen = _trackLen + writeVarLenNum(delta);
		_tmpBuf[0] = (byte)0xFF;
		_tmpBuf[1] = (byte)0x58;
		_tmpBuf[2] = (byte)0x04;
		_tmpBuf[3] = (byte)upTime;
		int dd;
		switch (downTime) {
			case 4:
				dd = 2;
			break;
			case 8:
				dd = 3;
			break;
			case 16:
				dd = 4;
			break;
			default:
				dd = 2;
			break;
		}
		_tmpBuf[4] = (byte)dd;
		_tmpBuf[5] = (byte)24; //Metronom Pulses Number
		_tmpBuf[6] = (byte)8; //number of 32-th durations on 4-th
		_rf.write(_tmpBuf, 0, 7);
		_trackLen = _trackLen+7;
		lastUsedDelta = deltaCount;
	}	
	
	private void writeTrackStart () throws IOException {
		byte [] trkName = {0x4D, 0x54, 0x72, 0x6B};   //"MTrk" ASCII
		_rf.write(trkName);
		// Header size 14 plus 4 name bytes; the placeholder length written next sits at this
		// offset.
		_trackLenPos = _header.getSize()+trkName.length;
		writeIntBigEndian(_trackLen);
		taktMetric(_voiceRec._metric);
			
		double bpm = _voiceRec._bpm;
		// At 120 bpm a quarter lasts 500 ms, and with 96 ticks per quarter one tick is about 5.208
		// ms.
		_timeStepQuarter = 60000.0/bpm;
		_timeStepMIDI = _timeStepQuarter / _header._delta;	
		
		// Time signature, tempo and program change all fall on the starting tick, so their
		// delta-times are 0.
		tempo (_deltaCounter, bpm);
		guitarToChannel1(_deltaCounter);
		
	}
		
	/**
	 * Codes 0 to 4 give 4/4, 3/4, 2/4, 5/4 and 6/4; codes 11 to 14 give 5/8, 7/8, 9/8 and 12/8;
	 * any other code keeps 4/4.
	 */
	private void taktMetric (int metric) throws IOException {
		int up = 4;
		int down = 4;
		switch (metric) {
			case 0:
				up = 4;
				down = 4;
			break;
			case 1:
				up = 3;
				down = 4;
			break;
			case 2:
				up = 2;
				down = 4;
			break;
			case 3:
				up = 5;
				down = 4;
			break;
			case 4:
				up = 6;
				down = 4;
			break;
			case 11:
				up = 5;
				down = 8;
			break;
			case 12:
				up = 7;
				down = 8;
			break;
			case 13:
				up = 9;
				down = 8;
			break;
			case 14:
				up = 12;
				down = 8;
			break;
		}
		timeSignature(_deltaCounter, up, down);
	}

	
	/**
	 * In monophonic mode each raw note becomes its own on/off pair, in list order.
	 */
	private void writeSong () throws IOException {
		_oldCentOffset = 0;
		if (VoiceRecord.POLYPHONIC) {
			writePolyphonicSong ();
		} else {
			int len = _voiceRec._rawnotes.size();
			VoiceRecNote note;
			for (int i=0; i<len; i++) {
				note = _voiceRec._rawnotes.get(i);
				writeNote (note);
			}
		}
	}
	
	/**
	 * arr holds the sounding notes, and nextEndEvent is the earliest end among them, or -1 when
	 * none remain; before each start, every note ending strictly earlier is closed, earliest
	 * first. A note ending exactly at the next start stays on until after that start is written.
	 */
	private void writePolyphonicSong () throws IOException {
		int len = _voiceRec._rawnotes.size();
		VoiceRecNote note = null;
		ArrayList<VoiceRecNote> arr = new ArrayList<VoiceRecNote>();
		long nextEndEvent = -1;
		VoiceRecNote noteToEnd = null;
		for (int i=0; i<len; i++) {
			note = _voiceRec._rawnotes.get(i);
			while (nextEndEvent>0 && nextEndEvent<note._startTime) { //stop all notes before start this
				writeNoteEnd (noteToEnd);
				arr.remove(noteToEnd);
				noteToEnd = getNoteToEnd (arr);
				if (noteToEnd!=null) {
					nextEndEvent = noteToEnd._endTime;
				} else {
					nextEndEvent = -1;
				}				
			}
			writeNoteStart (note);
			arr.add(note);
			noteToEnd = getNoteToEnd (arr);
			if (noteToEnd!=null) {
				nextEndEvent = noteToEnd._endTime;
			} else {
				nextEndEvent = -1;
			}
		}
		// Closes the remaining notes in order of end time.
		while (nextEndEvent>0) { //stop all remaining notes
			writeNoteEnd (noteToEnd);
			arr.remove(noteToEnd);
			noteToEnd = getNoteToEnd (arr);
			if (noteToEnd!=null) {
				nextEndEvent = noteToEnd._endTime;
			} else {
				nextEndEvent = -1;
				break;
			}
		}
		
	}
	
	/**
	 * Returns the note with the smallest end time, the first one on ties, or null for an empty
	 * list; for ends 500, 300, 300 it picks the second.
	 */
	private VoiceRecNote getNoteToEnd (ArrayList<VoiceRecNote> arr) {
		VoiceRecNote result = null;
		long endTime = -1;
		VoiceRecNote note;
		int len = arr.size();
		if (len>0) {
			for (int i=0; i<len; i++) {
				note = arr.get(i);
				if (endTime<0 || endTime>note._endTime) {
					endTime = note._endTime;
					result = note;
				}
			}
		}
		return (result);
	}
	
	private void writeNoteStart (VoiceRecNote note) throws IOException {
		if (note!=null) {
			// Truncates to whole ticks; at 120 bpm a start of 1000 ms gives tick 192.
			double deltaD = note._startTime / _timeStepMIDI;
			int delta = (int)deltaD;
			int noteIndex = VoiceRecord.noteIndexToMIDI(note._note);
			
			_deltaCounter = delta;
			delta = _deltaCounter-lastUsedDelta;
			// A negative delta is clamped so no event is written earlier than its predecessor.
			if (delta<0) {
				delta = 0;
			}
			
			// Integer percentage; 16500 of 33000 gives 50.
			int volumePercent = (note._volume*100/_maxVolume);

			startNote(delta, noteIndex, volumePercent);
			
			lastUsedDelta = _deltaCounter;
		}		
	}
	
	private void writeNoteEnd (VoiceRecNote note) throws IOException {
		if (note!=null) {
			int noteIndex = VoiceRecord.noteIndexToMIDI(note._note);

			double deltaD = note._endTime / _timeStepMIDI;
			int delta = (int)deltaD;
			_deltaCounter = delta;
			delta = _deltaCounter-lastUsedDelta;
			if (delta<0) {
				delta = 0;
			}
			stopNote(delta, noteIndex);
			lastUsedDelta = _deltaCounter;
		}
	}

	private void writeNote (VoiceRecNote note) throws IOException {
		if (note!=null) {
			double deltaD = note._startTime / _timeStepMIDI;
			int delta = (int)deltaD;
			int noteIndex = VoiceRecord.noteIndexToMIDI(note._note);

			// A jump of more than 50 cents from the carried offset moves the note a semitone, and
			// the offset is re-expressed from the new semitone; from 0, an offset of +70 raises
			// the note and carries -30.
			int centOffset = note._centOffset - _oldCentOffset;
			if (centOffset<-50) {
				noteIndex--;
				_oldCentOffset = note._centOffset+100;
			} else if (centOffset>50) {
				noteIndex++;
				_oldCentOffset = note._centOffset-100;
			} else {
				_oldCentOffset = note._centOffset;
			}			

			_deltaCounter = delta;
			delta = _deltaCounter-lastUsedDelta;
			if (delta<0) {
				delta = 0;
			}
			
			int volumePercent = (note._volume*100/_maxVolume);
			
			// Notes at 8 percent or less write no events and leave lastUsedDelta alone; 2640 of
			// 33000 is exactly 8 and is skipped.
			if (volumePercent>8) {
				startNote(delta, noteIndex, volumePercent);

				lastUsedDelta = _deltaCounter;
				
				delta = (int)(note._endTime / _timeStepMIDI);
				_deltaCounter = delta;
				delta = _deltaCounter-lastUsedDelta;
				if (delta<0) {
					delta = 0;
				}
				stopNote(delta, noteIndex);
				
				lastUsedDelta = _deltaCounter;
			}
		}
	}
	
	/**
	 * Note-off on channel 1 with release velocity 64.
	 */
	private void stopNote(int delta, int noteIndex ) throws IOException {
		_trackLen = _trackLen + writeVarLenNum(delta);

		_tmpBuf[0] = (byte)0x80;
		_tmpBuf[1] = (byte)noteIndex;
		_tmpBuf[2] = (byte)0x40;
		_rf.write(_tmpBuf, 0, 3);
		_trackLen = _trackLen+3;
	}
		
	/**
	 * Note-on on channel 1; velocity is percent*127/100 kept within 1..127, because velocity 0
	 * would act as a note-off; 50 percent gives 63.
	 */
	private void startNote (int delta, int noteIndex, int volumePercent) throws IOException {
		_trackLen = _trackLen + writeVarLenNum(delta);

		_tmpBuf[0] = (byte)0x90;
		_tmpBuf[1] = (byte)noteIndex;
		
		int v = volumePercent*127/100;
		if (v>127) {
			v = 127;
		} else {
			if (v<=0) {
				v = 1;
			}
		}
		
		_tmpBuf[2] = (byte)v;

		_rf.write(_tmpBuf, 0, 3);
		_trackLen = _trackLen+3;	
	}
	
	/**
	 * Pitch-bend events every 4 ticks that swing between 8192 and 10240 in steps of 682, while a
	 * counter starting at 4 stays below duration; duration 24 gives 5 events.
	 */
	private void vibrato (int duration) throws IOException {
		int centerWheel = 0x2000;   //8192
		int k = 4;
		int cycleTime = 24;  // cycle period
		int maxWheel = centerWheel+centerWheel/k;
		int steps = 6;       // number of steps
		int dstep = cycleTime/steps;  // time step
		int wstep = 4096/steps;

		int signal = centerWheel+wstep;
		
		int delta = dstep;
		int change = wstep;
		
		while (delta<duration) {
			
			pitchChange(dstep, signal);
			
			signal = signal+change;
			if (signal>=maxWheel) { //up cycle
				change = -wstep;
				signal = maxWheel;
			} 
			if (signal<=centerWheel) { //down cycle
				change = wstep;
				signal = centerWheel;
			}

			// pitchChange does not move lastUsedDelta, so each step advances it here to keep later
			// delta-times right.
			lastUsedDelta = lastUsedDelta+dstep;
			delta = delta+dstep;
			
		}
	}
	
	/**
	 * Same scheme as vibrato, but the swing runs between 16383 and 14335 and starts at 15701.
	 */
	private void vibratoUp (int duration) throws IOException {
		int centerWheel = 0x3FFF;  //16383
		int cycleTime = 24;  // cycle period
		int downSignal = centerWheel - 2048;

		int steps = 6;       // number of steps
		int dstep = cycleTime/steps;  // time step
		int wstep = 4096/steps;
		
		int signal = centerWheel-wstep;

		int ddelta = dstep;
		
		int change = -wstep;
		
		while (ddelta<duration) {
			
			pitchChange(dstep, signal);
			
			signal = signal+change;
			if (signal>=centerWheel) { //down cycle
				change = -wstep;
				signal = centerWheel;
			} 
			if (signal<=downSignal) { //up cycle
				change = wstep;
				signal = downSignal;
			}

			lastUsedDelta = lastUsedDelta+dstep;
			ddelta = ddelta+dstep;
			
		}
	}
	
	/**
	 * Returns the bend to centre with no delay.
	 */
	private void restorePitch () throws IOException {
		pitchChange(0, 0x2000);
	}
	
	/**
	 * Raises the bend from the centre in steps of 819 every 2 ticks and stops at 16383 or when
	 * duration runs out.
	 */
	private void bendup (int duration) throws IOException {
		int centerWheel = 0x2000;   //8192
		int maxWheel = 0x3FFF;  //16383
		int uptime = 20;
		int steps = 10;       // number of steps
		int dstep = uptime/steps;  // time step
		int wstep = (maxWheel-centerWheel)/steps;
		
		int signal = centerWheel;
		
		int ddelta = dstep;
		
		while (ddelta<duration) {
			
			// Ten steps of 819 reach only 16382, so the eleventh is clamped to 16383 and ends the
			// loop; a full rise takes 11 events and needs a duration above 22.
			signal = signal+wstep;
			if (signal>=maxWheel) {
				signal = maxWheel;
			} 

			pitchChange(dstep, signal);
			
			lastUsedDelta = lastUsedDelta+2;
			ddelta = ddelta+2;
			
			if (signal>=maxWheel) {
				break;
			}
			
		}
	}
	
	
	
	
/**
 * Mirror of bendup: the first event is 15564, each later one falls by 819 every 2 ticks, and the
 * eleventh is clamped to 8192, which ends the loop.
 */
private void benddown (int duration) throws IOException {
	int centerWheel = 0x2000;   //8192
	int maxWheel = 0x3FFF;  //16383
	int uptime = 20;
	int steps = 10;       // number of steps
	int dstep = uptime/steps;  // time step
	int wstep = (maxWheel-centerWheel)/steps;
	
	int signal = maxWheel;
	
	int ddelta = dstep;
	
	int change = -wstep;
	
	while (ddelta<duration) {
		
		signal = signal+change;
		if (signal<=centerWheel) {
			signal = centerWheel;
		} 

		pitchChange(dstep, signal);
		
		lastUsedDelta = lastUsedDelta+2;
		ddelta = ddelta+2;
		
		if (signal<=centerWheel) {
			break;
		}
		
	}
}
	

	/**
	 * Pitch bend on channel 1; the 14-bit value is sent low 7 bits first, so centre 8192 becomes
	 * 00 40; lastUsedDelta is left to the caller.
	 */
	private void pitchChange (int delta, int pitch) throws IOException {
		_trackLen = _trackLen + writeVarLenNum(delta);

		_tmpBuf[0] = (byte)0xE0;
		_tmpBuf[1] = (byte)(pitch&0x7F);
		_tmpBuf[2] = (byte)((pitch>>7)&0x7F);
		_rf.write(_tmpBuf, 0, 3);
		_trackLen = _trackLen+3;
	}
	
	

	/**
	 * getSize is the 8-byte chunk prefix plus the 6 data bytes, 14 in all.
	 */
	protected static class Header {
		protected byte[] _name = {0x4D, 0x54, 0x68, 0x64};
		protected int _len = 6;
		protected short _format = 0;
		protected short _tracksNum = 1;
		protected short _delta = 96;
		public int 	getSize () {
			return (_len+8);
		}
	} ;
}
