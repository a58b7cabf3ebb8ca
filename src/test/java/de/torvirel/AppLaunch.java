package de.torvirel;

import android.widget.ListAdapter;

import org.junit.Test;

/**
 * Starts the app as its host does (README: mvn -B test -Dtest=AppLaunch) and prints what the Top
 * 100 tab shows. Not one of the tests: its name keeps it out of the plain test run.
 */
public class AppLaunch extends TorvirelTestCase {

	@Test
	public void run() {
		launch();
		ListAdapter top = adapter( tab( 0 ) );
		System.out.println( "Torvirel started with " + torvirel.getTabHost().getTabWidget().getTabCount() + " tabs; Top 100:" );
		for( int i = 0; i < top.getCount(); i++ ) {
			ProductInfo p = (ProductInfo) top.getItem( i );
			System.out.printf( "%3d  %-40s %10.2f  %d offers%n", i + 1, p.getName(), p.getTopPrice() / 100., p.getNumOffers() );
		}
	}
}
