/*
 * Robolectric tests of bookmarking, driven through the screens a user touches. They long-press
 * rows and read the context menu's dialog, and they build options menus by hand to see which
 * bookmark item is visible. They click menu items through the activity's shadow, and they read or
 * write bookmarks.dat directly. Each change is followed by settle so the lists show it before the
 * asserts, and file contents are checked by polling, since saving runs on another thread.
 */
package de.torvirel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Menu;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.appcompat.view.menu.MenuBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Bookmarks: offers-screen menu, long-press on product rows, the Bookmarks tab, bookmarks.dat. */
public class BookmarksTest extends TorvirelTestCase {

	/**
	 * Bookmarks product 0 through its context menu and product 1 through its offers screen's menu,
	 * and expects both on tab 3 in that order. It then removes the second again, and checks that
	 * No in the clear dialog keeps the list while Yes empties it.
	 */
	@Test
	public void bookmarkProductsListThemOnTheBookmarksTabAndClearThem() throws Exception {
		launch();
		CategoryViewController top = tab( 0 );
		String first = ((ProductInfo) adapter( top ).getItem( 0 )).getDbId();
		String second = ((ProductInfo) adapter( top ).getItem( 1 )).getDbId();

		// The first context menu item toggles: it reads add before the click and remove after it,
		// which shows that the click bookmarked the product.
		AlertDialog context = longPress( top, 0 );
		assertEquals( top.getString( R.string.add_bookmark ), context.getListView().getAdapter().getItem( 0 ).toString() );
		shadowOf( context ).clickOnItem( 0 );
		settle();
		assertEquals( top.getString( R.string.remove_bookmark ), longPress( top, 0 ).getListView().getAdapter().getItem( 0 ).toString() );

		// Tapping row 1 opens that product's offers screen, where only one of add and delete is
		// visible at a time.
		tapRow( top, 1 );
		assertVisible( menu( top ), R.id.add_bookmark );
		shadowOf( top ).clickMenuItem( R.id.add_bookmark );
		settle();
		assertVisible( menu( top ), R.id.del_bookmark );

		CategoryViewController bookmarks = tab( 3 );
		assertEquals( Arrays.asList( first, second ), ids( adapter( bookmarks ) ) );
		assertTrue( menu( bookmarks ).findItem( R.id.bookmarks ).isVisible() );

		// Tab 0 still shows the second product's offers screen, so del_bookmark removes it. The
		// already open Bookmarks tab updates without being reopened.
		tab( 0 );
		shadowOf( top ).clickMenuItem( R.id.del_bookmark );
		settle();
		assertEquals( Arrays.asList( first ), ids( adapter( bookmarks ) ) );

		tab( 3 );
		shadowOf( bookmarks ).clickMenuItem( R.id.bookmarks );
		clearDialog( bookmarks ).getButton( DialogInterface.BUTTON_NEGATIVE ).performClick();
		settle();
		assertEquals( Arrays.asList( first ), ids( adapter( bookmarks ) ) );
		shadowOf( bookmarks ).clickMenuItem( R.id.bookmarks );
		clearDialog( bookmarks ).getButton( DialogInterface.BUTTON_POSITIVE ).performClick();
		settle();
		// An empty Bookmarks tab still has one row: a null item whose view is the empty row. The
		// clear item is hidden then.
		assertEquals( 1, adapter( bookmarks ).getCount() );
		assertNull( adapter( bookmarks ).getItem( 0 ) );
		ListView lv = list( bookmarks );
		assertEquals( R.id.empty, lv.getAdapter().getView( 0, null, lv ).getId() );
		assertFalse( menu( bookmarks ).findItem( R.id.bookmarks ).isVisible() );
	}

	@Test
	public void bookmarksSurviveARestartAndOldIntegerFilesAreRead() throws Exception {
		// An integer set as an older file holds it. The app must list its ids as the strings 101
		// and 113, sorted.
		TreeSet<Integer> old = new TreeSet<Integer>( Arrays.asList( 113, 101 ) );
		write( old );
		launch();
		CategoryViewController bookmarks = tab( 3 );
		assertEquals( Arrays.asList( "101", "113" ), ids( adapter( bookmarks ) ) );

		// the menu of a bookmarked product offers removing it: the integer ids became strings
		tapRow( bookmarks, 0 );
		assertVisible( menu( bookmarks ), R.id.del_bookmark );
		shadowOf( bookmarks ).clickMenuItem( R.id.del_bookmark );
		// Adding through Torvirel.getBookmarks bypasses the screens and shows that ids need not be
		// numeric.
		Torvirel.getBookmarks().add( "b_9001" );
		settle();
		// The file must come to hold exactly 113 and b_9001, so both changes were saved.
		awaitFile( "113", "b_9001" );

		// restart starts a fresh app, which can only know the bookmarks by reading the file back.
		restart();
		assertEquals( Arrays.asList( "113", "b_9001" ), ids( adapter( tab( 3 ) ) ) );
	}

	@Test
	public void aCorruptEmptyOrUnknownFileStartsWithNoBookmarks() throws Exception {
		// Each of these must give no bookmarks: bytes that are no serialized object, an empty set,
		// and a set of Long, which the app does not accept.
		Object[] files = { "not a set".getBytes(), new TreeSet<String>(), new TreeSet<Long>( Arrays.asList( 101L ) ) };
		for( Object content : files ) {
			if( content instanceof byte[] ) {
				try( FileOutputStream out = new FileOutputStream( file() ) ) {
					out.write( (byte[]) content );
				}
			} else
				write( content );
			restart();
			CategoryViewController bookmarks = tab( 3 );
			assertTrue( Torvirel.getBookmarks().isEmpty() );
			assertNull( adapter( bookmarks ).getItem( 0 ) );
			assertFalse( menu( bookmarks ).findItem( R.id.bookmarks ).isVisible() );
		}
		// the next change writes a readable file again
		Torvirel.getBookmarks().add( "102" );
		// The add rewrites the file in a readable form, so a bad file does not stay.
		awaitFile( "102" );
	}

	/**
	 * Adds the same listener twice, yet each change must reach it only once. After it is removed,
	 * adding 102 goes unseen by it while the Bookmarks tab still updates.
	 */
	@Test
	public void everyChangeNotifiesEachListenerOnceUntilItIsRemoved() {
		launch();
		CategoryViewController tab = tab( 3 );
		final Bookmarks bookmarks = Torvirel.getBookmarks();
		final List<String> seen = new ArrayList<String>();
		BookmarksChangedListener l = new BookmarksChangedListener() {
			public void bookmarksChanged() {
				// Each notice records the whole set at that moment, so the strings show the order
				// of the changes.
				seen.add( Arrays.toString( bookmarks.getAll() ) );
			}
		};
		bookmarks.addListener( l );
		bookmarks.addListener( l );
		bookmarks.add( "101" );
		bookmarks.add( "m_9002" );
		bookmarks.remove( "101" );
		bookmarks.clear();
		bookmarks.removeListener( l );
		bookmarks.add( "102" );
		settle();
		assertEquals( Arrays.asList( "[101]", "[101, m_9002]", "[m_9002]", "[]" ), seen );
		// the Bookmarks tab's list stays registered and shows the last change
		assertEquals( Arrays.asList( "102" ), ids( adapter( tab ) ) );
	}

	// ------------------------------------------------------------------ helpers

	/** Long-presses a visible row and returns the context menu's dialog. */
	private static AlertDialog longPress( Activity activity, int position ) {
		// Children exist only for rows on screen, so the child index is the position minus the
		// first visible position.
		ListView lv = list( activity );
		lv.getChildAt( position - lv.getFirstVisiblePosition() ).performLongClick();
		idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** The options menu as the app builds and prepares it before showing it. */
	private static Menu menu( Activity activity ) {
		// MenuBuilder gives a working Menu outside any toolbar, so the activity's create and
		// prepare steps run just as before showing.
		Menu menu = new MenuBuilder( activity );
		activity.onCreateOptionsMenu( menu );
		activity.onPrepareOptionsMenu( menu );
		return menu;
	}

	private static void assertVisible( Menu menu, int id ) {
		assertTrue( menu.findItem( id ).isVisible() );
		// The other bookmark item must be hidden: any id other than add_bookmark is paired with
		// add_bookmark.
		assertFalse( menu.findItem( id == R.id.add_bookmark ? R.id.del_bookmark : R.id.add_bookmark ).isVisible() );
	}

	private static AlertDialog clearDialog( Activity activity ) {
		// idle lets the dialog from the menu click show. The message check makes sure the latest
		// dialog is the clear question and not an older one.
		idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals( activity.getString( R.string.clear_bookmarks_question ), shadowOf( dialog ).getMessage().toString() );
		return dialog;
	}

	/**
	 * Null items, that is the empty row, are skipped.
	 */
	private static List<String> ids( ListAdapter adapter ) {
		List<String> ids = new ArrayList<String>();
		for( int i = 0; i < adapter.getCount(); i++ )
			if( adapter.getItem( i ) != null )
				ids.add( ((ProductInfo) adapter.getItem( i )).getDbId() );
		return ids;
	}

	private void restart() throws IOException {
		startFresh();
		launch();
	}

	/**
	 * The same file the app reads its bookmarks from: bookmarks.dat in the private torvirel
	 * directory.
	 */
	private static File file() {
		Context c = RuntimeEnvironment.getApplication();
		return new File( c.getDir( "torvirel", 0 ), "bookmarks.dat" );
	}

	private static void write( Object set ) throws IOException {
		try( ObjectOutputStream out = new ObjectOutputStream( new FileOutputStream( file() ) ) ) {
			out.writeObject( set );
		}
	}

	/** Waits (at most 5 s) until the background save has written exactly these ids. */
	private static void awaitFile( String... expected ) throws InterruptedException {
		Object found = null;
		// 100 tries 50 ms apart make the 5 s. A read error means the file is missing or half
		// written, and is tried again.
		for( int i = 0; i < 100; i++ ) {
			try( ObjectInputStream in = new ObjectInputStream( new FileInputStream( file() ) ) ) {
				found = in.readObject();
				if( found instanceof TreeSet && Arrays.equals( expected, ((TreeSet<?>) found).toArray() ) )
					return;
			} catch( Exception e ) {
				// not yet written
			}
			Thread.sleep( 50 );
		}
		// After the last try, this assertion fails and reports the content read last.
		assertArrayEquals( expected, ((TreeSet<?>) found).toArray() );
	}
}
