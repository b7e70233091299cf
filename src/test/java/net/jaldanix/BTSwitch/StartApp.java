package net.jaldanix.BTSwitch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start: does the host's part, as a phone's launcher would, and prints the first screen. Run by
 * the README's start command, not by its test command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		Class<? extends Activity> launcher =
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity main = Robolectric.buildActivity(launcher, launch).setup().get();

		System.out.println("Switch: " + ((TextView) main.findViewById(R.id.txtSwitchName)).getText());
		System.out.println("Status: " + ((TextView) main.findViewById(R.id.txtWelcome)).getText());
		System.out.println("Connect enabled: " + main.findViewById(R.id.cmdConnect).isEnabled());
		System.out.println("Find enabled: " + main.findViewById(R.id.cmdFind).isEnabled());
		System.out.println("Name enabled: " + main.findViewById(R.id.cmdName).isEnabled());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null && dialog.isShowing())
			System.out.println("Dialog: " + shadowOf(dialog).getTitle());
	}
}
