/*
 * Main menu screen that picks its layout from the package name, keeps a persistent random device
 * ID, and on a fresh start restarts at most one queued download through DownloadService. Download
 * recovery reads the movies table of MovieData.db by status: a row still marked downloading comes
 * first, then the first interrupted row, then the first pending row. The "goodclose" preference is
 * written false at the end of onCreate and true in onDestroy, so on the next launch it tells
 * whether the previous instance reached onDestroy. The downloadsran flag, set only through
 * onSaveInstanceState, keeps a recreated instance from repeating the recovery.
 */
package com.MibeVik;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import com.brilarel.foxintlecopy.R;

import java.util.UUID;

public class TopMenuActivity extends Activity implements View.OnClickListener
{	
	Button	addMovie;
	Button	playMovie;
	
	public static final String APP_PREFS      = "FDCPrefs";
    public static final String DEVICE_ID_KEY  = "FDCPrefsDeviceId";
    SharedPreferences          appPrefs;
    SharedPreferences.Editor   appPrefsEd;
    /**
     * Public and static, so it can be read without an activity instance; onCreate fills it from
     * APP_PREFS or with a freshly generated value.
     */
    public static String       mUniqueDeviceId  = null;
	
	/**
	 * False on a first launch; restored from the bundle when the activity is recreated.
	 */
	private boolean downloadsran;
	
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		
		if(savedInstanceState != null){
			downloadsran = savedInstanceState.getBoolean("downloadsran");
		}
		Log.e("DOWNLOADS_RAN", Boolean.toString(downloadsran));

		super.onCreate(savedInstanceState);
		// This layout is replaced below once the package name is known; it stays only if the
		// package lookup throws.
		setContentView(R.layout.topmenu);
		this.setTitle("");
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		try {
		    PackageInfo pInfo = this.getPackageManager().getPackageInfo(getPackageName(), 0);
		    String pkg = pInfo.packageName;
		    // appVersionName and appName are fields declared near the bottom of the class.
		    appVersionName = pInfo.versionName;
		    
		    // Two package names select the domestic layout and title; any other package gets the
		    // default layout and the other title.
		    if (pkg.equals("com.Studio7Media.PlaysEverywhere") ||  pkg.equals("com.brilarel.DomesticDigitalCopy")) {
		    	appName = "FOX Digital Copy";
		    	setContentView(R.layout.topmenudomestic);
		    }
		    else  {
		    	appName = "Plays Everywhere";
		    	setContentView(R.layout.topmenu);
		    }
		}
		catch (PackageManager.NameNotFoundException e) {
		    e.printStackTrace();
		}
		
		appPrefs     = getSharedPreferences( APP_PREFS, Context.MODE_PRIVATE);
        appPrefsEd   = appPrefs.edit();
        // try to get a device ID and store it for future runs
        mUniqueDeviceId  = appPrefs.getString( DEVICE_ID_KEY, null);
        // On the first run no ID is stored, so a random UUID such as
        // 123e4567-e89b-12d3-a456-426614174000 becomes the 32-character
        // 123E4567E89B12D3A456426614174000 and is committed, and later runs reuse that same value.
        if( null == mUniqueDeviceId)
        {
            String devIdBase = UUID.randomUUID().toString();
            // uppercase and remove the dashes
            mUniqueDeviceId = devIdBase.toUpperCase().replaceAll( "-", "");
            appPrefsEd.putString( DEVICE_ID_KEY, mUniqueDeviceId);
            appPrefsEd.commit();
        }
		
        // Skipped when the activity is recreated from saved state, for example after a
        // configuration change, so downloads are not started a second time.
        if(!downloadsran){
        	Log.e("DOWNLOADS", "RESUMING");
        	SQLiteDatabase db = this.openOrCreateDatabase("MovieData.db", SQLiteDatabase.CREATE_IF_NECESSARY, null);
        	
        	// Creating the table here lets the queries below run even before any movie has been
        	// added.
        	String sql = "create table if not exists movies (id INTEGER PRIMARY KEY, serial STRING, filename STRING, status INTEGER, name STRING);";
        	db.execSQL(sql);
            
            
    		Cursor c = db.query("movies", new String[] {"filename", "name"}, "status=?", new String[]{Integer.toString(DownloadService.DOWNLOAD_STATUS_DOWNLOADING)}, null, null, null);
    		
    		if(c.getCount() > 0){
    			Log.e("Top", "Something's downloading");
    			// Clearing the flag and then pausing 50 ms means the check below sees it true only
    			// if something else sets DownloadService.loopingNow again during the pause.
    			DownloadService.loopingNow = false;
    			
    			try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
    			
    			//check to see if it's running, if it is then don't restart the download
    			if(!appPrefs.getBoolean("goodclose", false) || !DownloadService.loopingNow){
    				Log.e("Top", "Something needs to restart");
    				c.moveToPosition(0);
            		String name = c.getString(1);
            			Intent intent = new Intent(this, DownloadService.class);
                		// The filename column is passed as downloadUrl and the name column as
                		// name.
                		intent.putExtra("downloadUrl", c.getString(0));
                		intent.putExtra("name", name);
                		ContentValues values = new ContentValues();
        		        values.put("status", DownloadService.DOWNLOAD_STATUS_INTERRUPTED);
        		        db.update("movies", values, "filename=?", new String[]{c.getString(0)});
                		startService(intent);
            	}
            	
        	}
        	else{
        		c.close();
        		c = db.query("movies", new String[] {"filename", "name"}, "status=?", new String[]{Integer.toString(DownloadService.DOWNLOAD_STATUS_INTERRUPTED)}, null, null, null);
            	
            	//resume 2s
            	if(c.getCount() > 0){
            		Log.e("RESUME COUNT", Integer.toString(c.getCount()));
            		// only the first queued download is started
            		int i = 0;
            		if(i < c.getCount()){
            			c.moveToPosition(i);
            			String name = c.getString(1);
            			Intent intent = new Intent(this, DownloadService.class);
                		intent.putExtra("downloadUrl", c.getString(0));
                		intent.putExtra("name", name);
                		startService(intent);
            		}
            	}
            	//start 0s
            	else{
            		c.close();
            		// Reached only when no row is downloading or interrupted.
            		c = db.query("movies", new String[] {"filename", "name"}, "status=?", new String[]{Integer.toString(DownloadService.DOWNLOAD_STATUS_PENDING)}, null, null, null);
            		
            		// only the first queued download is started
            		int i = 0;
            		if(i < c.getCount()){
            			c.moveToPosition(i);
            			String name = c.getString(1);
            			Intent intent = new Intent(this, DownloadService.class);
                		intent.putExtra("downloadUrl", c.getString(0));
                		intent.putExtra("name", name);
                		startService(intent);
            		}
            	}
        	}
        	// Each earlier cursor is closed before c is reused; this closes the last.
        	c.close();
        	db.close();
        }
		Root rootchecker = new Root();
		// When the check reports true, an alert is shown whose OK button only dismisses it; the
		// rest of onCreate still runs and the menu stays usable.
		if(rootchecker.isDeviceRooted()){
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			
			builder.setTitle("Root Detected");
			builder.setMessage("This app will not work correctly on rooted devices. If you would like to use this app you must unroot this device.");
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setPositiveButton("OK", null);
			builder.show();
		}
		
		addMovie = (Button)findViewById(R.id.buttonAddMovie);
    	addMovie.setOnClickListener(this);
        
        playMovie = (Button)findViewById(R.id.buttonPlayMovie);
        playMovie.setOnClickListener(this);
        
        // Marked false for this session; only onDestroy sets it true again.
        appPrefsEd.putBoolean("goodclose", false);
        appPrefsEd.commit();
	}
		
	
	@Override
    protected void onResume()
	{
		super.onResume();
		
	}
	
	@Override
    protected void onDestroy()
    {
       super.onDestroy();
       Log.e("TopMenu", "onDestroy");
       // Read on the next launch by the restart check in onCreate.
       appPrefsEd.putBoolean("goodclose", true);
       appPrefsEd.commit();
    }
	
	
	
	public void onClick(View v)
	{			
		// Matches by reference against the two stored buttons; clicks from any other view do
		// nothing.
		if (v == addMovie)	
		{
			// An explicit class is set, so the VIEW action does not decide which activity opens.
			Intent intent = new Intent();
            intent.setAction("android.intent.action.VIEW");
            intent.setClass(this, AddMovie.class);
            startActivity(intent);
            
		}
		else if (v == playMovie)
		{
			Intent intent = new Intent();
            intent.setAction("android.intent.action.VIEW");
            intent.setClass(this, MainActivity.class);
            startActivity(intent);
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		
		Log.e("TEST", "save");
		// Stored unconditionally, so any recreated instance sees true and skips download recovery
		// in onCreate.
		savedInstanceState.putBoolean("downloadsran", true);
	    super.onSaveInstanceState(savedInstanceState);
	}
	
	
	/**
	 * Set in onCreate from the package info; both stay null if the lookup throws.
	 */
	String appName = null;
    String appVersionName = null;
    
	private boolean isMyServiceRunning() {
	    ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
	    // Matches any running service whose class name contains "DownloadService", whatever its
	    // package, and returns on the first hit.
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
