package com.velmevel.voicetomidi.billing;

import android.annotation.SuppressLint;
import android.app.Activity;

/**
 * Класс специально для инвалидации меню для девайсов от 3.0
 *
 * 
 */
@SuppressLint("NewApi")
public class MenuInvalidator11 extends MenuInvalidator {

	@Override
	public void invalidateMenu(Activity activity) {
		// Any failure is swallowed, and the menu is simply not refreshed.
		try {
			activity.invalidateOptionsMenu();
		} catch (Throwable e) {
		}
	}
}
