/*
 * Plays the media at the Uri of the launching Intent on a SurfaceView, resuming from the
 * "bookmark" extra and saving the position reached under the "filename" extra when the activity
 * pauses. onCreate shows a progress dialog and waits for the surface. surfaceCreated then loads
 * and prepares the MediaPlayer and registers this activity as its listener. Playback begins in
 * startVideoPlayback once both readiness flags, which onVideoSizeChanged sets, are true. The
 * MediaController drives the player through the MediaPlayerControl methods here. Errors go through
 * showError, which reports to MainActivity and closes the activity; completion and pausing also
 * close it.
 */
package com.MibeVik;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.MediaController;

import com.brilarel.foxintlecopy.R;

import java.io.IOException;

public class AudioPlayer extends Activity implements MediaPlayer.OnPreparedListener,MediaController.MediaPlayerControl, SurfaceHolder.Callback,
		MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener,
	        MediaPlayer.OnVideoSizeChangedListener
		{

	private static final String TAG = "VideoPlayer";
	public static final String VIDEO_FILE_NAME = "/mnt/sdcard/MibeVik/X-Men_First_Class[1].mp4" ;
	/**
	 * Key under which onPause stores the bookmark; it comes from the "filename" extra.
	 */
	private String filename;
	private SurfaceView mPreview;
	private SurfaceHolder holder;
	private MediaPlayer mediaPlayer;
	/**
	 * Created at field initialisation on the main thread, so posted runnables run on the UI
	 * thread; onPrepared uses it for the controller.
	 */
	private Handler handler = new Handler();
	private MediaController mediaController;
	SharedPreferences Settings;
	/**
	 * Progress dialog created in loadMovie.onPreExecute; showError and onSeekComplete both read
	 * and dismiss it, so it must exist before either runs.
	 */
	public ProgressDialog dialog;
	/**
	 * Start position in milliseconds from the "bookmark" extra, 0 if absent; startVideoPlayback
	 * seeks here.
	 */
	private int defaultBookmark = 0;
	/**
	 * Position read from the player in onPause and written to preferences.
	 */
	private int bookmarkTime = 0;
	/**
	 * Both readiness flags are set in onVideoSizeChanged and cleared by doCleanUp; playback is
	 * started only when both are true.
	 */
	private boolean mIsVideoSizeKnown = false;
	private boolean mIsVideoReadyToBePlayed = false;
	/**
	 * Data Uri of the launching Intent, later passed to setDataSource.
	 */
	Uri uri;
	
	/**
	 * Dismisses the progress dialog first so the alert is not left behind it. The alert shows the
	 * bare message and cannot be cancelled, while MainActivity receives it with the "MediaPlayer:
	 * " prefix.
	 */
	public void showError(String message){
		 final String errorMsg = "MediaPlayer: " + message;
		
		if (dialog.isShowing())
			   dialog.dismiss();
		   
		AlertDialog.Builder builder = new AlertDialog.Builder(AudioPlayer.this);
		builder.setMessage(message)
	       			.setCancelable(false)
	       			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
	           		// Here dialog is the alert's own DialogInterface parameter, which shadows the
	           		// progress-dialog field.
	           		public void onClick(DialogInterface dialog, int id) {
	                dialog.cancel();
	                // obtainMessage(what, obj) carries errorMsg as the message object to
	                // MainActivity's handler before this activity ends.
	                MainActivity.mMainActivityHandler.obtainMessage(MainActivity.MESSAGE_REPORT_ERROR, errorMsg).sendToTarget();  
	                AudioPlayer.this.finish();
	           		}
	       			});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * Exists only to show the progress dialog: execute() calls onPreExecute on the calling thread
	 * before returning, so dialog is set once onCreate's execute call returns.
	 */
	private class loadMovie extends AsyncTask<Void, Void, Void> {

		protected void onPreExecute() {
			 Log.v(TAG, "ON PRE EXECUTE");
			   dialog = ProgressDialog.show(AudioPlayer.this, "Please wait..",
			     "Loading Movie..", true);
			   // Back dismisses the dialog without affecting the player setup.
			   dialog.setCancelable(true);
			  }
		
		@Override
		protected Void doInBackground(Void... params) {
			
			// do nothing here
			return null;
		}
		
		protected void onPostExecute(Void param) {
			
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		// Keeps the display on while this window is visible, not only while the player plays.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.videoview);	
		// The player exists from here until onDestroy releases it; onPause treats non-null as its
		// cue to save and finish.
		mediaPlayer  = new MediaPlayer();
		
		Intent intent = getIntent();
		uri = intent.getData();
		filename = intent.getStringExtra("filename");
		// Defaults to 0, so playback starts from the beginning when no bookmark is passed.
		defaultBookmark = intent.getIntExtra("bookmark", 0);
		
		// Started before the surface callback is registered, so the dialog is up while the surface
		// and player are set up.
		new loadMovie().execute();
	
		mPreview = (SurfaceView) findViewById(R.id.videoview);
		mPreview.bringToFront();
		holder = mPreview.getHolder();
		// All player setup happens in surfaceCreated, once the surface exists.
		holder.addCallback(this);
		// On older platforms this lets MediaPlayer push video frames straight into the surface.
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		
	}
	
	
	
/**
 * Runs after prepare and only clears the readiness flags, so playback waits for onVideoSizeChanged
 * to set them again.
 */
private void playVideo() {
		
				doCleanUp();
	}

	@Override
	protected void onStop() {
	    super.onStop();
	}
	
	 /**
	  * Each touch shows the controller, which surfaceCreated creates; returning false leaves the
	  * event unconsumed.
	  */
	 public boolean onTouchEvent(MotionEvent event) {
		    mediaController.show();
		    return false;
		  }

	/**
	 * This and the MediaPlayerControl methods below let the controller's buttons and seek bar act
	 * directly on mediaPlayer.
	 */
	@Override
	public void start() {
		
		mediaPlayer.start();	
	}

	@Override
	public void pause() {
		
		mediaPlayer.pause();
		
	}

	@Override
	public int getDuration() {
		
		return mediaPlayer.getDuration();
	}

	@Override
	public int getCurrentPosition() {
		
		return mediaPlayer.getCurrentPosition();
	}

	@Override
	public void seekTo(int i) {
		mediaPlayer.seekTo(i);
		
	}

	@Override
	public boolean isPlaying() {
		
		return mediaPlayer.isPlaying();
	}

	@Override
	public int getBufferPercentage() {
		
		// Always 0, so the controller's seek bar shows no buffered part.
		return 0;
	}

	@Override
	public boolean canPause() {

		// Returning true here and in both seek checks keeps the controller's pause and seek
		// buttons enabled.
		return true;
	}

	@Override
	public boolean canSeekBackward() {
		
		return true;
	}

	@Override
	public boolean canSeekForward() {
		
		return true;
	}

	@Override
	public int getAudioSessionId() {
		
		return mediaPlayer.getAudioSessionId();
	}

	/**
	 * Only these three codes raise the alert, and only they return true, so that the alert stays
	 * until OK is tapped. Returning false makes MediaPlayer call onCompletion next, which finishes
	 * the activity.
	 */
	private class ErrorListener implements MediaPlayer.OnErrorListener {

			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				
				String message = null;
				
				switch( what ) {
					case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
						message = "Invalid media";
						showError(message);
						break;
					
					case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
						message = "Server failed";
						showError(message);
						break;
					
					case MediaPlayer.MEDIA_ERROR_UNKNOWN:
						message = "Unable to play media";
						showError(message);
						break;
				}
				
				return message != null;
			}
    
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
	
		Log.d(TAG, "onPrepared");
		// Starts playback here only if onVideoSizeChanged has already set both flags.
		if(mIsVideoReadyToBePlayed && mIsVideoSizeKnown){
			startVideoPlayback();
		}
				// Either way the controller is enabled and shown, posted to run after this
				// callback returns.
				handler.post(new Runnable() {
					public void run() {
						mediaController.setEnabled(true);
						mediaController.show();
					}
				});
	}

	@Override
	public void surfaceChanged(SurfaceHolder surfaceholder, int i, int j, int k) {
		
	}

	// call back for Surface
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		
		Log.v(TAG,"=============================================");
		Log.v(TAG,"surfaceCreated called");
		Log.v(TAG,"=============================================");
		
		// Clears both flags before the player is set up again.
		doCleanUp();
		
		try {
			// A failure here is reported and ends the setup.
			mediaPlayer.setDataSource(AudioPlayer.this, uri);
		} catch (IllegalArgumentException e) {
			showError("Video Playback Error Occured (Error: 001)");
			e.printStackTrace();
			return;
		} catch (SecurityException e) {
			showError("Video Playback Error Occured (Error: 002)");
			e.printStackTrace();
			return;
		} catch (IllegalStateException e) {
			showError("Video Playback Error Occured (Error: 003)");
			e.printStackTrace();
			return;
		} catch (IOException e) {
			showError("Video Playback Error Occured (Error: 004)");
			e.printStackTrace();
			return;
		}
		
		// Video frames from the player are drawn on this surface.
		mediaPlayer.setDisplay(holder);
		
		// Listeners are registered before prepare so that the prepared and size callbacks are not
		// missed.
		mediaPlayer.setOnErrorListener(new ErrorListener());
        mediaPlayer.setOnBufferingUpdateListener(this);
        mediaPlayer.setOnCompletionListener(this);
    	mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnVideoSizeChangedListener(this);
    
		// The stream type has to be set before prepare to take effect.
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		// Created here but attached to the player and anchored only in onVideoSizeChanged.
		mediaController = new MediaController(this);
		
		try {
			// Blocks the UI thread until the media is ready. A failure here shows the alert but,
			// unlike the data-source errors, setup still goes on to playVideo.
			mediaPlayer.prepare();
		} catch (IllegalStateException e) {
			showError("Video Playback Error Occured (Error: 005)");
			e.printStackTrace();
		} catch (IOException e) {
			showError("Video Playback Error Occured (Error: 006)");
			e.printStackTrace();
		}
		
		playVideo();
		
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder surfaceholder) {
		
	
	}
	
	private void startVideoPlayback(){
		
		Log.v(TAG, "startVideoPlayback");
        
		// Each call seeks back to defaultBookmark. When that seek completes, the dialog is
		// dismissed and start() runs again, which has no effect if already playing; later seeks
		// from the controller leave playback as it is.
		mediaPlayer.seekTo(defaultBookmark);
		
		// Holds the screen on only while the player is playing.
		mediaPlayer.setScreenOnWhilePlaying(true);
		
		mediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener(){

			@Override
			public void onSeekComplete(MediaPlayer mp) {
				Log.v("VIDEO VIEW", "SEEK OPERATION COMPLETED");
				if(dialog.isShowing())
		        		dialog.dismiss();
				mediaPlayer.start();
				mp.setOnSeekCompleteListener(null);
			}
		
		});
		
		// Starts without waiting for the seek to complete.
		if (!mediaPlayer.isPlaying()) {
		      		mediaPlayer.start();
	    }
      
	}
	
	/**
	 * Saves the current position under filename in the private "fdcPreferences" file, then
	 * finishes whenever the player exists, so leaving the screen ends playback; onDestroy then
	 * releases the player.
	 */
	@Override
	protected void onPause() {
	
		if(mediaPlayer != null){
			Log.v("RELEASE MEDIA PLAYER", "Seek position = " + mediaPlayer.getCurrentPosition());
			Settings = this.getSharedPreferences("fdcPreferences", Context.MODE_PRIVATE);
			bookmarkTime = mediaPlayer.getCurrentPosition();
			Log.v("VIDEO VIEW", "=====================================");
			Log.v("VIDEO VIEW", "Saving Current seektime as "+ bookmarkTime);
			Log.v("VIDEO VIEW", "Saving filename as "+ filename);
			Log.v("VIDEO VIEW", "=====================================");
			SharedPreferences.Editor prefEditor= Settings.edit();
			prefEditor.putInt(filename, bookmarkTime);
			// commit writes synchronously, so the value is stored before finish runs.
			prefEditor.commit();
			Log.v("AUDIO PLAYER", "ON PAUSE");
			
		}
			
		super.onPause();
		
		if(mediaPlayer != null)
			this.finish();
}
	
	@Override
	protected void onResume() {
			Log.v("AUDIO PLAYER", "ON RESUME");
			Log.v("AUDIO PLAYER", "======================================================");
			Log.v("AUDIO PLAYER", "======================================================");
			mPreview.getHeight();
			mPreview.getWidth();
			Log.v("AUDIO PLAYER", "PREVIEW HEIGHT IS " + mPreview.getHeight());
			Log.v("AUDIO PLAYER", "PREVIEW WEIGHT IS " + mPreview.getWidth());
			Log.v("AUDIO PLAYER", "======================================================");
			Log.v("AUDIO PLAYER", "======================================================");
						
		super.onResume();
	
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		Log.v("AUDIO PLAYER", "ON RESTART");
		
	}
	
	/**
	 * Releases the player, leaving mediaPlayer null, and clears the readiness flags.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.v("AUDIO PLAYER", "ON DESTROY");
		releaseMediaPlayer();
		doCleanUp();
		
	}
	
	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		Log.v(TAG,"onVideoSizeChanged called");
		boolean sizeWasKnown = mIsVideoSizeKnown;
		// The controller is attached and anchored only once the player has reported a size.
		mediaController.setMediaPlayer(this);
		mediaController.setAnchorView(findViewById(R.id.videoview));
		mIsVideoReadyToBePlayed = true;
				
		int originalWidth = mp.getVideoWidth();
		int originalHeight = mp.getVideoHeight();
		
		int screenWidth = getWindowManager().getDefaultDisplay().getWidth();
		int scaledHeight;
		
		ViewGroup.LayoutParams lp = mPreview.getLayoutParams();
		lp.width = screenWidth;
		
		// Scales the view to the display width while keeping the video's aspect ratio. For
		// example, a 1280x720 video on a 480-pixel display gives 720/1280 = 0.5625 and 0.5625 *
		// 480 = 270, so the view becomes 480x270. A 0x0 report gives 0/0 = NaN, which the int cast
		// turns into 0.
		scaledHeight = (int) (((float) originalHeight / (float) originalWidth) * (float) screenWidth);
		lp.width = screenWidth;
		lp.height = scaledHeight;
		mPreview.setLayoutParams(lp);
		
		Log.v(TAG,"===========================================");
		Log.v(TAG,"Original Height(" + originalHeight + ") / Original Width(" + originalWidth + ") * screenWidth(" + screenWidth + ")");
		Log.v(TAG,"MEDIA PLAYER WIDTH IS " + screenWidth);
		Log.v(TAG,"MEDIA PLAYER HEIGHT IS " + scaledHeight);
		Log.v(TAG,"===========================================");
		
		mPreview.setLayoutParams(lp);
		mIsVideoSizeKnown = true;
		
		// Both flags were just set; only the first size report starts playback from the bookmark.
		if (!sizeWasKnown && mIsVideoReadyToBePlayed && mIsVideoSizeKnown) {
			startVideoPlayback();
	        }
	}
	
	/**
	 * Also reached after an error that ErrorListener shows no alert for.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		
			this.finish();
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		
	}
	
	/**
	 * Leaves mediaPlayer null, which onPause checks.
	 */
	private void releaseMediaPlayer() {
		
		mediaPlayer.release();
		mediaPlayer = null;
	}
	
	/**
	 * Resets both readiness flags, so playback can only start after a new size report.
	 */
	private void doCleanUp() {
		mIsVideoReadyToBePlayed = false;
		mIsVideoSizeKnown = false;
        }
}
