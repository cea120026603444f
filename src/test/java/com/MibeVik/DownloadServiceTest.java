/*
 * Runs DownloadService against a loopback HttpServer that serves fixed random bytes as thumbnails
 * and videos and records every request. Each test writes movies rows and empty .part files, starts
 * the one service object through start, and then waits on row status, files, notifications and
 * requests. Statuses seen here are 0 queued, 1 paused, 2 interrupted, 3 downloading, 4 done, and
 * -1 for no row. gate holds a video after 64 KB, and thumbGate holds a thumbnail reply. tearDown
 * opens both latches and settles the handler, so that no download outlives its test.
 */
package com.MibeVik;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Handler;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import com.brilarel.foxintlecopy.R;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {
	private static HttpServer server;
	/**
	 * 300 KB, so a video goes out in 300 pieces of 1024 bytes and the 64 KB hold falls well inside
	 * it.
	 */
	private static final byte[] VIDEO = new byte[300 * 1024];
	private static final byte[] THUMB = new byte[2048];
	/** Each request as "path range". */
	private static final List<String> REQUESTS = Collections.synchronizedList(new ArrayList<String>());
	/** While closed, the server holds each video at 64 KB, so that a transfer is seen and stopped midway. */
	private static volatile CountDownLatch gate = new CountDownLatch(0);
	/** While closed, the server holds each thumbnail before it answers. */
	private static volatile CountDownLatch thumbGate = new CountDownLatch(0);

	private ShadowApplication app;
	private NotificationManager nm;
	private DownloadService service;

	/**
	 * A movie content server that honours Range, unless the path has "norange"; a path with "broken" ends
	 * its connection unanswered.
	 */
	@BeforeClass
	public static void contentServer() throws Exception {
		// Fixed seeds give the same bytes on every run, and the two different seeds keep a
		// thumbnail from matching a video.
		new Random(1).nextBytes(VIDEO);
		new Random(2).nextBytes(THUMB);
		// Port 0 lets the system choose a free loopback port, which url reads back.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			String range = exchange.getRequestHeaders().getFirst("Range");
			// Recorded before the norange and broken checks, so every request keeps the Range
			// header the client sent, and a missing header shows as null.
			REQUESTS.add(path + " " + range);
			if (path.contains("norange")) {
				range = null;
			}
			if (path.contains("broken")) {
				exchange.close();
				return;
			}
			byte[] body = path.endsWith(".png") ? THUMB : VIDEO;
			// The header is expected as bytes=N-: for bytes=5000- the prefix and the trailing dash
			// are cut off, leaving 5000.
			int from = range == null ? 0 : Integer.parseInt(range.substring("bytes=".length(), range.length() - 1));
			try {
				if (body == THUMB) {
					thumbGate.await(30, TimeUnit.SECONDS);
				}
				// 200 with the whole body when no range applies, otherwise 206 with the bytes from
				// the offset on: for 5000 that is 307200 - 5000 = 302200 bytes.
				exchange.sendResponseHeaders(range == null ? 200 : 206, body.length - from);
				OutputStream out = exchange.getResponseBody();
				for (int i = from; i < body.length; i += 1024) {
					out.write(body, i, Math.min(1024, body.length - i));
					out.flush();
					// After 64 KB each further 1 KB piece waits on gate, which returns at once
					// when open and holds for up to 30 seconds when closed.
					if (i >= 64 * 1024) {
						gate.await(30, TimeUnit.SECONDS);
					}
				}
				out.close();
			} catch (Exception e) {
				exchange.close();
			}
		});
		server.start();
	}

	@AfterClass
	public static void stopServer() {
		server.stop(0);
	}

	@After
	public void tearDown() throws Exception {
		// Opening both latches first lets any held transfer run to its end, so settle can drain
		// the handler.
		gate.countDown();
		thumbGate.countDown();
		settle();
		Device.tearDown();
	}

	/** Waits until the service's download thread has handled every message sent to it so far. */
	private void settle() throws Exception {
		if (service != null) {
			CountDownLatch done = new CountDownLatch(1);
			// The handler runs its messages in order, so this runnable runs only after every
			// message posted before it.
			ReflectionHelpers.<Handler>getField(service, "mServiceHandler").post(done::countDown);
			Device.waitFor(() -> done.getCount() == 0);
		}
	}

	@Before
	public void setUp() {
		Device.setUp(true, 1000000);
		REQUESTS.clear();
		app = shadowOf((Application) Device.context());
		nm = (NotificationManager) Device.context().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private static String url(String file) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/movies/" + file;
	}

	/** A movies row and a .part as AddMovie's WebService makes them. */
	private static String queued(int id, String name, int status) throws Exception {
		// The row's filename column holds the download URL, which is what Device.status looks up.
		Device.addMovie(id, "SERIAL-" + id, url(name + ".mp4"), status, name);
		new File(Device.mibeVik(), name + ".part").createNewFile();
		return url(name + ".mp4");
	}

	private static Intent download(String url, String name) {
		return new Intent(Device.context(), DownloadService.class).putExtra("downloadUrl", url).putExtra("name", name);
	}

	private void start(Intent intent) {
		if (service == null) {
			// One service object serves the whole test, and later calls only deliver another start
			// command, as the system does for a running service.
			service = Robolectric.buildService(DownloadService.class, intent).create().get();
		}
		service.onStartCommand(intent, 0, 1);
	}

	private static File movieFile(String name) {
		return new File(Device.mibeVik(), name);
	}

	@Test
	public void downloadsThumbnailThenVideoThenTheNextQueuedRow() throws Exception {
		String first = queued(1, "First", 0);
		queued(2, "Pending", 0);
		queued(3, "Interrupted", 2);
		// Holding First's video midway lets the test see it at status 3 with the progress
		// notification up, before the rest of the queue runs.
		gate = new CountDownLatch(1);
		start(download(first, "First"));

		Device.waitFor(() -> shadowOf(nm).getNotification(42) != null && Device.status(first) == 3
				&& REQUESTS.contains("/movies/First.mp4 bytes=0-"));
		// Closed before First's video is released, so Interrupted's thumbnail request is held and
		// the service can be seen still running between two downloads.
		thumbGate = new CountDownLatch(1);
		gate.countDown();
		Device.waitFor(() -> REQUESTS.contains("/movies/Interrupted.png null"));
		assertFalse(shadowOf(service).isStoppedBySelf());
		thumbGate.countDown();
		// The service stops itself only after Pending, the last row taken, reaches status 4.
		Device.waitFor(() -> Device.status(url("Pending.mp4")) == 4 && shadowOf(service).isStoppedBySelf());
		settle();
		assertNull(shadowOf(nm).getNotification(42));

		for (String name : new String[] { "First", "Pending", "Interrupted" }) {
			assertArrayEquals(THUMB, Files.readAllBytes(movieFile(name + ".png").toPath()));
			assertArrayEquals(VIDEO, Files.readAllBytes(movieFile(name + ".mp4").toPath()));
			assertFalse(movieFile(name + ".part").exists());
			assertEquals(4, Device.status(url(name + ".mp4")));
		}
		List<String> order = new ArrayList<String>(REQUESTS);
		// Each thumbnail is asked for without a Range header before its video, and the status-2
		// row is taken before the status-0 one.
		assertEquals("/movies/First.png null", order.get(0));
		assertEquals("/movies/First.mp4 bytes=0-", order.get(1));
		assertEquals("/movies/Interrupted.png null", order.get(2));
		assertEquals("/movies/Pending.png null", order.get(4));
		boolean reset = false;
		for (Intent i : app.getBroadcastIntents()) {
			reset |= "com.MibeVik.ACTION_RESET".equals(i.getAction());
		}
		assertTrue(reset);
		// A freshly opened list shows one row for each of the three finished movies.
		assertEquals(3, MainActivityTest.open().list.getCount());
	}

	@Test
	public void resumeFromAServerThatIgnoresRangeStartsThePartAfresh() throws Exception {
		String url = queued(1, "norange", 1);
		// A 5000-byte part makes the service ask for bytes=5000-, but the server answers 200 with
		// the whole file, so the result matches VIDEO only if the part is begun again rather than
		// appended to.
		Files.write(movieFile("norange.part").toPath(), Arrays.copyOf(VIDEO, 5000));
		start(download(url, "norange"));
		Device.waitFor(() -> Device.status(url) == 4);
		assertTrue(REQUESTS.contains("/movies/norange.mp4 bytes=5000-"));
		assertArrayEquals(VIDEO, Files.readAllBytes(movieFile("norange.mp4").toPath()));
	}

	@Test
	public void tooLittleSpaceShowsNospaceAndFetchesNothing() throws Exception {
		// No free blocks on the SD card.
		Device.setUp(true, 0);
		String url = queued(1, "Big", 0);
		start(download(url, "Big"));
		settle();
		assertEquals(7, REQUESTS.size());
		assertEquals(Device.context().getString(R.string.nospace), ShadowToast.getTextOfLatestToast());
		assertFalse(movieFile("Big.png").exists());
		// The part stays as the empty file that queued made.
		assertEquals(0, movieFile("Big.part").length());
		assertFalse(movieFile("Big.mp4").exists());
	}

	@Test
	public void brokenTransferLeavesTheRowAt2() throws Exception {
		String url = queued(1, "broken", 0);
		start(download(url, "broken"));
		// A dropped connection leaves the row at status 2 and makes no finished .mp4.
		Device.waitFor(() -> Device.status(url) == 2);
		assertFalse(movieFile("broken.mp4").exists());
	}

	@Test
	public void requestWhileAnotherDownloadsIsOnlyQueued() throws Exception {
		// A row already at status 3 counts as a running download, so the new request only gets a
		// Download Pending notification keyed by its URL's hashCode and makes no HTTP request.
		queued(1, "Running", 3);
		String url = queued(2, "Waiting", 0);
		start(download(url, "Waiting"));
		Device.waitFor(() -> shadowOf(nm).getNotification(url.hashCode()) != null);
		assertEquals("Download Pending", shadowOf(nm).getNotification(url.hashCode()).tickerText.toString());
		settle();
		assertTrue(REQUESTS.isEmpty());
		assertEquals(0, Device.status(url));
	}

	@Test
	public void requestWhileTheThumbnailIsFetchedIsOnlyQueuedAndFollows() throws Exception {
		String first = queued(1, "First", 0);
		String second = queued(2, "Second", 0);
		thumbGate = new CountDownLatch(1);
		start(download(first, "First"));
		Device.waitFor(() -> REQUESTS.contains("/movies/First.png null"));
		// Second's request arrives while First's thumbnail is still held; it is queued at once and
		// downloaded after First.
		start(download(second, "Second"));
		assertNotNull(shadowOf(nm).getNotification(second.hashCode()));
		thumbGate.countDown();
		Device.waitFor(() -> Device.status(second) == 4);
		assertEquals(4, Device.status(first));
		assertArrayEquals(VIDEO, Files.readAllBytes(movieFile("First.mp4").toPath()));
	}

	/** A download under way, held midway by the server so that it can be stopped there. */
	private String downloading(String name) throws Exception {
		gate = new CountDownLatch(1);
		String url = queued(1, name, 0);
		start(download(url, name));
		// More than 20 KB in the part shows that the transfer is under way, and gate holds it from
		// 64 KB on.
		Device.waitFor(() -> shadowOf(nm).getNotification(42) != null && movieFile(name + ".part").length() > 20 * 1024);
		return url;
	}

	/** DownloadManager as the progress notification opens it; a tap on one of its buttons, then the server goes on. */
	private void fromNotificationScreen(int button) {
		// The progress notification's content intent opens DownloadManager as a tap on the
		// notification would.
		PendingIntent content = shadowOf(nm).getNotification(42).contentIntent;
		Intent screen = shadowOf(content).getSavedIntent();
		DownloadManager manager = Robolectric.buildActivity(DownloadManager.class, screen).setup().get();
		manager.findViewById(button).performClick();
		assertTrue(manager.isFinishing());
		// The button's request is taken from the recorded started services and handed to the one
		// service object by hand.
		Intent request = app.getNextStartedService();
		assertEquals(DownloadService.class.getName(), request.getComponent().getClassName());
		service.onStartCommand(request, 0, 2);
		// The server is released only after the request has been handed to the service.
		gate.countDown();
	}

	@Test
	public void pauseKeepsThePartAndANewStartResumesItWhole() throws Exception {
		String url = downloading("Paused");

		fromNotificationScreen(R.id.pause);
		// A paused download keeps its row at status 1 and a partial .part, and the progress
		// notification goes away.
		Device.waitFor(() -> Device.status(url) == 1);
		long kept = movieFile("Paused.part").length();
		assertTrue(kept > 0 && kept < VIDEO.length);
		assertNull(shadowOf(nm).getNotification(42));

		// A new start asks for bytes=kept- and appends to the part, and the joined file must equal
		// VIDEO.
		start(download(url, "Paused"));
		Device.waitFor(() -> Device.status(url) == 4);
		assertTrue(REQUESTS.contains("/movies/Paused.mp4 bytes=" + kept + "-"));
		assertArrayEquals(VIDEO, Files.readAllBytes(movieFile("Paused.mp4").toPath()));
	}

	@Test
	public void cancelDeletesThePartItsThumbnailAndItsRow() throws Exception {
		String url = downloading("Cancelled");

		fromNotificationScreen(R.id.cancel);
		// These hold as soon as the cancel request has been handed over, before anything waits on
		// the server.
		assertFalse(movieFile("Cancelled.part").exists());
		assertFalse(movieFile("Cancelled.png").exists());
		assertEquals(-1, Device.status(url));
		Device.waitFor(() -> shadowOf(nm).getNotification(42) == null);
		assertFalse(movieFile("Cancelled.mp4").exists());
	}

	private static void wifi(boolean connected) {
		Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
		// The broadcast carries the Wi-Fi state in EXTRA_NETWORK_INFO.
		change.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, Device.network(ConnectivityManager.TYPE_WIFI, "WIFI", connected));
		Device.context().sendBroadcast(change);
	}

	@Test
	public void cancelOfAQueuedFileByNameLeavesTheRunningDownload() throws Exception {
		String running = downloading("Running");
		String queued = queued(2, "Queued", 0);
		// A cancel naming the queued row's .part removes that part and its row, while the download
		// held midway later completes untouched.
		start(new Intent(Device.context(), DownloadService.class).putExtra("cancel", true)
				.putExtra("filename", movieFile("Queued.part").getPath()));
		assertFalse(movieFile("Queued.part").exists());
		assertEquals(-1, Device.status(queued));
		gate.countDown();
		Device.waitFor(() -> Device.status(running) == 4);
		assertTrue(movieFile("Running.png").exists());
		assertArrayEquals(VIDEO, Files.readAllBytes(movieFile("Running.mp4").toPath()));
	}

	@Test
	public void wifiDisconnectPausesAndConnectRestartsEveryRowAt2() throws Exception {
		// With the running flag set in the prefrences file, a Wi-Fi drop sends the service a pause
		// request with no URL and leaves one notification.
		Device.context().getSharedPreferences("prefrences", Context.MODE_PRIVATE).edit().putBoolean("running", true).commit();
		wifi(false);
		Device.waitFor(() -> true);
		assertEquals(1, shadowOf(nm).size());
		Intent pause = app.getNextStartedService();
		assertTrue(pause.getBooleanExtra("pause", false));
		assertNull(pause.getStringExtra("downloadUrl"));

		queued(1, "One", 2);
		queued(2, "Two", 0);
		queued(3, "Three", 2);
		// On reconnect one start request goes out for each status-2 row, carrying its URL and
		// name, and the status-0 row gets none.
		wifi(true);
		Device.waitFor(() -> true);
		assertEquals(url("One.mp4"), app.getNextStartedService().getStringExtra("downloadUrl"));
		Intent three = app.getNextStartedService();
		assertEquals(url("Three.mp4"), three.getStringExtra("downloadUrl"));
		assertEquals("Three", three.getStringExtra("name"));
		assertNull(app.getNextStartedService());
	}
}
