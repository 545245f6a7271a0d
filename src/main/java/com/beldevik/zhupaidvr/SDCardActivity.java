/*
 * Lists the files on a remote device's SD card, grouped by day, and lets the user download, delete
 * or play them. The activity binds to MessageService and sends DeviceCommand strings through it on
 * short-lived worker threads. Every result comes back as a broadcast handled by the one receiver.
 * Listing starts when the service connects: load_video requests the video list, its broadcast runs
 * addItem and then load_protect, and the index-file broadcast merges both into groups and rebuilds
 * mListViewData. Batch download and delete send one command per selected item, tracked by the
 * shared index and total fields, and each finish broadcast schedules the next step. mode selects
 * the folder, command type and messages used throughout.
 */
package com.beldevik.zhupaidvr;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.component.gridviewlist.ListViewAdapterSDCard;
import com.component.gridviewlist.ListViewData;
import com.dash.Const;
import com.device.DeviceCommand;
import com.beldevik.Public.CycleProgress;
import com.beldevik.Public.Public;
import com.bravador.RTSPClient2;
import com.service.MessageService;
import com.ui.CamAlertDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class SDCardActivity extends Activity 
{
	/**
	 * Length, in seconds from gl_retry_base_time, of the window in which an SD "reading" error
	 * re-sends the list request automatically; after it, showGetSDCardFailDialog ends the screen.
	 */
	private static final int GET_SD_CARD_RETRY_SECOND = 15;
	
	ListView mListView = null;
	ListViewAdapterSDCard listViewAdapter;
	/**
	 * One ListViewData per day group, each holding parallel per-item arrays of name, lock and
	 * selection flags; the adapter shares this same list object, so every change must be followed
	 * by notifyDataSetChanged.
	 */
	List<ListViewData> mListViewData = new ArrayList<ListViewData>();
	
	//standbar
	public ImageButton btn_back;
	public TextView lbl_title;
	
	/**
	 * True while a tab animation or list request is running; both tab buttons ignore clicks while
	 * it is set.
	 */
	public boolean b_loading;
	/**
	 * Set by addItem when the list file reports an error; it keeps the video-list broadcast from
	 * chaining into load_protect.
	 */
	public boolean b_sd_error;
	
	/**
	 * Mode 1 is reached only through load_protect after the video list, so the movie tab covers
	 * both 0 and 1.
	 */
	public int mode;			//0:video 1:protect 2:picture
	public Button btn_tab_movie;
	public Button btn_tab_photo;
	
	public Button btn_download;
	public Button btn_delete;
	public Button btn_lock;
	
	ProgressDialog pDialog;
	
	DeviceCommand cmd = new DeviceCommand();	
	private boolean isBinded = false;
	private Service service;
	private boolean isPause = true;
	/**
	 * Reset to 0 after each download command; a DOWNLOAD_FAIL broadcast with a nonzero pos
	 * overwrites it, and the resume dialog requests from this value plus one.
	 */
	private int gl_download_pos = 0;	
	long gl_timeset = 0;
	boolean isFromPreview = false;
	
	public ImageView img_tab_bar;
	public CycleProgress progress;
	public LinearLayout layout_control_bar;
	
	/**
	 * Count of selected items already handled in the current batch; download and delete share it,
	 * and the finish handlers compare it with total to pick their delay.
	 */
	public int index;
	/**
	 * Number of selected items when a batch started; 0 means no batch is running and makes both
	 * chain steps return immediately.
	 */
	public int total;
	/**
	 * False while the main file of a download is in flight and true while its thumbnail is, so the
	 * finish handler knows whether to fetch a thumbnail or move to the next file.
	 */
	public boolean b_thumbnail_download;
	/**
	 * Remembered by download_file so the finish handler can derive the thumbnail name and choose
	 * between the protected and normal thumbnail command.
	 */
	public String current_download_filename;
	public boolean current_download_protect;
	
	/**
	 * Carries the download timeout that openDownloadProgressDialog posts; the timeout is removed
	 * on DOWNLOAD_FAIL and in onDestroy.
	 */
	Handler checkDownloadHandler;
	long gl_retry_base_time = 0;
	
	/**
	 * Creates and acquires a lock only when none is held, so repeated onStart calls never stack
	 * locks.
	 */
	private void acquireWakeLock() {	
		if (mWakeLock == null)
		{
			PowerManager mPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
			// The lock is held from onStart to onStop so the screen stays on during transfers.
			mWakeLock = mPowerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, getClass().getCanonicalName());
			mWakeLock.acquire();
		}
	}
	
	/**
	 * Releases only a lock that is still held, then clears the field so the next onStart creates a
	 * fresh one.
	 */
	private void releaseWakeLock() {
		if ((mWakeLock != null) && mWakeLock.isHeld()) {
			mWakeLock.release();
			mWakeLock = null;
		}
	}
	
	private  PowerManager.WakeLock  mWakeLock;
	
	@Override
	protected void onStart() {
		super.onStart();
		acquireWakeLock();
		// Both timestamps restart whenever the screen becomes visible, so the SD retry window is
		// counted from the latest onStart.
		gl_timeset = System.currentTimeMillis();
		gl_retry_base_time = System.currentTimeMillis();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		releaseWakeLock();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sdcard);
		
	    Public.initState(this);
	    
		btn_back = (ImageButton)findViewById(R.id.btn_back);
		// This listener is replaced later in onCreate by initTitleBar, whose listener goes through
		// onBackPressed and so also clears the tmp folder.
		btn_back.setOnClickListener(new View.OnClickListener() 
		{	public void onClick(View arg0) 
			{    finish();   }
		});
	    
		lbl_title = (TextView)findViewById(R.id.lbl_title);
		lbl_title.setText(getString(R.string.sd_card));
	    
	    b_loading = false;
		mode = 0;
		btn_tab_movie = (Button)this.findViewById(R.id.btn_tab_movie);
		btn_tab_photo = (Button)this.findViewById(R.id.btn_tab_photo);
		img_tab_bar = (ImageView)this.findViewById(R.id.img_tab_bar);
		
		btn_tab_movie.setOnClickListener(new View.OnClickListener()
		{   public void onClick(View v)
		    {
			// Ignored when videos or protected files are already shown (mode 0 or 1) or a load is
			// running. The bar slides back from its own width to 0 over 500 ms, and load_video
			// starts only when the animation ends.
			if(mode==0 || mode ==1 || b_loading == true)
			    return;
			    
			img_tab_bar.setVisibility(View.INVISIBLE);
			img_tab_bar.setVisibility(View.GONE);
			TranslateAnimation animation = new TranslateAnimation( img_tab_bar.getWidth(), 0, 0, 0 );
			animation.setDuration(500);  
			animation.setFillAfter(true);
			img_tab_bar.setAnimation(animation);
			animation.startNow();
			animation.setAnimationListener( new Animation.AnimationListener()
							{public void onAnimationStart(Animation animation) 
								{ b_loading = true;	}
								
								public void onAnimationRepeat(Animation animation) {}
								
								public void onAnimationEnd(Animation animation)
								{ 	load_video();	}	});	
				}
		});
		
		
		btn_tab_photo.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Mirror of the movie tab: the bar slides from 0 to its width, and load_picture
				// runs when the animation ends.
				if(mode==2 || b_loading == true)
				    return;
				    	    
			    img_tab_bar.setVisibility(View.INVISIBLE);
			    img_tab_bar.setVisibility(View.GONE);
				TranslateAnimation animation = new TranslateAnimation(  0, img_tab_bar.getWidth(), 0, 0 );
				animation.setDuration(500);  
				animation.setFillAfter(true);
				img_tab_bar.setAnimation(animation);
				animation.startNow();
				animation.setAnimationListener( new Animation.AnimationListener()
						{
							public void onAnimationStart(Animation animation) 
							{   b_loading = true;	}							
							public void onAnimationRepeat(Animation animation) {}
							
							public void onAnimationEnd(Animation animation) 
							{	load_picture();	}
						});					
			}
		});
		
		
		btn_download = (Button)findViewById(R.id.btn_download);
		btn_delete = (Button)findViewById(R.id.btn_delete);
		btn_lock = (Button)findViewById(R.id.btn_lock);
		    
		btn_download.setOnClickListener(new View.OnClickListener()
						{
						public void onClick(View v){
						    	// The selection count becomes total for the batch; with nothing
						    	// selected, only a warning appears.
						    	total = get_select_count();
						    	if(total<=0)
						    	{	Public.ShowAlert(getString(R.string.warning_title), getString(R.string.please_select_file_first), SDCardActivity.this);
						    		return;	}
						    	    						    		
						    	// Collects the selected names that already have a local copy. When
						    	// any exist they are listed in a confirmation dialog and
						    	// start_down runs only on OK; otherwise the download starts at
						    	// once.
						    	StringBuilder str_downloaded_filename = new StringBuilder();		
						    	for(int c=0; c<mListViewData.size(); c++)	
						    	{		
						    		ListViewData d = mListViewData.get(c);
									int data_count = d.getGridViewCount();
									for(int i=0; i<data_count; i++)	
									{	
										if(d.getGridSelect(i))
										{	
										    String filename = d.getGridViewName(i);
										    String full_path;
										    
										    // The local folder follows mode and lock: a locked
										    // item in mode 0 or 1 is checked under
										    // download_path/protect, an unlocked one under record,
										    // and every mode 2 item under picture.
										    if(mode==0 || mode==1)
										    {   if(d.getGridLock(i))
												full_path = Const.download_path + "/protect/" + filename;
										    	else
										    		full_path = Const.download_path + "/record/" + filename;
										    }
										    else 
										    	full_path = Const.download_path + "/picture/" + filename;
										    	
										    File file = new File(full_path);
										    if(file.exists())	
											{
												str_downloaded_filename.append(filename);	
												str_downloaded_filename.append("\n");
											}
										}
									}
								}
						    	
						    	if(str_downloaded_filename.length() > 0)
						    	{
									String info = String.format("%s\n%s", getString(R.string.the_following_files_have_been_downloaded), str_downloaded_filename.toString());
								
									AlertDialog.Builder builder = new AlertDialog.Builder(SDCardActivity.this);
									builder.setTitle(getString(R.string.warning_title)).setIcon(android.R.drawable.ic_dialog_info);
									builder.setMessage(info);
									builder.setNegativeButton(getString(R.string.cancel),
											new DialogInterface.OnClickListener() 
											{	public void onClick(DialogInterface dialog, int which) {}	});
		
									builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() 
											{	public void onClick(DialogInterface arg0,int arg1) 
												{	start_down();	}	});
							
									//show dialog box
									builder.show();	
						    	}
						    	else						    		
						    		start_down();						    				    	
										}
									}
		);
		    
		btn_delete.setOnClickListener(new View.OnClickListener()
						{   public void onClick(View arg0) 
								{   	total = get_select_count();
						    		if(total<=0)
						    			Public.ShowAlert(getString(R.string.warning_title), getString(R.string.please_select_file_first), SDCardActivity.this);
						    		else
								    {
								    	progress = new CycleProgress(SDCardActivity.this);
										progress.showAtLocation((View) findViewById(R.id.btn_download), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
										
										progress.set_progress_value_visible(false);
										if(mode==2)
										{	progress.set_msg_1(getString(R.string.photo_deleting));	}
										else										
										{	progress.set_msg_1(getString(R.string.movie_deleting));	}
										progress.set_msg_2(getString(R.string.please_waiting));
										index =0;
												
										delete_with_index();
									}
								}
						});		
			
		btn_lock.setOnClickListener(new View.OnClickListener()
			{   public void onClick(View v)
				{	
				}
			}
		);   
		
		layout_control_bar = (LinearLayout)findViewById(R.id.layout_control);
		checkDownloadHandler = new Handler();
		
		isFromPreview = false;
		this.initTitleBar();
		this.initListView();		
		
		// Every command path casts service, so nothing is requested until onServiceConnected
		// stores it and calls load_video.
		doBind();
		
		// All registrations use the same receiver object, so the single unregisterReceiver in
		// onDestroy removes them together.
		registerReceiver(receiver, new IntentFilter("BROADCAST_GET_VIDEO_LIST"));	
		registerReceiver(receiver, new IntentFilter("BROADCAST_DOWNLOAD"));	
		registerReceiver(receiver, new IntentFilter("BROADCAST_DOWNLOAD_FILE"));	
		registerReceiver(receiver, new IntentFilter("BROADCAST_DOWNLOAD_FILE_FINISH"));	
		registerReceiver(receiver, new IntentFilter("BROADCAST_DELETE_FILE"));	
		registerReceiver(receiver, new IntentFilter("BROADCAST_STREAM_VIDEO"));
		
		registerReceiver(receiver, new IntentFilter("broadcast_download_percent"));
		registerReceiver(receiver, new IntentFilter("broadcast_socket_connect"));
		
		registerReceiver(receiver, new IntentFilter("BROADCAST_GET_INDEX_FILE"));
		registerReceiver(receiver, new IntentFilter("BROADCAST_GET_INDEX_FILE_FILE_FAIL"));
		
		registerReceiver(receiver, new IntentFilter("BROADCAST_GROUP"));		
		registerReceiver(receiver, new IntentFilter("BROADCAST_CHECK"));
		registerReceiver(receiver, new IntentFilter("BROADCAST_CLICK"));
	}	
	
	@Override
	protected void onResume() 
	{
		super.onResume();
		// isPause is read by the stream-video handler so playback opens only while this screen is
		// in front.
		isPause = false;
	}
	
	@Override
	protected void onPause() 
	{
		super.onPause();
		isPause = true;
	}
	
	@Override 
	protected void onDestroy() {
		super.onDestroy();
		// Removing the pending timeout keeps it from showing a failure toast after the screen is
		// gone.
		checkDownloadHandler.removeCallbacks(checkDownloadRunnable);
		doUnbind();			
		unregisterReceiver(receiver);
	}
	
	/**
	 * Sums the selected flags over every group; for example, two groups with 2 and 1 items
	 * selected give 3. The result becomes total for batches and decides whether the control bar is
	 * shown.
	 */
	public int get_select_count()
	{
	    int sel_count = 0;
	    for(int c=0; c<mListViewData.size(); c++)
	    {  
			ListViewData d = mListViewData.get(c);
			int count = d.getGridViewCount();
			for(int i=0; i<count; i++)
				if(d.getGridSelect(i)==true)
				    sel_count++;
	    }
		    
	    return sel_count;
	}
		
	/**
	 * Expects total to be set already by the caller. It anchors a CycleProgress with a visible
	 * percent at the bottom and resets index so the chain begins with the first selected item.
	 */
	public void start_down()
	{
		//show progress dialog
		progress = new CycleProgress(SDCardActivity.this);
		progress.showAtLocation((View) findViewById(R.id.btn_download), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
		progress.set_progress_value_visible(true);
						    
		if(mode==2)
		{	progress.set_msg_1(getString(R.string.photo_downloading));	}
		else
		{ 	progress.set_msg_1(getString(R.string.movie_downloading));	}						    
						    
		progress.set_msg_2(getString(R.string.please_waiting));
		index =0;
		down_with_index();
	}
	
	/**
	 * Each call handles one file. It finds the (index+1)-th selected item by scanning groups in
	 * list order and counting selected flags. For example, with selections at group0[1], group1[0]
	 * and group1[2] and index 1, the count reaches 2 at group1[0], which is downloaded, and index
	 * becomes 2. The selection must not change during a batch, because the position is recounted
	 * on every call. The next call comes from the finish broadcast.
	 */
	public void down_with_index()
	{										
		if(progress==null || total==0)	
			return;
					
		// When all files are done, the progress shows completion and total is set to 0 so later
		// finish broadcasts do nothing.
		if(index >= total)
		{
			if(mode==0 || mode==1) 
			{	progress.set_msg_1(getString(R.string.movie_download));	}
			else	
			{	progress.set_msg_1(getString(R.string.photo_download));	}
														    
			progress.set_msg_2(getString(R.string.completed));
					
			// The "n of total" line appears only for batches of more than one file; a single file
			// shows the empty string.
			if(total>1)
				progress.set_msg_3(String.format(getString(R.string.file_percent_), index, total));
			else
			    progress.set_msg_3(getString(R.string.empty));
					
			total = 0;
		}
		else
		{						
			int count =0;
			for(int c=0; c<mListViewData.size(); c++)	
			{  
				ListViewData d = mListViewData.get(c);
				int data_count = d.getGridViewCount();
				for(int i=0; i<data_count; i++)
				{			
				    if(d.getGridSelect(i))
				    {	count++;		
				    	if(count > index)
				    	{   String filename = d.getGridViewName(i);
				    		index++;
								
				    		//set progress
				    		progress.start();
							if(total>1)
								progress.set_msg_3(String.format(getString(R.string.file_percent_), index, total));
						
							// The type is 2 for every picture whatever its lock, 1 for a locked
							// video and 0 otherwise; delete_with_index uses the same mapping.
							int current_type;
						    if(mode==2)
						    	current_type = 2;
						    	else if(d.getGridLock(i))
						    	    current_type = 1;
						    	else
						    	    current_type = 0;
						    	    		    					    			
						    	download_file(filename, current_type); 
				    			return;
				    	}
				    }
				}
			}
		}
	}
	
	 /**
	  * Runs on a new thread. It stores the file name, its protect flag and the thumbnail flag for
	  * the finish handler, and gives the service the file name and type before sending the
	  * command. If sending fails, the dialog is closed and a toast is shown on the UI thread.
	  */
	 public void download_file(String filename, int type)
	 {
		 Thread t = new Thread() 
		 	{  public void run()
		 	   {
		 		current_download_filename = filename;
                current_download_protect = type==1;
                // Clearing the flag marks this as the main file, so its finish broadcast fetches a
                // thumbnail next for .avi videos.
                b_thumbnail_download = false;  
                ((MessageService) service).setDownloadFile(filename, false);
		 		((MessageService) service).setDownloadFileType(type);
                boolean ret = ((MessageService) service).send(cmd.DownloadFile(filename, 0, type).toString());
                gl_download_pos = 0;
                	 
                if(ret == false)
				{	runOnUiThread(new Runnable() 
				     {public void run()
		 			  {  
		    		     closeProgressDialog();
		    		     Toast.makeText(SDCardActivity.this, getString(R.string.send_command_fail), Toast.LENGTH_SHORT).show();					    	  				    		     
				     }
				});
				}
		 	   }
		 	};
		 	t.start();
	 }
	 
	 
	 /**
	  * Uses the same selection counting as down_with_index but sends delete commands. On
	  * completion it reloads the current tab (load_video for modes 0 and 1, load_picture for 2),
	  * which rebuilds the list and drops every selection, and marks the progress completed.
	  */
	 public void delete_with_index()
	 {	
		if(progress==null || total==0)	    
			return;
			
		if(index >= total)
		{
			if(mode==0 || mode==1) 
			{	progress.set_msg_1(getString(R.string.movie_delete));
			    load_video();
			}
			else	
			{	progress.set_msg_1(getString(R.string.photo_delete));
			    load_picture();
			}
			
			progress.set_msg_2(getString(R.string.completed));
				
			if(total>1)
				progress.set_msg_3(String.format(getString(R.string.file_percent_), index, total));	
			else
				progress.set_msg_3(getString(R.string.empty));
				
			progress.set_completed();										
			total = 0;
		}
		else
		{						
			int count =0;
			for(int c=0; c<mListViewData.size(); c++)	
			{  
				ListViewData d = mListViewData.get(c);
				int data_count = d.getGridViewCount();
				for(int i=0; i<data_count; i++)
				{
				    if(d.getGridSelect(i))
				    {	
				    	count++;			
				    	if(count > index)
				    	{   String filename = d.getGridViewName(i);
				    		index++;
							
				    		//set progress
				    		progress.start();
				    		if(total>1)
								progress.set_msg_3(String.format(getString(R.string.file_percent_), index, total));
						
							int current_type;
						    if(mode==2)
						    	current_type = 2;
						    	else if(d.getGridLock(i))
						    	    current_type = 1;
						    	else
						    	    current_type = 0;
						    delete_file(filename, current_type);    	    		    					    			
				    		return;
				    	}
				    }
				}
			}
		}
	}
	 
	 /**
	  * Runs on a new thread and gives the service the file name with a false flag before sending
	  * the delete command; the next step is driven by BROADCAST_DELETE_FILE.
	  */
	 public void delete_file(String filename, int type)
	 {
		 Thread t = new Thread() 
		 	{  public void run()
		 	   {
		 		((MessageService) service).setDownloadFile(filename, false);
                boolean ret = ((MessageService) service).send(cmd.DeleteFile(filename, type).toString());                	                
               	
                if(ret == false)
				{	runOnUiThread(new Runnable() 
				     {public void run()
		 			  {  
		    		     closeProgressDialog();
		    		     Toast.makeText(SDCardActivity.this, getString(R.string.send_command_fail), Toast.LENGTH_SHORT).show();
				     }
				});
				}
		 	   }
		 	};
		 	t.start();
	 }
	
		
	//initTitleBar
	private void initTitleBar()
	{
		btn_back = (ImageButton)this.findViewById(R.id.btn_back);
		btn_back.setOnClickListener(new View.OnClickListener() 
		{	public void onClick(View arg0) 
			{   onBackPressed();    }
		});
	    
		lbl_title = (TextView)this.findViewById(R.id.lbl_title);
		lbl_title.setText(getString(R.string.sd_card));
	}
	
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		System.gc();
		deleteAll(new File(Const.download_path + "/tmp/"));
		finish();
	}
	
	/**
	 * Depth-first removal: a file is deleted directly, while a directory is deleted only after its
	 * children. When listFiles returns null, the directory itself is left in place.
	 */
	public void deleteAll(File path) {
		if( !path.exists() ) // 文件删除不存在
			return;
		
		if( path.isFile() ) {
			path.delete();
			return;
		}
		
		File[] files = path.listFiles();
		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				deleteAll(files[i]);
			}
			
			path.delete(); // 如果是空目录，则删除并返回
		}
	}
		

	private void initListView()
	{
	    mListView = (ListView)findViewById(R.id.list_files);
		// The adapter holds mListViewData itself, which is why the load methods clear and refill
		// that list rather than replace it.
		listViewAdapter = new ListViewAdapterSDCard(this, mListViewData);
		mListView.setAdapter(listViewAdapter);				
	}
	
	
	/**
	 * Builds new layout params from the bar's current size; a bottom margin of 0 puts it in view.
	 */
	public void show_control_bar()
	{					
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(layout_control_bar.getWidth(), layout_control_bar.getHeight());
		params.bottomMargin = 0;
		layout_control_bar.setLayoutParams(params);
	}
	
	public void hide_control_bar()
	{
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(layout_control_bar.getWidth(), layout_control_bar.getHeight());
		// A negative margin equal to the height pushes the bar below its parent; for example, a
		// 120 px bar gets a bottomMargin of -120.
		params.bottomMargin = -layout_control_bar.getHeight();
		layout_control_bar.setLayoutParams(params);
	}
	
	/**
	 * Request code used only when a locked video is opened, so onActivityResult can tell that
	 * return apart.
	 */
	static final int RTSPCLIENT_ACTIVITY_REQUEST_CODE = 0;
	// 返回通知: result from the locked-file playback screen
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Log.d("Allen", "onActivityResult");
		if(requestCode == RTSPCLIENT_ACTIVITY_REQUEST_CODE)
		{	
			isFromPreview = true;
		}
	}
	
	
	/**
	 * Cleared by openDownloadProgressDialog and set by any percent broadcast;
	 * checkDownloadRunnable reads it to decide whether the download stalled.
	 */
	private boolean isDownloadReceiveData = false;
	BroadcastReceiver receiver = new BroadcastReceiver()
        {	public void onReceive(Context context, Intent intent)
            {
				String action = intent.getAction();
				
				// Percent updates only move the progress indicator. Every other action first
				// closes the indeterminate pDialog.
				if(action.equals("broadcast_download_percent"))
				{
					int percent = intent.getIntExtra("percent", 0);
					
					isDownloadReceiveData = true;
					if(progress!=null)
						progress.set_percent(percent);
				}
				else
				{
					closeProgressDialog();
				if(action.equals("BROADCAST_GET_VIDEO_LIST"))
				{   
					Log.d("Allen", "add item xxxxxxxxxs BROADCAST_GET_VIDEO_LIST");
					
					// addItem runs in mode 0 and only collects names into groups. Unless it met an
					// SD error, load_protect then requests the protected index without clearing
					// groups, so both sets are merged.
					b_sd_error = false;
					addItem(Const.file_list_path);
					if (b_sd_error == false) {
						load_protect();
					}
				}
				else if(action.equals("BROADCAST_GET_INDEX_FILE"))
				{
					Log.e("Allen", "add item xxxxxxxxxs BROADCAST_GET_INDEX_FILE");
					// An sdisfull value of 1 only shows a toast. The index is still acknowledged
					// on a thread as filelist.txt with type 3 and then parsed; in mode 1 or 2,
					// addItem builds the visible list.
					int isSDfull = intent.getIntExtra("sdisfull", 0);
					
					if(isSDfull == 1)
					{
						Toast.makeText(SDCardActivity.this, getString(R.string.sd_full), Toast.LENGTH_SHORT).show();
					}
					
					final Thread t2 = new Thread()
					{
						public void run()
						{
							((MessageService) service).send(cmd.DownloadFileFinish("filelist.txt", 3).toString());
						}
					};
					t2.start();
					
					addItem(Const.file_index_path);
					Log.e("Allen", "load imggggggggggg");
				}
				else if(action.equals("BROADCAST_GET_INDEX_FILE_FILE_FAIL"))
				{
					// Clearing b_loading lets the tab buttons work again after a failed index
					// fetch.
					b_loading = false;
					
					int status = intent.getIntExtra("status", 1);
					if(status == 69122)
					{	closeProgressDialog();
					}
				}
				else if(action.equals("BROADCAST_DOWNLOAD"))
				{
					Log.e("", "BROADCAST_DOWNLOAD");
				}				
				else if(action.equals("BROADCAST_DOWNLOAD_FILE"))
				{					
					String filename = intent.getStringExtra("filename");			
					int status = intent.getIntExtra("status", 1);
					Log.e("", "BROADCAST_DOWNLOAD_FILE = " + filename);
					
					// DOWNLOAD_OK means the file has arrived, and a finish acknowledgement
					// carrying the current mode as its type is sent back. DOWNLOAD_FAIL means
					// failure and offers to resume from the last known position.
					if(status == MessageService.DOWNLOAD_OK)
					{	
						new Thread()
						{ public void run()
							{  if(mode==2) {
									((MessageService) service).send(cmd.DownloadFileFinish(filename, 2).toString());
								}
								else if(mode==1) {
									((MessageService) service).send(cmd.DownloadFileFinish(filename, 1).toString());																	
								}
								else if(mode==0) {
									((MessageService) service).send(cmd.DownloadFileFinish(filename, 0).toString());
								}
							}
						}.start();
					}
					else if(status == MessageService.DOWNLOAD_FAIL)
					{	int pos = intent.getIntExtra("pos", 0);
						
						// A pos of 0 keeps the previously stored position; a failure at pos 5000
						// stores 5000, and the resume dialog requests from 5001.
						if(pos != 0)
						    gl_download_pos = pos;
						
						// The timeout is removed so the same failure is not reported a second time
						// when it fires.
						checkDownloadHandler.removeCallbacks(checkDownloadRunnable);
						openDownloadContinueDialog(getString(R.string.download_fail), getString(R.string.continue_downloading), filename, gl_download_pos);
						Toast.makeText(SDCardActivity.this, getString(R.string.download_fail), Toast.LENGTH_SHORT).show();
					}					
				}
				else if(action.equals("BROADCAST_DOWNLOAD_FILE_FINISH"))
				{
					Log.e("", "BROADCAST_DOWNLOAD_FILE_FINISH");
					if(b_thumbnail_download==false)
						Log.e("", ">>>>>>> 开始下载缩略图 >>>");
					else                            			
						Log.e("", ">>>>>>> 开始视频下载 ---");
						
					// The delay is 100 ms once the batch is complete and 2000 ms between files;
					// with total 3, the third file's finish has index 3 and uses 100 ms.
					int delay = index>=total?100:2000;
					if(b_thumbnail_download==false) //没有下载图片
					{	
						// For videos, the first finish fetches the .jpg of the same name through
						// the protected or movie thumbnail command; pictures have no thumbnail
						// step and go straight to the next file.
						if(mode==0 || mode==1)
						{	if(current_download_filename != null && current_download_filename.endsWith(".avi"))
							{	String tmpName = current_download_filename.replace(".avi", ".jpg");	
								Log.e("", "thumbnail-----" + tmpName);
								
								b_thumbnail_download = true;		//把缩略图下载不进行计数进行保存
								
								if(current_download_protect)	
									getThumbnailProtect(tmpName);	
								else
									getThumbnailMovie(tmpName);
							}
						}
						else
						{	new Handler().postDelayed(new Runnable()
							{	public void run()
					    		{
									down_with_index();
					    		}
							}, delay);
						}
					}
					else
					{					
						// This branch is the thumbnail's finish, so the batch moves on to the next
						// selected file.
						new Handler().postDelayed(new Runnable()
						{	public void run()
							{
								down_with_index();
							}
						}, delay);
					}					
				}
				else if(action.equals("BROADCAST_DELETE_FILE"))
				{   
					Log.e("", ">>>>>>> delete_finish");

					// The next deletion runs after 400 ms, or after 100 ms when every file is
					// done, so delete_with_index runs its completion step.
					int delay = index>=total?100:400;
					new Handler().postDelayed(new Runnable()
						{public void run()
						 {
					    	delete_with_index();
						 }
					}, delay);

					if(index>=total)
					{   
					}
				}				
				else if(action.equals("BROADCAST_STREAM_VIDEO"))
				{   
					// While paused the broadcast is dropped; only a live value of 0 (the default
					// is 1) opens RTSPClient2 in playback mode for the named file and closes this
					// screen.
					if(isPause)
					{	return;	}
					
					String filename = intent.getStringExtra("filename");
					int live = intent.getIntExtra("live", 1);
					
					if(live==0){
						
						Intent i = new Intent(SDCardActivity.this, RTSPClient2.class); 
						i.putExtra("isPlayback", true);
						i.putExtra("playbackFile", filename);	
						SDCardActivity.this.startActivity(i);
												
						SDCardActivity.this.finish();
					}
				}
				else if(action.equals("broadcast_socket_connect"))
				{   
				}
				else if (action.equals("BROADCAST_GROUP"))
				{
					// Toggles a whole group: when every item is selected all are cleared,
					// otherwise all are selected; for example, 2 of 5 selected turns all 5 on. The
					// control bar is then shown only if anything remains selected in any group.
					int group = intent.getIntExtra("group", 0);
					
					int count = 0;
					ListViewData d = mListViewData.get(group);
					int data_count = d.getGridViewCount();
					for(int i=0; i<data_count; i++)
					{
						if(d.getGridSelect(i))					
							count++;
					}	
					
					//cancel selected all
					if(data_count == count)
					{   
						for(int i=0; i<data_count; i++)
							d.set_grid_select(i, false);
					}
					else
					{
						for(int i=0; i<data_count; i++)
							d.set_grid_select(i, true);
					}	
					
					listViewAdapter.notifyDataSetChanged();
					if(get_select_count()>0)
						show_control_bar();
					else
						hide_control_bar();
				}				
				else if (action.equals("BROADCAST_CHECK"))
				{
					int group = intent.getIntExtra("group", 0);
					// This local index shadows the batch field, so toggling a single item leaves
					// the running batch position untouched.
					int index = intent.getIntExtra("index", 0);
					Log.e("", "check=" + group + ", " + index);
					
					ListViewData d = mListViewData.get(group);
					if(d.getGridSelect(index))
						d.set_grid_select(index, false);
					else
						d.set_grid_select(index, true);
					
					listViewAdapter.notifyDataSetChanged();
					if(get_select_count()>0)
						show_control_bar();
					else
						hide_control_bar();
				}
				else if (action.equals("BROADCAST_CLICK"))
				{
					String filename = intent.getStringExtra("filename");				
					int group = intent.getIntExtra("group", 0);
					int index = intent.getIntExtra("index", 0);
					Log.e("", "CLICK=" + group + ", " + index);
					
					// Pictures open PhotoShowSDActivity. Videos open RTSPClient2 in playback mode:
					// locked ones with type 1 through startActivityForResult so the return is
					// reported, others with type 0. Transition animations are turned off in each
					// case.
					if(mode==2)
					{	Intent i = new Intent(SDCardActivity.this, PhotoShowSDActivity.class); 
						i.putExtra("filename", filename);
						SDCardActivity.this.startActivity(i);
						SDCardActivity.this.overridePendingTransition(0,0);
					}					
					else
					{
						ListViewData d = mListViewData.get(group);
						Intent i = new Intent(SDCardActivity.this, RTSPClient2.class); 
						i.putExtra("isPlayback", true);
						i.putExtra("playbackFile", filename);	
						if(d.getGridLock(index))
						{       
						    i.putExtra("type", 1);
						    startActivityForResult(i, RTSPCLIENT_ACTIVITY_REQUEST_CODE);
						    SDCardActivity.this.overridePendingTransition(0,0);
						}
						else
						{	i.putExtra("type", 0);
							SDCardActivity.this.startActivity(i);
							SDCardActivity.this.overridePendingTransition(0,0);
						}
					}
				}
			}}
		};
		
		//runs after the download timeout; reports failure if no progress arrived
		Runnable checkDownloadRunnable = new Runnable() {
			public void run() {
				// Only a percent broadcast counts as progress; the check runs 40 s after the
				// progress dialog opened.
				if (!isDownloadReceiveData) {
					closeProgressDialog();
					runOnUiThread(new Runnable() { 	
						public void run() {
							Toast.makeText(SDCardActivity.this, getString(R.string.download_fail), Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		};

		private ServiceConnection conn = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				isBinded = true;
				service = ((MessageService.ServiceBinder) binder).getService();
				
				load_video();
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				// The binding stays until unbindService, so isBinded is kept.
			}
		};	
		
	/**
	 * OK closes the current dialog, opens a fresh horizontal progress dialog (which restarts the
	 * 40 s timeout) and re-requests the file from position + 1 with type 0 and the service flag
	 * set to true. Cancel calls deleteRecordFile on the service. Neither button can be bypassed by
	 * touching outside the dialog.
	 */
	private void openDownloadContinueDialog(String title, String message, final String filename, final int position) 
	{		
	    CamAlertDialog.Builder builder = new CamAlertDialog.Builder(this);	
	    builder.setTitle(title);
	    
	    View choose_view = getLayoutInflater().inflate(R.layout.layout_dialog, null);
		TextView text_message = (TextView)choose_view.findViewById(R.id.text_message);
		text_message.setText(message);
		builder.setView(choose_view);
	    
	    builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() 
	    {
			public void onClick(DialogInterface dialog, int which) 
			{
				final Thread t = new Thread() 
				{  public void run()
				   {
					runOnUiThread(new Runnable() 
					{	public void run() {
							closeProgressDialog();
							openDownloadProgressDialog();
						}
					});
					
					((MessageService) service).setDownloadFile(filename, true);
					((MessageService) service).setDownloadFileType(0);
					boolean ret = ((MessageService) service).send(cmd.DownloadFile(
							filename, position + 1, 0).toString());
					
					if(ret == false) {
						runOnUiThread(new Runnable() {
							public void run() {
								closeProgressDialog();
								Toast.makeText(SDCardActivity.this, getString(R.string.send_command_fail), Toast.LENGTH_SHORT).show();
							}
						});
					}
				   }
	    	};
	    	t.start();
			}
		});
	    
	    builder.setNegativeButton(getString(android.R.string.cancel),
			new DialogInterface.OnClickListener() {	
				public void onClick(DialogInterface dialog,	int which) 
				{
					((MessageService) service).deleteRecordFile();
				}
	    });	
	    
	    builder.show().setCanceledOnTouchOutside(false);
	}
	
	/**
	 * Shown when the SD card still reports "reading" after the retry window; OK finishes the
	 * activity.
	 */
	private void showGetSDCardFailDialog()
	{
		CamAlertDialog.Builder builder = new CamAlertDialog.Builder(SDCardActivity.this);
		builder.setTitle(getString(R.string.sdcard_is_reading));
		builder.setMessage(getString(R.string.please_try_later));
		builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which){
				finish();
			}
		});
		builder.setIsError(true);
		
    	builder.show().setCanceledOnTouchOutside(false);
	}
	
	/**
	 * Opens a non-cancelable 0-100 horizontal dialog with no number text, clears the progress
	 * flag, and posts the 40 s stall check.
	 */
	private void openDownloadProgressDialog() 
	{
		isDownloadReceiveData = false;
		pDialog = new ProgressDialog(SDCardActivity.this);
		pDialog.setTitle(getString(R.string.downloading));
		pDialog.setIndeterminate(false);
		pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		pDialog.setMax(100);
		pDialog.setCancelable(false);				
		pDialog.setProgressNumberFormat(null);
		pDialog.setCanceledOnTouchOutside(false);
		pDialog.show(); 
		
		checkDownloadHandler.postDelayed(checkDownloadRunnable, 40 * 1000);
	}
	
	private void doBind() {
		Intent intent = new Intent();
		intent.setClass(this, MessageService.class);
		// BIND_AUTO_CREATE creates the service if needed; isBinded records whether binding
		// succeeded, so doUnbind unbinds only in that case.
		isBinded = bindService(intent, conn, Service.BIND_AUTO_CREATE);
	}
	
	private void doUnbind() {
		if (isBinded) {
			unbindService(conn);
			isBinded = false;
		}				
	}
	
	/**
	 * Switches to mode 0 and empties both the list and groups before requesting, so stale entries
	 * never mix in. The dialog is opened through runOnUiThread from the worker thread, and getList
	 * is called on the service before GetVideoList is sent. The answer arrives as
	 * BROADCAST_GET_VIDEO_LIST.
	 */
	public void load_video()
	{
		mode = 0;
		b_loading = true;
		b_sd_error = false;
		
		mListViewData.clear();
		groups.clear();
		listViewAdapter.notifyDataSetChanged();
	
		Thread t = new Thread() 
	 	{  public void run()
	 	   {
	 		runOnUiThread(new Runnable() 
	 		{public void run()
			 {
	 			 openProgressDialog(getString(R.string.get_data), getString(R.string.please_wait));
			 }
			});
	 		
	 		((MessageService) service).getList();
            boolean ret = ((MessageService) service).send(cmd.GetVideoList().toString());                
	                	                
            if(ret == false) {	
            	runOnUiThread(new Runnable() 
				{	public void run() {
	    		   closeProgressDialog();
	    		   Toast.makeText(SDCardActivity.this, getString(R.string.get_data_fail), Toast.LENGTH_SHORT).show();	    		  				    		     
				}
			});
			}
	 	   }
	 	};
	 	t.start();
	}
	
	/**
	 * Switches to mode 1 without clearing groups or the list, so the protected entries join the
	 * video names already collected. It requests GetIndexFile(0), answered by
	 * BROADCAST_GET_INDEX_FILE.
	 */
	public void load_protect()
	{
		mode = 1;
		b_loading = true;

		Thread t = new Thread() 
	 	{  public void run()
	 	   {
	 		runOnUiThread(new Runnable() 
	 		{public void run()
			 {
	 			openProgressDialog(getString(R.string.get_data), getString(R.string.please_wait));
			 }
			});
	 		
	 		((MessageService) service).getList();
            boolean ret = ((MessageService) service).send(cmd.GetIndexFile(0).toString());
            
            if(ret == false) {	
            	runOnUiThread(new Runnable() 
            	{	public void run() {   
					  closeProgressDialog();
					  Toast.makeText(SDCardActivity.this, getString(R.string.get_data_fail), Toast.LENGTH_SHORT).show();					    	  				    		     
            	}
            });
            }
	 	   }
	 	};
	 	t.start();
	}
	
	
	/**
	 * Clears everything like load_video, then sets mode 2 and requests GetIndexFile(1).
	 */
	public void load_picture()
	{
		mode = 2;
		b_loading = true;
		
		mListViewData.clear();
		groups.clear();
		listViewAdapter.notifyDataSetChanged();
	
		Thread t = new Thread() 
	 	{  public void run()
	 	   {
	 		runOnUiThread(new Runnable() 
	 		{public void run()
			 {
	 			 openProgressDialog(getString(R.string.get_data), getString(R.string.please_wait));
			 }
			});
	 		
	 		((MessageService) service).getList();
            boolean ret = ((MessageService) service).send(cmd.GetIndexFile(1).toString());                
	                	                
            if(ret == false) {	
            	runOnUiThread(new Runnable() 
				{	public void run() {
	    		   closeProgressDialog();
	    		   Toast.makeText(SDCardActivity.this, getString(R.string.get_data_fail), Toast.LENGTH_SHORT).show();	    		  				    		     
				}
			});
			}
	 	   }
	 	};
	 	t.start();
	}	
    
	private void openProgressDialog(String title, String msg) {
		// Each call replaces pDialog, so closeProgressDialog can reach only the most recent
		// dialog.
		pDialog = new ProgressDialog(this);
		pDialog.setTitle(title);
		pDialog.setMessage(msg);
		pDialog.setIndeterminate(true);
		pDialog.setCancelable(false);
		pDialog.show();
	}
	
	/**
	 * Does nothing when no dialog exists or it is already dismissed, so any handler may call it.
	 */
	private void closeProgressDialog() {
		if (pDialog != null && pDialog.isShowing()) {
			pDialog.dismiss();
		}
	}

	/**
	 * Maps a day label to that day's names, each ending in one flag character: "1" for protected
	 * and "0" otherwise.
	 */
	Hashtable<String, List<String>> groups = new Hashtable<String, List<String>>();
	/**
	 * Reads the list file one line per file. The part before the first comma is the name, and its
	 * first three underscore-separated parts plus the localized year, month and day strings form
	 * the group key. For example, the line "A_B_C_x,..." in mode 1 adds "A_B_C_x1" under key
	 * A+year_+B+month_+C+day_. Mode 0 stops after collecting; other modes sort and build the list.
	 */
	private void addItem(String path)
	{
		File file = new File(path);
		// In mode 1 a missing file still enters here; opening it then throws, and the catch clears
		// b_loading.
		if (file.exists() || mode==1) {
			FileInputStream is = null;
			try {
				is = new FileInputStream(file);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				Log.d("Allen", "additemFileNotFoundException return");
				b_loading = false;
				return;
			}
			
			BufferedReader reader = new BufferedReader(new InputStreamReader(is));
			int total_count = 0;
			String line = "";
			while (line != null) {
				try {
					line = reader.readLine();
					if (line != null) {
						total_count++;
						// A line containing "error" ends parsing. The text after the colon decides
						// the outcome: "reading" re-sends the current mode's request inside the
						// retry window and shows the fail dialog after it, while "exist" asks the
						// user to insert a card.
						if (line.contains("error")) {
							b_sd_error = true;
							final String[] tmpErrorarray = line.replace("\n", "").split(":");
							closeProgressDialog();
							
							Log.e("", "0==" + tmpErrorarray[0]);
							Log.e("", "1==" + tmpErrorarray[1]);
							
							runOnUiThread(new Runnable() { 
								public void run() {
									if (tmpErrorarray[1].contains("reading")) {
										// The retry re-sends the same request, so its answer comes
										// back as the same broadcast and is parsed again.
										if (System.currentTimeMillis() < gl_retry_base_time + 1000 * GET_SD_CARD_RETRY_SECOND) {
											final Thread t = new Thread(new Runnable() {
												public void run() {
													boolean ret = false;
									 	 	 		if(mode==0 ) {
									 	 	 			((MessageService) service).getList();
									 	 	 			ret = ((MessageService) service).send(cmd.GetVideoList().toString());
									 	 	 		} else if (mode == 1) {
									 	 	 			((MessageService) service).getList();
									 	 	 			ret = ((MessageService) service).send(cmd.GetIndexFile(0).toString());	
									 	 	 		} else if(mode==2) {
									 	 	 			((MessageService) service).getList();
									 	 	 			ret = ((MessageService) service).send(cmd.GetIndexFile(1).toString());
									 	 	 		}
													Log.d("Allen", "retry get sdcard file =" + ret);
												}
											});
											t.start();
										} else {
											showGetSDCardFailDialog();
										}
									} else if (tmpErrorarray[1].contains("exist")) {
										Public.show_dialog(getString(R.string.warning_title), getString(R.string.please_input_sdcard), getString(R.string.ok), SDCardActivity.this);
									}
								}
							});
							// The reader is closed here because this return skips the close after
							// the loop.
							reader.close();
							b_loading = false;
							return;
						}
						
						String name = line.split(",")[0];
						String[] split = name.split("_");
						String key = split[0] + getString(R.string.year_) + split[1] + getString(R.string.month_) + split[2] + getString(R.string.day_);
						String value = name;
						
						if(mode==1)
							value += "1";
						else
							value += "0";
						
						// 根据组名来确定数据应加到的组列表
						if (groups.containsKey(key)) {
							List<String> old_value = groups.get(key);
							old_value.add(value);
							groups.put(key, old_value);
						} else {
							List<String> new_value = new ArrayList<String>();
							new_value.add(value);
							groups.put(key, new_value);
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
					Log.d("Allen", "add item io exception " + e.toString());
					// Any exception, such as a name with fewer than three underscore parts, ends
					// the loop while keeping the groups read so far.
					line = null;
				} catch (Exception e) {
					e.printStackTrace();
					Log.d("Allen", "add item exception " + e.toString());
					line = null;
				}
			}
			try {
				reader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			// In mode 0 the names stay only in groups, to be merged with the protected index that
			// load_protect fetches next.
			if(mode==0)
				return;
							
			// 拿出所有的key放入keys中
			Set<String> all_keys = groups.keySet(); 
	        List<String> keys = new ArrayList<String>(); 
	        for (String k : all_keys) {
	        	keys.add(k); 
	        }
	        
	        //对list依据中文拼音的默认排序方式进行排序
	        Collections.sort(keys, Collator.getInstance(Locale.CHINA));
	        //降序
	        Collections.reverse(keys);
	        
	        // 遍历keys，根据每组的名称对值列表进行排序
	        for (int i = 0; i < keys.size(); i++) {
	        	ListViewData listViewData = new ListViewData();
	        	listViewData.setTitle(keys.get(i));
	        	
	        	if(mode==2)
	        		listViewData.set_movie_mode(false);
	        	else
	        		listViewData.set_movie_mode(true);
	        	
				List<String> values = groups.get(keys.get(i));
				int gridViewCount = values.size();
				listViewData.setGridViewCount(gridViewCount);

				String[] gridViewImage = new String[gridViewCount];
				String[] gridViewTime = new String[gridViewCount];
				String[] gridViewName = new String[gridViewCount];
				boolean[] gridLock = new boolean[gridViewCount];
				boolean[] gridSelect = new boolean[gridViewCount];
				
				//对list依据中文拼音的默认排序方式进行排序
				Collections.sort(values, Collator.getInstance(Locale.CHINA));
				//降序
				Collections.reverse(values);
				
				for (int j = 0; j < gridViewCount; j++) {
					String value = values.get(j);
					// Name and time are both the value without its trailing flag; the image array
					// is left with null entries.
					gridViewTime[j] = value.substring(0, value.length()-1);
					gridViewName[j] = value.substring(0, value.length()-1);
					// A final "1" marks the item as locked, which later selects the protect folder
					// and type 1.
					if(value.substring(value.length()-1).compareTo("1")==0)
						gridLock[j] = true;
					else
						gridLock[j] = false;
					
					gridSelect[j] = false;
				}
				
				listViewData.setGridViewName(gridViewName);
				listViewData.setGridViewTime(gridViewTime);
				listViewData.setGridViewImage(gridViewImage);
				listViewData.setGridLock(gridLock);
				listViewData.setGridSelect(gridSelect);
				
				mListViewData.add(listViewData);
			}
			listViewAdapter.notifyDataSetChanged();
			b_loading = false;
		} else {
			b_loading = false;
		}
	}
	
	/**
	 * Asks for a movie thumbnail on a thread, with service file type 5 and command type 4; a send
	 * failure only shows a toast.
	 */
	private void getThumbnailMovie(final String fileName)
	{
		if(fileName==null)
			return;
		
		final String strName = fileName.replace(".avi", ".jpg");
		Thread t = new Thread()
		{
			public void run()
			{
				((MessageService) service).setDownloadFile(strName, false);
				((MessageService) service).setDownloadFileType(5);
				boolean ret = ((MessageService) service).send(cmd.DownloadFile(strName, 0, 4).toString());				
				
				if(ret == false)
				{	runOnUiThread(new Runnable() 
				     {public void run()
		 			  {  
					     Toast.makeText(SDCardActivity.this, getString(R.string.get_data_fail), Toast.LENGTH_SHORT).show();					    	  				    		     
				     }
				});
				}				
			}
		};
		t.start();
	}
	
	/**
	 * Same as getThumbnailMovie for protected videos, with service file type 6 and command type 5.
	 */
	private void getThumbnailProtect(final String fileName)
	{
		if(fileName==null)
			return;
		
		final String strName = fileName.replace(".avi", ".jpg");
		Thread t = new Thread()
		{
			public void run()
			{
				((MessageService) service).setDownloadFile(strName, false);
				((MessageService) service).setDownloadFileType(6);				
				boolean ret = ((MessageService) service).send(cmd.DownloadFile(strName, 0, 5).toString());
				
				
				if(ret == false)
				{	runOnUiThread(new Runnable() 
				     {public void run()
		 			  {  
					     Toast.makeText(SDCardActivity.this, getString(R.string.get_data_fail), Toast.LENGTH_SHORT).show();					    	  				    		     
				     }
				});
				}				
			}
		};
		t.start();
	}
	
}
