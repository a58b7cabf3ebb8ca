/*
 * Main tab activity and holder of app-wide static state: application context, preferences,
 * bookmarks, dealer visits, postal code, radius, location lookup and display metrics, which other
 * classes read through static getters. onCreate creates each missing static object, so a recreated
 * activity reuses the ones that already exist. It then adds four tabs that each open
 * CategoryViewController and reports progress from 10 to 100 percent to the splash screen. Until
 * onCreate has run in the process, the getters return null and isGPSAvailable throws.
 */
package de.torvirel;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Window;
import android.widget.TabHost;

public class Torvirel extends TabActivity {
    
	private static final String LOG_TAG = "Torvirel";
	
	public static final boolean DEVEL = false;

	/**
	 * In createTabs the first four of these serve as intent extra keys. Each tab's intent holds
	 * only its own key with an empty value, and that key is the only thing that tells the four
	 * intents apart.
	 */
	public static final String  TAB_ID_TOP100     = "Top 100";
	public static final String  TAB_ID_CATS       = "Categories";
	public static final String  TAB_ID_SEARCH     = "Search";
	public static final String  TAB_ID_BOOKMARKS  = "Bookmarks";
	public static final String  TAB_ID_PREFS      = "Preferences";
	
	/**
	 * Read by ShippingOffersListAdapter: once its retries have run this many milliseconds, each
	 * further request forces a reload.
	 */
	public static final int MAX_DATA_FETCH_TIME = 10000;      /* ms */

	private static Context           appContext;
	private static Preferences       prefs;
	private static Bookmarks         bookmarks;
	private static DealerVisits      dealerVisits;
    private static String            currentZip;     
    /**
     * Kept as free text with its unit; setCurrentRadius accepts any value.
     */
    private static String            currentRadius = "5 km";
	private static LocationManager   locationManager;
	private static Criteria          locationProviderCriteria;
	/**
	 * Off until useGPS(true) is called. Only getCurrentLocation reads it; isGPSAvailable does not.
	 */
	private static boolean           useGPS;
	private static DisplayMetrics    metrics;

    public static int startupProgress;
    	
    private TabHost                  mTabHost;
    private TabHost.TabSpec          top100TabSpec;
    private TabHost.TabSpec          categoriesTabSpec;
    private TabHost.TabSpec          searchTabSpec;
    private TabHost.TabSpec          bookmarksTabSpec;

	///////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////

    public static Context getAppContext()    { return appContext; }
    public static Resources getAppResources(){ return appContext.getResources(); }
    public static Preferences getPreferences() { return prefs; }
    public static Bookmarks   getBookmarks() { return bookmarks; }
    public static DealerVisits getDealerVisits() { return dealerVisits; }
    public static String getCurrentZip(){ return currentZip; }
    public static boolean setCurrentZip( String zip ) {
    	// Accepts exactly four characters that Integer.parseInt takes. 8010 passes; 801 and 80a1
    	// fail and leave the old value. A null zip throws instead of returning false.
    	if( zip.length() != 4 ) return false;
    	try {
    		Integer.parseInt(zip);
    	} catch( NumberFormatException e ) { return false; }
    	currentZip = zip;
    	return true;
    }
    public static String getCurrentRadius(){ return currentRadius; }
    /**
     * Stores the value unchecked, including null, and always returns true.
     */
    public static boolean setCurrentRadius( String radius ) { 
    	currentRadius = radius;
    	return true;
    }

    public static void useGPS( boolean use ) { useGPS = use; }
    public static DisplayMetrics getDisplayMetrics() { return metrics; }
    
    public static Location getCurrentLocation() {
    	if( useGPS ) {
    		// Asks for the best enabled provider that fits the fine, low-power, no-cost criteria.
    		// The last known fix it returns may still be null or old.
    		String best = locationManager.getBestProvider( locationProviderCriteria, true );
    		if( best == null ) return null;
    		return locationManager.getLastKnownLocation( best );
    	} else
    		return null;
    }
    
    public static boolean isGPSAvailable() {
		String best = locationManager.getBestProvider( locationProviderCriteria, true );
		if( best == null ) return false;
		Location location = locationManager.getLastKnownLocation( best );
		if( location == null ) return false;        

		// A fix older than one hour (3,600,000 ms) counts as unavailable, so one taken 61 minutes
		// ago gives false.
		if( (System.currentTimeMillis()-location.getTime()) > (1000*3600) )
			return false;
		return true;
    }
 
	///////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate( savedInstanceState );

		// Set first so that getAppContext and getAppResources work for all code run after it.
		appContext = getApplicationContext();
		// Window features are requested after super.onCreate but before setContentView, as Android
		// requires.
		requestWindowFeature( Window.FEATURE_NO_TITLE );
        requestWindowFeature( Window.FEATURE_ACTION_BAR );

	    setContentView( R.layout.main );
        // cache displays basic metrics
        if( metrics == null ) {
        	metrics = new DisplayMetrics(); 
        	getWindowManager().getDefaultDisplay().getMetrics(metrics);
        }
	    // Each shared object is created only while it is null, so the objects from the first
	    // creation in the process are kept.
	    if( prefs == null )
	    	 prefs = new Preferences( getApplication().getApplicationContext() );
        // Each step reports to the splash screen while it is there. Started again after its
        // process was killed, Torvirel comes up without one and builds its tabs all the same.
        showInitProgress( 10 );
        if( bookmarks == null )
        	bookmarks = new Bookmarks( getApplication().getApplicationContext() );
        showInitProgress( 15 );
        if( dealerVisits == null )
        	dealerVisits = new DealerVisits( getApplication().getApplicationContext() );
        showInitProgress( 20 );
        // The manager and criteria set here are what getCurrentLocation and isGPSAvailable depend
        // on.
        if( locationManager == null )
        	locationManager = (LocationManager)getSystemService( Context.LOCATION_SERVICE );
        if( locationProviderCriteria == null ) {
        	locationProviderCriteria = new Criteria();
        	locationProviderCriteria.setAccuracy( Criteria.ACCURACY_FINE );
        	locationProviderCriteria.setPowerRequirement( Criteria.POWER_LOW );
        	locationProviderCriteria.setCostAllowed(false);
        }
                
        // createTabs works on the host stored here, so this assignment must come first.
        mTabHost = getTabHost();
        createTabs();
	}
	
	///////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////

	private void showInitProgress( int percent ) {
		// No instance means no splash was created in this process, and the report is skipped.
		SplashScreenPresenter splash = SplashScreenPresenter.getSharedInstance();
		if( splash != null )
			splash.updateProgress( percent );    
	}
	
	///////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////

	private void createTabs() {
		// All four tabs open CategoryViewController. They differ only in the extra key and the
		// icon, and their tags run from tab_1 to tab_4.
		Intent intent = new Intent( this, CategoryViewController.class );
		intent.putExtra( TAB_ID_TOP100, "" );
        top100TabSpec = mTabHost.newTabSpec( "tab_1" )
        						.setIndicator( null, getResources().getDrawable(R.drawable.top100_selector) )
        						.setContent( intent );
        mTabHost.addTab( top100TabSpec );
        // Progress climbs to 40, 60, 80 and 100 as the tabs are added; reaching 100 starts the
        // splash fade-out.
        showInitProgress( 40 );
        
		intent = new Intent( this, CategoryViewController.class );
		intent.putExtra( TAB_ID_CATS, "" );
        categoriesTabSpec = mTabHost.newTabSpec( "tab_2" )
        							.setIndicator( null, getResources().getDrawable(R.drawable.kategorie_selector) )
        							.setContent( intent );
        mTabHost.addTab( categoriesTabSpec );
        showInitProgress( 60 );

        intent = new Intent( this, CategoryViewController.class );
        intent.putExtra( TAB_ID_SEARCH, "" );
        searchTabSpec = mTabHost.newTabSpec( "tab_3" )
        						.setIndicator( null, getResources().getDrawable(R.drawable.search_selector) )
        						.setContent( intent );
        mTabHost.addTab( searchTabSpec );
        showInitProgress( 80 );
        
        intent = new Intent( this, CategoryViewController.class );
        intent.putExtra( TAB_ID_BOOKMARKS, "" );
        bookmarksTabSpec = mTabHost.newTabSpec( "tab_4" )
        						   .setIndicator( null, getResources().getDrawable(R.drawable.bookmark_selector) )
        						   .setContent( intent );        
        mTabHost.addTab( bookmarksTabSpec );
        showInitProgress( 100 );
	}
	
	///////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////
    
    public static int safeParseInt( String s ) {
    	// Null or empty gives 0. Any other text must parse in full, so abc or a leading space
    	// still throws NumberFormatException.
    	if( (s==null) || (s.length()==0) ) return 0;
    	return Integer.parseInt( s );
    }

    /**
     * Null or empty gives 0f; any other text that Float.parseFloat rejects throws
     * NumberFormatException.
     */
    public static float safeParseFloat( String s ) {
    	if( (s==null) || (s.length()==0) ) return 0f;
    	return Float.parseFloat( s );
    }
}
