/*
 * Draws a round push button: drawBack paints a light ring slightly larger than the button, a disc
 * coloured by _state, then a dark outline scaled to the radius; drawFace then draws a small square
 * in state 2, otherwise the centred _text, both using the shared _tpaint and _rect.
 */
package com.velmevel.voicetomidi;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

//==========================================================
//
//
//            Zobrazi se kruh kam muzeme klepat
//
//


public class PushCircleBtn extends PushBtn
{
	protected Path _path = new Path();
	
	protected PushCircleBtn(int id)
	{
		super(id);
	}
	
	@Override
	protected void drawBack(Canvas canvas)
	{
		try
		{
			float oldw = _tpaint.getStrokeWidth();
			float cx = (_rect.left + _rect.right)/2;
			float cy = (_rect.top + _rect.bottom)/2;
			// Radius is half the shorter side, so a 200x120 rect gives 60.
			float radius = _rect.width();
			
			if (radius > _rect.height())
				radius = _rect.height();
			
			radius /= 2;
		
			_tpaint.setColor(0xffdddfde);
			
			canvas.drawCircle(cx, cy, radius*1.09f, _tpaint);
	    	
			if (_state == 2)
			{
				_tpaint.setColor(0xffb3172a);
				
				_tpaint.setStyle(Paint.Style.FILL_AND_STROKE);
			}
	    	else
	    	if (_state == 1)
	    	{
	    		_tpaint.setColor(0xffb3172a);
	    		
	    		_tpaint.setStyle(Paint.Style.FILL_AND_STROKE);
	    	}
	    	else
	    	{
	    		_tpaint.setColor(0xffbc5d1c);
	    		
	    		_tpaint.setStyle(Paint.Style.FILL_AND_STROKE);
	    	}
			
			canvas.drawCircle(cx, cy, radius, _tpaint);
	    	
			
			_tpaint.setStyle(Paint.Style.STROKE);

			// Outline width is radius/30 but at least 1, so radius 60 gives 2.
			float w = radius/30;
			
			if (w < 1)
				w = 1;
			
			_tpaint.setStrokeWidth(w);

			_tpaint.setColor(0xff210900);
	    	
	    	canvas.drawCircle(cx, cy, radius, _tpaint);
	    	
			// Restores the shared paint's stroke width for later drawing.
			_tpaint.setStrokeWidth(oldw);
		}
		catch(Throwable t)
		{
		}
	}

	
	@Override
	protected void drawFace(Canvas canvas)
	{
		try
		{
			_tpaint.setColor(0xffdddfde);
			_tpaint.setStyle(Paint.Style.FILL_AND_STROKE);

			int w = _rect.width();
			int h = _rect.height();
			
			// Square side is a quarter of the width, centred; 200x120 gives side 50 at offsets 75
			// and 35.
			int r = w/4;
			
			_textRect.left = _rect.left + (w-r)/2;
			_textRect.right = _textRect.left + r;

			_textRect.top = _rect.top + (h-r)/2;
			_textRect.bottom = _textRect.top + r;
			
			if (_state == 2)
			{
				canvas.drawRect(_textRect, _tpaint);
			}
			else
			{
				// Overwrites _textRect with the text bounds; only its width and height are used
				// below.
				_tpaint.getTextBounds(_text, 0, _text.length(), _textRect);
				
				int x = _rect.left + (_rect.width() - _textRect.width())/2;
				int y = _rect.bottom - (_rect.height() - _textRect.height())/2;
				
				canvas.drawText(_text, x, y, _tpaint);
	    	}
		}
		catch(Throwable t)
		{
		}
	}
	
}
