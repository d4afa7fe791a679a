/*
 * Custom view that draws the recording screen and runs a recording session: a background, a
 * mirrored volume meter, a BPM label, a round record button and a bottom menu. init must run
 * before anything else, because it builds the Recorder. The Recorder's callbacks set the meter
 * level and pass audio frames to a SpectrumAnalizer, and the frequencies it reports back here are
 * stored in _voiceRec. Layout is recomputed on every size change, the record button starts and
 * stops a session, and stopping hands _voiceRec to the activity for MIDI export before clearing
 * it. Menu taps flip the static VoiceRecord flags.
 */
package com.velmevel.voicetomidi;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.lang.ref.WeakReference;
import java.text.NumberFormat;

public class RecView extends View implements Recorder.RecListener, SpectrumAnalizer.MainFrequencyListener,
		PushBtn.ButtonListener, Menu.MenuListener
{
	/**
	 * Held weakly so the view does not keep the activity alive; activity() returns null once it is
	 * gone, and every caller checks for that.
	 */
	protected WeakReference<VoiceToMidi> _activity = null;

	protected Rect _drawRect = new Rect();
	protected Rect _notesRect = new Rect();
	protected Paint _paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	protected Paint _tpaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

	/**
	 * Updated on each analyzer callback whenever initDisplayNote allows it.
	 */
	protected double _displayF = 0;

	private Recorder _recorder = null;
	private SpectrumAnalizer _analizer = null;
	protected Rect _tmpRect = new Rect();
	protected int _oldNote = -1;
	protected int _baseNote = 0;

	private static final int REC_BTN = 1;
	private static final int POLYPHONIC_BTN = REC_BTN + 1;

	protected VoiceRecord _voiceRec = new VoiceRecord();
	protected PushCircleBtn _recButton = new PushCircleBtn(REC_BTN);

	protected boolean _isRecording = false;
	private static int MAX_VOLUME = 32767;
	/**
	 * Square root of the last peak sample, so it runs from 0 to 181 and shares a scale with
	 * MAX_VOLUME.
	 */
	private int _volume = 0;
	private boolean _clip = false;

	/**
	 * Centre and size of the volume meter, all set by setRecBtnBounds; they stay 0 until the first
	 * layout.
	 */
	private int _vcx = 0;
	private int _vcy = 0;
	private int _vcHeight = 0;
	private int _vcWidth = 0;
	private int _vccolor = 0;

	protected Drawable _logo = null;
	protected int _logowidth = 0;
	protected int _logoheight = 0;

	protected Menu _menu = new Menu();

    public RecView(Context context) 
    {
        super(context);
    }

    public RecView(Context context, AttributeSet attrs) 
    {
        super(context, attrs);
    }
    
    public RecView(Context context, AttributeSet attrs, int defStyle) 
    {
    	super(context, attrs, defStyle);
    }

    
    public void init(VoiceToMidi activity)
    {
    	// Puts the meter ceiling on the same square-root scale that setVolume applies, so 32767
    	// becomes 181 on every init. This must stay in step with setVolume.
    	MAX_VOLUME = (int)Math.sqrt(Short.MAX_VALUE);
    	_tpaint.setColor(Color.WHITE);
    	_activity = new WeakReference<VoiceToMidi>(activity);
    	_recorder = new Recorder(this);
    	_recButton.setText("REC");
    	_recButton.setListener(this);
    	_menu.setListener(this);
    	_logo = activity.getResources().getDrawable(R.drawable.moon);
    	if(_logo != null)
    	{
    		_logowidth = _logo.getIntrinsicWidth();
    		_logoheight = _logo.getIntrinsicHeight();
    	}
    }
    
    
	public VoiceToMidi activity()
	{
		return (_activity == null ? null : _activity.get());
	}

    
    @Override
    protected void onDraw(Canvas canvas) 
    {
    	// Refreshed on every draw because the background fill and the BPM label position both read
    	// it.
    	this.getDrawingRect(_drawRect);
    	drawBackground(canvas);
    	drawFrequency(canvas);
    	_recButton.draw(canvas);
    	_menu.draw(canvas);
    }
    
    
    protected void drawBackground(Canvas canvas)
    {
    	_paint.setColor(0xFF252B3B);
    	_paint.setStyle(Paint.Style.FILL_AND_STROKE);
    	canvas.drawRect(_drawRect, _paint);
    }
    
    
	protected void drawVolume(Canvas canvas)
	{
		_tpaint.setTextSize(_vcHeight / 3);
		String text = "volume";
		_tpaint.setColor(0xFF7E9AAC);
		_tpaint.getTextBounds(text, 0, text.length(), _tmpRect);

		int x = (_vcx) - (_tmpRect.width() / 2);
		int y = (_vcy) - _vcHeight/2 - (_tmpRect.height() * 5 / 4);
		canvas.drawText(text, x, y, _tpaint);
		canvas.drawLine(_vcx, _vcy - _vcHeight/2, _vcx, _vcy + _vcHeight/2, _tpaint);
		if(_isRecording)
		{
			// Up to vcw bars are drawn on each side of the centre line. Example: a peak of 16384
			// gives _volume 128 and volW 128*20/181 = 14 bars, while a full-scale 32767 gives 181
			// and all 20 bars.
			int vcw = 20;
			int dw = _vcWidth / 40;
			int lineW = dw * 3 / 4;
			// This works out to a third of _vcHeight, so each bar spans 2/3 of the meter height,
			// centred on _vcy.
			int lineH = (_vcHeight /2 * 2/ 3);
			int dly = _vcy - lineH;
			int dy = lineH * 2;
			int volW = _volume * vcw / MAX_VOLUME;

			// With silence, only the label and the centre line are drawn.
			if(volW == 0)
				return ;
			// bars below this index use the normal color
			int vw = 17;
			_paint.setStyle(Paint.Style.FILL_AND_STROKE);
			for(int vi=0; vi<volW; vi++)
			{
				if(vi < vw)
				{
					_paint.setColor(0xFF7E9AAC);
				}
				else
				{
					// Only the outermost bar can turn red, and only when setVolume saw the exact
					// maximum sample value.
					if(vi == volW - 1)
					{
						if(!_clip)
							_paint.setColor(0xFFF3B848);
						else
							_paint.setColor(0xFFB3172A);
					}
					else
						_paint.setColor(0xFFF3B848);
				}

				// Each bar is mirrored around _vcx at a step of _vcWidth/40, so 20 bars per side
				// fill the meter width.
				int x1 = _vcx - (vi+1)*dw;
				int x2 = x1 + lineW;
				_tmpRect.set(x1, dly, x2, dly + dy);
				canvas.drawRect(_tmpRect, _paint);

				x1 = _vcx + (vi+1)*dw;
				x2 = x1 - lineW;
				_tmpRect.set(x2, dly, x1, dly + dy);
				canvas.drawRect(_tmpRect, _paint);
			}
		}
	}

    protected void drawFrequency(Canvas canvas)
    {
    	drawVolume(canvas);
    	_tpaint.setTextSize(_vcHeight / 3);
    	int descent = (int)_tpaint.descent();
    	int x = _drawRect.left;
    	int y = _drawRect.bottom - descent;
    	int textSize = (int)_tpaint.getFontSpacing();
    	x += textSize;
    	y -= textSize;

    	// The BPM label sits one font spacing below _notesRect and is right-aligned to the view
    	// edge. NumberFormat uses the default locale with at most one fraction digit, so 96.5
    	// shows as "96.5" and 120.0 shows as "120".
    	y = _notesRect.bottom + textSize;
    	NumberFormat nf = NumberFormat.getInstance();
    	nf.setMaximumFractionDigits(1);
    	x = _drawRect.right;
    	String text = nf.format(_voiceRec._bpm) ;
    	_tpaint.setColor(0xFF7E9AAC);
    	text += " BPM";
    	_tpaint.getTextBounds(text, 0, text.length(), _tmpRect);
    	x -= _tmpRect.width();
    	canvas.drawText(text, x, y, _tpaint);
    }
    
    
	public boolean onTouchEvent(MotionEvent event) 
	{
		// The record button gets the event first, then the menu; the first one that handles it
		// consumes it.
		if(_recButton.handleTouchEvent(event, 0))
			return true;
		if(_menu.handleTouchEvent(event))
			return true;
	    return super.onTouchEvent(event);
	}
    
    
	protected void setRecBtnBounds()
	{
		try
		{
			this.getDrawingRect(_drawRect);
			int width = _drawRect.width();
			int height = _drawRect.height();
			// Everything is sized from the shorter side. Example: a 1080x1920 view gives bwidth
			// 270, menuHeight 120 and dx 90, so the meter is 135 high and 900 wide, and the
			// button's bottom edge sits 210 above the view bottom.
			int cwidth = (width > height ? height : width);
			int bwidth = (cwidth * 2/ 8);
			int menuHeight = cwidth / 9;
			int dx = bwidth / 3;
			

			_vcHeight = bwidth / 2;
			_vcWidth = (width - dx - dx);
			_vcx = _drawRect.left + (_drawRect.width() / 2);
			_vcy = _drawRect.top + dx + dx + (_vcHeight / 2);
			
			int x = _drawRect.left + (_drawRect.width() - bwidth)/2;
			int y  = _drawRect.bottom - (bwidth + dx + menuHeight);
			_tmpRect.set(x, y, x + bwidth, y + bwidth);
			_recButton.setBounds(_tmpRect);
			

			x = _drawRect.left;
			y = _drawRect.bottom - menuHeight;
			_tmpRect.set(x, y, _drawRect.right, _drawRect.bottom);
			// The menu strip fills the bottom menuHeight pixels; with menuHeight 120, the font is
			// 40 and the item spacing is 60.
			float fsize = menuHeight  / 3.0f;
			int dw = menuHeight  / 2;
			_menu.init(activity(), dw, dw, fsize, 0xFFDDDFDE, 0xFF949086);
			_menu.setBounds(_tmpRect);
			
			// The menu is re-initialised on every resize, so its piano/guitar and polyphonic marks
			// are restored from the static flags.
			if(!VoiceRecord.GUITAR)
			{
				_menu.setItemSelected(Menu.MENU_GUITAR, false);
				_menu.setItemSelected(Menu.MENU_PIANO, true);
			}
			else
			{
				_menu.setItemSelected(Menu.MENU_GUITAR, true);
				_menu.setItemSelected(Menu.MENU_PIANO, false);
			}
			_menu.setItemSelected(Menu.MENU_POLYPHONY, VoiceRecord.POLYPHONIC);
			// This may run off the UI thread, so a redraw is posted rather than invalidate being
			// called.
			postInvalidate();
		}
		catch(Throwable ex)
		{
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) 
	{
		super.onSizeChanged(w, h, oldw, oldh);
		setRecBtnBounds();
	}
    
    
    /**
     * Volume updates arrive on the recording thread, so invalidate is sent to the UI thread
     * through runOnUiThread; nothing happens once the activity is gone.
     */
    public void postRedrawUI()
    {
    	Activity activity = activity();
    	if(activity != null)
    	{
    		try
    		{
	    		activity.runOnUiThread(new Runnable()
	    		{
					public void run() 
					{
				    	invalidate();
					}
	    		});
    		}
    		catch(Throwable ex)
    		{
    		}
    	}
    }
    
	/**
	 * Called from Recorder.init after a working capture format has been chosen, so the analyzer
	 * matches that sample rate and bit depth.
	 */
	public void initAnalizer(int sampleRate, int bitsPerSample)
	{
		_analizer = new SpectrumAnalizer(sampleRate, bitsPerSample, this);
		System.gc();
	}
	
	/**
	 * Returns how many samples the caller should move forward. When no analyzer exists or it
	 * throws, soundSize comes back unchanged, so Recorder skips a whole frame.
	 */
	public int analizeRecord(short[] soundData, int soundSize)
	{
		try
		{
			if(_analizer != null)
				soundSize = _analizer.analize(soundData, soundSize);
		}
		catch(Throwable ex)
		{
		}
		return soundSize;
	}
    
	public void setMainFrequency(double frequency, long dt, int volume, double prevWaveErr)
	{
		if(initDisplayNote(frequency))
			_displayF = frequency;
		// A volume of 0 marks silence and closes the running event in _voiceRec instead of adding
		// one.
		if(volume == 0)
		{
			_voiceRec.signalStopped(dt);
		}
		else
		{
			_voiceRec.addEvent(frequency, dt, volume, prevWaveErr);
		}
	}
	

	public void setPoliphony(double[] frequencies, long dt, int volume)
	{
		double mf = 0;
		// Only the first frequency drives the display value; a null array displays 0.
		if(frequencies != null)
			mf = frequencies[0];
		if(initDisplayNote(mf))
			_displayF = mf;
		if(volume == 0)
		{
			_voiceRec.signalStopped(dt);
		}
		else
		{
			_voiceRec.addPolyphonicEvent(frequencies, dt, volume);
		}
	}

	public void setVolume(short volume)
	{
		_clip = false;
		if(volume == Short.MAX_VALUE)
			_clip = true;
		_volume = (int)Math.sqrt(volume);
		postRedrawUI();
	}

	public int getAnalizeBufSize()
	{
		// _analizer must already exist, so initAnalizer has to run before this is called. Three
		// extra samples are added to the analyzer's frame length.
		return _analizer.getFrameLen() + 3;
	}

    private String getNote(double frequence)
    {
    	int noteindex = VoiceRecord.getNoteIndex(frequence);
    	return getNoteByIndex(noteindex);
    }

    private String getNoteByIndex(int noteindex)
    {
        String note = "";
        // Index 0 maps to C, so 69 gives 9 and returns "A". A negative index leaves a negative
        // remainder, matches no case and returns "".
        int n = noteindex % 12;
        switch (n) 
        {
            case 0: note = "C"; break;
            case 1: note = "C#"; break;
            case 2: note = "D"; break;
            case 3: note = "D#"; break;
            case 4: note = "E"; break;
            case 5: note = "F"; break;
            case 6: note = "F#"; break;
            case 7: note = "G"; break;
            case 8: note = "G#"; break;
            case 9: note = "A"; break;
            case 10: note = "A#"; break;
            case 11: note = "B"; break;
        }
        return note;
    }
	
    
    /**
     * Hook that decides whether _displayF follows the new frequency; here it always does.
     */
    protected boolean initDisplayNote(double frequency)
    {
    	return true;
    }

    public void startRec()
    {
    	// Guards against a second start while a session is running.
    	if(_isRecording)
    		return ;
    	try
    	{
    		_isRecording = true;
    		System.gc();
    		VoiceToMidi activity = activity();
    		if(activity != null)
    		{
    			activity.screenON();
    		}
    		_voiceRec.start();
    		_recorder.startRecording();
    	}
    	catch(Throwable ex)
    	{
    		// Recording could not start, e.g. no microphone opened: the button and the screen go back.
    		_isRecording = false;
    		_recButton.switchOff();
    		VoiceToMidi activity = activity();
    		if(activity != null)
    		{
    			activity.screenOff();
    			activity.msg("Recording could not be started");
    		}
    	}
    }
    
    
    protected void stopRec(boolean analize)
    {
		// The meter is emptied even when no session is running.
		_volume = 0;
    	if(!_isRecording)
    		return ;
    	try
    	{
    		_isRecording = false;
    		// Recorder.stop runs the whole analysis on this thread and feeds _voiceRec through the
    		// frequency callbacks, so _voiceRec must only be stopped, exported and cleared after
    		// it returns.
    		_recorder.stop();
    		_voiceRec.stop();
    		VoiceToMidi activity = activity();
    		if(activity != null)
    		{
    			activity.exportToMIDI(_voiceRec, analize);
    			activity.screenOff();
    		}
    		_voiceRec.clear();
    		postInvalidate();
    	}
    	catch(Throwable ex)
    	{
    	}
    }
    
    
	public void onClick(int btnID)
	{
    	if(btnID == REC_BTN)
    	{
    		if(_isRecording)
    		{
    			stopRec(true);
    		}
    		else
    		{
    			startRec();
    		}
    	}
    	else if(btnID == POLYPHONIC_BTN)
    	{
    		if(VoiceRecord.POLYPHONIC)
    			VoiceRecord.POLYPHONIC = false;
    		else
    			VoiceRecord.POLYPHONIC = true;
    	}
	}

    
	public void playClick(int btnID)
	{
	}
	
	public void redraw()
	{
		postInvalidate();
	}
	
	/**
	 * Reached on the recording thread when the buffer fills. The stop that follows reaches
	 * Recorder.stopRecording, which skips joining because the caller is that same thread.
	 */
	public void signalStop()
	{
		// auto stop recording because the recording buffer is full
		_recButton.switchOff();
		stopRec(true);
	}
	
	public void doredraw()
	{
		postInvalidate();
	}
	
	public void onMenuItemClick(int id) 
	{
		// Polyphony is a toggle, while piano and guitar below are exclusive: selecting one always
		// clears the other.
		if(id == Menu.MENU_POLYPHONY)
		{
    		if(VoiceRecord.POLYPHONIC)
    		{
    			VoiceRecord.POLYPHONIC = false;
				_menu.setItemSelected(Menu.MENU_POLYPHONY, false);
    		}
    		else
    		{
    			VoiceRecord.POLYPHONIC = true;
				_menu.setItemSelected(Menu.MENU_POLYPHONY, true);
    		}
			postInvalidate();
		}
		else if(id == Menu.MENU_PIANO)
		{
    		VoiceRecord.GUITAR = false;
			_menu.setItemSelected(Menu.MENU_GUITAR, false);
			_menu.setItemSelected(Menu.MENU_PIANO, true);
			postInvalidate();
		}
		else if(id == Menu.MENU_GUITAR)
		{
    		VoiceRecord.GUITAR = true;
			_menu.setItemSelected(Menu.MENU_GUITAR, true);
			_menu.setItemSelected(Menu.MENU_PIANO, false);
			postInvalidate();
		}
	}
}
