/*
 * Runs a Bluetooth scan and lists nearby devices whose names match fixed patterns, so the user can
 * pick one. The caller gets back its display text, saved nickname, address and port count as
 * result extras. Paired addresses and saved nicknames are loaded before discovery starts because
 * the broadcast receiver reads them for each device it finds. The receiver and the click listener
 * share parallel 20-slot arrays indexed by list row. The receiver is registered in onCreate,
 * dropped in onStop and registered again in onRestart.
 */
package net.jaldanix.BTSwitch;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Set;

public class BluetoothSwitchDiscovery extends Activity {
	
	private static final String TAG = "BTSwitchDiscovery";
	private static final boolean D = true;
	private BluetoothAdapter mBTAdapter = null;
	private Intent resultIntent = new Intent();
	/**
	 * These four arrays run in parallel by list row; m_listDisplayName backs the list adapter, so
	 * the list always has 20 rows, and an empty address marks a row not yet filled.
	 */
	private CharSequence[] m_listDisplayName = new CharSequence[20];
	private String[] m_strFound_Address = new String[20];
	private String[] m_strPaired = new String[20];
	private int[] m_nFound_Ports = new int[20];
	/**
	 * Next free row and number of devices listed so far; the receiver is the only code that
	 * advances it.
	 */
	private int m_nFound = 0;
	private Button m_butBack1, m_butBack2;
	private ArrayAdapter<CharSequence> m_aaFoundDevice;
	/**
	 * Preference file name and key prefixes; stored keys carry a suffix 1 to 10, for example
	 * "Address3" and "Nickname3".
	 */
	public String SETTING_PREF = "BTSwitch_Pref";
	public String SHARED_MSG_ADDRESS = "Address";
	public String SHARED_MSG_NICKNAME = "Nickname";
	/**
	 * Slots 0 to 9 hold the entries stored under suffixes 1 to 10.
	 */
	private String[] m_strNickname = new String[10];
	private String[] m_strAddress = new String[10];
	private SharedPreferences m_pref_settings;
	
	/** Called when the activity is first created. */
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		Log.i(TAG,"onCreate");
		
		setContentView(R.layout.discovery);		
		
		m_butBack1 = (Button) findViewById(R.id.butBack1);
		m_butBack1.setOnClickListener(btnListener);

		m_butBack2 = (Button) findViewById(R.id.butBack2);
		m_butBack2.setOnClickListener(btnListener);

		TextView txtStatus1 = (TextView) findViewById(R.id.txtStatus);
		txtStatus1.setText(R.string.msgSearching);
		
		mBTAdapter = BluetoothAdapter.getDefaultAdapter();
	    if (mBTAdapter != null) {
	    	int nCount =0;
	    	// Blanking the slots lets the receiver call equals on every entry without meeting
	    	// null.
	    	for (int i=0; i<20; ++i) {
	    		m_strPaired[i]="";
	    		m_nFound_Ports[i]=0;
	    	}
	    	Set<BluetoothDevice> pairedDevices = mBTAdapter.getBondedDevices();
	    	if (pairedDevices.size() > 0) {
	    		for (BluetoothDevice device : pairedDevices) {
	    			if (D) Log.i(TAG, "Known paired: "+device.getName());
	    			// Only the first 20 fit; further ones are not marked " - paired".
	    			if (nCount < 20) {
	    				m_strPaired[nCount]=device.getAddress();
	    				++nCount;
	    			}
	    		}
	    	}
	    	
	    	// A missing key reads as "", so an unsaved slot never matches a real address; for
	    	// example i=3 loads "Address3" into m_strAddress[2].
	    	m_pref_settings = getSharedPreferences(SETTING_PREF, MODE_PRIVATE);
			for (int i = 1; i <= 10; ++i) {
				m_strAddress[i-1] = m_pref_settings.getString(SHARED_MSG_ADDRESS + i, "");
				m_strNickname[i-1] = m_pref_settings.getString(SHARED_MSG_NICKNAME + i, "");
			}

	    	// Started only after the paired and nickname tables are filled, since results arrive
	    	// through mReceiver, which reads them.
	    	mBTAdapter.startDiscovery();	    	
	    	IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
	    	registerReceiver(mReceiver, filter);
			ListView lv1 = (ListView)findViewById(R.id.ListView01);
			// All 20 rows start blank, so the list shows empty rows until devices arrive and
			// clicks on them do nothing.
			for (int i=0; i<20;i++) {
				m_listDisplayName[i]="";
				m_strFound_Address[i]="";
			}
			m_aaFoundDevice = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_list_item_1, m_listDisplayName);
			lv1.setAdapter(m_aaFoundDevice);
			lv1.setOnTouchListener(new View.OnTouchListener() {
		         
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Consume everything except "up", so item clicks still fire
                    boolean status = true;
                    switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        Log.i("onTouch", "Down (" + event.getX() + "," + event.getY()
                                + ")");
                        break;
                    case MotionEvent.ACTION_UP:
                        Log.i("onTouch", "Up (" + event.getX() + "," + event.getY()
                                + ")");
                        status = false;
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        Log.i("onTouch", "Cancel");
                        break;
                    case MotionEvent.ACTION_OUTSIDE:
                        Log.i("onTouch", "Outside");
                        break;
                    // Any other action, such as a move, is also passed on to the list.
                    default:
                        status = false;
                        break;
                    }
                    return status;
                }
            });
			lv1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
					Log.i ("Discover-click","position=" + position);
				    // A blank address means the row has no device yet.
				    if (!m_strFound_Address[position].equals("")) {
				    	// The scan is stopped before the result is handed back.
				    	mBTAdapter.cancelDiscovery();
						Intent in = new Intent();
						CharSequence p1 = m_listDisplayName[position];
						CharSequence p2 = "";
						// p2 stays "" when the address has no saved nickname.
						for (int i=0; i<10; ++i) {
							if (m_strFound_Address[position].equals(m_strAddress[i])) {
								p2 = m_strNickname[i];
								break;
							}
						}
						CharSequence p3 = m_strFound_Address[position];
						Log.i("BTSwitchDiscovery","Selected: " + m_listDisplayName[position] + ", " + m_strFound_Address[position]);
						in.putExtra("BTSWITCH-p1",p1);
						in.putExtra("BTSWITCH-p2",p2);
						in.putExtra("BTSWITCH-p3",p3);
						// Port count derived from the device name in the receiver, for example 8
						// for a name containing "BTSwitch8".
						in.putExtra("BTSWITCH-p4",m_nFound_Ports[position]);
						setResult(RESULT_OK, in);
						finish();
				    }
				    else {
				    	Log.i ("Discover-click","no action");
						m_aaFoundDevice.notifyDataSetChanged();
				    }
		        }
			});
	    }
	    else {
	    	// Without an adapter the activity still returns RESULT_OK, but only p1 is set,
	    	// carrying the not-found message.
	    	CharSequence p1 = getString(R.string.msgNotFound);
			resultIntent.putExtra("BTSWITCH-p1", p1);
			setResult(RESULT_OK, resultIntent);
			finish();
	    }

	}

	private View.OnClickListener btnListener = new View.OnClickListener () {
		@Override
		public void onClick(View v) {
			// Both buttons finish without setResult, so the caller receives RESULT_CANCELED.
			if ((v==m_butBack1)||(v==m_butBack2)) {
				finish();
			}
		}
	};
	
	@Override
	protected void onStop() {
		super.onStop();
		// The receiver was registered only when an adapter existed, so the same check guards
		// unregistering.
		if (mBTAdapter != null)
			unregisterReceiver(mReceiver);
		Log.i("Discovery","onStop");
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// onStop unregistered the receiver, so a return to the screen registers it again.
		if (mBTAdapter != null)
			registerReceiver(mReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
	}

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// Devices that report no name are ignored.
				if (device.getName()!=null) {
					Log.i(TAG, "Found: "+device.getName()+" ("+device.getAddress()+") - skipped."+
							device.getBluetoothClass().getMajorDeviceClass()+","+device.getBluetoothClass().getDeviceClass());
					// lastIndexOf(...) >= 0 is a contains test; only names containing "BTSwitch"
					// or "BTSwtich", or equal to "ISSC_SPP" or "BTSPP", are listed.
					if ((device.getName().lastIndexOf("BTSwitch")>=0)||
						(device.getName().equals("ISSC_SPP"))||
						(device.getName().equals("BTSPP"))||
						(device.getName().lastIndexOf("BTSwtich")>=0)) {
						boolean bPaired=false;
				        // Checks against the up to 20 bonded addresses collected in onCreate.
				        for (int i=0; i<20;++i) {
				        	if (m_strPaired[i].equals(device.getAddress())) {
				        		bPaired=true;
				        		break;
				        	}
				        }
						boolean bNotfound = true;
				        // Skips a device whose address is already in the list, so a repeated
				        // report adds no second row.
				        for (int i=0; i<20;++i) {
				        	if ((!m_strFound_Address[i].equals(""))&&(m_strFound_Address[i].equals(device.getAddress()))) {
				        		bNotfound = false;
				        		break;
				        	}
				        }
				        if (bNotfound) {
							Log.i(TAG, "Found: "+device.getName()+" ("+device.getAddress()+")");
							m_strFound_Address[m_nFound] = device.getAddress();
							// Port count by name: "BTSwitch8" or "BTSwtich8" gives 8, "BTSwitch4"
							// gives 4, "BTSwitch2", "ISSC_SPP" or "BTSPP" gives 2, and any other
							// matching name, such as plain "BTSwitch", gives 1.
							if ((device.getName().lastIndexOf("BTSwitch8")>=0)
							||(device.getName().lastIndexOf("BTSwtich8")>=0))
								m_nFound_Ports[m_nFound] = 8;
							else if (device.getName().lastIndexOf("BTSwitch4")>=0)
								m_nFound_Ports[m_nFound] = 4;
							else if ((device.getName().lastIndexOf("BTSwitch2")>=0)
							||(device.getName().equals("ISSC_SPP"))
							||(device.getName().equals("BTSPP")))
								m_nFound_Ports[m_nFound] = 2;
							else
								m_nFound_Ports[m_nFound] = 1;
							if (bPaired)
								m_listDisplayName[m_nFound] = device.getName()+" ("+device.getAddress()+") - paired";
							else
								m_listDisplayName[m_nFound] = device.getName()+" ("+device.getAddress()+")";

							// A saved nickname replaces the name and address in the row but keeps
							// the paired suffix, giving for example "Kitchen - paired".
							for (int i=0; i<10; ++i) {
								if (m_strAddress[i].equals(device.getAddress())) {
									if (bPaired)
										m_listDisplayName[m_nFound] = m_strNickname[i]+" - paired";
									else
										m_listDisplayName[m_nFound] = m_strNickname[i];
									break;
								}
							}
							
							++m_nFound;
							// The adapter reads m_listDisplayName directly, so notifying it is
							// enough to redraw the new row.
							m_aaFoundDevice.notifyDataSetChanged();
							TextView txtStatus1 = (TextView) findViewById(R.id.txtStatus);
							// Once at least one device is listed, the status text switches from
							// searching to found.
							if (m_nFound>0)
								txtStatus1.setText(R.string.msgFound);
				        }
					}
				}
			}
		}
	};
	
}
