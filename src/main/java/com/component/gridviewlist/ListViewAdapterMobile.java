/*
 * Binds a list of ListViewData groups to list rows, each showing the group title, its file count,
 * a group button and a nested GridView of file cells with thumbnails. Each outer getView builds a
 * SubAdapter for that row's group, so the grid cells read names, thumbnail paths, check and lock
 * flags from the same ListViewData the row shows. Clicks change no state here. Tapping a cell, the
 * group button or a cell's check button only sends a broadcast through the constructor's context,
 * carrying the group position and cell index, and the cells show new flags only when they are
 * bound again.
 */
package com.component.gridviewlist;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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

/**
 * The group list is kept as passed, so later changes to it show up on the next bind.
 */
public class ListViewAdapterMobile extends BaseAdapter{
	final String LOG_TITLE = "GridViewList => ListViewAdapterMobile";
	
	Context mContext = null;
	LayoutInflater mInflater = null;
	List<ListViewData> mListViewData = null;
	
	public ListViewAdapterMobile(Context context, List<ListViewData> list) {
		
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
		// Every row reports id 0; rows are told apart by position, which is what the broadcasts
		// carry.
		return 0; 
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		ListAdapterItem listItem = null;
		
		// A recycled view is reused only if it carries a tag; otherwise a new row is inflated and
		// its four child views are looked up once and cached in the tag.
		if(convertView == null || convertView.getTag() == null)
		{
			convertView = mInflater.inflate(R.layout.list_view_adapter_mobile, null);
			
			listItem = new ListAdapterItem(convertView);
			convertView.setTag(listItem);
		}
		else
			listItem = (ListAdapterItem)convertView.getTag();
		
		
		
		final ListViewData listInfo = (ListViewData) getItem(position);
		String date = listInfo.getTitle();
		int grid_view_count = listInfo.getGridViewCount();
		
		listItem.mTextDate.setText(date);
		// The count is turned into text by appending an empty string; it comes from
		// getGridViewCount, not from the length of the name array.
		listItem.mTextDataNum.setText(grid_view_count+"");
		
		// A new SubAdapter is made on every bind, so a recycled row's grid always shows the
		// current group; the row position is passed on as the group number for the check
		// broadcasts.
		SubAdapter grid_adapter = new SubAdapter(listItem.mGridView.getContext(), listInfo, position);
        listItem.mGridView.setAdapter(grid_adapter);

        // A cell tap sends BROADCAST_CLICK with that cell's file name, the row position and the
        // cell index, all captured from this bind.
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
        
        // The group button sends BROADCAST_GROUP with only the row position.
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
	 * Per-cell views cached in the cell's tag so findViewById runs only when a cell is inflated.
	 */
	public final class ViewHolder{
	    public ImageView img_thumb;
	    public TextView  lbl_filename;
	    public ImageButton btn_check;
	    public ImageView img_lock;
   }
	
	/**
	 * Adapts one group's files to the nested grid; the cell count comes from getGridViewCount, so
	 * the name, select, lock and image arrays need at least that many entries or binding a cell
	 * throws.
	 */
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
	    	
	    	// Unlike the outer adapter, any recycled cell's tag is taken to be a ViewHolder
	    	// without checking.
	    	if(convertView == null){
	    		convertView = mInflater.inflate(R.layout.grid_view_item_mobile, null);
	    		holder = new ViewHolder();
	    		holder.img_thumb = (ImageView)convertView.findViewById(R.id.img_thumb);
	    		holder.lbl_filename = (TextView)convertView.findViewById(R.id.lbl_filename);
	    		holder.btn_check = (ImageButton)convertView.findViewById(R.id.btn_check);
	    		holder.img_lock = (ImageView)convertView.findViewById(R.id.img_lock);
	    		convertView.setTag(holder);
	    	} else {
	    		holder = (ViewHolder)convertView.getTag();
	    	}
	    	// The label takes characters 11-12, 14-15 and 17-18 of the name, skipping the
	    	// separators between them, so a name shorter than 19 characters throws
	    	// StringIndexOutOfBoundsException.
	    	name = m_listInfo.getGridViewName(position);
	    	
	    	
	    	// The suffix is added only to the shown label; the broadcasts carry the plain name.
	    	if(m_listInfo.get_movie_mode())
	    		temp=".avi";
	    	else
	    		temp=".jpg";
	    	
	    	// show only the time part (HH:mm:ss) of the file name
	    	dateString = name.substring(11, 13)+":"+name.substring(14, 16)+":"+name.substring(17, 19)+temp;
	    	
	    	holder.lbl_filename.setText(dateString);
	    	
	    	// Both the check icon and the lock visibility are set in each branch, so a recycled
	    	// cell never keeps the previous file's state.
	    	if(m_listInfo.getGridSelect(position)==true)
	    		holder.btn_check.setImageResource(R.drawable.file_checked);
	    	else
	    		holder.btn_check.setImageResource(R.drawable.file_unchecked);
	    	
	    	if(m_listInfo.getGridLock(position)==true)
	    		holder.img_lock.setVisibility(View.VISIBLE);
	    	else
	    		holder.img_lock.setVisibility(View.GONE);
	    	
	    	
    		// getGridViewImage throws if no image array was set. When the path is null, the
    		// thumbnail is cleared, so a recycled cell does not keep the previous file's image.
    		if(m_listInfo.getGridViewImage(position)!=null){
    			// decodeFile returns null when the file cannot be decoded, leaving the cell blank
    			// as in the null-path branch; FIT_XY stretches the bitmap to the view's bounds
    			// without keeping its aspect ratio.
    			Bitmap bm = BitmapFactory.decodeFile(m_listInfo.getGridViewImage(position));
    			
    			holder.img_thumb.setScaleType(ImageView.ScaleType.FIT_XY);
    			holder.img_thumb.setImageBitmap(bm);
    		} else {
    			holder.img_thumb.setImageBitmap(null);
    		}
    		
    	final int pos = position;	
    	// The listener is replaced on every bind and captures this bind's name and index; it only
    	// sends BROADCAST_CHECK, so the icon changes after the select flag is updated and the cell
    	// is bound again.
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
