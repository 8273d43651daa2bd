/*
 * Activity that hosts the spam box list. It inflates msgbox_list and adds a spam-type MsgboxList
 * into R.id.created only when no fragment is there yet, so a recreated activity keeps its restored
 * fragment rather than adding a second one.
 */
package com.almero.app.mms.ui.msgbox;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;

import com.almero.app.mms.R;

public class SpamboxListContainer extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.msgbox_list);

		FragmentTransaction ft = getFragmentManager().beginTransaction();
		Fragment newFragment = getFragmentManager().findFragmentById(R.id.created);
		if (newFragment == null) {
			// LIST_TYPE_SPAMBOX is the value SpamboxList reports from getMsgBoxListType().
			newFragment = MsgboxList.newInstance(MsgboxList.LIST_TYPE_SPAMBOX);
			ft.add(R.id.created, newFragment);
		}
		ft.commit();
	}
}
