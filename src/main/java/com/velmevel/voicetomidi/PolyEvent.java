/*
 * Event holding note indices; setNotes converts each double through VoiceRecord.getNoteIndex,
 * leaving _notes null for null or empty input.
 */
package com.velmevel.voicetomidi;

class PolyEvent extends Event {

	public int[] _notes = null;
	
	public PolyEvent () {
		
	}
	
	public void setNotes (double[] notes) {
		_notes = null;
		if (notes!=null) {
			int len = notes.length;
			if (len>0) {
				_notes = new int[len];
				for (int i=0; i<len; i++) {
					_notes[i] = VoiceRecord.getNoteIndex(notes[i]);
				}
			}
		}
	}
	
}
