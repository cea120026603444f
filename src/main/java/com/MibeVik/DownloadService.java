package com.MibeVik;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.StatFs;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.brilarel.foxintlecopy.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one video at a time on a background handler thread. Data is appended to a .part file
 * in MibeVik on external storage. Each download's status is kept in the movies table of
 * MovieData.db, keyed by the full URL in the filename column.
 */
public class DownloadService extends Service {

	private static final String DOCUMENT_VIEW_STATE_PREFERENCES = "DjvuDocumentViewState";
	private NotificationManager mNM;
	private Looper mServiceLooper;
	private ServiceHandler mServiceHandler;
	String downloadUrl;
	String name;
	private Notification notification;
	private PendingIntent pendingIntent;
	private boolean canceldl;
	private int pending;
	/**
	 * Status values stored in the status column of the movies table.
	 */
	public static final int DOWNLOAD_STATUS_PENDING = 0;
	public static final int DOWNLOAD_STATUS_PAUSED = 1;
	public static final int DOWNLOAD_STATUS_INTERRUPTED = 2;
	public static final int DOWNLOAD_STATUS_DOWNLOADING = 3;
	public static final int DOWNLOAD_STATUS_DOWNLOADED = 4;
    static final String ACTION_RESET = "com.MibeVik.RESET";  
    SharedPreferences preferences;
    /**
     * Static flags read outside this instance; serviceState is true from onCreate until onDestroy.
     */
    public static boolean loopingNow = false;
    public static boolean serviceState = false;
    @Override
	public void onCreate() {
		// Start up the thread running the service. Note that we create a
		// separate thread because the service normally runs in the process's
		// main thread, which we don't want to block.
    	serviceState=true;
		mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		HandlerThread thread = new HandlerThread("ServiceStartArguments", 1);
		thread.start();

		// Get the HandlerThread's Looper and use it for our Handler
		mServiceLooper = thread.getLooper();
		mServiceHandler = new ServiceHandler(mServiceLooper);
	}

	/**
	 * Handles three kinds of request. Cancel removes the partial files and the row, pause stops
	 * the running transfer, and anything else starts a download or queues it.
	 * START_REDELIVER_INTENT makes the system deliver the last intent again if the process is
	 * killed.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d("SERVICE-ONCOMMAND", "onStartCommand");
		Log.e("TAG", "BOOYAH");
		Bundle extras = null;
		if (intent != null) {
			extras = intent.getExtras();
		}
		if (extras != null) {
			if (extras.getBoolean("cancel") == true) {
				String cancelled = extras.getString("filename");
				// A cancel by file name stops the transfer only when it names the current .part.
				if (cancelled == null || downloadUrl != null && cancelled.endsWith("/"
						+ downloadUrl.substring(downloadUrl.lastIndexOf('/') + 1).replace(".mp4", ".part"))) {
					canceldl = true;
				}
				File root = new File(Environment.getExternalStorageDirectory()
						+ "/MibeVik");

				if (!(root.exists() && root.isDirectory())) {
					root.mkdir();
				}
				// Without a file name, the current URL gives the .part and .png names from its last
				// path segment, e.g. .../movie.mp4 gives movie.part and movie.png.
				if (downloadUrl != null && cancelled == null) {
					String fileName = downloadUrl.substring(
							downloadUrl.lastIndexOf('/') + 1,
							downloadUrl.length());
					fileName = fileName.replace(".mp4", ".part");
					File destinationfile = new File(root.getPath(), fileName);
					destinationfile.delete();
					File thumb = new File(destinationfile.getAbsolutePath().replace(".part", ".png"));
					thumb.delete();

					SQLiteDatabase db = openOrCreateDatabase("MovieData.db",
							SQLiteDatabase.CREATE_IF_NECESSARY, null);

					db.delete("movies", "filename =?", new String[] {
							downloadUrl
							});
					db.close();
				}else {
					// Otherwise the caller passes a file path, which is only deleted when its
					// canonical path lies inside the MibeVik folder.
					String filename = extras.getString("filename");
					if (filename != null && isInsideFolder(root, new File(filename))) {
						File destinationfile = new File(filename);
						destinationfile.delete();
						File thumb = new File(destinationfile.getAbsolutePath().replace(".part", ".png"));
						thumb.delete();

						SQLiteDatabase db = openOrCreateDatabase("MovieData.db",
								SQLiteDatabase.CREATE_IF_NECESSARY, null);

						Cursor c = db.query("movies",
								new String[] { "filename", "name", "status" },
								null, null, null, null, null);
						Log.e("RESUME COUNT", Integer.toString(c.getCount()));
						// Finds the row whose URL, with .mp4 replaced by .part, ends in the same
						// name as the given file, e.g. .../movie.mp4 matches movie.part. Only the
						// first match is deleted.
						for (int i = 0; i < c.getCount(); i++) {
							c.moveToPosition(i);
							String url = c.getString(0);
							String downloadedfileName = url.substring(
									url.lastIndexOf('/') + 1, url.length());
							String testFileName = filename.substring(
									filename.lastIndexOf('/') + 1,
									filename.length());
							downloadedfileName = downloadedfileName.replace(
									".mp4", ".part");
							
							if (downloadedfileName.equals(testFileName)) {
								db.delete("movies", "filename =?",
										new String[] { url });
								break;
							}
						}
						c.close();
						db.close();

					}
				}
				Intent Restartintent = new Intent("com.MibeVik.ACTION_RESET");
				Log.e("TEST", "BROADCASTSENT");    
		        sendBroadcast(Restartintent);
			} else {
				Log.e("deleted", "notdeleted");
				if (extras.getBoolean("pause") == true) {
					// The transfer loop checks this flag between reads, so the current file stops
					// at the next 1 KB chunk and keeps its .part data.
					canceldl = true;
					NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
					// 42 is the id of the progress notification.
					notificationManager.cancel(42);
				}else{
					String downloadUrl = extras.getString("downloadUrl");
					String dlname = extras.getString("name");
					SQLiteDatabase db = openOrCreateDatabase("MovieData.db",
							SQLiteDatabase.CREATE_IF_NECESSARY, null);
					Cursor c = db.query(
							"movies",
							new String[] { "filename", "name", "status" },
							"status=?", 
							new String[] { Integer.toString(DOWNLOAD_STATUS_DOWNLOADING) }, 
							null, null, null);
					// Only one download runs at a time. If any row is marked downloading, this
					// request only gets a pending notification.
					int downloadingCount = c.getCount();
					if (c.getCount() > 0) {
						c.moveToPosition(0);
						c.getString(0);
						c.getString(1);
					}
					c.close();
					db.close();
					Log.e("DOWNLOADING COUNT", Integer.toString(downloadingCount));
					if (downloadingCount == 0) {
						// The handler thread reads these fields, so they are set before the
						// message is sent, and the row is marked downloading so that no later
						// request replaces them while this download runs.
						this.downloadUrl = downloadUrl;
						name = dlname;
						setDownloadStatusInDB(downloadUrl, DOWNLOAD_STATUS_DOWNLOADING);
						// For each start request, send a message to start a
						// job and deliver the
						// start ID so we know which request we're stopping
						// when we finish the
						// job
						Message msg = mServiceHandler.obtainMessage();
						msg.arg1 = startId;
						mServiceHandler.sendMessage(msg);
					} else {
						// The URL's hash is the notification id, so a repeated request replaces
						// its own notice, and downloadFile() cancels it when that URL starts.
						pendingNotification(downloadUrl.hashCode(), dlname);
					}
				}
			}
		}

		// If we get killed, after returning from here, restart
		return START_REDELIVER_INTENT;
	}

	/**
	 * Appending the separator keeps a sibling such as MibeVikX from matching. Canonical
	 * paths resolve .. and symlinks. An IOException counts as outside.
	 */
	private static boolean isInsideFolder(File folder, File file) {
		try {
			String base = folder.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Auto-cancel removes the notice once it is tapped.
	 */
	private void pendingNotification(int pendingId, String name) {
		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);
		int icon = R.drawable.cover;
		CharSequence tickerText = "Download Pending";
		long when = System.currentTimeMillis();
		Notification notification = new Notification(icon, tickerText, when);
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		Context context = getApplicationContext();
		CharSequence contentTitle = "Download Pending";
		CharSequence contentText = String.format("%s is in your download queue", name);
		Intent notificationIntent = new Intent(this, DownloadService.class);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				notificationIntent, 0);

		notification.setLatestEventInfo(context, contentTitle, contentText,
				contentIntent);

		mNotificationManager.notify(pendingId, notification);
	}
	
	@Override
	public void onDestroy() {
		Log.d("SERVICE-DESTROY", "DESTORY");
	    serviceState=false;	
		mServiceLooper.quit();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Runs on the handler thread for the current downloadUrl. A finished .mp4 already on disk is
	 * only marked downloaded.
	 */
	public void downloadFile() {
		NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(downloadUrl.hashCode());
		File root = new File(
				Environment.getExternalStorageDirectory() + "/MibeVik");
		if (!(root.exists() && root.isDirectory())) {
			root.mkdir();
		}
		String fileName = downloadUrl.substring(downloadUrl.lastIndexOf('/')+1, downloadUrl.length());
		File file = new File(root.getPath(),fileName);
		Log.e("FILEPATH", file.getAbsolutePath());
		if(file.exists()) {
    		setDownloadStatusInDB(downloadUrl, DOWNLOAD_STATUS_DOWNLOADED);
    	} else if (hasStorage(true)) {
    		Log.e("REPORTING", "Download started");
			canceldl = false;
			setupNotification();
			boolean result=false;
			int retry=3;
			// Thumbnail first, then the video; the thumbnail is retried afterwards only if it still failed
			while (retry>0 && result==false) {
				result = downloadFile(downloadUrl.replace(".mp4",".png"), true);
				retry--;
			}
			downloadFile(downloadUrl, false);
			retry=3;
			while (retry>0 && result==false) {
				result = downloadFile(downloadUrl.replace(".mp4",".png"), true);
				retry--;
			}

			// The service stops only when no further download is queued on the handler thread.
			if(!mServiceHandler.hasMessages(0)){
				stopSelf();
			}
		} else {
			Log.e("REPORTING", "SD card is read only or not mounted");
		}
	}

	private void setupNotification() {
		NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
		Intent intent = new Intent(this, DownloadManager.class);
		pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, 0);

		notification = new Notification(R.drawable.cover,
				"Download in progress", System.currentTimeMillis());

		// Ongoing keeps the notice from being swiped away. Only-alert-once keeps the repeated
		// progress updates under id 42 silent.
		notification.flags = notification.flags | Notification.FLAG_ONGOING_EVENT | Notification.FLAG_ONLY_ALERT_ONCE;

		notification.contentView = new RemoteViews(
				getApplicationContext().getPackageName(),
				R.layout.download_progress);
		notification.contentIntent = pendingIntent;

		notification.contentView.setImageViewResource(R.id.status_icon,
				R.drawable.cover);
		notification.contentView.setTextViewText(R.id.status_text,
				"Download progress");
		notification.contentView.setTextViewText(R.id.name, "Downloading " + name);

		notificationManager.notify(42, notification);

	}

	/**
	 * True when storage is mounted read-write, or also when it is mounted read-only and write
	 * access is not required.
	 */
	public static boolean hasStorage(boolean requireWriteAccess) {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state)|| 
				!requireWriteAccess && Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
	}
	
    
    /**
     * Downloads one URL into MibeVik as a .part file and renames it to .png or .mp4 when
     * complete. Returns true only when the transfer ends without cancel or exception.
     */
    public boolean downloadFile(String fileURL, boolean png) {
        /* Making HTTP request */
        boolean rc = false;
		NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
		StatFs stat_fs = new StatFs(Environment.getExternalStorageDirectory().getPath());

		// Bytes of the available blocks in megabytes, e.g. 1,000,000 free blocks of 4096 bytes give
		// about 3906 MB.
		double MB_Available = (double)stat_fs.getAvailableBlocks() * (double)stat_fs.getBlockSize() / (1024*1024);
		Log.d("MB", MB_Available + "");
    	/* Catch internet connectivity problems
    	*/
    	try {
    			// Rows are keyed by URL, so for a thumbnail URL this only affects a row whose
    			// filename equals that .png URL.
    			setDownloadStatusInDB(fileURL, DOWNLOAD_STATUS_DOWNLOADING);
    			File root = new File(Environment.getExternalStorageDirectory() + "/MibeVik");
				if (!(root.exists() && root.isDirectory())) {
					root.mkdir();
				}

				Log.d("CURRENT PATH", root.getPath());

			  String fileName = fileURL.substring(fileURL.lastIndexOf('/')+1, fileURL.length());
			fileName = fileName.replace(".mp4", ".part");
			File destination = new File(root.getPath(),fileName); 
			Log.e("TAG", "got here");
            URL url = new URL(fileURL); 

            HttpURLConnection c = (HttpURLConnection) url.openConnection(); 
             c.setRequestMethod("GET"); 
             c.setDoOutput(false); 

            int initlen=0;
            // Resume a partial download from where it stopped
            if(destination.exists()){
              // Asks the server only for the remaining bytes; the existing length seeds the
              // running total.
              c.setRequestProperty("Range", "bytes="+destination.length()+"-");
				initlen=(int) destination.length();
            }
            c.connect();
            // A server that ignores Range answers 200 with the whole content, which then
            // replaces the .part.
            if (c.getResponseCode() == HttpURLConnection.HTTP_OK) {
            	initlen = 0;
            }

      // Content-Length is the size of this response, so after a resume the existing part is added
      // back. For example, 30 MB on disk and 70 MB sent give 100 MB in total. A missing header
      // throws, and the row is marked interrupted.
      long lenghtOfFile = Long.parseLong(c.getHeaderField("Content-Length"));  
	  long fileSize = lenghtOfFile/(1024*1024);
	  Log.e("length", String.valueOf(lenghtOfFile));

      if(initlen > 0){
    	  lenghtOfFile+=destination.length();
      }
      Log.d("FILESIZE", "" + fileSize);
      // The size check uses only the bytes still to be sent, in whole megabytes.
      if(MB_Available <= fileSize){
    	  Toast.makeText(this,getString(R.string.nospace), Toast.LENGTH_SHORT).show();
    	  c.disconnect();
    	  setDownloadStatusInDB(fileURL, DOWNLOAD_STATUS_INTERRUPTED);
    	  return rc;
      }
             // Append mode continues an existing .part file when the server sent only the rest.
             FileOutputStream f = new FileOutputStream(destination, initlen > 0); 
             InputStream in = c.getInputStream(); 

             byte[] buffer = new byte[1024];
             int len1 = 0;

             long total = initlen;
				int last = 0;
				// Records in preferences that a transfer is active, along with the hash of
				// downloadUrl.
				SharedPreferences.Editor editor = this.getSharedPreferences("prefrences", Context.MODE_PRIVATE).edit();
				editor.putBoolean("running", true);
				editor.putInt("currentdl", downloadUrl.hashCode());
				editor.commit();
				while ((len1 = in.read(buffer)) > 0 && !canceldl) {
					loopingNow = true;
					f.write(buffer, 0, len1);
					total += len1;

					// Percent of the full length, e.g. 50 MB of 100 MB gives 50. The notice is
					// only redrawn when the percentage rises, and thumbnails never redraw it.
					int progress = (int) (total / (lenghtOfFile / 100));
					if (progress > last && png != true) {
						notification.contentView.setProgressBar(
								R.id.status_progress, 100, progress, false);
						notification.contentView.setTextViewText(R.id.status_text, "Download progress " + Integer.toString(progress) + "%");
						notificationManager.notify(42, notification);
						last = progress;
					}
				}
				editor.putBoolean("running", false);
				editor.commit();
             f.close();
             in.close();
             c.disconnect();
				Log.e("MESSAGE", "STARTING TO CLOSE");
             // A cancelled transfer keeps its .part file and is marked paused.
             if (canceldl) {
            	    notificationManager.cancel(42);
            	 setDownloadStatusInDB(fileURL, DOWNLOAD_STATUS_PAUSED);
            	 return rc;
             }
				if (png == true) {
					destination.renameTo(new File(root.getPath(),destination.getName().replace(".part", ".png")));
				} else { 
					if (!canceldl) {
						Log.e("COMPLETION STATUS", "COMPLETED");
						destination.renameTo(new File(root.getPath(),destination.getName().replace(".part", ".mp4")));
						setDownloadStatusInDB(fileURL, DOWNLOAD_STATUS_DOWNLOADED);
						SQLiteDatabase db = openOrCreateDatabase("MovieData.db", SQLiteDatabase.CREATE_IF_NECESSARY, null);
						// Continue with an interrupted download first, otherwise with a pending one
						Cursor cs = db.query(
								"movies",
								new String[] { "filename", "name" },
								"status=?",
								new String[] { Integer.toString(DOWNLOAD_STATUS_INTERRUPTED) },
								null, null, null);
						// The next download is queued on the same handler thread and runs after
						// this call returns.
						if (cs.getCount() > 0) {
							Log.e("RESUME COUNT", Integer.toString(cs.getCount()));
							cs.moveToPosition(0);
							String nextUrl = cs.getString(0);
							String name = cs.getString(1);
							downloadUrl = nextUrl;
							this.name = name;
							setDownloadStatusInDB(nextUrl, DOWNLOAD_STATUS_DOWNLOADING);
							Message msg = mServiceHandler.obtainMessage();
							msg.arg1 = 0;
							mServiceHandler.sendMessage(msg);
						} else {
							cs.close();
							cs = db.query(
									"movies",
									new String[] { "filename", "name" },
									"status=?",
									new String[] { Integer
											.toString(DOWNLOAD_STATUS_PENDING) },
									null, null, null);
							if (cs.getCount() > 0) {
								cs.moveToPosition(0);
								String nextUrl = cs.getString(0);
								String name = cs.getString(1);
								downloadUrl = nextUrl;
								this.name = name;
								setDownloadStatusInDB(nextUrl, DOWNLOAD_STATUS_DOWNLOADING);
								Message msg = mServiceHandler.obtainMessage();
								msg.arg1 = 0;
								mServiceHandler.sendMessage(msg);
							}
						}
						cs.close();
						db.close();
					}
				}
				notificationManager.cancel(42);
				Intent MsgVideoIntent = new Intent("com.MibeVik.ACTION_RESET");
				Log.e("TEST", "BROADCASTSENT");
				sendBroadcast(MsgVideoIntent);
				rc = true;
    	}catch (Exception e) { // can be usually internet reading problem 
    			// Any failure, including a network error, marks the row interrupted, so it is
    			// picked first after the next completed download.
    			Log.d("Downloader", "" + e.getMessage()); 
				notificationManager.cancel(42);
    			setDownloadStatusInDB(fileURL, DOWNLOAD_STATUS_INTERRUPTED);
            }
		return rc;
    }

	/**
	 * Updates every row whose filename column equals the given URL; with no match nothing changes.
	 */
	public void setDownloadStatusInDB(String downloadUrl, int status) {
		ContentValues values = new ContentValues();
		values.put("status", status);
		SQLiteDatabase db = openOrCreateDatabase("MovieData.db", SQLiteDatabase.CREATE_IF_NECESSARY, null);
		db.update("movies", values, "filename=?", new String[] { downloadUrl });
		db.close();
	}


	// Handler that receives messages from the thread
	private final class ServiceHandler extends Handler {
		public ServiceHandler(Looper looper) {
			super(looper);
		}

		/**
		 * Each message works on whatever downloadUrl holds when it runs.
		 */
		@Override
		public void handleMessage(Message msg) {
			Log.e("start", "start");
			downloadFile();
		}
	}
}
