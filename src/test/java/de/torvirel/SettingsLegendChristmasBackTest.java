/*
 * Robolectric tests of the menu's settings dialogs (product sorting, offer sorting, language), of
 * their saving to preferences.dat and the fallbacks for unknown values. They also cover the
 * availability legend and about dialogs, the Christmas greeting and its off switch, and Back
 * through the screen stack with its animations. Each settings dialog is a radio group: choose
 * asserts the saved choice and clicks another one, while checked reads the checked id and
 * dismisses the dialog. Because preferences are written in the background, saved polls the file,
 * and asked inspects TpDataSource's cache keys to learn which queries the app sent.
 */
package de.torvirel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.CompoundButton;
import android.widget.ListAdapter;
import android.widget.RadioGroup;
import android.widget.TextView;

import de.torvirel.dialog.TPChristmasDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** Settings, legend and about, the Christmas greeting, Back. */
public class SettingsLegendChristmasBackTest extends TorvirelTestCase {

	@Test
	public void settingsDialogsSaveTheChoiceRebuildTheScreensAndSurviveARestart() throws Exception {
		launch();
		CategoryViewController cats = tab( 1 );
		assertEquals( "Kategorien", cats.getTitle().toString() );
		// the dialog leaves the listener list while Preferences walks it
		choose( cats, R.id.productsettings, R.id.azsortbutton, R.id.pricesortbutton );
		// Two taps lead from the top categories down to a product list.
		tapRow( cats, 0 );
		tapRow( cats, 0 );
		assertTrue( ((CompoundButton) cats.findViewById( R.id.sort_by_price )).isChecked() );
		List<String> ids = new ArrayList<>();
		for( int i = 0; i < adapter( cats ).getCount(); i++ )
			ids.add( ((ProductInfo) adapter( cats ).getItem( i )).getDbId() );
		// The products' database ids in the order that price sorting gives.
		assertEquals( List.of( "105", "101", "102", "103", "104" ), ids );

		choose( cats, R.id.offersettings, R.id.pricesortbutton, R.id.availsortbutton );
		// Changing a setting rebuilds the screens, so the categories tab is back at its 4 top
		// categories.
		assertEquals( 4, adapter( cats ).getCount() ); // rebuilt: back at the top categories
		CategoryViewController top = tab( 0 );
		tapRow( top, 1 );
		assertTrue( ((CompoundButton) top.findViewById( R.id.sort_3 )).isChecked() );
		// The availability level never decreases down the list; last > 1 shows the page does not
		// hold only the lowest level.
		int count = adapter( top ).getCount(), last = 0;
		for( int i = 1; i <= count; i++ ) {
			int avail = ((OfferInfo) list( top ).getItemAtPosition( i )).getAvail();
			assertTrue( avail >= last );
			last = avail;
		}
		assertTrue( count == 25 && last > 1 );

		choose( top, R.id.languagesettings, R.id.debutton, R.id.frbutton );
		assertEquals( "Catégories", cats.getTitle().toString() );
		// The language switch retitles the screens and refetches the categories with lang=fr.
		assertTrue( asked( "&lang=fr&func=getByCategory&id=0&" ) );

		saved( "language", "fr", "products.sorting", "price", "offers.sorting", "availability" );
		// A fresh start reloads everything from preferences.dat, which the dialogs must then show
		// as checked.
		startFresh();
		launch();
		cats = tab( 1 );
		assertEquals( "Catégories", cats.getTitle().toString() );
		assertEquals( R.id.pricesortbutton, checked( cats, R.id.productsettings ) );
		assertEquals( R.id.availsortbutton, checked( cats, R.id.offersettings ) );
		assertEquals( R.id.frbutton, checked( cats, R.id.languagesettings ) );
	}

	@Test
	public void firstRunSavesDefaultsAndAStoredFileDecidesLocaleAndUnknownSortingsFallBack() throws Exception {
		launch();
		assertTrue( asked( "&lang=de&func=getTopProducts&" ) );
		// A first run writes the defaults to preferences.dat.
		saved( "language", "de", "products.sorting", "label", "offers.sorting", "price",
				"christmas_disable", "false", "christmas_day", "0" );

		Properties p = new Properties();
		p.setProperty( "language", "it" ); // neither fr nor en: German
		// Unknown sortings fall back to label for products and price for offers.
		p.setProperty( "products.sorting", "bestseller" );
		p.setProperty( "offers.sorting", "cheapest" );
		try( FileOutputStream out = new FileOutputStream( prefsFile() ) ) {
			p.store( out, null );
		}
		startFresh();
		launch();
		assertTrue( asked( "&lang=de&func=getTopProducts&" ) );
		CategoryViewController cats = tab( 1 );
		assertEquals( "Kategorien", cats.getTitle().toString() );
		assertEquals( "de", Torvirel.getPreferences().getLanguage() );
		assertEquals( R.id.azsortbutton, checked( cats, R.id.productsettings ) );
		assertEquals( R.id.pricesortbutton, checked( cats, R.id.offersettings ) );
		assertEquals( R.id.debutton, checked( cats, R.id.languagesettings ) );
		// closed without a choice, the three dialogs listen no more
		for( Object listener : (List<?>) ReflectionHelpers.getField( Torvirel.getPreferences(), "listeners" ) )
			assertTrue( listener instanceof CategoryViewController );
	}

	@Test
	public void legendExplainsTheAvailabilityIconsAndAboutShowsNameAndVersion() {
		launch();
		CategoryViewController top = tab( 0 );
		shadowOf( top ).clickMenuItem( R.id.legend );
		settle();
		AlertDialog legend = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals( "Verfügbarkeiten", shadowOf( legend ).getTitle().toString() );
		String[] meanings = top.getResources().getStringArray( R.array.availability_legend );
		ViewGroup rows = (ViewGroup) ((ViewGroup) shadowOf( legend ).getView()).getChildAt( 0 );
		// One row per availability level, 9 in all.
		assertEquals( 9, rows.getChildCount() );
		for( int i = 0; i < 9; i++ ) {
			TextView row = (TextView) rows.getChildAt( i );
			assertEquals( meanings[i], row.getText().toString() );
			// Row i carries the icon of level i + 1, so the levels run from 1 to 9.
			assertEquals( OfferInfo.getAvailImageResource( i + 1 ),
					shadowOf( row.getCompoundDrawables()[0] ).getCreatedFromResId() );
		}

		shadowOf( top ).clickMenuItem( R.id.about );
		settle();
		AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals( "Torvirel", shadowOf( about ).getTitle().toString() );
		// The about text is built from the build's version name and code.
		assertEquals( "Version " + BuildConfig.VERSION_NAME + " (" + BuildConfig.VERSION_CODE + ")",
				shadowOf( about ).getMessage().toString() );
	}

	@Test
	public void christmasGreetingStaysAwayOutsideDecember2020AndItsSecondButtonTurnsItOff() throws Exception {
		launch();
		CategoryViewController top = null;
		// No tab shows a fragment at launch, so the greeting stays away with christmas_day at 0.
		for( int i = 3; i >= 0; i-- ) {
			top = tab( i );
			assertTrue( top.getSupportFragmentManager().getFragments().isEmpty() );
		}
		assertEquals( 0, Torvirel.getPreferences().getChristmasDay() );

		greet( top, DialogInterface.BUTTON_POSITIVE );
		assertFalse( Torvirel.getPreferences().getDisableChristmas() );
		// The positive button leaves the greeting on; the negative one turns it off and saves
		// that.
		greet( top, DialogInterface.BUTTON_NEGATIVE );
		assertTrue( Torvirel.getPreferences().getDisableChristmas() );
		saved( "christmas_disable", "true" );
	}

	@Test
	public void backPopsOneScreenWithItsAnimationAndLeavesTheFirstScreenToTheSystem() {
		launch();
		CategoryViewController cats = tab( 1 );
		// On the first screen Back is not handled, so it is left to the system.
		assertFalse( back( cats ) );
		ListAdapter topCats = adapter( cats );
		tapRow( cats, 0 );
		ListAdapter subCats = adapter( cats );
		tapRow( cats, 0 );
		ListAdapter products = adapter( cats );
		// This product has both a data sheet and a chart, which the loop below needs.
		tapRow( cats, 1 ); // Apple MacBook Air: data sheet and chart
		View offers = content( cats );

		for( int button : new int[] { R.id.datasheetbutton, R.id.pricechartbutton } ) {
			cats.findViewById( button ).performClick();
			settle();
			idleFor( 1000 );
			assertTrue( cats.findViewById( R.id.datasheetlayout ) != null || cats.findViewById( R.id.pricechartlayout ) != null );
			// Back from the sheet or chart brings back the same offers view with a scale
			// animation.
			assertTrue( back( cats ) );
			assertSame( offers, content( cats ) );
			assertTrue( offers.getAnimation() instanceof ScaleAnimation );
			idleFor( 1000 );
		}
		for( ListAdapter previous : new ListAdapter[] { products, subCats, topCats } ) {
			// Each further Back restores the previous adapter instance with a slide animation.
			assertTrue( back( cats ) );
			assertSame( previous, adapter( cats ) );
			assertTrue( content( cats ).getAnimation() instanceof TranslateAnimation );
			idleFor( 1000 );
		}
		// On the top categories again, Back is unhandled.
		assertFalse( back( cats ) );
		assertEquals( 4, adapter( cats ).getCount() );
	}

	// ---------------------------------------------------------------- helpers

	/** Opens a settings dialog from the menu, checks its saved choice, picks another one. */
	private static void choose( CategoryViewController activity, int menuItem, int saved, int choice ) {
		shadowOf( activity ).clickMenuItem( menuItem );
		settle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The dialog must open with the currently saved choice checked before another is picked.
		assertEquals( saved, group( dialog ).getCheckedRadioButtonId() );
		dialog.findViewById( choice ).performClick();
		settle();
		// Picking a choice closes the dialog by itself.
		assertFalse( dialog.isShowing() );
	}

	/** The choice a settings dialog shows checked; the dialog is closed again. */
	private static int checked( CategoryViewController activity, int menuItem ) {
		shadowOf( activity ).clickMenuItem( menuItem );
		settle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		int id = group( dialog ).getCheckedRadioButtonId();
		// Dismissed without a choice, so nothing is saved.
		dialog.dismiss();
		idle();
		return id;
	}

	private static RadioGroup group( Dialog dialog ) {
		// The first child of the dialog's content view is its RadioGroup.
		return (RadioGroup) ((ViewGroup) dialog.findViewById( android.R.id.content )).getChildAt( 0 );
	}

	private static void greet( CategoryViewController activity, int button ) {
		// Shown directly, whatever the date, so both buttons can be tested.
		new TPChristmasDialog().show( activity.getSupportFragmentManager(), null );
		idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals( "Frohe Weihnachten", shadowOf( dialog ).getTitle().toString() );
		dialog.getButton( button ).performClick();
		idle();
		assertFalse( dialog.isShowing() );
	}

	private static boolean back( CategoryViewController activity ) {
		// True when the app handled Back itself.
		return activity.onKeyDown( KeyEvent.KEYCODE_BACK, new KeyEvent( KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK ) );
	}

	/** The visible screen's root view. */
	private static View content( CategoryViewController activity ) {
		return ((ViewGroup) activity.findViewById( android.R.id.content )).getChildAt( 0 );
	}

	/** Whether the app asked the data host a query that starts so. */
	private static boolean asked( String queryStart ) {
		Map<String, byte[]> cache = ReflectionHelpers.getField( TpDataSource.getSharedInstance(), "cache" );
		// Every query the app sent is a cache key, so a prefix match tells whether it was asked.
		return cache.keySet().stream().anyMatch( q -> q.startsWith( queryStart ) );
	}

	private static File prefsFile() {
		return new File( RuntimeEnvironment.getApplication().getDir( "torvirel", 0 ), "preferences.dat" );
	}

	/** Waits (at most 5 s) until preferences.dat holds the key/value pairs; they are saved in the background. */
	private static void saved( String... pairs ) throws IOException, InterruptedException {
		Properties p = new Properties();
		// 100 tries at 50 ms each give about 5 s; clear() drops keys from the previous read before
		// each reload.
		for( int tries = 0; tries < 100; tries++ ) {
			p.clear();
			if( prefsFile().exists() )
				try( FileInputStream in = new FileInputStream( prefsFile() ) ) {
					p.load( in );
				}
			boolean all = true;
			for( int i = 0; i < pairs.length; i += 2 )
				all &= pairs[i + 1].equals( p.getProperty( pairs[i] ) );
			if( all )
				return;
			Thread.sleep( 50 );
		}
		// Fails with the last content read, which shows what was saved instead.
		throw new AssertionError( "preferences.dat: " + p );
	}
}
