package ar.com.lorvedex.cdirecto;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.widget.TextView;

import ar.com.lorvedex.cdirecto.libs.UploadService;

public class SplashScreen extends Activity {
	private final int SPLASH_DISPLAY_LENGTH = 2000;
	private Boolean started;
	private Handler handler = new Handler();
	
	@Override
    public void onBackPressed() {
    	// Do nothing
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);
        // started is false here, fresh or restored, so each splash schedules its own switch and the
        // service start below does not run: MainActivity starts the upload service on a fresh launch.
        started = false;
        
        TextView tvVersion = (TextView)findViewById(R.id.tvVersion);
		// Shows the app name followed by "1.44".
		tvVersion.setText(String.format("%1$s %2$s.%3$s", getString(R.string.app_name), "1", 44));
        
        if (started == null) {
            Intent intent = new Intent(getApplicationContext(), UploadService.class);
			getApplicationContext().startService(intent);
			started = false;
        }
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	
    	SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
   	    boolean isSplashEnabled = sharedPref.getBoolean("isSplashEnabled", true);
    	
    	if (isSplashEnabled) {
    		// Replace Splash Screen by MainActivity with ±2 seconds delay
    		if (!started) {
	    		started = true;
	    		handler.postDelayed(new Runnable() {
	                @Override
	                public void run() {
	                    /* Create an Intent that will start the MainActivity. */
	                	finish();
	                    Intent mainIntent = new Intent(SplashScreen.this, MainActivity.class);
	                    SplashScreen.this.startActivity(mainIntent);
	                }
	            }, SPLASH_DISPLAY_LENGTH);
    		}
    	} else {
    		// With the splash disabled the switch to MainActivity happens at once, with no delay.
    		finish();
           	Intent mainIntent = new Intent(this, MainActivity.class);
            this.startActivity(mainIntent);
    	}
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	// A splash destroyed before its switch (as on a rotation) leaves the switch to the new one.
    	handler.removeCallbacksAndMessages(null);
    }
}
