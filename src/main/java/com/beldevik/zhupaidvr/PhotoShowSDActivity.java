/*
 * Shows one picture from the device's SD card, whose path arrives in the "filename" intent extra,
 * and keeps the screen fully awake while the activity is visible. onCreate binds MessageService
 * and registers a receiver. onServiceConnected starts the download through download_file. When a
 * BROADCAST_DOWNLOAD_FILE with an OK status arrives, the receiver sends a download-finish command.
 * A later BROADCAST_DOWNLOAD_FILE_FINISH makes it decode the local copy under
 * MessageService.PICTURE_FILE_TEMP and display it. The service field is null until binding
 * completes, so the download is only started from the connection callback.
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
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.device.DeviceCommand;
import com.beldevik.Public.Public;
import com.service.MessageService;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class PhotoShowSDActivity extends Activity {

    DeviceCommand cmd = new DeviceCommand();

    TextView title_text;
    ImageView img_pic;

    /**
     * Created and acquired in onStart and released and cleared in onStop, so the screen is kept on
     * only while the activity is visible.
     */
    private PowerManager.WakeLock mWakeLock;

    private void acquireWakeLock() {
        // The null check stops a second onStart, without an onStop in between, from acquiring
        // another lock that would then never be released.
        if (mWakeLock == null) {
            PowerManager mPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            mWakeLock = mPowerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, this.getClass().getCanonicalName());
            mWakeLock.acquire();
        }
    }

    private void releaseWakeLock() {
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
            // Clearing the field lets the next onStart create and acquire a fresh lock.
            mWakeLock = null;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        acquireWakeLock();
    }

    @Override
    protected void onStop() {
        super.onStop();
        releaseWakeLock();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        doUnbind();
        // Balances the registerReceiver calls in onCreate; skipping this would leak the receiver
        // past the activity's life.
        unregisterReceiver(receiver);
    }

    private ImageView title_icon;
    /**
     * Last path segment of gl_img_file_path, shown as the screen title.
     */
    private String gl_title_text;
    /**
     * Path on the device as received in the intent, reused both in device commands and to build
     * the local file path.
     */
    private String gl_img_file_path;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_photo_show_sd);

        Public.initState(this);

        title_icon = (ImageView) findViewById(R.id.title_icon);
        title_icon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                finish();
            }
        });

        // Must run before initUI, which puts gl_title_text in the title, and before doBind, whose
        // callback downloads gl_img_file_path.
        getVarFromIntent();

        initUI();

        doBind();

        registerReceiver(receiver, new IntentFilter("BROADCAST_DOWNLOAD"));
        registerReceiver(receiver, new IntentFilter("BROADCAST_DOWNLOAD_FILE"));
        registerReceiver(receiver, new IntentFilter("BROADCAST_DOWNLOAD_FILE_FINISH"));
    }

    /**
     * A missing extra makes split throw on null, and the catch then sets both strings to empty.
     * For example, "DCIM/Photo/a.jpg" gives the title "a.jpg".
     */
    private void getVarFromIntent() {
        try {
            gl_img_file_path = getIntent().getStringExtra("filename");
            String tmp[] = gl_img_file_path.split("/");
            gl_title_text = tmp[tmp.length - 1];
        } catch (Exception e) {
            gl_title_text = "";
            gl_img_file_path = "";
        }
    }

    private void initUI() {
        img_pic = (ImageView) findViewById(R.id.img_pic);
        title_text = (TextView) findViewById(R.id.title_text);
        title_text.setText(gl_title_text);
    }

    /**
     * Returns null when the file does not exist, when opening or reading fails, or when the bytes
     * cannot be decoded. Passing that null to setImageBitmap leaves the view empty.
     */
    private Bitmap getBitmapFromFile(String filename) {
        Bitmap bitmap = null;
        File file = new File(filename);
        if (file.exists()) {
            BitmapFactory.Options bfOptions = new BitmapFactory.Options();
            bfOptions.inPurgeable = true;
            try (FileInputStream in = new FileInputStream(file.getAbsolutePath())) {
                bitmap = BitmapFactory.decodeStream(in, null, bfOptions);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return bitmap;
    }

    private Service service;
    /**
     * Set from bindService's result and again on connect; doUnbind relies on it so that
     * unbindService is called only after a successful bind.
     */
    private boolean isBinded = false;

    private ServiceConnection conn = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            isBinded = true;
            service = ((MessageService.ServiceBinder) binder)
                    .getService();

            // The download starts here because service is null until this callback runs.
            download_file(gl_img_file_path, 2);
        }

        public void onServiceDisconnected(ComponentName className) {
            // The binding stays until unbindService, so isBinded is kept.
        }
    };

    BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals("BROADCAST_DOWNLOAD_FILE")) {
                // A missing status extra defaults to 1; only the DOWNLOAD_OK and DOWNLOAD_FAIL
                // values trigger any action.
                int status = intent.getIntExtra("status", 1);
                if (status == MessageService.DOWNLOAD_OK) {

                    // The send runs on a worker thread because MessageService.send talks to the
                    // device and must not block the main thread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            ((MessageService) service).send(cmd.DownloadFileFinish(gl_img_file_path, 2).toString());
                        }
                    }).start();

                } else if (status == MessageService.DOWNLOAD_FAIL) {
                    Toast.makeText(PhotoShowSDActivity.this, getString(R.string.download_fail), Toast.LENGTH_SHORT).show();
                }
            } else if (action.equals("BROADCAST_DOWNLOAD_FILE_FINISH")) {
                PhotoShowSDActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The device path keeps its folders under the temp root. For example,
                        // "DCIM/a.jpg" becomes PICTURE_FILE_TEMP + "/DCIM/a.jpg".
                        String path = MessageService.PICTURE_FILE_TEMP + File.separator + gl_img_file_path;
                        try {
                            img_pic.setImageBitmap(getBitmapFromFile(path));
                        } catch (Exception e) {

                        }
                    }
                });

            } else if (action.equals("broadcast_socket_connect")) {

            }
        }

    };

    private void doBind() {
        Intent intent = new Intent();
        intent.setClass(this, MessageService.class);
        // BIND_AUTO_CREATE starts MessageService if it is not running; the result is false when
        // the bind cannot be made.
        isBinded = bindService(intent, conn, Context.BIND_AUTO_CREATE);
    }

    private void doUnbind() {
        if (isBinded) {
            unbindService(conn);
            isBinded = false;
        }
    }

    /**
     * Marks filename as the pending download in the service and sets its download type to 3, then
     * asks the device for the file from offset 0 with the given type. All of this happens off the
     * main thread. A failed send is reported as a toast posted back to the UI thread.
     */
    public void download_file(final String filename, final int type) {

        Thread t = new Thread() {
            public void run() {
                ((MessageService) service).setDownloadFile(filename, false);
                ((MessageService) service).setDownloadFileType(3);
                final boolean ret = ((MessageService) service).send(cmd.DownloadFile(filename, 0, type).toString());
                if (ret == false) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(PhotoShowSDActivity.this, getString(R.string.send_command_fail), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        };

        t.start();
    }
}
