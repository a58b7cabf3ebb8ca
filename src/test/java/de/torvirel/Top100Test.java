/*
 * Drives the app from launch to the Top 100 tab through the helpers of TorvirelTestCase, which
 * start the stub data host and reset the app's statics before each test. The tests cover four
 * things: the splash handing over to four tabs, a restart that skips the splash, paging in the Top
 * 100 list, and the Swiss offers note. The note test relies on the preferences file written during
 * the first run surviving startFresh.
 */
package de.torvirel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** The start and the Top 100. */
public class Top100Test extends TorvirelTestCase {

	@Test
	public void startBuildsFourTabsAndTheSplashFadesOut() {
		launch();
		SplashScreenPresenter splash = SplashScreenPresenter.getSharedInstance();
		assertEquals( 100, ((ProgressBar) splash.findViewById( R.id.progressbar )).getProgress() );
		// The splash is still open after launch(), so 2 s more of main-looper time must be enough
		// for it to finish.
		idleFor( 2000 );
		assertTrue( splash.isFinishing() );
		assertEquals( 4, torvirel.getTabHost().getTabWidget().getTabCount() );
	}

	@Test
	public void torvirelStartedAgainWithoutTheSplashBuildsItsTabs() {
		// as Android restores it after its process was killed in the background
		ReflectionHelpers.setStaticField( SplashScreenPresenter.class, "instance", null );
		// With the splash instance cleared, Torvirel is built with no intent from the splash.
		torvirel = Robolectric.buildActivity( Torvirel.class ).setup().get();
		settle();
		assertEquals( 4, torvirel.getTabHost().getTabWidget().getTabCount() );
	}

	@Test
	public void top100ListsTheHostsProductsAndLoadsMoreAtTheEnd() {
		launch();
		CategoryViewController top = tab( 0 );
		ProductListAdapter adapter = (ProductListAdapter) adapter( top );
		// Selecting row 24, the last of this first page, must fetch 10 more rows. The 35 distinct
		// ids then show that the second page repeats no product of the first.
		assertEquals( 25, adapter.getCount() );

		// the most popular product of the stub: 30 offers, from 1065.90
		ListView lv = list( top );
		View row = adapter.getView( 0, null, lv );
		assertEquals( "Apple MacBook Air 13 M2", text( row, R.id.productname ) );
		// Only the digits are compared, so the price's currency and separators don't matter:
		// 1065.90 gives 106590.
		assertEquals( "106590", text( row, R.id.productprice ).replaceAll( "[^0-9]", "" ) );
		assertEquals( "30 " + Torvirel.getAppResources().getString( R.string.offers ), text( row, R.id.numoffers ) );

		lv.setSelection( 24 );
		settle();
		assertEquals( 35, adapter.getCount() );
		Set<String> ids = new HashSet<String>();
		for( int i = 0; i < adapter.getCount(); i++ )
			ids.add( ((ProductInfo) adapter.getItem( i )).getDbId() );
		assertEquals( 35, ids.size() );
	}

	@Test
	public void swissOffersNoteShowsOnAFirstRunOnly() throws Exception {
		launch();
		AlertDialog note = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull( note );
		assertEquals( current().getString( R.string.only_ch_offers ), shadowOf( note ).getMessage().toString() );

		// Preferences write their defaults on a thread of their own.
		File saved = new File( current().getDir( "torvirel", 0 ), "preferences.dat" );
		// Waits at most 100 × 20 ms = 2 s for the file to get content, so the second launch reads
		// what the first run saved.
		for( int i = 0; i < 100 && saved.length() == 0; i++ )
			Thread.sleep( 20 );
		// startFresh clears the statics and the note flag but leaves files, so only the saved
		// preferences can suppress the note.
		startFresh();
		// Drops the first launch's note so that only a dialog of the second launch counts.
		ShadowAlertDialog.reset();
		launch();
		assertSame( null, ShadowAlertDialog.getLatestAlertDialog() );
	}

	private static String text( View row, int id ) {
		return ((TextView) row.findViewById( id )).getText().toString();
	}
}
