/*
 * Robolectric tests of a product's offers screen. They cover the header and offer rows, the three
 * sort toggles, and paging from 25 to 30 offers. They also check the retries of a failed page and
 * of a "still collecting" answer, the data sheet and price chart views with Back, PriceChartView's
 * year window, and dealer details with their visited flag. Several tests put answers for exact
 * query strings into TpDataSource's private cache map by reflection, so the app reads them in
 * place of the host's answers. offersOf reuses a running app while a product list shows and
 * launches otherwise; restart clears torvirel so the next offersOf launches anew.
 */
package de.torvirel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** A product's offers, its data sheet and price chart, a dealer's details. */
public class OffersDataSheetChartDealerTest extends TorvirelTestCase {

	// Top 100 rows: MacBook (30 offers, large image, data sheet), Acer (no image, no sheet), a book
	private static final int MACBOOK = 0, ACER = 21, BOOK = 24;

	@Test
	public void productOffersShowHeaderRowsAndReSortAndPage() {
		CategoryViewController top = offersOf( MACBOOK );
		View header = row( top, 0 );
		assertEquals( "Apple MacBook Air 13 M2", text( header, R.id.productname ) );
		assertEquals( "13.6 Zoll, Apple M2, 8 GB RAM, 256 GB SSD", text( header, R.id.productfeatures ) );
		// Layer 1 is the frame; with a large image available it is the variant with the magnifier.
		assertEquals( R.drawable.c4d2dc_100x100_lupe, imageLayer( header, 1 ) );
		ListAdapter offers = adapter( top );
		// Positions run from 1 to getCount() because list position 0 is the header, which the
		// adapter's count leaves out.
		for( int pos = 1; pos <= offers.getCount(); pos++ ) {
			ShippingOfferInfo o = (ShippingOfferInfo) list( top ).getItemAtPosition( pos );
			View row = row( top, pos );
			assertEquals( o.getDealerName(), text( row, R.id.dealername ) );
			assertEquals( o.getDescription(), text( row, R.id.offerdescription ) );
			// Only digits, plus signs and newlines are compared, so the currency and separators in
			// the row's text don't matter.
			assertEquals( chf( o.getFullPrice() ), digits( text( row, R.id.offerprice ) ) );
			// A discounter row shows a label instead of the price plus shipping.
			assertEquals( o.isDiscounter() ? app( R.string.discounter ) : chf( o.getOfferPrice() ) + "\n+" + chf( o.getOfferShipping() ),
					digits( text( row, R.id.offerpricecalc ) ) );
			assertEquals( OfferInfo.getAvailImageResource( o.getAvail() ), resId( row, R.id.availimg ) );
		}
		assertSorted( top, 1, "price" );
		top.findViewById( R.id.sort_3 ).performClick();
		settle();
		assertSorted( top, 3, "availability" );
		top.findViewById( R.id.sort_2 ).performClick();
		settle();
		assertSorted( top, 2, "shippingPrice" );
		// The first page holds 25 offers; selecting position 25 reaches the list's end and loads
		// the next 5, for 30 in all.
		assertEquals( 25, offers.getCount() );
		list( top ).setSelection( 25 );
		settle();
		assertEquals( 30, offers.getCount() );

		// A product with a large image opens it in a dialog titled with the product name.
		header.findViewById( R.id.productimg ).performClick();
		settle();
		AlertDialog large = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals( "Apple MacBook Air 13 M2", shadowOf( large ).getTitle().toString() );
		assertNotNull( ((ImageView) shadowOf( large ).getView()).getDrawable() );
	}

	@Test
	public void aPageOfOffersThatFailedIsAskedAgainOnTheNextScroll() {
		CategoryViewController top = offersOf( MACBOOK );
		// The exact key of the second page: offset 25, limit 5, price order.
		String page = "&lang=de&func=getOffers&id=103&offset=25&limit=5&order=price";
		Map<String, byte[]> cache = ReflectionHelpers.getField( TpDataSource.getSharedInstance(), "cache" );
		// A cached failure answer for that key makes the page fail without asking the host, so the
		// count stays at 25.
		cache.put( page, "Exception: busy".getBytes() );
		list( top ).setSelection( 25 );
		settle();
		assertEquals( 25, adapter( top ).getCount() );
		// Once the entry is removed, scrolling up and down again has to ask again, and the 5
		// offers arrive.
		cache.remove( page );
		list( top ).setSelection( 0 );
		list( top ).setSelection( 25 );
		settle();
		assertEquals( 30, adapter( top ).getCount() );
	}

	@Test
	public void headerShowsPlaceholderWithoutImageAndDisablesWhatTheProductLacks() {
		View header = row( offersOf( ACER ), 0 );
		// Without an image, layer 0 is the placeholder and the frame has no magnifier, and the
		// image gets no click listener.
		assertEquals( R.drawable.sorry_no_picture, imageLayer( header, 0 ) );
		assertEquals( R.drawable.c4d2dc_100x100, imageLayer( header, 1 ) );
		assertFalse( header.findViewById( R.id.productimg ).hasOnClickListeners() );
		// No data sheet disables its button; the Acer still has a price chart.
		assertFalse( header.findViewById( R.id.datasheetbutton ).isEnabled() );
		assertTrue( header.findViewById( R.id.pricechartbutton ).isEnabled() );
		back();
		header = row( offersOf( BOOK ), 0 );
		assertEquals( -1, imageLayer( header, 0 ) ); // the host's image of the book, asked for without "b_"
		// The book has no price chart, so that button is disabled.
		assertFalse( header.findViewById( R.id.pricechartbutton ).isEnabled() );
	}

	@Test
	public void savedOfferSortingChecksItsToggle() throws IOException {
		// Indices 1 and 2 of VALID_OFFER_SORTINGS; each should check the toggle one past its
		// index.
		for( int sorting : new int[] { 1, 2 } ) {
			restart();
			// Written after restart so the file is in place when the next launch loads
			// preferences.
			write( "preferences.dat", "language=de\nproducts.sorting=label\noffers.sorting="
					+ Preferences.VALID_OFFER_SORTINGS[sorting] + "\nchristmas_disable=true\nchristmas_day=0\n" );
			assertSorted( offersOf( ACER ), sorting + 1, Preferences.VALID_OFFER_SORTINGS[sorting] );
		}
	}

	@Test
	public void stillCollectingAnswerIsAskedAgainUntilOffersCome() {
		launch();
		// the host's first answer for the MacBook's offers, whatever the stub answered before
		Map<String, byte[]> cache = ReflectionHelpers.getField( TpDataSource.getSharedInstance(), "cache" );
		// A progress answer with no offers yet, put in for the first page's exact key.
		cache.put( "&lang=de&func=getOffers&id=103&offset=0&limit=25&order=price", "TS: 1766059200\nContent:offers\nprogress: 50".getBytes() );
		long start = System.currentTimeMillis();
		tapRow( tab( 0 ), MACBOOK );
		// The 25 offers arriving shows that the app asked again instead of showing the progress
		// answer.
		assertEquals( 25, adapter( current() ).getCount() );
		assertTrue( System.currentTimeMillis() - start < 9000 ); // asked again, not left to the 10 s forced reload
	}

	@Test
	public void dataSheetZoomsToItsRowsAndBackZoomsOut() {
		CategoryViewController top = offersOf( MACBOOK );
		ListAdapter offers = adapter( top );
		row( top, 0 ).findViewById( R.id.datasheetbutton ).performClick();
		settle();
		// idleFor lets the zoom animation end before the view is read.
		idleFor( 1000 );
		assertNotNull( top.findViewById( R.id.datasheetlayout ) );
		// The data sheet has 12 rows: the title, a section heading, key/value rows, a plain
		// paragraph and a dotted item.
		assertEquals( 12, list( top ).getCount() );
		assertEquals( "Apple MacBook Air 13 M2", ((TextView) row( top, 0 )).getText().toString() );
		assertEquals( "Technische Daten", ((TextView) row( top, 1 )).getText().toString() );
		assertEquals( "Prozessor:", text( row( top, 3 ), R.id.propertykey ) );
		assertEquals( "Apple M2, 8-Core CPU", text( row( top, 3 ), R.id.propertyval ) );
		assertEquals( "13.6 Zoll, Apple M2, 8 GB RAM, 256 GB SSD.", text( row( top, 9 ), R.id.plain ) );
		assertEquals( "Garantie: 2 Jahre Herstellergarantie", text( row( top, 10 ), R.id.dottext ) );
		back();
		// Back removes the sheet and restores the same adapter instance, not a reloaded one.
		assertNull( top.findViewById( R.id.datasheetlayout ) );
		assertEquals( offers, adapter( top ) );
	}

	@Test
	public void priceChartZoomsToTheYearWithHighestAndLowestAndBackZoomsOut() {
		CategoryViewController top = offersOf( MACBOOK );
		ListAdapter offers = adapter( top );
		Map<Date, Integer> prices = ((ShippingOffersListAdapter) offers).getProduct().getPriceChartData();
		row( top, 0 ).findViewById( R.id.pricechartbutton ).performClick();
		settle();
		idleFor( 1000 );
		PriceChartView chart = (PriceChartView) top.findViewById( R.id.pricechartimg );
		// All 27 prices lie within the chart, so its extremes are the series' max and min.
		assertEquals( 27, prices.size() );
		assertEquals( (int) Collections.max( prices.values() ), chart.getHighestPrice() );
		assertEquals( (int) Collections.min( prices.values() ), chart.getLowestPrice() );
		back();
		assertNull( top.findViewById( R.id.pricechartlayout ) );
		assertEquals( offers, adapter( top ) );
	}

	@Test
	public void theChartStepsToEachPriceOfTheYearAndDrawsNothingWithoutOne() {
		launch();
		long day = 24 * 3600000L, now = System.currentTimeMillis();
		// the lowest price is the year's first, also when an older price leads into the year
		float lowest = lowestPoint( chart( now - 200 * day, 3000, now - 100 * day, 5000 ) );
		assertEquals( lowest, lowestPoint( chart( now - 400 * day, 5000, now - 200 * day, 3000, now - 100 * day, 5000 ) ), 0.01f );
		// every price older than a year
		assertNull( ReflectionHelpers.getField( chart( now - 400 * day, 5000, now - 380 * day, 3000 ), "bitmap" ) );
	}

	@Test
	public void dealerDetailsShowTheDealerAndOpenDialerMailAndFollowLink() {
		// Dealer 501's first offer on the MacBook screen opens its details.
		CategoryViewController top = dealerOf( offersOf( MACBOOK ), 501 );
		View v = top.getWindow().getDecorView();
		assertEquals( "Bitwerk AG", text( v, R.id.dealerdetailsname ) );
		assertNotNull( ((ImageView) v.findViewById( R.id.dealerlogo )).getDrawable() );
		assertEquals( R.drawable.rating_5, resId( v, R.id.dealerratingimg ) );
		// Only the leading "5.3 (2418 " is compared, since the rest of the text is free wording.
		assertTrue( text( v, R.id.dealerratingtext ).startsWith( "5.3 (2418 " ) );
		assertEquals( "Bitwerk AG\nHardturmstrasse 120\n8005 Zürich", text( v, R.id.dealeraddresstext ) );
		assertEquals( "044 575 95 01", text( v, R.id.dealerfaxtext ) );
		assertEquals( "https://www.bitwerk.ch", text( v, R.id.dealersitetext ) );
		assertEquals( "A-Post CHF 7.90\nAb CHF 100.00 versandkostenfrei", text( v, R.id.dealershippingdetailstext ) );

		assertEquals( "tel:044 575 95 00", click( top, R.id.dealerphonetext, Intent.ACTION_DIAL ) );
		assertEquals( "mailto:info@bitwerk.ch", click( top, R.id.dealermailtext, Intent.ACTION_SENDTO ) );
		String follow = click( top, R.id.dealerdetailsname, Intent.ACTION_VIEW );
		// The dealer name's link is a follow query on the data host with the dealer and offer ids.
		assertTrue( follow.startsWith( TpDataSource.getSharedInstance().getUrlPrefix() + "&lang=de&func=follow&dealerID=501&offerID=" ) );
		// The first follow in this run carries visited=0; it records a visit, so every later link
		// below carries 1.
		assertEquals( "0", Uri.parse( follow ).getQueryParameter( "visited" ) );
		for( int id : new int[] { R.id.dealerlogo, R.id.offerdescription, R.id.dealersitetext } )
			assertEquals( "1", visited( top, id ) );
	}

	@Test
	public void fewRatingsShowNoRatingAndFormMailIsText() {
		// Only 9 ratings: no rating image and an empty rating text.
		CategoryViewController top = dealerOf( offersOf( ACER ), 508 ); // 9 ratings
		assertNull( ((ImageView) top.findViewById( R.id.dealerratingimg )).getDrawable() );
		assertEquals( "", ((TextView) top.findViewById( R.id.dealerratingtext )).getText().toString() );
		back();
		// Dealer 505 has a contact form instead of a mail address, so the text is not clickable.
		TextView mail = (TextView) dealerOf( top, 505 ).findViewById( R.id.dealermailtext );
		assertEquals( app( R.string.hpform ), mail.getText().toString() );
		assertFalse( mail.hasOnClickListeners() );
	}

	@Test
	public void visitedIsOneWithinADayOfTheLastVisitAlsoAfterARestart() throws IOException {
		SimpleDateFormat f = new SimpleDateFormat( "yyyy-MM-dd' 'HH:mm:ss.SSSZ" );
		long now = System.currentTimeMillis();
		// Dealer 501 was last visited 25 hours ago, which is outside a day; dealer 505 was visited
		// 2 hours ago, which is inside.
		write( "dealervisits.dat", "501=" + f.format( new Date( now - 25 * 3600000L ) ) + "\n505=" + f.format( new Date( now - 2 * 3600000L ) ) );
		CategoryViewController top = dealerOf( offersOf( ACER ), 505 );
		assertEquals( "1", visited( top, R.id.dealersitetext ) );
		back();
		// The 25-hour-old visit gives 0, and this click records a new visit for 501.
		assertEquals( "0", visited( dealerOf( top, 501 ), R.id.dealersitetext ) );
		restart();
		// After a restart the visit is read back from dealervisits.dat, so 501 gives 1.
		assertEquals( "1", visited( dealerOf( offersOf( ACER ), 501 ), R.id.dealerlogo ) );
	}

	// ---------------------------------------------------------------- helpers

	/** A chart of the prices at the times given in pairs, laid out on a 320 x 480 screen. */
	private PriceChartView chart( long... timesAndPrices ) {
		TreeMap<Date, Integer> prices = new TreeMap<>();
		// Arguments come as time/price pairs; the TreeMap keeps the prices in date order.
		for( int i = 0; i < timesAndPrices.length; i += 2 )
			prices.put( new Date( timesAndPrices[i] ), (int) timesAndPrices[i + 1] );
		PriceChartView chart = new PriceChartView( torvirel );
		chart.setChartData( "chart", prices );
		// An exact 320 x 480 measure and layout make the view compute graphPoints and bitmap,
		// which the tests read by reflection.
		chart.measure( View.MeasureSpec.makeMeasureSpec( 320, View.MeasureSpec.EXACTLY ),
				View.MeasureSpec.makeMeasureSpec( 480, View.MeasureSpec.EXACTLY ) );
		chart.layout( 0, 0, 320, 480 );
		return chart;
	}

	/** The graph's lowest point: its largest y. */
	private static float lowestPoint( PriceChartView chart ) {
		// The points are x,y pairs, so odd indices are y values; a larger y is lower on screen,
		// hence the maximum.
		float[] points = ReflectionHelpers.getField( chart, "graphPoints" );
		float y = 0;
		for( int i = 1; i < points.length; i += 2 )
			y = Math.max( y, points[i] );
		return y;
	}

	/** Launches unless a product list shows, taps the Top 100 row and returns the tab showing its offers. */
	private CategoryViewController offersOf( int topRow ) {
		// torvirel is null after restart, and any screen that is not a product list, such as open
		// offers, is replaced by a fresh launch.
		if( torvirel == null || !(adapter( current() ) instanceof ProductListAdapter) )
			launch();
		CategoryViewController top = tab( 0 );
		tapRow( top, topRow );
		assertTrue( adapter( top ) instanceof ShippingOffersListAdapter );
		return top;
	}

	/** Taps the first offer of the dealer. */
	private CategoryViewController dealerOf( CategoryViewController top, int dealerId ) {
		ListAdapter offers = adapter( top );
		// Scans the offers from position 1 and taps the first one whose dealer id matches; no
		// match fails the test.
		for( int pos = 1; pos <= offers.getCount(); pos++ )
			if( ((OfferInfo) list( top ).getItemAtPosition( pos )).getDealerId() == dealerId ) {
				tapRow( top, pos );
				assertNotNull( top.findViewById( R.id.dealerdetailsname ) );
				return top;
			}
		throw new AssertionError( "no offer of dealer " + dealerId );
	}

	private void restart() throws IOException {
		startFresh();
		torvirel = null;
	}

	private void back() {
		// Sends Back to the current tab, then idles through the closing animation.
		current().onKeyDown( KeyEvent.KEYCODE_BACK, new KeyEvent( KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK ) );
		settle();
		idleFor( 1000 );
	}

	/** Toggle sort_N alone is checked and the offers come in the host's order for it. */
	private static void assertSorted( Activity a, int checked, String order ) {
		int[] toggles = { R.id.sort_1, R.id.sort_2, R.id.sort_3 };
		// Exactly one toggle may be checked: the one numbered `checked`.
		for( int n = 1; n <= 3; n++ )
			assertEquals( n == checked, ((CompoundButton) a.findViewById( toggles[n - 1] )).isChecked() );
		ListAdapter offers = adapter( a );
		// Each row is compared with the one before it. For price, the offer price must rise; for
		// availability, the avail level must rise; equal keys must then have non-decreasing full
		// prices. Any other order gives cmp 0, so only full prices are checked. Example: offer
		// prices 2000, 2000 with full prices 2100, 2200 pass, while full prices 2200, 2100 fail.
		for( int pos = 2; pos <= offers.getCount(); pos++ ) {
			ShippingOfferInfo p = (ShippingOfferInfo) list( a ).getItemAtPosition( pos - 1 ), o = (ShippingOfferInfo) list( a ).getItemAtPosition( pos );
			int cmp = order.equals( "price" ) ? Integer.compare( p.getOfferPrice(), o.getOfferPrice() )
					: order.equals( "availability" ) ? Integer.compare( p.getAvail(), o.getAvail() ) : 0;
			assertTrue( order + " at " + pos, cmp < 0 || cmp == 0 && p.getFullPrice() <= o.getFullPrice() );
		}
	}

	/** Clicks the view and returns the data of the activity it starts, which must have the action. */
	private String click( Activity a, int id, String action ) {
		a.findViewById( id ).performClick();
		idle();
		Intent intent = shadowOf( a ).getNextStartedActivity();
		// The started intent may be recorded on the tab itself or on the app's main activity, so
		// both are checked.
		if( intent == null )
			intent = shadowOf( (Activity) torvirel ).getNextStartedActivity();
		assertEquals( action, intent.getAction() );
		return intent.getData().toString();
	}

	private String visited( Activity a, int id ) {
		// Follows the link and returns the visited parameter of the follow URL.
		return Uri.parse( click( a, id, Intent.ACTION_VIEW ) ).getQueryParameter( "visited" );
	}

	private static View row( Activity a, int position ) {
		return list( a ).getAdapter().getView( position, null, list( a ) );
	}

	private static String text( View v, int id ) {
		return ((TextView) v.findViewById( id )).getText().toString();
	}

	private static int resId( View v, int id ) {
		// The id of the resource that the drawable shown was created from.
		return shadowOf( ((ImageView) v.findViewById( id )).getDrawable() ).getCreatedFromResId();
	}

	/** The resource the header image's layer comes from: 0 the picture, 1 the frame; -1 for a host's bitmap. */
	private static int imageLayer( View header, int layer ) {
		return shadowOf( ((LayerDrawable) ((ImageView) header.findViewById( R.id.productimg )).getDrawable() ).getDrawable( layer ) )
				.getCreatedFromResId();
	}

	private static String app( int id ) {
		return Torvirel.getAppResources().getString( id );
	}

	/** 106590 (hundredths) as the digits a price shows. */
	private static String chf( int hundredths ) {
		// 106590 becomes "1065" + "90" = "106590"; the hundredths are zero-padded, so 5 becomes
		// "0" + "05" = "005".
		return hundredths / 100 + String.format( "%02d", hundredths % 100 );
	}

	private static String digits( String s ) {
		// (?s) lets . match newlines. Text with any digit keeps only digits, + and newlines, so
		// "CHF 1'065.90" becomes "106590"; text without digits, like the discounter label, is
		// returned unchanged.
		return s.matches( "(?s).*\\d.*" ) ? s.replaceAll( "[^0-9+\n]", "" ) : s;
	}

	private static void write( String name, String content ) throws IOException {
		// Overwrites the named file in the app's "torvirel" directory, where Preferences and the
		// dealer visits are read from.
		File dir = RuntimeEnvironment.getApplication().getDir( "torvirel", Context.MODE_PRIVATE );
		try( FileWriter w = new FileWriter( new File( dir, name ) ) ) {
			w.write( content );
		}
	}
}
