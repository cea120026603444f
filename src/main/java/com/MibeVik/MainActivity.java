/*
 * Lists the video files found in fixed-name media folders on device storage and plays a chosen one
 * through the Widevine DRM API, redeeming the disc serial number with a SOAP service when no
 * license is held. onCreate checks storage and starts loadMediaFiles, which walks the filesystem
 * in the background and builds the list and its adapter. A confirmed tap reaches imageClick, which
 * looks up the title id and any stored serial off the UI thread, initializes Widevine, then runs
 * playFileLoader; that finds the companion image and calls checkResumeVideo, which ends in wvPlay.
 * From then on, Widevine events arriving in DemoEventListener move playback forward through query,
 * register, license request and play, calling webService and showing error dialogs on failure. The
 * steps share per-playback state held in fields (current file, serial, title id, error code, image
 * path, playback object, dialog flags), and onResume clears that state before the next tap.
 */
package com.MibeVik;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.brilarel.foxintlecopy.R;
import com.widevine.drmapi.android.WVEvent;
import com.widevine.drmapi.android.WVEventListener;
import com.widevine.drmapi.android.WVPlayback;
import com.widevine.drmapi.android.WVStatus;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.UUID;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class MainActivity extends Activity {
	/**
	 * Built in loadMediaFiles.onPostExecute from the sorted name and path lists, so it stays null
	 * until the first scan has finished.
	 */
	MainAdapter adapter;
	/**
	 * Scanning progress dialog created by loadMediaFiles.onPreExecute; isScanningDialogSet is 1
	 * while it is expected to be showing, which lets onStop dismiss it.
	 */
	public ProgressDialog dialog;
	/**
	 * Loading dialog created by playFileLoader; the event listener and the error dialogs dismiss
	 * it, and isDialogSet mirrors whether it is up.
	 */
	public ProgressDialog loaddialog;
	/**
	 * Playback object captured by wvPlay; every later event callback registers, requests a license
	 * for, or plays m_currentFile through this reference, so wvPlay must run before those events
	 * arrive.
	 */
	private WVPlayback m_wvPlayBack;
	ListView list;
	/**
	 * tag_for_img holds the full path of the row last tapped and is used to find its icon and its
	 * companion image; imagePath is that image once playFileLoader finds it, and webService
	 * decodes it when no serial number is known; wvError keeps the last WVErrorKey text for the
	 * initialization failure message.
	 */
	public String tag_for_img = "", imagePath = null, wvError = "";
	/**
	 * Set together in imageClick from the tapped path: the full path, its parent directory (passed
	 * to Widevine as the asset database path) and the bare file name.
	 */
	private String m_currentFDC, m_currentFile, m_currentFileName;
	/**
	 * Parallel lists: index i of filenames and index i of FDCMediaPaths describe the same file,
	 * and the gesture handlers map a list position to a path through this pairing.
	 */
	public ArrayList<String> filenames = new ArrayList<String>(), FDCMediaPaths = new ArrayList<String>();
	/**
	 * isDialogSet is 1 while the loading dialog is up, isScanningDialogSet while the scanning
	 * dialog is up; onStop checks them before touching the dialogs.
	 */
	public int isDialogSet = 0, isScanningDialogSet = 0;
	private GestureDetector gestureDetector;
	/**
	 * A fling counts as a swipe only when the horizontal travel exceeds 120 pixels, the vertical
	 * drift stays within 250 pixels and the horizontal speed exceeds 200 pixels per second.
	 */
	private static final int SWIPE_MIN_DISTANCE = 120, SWIPE_MAX_OFF_PATH = 250, SWIPE_THRESHOLD_VELOCITY = 200;
	/**
	 * Three entries indexed by mDRMServer, which wvToggleDRMServer cycles through 0, 1 and 2; the
	 * chosen entry is written to the log.
	 */
	private final String[] kDRMServer = 
	{ "https://staging.drm-vendor.example", "fcpstage.drm-vendor.example", "wstrprt015.drm-vendor.example"};
	/**
	 * bookmark is the resume position read in checkResumeVideo; refreshRequest 1 makes wvPlay
	 * unregister the asset first; errorCode, set by webService or the stored-serial lookup, picks
	 * the message in showSerialError.
	 */
	private int bookmark = 0, refreshRequest = 0, licenseRefreshAttempt = 0, errorCode = 0, mDRMServer = 0;
	/**
	 * serialNumber comes from the local database, the serial dialog or the decoded image, and
	 * onResume clears it; lastSerialNumber survives that reset so error reports can still quote
	 * it.
	 */
	private String serialNumber = null, lastSerialNumber = null, titleId = null;
	/**
	 * Identifiers passed to the id-based license request in wvRequestLicenseById.
	 */
	private long mSystemId = 364, mAssetId = 1990974, mKeyId = 0;
	View.OnTouchListener gestureListener;
	String swipedTag;
	Activity ourContext;
	ImageView play;
	String[] videolist;
	String[] vlist;
	/**
	 * Either "play" or "delete"; the gesture handlers switch it together with the text of the flag
	 * view to track whether a row is in delete mode.
	 */
	String flag_p_d = "play";
	TextView flag;
	/**
	 * wvInitialized is set by the Initialized, EndOfList, Playing, Stopped and NullEvent events
	 * and cleared by terminateWidevine; the two edition flags are derived from the package name in
	 * onCreate.
	 */
	boolean wvInitialized = false, domesticVersion = false, euVersion = false;
	String appName = null, appVersionName = null, pkgName = null;
	/**
	 * UPDATE_URL_TEMPLATE takes the running package name through String.format in
	 * onOptionsItemSelected.
	 */
	private static final String TAG = "MainActivity", US_UPDATE_URL = "https://play.google.com/store/apps/details?id=com.brilarel.DomesticDigitalCopy",
			DOMESTIC_UPDATE_URL = "https://market.android.com/details?id=com.brilarel.DomesticDigitalCopy",
			INTERNATIONAL_UPDATE_URL = "https://market.android.com/details?id=com.brilarel.foxintlecopy&hl=jp",
			EU_UPDATE_URL = "https://play.google.com/store/apps/details?id=com.brilarel",
			ASIA_UPDATE_URL = "https://play.google.com/store/apps/details?id=com.brilarel.foxintlecopy",
			UPDATE_URL_TEMPLATE = "https://play.google.com/store/apps/details?id=%s";
	/**
	 * Every SOAP call in this class goes to the same endpoint under this namespace, pairing one of
	 * the action strings below with the method name of the same operation.
	 */
	private static final String NAMESPACE = "http://www.digitalcopy-service.example/";  
	private static final String URL = "http://redemption-service.example/drm2/redemptionservice.asmx?WSDL";  
	private static final String SOAP_ACTION_REDEEM_TITLE = "http://www.digitalcopy-service.example/RedeemTitle";  
	private static final String METHOD_NAME_REDEEM_TITLE = "RedeemTitle"; 
	private static final String SOAP_ACTION_GET_TITLE_ID = "http://www.digitalcopy-service.example/GetTitleId";  
	private static final String METHOD_NAME_GET_TITLE_ID = "GetTitleId";
	private static final String SOAP_ACTION_RECORD_REDEMPTION = "http://www.digitalcopy-service.example/RecordRedemption";  
	private static final String METHOD_NAME_RECORD_REDEMPTION = "RecordRedemption";
	private static final String SOAP_ACTION_REPORT_ERROR = "http://www.digitalcopy-service.example/LogException";  
	private static final String METHOD_NAME_REPORT_ERROR = "LogException";
	/**
	 * Preferences file and key under which the generated device id persists across launches.
	 */
	public static final String APP_PREFS = "FDCPrefs";
	public static final String DEVICE_ID_KEY = "FDCPrefsDeviceId";
	/**
	 * A random UUID upper-cased with its dashes removed, so 36 characters become 32; it is sent to
	 * Widevine as the device id and to the web service as clientInfo or systemInfo.
	 */
	public String mUniqueDeviceId;
	SharedPreferences appPrefs;
	SharedPreferences.Editor appPrefsEd;
	/**
	 * Message code handled by mHandler; the message object must be the String passed on to
	 * reportError.
	 */
	public static final int MESSAGE_REPORT_ERROR = 1;
	/**
	 * Static so code outside this activity can post MESSAGE_REPORT_ERROR; onCreate points it at
	 * this instance's handler.
	 */
	public static Handler mMainActivityHandler;
	/**
	 * Set by showAppError and read by confirmDelete when the uninstall is confirmed.
	 */
	String otherAppName = null, otherPkgName = null;
	/**
	 * Native method from the library loaded in the static block; webService passes it the image
	 * path and expects null on failure or colon-separated text otherwise.
	 */
	private native String loadFile(String path);
	/**
	 * 1 when external storage was mounted at the last check in onCreate, 0 otherwise.
	 */
	public static int sd_Status = 1;

	/**
	 * Canonical paths of the media folders found by the scan, with duplicates removed; clearData
	 * deletes license data under each one, so it is null until the scan has run.
	 */
	public ArrayList<File> FDCDirs;

	static { System.loadLibrary("StagnoDecode"); }

	/**
	 * Created while the activity is constructed on the main thread, so reportError, which builds a
	 * dialog, runs on that thread.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MESSAGE_REPORT_ERROR:{ reportError((String) msg.obj); }break;
			}
		}
	};

	/**
	 * Handles the custom reset action registered in onCreate: it asks the media scanner to rescan
	 * storage, empties the file lists, refreshes the list view and restarts the activity.
	 */
	public BroadcastReceiver resetReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" +  Environment.getExternalStorageDirectory())));
			try{
				filenames.clear(); FDCMediaPaths.clear(); FDCDirs.clear();
				adapter.notifyDataSetChanged();	list.invalidateViews();
				// Blocks the main thread for one second before onRecreate finishes and relaunches
				// the activity.
				try { Thread.sleep(1000);
				onRecreate();
				} catch (InterruptedException e) { 
					e.printStackTrace();
				} } catch (Exception e) { e.printStackTrace(); }
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The receiver is registered once per instance here and unregistered in onDestroy, so the
		// two calls stay paired.
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.MibeVik.ACTION_RESET");
		registerReceiver(resetReceiver, filter);
		super.onCreate(savedInstanceState);
		ourContext = this;
		setContentView(R.layout.main);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setTitle("");

		Log.v("MainActivity","==========================================");
		Log.v("MainActivity","==========================================");
		Log.v("MainActivity","Starting Main Activity");
		Log.v("MainActivity","==========================================");
		Log.v("MainActivity","==========================================");

		// When storage is not mounted only the Retry/Exit dialog appears; the scan, the edition
		// flags, the device id, the gesture detector and the static handler are all set up inside
		// the branch below.
		sd_Status = CheckSdCardStatus();

		if(sd_Status != 0) {

			MakeDir();
		// The scan runs in the background; list and adapter exist only after its onPostExecute, so
		// code that touches them earlier hits null fields.
		new loadMediaFiles().execute();

		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0); 
			pkgName = pInfo.packageName;
			appVersionName = pInfo.versionName;
			// The package name picks the edition: the domestic package, the EU package, or
			// anything else as international; the app name set here appears in the menu and in
			// error reports, and domesticVersion decides which other package scanApplications
			// looks for.
			if (pkgName.equals("com.brilarel.DomesticDigitalCopy")) {
				domesticVersion = true;
				appName = "Studio Digital Copy";
			} else {
				domesticVersion = false;
				appName = "Plays Everywhere";
				if (pkgName.equals("com.brilarel")) {
					euVersion = true;
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		appPrefs = getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE);
		appPrefsEd = appPrefs.edit();
		// Reuses the stored id; only on the first launch is a new one generated and committed, so
		// the id stays stable until the app data is cleared.
		mUniqueDeviceId = appPrefs.getString(DEVICE_ID_KEY, null);
		if (mUniqueDeviceId == null) {
			String uniqueID = UUID.randomUUID().toString();
			mUniqueDeviceId = uniqueID.toUpperCase().replaceAll("-", "");
			appPrefsEd.putString(DEVICE_ID_KEY, mUniqueDeviceId);
			appPrefsEd.commit();
		}

		// The detector receives every touch on the list through gestureListener, which
		// loadMediaFiles attaches once the list exists.
		gestureDetector = new GestureDetector(new MyGestureDetector());
		gestureListener = new View.OnTouchListener() {
			@Override public boolean onTouch(View v, MotionEvent event) { return gestureDetector.onTouchEvent(event); } 
		};

		mMainActivityHandler = mHandler;

	}
	}
	/**
	 * Initializes Widevine synchronously with the settings from getSettings, then sends the
	 * credentials again with a changed user-data value; because the asset database path in those
	 * settings is m_currentFDC, imageClick sets that field before calling here. Events raised
	 * later are delivered to DemoEventListener.
	 */
	public void initializeWidevine() {
		WVStatus status;  HashMap<String, Object> settings = getSettings();
		WVPlayback playbackDRM = WVAPIProvider.getPlayback();
		status = playbackDRM.initializeSynchronous(this, settings, new DemoEventListener());
		Log.v("WVDemo:", "WVPlayback.initialize: " + statusToString(status));
		settings.put("WVCAUserDataKey", "additionaldata1");
		status = playbackDRM.setCredentials(settings);
		Log.v("WVDemo:", "playbackDRM.setCredentials: " + statusToString(status));
	}

	/**
	 * Builds a new settings map on every call from fixed values plus the current asset directory
	 * and the persisted device id, so it reflects whichever file was tapped last.
	 */
	private HashMap<String, Object> getSettings() {

		HashMap<String, Object> settings = new HashMap<String, Object>();
		settings.put("WVDRMServer", "http://redemption-service.example/drm2/LicenseRequest.ashx");
		Log.v("MainActivity", "SETTING ASSET DB PATH"); 
		settings.put("WVAssetDBPathKey", m_currentFDC);
		settings.put("WVAssetRootKey", "");
		settings.put("WVPortalKey", "fox");
		settings.put("WVDeviceIDKey", mUniqueDeviceId);
		settings.put("WVStreamIDKey","1234567890123456");
		settings.put("WVCAUserDataKey", "additionaldata");
		settings.put("WVLicenseTypeKey", new Integer(3));
		
		return settings;
	}

	/**
	 * Clears wvInitialized before terminating, so the next play from imageClick initializes
	 * Widevine again.
	 */
	public void terminateWidevine() {
		Log.v("WIDEVINE DEMO", "TERMINATE WIDEVINE");
		wvInitialized = false;
		WVStatus status;
		WVPlayback playbackDRM = WVAPIProvider.getPlayback();
		status = playbackDRM.terminate();
		Log.v("Terminate WVDemo:", "WVPlayback.initialize: " + statusToString(status));
	}

	/**
	 * The outcome arrives as a Registered event; with an OK status the listener goes on to request
	 * the license.
	 */
	protected void wvRegister(String filename, WVPlayback playbackDRM) {
		Log.v("WVDemo:", "****** registering asset: " + filename);
		WVStatus status = playbackDRM.registerAsset(filename);
		Log.v("WVDemo:", "WVPlayback.registerAsset: " + statusToString(status));
	}

	protected void wvRegisterRequestLicense(String filename, WVPlayback playbackDRM) {
		Log.v("WVDemo:", "****** registering asset & request license : " + filename);
	}

	/**
	 * The resulting Unregistered event makes the listener register the asset again, so a license
	 * refresh runs unregister, register, request license, then play.
	 */
	protected void wvUnregister(String filename, WVPlayback playbackDRM) {
		Log.v("WVDemo:", "****** unregistering asset: " + filename);
		WVStatus status = playbackDRM.unregisterAsset(filename);
		Log.v("WVDemo:", "WVPlayback.unregisterAsset: " + statusToString(status));
	}

	/**
	 * The real answer arrives as a QueryStatus event whose status picks the next step; a
	 * NotInitialized status returned directly ends Widevine and shows the initialization error
	 * with the last WVErrorKey text.
	 */
	protected void wvQuery(String filename, WVPlayback playbackDRM) {
		Log.v("WVDemo:", "****** querying: " + filename);
		WVStatus status = playbackDRM.queryAssetStatus(filename);

		if(status.toString().equalsIgnoreCase("NotInitialized"))
		{
			terminateWidevine();
			this.showError("WideVine Initialization has Failed, Please Terminate or Re-install the application and try again", "WideVine Initialization Failed: " +wvError);
		}
		Log.v("WVDemo:", "WVPlayback.queryAssetStatus: " + statusToString(status));
	}

	/**
	 * Queries every registered asset; the result is only logged here.
	 */
	protected void wvQueryAll(WVPlayback playbackDRM) {
		Log.v("WVDemo:", "****** querying all");
		WVStatus status = playbackDRM.queryAssetsStatus();
		Log.v("WVDemo:", "WVPlayback.queryAssetStatus: " + statusToString(status));
	}

	/**
	 * A granted license arrives as a LicenseReceived event, which records the redemption and
	 * starts playback.
	 */
	protected void wvRequestLicense(String filename, WVPlayback playbackDRM) {
		Log.v("WVDemo:", "****** request license: " + filename);
		WVStatus status = playbackDRM.requestLicense(filename);
		Log.v("WVDemo:", "WVPlayback.requestLicense: " + statusToString(status));	
	}

	/**
	 * Tells Widevine the device is online; the returned status is only logged.
	 */
	protected void wvNowOnlineAll(WVPlayback playbackDRM) {
		Log.v("WVDemo:", "****** now online all");
		WVStatus status = playbackDRM.nowOnline();
		Log.v("WVDemo:", "WVPlayback.nowOnline: " + statusToString(status));
	}

	/**
	 * Entry point of playback after the resume prompt. The playback object is saved first because
	 * every later event callback uses m_wvPlayBack; refreshRequest, set by the license-expired
	 * dialog, selects the unregister path once and is then reset.
	 */
	protected void wvPlay(String filename, WVPlayback playbackDRM) {
		m_wvPlayBack =  playbackDRM;
		if(refreshRequest==1 ){
			Log.v("MainActivity", "=====================================");
			Log.v("MainActivity", "WVPLAY if refreshRequest=1");
			Log.v("MainActivity", "=====================================");
			refreshRequest = 0;
			wvUnregister(filename, playbackDRM);
		}
		else
		{
			Log.v("MainActivity", "=====================================");
			Log.v("MainActivity", "WVPLAY if refreshRequest==0");
			Log.v("MainActivity", "=====================================");
			wvQuery(filename, playbackDRM);
		}
	}

	/**
	 * Asks Widevine for a local URI to play; a null URI starts nothing. Otherwise AudioPlayer is
	 * launched for that URI with the current file path and the bookmark, where any value of zero
	 * or less is sent as 0.
	 */
	protected void wvPlayAgain(String filename, WVPlayback playbackDRM) {
		String localUri = playbackDRM.play(filename);				    	
		if (localUri != null) {
			File asset = new File(filename);
			Log.v("WVDemo:", "WVPlayback.play: " + localUri);
			Intent intent = new Intent();
			intent.setAction(android.content.Intent.ACTION_VIEW);	
			intent.setDataAndType(Uri.parse(localUri), "video/*");
			intent.putExtra("filename", m_currentFile);
			if(bookmark <= 0) { intent.putExtra("bookmark", 0); }
			else if(bookmark > 0) { intent.putExtra("bookmark", bookmark); }
			intent.setClass(this, AudioPlayer.class);
			startActivity(intent);
		}
	}

	/**
	 * Stores a string in Widevine's secure storage; the status is only logged.
	 */
	protected void wvSecureStore(String data, WVPlayback playbackDRM) {
		Log.v("WVDemo:", "****** secure store");
		WVStatus status = playbackDRM.secureStore(data);
		Log.v("WVDemo:", "WVPlayback.secureStore: " + statusToString(status));
	}
    
	/**
	 * Reads back and logs the value held in secure storage.
	 */
	protected void wvSecureRetrieve(WVPlayback playbackDRM) {
		Log.v("WVDemo:", "****** secure retrieve: value: -->" + playbackDRM.secureRetrieve() + "<--");
	}

	/**
	 * Requests a license by the system, asset and key id fields rather than by file name.
	 */
	protected void wvRequestLicenseById(AssetDescriptor ad, WVPlayback playbackDRM) {
		Log.v("WVDemo:", "****** request license (ID: " + mSystemId + ", " + mAssetId + ", " + mKeyId + ")");
		WVStatus status = playbackDRM.requestLicense(mSystemId, mAssetId, mKeyId);
		Log.v("WVDemo:", "WVPlayback.requestLicense (ID: " + mSystemId + ", " + mAssetId + ", " + mKeyId + "): " + statusToString(status));
	}

	/**
	 * Advances mDRMServer through 0, 1, 2 and back to 0, then sends the credentials from
	 * getSettings again and logs the chosen kDRMServer entry.
	 */
	protected void wvToggleDRMServer(WVPlayback playbackDRM) {
		if (mDRMServer == 0) { mDRMServer = 1; }
		else if (mDRMServer == 1) { mDRMServer = 2; }
		else{ mDRMServer= 0; }

		HashMap<String, Object> settings = getSettings();
		WVStatus status = playbackDRM.setCredentials(settings);
		Log.v("WVDemo:", "WVPlayback.setCredentials: " + statusToString(status));
		Log.v("WVDemo:", "****** DRM Server: value: -->" + kDRMServer[mDRMServer] + "<--");
	}

	/**
	 * Maps each known status to a "WVStatus." prefixed name for logging; any value not listed
	 * gives "Unknown".
	 */
	public static String statusToString(WVStatus status) {
		String s;
		switch (status) {
		case OK: s = "WVStatus.OK"; break;
		case NotInitialized: s = "WVStatus.NotInitialized"; break;
		case AlreadyInitialized: s = "WVStatus.AlreadyInitialized"; break;
		case CantConnectToMediaServer: s = "WVStatus.CantConnectToMediaServer"; break;
		case BadMedia: s = "WVStatus.BadMedia"; break;
		case CantConnectToDrmServer: s = "WVStatus.CantConnectToDrmServer"; break;
		case NotLicensed: s = "WVStatus.NotLicensed"; break;
		case LicenseDenied: s = "WVStatus.LicenseDenied"; break;
		case LostConnection: s = "WVStatus.LostConnection"; break;
		case LicenseExpired: s = "WVStatus.LicenseExpired"; break;
		case AssetExpired: s = "WVStatus.AssetExpired"; break;
		case NotLicensedByRegion: s = "WVStatus.NotLicensedByRegion"; break;
		case LicenseRequestLimitReached: s = "WVStatus.LicenseRequestLimitReached"; break;
		case BadURL: s = "WVStatus.BadURL"; break;
		case FileNotPresent: s = "WVStatus.FileNotPresent"; break;
		case NotRegistered: s = "WVStatus.NotRegistered"; break;
		case AlreadyRegistered: s = "WVStatus.AlreadyRegistered"; break;
		case NotPlaying: s = "WVStatus.NotPlaying"; break;
		case AlreadyPlaying: s = "WVStatus.AlreadyPlaying"; break;
		case FileSystemError: s = "WVStatus.FileSystemError"; break;
		case AssetDBWasCorrupted: s = "WVStatus.AssetDBWasCorrupted"; break;
		case ClockTamperDetected: s = "WVStatus.ClockTamperDetected"; break;
		case MandatorySettingAbsent: s = "WVStatus.MandatorySettingAbsent"; break;
		case SystemCallError: s = "WVStatus.SystemCallError"; break;
		case OutOfMemoryError: s = "WVStatus.OutOfMemoryError"; break;
		case TamperDetected: s = "WVStatus.TamperDetected"; break;
		case PendingServerNotification: s = "WVStatus.PendingServerNotification"; break;
		case HardwareIDAbsent: s = "WVStatus.HardwareIDAbsent"; break;
		case OutOfRange: s = "WVStatus.OutOfRange"; break;
		case HeartbeatError:s = "WVStatus.HeartbeatError"; break;
		default: s = "Unknown"; break;
		}
		return s;
	}

	/**
	 * Writes the text built by eventToString to the log between separator lines.
	 */
	public void logEvent(WVEvent eventType, HashMap<String, Object> attributes) {
		Log.v("WVDemo:", "====================================");
		Log.v("WVDemo:", eventToString(eventType, attributes));
		Log.v("WVDemo:", "====================================");		
	}

	/**
	 * Builds one line naming the event, then one line per attribute present in the map. Each value
	 * is cast to the type its key is expected to carry, so a value of another type would throw
	 * ClassCastException. Two cases act beyond text: a corrupted asset database opens an error
	 * dialog, and WVErrorKey is kept in wvError.
	 */
	public String eventToString(WVEvent eventType, HashMap<String, Object> attributes) {
		String result = "";
		switch (eventType) {
		case NullEvent: result += "onEvent: NullEvent\n"; break;
		case LicenseReceived: result += "onEvent: LicenseReceived\n"; break;
		case LicenseRequestFailed: result += "onEvent: LicenseRequestFailed\n"; break;
		case Playing: result += "onEvent: Playing\n"; break;
		case PlayFailed: result += "onEvent: PlayFailed\n"; break;
		case Stopped: result += "onEvent: Stopped\n"; break;
		case QueryStatus: result += "onEvent: QueryStatus\n"; break;
		case EndOfList: result += "onEvent: EndOfList\n"; break;
		case Initialized: result += "onEvent: Initialized\n"; break;
		case InitializeFailed: result += "onEvent: InitializeFailed\n"; break;
		case Terminated: result += "onEvent: Terminated\n"; break;
		case LicenseRemoved: result += "onEvent: LicenseRemoved\n"; break;
		case Registered: result += "onEvent: Registered\n"; break;
		case Unregistered: result += "onEvent: Unregistered\n"; break;
		case SecureStore: result += "onEvent: SecureStore\n"; break;
		default: result += "onEvent: Error UNKNOWN\n"; break;
		}

		// Remaining-duration and elapsed-time attributes are printed as Long values exactly as
		// received.
		if (attributes.containsKey("WVLicenseDurationRemainingKey")) {
			result += "WVLicenseDurationRemaining: " + ((Long)attributes.get("WVLicenseDurationRemainingKey")) + "\n";
		}

		if (attributes.containsKey("WVPurchaseDurationRemainingKey")) {
			result += "WVPurchaseDurationRemaining: " + ((Long)attributes.get("WVPurchaseDurationRemainingKey")) + "\n";
		}

		if (attributes.containsKey("WVPlaybackElapsedTimeKey")) {
			Long playbackElapsedTime = (Long)attributes.get("WVPlaybackElapsedTimeKey");
			result += "WVPlaybackElapsedTimeKey: " + playbackElapsedTime + "\n";	    }

		if (attributes.containsKey("WVAssetPathKey")) {
			String s = (String)attributes.get("WVAssetPathKey");
			result += "WVAssetPathKey: " +s +"\n";
		}
		if (attributes.containsKey("WVLicenseTypeKey")) {
			Integer i = (Integer)attributes.get("WVLicenseTypeKey");
			result += "WVLicenseTypeKey: " + i + "\n";
		}
		// Unboxes the flag, so a null value under this key would throw.
		if (attributes.containsKey("WVIsEncryptedKey")) {
			Boolean b = (Boolean)attributes.get("WVIsEncryptedKey");
			if (b.booleanValue()) { result += "WVIsEncryptedKey: True\n"; }
			else{ result += "WVIsEncryptedKey: False\n"; }
		}
		// Appends the status name; only the corrupted database case triggers a dialog from this
		// logging path.
		if (attributes.containsKey("WVStatusKey")) {
			WVStatus s = (WVStatus)attributes.get("WVStatusKey");
			switch (s) {
			case OK: result += "WVStatusKey: OK\n"; break;
			case NotInitialized: result += "WVStatusKey: NotInitialized\n"; break;
			case AlreadyInitialized: result += "WVStatusKey: AlreadyInitialized\n"; break;
			case CantConnectToMediaServer: result += "WVStatusKey: CantConnectToMediaServer\n"; break;
			case BadMedia: result += "WVStatusKey: BadMedia\n"; break;
			case CantConnectToDrmServer: result += "WVStatusKey: CantConnectToDrmServer\n"; break;
			case NotLicensed: result += "WVStatusKey: NotLicensed\n"; break;
			case LicenseDenied: result += "WVStatusKey: LicenseDenied\n"; break;
			case LostConnection: result += "WVStatusKey: LostConnection\n"; break;
			case LicenseExpired: result += "WVStatusKey: LicenseExpired\n"; break;
			case AssetExpired: result += "WVStatusKey: AssetExpired\n"; break;
			case NotLicensedByRegion: result += "WVStatusKey: NotLicensedByRegion\n"; break;
			case LicenseRequestLimitReached: result += "WVStatusKey: EntitlenentRequestLimitReached\n"; break;
			case BadURL: result += "WVStatusKey: BadURL\n"; break;
			case FileNotPresent: result += "WVStatusKey: FileNotPresent\n"; break;
			case NotRegistered: result += "WVStatusKey: NotRegistered\n"; break;
			case AlreadyRegistered: result += "WVStatusKey: AlreadyRegistered\n"; break;
			case NotPlaying: result += "WVStatusKey: NotPlaying\n"; break;
			case AlreadyPlaying: result += "WVStatusKey: AlreadyPlaying\n"; break;
			case FileSystemError: result += "WVStatusKey: FileSystemError\n"; break;
			case AssetDBWasCorrupted: result += "WVStatusKey: AssetDBWasCorrupted\n";
			this.showError("Asset Database was Corrupted", "Error Occured");
			break;
			case MandatorySettingAbsent: result += "WVStatusKey: MandatorySettingAbsent\n"; break;
			case SystemCallError: result += "WVStatusKey: SystemCallError\n"; break;
			case OutOfMemoryError: result += "WVStatusKey: OutOfMemoryError\n"; break;
			case TamperDetected: result += "WVStatusKey: TamperDetected\n"; break;
			case PendingServerNotification: result += "WVStatus: PendingServerNotification\n"; break;
			case HardwareIDAbsent: result += "WVStatus: HardwareIDAbsent\n"; break;
			case OutOfRange: result += "WVStatus: OutOfRange\n"; break;
			case HeartbeatError: result += "WVStatus: HeartbeatError\n"; break;
			default: result += "WVStatusKey: Unknown Error\n"; break;
			}
		}
		if (attributes.containsKey("WVVersionKey")) {
			String s = (String)attributes.get("WVVersionKey");
			result += "WVVersionKey: " +s +"\n";	    }

		if (attributes.containsKey("WVAssetTypeKey")) {
			Integer i = (Integer)attributes.get("WVAssetTypeKey");
			result += "WVAssetTypeKey: " +i +"\n";	    }

		if (attributes.containsKey("WVSystemIDKey")) {
			Long l = (Long)attributes.get("WVSystemIDKey");
			result += "WVSystemIDKey: " +l +"\n";	    }

		if (attributes.containsKey("WVAssetIDKey")) {
			Long l = (Long)attributes.get("WVAssetIDKey");
			result += "WVAssetIDKey: " +l +"\n";	    }

		if (attributes.containsKey("WVKeyIDKey")) {
			Long l = (Long)attributes.get("WVKeyIDKey");
			result += "WVKeyID: " +l +"\n";	    }

		// Saved so that wvQuery can add the library's own error text to the initialization failure
		// dialog.
		if (attributes.containsKey("WVErrorKey")) {
			String s = (String)attributes.get("WVErrorKey");
			result += "WVErrorKey: " +s +"\n";
			wvError = (String)attributes.get("WVErrorKey");
		}
		return result;
	}

	/**
	 * Shows an error dialog on the UI thread, since callers include event callbacks and background
	 * tasks. OK first offers to report the error under the given title, then ends Widevine and
	 * calls onResume to reset per-playback state; dismissing by back does the same without the
	 * report prompt.
	 */
	public void showError(final String message, final String title){
		isDialogSet=0;
		runOnUiThread(new Runnable(){
			public void run(){
				AlertDialog.Builder alertbox = new AlertDialog.Builder(MainActivity.this);
				alertbox.setMessage(message); alertbox.setNeutralButton("OK", new DialogInterface.OnClickListener() {
					@Override public void onClick(DialogInterface arg0, int arg1) {
						reportError(title);
						terminateWidevine(); onResume(); }});
				alertbox.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override public void onCancel(DialogInterface dialog) {
						terminateWidevine(); onResume();
					}});		
				alertbox.setTitle(title);
				alertbox.show();} }); }

	/**
	 * Dismisses the loading dialog, then offers a license refresh. Refresh sets
	 * licenseRefreshAttempt and refreshRequest so the next wvPlay unregisters and re-registers the
	 * asset, and reruns playFileLoader; Cancel or back ends Widevine and resets. A
	 * licenseRefreshAttempt other than 0 or 1 leaves the message and button text null.
	 */
	public void showLicenseExpireError()
	{
		String message = null, bt_msg = null;
		loaddialog.dismiss(); isDialogSet=0;
		if(licenseRefreshAttempt==1)
		{ message =  "License has Expired. Please Try a License Refresh or Cancel";
		  bt_msg = "Refresh License"; }
		else if(licenseRefreshAttempt==0)
		{ message =  "License has Expired. Please Try a License Refresh or Cancel"; 
		  bt_msg = "Refresh License" ; }
		final String err_message = message;
		final String button_message = bt_msg;
		runOnUiThread(new Runnable(){
			public void run(){
				AlertDialog.Builder alertbox = new AlertDialog.Builder(MainActivity.this); alertbox.setMessage(err_message);
				alertbox.setTitle("License Expire Error"); alertbox.setNeutralButton(button_message, new DialogInterface.OnClickListener() {
					@Override public void onClick(DialogInterface arg0, int arg1) {licenseRefreshAttempt = 1; refreshRequest=1; onResume(); dialog.cancel();
						new playFileLoader().execute(); } });
				alertbox.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					@Override public void onClick(DialogInterface arg0, int arg1) { terminateWidevine(); onResume(); } }); 
				alertbox.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override public void onCancel(DialogInterface dialog) { terminateWidevine(); onResume(); } });		
				alertbox.setTitle("License Expire Error");
				alertbox.show();} }); }

	/**
	 * Picks a message and title from errorCode, then asks the user to type the serial. Codes 1 to
	 * 12 have texts; 0 or any other value leaves both null.
	 */
	public void showSerialError(){
		final String err_message, err_title;
		String message = null, title = null;
		switch(errorCode)
		{
		case 1 : message = "Serial number detection has Failed. Please see the inside of your DVD packaging"; title = "Serial Number Detection Failed (Error Code: 001)"; break;
		case 2 : message = "Serial number could not be found. Please see the inside of your DVD packaging"; title = "Serial Number Detection Failed (Error Code: 002)"; break;
		case 3 : message = "Authorization has Failed. Please try again or Cancel"; title = "Serial Number Authorization Error (Error Code: 003)";  break; 
		case 4 : message = "Authorization has Failed. Please try again or Cancel"; title = "Serial Number Authorization Error (Error Code: 004)";  break; 
		case 5 : message = "The Serial Number or the TitleId is Invalid. Please try again or Cancel"; title = "Serial Number Authorization Error (Error Code: 005)";  break;
		case 6 : message = "CODE USAGE EXCEEDED: You have exceeded the maximum number of redemptions allowed for this title"; title = "Serial Number Authorization Error (Error Code: 006)"; break; 
		case 7 : message = "Authorization has Failed. Please try again or Cancel"; title = "Serial Number Authorization Error (Error Code: 007)";  break;
		case 8 : message = "Authorization has Failed. Please try again or Cancel"; title = "Serial Number Authorization Error (Error Code: 008)" ; break;
		case 9 : message = "Authorization has Failed. Please try again or Cancel"; title = "Serial Number Authorization Error (Error Code: 009)" ; break;
		case 10 : message = "Authorization has Failed. Please try again or Cancel"; title = "Serial Number Authorization Error (Error Code: 0010)" ; break;
		case 11 : message = "Authorization has Failed. Please try again or Cancel"; title = "Serial Number Authorization Error (Error Code: 0011)" ; break;
		case 12 : message = "Authorization has Failed. Please try again or Cancel"; title = "Serial Number Authorization Error (Error Code: 0012)" ; break;
		default: {}
		}

		err_message = message; err_title = title;
		loaddialog.dismiss();
		isDialogSet=0;
		runOnUiThread(new Runnable(){
			public void run(){
				LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
				// The dialog layout carries the EditText from which the OK handler reads the typed
				// serial number.
				View layout = inflater.inflate(R.layout.dialog, (ViewGroup) findViewById(R.id.root));
				final EditText serial = (EditText) layout.findViewById(R.id.serialNumber);
				AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
				builder.setView(layout); builder.setTitle(err_title);
				builder.setMessage(err_message);
				builder.setPositiveButton("OK",new DialogInterface.OnClickListener() {
					@Override public void onClick(DialogInterface dialog, int which) {
						TextView view = (TextView)findViewById(R.id.serialTextView);
						// The typed serial replaces serialNumber, so the retried playFileLoader
						// reaches webService with a serial and skips image decoding; it is also
						// kept in lastSerialNumber for error reports.
						serialNumber = serial.getText().toString();
						lastSerialNumber = serialNumber;
						// Fetches the title id again from the web service; a null result (request
						// failed) or "0" shows the title id error instead of retrying playback.
						titleId = getTitleId(m_currentFile);
						Log.v("MainActivity", "THE SERIAL CODE ENTERED BY USER IS " + serialNumber);
						Log.v("MainActivity", "m_current file name is " + m_currentFile);
						InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(serial.getWindowToken(),0);
						dialog.dismiss();
						if(titleId!=null)
						{
							if(titleId.equalsIgnoreCase("0"))
							{
								Log.v("MainActivity", "=====================================================================");
								Log.v("MainActivity", "TITLE ID IS ZERO; ERROR OCCURED");
								Log.v("MainActivity", "=====================================================================");
								showError("Unable to obtain Title Id, Please get technical help", "Title Id Error");
							}
							else if(!titleId.equalsIgnoreCase("0"))
							{
								Log.v("MainActivity", "=====================================================================");
								Log.v("MainActivity", "TITLE ID IS NON-ZERO");
								Log.v("MainActivity", "=====================================================================");
								new playFileLoader().execute();
							}
						}
						else {
							Log.v("MainActivity", "=====================================================================");
							Log.v("MainActivity", "TITLE ID NULL; ERROR OCCURED");
							Log.v("MainActivity", "=====================================================================");
							showError("Unable to obtain Title Id, Please get technical help", "Title Id Error");
						}
					}});
				builder.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
					// Cancel and back both end Widevine, reset state and then offer to report the
					// error under the dialog title.
					@Override public void onClick(DialogInterface dialog, int whichButton) { terminateWidevine(); onResume(); reportError(err_title);				}});
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override public void onCancel(DialogInterface dialog) { terminateWidevine(); onResume(); reportError(err_title); } });
				builder.show();
			}});
	}

	/**
	 * Sends only the last path segment to the GetTitleId operation and returns the response as
	 * text; any exception during the call leaves the result null. Example:
	 * "/sdcard/MibeVik/Movie.mp4" is sent as "Movie.mp4".
	 */
	public String getTitleId(String file_name) {
		String fileName = file_name.substring(file_name.lastIndexOf("/")+1, file_name.length());
		Log.v("MainActivity", "==============================================");
		Log.v("MainActivity", "==============================================");
		Log.v("MainActivity", "FILE NAME SENT TO WEBSERVICE IS " + fileName);
		Log.v("MainActivity", "==============================================");
		Log.v("MainActivity", "==============================================");
		String getTitle = null;
		try{  
			SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME_GET_TITLE_ID);  
			PropertyInfo pi=new PropertyInfo();
			pi.setName("fileName");
			pi.setValue(fileName);
			pi.setType(String.class);
			request.addProperty(pi);
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
			envelope.dotNet = true; envelope.setOutputSoapObject(request);
			HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);  
			androidHttpTransport.call(SOAP_ACTION_GET_TITLE_ID, envelope);  
			Object result = envelope.getResponse();  
			getTitle = result.toString(); 
			Log.v("MainActivity", "======================================================");
			Log.v("MainActivity", "======================================================");
			Log.v("MainActivity", "WEBSERVICE RESPONSE IS " + getTitle);
			Log.v("MainActivity", "======================================================");
			Log.v("MainActivity", "======================================================");
		} catch (Exception e) { Log.v("DrmServiceActivity", e.toString());e.printStackTrace(); }
		// This one file name returns "13" whatever the service answered, including when the call
		// failed.
		if(fileName.equalsIgnoreCase("X-Men_First_Class-Germany.mp4")) {
			getTitle="13"; }
		return getTitle;
	}

	/**
	 * Redeems the serial for the title with the RedeemTitle operation and returns "OK" or
	 * "FAILED", setting errorCode for showSerialError on failure. With neither an image nor a
	 * serial it fails with code 1; with an image but no serial it first decodes the image to get
	 * both values.
	 */
	public String webService() {
		Log.v("WIDEVINE DEMO", "ATTEMPTING TO ACCESS WEB SERVICE");
		if(imagePath==null && serialNumber == null) { Log.v("WIDEVINE DEMO","WebService: inside imagepath & serialNumber = null"); errorCode=1; return "FAILED"; }  
		else if(serialNumber==null)
		{
			Log.v("WIDEVINE DEMO","WebService: inside serialNumber = null");
			// The native decoder returns null when it cannot read the image, which maps to error
			// code 2.
			String decodedImage = loadFile(imagePath);
			if(decodedImage == null ) { errorCode = 2; return "FAILED"; }
			// The decoded text is split on ':'; the first token is a marker, the second the
			// serial, the third the title id cut at its first '#'. For "M:S:T#x" the serial is "S"
			// and the title id "T". Fewer than three tokens or no '#' in the third throws.
			StringTokenizer st = new StringTokenizer(decodedImage,":");
			String[] tokenArray = new String[st.countTokens()];
			int index = 0;
			while(st.hasMoreTokens())
			{
				tokenArray[index] = st.nextToken(); index++; 
			}
			String validate = tokenArray[0];
			serialNumber = tokenArray[1];
			titleId = tokenArray[2];
			titleId = titleId.substring(0, titleId.indexOf("#"));
			// A marker other than the expected one fails with code 2.
			if(!validate.equalsIgnoreCase("###FDC")) { Log.v("MainActivity", "VALIDATE FAILED: VALIDATE CODE IS " + validate); errorCode = 2; return "FAILED"; }
		}
		// Starts as the text "null", which matches none of the keywords below, so a failed request
		// ends in code 11.
		String resultData="null";
		try {
			Log.v("WEBSERVICE", "================Passing Parameters====================");
			Log.v("WEBSERVICE", "Title Id is " + titleId);
			Log.v("WEBSERVICE", "Serial Number is " +serialNumber);
			Log.v("WEBSERVICE", "=======================================================");
			SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME_REDEEM_TITLE);  
			PropertyInfo pi2=new PropertyInfo();      pi2.setName("titleId");   pi2.setValue(titleId);      pi2.setType(Integer.class); request.addProperty(pi2);
			PropertyInfo pi3=new PropertyInfo();      pi3.setName("serialNumber");      pi3.setValue(serialNumber); pi3.setType(String.class);      request.addProperty(pi3);
			PropertyInfo pi4=new PropertyInfo();      pi4.setName("challenge");     pi4.setValue(null);  pi4.setType(String.class);     request.addProperty(pi4);
			PropertyInfo pi5=new PropertyInfo();      pi5.setName("clientInfo");      pi5.setValue(mUniqueDeviceId);      pi5.setType(String.class); request.addProperty(pi5);
			PropertyInfo pi6=new PropertyInfo();      pi6.setName("format");      pi6.setValue("Android");      pi6.setType(String.class);      request.addProperty(pi6);
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
			envelope.dotNet = true; envelope.setOutputSoapObject(request);
			HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);  
			androidHttpTransport.call(SOAP_ACTION_REDEEM_TITLE, envelope);  
			Object result = envelope.getResponse();  
			resultData = result.toString();                   
			Log.v("MainActivity", "Webservice Response is " + resultData);  			
		} catch (Exception e) { Log.v("DrmServiceActivity", e.toString());e.printStackTrace(); }   
		// Checks the response text for substrings in a fixed order and stops at the first match:
		// "Redeemed" or "Verified" succeed; the other keywords map to codes 3 to 10, and anything
		// else gives 11.
		if(resultData!=null && ((resultData.contains("Redeemed") || resultData.contains("Verified"))) ) { return "OK"; }
		else if(resultData!=null && (resultData.contains("InvalidSerialNumberFormat"))){ errorCode = 3; return "FAILED"; }
		else if(resultData!=null && (resultData.contains("InvalidChallenge")) ) { errorCode = 4; return "FAILED"; }
		else if(resultData!=null && (resultData.contains( "SerialNumberNotFound")) ) { errorCode=5; return "FAILED"; }
		else if(resultData!=null && (resultData.contains("AllowedRedemptionsExceeded")) ) { errorCode=6; return "FAILED"; }
		else if(resultData!=null && (resultData.contains(  "DrmServiceError") ) ) { errorCode=7; return "FAILED"; }
		else if(resultData!=null && (resultData.contains(  "UnspecifiedError") )) { errorCode=8; return "FAILED"; }
		else if(resultData!=null && (resultData.contains(  "None") )) { errorCode=9; return "FAILED"; }
		else if(resultData!=null && (resultData.contains(  "Locked") )) { errorCode=10; return "FAILED"; }
		else  { Log.v("WIDEVINE DEMO","WebService: inside else"); errorCode =11; return "FAILED"; }
	}

	/**
	 * Reports a completed redemption through the RecordRedemption operation with the serial,
	 * device id, title id and a "manufacturer device" string; the response is only logged, and any
	 * failure is logged and ignored.
	 */
	public void recordRedemption() {
		// Example: a manufacturer "Acme" and device "phone1" give "Acme phone1".
		String deviceId = Build.MANUFACTURER + " " + Build.DEVICE;
		Log.v("WEBSERVICE", "RECORD REDEMPTION  FUNCTION");
		try {
			Log.v("WEBSERVICE", "================Passing Parameters====================");
			Log.v("WEBSERVICE", "serialNumber:: "+serialNumber);
			Log.v("WEBSERVICE", "systemInfo::   "+mUniqueDeviceId);
			Log.v("WEBSERVICE", "platform::     "+"Android");
			Log.v("WEBSERVICE", "assetID::      "+titleId);
			Log.v("WEBSERVICE", "format::       "+"Android");
			Log.v("WEBSERVICE", "deviceID::     "+deviceId);
			Log.v("WEBSERVICE", "=======================================================");
			SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME_RECORD_REDEMPTION);  
			PropertyInfo p1=new PropertyInfo(); p1.setName("serialNumber");  p1.setValue(serialNumber);  p1.setType(String.class);     request.addProperty(p1);
			PropertyInfo p2=new PropertyInfo(); p2.setName("systemInfo");    p2.setValue(mUniqueDeviceId);    p2.setType(String.class);     request.addProperty(p2);
			PropertyInfo p3=new PropertyInfo(); p3.setName("platform");      p3.setValue("Android");      p3.setType(String.class);     request.addProperty(p3);
			PropertyInfo p4=new PropertyInfo(); p4.setName("assetID");       p4.setValue(titleId);       p4.setType(Integer.class);     request.addProperty(p4);
			PropertyInfo p5=new PropertyInfo(); p5.setName("format");        p5.setValue("Android");     p5.setType(String.class);     request.addProperty(p5);
			PropertyInfo p6=new PropertyInfo(); p6.setName("deviceID");      p6.setValue(deviceId);       p6.setType(String.class);     request.addProperty(p6);
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
			envelope.dotNet = true;
			envelope.setOutputSoapObject(request);
			HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);
			androidHttpTransport.call(SOAP_ACTION_RECORD_REDEMPTION, envelope);
			Object result = envelope.getResponse();
			String recordRedemptionResult = result.toString();
			Log.v("MainActivity", "Webservice Response for recordRedemption is " + recordRedemptionResult);
		} catch (Exception e) {
			Log.v("DrmServiceActivity", e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Only with a network connection: fetches the title id again, prefixes the message with the
	 * title id and the last known serial when present, then asks whether to send it. Yes hands the
	 * text to sendErrorReport in the background. It builds a dialog, so it must be called on the
	 * UI thread.
	 */
	public void reportError(final String msg) {
		if (isNetworkConnection()) {
			titleId = getTitleId(m_currentFile);
			// Example: title id "13", last serial "S" and message "Playback Failed" give three
			// lines: "Title ID: 13", "Serial: S", "Playback Failed".
			String theMsg = new String();
			if (titleId != null) {
				theMsg = "Title ID: " + titleId + "\n";
			}
			if (lastSerialNumber != null) {
				theMsg += "Serial: " + lastSerialNumber + "\n";
			}
			theMsg += msg;

			final String errorMsg = theMsg;
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Would you like to report this error?")
			.setMessage(errorMsg)
			.setCancelable(false)
			.setPositiveButton("Yes",
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					new sendErrorReport().execute(errorMsg);
					dialog.cancel();
				}
			})
			.setNegativeButton("No",
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		}
	}

	/**
	 * Also called directly by the error dialogs as a reset. It clears the image path and serial,
	 * sets any title id to "0", ends Widevine if initialized, restarts the activity when storage
	 * is gone after a tap, and puts the play icon back on the tapped row.
	 */
	@Override
	protected void onResume() {
		Log.v("MainActivity", "ON RESUME");
		if(imagePath != null)
			imagePath = null;
		if(serialNumber!=null)
			serialNumber=null;
		if(titleId!=null)
			titleId="0";
		if(wvInitialized)
			terminateWidevine();		
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)
				&& tag_for_img != "") {
			onRecreate();
		}
		try {
			if (tag_for_img != "") {
				// Throws when the list or the tagged row is not available yet (for example before
				// the scan finishes or when the row is off screen); the catch shows a short toast
				// instead.
				ImageView play = (ImageView) list.findViewWithTag(tag_for_img);
				play.findViewWithTag(tag_for_img);
				play.setImageResource(R.drawable.play);
			}
		} catch (Exception e) {
			Toast.makeText(this, "Please Wait", Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		}
		super.onResume();
	}

	@Override
	protected void onStop(){
		Log.v("MainActivity", "ON STOP");
		// The flags keep onStop from touching a dialog that was never created; each dialog is
		// dismissed only if still showing.
		if(isDialogSet==1) {if(loaddialog.isShowing()) { loaddialog.dismiss(); isDialogSet=0; }}
		if(isScanningDialogSet==1) {if(dialog.isShowing()) { dialog.dismiss(); isScanningDialogSet=0; }}
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		Log.v("MainActivity", "ON DESTROY");
		// Pairs with the registration in onCreate; Widevine is ended too, so no event arrives for
		// a destroyed activity.
		unregisterReceiver(resetReceiver);
		terminateWidevine();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		Log.v("MainActivity", "ON PAUSE");
		super.onPause();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Inflates a fresh copy of the main layout after a configuration change.
		setContentView(R.layout.main);
	}

	/**
	 * Restarts this activity with its own intent and no transition animation, ending Widevine
	 * first so the new instance starts uninitialized.
	 */
	protected void onRecreate() {
		Log.e("MAIN", "onRecreate");
		terminateWidevine();
		final Intent intent = getIntent();
		overridePendingTransition(0, 0);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		finish();
		overridePendingTransition(0, 0);
		startActivity(intent);
	}

	/**
	 * Same check as below, showing the no-connection dialog when offline.
	 */
	public int checkNetworkConnection() {
		return checkNetworkConnection(true);
	}

	/**
	 * Returns 1 when any network of type WIFI or MOBILE is connected and 0 otherwise; with
	 * displayError true, a 0 result also opens the no-connection error dialog.
	 */
	public int checkNetworkConnection(boolean displayError) {
		int result = 0;
		boolean HaveConnectedWifi = false; 
		boolean HaveConnectedMobile = false;
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo[] netInfo = cm.getAllNetworkInfo();  
		for (NetworkInfo ni : netInfo) {  
			if (ni.getTypeName().equalsIgnoreCase("WIFI")) { 
				if (ni.isConnected()) { HaveConnectedWifi = true; }            }  
			if (ni.getTypeName().equalsIgnoreCase("MOBILE")) {  
				if (ni.isConnected()) { HaveConnectedMobile = true; }            }        }  
		if (HaveConnectedWifi || HaveConnectedMobile) { result = 1; }
		else {
			if (displayError) {
				showError("Internet Connection is required for Validation. Please check your Internet Connection and try again", "No Internet Connection Found");
			}
		}
		return result;
	}

	/**
	 * Handles a tap on a row's icon, whose tag is the full file path. Delete mode confirms and
	 * deletes the file; a partial download reports or resumes its download; any other file starts
	 * playback.
	 */
	public void imageClick(View view) {
		final ImageView play = (ImageView) view.findViewById(R.id.play);
		flag = (TextView)list.findViewById(R.id.flag);

		tag_for_img = play.getTag().toString();

		if(!tag_for_img.endsWith(".part")) {
			// Complete files switch to the busy icon at once; partial downloads keep theirs.
			play.setImageResource(R.drawable.oncopy);
		}
		final String filename = (String) play.getTag();
		final File file = new File(filename);
		String org_tag = play.getTag().toString();
		String current_tag = swipedTag;

		// The delete branch runs when the flag is not "play" and either this row is the one that
		// was swiped or the flag is not "delete".
		if (flag.getText() != "play" && (org_tag.equalsIgnoreCase(current_tag) || flag.getText() != "delete"))
		{
			if (flag.getText() == "delete")
			{
				play.setImageResource(R.drawable.ondelete);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage("This file will be deleted")
				.setCancelable(false)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						if (!tag_for_img.endsWith(".part")) {
							// The companion image shares the video's path with ".mp4" replaced by
							// ".png"; both files are deleted, then the first download row whose
							// file name matches is removed.
							File destinationpng = new File(file.getAbsolutePath().replace(".mp4", ".png"));
							destinationpng.delete();
							file.delete();
							SQLiteDatabase db =
									openOrCreateDatabase("MovieData.db", SQLiteDatabase.CREATE_IF_NECESSARY, null);
							Cursor c = db.query("movies", new String[]{"filename", "name", "status"}, null, null, null, null, null);
							Log.e("RESUME COUNT", Integer.toString(c.getCount()));
							for (int i=0; i<c.getCount(); i++) {
								c.moveToPosition(i);
								String url = c.getString(0);
								// Compares only the last path segment, so a stored download URL
								// ending in "Movie.mp4" matches the local file
								// "/sdcard/MibeVik/Movie.mp4".
								String downloadedfileName = url.substring(url.lastIndexOf('/') + 1, url.length());
								String testFileName = filename.substring(filename.lastIndexOf('/') + 1, filename.length());
								if (downloadedfileName.equals(testFileName)) {
									db.delete("movies", "filename =?", new String[]{url});
									break;
								}
							}
							c.close();
							db.close();
							// After deleting, storage is rescanned, the lists are emptied and the
							// activity restarts after a one-second pause on the main thread so the
							// list is rebuilt.
							sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" +  Environment.getExternalStorageDirectory())));
							filenames.clear(); FDCMediaPaths.clear(); FDCDirs.clear();
							adapter.notifyDataSetChanged();	list.invalidateViews();
							try { Thread.sleep(1000);
								Toast.makeText(MainActivity.this, "Deleted", Toast.LENGTH_SHORT).show();
								onRecreate();
							} catch (InterruptedException e1) { e1.printStackTrace(); }
							return;
						}
						// Partial download: have the download service cancel it
						Log.e("MainActivity", "Delete and cancel");
						// A partial file is handed to DownloadService with the cancel extra and
						// its path; the two-second pause comes before the rescan and restart.
						Intent intent = new Intent(MainActivity.this, DownloadService.class);
						intent.putExtra("cancel", true);
						intent.putExtra("filename", filename);
						startService(intent);
						try { Thread.sleep(2000); } catch (InterruptedException e1) { e1.printStackTrace(); }
						sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" +  Environment.getExternalStorageDirectory())));
						filenames.clear(); FDCMediaPaths.clear(); FDCDirs.clear();
						adapter.notifyDataSetChanged();	list.invalidateViews();
						try { Thread.sleep(1000);
							Toast.makeText(MainActivity.this, "Deleted", Toast.LENGTH_SHORT).show();
							onRecreate();
						} catch (InterruptedException e1) { e1.printStackTrace(); }
					}
				})
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Cancel leaves delete mode and puts the play icon back.
						play.setImageResource(R.drawable.play);
						flag.setText("play");
						flag_p_d = "play";
						dialog.cancel();
					}
				})
				.setTitle("Delete")
				.setIcon(R.drawable.alert_dialog_icon_m);
				builder.create().show();
			}
		}
		else
		{

			// Finds the download row for this partial file by turning the stored URL's ".mp4" name
			// into ".part". Downloading and pending only show a notice; paused or interrupted
			// offer to resume by starting DownloadService with the stored URL and name. Other
			// statuses, or no matching row, show nothing.
			if (tag_for_img.endsWith(".part")){
				// Partial download: report its state or offer to resume it
				SQLiteDatabase db =
						this.openOrCreateDatabase ("MovieData.db", SQLiteDatabase.CREATE_IF_NECESSARY, null);
				Cursor c = db.query("movies", new String[]{"filename", "name", "status"}, null, null, null, null, null);
				Log.e("RESUME COUNT", Integer.toString(c.getCount()));
				for (int i=0; i<c.getCount(); i++) {
					c.moveToPosition(i);
					final String url = c.getString(0);
					final String name = c.getString(1);
					int status = c.getInt(2);
					String downloadedfileName = url.substring(url.lastIndexOf('/') + 1, url.length());
					String testFileName = tag_for_img.substring(tag_for_img.lastIndexOf('/') + 1, tag_for_img.length());
					downloadedfileName = downloadedfileName.replace(".mp4", ".part");
					if (downloadedfileName.equals(testFileName)) {
						if (status == DownloadService.DOWNLOAD_STATUS_DOWNLOADING) {
							//We are currently downloading this file, so let the user know
							AlertDialog.Builder builder = new AlertDialog.Builder(this);
							builder.setMessage("This movie is currently downloading.")
							.setTitle("Downloading")
							.setCancelable(false)
							.setPositiveButton("OK", null);
							builder.create().show();
						} else if (status == DownloadService.DOWNLOAD_STATUS_PENDING) {
							//The file is waiting in the download queue
							AlertDialog.Builder builder = new AlertDialog.Builder(this);
							builder.setMessage("This movie is currently in your download queue.")
							.setTitle("Pending")
							.setCancelable(false)
							.setPositiveButton("OK", null);
							builder.create().show();
						} else if (status == DownloadService.DOWNLOAD_STATUS_PAUSED || status == DownloadService.DOWNLOAD_STATUS_INTERRUPTED) {
							//The download is paused, offer to resume it
							AlertDialog.Builder builder = new AlertDialog.Builder(this);
							builder.setMessage("This download is currently paused. Would you like to resume downloading?")
							.setTitle("Paused")
							.setCancelable(false)
							.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									Intent newintent = new Intent(getApplicationContext(),DownloadService.class);
									newintent.putExtra("downloadUrl", url);
									newintent.putExtra("name", name);
									startService(newintent);
								}
							})
							.setNegativeButton("No", null);
							//while it doesn't do anything, I need it to cancel the dialog box
							builder.create().show();
						}
					}
				}
				c.close();
				db.close();
				db = null;
				return;
			}

			// Tapping while another row is in delete mode first puts that row back to its play
			// state.
			if (flag.getText() == "delete") 
			{
				ImageView swipedPlay = (ImageView) list.findViewWithTag(swipedTag);
				swipedPlay.findViewWithTag(swipedTag);
				swipedPlay.setImageResource(R.drawable.play);
				flag.setText("play");
			}
			// Example: "/sdcard/MibeVik/Movie.mp4" gives the directory "/sdcard/MibeVik" and the
			// name "Movie.mp4".
			m_currentFile = filename;
			m_currentFDC = m_currentFile.substring(0,m_currentFile.lastIndexOf("/"));
			m_currentFileName = m_currentFile.substring(m_currentFile.lastIndexOf("/")+1, m_currentFile.length());
			Log.v("MainActivity", "======================================");
			Log.v("MainActivity", "ASSET IS " +m_currentFile);
			Log.v("MainActivity", "ASSET DIRECTORY IS " +m_currentFDC);
			Log.v("MainActivity", "======================================");
			// The title id comes from the web service, so it is asked for off the UI thread.
			new AsyncTask<Void, Void, Void>() {
				@Override protected Void doInBackground(Void... params) {
					titleId=getTitleId(m_currentFile);
					if(titleId!=null)
					{
						SQLiteDatabase db =
								MainActivity.this.openOrCreateDatabase ("MovieData.db", SQLiteDatabase.CREATE_IF_NECESSARY, null);
						// Created if missing so the query below works on a fresh install; rows
						// also carry the download status and name used by the partial-download
						// branch.
						db.execSQL("create table if not exists movies (id INTEGER PRIMARY KEY, serial STRING, filename STRING, status INTEGER, name STRING);");
						String fileName =  m_currentFile.substring(m_currentFile.lastIndexOf("/")+1, m_currentFile.length());
						Log.e("FILE_NAME", fileName);
						String q = "SELECT serial FROM movies WHERE filename  LIKE ?";
						// The pattern wraps the file name in '%', so any stored filename
						// containing it matches, such as a full download URL ending in
						// "Movie.mp4".
						Cursor c = db.rawQuery(q, new String[]{"%" + fileName + "%"});
						if (c.getCount() > 0) {
							c.moveToPosition(0);
							// A stored serial lets webService skip image decoding and clears any
							// earlier errorCode.
							serialNumber = c.getString(0);
							Log.e("SERIAL_NUMBER", serialNumber);
							errorCode =0;
						}
						else
							Log.e("SERIAL_NUMBER", "Not found");
						c.close();
						db.close();
						db = null;
					}
					return null;
				}
				@Override protected void onPostExecute(Void result) {
					if(!wvInitialized)
						initializeWidevine();
					new playFileLoader().execute();
				}
			}.execute();
		} 

	}

	/**
	 * Ensures the media folder exists on external storage and holds an empty ".nomedia" file,
	 * which stops the Android media scanner from indexing it; the file is rewritten on every
	 * launch when the folder already exists.
	 */
	public void MakeDir() {
		File extDir = Environment.getExternalStorageDirectory();
		File sddir = new File(extDir + "/MibeVik");
		if (!sddir.exists()) {
			if (sddir.mkdirs()) {
				Log.v("MainActivity", "Directory Successfully Created");
				FileWriter fw;
				try { fw = new FileWriter(extDir + "/MibeVik/.nomedia"); fw.close();
				} catch (IOException e) { e.printStackTrace(); }
			} else {
				Log.v("MainActivity", "Directory Creation Failed");
			}
		} else if (sddir.exists()) {
			try { FileWriter fw = new FileWriter(extDir + "/MibeVik/.nomedia"); fw.close();
			} catch (IOException e) { e.printStackTrace(); }
		}
	}

	/**
	 * Returns 1 when external storage is mounted; otherwise returns 0 and shows a dialog whose
	 * Retry restarts the activity and whose Exit finishes it.
	 */
	public int CheckSdCardStatus() {
		int status = 0;
		if (!Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);builder.setMessage("The Storage Media has been removed from your device or it is connected to your Computer. Check your Storage Media and try again")
			.setCancelable(false)
			.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
					onRecreate();
				}
			})
			.setNegativeButton("Exit", new DialogInterface.OnClickListener() {public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				finish();
			}
			})
			.setTitle("Storage Media Unavailable")
			.setIcon(R.drawable.alert_dialog_icon_m);
			AlertDialog alert = builder.create(); alert.show(); }
		else { status=1; }
		return status;
	}


	/**
	 * Scans the filesystem for media folders in the background, collects their playable and
	 * partial files, and builds the sorted list once done. MediaCount counts the files found so an
	 * empty result can be reported.
	 */
	private class loadMediaFiles extends AsyncTask<Void, Void, Void> {
		int MediaCount = 0;
		@Override protected void onPreExecute() { Log.v("MainActivity", "ON PRE EXECUTE");	dialog = ProgressDialog.show(MainActivity.this, "Please wait..", "Scanning Media Files..", true);	dialog.setCancelable(true); isScanningDialogSet=1;    }
		@Override protected Void doInBackground(Void... params) {
			Log.v("MainActivity", "Background tasks in progress");
			File rootDir = new File("/");
			FDCDirs = new ArrayList<File>();
			// Starts at the filesystem root; listSubDirs fills FDCDirs with canonical folder
			// paths.
			listSubDirs(rootDir.listFiles());
			Iterator<File> FDCDirPaths = FDCDirs.iterator();
			while(FDCDirPaths.hasNext()) { Log.v("Iterator", FDCDirPaths.next().getPath()); }
			// Canonical paths reached through different mount points collapse to one entry here;
			// the set loses the order, which the sort in onPostExecute restores for display.
			HashSet<File> hs = new HashSet<File>();
			hs.addAll(FDCDirs);
			FDCDirs.clear();
			FDCDirs.addAll(hs);
			for (int fdc_count=0; fdc_count<FDCDirs.size(); fdc_count++) {
				File file = FDCDirs.get(fdc_count);
				File [] filecontents = file.listFiles();
				if (filecontents != null) {
					for (File f : file.listFiles()) {
						// Takes regular files whose names do not start with '.' or '-', skipping
						// folders whose path contains "legacy", and keeps ".mp4", ".3gp" and
						// ".part" files, adding each name and canonical path at the same index.
						if(f.isFile() && (!f.getName().startsWith(".")) &&(!f.getName().startsWith("-")) && !f.getParentFile().getAbsolutePath().contains("legacy")) {
							if(f.getName().endsWith(".mp4") || f.getName().endsWith(".3gp")||f.getName().endsWith(".part")) { filenames.add(f.getName());
							try { FDCMediaPaths.add(f.getCanonicalPath()); } catch (IOException e) { e.printStackTrace();
							} Log.i("FDC", "*** Media File :: "+ f.getAbsolutePath()); MediaCount++; } } } } }
			return null; }

		/**
		 * Dismisses the scan dialog, then pairs each name with its path as a Movie so sorting
		 * keeps them together.
		 */
		@Override protected void onPostExecute(Void result) {	dialog.dismiss(); isScanningDialogSet=0;	ArrayList<Movie> movies = new ArrayList<Movie>();
		// Add the movies from the filesystem
		for (int i = 0; i < filenames.size(); i++) {
			Movie movie = new Movie();
			movie.filename = filenames.get(i);
			movie.filepath = FDCMediaPaths.get(i);
			movies.add(movie);
		}

		// Case-insensitive order by file name: "alpha.mp4" comes before "Beta.mp4".
		Collections.sort(movies, new Comparator<Movie>() {
			public int compare(Movie one, Movie two) {
				return one.filename.toLowerCase().compareTo(two.filename.toLowerCase());
			}
		});

		// New list objects are rebuilt in sorted order so index i still pairs name and path; the
		// adapter is created from these new lists.
		filenames = new ArrayList<String>();
		FDCMediaPaths = new ArrayList<String>();
		for (int i=0; i<movies.size(); i++) {
			Movie movie = movies.get(i);
			filenames.add(movie.filename);
			FDCMediaPaths.add(movie.filepath);
		}

		adapter=new MainAdapter(MainActivity.this, filenames, FDCMediaPaths);	if (MediaCount==0) { Toast.makeText(MainActivity.this, "No Media Files Found", Toast.LENGTH_LONG).show(); }

		// The gesture listener is attached only here, after the adapter exists; the check for
		// other installed editions follows.
		list=(ListView)findViewById(R.id.list); 	list.setAdapter(adapter); 	list.setOnTouchListener(gestureListener);
		scanApplications(); /* call to a function to scan the device for other applications */
		}

		/**
		 * Recursive walk: paths containing "/proc", "/system", "debug", "/dev" or "/sys" anywhere
		 * are skipped. A path ending in the media folder name is recorded in canonical form and
		 * not descended into. Any other directory is descended into only when its path has fewer
		 * than five '/'-separated parts.
		 */
		public void listSubDirs(File[] files) {
			for(File file : files  ){
				String filePath = file.getPath();
				if (!filePath.contains("/proc") && !filePath.contains("/system") && !filePath.contains("debug") && !filePath.contains("/dev") && !filePath.contains("/sys")) {
					if ( file.getPath().endsWith("MibeVik") ){
						try {
							FDCDirs.add(file.getCanonicalFile());
						} catch (IOException e) {
							Log.v("CANONICAL FILE", "ERROR GETTING CANONICAL FILE");
							e.printStackTrace();
						}
						FDCDirs.size();
					}
					else if (new StringTokenizer(file.getPath(), "/").countTokens() < 5) { // only search paths less than 5 levels deep
						if ( file.isDirectory() ) { //Making sure file is legitamate directory
							if(file.listFiles()!= null) { //listFiles() is null if the directory can't be read
								listSubDirs(file.listFiles());
							}
						} } } } }
	}

	/**
	 * Shows the loading dialog, finds the image that goes with the tapped video, then hands over
	 * to checkResumeVideo from the background thread.
	 */
	private class playFileLoader extends AsyncTask<Void, Void, Void> {
		int MediaCount = 0;
		@Override protected void onPreExecute() { Log.v("MainActivity","playFileLoader: ON PRE EXECUTE"); loaddialog = ProgressDialog.show(MainActivity.this, "Please Wait...", "Loading Movie...", true); loaddialog.setCancelable(true);	isDialogSet=1; }
		@Override protected Void doInBackground(Void... params) {
			// Waits two seconds before the lookup.
			try { Thread.sleep(2000); } catch (InterruptedException e1) {  e1.printStackTrace(); }
			Log.v("MainActivity", "ON doInBackground playFileLoader: doInBackground");
			// The expected image path is the tapped path with its last extension replaced:
			// "/sdcard/MibeVik/Movie.mp4" becomes "/sdcard/MibeVik/Movie.png".
			String imgPath = tag_for_img.substring(0,tag_for_img.lastIndexOf(".")).concat(".png"); /** String of imgPath **/
			// Searches only the top media folder, up to and including the first "/MibeVik/" in the
			// tapped path.
			String t = tag_for_img.substring(0,tag_for_img.indexOf("/MibeVik/")).concat("/MibeVik/");
			File myDirectory = new File(t, "/");
			try {
				for (File f : myDirectory.listFiles()) { if (f.isFile()) {
					String tempFile = f.getName();
					// Image names are trimmed at the first '(' or '[' before comparing, so
					// "Movie(1).png" and "Movie[HD].png" both compare as "Movie.png"; the
					// comparison ignores case, and the last match wins.
					if (f.getName().contains("(")&& f.getName().endsWith(".png")) {	tempFile = f.getName().substring(0,f.getName().indexOf("(")).concat(".png");	} else if (f.getName().contains("[") && f.getName().endsWith(".png")) {
						tempFile = f.getName().substring(0, f.getName().indexOf("[")).concat(".png");
					} String t2 = t.concat(tempFile);
					if (t2.equalsIgnoreCase(imgPath)) { imagePath= f.getAbsolutePath();	} } }
			} catch (Exception e) { e.printStackTrace();	}
			Log.v("MainActivity", "ON doInBackground playFileLoader: doInBackground. If imagePath!=null");
			checkResumeVideo();
			Log.v("MainActivity", "ON doInBackground playFileLoader: doInBackground. AFTER If imagePath!=null");
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			Log.v("MainActivity", "ON POST EXECUTE playFileLoader: onPostExecute");
		}
	}

	/**
	 * Reads the saved position keyed by the full file path; a missing key counts as 0. A non-zero
	 * position asks on the UI thread whether to resume (keeping it) or restart (zeroing it) before
	 * wvPlay; a zero position dismisses the scanning dialog and calls wvPlay directly.
	 */
	public void checkResumeVideo() {
		int tempBookmark = 0;
		SharedPreferences Settings = getSharedPreferences("fdcPreferences", Context.MODE_PRIVATE);
		if(Settings.contains(m_currentFile)) { tempBookmark = Settings.getInt(m_currentFile, 0); Log.v("MainActivity", "=======================================");	Log.v("MainActivity", "Current bookmark is " + tempBookmark); Log.v("MainActivity", "=======================================");	}
		bookmark = tempBookmark;
		if(tempBookmark!=0) {
			runOnUiThread(new Runnable(){
				public void run(){
					AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
					builder.setMessage("Do you want to Resume from where you left last time or Restart Video?")
					.setCancelable(false)
					.setPositiveButton("Resume", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
							wvPlay(m_currentFile, WVAPIProvider.getPlayback()); }})
							.setNeutralButton("Restart", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									bookmark=0; dialog.dismiss();
									wvPlay(m_currentFile, WVAPIProvider.getPlayback()); }})
									.setTitle("Resume Video").setIcon(R.drawable.alert_dialog_icon_m);
									AlertDialog alert = builder.create();			alert.show();	} }); }
		else
		{
			dialog.dismiss();
			wvPlay(m_currentFile, WVAPIProvider.getPlayback());
		}
	}

	/**
	 * Same WIFI or MOBILE test as checkNetworkConnection, without any dialog; used where no error
	 * should be shown.
	 */
	private boolean isNetworkConnection() {
		boolean connected = false;        boolean isConnectedWifi = false;
		boolean isConnectedMobile = false;
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo[] netInfo = cm.getAllNetworkInfo();
		for (NetworkInfo ni : netInfo) {
			if (ni.getTypeName().equalsIgnoreCase("WIFI")) {
				if (ni.isConnected()) {                   isConnectedWifi = true;               }        }
			if (ni.getTypeName().equalsIgnoreCase("MOBILE")) {
				if (ni.isConnected()) {                    isConnectedMobile = true;               }        }    }
		if (isConnectedWifi || isConnectedMobile) {       connected = true;       }
		return connected;      }

	/**
	 * Fills the menu's IMEI item from TelephonyManager ("N/A" when it returns null) and shows the
	 * app name and version found in onCreate.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu, menu);
		TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
		String imei = telephonyManager.getDeviceId();
		if (imei == null) {
			imei = "N/A";
		}
		menu.findItem(R.id.imei).setTitle("IMEI: " + imei);
		String pkg = "Version: " + appName + " " + appVersionName;
		menu.findItem(R.id.version).setTitle(pkg);
		return true;
	}

	@SuppressWarnings("deprecation")
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case R.id.info: break;
		case R.id.update:
		{
			// The update page is built from the running package name; the international package
			// gets an extra language parameter.
			String url = String.format(UPDATE_URL_TEMPLATE, pkgName);
			if (pkgName.equals("com.brilarel.foxintlecopy")) { url += "&hl=jp"; }
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse(url));
			startActivity(i);
		}           break;
		case R.id.clear:
			clearData();
			break;
		default: handled = super.onOptionsItemSelected(item);
		break;
		}
		return handled;
	}

	/**
	 * After confirmation, deletes the IDM subfolder of every media folder found by the scan, then
	 * pauses one second on the main thread and shows a toast.
	 */
	public void clearData() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("This will clear all Licenses on the device. The licenses can be obtained again by using the serial key. Do you want to clear the data?")
		.setCancelable(false)
		.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				try {
					for(int count = 0; count < FDCDirs.size(); count++) {
						File f = new File((FDCDirs.get(count).toString()+"/IDM"));
						delData(f);
						Log.v("CLEAR DATA METHOD", "FILE AT "+ count + " IS " + FDCDirs.get(count).toString());
						Log.v("CLEAR DATA METHOD", "DEELETING "+f.getAbsolutePath());
					}
					Thread.sleep(1000);
					Toast.makeText(MainActivity.this,"Deleted", Toast.LENGTH_SHORT).show();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}}
		})
		.setNegativeButton("Cancel",  new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				Log.v("del licenses", "Operation Cancelled");
				dialog.cancel();
			}
		})
		.setTitle("Clear License Data")
		.setIcon(R.drawable.alert_dialog_icon_m);
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Deletes depth-first: files are removed, subfolders handled recursively, then the folder
	 * itself; a path that is not a directory is left as is, and failed file deletions are only
	 * logged.
	 */
	public void delData(File licenseDir) {
		if (licenseDir.isDirectory()) {
			String[] children = licenseDir.list();
			for (int i = 0; i < children.length; i++) {
				File temp = new File(licenseDir, children[i]);
				if (temp.isDirectory()) { delData(temp); }
				else {
					Log.d("DEL DATA", "Delete File" + temp.getPath());
					boolean b = temp.delete();
					if(b == false) { Log.d("DEL DATA", "DELETE FAIL"); }
				}
			}
			licenseDir.delete();
		}
	}

	/**
	 * Turns touches on the list into row actions: pointToPosition gives the row index,
	 * FDCMediaPaths gives its path, and that path is the tag of the row's icon. The shared play
	 * and flag fields point at the last row acted on.
	 */
	class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {

		/**
		 * A confirmed single tap on a valid row passes that row's icon to imageClick; positions
		 * outside the list are ignored.
		 */
		public boolean onSingleTapConfirmed(MotionEvent e) {
			Log.e("MAIN", "Tap conf");
			int itemId = list.pointToPosition((int)e.getX(), (int)e.getY());
			if (itemId >= 0 && itemId < FDCMediaPaths.size()) {
				String tag = FDCMediaPaths.get(itemId);
				play = (ImageView) list.findViewWithTag(tag);
				imageClick(play);
			}
			return false;
		}

		/**
		 * When a row is already in delete mode, any fling on a row puts the last swiped icon back
		 * (the update icon for partial files) and leaves delete mode. Otherwise a qualifying
		 * horizontal fling, in either direction, puts the touched row in delete mode and records
		 * it as swipedTag.
		 */
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,float velocityY) {
			int itemId = list.pointToPosition((int)e1.getX(), (int)e1.getY());
			if (itemId >= 0 && itemId < FDCMediaPaths.size()) {
				String tag1 = FDCMediaPaths.get(itemId);
				if (flag_p_d == "delete") {
					if (tag1.endsWith(".part")) {
						play.setImageResource(R.drawable.update);
					} else {
						play.setImageResource(R.drawable.play);
					}
					flag.setText("play");
					flag_p_d = "play";
				}
				else if(itemId>=0) {
					String tag = FDCMediaPaths.get(itemId);
					Log.v("MainActivity","on swipe, the list id is" +itemId);
					Log.v("MainActivity","on swipe, the flag_p_d value is" +flag_p_d);
					try {
						// Example: a fling from x=300 to x=100 with 30 pixels of vertical drift
						// and a horizontal speed of 800 pixels per second counts as right to left;
						// with 300 pixels of drift it is rejected.
						if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
							return false;
						if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE
								&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
							//Right to Left
							flag = (TextView)list.findViewById(R.id.flag);
							flag.setText("delete");
							flag_p_d = "delete";
							play = (ImageView) list.findViewWithTag(tag);
							play.findViewWithTag(tag);
							play.setImageResource(R.drawable.offdelete);
							swipedTag  = tag;
						} else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE
								&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
							//Left to Right
							flag = (TextView)list.findViewById(R.id.flag);
							flag.setText("delete");
							flag_p_d = "delete";
							play = (ImageView) list.findViewWithTag(tag);
							play.findViewWithTag(tag);
							play.setImageResource(R.drawable.offdelete);
							swipedTag  = tag;
						} // ends dir right and left
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			return false;
		}

		/**
		 * On complete files a tap leaves delete mode and reports the event as handled; partial
		 * files and taps outside the list return false.
		 */
		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			boolean handled = false;
			int itemId = list.pointToPosition((int)e.getX(), (int)e.getY());
			if (itemId >= 0 && itemId < FDCMediaPaths.size()) {
				String tag = FDCMediaPaths.get(itemId);
				if (!tag.endsWith(".part")) {
					if (flag_p_d == "delete") {
						Log.v("MainActivity","TAG INSIDE IF DELETE");
						play.setImageResource(R.drawable.play);
						flag.setText("play");
						flag_p_d = "play";
					} //ends if delete
					handled = true;
				}
			}
			return handled;
		}

	}

	/**
	 * Looks through the installed apps for the other edition: the domestic edition checks two
	 * packages, the others check the domestic one. The first match opens the removal prompt and
	 * ends the loop.
	 */
	public void scanApplications(){
		final PackageManager pm = this.getPackageManager();
		String scanPkg = null;
		List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
		//Loop through all the packages
		for (ApplicationInfo packageInfo:packages){
			//Check the package name. If it is the domestic version, scan for the international version
			if(domesticVersion) {
				//Scanning for international version data
				scanPkg = "com.brilarel.foxintlecopy";
				if(packageInfo.packageName.equalsIgnoreCase(scanPkg)){
					showAppError(scanPkg, "Plays Everywhere");
					break;
				}
				scanPkg = "com.brilarel";
				if(packageInfo.packageName.equalsIgnoreCase(scanPkg)){
					showAppError(scanPkg, "Plays Everywhere");
					break;
				}
			}
			else {
				//We are running international version. Check for domestic
				scanPkg = "com.brilarel.DomesticDigitalCopy";
				if(packageInfo.packageName.equalsIgnoreCase(scanPkg)){
					showAppError(scanPkg, "Studio Digital Copy");
					break;
				}
			}
		}
	}

	/**
	 * Remembers the other app's name and its "package:" URI for confirmDelete, then asks on the UI
	 * thread whether to remove it; YES asks for confirmation, NO and back only log.
	 */
	public void showAppError(String otherPkg, String otherName){
		final String thisName;
		if (domesticVersion) {
			thisName = "Studio Digital Copy";
		} else {
			thisName = "Plays Everywhere";
		}
		otherAppName = otherName;
		otherPkgName = String.format("package:%s", otherPkg);

		final String err_message =
				"Please remove the following application and then continue using " + thisName +"\n"+
						"           " + otherName + "\n" +
						"If you continue without deleting it, you may encounter technical errors. Do you want to delete " + otherName + " now?";
		final String err_title = otherName + " Detected";
		runOnUiThread(new Runnable(){
			public void run(){
				AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
				builder.setTitle(err_title);
				builder.setMessage(err_message);
				builder.setCancelable(false);
				builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Log.v("TEST", "OK SELECTED");
						confirmDelete();
						dialog.cancel();
					}});
				builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						Log.v("TEST", "CANCEL SELECTED");
					}});
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						Log.v("TEST", "CANCELLED");
					} });
				builder.show();
			}});
	}

	/**
	 * On confirmation, opens the system uninstall screen for the stored package URI, then asks the
	 * media scanner to rescan external storage.
	 */
	public void confirmDelete(){
		final String pkg = otherPkgName;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("Are you sure you want to continue with the deletion of " + otherAppName + "?")
		.setCancelable(false)
		.setPositiveButton("YES", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				Uri packageURI = Uri.parse(pkg);
				Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
				startActivity(uninstallIntent);
				sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" +  Environment.getExternalStorageDirectory())));
			}
		})
		.setNegativeButton("NO", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		})
		.setTitle("Delete");
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Sends the report text through the LogException operation in the background, together with
	 * the API level, a "manufacturer device" string and the app version; it checks the connection
	 * again and logs any failure without retrying.
	 */
	private class sendErrorReport extends AsyncTask<String, Void, Void> {
		@Override protected Void doInBackground(String... errorMsg) {
			if (isNetworkConnection()) {
				String deviceId = Build.MANUFACTURER + " " + Build.DEVICE;
				Log.v("WEBSERVICE", "REPORT ERROR  FUNCTION");
				try {
					Log.v("WEBSERVICE", "================Passing Parameters====================");
					Log.v("WEBSERVICE", "serialNumber:: "+serialNumber);
					Log.v("WEBSERVICE", "systemInfo::   "+mUniqueDeviceId);
					Log.v("WEBSERVICE", "platform::     "+"Android");
					Log.v("WEBSERVICE", "assetID::      "+titleId);
					Log.v("WEBSERVICE", "format::       "+"Android");
					Log.v("WEBSERVICE", "deviceID::     "+deviceId);
					Log.v("WEBSERVICE", "=======================================================");
					SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME_REPORT_ERROR);
					GregorianCalendar now = new GregorianCalendar();
					SimpleDateFormat currentDateFormatter =  new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
					currentDateFormatter.format(now.getTime());
					// Example: on API level 19 the platform field reads "Android - API: 19".
					String andVer = Integer.toString(Build.VERSION.SDK_INT);
					PropertyInfo p2=new PropertyInfo(); p2.setName("platform");		p2.setValue("Android - API: " + andVer);		p2.setType(String.class);     request.addProperty(p2);
					PropertyInfo p3=new PropertyInfo(); p3.setName("deviceId");	p3.setValue(deviceId);	p3.setType(String.class);	request.addProperty(p3);
					PropertyInfo p4=new PropertyInfo(); p4.setName("appVersion");
					String pkg = "Version: " + appName + " " + appVersionName;
					p4.setValue(pkg);
					p4.setType(String.class);
					request.addProperty(p4);
					PropertyInfo p5=new PropertyInfo();	p5.setName("message");		p5.setValue(errorMsg[0]);	p5.setType(String.class); request.addProperty(p5);
					SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
					envelope.dotNet = true;
					envelope.setOutputSoapObject(request);
					HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);
					androidHttpTransport.call(SOAP_ACTION_REPORT_ERROR, envelope);
					Object result = envelope.getResponse();
					String reportErrorResult = result.toString();
					Log.v("MainActivity", "Webservice Response for reportError is " + reportErrorResult);
				} catch (Exception e) { Log.v("DrmServiceActivity", e.toString());e.printStackTrace(); }
			}
			return null;
		} // end doInBackground
	} // end class sendErrorReport

	/////////////////////////////////////////////////////////////////////////////////
	/////////////////////////////// STATUS STATE MACHINE ///////////////////////////
	/////////////////////////////////////////////////////////////////////////////////
	/////////////////////////////////////////////////////////////////////////////////

	private class DemoEventListener implements WVEventListener {
		/**
		 * Every Widevine event is logged and then drives the next playback step: Registered with
		 * OK requests the license, LicenseReceived records the redemption and plays, Unregistered
		 * registers again, and QueryStatus branches on the asset's status. Every return here hands
		 * back OK.
		 */
		@Override public WVStatus onEvent(WVEvent eventType, java.util.HashMap<String, Object> attributes) {
			logEvent(eventType, attributes);
			switch (eventType) {
			case NullEvent:
				showError("An Exception Error has Occured. Please restart the application", "Null Event");
				// A null event shows a restart prompt and closes the loading dialog.
				loaddialog.dismiss();	isDialogSet=0;	loaddialog.dismiss();	isDialogSet=0;	wvInitialized = true;
				return WVStatus.OK;
      	   	case InitializeFailed: Log.v("WIDEVINE DEMO","WIDEVINE INITIALIZATION FAILED"); break;
      	   	case EndOfList:
      		case Initialized:
      			wvInitialized = true; return WVStatus.OK;
			case Terminated: break;
			// Recording the redemption is a blocking network call made before wvPlayAgain starts
			// the player.
			case LicenseReceived:				Log.v("WIDEVINE DEMO", "LICENSE RECEIVED");			recordRedemption();				wvPlayAgain(m_currentFile, m_wvPlayBack); return WVStatus.OK;
      	   	case LicenseRequestFailed: Log.v("WIDEVINE DEMO","LICENSE REQUEST FAILED"); showError("The License could not be verified at this time. Please get Technical Support", "License Request Failed"); break;
      	   	case Playing:
      	   		loaddialog.dismiss();	isDialogSet=0;	loaddialog.dismiss();	isDialogSet=0;	wvInitialized = true;
      	   		return WVStatus.OK;
			case PlayFailed: Log.v("WIDEVINE DEMO","PLAY FAILED"); showError("Video Playback has Failed. Please try again", "Playback Failed"); break;
      	   	case Stopped: loaddialog.dismiss();	isDialogSet=0;	wvInitialized = true; return WVStatus.OK;
      	   	case Registered:
      	   		// A registration with a status other than OK stops here without requesting a
      	   		// license.
      	   		if ((WVStatus)attributes.get("WVStatusKey") != WVStatus.OK){ break; }
      	   		Log.v("WIDEVINE DEMO","REGISTERED");
      	   		wvRequestLicense(m_currentFile, m_wvPlayBack);	return WVStatus.OK;	   				
      	   	case Unregistered: Log.v("WIDEVINE DEMO", "CASE UNREGISTERED");	wvRegister(m_currentFile, m_wvPlayBack); return WVStatus.OK;
            case LicenseRemoved: Log.v("WIDEVINE DEMO", "LICENSE REMOVED"); break;
      	   	case QueryStatus:
      	   		// Dispatches on the queried asset status: OK plays at once; NotInitialized and
      	   		// NotRegistered redeem and then register; NotLicensed and AlreadyRegistered redeem
      	   		// and then request the license directly; LicenseExpired offers a refresh; the
      	   		// remaining statuses show an error dialog.
      	   		switch ((WVStatus)attributes.get("WVStatusKey"))
      	   		{
      	   		case OK: Log.v("WIDEVINE DEMO", "CASE: OK"); wvPlayAgain(m_currentFile, m_wvPlayBack); break;      	   		 
				case NotInitialized:
					Log.v("WIDEVINE DEMO","NOT INITIALIZED"); 
					// Without a connection the standard no-connection dialog is shown and nothing
					// more happens; a failed redemption opens the serial dialog with the errorCode
					// that webService set.
					int isNetConnected = MainActivity.this.checkNetworkConnection();
					if(isNetConnected!=0)
					{
						String res = webService();
						if(res=="OK")
						{
							Log.v("WIDEVINE DEMO","WEBSERVICE VERIFIED : " +res);
							wvRegister(m_currentFile, m_wvPlayBack);
						}
						else
						{
							Log.v("WIDEVINE DEMO","WEBSERVICE NOT VERIFIED : " +res);
							showSerialError();
						}
					}
					break;
					case AlreadyInitialized: showError("Playback Already Initialized", "File System Error"); break;
					case CantConnectToMediaServer: showError("Can't Connect to Media Server", "Error Occured"); break;
					case BadMedia: showError("Bad Media", "Error Occured"); break;
					case CantConnectToDrmServer: showError("Can't Connect to DRM Server", "Error Occured"); break;
					case NotLicensed:
						Log.v("WIDEVINE DEMO","NOT LICENSED"); 
						int isNetConnected2 = MainActivity.this.checkNetworkConnection();
						if(isNetConnected2!=0)
						{
							String res = webService();
							if(res=="OK")
							{
								Log.v("WIDEVINE DEMO","WEBSERVICE VERIFIED : " +res);
								wvRequestLicense(m_currentFile, m_wvPlayBack);
							}
							else
							{
								Log.v("WIDEVINE DEMO","WEBSERVICE NOT VERIFIED : " +res);
								showSerialError();
							}
						}
						break;

					case LicenseDenied: showError("License Denied", "Error Occured"); break;

					case LostConnection: showError("Connection has been lost", "Error Occured"); break;

					case LicenseExpired: showLicenseExpireError(); break;

					case AssetExpired: showError("Asset has expired", "Error Occured"); break;

					case NotLicensedByRegion: showError("Not Licensed by Region", "Error Occured"); break;

					case LicenseRequestLimitReached: showError("License Request Limit Reached", "Error Occured"); break;

					case BadURL: showError("Bad URL", "Error Occured"); break;

					case FileNotPresent: showError("File Not Present", "Error Occured"); break;

					case NotRegistered:
						Log.v("WIDEVINE DEMO","NOT REGISTERED");
						Log.v("WIDEVINE DEMO","m_currentFileName is: " +m_currentFileName); 
						// Passing false suppresses the generic dialog so the first-playback
						// message below is shown instead.
						int isNetConnected3 = MainActivity.this.checkNetworkConnection(false);
						if(isNetConnected3==0)
						{
							showError("An Internet connection is required the first time a movie is played to validate your serial number. Please connect to the Internet and try again.", "First Movie Playback");
						}
						else
						{
							String res = webService();
							if(res=="OK")
							{
								Log.v("WIDEVINE DEMO","WEBSERVICE VERIFIED : " +res);
								wvRegister(m_currentFile, m_wvPlayBack);
							}
							else
							{
								Log.v("WIDEVINE DEMO","WEBSERVICE NOT VERIFIED : " +res+ " with error code" +errorCode);
								showSerialError();
							}
						}
						break;
						case AlreadyRegistered: 
							Log.v("WIDEVINE DEMO","ASSET ALREADY REGISTERED"); 
							int isNetConnected4 = MainActivity.this.checkNetworkConnection();
							if(isNetConnected4!=0)
							{
								String res = webService();
								if(res=="OK")
								{
									Log.v("WIDEVINE DEMO","WEBSERVICE VERIFIED : " +res);
									wvRequestLicense(m_currentFile, m_wvPlayBack);
								}
								else
								{
									Log.v("WIDEVINE DEMO","WEBSERVICE NOT VERIFIED : " +res);
									showSerialError();		
								}
							}
									          	   break;
									          	   
					case NotPlaying: showError("Not Playing", "Error Occured"); break;
					case AlreadyPlaying: showError("Already Playing Movie", "Error Occured"); break;
					case FileSystemError: showError("An Error has occured in the File System", "File System Error");	break;
									          	   
					case AssetDBWasCorrupted:
						showError("Asset Database was Corrupted", "Error Occured");
						break;
									          	   
					case ClockTamperDetected: showError("Clock Tamper has been Detected", "Error Occured"); break;
					case MandatorySettingAbsent: showError("Mandatory Settings are Absent", "Error Occured"); break;
					case SystemCallError: showError("System Call Error", "Error Occured"); break;
					case OutOfMemoryError: showError("Out of Memeory Error", "Error Occured"); break;
					case TamperDetected: showError("Tamper has been Detected", "Error Occured"); break;
					case PendingServerNotification: showError("Pending Server Notification", "Error Occured"); break;
					case HardwareIDAbsent: showError("Hardware Identification Absent", "Error Occured"); break;
					case OutOfRange: showError("Out of Range Error", "Error Occured"); break;
					case HeartbeatError: showError("Heart Beat Error", "Error Occured"); break;		          	   
					
					// Statuses not listed above are reported as a failed registration.
					default: Log.v("WIDEVINE DEMO","REGISTRATION FAILED: CASE IN DEFAULT"); showError("Registration has Failed. Please try again", "Registration Failed");
						break;

			} break;
			case SecureStore: break;
	        default: break;
	        } /// end first switch
			return WVStatus.OK;
	    } //ends onWVEvent
	} //ends DemoEventListener
}
