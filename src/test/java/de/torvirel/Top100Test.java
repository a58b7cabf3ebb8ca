package de.torvirel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** J1 start and J2 Top 100. */
public class Top100Test extends TorvirelTestCase {

	@Test
	public void startBuildsFourTabsAndTheSplashReachesTheEnd() {
		launch();
		SplashScreenPresenter splash = SplashScreenPresenter.getSharedInstance();
		assertEquals( 100, ((ProgressBar) splash.findViewById( R.id.progressbar )).getProgress() );
		idleFor( 2000 );
		assertTrue( splash.isFinishing() );
		assertEquals( 4, torvirel.getTabHost().getTabWidget().getTabCount() );
	}

	@Test
	public void top100ListsTheHostsProductsAndLoadsMoreAtTheEnd() {
		launch();
		CategoryViewController top = tab( 0 );
		ProductListAdapter adapter = (ProductListAdapter) adapter( top );
		assertEquals( 25, adapter.getCount() );

		ListView lv = list( top );
		ProductInfo first = (ProductInfo) adapter.getItem( 0 );
		TextView row = (TextView) adapter.getView( 0, null, lv ).findViewById( R.id.productname );
		assertEquals( first.getName(), row.getText().toString() );

		lv.setSelection( 24 );
		settle();
		assertEquals( 35, adapter.getCount() );
	}

	@Test
	public void onlySwissOffersNoteShowsOnceOnAFirstRun() {
		launch();
		AlertDialog note = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull( note );
		assertEquals( top().getString( R.string.only_ch_offers ), shadowOf( note ).getMessage().toString() );
	}

	private CategoryViewController top() {
		return current();
	}
}
