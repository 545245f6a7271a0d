/*
 * Compares the phone's date and time with the dvr device's clock, and lets the user push the phone
 * time to the device or toggle automatic syncing. After binding, MessageService requests the
 * device parameters. The device time in each BROADCAST_GET_DEVICE_PARAMETER reply is copied into
 * the year to sec fields. A Handler tick every second then advances those fields locally and
 * redraws both clocks, requesting fresh parameters once a minute. A successful sync, signalled by
 * BROADCAST_SYNC_TIME, sets the device fields to the phone's time. The auto-sync flag is stored
 * through Settings and only reflected here by a checkbox icon.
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
import android.os.Handler;
import android.os.IBinder;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.device.DeviceCommand;
import com.beldevik.Public.Public;
import com.beldevik.Public.Settings;
import com.service.MessageService;

public class SettingsTimeActivity extends Activity {

    public ImageButton btn_back;

    public TextView lbl_title;
    public TextView lbl_mobile_year;
    public TextView lbl_mobile_month;
    public TextView lbl_mobile_day;
    public TextView lbl_mobile_current_time;
    public TextView lbl_device_year;
    public TextView lbl_device_month;
    public TextView lbl_device_day;
    public TextView lbl_device_current_time;
    public Button btn_sync_time;
    public Button btn_auto_sync_time;

    /**
     * Created on the main thread in onCreate, so runnable, including its minute-end send, runs on
     * the main thread.
     */
    public Handler handler;
    /**
     * year to sec hold the device's clock as last reported, then advanced locally one second per
     * tick; they start at zero until the first reply.
     */
    public int year;
    public int month;
    public int day;
    public int hour;
    public int min;
    public int sec;

    private Service service;
    private boolean isBinded = false;

    DeviceCommand cmd = new DeviceCommand();

    /**
     * Redraws first and then adds one second, so the labels lag the count by one tick. For
     * example, with min 59 and sec 59, sec wraps to 0, min becomes 60 and then 0, and hour is
     * increased. Each time sec wraps, it asks the device for its parameters to correct local
     * drift. It reposts itself, so it runs until onDestroy removes it.
     */
    public Runnable runnable = new Runnable() {
        @Override
        public void run() {
            update();
            sec++;
            if (sec >= 60) {
                sec = 0;
                min++;
                if (min >= 60) {
                    min = 0;
                    hour++;
                }

                ((MessageService) service).send(cmd.GetDeviceParameter().toString());
            }
            // Reposting this same Runnable is what keeps the clock ticking; onDestroy's
            // removeCallbacks relies on this instance being the one posted.
            handler.postDelayed(this, 1000);
        }
    };

    BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals("BROADCAST_GET_DEVICE_PARAMETER")) {
                // Missing extras default to 0, which shows as 0000/00/00 00:00.
                year = intent.getIntExtra("year", 0);
                month = intent.getIntExtra("month", 0);
                day = intent.getIntExtra("day", 0);
                hour = intent.getIntExtra("hour", 0);
                min = intent.getIntExtra("min", 0);
                sec = intent.getIntExtra("sec", 0);
                update();

            } else if (action.equals("BROADCAST_SYNC_TIME")) {
                // Re-enabled here because the click handler disables the button until the device
                // answers or the send fails.
                btn_sync_time.setEnabled(true);
                // The device fields are taken from the phone clock at the moment the confirmation
                // arrives, not from the device's reply.
                year = Public.get_year();
                month = Public.get_month();
                day = Public.get_day();
                hour = Public.get_hour();
                min = Public.get_minute();
                sec = Public.get_second();

                SettingsTimeActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Public.show_dialog("", getString(R.string.sync_time_succeeded), getString(R.string.ok), SettingsTimeActivity.this);
                    }
                });
            }
        }

    };

    private ServiceConnection conn = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            isBinded = true;
            // The qualified assignment targets the activity's service field, which the tick and
            // the sync button also use.
            SettingsTimeActivity.this.service = ((MessageService.ServiceBinder) binder)
                    .getService();


            // Sends the first parameter request off the main thread; a failed send shows a
            // get-data-fail dialog, and the device labels then stay at zero.
            Thread t = new Thread() {
                public void run() {
                    final boolean ret = ((MessageService) service).send(cmd.GetDeviceParameter().toString());
                    if (ret == false) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Public.show_dialog("", getString(R.string.get_data_fail), getString(R.string.ok), SettingsTimeActivity.this);
                            }
                        });
                    }
                }
            };

            t.start();
        }

        public void onServiceDisconnected(ComponentName className) {
            // The binding stays until unbindService, so isBinded is kept.
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.settings_time);

        Public.initState(this);

        btn_back = (ImageButton) findViewById(R.id.btn_back);
        btn_back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                finish();
            }
        });

        lbl_title = (TextView) findViewById(R.id.lbl_title);
        lbl_title.setText(getString(R.string.sync_time));

        lbl_mobile_year = (TextView) findViewById(R.id.lbl_mobile_year);
        lbl_mobile_month = (TextView) findViewById(R.id.lbl_mobile_month);
        lbl_mobile_day = (TextView) findViewById(R.id.lbl_mobile_day);
        lbl_mobile_current_time = (TextView) findViewById(R.id.lbl_mobile_current_time);
        lbl_device_year = (TextView) findViewById(R.id.lbl_device_year);
        lbl_device_month = (TextView) findViewById(R.id.lbl_device_month);
        lbl_device_day = (TextView) findViewById(R.id.lbl_device_day);
        lbl_device_current_time = (TextView) findViewById(R.id.lbl_device_current_time);
        btn_sync_time = (Button) findViewById(R.id.btn_sync_time);
        btn_auto_sync_time = (Button) findViewById(R.id.btn_auto_sync_time);
        btn_sync_time.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled until the outcome is known, so repeated taps do not send overlapping
                // sync commands.
                btn_sync_time.setEnabled(false);
                Thread t = new Thread() {
                    public void run() {
                        // Pressing before the service is bound finds service null; that counts
                        // as a failed send.
                        final boolean ret = service != null && ((MessageService) service).send(cmd.SyncTime(Public.get_year(), Public.get_month(), Public.get_day(), Public.get_hour(), Public.get_minute(), Public.get_second(), Public.getTimeZone()).toString());
                        if (ret == false) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    btn_sync_time.setEnabled(true);
                                    Public.show_dialog("", getString(R.string.sync_time_failed), getString(R.string.ok), SettingsTimeActivity.this);
                                }
                            });
                        }
                    }
                };

                t.start();
            }
        });

        btn_auto_sync_time.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the stored flag and redraws the checkbox; nothing else on this screen
                // reads the flag.
                boolean b_auto_sync = Settings.get_auto_sync_time(SettingsTimeActivity.this);
                if (b_auto_sync) {
                    b_auto_sync = false;
                } else {
                    b_auto_sync = true;
                }
                Settings.set_auto_sync_time(SettingsTimeActivity.this, b_auto_sync);
                update_sync_time_display(b_auto_sync);
            }
        });

        // Zeroed so the device labels show a blank clock until the first parameter reply.
        year = 0;
        month = 0;
        day = 0;
        hour = 0;
        min = 0;
        sec = 0;

        update_sync_time_display(Settings.get_auto_sync_time(this));

        handler = new Handler();

        doBind();

        registerReceiver(receiver, new IntentFilter("BROADCAST_GET_DEVICE_PARAMETER"));
        registerReceiver(receiver, new IntentFilter("BROADCAST_SYNC_TIME"));

        // Draws the phone time at once, rather than waiting for the first tick a second later.
        update();

        handler.postDelayed(runnable, 1000);
    }

    /**
     * Only changes the left drawable between the checked and unchecked checkbox images.
     */
    public void update_sync_time_display(boolean auto_sync) {
        if (auto_sync) {
            btn_auto_sync_time.setCompoundDrawablesWithIntrinsicBounds(R.drawable.checkbox_checked, 0, 0, 0);
        } else {
            btn_auto_sync_time.setCompoundDrawablesWithIntrinsicBounds(R.drawable.checkbox, 0, 0, 0);
        }
    }

    public void update() {
        // Phone values come straight from Public on every call, while device values come from the
        // fields. %04d and %02d pad with zeros, so 7 is shown as "07".
        lbl_mobile_year.setText(String.format("%04d", Public.get_year()));
        lbl_mobile_month.setText(String.format("%02d", Public.get_month()));
        lbl_mobile_day.setText(String.format("%02d", Public.get_day()));
        lbl_mobile_current_time.setText(String.format("%02d:%02d", Public.get_hour(), Public.get_minute()));

        lbl_device_year.setText(String.format("%04d", year));
        lbl_device_month.setText(String.format("%02d", month));
        lbl_device_day.setText(String.format("%02d", day));
        lbl_device_current_time.setText(String.format("%02d:%02d", hour, min));
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the self-reposting tick before unregistering and unbinding, so no later tick
        // touches a released service.
        handler.removeCallbacks(runnable);
        unregisterReceiver(receiver);
        doUnbind();
    }

    private void doBind() {
        Intent intent = new Intent();
        intent.setClass(this, MessageService.class);
        // BIND_AUTO_CREATE starts MessageService if needed; false means no binding, and doUnbind
        // will then skip unbindService.
        isBinded = bindService(intent, conn, Context.BIND_AUTO_CREATE);
    }

    private void doUnbind() {
        if (isBinded) {
            unbindService(conn);
            isBinded = false;
        }
    }
}
