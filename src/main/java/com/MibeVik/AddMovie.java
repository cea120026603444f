/*
 * Turns a serial code typed by the user into a queued movie download. Submit requires a connected
 * Wi-Fi network and a non-empty code, shows a progress dialog and starts BackgroundAsyncTask. That
 * task's worker-thread step calls WebService, which asks a SOAP service for the title's id, name
 * and URL, records the title in the local movies table, and returns "exists", "invalid" or the
 * URL. onPostExecute branches on that string to stop the spinner, start DownloadService, or show a
 * disc-transfer message. The name and lastSerialNumber fields and the Handler carry data between
 * the worker thread and the UI thread, and a failed lookup lets reportError offer an error report
 * sent by sendErrorReport.
 */
package com.MibeVik;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.brilarel.foxintlecopy.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class AddMovie extends Activity {
	/**
	 * Created by StartSpinner and dismissed by StopSpinner, so StopSpinner relies on StartSpinner
	 * having run first on this instance.
	 */
	ProgressDialog dialog;
	EditText textbox;
	/**
	 * Created on the UI thread in onCreate so that WebService, running on a worker thread, can
	 * post dialogs and StopSpinner back to the UI thread.
	 */
	Handler handler; 
	/**
	 * These four constants are used by sendErrorReport; WebService declares local NAMESPACE and
	 * URL variables of its own that hide these fields.
	 */
	private static final String SOAP_ACTION_REPORT_ERROR = "http://www.vendor.example/LogException";
	private static final String METHOD_NAME_REPORT_ERROR = "LogException"; 
	private static final String NAMESPACE = "http://www.vendor.example/";
	private static final String URL = "http://www.service.example/drm2/redemptionservice.asmx?WSDL";
	/**
	 * Set by Submit for each non-empty code before the lookup starts, so reportError can quote the
	 * serial that failed.
	 */
	private String lastSerialNumber = null;
	/**
	 * appName and appVersionName are filled in onCreate and sent together as the appVersion
	 * property of an error report.
	 */
	String appName = null;
	String appVersionName = null;
	/**
	 * Read once when the activity object is constructed; sendErrorReport only logs it and sends
	 * Build values instead.
	 */
	public String mDeviceId = TopMenuActivity.mUniqueDeviceId;
	
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.addmovie);
        // Clear the title
        this.setTitle(""); 
        handler = new Handler();
        
        
        
        // appName is picked by comparing the running package name with one fixed value, with the
        // second name as the fallback for any other package.
        PackageInfo pInfo = null;
		try {
			pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		String pkg = pInfo.packageName;
		appVersionName = pInfo.versionName;
		if (pkg.equals("com.brilarel.DomesticDigitalCopy")) {
			appName = "FOX Digital Copy";
		} else {
			appName = "Plays Everywhere";
		}
        
        textbox = (EditText) findViewById(R.id.textbox);
        // IME search or done actions, or an Enter key-down, hide the keyboard and submit; event is
        // null for plain IME actions, hence the null check. Returning true for every action
        // consumes all of them.
        textbox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @SuppressWarnings("deprecation")
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
              if (actionId == EditorInfo.IME_ACTION_SEARCH
                    || actionId == EditorInfo.IME_ACTION_DONE
                            || (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() ==
                             KeyEvent.KEYCODE_ENTER)) {
                  InputMethodManager imm = 
                    (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                  imm.hideSoftInputFromWindow(textbox.getWindowToken(), 0);
                  Submit();
                
                
              }
              return true;
           }
        });
        
        // The button goes through the same Submit checks as the keyboard action.
        Button addmovie = (Button) this.findViewById(R.id.addmoviebutton);
        addmovie.setOnClickListener(new View.OnClickListener() {
        	  public void onClick(View v)
        	  {
        		  Submit();
        		       		  
        	  
        	  }
        	
        	}); 
              
	}
	
	/**
	 * The Wi-Fi check comes first, so without Wi-Fi the alert appears even for an empty code; with
	 * Wi-Fi an empty code does nothing.
	 */
	private void Submit(){
		
		String code = textbox.getText().toString();
		
		if(!isWifi()){
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.nowifi))
			.setTitle("Error")
			.setCancelable(false)
			.setPositiveButton("OK",null);
			
			AlertDialog alert = builder.create();
			alert.show();	
			
			
		}else if(!code.equals("")){
			// Stored before the task starts so a later failure report can name this serial;
			// clearing the text box afterwards is harmless because execute already holds the code.
			this.lastSerialNumber = code;
			StartSpinner();
			BackgroundAsyncTask task = new BackgroundAsyncTask();
			task.execute(code);
			//Clear Text Input
			textbox.setText("");
		}
	
		
	}
	
	/**
	 * Shows an indeterminate dialog with an empty title and replaces the dialog reference on every
	 * call.
	 */
	public void StartSpinner()
	{
		dialog = ProgressDialog.show(this, "", 
                getString(R.string.dlspinnertitle), true);
	}
	public void StopSpinner()
	{
		dialog.dismiss();	
	}
	/**
	 * Runs the blocking SOAP lookup off the UI thread and reacts to its string result on the UI
	 * thread.
	 */
	public class BackgroundAsyncTask extends AsyncTask<String, Integer, String>{
		

		@Override
		protected String doInBackground(String... code) 
		{
			return WebService(code[0]);
		}

		@Override
		protected void onPostExecute(String result)
		{ 				
			Log.e("RESULT","aa "+result);
			// For these two results WebService has already posted its own dialog through handler,
			// so only the spinner is handled here.
			if(result.equals("exists") || result.equals("invalid")){
				StopSpinner();
				//These errors are already reported by WebService
			}else if(result.contains("http") || result.contains("https")){
				Intent intent = new Intent(AddMovie.this, DownloadService.class);
				intent.putExtra("downloadUrl", result);
				intent.putExtra("name", name);
				startService(intent);
				StopSpinner();
				
				// After queuing the download the user is moved to MainActivity with an ACTION_VIEW
				// intent.
				Intent movieintent = new Intent();
				movieintent.setAction(Intent.ACTION_VIEW);
				movieintent.setClass(AddMovie.this, MainActivity.class);
				startActivity(movieintent);
			
			}else{
				// Reached when the returned URL has no "http" in it; WebService writes no database
				// row for such a value.
				AlertDialog.Builder builder = new AlertDialog.Builder(AddMovie.this);
				builder.setMessage("You will need to insert the disc into your DVDROM drive to transfer this movie, and follow onscreen instructions.")
				.setTitle("Error")
				.setCancelable(false)
				.setPositiveButton("OK",null);
				
				AlertDialog alert = builder.create();
				alert.show();
				StopSpinner();
			}
		
	
		}
		
		
	}
	/**
	 * Written by WebService on the worker thread and read by onPostExecute on the UI thread after
	 * the task completes.
	 */
	private String name; 
		
	/**
	 * Sends GetTitleBySerialNumber with one string property, serialNumber, as a SOAP 1.1 request
	 * and blocks until the reply, so it must run off the UI thread.
	 */
	public String WebService(String serial){
		// Define your web service Soap Namespace (URI)
        String NAMESPACE =  "http://www.vendor.example/";
        // Define your web service method that is called 
        String METHOD_NAME = "GetTitleBySerialNumber";
        
        // Set web service signature - defined on asmx
        String SOAP_ACTION = "http://www.vendor.example/GetTitleBySerialNumber";
        // URL of ASMX web service
        String URL = "http://www.service.example/drm2/redemptionservice.asmx";
        // Build web service request
        SoapObject Request = new SoapObject(NAMESPACE, METHOD_NAME);
        // Add web service parameters
        PropertyInfo pi = new PropertyInfo();
        pi.setName("serialNumber");
        pi.setValue(serial);
        pi.setType(String.class);
        Request.addProperty(pi);
       
        // Build envelope 
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        // Makes ksoap2 encode the request in the form that .NET ASMX services expect.
        envelope.dotNet = true;
        // Add the request to the envelope
        envelope.setOutputSoapObject(Request);
        // Define HTTP transport
        HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);
        String url;
        try {
            // Call web service
            androidHttpTransport.call(SOAP_ACTION, envelope);
            // Get response
            SoapObject response  = (SoapObject)envelope.getResponse();
            // The reply's first property holds the record; its properties 0, 1 and 2 carry id,
            // name and URL, each with the value at index 1. If the id entry's value is "42", id
            // becomes 42; any missing entry, wrong type or non-numeric id throws and ends in the
            // catch block.
            SoapObject at = (SoapObject) response.getProperty(0);
            Log.e("HEY", response.toString());
            
            SoapObject atrsid = (SoapObject) at.getProperty(0);
            int id = Integer.parseInt(atrsid.getProperty(1).toString());
            
            SoapObject atrsname = (SoapObject) at.getProperty(1);
            name = atrsname.getProperty(1).toString();
            
            SoapObject atrsurl = (SoapObject) at.getProperty(2);
            url = atrsurl.getProperty(1).toString();
            
            Log.e("FOO", "FOO1");
            
            // Row for a title not yet in the database, starting as pending.
            ContentValues values = new ContentValues();
            values.put("id", id);
			values.put("serial", serial);
			values.put("filename", url);
			values.put("status", DownloadService.DOWNLOAD_STATUS_PENDING);
			values.put("name", name);
            
            Log.e("PE", String.format("Add: %d = %s = %s = %s", id, serial, url, name));
            
            // Files live in a MibeVik folder on external storage, created only when missing or not
            // a directory.
            File root = new File(Environment.getExternalStorageDirectory()+"/MibeVik");
            if (!root.exists()||!root.isDirectory()){
            	root.mkdir();
            }
            // Takes the text after the last slash, so a URL ending in "/film.mp4" gives
            // "film.mp4"; a URL with no slash gives the whole string because lastIndexOf returns
            // -1.
            String fileName = url.substring( url.lastIndexOf('/')+1, url.length() ); 
            File file = new File(root.getPath(),fileName);
            Log.e("FILEPATH", file.getAbsolutePath());
            
            Log.e("FOO", "FOO2");
            
            // A file already on disk means the title is downloaded: the alert is posted to the UI
            // thread and the database is only updated before returning "exists".
            if(file.exists()) {
            	Log.e("FILE", "Already exists");
            	handler.post(new Runnable() {
					@Override
					public void run() {
						AlertDialog.Builder builder = new AlertDialog.Builder(AddMovie.this);
	            	    builder.setMessage(getString(R.string.titleexists))
	            	    .setTitle("Already Downloded")
	            	    .setCancelable(false)
	                    .setPositiveButton("OK",null);

	            	    AlertDialog alert = builder.create();
	            	    alert.show();
	            	    
	            	    StopSpinner();
					}
            	});
            	
   			 // The database is opened and the table created on each lookup, so the first run needs
   			 // no separate setup.
   			 SQLiteDatabase db = this.openOrCreateDatabase("MovieData.db", SQLiteDatabase.CREATE_IF_NECESSARY, null);
   			    Log.e("DATABASE", "DATABASE");
   			 db.execSQL("create table if not exists movies ("
		                   + "id INTEGER PRIMARY KEY, serial STRING, filename STRING, status INTEGER, name STRING);");

   			 Cursor c = db.query("movies", new String[]{"id","filename","name","status"}, "id=?",
                     new String[]{Integer.toString(id)}, null, null, null);
             // Only an unknown id gets a row, stored as downloaded; an existing row is left
             // unchanged.
             if(c.getCount() == 0){
                 Log.e("AddMovie", "New Movie but file already downloaded");
                 values.remove("status");
      			 values.put("status", DownloadService.DOWNLOAD_STATUS_DOWNLOADED);

                 db.insert("movies", null, values);
             }
   			 c.close();
   			db.close();
           return "exists";
            }
            
            Log.e("FILE", "Doesnt exist");
            
            // Only web URLs get a placeholder file and a database entry.
            if(url.contains("http") || url.contains("https")) {
            	
            	// Create partially downloaded file
            	fileName = fileName.replace(".mp4",".part");
                File pfile = new File(root.getPath(),fileName);	                     
                pfile.createNewFile();
            	
            	
   			 SQLiteDatabase db = this.openOrCreateDatabase("MovieData.db", SQLiteDatabase.CREATE_IF_NECESSARY, null);
			    Log.e("DATABASE", "DATABASE");
			 db.execSQL("create table if not exists movies ("
	                   + "id INTEGER PRIMARY KEY, serial STRING, filename STRING, status INTEGER, name STRING);");
             
            
            // Look up the movie
            Cursor c = db.query("movies", new String[]{"id","filename","name","status"}, "id=?",
                               new String[]{Integer.toString(id)}, null, null, null);
            
            
            // A new id is inserted as pending; a known id only has its status reset to pending so
            // the title is queued again with its other columns kept.
            if(c.getCount() == 0){  //if movie is not in DB yet
                Log.e("AddMovie", "New Movie");
                
                db.insert("movies", null, values);//insert new movie into database
                
            }else if(c.getCount() > 0){
                Log.e("AddMovie", "Reload");
                ContentValues values1 = new ContentValues();
     			values1.put("status", DownloadService.DOWNLOAD_STATUS_PENDING);//update status
     		
     			db.update("movies", values1, "id=?", new String[]{Integer.toString(id)});
      		}
            c.close();
            
            db.close();
            }
            
        } catch (Exception e) {
        	// Any network, parsing, cast or file error lands here; the error dialog and
        	// StopSpinner are posted to the UI thread and "invalid" tells onPostExecute not to act
        	// further.
        	e.printStackTrace();
           
            handler.post(new Runnable() {
                public void run(){
        			reportError(getString(R.string.invalidSerial));
                	StopSpinner();
        		}
            });
            
            return "invalid";
        }
        
       
        // Returned both for web URLs and for values without "http", which onPostExecute treats as
        // the disc case.
        Log.e("url", url);
       return url;
	}
	
	/**
	 * Only offers a report while Wi-Fi or mobile data is connected, otherwise nothing is shown.
	 * The text is "Serial: " plus the last serial, a newline and msg; choosing Yes starts
	 * sendErrorReport with it.
	 */
	public void reportError(final String msg) {
		if(isNetworkConnection())
		{
			String theMsg = "";
			
			theMsg = "Serial: " + lastSerialNumber + "\n";
			theMsg += msg;
			
			final String errorMsg = theMsg;
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Would you like to report this error?")
					.setMessage(errorMsg)
					.setCancelable(false)
					.setPositiveButton("Yes",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {

									new sendErrorReport()
											.execute(errorMsg);
									dialog.cancel();
								}
							})
					.setNegativeButton("No",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
								}
							});
			AlertDialog alert = builder.create();
			alert.show();
		}
	}
	
	/**
	 * Checks every network the ConnectivityManager reports and returns true when a WIFI or MOBILE
	 * one, matched by type name ignoring case, is connected.
	 */
	private boolean isNetworkConnection() {
		ConnectivityManager cm = (ConnectivityManager) this
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		boolean isConnectedWifi = false;
		boolean isConnectedMobile = false;

		NetworkInfo[] netInfo = cm.getAllNetworkInfo();
		for (NetworkInfo ni : netInfo) {
			if (ni.getTypeName().equalsIgnoreCase("WIFI"))
				if (ni.isConnected())
					isConnectedWifi = true;
			if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
				if (ni.isConnected())
					isConnectedMobile = true;
		}

		return isConnectedWifi || isConnectedMobile;
	}
	
	/**
	 * Same scan as isNetworkConnection but only a connected WIFI network counts.
	 */
	private boolean isWifi() {
		ConnectivityManager cm = (ConnectivityManager) this
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		boolean isConnectedWifi = false;

		NetworkInfo[] netInfo = cm.getAllNetworkInfo();
		for (NetworkInfo ni : netInfo) {
			if (ni.getTypeName().equalsIgnoreCase("WIFI"))
				if (ni.isConnected())
					isConnectedWifi = true;
		}

		return isConnectedWifi;
	}
	
/**
 * Sends the error text to the LogException method together with the API level, manufacturer and
 * device, and app name and version. Connectivity is checked again on the worker thread, the reply
 * is read and discarded, and any failure is only logged.
 */
private class sendErrorReport extends AsyncTask<String, Void, Void> {
		
		@Override
		protected Void doInBackground(String... errorMsg) {
			
			if (isNetworkConnection()) {
				
				// The deviceId property is built from Build values; mDeviceId appears only in the
				// log output below.
				String deviceId = Build.MANUFACTURER + " " + Build.DEVICE;
				
				Log.v("WEBSERVICE", "REPORT ERROR  FUNCTION");
				try {

					Log.v("WEBSERVICE",
							"================Passing Parameters====================");
					Log.v("WEBSERVICE", "systemInfo::   "
							+ mDeviceId);
					Log.v("WEBSERVICE", "platform::     " + "Android");
					Log.v("WEBSERVICE", "format::       " + "Android");
					Log.v("WEBSERVICE", "deviceID::     " + deviceId);
					Log.v("WEBSERVICE",
							"=======================================================");

					SoapObject request = new SoapObject(NAMESPACE,
							METHOD_NAME_REPORT_ERROR);

					// Get Date

					GregorianCalendar now = new GregorianCalendar();
					SimpleDateFormat currentDateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
					currentDateFormatter.format(now.getTime());

		            String andVer = Integer.toString(Build.VERSION.SDK_INT);
		        	PropertyInfo p2=new PropertyInfo();
		        	p2.setName("platform");
		        	p2.setValue("Android - API: " + andVer);
		        	p2.setType(PropertyInfo.STRING_CLASS);
		        	request.addProperty(p2);
		        	
		        	PropertyInfo p3=new PropertyInfo();
		        	p3.setName("deviceId");
		        	p3.setValue(deviceId);
		        	p3.setType(PropertyInfo.STRING_CLASS);
		        	request.addProperty(p3);
		        	
		        	PropertyInfo p4=new PropertyInfo();
		        	p4.setName("appVersion");
		        	
		        	
		        	String pkg = "Version: " + appName +" "+appVersionName;
		        	p4.setValue(pkg);
		        	p4.setType(PropertyInfo.STRING_CLASS);
		        	request.addProperty(p4);
		        	
		        	PropertyInfo p5=new PropertyInfo();
		        	p5.setName("message");
		        	p5.setValue(errorMsg[0]);
		        	p5.setType(PropertyInfo.STRING_CLASS);
		        	request.addProperty(p5);

					SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
							SoapEnvelope.VER11);
					envelope.dotNet = true;
					envelope.setOutputSoapObject(request);
					HttpTransportSE androidHttpTransport = new HttpTransportSE(
							URL);

					androidHttpTransport.call(SOAP_ACTION_REPORT_ERROR,
							envelope);
					
					Object result = envelope.getResponse();
					result.toString();
					

				} catch (Exception e) {
					Log.v("DrmServiceActivity", e.toString());
					e.printStackTrace();
				}
			}
			return null;
		}

		
	}
}
