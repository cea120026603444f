package com.MibeVik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.brilarel.foxintlecopy.R;

@RunWith(RobolectricTestRunner.class)
public class PlayMovieTest {
	private static final String SERIAL_ERROR = "Serial Number Authorization Error (Error Code: 005)";
	private static final String REPORT = "Would you like to report this error?";

	@Before
	public void setUp() throws Exception {
		Device.setUp(true, 1000000);
		Device.redemptionService();
	}

	@After
	public void tearDown() {
		Device.tearDown();
	}

	/**
	 * Device.alert(title) alone could return the earlier dialog with the same title, so the wait
	 * also requires a different instance.
	 */
	private static AlertDialog awaitNew(String title, AlertDialog old) throws Exception {
		Device.waitFor(() -> Device.alert(title) != null && Device.alert(title) != old);
		return Device.alert(title);
	}

	@Test
	public void serialFromTheMoviesTableIsRefusedAndTheDialogRetriesAndReports() throws Exception {
		MainActivityTest.movie("Example_Movie.mp4");
		Device.addMovie(7, "SERIAL-DB-7", "http://host/dl/Example_Movie.mp4", 4, "Example Movie");
		MainActivity main = MainActivityTest.open();

		MainActivityTest.tap(main, 0);
		AlertDialog serialError = Device.awaitAlert(SERIAL_ERROR);
		Device.waitFor(() -> Device.called("GetTitleId {fileName=Example_Movie.mp4}"));
		// The first redeem uses the serial from the movies-table row added above, an empty
		// challenge and the activity's device id as clientInfo.
		Device.waitFor(() -> Device.called("RedeemTitle {titleId=1001, serialNumber=SERIAL-DB-7, challenge=, clientInfo="
				+ main.mUniqueDeviceId + ", format=Android}"));

		((EditText) serialError.findViewById(R.id.serialNumber)).setText("TYPED-8");
		Device.click(serialError, AlertDialog.BUTTON_POSITIVE);
		// The retry with the typed serial fails again, and awaitNew tells the new dialog with the
		// same title apart from this one.
		serialError = awaitNew(SERIAL_ERROR, serialError);
		Device.waitFor(() -> Device.called("RedeemTitle {titleId=1001, serialNumber=TYPED-8"));

		Device.click(serialError, AlertDialog.BUTTON_NEGATIVE);
		AlertDialog report = Device.awaitAlert(REPORT);
		// The report holds the title id, the last serial tried (the typed one, not the table's)
		// and the error title, one per line.
		assertEquals("Title ID: 1001\nSerial: TYPED-8\n" + SERIAL_ERROR, shadowOf(report).getMessage().toString());
		Device.click(report, AlertDialog.BUTTON_POSITIVE);
		String log = Device.awaitLog("message=Title ID: 1001\\nSerial: TYPED-8\\n" + SERIAL_ERROR);
		assertTrue(log, log.contains("LogException {platform=Android - API: 35"));
	}

	@Test
	public void serialHiddenInTheThumbnailIsReadByStagnoDecode() throws Exception {
		MainActivityTest.movie("Hand_Copied.mp4");
		// The hidden text supplies both values the redeem call below must carry, serial HIDDEN-77
		// and title id 1002.
		Device.thumbnail("Hand_Copied.png", "###FDC:HIDDEN-77:1002#");
		MainActivity main = MainActivityTest.open();

		MainActivityTest.tap(main, 0);
		Device.awaitAlert(SERIAL_ERROR);
		Device.waitFor(() -> Device.called("RedeemTitle {titleId=1002, serialNumber=HIDDEN-77,"));
	}

	@Test
	public void thumbnailWithoutHiddenTextAndUnknownTitleAreErrors() throws Exception {
		MainActivityTest.movie("Unlisted.mp4");
		Device.thumbnail("Unlisted.png", "");
		MainActivity main = MainActivityTest.open();

		MainActivityTest.tap(main, 0);
		// Empty hidden text yields no serial, so one is asked for by hand; the typed serial then
		// meets the title id error, as Unlisted.mp4 is meant to be an unknown title.
		AlertDialog noSerial = Device.awaitAlert("Serial Number Detection Failed (Error Code: 002)");
		((EditText) noSerial.findViewById(R.id.serialNumber)).setText("TYPED-9");
		Device.click(noSerial, AlertDialog.BUTTON_POSITIVE);
		AlertDialog titleError = Device.awaitAlert("Title Id Error");
		assertEquals("Unable to obtain Title Id, Please get technical help", shadowOf(titleError).getMessage().toString());
	}

	@Test
	public void savedPositionOffersResumeOrRestartBeforeTheDrmQuery() throws Exception {
		File movie = MainActivityTest.movie("Example_Movie.mp4");
		Device.addMovie(7, "SERIAL-DB-7", "http://host/dl/Example_Movie.mp4", 4, "Example Movie");
		Device.context().getSharedPreferences("fdcPreferences", 0).edit().putInt(movie.getCanonicalPath(), 5000).commit();
		MainActivity main = MainActivityTest.open();

		MainActivityTest.tap(main, 0);
		AlertDialog prompt = Device.awaitAlert("Resume Video");
		// Clearing the recorded calls lets the redeem wait below match only calls made after the
		// prompt is answered.
		Device.CALLS.clear();
		Device.click(prompt, AlertDialog.BUTTON_NEUTRAL);
		AlertDialog serialError = Device.awaitAlert(SERIAL_ERROR);
		Device.waitFor(() -> Device.called("RedeemTitle {titleId=1001, serialNumber=SERIAL-DB-7"));
		Device.click(serialError, AlertDialog.BUTTON_NEGATIVE);
		Device.click(Device.awaitAlert(REPORT), AlertDialog.BUTTON_NEGATIVE);

		// Tapping the same entry again brings the prompt back as a new dialog.
		MainActivityTest.tap(main, 0);
		AlertDialog again = awaitNew("Resume Video", prompt);
		assertNotSame(prompt, again);
		Device.click(again, AlertDialog.BUTTON_POSITIVE);
		awaitNew(SERIAL_ERROR, serialError);
	}
}
