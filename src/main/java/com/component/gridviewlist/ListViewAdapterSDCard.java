/*
 * Lists groups of files kept on a card, each row showing the group title, its file count, a group
 * button and a nested GridView of text-only file cells. The outer getView makes a SubAdapter for
 * the row's ListViewData, and each cell's label, check icon and lock icon come from that group's
 * arrays at the cell index. Taps on a cell, the group button or a check button send
 * BROADCAST_CLICK, BROADCAST_GROUP or BROADCAST_CHECK through the constructor's context with the
 * row position as the group number. No selection state is changed here, so new flags appear only
 * when the rows are bound again.
 */
package com.component.gridviewlist;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldevik.zhupaidvr.R;

import java.util.List;

public class ListViewAdapterSDCard extends BaseAdapter{
	final String LOG_TITLE = "GridViewList => ListViewAdapterSDCard";
	
	Context mContext = null;
	LayoutInflater mInflater = null;
	List<ListViewData> mListViewData = null;
	
	public ListViewAdapterSDCard(Context context, List<ListViewData> list) {
		
		mContext = context;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mListViewData = list;
	}
	
	@Override
	public int getCount() {
		return mListViewData.size();
	}

	@Override
	public Object getItem(int position) {
		return mListViewData.get(position);
	}

	@Override
	public long getItemId(int position) {
		// All rows share id 0; the broadcasts identify rows by position instead.
		return 0; 
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		ListAdapterItem listItem = null;
		
		// A tagless recycled view is inflated afresh, so only views already holding a
		// ListAdapterItem are reused.
		if(convertView == null || convertView.getTag() == null)
		{
			convertView = mInflater.inflate(R.layout.list_view_adapter_sdcard, null);
			
			listItem = new ListAdapterItem(convertView);
			convertView.setTag(listItem);
		}
		else
			listItem = (ListAdapterItem)convertView.getTag();
		
		
		
		final ListViewData listInfo = (ListViewData) getItem(position);
		String date = listInfo.getTitle();
		int grid_view_count = listInfo.getGridViewCount();
		
		listItem.mTextDate.setText(date);
		// Shows the stored count, which may differ from the number of names in the group's arrays.
		listItem.mTextDataNum.setText(grid_view_count+"");
		
		// Rebuilt per bind so a reused row never shows another group's cells.
		SubAdapter grid_adapter = new SubAdapter(listItem.mGridView.getContext(), listInfo, position);
        listItem.mGridView.setAdapter(grid_adapter);

        // Sends the tapped cell's name plus row and cell positions captured from this bind.
        listItem.mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	@Override
        	public void onItemClick(AdapterView<?> arg0, View arg1, final int index, long arg3) {
        		
        		Intent intent = new Intent("BROADCAST_CLICK");
        		intent.putExtra("filename", listInfo.getGridViewName(index));
        		intent.putExtra("group", position);
        		intent.putExtra("index", index);
        		mContext.sendBroadcast(intent);
        	}
        });
        
        listItem.mBtnGroup.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		
        		Log.e("", "GROUP_position==="+position);
        		Intent intent = new Intent("BROADCAST_GROUP");
        		intent.putExtra("group", position);
        		mContext.sendBroadcast(intent);
        	}
        });
		
        return convertView;
	}
	
	class ListAdapterItem
	{
		public ListAdapterItem(View view) {
			
			mTextDate = (TextView) view.findViewById(R.id.textDate);
			mTextDataNum = (TextView) view.findViewById(R.id.textDataNum);
			mBtnGroup = (Button) view.findViewById(R.id.btn_group);
			mGridView = (GridView) view.findViewById(R.id.gridViewList);
		}
		
		TextView mTextDate = null;
		TextView mTextDataNum = null;
		Button mBtnGroup = null;
		GridView mGridView = null;
	}
	
	/**
	 * Unlike a thumbnail cell, this holder has no image view, so binding a cell decodes no files.
	 */
	public final class ViewHolder{
	    public TextView  lbl_filename;
	    public ImageButton btn_check;
	    public ImageView img_lock;
   }
	
	public class SubAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
	    private ListViewData m_listInfo;
	    private int m_group;
	 
	    public SubAdapter(Context context, ListViewData list, int group) {
	        mInflater = LayoutInflater.from(context);
	        m_listInfo = list;
	        m_group = group;
	    }
	 
	    public int getCount() {
	        return m_listInfo.getGridViewCount();
	    }
	 
	    @Override
	    public Object getItem(int position) {
	    	return m_listInfo.getGridViewName(position);
	    }
	 
	    @Override
	    public long getItemId(int position) {
	        return 0;
	    }
	 
	    public View getView(final int position, View convertView, ViewGroup parent) {
	    	final ViewHolder holder;
	    	final String name;
	    	String temp = "";
	    	String dateString;
	    	
	    	// Any recycled cell is assumed to carry a ViewHolder tag.
	    	if(convertView == null){
	    		convertView = mInflater.inflate(R.layout.grid_view_item_sdcard, null);
	    		holder = new ViewHolder();
	    		holder.lbl_filename = (TextView)convertView.findViewById(R.id.lbl_filename);
	    		holder.img_lock = (ImageView)convertView.findViewById(R.id.img_lock);
	    		holder.btn_check = (ImageButton)convertView.findViewById(R.id.btn_check);
	    		convertView.setTag(holder);
	    	} else {
	    		holder = (ViewHolder)convertView.getTag();
	    	}
	    	
	    	// Names shorter than 19 characters throw StringIndexOutOfBoundsException below, since
	    	// the label reads up to character 18.
	    	name = m_listInfo.getGridViewName(position);
	    	
	    	// The extension appears only in the label, never in the broadcast name.
	    	if(m_listInfo.get_movie_mode())
	    		temp=".avi";
	    	else
	    		temp=".jpg";
	    	// rebuild "yyyy-MM-dd HH:mm:ss" from the file name
	    	dateString = name.substring(0, 4)+"-"+name.substring(5, 7)+"-"+name.substring(8, 10)+" "+name.substring(11, 13)+":"+name.substring(14, 16)+":"+name.substring(17, 19)+temp;
	    	
	    	// Characters at 4, 7, 10, 13 and 16 are dropped and replaced, so a name shaped like
	    	// YYYY_MM_DD_hh_mm_ss becomes "YYYY-MM-DD hh:mm:ss.avi" in movie mode whatever the
	    	// original separators were.
	    	holder.lbl_filename.setText(dateString);
	    	
	    	if(m_listInfo.getGridSelect(position)==true)
	    		holder.btn_check.setImageResource(R.drawable.file_checked);
	    	else
	    		holder.btn_check.setImageResource(R.drawable.file_unchecked);

	    	// Each branch sets visibility explicitly so recycled cells do not inherit a lock icon.
	    	if(m_listInfo.getGridLock(position)==true)
	    		holder.img_lock.setVisibility(View.VISIBLE);
	    	else
	    		holder.img_lock.setVisibility(View.GONE);
	    	
    		
    	final int pos = position;	
    	// Replaced each bind with this cell's name, group and index; the icon updates only after
    	// the data changes and the cell is rebound.
    	holder.btn_check.setOnClickListener(new View.OnClickListener() {
    			@Override
            	public void onClick(View v) {
            		
            		Intent intent = new Intent("BROADCAST_CHECK");
            		intent.putExtra("filename", name);
            		intent.putExtra("group", m_group);
            		intent.putExtra("index", pos);
            		mContext.sendBroadcast(intent);
            	}
            });
	    	
	        return convertView;
	    }

	}	
}
