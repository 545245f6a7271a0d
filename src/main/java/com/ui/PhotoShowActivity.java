/*
 * Shows one image file on screen. The path arrives as the "filename" intent extra, and its last
 * path segment becomes the title. The file is decoded into a bitmap for the image view, and
 * tapping the title icon closes the screen. A full wake lock is held from onStart to onStop, so
 * the screen stays on while the activity is visible.
 */
package com.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.beldevik.Public.Public;
import com.beldevik.zhupaidvr.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class PhotoShowActivity extends Activity {

    /**
     * UI
     */
    ImageView img_pic;
    TextView title_text;
    private ImageView title_icon;
    /**
     * 全局变量
     */
    private String gl_title_text, gl_img_file_path;
    /*
     * 电源管理器的唤醒锁 WakeLock
     */
    private PowerManager.WakeLock mWakeLock;

    /**
     * 申请唤醒锁，保持屏幕常亮
     */
    private void acquireWakeLock() {
        // The null check stops a repeated onStart from creating and acquiring a second lock.
        if (mWakeLock == null) {
            PowerManager mPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            mWakeLock = mPowerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, this.getClass()
                    .getCanonicalName());
            mWakeLock.acquire();
        }
    }

    /**
     * 释放唤醒锁
     */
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
        acquireWakeLock(); //申请唤醒锁
    }

    @Override
    protected void onStop() {
        super.onStop();
        releaseWakeLock(); //释放唤醒锁
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //无标题
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The no-title feature is requested just before this line because window features must be
        // requested before content is set.
        setContentView(R.layout.activity_photo_show);
        /**
         * 通用初始化
         */
        Public.initState(this);
        title_icon = (ImageView) findViewById(R.id.title_icon);
        title_icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        //初始化变量
        getVarFromIntent();
        //Activity关联界面
        initUI();
    }

    /**
     * 获取意图变量
     */
    private void getVarFromIntent() {
        try {
            gl_img_file_path = getIntent().getStringExtra("filename");
            // Example: "/sdcard/dvr/a.jpg" split on "/" yields "a.jpg" as the title, and a path
            // with no slash yields itself. A missing extra gives null, which throws here, so both
            // fields become empty and initUI loads no image.
            String tmp[] = gl_img_file_path.split("/");
            gl_title_text = tmp[tmp.length - 1];
        } catch (Exception e) {
            gl_title_text = "";
            gl_img_file_path = "";
        }
    }

    /**
     * 初始化界面，显示标题和图片
     */
    private void initUI() {
        img_pic = (ImageView) findViewById(R.id.img_pic);
        title_text = (TextView) findViewById(R.id.title_text);
        title_text.setText(gl_title_text);
        // An empty path shows only the empty title and skips loading.
        if (gl_img_file_path != null && !gl_img_file_path.equals("")) {
            try {
                img_pic.setImageBitmap(getBitmapFromFile(gl_img_file_path));
            } catch (Exception e) {
                // Any exception from loading, such as an unopenable file, shows this toast and
                // leaves the image view unchanged.
                Toast.makeText(PhotoShowActivity.this, getString(R.string.file_crash), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * 将照片文件转换成Bitmap对象
     */
    private Bitmap getBitmapFromFile(String f) throws IOException {
        //判断文件是否存在
        File cameraFile = new File(f);
        Bitmap cameraBitmap = null;
        // For a missing file the method returns null, which initUI passes to setImageBitmap, so no
        // picture and no toast appear.
        if (cameraFile.exists()) {
            //转换成bitmap并赋值给图形对象
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPurgeable = true;
            // A file that cannot be opened throws, so initUI shows the error toast.
            try (FileInputStream in = new FileInputStream(cameraFile.getAbsolutePath())) {
                // decodeStream returns null when the bytes are not a decodable image, which ends
                // the same way as a missing file.
                cameraBitmap = BitmapFactory.decodeStream(in, null,
                        options);
            } catch (FileNotFoundException e1) {
                e1.printStackTrace();
                throw e1;
            }
        }
        return cameraBitmap;
    }
}
