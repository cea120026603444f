/*
 * Checks the launcher screen on Robolectric: that it keeps one device id across launches, opens
 * the add and play screens, restarts one unfinished download per launch and warns on a rooted
 * build. launch() first asserts the manifest's launcher is TopMenuActivity, then creates it
 * through resume, so each call is a fresh start.
 */
package com.MibeVik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

import com.brilarel.foxintlecopy.R;

@RunWith(RobolectricTestRunner.class)
public class TopMenuActivityTest {
	private ShadowApplication app;

	@Before
	public void setUp() {
		Device.setUp(true, 1000000);
		app = shadowOf((Application) Device.context());
	}

	private ActivityController<TopMenuActivity> launch() {
		Intent intent = Device.context().getPackageManager().getLaunchIntentForPackage(Device.context().getPackageName());
		assertEquals(TopMenuActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(TopMenuActivity.class, intent).setup();
	}

	@Test
	public void startScreenKeepsDeviceIdAndOpensBothScreens() {
		ActivityController<TopMenuActivity> first = launch();
		// The first launch stores a 32-character id in the FDCPrefs preferences; the second
		// launch, after the first is destroyed, must expose the same id.
		String id = Device.context().getSharedPreferences("FDCPrefs", Context.MODE_PRIVATE).getString("FDCPrefsDeviceId", null);
		assertEquals(32, id.length());
		first.pause().stop().destroy();
		TopMenuActivity top = launch().get();
		assertEquals(id, TopMenuActivity.mUniqueDeviceId);
		// A normal build tag raises no dialog, unlike the rooted case below.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		top.findViewById(R.id.buttonAddMovie).performClick();
		// getNextStartedActivity takes the intents off a queue in order, so each check sees the
		// start made by the click just before it.
		assertEquals(AddMovie.class.getName(), shadowOf(top).getNextStartedActivity().getComponent().getClassName());
		top.findViewById(R.id.buttonPlayMovie).performClick();
		assertEquals(MainActivity.class.getName(), shadowOf(top).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void freshStartRestartsTheFirstUnfinishedDownload() {
		// Statuses 0, 2, 3 and 2 trace the choice: the first launch picks the row at 3 (c) and
		// sets it to 2; with rows then at 0, 2, 2 and 2 the next launch takes the first at 2 (b);
		// with only 0 and 4 left, the row at 0 (a).
		Device.addMovie(1, "S1", "http://host/a.mp4", 0, "A");
		Device.addMovie(2, "S2", "http://host/b.mp4", 2, "B");
		Device.addMovie(3, "S3", "http://host/c.mp4", 3, "C");
		Device.addMovie(4, "S4", "http://host/d.mp4", 2, "D");
		launch();
		Intent started = app.getNextStartedService();
		assertEquals(DownloadService.class.getName(), started.getComponent().getClassName());
		assertEquals("http://host/c.mp4", started.getStringExtra("downloadUrl"));
		assertEquals("C", started.getStringExtra("name"));
		assertEquals(2, Device.status("http://host/c.mp4"));
		// Each launch starts one download only.
		assertNull(app.getNextStartedService());

		// No row at 3 now: the first at 2
		launch();
		assertEquals("http://host/b.mp4", app.getNextStartedService().getStringExtra("downloadUrl"));
		assertNull(app.getNextStartedService());

		// Only rows at 0 and 4: the first at 0
		ContentValues done = new ContentValues();
		done.put("status", 4);
		SQLiteDatabase db = Device.movies();
		db.update("movies", done, "status=?", new String[] { "2" });
		db.close();
		launch();
		assertEquals("http://host/a.mp4", app.getNextStartedService().getStringExtra("downloadUrl"));
	}

	@Test
	public void rootedDeviceIsWarned() {
		ReflectionHelpers.setStaticField(Build.class, "TAGS", "release-keys test-keys");
		launch();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(alert);
		assertEquals("Root Detected", shadowOf(alert).getTitle().toString());
	}
}
