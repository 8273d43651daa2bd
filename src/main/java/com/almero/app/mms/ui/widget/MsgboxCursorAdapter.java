/*
 * Abstract CursorAdapter for message lists that inflates rows from a layout id set through
 * initXmlInfo, tracks a normal or check mode, and keeps checked positions in a table. initView
 * marks every cursor position, and getView then builds fresh rows instead of recycling until the
 * marks are used up.
 */
package com.almero.app.mms.ui.widget;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

public abstract class MsgboxCursorAdapter extends CursorAdapter{

	public static final int NORMAL_MODE = 0;
	public static final int CHECK_MODE = 1;
	
	private int mChildMode;
	private int mResID;
	/**
	 * Keyed by list position; the value is always true, so only the presence of a key counts.
	 */
	protected Hashtable<Integer, Boolean> mCheckInfoTable;
	/**
	 * Positions that must be drawn without a recycled view.
	 */
	protected HashSet<Integer> mInitViewTable;
	
	public MsgboxCursorAdapter(Context context) {
		this(context, true);
	}

	public MsgboxCursorAdapter(Context context, boolean auto) {
		super(context, null, auto);
		init();
	}
	
	private void init(){
		mChildMode = NORMAL_MODE;
		mCheckInfoTable = new Hashtable<Integer, Boolean>();
		mInitViewTable = new HashSet<Integer>();
	}

	public void initXmlInfo(Context ctx, int resID){
		mResID = resID;
	}
	
	/**
	 * Walks the cursor from the first row and records each position; afterwards the cursor is left
	 * past the last row.
	 */
	public void initView(){
		if(mCursor != null && mCursor.getCount()>0 && mCursor.moveToFirst()){
			
			for(;;){
				if(mCursor.isAfterLast()) break;
				mInitViewTable.add(mCursor.getPosition());
				if(!mCursor.moveToNext()) break;
			}
		}
	}
	
	public void clearInitViewTable(){
		if(mInitViewTable != null)mInitViewTable.clear();
	}
	
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {		
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);
		// initXmlInfo must have set mResID before the first row is created.
		return inflater.inflate(mResID, parent, false);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View view = null;
		
		// While any mark remains, every row, marked or not, gets a null convertView, so newView
		// runs. The requested position's mark is removed, and once the set is empty recycling
		// resumes.
		if(mInitViewTable != null && mInitViewTable.size()>0){
			
			if(mInitViewTable.contains(position)){
				mInitViewTable.remove(position);
			}
			view = super.getView(position, null, parent);
		}else{
			
			view = super.getView(position, convertView, parent);
		}
		
		return view;
	}
	
	public void setMode(int mode){
		mChildMode = mode;
	}

	public int getMode(){
		return mChildMode;
	}

	public boolean isCheckMode(){
		return mChildMode == CHECK_MODE ? true : false;
	}
	
	/**
	 * Returns the table's live key view, so it changes as items are checked or cleared.
	 */
	public Set<Integer> getCheckedItem(){
		return mCheckInfoTable.keySet();
	}
	 
	public int getCheckedItemCount(){
		return mCheckInfoTable.size();
	}
	
	public void addCheckedItem(int pos){
		mCheckInfoTable.put(pos, true);
	}
	
	public void removeCheckedItem(int pos){
		mCheckInfoTable.remove(pos);
	}
	
	public boolean isCheckedItem(int pos){
		return mCheckInfoTable.containsKey(pos);
	}
	
	public void clearCheckedItem(){
		mCheckInfoTable.clear();
	}
	
	/**
	 * Sets both tables to null; getView and clearInitViewTable test for null afterwards.
	 */
	public void clearAll(){
		if(mCheckInfoTable != null ){
			mCheckInfoTable.clear();
			mCheckInfoTable = null;
		}
		
		if ( mInitViewTable != null ) {
			mInitViewTable.clear();
			mInitViewTable = null;
		}
	}
}
