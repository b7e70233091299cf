/*
 * Drives the discovery screen under Robolectric and checks what it lists and what it hands back.
 * Each test turns the shadow radio on, launches the main screen, and gets the discovery activity
 * that the main screen asked for. It then fires "device found" broadcasts through Phone.found and
 * taps rows. The assertions cover the status line, the row texts, whether the screen finishes, and
 * the result code and extras it returns.
 */
package net.jaldanix.BTSwitch;

import static net.jaldanix.BTSwitch.Phone.ADDRESS;
import static net.jaldanix.BTSwitch.Phone.bluetoothOn;
import static net.jaldanix.BTSwitch.Phone.box;
import static net.jaldanix.BTSwitch.Phone.click;
import static net.jaldanix.BTSwitch.Phone.clickDialog;
import static net.jaldanix.BTSwitch.Phone.dialog;
import static net.jaldanix.BTSwitch.Phone.find;
import static net.jaldanix.BTSwitch.Phone.found;
import static net.jaldanix.BTSwitch.Phone.launch;
import static net.jaldanix.BTSwitch.Phone.list;
import static net.jaldanix.BTSwitch.Phone.openDiscovery;
import static net.jaldanix.BTSwitch.Phone.string;
import static net.jaldanix.BTSwitch.Phone.tap;
import static net.jaldanix.BTSwitch.Phone.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class BluetoothSwitchDiscoveryTest {

	/** Starts the app with nothing selected and answers OK to its Find dialog. */
	private static Activity discovery() {
		// Nothing is saved in the preferences at this point, so the main screen opens with its
		// Find prompt; the title assertion proves that the latest dialog is that prompt before OK
		// is pressed.
		bluetoothOn();
		ActivityController<BluetoothSwitchMain> main = launch(null);
		assertEquals(string(R.string.lblFindTitle), shadowOf(dialog()).getTitle());
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		// openDiscovery reads the start request that the OK press queued, so it must come after
		// clickDialog; called first, it would find no request.
		return openDiscovery(main).get();
	}

	@Test
	public void findListsEachSwitchBoxOnceAndReturnsTheTappedOne() {
		// The box is made bonded before the scan starts, and its row is then expected to carry the
		// " - paired" suffix.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(
				Collections.singleton(box("BTSwitch8-Hall", ADDRESS)));
		Activity discovery = discovery();
		assertEquals(string(R.string.msgSearching), text(discovery, R.id.txtStatus));
		assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());

		found(box("BTSwitch8-Hall", ADDRESS));
		// The same address is reported a second time; it must not add a second row, so row 1 is
		// still the blank entry that ends the list.
		found(box("BTSwitch8-Hall", ADDRESS));
		assertEquals("BTSwitch8-Hall (" + ADDRESS + ") - paired", list(discovery).getItem(0).toString());
		assertEquals("", list(discovery).getItem(1).toString());
		assertEquals(string(R.string.msgFound), text(discovery, R.id.txtStatus));

		// tap returns the result intent the screen set; extra p1 is the row text, p3 the address,
		// and p4 the port count taken from "BTSwitch8".
		Intent result = tap(discovery, 0);
		assertTrue(discovery.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(discovery).getResultCode());
		assertEquals("BTSwitch8-Hall (" + ADDRESS + ") - paired", result.getCharSequenceExtra("BTSWITCH-p1").toString());
		assertEquals("", result.getCharSequenceExtra("BTSWITCH-p2").toString());
		assertEquals(ADDRESS, result.getCharSequenceExtra("BTSWITCH-p3").toString());
		assertEquals(8, result.getIntExtra("BTSWITCH-p4", 0));
	}

	@Test
	public void onlySwitchBoxNamesAreListed() {
		Activity discovery = discovery();
		// Only indexes 1, 3, 4 and 5 pass the filter, so "Phone", "XISSC_SPP" and "BTSPP2" are
		// dropped; the misspelt "BTSwtich" is still accepted. Addresses end in the index, so :01
		// is "BTSwitch4 Hall".
		String[] names = {"Phone", "BTSwitch4 Hall", "XISSC_SPP", "ISSC_SPP", "BTSPP", "Garage BTSwtich", "BTSPP2"};
		for (int i = 0; i < names.length; i++)
			found(box(names[i], "AA:00:00:00:00:0" + i));

		assertEquals("BTSwitch4 Hall (AA:00:00:00:00:01)", list(discovery).getItem(0).toString());
		assertEquals("ISSC_SPP (AA:00:00:00:00:03)", list(discovery).getItem(1).toString());
		assertEquals("BTSPP (AA:00:00:00:00:04)", list(discovery).getItem(2).toString());
		assertEquals("Garage BTSwtich (AA:00:00:00:00:05)", list(discovery).getItem(3).toString());
		assertEquals("", list(discovery).getItem(4).toString());
	}

	@Test
	public void thePortCountComesFromTheName() {
		// A misspelt "BTSwtich8" still gives 8, "ISSC_SPP" gives 2, and a bare "BTSwitch" gives 1.
		String[] names = {"BTSwtich8", "BTSwitch4", "BTSwitch2", "ISSC_SPP", "BTSwitch"};
		int[] ports = {8, 4, 2, 2, 1};
		for (int i = 0; i < names.length; i++) {
			// A new screen is opened for each name, because a tap finishes the one before.
			Activity discovery = discovery();
			found(box(names[i], ADDRESS));
			assertEquals(names[i], ports[i], tap(discovery, 0).getIntExtra("BTSWITCH-p4", 0));
		}
	}

	@Test
	public void aScreenLeftAndReturnedToKeepsListing() {
		bluetoothOn();
		ActivityController<BluetoothSwitchDiscovery> discovery = find(launch(null));
		// Runs the screen through a leave-and-return cycle before any device is reported; the row
		// that follows shows that found broadcasts still reach the list afterwards.
		discovery.pause().stop().restart().start().resume();
		found(box("BTSwitch", ADDRESS));
		assertEquals("BTSwitch (" + ADDRESS + ")", list(discovery.get()).getItem(0).toString());
		discovery.pause().stop();
	}

	@Test
	public void blankRowsAndBackButtonsReturnNothing() {
		Activity discovery = discovery();
		found(box("BTSwitch", ADDRESS));
		// Row 1 is the blank entry after the only box; tapping it must leave the screen open.
		tap(discovery, 1);
		assertFalse(discovery.isFinishing());

		click(discovery, R.id.butBack1);
		assertTrue(discovery.isFinishing());
		// butBack1 finishes without setting any result intent, while butBack2 finishes with
		// RESULT_CANCELED.
		assertNull(shadowOf(discovery).getResultIntent());

		Activity again = discovery();
		click(again, R.id.butBack2);
		assertTrue(again.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(again).getResultCode());
	}
}
