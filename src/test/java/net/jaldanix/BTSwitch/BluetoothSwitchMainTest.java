/*
 * Checks the main screen end to end through the Phone helpers. A test first seeds the saved
 * selection with selected() or writes straight to the preferences, then sets the shadow adapter's
 * state. It launches the app as the launcher would and clicks buttons and dialog buttons.
 * Assertions read the status text, the visible switch rows, which buttons are enabled, the stored
 * preferences, and the analytics log lines that the stubs write. Connects finish on another
 * thread, so any test that connects calls awaitConnect before checking. The commands that switch
 * buttons send are read back from the shadow socket's output sink.
 */
package net.jaldanix.BTSwitch;

import static net.jaldanix.BTSwitch.Phone.ADDRESS;
import static net.jaldanix.BTSwitch.Phone.awaitConnect;
import static net.jaldanix.BTSwitch.Phone.back;
import static net.jaldanix.BTSwitch.Phone.bluetoothOn;
import static net.jaldanix.BTSwitch.Phone.box;
import static net.jaldanix.BTSwitch.Phone.click;
import static net.jaldanix.BTSwitch.Phone.clickDialog;
import static net.jaldanix.BTSwitch.Phone.dialog;
import static net.jaldanix.BTSwitch.Phone.enabled;
import static net.jaldanix.BTSwitch.Phone.find;
import static net.jaldanix.BTSwitch.Phone.found;
import static net.jaldanix.BTSwitch.Phone.launch;
import static net.jaldanix.BTSwitch.Phone.list;
import static net.jaldanix.BTSwitch.Phone.prefs;
import static net.jaldanix.BTSwitch.Phone.selected;
import static net.jaldanix.BTSwitch.Phone.shown;
import static net.jaldanix.BTSwitch.Phone.string;
import static net.jaldanix.BTSwitch.Phone.tap;
import static net.jaldanix.BTSwitch.Phone.text;
import static net.jaldanix.BTSwitch.Phone.turnedOn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class BluetoothSwitchMainTest {

	/**
	 * Ordered by port number: ROWS[n] is the frame for switch n + 1.
	 */
	private static final int[] ROWS = {R.id.frameSwitch1, R.id.frameSwitch2, R.id.frameSwitch3, R.id.frameSwitch4,
			R.id.frameSwitch5, R.id.frameSwitch6, R.id.frameSwitch7, R.id.frameSwitch8};

	/**
	 * Counts the visible rows from the first one onward, then asserts that every row after the
	 * first hidden one is hidden too. A gap therefore fails the test instead of being miscounted;
	 * rows 1 to 4 visible and 5 to 8 hidden gives 4.
	 */
	private static int rowsShown(Activity main) {
		int n = 0;
		while (n < 8 && shown(main, ROWS[n]))
			n++;
		for (int i = n; i < 8; i++)
			assertFalse(shown(main, ROWS[i]));
		return n;
	}

	/**
	 * Joins every message logged under the tag, one per line, so a single contains() can search
	 * all of them; the analytics stubs log under "EasyTracker" and "Tracker".
	 */
	private static String logged(String tag) {
		StringBuilder all = new StringBuilder();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
			all.append(item.msg).append('\n');
		return all.toString();
	}

	/**
	 * Reads as many bytes as are available now, so each call returns what the app wrote since the
	 * previous read, decoded with the platform's default charset.
	 */
	private static String read(InputStream sent) throws IOException {
		byte[] command = new byte[sent.available()];
		sent.read(command);
		return new String(command);
	}

	/**
	 * Saves an 8-port box with auto-connect on, so launching alone starts the connect; no Connect
	 * click is needed.
	 */
	private static Activity connected() throws InterruptedException {
		selected("BTSwitch8 (" + ADDRESS + ")", "", 8, true);
		bluetoothOn();
		Activity main = launch(null).get();
		awaitConnect(main);
		assertEquals(string(R.string.msgConnected), text(main, R.id.txtWelcome));
		return main;
	}

	private static void name(Activity main, String name) {
		click(main, R.id.cmdName);
		assertEquals(string(R.string.lblNameTitle), shadowOf(dialog()).getTitle());
		((EditText) shadowOf(dialog()).getView()).setText(name);
		clickDialog(AlertDialog.BUTTON_POSITIVE);
	}

	@Test
	public void startRestoresTheSelectedBoxAndStartsAnalytics() {
		// Auto-connect is off, so the status stays "not connected"; 4 ports gives four rows and no
		// single big switch.
		selected("BTSwitch4 (" + ADDRESS + ")", "Hall", 4, false);
		bluetoothOn();
		Activity main = launch(Uri.parse("btswitch://open/spring?utm_source=mail")).get();

		assertEquals("Hall", text(main, R.id.txtSwitchName));
		assertFalse(((CheckBox) main.findViewById(R.id.chkAutoConnect)).isChecked());
		assertFalse(shown(main, R.id.frameSwitch1big));
		assertEquals(4, rowsShown(main));
		assertEquals(string(R.string.msgNotconnected), text(main, R.id.txtWelcome));
		assertTrue(enabled(main, R.id.cmdConnect));
		assertTrue(logged("EasyTracker").contains("activityStart"));
		// With utm_source present, the campaign logged is the URI's path, "/spring", and not the
		// query value.
		assertTrue(logged("Tracker").contains("setCampaign /spring"));
	}

	@Test
	public void launchUriWithoutUtmSourcePassesTheReferrer() {
		// Without utm_source, only the referrer parameter's value is passed on, and no campaign is
		// set.
		launch(Uri.parse("btswitch://open/spring?referrer=friend"));

		assertTrue(logged("Tracker").contains("setReferrer friend"));
		assertFalse(logged("Tracker").contains("setCampaign"));
	}

	@Test
	public void rowsFollowThePortCountAndTheNameShowsWithoutNickname() {
		bluetoothOn();
		// With nothing saved, the name field shows the NotSelected text.
		assertEquals(string(R.string.NotSelected), text(launch(null).get(), R.id.txtSwitchName));

		// An empty nickname makes the stored standard name show; a 1-port box uses the big single
		// switch and hides the row list.
		selected("BTSwitch (" + ADDRESS + ")", "", 1, false);
		Activity one = launch(null).get();
		assertEquals("BTSwitch (" + ADDRESS + ")", text(one, R.id.txtSwitchName));
		assertTrue(shown(one, R.id.frameSwitch1big));
		assertFalse(shown(one, R.id.scollLayout1));

		selected("BTSwitch8 (" + ADDRESS + ")", "", 8, false);
		Activity eight = launch(null).get();
		assertFalse(shown(eight, R.id.frameSwitch1big));
		assertEquals(8, rowsShown(eight));

		// A box named BTSPP saved with 3 ports is expected to show two rows, not three.
		selected("BTSPP (" + ADDRESS + ")", "", 3, false);
		Activity other = launch(null).get();
		assertTrue(shown(other, R.id.scollLayout1));
		assertEquals(2, rowsShown(other));
	}

	@Test
	public void noBluetoothSaysSoAndDisablesTheButtons() {
		// The shadow reports no Bluetooth support, so the main screen shows the message both in
		// the status and in a dialog.
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		Activity main = launch(null).get();

		assertEquals(string(R.string.msgNoBT), text(main, R.id.txtWelcome));
		assertEquals(string(R.string.msgBT), shadowOf(dialog()).getTitle());
		assertEquals(string(R.string.msgNoBT), shadowOf(dialog()).getMessage());
		assertFalse(enabled(main, R.id.cmdConnect) || enabled(main, R.id.cmdFind) || enabled(main, R.id.cmdName));
	}

	@Test
	public void bluetoothOffYesTurnsItOnAndAutoConnects() throws InterruptedException {
		// bluetoothOn is not called, so the radio is off and the launch asks to turn it on; Find
		// stays disabled until it is on.
		selected("BTSwitch8 (" + ADDRESS + ")", "", 8, true);
		Activity main = launch(null).get();
		assertEquals(string(R.string.msgBTisOff2), shadowOf(dialog()).getMessage());
		assertFalse(enabled(main, R.id.cmdFind));

		clickDialog(AlertDialog.BUTTON_POSITIVE);
		// The radio takes a while to come on: no connect before it says so.
		assertEquals(string(R.string.msgNotconnected), text(main, R.id.txtWelcome));
		// Only the STATE_ON broadcast lets the saved auto-connect go ahead; enabling the adapter
		// is not enough on its own.
		turnedOn();
		awaitConnect(main);

		assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
		assertEquals(string(R.string.msgConnected), text(main, R.id.txtWelcome));
		assertTrue(enabled(main, R.id.cmdFind));
	}

	@Test
	public void bluetoothOffNoDisablesTheButtons() {
		selected("BTSwitch8 (" + ADDRESS + ")", "", 8, true);
		Activity main = launch(null).get();

		// Answering No leaves the radio off and disables Connect, Find and Name together.
		clickDialog(AlertDialog.BUTTON_NEGATIVE);

		assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
		assertEquals(string(R.string.msgBTisOff1), text(main, R.id.txtWelcome));
		assertFalse(enabled(main, R.id.cmdConnect) || enabled(main, R.id.cmdFind) || enabled(main, R.id.cmdName));
	}

	@Test
	public void selectionShowsTheChosenBox() {
		// Auto-connect is off, so coming back from discovery does not start a connect, and the
		// switches are expected to stay disabled.
		prefs().edit().putBoolean("isAutoConnect", false).commit();
		bluetoothOn();
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(
				Collections.singleton(box("BTSwitch8-Hall", ADDRESS)));
		ActivityController<BluetoothSwitchMain> main = launch(null);
		ActivityController<BluetoothSwitchDiscovery> discovery = find(main);
		found(box("BTSwitch8-Hall", ADDRESS));
		tap(discovery.get(), 0);
		back(main, discovery);

		Activity screen = main.get();
		// The shown name drops the " - paired" suffix that the discovery row carried, and 8 rows
		// follow from "BTSwitch8" in the name.
		assertEquals("BTSwitch8-Hall (" + ADDRESS + ")", text(screen, R.id.txtSwitchName));
		assertEquals(8, rowsShown(screen));
		assertTrue(enabled(screen, R.id.cmdConnect));
		assertFalse(enabled(screen, R.id.cmdSwitch1_on) || enabled(screen, R.id.cmdSwitch8_off));
	}

	@Test
	public void cancelledFindClearsTheSelection() {
		selected("BTSwitch8 (" + ADDRESS + ")", "", 8, false);
		bluetoothOn();
		ActivityController<BluetoothSwitchMain> main = launch(null);
		ActivityController<BluetoothSwitchDiscovery> discovery = find(main);
		// Leaving discovery with its back button clears the earlier selection, so Connect is
		// disabled.
		click(discovery.get(), R.id.butBack1);
		back(main, discovery);

		assertEquals(string(R.string.NotSelected), text(main.get(), R.id.txtSwitchName));
		assertFalse(enabled(main.get(), R.id.cmdConnect));
	}

	@Test
	public void connectEnablesTheSwitchesAndRefreshesTheRegistry() throws InterruptedException {
		selected("BTSwitch2 (" + ADDRESS + ")", "Hall", 2, false);
		// Registry slot 1 already holds this address with an old date; a successful connect must
		// rewrite its LastUpdate1.
		prefs().edit().putString("Nickname1", "Hall").putString("Address1", ADDRESS)
				.putString("LastUpdate1", "2013-01-05 10:00:00").commit();
		bluetoothOn();
		Activity main = launch(null).get();

		click(main, R.id.cmdConnect);
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		awaitConnect(main);

		assertEquals(string(R.string.msgConnected), text(main, R.id.txtWelcome));
		// The big switch and switch 8 are both enabled after the connect, even though only 2 ports
		// are saved.
		assertTrue(enabled(main, R.id.cmdSwitch1big_on) && enabled(main, R.id.cmdSwitch8_off));
		assertTrue(enabled(main, R.id.cmdName));
		assertFalse(enabled(main, R.id.cmdConnect));
		assertNotEquals("2013-01-05 10:00:00", prefs().getString("LastUpdate1", ""));
	}

	@Test
	public void connectErrorsSayWhatWentWrong() throws Exception {
		bluetoothOn();
		Activity nothing = launch(null).get();
		// No idle() runs here: with nothing selected, the status changes at once, inside the
		// click.
		nothing.findViewById(R.id.cmdConnect).performClick();
		assertEquals(string(R.string.msgNothingToConnect), text(nothing, R.id.txtWelcome));

		BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS)
				.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
		// The test expects the connect exception set on this shadow socket for ADDRESS to be what
		// the app's own connect meets. The failure then leaves Connect and Find enabled and Name
		// disabled.
		shadowOf(socket).setConnectException(new IOException("refused"));
		socket.close();
		selected("BTSwitch8 (" + ADDRESS + ")", "", 8, true);
		Activity main = launch(null).get();
		awaitConnect(main);

		assertEquals(string(R.string.msgCanNoConnect), text(main, R.id.txtWelcome));
		assertEquals(string(R.string.msgCanNoConnect), shadowOf(dialog()).getMessage());
		assertTrue(enabled(main, R.id.cmdConnect) && enabled(main, R.id.cmdFind));
		assertFalse(enabled(main, R.id.cmdName));
	}

	@Test
	public void eachSwitchButtonSendsItsCommand() throws Exception {
		Activity main = connected();
		BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS)
				.createRfcommSocketToServiceRecord(null);
		InputStream sent = shadowOf(socket).getOutputStreamSink();
		String pkg = main.getPackageName();

		for (int n = 1; n <= 8; n++) {
			for (String state : new String[] {"on", "off"}) {
				// The button id is built from the loop values; for example n = 3 and "off" gives
				// cmdSwitch3_off, which must send "SW3=0x00\r" and show the Switch3Off string.
				click(main, main.getResources().getIdentifier("cmdSwitch" + n + "_" + state, "id", pkg));
				assertEquals("SW" + n + (state.equals("on") ? "=0xFF\r" : "=0x00\r"), read(sent));
				int said = main.getResources().getIdentifier("Switch" + n + (state.equals("on") ? "On" : "Off"), "string", pkg);
				assertEquals(string(said), text(main, R.id.txtWelcome));
			}
		}
		// The big button sends the same command as switch 1.
		click(main, R.id.cmdSwitch1big_on);
		assertEquals("SW1=0xFF\r", read(sent));

		// The box drops the link: the press says that nothing was sent.
		sent.close();
		// With the sink closed, the write fails and the status falls back to "not connected".
		click(main, R.id.cmdSwitch2_on);
		assertEquals(string(R.string.msgNotconnected), text(main, R.id.txtWelcome));
	}

	@Test
	public void nameStoresTheNicknameThatDiscoveryThenShows() {
		selected("BTSwitch8 (" + ADDRESS + ")", "", 8, false);
		bluetoothOn();
		ActivityController<BluetoothSwitchMain> main = launch(null);

		// With an empty registry the nickname lands in slot 1 with this address. Discovery then
		// lists the nickname alone in place of the name and address row.
		name(main.get(), "Hall");

		assertEquals("Hall", text(main.get(), R.id.txtSwitchName));
		assertEquals("Hall", prefs().getString("Nickname1", ""));
		assertEquals(ADDRESS, prefs().getString("Address1", ""));
		ActivityController<BluetoothSwitchDiscovery> discovery = find(main);
		found(box("BTSwitch8", ADDRESS));
		assertEquals("Hall", list(discovery.get()).getItem(0).toString());
	}

	@Test
	public void nameTakesTheBoxOwnSlotElseTheFirstEmptyElseTheOldest() {
		selected("BTSwitch8 (" + ADDRESS + ")", "", 8, false);
		bluetoothOn();
		// Fills all ten slots with other addresses (:00 to :09). The date day is i % 9 + 1, so
		// slot 1 gets day 2, slot 8 day 9, slot 9 day 1 and slot 10 day 2. With no slot free and
		// none matching, "Oldest" goes to slot 9.
		for (int i = 1; i <= 10; i++)
			prefs().edit().putString("Nickname" + i, "Box" + i).putString("Address" + i, "AA:00:00:00:00:0" + (i - 1))
					.putString("LastUpdate" + i, "2013-01-0" + (i % 9 + 1) + " 10:00:00").commit();
		// Slot 9 has the oldest date (2013-01-01).
		name(launch(null).get(), "Oldest");
		assertEquals("Oldest", prefs().getString("Nickname9", ""));
		assertEquals(ADDRESS, prefs().getString("Address9", ""));

		// Slot 9 now holds ADDRESS, so the box's own slot is reused even though its date is now
		// the newest.
		name(launch(null).get(), "Own");
		assertEquals("Own", prefs().getString("Nickname9", ""));

		// Slot 4 keeps its address but loses its nickname, while slot 9 is emptied fully. Slot 4
		// is chosen, so an empty nickname alone makes a slot free, and the lowest such slot wins.
		prefs().edit().putString("Nickname9", "").putString("Address9", "").putString("Nickname4", "").commit();
		name(launch(null).get(), "Empty");
		assertEquals("Empty", prefs().getString("Nickname4", ""));
	}

	@Test
	public void emptyNameForgetsTheBox() {
		selected("BTSwitch8 (" + ADDRESS + ")", "Hall", 8, false);
		prefs().edit().putString("Nickname3", "Hall").putString("Address3", ADDRESS)
				.putString("LastUpdate3", "2013-01-05 10:00:00").commit();
		bluetoothOn();
		Activity main = launch(null).get();

		// An empty name clears both the address and the nickname of the box's slot, slot 3.
		name(main, "");

		assertEquals("BTSwitch (" + ADDRESS + ")", text(main, R.id.txtSwitchName));
		assertEquals("", prefs().getString("Address3", "?"));
		assertEquals("", prefs().getString("Nickname3", "?"));
	}

	@Test
	public void selectionIsSavedAndAutoConnectsAtTheNextStart() throws InterruptedException {
		prefs().edit().putBoolean("isAutoConnect", false).commit();
		bluetoothOn();
		ActivityController<BluetoothSwitchMain> first = launch(null);
		ActivityController<BluetoothSwitchDiscovery> discovery = find(first);
		found(box("BTSwitch4", ADDRESS));
		tap(discovery.get(), 0);
		back(first, discovery);
		// Ticks auto-connect; destroying the screen afterwards lets it save the selection and the
		// tick to the preferences that the next launch reads.
		click(first.get(), R.id.chkAutoConnect);
		first.pause().stop().destroy();

		Activity next = launch(null).get();
		assertEquals("BTSwitch4 (" + ADDRESS + ")", text(next, R.id.txtSwitchName));
		assertEquals(4, rowsShown(next));
		awaitConnect(next);
		assertEquals(string(R.string.msgConnected), text(next, R.id.txtWelcome));
	}

	@Test
	public void aboutShowsTheVersion() {
		bluetoothOn();
		Activity main = launch(null).get();

		// The first options menu item is About, whose message gives version 1.0.
		main.onOptionsItemSelected(shadowOf(main).getOptionsMenu().getItem(0));

		assertEquals(string(R.string.app_name), shadowOf(dialog()).getTitle());
		assertEquals(string(R.string.lblVersion) + " 1.0\n\n" + string(R.string.lblCopyright),
				shadowOf(dialog()).getMessage());
	}
}
