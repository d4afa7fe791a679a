/*
 * Shows a full-height dialog with two text views, each filled from a raw resource rendered as HTML
 * with links made clickable. The pro flag picks which resource fills the first view. onCreate
 * reads both resources through readRawTextFile, which needs the stored context, and then drops
 * that context. Any failure during setup is swallowed, so the dialog can appear partly filled.
 */
package com.velmevel.voicetomidi;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.util.Linkify;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * About Dialog
 *
 */
public class AboutDlg extends Dialog {

	/**
	 * Set by the constructor and cleared at the end of onCreate, so readRawTextFile works only
	 * until then.
	 */
	private Context mContext = null;

	private boolean _pro = false;
	
	/**
	 * Constructor.
	 *
	 * @param context Application context.
	 */
	public AboutDlg(Context context, boolean pro) {

		super(context, R.style.FullHeightDialog);
		mContext = context;
		_pro = pro;
	}

	/**
	 * Called when the activity is first created.
	 *
	 * @param savedInstanceState  Bundle
	 */
	public void onCreate(Bundle savedInstanceState) {

		try {
			setContentView(R.layout.about);
			
			{
			TextView tv = (TextView) findViewById(R.id.info_text1);
			if (_pro) {
				tv.setText(Html.fromHtml(readRawTextFile(R.raw.about1pro)));
			}
			else {
				tv.setText(Html.fromHtml(readRawTextFile(R.raw.about1)));
			}
			tv.setLinkTextColor(0xFFF5B23D);
			tv.setTextColor(0xFFDDDDDD);
			Linkify.addLinks(tv, Linkify.ALL);
			}

			{
			TextView tv = (TextView) findViewById(R.id.info_text2);
			tv.setText(Html.fromHtml(readRawTextFile(R.raw.about2)));
			tv.setLinkTextColor(0xFFF5B23D);
			tv.setTextColor(0xFFBBBBBB);
			Linkify.addLinks(tv, Linkify.ALL);
			}

			// GC
			mContext = null;
		} catch (Throwable e) {
		}
	}

	/** Read file
	 * 
	 * @param resId resource ID
	 * @return content
	 */
	public String readRawTextFile(int resId) {
		 
		try {
			InputStream inputStream = mContext.getResources().openRawResource(resId);
	 
			InputStreamReader in = new InputStreamReader(inputStream);
			BufferedReader buf = new BufferedReader(in);
			String line;
			StringBuilder text = new StringBuilder();
			while ((line = buf.readLine()) != null) {
				// Lines are appended without separators, so the source text must carry its own
				// HTML breaks or spacing.
				text.append(line);
			}
			buf.close();
			return text.toString();
		}
		catch (Throwable e) {
		}
		
		// Reached on any read failure, including a call made after onCreate has cleared the
		// context.
		return null;
	 }
	
}
