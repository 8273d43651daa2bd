/*
 * Shows the static spam_info layout. When the host activity has an R.id.created view, it also
 * turns on the options menu and titles the action bar with the spam info string. The home button
 * finishes the host activity, and other items go to the base class.
 */
package com.almero.app.mms.ui.spam;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.almero.app.mms.R;
import com.almero.app.mms.ui.msgbox.actionbar.NomalActionBar;

public class SpamInfo extends Fragment {
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.spam_info, null);

		return view;
	}

	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Menu and header are set only when hosted in a layout that has R.id.created, so this
		// fragment leaves the action bar alone in other hosts.
		if(getActivity().findViewById(R.id.created) != null) {
			setHasOptionsMenu(true);			
			setHeader();
		}
	}
	
	private void setHeader() { 
		NomalActionBar actionBar = new NomalActionBar(getActivity(), getActivity().getActionBar());
		actionBar.setActionbar();
		
		actionBar.setTitle(getResources().getString(R.string.str_spam_info));
		
	}
	
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				getActivity().finish();
	
				return true;
		}

		return super.onOptionsItemSelected(item);
	}



}
