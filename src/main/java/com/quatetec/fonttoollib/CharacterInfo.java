/*
 * Renders one character with Android's Paint into a bitmap whose height is the font size, packs it
 * into a 1-bit-per-pixel buffer padded per row, and writes that buffer and an 8-byte little-endian
 * index entry to a RandomAccessFile. genCharacterInfo must run first, because it fills mData,
 * mLineBytes and mLinePixels, which getCharacterDataSize and both writers read. setDataOffset must
 * come before genIndexTable so that the entry points at the right place.
 */
package com.quatetec.fonttoollib;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Log;

import java.io.IOException;
import java.io.RandomAccessFile;

public class CharacterInfo {
	public static final String TAG = "CharacterInfo";
	private int mUCode;
	private int mSize;
	private int mDataOffset;
	private int mLinePixels;
	private int mLineBytes;
	private String mChar;
	private byte[] mData;
	private Bitmap gl_Bitmap;
	
	public CharacterInfo(int code,String str,int size){
		mSize = 32;
		gl_Bitmap = null;
		mUCode = code;
		mChar = str;
		mSize = size;
	}
	public int getCharacterDataSize(){
		return mData.length;
	}
	
	public Bitmap getCharacterDataBitmap(){
		return gl_Bitmap;
	}
	
	public void setDataOffset(int offset){
		mDataOffset = offset;
	}
	
	public boolean genCharacterInfo(){
		int tw, th;
		int w, h;
		double htratio;
		
		if(mChar.isEmpty())
			return false;
		
		Paint paint = new Paint(); 	
		paint.setTextSize(mSize);  
		paint.setColor(Color.WHITE);  
		paint.setTextAlign(Paint.Align.LEFT);  		
		Paint.FontMetricsInt fontMetrics = paint.getFontMetricsInt();
		
		// Drawing at y = -top puts the tallest ascent at row 0, and th spans top to bottom so that
		// descenders fit.
		float baseline = -fontMetrics.top;
		th = (fontMetrics.bottom - fontMetrics.top);
		tw = (int)Math.ceil(paint.measureText(mChar)); 
		
		Bitmap tempBmp = Bitmap.createBitmap(tw, th,Bitmap.Config.ARGB_8888);
		Canvas tempCanvas = new Canvas(tempBmp);
		tempCanvas.drawRGB(0,0,0);
		tempCanvas.drawText(mChar, 0, baseline, paint);
		
		htratio = 1.0 * tw / th;
		h = mSize;
		// Height is forced to mSize and width keeps the aspect ratio: with tw 30, th 38 and size
		// 32, w = ceil(32*30/38) = 26.
		w = (int)Math.ceil(h * htratio);

		Log.v(TAG,String.format("%s tw %d th %d w %d h %d",mChar,tw,th,w,h));
		
		Bitmap bmp = Bitmap.createScaledBitmap(tempBmp, w, h, true);
		int [] bmpArrayData = new int[w * h];
		bmp.getPixels(bmpArrayData, 0, w, 0, 0, w, h);
		gl_Bitmap = bmp;

		// Each row is padded to whole 32-bit words: a w of 26 gives one word, so mLineBytes is 4
		// and mData is 4*h bytes.
		int linebytes = (w + 31)/32;
		int temp;
		int x,y;
		mData = new byte[linebytes * 4 * h];
		mLineBytes = linebytes * 4;
		for (y = 0;y < mLineBytes * h; y++){
			mData[y] = 0x00;
		}
		
		for (y = 0;y < h; y++){
			for (x = 0;x < w; x++){
				temp = bmpArrayData[y * w + x];
				// A pixel counts as set only when all three channels are above zero, so
				// antialiased grey edges count too. Bit 7 of each byte is the leftmost pixel, so x
				// 10 sets mask 0x20 in byte 1 of its row.
				if((Color.red(temp) > 0)&&(Color.green(temp) > 0 )&&(Color.blue(temp) > 0))
				{
					mData[y * mLineBytes + (x/8)] |= (0x01 << 7) >> (x%8);
				}
				else
				{
					mData[y * mLineBytes + (x/8)] &= ~((0x01 << 7) >> (x%8));
				}
			}
		}
		
		// Takes the right-most set pixel in any row, scanning from the right, and stops early once
		// a row is set at w-1.
		int offset = 0;
		for (y = 0;y < h; y++){
			for (x = (w - 1);x >= 0; x--){
				temp = bmpArrayData[y * w + x];
				if((Color.red(temp) > 0)&&(Color.green(temp) > 0) && (Color.blue(temp) > 0))
				{
					if (x > offset){
						offset = x;
					}
					break;
				}			
			}
			if (offset == (w - 1)){
				break;
			}
		}
		
		// With no set pixel the loop leaves offset at 0, so mLinePixels is 1.
		mLinePixels = offset + 1;
		Log.v(TAG,String.format("line pixels %d",mLinePixels));		
		return true;		
	}
	
	public boolean genIndexTable(RandomAccessFile rf){
		try {
			// Only the low 16 bits of the code point are stored, low byte first; the line byte
			// count and the pixel width each take one byte.
			rf.writeByte(mUCode & 0x00FF);
			rf.writeByte((mUCode >> 8) & 0x00FF);
			
			rf.writeByte(mLineBytes);
			rf.writeByte(mLinePixels);

			rf.writeByte(mDataOffset & 0x000000FF);
			rf.writeByte((mDataOffset >> 8) & 0x000000FF);
			rf.writeByte((mDataOffset >> 16) & 0x000000FF);
			rf.writeByte((mDataOffset >> 24) & 0x000000FF);
			
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	public boolean genCharacterData(RandomAccessFile rf){
		try {
			rf.write(mData);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}


}
