/*
 * Shows a full-screen splash image with a progress bar and starts Torvirel half a second later.
 * Torvirel reports its startup progress through the static instance. At 100 percent the splash
 * fades out, and it finishes itself when the animation ends.
 */
package de.torvirel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;

public class SplashScreenPresenter extends Activity implements Animation.AnimationListener {

	private static final String LOG_TAG = "SplashScreenPresenter";
	/**
	 * Set in onCreate and returned by getSharedInstance; it is null until a splash has been
	 * created in this process.
	 */
	private static SplashScreenPresenter instance;

	private View    contentView;
	private ProgressBar   progressBar;
	
	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );

		 // use full screen for splash
		requestWindowFeature( Window.FEATURE_NO_TITLE );
		// Both window settings are made before setContentView below, because requestWindowFeature
		// must be called before any content is added.
		getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN, 
							  WindowManager.LayoutParams.FLAG_FULLSCREEN );

		LayoutInflater factory = (LayoutInflater)getSystemService( Context.LAYOUT_INFLATER_SERVICE );
		contentView = factory.inflate( R.layout.splashscreen, null );
		setContentView( contentView );
		// Kept statically so Torvirel can report startup progress while it builds its tabs.
		instance = this;

		ImageView iv = (ImageView)findViewById( R.id.splashimage );
		progressBar = (ProgressBar)findViewById( R.id.progressbar );

		// 0.7 is magic factor to make it fit
		DisplayMetrics metrics = new DisplayMetrics(); 
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// The padding is 0.7 of the image height plus the gap above a vertically centred image. A
		// 400 px image on a 1280 px screen gives 280 + 440 = 720.
		int pad = (int)(0.7*iv.getDrawable().getIntrinsicHeight() +
						        (metrics.heightPixels-iv.getDrawable().getIntrinsicHeight()) / 2);             
		progressBar.setPadding( 0, pad, 0, 0 );
		   
		// let splash be seen for a bit ...
		contentView.postDelayed( new Runnable() {
			@Override
   		 	public void run() {
	       		// Launch main activity
	       		Intent intent = new Intent( SplashScreenPresenter.this, Torvirel.class );
	       		// Starting Torvirel does not close this activity, so updateProgress can still
	       		// reach it while the tabs are built.
	       		startActivityForResult( intent, 0 );
			}
		}, 500 );
	}

 	///////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////

	public static SplashScreenPresenter getSharedInstance() { return instance; }

	///////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////
   
	public void updateProgress( int percent ) {
		progressBar.setProgress( percent );
		
		// Only exactly 100 starts the fade; any other value just moves the bar.
		if( percent == 100 ) {
			Animation fadeOut = AnimationUtils.loadAnimation(this, R.anim.fade_out);
			fadeOut.setAnimationListener( this );
			contentView.startAnimation( fadeOut );
		}
	}

	///////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////
   
    @Override
    public void onAnimationEnd( Animation animation ){ 
    	// Close this activity
    	finish();
	}

	///////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////

	@Override
	public void onAnimationRepeat( Animation animation ){}
    @Override
    public void onAnimationStart( Animation animation ){}
}
