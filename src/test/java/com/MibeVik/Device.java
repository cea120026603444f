package com.MibeVik;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

/**
 * The device's part, as a device has it: SD card mounted with its size and free space, Wi-Fi
 * and mobile networks with their type names. Also the movies table and the redemption-service
 * stand-in, started once for the test JVM.
 */
public class Device {
	public static final File SERVICE_LOG = new File("target/redemption-service.log");
	/** The calls that the stand-in printed, as "Host Method {field=value, ...}". */
	public static final List<String> CALLS = Collections.synchronizedList(new ArrayList<String>());

	public static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	public static void setUp(boolean wifi, int availableBlocks) {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 4000000, availableBlocks, availableBlocks);
		networks(wifi, false);
	}

	public static void networks(boolean wifi, boolean mobile) {
		ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, network(ConnectivityManager.TYPE_WIFI, "WIFI", wifi));
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, network(ConnectivityManager.TYPE_MOBILE, "MOBILE", mobile));
	}

	public static NetworkInfo network(int type, String typeName, boolean connected) {
		NetworkInfo ni = ShadowNetworkInfo.newInstance(
				connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED, type, 0, true,
				connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
		ReflectionHelpers.setField(ni, "mTypeName", typeName);
		return ni;
	}

	public static File mibeVik() {
		File dir = new File(Environment.getExternalStorageDirectory(), "MibeVik");
		dir.mkdirs();
		return dir;
	}

	public static SQLiteDatabase movies() {
		SQLiteDatabase db = context().openOrCreateDatabase("MovieData.db", SQLiteDatabase.CREATE_IF_NECESSARY, null);
		db.execSQL("create table if not exists movies (id INTEGER PRIMARY KEY, serial STRING, filename STRING, status INTEGER, name STRING);");
		return db;
	}

	public static void addMovie(int id, String serial, String url, int status, String name) {
		ContentValues values = new ContentValues();
		values.put("id", id);
		values.put("serial", serial);
		values.put("filename", url);
		values.put("status", status);
		values.put("name", name);
		SQLiteDatabase db = movies();
		db.insert("movies", null, values);
		db.close();
	}

	public static int status(String url) {
		SQLiteDatabase db = movies();
		android.database.Cursor c = db.rawQuery("select status from movies where filename=?", new String[] { url });
		int status = c.moveToFirst() ? c.getInt(0) : -1;
		c.close();
		db.close();
		return status;
	}

	/** Starts the stand-in as the README does, and points the JVM's HTTP proxy at it. */
	public static synchronized void redemptionService() throws Exception {
		if (System.getProperty("http.proxyPort") != null) {
			return;
		}
		ServerSocket free = new ServerSocket(0);
		int port = free.getLocalPort();
		free.close();
		Files.deleteIfExists(SERVICE_LOG.toPath());
		final Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"stubs/redemption-service/RedemptionService.java", Integer.toString(port),
				"stubs/redemption-service/titles.txt", SERVICE_LOG.getPath()).redirectErrorStream(true).start();
		Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
		final BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8));
		String line = out.readLine();
		if (line == null || !line.contains("listening")) {
			throw new IllegalStateException("stand-in did not start: " + line);
		}
		Thread echo = new Thread(() -> {
			try {
				for (String l = out.readLine(); l != null; l = out.readLine()) {
					System.out.println("[redemption-service] " + l);
					CALLS.add(l);
				}
			} catch (Exception ignored) {
			}
		});
		echo.setDaemon(true);
		echo.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", Integer.toString(port));
	}

	public static String serviceLog() {
		try {
			return SERVICE_LOG.exists() ? new String(Files.readAllBytes(SERVICE_LOG.toPath()), StandardCharsets.UTF_8) : "";
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** Waits until the stand-in has appended this text to its log, which it does after printing the call. */
	public static String awaitLog(String text) throws InterruptedException {
		waitFor(() -> serviceLog().contains(text));
		return serviceLog();
	}

	/** Runs the main looper until done holds, while background threads work. */
	public static void waitFor(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(20);
		}
	}

	public static boolean called(String call) {
		synchronized (CALLS) {
			for (String c : CALLS) {
				if (c.contains(call)) {
					return true;
				}
			}
		}
		return false;
	}

	/** The last dialog showing with this title. */
	public static AlertDialog alert(String title) {
		AlertDialog found = null;
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof AlertDialog && d.isShowing() && title.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))) {
				found = (AlertDialog) d;
			}
		}
		return found;
	}

	/** Waits for the dialog with this title, then gives it. */
	public static AlertDialog awaitAlert(String title) throws InterruptedException {
		waitFor(() -> alert(title) != null);
		return alert(title);
	}

	/** Deletes this test's MibeVik folder, which the list's scan of the whole file system would find in later tests. */
	public static void tearDown() {
		delete(new File(Environment.getExternalStorageDirectory(), "MibeVik"));
	}

	private static void delete(File f) {
		File[] children = f.listFiles();
		if (children != null) {
			for (File c : children) {
				delete(c);
			}
		}
		f.delete();
	}

	/** A small PNG thumbnail with text after its IEND chunk, as a movie's thumbnail hides its serial. */
	public static File thumbnail(String name, String hidden) throws Exception {
		File png = new File(mibeVik(), name);
		byte[] image = Files.readAllBytes(new File("src/main/res/drawable/cover.png").toPath());
		Files.write(png.toPath(), image);
		Files.write(png.toPath(), hidden.getBytes(StandardCharsets.UTF_8), java.nio.file.StandardOpenOption.APPEND);
		return png;
	}

	/** Taps a dialog's button and runs what it posts. */
	public static void click(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
