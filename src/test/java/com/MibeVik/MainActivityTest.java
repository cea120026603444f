/*
 * Checks MainActivity's list of movies, built from files in the SD card's MibeVik folder, with the
 * movies table giving the state of .part rows. It also checks the dialogs, services and activities
 * that the list's gestures and menu start. open builds the activity and waits until the scan has
 * made a view for every row. tap and swipe send raw MotionEvents, so that the list's gesture
 * detector decides what happened. AudioPlayerTest and DownloadServiceTest reuse open, movie and
 * tap.
 */
package com.MibeVik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import com.brilarel.foxintlecopy.R;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private ShadowApplication app;

	@Before
	public void setUp() throws Exception {
		Device.setUp(true, 1000000);
		app = shadowOf((Application) Device.context());
	}

	@After
	public void tearDown() {
		Device.tearDown();
	}

	/** Opens the list as Play Movie does and waits for its scan. */
	static MainActivity open() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW)).setup().get();
		// list stays null when there is no card, and child and row counts are equal only once
		// every row has a view for getChildAt; an empty list meets this at 0 == 0.
		Device.waitFor(() -> main.list != null && main.list.getChildCount() == main.list.getCount());
		return main;
	}

	static File movie(String name) throws Exception {
		File f = new File(Device.mibeVik(), name);
		f.createNewFile();
		return f;
	}

	private static void touch(MainActivity main, int action, long down, long at, float x, float y) {
		// Each event is recycled after dispatch, as events from MotionEvent.obtain are meant to
		// be.
		MotionEvent e = MotionEvent.obtain(down, at, action, x, y, 0);
		main.list.dispatchTouchEvent(e);
		e.recycle();
	}

	/** A finger's tap on a row, through the list's gesture detector. */
	static void tap(MainActivity main, int position) {
		View row = main.list.getChildAt(position);
		float x = row.getWidth() / 4f, y = row.getTop() + row.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		touch(main, MotionEvent.ACTION_DOWN, t, t, x, y);
		touch(main, MotionEvent.ACTION_UP, t, t + 50, x, y);
		// The clock moves past the double-tap timeout, so the detector reports a single tap
		// instead of waiting for a second one.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout() + 50));
	}

	/** A finger's swipe from right to left across a row. */
	private static void swipe(MainActivity main, int position) {
		View row = main.list.getChildAt(position);
		// From three quarters across the row, the finger moves 60, 120 and then 160 pixels left
		// within 30 ms, which the list takes as a swipe.
		float y = row.getTop() + row.getHeight() / 2f, x = row.getWidth() * 0.75f;
		long t = SystemClock.uptimeMillis();
		touch(main, MotionEvent.ACTION_DOWN, t, t, x, y);
		touch(main, MotionEvent.ACTION_MOVE, t, t + 10, x - 60, y);
		touch(main, MotionEvent.ACTION_MOVE, t, t + 20, x - 120, y);
		touch(main, MotionEvent.ACTION_UP, t, t + 30, x - 160, y);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static ImageView playImage(MainActivity main, int position) {
		return (ImageView) main.list.getChildAt(position).findViewById(R.id.play);
	}

	private static int drawableOf(ImageView image) {
		return shadowOf(image.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void listsMoviesByNameWithThumbnailsAndPartRows() throws Exception {
		// Of these five files only the .mp4, .3gp and .part ones become rows, and the hidden .mp4
		// and the .txt are left out.
		movie("Zeta.mp4");
		movie("alpha.part");
		movie("Mid.3gp");
		movie(".hidden.mp4");
		movie("notes.txt");
		// Thumbnail names carry (2) and [hd] after the title, yet each is still matched to its
		// movie.
		File midThumb = Device.thumbnail("Mid(2).png", "");
		File zetaThumb = Device.thumbnail("Zeta[hd].png", "");
		MainActivity main = open();

		assertEquals(3, main.list.getCount());
		// Sorting ignores case: by character codes Mid and Zeta would come before lowercase alpha.
		String[] titles = { "alpha", "Mid", "Zeta" };
		for (int i = 0; i < 3; i++) {
			assertEquals(titles[i], ((TextView) main.list.getChildAt(i).findViewById(R.id.text)).getText().toString());
		}
		// The image view's tag holds the thumbnail's path, and canonical paths keep the comparison
		// free of how the path is spelled.
		assertEquals(midThumb.getCanonicalPath(), new File((String) main.list.getChildAt(1).findViewById(R.id.image).getTag()).getCanonicalPath());
		assertEquals(zetaThumb.getCanonicalPath(), new File((String) main.list.getChildAt(2).findViewById(R.id.image).getTag()).getCanonicalPath());
		// A .part row shows the update image with its thumbnail faded below full alpha, while a
		// finished movie shows play.
		assertEquals(R.drawable.update, drawableOf(playImage(main, 0)));
		assertTrue(((ImageView) main.list.getChildAt(0).findViewById(R.id.image)).getImageAlpha() < 255);
		assertEquals(R.drawable.play, drawableOf(playImage(main, 2)));

		// ACTION_RESET, as the download service sends it, opens the list again
		Device.context().sendBroadcast(new Intent("com.MibeVik.ACTION_RESET"));
		shadowOf(Looper.getMainLooper()).idle();
		// The list finishes and starts a new MainActivity in its place.
		assertTrue(main.isFinishing());
		assertEquals(MainActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void emptyFolderShowsNoMediaFiles() throws Exception {
		MainActivity main = open();
		assertEquals(0, main.list.getCount());
		assertEquals("No Media Files Found", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void partRowTapTellsItsDownloadStateAndResumesAPausedOne() throws Exception {
		movie("Busy.part");
		movie("Queued.part");
		movie("Stopped.part");
		// Row states 3, 0 and 1 bring the Downloading, Pending and Paused dialogs.
		Device.addMovie(1, "S1", "http://host/dl/Busy.mp4", 3, "Busy");
		Device.addMovie(2, "S2", "http://host/dl/Queued.mp4", 0, "Queued");
		Device.addMovie(3, "S3", "http://host/dl/Stopped.mp4", 1, "Stopped");
		MainActivity main = open();

		playImage(main, 0).performClick();
		assertEquals("This movie is currently downloading.", shadowOf(Device.alert("Downloading")).getMessage().toString());
		playImage(main, 1).performClick();
		assertEquals("This movie is currently in your download queue.", shadowOf(Device.alert("Pending")).getMessage().toString());
		// Here a tap on the row itself, not on the play image, brings the Paused dialog.
		tap(main, 2);
		Device.click(Device.alert("Paused"), AlertDialog.BUTTON_POSITIVE);
		// Yes on Paused restarts DownloadService with the row's URL and name.
		Intent resume = app.getNextStartedService();
		assertEquals(DownloadService.class.getName(), resume.getComponent().getClassName());
		assertEquals("http://host/dl/Stopped.mp4", resume.getStringExtra("downloadUrl"));
		assertEquals("Stopped", resume.getStringExtra("name"));
	}

	@Test
	public void swipeThenTapDeletesAMovieOrCancelsAPart() throws Exception {
		File gone = movie("Gone.mp4");
		File thumb = Device.thumbnail("Gone.png", "");
		File kept = movie("Kept.mp4");
		Device.addMovie(1, "S1", "http://host/dl/Gone.mp4", 4, "Gone");
		MainActivity main = open();

		// Cancel puts the row back; a tap elsewhere on the row leaves delete mode
		swipe(main, 0);
		// A swipe puts the row into delete mode, shown by offdelete, and clicking the image asks
		// for confirmation and turns it to ondelete.
		assertEquals(R.drawable.offdelete, drawableOf(playImage(main, 0)));
		playImage(main, 0).performClick();
		AlertDialog confirm = Device.alert("Delete");
		assertEquals("This file will be deleted", shadowOf(confirm).getMessage().toString());
		assertEquals(R.drawable.ondelete, drawableOf(playImage(main, 0)));
		// No returns the row to play.
		Device.click(confirm, AlertDialog.BUTTON_NEGATIVE);
		assertEquals(R.drawable.play, drawableOf(playImage(main, 0)));
		swipe(main, 0);
		View row = main.list.getChildAt(0);
		long t = SystemClock.uptimeMillis();
		// A touch near the row's left edge, away from the play image, also leaves delete mode, and
		// the flag view reads play again.
		touch(main, MotionEvent.ACTION_DOWN, t, t, 5, row.getTop() + 5);
		touch(main, MotionEvent.ACTION_UP, t, t + 50, 5, row.getTop() + 5);
		assertEquals(R.drawable.play, drawableOf(playImage(main, 0)));
		assertEquals("play", ((TextView) main.list.findViewById(R.id.flag)).getText().toString());

		swipe(main, 0);
		playImage(main, 0).performClick();
		Device.click(Device.alert("Delete"), AlertDialog.BUTTON_POSITIVE);
		// Deleting a finished movie removes its file, its thumbnail and its row, leaves other
		// movies alone, and finishes the list.
		assertFalse(gone.exists());
		assertFalse(thumb.exists());
		assertTrue(kept.exists());
		assertEquals(-1, Device.status("http://host/dl/Gone.mp4"));
		assertTrue(main.isFinishing());

		File part = movie("Half.part");
		main = open();
		// Kept.mp4 and Half.part remain, and the deleted movie is gone.
		assertEquals(2, main.list.getCount());
		swipe(main, 0);
		playImage(main, 0).performClick();
		Device.click(Device.alert("Delete"), AlertDialog.BUTTON_POSITIVE);
		// For a .part row the confirmed delete becomes a cancel request to DownloadService naming
		// the part's path.
		Intent cancel = app.getNextStartedService();
		assertTrue(cancel.getBooleanExtra("cancel", false));
		assertEquals(part.getCanonicalPath(), cancel.getStringExtra("filename"));
	}

	@Test
	public void optionsMenuShowsImeiAndVersionUpdatesAndClearsLicenses() throws Exception {
		File idm = new File(Device.mibeVik(), "IDM");
		idm.mkdirs();
		new File(idm, "license.dat").createNewFile();
		File kept = movie("Kept.mp4");
		MainActivity main = open();

		RoboMenu menu = new RoboMenu(main);
		main.onCreateOptionsMenu(menu);
		// Without READ_PHONE_STATE the menu shows N/A in place of a device id.
		assertEquals("IMEI: N/A", menu.findItem(R.id.imei).getTitle().toString());
		assertEquals("Version: Plays Everywhere 1.0", menu.findItem(R.id.version).getTitle().toString());
		app.grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
		shadowOf((TelephonyManager) main.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
		menu = new RoboMenu(main);
		main.onCreateOptionsMenu(menu);
		// Once the permission is granted, the id that the TelephonyManager reports is shown.
		assertEquals("IMEI: 356938035643809", menu.findItem(R.id.imei).getTitle().toString());

		shadowOf(main).clickMenuItem(R.id.update);
		// Update opens this app's store page.
		assertEquals("https://play.google.com/store/apps/details?id=com.brilarel.foxintlecopy&hl=jp",
				shadowOf(main).getNextStartedActivity().getDataString());

		shadowOf(main).clickMenuItem(R.id.clear);
		Device.click(Device.alert("Clear License Data"), AlertDialog.BUTTON_POSITIVE);
		// Clearing licences removes the IDM folder with its licence file and keeps the movies.
		assertFalse(idm.exists());
		assertTrue(kept.exists());
	}

	@Test
	public void otherEditionIsWarnedAndUninstalled() throws Exception {
		PackageInfo other = new PackageInfo();
		other.packageName = "com.brilarel.DomesticDigitalCopy";
		other.applicationInfo = new ApplicationInfo();
		other.applicationInfo.packageName = other.packageName;
		// With another edition's package installed, the list warns of it when it starts.
		shadowOf(Device.context().getPackageManager()).installPackage(other);
		MainActivity main = open();

		// Yes on the warning leads to a Delete confirmation, whose yes starts the system uninstall
		// for that package.
		Device.click(Device.awaitAlert("Studio Digital Copy Detected"), AlertDialog.BUTTON_POSITIVE);
		Device.click(Device.alert("Delete"), AlertDialog.BUTTON_POSITIVE);
		Intent uninstall = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
		assertEquals("package:com.brilarel.DomesticDigitalCopy", uninstall.getDataString());
	}

	@Test
	public void noSdCardOffersRetryAndExit() throws Exception {
		// With the card removed the list is never built, and the Storage Media Unavailable alert
		// offers retry and exit.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW)).setup().get();
		AlertDialog alert = Device.alert("Storage Media Unavailable");
		assertNull(main.list);
		// Retry finishes this activity and starts MainActivity again.
		Device.click(alert, AlertDialog.BUTTON_POSITIVE);
		assertTrue(main.isFinishing());
		assertEquals(MainActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		ActivityController<MainActivity> exit = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW)).setup();
		// Exit finishes the activity, and destroy then runs the rest of its lifecycle.
		Device.click(Device.alert("Storage Media Unavailable"), AlertDialog.BUTTON_NEGATIVE);
		assertTrue(exit.get().isFinishing());
		exit.destroy();
	}
}
