/*
 * Activity that shows the USIM message box by placing a MsgboxList of type LIST_TYPE_USIMBOX into
 * the R.id.created container of its layout.
 */
package com.almero.app.mms.ui.msgbox;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;

import com.almero.app.mms.R;

/**
 * Activity that hosts the USIM message box list
 * 
 */
public class UsimboxListContainer extends Activity {

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.msgbox_list);

		FragmentTransaction ft = getFragmentManager().beginTransaction();
		// A new list fragment is added only when the container holds none yet, so a recreated
		// activity with a restored fragment does not get a second list.
		Fragment newFragment = getFragmentManager().findFragmentById(R.id.created);
		if(newFragment == null)
		{
			newFragment = MsgboxList.newInstance(MsgboxList.LIST_TYPE_USIMBOX);
			ft.add(R.id.created, newFragment);
		}
		ft.commit();
			
	}
	
}
