/*
 * Handles broadcasts carrying ConnectivityManager.EXTRA_NETWORK_INFO and acts only on WiFi
 * changes. When WiFi disconnects while the "running" flag in the "prefrences" file is true, it
 * posts a notification and sends DownloadService a pause request. When WiFi connects, it starts
 * DownloadService once for every row in the movies table of MovieData.db marked interrupted.
 * getRunning reports whether any running service's class name contains "DownloadService".
 */
package com.MibeVik;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;

import com.brilarel.foxintlecopy.R;

import java.util.Random;

public class WiFiBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    	Log.e("FOO", "FOO");
        Bundle extras = intent.getExtras();

        // Intents with no extras fall through with no action.
        if (extras != null) {
        	
        	NetworkInfo networkInfo = (NetworkInfo) intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
            // This "prefrences" file is separate from the FDCPrefs file used by TopMenuActivity;
            // "running" defaults to false, so no disconnect notification is posted until that key
            // is set.
            SharedPreferences settings = context.getSharedPreferences("prefrences",Context.MODE_PRIVATE);
        	
            // Both conditions are checked on every broadcast, but one NetworkInfo can match at
            // most one of them, since its state cannot be both DISCONNECTED and CONNECTED.
            if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI && networkInfo.getDetailedState() == NetworkInfo.DetailedState.DISCONNECTED && settings.getBoolean("running", false)){
          		Log.e("DISCONNECTED", "DISCONNECTED");
          		
          		
          		int icon = R.drawable.cover;
          		
          		CharSequence contentTitle = "Disconnected";
          		CharSequence contentText = "Wifi is needed to resume download.";
          		
          		Intent notificationIntent = new Intent(context, WiFiBroadcastReceiver.class);
          		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
          		
          		long when = System.currentTimeMillis();
          		
          		Notification notification;
          		String tickerText = "Wifi Disconnected";
          		notification = new Notification(icon, tickerText, when);
          		// DEFAULT_ALL applies the device's default sound, vibration and lights.
          		notification.defaults = Notification.DEFAULT_ALL;
          		
          		
          		
          		notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
          		
          		
          		// A random ID for each notification means each disconnect adds a new notification
          		// rather than replacing the previous one.
          		Random rand = new Random();
          		
          		
          		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
          		mNotificationManager.notify(rand.nextInt(), notification);
          		
          		// ask the download service to pause
          		Intent intentr = new Intent(context, DownloadService.class);
				intentr.putExtra("pause", true);
				context.startService(intentr);
          	   	
				
          	}
          	else{
          		Log.e("FALSE", "FALSE1");
          	}
            if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI && networkInfo.getDetailedState() == NetworkInfo.DetailedState.CONNECTED ){	
            	
            	Log.e("DOWNLOADS", "RESUMING");
            	
            	NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        		SQLiteDatabase db = context.openOrCreateDatabase("MovieData.db", SQLiteDatabase.CREATE_IF_NECESSARY, null);
        		
        		String sql = "create table if not exists movies (id INTEGER PRIMARY KEY, serial STRING, filename STRING, status INTEGER, name STRING);";
        		db.execSQL(sql);
            	
            	// The columns come back as filename (0), name (1) and status (2), which fixes the
            	// indexes read in the loop.
            	Cursor c = db.query("movies", new String[] {"filename", "name", "status"}, "status=?", new String[]{Integer.toString(DownloadService.DOWNLOAD_STATUS_INTERRUPTED)}, null, null, null);
            	
            	
            	//resume 2s
            	
            		Log.e("RESUME COUNT", Integer.toString(c.getCount()));
            		// Unlike TopMenuActivity, every interrupted row is started here; with three
            		// such rows, DownloadService receives three separate start intents.
            		for(int i = 0; i < c.getCount(); i++){
            			c.moveToPosition(i);
            			
            				// Whatever the local names say, column 1 (name) goes out as "name" and
            				// column 0 (filename) as "downloadUrl", the same extras
            				// TopMenuActivity sends.
            				String filename = c.getString(1);
            				String url = c.getString(0);
                            
                            Intent newintent = new Intent(context.getApplicationContext(), DownloadService.class);
            				newintent.putExtra("downloadUrl", url);
            				newintent.putExtra("name", filename);
            				context.startService(newintent);
            			
            			
            		}
            		
            		c.close();
                	db.close();
            	
            	
            	
            }else{
          		Log.e("FALSE", "FALSE1");
          	}
        }
    }
    
    /**
     * Scans all running services and returns true at the first whose class name contains
     * "DownloadService", logging the result either way.
     */
    public boolean getRunning(Context context){
    	ActivityManager manager = (ActivityManager) context.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
    	for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
    	    if (service.service.getClassName().contains("DownloadService")) {
    	    	Log.e("STATUS", "aa RUNNING");
    	        return true;
    	    }
    	}
    	Log.e("STATUS", "aa NOT RUNNING");
    	return false;
    }
}
