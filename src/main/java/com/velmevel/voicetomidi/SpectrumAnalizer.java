/*
 * Splits incoming samples into frames of the length the Autocorrelation object needs, measures
 * each frame's positive peak and reports one pitch result per frame to the listener. Peak volumes
 * drive a small state machine: a peak over three times the previous one starts a note, and a peak
 * below the noise floor or under the sustain threshold ends it. Each start or end resets the
 * search range and the stored detections. Detected frequencies pass an error-jump filter and are
 * then sent as a main frequency or, in polyphonic mode, as a polyphony array. Timestamps are
 * milliseconds taken from _frameCounter, which analize advances by its return value, so calls must
 * follow stream order.
 */
package com.velmevel.voicetomidi;

public class SpectrumAnalizer { 
  /**
   * Receives a frequency of 0.0 with volume 0 whenever a frame is silent, too quiet or starts a
   * new note.
   */
  public interface MainFrequencyListener {
      public void setMainFrequency( double f, long time, int note_volume, double err );
      public void setPoliphony( double[] f, long time, int note_volume );
  }  
  //Constants
  public  int FRAME_LENGHT   = 32;
  /**
   * Divisor for the sustain gate: a frame counts as sounding while its peak is at least
   * m_maxVolume / _v_indicator; the constructor raises it to 18 below 16 bits.
   */
  private int VOLUME_INDICATOR = 15;
  /**
   * Frames whose peak is below _absoluteMaxVolume / 70 are silence; with an absolute peak of 28000
   * that floor is 400.
   */
  private int NOISE_LEVEL_K  = 70;
  /**
   * Keeps the field-initialised 15 until the next reset copies VOLUME_INDICATOR, then setSustain
   * scales it by pitch.
   */
  private double _v_indicator = VOLUME_INDICATOR;
  private int F300 = 25;
  private int F18K = 1512;
  private int F3K  = 1512;
  private int F1K  = 1000;
  private int F2K  = 1000;
  private double CEPSTRAL_K = 0.0006725;
  private static final int ENLARGE_F_DESCRETE = 4;
  private static final double PI_2 = 3.1416*2;
  /**
   * Loudest frame peak since init, used only for the noise floor.
   */
  private int _absoluteMaxVolume = 0;
  //Main fields
  private short[] _data     = null;
  private int     _size     = 0;
  //variables for computation
  private long[]    m_pFrame         = null;
  private int    m_frameSize      = 0;
  private int    m_frequencySize  = 0;
  private double[][] m_pCosMatrix = null;
  private int    m_CosI = 0, m_CosK = 0, _lastCachedCosK = 0;    
  private long[]    m_pF             = null;
  private double[]    m_pFM          = null;
  private boolean   m_bPick;
  private int      m_SamplesPerSecond = 22050;
  private int      m_BitsPerSample    = 8;    
  /**
   * Peak of the current note, the reference for the sustain gate.
   */
  private short       m_maxVolume        = 0;
  private double[]    _cachedParametersI = null;
  private MainFrequencyListener _listener = null;
  //
  private Autocorrelation _ac = new Autocorrelation();  
  /**
   * Error of the previous detection; 0.0 means no reference, which disables the error-jump filter.
   */
  private double _oldAcErr = 0.0;
  /**
   * Default search range in Hz restored on every reset of the autocorrelation.
   */
  private double _acFStart = 78.0;
  private double _acFEnd   = 550.0;
  private       int    _acCount = 0;
  /**
   * Holds the first eight detections of a note; _acCount is the fill level.
   */
  private double[] _acFStore = new double[8];
  private int      _oldMaxV = 0;
  /**
   * True while no note is active; only the onset test can clear it.
   */
  private boolean _volumeIsOut = true;
  /**
   * Marks the first detection after a reset; it is passed to findMainFrequency and exempts that
   * detection from the error filter.
   */
  private boolean _firstEvent  = true;
  private int    _framesAbove300 = 0;
  private int    _framesAbove200 = 0;
  private boolean _rangeAdjusted = false;
  private int    _hitcounter  = 0;
  //
  private boolean _silanceWasHitted = false;    
  private long _frameCounter = 0; //count of samples already processed
                                  //as stream
  //Constructor
  public SpectrumAnalizer( int sample_rate, int bitsPerSample,
                           MainFrequencyListener listener) {
      m_SamplesPerSecond = sample_rate;
      m_BitsPerSample    = bitsPerSample;
      if( m_BitsPerSample < 16 ) {
          VOLUME_INDICATOR = 18;
      }
      _listener = listener;
      // Field initialisers have already run here, so init can hand the autocorrelation the final
      // sample rate and bit depth.
      init();
  } 
  /**
   * Runs whole frames from the start of data up to size and returns the sample count used to
   * advance the stream position for timestamps.
   */
  public int analize( short[] data, int size ) {
      _data = data;
      _size = size;
      int framesanalized = autocorrelation();
      _frameCounter += framesanalized; 
      return framesanalized;
  }
  /**
   * Multiplying before dividing keeps integer precision: 11025 samples at 22050 Hz gives 500 ms.
   */
  private long getTimeByFrameCount( long count ) {
      return (1000 * count)/m_SamplesPerSecond;
  }
  private int autocorrelation( ) {
      int current_offset = 0;
      boolean frequencyFound = false;
      int framesAnalized = 0;
      int frameStep = _ac.getNeededFrameLen();
      short vol;
      // Only complete frames are analysed; a trailing partial frame is left unprocessed.
      while (current_offset + frameStep <= _size) {
          int frame_end = current_offset+frameStep;
          if (frame_end > _size) {
            frame_end = _size;
          }
          // Only positive samples raise the peak, so a frame with no positive sample has peak 0.
          short maxVolume = 0;
          for (int i= current_offset;i<frame_end;i++) {
            vol = _data[i];
            if (maxVolume < vol) {
              maxVolume = vol;   
            } 
          }       
          // Onset needs a nonzero previous peak and a jump above three times it: 1000 then 3500
          // starts a note, 1000 then 2900 does not.
          if ( _volumeIsOut && _oldMaxV > 0 && maxVolume > _oldMaxV*3) {
              _volumeIsOut = false;
              m_maxVolume = maxVolume;
              _v_indicator = VOLUME_INDICATOR;
              _ac.setRangeToSearch( _acFStart, _acFEnd );
              _acCount = 0;
              _framesAbove200 = 0;
              _framesAbove300 = 0;
              _rangeAdjusted  = false;
              _hitcounter = 0;
              //adjust absolute volume after a long period of silance
              //(loss of track of vol)
              if( _silanceWasHitted &&
                   _absoluteMaxVolume > 28000 &&
                   maxVolume > _absoluteMaxVolume / NOISE_LEVEL_K &&
                   m_maxVolume < _absoluteMaxVolume / 5) {
                  _absoluteMaxVolume = 28000;
                  _silanceWasHitted = false;
              }
          }               
          // Both the note peak and the absolute peak only grow here; resets elsewhere lower
          // m_maxVolume.
          if (maxVolume>m_maxVolume) {
              if( maxVolume > _absoluteMaxVolume ) {
                  _absoluteMaxVolume = maxVolume;
              }
              m_maxVolume = maxVolume;
          }
          //silence below noise level
          if( maxVolume < _absoluteMaxVolume / NOISE_LEVEL_K ) {
              _listener.setMainFrequency( 0.0, getTimeByFrameCount(current_offset+_frameCounter), 0, 0.0 );
              _ac.clearPrevWave();
              _oldAcErr = 0.0;
              _ac.setRangeToSearch( _acFStart, _acFEnd );
              _acCount = 0;
              _framesAbove200 = 0;
              _framesAbove300 = 0;
              _rangeAdjusted  = false;
              _volumeIsOut    = true;
              _firstEvent     = true;
              _v_indicator    = VOLUME_INDICATOR;
              _silanceWasHitted = true;            
          }
          //find F in frame
          if( !_volumeIsOut && maxVolume != 0 &&
              maxVolume >= m_maxVolume / _v_indicator ) {   
              //
              //restart algorithm when volume jumps
              if( maxVolume > _oldMaxV * 2.8 ) {
                  _listener.setMainFrequency( 0.0, getTimeByFrameCount(current_offset+_frameCounter), 0, 0.0 );
                  _ac.clearPrevWave();
                  // A jump over 2.8 times the previous peak, such as 1000 to 3000, is treated as a
                  // new note, so the peak reference restarts from this frame.
                  m_maxVolume = maxVolume;
                  //
                  _ac.setRangeToSearch( _acFStart, _acFEnd );
                  _acCount = 0;
                  _oldAcErr = 0.0;
                  _framesAbove200 = 0;
                  _framesAbove300 = 0;
                  _firstEvent = true;
                  _rangeAdjusted  = false;
                  _hitcounter = 0;
                  //
              }
              //
              //find main wave
              double f = _ac.findMainFrequency( _data, current_offset,
                                                _size, _firstEvent );
              //Reset the search range when nothing is found for too long
              final int HITCOUNT_ADJUST = 12;
              // Counts detections since the last range reset; the reset below fires only after
              // more than 12 attempts, on a failed one while the range is flagged adjusted.
              _hitcounter++;
              if( f == 0.0 && _rangeAdjusted &&
                  _hitcounter > HITCOUNT_ADJUST ) {
                  _ac.setRangeToSearch( _acFStart, _acFEnd );
                  _acCount = 0;
                  _oldAcErr = 0.0;
                  _framesAbove200 = 0;
                  _framesAbove300 = 0;
                  _rangeAdjusted  = false;
                  _hitcounter = 0;
              }
              //Filter oversides
              if( 0.0 != _oldAcErr ) {
                  // Polyphonic mode tolerates an error up to 2.8 times the previous one, mono only
                  // 1.8 times: with a previous error of 0.1, mono rejects 0.19.
                  if( VoiceRecord.POLYPHONIC ) {
                       if( !_firstEvent && _ac._error > 2.8 * _oldAcErr ) {
                          f = 0.0;
                       }
                  }
                  else if( !_firstEvent && _ac._error > 1.8 * _oldAcErr ) {                      
                      f = 0.0;
                  }
              }
              // Stored even when f was rejected, so the next frame is compared with this frame's
              // error.
              _oldAcErr = _ac._error;
              _firstEvent = false;
              if( f != 0.0 ) {
                  if( VoiceRecord.POLYPHONIC ) {
                      _listener.setPoliphony( _ac.getPolyphony( f, _data, current_offset ),
                                              getTimeByFrameCount(current_offset+_frameCounter), maxVolume );
                  }
                  else {
                      _listener.setMainFrequency( f, getTimeByFrameCount(current_offset+_frameCounter), maxVolume, _ac.getPrevWaveFormErr() );
                  }
                  frequencyFound = true;
                  // Only the first eight detections are stored; frames above 200 and 300 Hz are
                  // counted for the first seven.
                  if( _acCount < _acFStore.length ) {
                      _acFStore[_acCount] = f;
                      _acCount++;
                      if( _acCount >= _acFStore.length ) {
                          setSustain( f );
                      }
                      else {
                          if( f >= 200.0 ) {
                              _framesAbove200++;
                          }
                          if( f >= 300.0 ) {
                              _framesAbove300++;
                          }
                          setSustain( f );
                      }                      
                  }                  
              }
          }
          else {
              // Quiet or note-less frame: report silence and reset the search so the next onset
              // starts fresh.
              _listener.setMainFrequency( 0.0, getTimeByFrameCount(current_offset+_frameCounter), 0, 0.0 );
              _ac.clearPrevWave();
              _oldAcErr = 0.0;
              _ac.setRangeToSearch( _acFStart, _acFEnd );
              _acCount = 0;
              _volumeIsOut = true;
              _firstEvent  = true;
              _framesAbove200 = 0;
              _framesAbove300 = 0;
              _rangeAdjusted  = false;              
          }
          current_offset += frameStep;
          framesAnalized += frameStep;
          // Saved so the next frame's onset and jump tests compare against this peak.
          _oldMaxV = maxVolume;
      }
      //No frequency found: report a fixed number of processed samples
      if( !frequencyFound ) {
          // This value goes back to analize and is added to _frameCounter, so later timestamps
          // advance by 200 samples.
          framesAnalized = 200;
      }      
      return framesAnalized;
  }
  /**
   * Higher pitches get a larger divisor and thus a lower sustain threshold: at 220 Hz it becomes
   * 15 * 1.8 = 27, so a 9000 note peak stays sounding down to 333.
   */
  private void setSustain( double f ) {
      if( f < 100 ) {
          _v_indicator = VOLUME_INDICATOR;
      }
      else if( f < 130.0 ) {
          _v_indicator = VOLUME_INDICATOR * 1.1;
      }
      else if( f < 160.0 ) {
          _v_indicator = VOLUME_INDICATOR * 1.4;
      }
      else if( f < 200.0 ) {
          _v_indicator = VOLUME_INDICATOR * 1.55;
      }
      else if( f < 250.0 ) {
          _v_indicator = VOLUME_INDICATOR * 1.8;
      }
      else if( f < 350.0 ) {
          _v_indicator = VOLUME_INDICATOR * 1.9;
      }
      else {
          _v_indicator = VOLUME_INDICATOR * 2.05;
      }
  }
  //
  private double getACMostProbableF() {        
      // Averages the eight stored frequencies, then picks four entries one after another, zeroing
      // each picked slot in _acFStore so later passes skip it, and returns the mean of the four
      // picks; the store is altered by the call.
      int i = 0;
      int len = _acFStore.length;
      double avg = 0.0;
      for( i=0; i < len; i++ ) {
          avg += _acFStore[i];
      }
      avg /= len;
      //Track 4 smallest error freq
      double[] smallErrF = { 0, 0.0, 0.0, 0.0 };
      int findex = 0;
      for( int x=0; x < smallErrF.length; x++ ) {
          for( i=0; i<len; i++ ) {
              if( _acFStore[i] != 0 ) {
                  double err = _acFStore[i] - avg;
                  if( err < 0.0 ) {
                      err = -err;//abs
                  }
                  if( smallErrF[x] == 0 ) {
                      findex = i;
                      smallErrF[x] = _acFStore[i];
                  }
                  else if( err < smallErrF[x] ) {
                      findex = i;
                      smallErrF[x] = _acFStore[i];
                  }
              }
          }
          _acFStore[findex] = 0.0;
      }
      avg = 0.0;
      len = smallErrF.length;
      for( i=0; i < len; i++ ) {
          avg += smallErrF[i];
      }
      avg /= len;
      return avg;
  }
  /**
   * Refines an integer frequency estimate by following successive waveform peaks and troughs;
   * estimates below 80 are returned unchanged. At 22050 Hz, fDCT 200 gives a 110-sample period,
   * 208 Hz gives 106, so peaks are searched within 4 samples of one period on.
   */
  private double getFineF( int fDCT, int dataOffset ) {
      double f = 0.0;
      if( fDCT < 80 ) {
          f = fDCT;
      }
      else {
          //Get period
          double period = 1.0/fDCT;
          int periodSamples = (int)(m_SamplesPerSecond * period);
          double periodShort    = 1.0/(fDCT + 8.0);
          int    periodSamplesShort = (int)(m_SamplesPerSecond * periodShort);
          int    periodOffset = periodSamples - periodSamplesShort;
          if( periodOffset < 2 ) {
              periodOffset = 2;
          }
          int maxPos       = 0;
          int minPos       = 0;
          int averageMaxOffset = 0;
          int averageMinOffset = 0;
          int offset       = 0;
          int maxCount     = 0;
          while(  dataOffset + offset + periodSamples + periodOffset < _size ) {
              int oldMaxPos   = maxPos;
              maxPos          = 0;
              int max = Short.MIN_VALUE;//dynamic range
              // The first peak is searched over a whole period; later ones only within
              // periodOffset of one period past the previous peak.
              if( maxCount == 0 ) {
                  for( int i = 0; i < periodSamples; i++ ) {
                      int vol = _data[dataOffset + offset + i];
                      if( vol >= max ) {
                          max   = vol;
                          maxPos = offset + i;                         
                      }
                  }    
              }
              else {
                  for(int i = periodSamples - periodOffset;
                      i < periodSamples + periodOffset; i++ ) {
                      int vol = _data[dataOffset + offset + i];
                      if( vol >= max ) {
                          max   = vol;
                          maxPos = offset + i;                         
                      }
                  }    
              }
              if( maxCount > 0 ) {                  
                  averageMaxOffset += maxPos - oldMaxPos;
              }
              offset = maxPos;
              maxCount++;
          }
          final int MINIMUM_MAX_COUNT = 1;
          if( maxCount < MINIMUM_MAX_COUNT ) {
              return 0.0;
          }
          // Mean distance between consecutive peaks in samples; peaks every 110 samples give 22050
          // / 110, about 200.5 Hz.
          double f1 = ( double )averageMaxOffset / (maxCount-1);
          f = m_SamplesPerSecond / f1;//get freq according to found periods
          //////////////////////////////////////////////////////////////////
          //Do the same in minimum
          int minCount = 0;
          offset       = 0;
          while(  dataOffset + offset + periodSamples + periodOffset < _size ) {
              int oldMinPos   = minPos;
              minPos          = 0;
              int min = Short.MAX_VALUE;//dynamic range
              if( minCount == 0 ) {
                  for( int i = 0; i < periodSamples; i++ ) {
                      int vol = _data[dataOffset + offset + i];
                      if( vol <= min ) {
                          min   = vol;
                          minPos = offset + i;                         
                      }
                  }    
              }
              else {
                  for(int i = periodSamples - periodOffset;
                      i < periodSamples + periodOffset; i++ ) {
                      int vol = _data[dataOffset + offset + i];
                      if( vol <= min ) {
                          min   = vol;
                          minPos = offset + i;                         
                      }
                  }    
              }
              if( minCount > 0 ) {                  
                  averageMinOffset += minPos - oldMinPos;
              }
              offset = minPos;
              minCount++;
          }
          final int MINIMUM_MIN_COUNT = 1;
          // The trough pass is averaged in only when it found more than one trough.
          if( minCount > MINIMUM_MIN_COUNT ) {
              double fMin = ( double )averageMinOffset / (minCount-1);
              fMin = m_SamplesPerSecond / fMin;//get freq according to found periods
              f = (f + fMin) / 2.0;
          }
      }
      return f;
  }
  /**
   * Length in samples of each step analize takes through the buffer.
   */
  public int getFrameLen( ) {
      return _ac.getNeededFrameLen();
  }
  /**
   * Clears volume history and the sample counter, so timestamps restart at 0.
   */
  protected void init( ) { 
      //Reset absolute volume
      _absoluteMaxVolume = 0;
      _oldMaxV       = 0;
      m_maxVolume    = 0;
      _framesAbove200 = 0;
      _framesAbove300 = 0;
      _rangeAdjusted  = false;
      _frameCounter   = 0;
      //
      _ac.init( _acFStart, _acFEnd, m_SamplesPerSecond, m_BitsPerSample );
  }
  public void restart( ) { 
      init( );
  }
  /**
   * Counts samples in m_pFrame whose magnitude exceeds maxValue / 30, from iFirstPick up to 20 *
   * iFirstPick, jumping iFirstPick / 3 after each hit: iFirstPick 30 scans to 600 in steps of 10
   * after hits.
   */
  private int getNumPicks( long maxValue, int iFirstPick ) {
    //Get max value / number of points to calculate number of picks
    long PickLimit = maxValue / 30;
    long step = iFirstPick / 3;
    long range = iFirstPick * 20;
    int i = iFirstPick;
    int result = 0;
    do {
      long value = m_pFrame[ i ] > 0 ? m_pFrame[ i ] : -m_pFrame[ i ];
      //Calculate number of picks
      if( value > PickLimit ) {
        result += 1;
        i += step;
      }
      else
        i += 1;
    } while( i < range );
    return result;
  }
}
