/*
 * Record of one recognised note: pitch, volume, start and end times, missed events, previous error
 * and cent offset.
 */
package com.velmevel.voicetomidi;

class VoiceRecNote {
  public int  _note = 0;
  public int  _volume = 0;
  public long _startTime = 0;
  public long _endTime  = 0;
  public int  _eventsMissed = 0;
  public double _prevErr= 0.0;
  public int    _centOffset = 0;
  //
  public void shiftTime( long time ) {
    _startTime -= time;  
    _endTime   -= time;  
  }
};
