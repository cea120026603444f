/*
 * Drives the AddMovie screen through its text box, its button and keyboard actions, against the
 * redemption service that Device starts and whose printed calls the tests read. reportPromptFor
 * waits for a serial's lookup call and the report prompt that follows a refused serial.
 * sendAndWait pushes one later serial through, so that any call an earlier tap started has already
 * been printed when a test asserts that a call is absent.
 */
package com.MibeVik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import com.brilarel.foxintlecopy.R;

@RunWith(RobolectricTestRunner.class)
public class AddMovieTest {
	private AddMovie addMovie;

	@Before
	public void setUp() throws Exception {
		// Wi-Fi connected, and 1000000 free blocks out of the 4000000 that Device registers for
		// the SD card.
		Device.setUp(true, 1000000);
		// Returns at once once the proxy property is set, so the service is started only by the
		// first test in the JVM that asks for it.
		Device.redemptionService();
		addMovie = Robolectric.buildActivity(AddMovie.class, new Intent(Intent.ACTION_VIEW)).setup().get();
	}

	private AlertDialog reportPromptFor(String serial) throws Exception {
		AlertDialog prompt = Device.awaitAlert("Would you like to report this error?");
		Device.waitFor(() -> Device.called("GetTitleBySerialNumber {serialNumber=" + serial + "}"));
		assertEquals("Serial: " + serial + "\n" + addMovie.getString(R.string.invalidSerial), shadowOf(prompt).getMessage().toString());
		// The first shown dialog is taken as the progress spinner, which must be closed by the
		// time the prompt is up.
		Dialog spinner = ShadowDialog.getShownDialogs().get(0);
		assertFalse(spinner.isShowing());
		return prompt;
	}

	@Test
	public void refusedSerialEndsInTheReportPromptAndYesLogsIt() throws Exception {
		EditText textbox = (EditText) addMovie.findViewById(R.id.textbox);
		textbox.setText("SERIAL-0001");
		addMovie.findViewById(R.id.addmoviebutton).performClick();
		// The box is emptied as soon as the serial is sent.
		assertEquals("", textbox.getText().toString());
		AlertDialog prompt = reportPromptFor("SERIAL-0001");

		prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The log holds the message with its newline written as backslash-n, hence the doubled
		// backslash in the Java literal.
		String log = Device.awaitLog("appVersion=Version: Plays Everywhere 1.0, message=Serial: SERIAL-0001\\n"
				+ addMovie.getString(R.string.invalidSerial));
		assertTrue(log, log.contains("LogException {platform=Android - API: 35, deviceId=" + android.os.Build.MANUFACTURER));
	}

	@Test
	public void keyboardActionSendsAndNoSendsNoReport() throws Exception {
		EditText textbox = (EditText) addMovie.findViewById(R.id.textbox);
		textbox.setText("SERIAL-0002");
		textbox.onEditorAction(EditorInfo.IME_ACTION_GO);
		textbox.onEditorAction(EditorInfo.IME_ACTION_DONE);
		AlertDialog prompt = reportPromptFor("SERIAL-0002");

		prompt.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Device.waitFor(() -> !prompt.isShowing());
		// Without this, the assertion below could pass only because a report call for SERIAL-0002
		// had not been printed yet.
		sendAndWait("MARKER-1");
		assertFalse(Device.called("message=Serial: SERIAL-0002"));
	}

	@Test
	public void emptyFieldOrNoWifiSendsNothing() throws Exception {
		addMovie.findViewById(R.id.addmoviebutton).performClick();
		// A condition that holds at once simply runs the main looper one time.
		Device.waitFor(() -> true);
		assertNull(ShadowDialog.getLatestDialog());

		// Mobile only: the tap below must bring the no-Wi-Fi alert instead of a call.
		Device.networks(false, true);
		((EditText) addMovie.findViewById(R.id.textbox)).setText("SERIAL-0003");
		addMovie.findViewById(R.id.addmoviebutton).performClick();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(addMovie.getString(R.string.nowifi), shadowOf(alert).getMessage().toString());
		sendAndWait("MARKER-2");
		// An empty serial would show as an empty serialNumber field.
		assertFalse(Device.called("GetTitleBySerialNumber {serialNumber=}"));
		assertFalse(Device.called("SERIAL-0003"));
	}

	/**
	 * Sends one more serial over Wi-Fi and waits for its call. AsyncTasks run one after another, so
	 * a call that an earlier tap started has reached the stand-in, and been printed, by then.
	 */
	private void sendAndWait(String serial) throws Exception {
		Device.networks(true, false);
		((EditText) addMovie.findViewById(R.id.textbox)).setText(serial);
		addMovie.findViewById(R.id.addmoviebutton).performClick();
		Device.waitFor(() -> Device.called("GetTitleBySerialNumber {serialNumber=" + serial + "}"));
	}
}
