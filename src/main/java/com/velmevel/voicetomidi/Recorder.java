/*
 * Captures microphone audio into one large sample buffer on a background thread and analyses it
 * only after recording ends. startRecording picks the first AudioRecord format that initialises
 * and lets the listener build its analyzer for that format. It then starts capture and launches
 * RecThread, which copies each read into _recBuffer and reports the peak level. Stopping clears
 * _isRecording, waits for that thread, and walks the buffer frame by frame through the listener's
 * analizeRecord on the calling thread before releasing the AudioRecord. A full buffer triggers the
 * stop from the capture thread itself through signalStop.
 */
package com.velmevel.voicetomidi;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

public class Recorder
{
	private static final int BUFER_LEN_IN_MILISECONDS = 125;
	private static final int RECORDER_CHANNELS = AudioFormat.CHANNEL_CONFIGURATION_MONO;
	/**
	 * Static, so each run of createRecorder overwrites it, and it is then the rate all later code
	 * uses.
	 */
	protected static int RECORDER_SAMPLERATE = 22050;
	private static int RECORDER_AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;
	private AudioRecord _audioRecord = null;
	private int _bufferSize = 0;
	private int _analizeBufferSize = 0;
	/**
	 * Volatile because it is written by the stopping thread and read by the capture loop.
	 */
	private volatile boolean _isRecording = false;
	protected short _soundData[] = null;
	protected int _soundDataSize = 0;
	protected Object _analizeSinch = new Object();
	protected Object _analizeNotify = new Object();
	private boolean _analizing = false;
	private RecListener _listener = null;
	private short _recBuffer[] = null;
	private int _offsetInRecBuffer = 0;
	private RecThread _recThread = null;

	public interface RecListener
	{
		public void initAnalizer(int sampleRate, int bitsPerSample);
		public int analizeRecord(short[] soundData, int soundSize);
		public void setVolume(short volume);
		public int getAnalizeBufSize();
		public void signalStop();
	}


	public Recorder(RecListener listener)
	{
		_listener = listener;
	}


	protected void init()
	{
		try
		{
			_listener.initAnalizer(RECORDER_SAMPLERATE, (RECORDER_AUDIO_ENCODING == AudioFormat.ENCODING_PCM_8BIT ? 8 : 16) /*bitsPerSample*/);
		}
		catch(Throwable ex)
		{
		}
	}
	

	private void createRecBuffer()
	{
		// A buffer from an earlier session is only zeroed and keeps its first length, even if the
		// sample rate has changed since.
		if(_recBuffer != null)
			clearRecBuffer();
		else
		{
			int bufSize = 180;
			_offsetInRecBuffer = 0;
			while(_recBuffer == null)
			{
				try
				{
					// up to 3 minutes audio, shrinking by 20 seconds when memory is short
					_recBuffer = new short[bufSize  * RECORDER_SAMPLERATE];
			    	clearRecBuffer();
				}
				catch(Throwable ex)
				{
					_recBuffer = null;
				}
				bufSize -= 20;
			}
		}
	}

	private void clearRecBuffer()
	{
		if(_recBuffer == null)
			return ;
		int len = _recBuffer.length;
		for(int i=0; i<len; i++)
			_recBuffer[i] = 0;
	}

	private int getRecBufSize()
	{
		return RECORDER_SAMPLERATE * 120;// 120 sec
	}

	protected void recordData()
	{
		int readBytes = 0;
		short recBuff[] = new short[_bufferSize];
		byte recBuff8[] = new byte[_bufferSize];
		_analizeBufferSize = _listener.getAnalizeBufSize();
		if(_analizeBufferSize > _bufferSize)
			_analizeBufferSize = _bufferSize;
		int recBufSize = _recBuffer.length;
		while(_isRecording)
		{
			try
			{
				// 8 bit samples are unsigned around 128; they are read as bytes and centred on 0.
				if(RECORDER_AUDIO_ENCODING == AudioFormat.ENCODING_PCM_8BIT)
				{
					readBytes = _audioRecord.read(recBuff8, 0, _bufferSize);
					for(int i=0; i<readBytes; i++)
						recBuff[i] = (short)((recBuff8[i] & 0xFF) - 128);
				}
				else
					readBytes = _audioRecord.read(recBuff, 0, _bufferSize);
				if(readBytes > 0)
				{
					int sizeToCopy = readBytes;
					// Whatever would overflow the buffer is dropped, and the buffer-full check
					// below then ends the session.
					if(sizeToCopy > recBufSize - _offsetInRecBuffer)
						sizeToCopy = recBufSize - _offsetInRecBuffer;
					System.arraycopy(recBuff, 0, _recBuffer, _offsetInRecBuffer, sizeToCopy);
					_offsetInRecBuffer += sizeToCopy;
					// The peak is the largest absolute sample in the copied part of this read.
					short maxVolume = 0;
					for(int i=0; i<sizeToCopy; i++)
					{
						short volume = recBuff[i];
						if(volume < 0)
							volume = (short)-volume;
						if(volume > maxVolume)
							maxVolume = volume;
					}
					_listener.setVolume(maxVolume);
					if(_offsetInRecBuffer >= recBufSize)
					{
						signalStop();
						break;
					}
				}
			}
			catch(Throwable t)
			{
				t.printStackTrace();
			}
		}
	}
	
	protected void analizeData()
	{
		try
		{
			_analizeBufferSize = _listener.getAnalizeBufSize();
			_soundData = new short[_analizeBufferSize];
			int recBufSize = _recBuffer.length;
			int curOffset = 0;
			// Frames of _analizeBufferSize samples are taken from the start of the buffer; the
			// listener's return value sets the step, so frames may overlap. A tail shorter than
			// one frame is not analysed.
			while(curOffset + _analizeBufferSize <= _offsetInRecBuffer)
			{
				System.arraycopy(_recBuffer, curOffset, _soundData, 0, _analizeBufferSize);
				int readBytes = _listener.analizeRecord(_soundData, _analizeBufferSize);
				curOffset += readBytes;
			}
			// Resetting the offset lets the next session write from the start of the reused
			// buffer.
			_offsetInRecBuffer =  0;
		}
		catch(Throwable t)
		{
			t.printStackTrace();
		}
	}
	
	public void startRecording()
	{
		// The order matters: the format must be chosen before init, so the analyzer is built for
		// the same rate and depth, and capture must be running before the thread starts reading.
		createRecorder();
		init();
		_audioRecord.startRecording();
		_isRecording = true;
    	_recThread = new RecThread();
    	_recThread.start();
	}

	protected class RecThread extends Thread
	{
    	public RecThread()
    	{
    		super(new RecRunnable());
    	}
	}

	protected class RecRunnable implements Runnable
	{
    	public void run()
    	{
    		recordData();
    	}
	}
	
	private void createRecorder()
	{
		boolean initialised = false;
		int stage = 0;
    	Throwable ex = null;
    	while(!initialised)
    	{
	    	try
	    	{
	    		switch(stage)
	    		{
	    		case 0:
	    	    	RECORDER_SAMPLERATE = 44100;
	    	    	RECORDER_AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;
	    			break;
	    		case 1:
	    	    	RECORDER_SAMPLERATE = 22050;
	    	    	RECORDER_AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;
	    			break;
	    		case 2:
	    	    	RECORDER_SAMPLERATE = 44100;
	    	    	RECORDER_AUDIO_ENCODING = AudioFormat.ENCODING_PCM_8BIT;
	    			break;
	    		case 3:
	    	    	RECORDER_SAMPLERATE = 32000;
	    	    	RECORDER_AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;
	    			break;
	    		case 4:
	    	    	RECORDER_SAMPLERATE = 32000;
	    	    	RECORDER_AUDIO_ENCODING = AudioFormat.ENCODING_PCM_8BIT;
	    			break;
	    		case 5:
	    	    	RECORDER_SAMPLERATE = 22050;
	    	    	RECORDER_AUDIO_ENCODING = AudioFormat.ENCODING_PCM_8BIT;
	    			break;
	    		case 6:
	    	    	RECORDER_SAMPLERATE = 16000;
	    	    	RECORDER_AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;
	    			break;
	    		case 7:
	    	    	RECORDER_SAMPLERATE = 16000;
	    	    	RECORDER_AUDIO_ENCODING = AudioFormat.ENCODING_PCM_8BIT;
	    			break;
	    		case 8:
	    	    	RECORDER_SAMPLERATE = 11025;
	    	    	RECORDER_AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;
	    			break;
	    		case 9:
	    	    	RECORDER_SAMPLERATE = 11025;
	    	    	RECORDER_AUDIO_ENCODING = AudioFormat.ENCODING_PCM_8BIT;
	    			break;
	    		case 10:
	    	    	RECORDER_SAMPLERATE = 8000;
	    	    	RECORDER_AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;
	    			break;
	    		case 11:
	    	    	RECORDER_SAMPLERATE = 8000;
	    	    	RECORDER_AUDIO_ENCODING = AudioFormat.ENCODING_PCM_8BIT;
	    			break;
	    		default:
	    			return ;
	    		}
	    		// This is 125 ms of samples, e.g. 44100*125/1000 = 5512; when the platform minimum
	    		// is larger, twice that minimum is used instead.
	    		_bufferSize = RECORDER_SAMPLERATE * BUFER_LEN_IN_MILISECONDS / 1000;
	    		int minBufSize = AudioRecord.getMinBufferSize(RECORDER_SAMPLERATE, RECORDER_CHANNELS, RECORDER_AUDIO_ENCODING);
	    		if(_bufferSize < minBufSize)
	    		{
	    			_bufferSize = minBufSize * 2;
	    		}
	    		// The stage advances before the constructor runs, so a throwing or uninitialised
	    		// AudioRecord moves on to the next format. After all 12 formats fail, the method
	    		// returns without a recorder.
	    		stage += 1;
	    		_audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, RECORDER_SAMPLERATE, RECORDER_CHANNELS, RECORDER_AUDIO_ENCODING, _bufferSize);
	    		if(_audioRecord.getState() == AudioRecord.STATE_INITIALIZED)
	    		{
					createRecBuffer();
	    			return ;
	    		}
	    		_audioRecord.release();
	    	}
	    	catch(Throwable ex1)
	    	{
	    		ex = ex1;
	    	}
    	}
	}
	
	/**
	 * The flag is cleared first so the recording loop exits, and the recording thread is waited
	 * for unless it is the caller. Analysis then runs on the caller's thread.
	 */
	private void stopRecording()
	{
		if(_audioRecord != null)
		{
			_isRecording = false;
			try
			{
				if(_recThread != Thread.currentThread())
					_recThread.join();
			}
			catch(Throwable ex)
			{
			}
			analizeData();
			_analizing = false;
			_audioRecord.stop();
	        _audioRecord.release();
	        _audioRecord = null;
	    }
	}
	
	
	public void stop()
	{
		stopRecording();
		System.gc();
	}

	public void signalStop()
	{
		_listener.signalStop();
		// When the session has already been stopped through the listener, _audioRecord is null
		// here and this second stop does nothing.
		stop();
	}
}
