/*
 * Asks the user to confirm something, showing a message with OK and Cancel buttons. OK passes the
 * action code from the constructor back to the listener and then dismisses the dialog. Cancel only
 * dismisses it. The dialog itself handles both buttons' clicks and tells them apart by comparing
 * the clicked view with the buttons looked up by id.
 */
package com.velmevel.voicetomidi;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * Confirmation dialog.
 *
 */
public class ConfirmDlg extends Dialog implements View.OnClickListener {

	private ConfirmDlgResultListener _listener = null;
	
	/**
	 * Opaque code returned unchanged through actionConfirmed, so one listener can serve several
	 * kinds of confirmation.
	 */
	private int _action = 0;
	
	/**
	 * A null message leaves this empty string, so the text view shows blank text.
	 */
	private String _msg = "";
	
	/**
	 * Constructor.
	 *
	 * @param context Application context.
	 */
	public ConfirmDlg(final Context context, ConfirmDlgResultListener listener, int action, String msg) {

		super(context, R.style.FullHeightDialog);
		_listener = listener;
		_action = action;
		if (msg != null) _msg = msg;
	}

	
	/**
	 * These look the view up on every call, so they return the buttons only after setContentView
	 * in onCreate.
	 */
	private TextView infoText() {return (TextView) findViewById(R.id.info_text1);}
	
	private Button OKBtn() {return (Button) findViewById(R.id.okBtn);}
	private Button CancelBtn() {return (Button) findViewById(R.id.cancelBtn);}
	
	/**
	 * Called when the activity is first created.
	 *
	 * @param savedInstanceState  Bundle
	 */
	public void onCreate(Bundle savedInstanceState) {

		try {
			setContentView(R.layout.confirmdlg);
			
			OKBtn().setOnClickListener(this);
			CancelBtn().setOnClickListener(this);
					
			TextView infoText = infoText();

			infoText.setText(_msg);
			infoText.setTextColor(0xFFDDDFDE);
		} catch (Throwable e) {
		}
	}

	@Override
	public void onClick(final View btn) {

		if (btn != null) try {
			if (btn == OKBtn()) {
				if (_listener != null) {
					// If the listener throws, the exception is swallowed and dismiss is skipped,
					// so the dialog stays open.
					_listener.actionConfirmed(_action);
				}
				dismiss();
			} else if (btn == CancelBtn()) {
				dismiss();
			}
		} catch (Throwable e) {
		}
	}

	/**
	 * Child handler.
	 *
	 */
	public interface ConfirmDlgResultListener {

		/**
		 * Action confirmed.
		 *
		 * @param action action
		 */
		public void actionConfirmed(final int action);

	}

}
