package com.velmevel.voicetomidi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.Toast;

import com.android.vending.billing.InAppBillingService;
import com.velmevel.voicetomidi.billing.MenuInvalidator;

/**
 * Launcher activity: shows the recording screen, writes the recorded notes to MIDI files and
 * offers the options menu (records, about, more apps, remove ads).
 */
public class VoiceToMidi extends Activity
{
    /**
     * Store product id of the pro version, which removes the ads.
     */
    public static final String PRO_PRODUCT_ID = "voicetomidi.pro";

    /**
     * What the store told of the pro version.
     */
    static class ProductInfo
    {
        /** The store's price text, null while the store gave none. */
        String _proPrice = null;
        boolean _proOwned = false;
    }

    ProductInfo _productInfo = new ProductInfo();

    protected RecView _recView = null;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        DeviceManager.checkDevice();
        setContentView(R.layout.main_tunner);
        _recView = (RecView)findViewById(R.id.recview);
        _recView.init(this);
        readProductInfo();
    }

    /**
     * A recording still running when the screen is left stops without being written.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        _recView._recButton.switchOff();
        _recView.stopRec(false);
    }

    @Override
    public boolean onCreateOptionsMenu(android.view.Menu menu)
    {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    /**
     * "Remove ads" is hidden once the pro version is owned.
     */
    @Override
    public boolean onPrepareOptionsMenu(android.view.Menu menu)
    {
        MenuItem removeAds = menu.findItem(R.id.menu_removeads);
        if(removeAds != null)
        {
            removeAds.setVisible(!_productInfo._proOwned);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        if(id == R.id.menu_records)
        {
            startActivity(new Intent(this, FilesActivity.class));
        }
        else if(id == R.id.menu_about)
        {
            new AboutDlg(this, _productInfo._proOwned).show();
        }
        else if(id == R.id.menu_moreapps)
        {
            new PopupDlg(this).show();
        }
        else if(id == R.id.menu_removeads)
        {
            new GoProDialog(this).show();
        }
        else
        {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    private void readProductInfo()
    {
        _productInfo._proOwned = InAppBillingService.isOwned(PRO_PRODUCT_ID);
        _productInfo._proPrice = InAppBillingService.getPrice(PRO_PRODUCT_ID);
    }

    /**
     * Asks the store to sell the pro version, then reads what it owns and refreshes the menu.
     */
    public void startPurchase()
    {
        if(!InAppBillingService.purchase(PRO_PRODUCT_ID))
        {
            msg("The purchase did not go through");
        }
        readProductInfo();
        MenuInvalidator.getMenuInvalidator().invalidateMenu(this);
    }

    /**
     * Writes the record to a MIDI file when analize is true. It may be called on the recording
     * thread, so the user is told on the UI thread.
     */
    public void exportToMIDI(VoiceRecord rec, boolean analize)
    {
        if(!analize)
            return ;
        final String path = Midi.export(rec);
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                if(path != null)
                    msg("MIDI file saved: " + path);
                else
                    msg("The MIDI file could not be written");
            }
        });
    }

    /**
     * Keeps the screen on while recording; may be called off the UI thread.
     */
    public void screenON()
    {
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        });
    }

    public void screenOff()
    {
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        });
    }

    public void msg(String text)
    {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }
}
