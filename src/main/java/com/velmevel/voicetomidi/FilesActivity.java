/*
 * Screen that lists recorded MIDI files in a FilesView and acts on the selected one: tapping an
 * item opens it through an ACTION_VIEW intent, and a small popup menu offers delete and send.
 * Loading is deferred, because onResume arms a one-second daemon Timer whose TimeDelayLoad task
 * calls FilesView.loadSongs. The popup menu is placed by bottom-right margins, animated in and out
 * with scale-and-fade sets, and hidden by a second timer 2.5 seconds after it appears. Delete goes
 * through ConfirmDlg, whose actionConfirmed callback removes the file, reloads the list and tells
 * the media scanner. Both timers are cancelled in onDestroy.
 */
package com.velmevel.voicetomidi;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public class FilesActivity extends Activity implements View.OnClickListener, Animation.AnimationListener, ConfirmDlg.ConfirmDlgResultListener
{
    /**
     * Request code passed to ConfirmDlg and matched in actionConfirmed, so a file is removed only
     * after the dialog reports this action.
     */
    private static final int DELETE_ACTION = 11;

    private boolean _firstStart = false;
    /**
     * Pending one-shot list load, replaced on every loadItems call so that repeated resumes
     * produce a single load.
     */
    Timer _timerload = null;

    /**
     * Pending auto-hide of the popup menu, restarted each time the menu is shown.
     */
    Timer _timermenu = null;

    /**
     * Built in initAnimations. Only the hide set has this activity as its listener, so
     * onAnimationEnd acts only when a hide finishes.
     */
    private AnimationSet _menuAnimationShow = null;
    private AnimationSet _menuAnimationHide = null;

    private int _rateCounter = 0;
    private boolean _rated = false;

    public FilesActivity()
    {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.fileslist);

        deleteButton().setOnClickListener(this);
        sendButton().setOnClickListener(this);
        // Gives the view a back-reference, so item taps and popup requests reach openFile and
        // showPopupMenu here.
        this.filesView().setActivity(this);

        popupMenu().setBackgroundColor(Color.BLACK);

        this.initAnimations();
	}

	@Override
	protected void onDestroy()
    {
        // Pending loads and menu hides die with the screen.
        stopLoadTimer();
        stopHideMenuTimer();
		super.onDestroy();
	}

    protected FilesView filesView()
    {
        return (FilesView)findViewById(R.id.filesview);
    }

  @Override
	protected void onStart()
    {
		super.onStart();
	}

	@Override
	protected void onResume()
    {
		super.onResume();
        // Reloads on each resume so files added or removed elsewhere appear; the load itself runs
        // one second later on the timer thread.
        this.loadItems();
	}

	@Override
	protected void onStop()
    {
		super.onStop();
	}

	@Override
	protected void onPause()
    {
		super.onPause();
	}

    public LinearLayout popupMenu()
    {
        return (LinearLayout)findViewById(R.id.popupmenu);
    }

    public Button deleteButton()
    {
        return (Button)findViewById(R.id.deletebutton);
    }

    public Button sendButton()
    {
        return (Button)findViewById(R.id.sendbutton);
    }

	public void msg(String text)
	{
		try
		{
			Toast.makeText(this, text, Toast.LENGTH_LONG).show();
		}
		catch(Throwable t)
        {}
	}

    public View mainView()
    {
        return findViewById(R.id.selectorview);
    }

    public void openFile(String path)
    {
        if(path != null)
        {
            try
            {
                // Falls back to audio/midi whenever the MIME map returns null for the extension.
                String mimeType = "audio/midi";
                MimeTypeMap map = MimeTypeMap.getSingleton();
                String ext = ".MID";
                String mime = map.getMimeTypeFromExtension(ext);
                if(mime != null)
                {
                    mimeType = mime;
                }
                File file = new File(path);
                Intent intent = new Intent();
                intent.setAction(android.content.Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.fromFile(file), mimeType);
                // Any failure, including no installed app accepting the intent, ends in the catch
                // and shows a toast.
                this.startActivityForResult(intent,10);
            }
            catch(Throwable t)
            {
                msg("No app could open the file");
            }
        }
    }

    private void startLoadTimer()
    {
        try
        {
            // Cancels first so a pending load is replaced rather than doubled.
            stopLoadTimer();
            // Daemon timer, so it cannot keep the process alive; its task runs on the timer's own
            // thread, not the UI thread.
            _timerload = new Timer(true);
            _timerload.schedule(new TimeDelayLoad(), 1000);
        }
        catch(Throwable t)
        {}
    }

    private void stopLoadTimer()
    {
        if(_timerload != null)
        {
            try
            {
                _timerload.cancel();
                _timerload.purge();
                // Null means nothing is pending; both start and stop test this field.
                _timerload = null;
            }
            catch(Throwable t)
            {}
        }
    }

    public void loadItems()
    {
        this.startLoadTimer();
    }

    /**
     * Called from the timer thread (TimeDelayLoad) and from the UI thread (deleteSelectedFile).
     * Errors are swallowed.
     */
    protected void loadItemsPrv()
    {
        try
        {
            this.filesView().loadSongs(this);
        }
        catch(Throwable t)
        {}
    }

    @Override
    public void onClick(View v)
    {
        if(v != null)
        {
            try
            {
                if(v.getId() == R.id.deletebutton)
                {
                    this.askToDeleteFile();
                }
                else if(v.getId() == R.id.sendbutton)
                {
                    this.sendFile();
                }
            }
            catch(Throwable t)
            {}
        }
    }

    /**
     * Nothing is deleted here; deleteSelectedFile runs only when ConfirmDlg reports DELETE_ACTION.
     */
    protected void askToDeleteFile()
    {
        String warning = "This file will be deleted";

        try
        {
            ConfirmDlg dlg = new ConfirmDlg(this, this, DELETE_ACTION, warning);
            dlg.show();
        }
        catch(Throwable t)
        {}
    }

    /**
     * If the path is not on disk and is a plain name, it is passed to Context.deleteFile as an
     * app-private file name.
     * The list is then reloaded on the UI thread, the menu hidden and the media scanner told about
     * the path.
     */
    protected void deleteSelectedFile()
    {
        try
        {
            String path = this.filesView().getSelectedItemPath();
            if(path != null)
            {
                File f = new File(path);
                // A path that exists on disk is deleted directly.
                if(f.exists())
                {
                    f.delete();
                }
                else if(path.indexOf(File.separatorChar) < 0)
                {
                    this.deleteFile(path);
                }

                // Posted rather than called directly, so the list is rebuilt on the UI thread.
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            loadItemsPrv();
                        }
                        catch(Throwable t)
                        {}
                    }
                });

                this.hidePopupMenu();
                // Scanning the removed path lets the media store update its entry for it.
                this.notifyMTP(path);
            }
        }
        catch(Throwable t)
        {}
    }

    /**
     * x and y become right and bottom margins under RIGHT|BOTTOM gravity, so they measure from the
     * parent's bottom-right corner; for example, x=20 and y=100 put the menu's corner 20 px from
     * the right edge and 100 px above the bottom.
     */
    protected void showPopupMenu(int x, int y)
    {
        try
        {
            LinearLayout pm = popupMenu();
            FrameLayout.LayoutParams params = null;

            ViewGroup.LayoutParams lparams = pm.getLayoutParams();
            // Reuses existing FrameLayout params to keep their size; params of another kind, or
            // none, are replaced with wrap-content defaults.
            if((lparams != null) && (lparams instanceof FrameLayout.LayoutParams))
            {
                params = (FrameLayout.LayoutParams)lparams;
            }
            if(params == null)
            {   //default settings
                params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            params.gravity = Gravity.RIGHT | Gravity.BOTTOM;
            params.bottomMargin = y;
            params.rightMargin = x;
            // Top and left margins are zeroed so only the right and bottom anchor counts.
            params.topMargin = 0;
            params.leftMargin = 0;
            pm.setLayoutParams(params);
            pm.setVisibility(View.VISIBLE);

            // Without the show animation the menu simply appears, and postInvalidate forces a
            // redraw.
            if(_menuAnimationShow != null)
            {
                pm.startAnimation(_menuAnimationShow);
            }
            else
            {
                pm.postInvalidate();
            }

            // Each show restarts the 2.5-second auto-hide countdown.
            this.startHidemenuTimer();
        }
        catch(Throwable t)
        {}
    }

    /**
     * Can be called from the timer thread (TimeHideMenu) as well as the UI thread, because the
     * view work is posted through runOnUiThread.
     */
    public void hidePopupMenu()
    {
        try
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        hidePopupMenuPrv();
                    }
                    catch(Throwable t)
                    {}
                }
            });
        }
        catch(Throwable t)
        {}
    }

    private void hidePopupMenuPrv()
    {
        try
        {
            LinearLayout pm = popupMenu();
            // A menu that is already gone is left alone, so repeated hides do not replay the
            // animation.
            if(pm.getVisibility() != View.GONE)
            {
                if(_menuAnimationHide != null)
                {
                    // With the animation, hiding completes in onAnimationEnd; the else branch does
                    // the same steps at once.
                    pm.startAnimation(_menuAnimationHide);
                }
                else
                {
                    pm.setVisibility(View.GONE);
                    FilesView fv = filesView();
                    fv.clearListSelection();
                    fv.postInvalidate();
                }
            }
        }
        catch(Throwable t)
        {}
    }

    /**
     * Fires 2500 ms after the menu shows and runs on the timer thread, which is why hidePopupMenu
     * posts its work.
     */
    class TimeHideMenu extends TimerTask
    {
        @Override
        public void run()
        {
            try
            {
                hidePopupMenu();
            }
            catch(Throwable t)
            {}
        }
    }

    private void startHidemenuTimer()
    {
        try
        {
            stopHideMenuTimer();
            // A new Timer is made on every show because a cancelled java.util.Timer cannot
            // schedule again.
            _timermenu = new Timer(true);
            _timermenu.schedule(new TimeHideMenu(), 2500);
        }
        catch(Throwable t)
        {}
    }

    private void stopHideMenuTimer()
    {
        if(_timermenu != null)
        {
            try
            {
                _timermenu.cancel();
                _timermenu.purge();
                _timermenu = null;
            }
            catch(Throwable t)
            {}
        }
    }

    private void initAnimations()
    {
        try
        {
            _menuAnimationShow = new AnimationSet(true);
            // Grows from zero to full size around the bottom-right corner (pivot 1,1 of its own
            // size), matching the RIGHT|BOTTOM anchor, while fading in from 0.3 alpha over 160 ms.
            Animation animation = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f, Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF, 1);
            animation.setDuration(160);
            _menuAnimationShow.addAnimation(animation);
            animation = new AlphaAnimation(0.3f, 1.0f);
            animation.setDuration(160);
            _menuAnimationShow.addAnimation(animation);

            _menuAnimationHide = new AnimationSet(true);
            // Mirrors the show set: it shrinks toward the same corner and fades to 0.1 alpha over
            // 150 ms.
            animation = new ScaleAnimation(1.0f, 0.0f, 1.0f, 0.0f, Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF, 1);
            animation.setDuration(150);
            _menuAnimationHide.addAnimation(animation);
            animation = new AlphaAnimation(1.0f, 0.1f);
            animation.setDuration(150);
            _menuAnimationHide.addAnimation(animation);
            // The view stays VISIBLE during the shrink; this listener lets onAnimationEnd set GONE
            // once it ends.
            _menuAnimationHide.setAnimationListener(this);
        }
        catch(Throwable t)
        {}
    }

    @Override
    public void onAnimationStart(Animation animation)
    {

    }

    @Override
    public void onAnimationEnd(Animation animation)
    {
        try
        {
            if(animation != null)
            {
                // Identity check, so only the end of the hide set removes the menu and clears the
                // list's highlighted row.
                if(animation == _menuAnimationHide)
                {
                    LinearLayout pm = popupMenu();
                    pm.setVisibility(View.GONE);
                    FilesView fv = filesView();
                    fv.clearListSelection();
                    fv.postInvalidate();
                }
            }
        }
        catch(Throwable t)
        {}
    }

    @Override
    public void onAnimationRepeat(Animation animation)
    {

    }

    @Override
    public void actionConfirmed(int action)
    {
        if(action == DELETE_ACTION)
        {
            this.deleteSelectedFile();
        }
    }

    public void notifyMTP(String path)
    {
        if(path != null)
        {
            try
            {
                String[] paths = new String[1];
                paths[0] = path;
                // With null MIME types and a null callback, the scanner infers the type itself and
                // no result is reported back.
                MediaScannerConnection.scanFile(this, paths, null, null);
            }
            catch(Throwable t)
            {
                t.printStackTrace();
            }
        }
    }

    protected void sendFile()
    {
        try
        {
            FilesView fv = filesView();
            String path = fv.getSelectedItemPath();
            if(path != null)
            {
                File f = new File(path);
                Uri fileUri = Uri.fromFile(f);

                // The subject is the selected file's name, or blank if there is none.
                String subj = fv.getSelectedFileName();

                if(subj == null)
                {
                    subj = "";
                }

                // Plain-text body for mail apps that ignore HTML; the HTML version below carries
                // the same content with a clickable link.
                String text = subj + "   \n\n\n Generated by VoiceToMIDI app \n http://music-app.example/";

                StringBuilder builder = new StringBuilder();

                builder.append(subj);
                builder.append("   <br/><br/>Generated by VoiceToMIDI app<br/> ");
                builder.append("<a href=\"http://music-app.example/\">music-app.example</a>");
                builder.append("<br/><br/><br/>");

                String htmltext = builder.toString();

                final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                // Mail-oriented type; the chooser then offers the apps that accept this send
                // intent.
                emailIntent.setType("vnd.android.cursor.dir/email");
                emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subj);
                emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);

                // EXTRA_HTML_TEXT exists from API 16, so older devices get only the plain text.
                if(Build.VERSION.SDK_INT >= 16)
                {
                    emailIntent.putExtra(Intent.EXTRA_HTML_TEXT, htmltext);
                }

                emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, fileUri);
                startActivity(Intent.createChooser(emailIntent, "Send email"));
                this.hidePopupMenu();

                System.gc();
            }
        }
        catch(Throwable t)
        {}
    }

    /**
     * Runs once on the load timer's thread, one second after startLoadTimer.
     */
    class TimeDelayLoad extends TimerTask
    {
        @Override
        public void run()
        {
            try
            {
                loadItemsPrv();
            }
            catch(Throwable t)
            {}
        }
    }
}
