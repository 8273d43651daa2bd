/*
 * Binds alert-sound rows: the title column goes into a text view, and the radio button is checked
 * when the row's path matches the chosen path and the adapter's category equals the saved
 * category. The activity supplies the cursor, category and chosen path. Child views of each row
 * are kept as weak references so recycle() can release them during teardown.
 */
package com.almero.app.mms.ui.settings;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import com.almero.app.mms.R;
import com.almero.app.mms.data.SettingEnvPersister;
import com.almero.app.mms.ui.widget.MsgboxCursorAdapter;
import com.almero.app.mms.util.RecycleUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SelectAlarmBellAdapter extends MsgboxCursorAdapter   {
	private String mRadioInfoData;
	private int mCategoty;
	private List<WeakReference<View>> mRecycleList;

	public SelectAlarmBellAdapter(Context context) { 
		super(context);
		
		initXmlInfo(context, R.layout.setting_alarmbell_list_view);

		setMode(CHECK_MODE); 
		
		// Starts from the saved path; the activity updates it through setRadioItem when a row is
		// tapped.
		mRadioInfoData = SettingEnvPersister.getTypeAlarmBell(); 
		mRecycleList = new ArrayList<WeakReference<View>>(); 
	}
	
	@Override
	protected void finalize() {
		try {
			super.finalize();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The holder is made once per row view and stored as its tag. Child views are added to the
	 * recycle list only then, so reused rows add nothing.
	 */
	private ViewHolder onCreatedView(View v) {
		ViewHolder vh = (ViewHolder) v.getTag();
		if( vh == null ) {
			vh = new ViewHolder();
			v.setTag(vh); 
			
	    	vh.mAlarmBellType = (TextView) v.findViewById(R.id.alarm_bell_type); 
	    	vh.mRadioBtn = (RadioButton) v.findViewById(R.id.Func_radiobutton);
	    	
	    	vh.addViewRecycleList();
	    }
	
		return vh;
	}
	
	@Override 
	public void bindView(View view, Context context, Cursor cursor) {
		ViewHolder vh = onCreatedView(view);
		view.clearAnimation();
	
		/* list item의 text 부분 R.id.alarm_bell_type set에 관한. */
		vh.mAlarmBellType.setText(cursor.getString(1));
		
		/* radio button를 처리하는 부분이다. */
		if (mCategoty == SettingEnvPersister.getCategotyAlarmBell()) { 
			if ( mRadioInfoData.equalsIgnoreCase(cursor.getString(2)) ) {
				vh.mRadioBtn.setChecked(true);
			} else {
				vh.mRadioBtn.setChecked(false);
			}
		} else {
			vh.mRadioBtn.setChecked(false);
		}
	}
	
	public String getRadioItem() {
		return mRadioInfoData;
	}
	
	public void setRadioItem(String data) {
		mRadioInfoData = data;
	}
	
	public int getCategory() {
		return mCategoty;
	}
	
	public void setCategory(int category) {
		mCategoty = category;
	}
	
	public class ViewHolder {
		RadioButton mRadioBtn;
		TextView mAlarmBellType;
		
		private void addViewRecycleList( ) { 
			addRecycleList(mRadioBtn); 
			addRecycleList(mAlarmBellType); 
		}
		
		private ViewHolder() {
			mRadioBtn= null;
			mAlarmBellType= null;
		}
	};		
	
	
	/**
	 * References may already be cleared by the garbage collector. The list is nulled afterwards,
	 * so addRecycleList must not run after recycle.
	 */
	public void recycle() { 
		Iterator<WeakReference<View>> iter = mRecycleList.iterator(); 
		while(iter.hasNext()) {
			RecycleUtils.recursiveRecycle(iter.next().get()); 
		}
		mRecycleList = null;
	}
	
	public void addRecycleList(View view) { 
		mRecycleList.add(new WeakReference<View>(view)); 
	} 
}
