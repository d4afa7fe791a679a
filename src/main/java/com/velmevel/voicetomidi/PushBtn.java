package com.velmevel.voicetomidi;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.view.MotionEvent;

/**
 * Push button drawn on a view's canvas: a press shows it pressed, a release inside switches it
 * on or off and reports the click. Subclasses draw its back and face.
 */
public class PushBtn
{
	public interface ButtonListener
	{
		public void onClick(int btnID);
		public void playClick(int btnID);
		public void redraw();
	}

	protected static final int STATE_OFF = 0;
	protected static final int STATE_PRESSED = 1;
	protected static final int STATE_ON = 2;

	protected int _id = 0;
	protected TextPaint _tpaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
	protected Rect _rect = new Rect();
	protected Rect _textRect = new Rect();
	protected int _state = STATE_OFF;
	protected String _text = "";
	protected ButtonListener _listener = null;

	/**
	 * The state to go back to when a press ends outside the button or is cancelled.
	 */
	private int _stateBeforePress = STATE_OFF;
	private boolean _pressed = false;

	protected PushBtn(int id)
	{
		_id = id;
	}

	public void setText(String text)
	{
		_text = text;
	}

	public void setListener(ButtonListener listener)
	{
		_listener = listener;
	}

	public void setBounds(Rect r)
	{
		_rect.set(r);
	}

	public void draw(Canvas canvas)
	{
		drawBack(canvas);
		drawFace(canvas);
	}

	protected void drawBack(Canvas canvas)
	{
	}

	protected void drawFace(Canvas canvas)
	{
	}

	/**
	 * Turns the button off without a click, e.g. when recording stops by itself.
	 */
	public void switchOff()
	{
		_pressed = false;
		_state = STATE_OFF;
		redraw();
	}

	/**
	 * Returns true when the button takes the event: a press inside it, and every later event of
	 * that press.
	 */
	public boolean handleTouchEvent(MotionEvent event, int pointerIndex)
	{
		int x = (int)event.getX(pointerIndex);
		int y = (int)event.getY(pointerIndex);
		boolean inside = _rect.contains(x, y);
		switch(event.getActionMasked())
		{
		case MotionEvent.ACTION_DOWN:
			if(!inside)
				return false;
			_pressed = true;
			_stateBeforePress = _state;
			_state = STATE_PRESSED;
			if(_listener != null)
				_listener.playClick(_id);
			break;
		case MotionEvent.ACTION_MOVE:
			if(!_pressed)
				return false;
			_state = (inside ? STATE_PRESSED : _stateBeforePress);
			break;
		case MotionEvent.ACTION_UP:
			if(!_pressed)
				return false;
			_pressed = false;
			if(inside)
			{
				_state = (_stateBeforePress == STATE_ON ? STATE_OFF : STATE_ON);
				if(_listener != null)
					_listener.onClick(_id);
			}
			else
				_state = _stateBeforePress;
			break;
		case MotionEvent.ACTION_CANCEL:
			if(!_pressed)
				return false;
			_pressed = false;
			_state = _stateBeforePress;
			break;
		default:
			return _pressed;
		}
		redraw();
		return true;
	}

	protected void redraw()
	{
		if(_listener != null)
			_listener.redraw();
	}
}
