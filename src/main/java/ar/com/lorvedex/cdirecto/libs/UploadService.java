package ar.com.lorvedex.cdirecto.libs;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import ar.com.lorvedex.cdirecto.classes.FileUtils;
import ar.com.lorvedex.cdirecto.classes.Report;

/**
 * Short-lived service: it refreshes user data, retries stored reports and then stops itself.
 */
public class UploadService extends Service {
	private Handler handler;
	public static NotificationManager mNotificationManager;
	public static NotificationCompat.Builder mBuilder;

	// Periodically refresh the user data
	private Runnable runnableCode = new Runnable() {
		@Override
		public void run() {
			// A new DatabaseHandler is built on each run, so state is not kept between refreshes.
			DatabaseHandler db = new DatabaseHandler(getApplicationContext());
			db.fetchAllUserData();

			// Repeat every 5 minutes
			handler.postDelayed(runnableCode, 300000);
		}
	};

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		DatabaseHandler db = new DatabaseHandler(this);
		db.fetchAllUserData();

		// If connected, try to upload the pending reports

		if (FileUtils.isConnected(getApplicationContext(), false)) {

			Report[] reports = db.recoverAllStoredReports();
			if (reports != null) {
				for (int i = 0; i < reports.length; i++) {
					Log.i("Saving report", "[" + reports[i].getIdReport() + "]: " + reports[i].getID());
					// Reports that have failed 15 or more times are skipped; the others have their
					// error cleared before a retry.
					if (reports[i].getErrorCount() < 15) {
						reports[i].setError(null);
						db.saveReport(reports[i]);
					}
				}
				// The count logged is all stored reports, including those skipped for too many
				// errors.
				Log.i("Stopping service", reports.length + " saved");
			}
			else {
				Log.i("Stopping service", "No reports to save");
			}
		}

		// The handler is created once, on the thread running onStartCommand, the main thread, so
		// the refresh runnable runs there too and onDestroy can remove every repost of it.
		if (handler == null)
			handler = new Handler();

		// The first refresh runs right away, repeating the fetch done at the top of this method.
		handler.post(runnableCode);

		// Stop service
		stopSelf();

		// No reiniciar el servicio si el sistema lo mata
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		// The refresh ends with the service, so no loop outlives it.
		handler.removeCallbacks(runnableCode);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; the service is meant to be started, not bound.
		throw new UnsupportedOperationException("Not yet implemented");
	}
}
