/*
 * Shows a full-screen, semi-transparent popup with a rotating progress image, a percent label and
 * three message lines. start clears the completed flag, shows 0% and launches a CycleThread if
 * none is alive. That thread posts MESSAGE_UPDATE_SPLASH every 30 ms to handler_splash, which
 * advances the angle and hands it to the RotateLinearLayout. set_progress and set_percent update
 * the label until a value reaches 100, then call set_completed. set_completed sets b_completed,
 * which ends the thread's loop and lets a touch dismiss the popup. The b_completed flag is shared
 * by the spinner thread, the handler and the touch listener.
 */
package com.beldevik.Public;

import android.app.Activity;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.beldevik.zhupaidvr.R;

public class CycleProgress extends PopupWindow {
	
	private LinearLayout layout;
	private Activity context;	
	private View mMenuView;
	private TextView lbl_progress;
	private TextView lbl_msg_1;
	private TextView lbl_msg_2;
	private TextView lbl_msg_3;
	private ImageView img_progress;
	private RotateLinearLayout layout_img_progress;
	private Thread thread;
	private int max;
	private int current;
	private Matrix matrix = new Matrix();
	private int angle;
	private boolean b_completed;
	private boolean b_show_percent;
	
	/**
	 * Sends one update message per pass until b_completed is set, sleeping 30 ms between passes.
	 * At 5 degrees per message that is roughly 166 degrees a second. An interrupt is only printed
	 * and the loop goes on, so only the completed flag stops the thread.
	 */
	public class CycleThread extends Thread {

        @Override
        public void run() {
            while (!b_completed) {
                Message msg = handler_splash.obtainMessage(MESSAGE_UPDATE_SPLASH);
                handler_splash.sendMessage(msg);
                try {
                	Thread.sleep(30);                    
                }
                catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }
	
	public final int MESSAGE_UPDATE_SPLASH = 1000+3663;
    /**
     * Created with the no-argument Handler constructor, so it is tied to the looper of the thread
     * that constructs the popup, and the rotation is applied there rather than on CycleThread.
     */
    public final Handler handler_splash = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MESSAGE_UPDATE_SPLASH:
            	// A message already queued when completion is set resets the angle to 0 instead of
            	// turning the image one more step away from the rest position that set_completed
            	// gave it.
            	if (b_completed){
            		angle = 0;
            	}
            	else{
            		angle += 5;
            	}            	
                layout_img_progress.SetAngle(angle);                
                break;
            }
        }
    };
	
	@SuppressWarnings("deprecation")
	public CycleProgress(Activity context) {		
		super(context);
		this.context = context;
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with no parent because the popup itself becomes the parent through
		// setContentView.
		mMenuView = inflater.inflate(R.layout.cycle_progress, null);
		layout_img_progress = (RotateLinearLayout)mMenuView.findViewById(R.id.layout_img_progress);  
		img_progress = (ImageView)mMenuView.findViewById(R.id.img_progress);
		lbl_progress = (TextView) mMenuView.findViewById(R.id.lbl_percent);
		lbl_msg_1 = (TextView) mMenuView.findViewById(R.id.msg_1);
		lbl_msg_2 = (TextView) mMenuView.findViewById(R.id.msg_2);
		lbl_msg_3 = (TextView) mMenuView.findViewById(R.id.msg_3);
		// 设置弹出窗体的View
		this.setContentView(mMenuView);
		// 设置弹出窗体的宽
		this.setWidth(LayoutParams.FILL_PARENT);
		// 设置弹出窗体的高
		this.setHeight(LayoutParams.FILL_PARENT);
		// 设置弹出窗体可点击
		this.setFocusable(true);		
		// 实例化一个ColorDrawable颜色为半透明
		ColorDrawable dw = new ColorDrawable(0x44444444);
		// 设置弹出窗体的背景
		this.setBackgroundDrawable(dw);
		// 触摸时如果已完成则关闭弹出框
		mMenuView.setOnTouchListener(new View.OnTouchListener() {

			// Every touch is consumed by returning true, but the popup only dismisses itself once
			// completed, so touching it while the spinner runs does nothing.
			public boolean onTouch(View v, MotionEvent event) {
				if (b_completed)
					dismiss();
				return true;
			}
		});
		
				
		// Starting state: no thread yet, max 100, not completed and the percent label shown at 0%.
		thread = null;
		max = 100;
		current = 0;
		angle = 0;
		b_completed = false;
		b_show_percent = true;
		lbl_progress.setText("0%");
		lbl_msg_1.setText("");
		lbl_msg_2.setText("");
		lbl_msg_3.setText("");
		img_progress.setImageResource(R.drawable.progress_cycle);
	}
	
	/**
	 * Only changes visibility. While b_show_percent is true, set_progress and set_percent make the
	 * label visible again, and set_completed hides it either way.
	 */
	public void set_progress_value_visible(boolean visible){
		b_show_percent = visible;
		if (b_show_percent)
			lbl_progress.setVisibility(View.VISIBLE);
		else
			lbl_progress.setVisibility(View.INVISIBLE);
	}
	
	public void set_progress(int progress){
		// Once completed, updates are ignored until start clears the flag.
		if (b_completed) return;			
		current = progress;
		// Progress is counted out of max (100, so a value is a percent, as set_percent takes).
		if (current >= max && max>0){
			set_completed();
			return;
		}
		if (b_show_percent)
			lbl_progress.setVisibility(View.VISIBLE);
		// The float cast keeps the fraction until the final truncation. For example, current 37
		// with max 100 gives 3700 / 100 = 37 and the label reads "37%". Negative values pass
		// through unchanged.
		lbl_progress.setText(String.format("%d%%", (int)((float)current * 100 / max)));
		img_progress.setImageResource(R.drawable.progress_cycle);
	}
	
	public void set_percent(int percent){
		if (b_completed) return;		
		// Any value of 100 or more completes the popup instead of being shown. Values below 0 are
		// displayed as they are.
		if (percent >= 100){
			set_completed();
			return;
		}
		if (b_show_percent)
			lbl_progress.setVisibility(View.VISIBLE);
		lbl_progress.setText(String.format("%d%%", percent));
		img_progress.setImageResource(R.drawable.progress_cycle);
	}
	
	/**
	 * The flag is set last, after the angle, label and image have switched to the completed look.
	 * The spinner thread exits on its next check, and any message still queued resets the angle to
	 * 0.
	 */
	public void set_completed(){
		layout_img_progress.SetAngle(0);
		lbl_progress.setText("100%");
		lbl_progress.setVisibility(View.INVISIBLE);
		img_progress.setImageResource(R.drawable.progress_complete);
		b_completed = true;				
	}
	
	public void set_msg_1(String msg){
		lbl_msg_1.setText(msg);		
	}
	
	public void set_msg_2(String msg){
		lbl_msg_2.setText(msg);		
	}
	
	public void set_msg_3(String msg){
		lbl_msg_3.setText(msg);		
	}
	
	/**
	 * The flag is cleared before set_progress, otherwise that call would return early. A new
	 * spinner thread is made when none is running, so a start after a completion rotates again.
	 */
	public void start(){
		b_completed = false;
		set_progress(0);
		if (thread == null || !thread.isAlive()){
			thread = new CycleThread();
			thread.start();
		}
	}
}
