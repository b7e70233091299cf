/*
 * Launches the app with the radio on, as a phone's launcher would, and prints the first screen's
 * state: the switch name, the status, and whether Connect, Find and Name are enabled. It makes no
 * checks of its own beyond those inside launch. It prints a dialog's title only when the latest
 * dialog exists and is still showing, so a dismissed prompt is not reported.
 */
package net.jaldanix.BTSwitch;

import static net.jaldanix.BTSwitch.Phone.bluetoothOn;
import static net.jaldanix.BTSwitch.Phone.dialog;
import static net.jaldanix.BTSwitch.Phone.enabled;
import static net.jaldanix.BTSwitch.Phone.launch;
import static net.jaldanix.BTSwitch.Phone.text;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: does the host's part, as a phone's launcher would, and prints the first screen. Run by
 * the README's start command, not by its test command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() {
		bluetoothOn();
		Activity main = launch(null).get();

		System.out.println("Switch: " + text(main, R.id.txtSwitchName));
		System.out.println("Status: " + text(main, R.id.txtWelcome));
		System.out.println("Connect enabled: " + enabled(main, R.id.cmdConnect));
		System.out.println("Find enabled: " + enabled(main, R.id.cmdFind));
		System.out.println("Name enabled: " + enabled(main, R.id.cmdName));
		if (dialog() != null && dialog().isShowing())
			System.out.println("Dialog: " + shadowOf(dialog()).getTitle());
	}
}
