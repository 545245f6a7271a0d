/*
 * Holds one group of files: a title, a file count, date-time parts, a movie-mode flag and parallel
 * per-file arrays of names, times, image paths, lock and select flags. Index i in every array
 * refers to the same file, and the adapters read the arrays by grid position up to
 * getGridViewCount, which is set apart from the arrays.
 */
package com.component.gridviewlist;

public class ListViewData {

	int mYear = 0;
	int mMonth = 0;
	int mDay = 0;
	int mHour = 0;
	int mMin = 0;
	int mSecond = 0;
	String mTitle = "";
	int mGridViewCount = 0;
	/**
	 * Starts as null, unlike the other arrays, so reading an image path before setGridViewImage
	 * throws NullPointerException.
	 */
	String[] mGridViewImage = null;
	/**
	 * These start with one placeholder entry, so index 0 reads null or false before the setters
	 * run and any higher index throws.
	 */
	String[] mGridViewTime = {null};
	String[] mGridViewName = {null};
	boolean[] mGridLock = {false};
	boolean[] mGridSelect = {false};
	/**
	 * Defaults to movie mode, which the adapters label with ".avi".
	 */
	boolean mMovieMode = true;
	
	public void setYear(int year)
	{
		mYear = year;
	}
	
	public void setMonth(int month)
	{
		mMonth = month;
	}
	
	public void setDay(int day)
	{
		mDay = day;
	}
	
	public void setHour(int hour)
	{
		mHour = hour;
	}
	
	public void setMin(int min)
	{
		mMin = min;
	}
	
	public void setSecond(int second)
	{
		mSecond = second;
	}
	
	public void setTitle(String title)
	{
		mTitle = title;
	}
	
	/**
	 * Must not exceed the array lengths, since the adapters index every array up to this count.
	 */
	public void setGridViewCount(int gridViewCount)
	{
		mGridViewCount = gridViewCount;
	}
	
	/**
	 * Keeps the caller's array itself, so later edits to it show here, unlike the setters below,
	 * which copy.
	 */
	public void setGridViewImage(String[] gridViewImg)
	{
		mGridViewImage = gridViewImg;
	}
	
	public void setGridViewTime(String[] gridViewTime)
	{
		// A null argument throws NullPointerException at the length read.
		mGridViewTime = new String[gridViewTime.length];
		System.arraycopy(gridViewTime, 0, mGridViewTime, 0, gridViewTime.length);
	}
	
	public void setGridViewName(String[] gridViewName)
	{
		mGridViewName = new String[gridViewName.length];
		System.arraycopy(gridViewName, 0, mGridViewName, 0, gridViewName.length);
	}
	
	public void setGridLock(boolean[] grid_lock)
	{
		mGridLock = new boolean[grid_lock.length];
		System.arraycopy(grid_lock, 0, mGridLock, 0, grid_lock.length);
	}
	
	
	public void setGridSelect(boolean[] grid_select)
	{
		mGridSelect = new boolean[grid_select.length];
		System.arraycopy(grid_select, 0, mGridSelect, 0, grid_select.length);
	}
	
	public void set_grid_lock(int pos, boolean flag)
	{
		// Positions at or past the count are ignored; a negative position throws
		// ArrayIndexOutOfBoundsException.
		if(pos < mGridViewCount)
			mGridLock[pos]=flag;
	}
	
	public void set_grid_select(int pos, boolean flag)
	{
		if(pos < mGridViewCount)
			mGridSelect[pos]=flag;
	}
	
	public void set_movie_mode(boolean flag)
	{
		mMovieMode=flag;
	}
	
	public int getYear()
	{
		return mYear;
	}
	
	public int getMonth()
	{
		return mMonth;
	}
	
	public int getDay()
	{
		return mDay;
	}
	
	public int getHour()
	{
		return mHour;
	}
	
	public int getMin()
	{
		return mMin;
	}
	
	public int getSecond()
	{
		return mSecond;
	}
	
	public String getTitle()
	{
		return mTitle;
	}
	
	public int getGridViewCount()
	{
		return mGridViewCount;
	}
	
	public String getGridViewImage(int index)
	{
		return mGridViewImage[index];
	}
	
	public String getGridViewTime(int index)
	{
		return mGridViewTime[index];
	}
	
	public String getGridViewName(int index)
	{
		return mGridViewName[index];
	}
	
	public boolean getGridLock(int index)
	{
		return mGridLock[index];
	}
	
	public boolean getGridSelect(int index)
	{
		return mGridSelect[index];
	}
	
	public boolean get_movie_mode()
	{
		return mMovieMode;
	}
	
}
