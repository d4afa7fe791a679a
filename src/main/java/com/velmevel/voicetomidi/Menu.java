/*
 * Draws a horizontal menu bar on a Canvas and turns touches on it into item clicks. There are
 * three text items and a stretchable spacer between the second and third, which pushes the last
 * item toward the right edge. init measures each item's width, and setBounds stretches the spacer
 * to fill the leftover width. draw and hit both walk the items left to right and add up their
 * widths, so a touch maps to the same item that was drawn there. handleTouchEvent follows one
 * press from down to up and tells the MenuListener about a click only when the press is released
 * on the item it started on.
 */
package com.velmevel.voicetomidi;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.view.MotionEvent;

public class Menu {

    public static final int MENU_NONE = -1;
    /**
     * These ids are what onMenuItemClick receives and what setItemSelected matches; MENU_NONE
     * means no item and is also the spacer's id.
     */
    public static final int MENU_PIANO = 201;
    public static final int MENU_GUITAR = 202;
    public static final int MENU_POLYPHONY = 203;
    
    public interface MenuListener {
    	public void onMenuItemClick(int resId);
    	public void doredraw();
    }
	
    /**
     * Pixels a press may drift on either axis before it stops counting as a click.
     */
    protected int  _scrollDelta = 20;
    protected int  _oldX = 0;
    protected int  _oldY = 0;
    protected boolean _isSelected = false;
	
	private Rect _bounds = new Rect();
	private Rect _tmpRct = new Rect();
	private TextPaint _paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
	private boolean _bHitted = false;
	private float	_textSize = 10;
	private int 	_offset = 0;
	private int     _textColor = 0xFF3B3B43; // dark gray
	private int     _activeTextColor = _textColor;
	private MenuListener _listener = null;
	private float _scale = 1F;
	
	private int _hitItem = MENU_NONE;
	
	static class MenuItem {
		public int _id = -1;
		public String _text = null;
		public int    _width = 0;
		public boolean _isSpace = false;
		public boolean _selected = false;
	}
	
	/**
	 * The slot order is the on-screen order, because draw and hit both walk the array by index;
	 * null slots are skipped.
	 */
	private MenuItem[] _items = new MenuItem[4];
	/**
	 * Points at the spacer item so that setItemsBounds can resize it whenever the bounds change.
	 */
	private MenuItem _midSpace = null;
	private int _rightOffset = 0;
	private int _imageWidth = 0;
	private int _imageHeight = 0;
	
	/**
	 * Converts points (1/72 inch) to pixels at 160 dpi, then scales the result; for example, 9 pt
	 * gives 9*160/72 = 20, times _scale.
	 */
	public float pointToPx(float point) {
		float result = 0F;
     // DIP stands for device independent pixel and it is one pixel at 160 dpi.
		result  = ((point * 160  / 72));
		result*= _scale;
        return result;
    }
	
	/**
	 * Must run before draw, because loadItems creates the items here; _offset is extra width added
	 * to every item, and half of it is drawn as left padding before the text.
	 */
	public void init(Context context, int offset, int rightOffset, float textSize, int textColor, int activeTextColor) {
		try {
			_rightOffset = rightOffset;
			_offset = offset;
			_textSize = textSize;
			_textColor = textColor;
			_activeTextColor = activeTextColor;
			_paint.setTextSize(_textSize);
			_paint.setTypeface(Typeface.MONOSPACE);
			loadItems(context);
		} catch (Throwable th) {
			th.printStackTrace();
		}
	}
	
	public void setListener(MenuListener l) {
		_listener = l;
	}
	
	/**
	 * Copies the rectangle rather than keeping the caller's object, then resizes the spacer to the
	 * new width.
	 */
	public void setBounds(Rect r) {	
		_bounds.set(r);
		setItemsBounds();
	}
	
	public void draw(Canvas canvas) {
		    _paint.setColor(0xFF202020); // background color
		    _tmpRct.set(_bounds);
		    canvas.drawRect(_tmpRct, _paint);
		    
		    _paint.setColor(0xFF5E5E5E); // gray color - top line
		    canvas.drawLine(_bounds.left, _bounds.top, _bounds.right, _bounds.top, _paint);
		    
		    // Items that overflow the bar are cut off at its edges; the clip stays on the canvas
		    // after this method returns.
		    canvas.clipRect(_tmpRct, Region.Op.INTERSECT);
		    
		    int ix = _bounds.left;
			int iy = _bounds.top;
			
			_paint.setColor(_textColor);
			
			int th = _bounds.height();
			int max = _items.length;
			
			for (int c = 0; c < max; c ++) {
				MenuItem item = _items[c];
				if (item != null) {
					if (!item._isSpace) {
						// Fills the pressed item's background across its full width; the top and
						// bottom still come from the copy of the bar bounds made above.
						if (item._id == this._hitItem) {
							_tmpRct.left = ix;
							_tmpRct.right = ix + item._width;
							_paint.setColor(0xFF3B3B43); // pressed item background
							canvas.drawRect(_tmpRct, _paint);
						}
						
						if (item._text != null) {

							if (item._selected) {
								_paint.setColor(0xFFB3172A); // red color
							} else {
								_paint.setColor(0xFF5E5E5E); // gray color
							}
							// draw text here
							int offsetHalf = _offset / 2;
							// vertically center the text in the menu bar
							int yVal = iy + th - (int)((th - _textSize) / 2);
							// With a bar height th of 40 and a _textSize of 10, yVal is iy + 40 -
							// 15 = iy + 25, and it is used as the text baseline.
							canvas.drawText(item._text, ix + offsetHalf, yVal, _paint);
						}
						
					}
					
					// The spacer is not drawn, but it still moves x forward, so the item after it
					// starts further to the right.
					ix+= item._width;

				}
			}
	}
	
	/**
	 * The bounds test includes the edges; x falls in the first item whose cumulative right edge
	 * exceeds it. With widths 50, 60, spacer 200 and 80 starting at 0, x = 120 passes 50 and 110,
	 * then lands in the spacer and returns MENU_NONE.
	 */
	protected int hit(int xval, int yval) {
		int result = MENU_NONE;
		if (xval >= _bounds.left && xval <= _bounds.right && yval >= _bounds.top && yval <= _bounds.bottom) {
			int ix = _bounds.left;
			
			int max = _items.length;
			
			for (int c = 0; c < max; c ++) {
				MenuItem item = _items[c];
				if (item != null) {
					ix+= item._width;
					if (xval < ix) {
						if (!item._isSpace) {
							result = item._id;
						}
						break;
					}
				}
			}
		}
		return result;
	}

	public boolean handleTouchEvent(MotionEvent event) {
		try {
			boolean result = false;
	        int action = event.getActionMasked();
	        int xval = (int)event.getX();
	        int yval = (int)event.getY();
	        
	        switch (action) {
	            // Every new press clears the previous state, and only a press inside the bar
	            // starts tracking.
	            case  MotionEvent.ACTION_DOWN: {
	                this._isSelected = false;
	                _hitItem = MENU_NONE;
	                
	                if (_bounds.contains(xval, yval)) {
	                	this._isSelected = true;
				        _oldX = xval;
				        _oldY = yval;
				        
				        _hitItem = hit(_oldX, _oldY);
				        
				        if (this._listener != null) {
				        	this._listener.doredraw();
				        }
					    
	                }
	            } break;
	            // Drifting more than _scrollDelta (for example 25 px against 20) cancels the
	            // click, but _isSelected stays true, so the rest of the gesture is still consumed.
	            case MotionEvent.ACTION_MOVE: {
	                if (this._isSelected) {
	                	int delta = xval - _oldX;
					    if (delta < 0) {
					        delta = -delta;
					    }
					    if (delta > this._scrollDelta) {
					        _hitItem = MENU_NONE;
					    }
					    delta = yval - _oldY;
					    if (delta < 0) {
					        delta = -delta;
					    }
					    if (delta > this._scrollDelta) {
					    	_hitItem = MENU_NONE;
					    }
				    }
	            } break;
	            // _isSelected is not cleared here; the next ACTION_DOWN resets it.
	            case MotionEvent.ACTION_UP:  {
	            	//{ touch up }
				    if (this._isSelected) {	
				        if (_hitItem >= 0) { 
				            if (_bounds.contains(xval, yval)) {
				            	    // Hit-tests the release point, so a release on another item
				            	    // stops the click.
				            	    int hitItem = hit(xval, yval);
				            	    if (_hitItem == hitItem) {
						            	if (this._listener != null) {
							            	this._listener.onMenuItemClick(_hitItem);
							            }
				            	    }
				                }
				            }
	            	   _hitItem = MENU_NONE;
	            	   
	                   if (this._listener != null) {
	                	    this._listener.doredraw();
	                   }
	                   result = true;
	            }
	            }
	            break;
	            case  MotionEvent.ACTION_CANCEL: {
					if (this._isSelected) {
					   this._isSelected = false;
	                   _hitItem = MENU_NONE;
                       
	                   if (this._listener != null) {
		                	this._listener.doredraw();
		                }
	                   result = true;
					}
	            } break;
	        }
	        
	        // A gesture that began inside the bar is reported as handled, so the caller can stop
	        // passing it on; presses outside the bar return false.
	        if (!result) {
            	result = this._isSelected;
            }
	        
	        return result;
		} catch (Throwable th) {
			// Any failure while handling an event is reported as consumed.
			return true;
		}
	}

	public int getBottom() {
		return _bounds == null ? -1 : _bounds.bottom;
    }

	public int getHeight() {
		return _bounds == null ? 0 : _bounds.height();
    }

	/**
	 * Changes only the first item with a matching id; an unknown id has no effect, and draw shows
	 * selected items in red.
	 */
	public void setItemSelected(int id, boolean selected) {
		int max = _items.length;
		
		for (int c = 0; c < max; c ++) {
			MenuItem item = _items[c];
			if (item != null) {
				if (item._id == id) {
					item._selected = selected;
					break;
				}
			}
		}
	}

	/**
	 * Each item's width is its measured text width plus _offset; for example, 40 px of text with
	 * an offset of 20 gives 60. The spacer starts at width 0 until setItemsBounds sizes it.
	 */
	private void loadItems(Context context) {
		try {
			Resources resources =  context.getResources();
			int w = 0;
			if (resources != null) {
				MenuItem item = new MenuItem();
				item._text = "Piano";
				item._isSpace = false;
				
				_paint.setTextSize(_textSize);
				_paint.getTextBounds(item._text, 0, item._text.length(), _tmpRct);
				w = _tmpRct.width();
				
				w += _offset;
				item._width = w;
				item._id = MENU_PIANO;
				_items[0] = item;
				
				item = new MenuItem();
				item._text = "Guitar";
				item._isSpace = false;
				_paint.setTextSize(_textSize);
				_paint.getTextBounds(item._text, 0, item._text.length(), _tmpRct);
				w = _tmpRct.width();
				
				w += _offset;
				item._width = w;
				item._id = MENU_GUITAR;
				_items[1] = item;
				
				item = new MenuItem();
				item._text = "";
				item._isSpace = true;
				
				w = 0;
				item._width = w;
				item._id = MENU_NONE;
				_items[2] = item;
				_midSpace = item;
				
				item = new MenuItem();
				item._text = "poliphonic";
				item._isSpace = false;
				_paint.getTextBounds(item._text, 0, item._text.length(), _tmpRct);
				w = _tmpRct.width();
				
				w += _offset;
				item._width = w;
				item._id = MENU_POLYPHONY;
				_items[3] = item;
				
				setItemsBounds();
			}
		} catch (Throwable th) {
			th.printStackTrace();
		}
	}
	
	
	/**
	 * The spacer gets the bar width minus the other items and _rightOffset, clamped to 0. With a
	 * bar of 480, items of 60, 70 and 100, and a right offset of 10, it gets 240. Before loadItems
	 * runs, _midSpace is null and nothing changes.
	 */
	private void setItemsBounds() {
		try {
			if (_midSpace != null) {
			    int itemswidth = 0;
			    int len = _items.length;
			    for (int c = 0; c < len; c ++) {
			    	MenuItem item = _items[c];
				    if (item != null) {
					    if (item != _midSpace) {
						   itemswidth+= item._width;
					    }
				    }
			    }
			    int wpart = _bounds.width() - itemswidth;
			    wpart -= _rightOffset;
			    if (wpart < 0) {
			    	wpart = 0;
			    }
			    _midSpace._width = wpart;
			}
		} catch(Throwable th) {
			
		}
	}
}
