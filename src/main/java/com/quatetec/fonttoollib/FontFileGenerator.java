/*
 * Builds a binary bitmap font file from a string. The text is reduced to its distinct code points
 * and each one is rendered by a CharacterInfo. The file is then written as an 8-byte header, an
 * index table ended by four 0xFF bytes, and every character's packed pixel data in the same order.
 * genCharacterInfo must finish before writing, because it assigns each data offset from the header
 * and table sizes. The three writers must run in header, index, data order, since they write
 * sequentially; mBitmapList collects rendered bitmaps as their data is written.
 */
package com.quatetec.fonttoollib;

import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FontFileGenerator {
	public static final String TAG = "FontFileGenerator";
	private String mChip;
	private String mText;
	private int mSize;
	private String mOutFile;
	/**
	 * Raw list holding CharacterInfo objects in text order; index entries and data are both
	 * written in this order.
	 */
	private List mList;
	private List<Bitmap> mBitmapList;
	public FontFileGenerator(){
		mChip = "98660";
		mText = "\u4f82\u7194\u892a\u64ae";
		mSize = 32;
		mOutFile = "";
		mList = new ArrayList();
		mBitmapList = new ArrayList<Bitmap>(); 
	}
	public void setChip(String tc){
		mChip = tc;
	}
	
	public void setText(String str){
		mText = str;
	}
	
	public void setSize(int size){
		mSize = size;
	}
	
	public void setOutPutFile(String out){
		mOutFile = out;
	}
	
	public List<Bitmap> getBitmapList(){
		return mBitmapList;
	}
	
	public boolean generateFile(){
		boolean sta = false;
		Log.v(TAG,Environment.getExternalStorageDirectory().getPath());
		
		if(mText.isEmpty() || mOutFile.isEmpty()){//text & out put file name is invalid.
			return sta;
		}
		
		File f = new File(mOutFile);
		// RandomAccessFile in "rw" mode does not truncate, so the old file is removed first;
		// otherwise a shorter output would keep stale trailing bytes.
		if(f.exists()){
			f.delete();
		}
		
		//step 1. separate string then gets character information.
		if (genCharacterInfo()){
			//step 2. generate header
			//step 3. generate index table
			//step 4. generate character data			
			try (RandomAccessFile rf = new RandomAccessFile(mOutFile,"rw")){
				// The && chain stops at the first failing step, which leaves a partly written file
				// and returns false.
				if((genHeader(rf) && genIndexTable(rf) && genCharacterData(rf))){
					sta = true;
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}		
		
		return sta;		
	}
	
	public boolean genCharacterInfo(){
		String str = "";
		boolean sta = false;
		int i;
		HashMap map = new HashMap();
		
		if(mText.isEmpty())
			return sta;
				
		for(i = 0;i < mText.length();i += Character.charCount(mText.codePointAt(i))){
			String strchar = mText.substring(i, i + Character.charCount(mText.codePointAt(i)));
			// The first occurrence wins, so "abca" becomes "abc"; mText itself is then replaced by
			// this deduplicated string.
			if (!map.containsKey(strchar)){
				str += strchar;
				map.put(strchar, strchar);
			}
			
		}
		
		mText = str;

		// One entry per code point; a run before this one leaves none behind.
		mList.clear();
		mBitmapList.clear();
		for (i = 0;i < mText.length();i += Character.charCount(mText.codePointAt(i))){
			int ucode = mText.codePointAt(i);
			mList.add(new CharacterInfo(ucode,mText.substring(i, i + Character.charCount(ucode)),mSize));
		}
		
		for (i = 0;i < mList.size();i ++){
			CharacterInfo charInfo = (CharacterInfo)mList.get(i);
			sta = charInfo.genCharacterInfo();
			// Stops at the first character whose genCharacterInfo returns false, and the method
			// then returns false with no offsets assigned.
			if (sta == false)
				break;
		}

		if (sta == false)
			return false;

		int headersize = 4 + 4;
		// index entries plus the 4-byte terminator
		int indextablesize = getCharacterIndexTableInfoSize() * (mList.size()) + 4; 

		// Data starts after the header and the table: with 3 characters that is 8 + 3*8 + 4 = 36,
		// and the second character starts at 36 plus the first one's data size.
		int offset = headersize + indextablesize;
		for (i = 0;i < mList.size();i ++){
			CharacterInfo charInfo = (CharacterInfo)mList.get(i);
			charInfo.setDataOffset(offset);
			offset += charInfo.getCharacterDataSize();
		}
		return true;
	}
	
	private boolean genHeader(RandomAccessFile rf){
		// mChip is read as hexadecimal; chip and size are each stored as 4 bytes, low byte first.
		int chip = Integer.parseInt(mChip,16);
		try {
			rf.seek(0);
			rf.writeByte(chip & 0x000000FF);
			rf.writeByte((chip >> 8) & 0x000000FF);
			rf.writeByte((chip >> 16) & 0x000000FF);
			rf.writeByte((chip >> 24) & 0x000000FF);
			rf.writeByte(mSize & 0x000000FF);
			rf.writeByte((mSize >> 8) & 0x000000FF);
			rf.writeByte((mSize >> 16) & 0x000000FF);
			rf.writeByte((mSize >> 24) & 0x000000FF);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	private boolean genIndexTable(RandomAccessFile rf){
		int i;
		for (i = 0;i < mList.size();i ++){
			CharacterInfo charInfo = (CharacterInfo)mList.get(i);
			if (!charInfo.genIndexTable(rf))
				return false;
		}
		try {
			rf.writeByte(0xFF);
			rf.writeByte(0xFF);
			rf.writeByte(0xFF);
			rf.writeByte(0xFF);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	private boolean genCharacterData(RandomAccessFile rf){
		int i;
		for (i = 0;i < mList.size();i ++){
			CharacterInfo charInfo = (CharacterInfo)mList.get(i);
			if (!charInfo.genCharacterData(rf))
				return false;
			Bitmap bmp = charInfo.getCharacterDataBitmap();
			// Bitmaps are added only as their data is written, so after a failure the list holds
			// just the characters written before it.
			mBitmapList.add(bmp);
		}
		return true;
	}
	
	public int getCharacterIndexTableInfoSize(){
		// Must match the 8 bytes that CharacterInfo.genIndexTable writes per entry, since data
		// offsets are computed from it.
		int ret = 0;
		ret += 2;//Unicode
		ret += 1;//line bytes
		ret += 1;//real pixels
		ret += 4;//data offset
		return ret;
	}
}
