package com.velmevel.voicetomidi;

/**
 * Autocorrelation method of main frequency finder. Uses part of wail for minimization error.
 *
 */
public class Autocorrelation {
	
	/** Buffer contains 16 bit data */
	private short [] _data = null;
	
	private int _size = 0;
	
	/** Start search frequency */
	private double _startF = 78;
	
	/** End search frequency */
	private double _endF= 470;
	
	/** Samples per second */
	private int _samplesPerSecond = 22050;
	
	/**
	 * Bits per sample 8 or 16
	 */
	int _bitsPerS = 16;
	
	/**
	 * Part of wave used for compare
	 */
	private short [] _waveArray = null;
	private int _waveArraySize = 0;
	
	private int _offset = 0;
	
	/** Last measured error */
	protected double _error = 0;
	
	/**
	 * Coeficient for computing noise level. If _error < <Average_error>*k, means there is some sound. Value depend from _bitesPerS and _samplesPerSecond.
	 * Smaller value gives more sensitivity. Too big value gives more spurious events. Too small value gives not detect any events.
	 */
	private float _errorK = 0.8f;
	
	/**
	 * Oberton error control coeficient. Smaller value gives false alarm for main freq. Bigger value gives false hit for oberton.
	 */
	private double ACCEPTABLE_OBERTONE_ERR_K = 1.3;
	private double MIN_ACCEPTABLE_OBERTONE_ERR_K = 2;
	
	private double [] _notesErrs = new double[VoiceRecord.notes.length];
	private double [] _notesF = new double[VoiceRecord.notes.length];
	private int [] _polyphonyNotes = new int[VoiceRecord.notes.length];
	private int _poliphonyCount = 0;
	
	private WaveFormAnalize _waveFormAnalizer  = new WaveFormAnalize();
	
	/**
	 * Clear error array
	 */
	private void clearNoteErrors() {
		for (int i = 0, len = _notesErrs.length; i < len; i++) {
			_notesErrs[i] = -1;
			_notesF[i] = -1;
		}
	}

	public void init(double startF, double endF, int samplesPerSecond, int bitsPerS) {
		
		_startF = startF;
		_endF = endF;
		_samplesPerSecond = samplesPerSecond;
		_bitsPerS = bitsPerS;
		// Other combinations, such as 16 bit at exactly 30000 samples per second, keep the
		// previous _errorK.
		if (_bitsPerS == 16 && _samplesPerSecond < 30000) {
			_errorK = 0.8f;
		}
		else if (_bitsPerS == 8) {
			_errorK = 1;
		}
		else if (_samplesPerSecond > 30000) {
			_errorK = 0.68f;
		}

		// Create internal buffer of max (for minimal freq) size
		int maxWaveSize = getWaveLenInSamples(startF);
		// Sized for the lowest frequency: 22050 / 78 = 282 samples. setRangeToSearch never resizes
		// it, so computeErr clamps longer periods to this length.
		_waveArray = new short[maxWaveSize];
	}
	
	/** getLongestWailLen
	 * 
	 * @return Samples needed to detect main freq
	 */
	public int getNeededFrameLen() {
		
		// Two longest periods plus one sample, for example 282 * 2 + 1 = 565. computeErr needs a
		// template period followed by a period to compare it against.
		return getWaveLenInSamples(_startF) * 2 + 1;
	}
	
	/**
	 * Wail len in samples for the frequency
	 * 
	 * @param f frequency
	 * @return wave len
	 */
	private int getWaveLenInSamples(double f) {
		// Truncates: 22050 / 470 = 46.9 becomes 46 samples.
		return (int) (_samplesPerSecond / f);
	}

	/**
	 * Range of frequencies to search
	 * 
	 * @param startF start freq
	 * @param endF end freq
	 */
	public void setRangeToSearch(double startF, double endF) {
		_startF = startF;
		_endF = endF;
	}

	/**
	 * @return Error in error k units. 0 - means good matching.
	 */
	public double getPrevWaveFormErr() {
		return _waveFormAnalizer._prevWaveErr;
	}

	public void clearPrevWave() {
		_waveFormAnalizer.clearPrevWave();
	}
	
	/**
	 * Find main frequency. Bigger data contains more accurate result
	 * 
	 * @param data full PCM 16 bit data, 1 channel.
	 * @param offset offset inside data buffer for start computing
	 * @param size size of data, usually - 2 * period longer of a wave
	 * @param firstEvent if this is first event, do not compare with average error
	 * @return
	 *  0 - if error is too big
	 *  otherwise detected frequency
	 *  
	 */
	public double findMainFrequency(short [] data, int offset, int size, boolean firstEvent) {

		_data = data;
		// _size is an end index into data, not a length counted from offset.
		_size = size;
		
		if (_data == null)
			return 0;

		// Clear note errors array
		clearNoteErrors();
		
		double currentError = -1; 
		double minError = -1;
		double avg = 0;
		int avgCount = 0;
		double validF = 0;
		double f = _startF;
		int noteIndex = VoiceRecord.getNoteIndex(f);
		double currentNoteF = VoiceRecord.notes[noteIndex];
		double nextNoteF = VoiceRecord.notes[noteIndex + 1];
		double halfGapToNextNote = (nextNoteF - currentNoteF) / 2;
		// The boundary to the next note is the midpoint in Hz between the two note frequencies.
		double nextNoteBorderF =  currentNoteF + halfGapToNextNote;
		_offset = offset;
		_waveArraySize = 0;
		while (f < _endF) {
			
			currentError = computeErr(f);
			
			// Check that we measure error in new note region
			if (f > nextNoteBorderF) {
				noteIndex++;
				currentNoteF = VoiceRecord.notes[noteIndex];
				nextNoteF = VoiceRecord.notes[noteIndex + 1];
				halfGapToNextNote = (nextNoteF - currentNoteF) / 2;
				nextNoteBorderF =  currentNoteF + halfGapToNextNote;
				// The first frequency tried in a new note region seeds that note's best error.
				_notesErrs[noteIndex] = currentError;
				_notesF[noteIndex] = f;
			}
			// The starting note's region has no seed yet, so its first error is taken as it is.
			if (_notesErrs[noteIndex] < 0 || currentError < _notesErrs[noteIndex]) {
				_notesErrs[noteIndex] = currentError;
				_notesF[noteIndex] = f;
			}

			if (minError < 0 || currentError < minError) {
				minError = currentError;
				validF = f;
			}
			avg += currentError;
			avgCount++;
			
			// Next frequency comes from the next shorter wave length
			double oldF = f;
			// Each step tries a period one sample shorter than the last. For example, 282 samples
			// becomes 22050 / 281 = 78.47 Hz, so every integer period in the range is tested once.
			for (int i = 1; oldF == f; i++) {
				int len = _waveArraySize - i;
				f = (double) _samplesPerSecond / len;
			}
		}
		_error = minError;
		avg /= avgCount;
		// Without firstEvent, the best match must beat _errorK times the average error over the
		// whole sweep, otherwise 0 is returned.
		if (!firstEvent && _error > _errorK * avg)
			return 0; // No calably event

		int recomendedWaveLen = (int) (_samplesPerSecond / validF);
		_waveFormAnalizer.setWave(data, offset, recomendedWaveLen, validF);
		return validF * _waveFormAnalizer._fK; // Minimum error is not always corespondent to best match
	}

	/**
	 * Find polyphony
	 * 
	 * @param mainF Main Frequency
	 * @param soundData data to search other strings
	 * @param offset offset inside sound data buffer
	 * @return null or array of strings for 0 - main sting
	 */
	public double [] getPolyphony(double mainF, short [] soundData, int offset) {
		
		if (mainF <= 0)
			return null;
		
		int mainNote = VoiceRecord.getNoteIndex(mainF);
		if (mainNote < 0)
			return null;
		
		double mainStingError = _notesErrs[mainNote];
		
		_poliphonyCount = 0;
		
		// Calc error base line
		double avgError = 0;
		double avgCount = 0;
		int len = _notesErrs.length;
		boolean upOfNote = true;
		double exactNoteF = VoiceRecord.notes[mainNote];
		if (mainF < exactNoteF)
			upOfNote = false;
		for (int i = 0; i < len; i++) {
			double err = _notesErrs[i];
			if (err > 0) {
				avgError += err;
				avgCount++;
			}
		}
		if (avgCount <= 0)
			return null;
		// Only measured entries count here. Unmeasured ones are -1 and discarded ones become -1
		// later.
		avgError /= avgCount;
		
		double edgeError = avgError;
		avgError = 0;
		avgCount = 0;
		for (int i = 0; i < len; i++) {
			double err = _notesErrs[i];
			if (err > 0 && err < edgeError) {
				avgError += err;
				avgCount++;
			}
		}
		// With no entry below the first average, that average stays the base line.
		avgError = (avgCount > 0 ? avgError / avgCount : edgeError);
		
		// Entries below 85% of the second average count as candidates.
		edgeError = avgError * 0.85;
		
		double err;
		double prevErr;
		// The scan direction follows the side of the exact note that mainF lies on. Of two
		// adjacent candidates, the one with the larger error is discarded.
		if (upOfNote) {
			for (int i = 0; i < len - 1; i++) {
				err = _notesErrs[i];
				if (err > 0 && err < edgeError) {
					prevErr = _notesErrs[i + 1];
					if (prevErr > 0 &&  prevErr < edgeError) {
						// Pik range
						if (prevErr > err) {
							// Pik to decrease
							_notesErrs[i + 1] = -1; // Discard
						}
					}
				}
			}
		}
		else {
			for (int i = 1; i < len; i++) {
				err = _notesErrs[i];
				if (err > 0 && err < edgeError) {
					prevErr = _notesErrs[i - 1];
					if (prevErr > 0 &&  prevErr < edgeError) {
						// Pik range
						if (prevErr > err) {
							// Pik to decrease
							_notesErrs[i - 1] = -1; // Discard
						}
					}
				}
			}
		}
		
		_polyphonyNotes[0] = mainNote;
		_poliphonyCount = 1;
		
		// When the main error is at least 6 times lower than the average, the result collapses to
		// a single note.
		boolean oneNote = avgError / mainStingError >= 6; // Oberton
		int oneNoteIndex = mainNote; // do it if in one string
		for (int i = 1; i < len - 1; i++) {
			err = _notesErrs[i];
			if (err <= 0 || err >= edgeError)
				continue;
			
			if (oneNote) {
				// A candidate 17 indices below or 7 above moves the single reported note 12
				// indices down or up.
				if (i == mainNote - 17) {
					oneNoteIndex = mainNote - 12;
				}
				if (i == mainNote + 7) {
					oneNoteIndex = mainNote + 12;
				}
			}
			
			// Strict local minimum, so a neighbour set to -1 blocks this entry. i runs from 1 to
			// len - 2, which keeps both neighbours in bounds.
			if ( err < _notesErrs[i - 1] && err < _notesErrs[i + 1] && i != mainNote) { // Local minimums
				double f = _notesF[i];
				// First filter locally by time errors
				if (_waveFormAnalizer.isNoteIn(f)) {
					_polyphonyNotes[_poliphonyCount] = i;
					_poliphonyCount++;
				}
			}
		}
		
		if (oneNote) {
			_polyphonyNotes[0] = oneNoteIndex;
			_poliphonyCount = 1;
		}
		
		if (_poliphonyCount <= 0)
			return null;
		
		double [] fs = new double[_poliphonyCount];
		for (int i = 0; i < _poliphonyCount; i++) {
			fs[i] = _notesF[_polyphonyNotes[i]];
		}
		return fs;
	}

	
	// Compute error of mapping wave on sound data
	private double computeErr(double frequency) {

		// Update part of wave used for trying to find best match
		int recomendedWaveLen = (int) (_samplesPerSecond / frequency);
		if (recomendedWaveLen > _waveArray.length)
			recomendedWaveLen = _waveArray.length;
		// Frequencies only rise during a sweep, so periods shrink. The existing prefix is kept,
		// and samples are copied only when the period grows.
		if (_waveArraySize > recomendedWaveLen)
			_waveArraySize = recomendedWaveLen;
		for (int i = _waveArraySize; i < recomendedWaveLen; i++) {
			_waveArray[i] = _data[_offset + i];
		}
		_waveArraySize = recomendedWaveLen;
		double error = 0;

		// Find best average rate
		int availableBufferSize = _waveArraySize;
		// Clamps the compared period so it never reads at or past _size.
		if (_offset + _waveArraySize + availableBufferSize >= _size) {
			availableBufferSize = _size - (_waveArraySize + _offset);
		}
		double avrErrorOffset = 0;
		for (int i = 0, off = _offset + _waveArraySize; i < availableBufferSize; i++) {
			// The mean difference removes a DC offset between the two periods before the absolute
			// error is taken.
			avrErrorOffset += _data[off + i] - _waveArray[i];
		}
		avrErrorOffset /= availableBufferSize;

		// Compute error
		for (int i = 0; i < availableBufferSize; i++) {
			int errLen = (int) (_data[_offset + _waveArraySize + i] - _waveArray[i] - avrErrorOffset);
			if (errLen < 0)
				errLen = -errLen;
			error += errLen;
		}

		// The result is the mean absolute sample difference per compared sample.
		error /= availableBufferSize;
		return error; 

	}
	
	/**
	 * Get start search F
	 * 
	 * @return start range freq to search
	 */
	public double getStartF() {
		return _startF;
	}

	/**
	 * Get end search F
	 * 
	 * @return end range freq to search
	 */
	public double getEndF() {
		return _endF;
	}

}
