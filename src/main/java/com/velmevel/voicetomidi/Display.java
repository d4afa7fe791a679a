package com.velmevel.voicetomidi;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.text.TextPaint;

/**
 * InTune Display. Draw dynamic vector graphic in canvas.
 *
 */
public class Display {

	private double _noteFrequency = 0;
	
	/**
	 * Width of a half tone in Hz at the note. Cents are scaled linearly from it.
	 */
	private double _halfToneIterval = 0;
	
	private double _measuredF = 0;
	/**
	 * 0 means nothing drawn yet. If the needle eases to exactly 0, the next reading jumps straight
	 * to its target.
	 */
	private double _lastDrawnFCents = 0;
	
	private String _note = "";
	
	private Rect _rect = new Rect();
	
	// Reusable items to avoid GC
	private RectF _tmpRect = new RectF();
	private Rect _textRect = new Rect();
	private Paint _paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private TextPaint _tpaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
	
	private float _cx = 0;
	private float _cy = 0;
	private float _r = 0;
	

	/**
	 * Constructor.
	 */
	protected Display() {

		super();
		
		// Init Paint
		_paint.setColor(0xEEEDEEDE);
	}

	/** Set note and tone cent interval
	 * 
	 * @param noteF note frequency
	 */
	protected void setNote(final double noteF, final double halfToneOffset, final String note) {
		
		_noteFrequency = noteF;
		_halfToneIterval = halfToneOffset;
		_note = note;
	}
	
	/**
	 * Set bounds.
	 *
	 * @param rect Bounds.
	 */
	protected void setBounds(final Rect rect) {

		_rect.set(rect);

		// _r is half the width times √2. At the ±45° scale ends (±50 cents), the x offset is
		// _r·sin45°, which is the half width. For example, width 400 gives _r 282.8 and ends at
		// ±200 px. width()/2 is integer division.
		_r = _rect.width() / 2;
		_r *= 1.4142f; // 2PI/8 - 45 degree
		_cx = (_rect.left + _rect.right) / 2;
		// The pivot sits 0.12·_r below the bottom edge, so only the upper arc is inside the
		// bounds.
		_cy = _rect.bottom + (_r * 0.12f);		
	}

	/**
	 * Draw.
	 *
	 * @param canvas Canvas.
	 */
	public void draw(final Canvas canvas) {
	
		try {
			final int state = canvas.save();

			// The clip keeps the arcs and lines inside _rect. restoreToCount undoes the clip.
			canvas.clipRect(_rect, Region.Op.INTERSECT);

			drawBackground(canvas);

			drawScale(canvas);
			
			drawArrow(canvas);
			
			canvas.restoreToCount(state);
		} catch (Throwable e) {
		}
	}

	/**
	 * Draw background.
	 *
	 * @param canvas Canvas.
	 */
	protected void drawBackground(final Canvas canvas) {
		_paint.setColor(0xFF202020);
		_paint.setStyle(Paint.Style.FILL_AND_STROKE);
		canvas.drawRect(_rect, _paint);
	}

	/** Draw Arrow
	 * 
	 * @param canvas canvas to draw on
	 */
	protected void drawArrow(final Canvas canvas) {
		
		// 0 means no signal. The needle turns grey and stays at the last drawn position.
		if (0 == _measuredF) { // Off
			_paint.setColor(0xFF909090);
		}
		else {
			_paint.setColor(0xFFFAFAFA);
		}
		_paint.setStyle(Paint.Style.STROKE);
		_paint.setStrokeWidth(getStrokeWidth() * 0.8f);

		float px1 = _cx;
		float py1 = _cy - _r;
		final double cent = getNoteOffsetInCents();
		
		float px1A = getPointX(px1, py1, cent);
		float py1A = getPointY(px1, py1, cent);
		canvas.drawLine(_cx, _cy, px1A, py1A, _paint);
	}
	
	/**
	 * @return stroke width
	 */
	protected float getStrokeWidth() {
		// Stroke width is 1/70 of the height.
		return (float)_rect.height() / 70;
	}
	
	/** Draw a scale
	 * 
	 * @param canvas draw on
	 */
	protected void drawScale(final Canvas canvas) {
		
		_tpaint.setColor(0xFF909090);

		// As lines
		_paint.setColor(0xFFDEDEDE);
		_paint.setStyle(Paint.Style.STROKE);
		_paint.setStrokeWidth(getStrokeWidth());
		
		float px1 = _cx;
		float py1 = _cy - _r;		
		
		float px2 = _cx;
		float py2 = _cy - _r * 0.85f;
		
		// Zero line
		_paint.setColor(0xFF7CD7FF);
		canvas.drawLine(px1, py1, px2, py2, _paint);
		_paint.setColor(0xFFDEDEDE);
		
		// Other lines
		float px1A;
		float py1A;
		float px2A;
		float py2A = 0;
		// Long marks every 10 cents, from 0.85·_r to _r.
		for (int i = 10; i <= 50; i+=10) {
			px1A = getPointX(px1, py1, i);
			py1A = getPointY(px1, py1, i);
			px2A = getPointX(px2, py2, i);
			py2A = getPointY(px2, py2, i);
			canvas.drawLine(px1A, py1A, px2A, py2A, _paint);
		}
		// The y of the +50 mark's inner end. It is symmetric with -50 and is used as the baseline
		// for both labels.
		float bottomScaleY = py2A;
		for (int i = -10; i >= -50; i-=10) {
			px1A = getPointX(px1, py1, i);
			py1A = getPointY(px1, py1, i);
			px2A = getPointX(px2, py2, i);
			py2A = getPointY(px2, py2, i);
			canvas.drawLine(px1A, py1A, px2A, py2A, _paint);
		}
		
		// Less length mark
		py1 = _cy - _r * 0.9f;
		_paint.setStrokeWidth(1);
		for (int i = 2; i <= 50; i+=2) {
			if (i % 10 == 0)
				continue;
			px1A = getPointX(px1, py1, i);
			py1A = getPointY(px1, py1, i);
			px2A = getPointX(px2, py2, i);
			py2A = getPointY(px2, py2, i);
			canvas.drawLine(px1A, py1A, px2A, py2A, _paint);
		}
		for (int i = -2; i >= -50; i-=2) {
			if (i % 10 == 0)
				continue;
			px1A = getPointX(px1, py1, i);
			py1A = getPointY(px1, py1, i);
			px2A = getPointX(px2, py2, i);
			py2A = getPointY(px2, py2, i);
			canvas.drawLine(px1A, py1A, px2A, py2A, _paint);
		}
		
		// Low scale
		final float ovalR = _r * 0.85f;
		_tmpRect.top = py2;
		_tmpRect.bottom = _cy + ovalR;
		_tmpRect.left = _cx - ovalR;
		_tmpRect.right = _cx + ovalR;
		// Android angles run clockwise from 3 o'clock, so 225 to 315 degrees is the arc around the
		// top, matching ±45°.
		canvas.drawArc(_tmpRect, 225, 90, false, _paint);
	
		// Bottom nums and labels
		float x;
		float y;
		_tpaint.setTextSize((float)(_r * 0.06));
		final float lineSpacing = _tpaint.getFontSpacing();
		final float leftRightOffsetFromBorder = (float)(_r * 0.02);
		final String cents = "cent";
		
		x = _rect.left + leftRightOffsetFromBorder;
		y = bottomScaleY + lineSpacing;
		canvas.drawText(cents, x, y, _tpaint);
		y += lineSpacing;
		canvas.drawText("-50", x, y, _tpaint);
		
		_tpaint.getTextBounds(cents, 0, cents.length(), _textRect);
		x = _rect.right - leftRightOffsetFromBorder - _textRect.width();
		y = bottomScaleY + lineSpacing;
		canvas.drawText(cents, x, y, _tpaint);
		final String pos50 = "+50";
		_tpaint.getTextBounds(pos50, 0, pos50.length(), _textRect);
		x = _rect.right - leftRightOffsetFromBorder - _textRect.width();
		y += lineSpacing;
		canvas.drawText(pos50, x, y, _tpaint);
	}
	
	/** Return end arrow x position knowing start position and error
	 * 
	 * @param zeroPointX start pos X
	 * @param zeroPointY start pos Y
	 * @param percent rotation, 200 is a half circle
	 * @return x position of arror's end
	 */
	protected float getPointX(final float zeroPointX, final float zeroPointY, final double percent) {
		
		// 200 units equal π, so 50 cents is 45°. This rotates the point about (_cx, _cy). With y
		// pointing down, positive values turn clockwise, to the right.
		final double alpha = Math.PI * percent / 200;
		final double x = Math.cos(alpha) * (zeroPointX - _cx) 
				- Math.sin(alpha) * (zeroPointY - _cy) 
				+ _cx;
		return (float)x;
	}
	
	/**
	 * Return end arror Y position
	 * 
	 * @see #getPointX(float, float, double)
	 * 
	 * @param zeroPointX
	 * @param zeroPointY
	 * @param percent
	 * @return y position of arror end
	 */
	protected float getPointY(final float zeroPointX, final float zeroPointY, final double percent) {
		
		final double alpha = Math.PI * percent / 200;
		final double y = Math.sin(alpha) * (zeroPointX - _cx) 
				+ Math.cos(alpha) * (zeroPointY - _cy) 
				+ _cy;
		return (float)y;		
	}
	
	/** Return frequency for drawing. Could be measured or just last computed
	 * 
	 * @return Frequency to display
	 */
	protected double getFToDraw() {
		return _measuredF;		
	}
	
	/** Return F offset in cents (1/100 of half tone), related to reference note freq;
	 * 
	 * 1200 Cents = Octave
	 * 100 cents = A half tone
	 * 
	 * @return error in cents
	 */
	protected double getNoteOffsetInCents() {
		final double f = getFToDraw();
		if (f == 0) // Use last drawn
			return _lastDrawnFCents;
		double dif = f - _noteFrequency;
		if (dif < 0)
			dif = -dif;
		// With no half-tone width set, the needle pins at -50.
		if (_halfToneIterval <= 0)
			return -50;
		
		// Compute position
		final double modF = 100.0 * dif / _halfToneIterval;
		double modFCents;
		if (modF > 50) {
			modFCents = 50;
		}
		else {
			modFCents = modF;
		}
		if (f < _noteFrequency)
			modFCents = -modFCents;
		
		// Use sticky power to avoid jumps
		if (_lastDrawnFCents == 0) { // No drawn so far
			_lastDrawnFCents = modFCents;
		}
		else { // Use some rotation force to rotate to new position, (until close to limit)
			double l = modFCents - _lastDrawnFCents;
			if (l < 0)
				l = -l;
			// Step = 0.2 + 0.032 × distance, halved within ±10 cents. A distance of 50 moves 1.8
			// per draw (0.9 near the centre), and the step never overshoots the target.
			double h = 0.2 + 3.2 * l / 100.0; // 0.2 min deflection
			if (_lastDrawnFCents > -10 && _lastDrawnFCents < 10)
				h /= 2;
			if (modFCents > _lastDrawnFCents) {
				_lastDrawnFCents += h;
				if (_lastDrawnFCents > modFCents) {
					_lastDrawnFCents = modFCents;
				}
			}
			else if (modFCents < _lastDrawnFCents) {
				_lastDrawnFCents -= h;
				if (_lastDrawnFCents < modFCents) {
					_lastDrawnFCents = modFCents;
				}
			}
			// else no changes;
			
			return _lastDrawnFCents;
		}
		// Reached only on the first drawn reading.
		return modFCents;
	}	
	
	/** Set new measured frequency
	 * 
	 * @param f frequency to display
	 */
	public void setF(final double f) {
		_measuredF = f;
	}
	
}
