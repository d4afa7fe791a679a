/*
 * Dialog offering the paid upgrade. It fills three HTML text blocks from raw resources and a price
 * line from the owning VoiceToMidi activity's product info, and its buy button starts the
 * purchase. The activity is held only weakly and is read both while building the text and when the
 * button is clicked. A failure part-way through onCreate is printed and leaves the remaining views
 * unfilled.
 */
package com.velmevel.voicetomidi;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Html;
import android.text.util.Linkify;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;

public class GoProDialog extends Dialog implements View.OnClickListener
{
    private WeakReference<VoiceToMidi> _activityRef = null;

    public GoProDialog(VoiceToMidi mainActivity)
    {
        super(mainActivity, R.style.FullHeightDialog);

        if(mainActivity != null)
        {
            _activityRef = new WeakReference<VoiceToMidi>(mainActivity);
        }
    }

    private VoiceToMidi activity()
    {
        return (_activityRef != null ? _activityRef.get() : null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        try
        {
            setContentView(R.layout.gopro);

            VoiceToMidi activity = activity();

            TextView subtitleText = null;
            String text = "";

            subtitleText = (TextView)findViewById(R.id.proinfo_text0);
            text = readRawTextFile(R.raw.gopro0);
            subtitleText.setText(Html.fromHtml(text));
            subtitleText.setLinkTextColor(0xFFf5b23d);
            subtitleText.setTextColor(0xFFbbbbbb);
            // Linkify runs after setText so that bare links in the rendered text also become
            // clickable.
            Linkify.addLinks(subtitleText, Linkify.ALL);

            subtitleText = (TextView)findViewById(R.id.proinfo_text1);
            text = readRawTextFile(R.raw.gopro1);

            // The price arrives as plain text and is wrapped in an h3 heading; when it is absent,
            // the price view is left blank.
            String proPriceText = activity._productInfo._proPrice;
            if(proPriceText != null)
            {
                proPriceText = "<h3>" + proPriceText + "</h3>";
            }

            subtitleText.setText(Html.fromHtml(text));
            subtitleText.setLinkTextColor(0xFFf5b23d);
            subtitleText.setTextColor(0xFFcecece);
            Linkify.addLinks(subtitleText, Linkify.ALL);

            subtitleText = (TextView)findViewById(R.id.pricetext);
            text = proPriceText;
            subtitleText.setText(text != null ? Html.fromHtml(text) : "");
            subtitleText.setTextColor(0xFFeeeeee);
            Linkify.addLinks(subtitleText, Linkify.ALL);

            subtitleText = (TextView)findViewById(R.id.proinfo_text2);
            text = readRawTextFile(R.raw.gopro2);
            subtitleText.setText(Html.fromHtml(text));
            subtitleText.setLinkTextColor(0xFFf5b23d);
            subtitleText.setTextColor(0xFFbbbbbb);
            Linkify.addLinks(subtitleText, Linkify.ALL);

            buyBtn().setOnClickListener(this);
        }
        catch(Throwable t)
        {
            t.printStackTrace();
        }
    }

    protected Button buyBtn()
    {
        return (Button)findViewById(R.id.buybtn);
    }

    /**
     * Reads the raw resource line by line and joins the lines with no separator, so layout comes
     * from the HTML tags alone. Any error, including a collected activity, makes it return null.
     */
    public String readRawTextFile(int id)
    {
        String text = null;
        try
        {
            VoiceToMidi activity = this.activity();
            InputStream inputStream = activity.getResources().openRawResource(id);

            InputStreamReader in = new InputStreamReader(inputStream);
            BufferedReader buf = new BufferedReader(in);
            String line;
            StringBuilder sb = new StringBuilder();
            while((line = buf.readLine()) != null)
            {
                sb.append(line);
            }

            text = sb.toString();
        }
        catch(Throwable t)
        {}

        return text;
    }

    @Override
    public void onClick(View v)
    {
        try
        {
            // Compared by identity with the button looked up again by id.
            if((v != null) && (v == this.buyBtn()))
            {
                VoiceToMidi activity = this.activity();
                // If the activity has been collected, the click does nothing and the dialog stays
                // open.
                if(activity != null)
                {
                    activity.startPurchase();
                    this.dismiss();
                }
            }
        }
        catch(Throwable t)
        {}
    }
}
