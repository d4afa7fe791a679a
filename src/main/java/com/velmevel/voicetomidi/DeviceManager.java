package com.velmevel.voicetomidi;

import android.os.Build;

/**
 * Device specific fix class
 *
 */
public class DeviceManager {

	public static boolean Marshall = false;
	
	/** Check device manufacturer here
	 * 
	 */
	public static void checkDevice() {
		
		try {
			// Reset first, so a failed check leaves the flag false.
			Marshall = false;
			if (Build.MANUFACTURER != null && Build.MANUFACTURER.startsWith("Zound")) {
				Marshall = true;
			}
		}
		catch (Throwable e) {
		}
	}
	
}
