/*
 * Robolectric tests that start the app through its launcher entry and check the recording screen,
 * the options-menu dialogs and the purchase path. Each test builds a fresh activity with
 * Screen.launch, and Screen.idle runs work that other threads posted before results are checked.
 * Ownership and price live in static maps of InAppBillingService, so they are shared by every test
 * in the run.
 */
package com.velmevel.voicetomidi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.Menu;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingService;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class VoiceToMidiTest {

	/**
	 * The billing maps are static and outlive each test, so this reset keeps an owned flag or a
	 * price from leaking into the next test; putting null as the price makes getPrice answer null,
	 * as if none had been set.
	 */
	@After
	public void notPro() {
		InAppBillingService.setOwned(VoiceToMidi.PRO_PRODUCT_ID, false);
		InAppBillingService.setPrice(VoiceToMidi.PRO_PRODUCT_ID, null);
	}

	@Test
	public void launcherOpensTheRecordingScreen() throws Exception {
		VoiceToMidi activity = Screen.launch();
		RecView view = activity._recView;
		assertTrue(view.getWidth() > 0);
		assertTrue(view._recButton._rect.width() > 0);
		assertTrue(view.getHeight() > view._recButton._rect.bottom);
		assertEquals("REC", view._recButton._text);

		// the bottom menu, left to right, below the button
		int y = view.getHeight() - 2;
		// The bottom row is scanned pixel by pixel, and an id is appended only when it differs
		// from the previous pixel's and is not MENU_NONE; hits of 201, 201, none, 202, 202, none,
		// 203 give "201 202 203 ".
		StringBuilder order = new StringBuilder();
		int last = -1;
		for (int x = 0; x < view.getWidth(); x++) {
			int id = view._menu.hit(x, y);
			if (id != last && id != com.velmevel.voicetomidi.Menu.MENU_NONE) {
				order.append(id).append(' ');
			}
			last = id;
		}
		assertEquals("201 202 203 ", order.toString());
		// Menu here must be fully qualified because android.view.Menu is imported; its _items
		// array is read by reflection.
		Field items = com.velmevel.voicetomidi.Menu.class.getDeclaredField("_items");
		items.setAccessible(true);
		com.velmevel.voicetomidi.Menu.MenuItem[] menu = (com.velmevel.voicetomidi.Menu.MenuItem[])items.get(view._menu);
		assertEquals("Piano", menu[0]._text);
		assertTrue(menu[0]._selected);
		assertFalse(menu[1]._selected);
		assertFalse(menu[3]._selected);
	}

	@Test
	public void aboutShowsItsTexts() throws Exception {
		VoiceToMidi activity = Screen.launch();
		shadowOf(activity).clickMenuItem(R.id.menu_about);
		Dialog about = ShadowDialog.getLatestDialog();
		assertTrue(about instanceof AboutDlg);
		assertTrue(about.isShowing());
		assertTrue(text(about, R.id.info_text1).startsWith("Voice to MIDI\n"));
		assertTrue(text(about, R.id.info_text2).contains("Records"));

		// Ownership is set before a second launch, so the new activity's About title carries "
		// Pro".
		InAppBillingService.setOwned(VoiceToMidi.PRO_PRODUCT_ID, true);
		activity = Screen.launch();
		shadowOf(activity).clickMenuItem(R.id.menu_about);
		assertTrue(text(ShadowDialog.getLatestDialog(), R.id.info_text1).startsWith("Voice to MIDI Pro\n"));
	}

	@Test
	public void moreAppsLoadsItsPage() throws Exception {
		VoiceToMidi activity = Screen.launch();
		shadowOf(activity).clickMenuItem(R.id.menu_moreapps);
		PopupDlg popup = (PopupDlg)ShadowDialog.getLatestDialog();
		assertTrue(popup.isShowing());
		assertEquals("https://apps.example/newapps/popup.html", shadowOf(popup.webView()).getLastLoadedUrl());
	}

	@Test
	public void buyingStaysUnpaidWhileTheStoreSaysNo() throws Exception {
		VoiceToMidi activity = Screen.launch();
		Menu menu = shadowOf(activity).getOptionsMenu();
		assertTrue(menu.findItem(R.id.menu_removeads).isVisible());
		shadowOf(activity).clickMenuItem(R.id.menu_removeads);
		GoProDialog gopro = (GoProDialog)ShadowDialog.getLatestDialog();
		assertTrue(gopro.isShowing());
		assertTrue(text(gopro, R.id.proinfo_text0).contains("Go pro"));
		assertTrue(text(gopro, R.id.proinfo_text1).contains("removes the ads"));
		assertTrue(text(gopro, R.id.proinfo_text2).contains("store"));
		// With no price from the billing service, the price text stays empty.
		assertEquals("", text(gopro, R.id.pricetext));

		// purchase answers false, so once the posted result runs, the dialog closes, a toast
		// reports the failure and the app stays unpaid.
		gopro.buyBtn().performClick();
		Screen.idle();
		assertFalse(gopro.isShowing());
		assertEquals("The purchase did not go through", ShadowToast.getTextOfLatestToast());
		assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.menu_removeads).isVisible());
		shadowOf(activity).clickMenuItem(R.id.menu_about);
		assertTrue(text(ShadowDialog.getLatestDialog(), R.id.info_text1).startsWith("Voice to MIDI\n"));
	}

	@Test
	public void theStoresPriceIsShown() throws Exception {
		// The price is set before launch and trimmed when read, since only the price itself is
		// compared.
		InAppBillingService.setPrice(VoiceToMidi.PRO_PRODUCT_ID, "2,00 €");
		VoiceToMidi activity = Screen.launch();
		shadowOf(activity).clickMenuItem(R.id.menu_removeads);
		assertEquals("2,00 €", text(ShadowDialog.getLatestDialog(), R.id.pricetext).trim());
	}

	@Test
	public void anOwnedPurchaseHidesRemoveAds() throws Exception {
		VoiceToMidi activity = Screen.launch();
		// Ownership is set after launch; startPurchase then hides Remove ads once the posted work
		// runs, even though purchase itself reports no success.
		InAppBillingService.setOwned(VoiceToMidi.PRO_PRODUCT_ID, true);
		activity.startPurchase();
		Screen.idle();
		assertFalse(shadowOf(activity).getOptionsMenu().findItem(R.id.menu_removeads).isVisible());
		assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.menu_about).isVisible());
	}

	/**
	 * A missing view fails the test here through assertNotNull instead of a NullPointerException.
	 */
	private static String text(Dialog dialog, int id) {
		TextView view = (TextView)dialog.findViewById(id);
		assertNotNull(view);
		return view.getText().toString();
	}
}
