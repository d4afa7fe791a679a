/*
 * Draws a scrollable list of file names on a canvas and turns touch events into row highlighting,
 * tap selection, a per-row menu and fling scrolling. Rows come from loadSongs, which lists a
 * folder, sorts the names case-insensitively and recomputes the scroll limit. init must run with
 * an Activity before setBounds and draw, because it sets the row height and creates the Scroller
 * that flings use. On ACTION_UP, handleTouchEvent either starts a fling or turns a tap into a
 * selection through hit. A fling is driven by a daemon Timer that calls scrollTo every 15 ms, so
 * _scrollY is changed from both the UI thread and the timer thread.
 */
package com.velmevel.voicetomidi;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Environment;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.VelocityTrackerCompat;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.widget.Scroller;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Timer;
import java.util.TimerTask;

public class FileList {
	
	// view
	protected Rect _bounds = new Rect();
	protected Rect _tmpRect = new Rect();
	protected Rect _textRect = new Rect();
	
	protected int _firstVisibleItem = 0;
	/**
	 * Pixel offset of the list content shown at _bounds.top. scrollTo keeps it within
	 * 0.._maxScrollY.
	 */
	protected int _scrollY = 0;
	protected int _maxY = 0;
	/**
	 * Largest allowed scroll offset, computed by initScroll.
	 */
	protected int _maxScrollY = 0;
	/**
	 * Row height in pixels. It stays zero until init sets it, and setBounds may raise it on
	 * tablets.
	 */
	protected int _itemHeight = 0;
	protected int _itemPadding = 0;
	protected float _stroke = 1.0f;

	protected Paint _paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	protected TextPaint _tpaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Position of the active pointer when the gesture (or its latest pointer change) began. Drag
	 * distances are measured from here.
	 */
	protected int _oldX = 0;
	protected int _oldY = 0;
	/**
	 * True while a gesture that began inside _bounds is in progress. Every later action checks it.
	 */
	protected boolean _isSelected = false;
	/**
	 * Set when a non-scrolling finger moves sideways by at least one row height. ACTION_UP then
	 * treats the gesture as not being a tap.
	 */
	protected boolean _isMovedByX = false;
	protected VelocityTracker _velocityTracker = null;

	/**
	 * Held weakly so the list does not keep its callback owner alive.
	 */
	protected WeakReference<IRedraw> _redraw = null;
	protected boolean _isScrolling = false;
	/**
	 * Vertical movement, in pixels, that turns a press into a scroll. init sets it to one 31st of
	 * the longer screen side.
	 */
	protected int _scrollDelta = 20;
	/**
	 * Scroll offset at the start of a drag. Positions are computed as _startScrollY + _oldY - y,
	 * so moving the finger up scrolls the content down.
	 */
	protected int _startScrollY = 0;
	protected float _maxVelocity = 10;
	/**
	 * Y velocity of the active pointer with its sign flipped, to match the scroll direction. It
	 * becomes the fling's starting speed.
	 */
	protected int _velocity = 0;
	protected int _activePointerId = 0;
	protected Scroller _scroller = null;
	protected boolean _isTablet = false;
	
	private Timer _timer = null;
	private ArrayList<FileItem> _items = new ArrayList<FileItem>();
	/**
	 * Index reported by the selection getters, or -1 for none. The getters check it against the
	 * list size.
	 */
	private int _selectedItem = -1;
	/**
	 * Row painted in the pressed color while a finger is down, or -1 for none.
	 */
	private int _hitItem = -1;

	/**
	 * True when the tap landed in the right-hand strip where the three menu dots are drawn.
	 * setSelection then skips onFileSelected, and ACTION_UP opens the popup instead.
	 */
	private boolean _menuHit = false;
	
	protected float _scale = 1.0f;

	private ItemComparator _comparator = new ItemComparator();
	
	private int _maxItemHeight = 24;

	static final private int COLOR_TEXT = 0xFFDDDFDE;
	static final private int COLOR_ROW = 0xFF5E5E5E;
	static final private int COLOR_SELECTION = 0xFFB3172A;
	static final private int COLOR_FRAME = 0xFF210900;
	static final private int COLOR_BACK = 0xFF3B3B43;
	static final private int COLOR_MENU = 0xFF949086;

	public FileList(IRedraw redrawer) {
		_redraw = null;
		if (redrawer != null)
			_redraw = new WeakReference<IRedraw>(redrawer);
	}

	public int getItemsCount() {
		return _items.size();
	}

	public void clearList() {
		try {
			_items.clear();
			_maxScrollY = 0;
			_scrollY = 0;
			_selectedItem = -1;
		} catch (Throwable t) {}
	}

	public FileItem getSelection()
	{
		FileItem ret = null;
		if (_selectedItem < 0)
			return ret;
		try {
			int len = _items.size();
			if (_selectedItem >= len)
				return ret;
			ret = _items.get(_selectedItem);
		} catch (Throwable t) {}
		return ret;
	}
	
	public FileItem getItem(int index) 
	{
		FileItem ret = null;
		if (index < 0)
			return ret;
		try {
			int len = _items.size();
			if (index >= len)
				return ret;
			ret = _items.get(index);
		} catch (Throwable t) {}
		return ret;
	}
	
	/**
	 * The path is used as a plain prefix of name, so it must end with its own separator. Unlike
	 * loadItem, this recomputes the scroll limit after every add.
	 */
	public void addItem(String name, String path) 
	{
		if (path == null)
			return;
		try {
			FileItem oItem = new FileItem();
			oItem._name = name;
			oItem._path = path;
			oItem._path += name;
			_items.add(oItem);
			initScroll();
		} catch (Throwable t) {}
	}
	
	/**
	 * Content height minus three quarters of the view height, so the last row can scroll up to the
	 * top quarter. Example: 20 rows of 40 px in a 400 px view gives 800 - 300 = 500. A short list
	 * clamps to 0.
	 */
	private void initScroll()
	{
		_maxScrollY = (_items.size() * _itemHeight); 
		_maxScrollY -= 3 * _bounds.height() / 4;
		if (_maxScrollY < 0)
			_maxScrollY = 0;
	}
	
	/**
	 * Sizes use the longer screen side, so they do not change with orientation. Example: 1080x1920
	 * at density 3 gives _scrollDelta 61 and a row height of 106, which lies between the 66 px
	 * minimum and the 153 px maximum.
	 */
	public void init(Activity c) {
		// display metrics 
		Display display = c.getWindowManager().getDefaultDisplay ();
		DisplayMetrics metrics = c.getResources().getDisplayMetrics();
		_scale = metrics.density;
		Point size = new Point();
		display.getSize(size);
		int width = size.x;
		int height = size.y;
		if (width > height)
			height = width;
		
		_scrollDelta = height / 31;
		_maxVelocity = height * 3;
		_itemHeight = height / 18;
		_maxItemHeight = (int)pointToPx(23.0f);
		if (_itemHeight > _maxItemHeight)
			_itemHeight = _maxItemHeight;
		int minItemH = (int)pointToPx(10.0f);
		if (_itemHeight < minItemH)
			_itemHeight = minItemH;
		_scroller = new Scroller(c);
		_tpaint.setColor(COLOR_TEXT);
	}
	
	/**
	 * Converts points at 72 per inch to density-independent units at 160 per inch, then scales by
	 * the display density. Example: 23 points at density 2 gives 160*23/72*2 ≈ 102 px.
	 */
	protected float pointToPx(float p)
	{
		float r = 160.0f * p / 72.0f;
		r *= _scale;
		return r;
	}
	
	/**
	 * Background and rows are clipped so partly scrolled rows do not spill out. The frame is drawn
	 * after restoring, so its full stroke shows on the border.
	 */
	public void draw(Canvas c) {
		try {
			int sc = c.save();
			c.clipRect(_bounds);
			drawBack(c);
			drawFace(c);
			c.restoreToCount(sc);
			drawFrame(c);
		} catch (Throwable t) {}
	}
	
	protected void drawBack(Canvas c) {
		try {
			_tpaint.setColor(COLOR_BACK);
			_tpaint.setStyle(Paint.Style.FILL_AND_STROKE);
			c.drawRect(_bounds, _tpaint);
			_tpaint.setColor(COLOR_FRAME);
			_tpaint.setStyle(Paint.Style.STROKE);
			c.drawRect(_bounds, _tpaint);
		} catch (Throwable t) {}
	}
	
	protected void drawFrame(Canvas c) {
		try {
			float sw = _tpaint.getStrokeWidth();
			_tpaint.setStrokeWidth(_stroke);

			_tpaint.setColor(COLOR_FRAME);
			_tpaint.setStyle(Paint.Style.STROKE);
			c.drawRect(_bounds, _tpaint);
			_tpaint.setStrokeWidth(sw);
		} catch (Throwable t) {}
	}
	
	/**
	 * Rows sit at y = i * _itemHeight in content coordinates. A row is drawn once its bottom
	 * reaches _scrollY, offset by -_scrollY into view coordinates. The loop stops after passing
	 * the view's bottom.
	 */
	protected void drawFace(Canvas c) {
		int y = 0;
		int len = _items.size();
		int height = _bounds.height(); 
		for (int i = 0; i < len; ++i) {
			if (y + _itemHeight >= _scrollY)
				drawItem(c, i, y - _scrollY);
			y += _itemHeight;
			if (y > _scrollY + height)
				break;
		}
	}
	
	/**
	 * Gives the selected row's rectangle in view coordinates. ACTION_UP uses it to place the popup
	 * menu.
	 */
	protected void getSelectedItemBounds(Rect r)
	{
		if (r == null)
			return;
		int y = _selectedItem * _itemHeight;
		r.left = _bounds.left;
		r.right = _bounds.right;
		r.top = _bounds.top + y - _scrollY;
		r.bottom = r.top + _itemHeight;
	}
	
	public boolean isPopupMenuShown()
	{
		return _menuHit;
	}

	/**
	 * The pressed row is filled with the selection color, and otherwise odd rows get a stripe. The
	 * text is centered. Example: a 60 px row with 28 px tall text gets its baseline at top + 60 -
	 * 16 = top + 44.
	 */
	protected void drawItem(Canvas c, int index, int y) {
		try {
			_tmpRect.left = _bounds.left;
			_tmpRect.right = _bounds.right;
			_tmpRect.top = _bounds.top + y;
			_tmpRect.bottom = _tmpRect.top + _itemHeight;
			if (index == _hitItem) {
				_paint.setColor(COLOR_SELECTION);
				_paint.setStyle(Paint.Style.FILL_AND_STROKE);
				c.drawRect(_tmpRect, _paint);
			}
			else if ((index % 2) != 0)
			{
				_paint.setColor(COLOR_ROW);
				_paint.setStyle(Paint.Style.FILL_AND_STROKE);
				c.drawRect(_tmpRect, _paint);
			}
			// draw item
			_tpaint.setStyle(Paint.Style.FILL_AND_STROKE);
			FileItem item = _items.get(index);
			String txt = item._name;
			
			_tpaint.setColor(COLOR_TEXT);
			_tpaint.getTextBounds(txt, 0, txt.length(), _textRect);
			int xT = _tmpRect.left + (_tmpRect.width() - _textRect.width()) / 2;
			int yT = _tmpRect.top + _itemHeight - (_itemHeight - _textRect.height()) / 2;
			c.drawText(txt, xT, yT, _tpaint);
			
			// draw menu 
			int menuPointR = _itemHeight / 18;
			if (menuPointR < 1)
				menuPointR = 1;
			int offset = (_itemHeight - 10 * menuPointR) / 2;
			int dY = _bounds.top + y + offset;
			int dX = _bounds.right-5 * menuPointR;
			_paint.setColor(COLOR_MENU);
			_paint.setStyle(Paint.Style.FILL_AND_STROKE);
			c.drawCircle(dX, dY, menuPointR, _paint);
			dY += (4 * menuPointR);
			c.drawCircle(dX, dY, menuPointR, _paint);
			dY += (4 * menuPointR);
			c.drawCircle(dX, dY, menuPointR, _paint);
		} catch (Throwable t) {}
	}

	/**
	 * The text size, padding and stroke all follow the row height, with the stroke never below 1
	 * px. The scroll limit depends on the view height, so it is recomputed here.
	 */
	public void setBounds(Rect r) {
		_bounds.set(r);
		if (_isTablet) {
			if (_maxItemHeight > _itemHeight)
				_itemHeight = _maxItemHeight;
		}
		_tpaint.setTextSize(_itemHeight * 14 / 30);
		if (_isTablet) {
			_itemPadding = _itemHeight / 18;
		} else {
			_itemPadding = _itemHeight / 15;
		}
		_stroke = (float)_itemHeight / 40.0f;
		if (_isTablet)
			_stroke /= 2;
		if (_stroke < 1.0f)
			_stroke = 1.0f;
		initScroll();
	}

	/**
	 * Clamps the offset and posts a redraw only when it actually changed. It is synchronized
	 * because the fling timer thread calls it too.
	 */
	public synchronized void scrollTo(int y) {
		int oldY = _scrollY;
		_scrollY = y;
		if (_scrollY < 0)
			_scrollY = 0;
		if (_scrollY > _maxScrollY)
			_scrollY = _maxScrollY;
		if (oldY != _scrollY && _redraw != null)
			_redraw.get().postRedraw();
	}
	
	/**
	 * Hands control to the other of the first two pointers and resets the drag baseline to it, so
	 * the list does not jump when the finger lifts.
	 */
	private void onSecondaryPointerUp(MotionEvent ev) {
		final int pointerIndex = ev.getActionIndex();
		final int pointerId = ev.getPointerId(pointerIndex);
		if (pointerId == _activePointerId) {
			// This was our active pointer going up. Choose a new
			// active pointer and adjust accordingly.
			final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
			_oldX = (int)ev.getX(newPointerIndex);
			_oldY = (int)ev.getY(newPointerIndex);
			_startScrollY = _scrollY;
			_activePointerId = ev.getPointerId(newPointerIndex);
			if (_velocityTracker != null)
				_velocityTracker.clear();
		}
	}

	/**
	 * Returns whether the event belongs to a gesture this list owns. A down outside the bounds
	 * leaves _isSelected false, so the rest of that gesture is ignored.
	 */
	public boolean handleTouchEvent(MotionEvent ev) {
		if (_velocityTracker == null)
			_velocityTracker = VelocityTracker.obtain();
		_velocityTracker.addMovement(ev);
		int action = ev.getActionMasked();
		int x = (int) ev.getX();
		int y = (int) ev.getY();
		switch (action) {
		case MotionEvent.ACTION_DOWN: {
				_menuHit = false;
				_isScrolling = false;
				_isSelected = false;
				_isMovedByX = false;
				_hitItem = -1;
				if (!_bounds.contains(x, y))
					return false;
				_isSelected = true;
				_oldX = x;
				_oldY = y;
				final int index = MotionEventCompat.getActionIndex(ev);
				_activePointerId = ev.getPointerId(index);
				_startScrollY = _scrollY;
				hitItemOnDown(_oldX, _oldY);
				if (_redraw != null)
					_redraw.get().postRedraw();
			}
			break;
		case MotionEvent.ACTION_CANCEL: {
				_hitItem = -1;
				if (_redraw != null)
					_redraw.get().postRedraw();
				if (!_isSelected)
					return false;
				_isSelected = false;
				_isScrolling = false;
				_isMovedByX = false;
				if (_velocityTracker != null) {
					_velocityTracker.recycle();
					_velocityTracker = null;
				}
				return true;
			}
		case MotionEvent.ACTION_UP: {
				if (!_isSelected) {
					_hitItem = -1;
					if (_redraw != null)
						_redraw.get().postRedraw();
					return false;
				}
				boolean bHit = false;
				// Applies the final drag position, then flings using the velocity measured during
				// the moves.
				if (_isScrolling) {
					scrollTo(_startScrollY + _oldY - y);
					startScroll();
				} else {
					// A tap counts only if no fling timer was running and there was no sideways
					// move. Touching a flinging list just stops the fling without selecting
					// anything.
					if (_timer == null && !_isMovedByX)
						bHit = true;
					stopScroll();
				}
				_isScrolling = false;
				if (_velocityTracker != null) {
					_velocityTracker.recycle();
					_velocityTracker = null;
				}
				if (bHit)
					hit(_oldX, _oldY);
				_isMovedByX = false;
				// The pressed highlight stays while the menu opens. The popup position is given as
				// distances from the bounds' right and bottom edges.
				if (_menuHit == false)
					_hitItem = -1;
				else if (_redraw != null)
				{
					getSelectedItemBounds(_tmpRect);
					_redraw.get().showPopupMenu(_bounds.right - _tmpRect.right, _bounds.bottom - _tmpRect.top);
				}
				if (_redraw != null)
					_redraw.get().postRedraw();
				return true;
			}
		case MotionEvent.ACTION_MOVE: {
				if (!_isSelected)
					return false;
				// The scroll follows the active pointer, which a second finger may have taken over.
				int activeIndex = ev.findPointerIndex(_activePointerId);
				if (activeIndex >= 0)
					y = (int) ev.getY(activeIndex);
				int d = y - _oldY;
				if (d < 0)
					d = -d;
				// Once the threshold is passed, scrolling stays on for the rest of the gesture and
				// the pressed highlight is dropped.
				if (d > _scrollDelta) {
					_isScrolling = true;
					_hitItem = -1;
					if (_redraw != null)
						_redraw.get().postRedraw();
				}
				if (_isScrolling) {
					// velocity
					_velocityTracker.computeCurrentVelocity(1000, _maxVelocity);
					_velocity =(int) VelocityTrackerCompat.getYVelocity(_velocityTracker, _activePointerId);
					_velocity = -_velocity;
					scrollTo(_startScrollY + _oldY - y);
				} else {
					d = x - _oldX;
					if (d < 0)
						d = -d;
					if (d >= _itemHeight)
						_isMovedByX = true;
				}
			}
			break;
		// While scrolling, a new finger becomes the active pointer and the drag baseline restarts
		// from its position.
		case MotionEventCompat.ACTION_POINTER_DOWN:
			if (!_isSelected)
				return false;
			if (!_isScrolling)
				return false;
			final int indexP = ev.getActionIndex();
			_oldX = (int) ev.getX(indexP);
			_oldY = (int) ev.getY(indexP);
			_startScrollY = _scrollY;
			_activePointerId = ev.getPointerId(indexP);
			break;
		case MotionEventCompat.ACTION_POINTER_UP:
			if (!_isSelected)
				return false;
			if (!_isScrolling)
				return false;
			onSecondaryPointerUp(ev);
			break;
		}
		return _isSelected;
	}
	
	public String getSelectedItemPath()
	{
		String ret = null;
		if (_selectedItem < 0 || _selectedItem >= _items.size())
			return ret;
		FileItem item = _items.get(_selectedItem);
		if (item != null)
			ret = item._path;
		return ret;
	}
	
	public String getSelectedItemName()
	{
		String ret = null;
		if (_selectedItem < 0 || _selectedItem >= _items.size())
			return ret;
		FileItem ofile = _items.get(_selectedItem);
		if (ofile != null)
			ret = ofile._name;
		return ret;
	}
	
	public void clearVisibleSelection()
	{
		_hitItem = -1;
		if (_redraw != null) 
			_redraw.get().postRedraw();
	}

	/**
	 * Runs on the Timer's own thread, not the UI thread.
	 */
	class TimeScrollWorker extends TimerTask {

		@Override
		public void run() {
			onTimerScroll();
		}
	}

	private void startTimer() {
		stopTimer();
		// The timer is a daemon timer with a 15 ms period. onTimerScroll, and so scrollTo and
		// postRedraw, run on the timer thread; the UI thread reaches them too, so they lock the list.
		// stopTimer runs first so only one timer ever drives the scroller.
		_timer = new Timer(true);
		TimeScrollWorker task = new TimeScrollWorker();
		_timer.schedule(task, 0, 15);
	}

	/**
	 * cancel stops any further runs, and purge drops the cancelled task from the queue.
	 */
	private void stopTimer() {
		if (_timer != null) {
			_timer.cancel();
			_timer.purge();
			_timer = null;
		}
	}

	/**
	 * Flings from the current offset within 0.._maxScrollY, then starts the timer that polls the
	 * Scroller.
	 */
	protected synchronized void startScroll() {
		_scroller.fling(0, _scrollY, 0, _velocity, 0, 0, 0, _maxScrollY);
		startTimer();
	}

	protected synchronized void stopScroll() {
		stopTimer();
		if (!_scroller.isFinished())
			_scroller.forceFinished(true);
	}

	/**
	 * Advances the fling animation and applies its position. It stops the timer once the Scroller
	 * reports it is finished.
	 */
	protected synchronized void onTimerScroll() {
		if (_scroller.isFinished()) {
			stopScroll();
			return;
		}
		boolean more = _scroller.computeScrollOffset();
		int y = _scroller.getCurrY();
		scrollTo(y);
		if (!more)
			stopScroll();
	}

	/**
	 * Converts the tap to content coordinates and picks the first row whose bottom is at or below
	 * the point. Example: 50 px rows, _scrollY 120, and a tap 30 px below the top give 150, which
	 * is row 2. The menu strip is the rightmost 17 dot-radii.
	 */
	protected void hit(int xHit, int yHit) {
		if (!_bounds.contains(xHit, yHit))
			return;
		int y = 0;
		yHit += _scrollY;
		yHit -= _bounds.top;
		int len = _items.size();
		int height = _bounds.height();
		
		// check if is menu hit
		int menuPointR = _itemHeight / 18;
		if (menuPointR < 1)
			menuPointR = 1;
		int checkXLeft = _bounds.right-17 * menuPointR;
		if (xHit >= checkXLeft)
			_menuHit = true;
		for (int i = 0; i < len; ++i) {
			if (y + _itemHeight >= yHit) {
				setSelection(i);
				return;
			}
			y += _itemHeight;
			if (y > _scrollY + height)
				break;
		}
		// No row is hit, so there is no row to open the menu for.
		_menuHit = false;
	}
	
	/// <summary>
	/// Set dimmed list item if hit
	/// </summary>
	/// <param name="xHit"></param>
	/// <param name="yHit"></param>
	protected void hitItemOnDown(int xHit, int yHit)
	{
		_hitItem = -1;
		if (!_bounds.contains(xHit, yHit))
			return;
		int y = 0;
		yHit += _scrollY;
		yHit -= _bounds.top;
		int len = _items.size();
		int height = _bounds.height();
		for (int i = 0; i < len; ++i) {
			if (y + _itemHeight >= yHit) {
				_hitItem = i;
				return;
			}
			y += _itemHeight;
			if (y > _scrollY + height)
				break;
		}
	}
	

	/// <summary>
	/// Sets selected item
	/// </summary>
	/// <param name="sel"></param>
	public void setSelection(int sel)
	{
		try {
			IRedraw rd  = _redraw.get();
			if (rd == null)
				return;
			_selectedItem = sel;
			rd.postRedraw();
			if (_menuHit == false)
				rd.onFileSelected(_selectedItem);
		} catch (Throwable t) {}
	}

	/// <summary>
	/// Make selection visible
	/// </summary>
	public void makeSelectionVisible()
	{
		try {
			int y = 0;
			int len = _items.size();
			int height = _bounds.height();
			for (int i = 0; i < len; ++i) {
				if (_selectedItem == i)
				{
					if (y < _scrollY)
						_scrollY = y;
					else if (y + _itemHeight > _scrollY + height)
					{
						_scrollY = y + _itemHeight - height;
					}
					return;
				}
				y += _itemHeight;
			}
		} catch (Throwable t) {}
	}
		
	/**
	 * Holds the displayed name and the full path used to open the file.
	 */
	protected class FileItem {
		protected String _name = "";
		protected String _path = "";
	}
	
	/// <summary>
	/// IRedraw - callbacks for redraw, selection and popup menu
	/// </summary>
	public interface IRedraw {
		void postRedraw();
		void onFileSelected(int index);
		void showPopupMenu(int x, int y);
	}
	
	/**
	 * Unlike clearList, this keeps the scroll offset and selection. The loader recomputes the
	 * scroll limit afterwards.
	 */
	private void clearItems() {
		if (_items != null)
		{
			_items.clear();
			_hitItem = -1;
		}		
	}
	
	public void loadSongs(Context cx) {
		loadSongsPrv(cx);
	}
	
	/// <summary>
	/// Loads files from the songs folder
	/// </summary>
	/// <param name="cx"></param>
	public void loadSongsPrv(Context cx) {
		try {
			// clear all previous items
			clearItems();
			File dir = null;
			String dirPathName = getFilesFolder();
			if (dirPathName != null)
				dir = new File(dirPathName);
			else
				dir = cx.getFilesDir();
			if (dir == null || !dir.exists())
				return;
			String[] files = dir.list();
			if (files == null)
				return;
			int len = files.length;
			for (int i = 0; i < len; ++i) {
				loadItem(cx, files[i], dirPathName);
			}
			sortItems();
			initScroll();
			if (_redraw != null) 
				_redraw.get().postRedraw();
		} catch (Throwable t) {}
	}
	
	/**
	 * Returns the folder path with a trailing separator, or null when storage is not mounted or
	 * the lookup throws.
	 */
	private String getFilesFolder() {
		String ret = null;
		try {
	        String state = Environment.getExternalStorageState();
	        if (Environment.MEDIA_MOUNTED.equals(state)) {
	        	String s = Environment.getExternalStorageDirectory().getAbsolutePath();
	        	ret = s + "/VoiceToMidi/";
	        }
		} catch (Throwable t) {}
		return ret;
	}
	
	/**
	 * Does not update the scroll limit; the caller runs initScroll after adding items.
	 */
	public void loadItem(Context cx, String fileName, String path) {
		if (fileName == null)
			return;
		try {
			String pathName = "";
			if (path != null)
				pathName += path;
			pathName += fileName;
			FileItem oItem = new FileItem();
			oItem._name = fileName;
			oItem._path = pathName;
			_items.add(oItem);
		} catch (Throwable t) {	}
	}
	
	
	private void sortItems() {
		if (_items == null)
			return;
		try {
			int len = _items.size();
			if (len > 0)
				Collections.sort(_items, _comparator);
		} catch (Throwable t) {}
	}
	
	/**
	 * Orders rows by name, ignoring case. An item or name that is null is placed before the other.
	 */
	protected class ItemComparator implements Comparator<FileItem> {

		@Override
		public int compare(FileItem lhs, FileItem rhs) {
			
			if (lhs == null || lhs._name == null)
				return -1;
			if (rhs == null || rhs._name == null)
				return 1;
			return lhs._name.compareToIgnoreCase(rhs._name);
		}
	}
}
