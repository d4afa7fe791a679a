/*
 * Custom view that paints a dark background, a centred title and a FileList below it, and passes
 * the list's events on to FilesActivity. FileList calls back through IRedraw: postRedraw to
 * repaint, onFileSelected to open a tapped file, and showPopupMenu to place the action menu. The
 * activity is held weakly through setActivity, so the view does not keep a destroyed screen alive.
 * The list area is laid out in onSizeChanged via setControlsBounds, and a touch first dismisses an
 * open popup before going to the list.
 */
package com.velmevel.voicetomidi;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.lang.ref.WeakReference;

public class FilesView extends View implements FileList.IRedraw
{
    protected WeakReference<FilesActivity> _activity = null;

    protected Rect _drawRect = new Rect();

    protected Paint _paint = new Paint();

    protected Paint _tpaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    protected Rect _tmpRect = new Rect();

    private boolean _hitted = false;

    /**
     * Display density set in init; pointToPx multiplies by it.
     */
    private float _scale = 1.0f;

    protected float _titleTextSize = 12;
    protected float _titleShadowOffset = 0.6f;
    protected int _offsetX = 0;

    protected String _title = "Recorded MIDI:";

    protected FileList _fileList = new FileList(this);

	public FilesView(Context context)
    {
		super(context);
        // Every constructor sets a software layer and runs init, so all three inflation paths end
        // in the same state.
        this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        init(context);
	}

    public FilesView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        init(context);
    }

    public FilesView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        init(context);
    }

    public void setActivity(FilesActivity activity)
    {
        _activity = null;

        if(activity != null)
        {
            // Weak reference, so a missing or collected activity makes activity() return null.
            _activity = new WeakReference<FilesActivity>(activity);
        }
    }

    public FilesActivity activity()
    {
        return (_activity == null ? null : _activity.get());
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        try
        {
            this.getDrawingRect(_drawRect);
            this.drawBackground(canvas);
            this.drawFace(canvas);
        }
        catch(Throwable t)
        {}
    }

    protected void drawBackground(Canvas canvas)
    {
        _paint.setColor(0xff3b3b43);
        _paint.setStyle(Paint.Style.FILL_AND_STROKE);
        canvas.drawRect(_drawRect, _paint);
    }

    protected void drawFace(Canvas canvas)
    {
        drawTitle(canvas);

        _fileList.draw(canvas);
    }

    protected void drawTitle(Canvas canvas)
    {
        int x = 0;
        int y = 0;

        _tpaint.setTextSize(_titleTextSize);
        _tpaint.getTextBounds(_title, 0, _title.length(), _tmpRect);

        int titleWidth = _tmpRect.width();
        int titleHeight = _tmpRect.height();

        x = _drawRect.left;
        y = _drawRect.top + titleHeight;

        // centered horizontally, baseline two text lines below the top
        x += ((_drawRect.width() - titleWidth) / 2);
        y += titleHeight;

        _tpaint.setColor(0xff7e9aac);

        canvas.drawText(_title, x, y, _tpaint);
    }

    public void clearListSelection()
    {
        _fileList.clearVisibleSelection();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        try
        {
            if(_fileList.isPopupMenuShown())
            {
                int actionMode = event.getActionMasked();
                if(actionMode == MotionEvent.ACTION_DOWN)
                {
                    // A touch-down while the menu is open dismisses it, and the same event still
                    // goes on to the list.
                    this.activity().hidePopupMenu();
                }
            }
            _fileList.handleTouchEvent(event);
        }
        catch(Throwable t)
        {}

        // Returning true claims every gesture, so the list also receives the move and up events
        // that follow.
        return true;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        this.setControlsBounds();
    }

    /**
     * Places the list under the title, with offset = width/50 and the top set two title heights
     * plus two offsets down. Example: width 1000 and title height 20 give offset 20, a list
     * spanning x 20..980 with top 80, and a bottom 20 px above the view's bottom.
     */
    protected boolean setControlsBounds()
    {
        boolean done = false;
        try
        {
            this.getDrawingRect(_drawRect);

            int width = _drawRect.width();

            _tpaint.setTextSize(_titleTextSize);
            _tpaint.getTextBounds(_title, 0, _title.length(), _tmpRect);
            int titleTextLine = _tmpRect.height();
            int y = _drawRect.top + titleTextLine;
            y += titleTextLine;

            _offsetX = (width / 50);
            int x = _drawRect.left + _offsetX;
            y += _offsetX;
            y += _offsetX;

            _tmpRect.left = x;
            _tmpRect.right = x + width - (_offsetX * 2);
            _tmpRect.top = y;
            _tmpRect.bottom = _drawRect.bottom - _offsetX;

            _fileList.setBounds(_tmpRect);

            done = true;
        }
        catch(Throwable t)
        {}

        return done;
    }

    public void clear()
    {
    }

    protected void init(Context context)
    {
        _scale = context.getResources().getDisplayMetrics().density;

        // Converts points to pixels: 10 pt is 160*10/72 ≈ 22.2 px at density 1, and about 44 after
        // the int cast at density 2.
        _titleTextSize = (int)this.pointToPx(10f);
        _titleShadowOffset = (int)this.pointToPx(1f);
        // The shadow offset is kept at 1 px or more; at density 1, 1 pt gives 2.2, which truncates
        // to 2.
        if(_titleShadowOffset <= 1f)
        {
            _titleShadowOffset = 1f;
        }

        // The list is initialised only when the view is inflated with an Activity context.
        if(context instanceof Activity)
        {
            _fileList.init((Activity)context);
        }
    }

    private float pointToPx(float point)
    {
        float result = 160f * point / 72;
        result = result * _scale;
        return result;
    }

    @Override
    public void postRedraw()
    {
        this.postInvalidate();
    }

    @Override
    public void onFileSelected(int pos)
    {
        FilesActivity activity = this.activity();
        if(activity != null)
        {
            // pos indexes the FileList; a null item or a null path opens nothing.
            FileList.FileItem item = _fileList.getItem(pos);
            if(item != null)
            {
                String path = item._path;
                if(path != null)
                {
                    activity.openFile(path);
                }
            }
        }
    }

    public void loadSongs(Context context)
    {
        if(_fileList != null)
        {
            if(context != null)
            {
                _fileList.loadSongs(context);
            }
        }
    }

    public void redraw()
    {
        this.postInvalidate();
    }

    @Override
    public void showPopupMenu(int x, int y)
    {
        try
        {
            this.getDrawingRect(_drawRect);

            // Turns offsets from the list's right and bottom edges into offsets from the view's
            // edges by adding the gap. For example, view right 1000 and list right 980 add 20 to
            // x; the activity then uses the values as right and bottom margins.
            x += (_drawRect.right - _fileList._bounds.right);
            y += (_drawRect.bottom - _fileList._bounds.bottom);

            this.activity().showPopupMenu(x, y);
        }
        catch(Throwable t)
        {}
    }

    public String getSelectedItemPath()
    {
        return _fileList.getSelectedItemPath();
    }

    public String getSelectedFileName()
    {
        return _fileList.getSelectedItemName();
    }
}
