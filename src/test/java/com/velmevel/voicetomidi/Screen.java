package com.velmevel.voicetomidi;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** What a user does on the app's screens. */
class Screen {

	/** Starts the app as the launcher does: through the manifest's MAIN / LAUNCHER entry. */
	static VoiceToMidi launch() throws Exception {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager()
				.queryIntentActivities(intent, 0).get(0).activityInfo;
		Class<? extends VoiceToMidi> type = Class.forName(info.name).asSubclass(VoiceToMidi.class);
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	static void tap(View view, int x, int y) {
		long t = SystemClock.uptimeMillis();
		MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0);
		MotionEvent up = MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, x, y, 0);
		view.dispatchTouchEvent(down);
		view.dispatchTouchEvent(up);
		down.recycle();
		up.recycle();
	}

	static void tapRec(VoiceToMidi activity) {
		RecView view = activity._recView;
		tap(view, view._recButton._rect.centerX(), view._recButton._rect.centerY());
	}

	/** Taps the bottom menu's item, found where the menu's own hit test puts it. */
	static void tapMenu(VoiceToMidi activity, int itemId) {
		RecView view = activity._recView;
		int y = view.getHeight() - 2;
		for (int x = 0; x < view.getWidth(); x++) {
			if (view._menu.hit(x, y) == itemId) {
				tap(view, x + 3, y);
				return;
			}
		}
		throw new AssertionError("no menu item " + itemId);
	}

	/** Runs what other threads posted to the UI thread. */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
