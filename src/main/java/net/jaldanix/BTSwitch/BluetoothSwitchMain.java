/*
 * Lets the user pick a Bluetooth device, connect to it over an RFCOMM socket and switch up to
 * eight outputs on or off by writing short text commands to it. onCreate builds the click
 * listeners, loads the saved selection and a ten-slot nickname table from SharedPreferences, lays
 * out one, two, four or eight switch rows, and checks the Bluetooth adapter. Choosing a device
 * goes through a discovery activity whose result arrives in onActivityResult. Connecting runs on a
 * worker thread that reports to myhandler with codes 1, 2 or 3, and only code 3 enables the switch
 * buttons. onResume can auto-connect, and onStop closes the socket and saves the selection.
 */
package net.jaldanix.BTSwitch;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;

import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

public class BluetoothSwitchMain extends Activity {


	/**
	 * When this is false, every log call guarded by if (D) is skipped; unguarded Log calls still
	 * run.
	 */
	private static final boolean D = true;
	private static final String TAG = "BTSwitch";

	// UUID of the serial port service
	private static final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	/**
	 * Request code for the discovery activity; onActivityResult handles only results that carry
	 * this code.
	 */
	private static final int INTENT_ID_1 = 0;

	/**
	 * Menu item ids; onOptionsItemSelected compares getItemId() against MENU_ABOUT, so a new item
	 * needs an id distinct from these.
	 */
	private int MENU_SETTINGS = 0;
	private int MENU_ABOUT = 1;


	/**
	 * Formats and parses the last-update timestamps of the nickname slots; the slot-eviction code
	 * compares the parsed dates, so stored values must match this pattern to be ranked by age.
	 */
	private SimpleDateFormat m_sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");


	// Member Fields
	private BluetoothAdapter mBluetoothAdapter = null;
	/**
	 * Replaced on every connect attempt after the previous socket is closed, and closed again in
	 * onStop.
	 */
	private BluetoothSocket btSocket = null;
	/**
	 * Assigned by the connect worker thread and written by listener_onoff; the switch buttons are
	 * enabled only after that assignment succeeds (handler code 3).
	 */
	private OutputStream outStream = null;

	/**
	 * Remote device built from m_strAddress0 on each connect.
	 */
	private BluetoothDevice m_btdevice  = null;


	// Preference
	private SharedPreferences m_pref_settings;

	/**
	 * Name of the private SharedPreferences file that holds the current selection, the options and
	 * the nickname slots.
	 */
	public String SETTING_PREF = "BTSwitch_Pref";
	public String SHARED_MSG_STDNAME_0 = "StdName_0";       // 選択されたデバイスの規定名称
	public String SHARED_MSG_NICKNAME_0 = "Nickname_0";     // 選択されたデバイスのニックネーム
	public String SHARED_MSG_ADDRESS_0 = "Address_0";       // 選択されたデバイスのアドレス

	public String SHARED_MSG_OPT_AUTO_CONNECT = "isAutoConnect";   // 接続オプション: 自動接続する

	/**
	 * Key for the port count, which picks the layout: 1 shows the large single switch, 8 and 4
	 * show that many rows, and any other value shows two rows.
	 */
	public String SHARED_MSG_PORTS = "Ports"; 

	/**
	 * Slot keys are built from this prefix plus a number from 1 to 10, for example "Address3" for
	 * array index 2; the same holds for the nickname and last-update prefixes.
	 */
	public String SHARED_MSG_ADDRESS = "Address"; 
	public String SHARED_MSG_NICKNAME = "Nickname"; 
	public String SHARED_MSG_LASTUPDATE = "LastUpdate"; 



	/**
	 * Status line that shows connection state and the last command sent.
	 */
	TextView txtWelcome;

	TextView txtSwitchName;
	CheckBox chkAutoConnect;

	/**
	 * Connect, Find and Name are enabled and disabled together as the adapter state, the selection
	 * and the connection change.
	 */
	Button cmdConnect;
	Button cmdFind;
	Button cmdName;

	Button cmdON1;
	Button cmdOFF1;    
	/**
	 * Large ON/OFF pair for switch 1, inside frameSwitch1big, which is shown only in the one-port
	 * layout; it sends the same commands as cmdON1/cmdOFF1.
	 */
	Button cmdON1big;
	Button cmdOFF1big;    
	LinearLayout frameSwitch1;

	Button cmdON2;
	Button cmdOFF2;
	LinearLayout frameSwitch2;

	Button cmdON3;
	Button cmdOFF3;
	LinearLayout frameSwitch3;

	Button cmdON4;
	Button cmdOFF4;
	LinearLayout frameSwitch4;

	Button cmdON5;
	Button cmdOFF5;
	LinearLayout frameSwitch5;

	Button cmdON6;
	Button cmdOFF6;
	LinearLayout frameSwitch6;

	Button cmdON7;
	Button cmdOFF7;
	LinearLayout frameSwitch7;

	Button cmdON8;
	Button cmdOFF8;
	LinearLayout frameSwitch8;

	/**
	 * frameSwitch1big and scollLayout1 always get opposite visibility: the large single switch or
	 * the scrolling list of rows.
	 */
	LinearLayout frameSwitch1big;
	ScrollView scollLayout1;

	/**
	 * Created anew for each connect attempt and dismissed by the worker thread on every exit path.
	 */
	ProgressDialog progressDialog;

	/**
	 * Set true once the adapter exists and is on (or the user agreed to turn it on); onResume uses
	 * it to decide which buttons to enable.
	 */
	private boolean bBluetoothDevice_OK = false;

	View.OnClickListener listener_connect = null;
	View.OnClickListener listener_find = null;
	View.OnClickListener listener_name = null;

	/**
	 * One listener is shared by all eighteen switch buttons; it identifies the button by reference
	 * comparison.
	 */
	View.OnClickListener listener_onoff = null;


	/**
	 * An empty string means no device is selected; Connect is refused and the Find prompt is shown
	 * in that case.
	 */
	private String m_strAddress0;       // 選択されたデバイスのアドレス
	private String m_strNickname0;      // 選択されたデバイスのニックネーム
	private String m_strStdName0;       // 選択されたデバイスの規定名称


	/**
	 * In-memory copy of the ten nickname slots; index i mirrors the preference keys numbered i+1,
	 * and onCreate fills it with "" or "2000-01-01" where a key is missing.
	 */
	private String[] m_strAddress = new String[10];   // 登録済みデバイスのアドレス
	private String[] m_strNickname = new String[10];        // 登録済みデバイスのニックネーム
	private String[] m_strLastUpdate = new String[10];        // 登録済みデバイスの最終更新日時


	/**
	 * Port count of the selected device, restored from preferences or taken from the discovery
	 * result, and saved in onStop.
	 */
	private int m_nPorts = 1;


	private Tracker m_tracker = null;
	private Context m_context = null;

	/**
	 * Passed to the tracker's setSampleRate in onCreate.
	 */
	private double m_dSampleRate = 100.0;




	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The layout must be set before any findViewById call below.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		// Listeners are created before the views are looked up; they read the button and text
		// fields only when clicked, so the fields are filled by then.
		listener_onoff = new View.OnClickListener() {

			public void onClick(View v) {
				// If the clicked view matches no branch, the message stays empty and a zero-length
				// write is attempted.
				String message = "";
				byte[] msgBuffer = null;

				// Each ON button sends "SWn=0xFF\r" and each OFF button sends "SWn=0x00\r"; for
				// example cmdOFF3 sends "SW3=0x00\r". The status text is updated before the write.
				if (v == cmdON1 || v == cmdON1big) {
					message = "SW1=0xFF\r";
					txtWelcome.setText(R.string.Switch1On);
				} else if (v == cmdOFF1 || v == cmdOFF1big) {
					message = "SW1=0x00\r";
					txtWelcome.setText(R.string.Switch1Off);
				} else if (v == cmdON2) {
					message = "SW2=0xFF\r";
					txtWelcome.setText(R.string.Switch2On);
				} else if (v == cmdOFF2) {
					message = "SW2=0x00\r";
					txtWelcome.setText(R.string.Switch2Off);
				}  else if (v == cmdON3) {
					message = "SW3=0xFF\r";
					txtWelcome.setText(R.string.Switch3On);
				} else if (v == cmdOFF3) {
					message = "SW3=0x00\r";
					txtWelcome.setText(R.string.Switch3Off);
				} else if (v == cmdON4) {
					message = "SW4=0xFF\r";
					txtWelcome.setText(R.string.Switch4On);
				} else if (v == cmdOFF4) {
					message = "SW4=0x00\r";
					txtWelcome.setText(R.string.Switch4Off);
				}  else if (v == cmdON5) {
					message = "SW5=0xFF\r";
					txtWelcome.setText(R.string.Switch5On);
				} else if (v == cmdOFF5) {
					message = "SW5=0x00\r";
					txtWelcome.setText(R.string.Switch5Off);
				} else if (v == cmdON6) {
					message = "SW6=0xFF\r";
					txtWelcome.setText(R.string.Switch6On);
				} else if (v == cmdOFF6) {
					message = "SW6=0x00\r";
					txtWelcome.setText(R.string.Switch6Off);
				}  else if (v == cmdON7) {
					message = "SW7=0xFF\r";
					txtWelcome.setText(R.string.Switch7On);
				} else if (v == cmdOFF7) {
					message = "SW7=0x00\r";
					txtWelcome.setText(R.string.Switch7Off);
				} else if (v == cmdON8) {
					message = "SW8=0xFF\r";
					txtWelcome.setText(R.string.Switch8On);
				} else if (v == cmdOFF8) {
					message = "SW8=0x00\r";
					txtWelcome.setText(R.string.Switch8Off);
				}

				// getBytes uses the platform charset; the command text is plain ASCII, so each
				// character becomes one byte.
				msgBuffer = message.getBytes();
				try {
					// Flushing after each write pushes the command out at once instead of leaving
					// it buffered.
					outStream.write(msgBuffer);
					outStream.flush();
				} catch (IOException e) {
					// A failed write is taken to mean the link is gone, and the status line says
					// not connected.
					Log.e(TAG, "Exception during write.", e);
					txtWelcome.setText(R.string.msgNotconnected);
				}
			}};


			// Clears the current selection and disables Connect and Name before starting
			// discovery, so neither can act on a stale address while the picker is open.
			listener_find = new View.OnClickListener() {
				public void onClick(View v) {
					Log.i(TAG, "listener_find");


					txtSwitchName.setText(R.string.NotSelected);
					txtWelcome.setText("");

					m_strAddress0 = "";
					m_strStdName0 = "";
					m_strNickname0 = "";

					cmdConnect.setEnabled(false);
					cmdName.setEnabled(false);

					Intent discoveryIntent = new Intent(BluetoothSwitchMain.this, BluetoothSwitchDiscovery.class);
					// The chosen device comes back in onActivityResult under request code
					// INTENT_ID_1.
					startActivityForResult(discoveryIntent, INTENT_ID_1);
				}
			};

			// Asks for a nickname for the selected device and stores it in the ten-slot table; the
			// name also goes into m_strNickname0, which onStop saves.
			listener_name = new View.OnClickListener() {

				public void onClick(View v) {
					Log.i(TAG, "listener_name");

					AlertDialog.Builder builder = new AlertDialog.Builder(BluetoothSwitchMain.this);
					builder.setTitle(R.string.lblNameTitle);
					builder.setMessage(R.string.lblNameMsg);
					builder.setIcon(android.R.drawable.ic_dialog_info);

					// The input starts empty, and submitting an empty value means remove the
					// nickname.
					final EditText input = new EditText(BluetoothSwitchMain.this);
					builder.setView(input);

					builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							int idx;


							boolean  bFound = false;
							int nSlotToUse;
							Date dateNow = new Date();
							String strTmp = input.getText().toString();
							txtSwitchName.setText(strTmp);

							Log.i("Name", "name=" + strTmp);

							Log.i("before", "");
							// Dumps all ten slots from preferences to the log before the change;
							// the matching loop after the change allows a comparison.
							for (idx=0; idx<10; idx++) {
								Log.i("", "#" + (idx+1) + ", " + m_pref_settings.getString(SHARED_MSG_NICKNAME + (idx+1), "") + ", "+ m_pref_settings.getString(SHARED_MSG_ADDRESS + (idx+1), "") + ", "+ m_pref_settings.getString(SHARED_MSG_LASTUPDATE + (idx+1), ""));
							}


							// Empty input: the display falls back to "BTSwitch (" + address + ")"
							// and the slot holding this address, if any, is freed.
							if (strTmp.equals("")) {
								// Nickname をリセット
								m_strStdName0 = "BTSwitch (" + m_strAddress0 + ")";
								txtSwitchName.setText(m_strStdName0);

								m_strNickname0 = "";                 


								// 見つかったアドレスをリセット
								for (idx=0; idx<10; idx++) {

									// Only the first slot with a matching address is cleared; its
									// date becomes "2000-01-01", the same default onCreate uses
									// for a missing slot.
									if (m_strAddress[idx].equals(m_strAddress0)) {
										m_strNickname[idx] = "";                 
										m_strAddress[idx] = "";                 
										m_strLastUpdate[idx] = "2000-01-01";   
										// commit() writes synchronously, so the slot is on disk
										// before the after-dump reads it back.
										m_pref_settings.edit()
										.putString(SHARED_MSG_NICKNAME + (idx+1), "")
										.putString(SHARED_MSG_ADDRESS + (idx+1), "") 
										.putString(SHARED_MSG_LASTUPDATE + (idx+1), "2000-01-01") 
										.commit();
										break;
									}


								}



							} else {

								m_strNickname0 = strTmp;

								// 見つかったアドレスに Nickname を登録
								for (idx=0; idx<10; idx++) {

									// If the address already has a slot, its nickname and
									// timestamp are updated in place and no new slot is taken.
									if (m_strAddress[idx].equals(m_strAddress0)) {
										m_strLastUpdate[idx] = m_sdf.format(dateNow);  

										m_pref_settings.edit()
										.putString(SHARED_MSG_NICKNAME + (idx+1), m_strNickname0) 
										.putString(SHARED_MSG_ADDRESS + (idx+1), m_strAddress0) 
										.putString(SHARED_MSG_LASTUPDATE + (idx+1), m_strLastUpdate[idx]) 
										.commit();
										bFound = true;
										break;
									}
								}

								// New address: the first slot with an empty nickname is used;
								// otherwise the slot with the earliest parseable timestamp is
								// replaced.
								if (!bFound) {
									// use the first empty slot, otherwise the oldest one
									Date dateOldest = new Date();
									// -1 marks that no slot has been chosen yet.
									nSlotToUse = -1;
									for (idx=0; idx<10; idx++) {
										// An empty nickname marks a free slot, and the search
										// stops at the first one.
										if (m_strNickname[idx].equals("")) {
											nSlotToUse = idx;
											break;
										}
										// A slot is chosen only if its timestamp is strictly
										// earlier than the oldest seen so far, starting from now.
										// For example, full slots dated 10:00 and 09:00 today give
										// the 09:00 slot. A timestamp that fails to parse is
										// skipped.
										try {
											if (m_sdf.parse(m_strLastUpdate[idx]).before(dateOldest)) {
												dateOldest = m_sdf.parse(m_strLastUpdate[idx]);
												nSlotToUse = idx;
											}
										} catch (Exception e) {
										}
									}


									// The chosen slot is updated in memory and in preferences, so
									// both copies stay equal.
									m_strNickname[nSlotToUse] = m_strNickname0;                 
									m_strAddress[nSlotToUse] = m_strAddress0;                 
									m_strLastUpdate[nSlotToUse] = m_sdf.format(dateNow);                 
									m_pref_settings.edit()
									.putString(SHARED_MSG_NICKNAME + (nSlotToUse+1), m_strNickname0) 
									.putString(SHARED_MSG_ADDRESS + (nSlotToUse+1), m_strAddress0) 
									.putString(SHARED_MSG_LASTUPDATE + (nSlotToUse+1), m_strLastUpdate[nSlotToUse]) 
									.commit();



								}
							}

							// Dumps the slot table again after the change.
							Log.i("after", "");
							for (idx=0; idx<10; idx++) {
								Log.i("", "#" + (idx+1) + ", " + m_pref_settings.getString(SHARED_MSG_NICKNAME + (idx+1), "") + ", "+ m_pref_settings.getString(SHARED_MSG_ADDRESS + (idx+1), "") + ", "+ m_pref_settings.getString(SHARED_MSG_LASTUPDATE + (idx+1), ""));
							}


						}});

					// Cancel leaves the nickname and slots unchanged.
					builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							// Canceled.
						}});

					builder.show();          
				}
			};

			// Refreshes the slot timestamp of a nicknamed device, closes any previous socket and
			// opens a new RFCOMM connection on a worker thread.
			listener_connect = new View.OnClickListener() {
				public void onClick(View v) {
					if (D) Log.i(TAG, "connect : Attempt to connect BT Switch");
					int idx;

					// With no device selected, only a status message is shown.
					if (!m_strAddress0.equals("")) {
						if (D) Log.i(TAG, "address=" + m_strAddress0);         


						txtWelcome.setText(R.string.msgConnecting);
						// Name stays disabled until handler code 3 reports success.
						cmdName.setEnabled(false);                

						// Nickname または アドレスの登録状況を更新
						Log.i("before", "");
						for (idx=0; idx<10; idx++) {
							Log.i("", "#" + (idx+1) + ", " + m_pref_settings.getString(SHARED_MSG_NICKNAME + (idx+1), "") + ", "+ m_pref_settings.getString(SHARED_MSG_ADDRESS + (idx+1), "") + ", "+ m_pref_settings.getString(SHARED_MSG_LASTUPDATE + (idx+1), ""));
						}

						// Connecting with a nicknamed device moves its slot timestamp to now, so
						// the eviction search is less likely to pick it.
						if (!m_strNickname0.equals("")) {
							boolean  bFound = false;
							Date dateNow = new Date();

							for (idx=0; idx<10; idx++) {

								if (m_strAddress[idx].equals(m_strAddress0)) {
									m_strLastUpdate[idx] = m_sdf.format(dateNow);  

									m_pref_settings.edit()
									.putString(SHARED_MSG_LASTUPDATE + (idx+1), m_strLastUpdate[idx]) 
									.commit();
									bFound = true;
									break;
								}
							}

							// A nickname with no matching slot is only logged, and no slot is
							// created here.
							if (!bFound) {
								Log.e("", "Why not found?");				
							}

						}

						Log.i("after", "");
						for (idx=0; idx<10; idx++) {
							Log.i("", "#" + (idx+1) + ", " + m_pref_settings.getString(SHARED_MSG_NICKNAME + (idx+1), "") + ", "+ m_pref_settings.getString(SHARED_MSG_ADDRESS + (idx+1), "") + ", "+ m_pref_settings.getString(SHARED_MSG_LASTUPDATE + (idx+1), ""));
						}

						// Close the previous output stream and socket
						if (outStream != null) {
							// Flush and close the old stream before opening a new socket; a
							// failure is logged and does not stop the reconnect.
							try {
								outStream.flush();
								outStream.close();
							} catch (IOException e) {
								Log.e(TAG, "onPause : Couldn't flush output stream.", e);}
						}



						if (btSocket != null) {
							// The old socket is closed before btSocket is replaced by the new one.
							try {
								btSocket.close();
								Log.i(TAG, "close btSocket");
							} catch (IOException e2) {Log.e(TAG, "onPause : Unable to close socket.", e2);}}


						// Establish socket connection with Bluetooth Switch
						m_btdevice = mBluetoothAdapter.getRemoteDevice(m_strAddress0);
						try {
							// The socket is created for the serial-port service UUID; if creation
							// fails, the attempt ends here with a status message and no dialog.
							btSocket = m_btdevice.createRfcommSocketToServiceRecord(MY_UUID);
						} catch (IOException e) {
							Log.e(TAG, "connect : Socket creation failed.", e);
							txtWelcome.setText(R.string.msgCanNotCreateConnection);
							return;
						}

						// Cancel discovery
						mBluetoothAdapter.cancelDiscovery();

						// Progress dialog shown while the worker thread blocks in connect().
						progressDialog = new ProgressDialog(BluetoothSwitchMain.this);
						progressDialog.setMessage(getString(R.string.msgConnecting));
						progressDialog.show();

						// Set up connect socket
						final Handler handler = new myhandler();

						// connect() blocks, so it runs off the UI thread. The outcome goes to
						// myhandler, created on the UI thread: code 1 if connect fails, 2 if the
						// output stream cannot be obtained, 3 on success.
						Thread thread = new Thread() {
							@Override
							public void run() {
								super.run();
								try {
									// Blocks until the link is up or an IOException is thrown.
									btSocket.connect();
									if (D) Log.i(TAG, "connect : btSocket connected.");
								} catch (IOException e) {
									// After a failed connect the socket is closed; a close failure
									// is only logged, and code 1 is still sent.
									try {
										btSocket.close();
									} catch (IOException e2) {
										Log.e(TAG, "connect : btSocket connect NG.", e2);
									}
									progressDialog.dismiss();
									Message m = new Message();        
									m.what = 1; 
									handler.sendMessage(m);
									return;
								}

								try {
									// This is the only place outStream is set to the new socket's
									// stream.
									outStream = btSocket.getOutputStream();
									if (D) Log.i(TAG, "connect : outStream created.");
								} catch (IOException e) {
									Log.i(TAG, "connect : outStream creat NG.", e);
									progressDialog.dismiss();
									Message m = new Message();        
									m.what = 2; 
									handler.sendMessage(m);
									return;
								}
								progressDialog.dismiss();

								// Code 3 makes the handler enable the switch buttons.
								Message m = new Message();        
								m.what = 3; 
								handler.sendMessage(m);
							}
						};

						thread.start();

					} else {
						// Status message shown when Connect is pressed with no device selected.
						txtWelcome.setText(R.string.msgNothingToConnect);
					}

				}};


				// On Create process //////////////////////////////////////////////////
				Log.i(TAG, "onCreate...");

				// #### tracker ####
				m_context = this;
				// The tracker gets this context before getTracker and setSampleRate are called.
				EasyTracker.getInstance().setContext(m_context);
				m_tracker = EasyTracker.getTracker();
				m_tracker.setSampleRate(m_dSampleRate);

				// If the launching intent has a data URI, a utm_source query parameter makes the
				// URI path the campaign; otherwise a referrer parameter is recorded as the
				// referrer.
				Intent intent = getIntent();
				Uri uri = intent.getData();
				if (uri != null) {
					if (uri.getQueryParameter("utm_source") != null) {
						EasyTracker.getTracker().setCampaign(uri.getPath());
					} else if (uri.getQueryParameter("referrer") != null) {
						EasyTracker.getTracker().setReferrer(
								uri.getQueryParameter("referrer"));
					}
				}
				// #### tracker ####



				// Set UI handles
				txtWelcome = (TextView) findViewById(R.id.txtWelcome);
				// Initial status is not connected; only handler code 3 changes it to connected.
				txtWelcome.setText(R.string.msgNotconnected);

				txtSwitchName = (TextView) findViewById(R.id.txtSwitchName);
				chkAutoConnect = (CheckBox) findViewById(R.id.chkAutoConnect);

				frameSwitch1big = (LinearLayout) findViewById(R.id.frameSwitch1big);

				scollLayout1 = (ScrollView) findViewById(R.id.scollLayout1);

				frameSwitch1 = (LinearLayout) findViewById(R.id.frameSwitch1);
				frameSwitch2 = (LinearLayout) findViewById(R.id.frameSwitch2);
				frameSwitch3 = (LinearLayout) findViewById(R.id.frameSwitch3);
				frameSwitch4 = (LinearLayout) findViewById(R.id.frameSwitch4);
				frameSwitch5 = (LinearLayout) findViewById(R.id.frameSwitch5);
				frameSwitch6 = (LinearLayout) findViewById(R.id.frameSwitch6);
				frameSwitch7 = (LinearLayout) findViewById(R.id.frameSwitch7);
				frameSwitch8 = (LinearLayout) findViewById(R.id.frameSwitch8);


				// Read settings
				m_pref_settings = getSharedPreferences(SETTING_PREF, Activity.MODE_PRIVATE);

				// A missing or empty saved name becomes the NotSelected string.
				m_strStdName0 = m_pref_settings.getString(SHARED_MSG_STDNAME_0, getString(R.string.NotSelected));
				if (m_strStdName0.equals("")) {
					m_strStdName0 = getString(R.string.NotSelected);
				}

				// The saved address is dropped when the name shows NotSelected, so a device counts
				// as selected only when both agree.
				m_strAddress0 = m_pref_settings.getString(SHARED_MSG_ADDRESS_0, "");
				if (m_strStdName0.equals(getString(R.string.NotSelected))) {
					m_strAddress0 = "";
				}

				//---
				m_strNickname0 = "";
				// Any exception while reading the nickname leaves it empty.
				try {
					m_strNickname0 = m_pref_settings.getString(SHARED_MSG_NICKNAME_0, "");
				} catch (Exception e) {
				}
				// The nickname is shown if set, otherwise the standard name.
				if (m_strNickname0.equals("")) {
					txtSwitchName.setText(m_strStdName0);
				} else {
					txtSwitchName.setText(m_strNickname0);
				}

				// Auto-connect defaults to on when never saved.
				boolean bAutoConnect = m_pref_settings.getBoolean(SHARED_MSG_OPT_AUTO_CONNECT, true);
				chkAutoConnect.setChecked(bAutoConnect);

				// Layout by port count: 1 shows the large single switch, 8 shows all rows, 4 shows
				// rows 1 to 4, and anything else shows rows 1 and 2 (for example 3 shows two
				// rows).
				m_nPorts = m_pref_settings.getInt(SHARED_MSG_PORTS, 1); 
				if (m_nPorts == 1) {
					frameSwitch1big.setVisibility(View.VISIBLE);
					scollLayout1.setVisibility(View.GONE);
				} else if (m_nPorts == 8) {
					frameSwitch1big.setVisibility(View.GONE);
					scollLayout1.setVisibility(View.VISIBLE);
					frameSwitch1.setVisibility(View.VISIBLE);
					frameSwitch2.setVisibility(View.VISIBLE);
					frameSwitch3.setVisibility(View.VISIBLE);
					frameSwitch4.setVisibility(View.VISIBLE);
					frameSwitch5.setVisibility(View.VISIBLE);
					frameSwitch6.setVisibility(View.VISIBLE);
					frameSwitch7.setVisibility(View.VISIBLE);
					frameSwitch8.setVisibility(View.VISIBLE);
				} else if (m_nPorts == 4) {
					frameSwitch1big.setVisibility(View.GONE);
					scollLayout1.setVisibility(View.VISIBLE);
					frameSwitch1.setVisibility(View.VISIBLE);
					frameSwitch2.setVisibility(View.VISIBLE);
					frameSwitch3.setVisibility(View.VISIBLE);
					frameSwitch4.setVisibility(View.VISIBLE);
					frameSwitch5.setVisibility(View.GONE);
					frameSwitch6.setVisibility(View.GONE);
					frameSwitch7.setVisibility(View.GONE);
					frameSwitch8.setVisibility(View.GONE);
				} else {
					frameSwitch1big.setVisibility(View.GONE);
					scollLayout1.setVisibility(View.VISIBLE);
					frameSwitch1.setVisibility(View.VISIBLE);
					frameSwitch2.setVisibility(View.VISIBLE);
					frameSwitch3.setVisibility(View.GONE);
					frameSwitch4.setVisibility(View.GONE);
					frameSwitch5.setVisibility(View.GONE);
					frameSwitch6.setVisibility(View.GONE);
					frameSwitch7.setVisibility(View.GONE);
					frameSwitch8.setVisibility(View.GONE);
				}

				//---
				for (int i=1; i<=10; i++) {
					m_strAddress[i-1] =m_pref_settings.getString(SHARED_MSG_ADDRESS + i, "");
					m_strNickname[i-1] =m_pref_settings.getString(SHARED_MSG_NICKNAME + i, "");
					m_strLastUpdate[i-1] =m_pref_settings.getString(SHARED_MSG_LASTUPDATE + i, "2000-01-01");
				}




				// Assign buttons to click listeners
				cmdConnect = (Button) findViewById(R.id.cmdConnect);
				// Buttons are bound after the listeners exist, so each listener reference here is
				// non-null.
				cmdConnect.setOnClickListener(listener_connect);

				cmdFind = (Button) findViewById(R.id.cmdFind);
				cmdFind.setOnClickListener(listener_find);

				cmdName = (Button) findViewById(R.id.cmdName);
				cmdName.setOnClickListener(listener_name);

				// Every switch button starts disabled and is enabled only by handler code 3, after
				// outStream has been set.
				cmdON1big = (Button) findViewById(R.id.cmdSwitch1big_on);
				cmdON1big.setOnClickListener(listener_onoff);
				cmdON1big.setEnabled(false);
				cmdOFF1big = (Button) findViewById(R.id.cmdSwitch1big_off);
				cmdOFF1big.setOnClickListener(listener_onoff);
				cmdOFF1big.setEnabled(false);

				cmdON1 = (Button) findViewById(R.id.cmdSwitch1_on);
				cmdON1.setOnClickListener(listener_onoff);
				cmdON1.setEnabled(false);
				cmdOFF1 = (Button) findViewById(R.id.cmdSwitch1_off);
				cmdOFF1.setOnClickListener(listener_onoff);
				cmdOFF1.setEnabled(false);


				cmdON2 = (Button) findViewById(R.id.cmdSwitch2_on);
				cmdON2.setOnClickListener(listener_onoff);
				cmdON2.setEnabled(false);
				cmdOFF2 = (Button) findViewById(R.id.cmdSwitch2_off);
				cmdOFF2.setOnClickListener(listener_onoff);
				cmdOFF2.setEnabled(false);

				cmdON3 = (Button) findViewById(R.id.cmdSwitch3_on);
				cmdON3.setOnClickListener(listener_onoff);
				cmdON3.setEnabled(false);           
				cmdOFF3 = (Button) findViewById(R.id.cmdSwitch3_off);
				cmdOFF3.setOnClickListener(listener_onoff);
				cmdOFF3.setEnabled(false);

				cmdON4 = (Button) findViewById(R.id.cmdSwitch4_on);
				cmdON4.setOnClickListener(listener_onoff);
				cmdON4.setEnabled(false);           
				cmdOFF4 = (Button) findViewById(R.id.cmdSwitch4_off);
				cmdOFF4.setOnClickListener(listener_onoff);
				cmdOFF4.setEnabled(false);

				cmdON5 = (Button) findViewById(R.id.cmdSwitch5_on);
				cmdON5.setOnClickListener(listener_onoff);
				cmdON5.setEnabled(false);           
				cmdOFF5 = (Button) findViewById(R.id.cmdSwitch5_off);
				cmdOFF5.setOnClickListener(listener_onoff);
				cmdOFF5.setEnabled(false);

				cmdON6 = (Button) findViewById(R.id.cmdSwitch6_on);
				cmdON6.setOnClickListener(listener_onoff);
				cmdON6.setEnabled(false);           
				cmdOFF6 = (Button) findViewById(R.id.cmdSwitch6_off);
				cmdOFF6.setOnClickListener(listener_onoff);
				cmdOFF6.setEnabled(false);

				cmdON7 = (Button) findViewById(R.id.cmdSwitch7_on);
				cmdON7.setOnClickListener(listener_onoff);
				cmdON7.setEnabled(false);           
				cmdOFF7 = (Button) findViewById(R.id.cmdSwitch7_off);
				cmdOFF7.setOnClickListener(listener_onoff);
				cmdOFF7.setEnabled(false);

				cmdON8 = (Button) findViewById(R.id.cmdSwitch8_on);
				cmdON8.setOnClickListener(listener_onoff);
				cmdON8.setEnabled(false);           
				cmdOFF8 = (Button) findViewById(R.id.cmdSwitch8_off);
				cmdOFF8.setOnClickListener(listener_onoff);
				cmdOFF8.setEnabled(false);



				// Get local Bluetooth adapter
				mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

				// If the adapter is null, then Bluetooth is not supported
				if (mBluetoothAdapter == null) {
					// Without an adapter, a dialog reports that Bluetooth is unavailable and the
					// flag stays false, so onResume disables Connect, Find and Name.
					txtWelcome.setText(R.string.msgNoBT);
					new AlertDialog.Builder(BluetoothSwitchMain.this)
					.setIcon(android.R.drawable.stat_sys_data_bluetooth)
					.setTitle(R.string.msgBT)
					.setMessage(R.string.msgNoBT)
					.setPositiveButton("OK", null)
					.show();
					bBluetoothDevice_OK = false;

				} else {

					// If BT is not on, request that it be enabled.
					if (mBluetoothAdapter.isEnabled()) {
						// Adapter already on: if nothing is selected, the Find prompt opens the
						// discovery screen on OK.
						bBluetoothDevice_OK = true;

						if (m_strAddress0.equals("")) {
							// show Find buttun dialog
							AlertDialog alertDialog = getFindDialog(getString(R.string.lblFindTitle), getString(R.string.lblFindMsg));
							alertDialog.show();              
						}                   

					} else {
						// Adapter off: the user is asked whether to turn it on.
						String strDiOK = BluetoothSwitchMain.this.getResources().getString(R.string.AltYes);
						String strDiCancel = BluetoothSwitchMain.this.getResources().getString(R.string.AltNo);

						AlertDialog.Builder builder = new AlertDialog.Builder(BluetoothSwitchMain.this);
						builder.setIcon(android.R.drawable.stat_sys_data_bluetooth);
						builder.setTitle(R.string.msgBT);
						builder.setMessage(R.string.msgBTisOff2);

						builder.setPositiveButton(strDiOK, new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								// enable() only starts turning the adapter on, so the auto-connect
								// below waits for the state broadcast.
								mBluetoothAdapter.enable();

								// Set here because onResume may already have run with the flag
								// false and left the buttons disabled; this branch sets them
								// itself.
								bBluetoothDevice_OK = true;

								if (m_strAddress0.equals("")) {
									// show Find buttun dialog
									AlertDialog alertDialog = getFindDialog(getString(R.string.lblFindTitle), getString(R.string.lblFindMsg));
									alertDialog.show();              

									cmdConnect.setEnabled(false);
									cmdName.setEnabled(false);
									cmdFind.setEnabled(true);
								} else {
									cmdConnect.setEnabled(true);
									cmdName.setEnabled(true);
									cmdFind.setEnabled(true);

									if (chkAutoConnect.isChecked()) {
										// auto connect once the adapter reports that it is on;
										// enable() only starts turning it on
										registerReceiver(new BroadcastReceiver() {
											@Override
											public void onReceive(Context context, Intent intent) {
												// Only the STATE_ON transition triggers the connect.
												// The receiver unregisters first, so it connects
												// only once.
												if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR) == BluetoothAdapter.STATE_ON) {
													unregisterReceiver(this);
													cmdConnect.performClick();
												}
											}
										}, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
									}
								}                   
							}
						});

						// Declining leaves Bluetooth off and disables Connect, Find and Name.
						builder.setNegativeButton(strDiCancel, new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int which) {
								txtWelcome.setText(R.string.msgBTisOff1);
								bBluetoothDevice_OK = false;
								dialog.dismiss();

								cmdConnect.setEnabled(false);
								cmdFind.setEnabled(false);
								cmdName.setEnabled(false);
							}
						});

						// The dialog is asynchronous, so onResume runs before the user answers,
						// while the flag is still false.
						AlertDialog alertDialog = builder.create();
						alertDialog.show();      
					}                
					// Logged only when an adapter exists.
					Log.i(TAG, "onCreate OK"); 
				}
	}




	@Override
	protected void onStart() {
		// activityStart here is paired with activityStop in onStop.
		super.onStart();
		if (D) Log.i(TAG, "onStart");
		EasyTracker.getInstance().activityStart(this); // #### tracker ####
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (D) Log.i(TAG, "onRestart");
	}	

	@Override
	protected void onResume() {
		super.onResume();
		if (D) Log.i(TAG, "onResume");

		// Every resume starts with all switch buttons disabled, because onStop closed the socket;
		// a new connect (code 3) enables them again.
		cmdON1big.setEnabled(false);
		cmdOFF1big.setEnabled(false);
		cmdON1.setEnabled(false);
		cmdOFF1.setEnabled(false);
		cmdON2.setEnabled(false);
		cmdOFF2.setEnabled(false);
		cmdON3.setEnabled(false);
		cmdOFF3.setEnabled(false);
		cmdON4.setEnabled(false);
		cmdOFF4.setEnabled(false);
		cmdON5.setEnabled(false);
		cmdOFF5.setEnabled(false);
		cmdON6.setEnabled(false);
		cmdOFF6.setEnabled(false);
		cmdON7.setEnabled(false);
		cmdOFF7.setEnabled(false);
		cmdON8.setEnabled(false);
		cmdOFF8.setEnabled(false);

		// With Bluetooth usable and a device selected, Connect, Name and Find are enabled and, if
		// auto-connect is checked, a connect starts on each resume.
		if (bBluetoothDevice_OK) {                
			if (m_strAddress0.equals("")) {
				Log.i("", "onResume-1");
				cmdConnect.setEnabled(false);
				cmdName.setEnabled(false);
				cmdFind.setEnabled(true);
			} else {
				Log.i("", "onResume-2, txtSwitchName=" + txtSwitchName.getText());
				cmdConnect.setEnabled(true);
				cmdName.setEnabled(true);
				cmdFind.setEnabled(true);

				if (chkAutoConnect.isChecked()) {
					// auto connect
					cmdConnect.performClick();
				}

			}
		} else {
			// Bluetooth not usable (no adapter, declined, or still being asked): Connect, Find and
			// Name are disabled.
			Log.i("", "onResume-3");
			cmdConnect.setEnabled(false);
			cmdFind.setEnabled(false);
			cmdName.setEnabled(false);
		}                

	}

	@Override
	protected void onPause() {
		super.onPause();
		if (D) Log.i(TAG, "onPause");
	}	

	@Override
	protected void onStop() {
		// The socket is closed on every stop; the stream is only flushed before that.
		super.onStop();
		if (D) Log.i(TAG, "onStop");
		EasyTracker.getInstance().activityStop(this); // #### tracker ####

		// BluetoothSocket の入出力をクローズ
		if (outStream != null) {
			try {outStream.flush();} catch (IOException e) {Log.e(TAG, "onPause : Couldn't flush output stream.", e);}
		}
		if (btSocket != null) {
			try {btSocket.close();} catch (IOException e2) {Log.e(TAG, "onPause : Unable to close socket.", e2);}
		}

		// The selection, auto-connect option and port count saved here are what onCreate restores;
		// the nickname slots are written separately when they change.
		m_pref_settings.edit()
		.putString(SHARED_MSG_STDNAME_0, m_strStdName0) 
		.putString(SHARED_MSG_NICKNAME_0, m_strNickname0) 
		.putString(SHARED_MSG_ADDRESS_0, m_strAddress0) 
		.putBoolean(SHARED_MSG_OPT_AUTO_CONNECT, chkAutoConnect.isChecked())
		.putInt(SHARED_MSG_PORTS, m_nPorts)
		.commit();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();        
		if (D) Log.i(TAG, "onDestroy");
	}    

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// A single About item is added in group 0 with id MENU_ABOUT.
		super.onCreateOptionsMenu(menu);

		menu.add(0, MENU_ABOUT, 0, R.string.lblAbout).setShortcut('1', 'A').setIcon(android.R.drawable.ic_menu_info_details);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retValue = false;

		// Any group-0 item is reported as handled, even when its id is not MENU_ABOUT.
		switch (item.getGroupId()) {
		case 0: 
			if (item.getItemId() == MENU_ABOUT) {

				PackageInfo pi;
				try {
					pi = getPackageManager().getPackageInfo(getPackageName(), 0);
					String myVerName = pi.versionName;

					showAlertDialog(getString(R.string.app_name), getString(R.string.lblVersion) + " " + myVerName + "\n\n" + getString(R.string.lblCopyright));
				} catch (Exception e) {

					showAlertDialog(getString(R.string.app_name), getString(R.string.lblCopyright));
				}
			}
			retValue = true;
			break;
		default:
			retValue = super.onOptionsItemSelected(item);
			break;
		}

		return retValue;
	}


	/**
	 * Simple OK-only information box with the launcher icon, used by the About item.
	 */
	private void showAlertDialog(String Title, String message) {
		new AlertDialog.Builder(this)
		.setIcon(R.drawable.ic_launcher2)
		.setTitle(Title)
		.setMessage(message)
		.setPositiveButton("OK", null)
		.show();
	}    

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Applies a device choice from the discovery screen: it updates the selection, the layout
		// and the button states.
		if (D) Log.i(TAG, "Returned from Discovery. ret=" + requestCode + ".");
		if (requestCode == INTENT_ID_1) {

			txtWelcome.setText(R.string.msgNotconnected);

			// On RESULT_OK, extras p1 to p3 give the standard name, nickname and address, and p4
			// gives the port count, which defaults to 2 (the two-row layout).
			if (resultCode == Activity.RESULT_OK) {
				Log.i("", "result = OK");
				m_strStdName0= data.getCharSequenceExtra("BTSWITCH-p1").toString();
				m_strNickname0= data.getCharSequenceExtra("BTSWITCH-p2").toString();
				m_strAddress0 = data.getCharSequenceExtra("BTSWITCH-p3").toString();
				m_nPorts = data.getIntExtra("BTSWITCH-p4", 2);
			} else {
				Log.i("", "result != OK");

				// Any other result clears the selection, which then becomes NotSelected below.
				m_strAddress0 = "";
				m_strStdName0 = "";
				m_strNickname0 = "";
			}


			Log.i("", "StdName=" + m_strStdName0 + ", Nickname=" + m_strNickname0 + ", address=" + m_strAddress0 + ", ports=" + m_nPorts);

			// An empty name becomes NotSelected. A " - paired" suffix after the first character is
			// removed, for example "Switch - paired" becomes "Switch".
			if (m_strStdName0.equals("")) {
				m_strStdName0 = getString(R.string.NotSelected);
			} else {
				// strip the " - paired" suffix
				if (m_strStdName0.lastIndexOf(" - paired") > 0) {
					m_strStdName0 = m_strStdName0.substring(0, m_strStdName0.lastIndexOf(" - paired"));
				}
			}

			// NotSelected clears the address and disables Connect; any other name enables Connect.
			if (m_strStdName0.equals(getString(R.string.NotSelected))) {
				m_strAddress0 = "";
				cmdConnect.setEnabled(false);                
			} else {
				cmdConnect.setEnabled(true);
			}

			if (m_strNickname0.equals("")) {
				txtSwitchName.setText(m_strStdName0);
			} else {
				txtSwitchName.setText(m_strNickname0);
			}

			// Same port-count layout rule as in onCreate.
			if (m_nPorts == 1) {
				frameSwitch1big.setVisibility(View.VISIBLE);
				scollLayout1.setVisibility(View.GONE);
			} else if (m_nPorts == 8) {
				frameSwitch1big.setVisibility(View.GONE);
				scollLayout1.setVisibility(View.VISIBLE);
				frameSwitch1.setVisibility(View.VISIBLE);
				frameSwitch2.setVisibility(View.VISIBLE);
				frameSwitch3.setVisibility(View.VISIBLE);
				frameSwitch4.setVisibility(View.VISIBLE);
				frameSwitch5.setVisibility(View.VISIBLE);
				frameSwitch6.setVisibility(View.VISIBLE);
				frameSwitch7.setVisibility(View.VISIBLE);
				frameSwitch8.setVisibility(View.VISIBLE);
			} else if (m_nPorts == 4) {
				frameSwitch1big.setVisibility(View.GONE);
				scollLayout1.setVisibility(View.VISIBLE);
				frameSwitch1.setVisibility(View.VISIBLE);
				frameSwitch2.setVisibility(View.VISIBLE);
				frameSwitch3.setVisibility(View.VISIBLE);
				frameSwitch4.setVisibility(View.VISIBLE);
				frameSwitch5.setVisibility(View.GONE);
				frameSwitch6.setVisibility(View.GONE);
				frameSwitch7.setVisibility(View.GONE);
				frameSwitch8.setVisibility(View.GONE);
			} else {
				frameSwitch1big.setVisibility(View.GONE);
				scollLayout1.setVisibility(View.VISIBLE);
				frameSwitch1.setVisibility(View.VISIBLE);
				frameSwitch2.setVisibility(View.VISIBLE);
				frameSwitch3.setVisibility(View.GONE);
				frameSwitch4.setVisibility(View.GONE);
				frameSwitch5.setVisibility(View.GONE);
				frameSwitch6.setVisibility(View.GONE);
				frameSwitch7.setVisibility(View.GONE);
				frameSwitch8.setVisibility(View.GONE);
			}

			// A new choice needs a new connection, so the switch buttons are disabled until code 3
			// arrives.
			cmdON1big.setEnabled(false);
			cmdOFF1big.setEnabled(false);
			cmdON1.setEnabled(false);
			cmdOFF1.setEnabled(false);
			cmdON2.setEnabled(false);
			cmdOFF2.setEnabled(false);
			cmdON3.setEnabled(false);
			cmdOFF3.setEnabled(false);
			cmdON4.setEnabled(false);
			cmdOFF4.setEnabled(false);
			cmdON5.setEnabled(false);
			cmdOFF5.setEnabled(false);
			cmdON6.setEnabled(false);
			cmdOFF6.setEnabled(false);
			cmdON7.setEnabled(false);
			cmdOFF7.setEnabled(false);
			cmdON8.setEnabled(false);
			cmdOFF8.setEnabled(false);
		}

	}

	/**
	 * Builds an OK-only dialog; nIconOption 0 gives the alert icon, 1 the info icon, and any other
	 * value no icon.
	 */
	private AlertDialog getAlertDialog(String title, String message, int nIconOption) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setMessage(message);

		if (nIconOption==0) {
			builder.setIcon(android.R.drawable.ic_dialog_alert); 
		} else if (nIconOption == 1) {
			builder.setIcon(android.R.drawable.ic_dialog_info); 
		}

		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
			}

		});
		return builder.create();
	}

	/**
	 * Builds the prompt whose OK button clicks Find, which opens the discovery screen; Cancel just
	 * closes it.
	 */
	private AlertDialog getFindDialog(String title, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setIcon(android.R.drawable.ic_dialog_info);

		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				cmdFind.performClick();
			}
		});

		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
			}
		});

		return builder.create();
	}

	/**
	 * Builds a name-entry dialog prefilled with the shown name; its buttons only close it.
	 */
	private AlertDialog getInputNameDialog(String title, String message, int nIconOption) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setMessage(message);

		if (nIconOption==0) {
			builder.setIcon(android.R.drawable.ic_dialog_alert); 
		} else if (nIconOption == 1) {
			builder.setIcon(android.R.drawable.ic_dialog_info); 
		}

		final EditText input = new EditText(this);
		input.setText(txtSwitchName.getText());
		builder.setView(input);

		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
			}
		});

		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
			}
		});
		return builder.create();
	}    


	///////////////////////////////////////////////////////////////////////////////////////////////////    
	class myhandler extends Handler {

		/**
		 * Runs on the UI thread where the handler was created, so it may touch views that the
		 * worker thread must not.
		 */
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Log.i("", "msg.what=" + msg.what);
			switch (msg.what) {
			// Code 1, connect failed: Connect and Find are enabled for a retry, Name stays off,
			// and an alert is shown.
			case 1: {
				// Connect Error
				cmdConnect.setEnabled(true);
				cmdName.setEnabled(false);
				cmdFind.setEnabled(true);

				txtWelcome.setText(R.string.msgCanNoConnect);
				AlertDialog alertDialog = getAlertDialog(getString(R.string.msgBT), getString(R.string.msgCanNoConnect), 0);
				alertDialog.show();
			}
			break;

			// Code 2, connected but no output stream: same button states as code 1, with a
			// different message.
			case 2: {
				cmdConnect.setEnabled(true);
				cmdName.setEnabled(false);
				cmdFind.setEnabled(true);

				// outStream error
				txtWelcome.setText(R.string.msgCanNoOpen);
				AlertDialog alertDialog = getAlertDialog(getString(R.string.msgBT), getString(R.string.msgCanNoOpen), 0);
				alertDialog.show();
			}
			break;

			// Code 3, connected: all switch buttons are enabled, including the ones in hidden
			// rows, and Connect is disabled while the link is up.
			case 3:  {
				txtWelcome.setText(R.string.msgConnected);
				cmdON1big.setEnabled(true);
				cmdOFF1big.setEnabled(true);
				cmdON1.setEnabled(true);
				cmdOFF1.setEnabled(true);
				cmdON2.setEnabled(true);
				cmdOFF2.setEnabled(true);
				cmdON3.setEnabled(true);
				cmdOFF3.setEnabled(true);
				cmdON4.setEnabled(true);
				cmdOFF4.setEnabled(true);
				cmdON5.setEnabled(true);
				cmdOFF5.setEnabled(true);
				cmdON6.setEnabled(true);
				cmdOFF6.setEnabled(true);
				cmdON7.setEnabled(true);
				cmdOFF7.setEnabled(true);
				cmdON8.setEnabled(true);
				cmdOFF8.setEnabled(true);

				cmdConnect.setEnabled(false);
				cmdName.setEnabled(true);
			}
			break;
			// Codes other than 1 to 3 are ignored.
			default: {              
			}
			break;
			}
		}



	}    



}
