/*
 * Shows and edits a connected recording device's settings as a fixed 13-row list, talking to the
 * device only through MessageService. Binding in onCreate leads to onServiceConnected, which sends
 * the first device query; replies come back as broadcasts that the receiver handles, and the
 * receiver is registered only between onResume and onPause. A user choice is stored in a tmp_*
 * field and sent on a background thread, and the matching reply commits it to the displayed field.
 * A factory reset walks factory_default_index through seven steps, where each reply handler runs
 * factory_default_proc again to send the next step. The adapter draws every row from the shared
 * fields, so a change to those fields is shown only after notifyDataSetChanged.
 */
package com.beldevik.zhupaidvr;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.device.DeviceCommand;
import com.ui.CamAlertDialog;
import com.beldevik.Public.CycleProgress;
import com.beldevik.Public.Public;
import com.service.MessageService;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Any change to a displayed value must be followed by adapter.notifyDataSetChanged(), because the
 * rows read the activity's fields directly and keep no copy.
 */
public class SettingsActivity extends Activity{
	public ImageButton btn_back;
	public TextView lbl_title;
	public ListView list_settings;
	public SettingListAdapter adapter;
	/**
	 * Null until onServiceConnected runs. Every send casts it to MessageService, so a send issued
	 * before the connection is made has no service to go to.
	 */
	private Service service;
	
	/**
	 * The next four fields come from the device-parameter reply. They are passed as extras to the
	 * Wi-Fi and version screens and shown in rows 0 and 10.
	 */
	private int channel;
	private String gl_ssid;
	private String gl_password;
	private String fw_version;
	/**
	 * Row 6 highlights a button only when this is exactly 50 or 60. A reply without the extra
	 * defaults it to 50.
	 */
	private int powerfrequency;
	/**
	 * Total capacity as the device reports it, printed with %d as whole GB. It stays -1 when the
	 * reply lacks the extra.
	 */
	private int sd_capacities_total;
	private float sd_capacities_used;
	/**
	 * Ready-made text for row 9. It is null before the first SD-space reply and "N/A" when that
	 * reply lacks a value.
	 */
	private String sd_space;
	/**
	 * Compared exactly against the GSENSOR_* constants in row 7, so any other value leaves all
	 * four buttons unselected.
	 */
	public int g_sensor;
	/**
	 * 0 draws the parking switch as off, and any other value draws it as on.
	 */
	public int parking_mode;
	
	/**
	 * The row whose options panel is open, or -1 for none. Only rows 4 to 7 actually draw an open
	 * panel.
	 */
	public int select_index;
	public boolean expanded;
	
	/**
	 * Tags put on the row buttons in getView. The click listener parses the tag back to an int and
	 * branches on these values.
	 */
	public final int TAG_SOUND_RECORD = 1000;
	public final int TAG_PARKING_MODE = 2000;
	public final int TAG_MOVIE_QUALITY_BTN_1 = 3001;
	public final int TAG_MOVIE_QUALITY_BTN_2 = 3002;
	public final int TAG_MOVIE_QUALITY_BTN_3 = 3003;
	public final int TAG_MOVIE_LENGTH_BTN_1 = 4001;
	public final int TAG_MOVIE_LENGTH_BTN_2 = 4002;
	public final int TAG_MOVIE_LENGTH_BTN_3 = 4003;
	public final int TAG_FREQUENCY_BTN_1 = 5001;
	public final int TAG_FREQUENCY_BTN_2 = 5002;
	public final int TAG_G_SENSOR_BTN_1 = 6001;
	public final int TAG_G_SENSOR_BTN_2 = 6002;
	public final int TAG_G_SENSOR_BTN_3 = 6003;
	public final int TAG_G_SENSOR_BTN_4 = 6004;
	/**
	 * Exact sensitivity values sent by SetGSensor and matched in row 7. A reported value above
	 * GSENSOR_CLOSE is clamped to it when received.
	 */
	public final int GSENSOR_CLOSE = 1999;
	public final int GSENSOR_LOW = 1150;
	public final int GSENSOR_MIDDLE = 1350;
	public final int GSENSOR_HIGH = 1550;
	
	/**
	 * Set from bindService's return value and cleared only by doUnbind, so it guards the single
	 * unbindService call.
	 */
	private boolean isBinded = false;
	//DeviceCommand implement
	DeviceCommand cmd = new DeviceCommand();
	
	/**
	 * The gl_* values mirror the device's record status as last reported or committed. gl_volume,
	 * gl_length, gl_fps and gl_resolution decide which row controls are drawn as selected.
	 */
	private int gl_volume = 0;
	private int gl_length = 0;
	private int gl_fps = 0;
	private long gl_bitrate = 0;
	private int gl_resolution = 0;
	private int gl_loop = 0;
	private int gl_capability = 0;
	private int switch_status = 0;
	
	/**
	 * The tmp_* values hold a value that has been requested but not yet confirmed. A success reply
	 * copies them into the live field, so a new click before the reply overwrites what will be
	 * committed.
	 */
	public int tmp_volume = 0;
	public int tmp_length = 0;
	public int tmp_resolution = 0;
	public int tmp_fps = 0;
	public int tmp_powerfrequency = 0;
	public int tmp_parking_mode = 0;
	public int tmp_g_sensor = 0;
	
	/**
	 * -1 when no factory reset is running; otherwise 0 to 6, the next step factory_default_proc
	 * will send. Reply handlers test it to choose between chaining the reset and showing a result
	 * dialog.
	 */
	public int factory_default_index;
	/**
	 * Created again for each format or reset. The reply handlers call methods on it, so a format
	 * reply arriving with no format started from this screen finds it null.
	 */
	public CycleProgress cycle_progress;
	
	/**
	 * Builds every row from the activity's fields. It has no data list of its own, so the row
	 * number alone decides the content.
	 */
	public class SettingListAdapter extends BaseAdapter {
		private LayoutInflater mInflater = LayoutInflater.from(SettingsActivity.this);

		public SettingListAdapter() {
            
        }

		@Override
		public int getCount() {
			// The row count is fixed, and getView and the item-click listener both rely on it. Row
			// order: 0 Wi-Fi, 1 sound, 2 parking, 3 time sync, 4 quality, 5 length, 6 frequency, 7
			// g-sensor, 8 phone space, 9 SD space, 10 version, 11 format, 12 factory reset.
			return 13;
		}

		@Override
		public Object getItem(int position) {
			// Rows carry no item object or id; callers identify a row by its position only.
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ItemHolder holder = null;
			// With no view to recycle, a new row is inflated and its child views are looked up
			// once into a holder. The holder is stored on the view at the end of getView.
			if (convertView == null) {
				holder = new ItemHolder();
				convertView = mInflater.inflate(R.layout.list_item_settings, null);
				holder.layout_item = (RelativeLayout)convertView.findViewById(R.id.layout_item);
				holder.name = (TextView)convertView.findViewById(R.id.lbl_name);
				holder.info = (TextView)convertView.findViewById(R.id.lbl_info);
				holder.button = (Button)convertView.findViewById(R.id.btn_switch);
				holder.img_arrow = (ImageView)convertView.findViewById(R.id.img_arrow);
				
				holder.layout_content = (LinearLayout)convertView.findViewById(R.id.layout_content);
				holder.btn_1 = (Button)convertView.findViewById(R.id.btn_1);
				holder.btn_2 = (Button)convertView.findViewById(R.id.btn_2);
				holder.btn_3 = (Button)convertView.findViewById(R.id.btn_3);
				holder.btn_4 = (Button)convertView.findViewById(R.id.btn_4);
				
			} else {
				// A recycled view carries the holder set by the setTag call at the end of an
				// earlier getView.
				holder = (ItemHolder) convertView.getTag();
			}

			// A recycled view keeps whatever the previous row set. These resets put the switch,
			// the info text, the button backgrounds, their colours and btn_3/btn_4 visibility back
			// to a neutral state before the position branches apply their own values.
			holder.button.setVisibility(View.GONE);
			holder.info.setText("");
			holder.btn_1.setBackgroundResource(R.drawable.setting_unselect);
			holder.btn_2.setBackgroundResource(R.drawable.setting_unselect);
			holder.btn_3.setBackgroundResource(R.drawable.setting_unselect);
			holder.btn_4.setBackgroundResource(R.drawable.setting_unselect);
			holder.btn_3.setVisibility(View.VISIBLE);
			holder.btn_4.setVisibility(View.VISIBLE);
			
			holder.btn_1.setTextColor(Color.argb(255, 112, 112, 112));
			holder.btn_2.setTextColor(Color.argb(255, 112, 112, 112));
			holder.btn_3.setTextColor(Color.argb(255, 112, 112, 112));
			holder.btn_4.setTextColor(Color.argb(255, 112, 112, 112));
			
			if (position == 0) {
				holder.name.setText(getString(R.string.link_setting));
				holder.img_arrow.setVisibility(View.VISIBLE);
				if (gl_ssid != null) {
					holder.info.setText(gl_ssid);
				}
			} else if (position == 1) {
				holder.name.setText(getString(R.string.record_setting));
				holder.button.setVisibility(View.VISIBLE);
				holder.img_arrow.setVisibility(View.GONE);
				holder.button.setTag(TAG_SOUND_RECORD);
				holder.button.setOnClickListener(click);
				// Any nonzero volume shows the switch as on; for example, a reported volume of 100
				// draws the on image.
				if (gl_volume == 0) {
					holder.button.setBackgroundResource(R.drawable.off);
				} else {
					holder.button.setBackgroundResource(R.drawable.on);
				}
			} else if (position == 2) {
				holder.name.setText(getString(R.string.parking_mode));
				holder.button.setVisibility(View.VISIBLE);
				holder.img_arrow.setVisibility(View.GONE);
				holder.button.setTag(TAG_PARKING_MODE);
				holder.button.setOnClickListener(click);
				if (parking_mode == 0) {//close
					holder.button.setBackgroundResource(R.drawable.off);
				} else {//on
					holder.button.setBackgroundResource(R.drawable.on);
				}
			} else if (position == 3) {
				holder.name.setText(getString(R.string.sync_time));
			} else if (position == 4) {
				holder.name.setText(getString(R.string.movie_quality));
				holder.btn_1.setText("1080P 30");
				holder.btn_2.setText("720P 30");
				holder.btn_1.setTag(TAG_MOVIE_QUALITY_BTN_1);
				holder.btn_2.setTag(TAG_MOVIE_QUALITY_BTN_2);
				holder.btn_3.setVisibility(View.GONE);
				holder.btn_4.setVisibility(View.GONE);
				
				// Only these two combinations select a button. For example, resolution 2 at fps 60
				// leaves both buttons unselected and the info text empty.
				if (gl_resolution == 2 && gl_fps == 30) {
					holder.btn_1.setBackgroundResource(R.drawable.setting_select);
					holder.info.setText("1080P 30fps");
					holder.btn_1.setTextColor(Color.WHITE);
				} else if (gl_resolution == 1 && gl_fps == 30) {
					holder.btn_2.setBackgroundResource(R.drawable.setting_select);
					holder.info.setText("720P 30fps");
					holder.btn_2.setTextColor(Color.WHITE);
				}
			} else if (position == 5) {
				holder.name.setText(getString(R.string.movie_length));
				holder.btn_1.setText(getString(R.string.one_minute));
				holder.btn_2.setText(getString(R.string.three_minute));
				holder.btn_3.setText(getString(R.string.five_minute));
				holder.btn_1.setTag(TAG_MOVIE_LENGTH_BTN_1);
				holder.btn_2.setTag(TAG_MOVIE_LENGTH_BTN_2);
				holder.btn_3.setTag(TAG_MOVIE_LENGTH_BTN_3);
				holder.btn_4.setVisibility(View.GONE);
				
				// Lengths 1, 3 and 5 map to the three buttons. Any other length, including the
				// default 0, selects none.
				if (gl_length == 1) {
					holder.btn_1.setBackgroundResource(R.drawable.setting_select);
					holder.info.setText(getString(R.string.one_minute));
					holder.btn_1.setTextColor(Color.WHITE);
				} else if (gl_length == 3){
					holder.btn_2.setBackgroundResource(R.drawable.setting_select);
					holder.info.setText(getString(R.string.three_minute));
					holder.btn_2.setTextColor(Color.WHITE);
				} else if (gl_length == 5){
					holder.btn_3.setBackgroundResource(R.drawable.setting_select);
					holder.info.setText(getString(R.string.five_minute));
					holder.btn_3.setTextColor(Color.WHITE);
				}
			} else if (position == 6) {
				holder.name.setText(getString(R.string.frequency));
				holder.btn_1.setText("50 HZ");
				holder.btn_2.setText("60 HZ");
				holder.btn_1.setTag(TAG_FREQUENCY_BTN_1);
				holder.btn_2.setTag(TAG_FREQUENCY_BTN_2);
				holder.btn_3.setVisibility(View.GONE);
				holder.btn_4.setVisibility(View.GONE);
				
				if (powerfrequency == 50) {
					holder.btn_1.setBackgroundResource(R.drawable.setting_select);
					holder.info.setText("50 HZ");
					holder.btn_1.setTextColor(Color.WHITE);
				} else if (powerfrequency == 60) {
					holder.btn_2.setBackgroundResource(R.drawable.setting_select);
					holder.info.setText("60 HZ");
					holder.btn_2.setTextColor(Color.WHITE);
				}
			} else if (position == 7) {
				holder.name.setText(getString(R.string.g_sensor));
				holder.btn_1.setText(getString(R.string.close));
				holder.btn_2.setText(getString(R.string.low));
				holder.btn_3.setText(getString(R.string.middle));
				holder.btn_4.setText(getString(R.string.high));
				holder.btn_1.setTag(TAG_G_SENSOR_BTN_1);
				holder.btn_2.setTag(TAG_G_SENSOR_BTN_2);
				holder.btn_3.setTag(TAG_G_SENSOR_BTN_3);
				holder.btn_4.setTag(TAG_G_SENSOR_BTN_4);
				
				if (g_sensor == GSENSOR_CLOSE) {
					holder.btn_1.setBackgroundResource(R.drawable.setting_select);
					holder.info.setText(getString(R.string.close));
					holder.btn_1.setTextColor(Color.WHITE);
				} else if (g_sensor == GSENSOR_LOW){
					holder.btn_2.setBackgroundResource(R.drawable.setting_select);
					holder.info.setText(getString(R.string.low));
					holder.btn_2.setTextColor(Color.WHITE);
				} else if (g_sensor == GSENSOR_MIDDLE){
					holder.btn_3.setBackgroundResource(R.drawable.setting_select);
					holder.info.setText(getString(R.string.middle));
					holder.btn_3.setTextColor(Color.WHITE);
				} else if (g_sensor == GSENSOR_HIGH){
					holder.btn_4.setBackgroundResource(R.drawable.setting_select);
					holder.info.setText(getString(R.string.high));
					holder.btn_4.setTextColor(Color.WHITE);
				}
				
			} else if (position == 8) {
				holder.name.setText(getString(R.string.mobile_space));
				// The used and total amounts are laid out on two lines because the format string
				// contains a newline.
				holder.info.setLines(2);
				long avail = Public.getAvailableExternalMemorySize();
				long total = Public.getTotalExternalMemorySize();
				// Used space is total minus available, both taken from Public helpers, and each
				// amount is formatted by Public.format_disk_size.
				long used = total - avail;
				String str = String.format("%s%s\n%s%s", 
						getString(R.string.used_),
						Public.format_disk_size(used),
						getString(R.string.total_),
						Public.format_disk_size(total));
				holder.info.setText(str);
				holder.img_arrow.setVisibility(View.GONE);
			} else if (position == 9) {
				holder.name.setText(getString(R.string.sd_space));
				holder.info.setText(sd_space);
				holder.img_arrow.setVisibility(View.GONE);
			} else if (position == 10) {
				holder.name.setText(getString(R.string.version_info));
				holder.img_arrow.setVisibility(View.VISIBLE);
				holder.info.setText(Public.getAppVersionName(SettingsActivity.this));
			} else if (position == 11) {
				holder.name.setText(getString(R.string.format_sd));
				holder.img_arrow.setVisibility(View.GONE);
			} else if (position == 12) {
				holder.name.setText(getString(R.string.factory_default));
				holder.img_arrow.setVisibility(View.GONE);
			}
			
			// Only rows 4 to 7 have an options panel. Selecting any other row still draws the
			// collapsed look, with the plain arrow and the light background.
			if (position == select_index && expanded == true) {
				if (position == 4 || position == 5 || position == 6 || position == 7) {
					holder.img_arrow.setImageResource(R.drawable.arrow_down);
					holder.layout_item.setBackgroundColor(Color.argb(255, 233, 233, 233));
					holder.layout_content.setVisibility(View.VISIBLE);
				} else {
					holder.img_arrow.setImageResource(R.drawable.arrow);
					holder.layout_item.setBackgroundColor(Color.argb(255, 248, 248, 248));
					holder.layout_content.setVisibility(View.GONE);
				}
			} else {
				holder.img_arrow.setImageResource(R.drawable.arrow);
				holder.layout_item.setBackgroundColor(Color.argb(255, 248, 248, 248));
				holder.layout_content.setVisibility(View.GONE);
			}
			
			// The same listener is set on every row's buttons at each bind. It tells them apart
			// only by the tags set above, so a hidden button with a stale tag is never clicked.
			holder.btn_1.setOnClickListener(click);
			holder.btn_2.setOnClickListener(click);
			holder.btn_3.setOnClickListener(click);
			holder.btn_4.setOnClickListener(click);

			// Stored so that the next getView for this recycled view can reuse the holder instead
			// of looking the views up again.
			convertView.setTag(holder);
			return convertView;
		}

		/**
		 * Caches a row's child views so that a recycled row does not repeat findViewById.
		 */
		public final class ItemHolder {
			public RelativeLayout layout_item = null;
			public TextView name = null;
			public TextView info = null;
			public Button button = null;
			public ImageView img_arrow = null;
			
			public LinearLayout layout_content = null;
			public Button btn_1 = null;
			public Button btn_2 = null;
			public Button btn_3 = null;
			public Button btn_4 = null;
		}
	}
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    setContentView(R.layout.settings);
	    
	    // Public.initState is called before any view is set up.
	    Public.initState(SettingsActivity.this);
	    
	    btn_back = (ImageButton)findViewById(R.id.btn_back);
	    btn_back.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View arg0) {
				finish();
			}
		});
	    lbl_title = (TextView)findViewById(R.id.lbl_title);
	    lbl_title.setText(getString(R.string.settings));
	    
	    list_settings = (ListView)findViewById(R.id.list_settings);
		adapter = new SettingListAdapter();
		list_settings.setAdapter(adapter);
		// Rows 0, 3 and 10 open other screens, and rows 11 and 12 ask for confirmation. Every
		// other row toggles the options panel, even though only rows 4 to 7 draw one.
		list_settings.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The Wi-Fi screen gets the channel, SSID and password from the last
				// device-parameter reply; they are null or the default channel 1 if that reply has
				// not come yet.
				if (position == 0) {
					Intent intent = new Intent(SettingsActivity.this, SettingsWifiActivity.class);
					intent.putExtra("channel", channel);
					intent.putExtra("ssid", gl_ssid);
					intent.putExtra("pwd", gl_password);
					startActivity(intent);
				} else if (position == 3) {
					Intent intent = new Intent(SettingsActivity.this, SettingsTimeActivity.class);
					startActivity(intent);
				} else if (position == 10) {
					Intent intent = new Intent(SettingsActivity.this, SettingsVersionActivity.class);
					intent.putExtra("fw_version", fw_version);
					startActivity(intent);
				} else if (position == 11) {		
					// Html.fromHtml followed by toString keeps only the plain text, so the font
					// markup has no effect on the message shown.
					Spanned str = Html.fromHtml("<font size=22px>"+getString(R.string.warning_)+"</font>" + getString(R.string.sure_format));
					CamAlertDialog.Builder customBuilder = new CamAlertDialog.Builder(SettingsActivity.this);
					// The positive slot carries the Cancel label and only dismisses the dialog.
					// The negative slot carries OK and starts the format.
					customBuilder.setTitle("").setMessage(str.toString())
					.setPositiveButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).setNegativeButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							
							cycle_progress = new CycleProgress(SettingsActivity.this);
							// The progress popup is anchored to the back button's window and
							// centred at the bottom.
							cycle_progress.showAtLocation((View) findViewById(R.id.btn_back), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
							cycle_progress.set_progress_value_visible(false);
							cycle_progress.set_msg_1(getString(R.string.format_sd));
							cycle_progress.set_msg_2(getString(R.string.please_waiting));
							cycle_progress.start();
							
							// The send runs off the UI thread. Only a failed send is handled here;
							// the device's answer arrives later as BROADCAST_SET_SD_FORMAT.
							Thread t = new Thread() {  
				                public void run() {
				                	boolean ret = ((MessageService)service).send(cmd.SetSDFormat().toString());
									if (ret == false) {
										runOnUiThread(new Runnable() {  
							                public void run() {
							                	cycle_progress.dismiss();
							                	Public.show_dialog("", getString(R.string.format_failed),
														getString(R.string.ok), SettingsActivity.this);
							                }  
							            });
									}
				                }
							};  
							t.start();  
						}
					});
					Dialog dialog = customBuilder.create();
					// Not cancelable, so the dialog closes only through one of its two buttons.
					dialog.setCancelable(false);
					dialog.show();
				} else if (position == 12) {
					Spanned str = Html.fromHtml("<font size=22px>"+getString(R.string.warning_)+"</font>" + getString(R.string.sure_factory_reset));
					CamAlertDialog.Builder customBuilder = new CamAlertDialog.Builder(SettingsActivity.this);
					customBuilder.setTitle("").setMessage(str.toString())
					.setPositiveButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).setNegativeButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							cycle_progress = new CycleProgress(SettingsActivity.this);
							cycle_progress.showAtLocation((View) findViewById(R.id.btn_back), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
							cycle_progress.set_progress_value_visible(false);
							cycle_progress.set_msg_1(getString(R.string.factory_resetting));
							cycle_progress.set_msg_2(getString(R.string.please_waiting));
							cycle_progress.start();
							
							// Step 0 is the first reset step. Each later step is started from the
							// reply handler of the step before it.
							factory_default_index = 0;
							factory_default_proc();
						}
					});
					Dialog dialog = customBuilder.create();
					dialog.setCancelable(false);
					dialog.show();
				} else {
					// Tapping the selected row again closes it; tapping another row moves the
					// selection there. Either way the list is redrawn.
					if (select_index == position) {
						expanded = false;
						select_index = -1;
					} else {
						expanded = true;
						select_index = position;	
					}
					adapter.notifyDataSetChanged();
				}
			}
		});

	    // Binding is asynchronous. The first device query is sent from onServiceConnected, not
	    // from here.
	    doBind();
	    
	    // These run before any callback can arrive on the main thread, so the list and the reply
	    // handlers start with nothing selected and no reset running.
	    select_index = -1;
	    factory_default_index = -1;
	}

	protected void onResume() {
		super.onResume();

		// Each return to the screen starts with every options panel closed.
		select_index = -1;
		expanded = false;
		adapter.notifyDataSetChanged();
		
		// The same receiver is registered once per action. The single unregisterReceiver in
		// onPause removes it for all of them, so replies that arrive while paused are not handled.
		registerReceiver(receiver, new IntentFilter("BROADCAST_GET_DEVICE_PARAMETER"));
		registerReceiver(receiver, new IntentFilter("BROADCAST_GET_RECORD_STATUS"));
		registerReceiver(receiver, new IntentFilter("BROADCAST_SET_RECORD_VOLUMN"));
		registerReceiver(receiver, new IntentFilter("BROADCAST_SET_RECORD_PARAMETER"));
		registerReceiver(receiver, new IntentFilter("BROADCAST_SET_RECORD_LENGTH"));
		registerReceiver(receiver, new IntentFilter("BROADCAST_SET_POWER_FRQUENCY"));
		
		registerReceiver(receiver, new IntentFilter("BROADCAST_GET_SD_SPACE"));
		registerReceiver(receiver, new IntentFilter("BROADCAST_SET_SD_FORMAT"));
		registerReceiver(receiver, new IntentFilter("BROADCAST_SET_GSENSOR"));
		registerReceiver(receiver, new IntentFilter("BROADCAST_GET_PARKING_MODE"));
		registerReceiver(receiver, new IntentFilter("BROADCAST_SET_WIFI"));
		registerReceiver(receiver, new IntentFilter("BROADCAST_SET_WIFI_PARAMETER"));
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		doUnbind();
	}

	protected void onPause() {
		super.onPause();

		unregisterReceiver(receiver);
	}
	
	/**
	 * Handles the device's replies as they arrive from MessageService. The GET replies chain one
	 * after another: device parameters, then record status, then SD space, then parking mode. Each
	 * SET reply commits its tmp_* value into the live field only when the status matches that
	 * command's success code. While a factory reset is in progress, each success also triggers the
	 * next reset step and each failure ends the reset.
	 */
	BroadcastReceiver receiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// getAction is called without a null check, which is fine here because every
			// registered filter matches a named action.
			if (action.equals("BROADCAST_GET_DEVICE_PARAMETER")) {
				// Missing extras fall back to channel 1, 50 Hz and sensitivity 0. A sensitivity of
				// 0 matches no g-sensor button.
				channel = intent.getIntExtra("channel", 1);
				gl_ssid = intent.getStringExtra("ssid");
				gl_password = intent.getStringExtra("pwd");
				fw_version = intent.getStringExtra("fwversion");
				powerfrequency = intent.getIntExtra("powerfrequency", 50);
				g_sensor = intent.getIntExtra("gsensor_sensitivity", 0);
				// Any reported value above the off level is clamped to it; for example, 2500
				// becomes 1999 and row 7 shows the first button selected.
				if (g_sensor > GSENSOR_CLOSE) {
					g_sensor = GSENSOR_CLOSE;
				}
				
				adapter.notifyDataSetChanged();
				
				// Asks for the record status next. Its reply then asks for SD space, so the screen
				// fills in over several round trips.
				Thread t = new Thread() {  
	                public void run() {
	                	
	                	boolean ret = ((MessageService)service).send(
								cmd.GetRecordStatus().toString());
						if (ret == false) {
							runOnUiThread(new Runnable() {  
				                public void run() {
				                	
				                }
				            });
						}
	                }
				};  
				t.start();
				
			} else if (action.equals("BROADCAST_GET_RECORD_STATUS")) {
				// These values replace the displayed record settings wholesale, including any
				// earlier committed tmp_* values.
				switch_status = intent.getIntExtra("recstatus", 0);
				gl_volume = intent.getIntExtra("volume", 0);
				gl_length = intent.getIntExtra("length", 0);
				gl_fps = intent.getIntExtra("fps", 0);
				gl_bitrate = intent.getLongExtra("bitrate", 0);
				gl_resolution = intent.getIntExtra("resolution", 0);
				gl_loop = intent.getIntExtra("loop", 0);
				gl_capability = intent.getIntExtra("capability", 0);

				adapter.notifyDataSetChanged();
				
				//get sdcard space
				Thread t = new Thread() {  
	                public void run() {
	                	boolean ret = ((MessageService)service).send(cmd.GetSDSpace().toString());
						if (ret == false) {
							runOnUiThread(new Runnable() {  
				                public void run() {
				                	
				                }  
				            });
						}
	                }
				};  
				t.start(); 
				
			} else if (action.equals("BROADCAST_SET_RECORD_VOLUMN")) {
				// A missing status defaults to 1, which matches no success code, so it is treated
				// as a refusal.
				int status = intent.getIntExtra("status", 1);
				// Each SET action has its own success code. Only a match commits the pending
				// value.
				if (status == 72704) {
					gl_volume = tmp_volume;
					
					runOnUiThread(new Runnable() {  
		                public void run() {
		                	adapter.notifyDataSetChanged();
		                	// During a reset, the next step is sent 200 ms later instead of
		                	// showing the success dialog.
		                	if (factory_default_index != -1) {
		                		new Handler().postDelayed(new Runnable() {  
				        	        public void run() {
				        	        	factory_default_proc();
				        	        }  
				        	    }, 200);
		                	} else {
		                		Public.show_dialog(getString(R.string.ok), getString(R.string.set_record_volumn_success),
									getString(R.string.ok), SettingsActivity.this);
		                	}
		                	
		                }  
		            });
				} else {
					runOnUiThread(new Runnable() {  
		                public void run() {
		                	// A refused step ends a running factory reset, as a failed send does.
		                	if (factory_default_index != -1) {
		                		cycle_progress.dismiss();
		                		factory_default_index = -1;
		                	}
		                	Public.show_dialog(getString(R.string.ok), getString(R.string.set_record_volumn_fail),
								getString(R.string.ok), SettingsActivity.this);
		                }  
		            });
				}
				
			} else if (action.equals("BROADCAST_SET_RECORD_PARAMETER")) {
				// Commits both resolution and fps from the pending pair. The bitrate was already
				// stored when the request was made.
				int status = intent.getIntExtra("status", 1);
				if (status == 73216) {
					gl_resolution = tmp_resolution;
					gl_fps = tmp_fps;
					
					runOnUiThread(new Runnable() {  
		                public void run() {
		                	adapter.notifyDataSetChanged();
		                	// After a record-parameter change the next reset step waits 3500 ms,
		                	// longer than the 200 ms used after volume, frequency and Wi-Fi
		                	// changes.
		                	if (factory_default_index != -1) {
		                		new Handler().postDelayed(new Runnable() {  
				        	        public void run() {
				        	        	factory_default_proc();
				        	        }  
				        	    }, 3500);
		                	} else {
		                		Public.show_dialog(getString(R.string.ok), getString(R.string.set_record_parameter_success),
										getString(R.string.ok), SettingsActivity.this, 3000);
		                	}
		                }  
		            });
				} else {
					runOnUiThread(new Runnable() {  
		                public void run() {
		                	if (factory_default_index != -1) {
		                		cycle_progress.dismiss();
		                		factory_default_index = -1;
		                	}
		                	Public.show_dialog(getString(R.string.ok), getString(R.string.set_record_parameter_fail),
									getString(R.string.ok), SettingsActivity.this);
		                }  
		            });
				}
			} else if (action.equals("BROADCAST_SET_RECORD_LENGTH")) {
				int status = intent.getIntExtra("status", 1);
				// Commits the length request as 1, 3 or 5, which redraws row 5 with the matching
				// button.
				if (status == 72960) {
					gl_length = tmp_length;
					
					runOnUiThread(new Runnable() {  
		                public void run() {
		                	adapter.notifyDataSetChanged();
		                	// As with record parameters, the next reset step waits 3500 ms here.
		                	if (factory_default_index != -1) {
		                		new Handler().postDelayed(new Runnable() {  
				        	        public void run() {
				        	        	factory_default_proc();
				        	        }  
				        	    }, 3500);
		                	} else {
		                		Public.show_dialog(getString(R.string.ok), getString(R.string.set_record_length_success),
										getString(R.string.ok), SettingsActivity.this, 3000);
		                	}
		                }  
		            });
				} else {
					runOnUiThread(new Runnable() {  
		                public void run() {
		                	if (factory_default_index != -1) {
		                		cycle_progress.dismiss();
		                		factory_default_index = -1;
		                	}
		                	Public.show_dialog(getString(R.string.ok), getString(R.string.set_record_length_fail),
									getString(R.string.ok), SettingsActivity.this);
		                }  
		            });
				}
			} else if (action.equals("BROADCAST_SET_POWER_FRQUENCY")) {
				int status = intent.getIntExtra("status", 1);
				// Commits 50 or 60, depending on which frequency button or reset step made the
				// request.
				if (status == 74496) {
					powerfrequency = tmp_powerfrequency;
					
					runOnUiThread(new Runnable() {  
		                public void run() {
		                	adapter.notifyDataSetChanged();
		                	if (factory_default_index != -1) {
		                		new Handler().postDelayed(new Runnable() {  
				        	        public void run() {
				        	        	factory_default_proc();
				        	        }  
				        	    }, 200);
		                	} else {
		                		Public.show_dialog(getString(R.string.ok), getString(R.string.set_power_frequency_success),
										getString(R.string.ok), SettingsActivity.this);
		                	}
		                }  
		            });
				} else {
					runOnUiThread(new Runnable() {  
		                public void run() {
		                	if (factory_default_index != -1) {
		                		cycle_progress.dismiss();
		                		factory_default_index = -1;
		                	}
		                	Public.show_dialog(getString(R.string.ok), getString(R.string.set_power_frequency_fail),
									getString(R.string.ok), SettingsActivity.this);
		                }  
		            });
				}
			} else if (action.equals("BROADCAST_SET_SD_FORMAT")) {
				// The progress popup is switched to its completed state before the status is
				// checked. On failure it is then dismissed; on success it stays up showing the
				// completed message.
				int status = intent.getIntExtra("status", 1);
				cycle_progress.set_completed();
				cycle_progress.set_msg_1(getString(R.string.format_sd));
				cycle_progress.set_msg_2(getString(R.string.format_completed));
				
				if (status == 66816) {
					// The checks skip "N/A" and a space not yet reported alike. After a successful
					// format, used space is shown as zero while the total is kept.
					if (sd_space != null && sd_space.length() > 5) {
						sd_capacities_used = 0;
						sd_space = String.format("%s%.1f GB\n%s%d GB", 
								getString(R.string.used_),
								sd_capacities_used,
								getString(R.string.total_), 
								sd_capacities_total);
						
						runOnUiThread(new Runnable() {  
			                public void run() {
			            		adapter.notifyDataSetChanged();
			                }
			            });
					}
					
				} else {
					runOnUiThread(new Runnable() {  
		                public void run() {
		            		cycle_progress.dismiss();
		            		Public.show_dialog(getString(R.string.ok), getString(R.string.format_failed),
		            				getString(R.string.ok), SettingsActivity.this);
		                }
		            });
				}
				
			} else if (action.equals("BROADCAST_GET_SD_SPACE")) {
				// available is treated as a percentage free. For example, total 32 with available
				// 25 gives used 75, and 32*75 = 2400 in int arithmetic, then /100.0f = 24.0, shown
				// as "24.0 GB" used of "32 GB".
				int available = intent.getIntExtra("available", -1);
				sd_capacities_total = intent.getIntExtra("total", -1);
				int used = 100-available;
				
				// If either extra is missing, the row shows "N/A" instead of a computed amount.
				if (available != -1 && sd_capacities_total != -1) {
					sd_capacities_used = sd_capacities_total*used/100.0f;
					sd_space = String.format("%s%.1f GB\n%s%d GB", 
							getString(R.string.used_),
							sd_capacities_used,
							getString(R.string.total_), 
							sd_capacities_total);
				} else {
					sd_space = "N/A";
				}
				
				// The parking-mode query is the last request in the startup chain; its reply
				// starts no further request.
				Thread t = new Thread() {  
	                public void run() {
	                	
	                	boolean ret = ((MessageService)service).send(
	                			CustomCommand.GetParkingMode().toString());
						if (ret == false) {
							runOnUiThread(new Runnable() {  
				                public void run() {
				                	
				                }
				            });
						}
	                }
				};  
				t.start();				
				
				adapter.notifyDataSetChanged();
			} else if (action.equals("BROADCAST_SET_GSENSOR")) {
				int status = intent.getIntExtra("status", 1);
				// On success the new sensitivity is committed, and row 7 then highlights the
				// matching button.
				if (status == 77312) {
					g_sensor = tmp_g_sensor;
					
			    	adapter.notifyDataSetChanged();

			    	runOnUiThread(new Runnable() {  
		                public void run() {
		                	// This also commits tmp_parking_mode, which holds the parking mode the
		                	// device reported or applied (a failed set puts it back), so it is
		                	// restated here.
		                	parking_mode = tmp_parking_mode;
		                	adapter.notifyDataSetChanged();
		                	if (factory_default_index != -1) {
		                		// The g-sensor change is the last reset step, so setting -1 here
		                		// makes the following factory_default_proc call show completion
		                		// instead of sending another step.
		                		factory_default_index = -1;
		                		new Handler().postDelayed(new Runnable() {  
				        	        public void run() {
				        	        	factory_default_proc();
				        	        }  
				        	    }, 200);
		                	} else {
		                		Public.show_dialog(getString(R.string.ok), getString(R.string.set_gsensor_success),
										getString(R.string.ok), SettingsActivity.this);
		                	}
		                }  
		            });
				} else {
					runOnUiThread(new Runnable() {  
		                public void run() {
		                	if (factory_default_index != -1) {
		                		cycle_progress.dismiss();
		                		factory_default_index = -1;
		                	}
		                	Public.show_dialog(getString(R.string.ok), getString(R.string.set_gsensor_fail),
									getString(R.string.ok), SettingsActivity.this);
		                }  
		            });
				}
			} else if (action.equals("BROADCAST_GET_PARKING_MODE")) {
				// Sets both fields so that a later g-sensor success, which copies tmp_parking_mode
				// into parking_mode, keeps the reported value.
				int value = intent.getIntExtra("value", 0);
				parking_mode = value;
				tmp_parking_mode = value;
				adapter.notifyDataSetChanged();
			} else if (action.equals("BROADCAST_SET_WIFI") || action.equals("BROADCAST_SET_WIFI_PARAMETER")) {
				int status = intent.getIntExtra("status", 1);
				// Both 0 and this other code count as success for either Wi-Fi action. Outside a
				// reset, success tells the user to restart the device.
				if (status == 0 || status == 75776) {
					runOnUiThread(new Runnable() {  
		                public void run() {
		                	if (factory_default_index != -1) {
		                		new Handler().postDelayed(new Runnable() {  
				        	        public void run() {
				        	        	factory_default_proc();
				        	        }  
				        	    }, 200);
		                	} else {
		                		Public.show_dialog(getString(R.string.ok), getString(R.string.please_restart_device),
										getString(R.string.ok), SettingsActivity.this);
		                	}
		                }  
		            });
					
				} else {
					runOnUiThread(new Runnable() {  
		                public void run() {
		                	if (factory_default_index != -1) {
		                		cycle_progress.dismiss();
		                		factory_default_index = -1;
		                	}
		                	Public.show_dialog(getString(R.string.ok), getString(R.string.set_wifi_parameter_fail),
									getString(R.string.ok), SettingsActivity.this);
		                }
		            });
				}
			}
		}
	};
	
	
	/**
	 * Receives the MessageService instance and starts the query chain once the binding is made.
	 */
	private ServiceConnection conn = new ServiceConnection() {  
        public void onServiceConnected(ComponentName name, IBinder binder) {
        	isBinded = true;
        	service = ((MessageService.ServiceBinder) binder).getService();
        	
        	Thread t = new Thread() {  
                public void run() {
                	
                	// First request of the chain: its BROADCAST_GET_DEVICE_PARAMETER reply fills
                	// rows 0, 6, 7 and 10 and then asks for the record status.
                	boolean ret = ((MessageService)service).send(
							cmd.GetDeviceParameter().toString());
					if (ret == false) {
						runOnUiThread(new Runnable() {  
			                public void run() {
			                	
			                }
			            });
					}
                }
			};  
			t.start();
        }
          
        public void onServiceDisconnected(ComponentName name) {  
        	// The binding stays until unbindService, so isBinded is kept.
        }
    };
    
    /**
     * Binds with BIND_AUTO_CREATE, so the service is created if it is not already running.
     */
    private void doBind() {
    	Intent intent = new Intent();
        intent.setClass(SettingsActivity.this, MessageService.class);
        isBinded = bindService(intent, conn, Context.BIND_AUTO_CREATE);
    }
    
    /**
     * This unbinds whenever bindService succeeded, also before the connection is made or after
     * onServiceDisconnected.
     */
    private void doUnbind() {
    	if (isBinded) {
    		unbindService(conn);
    		
    		isBinded = false;
    	}
    }
    
    /**
     * Shared by the row switches and the option buttons. It maps the clicked tag to a pending
     * value, then sends the matching request on a new thread.
     */
    public View.OnClickListener click = new View.OnClickListener() {
		public void onClick(View v) {
			// Closes any open panel as soon as an option is chosen. Clearing select_index is
			// enough for getView to draw every row collapsed.
			select_index = -1;
			adapter.notifyDataSetChanged();
			
			// The tag is an Integer boxed by setTag, read back through its string form; a view
			// with no tag would fail here.
			if (Integer.parseInt(v.getTag().toString()) == TAG_SOUND_RECORD) {
				// Toggles between 0 and 100. For example, a current volume of 40 counts as on and
				// sends 0.
				if (gl_volume > 0) {
					tmp_volume = 0;
				} else {
					tmp_volume = 100;
				}
				Thread t = new Thread() {  
	                public void run() {
	                	
	                	boolean ret = ((MessageService)service).send(
								cmd.SetRecordAudioStatus(tmp_volume).toString());
						if (ret == false) {
							runOnUiThread(new Runnable() {  
				                public void run() {
									Public.show_dialog(getString(R.string.ok), getString(R.string.set_record_volumn_fail),
											getString(R.string.ok), SettingsActivity.this);
				                }
				            });
						}
	                }
				};  
				t.start();
			} else if (Integer.parseInt(v.getTag().toString()) == TAG_PARKING_MODE) {
				if (parking_mode == 0) {
					tmp_parking_mode = 1;
				} else {
					tmp_parking_mode = 0;
				}
				
				// Unlike the other settings, parking mode is committed as soon as the send
				// succeeds, without waiting for a device reply.
				Thread t = new Thread() {
					public void run() {
						boolean ret = ((MessageService)service).send(
								CustomCommand.SetParkingMode(tmp_parking_mode).toString());
						
						if (ret == false) {
							runOnUiThread(new Runnable() {  
				                public void run() {
				                	// A failed send puts the pending value back to the current
				                	// mode, so a later g-sensor success does not commit it.
				                	tmp_parking_mode = parking_mode;
									Public.show_dialog(getString(R.string.ok), getString(R.string.set_parking_mode_fail),
											getString(R.string.ok), SettingsActivity.this);
				                }
				            });
						} else {
							runOnUiThread(new Runnable() {  
				                public void run() {
				                	parking_mode = tmp_parking_mode;
				                	adapter.notifyDataSetChanged();
									Public.show_dialog(getString(R.string.ok), getString(R.string.set_parking_mode_success),
											getString(R.string.ok), SettingsActivity.this);
				                }
				            });
						}
					}
				};
				t.start();
			} else if (Integer.parseInt(v.getTag().toString()) == TAG_MOVIE_QUALITY_BTN_1) {
				// The bitrate goes straight into gl_bitrate because it is sent with the request
				// and no reply field carries it. 1080P uses 7340032 and 720P uses 3145728.
				gl_bitrate =  7340032;
				tmp_fps = 30;
				tmp_resolution = 2;
			} else if (Integer.parseInt(v.getTag().toString()) == TAG_MOVIE_QUALITY_BTN_2) {
				gl_bitrate = 3145728;
				tmp_fps = 30;
				tmp_resolution = 1;
			} else if (Integer.parseInt(v.getTag().toString()) == TAG_MOVIE_LENGTH_BTN_1) {
				tmp_length = 1;
			} else if (Integer.parseInt(v.getTag().toString()) == TAG_MOVIE_LENGTH_BTN_2) {
				tmp_length = 3;
			} else if (Integer.parseInt(v.getTag().toString()) == TAG_MOVIE_LENGTH_BTN_3) {
				tmp_length = 5;
			} else if (Integer.parseInt(v.getTag().toString()) == TAG_FREQUENCY_BTN_1) {
				tmp_powerfrequency = 50;
			} else if (Integer.parseInt(v.getTag().toString()) == TAG_FREQUENCY_BTN_2) {
				tmp_powerfrequency = 60;
			} else if (Integer.parseInt(v.getTag().toString()) == TAG_G_SENSOR_BTN_1) {
				tmp_g_sensor = GSENSOR_CLOSE;
			} else if (Integer.parseInt(v.getTag().toString()) == TAG_G_SENSOR_BTN_2) {
				tmp_g_sensor = GSENSOR_LOW;
			} else if (Integer.parseInt(v.getTag().toString()) == TAG_G_SENSOR_BTN_3) {
				tmp_g_sensor = GSENSOR_MIDDLE;
			} else if (Integer.parseInt(v.getTag().toString()) == TAG_G_SENSOR_BTN_4) {
				tmp_g_sensor = GSENSOR_HIGH;
			}
			
			// Quality, length, frequency and g-sensor clicks send only here, after the branches
			// above have set the matching tmp_* value.
			if (Integer.parseInt(v.getTag().toString()) == TAG_MOVIE_QUALITY_BTN_1
					|| Integer.parseInt(v.getTag().toString()) == TAG_MOVIE_QUALITY_BTN_2
					|| Integer.parseInt(v.getTag().toString()) == TAG_MOVIE_QUALITY_BTN_3) {
				Thread t = new Thread() {  
	                public void run() {	                	
	                	boolean ret = ((MessageService)service).send(
								cmd.SetRecordParameters(gl_bitrate, tmp_fps, tmp_resolution).toString());
						if (ret == false) {
							runOnUiThread(new Runnable() {  
				                public void run() {
									Public.show_dialog(getString(R.string.ok), getString(R.string.set_record_parameter_fail),
											getString(R.string.ok), SettingsActivity.this);
				                }  
				            });
						}
	                }
				};  
				t.start(); 
			}
			if (Integer.parseInt(v.getTag().toString()) == TAG_MOVIE_LENGTH_BTN_1
					|| Integer.parseInt(v.getTag().toString()) == TAG_MOVIE_LENGTH_BTN_2
					|| Integer.parseInt(v.getTag().toString()) == TAG_MOVIE_LENGTH_BTN_3) {
				Thread t = new Thread() {  
	                public void run() {	                	
	                	boolean ret = ((MessageService)service).send(
								cmd.SetRecordLength(tmp_length).toString());
						if (ret == false) {
							runOnUiThread(new Runnable() {  
				                public void run() {
									Public.show_dialog(getString(R.string.ok), getString(R.string.set_record_length_fail),
											getString(R.string.ok), SettingsActivity.this);
				                }  
				            });
						}
	                }
				};  
				t.start();
			}
			if (Integer.parseInt(v.getTag().toString()) == TAG_FREQUENCY_BTN_1
					|| Integer.parseInt(v.getTag().toString()) == TAG_FREQUENCY_BTN_2) {
				Thread t = new Thread() {  
	                public void run() {	                	
	                	boolean ret = ((MessageService)service).send(
								cmd.SetPowerFrequency(tmp_powerfrequency).toString());
						if (ret == false) {
							runOnUiThread(new Runnable() {  
				                public void run() {
									Public.show_dialog(getString(R.string.ok), getString(R.string.set_power_frequency_fail),
											getString(R.string.ok), SettingsActivity.this);
				                }  
				            });
						}
	                }
				};  
				t.start();
			}
			if (Integer.parseInt(v.getTag().toString()) == TAG_G_SENSOR_BTN_1
					|| Integer.parseInt(v.getTag().toString()) == TAG_G_SENSOR_BTN_2
					|| Integer.parseInt(v.getTag().toString()) == TAG_G_SENSOR_BTN_3
					|| Integer.parseInt(v.getTag().toString()) == TAG_G_SENSOR_BTN_4) {
				Thread t = new Thread() {  
	                public void run() {	                	
	                	boolean ret = ((MessageService)service).send(
								cmd.SetGSensor(tmp_g_sensor).toString());
						if (ret == false) {
							runOnUiThread(new Runnable() {  
				                public void run() {
									Public.show_dialog(getString(R.string.ok), getString(R.string.set_gsensor_fail),
											getString(R.string.ok), SettingsActivity.this);
				                }  
				            });
						}
	                }
					
				};  
				t.start();
			}
		}
	};
	
	/**
	 * Sends one reset step per call, using factory_default_index to pick it. Each step sets its
	 * default, advances the index, then sends; the step's reply handler calls this method again.
	 * Order: volume 100, 1080P at 30 fps, 3-minute length, 50 Hz, Wi-Fi parameters, parking off,
	 * middle g-sensor.
	 */
	public void factory_default_proc() {
		Log.e("", "factory_default_index ==== " + factory_default_index);
		// -1 here means the last step has succeeded, so the popup switches to its completed state
		// and is left for the user to close.
		if (factory_default_index == -1) {
			cycle_progress.set_completed();
			cycle_progress.set_msg_1(getString(R.string.factory_default));
			cycle_progress.set_msg_2(getString(R.string.completed));
		} else if (factory_default_index == 0) {
			// The index advances before the send, so the reply handler's call to this method runs
			// the next step. A failed send resets it to -1 and dismisses the popup.
			factory_default_index++;
			tmp_volume = 100;
			Thread t = new Thread() {  
                public void run() {
                	
                	boolean ret = ((MessageService)service).send(
							cmd.SetRecordAudioStatus(tmp_volume).toString());
					if (ret == false) {
						runOnUiThread(new Runnable() {  
			                public void run() {
			                	cycle_progress.dismiss();
			                	factory_default_index = -1;
								Public.show_dialog(getString(R.string.ok), getString(R.string.set_record_volumn_fail),
										getString(R.string.ok), SettingsActivity.this);
			                }
			            });
					}
                }
			};  
			t.start();
		} else if (factory_default_index == 1) {
			factory_default_index++;
			// Uses the same values as the 1080P 30 button, and the record-parameter reply waits
			// 3500 ms before the next step.
			gl_bitrate =  7340032;
			tmp_fps = 30;
			tmp_resolution = 2;
			Thread t = new Thread() {  
                public void run() {	                	
                	boolean ret = ((MessageService)service).send(
							cmd.SetRecordParameters(gl_bitrate, tmp_fps, tmp_resolution).toString());
					if (ret == false) {
						runOnUiThread(new Runnable() {  
			                public void run() {
			                	cycle_progress.dismiss();
			                	factory_default_index = -1;
								Public.show_dialog(getString(R.string.ok), getString(R.string.set_record_parameter_fail),
										getString(R.string.ok), SettingsActivity.this);
			                }  
			            });
					}
                }
			};  
			t.start();
		} else if (factory_default_index == 2) {
			factory_default_index++;
			tmp_length = 3;
			Thread t = new Thread() {  
                public void run() {	                	
                	boolean ret = ((MessageService)service).send(
							cmd.SetRecordLength(tmp_length).toString());
					if (ret == false) {
						runOnUiThread(new Runnable() {  
			                public void run() {
			                	cycle_progress.dismiss();
			                	factory_default_index = -1;
								Public.show_dialog(getString(R.string.ok), getString(R.string.set_record_length_fail),
										getString(R.string.ok), SettingsActivity.this);
			                }  
			            });
					}
                }
			};  
			t.start();
		} else if (factory_default_index == 3) {
			factory_default_index++;
			tmp_powerfrequency = 50;
			Thread t = new Thread() {  
                public void run() {	                	
                	boolean ret = ((MessageService)service).send(
							cmd.SetPowerFrequency(tmp_powerfrequency).toString());
					if (ret == false) {
						runOnUiThread(new Runnable() {  
			                public void run() {
			                	cycle_progress.dismiss();
			                	factory_default_index = -1;
								Public.show_dialog(getString(R.string.ok), getString(R.string.set_power_frequency_fail),
										getString(R.string.ok), SettingsActivity.this);
			                }  
			            });
					}
                }
			};  
			t.start();
		} else if (factory_default_index == 4) {
			factory_default_index++;
			// The Wi-Fi request is built as a JSON object here rather than through DeviceCommand.
			// It keeps the current SSID and sets a fixed password.
			JSONObject obj = new JSONObject();
			try {
				obj.put("type", "setwifiparameters");
				obj.put("ssid", gl_ssid);
				obj.put("pwd", "12345");
				
				Thread t = new Thread() {  
	                public void run() {
	                	// obj is never reassigned after creation, so the thread can capture it.
	                	boolean ret = ((MessageService)service).send(obj.toString());
						if (ret == false) {
							runOnUiThread(new Runnable() {  
				                public void run() {
				                	cycle_progress.dismiss();
				                	factory_default_index = -1;
				                	Public.show_dialog(getString(R.string.ok), getString(R.string.set_wifi_parameter_fail),
											getString(R.string.ok), SettingsActivity.this);
				                }
				            });
						}
	                }
				};  
				t.start();
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		} else if (factory_default_index == 5) {
			factory_default_index++;
			// Parking mode has no reply handler that continues the reset, so this step advances by
			// itself once the send succeeds.
			tmp_parking_mode = 0;
			Thread t = new Thread() {  
                public void run() {
                	boolean ret = ((MessageService)service).send(
							CustomCommand.SetParkingMode(tmp_parking_mode).toString());
					if (ret == false) {
						runOnUiThread(new Runnable() {  
			                public void run() {
			                	cycle_progress.dismiss();
			                	factory_default_index = -1;
			                	tmp_parking_mode = parking_mode;
			                	Public.show_dialog(getString(R.string.ok), getString(R.string.set_parking_mode_fail),
										getString(R.string.ok), SettingsActivity.this);
			                }
			            });
					} else {
						// The live parking mode is committed immediately on a successful send,
						// matching how the parking switch behaves outside a reset.
						parking_mode = tmp_parking_mode;
						runOnUiThread(new Runnable() {  
			                public void run() {
			                	adapter.notifyDataSetChanged();	
			                	new Handler().postDelayed(new Runnable() {  
			        	        public void run() {
			        	        	factory_default_proc();
			        	        }  
			        	    }, 200);
			                }
			            });
					}
                }
			};  
			t.start();
		} else if (factory_default_index == 6) {
			// The index is not advanced here. The SET_GSENSOR success handler sets it to -1 before
			// calling this method, which ends the reset with the completion message.
			tmp_g_sensor = GSENSOR_MIDDLE;
			Thread t = new Thread() {  
                public void run() {	                	
                	boolean ret = ((MessageService)service).send(
							cmd.SetGSensor(tmp_g_sensor).toString());
					if (ret == false) {
						runOnUiThread(new Runnable() {  
			                public void run() {
			                	cycle_progress.dismiss();
			                	factory_default_index = -1;
								Public.show_dialog(getString(R.string.ok), getString(R.string.set_gsensor_fail),
										getString(R.string.ok), SettingsActivity.this);
			                }  
			            });
					}
                }
			};  
			t.start();
		}
	}
}
