/*
 * Robolectric tests take a product's offers screen into local-offers mode and check several
 * things: the location dialog, the shop rows and their three sort orders, and the dial and map
 * intents of the visit dialog. They also check the rebuild from saved state and the choice between
 * a typed zip and a recent GPS fix. Each test first writes a preferences file in openOffers,
 * launches, and taps a Top 100 row; openLocalOffers then presses the local-offers toggle. The
 * helpers read the screen through the settings button's text, the list adapter's rows and
 * Robolectric's latest AlertDialog, so confirm and openSettings only work while the location
 * dialog is the newest one. Every click is followed by settle() so queued work has finished before
 * an assertion reads the list.
 */
package de.torvirel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Local offers and visiting a shop, from a product's offers screen, the app set to English. */
public class LocalOffersAndVisitShopTest extends TorvirelTestCase {

	/** Top 100 rows: 12 Sony WH-1000XM5 (sold in shops around Zürich and in Winterthur), 24 a book. */
	private static final int HEADPHONES = 12, BOOK = 24;
	/**
	 * Shop names as the rows show them; the tests compare whole ordered lists of these, so the
	 * data's names and these must agree.
	 */
	private static final String ZC = "Bitwerk Zürich City", WA = "Bitwerk Abholstelle Wallisellen",
			DU = "Preisfuchs Dübendorf", WI = "Alpenmarkt Winterthur";

	@Test
	public void localOffersNearTheZipResortAndSwitchBackToShipping() throws IOException {
		CategoryViewController screen = openLocalOffers();
		// no zip saved: the empty row stays and the dialog is open at once
		assertTrue( ShadowAlertDialog.getLatestAlertDialog().isShowing() );
		assertNotNull( ShadowAlertDialog.getLatestAlertDialog().findViewById( R.id.plzinput ) );
		assertEquals( "Zip: ----\n5 km", settings( screen ) );
		// Only one adapter row exists before a location is confirmed, so no shop is listed yet.
		assertEquals( 1, adapter( screen ).getCount() );
		// 20 km is the widest radius used here: it holds all four shops, where 10 km holds three
		// and 5 km one.
		confirm( "8001", "20 km" );

		assertEquals( "Zip: 8001\n20 km", settings( screen ) );
		// The order under the first sort toggle, the one the local list starts with.
		assertEquals( Arrays.asList( WA, WI, ZC, DU ), shops( screen ) );
		// Row columns in assertRow's id order: name, address, options, price, distance.
		assertRow( screen, 1, WA, "Richtistrasse 5\n8304 Wallisellen (ZH)", "Pickup upon agreement", "298.95", "5.91 km" );
		assertRow( screen, 3, ZC, "Löwenstrasse 31\n8001 Zürich (ZH)", "Retail outlet", "312.95", "0.51 km" );

		// The second toggle moves the shop 5.91 km away ahead of the one 0.51 km away; the third
		// toggle puts the 0.51 km shop first.
		click( screen, R.id.sort_2 );
		assertEquals( Arrays.asList( WA, ZC, DU, WI ), shops( screen ) );
		click( screen, R.id.sort_3 );
		assertEquals( Arrays.asList( ZC, WA, DU, WI ), shops( screen ) );
		click( screen, R.id.sort_1 );
		assertEquals( Arrays.asList( WA, WI, ZC, DU ), shops( screen ) );

		// Pressing the toggle again leaves local mode and shows the shipping offers' first page of
		// 25.
		click( screen, R.id.localofferstoggle );
		assertTrue( adapter( screen ) instanceof ShippingOffersListAdapter );
		assertEquals( 25, adapter( screen ).getCount() );
	}

	@Test
	public void aBookHasNoLocalOffers() throws IOException {
		// The book's toggle is disabled because it has no local offers.
		openOffers( BOOK );
		Button toggle = (Button) current().findViewById( R.id.localofferstoggle );
		assertFalse( toggle.isEnabled() );
		// The click is still issued, so the adapter check covers what the screen does if the
		// toggle is pressed anyway.
		click( current(), R.id.localofferstoggle );
		assertTrue( adapter( current() ) instanceof ShippingOffersListAdapter );
	}

	@Test
	public void tapOnALocalOfferCallsTheShopOrShowsItOnAMap() throws IOException {
		CategoryViewController screen = openLocalOffers();
		confirm( "8001", "20 km" );

		// In local mode, tapping a shop row opens a two-item dialog instead of dealer details.
		AlertDialog visit = visit( screen, 1 );
		assertEquals( "Call the shop", visit.getListView().getAdapter().getItem( 0 ) );
		assertEquals( "Show on map", visit.getListView().getAdapter().getItem( 1 ) );
		// Item 0 starts a dial intent with the shop's number.
		shadowOf( visit ).clickOnItem( 0 );
		Intent dial = shadowOf( screen ).getNextStartedActivity();
		assertEquals( Intent.ACTION_DIAL, dial.getAction() );
		assertEquals( "tel:044 575 95 20", dial.getDataString() );

		// Item 1 builds a geo: query from the form-encoded address, with the newline as %0A and
		// spaces as +.
		shadowOf( visit( screen, 3 ) ).clickOnItem( 1 );
		Intent map = shadowOf( screen ).getNextStartedActivity();
		assertEquals( Intent.ACTION_VIEW, map.getAction() );
		assertEquals( "geo:0,0?q=L%C3%B6wenstrasse+31%0A8001+Z%C3%BCrich+%28ZH%29", map.getDataString() );

		// no map app answers geo:, only a browser
		shadowOf( RuntimeEnvironment.getApplication() ).checkActivities( true );
		// With activity checking on, the geo: intent resolves to nothing, so this browser with
		// only an http filter is what the fallback must reach.
		ComponentName browser = new ComponentName( "org.example.browser", "org.example.browser.Browser" );
		IntentFilter web = new IntentFilter( Intent.ACTION_VIEW );
		web.addCategory( Intent.CATEGORY_DEFAULT );
		web.addDataScheme( "http" );
		shadowOf( screen.getPackageManager() ).addActivityIfNotPresent( browser );
		shadowOf( screen.getPackageManager() ).addIntentFilterForActivity( browser, web );
		// The fallback is an http map URL carrying the same encoded address, here for row 4.
		shadowOf( visit( screen, 4 ) ).clickOnItem( 1 );
		assertEquals( "http://maps.google.com/maps?t=m&q=Z%C3%BCrichstrasse+98%0A8600+D%C3%BCbendorf+%28ZH%29",
				shadowOf( screen ).getNextStartedActivity().getDataString() );
	}

	@Test
	public void theTabRebuiltFromItsSavedStateClosesTheShopLocationAndImageDialogs() throws IOException {
		// The visit dialog, the location dialog and the image dialog are all open when the state
		// is saved.
		CategoryViewController screen = openLocalOffers();
		confirm( "8001", "20 km" );
		visit( screen, 1 );
		openSettings( screen );
		click( screen, R.id.productimg );
		Bundle saved = new Bundle();
		InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState( screen, saved );
		// The activity is rebuilt from the saved bundle and its original intent, as the system
		// would after a process restart.
		CategoryViewController rebuilt = Robolectric.buildActivity( CategoryViewController.class, screen.getIntent() ).setup( saved ).get();
		settle();
		// No dialog fragment comes back, and the rebuilt tab shows its product list rather than
		// the offers.
		assertTrue( rebuilt.getSupportFragmentManager().getFragments().isEmpty() );
		assertTrue( adapter( rebuilt ) instanceof ProductListAdapter );
	}

	@Test
	public void gpsOnlyWithAFixUnderAnHourOldThenItOutranksTheSavedZip() throws IOException {
		CategoryViewController screen = openLocalOffers();
		confirm( "8001", "5 km" );
		// 5 km around the zip holds a single shop.
		assertEquals( Arrays.asList( ZC ), shops( screen ) );

		// a fix in Winterthur, two hours old: only the zip is offered
		fix( System.currentTimeMillis() - 2 * 3600 * 1000 );
		AlertDialog dialog = openSettings( screen );
		assertFalse( dialog.findViewById( R.id.gps_source ).isEnabled() );
		assertTrue( ((RadioButton) dialog.findViewById( R.id.zip_source )).isChecked() );
		// The negative button closes the dialog without changing the source.
		dialog.getButton( AlertDialog.BUTTON_NEGATIVE ).performClick();

		// A one-minute-old fix is fresh enough to enable the GPS choice.
		fix( System.currentTimeMillis() - 60 * 1000 );
		dialog = openSettings( screen );
		assertTrue( dialog.findViewById( R.id.gps_source ).isEnabled() );
		dialog.findViewById( R.id.gps_source ).performClick();
		// Choosing GPS disables the zip field.
		assertFalse( dialog.findViewById( R.id.plzinput ).isEnabled() );
		dialog.getButton( AlertDialog.BUTTON_POSITIVE ).performClick();
		settle();
		assertEquals( "GPS\n5 km", settings( screen ) );
		// 5 km around the fix finds a different single shop than 5 km around the zip.
		assertEquals( Arrays.asList( WI ), shops( screen ) );

		// the toggle searches around the position again, despite the saved zip, and opens no dialog
		click( screen, R.id.localofferstoggle );
		click( screen, R.id.localofferstoggle );
		assertEquals( "GPS\n5 km", settings( screen ) );
		assertEquals( Arrays.asList( WI ), shops( screen ) );
		assertSame( dialog, ShadowAlertDialog.getLatestAlertDialog() );

		// back to the zip: a three-digit one is refused and 8001 kept
		dialog = openSettings( screen );
		assertTrue( ((RadioButton) dialog.findViewById( R.id.gps_source )).isChecked() );
		dialog.findViewById( R.id.zip_source ).performClick();
		// A three-digit zip is rejected, so the earlier zip and its one shop come back.
		confirm( "800", "5 km" );
		assertEquals( "Zip: 8001\n5 km", settings( screen ) );
		assertEquals( Arrays.asList( ZC ), shops( screen ) );
	}

	@Test
	public void aNewRadiusKeepsTheOrderAndTheToggleReadsIt() throws IOException {
		CategoryViewController screen = openLocalOffers();
		confirm( "8001", "20 km" );
		// The third sort order is chosen before the radius changes.
		click( screen, R.id.sort_3 );

		AlertDialog dialog = openSettings( screen );
		// The dialog opens prefilled with the saved zip and radius.
		assertEquals( "8001", ((EditText) dialog.findViewById( R.id.plzinput )).getText().toString() );
		assertEquals( "20 km", ((Spinner) dialog.findViewById( R.id.range_selector )).getSelectedItem() );
		confirm( "8001", "10 km" );
		assertEquals( "Zip: 8001\n10 km", settings( screen ) );
		// 10 km gives three shops, still in the third toggle's order.
		assertEquals( Arrays.asList( ZC, WA, DU ), shops( screen ) );

		// shipping and back: the saved "10 km" is the radius, availability first again
		click( screen, R.id.localofferstoggle );
		click( screen, R.id.localofferstoggle );
		assertEquals( "Zip: 8001\n10 km", settings( screen ) );
		// After leaving and reentering local mode, the list is back in the first toggle's order.
		assertEquals( Arrays.asList( WA, ZC, DU ), shops( screen ) );
	}

	/** Opens the headphones' offers and presses the local-offers toggle. */
	private CategoryViewController openLocalOffers() throws IOException {
		CategoryViewController screen = openOffers( HEADPHONES );
		click( screen, R.id.localofferstoggle );
		return screen;
	}

	/** Starts the app in English and opens the offers of a Top 100 row. */
	private CategoryViewController openOffers( int row ) throws IOException {
		// Written before launch so Preferences loads English with price sorting, and with the
		// Christmas greeting turned off.
		Properties prefs = new Properties();
		prefs.setProperty( "language", "en" );
		prefs.setProperty( "products.sorting", "rank" );
		prefs.setProperty( "offers.sorting", "price" );
		prefs.setProperty( "christmas_disable", "true" );
		prefs.setProperty( "christmas_day", "0" );
		// The app's private "torvirel" directory holds preferences.dat.
		try( FileOutputStream out = new FileOutputStream(
				RuntimeEnvironment.getApplication().getDir( "torvirel", 0 ) + "/preferences.dat" ) ) {
			prefs.store( out, null );
		}
		launch();
		// Tab 0 is the Top 100 list that the row constants index.
		CategoryViewController screen = tab( 0 );
		tapRow( screen, row );
		return screen;
	}

	/** Robolectric's location manager as the device's GPS: a last fix in Winterthur, taken at time. */
	private void fix( long time ) {
		// The time set here is the fix's age that the screen judges; the coordinates stay fixed.
		Location fix = new Location( LocationManager.GPS_PROVIDER );
		fix.setLatitude( 47.4997 );
		fix.setLongitude( 8.7241 );
		fix.setTime( time );
		// The app's own LocationManager service is shadowed, so the app reads this fix as its last
		// GPS location.
		LocationManager gps = (LocationManager) torvirel.getSystemService( Context.LOCATION_SERVICE );
		shadowOf( gps ).setLastKnownLocation( LocationManager.GPS_PROVIDER, fix );
	}

	private static void click( Activity screen, int id ) {
		screen.findViewById( id ).performClick();
		// Lets the click's posted work finish before the caller inspects the screen.
		settle();
	}

	private static AlertDialog openSettings( Activity screen ) {
		click( screen, R.id.localsettings );
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static AlertDialog visit( Activity screen, int position ) {
		// Valid only in local mode, where a row tap opens the visit dialog that is then the latest
		// one.
		tapRow( screen, position );
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Types a zip into the open location dialog, picks a radius from its list and presses "done". */
	private static void confirm( String zip, String radius ) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById( R.id.plzinput )).setText( zip );
		Spinner spinner = dialog.findViewById( R.id.range_selector );
		// The radius must match one of R.array.distances' strings exactly, since its index becomes
		// the spinner selection.
		spinner.setSelection( Arrays.asList( spinner.getResources().getStringArray( R.array.distances ) ).indexOf( radius ) );
		dialog.getButton( AlertDialog.BUTTON_POSITIVE ).performClick();
		settle();
	}

	private static String settings( Activity screen ) {
		return ((Button) screen.findViewById( R.id.localsettings )).getText().toString();
	}

	/** The shop names of the list's rows, top down (the header is position 0). */
	private static List<String> shops( Activity screen ) {
		ListView lv = list( screen );
		List<String> names = new ArrayList<>();
		// Starts at 1 to skip the header; each row is inflated fresh with a null convert view.
		for( int i = 1; i < lv.getAdapter().getCount(); i++ ) {
			TextView name = lv.getAdapter().getView( i, null, lv ).findViewById( R.id.shopname );
			// A row without a shopname view is reported by a placeholder name so order checks
			// still see it.
			names.add( name == null ? "(the empty row)" : name.getText().toString() );
		}
		return names;
	}

	private static void assertRow( Activity screen, int position, String... texts ) {
		ListView lv = list( screen );
		android.view.View row = lv.getAdapter().getView( position, null, lv );
		// The texts must come in this id order.
		int[] ids = { R.id.shopname, R.id.shopaddress, R.id.shopoptions, R.id.shopofferprice, R.id.shopdistance };
		for( int i = 0; i < ids.length; i++ )
			assertEquals( texts[i], ((TextView) row.findViewById( ids[i] )).getText().toString() );
	}
}
