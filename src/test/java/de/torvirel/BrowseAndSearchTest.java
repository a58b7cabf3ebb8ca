/*
 * Robolectric tests of the Categories tab (tab 1) and the Search tab (tab 2). They tap rows, press
 * back through onKeyDown, and type into the search field, using idleFor to advance the looper as
 * the typing pauses. They reach the private adapterStack and TpDataSource's cache through
 * ReflectionHelpers to shorten a first page, plant an answer or hold the cache's lock. The cache
 * is keyed by query, so the query strings here must match the ones the adapters send, character
 * for character.
 */
package de.torvirel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Stack;

import de.torvirel.dialog.TPProgressDialog;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Browsing the categories, and search. */
public class BrowseAndSearchTest extends TorvirelTestCase {

	/**
	 * Walks from the top categories into Foto & Video and then into Digitalkameras, a leaf whose
	 * products start in name order. Each toggle reorders them. Row 1 then opens the offers of 114.
	 * Three backs step out, and a fourth is not handled.
	 */
	@Test
	public void categoriesOpenSubcategoriesThenALeafsProductsWhoseTogglesReorderAndBackStepsOut() {
		launch();
		CategoryViewController cats = tab( 1 );
		assertEquals( List.of( "Computer & Büro", "Foto & Video", "Haushalt", "Unterhaltung" ), names( cats ) );
		// No category name shows at the top level. Inside a category it shows the opened
		// category's name.
		assertEquals( View.GONE, cats.findViewById( R.id.catname ).getVisibility() );

		tapRow( cats, 1 );
		assertEquals( List.of( "Digitalkameras", "Objektive" ), names( cats ) );
		assertEquals( "Foto & Video", ((TextView) cats.findViewById( R.id.catname )).getText().toString() );

		tapRow( cats, 0 );
		assertEquals( List.of( "114", "115", "116", "113" ), ids( cats ) );
		assertChecked( cats, R.id.sort_by_name );
		cats.findViewById( R.id.sort_by_price ).performClick();
		settle();
		assertChecked( cats, R.id.sort_by_price );
		assertEquals( List.of( "114", "116", "115", "113" ), ids( cats ) );
		cats.findViewById( R.id.sort_by_pop ).performClick();
		settle();
		assertChecked( cats, R.id.sort_by_pop );
		assertEquals( List.of( "113", "114", "115", "116" ), ids( cats ) );

		tapRow( cats, 1 );
		ShippingOffersListAdapter offers = (ShippingOffersListAdapter) adapter( cats );
		assertEquals( "114", offers.getProduct().getDbId() );
		assertEquals( 9, offers.getCount() );

		assertTrue( back( cats ) );
		assertEquals( List.of( "113", "114", "115", "116" ), ids( cats ) );
		assertTrue( back( cats ) );
		assertEquals( List.of( "Digitalkameras", "Objektive" ), names( cats ) );
		assertTrue( back( cats ) );
		assertEquals( 4, adapter( cats ).getCount() );
		// At the top level the tab does not handle back, so onKeyDown returns false.
		assertFalse( back( cats ) );
	}

	/**
	 * Sony is typed 500 ms after Son. Nothing is listed 500 ms later, but the list fills 900 ms
	 * after the last edit, so the pause lies above 500 ms and at most 900 ms. The first row, id
	 * -1, opens offers for the typed text.
	 */
	@Test
	public void searchListsMatchesOnceTypingPausesAndTheDummyRowOpensTheOffersForTheText() {
		launch();
		CategoryViewController search = tab( 2 );
		EditText input = (EditText) search.findViewById( R.id.searchinput );
		input.setText( "Son" );
		idleFor( 500 );
		input.setText( "Sony" );
		idleFor( 500 );
		settle();
		assertEquals( List.of(), ids( search ) );
		idleFor( 400 );
		settle();
		assertEquals( List.of( "-1", "113", "128", "117" ), ids( search ) );

		tapRow( search, 0 );
		ShippingOffersListAdapter offers = (ShippingOffersListAdapter) adapter( search );
		assertTrue( offers.getProduct().isDummy() );
		assertEquals( 25, offers.getCount() );
		// Position 0 holds the column titles, so the offers sit at positions 1 through getCount.
		for( int i = 1; i <= offers.getCount(); i++ )
			assertTrue( ((ShippingOfferInfo) list( search ).getItemAtPosition( i )).getDescription().startsWith( "Sony " ) );

		assertTrue( back( search ) );
		input.setText( "So" );
		idleFor( 1000 );
		settle();
		assertEquals( List.of( "-1", "113", "128", "117" ), ids( search ) );
	}

	/**
	 * The text changes to Sony W, but row 1 (113) is tapped before the pause ends. The query sent
	 * afterwards must not replace the offers screen.
	 */
	@Test
	public void aResultTappedBeforeTheNextQueryIsSentStaysOpen() {
		launch();
		CategoryViewController search = tab( 2 );
		EditText input = (EditText) search.findViewById( R.id.searchinput );
		input.setText( "Sony" );
		idleFor( 1000 );
		settle();
		input.setText( "Sony W" );
		tapRow( search, 1 ); // the pause of typing ends on the offers screen
		assertEquals( "113", ((ShippingOffersListAdapter) adapter( search )).getProduct().getDbId() );
	}

	/**
	 * A tap on the column titles, position 0 of a search's offers list, must not replace the
	 * adapter, push a screen onto adapterStack or show a TPProgressDialog.
	 */
	@Test
	public void aTapOnTheColumnTitlesOfTheOffersASearchFoundOpensNothing() {
		launch();
		CategoryViewController search = tab( 2 );
		((EditText) search.findViewById( R.id.searchinput )).setText( "Nespresso" );
		idleFor( 1000 );
		settle();
		tapRow( search, 0 );
		ShippingOffersListAdapter offers = (ShippingOffersListAdapter) adapter( search );
		// adapterStack is private. Its size shows whether a tap pushed a new screen.
		Stack<?> stack = ReflectionHelpers.getField( search, "adapterStack" );
		int depth = stack.size();

		ListView lv = list( search );
		View titles = lv.getChildAt( 0 );
		float x = titles.getWidth() / 2f, y = titles.getTop() + titles.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		// A real down and up pair at the row's centre goes through the ListView's own click
		// handling, which performItemClick would skip.
		lv.dispatchTouchEvent( MotionEvent.obtain( down, down, MotionEvent.ACTION_DOWN, x, y, 0 ) );
		lv.dispatchTouchEvent( MotionEvent.obtain( down, down + 50, MotionEvent.ACTION_UP, x, y, 0 ) );
		settle();
		idleFor( 1000 );

		assertTrue( offers == adapter( search ) );
		assertEquals( depth, stack.size() );
		for( Object fragment : search.getSupportFragmentManager().getFragments() )
			assertFalse( fragment instanceof TPProgressDialog );
	}

	/**
	 * The in-category search gets a first page of 2 rows, so setSelection(1) reaches its end and
	 * loads the next page. That page must carry cat=2 too: 128, found by the unrestricted Sony
	 * search, must not appear.
	 */
	@Test
	public void searchInANonTopCategoryStaysInsideItOnEveryPageAndBackReturnsToTheCategory() {
		launch();
		shortFirstPage( "&lang=de&func=find&q=Sony&cat=2&offset=0&limit=%d&offers=0", 2 );
		CategoryViewController cats = tab( 1 );
		// The search-in-category item shows only after a top category has been opened.
		assertFalse( menu( cats ).findItem( R.id.searchincat ).isVisible() );
		tapRow( cats, 1 );
		Menu menu = menu( cats );
		assertTrue( menu.findItem( R.id.searchincat ).isVisible() );

		cats.onOptionsItemSelected( menu.findItem( R.id.searchincat ) );
		settle();
		((EditText) cats.findViewById( R.id.searchinput )).setText( "Sony" );
		idleFor( 1000 );
		settle();
		list( cats ).setSelection( 1 );
		settle();
		assertEquals( List.of( "-1", "113", "117" ), ids( cats ) );

		assertTrue( back( cats ) );
		// Back removes the search field and shows the category's subcategories again.
		assertNull( cats.findViewById( R.id.searchinput ) );
		assertEquals( List.of( "Digitalkameras", "Objektive" ), names( cats ) );
	}

	/**
	 * preferences.dat holds key=value lines. products.sorting=rank must check sort_by_pop and
	 * order the leaf 113, 114, 115, 116.
	 */
	@Test
	public void theSavedProductSortingChecksItsToggleAndOrdersTheLeaf() throws IOException {
		try( FileWriter w = new FileWriter( new File( RuntimeEnvironment.getApplication().getDir( "torvirel", 0 ), "preferences.dat" ) ) ) {
			w.write( "language=de\nproducts.sorting=rank\noffers.sorting=price\n" );
		}
		launch();
		CategoryViewController cats = tab( 1 );
		tapRow( cats, 1 );
		tapRow( cats, 0 );
		assertChecked( cats, R.id.sort_by_pop );
		assertEquals( List.of( "113", "114", "115", "116" ), ids( cats ) );
	}

	/**
	 * initWithCategory is true only for a categories answer with at least one category. Here that
	 * holds for 2 but not for the leaf 21, the unknown 99 or the planted answer for 98 with Total
	 * 0.
	 */
	@Test
	public void onlyACategoriesAnswerOpensSubcategoriesAndErrorOrWrongContentAnswersChangeNoList() {
		launch();
		CategoryListAdapter cat = new CategoryListAdapter();
		assertTrue( cat.initWithCategory( "2" ) );
		assertFalse( cat.initWithCategory( "21" ) );
		assertFalse( cat.initWithCategory( "99" ) );
		HashMap<String, byte[]> cache = ReflectionHelpers.getField( TpDataSource.getSharedInstance(), "cache" );
		// The planted answer is served from the cache, since without forceReload the data source
		// looks there before asking the host.
		cache.put( "&lang=de&func=getByCategory&id=98&offset=0&limit=1000&order=label",
				"TS: 1766059200\nContent:categories\nTotal: 0".getBytes() );
		assertFalse( cat.initWithCategory( "98" ) ); // a category list without a category

		ProductListAdapter products = new ProductListAdapter( torvirel );
		products.initWithCategory( "21", "label" );
		products.updateEntries();
		assertEquals( 4, products.getCount() );
		// A category list, an unknown id and a search in an unknown category must each leave the
		// four products of 21 in place, still led by 114.
		products.initWithCategory( "2", null );
		products.updateEntries();
		products.initWithCategory( "99", null );
		products.updateEntries();
		products.initWithSearchString( "Sony", "99" );
		products.updateEntries();
		assertEquals( "114", ((ProductInfo) products.getItem( 0 )).getDbId() );
		assertEquals( 4, products.getCount() );
	}

	/**
	 * The leaf behind Unterhaltung's first row, id 41, gets a first page of 3 rows. Selecting row
	 * 2 reaches its end, and the remaining rows follow in label order.
	 */
	@Test
	public void theEndOfAShortPageLoadsTheNextRowsOfALeafInItsOrder() {
		launch();
		shortFirstPage( "&lang=de&func=getByCategory&id=41&offset=0&limit=%d&order=label", 3 );

		CategoryViewController cats = tab( 1 );
		tapRow( cats, 3 );
		tapRow( cats, 0 );
		list( cats ).setSelection( 2 );
		settle();
		assertEquals( List.of( "129", "130", "133", "132", "131", "128" ), ids( cats ) );
	}

	/**
	 * A thread holds the cache's lock for 2.5 s. Switching to tab 1 must return within 1.5 s, and
	 * after a re-sort click a getCount on another thread must end within 1 s.
	 */
	@Test
	public void theCategoriesTabAndALeafsReSortingLeaveTheScreenFreeWhileTheHostIsSlow() throws InterruptedException {
		launch();
		slowHost( 2500 );
		long start = System.currentTimeMillis();
		torvirel.getTabHost().setCurrentTab( 1 );
		assertTrue( System.currentTimeMillis() - start < 1500 );
		CategoryViewController cats = tab( 1 );
		tapRow( cats, 1 );
		tapRow( cats, 0 );

		ListAdapter products = adapter( cats );
		// getCount runs on its own thread, so a call that blocks shows as a thread still alive
		// after join's timeout.
		Thread list = new Thread( products::getCount );
		slowHost( 2500 );
		cats.findViewById( R.id.sort_by_price ).performClick();
		Thread.sleep( 500 );
		list.start();
		list.join( 1000 );
		assertFalse( list.isAlive() );
		settle();
		assertEquals( List.of( "114", "116", "115", "113" ), ids( cats ) );
	}

	/** The host answers after ms: the data source's cache stays locked that long. */
	private static void slowHost( long ms ) throws InterruptedException {
		// A caller of getDataFromRemoteHostUsingURLString meanwhile waits at synchronized(cache),
		// just as it would for a host slow to answer.
		Object cache = ReflectionHelpers.getField( TpDataSource.getSharedInstance(), "cache" );
		new Thread( () -> {
			synchronized( cache ) {
				try {
					Thread.sleep( ms );
				} catch( InterruptedException e ) {
					Thread.currentThread().interrupt();
				}
			}
		} ).start();
		// The 100 ms give the new thread time to take the lock before the caller goes on.
		Thread.sleep( 100 );
	}

	/** Makes the host's answer to the first page (limit 25) one of only rows rows, its total unchanged. */
	private static void shortFirstPage( String query, int rows ) {
		TpDataSource source = TpDataSource.getSharedInstance();
		// forceReload fetches a real answer with the small limit, for example limit=2. Stored
		// under the limit=25 query, it gives the app's first-page request only those rows.
		byte[] page = source.getDataFromRemoteHostUsingURLString( String.format( query, rows ), true );
		HashMap<String, byte[]> cache = ReflectionHelpers.getField( source, "cache" );
		cache.put( String.format( query, 25 ), page );
	}

	private static Menu menu( CategoryViewController activity ) {
		// A PopupMenu supplies a Menu for the create and prepare calls.
		Menu menu = new PopupMenu( activity, list( activity ) ).getMenu();
		activity.onCreateOptionsMenu( menu );
		activity.onPrepareOptionsMenu( menu );
		return menu;
	}

	private static boolean back( Activity activity ) {
		// Calling onKeyDown directly returns whether the activity handled back.
		boolean handled = activity.onKeyDown( KeyEvent.KEYCODE_BACK, new KeyEvent( KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK ) );
		settle();
		return handled;
	}

	private static void assertChecked( Activity activity, int id ) {
		// Exactly one of the three sort toggles, the given one, may be checked.
		for( int toggle : new int[] { R.id.sort_by_name, R.id.sort_by_pop, R.id.sort_by_price } )
			assertEquals( toggle == id, ((CompoundButton) activity.findViewById( toggle )).isChecked() );
	}

	private static List<String> names( Activity activity ) {
		List<String> names = new ArrayList<>();
		ListAdapter adapter = adapter( activity );
		for( int i = 0; i < adapter.getCount(); i++ )
			names.add( ((CategoryInfo) adapter.getItem( i )).getName() );
		return names;
	}

	/** The product ids of the visible list, none for its empty row. */
	private static List<String> ids( Activity activity ) {
		List<String> ids = new ArrayList<>();
		ListAdapter adapter = adapter( activity );
		for( int i = 0; i < adapter.getCount(); i++ )
			if( adapter.getItem( i ) != null )
				ids.add( ((ProductInfo) adapter.getItem( i )).getDbId() );
		return ids;
	}
}
