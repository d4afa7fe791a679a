/*
 * Dialog that shows the popup layout and loads a fixed remote page into its WebView with
 * JavaScript enabled; any failure during this setup is only printed.
 */
package com.velmevel.voicetomidi;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.webkit.WebView;

public class PopupDlg extends Dialog {

	public PopupDlg (Context context) {
		super (context);
	}
	
	/**
	 * Finds the view in the current content, so it is meant for use after onCreate has set the
	 * layout.
	 */
	public WebView webView() {
		return (WebView)findViewById(R.id.popupweb);
	}
	  
	@Override
	public void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			setContentView(R.layout.popup);
			WebView web = webView();
			web.getSettings().setJavaScriptEnabled(true);
			web.loadUrl("https://apps.example/newapps/popup.html");
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}
	
}
