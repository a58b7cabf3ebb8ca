package de.torvirel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.WrapperListAdapter;

import de.torvirel.stub.TpStubServer;

import java.io.IOException;
import java.net.BindException;
import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the app as Android does (splash, then Torvirel's tabs) against the stub data host of
 * stubs/, which listens where the app's data_host_url setting points. AsyncTasks run on their real
 * threads; settle() waits until they and what they post to the main thread are done.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class TorvirelTestCase {

	public static final int STUB_PORT = 8077;

	private static TpStubServer stub;

	protected Torvirel torvirel;

	@Before
	public void startFresh() throws IOException {
		if( stub == null ) {
			try {
				stub = TpStubServer.start( STUB_PORT );
			} catch( BindException e ) {
				// a stub server of this JVM's other sandbox already listens there
			}
		}
		// a new process: the app's statics start empty, as after a restart
		for( String field : new String[] { "appContext", "prefs", "bookmarks", "dealerVisits",
				"currentZip", "locationManager", "locationProviderCriteria", "metrics" } )
			ReflectionHelpers.setStaticField( Torvirel.class, field, null );
		ReflectionHelpers.setStaticField( Torvirel.class, "currentRadius", "5 km" );
		ReflectionHelpers.setStaticField( Torvirel.class, "useGPS", false );
		ReflectionHelpers.setStaticField( TpDataSource.class, "sharedInstance", null );
		CategoryViewController.onlyChOffersDialogShown = false;
	}

	/** The launcher's way in: the splash starts Torvirel after 500 ms, which builds the tabs. */
	protected Torvirel launch() {
		SplashScreenPresenter splash = Robolectric.buildActivity( SplashScreenPresenter.class ).setup().get();
		idleFor( 1000 );
		Intent intent = shadowOf( splash ).getNextStartedActivityForResult().intent;
		torvirel = Robolectric.buildActivity( Torvirel.class, intent ).setup().get();
		settle();
		return torvirel;
	}

	/** Opens tab 0..3 (Top 100, Categories, Search, Bookmarks) and returns its activity. */
	protected CategoryViewController tab( int index ) {
		torvirel.getTabHost().setCurrentTab( index );
		settle();
		return current();
	}

	protected CategoryViewController current() {
		return (CategoryViewController) torvirel.getLocalActivityManager().getCurrentActivity();
	}

	protected static void idle() {
		shadowOf( Looper.getMainLooper() ).idle();
	}

	/** Runs the main looper until no AsyncTask is left running or queued, at most 20 s. */
	protected static void settle() {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		long end = System.currentTimeMillis() + 20000;
		int quiet = 0;
		while( quiet < 3 && System.currentTimeMillis() < end ) {
			idle();
			boolean busy = pool.getActiveCount() > 0 || !pool.getQueue().isEmpty();
			quiet = busy ? 0 : quiet + 1;
			try {
				Thread.sleep( 20 );
			} catch( InterruptedException e ) {
				Thread.currentThread().interrupt();
			}
		}
		idle();
	}

	protected static void idleFor( long ms ) {
		shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofMillis( ms ) );
	}

	/** The list of the visible screen. */
	protected static ListView list( Activity activity ) {
		return (ListView) activity.findViewById( R.id.list );
	}

	/** The list's own adapter, unwrapped from the header wrapper. */
	protected static ListAdapter adapter( Activity activity ) {
		ListAdapter adapter = list( activity ).getAdapter();
		return adapter instanceof WrapperListAdapter ? ((WrapperListAdapter) adapter).getWrappedAdapter() : adapter;
	}

	/** Taps row position of the visible list (header rows count) and waits for the next screen. */
	protected static void tapRow( Activity activity, int position ) {
		ListView lv = list( activity );
		View row = lv.getAdapter().getView( position, null, lv );
		lv.performItemClick( row, position, 0 );
		settle();
		idleFor( 1000 );
	}
}
