/*
 * Records queued H.264 frames into .avi files through the native H264Decoder recorder on a
 * background thread. Callers set size, frame rate and file length, call StartRecord, feed frames
 * with putDataInQueue and finish with stopRecord. The record thread takes frames from the bounded
 * queue and hands them to recordFrame. That method writes each frame one behind so its duration is
 * known, and adds skip frames when fewer frames are written than elapsed time at the frame rate
 * requires. At the first key frame past the length limit a new file is opened, and recording stops
 * itself when free storage is 200 MB or less.
 */
package com.android.VideoCodec;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.util.Log;
import android.widget.Toast;

import com.dash.Const;
import com.beldevik.zhupaidvr.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public class RecordUtil {
	private Context mContext;
	public final static String TAG = "RecordUtil";
	/**
	 * Written by the caller's thread and by the record thread (createFile clears it on low space),
	 * and read by the record loop, hence volatile.
	 */
	private volatile boolean isRecording = false;
	private String mRecordPath = "";
	private int mRecordFileLengthMinute = DEFAULT_RECORD_LENGTH;
	private int mFrameRate = DEFAULT_RECORD_FRAME_RATE;
	private int mWidth = 0;
	private int mHeight =0;
	/**
	 * Timestamp of the last frame written; 0 means no key frame has started the file yet, so
	 * recordFrame ignores frames until one arrives.
	 */
	private  int mPrev =0;
	/**
	 * mPic and mPoc hold bytes 6 and 7 of the last written frame and are copied into each skip
	 * frame; mPoc grows by 2 per frame and is cut to a byte when stored.
	 */
	private int mPoc =0;
	private int mPic =0;
	/**
	 * Frames written into the current file, real and skip; compared with mFrameRate*mSum to decide
	 * how many skip frames are owed.
	 */
	private int mCount =0;
	/**
	 * Also counts written frames; the record loop opens a new file once it reaches
	 * mRecordFileLengthMinute*60*mFrameRate, e.g. 1*60*30 = 1800 frames.
	 */
	private int mFileLengthCount =0;
	private double mRecordStartTime =0;
	/**
	 * Sum of timestamp gaps divided by 90000; multiplied by mFrameRate it gives the number of
	 * frames the file should hold by now.
	 */
	private  double mSum = 0;
	private  String mFilename="";
	
	public final  static String LOCAL_SPACE_IS_NOT_ENOUGHT ="LOCAL_SPACE_IS_NOT_ENOUGHT";

	/**
	 * Templates for filling gaps: HD_skip is used when mWidth is 1280, FHD_Skip for any other
	 * width. Bytes 6 and 7 are patched on a copy before each write.
	 */
	public final static byte[] HD_skip = { 0, 0, 0, 1, 1, -102, 4, 11, -81, 0, 0 ,3,0, 0, 3,0,0, 3,0, 0,3, 0,0, 3,0, 0,3, 0,0, 3,0, 0,3, 0,1,3};
	public final static  byte[] FHD_Skip = {0, 0, 0, 1, 1, -102, 6, 11, -81, 0, 0 ,3,0, 0, 3,0,0, 3,0, 0,3, 0,0, 3,0, 0,3, 0,0, 3,0, 0,3, 0,0, 3,0, 0,3, 0,0, 3,0, 0,3, 0,0 ,3,0, 0,3,0,0, 3,0, 0,3,0,0, 3,0,-115, -128};
	public final static int DEFAULT_RECORD_LENGTH = 1;
	public final static int DEFAULT_RECORD_FRAME_RATE =30;
	
	/**
	 * Frame held back by recordFrame until the next one arrives; null at the start of each file.
	 */
	FrameObj gl_TempFrameObj;

	
	public final static int LOG_DEBUG = 0;
	public final static int LOG_WARNING = 1;
	public final static int LOG_ERROR = 2;


	BlockingQueue<FrameObj> mVideoRecord_Queue;
	Thread mRecordThread;
	public RecordUtil(Context context){
		isRecording = false;
		// Bounded at 1000 frames, so putDataInQueue blocks the producer when the recorder falls
		// that far behind.
		mVideoRecord_Queue = new ArrayBlockingQueue<FrameObj>(1000);
		mVideoRecord_Queue.clear();
		 mContext =context;
		 File filePath = new File(Const.PHONE_RECORD_PATH);
			if (!filePath.exists()) {
				filePath.mkdirs();
			}
	}
	public boolean getRecordStatus(){
		return isRecording;
	}
	public void setRecordParameter(int width,int height,int frameRate){
		mFrameRate= frameRate;
		mWidth =width;
		mHeight =height;
	}
	public void setRecordLength(int recordLength){
		mRecordFileLengthMinute =recordLength;
	}

	/**
	 * Blocks while the queue is full; an interrupt drops the frame with only a stack trace.
	 */
	public void putDataInQueue(FrameObj frameObj){
			try {
				mVideoRecord_Queue.put(frameObj);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}	
	}
	public void StartRecord(){
		
		// The queue is cleared even when a recording is already running, so a repeat call drops
		// queued frames but starts no second thread.
		if(mVideoRecord_Queue != null)
			mVideoRecord_Queue.clear();
		
			if (!isRecording) {
				isRecording = true;
				mRecordThread = new Thread(mRecordRunnable);
				mRecordThread.start();

			}
	}

	public void stopRecord(){
		// Queued frames are dropped, not written, before the thread is told to stop.
		if(mVideoRecord_Queue != null)
			mVideoRecord_Queue.clear();
		
		if (isRecording) {
			// Cleared before the wait so the record loop exits and closes the native recorder; the
			// wait returns once that is done.
			isRecording = false;
			WaitForThreadStop(mRecordThread);
			mRecordThread =null;
			printDebugLog("thread stop ok");
		}
		
	}
	Runnable mRecordRunnable = new Runnable() {

		@Override
		public void run() {
			
			  // Counters restart for each run, before createFile opens the first file.
			  mPrev =0;
			  mPoc =0;
			  mPic =0;
			 mCount =0;
			mFileLengthCount =0;
			 mRecordStartTime =0;
			 mSum = 0;
			 if(createFile()){// init record library
			while (isRecording) {

				FrameObj tempFrameObj = null;
				// Checked first so the loop does not sit in take and keeps seeing isRecording
				// change.
				if (!mVideoRecord_Queue.isEmpty()) {
					try {
						tempFrameObj = mVideoRecord_Queue.take();
					} catch (Exception e) {
						
						
						printLog(LOG_ERROR,"take queue exception =" + e.toString());
					}
				}
				if (tempFrameObj != null) {
					if(tempFrameObj.getIframeTag()){
						// The file only changes at a key frame, so each new file starts with one.
						if(mFileLengthCount >=mRecordFileLengthMinute*60*mFrameRate  ){
							// The held frame still belongs to this file; createFile drops it.
							if(gl_TempFrameObj != null)
								H264Decoder.recordVideo(gl_TempFrameObj.getData(), gl_TempFrameObj.getData().length, gl_TempFrameObj.getIframeTag() ? 1 : 0);
							printDebugLog("closeVideoRecorder");
							H264Decoder.closeVideoRecorder();
							H264Decoder.closeRecoder();
						// Low space ends the thread without the closing calls below; createFile
						// has already marked the recording stopped.
						if(!createFile())//if sdcard size <=200M will not start record
							return;
						}
							
					}
					recordFrame(tempFrameObj);
				}
				try {
					// The 1 ms pause keeps the polling loop from spinning while the queue is
					// empty.
					Thread.sleep(1);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			// stop
			H264Decoder.closeVideoRecorder();
			H264Decoder.closeRecoder();
			}
		}
	};
	/**
	 * Resets per-file state, then opens a file named from the current time as yyyy-MM-dd-HH-mm-ss
	 * plus .avi, unless free space is 200 MB or less; returns whether a file was opened.
	 */
	private boolean createFile(){
		boolean isCreateOk =false;
	gl_TempFrameObj =null;
	mFileLengthCount =0;
    mCount =0;
	 mPrev =0;
	 mSum = 0;
		Date curDate =  new Date(System.currentTimeMillis());
	    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
	    String tmpName = formatter.format(curDate)+".avi";
	    printDebugLog("filename="+tmpName+" lenght="+mFileLengthCount);
	 if(getSDCardFreeSize() <=200){
		 // No file to record into: the recording ends, so its status shows it and it can start again.
		 isRecording =false;
		 // createFile runs on the record thread: the toast goes to the main thread.
		 new Handler(Looper.getMainLooper()).post(new Runnable() {
			 public void run() {
				 Toast.makeText(mContext, R.string.storage_space_less, Toast.LENGTH_SHORT).show();
			 }
		 });
		 //broadcast
		 Intent i = new Intent(LOCAL_SPACE_IS_NOT_ENOUGHT);
		 mContext.sendBroadcast(i);
	 }else{
		 isCreateOk =true;
	 H264Decoder.initRecoder(Const.PHONE_RECORD_PATH+"/"+tmpName, mWidth, mHeight, mFrameRate);
	 }
		return isCreateOk;
	}
	/**
	 * Free external storage in whole megabytes, rounded down; 0 when it is not mounted, so
	 * createFile then treats the space as too low.
	 */
	public long getSDCardFreeSize() {
		long freeSize = 0;
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			File pathFile = Environment.getExternalStorageDirectory();

			StatFs statfs = new StatFs(pathFile.getPath());
			long nBlockSize = statfs.getBlockSize();
			long nAvailableBlock = statfs.getAvailableBlocks();

			// For example 50,000 free blocks of 4096 bytes give 204,800,000 bytes, which is 195
			// MB.
			freeSize = nAvailableBlock * nBlockSize / 1024 / 1024;

		}
		return freeSize;
	}
	/**
	 * Writes frames one behind: each frame is held in gl_TempFrameObj and written when the next
	 * one arrives, so the time gap to it is already known.
	 */
	private void recordFrame(FrameObj frameObj){
		// Until a key frame sets mPrev, every frame is skipped, so each file begins at a key
		// frame.
		if(mPrev ==0 && frameObj.getIframeTag()){
			mFileLengthCount =0;
			mPrev =frameObj.getTimeStamp();
			mRecordStartTime = System.currentTimeMillis();
		}
		
		if(mPrev !=0){
			
			if(gl_TempFrameObj !=null){
			printDebugLog(String.valueOf((double)(frameObj.getTimeStamp() - gl_TempFrameObj.getTimeStamp())/90000.0));
			// The gap runs from the held frame to the new one, which is how long the held frame
			// lasts.
			mSum += (double)(frameObj.getTimeStamp() -gl_TempFrameObj.getTimeStamp())/90000.0;
			}
			if(gl_TempFrameObj ==null){
				gl_TempFrameObj =frameObj;
				return;
			}
			
			int tmpFlag =0;
			if(gl_TempFrameObj.getIframeTag()){
				tmpFlag =1;
			}
			else{
				tmpFlag =0;
			}
		if(frameObj.getIframeTag()){
			// If byte 4 of the held frame is not 1, it is written first and the skip frames
			// follow. Otherwise the skip frames come first, and the held frame is then written
			// with bytes 6 and 7 renumbered.
			if(!isSmallP(gl_TempFrameObj))
			{
				//save gl buffer
				H264Decoder.recordVideo(gl_TempFrameObj.getData(), gl_TempFrameObj.getData().length, tmpFlag);
				mPic = gl_TempFrameObj.getData()[6];
				 mPoc = gl_TempFrameObj.getData()[7];
				 
				mCount ++;
				mFileLengthCount ++;
				mPrev = gl_TempFrameObj.getTimeStamp();
				// With mFrameRate 30 and mSum 2.0, 60 frames are due; if mCount is 57, three skip
				// frames are written. The loop also ends as soon as stopRecord clears isRecording.
				while((mFrameRate*mSum) > mCount && isRecording==true){
					byte[] skip = mWidth==1280 ? HD_skip : FHD_Skip;
					// A fresh copy, so patching bytes 6 and 7 leaves the shared static template
					// unchanged.
					byte[] skipFrame = new byte[skip.length];
					System.arraycopy(skip, 0, skipFrame, 0, skip.length);
					skipFrame[6] =(byte) mPic;
				    skipFrame[7] = (byte)mPoc;
				    printDebugLog("pic ="+ mPic+"  poc ="+mPoc);
				    H264Decoder.recordVideo(skipFrame, skip.length, 0);
				    mPoc +=2;
				    mCount ++;
					mFileLengthCount ++;
				} 
			 }else
			 { // fill skip frames, then save last frame
				 while((mFrameRate*mSum) > mCount && isRecording==true){
					byte[] skip = mWidth==1280 ? HD_skip : FHD_Skip;
					byte[] skipFrame = new byte[skip.length];
					System.arraycopy(skip, 0, skipFrame, 0, skip.length);
					skipFrame[6] =(byte) mPic;
				    skipFrame[7] = (byte)mPoc;
				    printDebugLog("pic ="+ mPic+"  poc ="+mPoc);
				   H264Decoder.recordVideo(skipFrame, skip.length, 0);
				    mPoc +=2;
				    mCount ++;
					mFileLengthCount ++;
				} 
				 
				 // The held frame takes the numbering the skip frames reached, and mPoc then moves
				 // 2 past it.
				 gl_TempFrameObj.getData()[6] = (byte)mPic;
				 gl_TempFrameObj.getData()[7] = (byte)mPoc;
				 H264Decoder.recordVideo(gl_TempFrameObj.getData(), gl_TempFrameObj.getData().length, tmpFlag);
					mPic =  gl_TempFrameObj.getData()[6];
					 mPoc =  gl_TempFrameObj.getData()[7];
					 mPoc +=2;
					mCount ++;
					mFileLengthCount ++;
					mPrev = gl_TempFrameObj.getTimeStamp();
			 }
			gl_TempFrameObj =frameObj;
			
		}
		else {
			
			 // Between key frames the held frame is written unchanged; mPic and mPoc are then read
			 // from the newly held frame, not from the one just written.
			 H264Decoder.recordVideo(gl_TempFrameObj.getData(), gl_TempFrameObj.getData().length, tmpFlag);
			gl_TempFrameObj =frameObj;
			 mPic =  gl_TempFrameObj.getData()[6];
			 mPoc =  gl_TempFrameObj.getData()[7];
			 mPoc +=2;
			mCount ++;
			mFileLengthCount ++;
			mPrev = gl_TempFrameObj.getTimeStamp();
		}
		}
		
		
	}
	/**
	 * True when byte 4 of the frame data is 1; the data needs at least 5 bytes.
	 */
	private boolean isSmallP(FrameObj frameobj){
		byte[] tmpData = frameobj.getData();
		if(tmpData[4]==1) return true;
		else return false;
		
	}
	/**
	 * Writes each frame at once instead of one behind: the gap since mPrev is added to mSum, and
	 * at a key frame the owed skip frames are written before it. Frames before the first key frame
	 * are dropped.
	 */
	private void recordFrame(byte[] data,int timeStamp,boolean isIFrame){
		int tmpFlag;
		
		
		if(mPrev !=0){
			
			printDebugLog(String.valueOf((double)(timeStamp -mPrev)/90000.0));
			mSum += (double)(timeStamp -mPrev)/90000.0;
			if(isIFrame){
				while((mFrameRate*mSum) > mCount && isRecording==true){
					byte[] skip = mWidth==1280 ? HD_skip : FHD_Skip;
					byte[] skipFrame = new byte[skip.length];
					System.arraycopy(skip, 0, skipFrame, 0, skip.length);
					skipFrame[6] =(byte) mPic;
				    skipFrame[7] = (byte)mPoc;
				    printDebugLog("pic ="+ mPic+"  poc ="+mPoc);
				   H264Decoder.recordVideo(skipFrame, skip.length, 0);
				    mPoc +=2;
				    mCount ++;
					mFileLengthCount ++;
				} 
			}
		}
		
		if(mPrev ==0 && isIFrame){
			mPrev =timeStamp;
			mRecordStartTime = System.currentTimeMillis();
		}
		
		if(mPrev !=0){
			
			
		if(isIFrame){
			tmpFlag =1;
		}
		else{
			tmpFlag =0;
		}
			H264Decoder.recordVideo(data, data.length, tmpFlag);
			 mPic = data[6];
			 mPoc = data[7];
			mCount ++;
			mFileLengthCount ++;
			mPrev = timeStamp;
		}
		
		
	}
	
	/**
	 * wait for the thread end
	 * 
	 * @param thread
	 */
	private boolean WaitForThreadStop(Thread thread) {
		// Returns true when the thread ended or join returned, and false only if join threw.
		boolean bReturn = true;
		if (thread == null)
			return bReturn;
		
		// Gives the thread about 40 ms to end after the interrupt, then waits until it has closed its
		// file: Thread.stop does not work on Android.
		thread.interrupt();
		for (int i=0; i<2; i++) {
			if (thread.isAlive() == false) {
				return bReturn;				
			}
			
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		if (thread.isAlive()) {
			try {
				thread.join();
				return bReturn;				
			} catch (Exception e) {
			}
		}
		
		return false;
	}
	private void printDebugLog(String msg){
		printLog(LOG_DEBUG,msg);
	}
	/**
	 * Flags other than the three LOG_ constants log nothing.
	 */
	private void printLog(int flag,String msg){
		switch(flag){
		case LOG_DEBUG:
			Log.d(TAG, msg);
			break;
		case LOG_WARNING:
			Log.w(TAG, msg);
			break;
		case LOG_ERROR:
			Log.e(TAG, msg);
			break;
		}
	}
}
