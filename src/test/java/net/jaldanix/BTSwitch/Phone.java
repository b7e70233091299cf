/*
 * Shared helpers that act as the launcher, the radio and the user for the test classes, on top of
 * Robolectric shadows. Every helper that posts work ends with idle(), so the main looper has run
 * it before the caller asserts. The helpers share state through the app's "BTSwitch_Pref"
 * preferences, the shadow default adapter and the latest alert dialog. find or openDiscovery must
 * run before back: openDiscovery only peeks at the main screen's start request, and back consumes
 * it.
 */
package net.jaldanix.BTSwitch;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.time.Duration;

/** What the tests do as the phone and its user: the launcher, the radio, the touches. */
final class Phone {

	/**
	 * The one box address the tests use; selected() always saves this one.
	 */
	static final String ADDRESS = "00:11:22:33:44:55";

	static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	static SharedPreferences prefs() {
		return app().getSharedPreferences("BTSwitch_Pref", Context.MODE_PRIVATE);
	}

	static void bluetoothOn() {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
	}

	/** Stores a selected box as the main screen saves it on stop. */
	static void selected(String name, String nickname, int ports, boolean autoConnect) {
		// Writes the same keys the main screen reads at launch; ports decides how many switch rows
		// it shows.
		prefs().edit().putString("StdName_0", name).putString("Nickname_0", nickname)
				.putString("Address_0", ADDRESS).putInt("Ports", ports)
				.putBoolean("isAutoConnect", autoConnect).commit();
	}

	/** Launches the activity that the manifest names, as the launcher does with the package manager's intent. */
	static ActivityController<BluetoothSwitchMain> launch(Uri data) {
		Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		launch.setData(data);
		// Fails unless the manifest's launcher entry is BluetoothSwitchMain; setData(null) leaves
		// the intent without data.
		assertEquals(BluetoothSwitchMain.class.getName(), launch.getComponent().getClassName());
		ActivityController<BluetoothSwitchMain> main = Robolectric.buildActivity(BluetoothSwitchMain.class, launch);
		// setup() carries the activity through create, start and resume; idle() then runs anything
		// posted meanwhile.
		main.setup();
		idle();
		return main;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	static void clickDialog(int which) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		idle();
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static String string(int id) {
		return app().getString(id);
	}

	static boolean enabled(Activity activity, int id) {
		return activity.findViewById(id).isEnabled();
	}

	static boolean shown(Activity activity, int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static BluetoothDevice box(String name, String address) {
		BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
		shadowOf(device).setName(name);
		// A plain MISC device class, so only the name decides whether the discovery screen lists
		// the box.
		shadowOf(device).setBluetoothClass(new BluetoothClass(BluetoothClass.Device.Major.MISC));
		return device;
	}

	/** The radio reports a box during the scan. */
	static void found(BluetoothDevice device) {
		// Sent as the system's scan would; idle() delivers it to whatever receiver the discovery
		// screen registered.
		app().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
		idle();
	}

	static ListAdapter list(Activity discovery) {
		return ((ListView) discovery.findViewById(R.id.ListView01)).getAdapter();
	}

	/** The radio reports that it has come on. */
	static void turnedOn() {
		app().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
				.putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
		idle();
	}

	/** Taps a row of the discovery list with a finger, down and up, and gives what the screen returns. */
	static Intent tap(Activity discovery, int row) {
		ListView list = (ListView) discovery.findViewById(R.id.ListView01);
		// getChildAt counts from the first visible row, so the row must be on screen, or item is
		// null.
		View item = list.getChildAt(row - list.getFirstVisiblePosition());
		float x = item.getLeft() + item.getWidth() / 2f, y = item.getTop() + item.getHeight() / 2f;
		long now = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		// The up comes 50 ms after the down. Idling a full second runs the click that the list
		// posts with a delay, which is what sets the result and finishes the screen. The return
		// value is null if no result intent was set.
		list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		return shadowOf(discovery).getResultIntent();
	}

	/** Presses Find and opens the discovery screen that it asks for. */
	static ActivityController<BluetoothSwitchDiscovery> find(ActivityController<BluetoothSwitchMain> main) {
		// No idle() here: openDiscovery reads the start request that this click queued.
		main.get().findViewById(R.id.cmdFind).performClick();
		return openDiscovery(main);
	}

	static ActivityController<BluetoothSwitchDiscovery> openDiscovery(ActivityController<BluetoothSwitchMain> main) {
		// Only peeks, so the request stays queued for back() to take later; the main screen is
		// then paused and stopped, as a covered screen would be.
		IntentForResult asked = shadowOf(main.get()).peekNextStartedActivityForResult();
		assertEquals(BluetoothSwitchDiscovery.class.getName(), asked.intent.getComponent().getClassName());
		main.pause().stop();
		return Robolectric.buildActivity(BluetoothSwitchDiscovery.class, asked.intent).setup();
	}

	/** Hands the discovery screen's result back to the main screen, which comes to the front again. */
	static void back(ActivityController<BluetoothSwitchMain> main, ActivityController<BluetoothSwitchDiscovery> discovery) {
		// Takes the request off the queue. The result code and intent come from the finished
		// discovery screen and are delivered after restart and before resume, the order Android
		// uses for onActivityResult.
		IntentForResult asked = shadowOf(main.get()).getNextStartedActivityForResult();
		Activity found = discovery.get();
		discovery.pause().stop().destroy();
		main.restart();
		shadowOf(main.get()).receiveResult(asked.intent, shadowOf(found).getResultCode(), shadowOf(found).getResultIntent());
		main.resume();
		idle();
	}

	/** Waits for the connect thread's report and lets the main looper deliver it. */
	static void awaitConnect(Activity main) throws InterruptedException {
		// Polls every 10 ms for at most 500 rounds, about five seconds, while the status still
		// reads "connecting". It returns quietly on timeout and returns at once if the status
		// never showed "connecting", so callers must check the outcome themselves.
		for (int i = 0; i < 500 && text(main, R.id.txtWelcome).equals(string(R.string.msgConnecting)); i++) {
			Thread.sleep(10);
			idle();
		}
	}

	private Phone() {
	}
}
