/*
 * Draws the twelve note names in a horizontal strip clipped to a rectangle, with the selected name
 * centred and the rest laid out in chromatic order to its right and left. setBounds and setNote
 * store the state that draw reads. The selected name is drawn at 90 percent of the height when
 * active, with a dark shadow offset right under a light blue copy. Otherwise every name is grey at
 * 70 percent.
 */
package com.velmevel.voicetomidi;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Region;
import android.text.TextPaint;

public class Notes {
	protected final static int ACTIVE_COLOR = 0xFF000000;
	protected final static int COLOR = 0xFF858484;
	
	protected Rect _rect = new Rect();
	
	protected Rect _tmprect = new Rect();
	
	protected String[] _notes = { "C", "C#", "D", "D#","E","F","F#","G","G#","A","A#","B" };
	
	protected int _note = 0;
	protected boolean _active = false;
	
	protected TextPaint _tpaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
	
	public void setBounds (Rect bounds) {
		if (bounds!=null) {
			_rect.set(bounds);
		}
	}
	
	/**
	 * Needs an exact match with a sharp spelling; null or unknown names keep the previous index.
	 */
	public void setNote (String note) {
		if (note!=null) {
			for (int i=0; i<_notes.length; i++) {
				if (note.compareTo(_notes[i])==0) {
					_note = i;
					break;
				}
			}
		}
	}
	
	public void setActive (boolean active) {
		_active = active;
	}
	
	public void draw (Canvas canvas) {
		try {
			int res = canvas.save();
			canvas.clipRect(_rect, Region.Op.INTERSECT);
			int h = _rect.height();
			int w = _rect.width();
			// For a height of 100, names are 90 or 70 pixels, space is 30 and the shadow offset is
			// 6.
			float notesize = (float)h*9/10;
			float anotesize = (float)h*7/10;
			_tpaint.setTextSize(notesize);
			int space = (int)(notesize/3);
			// The baseline sits above the bottom by the descent plus half the unused height.
			int tb = (int)(_tpaint.descent() + (float)((h-notesize)/2));
			int up = (int)(notesize/15);
			if (up<=0) {
				up = 1;
			}
			String note = _notes[_note];
			if (!_active) {
				_tpaint.setTextSize(anotesize);
				_tpaint.setColor(COLOR);
			} else {
				_tpaint.setColor(ACTIVE_COLOR);
			}
			_tpaint.getTextBounds(note, 0, note.length(), _tmprect);
			int nw = _tmprect.width();
			int x = _rect.left + w/2;
			int y = _rect.bottom - tb;
			int left = x - nw/2;
			int activeLeft = left;
			if (_active) {
				canvas.drawText(note, left+up, y, _tpaint);
				_tpaint.setColor(0xFF7CD7FF);
				canvas.drawText(note, left, y, _tpaint);
				_tpaint.setTextSize(anotesize);
				_tpaint.setColor(COLOR);
			} else {
				canvas.drawText(note, left, y, _tpaint);	
			}
			// Names after the selected one start right of it; names before it are placed leftwards
			// from its left edge.
			left = left+nw+space;
			for (int i=_note+1; i<_notes.length; i++ ) {
				note = _notes[i];
				_tpaint.getTextBounds(note, 0, note.length(), _tmprect);
				nw = _tmprect.width();
				canvas.drawText(note, left, y, _tpaint);
				left = left+nw+space;
			}
			left = activeLeft;
			for (int i=_note-1; i>=0; i-- ) {
				note = _notes[i];
				_tpaint.getTextBounds(note, 0, note.length(), _tmprect);
				nw = _tmprect.width();
				left = left-(nw+space);
				canvas.drawText(note, left, y, _tpaint);
			}
			canvas.restoreToCount(res);
		} catch (Throwable t) {}
	}
	
}
