/*
 * Starts AudioPlayer with the intent MainActivity builds for a file, fires the surface and
 * media-player callbacks by hand, and checks playback from a bookmark, sizing to the screen,
 * pausing, seeking, saving the position and the error path. setUp registers the movie's URI with
 * ShadowMediaPlayer. tearDown removes the MibeVik folder that the movie was made in. play returns
 * the controller so that a test can drive the activity's lifecycle, and mediaPlayer reads the
 * activity's private player field.
 */
package com.MibeVik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.MediaController;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import com.brilarel.foxintlecopy.R;

/** The player begins behind the licence check: it is started as MainActivity.wvPlayAgain starts it. */
@RunWith(RobolectricTestRunner.class)
public class AudioPlayerTest {
	private File movie;

	@Before
	public void setUp() throws Exception {
		Device.setUp(true, 1000000);
		movie = MainActivityTest.movie("Example_Movie.mp4");
		// MediaInfo(60000, 0) gives the source a 60000 ms duration and no preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Device.context(), Uri.fromFile(movie)),
				new ShadowMediaPlayer.MediaInfo(60000, 0));
	}

	@After
	public void tearDown() {
		Device.tearDown();
	}

	/** The player as wvPlayAgain starts it, with its surface made as the system makes it. */
	private ActivityController<AudioPlayer> play(int bookmark) throws Exception {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(movie), "video/*");
		// The player gets the file's canonical path, and the first test reads the saved position
		// back under that same key.
		intent.putExtra("filename", movie.getCanonicalPath());
		intent.putExtra("bookmark", bookmark);
		intent.setClass(Device.context(), AudioPlayer.class);
		ActivityController<AudioPlayer> player = Robolectric.buildActivity(AudioPlayer.class, intent).setup();
		SurfaceView surface = (SurfaceView) player.get().findViewById(R.id.videoview);
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
		// The fake holder does not create the surface by itself, so each registered callback is
		// given surfaceCreated, as the system would deliver it.
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
		}
		// Runs what the callbacks posted, after which the player is expected to be PREPARED.
		shadowOf(Looper.getMainLooper()).idle();
		return player;
	}

	private static MediaPlayer mediaPlayer(AudioPlayer player) {
		return ReflectionHelpers.getField(player, "mediaPlayer");
	}

	@Test
	public void playsFromTheBookmarkAtScreenWidthAndSavesThePositionOnPause() throws Exception {
		ActivityController<AudioPlayer> controller = play(5000);
		AudioPlayer player = controller.get();
		MediaPlayer mp = mediaPlayer(player);
		assertEquals(ShadowMediaPlayer.State.PREPARED, shadowOf(mp).getState());

		// The player reports the video's size, then that it is prepared
		ReflectionHelpers.setField(shadowOf(mp), "videoWidth", 640);
		ReflectionHelpers.setField(shadowOf(mp), "videoHeight", 360);
		// The activity's size listener is taken from MediaPlayer's own field and called with the
		// same 640 by 360 size set on the shadow.
		MediaPlayer.OnVideoSizeChangedListener sizeListener = ReflectionHelpers.getField(mp, "mOnVideoSizeChangedListener");
		sizeListener.onVideoSizeChanged(mp, 640, 360);
		shadowOf(mp).invokePreparedListener();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(mp).getState());
		assertTrue(mp.getCurrentPosition() >= 5000);
		ViewGroup.LayoutParams lp = player.findViewById(R.id.videoview).getLayoutParams();
		int screenWidth = player.getWindowManager().getDefaultDisplay().getWidth();
		assertEquals(screenWidth, lp.width);
		// The height keeps the video's aspect ratio: a 480-pixel-wide screen gives 480 * 360 / 640
		// = 270.
		assertEquals(screenWidth * 360 / 640, lp.height);
		MediaController controls = ReflectionHelpers.getField(player, "mediaController");
		assertTrue(controls.isShowing());

		// The controller pauses, then the user drags its seek bar
		player.pause();
		// pause and seekTo are the activity's MediaController callbacks: the seek lands at exactly
		// 20000 ms and leaves the player paused.
		player.seekTo(20000);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(20000, mp.getCurrentPosition());
		assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(mp).getState());

		// Pausing the activity stores the position in the fdcPreferences file under the movie's
		// path and finishes the player.
		controller.pause();
		int saved = Device.context().getSharedPreferences("fdcPreferences", 0).getInt(movie.getCanonicalPath(), -1);
		assertTrue(saved >= 5000);
		assertTrue(player.isFinishing());
	}

	@Test
	public void playbackErrorAlertFinishesAndBringsMainActivitysReportPrompt() throws Exception {
		Device.redemptionService();
		// A database row and a tap on it, followed by No on the serial error and No on the report
		// prompt, leave MainActivity with title id 1001, which the player's error report below
		// quotes.
		Device.addMovie(7, "SERIAL-DB-7", "http://host/dl/Example_Movie.mp4", 4, "Example Movie");
		MainActivity main = MainActivityTest.open();
		MainActivityTest.tap(main, 0);
		AlertDialog serialError = Device.awaitAlert("Serial Number Authorization Error (Error Code: 005)");
		Device.click(serialError, AlertDialog.BUTTON_NEGATIVE);
		Device.click(Device.awaitAlert("Would you like to report this error?"), AlertDialog.BUTTON_NEGATIVE);

		AudioPlayer player = play(0).get();
		// MEDIA_ERROR_UNKNOWN with extra 0 goes to the player's error listener, and the player
		// stays open until its alert is answered.
		shadowOf(mediaPlayer(player)).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		assertFalse(player.isFinishing());
		AlertDialog alert = Device.alert("");
		assertEquals("Unable to play media", shadowOf(alert).getMessage().toString());
		Device.click(alert, AlertDialog.BUTTON_POSITIVE);
		assertTrue(player.isFinishing());
		AlertDialog report = Device.awaitAlert("Would you like to report this error?");
		// The report prompt names the title id and prefixes the player's message with MediaPlayer.
		assertEquals("Title ID: 1001\nMediaPlayer: Unable to play media", shadowOf(report).getMessage().toString());
	}
}
