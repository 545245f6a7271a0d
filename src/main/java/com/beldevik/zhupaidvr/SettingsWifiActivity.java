/*
 * Shows a form for a Wi-Fi SSID and password, prefilled from the launching intent's extras, and on
 * Setup sends them as a JSON command through a bound MessageService. onCreate wires the buttons,
 * binds the service and registers one receiver under two broadcast actions. The reply comes back
 * as one of those broadcasts, and the receiver turns its status extra into a dialog. onDestroy
 * undoes the registration and the binding.
 */
package com.beldevik.zhupaidvr;

import android.app.Activity;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.beldevik.Public.Public;
import com.service.MessageService;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsWifiActivity extends Activity {


	JSONObject obj;

	private Service service;
	private boolean isBinded = false;
	
	public ImageButton btn_back;
	public TextView lbl_title;
	public EditText edt_ssid;
	public EditText edt_password;
	public Button btn_cancel;
	public Button btn_setup;

	public String ssid;
	public String password;
	/**
	 * Filled from the "channel" extra with a default of 1, and never sent with the Wi-Fi command.
	 */
	public int channel;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_wifi);
	      
		Public.initState(this);
		btn_back = (ImageButton) findViewById(R.id.btn_back);
		btn_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		lbl_title = (TextView) findViewById(R.id.lbl_title);
		lbl_title.setText(this.getString(R.string.link_setting));

		edt_ssid = (EditText) findViewById(R.id.edt_ssid);
		edt_password = (EditText) findViewById(R.id.edt_pwd);

		btn_cancel = (Button) findViewById(R.id.btn_cancel);
		btn_cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		btn_setup = (Button) findViewById(R.id.btn_setup);
		btn_setup.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String tmp_ssid = edt_ssid.getText().toString();
				String tmp_pwd = edt_password.getText().toString();
				// Checking the SSID first means that when both fields are empty, only the SSID
				// alert appears.
				if (tmp_ssid.length() <= 0) {
					Public.ShowAlert(SettingsWifiActivity.this.getString(R.string.warning_title),
							SettingsWifiActivity.this.getString(R.string.please_input_ssid),
							SettingsWifiActivity.this);
					return;
				}
				if (tmp_pwd.length() <= 0) {
					Public.ShowAlert(SettingsWifiActivity.this.getString(R.string.warning_title),
							SettingsWifiActivity.this.getString(R.string.please_input_password),
							SettingsWifiActivity.this);
					return;
				}
				// obj is a field that a second tap replaces, so the sender thread sends the text
				// taken from it at this tap.
				obj = new JSONObject();
				try {
					obj.put("type", "setwifiparameters");
					obj.put("ssid", tmp_ssid);
					obj.put("pwd", tmp_pwd);
					// The JSON is flattened to a final string here, so the background thread never
					// reads the mutable obj field.
					final String json = obj.toString();

					// The send runs off the UI thread. Only a failure is reported from here,
					// through runOnUiThread. A successful send shows nothing until the device's
					// broadcast reaches the receiver.
					Thread t = new Thread(){
						@Override
						public void run() {
							// service is set only in onServiceConnected; a tap before binding
							// completes counts as a failed send.
							boolean ret = service != null && ((MessageService)service).send(json);
							if(!ret)
							{
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										Public.show_dialog("", getString(R.string.set_wifi_parameter_fail), getString(R.string.ok), SettingsWifiActivity.this);
									}
								});
							}
						}
					};
					t.start();
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		});

		// getExtras() returns null when the intent carries no extras, so the NullPointerException
		// is swallowed and every field keeps its default. A failure on one line skips the lines
		// after it.
		try {
			this.channel = this.getIntent().getExtras().getInt("channel", 1);
			this.ssid = this.getIntent().getExtras().getString("ssid", "");
			this.password = this.getIntent().getExtras().getString("pwd");
			edt_ssid.setText(ssid);
			edt_password.setText(password);
		} catch (Exception e) {
		}

		doBind();
		// The same receiver object is registered twice, once per action. The single
		// unregisterReceiver in onDestroy removes both filters.
		registerReceiver(receiver, new IntentFilter("BROADCAST_SET_WIFI"));
		registerReceiver(receiver, new IntentFilter("BROADCAST_SET_WIFI_PARAMETER"));
	}

	
	@Override
	protected void onResume()
	{
		super.onResume();
	}

	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The receiver is removed before unbinding, so no result dialog is raised for an activity
		// that is being torn down.
		unregisterReceiver(receiver);
		doUnbind();
	}

	
	private void doBind() {
		Intent intent = new Intent();
		intent.setClass(this, MessageService.class);
		// A true result only means the bind request was accepted. The service reference arrives
		// later, on the main thread, in onServiceConnected.
		isBinded = bindService(intent, conn, Context.BIND_AUTO_CREATE);
	}
	
	private void doUnbind() {
		// isBinded holds from a successful bindService until here, so an activity closed before
		// the connection is made, or after a disconnect, still unbinds.
		if (isBinded) {
			this.unbindService(conn);
			isBinded = false;
		}
	}
	
	private ServiceConnection conn = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// This also restores the flag if the system reconnects after a disconnect.
			isBinded = true;
			service = ((MessageService.ServiceBinder) binder).getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// On disconnect the stale service reference is kept, and the binding stays until
			// unbindService.
		}
	};

	BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// The receiver runs on the main thread, so the runOnUiThread calls below run their
			// dialogs immediately. The check guards against any other action reaching this
			// receiver.
			if (action.equals("BROADCAST_SET_WIFI")||action.equals("BROADCAST_SET_WIFI_PARAMETER")) {
				// A broadcast with no status extra gets the default of 1 and takes the failure
				// branch. For example, a status of 3 also shows the failure text.
				int status = intent.getIntExtra("status", 1);
				// both status values are treated as success
				if (status == 0 || status == 75776) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// On success the dialog asks the user to restart the device, under a
							// title taken from the OK string.
							Public.show_dialog(SettingsWifiActivity.this.getString(R.string.ok),
									SettingsWifiActivity.this.getString(R.string.please_restart_device),
									SettingsWifiActivity.this.getString(R.string.ok),
									SettingsWifiActivity.this);
						}
					});
				} else {

					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Public.show_dialog(SettingsWifiActivity.this.getString(R.string.ok),
									SettingsWifiActivity.this.getString(R.string.set_wifi_parameter_fail),
									SettingsWifiActivity.this.getString(R.string.ok),
									SettingsWifiActivity.this);
						}
					});
				}
			}
		}
	};
	
}
