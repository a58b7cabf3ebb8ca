package de.torvirel;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;

/**
 * The app's one way to the data host: plain HTTP GETs of the host's URL prefix plus a query that
 * starts with "&". Answers are kept in memory by their query until removed or bypassed.
 */
public class TpDataSource {

	private static final String LOG_TAG = "TpDataSource";

	private static final int CONNECT_TIMEOUT = 10000;   /* ms */

	private static TpDataSource sharedInstance;

	private HashMap<String, byte[]> cache = new HashMap<String, byte[]>();

	/**
	 * The time stamp of the host's latest answer.
	 */
	private int timeStamp;

	///////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////

	public static synchronized TpDataSource getSharedInstance() {
		if( sharedInstance == null )
			sharedInstance = new TpDataSource();
		return sharedInstance;
	}

	/**
	 * The host's address from the settings, with its query already begun.
	 */
	public String getUrlPrefix() {
		return Torvirel.getAppResources().getString( R.string.data_host_url );
	}

	public synchronized void setTimeStamp( int timeStamp ) {
		this.timeStamp = timeStamp;
	}

	///////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////

	/**
	 * Returns the host's answer to the query, from the cache unless forceReload is set, or null
	 * when the host cannot be reached or answers with an error status.
	 */
	public byte[] getDataFromRemoteHostUsingURLString( String query, boolean forceReload ) {
		if( !forceReload ) {
			synchronized( cache ) {
				byte[] cached = cache.get( query );
				if( cached != null ) return cached;
			}
		}

		byte[] data = loadFromURL( getUrlPrefix() + query );
		if( data != null ) {
			synchronized( cache ) {
				cache.put( query, data );
			}
		}
		return data;
	}

	public void removeFromCache( String query ) {
		synchronized( cache ) {
			cache.remove( query );
		}
	}

	///////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////

	/**
	 * The product's image as image bytes, size pixels wide, or null.
	 */
	public byte[] loadProductImageForId( String id, int size ) {
		return getDataFromRemoteHostUsingURLString(
				String.format( Locale.US, "&func=getProductImage&id=%s&size=%d", id, size ), false );
	}

	public byte[] loadImageFromURL( String url ) {
		if( url == null || url.length() == 0 ) return null;
		return loadFromURL( url );
	}

	///////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////

	private byte[] loadFromURL( String url ) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection)new URL( url ).openConnection();
			connection.setConnectTimeout( CONNECT_TIMEOUT );
			connection.setReadTimeout( Torvirel.MAX_DATA_FETCH_TIME );
			if( connection.getResponseCode() != HttpURLConnection.HTTP_OK ) {
				Log.e( LOG_TAG, "Host answered " + connection.getResponseCode() + " for " + url );
				return null;
			}

			InputStream in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while( (n = in.read(buffer)) != -1 )
				out.write( buffer, 0, n );
			in.close();
			return out.toByteArray();
		} catch( IOException e ) {
			Log.e( LOG_TAG, "Cannot load " + url + ": " + e );
			return null;
		} finally {
			if( connection != null ) connection.disconnect();
		}
	}
}
